/*
 * Moves one view by the system window inset on the side its gravity points to, and animates the
 * move through a ViewTranslationAnimation driven by a 0-to-1 AnimationSet. On each insets pass,
 * onApplyWindowInsets picks a horizontal and a vertical inset from the gravity and scales them by
 * targetMult. It starts the animation only when the new target differs from the view's current
 * offset. A changed gravity clears the translation, cancels any running animation and asks for a
 * new insets pass.
 */
package io.prover.common.util;

import android.view.Gravity;
import android.view.View;
import android.view.WindowInsets;

import io.prover.common.util.anim.AnimationSet;
import io.prover.common.util.anim.ViewTranslationAnimation;

public class ViewDecorInsetAnimator implements View.OnApplyWindowInsetsListener {
	private final View view;
	private final ViewTranslationAnimation transition;
	private final AnimationSet animationSet;
	private int gravity = Gravity.CENTER;
	/**
	 * When true, setGravity and updateForUiVisibility install this object again as the view's
	 * insets listener.
	 */
	private boolean register = false;
	/**
	 * Scales both insets before they become targets, so 1 moves the view by the full inset and 0
	 * leaves it in place.
	 */
	private float targetMult = 1f;

	public static ViewDecorInsetAnimator registerFor(View view, int gravity, float targetMult) {
		ViewDecorInsetAnimator animator = new ViewDecorInsetAnimator(view);
		animator.setGravity(gravity);
		animator.setRegister(true);
		animator.setTargetMult(targetMult);

		return animator;
	}

	public ViewDecorInsetAnimator(View view) {
		this.view = view;
		transition = new ViewTranslationAnimation(view);
		animationSet = new AnimationSet(transition);
	}

	public void setRegister(boolean register) {
		this.register = register;
		if (register) {
			view.setOnApplyWindowInsetsListener(this);
		}
	}

	public void register() {
		register = true;
		view.setOnApplyWindowInsetsListener(this);
	}

	public void reset() {
		view.setTranslationX(0);
		view.setTranslationY(0);
		animationSet.cancel();
	}

	public void setGravity(int gravity) {
		if (register) {
			view.setOnApplyWindowInsetsListener(this);
		}

		// START and END are resolved to LEFT and RIGHT for the view's layout direction, so the bit
		// tests below see absolute sides. Because the field starts as CENTER, passing CENTER first
		// leaves the view alone.
		gravity = Gravity.getAbsoluteGravity(gravity, view.getLayoutDirection());
		if (gravity != this.gravity) {
			this.gravity = gravity;
			reset();
			view.requestApplyInsets();
		}
	}

	@Override
	public WindowInsets onApplyWindowInsets(View view, WindowInsets windowInsets) {
		apply(windowInsets);
		return windowInsets;
	}

	public void apply(WindowInsets windowInsets) {
		apply(getGravitedInsetX(windowInsets), getGravitedInsetY(windowInsets));
	}

	private void apply(int x, int y) {
		// Example: BOTTOM gravity with a 48px bottom inset and targetMult 0.5 gives the target (0,
		// -24).
		transition.setTargetValue(x * targetMult, y * targetMult);
		if (transition.isSourceDiffersFromTarget()) {
			animationSet.start();
		}
	}

	private int getGravitedInsetX(WindowInsets windowInsets) {
		// Full masks are compared because LEFT/RIGHT and TOP/BOTTOM share bits with the centre
		// flags, so CENTER falls through to 0.
		if ((gravity & Gravity.LEFT) == Gravity.LEFT) {
			return windowInsets.getSystemWindowInsetLeft();
		} else if ((gravity & Gravity.RIGHT) == Gravity.RIGHT) {
			// Negative so the view moves left, away from the right inset.
			return -windowInsets.getSystemWindowInsetRight();
		} else {
			return 0;
		}
	}

	private int getGravitedInsetY(WindowInsets windowInsets) {
		if ((gravity & Gravity.TOP) == Gravity.TOP) {
			return windowInsets.getSystemWindowInsetTop();
		} else if ((gravity & Gravity.BOTTOM) == Gravity.BOTTOM) {
			return -windowInsets.getSystemWindowInsetBottom();
		} else {
			return 0;
		}
	}

	public void updateForUiVisibility(boolean active) {
		if (active) {
			if (register) {
				view.setOnApplyWindowInsetsListener(this);
			}

			view.requestApplyInsets();
		} else {
			// When inactive, animates back to no offset instead of waiting for an insets pass.
			apply(0, 0);
		}
	}

	public void setTargetMult(float targetMult) {
		this.targetMult = targetMult;
	}
}
