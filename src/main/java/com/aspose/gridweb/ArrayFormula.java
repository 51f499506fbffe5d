package com.aspose.gridweb;

// A formula shared by an area of cells; the cell keeps its own copy of the tokens.
class ArrayFormula extends CellFormula {
    byte[] arrayData;
    CellStyle range;

    byte[] getData() {
        return arrayData;
    }

    CellStyle getRange() {
        return range;
    }

    void setRange(CellStyle range) {
        this.range = range;
    }
}
