/*
 * Decimal text of an int, with a leading minus sign when negative.
 */
package com.aspose.gridweb.internal.helpers;

public class IntegerUtil {
    public static String format(int value) {
        return Integer.toString(value);
    }
}
