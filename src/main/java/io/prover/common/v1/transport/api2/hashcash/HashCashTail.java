/*
 * Enumerates strings over the base64 alphabet like an odometer, with the first character changing
 * fastest. When a position wraps past 64 values, the carry moves into the next position and the
 * used length grows. One byte buffer is rewritten in place, and getValue and getLength expose it
 * without copying.
 */
package io.prover.common.v1.transport.api2.hashcash;

import org.bouncycastle.util.Arrays;
import io.prover.common.util.Base64;

public class HashCashTail {
    private final byte[] base64table = Base64.getBase64BytesTable();
    private final byte[] value;
    private final int[] positions;
    private int length = 1;

    public HashCashTail(int valueLength) {
        this.value = new byte[valueLength];
        this.positions = new int[valueLength];
        // Starts every position at -1, so the first next() puts table[0] at position 0.
        Arrays.fill(positions, -1);
    }

    public boolean next(){
        return next(0);
    }

    /**
     * Increments position idx. On reaching 64, it resets that position to table[0] and recurses
     * into idx + 1, extending length if needed. For example, the 65th call turns a one-character
     * tail into table[0]table[0]. It returns false once the carry passes the last of the
     * value.length positions.
     */
    private boolean next(int idx){

        if(++positions[idx] >= 64){
            idx += 1;

            if(idx >= value.length){
                return false;
            }
            if(length <= idx){
                length = idx + 1;
            }
            positions[idx - 1] = 0;
            value[idx - 1] = base64table[0];

            return next(idx);

        } else {
            value[idx] = base64table[positions[idx]];
            return true;
        }
    }

    @Override
    public String toString() {
        // Only the first length bytes form the tail; the rest of the buffer is ignored.
        return new String(value, 0, length);
    }

    public byte[] getValue() {
        return value;
    }

    public int getLength() {
        return length;
    }
}
