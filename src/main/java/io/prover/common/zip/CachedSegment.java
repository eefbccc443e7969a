/*
 * Holds one cached byte range [start, end) of a file, with bytes sized to the range, and combines
 * overlapping or touching ranges into one. copyData stamps lastAccessTimestamp, which
 * FileMemoryCache reads to pick the segment to evict.
 */
package io.prover.common.zip;

class CachedSegment {
    volatile long lastAccessTimestamp = System.currentTimeMillis();

    final long start;
    final long end;
    final byte[] bytes;

    public CachedSegment(long start, int length) {
        this.start = start;
        this.end = start + length;
        bytes = new byte[length];
    }

    /**
     * Touching ranges count as mergeable: [0,10) and [10,20) merge, because end < segment.start is
     * false.
     */
    public boolean canMerge(CachedSegment segment) {
        return !((end < segment.start) | (start > segment.end));
    }

    public CachedSegment merge(CachedSegment segment) {
        if (!canMerge(segment))
            return null;

        if (segment.start <= start && end <= segment.end) {
            return segment;
        }

        if (start <= segment.start && segment.end <= end) {
            return this;
        }

        // Partial overlap: for this [0,10) and segment [5,20), merged is [0,20), filled with
        // this[0..5) and then all 15 bytes of segment, so in the overlap the later-starting
        // range's bytes win.
        long mergeStart = Math.min(start, segment.start);
        long mergeEnd = Math.max(end, segment.end);
        CachedSegment merged = new CachedSegment(mergeStart, (int) (mergeEnd - mergeStart));
        if (start < segment.start) {
            final int length = (int) (segment.start - start);
            System.arraycopy(this.bytes, 0, merged.bytes, 0, length);
            System.arraycopy(segment.bytes, 0, merged.bytes, length, segment.bytes.length);
        } else {
            final int length = (int) (start - segment.start);
            System.arraycopy(segment.bytes, 0, merged.bytes, 0, length);
            System.arraycopy(this.bytes, 0, merged.bytes, length, this.bytes.length);
        }
        return merged;
    }

    public void copyData(long position, byte[] buffer, int offset, int len) {
        int start = (int) (position - this.start);
        System.arraycopy(bytes, start, buffer, offset, len);
        lastAccessTimestamp = System.currentTimeMillis();
    }
}
