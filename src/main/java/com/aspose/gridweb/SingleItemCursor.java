package com.aspose.gridweb;

// One cell at (row, column) of the window holds hit, all others fill. The cell may lie outside.
class SingleItemCursor extends RunReader {
    private final BoolArrayItem hit;
    private final BoolArrayItem fill;
    private final int rows;
    private final int columns;
    private final int row;
    private final int column;
    private boolean inside;
    private boolean done;

    SingleItemCursor(BoolArrayItem hit, BoolArrayItem fill, int flags, int rows, int columns, int row, int column,
            int rowBase, int columnBase, boolean transposed, boolean shared, boolean closed) {
        this.hit = hit;
        this.fill = fill;
        this.rows = rows;
        this.columns = columns;
        this.row = row;
        this.column = column;
        inside = row >= 0 && row < rows && column >= 0 && column < columns;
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

    void reset() {
        done = false;
    }

    boolean moveNext() {
        if (done || !inside) {
            return false;
        }
        done = true;
        return true;
    }

    ValueOperand getCurrent() {
        return hit;
    }

    int getRow() {
        return row;
    }

    int getColumn() {
        return column;
    }
}
