/*
 * Maps each kind of stored file to its media store collection and its standard public folder. It
 * also builds relative folder paths of the form "<public folder>/<sub folder>/" under that folder.
 */
package io.prover.common.writeable;

import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;

public enum FileType {
    Video,
    Document,
    Image;

    /**
     * Only Video and Document have a case here; any other constant, Image included, reaches the
     * exception.
     */
    public Uri getCollection() {
        switch( this) {
            case Video:
                return MediaStore.Video.Media.getContentUri( MediaStore.VOLUME_EXTERNAL_PRIMARY);

            case Document:
                return MediaStore.Files.getContentUri( MediaStore.VOLUME_EXTERNAL_PRIMARY);
        }

        throw new RuntimeException("Not implemented for: " + name());
    }

    public String getEnvironmentFolderString() {
        switch( this) {
            case Video:
                return Environment.DIRECTORY_DCIM;

            case Document:
                return Environment.DIRECTORY_DOCUMENTS;

            case Image:
                return Environment.DIRECTORY_PICTURES;
        }
        throw new IllegalArgumentException("Not implemented for: " + name());
    }

    /**
     * For Video, a null sub folder gives "DCIM/", and both "Clips" and "/Clips" give
     * "DCIM/Clips/". The result always ends with a separator.
     */
    public String getTargetFolderMediaStoreValue(String targetSubFolder) {
        String fileTypeFolder = getEnvironmentFolderString();
        if (targetSubFolder != null && !targetSubFolder.startsWith(fileTypeFolder)) {
            if (targetSubFolder.startsWith(File.separator)) {
                fileTypeFolder = fileTypeFolder + targetSubFolder;
            } else {
                fileTypeFolder = fileTypeFolder + File.separator + targetSubFolder;
            }
        }

        if (!fileTypeFolder.endsWith( File.separator)) {
            fileTypeFolder = fileTypeFolder + File.separator;
        }

        return fileTypeFolder;
    }
}
