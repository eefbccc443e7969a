/*
 * Base for animating one float on one or more objects. setTargetValue reads the current value
 * through the subclass and stores the span to the target. applyFraction then writes start plus
 * span times fraction back through the subclass.
 */
package io.prover.common.util.anim;

public abstract class ObjectValueAnimationFloat<T> implements IObjectValueAnimator<Float> {
	protected final T[] mTarget;
	protected float mStartValue;
	protected float mEndValue;
	/**
	 * Span from start to end. Example: start 10 and end 40 give 30, so fraction 0.5 writes 25.
	 */
	protected float mK;

	public ObjectValueAnimationFloat(T... target) {
		mTarget = target;
		if (target.length == 0) {
			throw new IllegalArgumentException("Should be at least one animated object");
		}
	}

	protected abstract float getSourceFromObject();
	protected abstract void setTargetValue(float targetValue);

	@Override
	public void setTargetValue(Float target) {
		mStartValue = getSourceFromObject();
		// Unboxing a null target throws NullPointerException.
		mEndValue = target;
		mK = mEndValue - mStartValue;
	}

	@Override
	public void applyFraction(float fraction) {
		setTargetValue(mStartValue + mK * fraction);
	}

	@Override
	public boolean isSourceDiffersFromTarget() {
		return mStartValue != mEndValue;
	}
}
