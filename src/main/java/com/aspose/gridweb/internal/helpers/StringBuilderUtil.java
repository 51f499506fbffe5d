/*
 * Current contents of a StringBuilder as a String.
 */
package com.aspose.gridweb.internal.helpers;

public class StringBuilderUtil {
    public static String asString(StringBuilder sb) {
        return sb.toString();
    }
}
