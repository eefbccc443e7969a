/*
 * A named resource with a length and MIME type, whose content is read through open.
 */
package io.prover.common.model;

import java.io.IOException;
import java.io.InputStream;

public interface IOpenable {
    String getName();

    long length();

    String getMime();

    InputStream open() throws IOException;
}
