/*
 * Shows an endlessly spinning circular gradient arc that animates only while the view is both
 * visible and attached to a window. The constructor builds the drawable once and installs it as
 * the image, and the attach, detach and visibility hooks start or stop it.
 */
package io.prover.common.v1.view;

import android.content.Context;
import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import io.prover.common.v1.widget.CircularProgressGradientDrawable;

public class ProverIndefiniteProgressImageView extends AppCompatImageView {
    private final CircularProgressGradientDrawable progressDrawable;

    public ProverIndefiniteProgressImageView(Context context) {
        this(context, null);
    }

    public ProverIndefiniteProgressImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ProverIndefiniteProgressImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        final float density = getResources().getDisplayMetrics().density;

        progressDrawable = new CircularProgressGradientDrawable(getContext());
        // Converts 4dp to pixels, e.g. 12px at density 3.
        progressDrawable.setStrokeWidth(4.0f * density);
        // The gradient runs across x from 0 to 1, and MIRROR tiling repeats it back and forth
        // beyond that range.
        progressDrawable.setShader(new LinearGradient(0f, 0f, 1.0f, 0f, 0xFFFF0072, 0xFF6000FF, Shader.TileMode.MIRROR));
        // Sets a start trim of 0 and an end trim of 0.75.
        progressDrawable.setStartEndTrim(0f, 0.75f);
        setImageDrawable(progressDrawable);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // A view attached while hidden stays stopped until setVisibility makes it visible.
        if (getVisibility() == VISIBLE) {
            progressDrawable.start();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        progressDrawable.stop();
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);

        // INVISIBLE and GONE both stop the animation; the isRunning checks avoid redundant start
        // and stop calls.
        if (visibility == VISIBLE && isAttachedToWindow()) {
            if (! progressDrawable.isRunning()) {
                progressDrawable.start();
            }
        } else {
            if (progressDrawable.isRunning()) {
                progressDrawable.stop();
            }
        }
    }

}
