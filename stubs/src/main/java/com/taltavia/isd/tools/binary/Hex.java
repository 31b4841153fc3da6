/*
 * Stand-in for the maker's library class com.taltavia.isd.tools.binary.Hex (see README):
 * hex encoding of card serials and container names, and its inverse.
 */
package com.taltavia.isd.tools.binary;

public final class Hex {
    private static final char[] DIGITS = "0123456789ABCDEF".toCharArray();

    private Hex() {
    }

    public static String encodeToString(byte[] data) {
        char[] out = new char[data.length * 2];
        for (int i = 0; i < data.length; i++) {
            out[2 * i] = DIGITS[(data[i] >> 4) & 0xF];
            out[2 * i + 1] = DIGITS[data[i] & 0xF];
        }
        return new String(out);
    }

    public static byte[] decode(char[] hex) {
        if (hex.length % 2 != 0)
            throw new IllegalArgumentException("odd number of hex digits");
        byte[] out = new byte[hex.length / 2];
        for (int i = 0; i < out.length; i++) {
            int hi = Character.digit(hex[2 * i], 16), lo = Character.digit(hex[2 * i + 1], 16);
            if (hi < 0 || lo < 0)
                throw new IllegalArgumentException("not a hex digit at " + (2 * i));
            out[i] = (byte) (hi << 4 | lo);
        }
        return out;
    }
}
