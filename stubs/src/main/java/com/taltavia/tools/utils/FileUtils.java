/*
 * Stand-in for the maker's library class com.taltavia.tools.utils.FileUtils (see README).
 */
package com.taltavia.tools.utils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

public final class FileUtils {
    private FileUtils() {
    }

    public static void writeByteArrayToFile(File file, byte[] data) throws IOException {
        File parent = file.getAbsoluteFile().getParentFile();
        if (parent != null)
            Files.createDirectories(parent.toPath());
        Files.write(file.toPath(), data);
    }
}
