/*
 * Stand-in for the maker's library class com.taltavia.tools.Base64 (see README): base64 decoding that
 * skips line breaks, as certificates pasted from a page come.
 */
package com.taltavia.tools;

public final class Base64 {
    private Base64() {
    }

    public static byte[] decode(String data) {
        return java.util.Base64.getMimeDecoder().decode(data);
    }
}
