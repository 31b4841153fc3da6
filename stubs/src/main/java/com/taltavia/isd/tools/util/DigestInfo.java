/*
 * Stand-in for the maker's library class com.taltavia.isd.tools.util.DigestInfo (see README):
 * a digest algorithm name (as MessageDigest knows it) with a base64 digest, written "algorithm=digest"
 * as in the "name?algorithm=digest" URI of an XSL template.
 */
package com.taltavia.isd.tools.util;

public class DigestInfo {
    private final String algorithm;
    private final String digest;

    public DigestInfo(String algorithm, String digest) {
        this.algorithm = algorithm;
        this.digest = digest;
    }

    /** "algorithm=digest"; without '=' the whole string is the digest and the algorithm is unknown (null) */
    public static DigestInfo create(String hashInfo) {
        int i = hashInfo.indexOf('=');
        return i < 0 ? new DigestInfo(null, hashInfo) : new DigestInfo(hashInfo.substring(0, i), hashInfo.substring(i + 1));
    }

    public String getAlgorithm() {
        return algorithm;
    }

    public String getDigest() {
        return digest;
    }

    @Override
    public String toString() {
        return algorithm + "=" + digest;
    }
}
