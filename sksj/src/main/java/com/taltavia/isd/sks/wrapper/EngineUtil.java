/*
 * Builds NUL-terminated byte arrays, splits a byte DN at its first NUL, line-wraps Base64 text,
 * formats a serial from its reversed bytes, and reverses arrays.
 */
package com.taltavia.isd.sks.wrapper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.util.Base64;

public class EngineUtil {

    /**
     * Encodes with the platform default charset and appends a 0 byte. Under an ASCII-compatible
     * charset, "ab" becomes 61 62 00, and null gives null.
     */
    public static byte[] stringToCBytes(String value) {
        if (value == null)
            return null;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try {
            baos.write(value.getBytes());
        } catch (IOException e) {
        }
        baos.write(0);
        return baos.toByteArray();
    }

    /**
     * Only the low 8 bits of prefixByte are written. Prefix 7 with {1,2} gives {7,1,2,0}, and a
     * null value gives {7,0}.
     */
    public static byte[] bytesToCBytes(int prefixByte, byte[] value) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        baos.write(prefixByte);
        if (value != null)
            baos.write(value, 0, value.length);
        baos.write(0);
        return baos.toByteArray();
    }

    public static byte[] charArrayToCBytes(char[] value) {
        if (value == null)
            return null;
        return stringToCBytes(new String(value));
    }

    /**
     * Splits at the first 0 byte, so {'A',0,'B','C'} gives "A" and "BC", and later 0 bytes stay in
     * the second part. A null input gives two literal "null" strings, and input with no 0 byte
     * throws.
     */
    public static String[] parseFTCGPKSignerDN(byte[] dn) {
        if (dn == null)
            return new String[]{"null", "null"};
        int i = 0;
        while (i < dn.length && dn[i] != 0)
            i++;
        if (i == dn.length)
            throw new IllegalArgumentException("DN has not valid format");

        String[] ret = new String[2];
        byte[] _dn = new byte[i];
        System.arraycopy(dn, 0, _dn, 0, _dn.length);
        ret[0] = new String(_dn);

        _dn = new byte[dn.length - (i + 1)];
        System.arraycopy(dn, i + 1, _dn, 0, _dn.length);
        ret[1] = new String(_dn);

        return ret;
    }

    public static String getPrintableSignValue(byte[] data) {
        final String EOL = System.getProperty("line.separator");
        final int CHUNK_LEN = 76;
        StringBuilder builder = new StringBuilder();
        final String b64enc = new String(Base64.getEncoder().encode(data));
        // Each pass takes at most 76 characters. For example, 100 bytes encode to 136 characters,
        // giving lines of 76 and 60, each followed by the line separator.
        for (int i=0; i < b64enc.length(); i += CHUNK_LEN) {
            builder
                    .append(b64enc.substring(i, i + (b64enc.length() - i > CHUNK_LEN ? CHUNK_LEN : b64enc.length() - i)))
                    .append(EOL);
        }
        return builder.toString();
    }

    public static String formatSksDN(BigInteger serial, String dn) {
        // toByteArray is big-endian, so the reversal reads the bytes little-endian and unsigned.
        // For example, serial 0x80 gives {00,80}, which reverses to {80,00} and prints as 8000.
        byte[] bytes = serial.toByteArray();
        for (int i = bytes.length - 1, j = 0; i > j; i--, j++) {
            byte tmp = bytes[i];
            bytes[i] = bytes[j];
            bytes[j] = tmp;
        }
        return String.format("%s.%s", String.format("%x", new BigInteger(1, bytes)), dn);
    }

    public static void reverse(byte[] array) {
        if (array == null) {
            return;
        }
        for (int i = array.length - 1, j = 0; i > j; i--, j++) {
            byte tmp = array[i];
            array[i] = array[j];
            array[j] = tmp;
        }
    }

    /**
     * Writes src in reverse into the last src.length slots of dst. A dst shorter than src throws
     * ArrayIndexOutOfBoundsException.
     */
    public static <T> void revert(T[] dst, T[] src) {
        int i = 0;
        for (T e : src) {
            dst[dst.length - 1 - (i++)] = e;
        }
    }

    public static byte[] revert(byte[] src) {
        int i = 0;
        byte[] dst = new byte[src.length];
        for (byte e : src) {
            dst[dst.length - 1 - (i++)] = e;
        }
        return dst;
    }
}
