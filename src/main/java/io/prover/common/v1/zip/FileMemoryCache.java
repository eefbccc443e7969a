/*
 * Holds the cached segments of one file, with the total size kept to maxSize bytes. Readers look
 * up a covering segment with getHit and ask getSegmentToLoad which range is still missing. They
 * then hand the filled segment to addCachedSegment, which merges it with an overlapping or
 * adjacent neighbour and evicts the least recently accessed segments until the total fits.
 */
package io.prover.common.v1.zip;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class FileMemoryCache {

    private final List<CachedSegment> segments = new CopyOnWriteArrayList<>();
    private final Object lock = new Object();
    private final int maxSize;


    public FileMemoryCache(int maxSize) {
        this.maxSize = maxSize;
    }

    public int usedMemory() {
        int size = 0;
        for (CachedSegment c : segments) size += c.bytes.length;
        return size;
    }

    private void ensureFitMaxSize() {
        // A lone segment is never evicted here, even if it alone exceeds maxSize.
        if (segments.size() < 2) return;
        while (usedMemory() > maxSize) removeOldestSegment();
    }


    private void removeOldestSegment() {
        if (segments.size() == 0) return;
        long oldestLastAccess = segments.get(0).lastAccessTimestamp;
        int index = 0;
        for (int i = 0; i < segments.size(); i++) {
            CachedSegment c = segments.get(i);
            // The strict comparison keeps the earliest index among equal timestamps.
            if (c.lastAccessTimestamp < oldestLastAccess) {
                oldestLastAccess = c.lastAccessTimestamp;
                index = i;
            }
        }
        segments.remove(index);
    }

    public CachedSegment getHit(long start, int size) {
        long end = start + size;
        for (CachedSegment c : segments) {
            if (c.start <= start && c.end >= end) return c;
        }
        return null;
    }

    public synchronized void addCachedSegment(CachedSegment newCachedSegment) {
        // A segment larger than the whole budget replaces everything else instead of being merged.
        if (newCachedSegment.bytes.length > this.maxSize) {
            this.segments.clear();
            this.segments.add(newCachedSegment);
            return;
        }
        for (int i = 0; i < segments.size(); i++) {
            CachedSegment cachedSegment = segments.get(i);
            if (cachedSegment.canMerge(newCachedSegment)) {
                segments.remove(i);
                CachedSegment merged = cachedSegment.merge(newCachedSegment);
                // The merged segment can touch further segments, so it goes through this method
                // again; if it would reach maxSize, the old neighbour stays dropped and only the
                // new segment is re-added.
                if (merged.bytes.length < maxSize) addCachedSegment(merged);
                else addCachedSegment(newCachedSegment);
                return;
            }
        }
        segments.add(newCachedSegment);
        ensureFitMaxSize();
    }

    public CachedSegment getSegmentToLoad(long start, int size) {
        long end = start + size;
        for (CachedSegment c : segments) {
            if (c.start <= start && end <= c.end) return null;
            if (end <= c.start || c.end <= start) continue;
            if (start < c.start && c.end < end) continue;
            // Example: with [100,200) cached, a request for [50,150) recurses on [50,100).
            if (start < c.start && end <= c.end) return getSegmentToLoad(start, (int) (c.start - start));
            if (c.start <= start && c.end < end) return getSegmentToLoad(c.end, (int) (end - c.end));
        }
        return new CachedSegment(start, size);
    }

    public Object getLock() {
        return lock;
    }
}
