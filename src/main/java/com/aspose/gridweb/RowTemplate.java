package com.aspose.gridweb;

// Prototype of the rows an import inserts; only the row number changes between them.
class RowTemplate {
    int row;

    void init(int row, SheetModel sheet) {
        this.row = row;
    }
}
