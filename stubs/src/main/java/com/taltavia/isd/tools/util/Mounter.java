/*
 * Stand-in for the maker's library class com.taltavia.isd.tools.util.Mounter (see README): puts the native
 * engine found on the class path (resource /native/sks-layer.so, the JNI library of the engine stand-in) into
 * the library folder under the name EngineWrapper.load loads away from Windows.
 */
package com.taltavia.isd.tools.util;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

public class Mounter {
    private static final String RESOURCE = "/native/sks-layer.so";
    private static final String LIB_NAME = "sks-layer.dylib";

    public void downloadLibraries(String libDir) throws IOException {
        try (InputStream is = Mounter.class.getResourceAsStream(RESOURCE)) {
            if (is == null)
                return;
            Path dir = Paths.get(libDir);
            Files.createDirectories(dir);
            Files.copy(is, dir.resolve(LIB_NAME), StandardCopyOption.REPLACE_EXISTING);
        }
    }
}
