/*
 * Maps state numbers to target values for one IObjectValueAnimator. setTargetState loads the value
 * stored for a state as the new target, and applyFraction then moves the animator toward it.
 */
package io.prover.common.util.anim;

public class ObjectStateAnimation<T> {
	private final IObjectValueAnimator<T> mAnimator;
	private final T[] mStateValues;

	public ObjectStateAnimation(IObjectValueAnimator<T> animator, T... stateValues) {
		mAnimator = animator;
		mStateValues = stateValues;
	}

	/**
	 * stateNum must lie inside the array given at construction, because that array's length fixes
	 * the number of states.
	 */
	public void setStateTargetValue(int stateNum, T value) {
		mStateValues[stateNum] = value;
	}

	public void setTargetState(int stateNum) {
		mAnimator.setTargetValue(mStateValues[stateNum]);
	}

	public void applyFraction(float fraction) {
		mAnimator.applyFraction(fraction);
	}

	public int getStateCount() {
		return mStateValues.length;
	}

	public boolean isNeedToAnimate() {
		return mAnimator.isSourceDiffersFromTarget();
	}
}
