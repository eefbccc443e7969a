/*
 * Serves random-access reads of one zip entry to MediaDataSource callers, backed by the shared
 * per-Uri FileMemoryCache. readAt copies bytes that are already cached. Otherwise it asks the
 * cache which range is missing, inflates that range from the entry stream, adds it to the cache
 * and copies from it. The entry stream only moves forward, so prepareToReadAtPosition skips ahead
 * and reopens the entry for backward seeks; currentPosition tracks where that stream stands.
 * readAt holds the cache's monitor, the same one addCachedSegment synchronizes on, so sources
 * reading the same Uri take turns.
 */
package io.prover.common.zip;

import android.content.Context;
import android.media.MediaDataSource;
import android.net.Uri;
import android.util.Log;

import io.prover.common.writeable.IReadableDocument;
import io.prover.common.writeable.ReadableZipEntryDocument;

import java.io.Closeable;
import java.io.EOFException;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

public class ZipMediaDataSource extends MediaDataSource implements Closeable {
    private final Context context;
    private final Uri uri;
    private final IReadableDocument document;
    private final String entryName;
    private final FileMemoryCache cache;
    private ReadableZipEntryDocument zipDoc;
    private long currentPosition = -1;
    private boolean closed = false;
    private long startTimestamp;
    private long size = 0;
    private long zipEntrySize = 0;
    private final int id;
    /**
     * Gives each instance an id for its log lines.
     */
    private static volatile AtomicInteger counter = new AtomicInteger();

    public ZipMediaDataSource(Context context, IReadableDocument document, String entryName, Uri uri) throws IOException {
        this.context = context;
        this.cache = FilesMemoryCache.getInstance().getCache(uri);
        this.id = counter.getAndIncrement();
        this.uri = uri;
        this.document = document;
        this.entryName = entryName;
        startTimestamp = System.currentTimeMillis();
        log("ZipMediaDataSource: init %d, file: %s", id, document.getName());
    }

    private final static boolean LOG = false;
    /**
     * Discards its arguments, so log calls have no effect.
     */
    private void log(String format, Object... params) {
    }

    @Override
    public int readAt(long position, byte[] b, int off, int len) throws IOException {
        synchronized (cache) {
            log("readAt requested: id:%d, position %d, size: %d", id, position, len);
            // Clamps the request to the entry size, and a read at or past the end returns -1. If
            // getSize failed and reported 0, every read ends here with -1.
            if (len + position > getSize()) {
                if (position >= getSize()) {
                    log("got eof at: id:%d, position %d, size: %d", id, position, len);
                    return -1;
                } else
                    len = (int) (getSize() - position);
            }

            // Only the first byte is tested, so a segment holding the start of the range counts as
            // a hit even if it ends early.
            CachedSegment hit = cache.getHit(position, 1);
            if (hit != null) {
                if (hit.end >= position + len)
                    return fillHit(hit, position, b, off, len);

                // Example: hit [0,1000), position 900, len 300. The first 100 bytes come from the
                // hit, and the recursion reads the other 200 starting at 1000.
                int blk = (int) (hit.end - position);
                fillHit(hit, position, b, off, blk);
                log("readAt recursive: ");
                return blk + readAt(position + blk, b, off + blk, len - blk);
            }

            int segmentLength = selectSegmentLength(position, len);
            CachedSegment segmentToLoad = cache.getSegmentToLoad(position, segmentLength);
            if (segmentToLoad == null)
                return fillHit(cache.getHit(position, segmentLength), position, b, off, len);

            readSegment(segmentToLoad);
            cache.addCachedSegment(segmentToLoad);
            return fillHit(segmentToLoad, position, b, off, len);
        }
    }

    private int selectSegmentLength(long position, int len) {
        // Within 0x8000 bytes of the end, the rest of the entry is loaded at once. With size
        // 100000 and position 90000, 10000 bytes are loaded even for a short read.
        if (getSize() - position > 0x8000)
            return len;

        return (int) (getSize() - position);
    }

    private int fillHit(CachedSegment hit, long position, byte[] b, int off, int len) {
        log("FillHit: id: %d, pos:%d, size: %d cache: %d-%d", id, position, len, hit.start, hit.end);
        hit.copyData(position, b, off, len);
        return len;
    }

    private void readSegment(CachedSegment segmentToLoad) throws IOException {
        long ms = System.currentTimeMillis();
        this.prepareToReadAtPosition(segmentToLoad.start);
        int bytesLeft = segmentToLoad.bytes.length;
        int pos = 0;
        while (bytesLeft > 0) {
            int d = this.zipDoc.getInputStream().read(segmentToLoad.bytes, pos, bytesLeft);
            // An entry shorter than its declared size ends here instead of looping on -1.
            if (d < 0) throw new EOFException("zip entry ends before its size");
            bytesLeft -= d;
            pos += d;
            currentPosition += d;
            size += d;
        }

        log("readSegment: id: %d, start: %d, size: %d, time: %d", id, segmentToLoad.start, segmentToLoad.bytes.length, System.currentTimeMillis() - ms);
    }

    private void prepareToReadAtPosition(long position) throws IOException {
        closed = false;
        if (zipDoc == null) {
            zipDoc = new ReadableZipEntryDocument(document, entryName, context);
            zipEntrySize = zipDoc.getEntry().getSize();
            currentPosition = 0;
        } else if (currentPosition > position){
            log("prepareToReadAtPosition: id: %d, currentPos: %d, requested: %d", id, currentPosition, position);
            // An inflating stream cannot go back, so a seek behind the current position reopens
            // the entry and skips forward from 0.
            zipDoc.close();
            zipDoc = new ReadableZipEntryDocument(document, entryName, context);
            currentPosition = 0;
        }

        while ((position > currentPosition)){
            // skip may move less than asked, so the loop repeats; a skip of zero or less means the
            // entry ended early.
            long skip = zipDoc.getInputStream().skip(position - currentPosition);
            if (skip <= 0) throw new EOFException("zip entry ends before its size");
            currentPosition += skip;
        }
    }

    @Override
    public long getSize() {
        // The first call opens the entry to learn its size.
        if (zipEntrySize == 0)
            try {
                prepareToReadAtPosition(0L);
            } catch (IOException e) {
                Log.e("io.prover.", e.toString(), e);
            }

        return zipEntrySize;
    }

    @Override
    public void close() throws IOException {
        // prepareToReadAtPosition clears this flag, so a source that reads again after close
        // closes its stream again on the next call.
        if (closed)
            return;

        log("ZipMediaDataSource closing: file: %s, id: %d, time: %d,  size: %d",  document.getName(), id, System.currentTimeMillis() - startTimestamp, size);

        if (zipDoc != null)
            zipDoc.close();

        closed = true;
    }
}
