/*
 * Keeps cached byte ranges for one file under a byte budget. Readers call getHit to find a range
 * that already holds the data, or getSegmentToLoad to learn which uncovered range to fetch. They
 * then pass the filled segment to addCachedSegment, which merges it with neighbours and evicts the
 * least recently read segments until usedMemory fits maxSize. The list is copy-on-write, so the
 * lookups can iterate while addCachedSegment, which synchronizes on this instance, changes it.
 */
package io.prover.common.zip;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class FileMemoryCache {
    private final List<CachedSegment> segments = new CopyOnWriteArrayList<>();
    private final Object lock = new Object();
    private final int maxSize;

    public FileMemoryCache(int maxSize) {
        this.maxSize = maxSize;
    }

    public int usedMemory(){
        int size = 0;
        for (CachedSegment segment : segments) {
            size += segment.bytes.length;
        }
        return size;
    }

    private void ensureFitMaxSize(){
        // With fewer than two segments nothing is evicted, so a single segment may exceed maxSize.
        if (segments.size() < 2)
            return;

        while (usedMemory() > maxSize){
            removeOldestSegment();
        }
    }

    private void removeOldestSegment() {
        if (segments.size() == 0)
            return;

        long minTimestamp = segments.get(0).lastAccessTimestamp;
        int oldestSegmentIndex = 0;

        for (int i = 0; i < segments.size(); i++) {
            CachedSegment segment = segments.get(i);
            if (segment.lastAccessTimestamp < minTimestamp) {
                minTimestamp = segment.lastAccessTimestamp;
                oldestSegmentIndex = i;
            }
        }

        segments.remove(oldestSegmentIndex);
    }

    public CachedSegment getHit(long pos, int len) {
        long end = pos + len;
        for (CachedSegment cachedSegment: segments)
            if (cachedSegment.start <= pos && cachedSegment.end >= end)
                return cachedSegment;

        return null;
    }

    public synchronized void addCachedSegment(CachedSegment cacheSegment) {
        // A segment larger than the whole budget replaces every other segment instead of being
        // merged.
        if (cacheSegment.bytes.length > maxSize){
            segments.clear();
            segments.add(cacheSegment);
            return;
        }

        for (int i = 0; i < segments.size(); i++) {
            CachedSegment segment = segments.get(i);
            if (segment.canMerge(cacheSegment)){
                segments.remove(i);
                CachedSegment merge = segment.merge(cacheSegment);
                // Each merge removes one neighbour and re-adds the result, so the recursion
                // absorbs further neighbours in turn; a merge reaching maxSize is dropped, and
                // only the new segment is kept.
                if (merge.bytes.length < maxSize) {
                    addCachedSegment(merge);
                } else {
                    addCachedSegment(cacheSegment);
                }
                return;
            }
        }

        segments.add(cacheSegment);
        ensureFitMaxSize();
    }

    public CachedSegment getSegmentToLoad(long position, int length) {
        long end = position + length;
        for (CachedSegment segment : segments) {
            if (segment.start <= position && end <= segment.end) {
                // hit
                return null;
            }

            // Example: cached [100,200), request at 150 with length 100. The cached part covers
            // the head, so the recursion asks for (200, 50) and returns a new [200,250). A cached
            // range lying strictly inside the request is skipped.
            if (end > segment.start && segment.end > position) {
                if (position < segment.start && segment.end < end)
                    continue;

                if (position < segment.start && end <= segment.end)
                    return getSegmentToLoad(position, (int) (segment.start - position));

                if (segment.start <= position && segment.end < end)
                    return getSegmentToLoad(segment.end, (int) (end - segment.end));
            }
        }
        return new CachedSegment(position, length);
    }

    public Object getLock() {
        return lock;
    }
}
