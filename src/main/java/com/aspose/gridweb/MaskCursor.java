package com.aspose.gridweb;

// A rows x columns window whose yielded cells hold hit and all others fill.
abstract class MaskCursor extends RunReader {
    final BoolArrayItem fill;
    final BoolArrayItem hit;
    final int rows;
    final int columns;

    MaskCursor(BoolArrayItem fill, BoolArrayItem hit, int rows, int columns) {
        this.fill = fill;
        this.hit = hit;
        this.rows = rows;
        this.columns = columns;
    }

    ValueOperand value() {
        return fill;
    }

    int getRowCount() {
        return rows;
    }

    int getColumnCount() {
        return columns;
    }

    ValueOperand getCurrent() {
        return hit;
    }

    // Count of item when hits cells of the window hold hit.
    long count(ValueOperand item, long hits) {
        return (item == hit ? hits : 0) + (item == fill ? (long) rows * columns - hits : 0);
    }
}
