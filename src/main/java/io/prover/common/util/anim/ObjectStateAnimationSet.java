/*
 * Drives several ObjectStateAnimation instances from one 0-to-1 ValueAnimator. Call setTargetState
 * first so that every member captures its start and target, check isNeedToAnimate, and then start.
 * Each frame forwards the animated fraction to all members.
 */
package io.prover.common.util.anim;

import android.animation.ValueAnimator;

public class ObjectStateAnimationSet extends ValueAnimator implements ValueAnimator.AnimatorUpdateListener {
	private final ObjectStateAnimation[] mAnimations;

	public ObjectStateAnimationSet(ObjectStateAnimation... animations) {
		mAnimations = animations;
		setFloatValues(0, 1f);
		addUpdateListener(this);
	}

	public void setTargetState(int stateNum) {
		for (ObjectStateAnimation animator : mAnimations) {
			animator.setTargetState(stateNum);
		}
	}

	@Override
	public void onAnimationUpdate(ValueAnimator animation) {
		final float fraction = animation.getAnimatedFraction();
		for (ObjectStateAnimation animator : mAnimations) {
			animator.applyFraction(fraction);
		}
	}

	/**
	 * True if any member's start differs from its target; an empty set returns false.
	 */
	public boolean isNeedToAnimate() {
		for (ObjectStateAnimation animation : mAnimations) {
			if (animation.isNeedToAnimate()) {
				return true;
			}
		}
		return false;
	}
}
