/*
 * Sends one root view's insets to several ViewDecorInsetAnimator instances. The root is the only
 * view this class gives an insets listener, and each added animator stays unregistered and gets
 * the same WindowInsets on every pass. requestUpdate asks the root for a new pass, so views added
 * after the last pass stay unmoved until then.
 */
package io.prover.common.util;

import android.view.View;
import android.view.WindowInsets;

import java.util.ArrayList;
import java.util.List;

public class ViewSetDecorInsetAnimator implements View.OnApplyWindowInsetsListener {
	private final View rootView;
	private final List<ViewDecorInsetAnimator> animators = new ArrayList<>();

	public ViewSetDecorInsetAnimator(View rootView) {
		this.rootView = rootView;
		rootView.setOnApplyWindowInsetsListener(this);
	}

	public void addView(View v, int gravity, float multiplier) {
		ViewDecorInsetAnimator animator = new ViewDecorInsetAnimator(v);
		animator.setGravity(gravity);
		animator.setTargetMult(multiplier);
		animators.add(animator);
	}

	/**
	 * The id must resolve under rootView, because setGravity reads the found view's layout
	 * direction right away.
	 */
	public void addView(int id, int gravity, float multiplier) {
		ViewDecorInsetAnimator animator = new ViewDecorInsetAnimator(rootView.findViewById(id));
		animator.setGravity(gravity);
		animator.setTargetMult(multiplier);
		animators.add(animator);
	}

	@Override
	public WindowInsets onApplyWindowInsets(View view, WindowInsets windowInsets) {
		for (ViewDecorInsetAnimator animator : animators) {
			animator.apply(windowInsets);
		}
		return windowInsets;
	}

	public void requestUpdate() {
		rootView.requestApplyInsets();
	}
}
