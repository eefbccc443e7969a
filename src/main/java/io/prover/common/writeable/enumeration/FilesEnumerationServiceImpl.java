/*
 * Lists one subfolder of the directory FilesService returns for the configured file type. Each
 * name the filter accepts is wrapped as a ReadableDocumentFile with zipIt false and a MIME type
 * resolved from the name.
 */
package io.prover.common.writeable.enumeration;

import io.prover.common.writeable.FileType;
import io.prover.common.writeable.FilesService;
import io.prover.common.writeable.IReadableDocument;
import io.prover.common.writeable.ReadableDocumentFile;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FilesEnumerationServiceImpl implements IFolderEnumerationService {
    private final FileType fileType;

    public FilesEnumerationServiceImpl(FileType fileType) {
        this.fileType = fileType;
    }

    @Override
    public List<IReadableDocument> enumerateFolder(String folder, FilenameFilter filter) {
        File parent = FilesService.getInstance().getDirectory(fileType);
        File dir = new File(parent, folder);
        // Creating the folder first means a missing folder yields an empty list instead of
        // failing.
        dir.mkdirs();
        String[] list = dir.list(filter);

        // list returns null on an I/O error or when dir is not a directory; both cases, like an
        // empty folder, give an empty list.
        if (list == null || list.length == 0) {
            return Collections.emptyList();
        }

        List<IReadableDocument> files = new ArrayList<>(list.length);

        for (String filename : list) {
            String mimeType = FilesService.getInstance().resolveMimeType(filename);
            File file = new File(dir, filename);
            files.add(new ReadableDocumentFile(fileType, filename, folder, mimeType, false, file));
        }

        return files;
    }
}
