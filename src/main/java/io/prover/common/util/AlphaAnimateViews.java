/*
 * Fades a group of views in or out together, using one ValueAnimator that writes the same alpha to
 * every view. When the animator ends, alpha is reset to 1 and the views are left VISIBLE or GONE.
 * A new fade can continue from an older fade's current alpha, taken either from the
 * R.id.alphaAnimator view tag or from an instance passed in as previous, and the older animator is
 * cancelled first. Nothing runs until start(), and listeners and onDone callbacks are added by
 * chaining.
 */
package io.prover.common.util;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.view.View;

import io.prover.common.R;

import java.util.ArrayList;

public class AlphaAnimateViews {
    private final ValueAnimator animator;
    private final View[] views;
    public final boolean visible;

    /**
     * Delegates to the previous-based constructor with a 400 ms duration.
     */
    public AlphaAnimateViews(AlphaAnimateViews previous, final boolean visible, final View... views) {
        this(previous, visible, 400, views);
    }

    public interface OnAnimationDoneCallback {
        void onAlphaAnimationDone(View[] views, boolean visible);
    }

    /**
     * Finds an earlier fade through each view's tag instead of a passed-in instance. It also
     * registers itself in that tag, so the next fade or cancelViewAlphaAnimator can find it.
     */
    public AlphaAnimateViews(boolean visible, final long durationInMillis,  final View... views) {
        this.visible = visible;
        this.views = views;

        float startValue = visible ? 0.f : 1.f;
        float endValue = visible ? 1.f : 0.f;

        // Continue from the alpha of any animation still attached to the views
        for (View view : views) {
            Object tag = view.getTag(R.id.alphaAnimator);
            if (tag instanceof AlphaAnimateViews) {
                AlphaAnimateViews previousAnimation = (AlphaAnimateViews)tag;
                // Cancelling a started animator also runs its end listener, which sets alpha to 1
                // and may hide the views. The loop below runs afterwards and sets alpha and
                // visibility for the new fade.
                previousAnimation.cancel();
                startValue = (float)previousAnimation.animator.getAnimatedValue();
            }
        }

        animator = ValueAnimator.ofFloat(startValue, endValue);
        animator.setDuration(durationInMillis);

        for (View view : views) {
            // Views become VISIBLE up front so a fade-in shows from its first frame; a fade-out
            // hides them only at the end.
            view.setVisibility(View.VISIBLE);
            view.setAlpha(startValue);
            view.setTag(R.id.alphaAnimator, this);
        }
        animator.addUpdateListener(valueAnimator -> {
            final float alpha = (float)valueAnimator.getAnimatedValue();
            for (int i = 0; i < views.length; ++i) {
                View view = views[i];
                view.setAlpha(alpha);
            }
        });
        animator.addListener(new SimpleAnimatorListener() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Alpha is restored to 1, so a faded-out view is fully opaque if it is later made
                // VISIBLE elsewhere.
                final int visibility = visible ? View.VISIBLE : View.GONE;
                for (int i = 0; i < views.length; ++i) {
                    views[i].setAlpha(1.0f);
                    views[i].setVisibility(visibility);
                }
            }
        });
    }

    /**
     * Keeps input order and drops INVISIBLE and GONE views; an empty input gives an empty array.
     */
    public static View[] selectVisibleViews(final View... views) {
        ArrayList<View> visibleViews = new ArrayList<>(views.length);
        for (int i = 0; i < views.length; ++i) {
            final View view = views[i];
            if (view.getVisibility() == View.VISIBLE) {
                visibleViews.add(view);
            }
        }
        return visibleViews.toArray(new View[0]);
    }


    /**
     * Reaches only fades made by the tag-based constructor, because the other constructor never
     * sets the tag.
     */
    public static void cancelViewAlphaAnimator(View view) {
        Object tag = view.getTag(R.id.alphaAnimator);
        if (tag instanceof AlphaAnimateViews) {
            ((AlphaAnimateViews)tag).cancel();
        }
    }

    public AlphaAnimateViews(final AlphaAnimateViews previous, final boolean visible, final long durationInMillis,  final View... views) {
        this.visible = visible;
        this.views = views;

        // Starting from previous's current value avoids a jump when a fade reverses midway. For
        // example, a fade-out at 0.6 turned into a fade-in runs from 0.6 to 1.
        float startValue = previous != null ? (float)previous.animator.getAnimatedValue() :
                (visible ? 0.f : 1.f);
        float endValue = visible ? 1.f : 0.f;

        if (previous != null) {
            previous.animator.cancel();
        }
        animator = ValueAnimator.ofFloat(startValue, endValue);
        animator.setDuration(durationInMillis);

        for (View view : views) {
            view.setVisibility(View.VISIBLE);
            view.setAlpha(startValue);
        }
        animator.addUpdateListener(valueAnimator -> {
            final float alpha = (float)valueAnimator.getAnimatedValue();
            for (int i = 0; i < views.length; ++i) {
                View view = views[i];
                view.setAlpha(alpha);
            }
        });
        animator.addListener(new SimpleAnimatorListener() {
            @Override
            public void onAnimationEnd(Animator animation) {
                final int visibility = visible ? View.VISIBLE : View.GONE;
                for (int i = 0; i < views.length; ++i) {
                    views[i].setAlpha(1.0f);
                    views[i].setVisibility(visibility);
                }
            }
        });
    }

    public AlphaAnimateViews start() {
        animator.start();
        return this;
    }

    public AlphaAnimateViews addAnimatorListener(Animator.AnimatorListener listener) {
        animator.addListener(listener);
        return this;
    }

    /**
     * onAnimationEnd also runs after a started animation is cancelled, so the callback fires for
     * interrupted fades too.
     */
    public AlphaAnimateViews onDone(final OnAnimationDoneCallback callback) {
        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                callback.onAlphaAnimationDone(views, visible);
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        return this;
    }

    /**
     * This is the value the constructors read to continue a fade.
     */
    public float getAlpha() {
        return (float) animator.getAnimatedValue();
    }

    public void cancel() {
        animator.cancel();
    }
}
