/*
 * Serves MediaDataSource random reads of one zip entry through a FileMemoryCache shared by Uri.
 * readAt clamps the request to the entry size and copies from a cached segment when the first byte
 * is cached. Otherwise it picks a load length, asks the cache which range is missing, inflates
 * that range into a new segment and stores it. Because a zip entry stream only moves forward,
 * readSegment reuses one open stream while reads go forward and reopens it from the start when a
 * read goes back.
 */
package io.prover.common.v1.zip;

import android.media.MediaDataSource;
import android.net.Uri;
import android.util.Log;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ZipMediaDataSource extends MediaDataSource {
    private final Uri uri;
    private final File originalFile;
    private final ZipFile zipFile;
    private final ZipEntry entry;
    private final FileMemoryCache cache;
    private final int id;
    private long startTimestamp;

    private static final boolean LOG = false;
    /**
     * Gives each instance an id that is used only in log lines.
     */
    private static volatile AtomicInteger counter = new AtomicInteger();


    public ZipMediaDataSource(File file, String entryName, Uri uri) throws IOException {
        this.cache = FilesMemoryCache.getInstance().getCache(uri);
        this.id = counter.getAndIncrement();
        this.uri = uri;
        this.originalFile = file;
        this.zipFile = new ZipFile(file);
        this.entry = zipFile.getEntry(entryName);
        this.startTimestamp = System.currentTimeMillis();
        log("ZipMediaDataSource: init %d, file: %s", id, file.getName());
    }

    @Override
    public int readAt(long position, byte[] buffer, int offset, int size) throws IOException {
        // Locks on the shared cache, so all data sources for the same Uri run their reads one at a
        // time and cannot interleave lookups with adds.
        synchronized (cache) {
            log("readAt requested: id:%d, position %d, size: %d", id, position, size);
            // ZipEntry.getSize is -1 when the size is unknown, and then every position counts as
            // past the end.
            if (size + position > getSize()) {
                if (position >= getSize()) {
                    log("got eof at: id:%d, position %d, size: %d", id, position, size);
                    return -1;
                }
                else size = (int)(getSize() - position);
            }

            CachedSegment hit = cache.getHit(position, 1);
            if (hit != null) {
                // Example: hit [0,100), position 60, size 80: 40 bytes come from hit, and the
                // recursive call reads the other 40 from position 100.
                if (hit.end < position + size) {
                    int intersect = (int) (hit.end -position);
                    fillHit(hit, position, buffer, offset, intersect);

                    log("readAt recursive: ");
                    return intersect + readAt(position + intersect, buffer, offset + intersect, size - intersect);
                }
                return fillHit(hit, position, buffer, offset, size);
            }
            int segmentLengthToLoad = selectSegmentLength(position, size);
            CachedSegment segment = cache.getSegmentToLoad(position, segmentLengthToLoad);
            if (segment == null) {
                hit = cache.getHit(position, segmentLengthToLoad);
                return fillHit(hit, position, buffer, offset, size);
            }
            readSegment(segment);
            cache.addCachedSegment(segment);
            return fillHit(segment, position, buffer, offset, size);
        }
    }

    private int selectSegmentLength(long position, int length) {
        int maxSegmentSize = 1024 * 32;
        // If more than 32 KiB remains, only the request is loaded; otherwise everything to the end
        // of the entry is loaded, e.g. 10000 bytes at position 90000 of a 100000-byte entry even
        // for a 4096-byte read.
        if (getSize() - position > maxSegmentSize) return length;
        return (int)(getSize() - position);
    }

    private int fillHit(CachedSegment segment, long position, byte[] buffer, int offset, int size){
        log("FillHit: id: %d, pos:%d, size: %d cache: %d-%d", id, position, size, segment.start, segment.end);
        segment.copyData(position, buffer, offset, size);
        return size;
    }

    private InputStream inputStream;
    private long currentPosition = -1;
    private boolean closed = false;
    /**
     * Running count of bytes inflated into segments, shown only in the close log; getSize reports
     * the entry length instead.
     */
    private long size = 0;

    private void readSegment(CachedSegment segment) throws IOException {
        long f = System.currentTimeMillis();
        prepareToReadAtPosition(segment.start);
        // The loop stops when the segment is full or the stream reports its end; a short read
        // leaves the rest of the array zero.
        int bytesLeft = segment.bytes.length;
        int offset = 0;
        int check;
        // stop at end of stream so a short entry cannot loop forever
        while (bytesLeft > 0 && (check = inputStream.read(segment.bytes, offset, bytesLeft)) >= 0){

            bytesLeft -= check;
            offset += check;
            currentPosition += check;
            size += check;
        }
        log("readSegment: id: %d, start: %d, size: %d, time: %d", id, segment.start, segment.bytes.length, (System.currentTimeMillis() - f));
    }

    private void prepareToReadAtPosition(long position) throws IOException {
        closed = false;
        if (inputStream == null) {
            this.inputStream = zipFile.getInputStream(entry);
            currentPosition = 0;
        } else if (currentPosition > position) {
            log("prepareToReadAtPosition: id: %d, currentPos: %d, requested: %d", id, currentPosition, position);
            inputStream.close();
            this.inputStream = zipFile.getInputStream(entry);
            currentPosition = 0;
        }

        // skip may move less than asked, so the loop runs until the stream reaches the target.
        while (position > currentPosition) {
            long skipped = inputStream.skip(position - currentPosition);
            // An entry shorter than its declared size ends here instead of skipping 0 forever.
            if (skipped <= 0) throw new EOFException("zip entry ends before its size");
            currentPosition += skipped;
        }

    }

    @Override
    public long getSize() {
        return entry.getSize();
    }

    @Override
    public void close() throws IOException {
        // Repeated close calls do nothing after the first.
        if(closed) return;
        log("ZipMediaDataSource closing: file: %s, id: %d, time: %d,  size: %d", originalFile.getName(), id, (System.currentTimeMillis() - startTimestamp), size);
        zipFile.close();
        inputStream = null;
        closed = true;
    }

    private void log(String msg, Object... args) {
        if(LOG) Log.e("io.prover.", String.format(Locale.getDefault(), msg, args));
    }
}
