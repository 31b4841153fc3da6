/*
 * Stand-in for the maker's library class com.taltavia.tools.utils.IOUtils (see README): reads a stream to its end.
 */
package com.taltavia.tools.utils;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public final class IOUtils {
    private IOUtils() {
    }

    public static byte[] toByteArray(InputStream in) throws IOException {
        return in.readAllBytes();
    }

    /** the stream's text as UTF-8, the charset the program parses XML strings with (xml.tools.Utils) */
    public static String toString(InputStream in) throws IOException {
        return new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }
}
