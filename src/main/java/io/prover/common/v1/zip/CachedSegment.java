/*
 * A cached copy of the bytes in the half-open file range [start, end), with a last-access time
 * that FileMemoryCache reads to evict the least recently used segment. Overlapping or touching
 * segments can be combined by merge, and copyData serves reads from the array.
 */
package io.prover.common.v1.zip;

class CachedSegment {

    volatile long lastAccessTimestamp = System.currentTimeMillis();
    final long start;
    final long end;
    final byte[] bytes;

    public CachedSegment(long start, int length) {
        this.start = start;
        this.end = start + length;
        this.bytes = new byte[(int) length];
    }

    /**
     * Touching ranges count as mergeable: [0,10) and [10,20) can merge, because only a strict gap
     * on either side returns false.
     */
    public boolean canMerge(final CachedSegment next) {
        return !(this.end < next.start| this.start > next.end);
    }

    public CachedSegment merge(final CachedSegment segment) {
        if (!canMerge(segment)) return null;

        if(segment.start <= this.start && this.end <= segment.end) return segment;
        else if (this.start <= segment.start && segment.end <= this.end) return this;

        long newStart = Math.min(this.start, segment.start);

        int newSize = (int) (Math.max(this.end, segment.end) - newStart);

        CachedSegment newSegment = new CachedSegment(newStart, newSize);


        // Example: this [0,10) and segment [6,20) give [0,20); the first 6 bytes come from this,
        // then all 14 bytes of segment are copied at offset 6 over the shared part.
        if(this.start < segment.start) {
            int intersectLen = (int) (segment.start - this.start);
            System.arraycopy(this.bytes, 0, newSegment.bytes, 0, intersectLen);

            System.arraycopy(segment.bytes, 0, newSegment.bytes, intersectLen, segment.bytes.length);


        } else {
            int intersectLen = (int) (this.start - segment.start);
            System.arraycopy(segment.bytes, 0, newSegment.bytes, 0, intersectLen);
            System.arraycopy(this.bytes, 0, newSegment.bytes, intersectLen, this.bytes.length);
        }

        return newSegment;
    }

    public void copyData(long startReadPosition, byte[] output, int outputOffset, int size) {
        int position = (int) (startReadPosition - this.start);
        System.arraycopy(this.bytes, position, output, outputOffset, size);
        lastAccessTimestamp = System.currentTimeMillis();
    }
}
