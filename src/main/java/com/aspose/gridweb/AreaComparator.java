/*
 * Orders cell areas by start row, then by start column; end bounds are ignored, so areas sharing a
 * top-left corner compare equal.
 */
package com.aspose.gridweb;

import java.util.Comparator;

class AreaComparator implements Comparator<CellStyle> {
    public int compare(CellStyle a, CellStyle b) {
        if (a.startRow != b.startRow)
            return Integer.compare(a.startRow, b.startRow);
        return Integer.compare(a.startColumn, b.startColumn);
    }
}
