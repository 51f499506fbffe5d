/*
 * Replaces a range of a StringBuilder, and compares texts while folding case for ASCII letters.
 */
package com.aspose.gridweb.internal.helpers;

public class TextEdit {
    public static void replace(StringBuilder sb, int start, int length, String text) {
        sb.replace(start, start + length, text);
    }

    // Case-insensitive for ASCII letters only.
    public static boolean sameText(String a, String b) {
        if (a == null || b == null) {
            // Two nulls match; one null alone does not.
            return a == b;
        }
        if (a.length() != b.length()) {
            return false;
        }
        for (int i = 0; i < a.length(); i++) {
            char x = a.charAt(i);
            char y = b.charAt(i);
            // A character above 127 must match exactly, so 'É' and 'é' differ while 'E' and 'e'
            // match.
            if (x != y && (x > 127 || y > 127 || Character.toLowerCase(x) != Character.toLowerCase(y))) {
                return false;
            }
        }
        return true;
    }
}
