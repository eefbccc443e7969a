/*
 * Adds two geo-tag sending flags, both enabled, to the shared settings.
 */
package io.prover.common.v1;

public interface Settings extends io.prover.common.Settings {

    public static boolean SEND_GEO_TAG = true;
    public static boolean SEND_GEO_TAG_GAME = true;
}
