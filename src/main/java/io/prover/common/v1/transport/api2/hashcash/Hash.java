/*
 * Pairs each digest with its MessageDigest algorithm name and its output size in bits.
 */
package io.prover.common.v1.transport.api2.hashcash;

public enum Hash {
    SHA1("SHA-1", 160),
    SHA256("SHA-256", 256);

    public final String name;
    public final int bits;

    Hash(String name, int bits) {
        this.name = name;
        this.bits = bits;
    }
}
