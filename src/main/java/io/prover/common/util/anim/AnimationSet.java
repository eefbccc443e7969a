/*
 * Runs one 0-to-1 ValueAnimator and, on every frame, passes its animated fraction to each wrapped
 * IObjectValueAnimator, so all of them move together over the same duration and interpolator.
 */
package io.prover.common.util.anim;

import android.animation.ValueAnimator;

public class AnimationSet extends ValueAnimator implements ValueAnimator.AnimatorUpdateListener {
	private final IObjectValueAnimator[] mAnimations;

	public AnimationSet(IObjectValueAnimator... animations) {
		mAnimations = animations;
		setFloatValues(0, 1f);
		addUpdateListener(this);
	}

	@Override
	public void onAnimationUpdate(ValueAnimator animation) {
		final float fraction = animation.getAnimatedFraction();
		for (IObjectValueAnimator animator : mAnimations) {
			animator.applyFraction(fraction);
		}
	}
}
