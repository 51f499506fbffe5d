package com.aspose.gridweb;

// A cell area of the sheet's view: a selected range, or the displayed range.
class SelectionRange {
    CellStyle area;

    SelectionRange(CellStyle area) {
        this.area = area;
    }

    CellStyle getArea() {
        return area;
    }
}
