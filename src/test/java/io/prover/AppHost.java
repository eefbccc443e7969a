/*
 * Keeps a stack of Robolectric activity controllers for tests and plays the host's part around it.
 * settle runs after every action. It starts each activity that the app launched in its own
 * package, and it records intents aimed elsewhere in external. It destroys finished activities and
 * resumes whichever one is newly on top. It also advances scrolling. The other methods find views
 * the way a person sees them: dialogs first, then the top activity, visible views only, innermost
 * match first. They act on those views and then settle again, and screen prints what is shown for
 * assertions and failure messages.
 */
package io.prover;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.test.core.app.ApplicationProvider;
import androidx.viewpager.widget.ViewPager;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.textfield.TextInputLayout;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * Does the host's part for the app under Robolectric: starts the activities it asks for, stops
 * the ones it leaves and finishes, keeps the intents meant for other apps, and tells what the top
 * screen shows.
 */
public class AppHost {
    private final Application app = ApplicationProvider.getApplicationContext();
    /**
     * The last element is the top activity; finished ones stay here until settle removes them.
     */
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    /** Intents the app sent to other apps, such as a web page to view. */
    public final List<Intent> external = new ArrayList<>();

    public AppHost launch(Class<? extends Activity> launcher) {
        start(new Intent(app, launcher));
        return this;
    }

    @SuppressWarnings("unchecked")
    public Activity start(Intent intent) {
        try {
            // The intent must name its component, since the activity class is loaded by that name.
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            // A clearing intent finishes every activity on the stack; settle then removes them
            // after the new one is added.
            if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
                for (ActivityController<? extends Activity> controller : stack) controller.get().finish();
            }
            // The old top is paused and stopped only if it is still live; a finishing one is left
            // for settle to destroy.
            if (!stack.isEmpty() && !top().isFinishing()) stack.get(stack.size() - 1).pause().stop();
            // setup takes the new activity through create, start and resume before it goes on the
            // stack.
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
            stack.add(controller);
            settle();
            return controller.get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Ends all the app's activities, as when its process ends. */
    public void endAll() {
        for (ActivityController<? extends Activity> controller : stack) controller.get().finish();
        settle();
    }

    /**
     * Runs the app, doing the host's part, until the condition holds.
     */
    public void until(BooleanSupplier condition) {
        try {
            Robo.idleUntil(() -> {
                settle();
                return condition.getAsBoolean();
            });
        } catch (AssertionError e) {
            // The failure message gets a dump of the current screen, so a timeout shows what was
            // shown instead.
            throw new AssertionError(e.getMessage() + " on:\n" + screen(), e);
        }
    }

    private void settle() {
        Intent intent;
        // Starting an intent settles again inside start, so activities launched in chains are all
        // drained here.
        while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
            if (intent.getComponent() != null && intent.getComponent().getPackageName().equals(app.getPackageName())) {
                start(intent);
            } else {
                external.add(intent);
            }
        }
        boolean topGone = false;
        // Removing from the end backwards keeps the indexes still to visit valid.
        for (int i = stack.size() - 1; i >= 0; i--) {
            if (stack.get(i).get().isFinishing()) {
                stack.remove(i).pause().stop().destroy();
                // After removal, i equals the new size only when the removed one was last. For
                // example, from three activities, removing index 2 leaves size 2, so the top is
                // gone.
                topGone |= i == stack.size();
            }
        }
        // Only an activity that becomes top again is restarted and resumed; the others stay
        // stopped.
        if (topGone && !stack.isEmpty()) stack.get(stack.size() - 1).restart().resume();
        if (top() != null) computeScroll(top().getWindow().getDecorView());
    }

    /** Moves each scroll on by the time that passed, as drawing a frame does. */
    private static void computeScroll(View view) {
        view.computeScroll();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) computeScroll(((ViewGroup) view).getChildAt(i));
        }
    }

    public Activity top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
    }

    public View view(int id) {
        return top().findViewById(id);
    }

    /** Taps the shown view with this id. */
    public void click(int id) {
        reach(shown(v -> v.getId() == id), name(id)).performClick();
        settle();
    }

    /**
     * Taps the shown view with this text.
     */
    public void click(String text) {
        reach(shown(v -> v instanceof TextView && ((TextView) v).getText().toString().equals(text)), text).performClick();
        settle();
    }

    /** Taps the shown view with this id name, or else with this text, as a person does. */
    public void tap(String target) {
        int id = id(target);
        // id gives 0 for an unknown name, and then the target is matched as text.
        if (id != 0 && shown(v -> v.getId() == id) != null) click(id);
        else click(target);
    }

    /**
     * Swipes the pager with this id, the innermost on screen, one page on: left shows the next
     * page, right the one before.
     */
    public void swipe(int id, boolean left) {
        // Only a pager actually on screen counts, so one sitting on a neighbouring page is
        // skipped.
        View pager = reach(onScreen(id), name(id));
        int step = left ? 1 : -1;
        if (pager instanceof ViewPager2) ((ViewPager2) pager).setCurrentItem(((ViewPager2) pager).getCurrentItem() + step, true);
        else ((ViewPager) pager).setCurrentItem(((ViewPager) pager).getCurrentItem() + step, true);
        settle();
    }

    /**
     * Pulls the pull-to-refresh layout with this id on screen: its spinner shows and its refresh
     * listener runs, as on a pull.
     */
    public void pull(int id) {
        SwipeRefreshLayout layout = (SwipeRefreshLayout) reach(onScreen(id), name(id));
        try {
            // The listener is read from SwipeRefreshLayout's private field, as the class offers no
            // getter for it.
            Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
            listener.setAccessible(true);
            // The spinner is turned on before the listener runs, so a listener that stops it at
            // once leaves it stopped.
            layout.setRefreshing(true);
            ((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        settle();
    }

    /** The shown view with this id that lies on the screen, not on a page beside it. */
    private View onScreen(int id) {
        // getGlobalVisibleRect is false for a view lying wholly outside the screen, such as a page
        // beside the current one.
        return shown(v -> v.getId() == id && v.getGlobalVisibleRect(new Rect()));
    }

    private String name(int id) {
        try {
            return app.getResources().getResourceEntryName(id);
        } catch (RuntimeException e) {
            // Used only in messages, for ids that have no resource name.
            return "with id " + id;
        }
    }

    public int id(String name) {
        return app.getResources().getIdentifier(name, "id", app.getPackageName());
    }

    /**
     * The first shown view that matches, in a dialog before the screen; where it holds another
     * match, the innermost.
     */
    private View shown(Predicate<View> match) {
        for (View root : windows()) {
            View found = find(root, match);
            if (found != null) return found;
        }
        return null;
    }

    /** The shown dialogs, the latest first, then the top screen. */
    private List<View> windows() {
        List<View> roots = new ArrayList<>();
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        // Walks from the end, so the most recently shown dialog is searched first.
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            if (dialogs.get(i).isShowing()) roots.add(dialogs.get(i).getWindow().getDecorView());
        }
        if (top() != null) roots.add(top().getWindow().getDecorView());
        return roots;
    }

    private static View find(View view, Predicate<View> match) {
        // A view that isn't VISIBLE hides its whole subtree, as it would from a person.
        if (view.getVisibility() != View.VISIBLE) return null;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                // Children are tried before the view itself, so the deepest match wins over a
                // matching parent.
                View found = find(((ViewGroup) view).getChildAt(i), match);
                if (found != null) return found;
            }
        }
        return match.test(view) ? view : null;
    }

    /**
     * The view a person's finger reaches: the field of a TextInputLayout, focused where it takes
     * focus on a touch, which takes it from the field before.
     */
    private static View reach(View view, String name) {
        if (view == null) throw new AssertionError("No shown view " + name);
        if (view instanceof TextInputLayout) view = ((TextInputLayout) view).getEditText();
        // Refuses a disabled view instead of tapping it, as a person could not.
        if (!view.isEnabled()) throw new AssertionError(name + " is disabled");
        if (view.isFocusableInTouchMode()) view.requestFocus();
        return view;
    }

    /**
     * Types into the field, or into the field of a TextInputLayout.
     */
    public void type(int id, String text) {
        EditText field = (EditText) reach(shown(v -> v.getId() == id), name(id));
        // as a keyboard's input does, it hides an error that the edit itself did not set
        field.resetErrorChangedFlag();
        field.setText(text);
        field.hideErrorIfUnchanged();
        settle();
    }

    /**
     * The texts the top screen shows, one line a view, with the view's id name.
     */
    public String screen() {
        if (top() == null) return "(no screen)";
        StringBuilder out = new StringBuilder("== " + top().getClass().getSimpleName() + "\n");
        List<View> windows = windows();
        // The last window is always the top screen, so it is printed first and the dialogs follow.
        dump(windows.remove(windows.size() - 1), out);
        for (View dialog : windows) dump(dialog, out.append("== dialog\n"));
        return out.toString();
    }

    public boolean shows(String text) {
        // The match is on the whole dump, so id names and markers such as "(disabled)" can match
        // too.
        return screen().contains(text);
    }

    private static String idName(View view) {
        try {
            // generated ids have no resource name
            return view.getId() == View.NO_ID || (view.getId() & 0xff000000) == 0 ? "" : "[" + view.getResources().getResourceEntryName(view.getId()) + "] ";
        } catch (RuntimeException e) {
            return "";
        }
    }

    private void dump(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            CharSequence hint = ((TextView) view).getHint();
            CharSequence error = ((TextView) view).getError();
            // A field is printed when it has text, a hint or an error; the hint shows in
            // parentheses only when the text is empty.
            if (text.length() > 0 || hint != null || error != null) {
                String name = idName(view);
                out.append(name).append(text.length() > 0 ? text : "(" + hint + ")").append(view.isEnabled() ? "" : " (disabled)")
                        .append(error == null ? "" : " (error: " + error + ")").append('\n');
            }
        }
        if (view instanceof SwipeRefreshLayout && ((SwipeRefreshLayout) view).isRefreshing()) out.append(idName(view)).append("(refreshing)\n");
        // Only images with an id are printed, which skips decorative ones.
        if (view instanceof ImageView && ((ImageView) view).getDrawable() != null && view.getId() != View.NO_ID) {
            boolean checked = view instanceof Checkable && ((Checkable) view).isChecked();
            out.append(idName(view)).append(checked ? "(image, checked)" : "(image)").append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) dump(((ViewGroup) view).getChildAt(i), out);
        }
    }
}
