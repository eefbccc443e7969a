package io.prover.common.util;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.core.content.pm.PackageInfoCompat;

import java.io.InputStream;
import java.math.BigInteger;
import java.util.Arrays;
import java.util.Locale;
import java.util.Scanner;

/**
 * Utility functions
 */
public class Util {

    public static void hideKeyboard(final View view) {
        ((InputMethodManager)view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE))
                .hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public static void showKeyboard(final View view) {
        ((InputMethodManager)view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE))
                .showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * Decimal representation of a big int
     *
     * @param n      bigI
     * @param digits digits to display after the point
     * @param digitsInRow minimum number of digits always kept after the point
     * @param point  decimal separator
     * @param comma  thousands separator, or null for none
     * @return a string
     */
    public static String toDecimalString(final BigInteger n, final int digits, final int digitsInRow, final String point, final String comma) {
        // n is a fixed-point value with digits decimals. Example: 1234567, 2, 0, ".", "," gives
        // "12,345.67", and 1500, 3, 0 gives "1.5".
        String s = n.toString();
        // Pads so at least one integer digit remains. Example: 5 with 3 digits becomes "0005",
        // giving "0.005".
        if (s.length() < digits + 1) {
            char[] zeros = new char[digits + 1 - s.length()];
            Arrays.fill(zeros, '0');
            s = new String(zeros) + s;
        }
        final String intPart = s.substring(0, s.length() - digits);

        StringBuilder sb = new StringBuilder();

        if (comma == null) {
            sb.append(intPart);
        } else {
            // nums is the size of the leading group (1 to 3) and rem is the group count. Example:
            // "1234567" gives nums 1 and rem 3, so "1,234,567".
            final int nums = intPart.length() % 3 == 0 ? 3 : intPart.length() % 3;
            final int rem = (intPart.length() - 1) / 3 + 1;
            sb.append(intPart, 0, nums);
            for (int i = 1; i < rem; i++) {
                sb.append(comma);
                sb.append(intPart, (i - 1) * 3 + nums, i * 3 + nums);
            }
        }

        // find the last necessary digit to show
        int lastShowDigit = ((s.length() - digits) + digitsInRow);
        int zerosAtEnd = 0;
        for (int i = s.length() - 1; i >= lastShowDigit; i--) {
            if (s.charAt(i) != '0') {
                break;
            }
            zerosAtEnd++;
        }

        // The point is omitted when every decimal was trimmed. With digits 0 the result is always
        // an integer.
        if (zerosAtEnd < digits) {
            sb.append(point);
            sb.append(s, s.length() - digits, s.length() - zerosAtEnd);
        }

        return sb.toString();
    }

    /**
     * Decimal representation of a big int
     *
     * @param n      bigI
     * @param digits digits to display after the point
     * @param digitsInRow minimum number of digits always kept after the point
     * @param point  decimal separator
     * @param comma  thousands separator
     * @return a string
     */
    public static String toDecimalString(final BigInteger n, final int digits, final int digitsInRow, final char point, final char comma) {
        // Same algorithm as the String overload, but grouping is always applied.
        String s = n.toString();
        if (s.length() < digits + 1) {
            char[] zeros = new char[digits + 1 - s.length()];
            Arrays.fill(zeros, '0');
            s = new String(zeros) + s;
        }
        final String intPart = s.substring(0, s.length() - digits);
        StringBuilder sb = new StringBuilder();
        final int nums = intPart.length() % 3 == 0 ? 3 : intPart.length() % 3;
        final int rem = (intPart.length() - 1) / 3 + 1;
        sb.append(intPart, 0, nums);
        for (int i = 1; i < rem; i++) {
            sb.append(comma);
            sb.append(intPart, (i - 1) * 3 + nums, i * 3 + nums);
        }
        int lastShowDigit = ((s.length() - digits) + digitsInRow);
        int zerosAtEnd = 0;
        for (int i = s.length() - 1; i >= lastShowDigit; i--) {
            if (s.charAt(i) != '0') {
                break;
            }
            zerosAtEnd++;
        }
        if (zerosAtEnd < digits) {
            sb.append(point);
            sb.append(s, s.length() - digits, s.length() - zerosAtEnd);
        }
        return sb.toString();
    }

    /**
     * Copy this text to clipboard
     *
     * @param context context needed
     * @param text    text to copy
     */
    public static void copyToClipboard(final Context context, final CharSequence text) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        // The text is used as both the clip label and the clip content.
        ClipData clip = ClipData.newPlainText(text, text);
        clipboard.setPrimaryClip(clip);
    }

    private static final char[] hexArray = "0123456789abcdef".toCharArray();

    /**
     * The hex text of binary data (a digest)
     *
     * @param bytes bytes
     * @return the data in hex
     */
    public static String bytesToHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        for (int j = 0; j < bytes.length; j++) {
            // Masking maps negative bytes to 0..255, so (byte) -1 gives "ff".
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }

    /**
     * Get the app version name and code
     * @param context whaever
     * @return versionName(versionCode)
     */
    public static String getAppVersion(final Context context) {
        final PackageManager manager = context.getPackageManager();
        // The fallback gives "Unknown-01(0)". The long version code is cast to int, and a null
        // versionName prints as "null".
        int code = 0;
        String name = "Unknown-01";
        try {
            PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
            name = info.versionName;
            code = (int) PackageInfoCompat.getLongVersionCode(info);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("io.prover.", "getAppVersion: ", e);
        }
        //noinspection ConstantConditions
        return String.format(Locale.US, "%s(%d)", name, code);
    }

    /**
     * Read a stream to String
     * @param is a stream
     * @return a String
     */
    public static String convertStreamToString(InputStream is) {
        // "\\A" matches only at the start of input, so next() returns the whole stream. An empty
        // stream gives "".
        Scanner s = new Scanner(is).useDelimiter("\\A");
        return s.hasNext() ? s.next() : "";
    }

}
