/*
 * Appends an item to a list and returns the index where it landed.
 */
package com.aspose.gridweb.internal.helpers;

import java.util.List;

public class ArrayUtil {
    public static int add(List list, Object item) {
        list.add(item);
        return list.size() - 1;
    }
}
