/*
 * Parses trimmed text as int, long or float and returns a fallback on any failure, including null
 * input, whose trim throws inside the try.
 */
package com.sohu.store.util;

/**
 * Number parsing that falls back to a default instead of throwing.
 */
public final class NumberUtil {

    private NumberUtil() {
    }

    public static int toInt(String s) {
        return toInt(s, 0);
    }

    /**
     * " 12 " parses to 12, but "1.5", "0x10" or a value past the int range give def.
     */
    public static int toInt(String s, int def) {
        try {
            return Integer.parseInt(s.trim());
        } catch (Exception e) {
            return def;
        }
    }

    public static long toLong(String s) {
        try {
            return Long.parseLong(s.trim());
        } catch (Exception e) {
            return 0;
        }
    }

    public static float toFloat(String s, float def) {
        try {
            return Float.parseFloat(s.trim());
        } catch (Exception e) {
            return def;
        }
    }
}
