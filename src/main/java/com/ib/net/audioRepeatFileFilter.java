package com.ib.net;

import java.io.File;
import java.io.FilenameFilter;

public class audioRepeatFileFilter implements FilenameFilter {
    String qnCode = "";

    public audioRepeatFileFilter(String aQnCode) {
        qnCode = aQnCode;
    }

    /**
     * Tests if a specified file should be included in a file list.
     *
     * @param dir  the directory in which the file was found.
     * @param name the name of the file.
     * @return <code>true</code> if and only if the name should be included in the file list; <code>false</code> otherwise.
     */
    public boolean accept(File dir, String name) {
        boolean bMatch1 = (name.toLowerCase().startsWith("voice_" + qnCode + "_")),
                bMp3 = name.toLowerCase().endsWith(".mp3");
        bMatch1 = bMatch1 & (name.toLowerCase().endsWith(".3gp") | bMp3);
        return bMatch1;
    }

}
