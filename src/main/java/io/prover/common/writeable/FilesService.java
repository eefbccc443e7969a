/*
 * Chooses how files of a FileType are listed and located. The shared instance fetches its Context
 * from the application only when needed. From Android Q on, enumerators query the media store with
 * that Context; older versions get a file-system enumerator. It also finds or creates the public
 * folder for a type and guesses a MIME type from a file name.
 */
package io.prover.common.writeable;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.webkit.MimeTypeMap;

import androidx.core.util.Supplier;

import io.prover.common.ProverApplication;
import io.prover.common.writeable.enumeration.FilesEnumerationServiceImpl;
import io.prover.common.writeable.enumeration.IFolderEnumerationService;
import io.prover.common.writeable.enumeration.MediaStoreEnumerationServiceImpl;

import java.io.File;

public class FilesService {

    private final static FilesService INSTANCE = new FilesService(ProverApplication::getApp);
    public static FilesService getInstance() {
        return INSTANCE;
    }

    /**
     * Called only when a media store enumerator is built, so getApp is not invoked when the
     * singleton is created.
     */
    private final Supplier<Context> contextSupplier;

    public FilesService(Supplier<Context> contextSupplier) {
        this.contextSupplier = contextSupplier;
    }

    public IFolderEnumerationService getFileEnumeratorService(FileType type) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            switch( type) {
                case Video:
                case Document:
                case Image:
                    return new MediaStoreEnumerationServiceImpl(contextSupplier.get(), type);
            }
            throw new IllegalArgumentException("Not implemented for: " + type.name());
        } else {
            return new FilesEnumerationServiceImpl(type);
        }
    }

    public File getDirectory(FileType fileType) {
        File folder;
        String typeFolder = fileType.getEnvironmentFolderString();

        if (typeFolder != null) {
            // If the public directory lookup gives null, the type's folder name is joined to the
            // external storage root instead.
            folder = Environment.getExternalStoragePublicDirectory(typeFolder);
            if (folder == null) {
                File publicDir = Environment.getExternalStorageDirectory();
                folder = new File(publicDir, typeFolder);
            }
        } else {
            folder = Environment.getExternalStorageDirectory();
        }
        // Creates the folder and any missing parents before it is returned.
        folder.mkdirs();
        return folder;
    }

    public String resolveMimeType(String fileNameOrExtension) {
        MimeTypeMap mt = MimeTypeMap.getSingleton();
        String type = null;
        if (fileNameOrExtension != null) {
            // Only the part after the last dot is looked up, so "clip.final.mp4" becomes "mp4". A
            // string with no dot, such as "pdf", is treated as the extension itself.
            int dotIndex = fileNameOrExtension.lastIndexOf( '.');
            if (dotIndex >= 0) {
                fileNameOrExtension = fileNameOrExtension.substring(dotIndex+1);
                type = mt.getMimeTypeFromExtension( fileNameOrExtension);
            } else {
                type = mt.getMimeTypeFromExtension(fileNameOrExtension);
            }
        }
        // Always return a valid MIME type.
        return type == null ? "application/octet-stream" : type;
    }
}
