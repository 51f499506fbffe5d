package com.aspose.gridweb;

import java.util.ArrayList;

// The cell notes of a worksheet.
class CellLinkList {
    private final ArrayList links = new ArrayList();

    int getCount() {
        return links.size();
    }

    CellLink get(int index) {
        return (CellLink) links.get(index);
    }

    void add(int row, int column, String text) {
        links.add(new CellLink(row, column, text));
    }
}
