/*
 * Contract for listing the documents of one named folder, optionally narrowed by a filename
 * filter.
 */
package io.prover.common.writeable.enumeration;

import io.prover.common.writeable.IReadableDocument;

import java.io.FilenameFilter;
import java.util.List;

public interface IFolderEnumerationService {
    List<IReadableDocument> enumerateFolder(String folder, FilenameFilter filter);
}
