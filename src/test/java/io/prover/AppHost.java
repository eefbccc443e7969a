package io.prover;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.test.core.app.ApplicationProvider;

import com.google.android.material.textfield.TextInputLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * Does the host's part for the app under Robolectric: starts the activities it asks for, stops
 * the ones it leaves and finishes, keeps the intents meant for other apps, and tells what the top
 * screen shows.
 */
public class AppHost {
    private final Application app = ApplicationProvider.getApplicationContext();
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
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
                for (ActivityController<? extends Activity> controller : stack) controller.get().finish();
            }
            if (!stack.isEmpty() && !top().isFinishing()) stack.get(stack.size() - 1).pause().stop();
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
            stack.add(controller);
            settle();
            return controller.get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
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
            throw new AssertionError(e.getMessage() + " on:\n" + screen(), e);
        }
    }

    private void settle() {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
            if (intent.getComponent() != null && intent.getComponent().getPackageName().equals(app.getPackageName())) {
                start(intent);
            } else {
                external.add(intent);
            }
        }
        boolean topGone = false;
        for (int i = stack.size() - 1; i >= 0; i--) {
            if (stack.get(i).get().isFinishing()) {
                stack.remove(i).pause().stop().destroy();
                topGone |= i == stack.size();
            }
        }
        if (topGone && !stack.isEmpty()) stack.get(stack.size() - 1).restart().resume();
    }

    public Activity top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
    }

    public View view(int id) {
        return top().findViewById(id);
    }

    public void click(int id) {
        view(id).performClick();
        settle();
    }

    /**
     * Clicks the shown view with this text.
     */
    public void click(String text) {
        View view = find(top().getWindow().getDecorView(), text);
        if (view == null) throw new AssertionError("No view shows " + text + "\n" + screen());
        view.performClick();
        settle();
    }

    private static View find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) return null;
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * Types into the field, or into the field of a TextInputLayout.
     */
    public void type(int id, String text) {
        View view = view(id);
        ((EditText) (view instanceof TextInputLayout ? ((TextInputLayout) view).getEditText() : view)).setText(text);
    }

    /**
     * The texts the top screen shows, one line a view, with the view's id name.
     */
    public String screen() {
        if (top() == null) return "(no screen)";
        StringBuilder out = new StringBuilder("== " + top().getClass().getSimpleName() + "\n");
        dump(top().getWindow().getDecorView(), out);
        return out.toString();
    }

    public boolean shows(String text) {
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
            if (text.length() > 0 || hint != null) {
                String name = idName(view);
                out.append(name).append(text.length() > 0 ? text : "(" + hint + ")").append(view.isEnabled() ? "" : " (disabled)").append('\n');
            }
        }
        if (view instanceof ImageView && ((ImageView) view).getDrawable() != null && view.getId() != View.NO_ID) {
            boolean checked = view instanceof Checkable && ((Checkable) view).isChecked();
            out.append(idName(view)).append(checked ? "(image, checked)" : "(image)").append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) dump(((ViewGroup) view).getChildAt(i), out);
        }
    }
}
