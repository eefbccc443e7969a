/*
 * Draws a spinning arc with a stroke paint whose shader is mapped from a unit square onto the
 * drawable's bounds. onBoundsChange recomputes the arc rectangle and the shader matrix. It is
 * therefore rerun whenever the stroke width or the shader changes, not only on resize. An infinite
 * ValueAnimator writes the rotation angle on each frame and invalidates the drawable. draw rotates
 * the canvas by that angle around the arc's center before drawing the trimmed arc.
 */
package io.prover.common.v1.widget;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.view.animation.LinearInterpolator;

/**
 * A ring drawn from startTrim to endTrim of a turn, turning while it runs. Its shader is laid out
 * for a unit square and stretched over the bounds.
 */
public class CircularProgressGradientDrawable extends Drawable implements Animatable {
    /**
     * Shared by every drawing call; alpha, color filter, stroke width and shader all land on it.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF arcBounds = new RectF();
    private final Matrix shaderMatrix = new Matrix();
    private final ValueAnimator rotation = ValueAnimator.ofFloat(0f, 360f);
    private final int size;
    private float startTrim;
    private float endTrim = 1f;
    /**
     * Degrees from 0 to 360, set only by the rotation animator.
     */
    private float angle;

    public CircularProgressGradientDrawable(Context context) {
        // Intrinsic size of 48dp, turned to pixels; for example, density 2.0 gives 96.
        size = (int) (48 * context.getResources().getDisplayMetrics().density);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        // One full turn every 1200 ms at constant speed, repeated until stop.
        rotation.setDuration(1200);
        rotation.setRepeatCount(ValueAnimator.INFINITE);
        rotation.setInterpolator(new LinearInterpolator());
        rotation.addUpdateListener(animator -> {
            angle = (float) animator.getAnimatedValue();
            invalidateSelf();
        });
    }

    public void setStrokeWidth(float width) {
        paint.setStrokeWidth(width);
        // The arc rectangle is inset by half the stroke width, so it must be recomputed when the
        // width changes.
        onBoundsChange(getBounds());
    }

    public void setShader(Shader shader) {
        paint.setShader(shader);
        // A new shader has no local matrix yet, so the bounds mapping is applied to it here.
        onBoundsChange(getBounds());
    }

    /**
     * The drawn part of the ring, as fractions of a turn from its top.
     */
    public void setStartEndTrim(float startTrim, float endTrim) {
        this.startTrim = startTrim;
        this.endTrim = endTrim;
        invalidateSelf();
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        // Half the stroke width keeps the whole stroke inside the bounds. For example, a width of
        // 8 with bounds 0..100 gives an arc rectangle of 4..96.
        float inset = paint.getStrokeWidth() / 2;
        arcBounds.set(bounds.left + inset, bounds.top + inset, bounds.right - inset, bounds.bottom - inset);
        if (paint.getShader() != null) {
            // Scaling before translating maps the unit square onto the bounds. For example, with
            // bounds (10, 20, 110, 220), the shader point (0.5, 0.5) lands at (60, 120).
            shaderMatrix.setScale(bounds.width(), bounds.height());
            shaderMatrix.postTranslate(bounds.left, bounds.top);
            paint.getShader().setLocalMatrix(shaderMatrix);
        }
        invalidateSelf();
    }

    @Override
    public void draw(Canvas canvas) {
        canvas.save();
        canvas.rotate(angle, arcBounds.centerX(), arcBounds.centerY());
        // The minus 90 moves angle zero from the right side to the top. For example, trims 0.25
        // and 0.75 give a start of 0 degrees and a sweep of 180.
        canvas.drawArc(arcBounds, startTrim * 360f - 90f, (endTrim - startTrim) * 360f, false, paint);
        canvas.restore();
    }

    @Override
    public int getIntrinsicWidth() {
        return size;
    }

    @Override
    public int getIntrinsicHeight() {
        return size;
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public void start() {
        // The guard keeps a second start from resetting a running spin to zero.
        if (!rotation.isStarted()) rotation.start();
    }

    @Override
    public void stop() {
        // Cancelling leaves the angle where it stopped, so a stopped ring draws at its last
        // rotation.
        rotation.cancel();
    }

    @Override
    public boolean isRunning() {
        return rotation.isRunning();
    }
}
