package com.aspose.gridweb;

import java.util.ArrayList;

// The merged areas of a worksheet, in the order they were merged.
class MergedCellList {
    private final ArrayList areas = new ArrayList();

    int getCount() {
        return areas.size();
    }

    CellStyle get(int index) {
        return (CellStyle) areas.get(index);
    }

    void add(CellStyle area) {
        areas.add(area);
    }
}
