/*
 * Android input filter that caps the encoded byte length of a field's text in the given charset.
 * filter measures the existing text outside the replaced range plus the incoming source. It
 * accepts the edit unchanged when the total fits, and otherwise trims the source to the remaining
 * byte budget. findLastBytePos picks a cut point that does not split a multi-byte UTF-8 sequence.
 */
package io.prover.common.v1.utils;

import android.text.InputFilter;
import android.text.SpannableStringBuilder;
import android.text.Spanned;

import java.nio.charset.Charset;

public class ByteLengthFilter implements InputFilter {

  private final int mMax;
  private final Charset charset;

  public ByteLengthFilter(int max, Charset charset) {
    mMax = max;
    this.charset = charset;
  }
  /**
   * Scratch buffer reused across calls and cleared before each measurement.
   */
  SpannableStringBuilder builder = new SpannableStringBuilder();

  @Override
  public CharSequence filter(CharSequence source, int sourceStart, int sourceEnd, Spanned dest, int destStart, int destEnd) {
    this.builder.replace(0, builder.length(), "");
    // Keeps dest minus the range [destStart, destEnd) that this edit replaces.
    builder.append(dest, 0, destStart);
    if(destEnd < dest.length())
      builder.append(dest, destEnd, dest.length());

    int destLen = builder.toString().getBytes(charset).length;
    this.builder.replace(0, builder.length(), "");
    builder.append(source, sourceStart, sourceEnd);
    byte[] sourceBytes = builder.toString().getBytes(charset);

    int itemByteLen = destLen + sourceBytes.length;

    // Returning null tells the framework to accept the source as typed.
    if(itemByteLen <= mMax)
      return null;

    // Example: max 10, destLen 7, source "é€" (2 + 3 bytes) totals 12, so subString keeps 3 bytes,
    // which yields only "é" because "€" would not fit.
    return destLen >= mMax ? "" : subString(sourceBytes, mMax - destLen);
  }

  private String subString(byte[] bytes, int k) {
    // With k bytes available, the last allowed index is k - 1, and idx is the count of bytes to
    // keep.
    int idx = findLastBytePos(bytes, k - 1) + 1;
    return idx <= 0 ? "" : new String(bytes, 0, idx, charset);
  }

  /**
   * UTF8 encoding rules
   */
  private int findLastBytePos(byte[] bytes, int index) {
    int len = bytes.length;
    int maxI = len - 1;
    int limit = Math.min(maxI, index);
    int m = limit;
    // Walks back over continuation bytes (10xxxxxx) to the lead byte of the character at the
    // limit.
    for(;m > 0 && ((bytes[m] & 0xC0) == 0x80); --m);
    // m is negative only when limit is, as for an empty array or an index below zero.
    if(m < 0) {
      return -1;
    }
    byte b = bytes[m];
    if((b & 0x80) == 0) {
      return m;
    }else if((b & 0xE0) == 0xC0) {
      // When the character's final byte lies past the limit, the whole character is dropped by
      // returning the byte before its lead.
      return m + 1 > limit ? m - 1 : m + 1;
    }else if((b & 0xF0) == 0xE0) {
      return m + 2 > limit ? m - 1 : m + 2;
    }else {
      return m + 3 > limit ? m - 1 : m + 3;
    }
  }
}
