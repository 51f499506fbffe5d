package com.aspose.gridweb;

// A sheet object bound to a cell area, set up on first use.
class RangeObject {
    private final CellStyle area;
    boolean initialized;

    RangeObject(CellStyle area) {
        this.area = area;
    }

    CellStyle getArea() {
        return area;
    }

    void initialize() {
        initialized = true;
    }
}
