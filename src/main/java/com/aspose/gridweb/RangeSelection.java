package com.aspose.gridweb;

// A sheet object owning a cell area: a table or auto-filter with its own sort state, or an
// area item such as a link.
class RangeSelection {
    private final CellRangeRef range;
    private CellStyle area;

    RangeSelection(CellRangeRef range, CellStyle area) {
        this.range = range;
        this.area = area;
    }

    CellRangeRef getRange() {
        return range;
    }

    CellStyle getArea() {
        return area;
    }

    void setArea(CellStyle area) {
        this.area = area;
    }
}
