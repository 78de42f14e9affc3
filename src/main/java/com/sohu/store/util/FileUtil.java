package com.sohu.store.util;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

public final class FileUtil {

    private static final String[] UNITS = {"B", "KB", "MB", "GB"};

    private FileUtil() {
    }

    /**
     * @return the size in B, KB, MB or GB with two decimals, e.g. "1.50MB"
     */
    public static String formatFileSize(long size) {
        double value = size;
        int unit = 0;
        while (value >= 1024 && unit < UNITS.length - 1) {
            value /= 1024;
            unit++;
        }
        return String.format(Locale.US, "%.2f%s", value, UNITS[unit]);
    }

    /**
     * @return the files under dir whose names end with suffix (any case), searching sub folders
     *         when recursive; an empty list when dir can't be read
     */
    public static ArrayList<File> getFiles(File dir, String suffix, boolean recursive) {
        ArrayList<File> result = new ArrayList<File>();
        File[] files = dir == null ? null : dir.listFiles();
        if (files == null) {
            return result;
        }
        String end = suffix.toLowerCase(Locale.US);
        for (File file : files) {
            if (file.isDirectory()) {
                if (recursive) {
                    result.addAll(getFiles(file, suffix, true));
                }
            } else if (file.getName().toLowerCase(Locale.US).endsWith(end)) {
                result.add(file);
            }
        }
        return result;
    }
}
