package io.prover.common.v1.zip;

import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.util.Log;
import android.webkit.MimeTypeMap;

import io.prover.common.model.IOpenable;
import io.prover.common.util.PathUtil;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * One entry of a zip archive. The ZipFile is opened in the constructor and stays open until
 * close().
 */
public class ZipFileEntry implements IOpenable, Closeable {

    private final File file;
    private final String entryName;
    private final Uri uri;
    private final ZipFile zipFile;
    private final ZipEntry entry;

    public ZipFileEntry(File file, String entryName, Uri uri) throws IOException {
        this.file = file;
        this.entryName = entryName;
        this.uri = uri;
        this.zipFile = new ZipFile(file);
        // This is null when the archive has no entry with this name, and length() and open() need
        // it non-null.
        this.entry = zipFile.getEntry(entryName);
    }

    public String getEntryName() {
        return entryName;
    }

    public String getEntryFileName() {
        return new File(entryName).getName();
    }

    public File getFile() {
        return file;
    }

    /**
     * The entry is decompressed into the write end on a new thread while the read end is returned,
     * so the caller can consume data as it arrives.
     */
    public ParcelFileDescriptor startUnzipPipe() throws IOException {
        ParcelFileDescriptor[] parcelFileDescriptors = ParcelFileDescriptor.createReliablePipe();
        new Thread(() -> ZipFileEntry.doUnzipFile(parcelFileDescriptors[1], this)).start();
        return parcelFileDescriptors[0];
    }

    public ZipMediaDataSource getZipMediaDatasource() throws IOException {
        return new ZipMediaDataSource(this.file, this.entryName, this.uri);
    }

    private static void doUnzipFile(ParcelFileDescriptor fileDescriptor, ZipFileEntry zipFileEntry) {
        byte[] buffer = new byte[1024];
        // Each open() gives a fresh stream from the start of the entry.
        try (InputStream is = zipFileEntry.open()) {
            try (OutputStream out = new FileOutputStream(fileDescriptor.getFileDescriptor())) {
                int read;
                while ((read = is.read(buffer)) >= 0)
                    out.write(buffer, 0, read);
            }
            // The write end is closed, so the reader sees a clean end.
            fileDescriptor.close();
        } catch (IOException ioException) {
            String message = ioException.getMessage();
            // Errors other than "Broken pipe" are logged too. Either way the write end is closed
            // with the error message, which the reliable pipe passes to the reader.
            if (message == null || !message.contains("Broken pipe")) {
                Log.e("io.prover.", "doUnzipFile: ", ioException);
                try {
                    fileDescriptor.closeWithError(String.valueOf(ioException));
                } catch (IOException e) {
                    Log.e("io.prover.", "doUnzipFile-1: ", e);
                }
            } else {
                try {
                    fileDescriptor.closeWithError(ioException.getLocalizedMessage());
                } catch (IOException e) {
                    Log.e("io.prover.", "doUnzipFile-2: ", e);
                }
            }
        }
    }


    /**
     * @return Size of file.
     */
    @Override
    public long length() {
        // ZipEntry reports -1 when the size is unknown.
        return this.entry.getSize();
    }

    /**
     * Returns this abstract pathname as a new input stream.
     * Clients must close stream after read operations are completed.
     *
     * @return InputStream
     * @throws IOException if an I/O error occurs while initialize of work with file
     */
    @Override
    public InputStream open() throws IOException {
        return this.zipFile.getInputStream(this.entry);
    }

    /**
     * Returns name of file.
     *
     * @return Name of file.
     */
    @Override
    public String getName() {
        return new File(entryName).getName();
    }

    @Override
    public void close() throws IOException {
        zipFile.close();
    }

    @Override
    public String getMime() {
        String ext = PathUtil.getFileExt(new File(entryName));
        // This is null when the extension has no known MIME type.
        String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
        return mime;

    }
}
