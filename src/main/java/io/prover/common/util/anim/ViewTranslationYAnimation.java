/*
 * Animates translationY on every given view, reading the starting value from the first view only.
 */
package io.prover.common.util.anim;

import android.view.View;

public class ViewTranslationYAnimation extends ObjectValueAnimationFloat<View> {
	public ViewTranslationYAnimation(View... target) {
		super(target);
	}

	@Override
	protected float getSourceFromObject() {
		return mTarget[0].getTranslationY();
	}

	@Override
	protected void setTargetValue(float targetValue) {
		for (View view : mTarget) {
			view.setTranslationY(targetValue);
		}
	}
}
