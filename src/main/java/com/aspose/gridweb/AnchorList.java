/*
 * Keeps a sheet's hyperlinks in insertion order; add wraps an area and a target address into a
 * CellAnchor, and get casts it back by position.
 */
package com.aspose.gridweb;

import java.util.ArrayList;

// The hyperlinks of a worksheet.
class AnchorList {
    private final ArrayList anchors = new ArrayList();

    int getCount() {
        return anchors.size();
    }

    CellAnchor get(int index) {
        return (CellAnchor) anchors.get(index);
    }

    void add(CellStyle area, String address) {
        anchors.add(new CellAnchor(area, address));
    }
}
