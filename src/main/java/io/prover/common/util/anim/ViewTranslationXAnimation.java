/*
 * Animates translationX on every given view, reading the starting value from the first view only.
 */
package io.prover.common.util.anim;

import android.view.View;

public class ViewTranslationXAnimation extends ObjectValueAnimationFloat<View> {
	public ViewTranslationXAnimation(View... target) {
		super(target);
	}

	@Override
	protected float getSourceFromObject() {
		return mTarget[0].getTranslationX();
	}

	@Override
	protected void setTargetValue(float targetValue) {
		for (View view : mTarget) {
			view.setTranslationX(targetValue);
		}
	}
}
