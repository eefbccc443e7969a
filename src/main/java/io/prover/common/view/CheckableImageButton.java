/*
 * Adds a checked flag to an AppCompatImageButton. Every change of the flag refreshes the drawable
 * state, which then includes android's state_checked while the flag is set, so state-list
 * drawables can switch on it.
 */
package io.prover.common.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Checkable;

import androidx.appcompat.widget.AppCompatImageButton;

/**
 * An image button with a checked state, which its drawables can show.
 */
public class CheckableImageButton extends AppCompatImageButton implements Checkable {
    /**
     * Merged into the drawable state while checked.
     */
    private static final int[] CHECKED_STATE_SET = {android.R.attr.state_checked};
    private boolean checked;

    public CheckableImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setChecked(boolean checked) {
        // Refreshing only on a real change avoids needless drawable-state rebuilds.
        if (this.checked != checked) {
            this.checked = checked;
            refreshDrawableState();
        }
    }

    @Override
    public boolean isChecked() {
        return checked;
    }

    @Override
    public void toggle() {
        setChecked(!checked);
    }

    @Override
    public int[] onCreateDrawableState(int extraSpace) {
        // One extra slot is asked of the superclass, because mergeDrawableStates writes into spare
        // room in the array it gets.
        int[] state = super.onCreateDrawableState(extraSpace + 1);
        return checked ? mergeDrawableStates(state, CHECKED_STATE_SET) : state;
    }
}
