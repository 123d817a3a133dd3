package com.velneria.accountbook.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * File copies. The target's folder is made when missing, and an existing target is overwritten.
 */
public final class FileUtils {
    private FileUtils() {
    }

    public static void copyFile(File src, File dst) throws IOException {
        // copyStreamToFile closes this stream too; closing a FileInputStream twice is harmless.
        try (InputStream in = new FileInputStream(src)) {
            copyStreamToFile(in, dst);
        }
    }

    /**
     * Copies the stream to the file and closes the stream; a null stream (an unreadable Uri)
     * fails with FileNotFoundException.
     */
    public static void copyStreamToFile(InputStream in, File dst) throws IOException {
        if (in == null) {
            throw new FileNotFoundException("no stream for " + dst);
        }
        // The absolute file gives a parent even for a bare name such as "a.db".
        File dir = dst.getAbsoluteFile().getParentFile();
        // A folder that already exists passes; a path taken by a plain file fails here.
        if (dir != null && !dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("cannot create " + dir);
        }
        // Opening the output truncates an existing target at once, so a copy that fails leaves the
        // target partial.
        try (InputStream input = in; OutputStream out = new FileOutputStream(dst)) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = input.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
        }
    }
}
