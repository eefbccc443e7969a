/*
 * Shows a QR code card that encodes an order result's bytes, and reveals or hides it with a clip
 * that grows from or shrinks to the card's centre. The constructor finds the child views and
 * builds one shared animator. setCode renders the bitmap and caption. show plays the animator
 * forward, and hide plays it in reverse. When the animation ends, the final fraction decides
 * whether the card becomes GONE or VISIBLE.
 */
package io.prover.clapperboard.view;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import io.nayuki.qrcodegen.QrCode;
import io.prover.common.R;
import io.prover.common.transport.IQrCodeOrderResult;
import org.bouncycastle.util.BigIntegers;
import io.prover.common.util.SimpleAnimatorListener;

public class QrCodeViewHolder {

    private final ConstraintLayout root;

    private final ImageView qrCodeImage;
    private final View generatedBy;
    private final View proverLogo;
    private final TextView originalText;

    /**
     * Single animator reused for both directions, so show and hide share one 400 ms clip
     * animation.
     */
    private final ValueAnimator mShowAnimator;
    /** Set while the reverse animation hides the card. */
    private boolean hiding;

    public QrCodeViewHolder(ConstraintLayout root) {
        this.root = root;

        qrCodeImage = root.findViewById(R.id.qrCodeImage);
        generatedBy = root.findViewById(R.id.generatedBy);
        proverLogo = root.findViewById(R.id.proverLogo);
        originalText = root.findViewById(R.id.originalText);

        mShowAnimator = createShowAnimator(root, new Handler(Looper.getMainLooper()));
    }

    private static ValueAnimator createShowAnimator(View target, Handler mainThreadHandler) {
        Rect bounds = new Rect();

        final ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f).setDuration(400);
        animator.addUpdateListener(anim -> {
            float value = (float) anim.getAnimatedValue();

            int hw = target.getWidth() / 2;
            int hh = target.getHeight() / 2;
            // The +1 keeps the clip at least a 2x2 pixel square at the centre when value is 0. For
            // example, width 200 and value 0.5 give hw=100 and rw=51, so the clip spans 49 to 151.
            int rw = (int)(hw * value) + 1;
            int rh = (int)(hh * value) + 1;

            bounds.set(hw - rw, hh - rh, hw + rw, hh + rh);
            target.setClipBounds(bounds);
        });

        animator.addListener(new SimpleAnimatorListener() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // A reverse run ends near fraction 0, which gives GONE, and a forward run ends
                // near 1, which gives VISIBLE.
                boolean hidden = animator.getAnimatedFraction() < 0.5f;
                // Posted to the main-looper handler so the visibility change runs on the UI
                // thread.
                mainThreadHandler.post(() -> target.setVisibility(hidden ? View.GONE : View.VISIBLE));
            }
        });

        return animator;
    }

    public void setCode(IQrCodeOrderResult code) {
        originalText.setText(code.getMessage());

        // The bytes are read as an unsigned big integer and written in base 10, so they can be
        // encoded in numeric mode at quartile error correction.
        QrCode qrCode = QrCode.encodeNumeric(BigIntegers.fromUnsignedByteArray(code.getQrCodeBytes()).toString(10), QrCode.Ecc.QUARTILE);

        DisplayMetrics displayMetrics = root.getResources().getDisplayMetrics();
        int realMargin = 0;
        int totalSize = Math.min(displayMetrics.widthPixels, displayMetrics.heightPixels);
        // Module size is the shorter screen side minus a 16dp margin on each side, divided by the
        // module count. For example, 1080 px at density 3 leaves 984, which gives 24 px per module
        // for size 41.
        int moduleSize = (totalSize - (int) (16 * displayMetrics.density) * 2) / (qrCode.size + realMargin * 2);

        VectorDrawableCompat centralLogo = VectorDrawableCompat.create(root.getResources(), R.drawable.ic_prover_qrcode, null);
        centralLogo.setBounds(0, 0, centralLogo.getIntrinsicWidth(), centralLogo.getIntrinsicHeight());
        Bitmap img = qrCode.toImage(moduleSize, 0, Bitmap.Config.ARGB_8888, centralLogo, null);

        qrCodeImage.setImageBitmap(img);
    }

    public void show() {
        // Cleared so a later hide() is not blocked by a previous hide.
        hiding = false;
        root.setVisibility(View.VISIBLE);
        mShowAnimator.start();
    }

    public void hide() {
        // Reversing only from the visible state lets onAnimationEnd set GONE; a second reverse
        // while hiding would play forward again.
        if (root.getVisibility() != View.VISIBLE || hiding)
            return;
        hiding = true;
        mShowAnimator.reverse();
    }
}
