/*
 * Sums several independent translation offsets on one view, each kept under an integer key, and
 * writes the total to the view's translationX/Y. viewShifterFor keeps one shifter per view in a
 * view tag, so every caller shares the same key table, while get only looks it up.
 * ViewTranslationAnimation uses key 1, so its offset adds to the other keyed shifts instead of
 * overwriting them.
 */
package io.prover.common.util;

import android.util.SparseIntArray;
import android.view.View;

import io.prover.common.R;

public class ViewShifter implements IViewShifter {
	private final View view;
	private final SparseIntArray shiftX = new SparseIntArray();
	private final SparseIntArray shiftY = new SparseIntArray();

	public static IViewShifter viewShifterFor(View view) {
		Object tagged = view.getTag(R.id.viewShifter);
		if (tagged instanceof IViewShifter) {
			return (IViewShifter) tagged;
		} else {
			ViewShifter viewShifter = new ViewShifter(view);
			view.setTag(R.id.viewShifter, viewShifter);
			return viewShifter;
		}
	}

	public static IViewShifter get(View view) {
		Object tagged = view.getTag(R.id.viewShifter);
		if (tagged instanceof IViewShifter) {
			return (IViewShifter) tagged;
		} else {
			return null;
		}
	}

	public ViewShifter(View view) {
		this.view = view;
	}

	@Override
	public void setViewShift(int key, int deltaX, int deltaY) {
		shiftX.put(key, deltaX);
		shiftY.put(key, deltaY);

		int x = 0;
		int y = 0;
		// shiftX and shiftY always receive the same keys, so index i matches in both. Example: key
		// 1 = (0, -24) and key 2 = (10, 5) give a translation of (10, -19).
		for (int i = 0; i < shiftX.size(); i++) {
			x += shiftX.valueAt(i);
			y += shiftY.valueAt(i);
		}

		view.setTranslationX(x);
		view.setTranslationY(y);
	}

	@Override
	public int getShiftX(int key) {
		// A key that was never set reads as 0.
		return shiftX.get(key, 0);
	}

	@Override
	public int getShiftY(int key) {
		return shiftY.get(key, 0);
	}
}
