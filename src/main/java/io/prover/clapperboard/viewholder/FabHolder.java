/*
 * Switches a floating action button between a QR icon and a close icon, either by playing an
 * animated transition drawable or by setting a static image. It remembers which icon is showing so
 * repeated requests do nothing.
 */
package io.prover.clapperboard.viewholder;

import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;

import androidx.appcompat.content.res.AppCompatResources;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import io.prover.clapperboard.R;

public class FabHolder {

    private boolean showingClose = false;
    private final FloatingActionButton fab;

    public FabHolder(FloatingActionButton fab) {
        this.fab = fab;
    }

    /**
     * Forces the QR icon without animation, whatever the remembered state.
     */
    public void reset() {
        showingClose = false;
        fab.setImageResource(R.drawable.ic_qr_cross);
    }

    public void setState(boolean closeVisible, boolean animate) {
        // Repeated requests for the same state return early, so the transition animation does not
        // replay.
        if (showingClose == closeVisible) return;
        showingClose = closeVisible;

        if (animate) {
            setDrawable(closeVisible ? R.drawable.qr_to_cross : R.drawable.cross_to_qr);
        } else {
            fab.setImageResource(closeVisible ? R.drawable.ic_cross : R.drawable.ic_qr_cross);
        }
    }

    private void setDrawable(int id) {
        Drawable target = AppCompatResources.getDrawable(fab.getContext(), id);
        target.setBounds(0, 0, target.getIntrinsicWidth(), target.getIntrinsicHeight());
        fab.setImageDrawable(target);
        // Only drawables that implement Animatable are started; any other drawable just shows as a
        // static image.
        if (target instanceof Animatable) ((Animatable)target).start();
    }
}
