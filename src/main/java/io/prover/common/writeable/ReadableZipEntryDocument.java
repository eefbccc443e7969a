/*
 * Opens the parent document as a zip stream and reads forward until it reaches the entry with the
 * given name. The stream is left at the start of that entry's data. When the zip does not store
 * the size before the data, getEntry reads the whole entry once to count its bytes. It then
 * reopens the document and scans again, so the stream is back at the entry's start. Because that
 * replaces the stream, the order of calls matters: getEntry should come before getInputStream.
 */
package io.prover.common.writeable;

import android.content.Context;

import java.io.Closeable;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * One entry of a document stored as a zip, read as a stream from the entry's start. The entry's
 * size is known even when the zip keeps it after the data.
 */
public class ReadableZipEntryDocument implements Closeable {
    private final IReadableDocument document;
    private final String entryName;
    private final Context context;
    /**
     * Replaced by each open, so any stream handed out earlier becomes closed.
     */
    private ZipInputStream stream;
    private ZipEntry entry;

    public ReadableZipEntryDocument(IReadableDocument document, String entryName, Context context) throws IOException {
        this.document = document;
        this.entryName = entryName;
        this.context = context;
        open();
    }

    private void open() throws IOException {
        stream = new ZipInputStream(document.open(context));
        // Stops at the first entry whose name matches exactly, so a later duplicate of the same
        // name is never reached.
        for (entry = stream.getNextEntry(); entry != null; entry = stream.getNextEntry()) {
            if (entry.getName().equals(entryName)) return;
        }
        // The stream is closed before throwing, so a failed construction leaves nothing open.
        stream.close();
        throw new FileNotFoundException(entryName + " is not in " + document.getName());
    }

    /**
     * The entry; a size the zip gives only after the data is counted by reading the entry once.
     */
    public ZipEntry getEntry() throws IOException {
        // ZipEntry gives -1 for a size it does not know yet.
        if (entry.getSize() < 0) {
            long size = 0;
            byte[] buffer = new byte[8192];
            for (int n; (n = stream.read(buffer)) >= 0; ) size += n;
            // The counted stream is spent, so the document is opened and scanned again to get back
            // to the entry's first byte.
            stream.close();
            open();
            // The size is set on the freshly found entry, since open replaced the one that was
            // counted.
            entry.setSize(size);
        }
        return entry;
    }

    /**
     * The entry's data, from its start unless already read.
     */
    public InputStream getInputStream() {
        return stream;
    }

    @Override
    public void close() throws IOException {
        stream.close();
    }
}
