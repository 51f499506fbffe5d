package com.aspose.gridweb;

// One cell at (row, column) of the window holds hit, all others fill. The cell may lie outside.
class SingleItemCursor extends MaskCursor {
    private final int row;
    private final int column;
    private boolean inside;
    private boolean done;

    SingleItemCursor(BoolArrayItem hit, BoolArrayItem fill, int flags, int rows, int columns, int row, int column,
            int rowBase, int columnBase, boolean transposed, boolean shared, boolean closed) {
        super(fill, hit, rows, columns);
        this.row = row;
        this.column = column;
        inside = row >= 0 && row < rows && column >= 0 && column < columns;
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

    int getRow() {
        return row;
    }

    int getColumn() {
        return column;
    }
}
