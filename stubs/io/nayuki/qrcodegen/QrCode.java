package io.nayuki.qrcodegen;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.google.zxing.qrcode.encoder.ByteMatrix;
import com.google.zxing.qrcode.encoder.Encoder;

import java.util.Map;

/**
 * Stand-in for the QR code library the app was written against, which is not served with these
 * members: the members the app calls, with zxing doing the encoding.
 */
public final class QrCode {
    public enum Ecc {
        QUARTILE(ErrorCorrectionLevel.Q);

        final ErrorCorrectionLevel level;

        Ecc(ErrorCorrectionLevel level) {
            this.level = level;
        }
    }

    /** The width and height in modules. */
    public final int size;
    private final ByteMatrix modules;

    private QrCode(ByteMatrix modules) {
        this.modules = modules;
        this.size = modules.getWidth();
    }

    /**
     * A code for a string of decimal digits, in numeric mode.
     */
    public static QrCode encodeNumeric(String digits, Ecc ecc) {
        if (!digits.matches("[0-9]*")) throw new IllegalArgumentException("Not numeric: " + digits);
        try {
            return new QrCode(Encoder.encode(digits, ecc.level, Map.of(EncodeHintType.MARGIN, 0)).getMatrix());
        } catch (WriterException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private boolean getModule(int x, int y) {
        return modules.get(x, y) == 1;
    }

    /**
     * The code drawn black on white, scale pixels a module, with border modules of white around
     * it, and the logo, if any, on a white square at the centre, at most a fifth of the code wide.
     * A null paint draws the logo's backing square white.
     */
    public Bitmap toImage(int scale, int border, Bitmap.Config config, Drawable logo, Paint logoBackground) {
        int side = (size + border * 2) * scale;
        int[] pixels = new int[side * side];
        for (int y = 0; y < side; y++) {
            for (int x = 0; x < side; x++) {
                int mx = x / scale - border;
                int my = y / scale - border;
                boolean dark = mx >= 0 && my >= 0 && mx < size && my < size && getModule(mx, my);
                pixels[y * side + x] = dark ? Color.BLACK : Color.WHITE;
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(side, side, config);
        bitmap.setPixels(pixels, 0, side, 0, 0, side, side);
        if (logo != null) {
            int max = size * scale / 5;
            int width = Math.max(1, logo.getBounds().width());
            int height = Math.max(1, logo.getBounds().height());
            float fit = Math.min((float) max / width, (float) max / height);
            int w = (int) (width * fit);
            int h = (int) (height * fit);
            Rect bounds = new Rect((side - w) / 2, (side - h) / 2, (side + w) / 2, (side + h) / 2);
            Paint paint = logoBackground != null ? logoBackground : new Paint();
            if (logoBackground == null) paint.setColor(Color.WHITE);
            Canvas canvas = new Canvas(bitmap);
            canvas.drawRect(bounds, paint);
            logo.setBounds(bounds);
            logo.draw(canvas);
        }
        return bitmap;
    }
}
