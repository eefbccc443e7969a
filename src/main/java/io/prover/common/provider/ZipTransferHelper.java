/*
 * Streams a file or readable document into a pipe or socket pair, wrapped as a zip archive with
 * one entry named after it, and gives the caller the read end. Each method creates the descriptor
 * pair, starts a background thread that writes the archive to the write end, and returns at once.
 * The reader therefore receives data while it is still being compressed. The constructor does the
 * same but keeps the read end for getReadFd.
 */
package io.prover.common.provider;

import android.content.Context;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import io.prover.common.writeable.IReadableDocument;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ZipTransferHelper {

    private final ParcelFileDescriptor readFd;

    public ZipTransferHelper(final File file) throws IOException {
        // Reliable pipes let the writer report failure through closeWithError, which the reader
        // sees as an error instead of a normal end of data.
        final ParcelFileDescriptor[] fds = ParcelFileDescriptor.createReliablePipe();
        readFd = fds[0];
        new Thread(() -> doZipFile(fds[1], file)).start();
    }

    public static ParcelFileDescriptor startZippedPipe(final File file) throws IOException {
        final ParcelFileDescriptor[] pipe = ParcelFileDescriptor.createReliablePipe();
        new Thread(() -> doZipFile(pipe[1], file)).start();
        return pipe[0];
    }


    public static ParcelFileDescriptor startZippedPipe(final IReadableDocument document,
                                                       final Context context) throws IOException {
        final ParcelFileDescriptor[] pipe = ParcelFileDescriptor.createReliablePipe();
        new Thread(() -> doZipFile(pipe[1], document, context)).start();
        return pipe[0];
    }

    public static ParcelFileDescriptor startZippedSocketPair(final File file) throws IOException {
        final ParcelFileDescriptor[] fds = ParcelFileDescriptor.createReliableSocketPair();
        new Thread(() -> doZipFile(fds[1], file)).start();
        return fds[0];
    }




    private static void doZipFile(final ParcelFileDescriptor fd,
                                  final File file) {
        // Data is copied in 1024-byte chunks until read returns a negative count at end of stream.
        final byte[] buffer = new byte[1024];
        try {
            try (final FileInputStream fis = new FileInputStream(file)) {
                try (final ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(fd.getFileDescriptor()))) {
                    zos.putNextEntry(new ZipEntry(file.getName()));
                    int length;
                    while ((length = fis.read(buffer)) >= 0) {
                        zos.write(buffer, 0, length);
                    }

                    zos.closeEntry();
                }
                fis.close();
            }
            // Closing the write end normally tells the reader the archive is complete; this runs
            // only after the zip stream has been finished and closed.
            fd.close();
        } catch (IOException e) {
            try {
                // On any read or write failure the reader is given the error message rather than a
                // truncated archive that looks complete.
                fd.closeWithError(e.getLocalizedMessage());
            } catch (IOException inner) {
                Log.e("io.prover.", "doZipFile-1: ", inner);
            }
        }
    }

    private static void doZipFile(final ParcelFileDescriptor fd,
                                  final IReadableDocument file, final Context context) {
        final byte[] buffer = new byte[1024];
        try {
            // Same steps as the file variant, but the source stream comes from the document's open
            // method and the entry takes the document's name.
            try (final InputStream fis = file.open(context)) {
                try (final ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(fd.getFileDescriptor()))) {
                    zos.putNextEntry(new ZipEntry(file.getName()));
                    int length;
                    while ((length = fis.read(buffer)) >= 0) {
                        zos.write(buffer, 0, length);
                    }

                    zos.closeEntry();
                }
                if (fis != null) fis.close();
            }
            fd.close();
        } catch (IOException e) {
            try {
                fd.closeWithError(e.getLocalizedMessage());
            } catch (IOException inner) {
                Log.e("io.prover.", "doZipFile-1: ", inner);
            }
        }
    }

    public ParcelFileDescriptor getReadFd() {
        return readFd;
    }
}
