/*
 * String helpers that accept null in comparisons, plus a split on several single-character
 * separators.
 */
package com.aspose.gridweb.internal.helpers;

import java.util.ArrayList;

public class StringUtil {
    public static boolean isNullOrEmpty(String s) {
        return s == null || s.length() == 0;
    }

    public static boolean areEqual(String a, String b) {
        // Two nulls are equal, and null never equals a non-null string.
        return a == null ? b == null : a.equals(b);
    }

    public static boolean equalsIgnoreCase(String a, String b) {
        return a == null ? b == null : a.equalsIgnoreCase(b);
    }

    public static String replace(String s, String oldValue, String newValue) {
        // Replaces every occurrence; a null s throws NullPointerException.
        return s.replace(oldValue, newValue);
    }

    public static String[] split(String s, char separator) {
        return split(s, new char[]{separator});
    }

    public static String[] split(String s, char[] separators) {
        ArrayList parts = new ArrayList();
        int start = 0;
        // Each separator ends a part, so adjacent separators give an empty part; for example
        // "a,,b" split on ',' gives "a", "", "b".
        for (int i = 0; i < s.length(); i++) {
            for (char c : separators) {
                if (s.charAt(i) == c) {
                    parts.add(s.substring(start, i));
                    start = i + 1;
                    break;
                }
            }
        }
        // The text after the last separator is always added, so the result has one more part than
        // there are separators, and "" gives one empty part.
        parts.add(s.substring(start));
        return (String[]) parts.toArray(new String[0]);
    }
}
