package com.aspose.gridweb;

import java.util.ArrayList;

// The selected ranges of a worksheet.
class SheetSelection {
    private final ArrayList ranges = new ArrayList();

    // activeCellOnly: true keeps only the first range (the one holding the active cell).
    SelectionRange[] getRanges(boolean activeCellOnly) {
        int n = activeCellOnly ? Math.min(1, ranges.size()) : ranges.size();
        SelectionRange[] ret = new SelectionRange[n];
        for (int i = 0; i < n; i++)
            ret[i] = (SelectionRange) ranges.get(i);
        return ret;
    }

    void add(CellStyle area) {
        ranges.add(new SelectionRange(area));
    }
}
