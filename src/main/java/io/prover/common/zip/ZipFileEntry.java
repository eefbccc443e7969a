/*
 * Represents one named entry inside a zip document and opens it as a stream, a pipe file
 * descriptor or a MediaDataSource. Each open builds a fresh ReadableZipEntryDocument, so the calls
 * share no read position. startUnzipPipe inflates the entry on a new thread into the write end of
 * a pipe and returns the read end at once.
 */
package io.prover.common.zip;

import android.content.Context;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import io.prover.common.model.IOpenable;
import io.prover.common.writeable.IReadableDocument;
import io.prover.common.writeable.ReadableZipEntryDocument;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class ZipFileEntry implements IOpenable {
    private final Context context;
    private final IReadableDocument readableDocument;
    private final String entryName;
    private final Uri uri;

    public ZipFileEntry(Context context, IReadableDocument readableDocument, String entryName, Uri uri) {
        this.context = context;
        this.readableDocument = readableDocument;
        this.entryName = entryName;
        this.uri = uri;
    }

    public String getEntryName() {
        return entryName;
    }

    /**
     * Keeps only the last path component, so "media/clip.mp4" gives "clip.mp4"; getName does the
     * same.
     */
    public String getEntryFileName() { return new File(entryName).getName(); }

    public IReadableDocument getFile() {
        return readableDocument;
    }

    public ParcelFileDescriptor startUnzipPipe() throws IOException {
        // Index 0 is the read end returned to the caller, and index 1 is the write end fed by the
        // thread. The reliable pipe lets the reader tell whether the writer closed normally or
        // with an error.
        ParcelFileDescriptor parcelFileDescriptors[] = ParcelFileDescriptor.createReliablePipe();
        new Thread(() -> {
            doUnzipFile(parcelFileDescriptors[1], this);
        }).start();

        return parcelFileDescriptors[0];
    }

    public ZipMediaDataSource getZipMediaDatasource() throws IOException {
        return new ZipMediaDataSource(context, readableDocument, entryName, uri);
    }

    private static void doUnzipFile(ParcelFileDescriptor output, ZipFileEntry zipFileEntry){
        try {
            final byte[] buf = new byte[1024];
            int n;
            try(InputStream stream = zipFileEntry.open();
                FileOutputStream outputStream = new FileOutputStream(output.getFileDescriptor())) {
                while ((n = stream.read(buf)) >= 0) {
                    outputStream.write(buf, 0, n);
                }
            }
            // The write end is closed, so the reader sees a clean end.
            output.close();
        } catch (IOException e) {
            // A broken pipe means the reader closed its end early, so the error is passed on
            // through the pipe without being logged.
            if (e.getMessage() != null && e.getMessage().contains("Broken pipe")){
                try {
                    output.closeWithError(e.getLocalizedMessage());
                } catch (IOException ioException) {
                    Log.e("io.prover.", "doUnzipFile-2: ", ioException);
                   }
            } else {
                // Other failures are logged and the pipe is closed with the error, so the reader
                // does not take the data it got for the whole entry.
                Log.e("io.prover.", "doUnzipFile: ", e);
                try {
                    output.closeWithError(String.valueOf(e));
                } catch (IOException ioException) {
                    Log.e("io.prover.", "doUnzipFile-1: ", ioException);
                }
            }
        }
    }

    @Override
    public long length() {
        long size = 0;
        // If the entry cannot be opened, the error is logged and the length is reported as 0.
        try(ReadableZipEntryDocument zipEntryDocument = new ReadableZipEntryDocument(readableDocument, entryName, context)) {
            size = zipEntryDocument.getEntry().getSize();
        } catch (IOException e) {
            Log.e(getClass().getSimpleName(), e.toString(), e);
        }
        return size;
    }

    @Override
    public InputStream open() throws IOException {
        // The caller owns the returned stream and must close it.
        return new ReadableZipEntryDocument(readableDocument, entryName, context).getInputStream();
    }

    @Override
    public String getName() {
        return new File(entryName).getName();
    }

    @Override
    public String getMime() {
        // Reports the MIME type of the containing document, not one derived from the entry name.
        return readableDocument.getMimeType();
    }
}
