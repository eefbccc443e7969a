/*
 * Gives every Animator.AnimatorListener callback an empty body, so a subclass overrides only the
 * ones it needs, such as onAnimationEnd.
 */
package io.prover.common.util;

import android.animation.Animator;

/**
 * An Animator.AnimatorListener that does nothing, for subclasses that need only some callbacks.
 */
public class SimpleAnimatorListener implements Animator.AnimatorListener {
    @Override
    public void onAnimationStart(Animator animation) {
    }

    @Override
    public void onAnimationEnd(Animator animation) {
    }

    @Override
    public void onAnimationCancel(Animator animation) {
    }

    @Override
    public void onAnimationRepeat(Animator animation) {
    }
}
