package com.ta.utdid2.android.utils;

/**
 * Stand-in for the utdid library's string helper (not in any served artifact).
 */
public class StringUtils {

    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }
}
