/*
 * Animates the X and Y translation of one or more views together, from the first view's current
 * offset to a target pair. The start comes from the first view's ViewShifter key 1 when the view
 * has a shifter, and otherwise from its translation. Each frame writes through the shifter under
 * that same key, so other keyed shifts stay summed in. The Object overload of setTargetValue does
 * nothing, so targets come only from the two-float method.
 */
package io.prover.common.util.anim;

import android.view.View;

import io.prover.common.util.IViewShifter;
import io.prover.common.util.ViewShifter;

public class ViewTranslationAnimation implements IObjectValueAnimator {
	protected final View[] mTarget;

	protected float mStartX;
	protected float mStartY;
	protected float mEndX;
	protected float mEndY;

	protected float mKx;
	protected float mKy;

	public ViewTranslationAnimation(View... target) {
		mTarget = target;
		if (target.length == 0) {
			throw new IllegalArgumentException("Should be at least one animated object");
		}
	}

	public void setTargetValue(float targetX, float targetY) {
		IViewShifter shifter = ViewShifter.get(mTarget[0]);
		if (shifter != null) {
			mStartX = shifter.getShiftX(1);
			mStartY = shifter.getShiftY(1);
		} else {
			mStartX = mTarget[0].getTranslationX();
			mStartY = mTarget[0].getTranslationY();
		}

		mEndX = targetX;
		mEndY = targetY;

		mKx = mEndX - mStartX;
		mKy = mEndY - mStartY;
	}

	@Override
	public void setTargetValue(Object target) {}

	@Override
	public void applyFraction(float fraction) {
		float x = mStartX + mKx * fraction;
		float y = mStartY + mKy * fraction;

		for (View view : mTarget) {
			IViewShifter shifter = ViewShifter.get(view);
			if (shifter != null) {
				// The cast truncates toward zero. Example: x = -23.6 is stored as -23.
				shifter.setViewShift(1, (int) x, (int) y);
			} else {
				view.setTranslationX(x);
				view.setTranslationY(y);
			}
		}
	}

	@Override
	public boolean isSourceDiffersFromTarget() {
		return mStartX != mEndX || mStartY != mEndY;
	}
}
