/*
 * String helpers that accept null: null counts as empty, two nulls are equal, strip keeps null,
 * and makeSafe turns null into "".
 */
package com.sohu.store.util;

/**
 * Null-safe string tests.
 */
public final class StringUtil {

    private StringUtil() {
    }

    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    public static boolean isNotEmpty(String s) {
        return !isEmpty(s);
    }

    /**
     * Also true for strings made only of spaces or control characters, because trim drops
     * everything up to U+0020.
     */
    public static boolean isEmptyOrWhitespace(String s) {
        return s == null || s.trim().length() == 0;
    }

    public static boolean equals(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    public static String strip(String s) {
        return s == null ? null : s.trim();
    }

    public static String makeSafe(String s) {
        return s == null ? "" : s;
    }
}
