/*
 * A list of animators that drops each one when it ends or is cancelled, through one shared
 * listener attached in add, and can cancel all of them.
 */
package io.prover.common.util;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

import java.util.ArrayList;

public class AnimatorList extends ArrayList<Animator> {
    private final Animator.AnimatorListener animatorListener = new AnimatorListenerAdapter() {
        @Override
        public void onAnimationEnd(Animator animation) {
            AnimatorList.this.remove(animation);
        }

        @Override
        public void onAnimationCancel(Animator animation) {
            AnimatorList.this.remove(animation);
        }
    };

    @Override
    public boolean add(Animator animator) {
        animator.addListener(animatorListener);
        return super.add(animator);
    }

    public void cancelAllAnimations() {
        while (size() > 0) {
            Animator animator = get(size() - 1);
            // Removing before cancelling means the remove triggered by the cancel finds nothing.
            // Each pass shrinks the list by one, so the loop ends.
            remove(animator);
            animator.cancel();
        }
    }
}
