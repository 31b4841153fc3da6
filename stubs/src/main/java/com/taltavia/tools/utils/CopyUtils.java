/*
 * Stand-in for the maker's library class com.taltavia.tools.utils.CopyUtils (see README).
 */
package com.taltavia.tools.utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class CopyUtils {
    private CopyUtils() {
    }

    /** copies everything from in to out and closes both (callers hand over fresh streams, e.g. a new FileOutputStream) */
    public static void copy(InputStream in, OutputStream out) throws IOException {
        try (InputStream i = in; OutputStream o = out) {
            i.transferTo(o);
        }
    }
}
