/*
 * Reads an entire file into a byte array, with null standing for any failure.
 */
package com.ib.utils;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;

public class FileUtils {

    /**
     * Returns the whole file, or null when it cannot be read.
     */
    public static byte[] ReadFile(File file) {
        DataInputStream input = null;
        try {
            input = new DataInputStream(new FileInputStream(file));
            // The array is sized from file.length() before reading, so if the file is shorter than
            // that, readFully throws and the result is null.
            byte[] data = new byte[(int) file.length()];
            input.readFully(data);
            return data;
        } catch (Exception e) {
            return null;
        } finally {
            try {
                // The stream is closed whether the read succeeded or not; errors from close are
                // ignored.
                if (input != null) input.close();
            } catch (Exception e) {
            }
        }
    }
}
