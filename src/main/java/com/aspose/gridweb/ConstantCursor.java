package com.aspose.gridweb;

// Every cell holds one value; nothing is yielded.
class ConstantCursor extends RunReader {
    private final BoolArrayItem value;
    private final int rows;
    private final int columns;

    ConstantCursor(BoolArrayItem value, int flags, int rows, int columns) {
        this(value, rows, columns);
    }

    ConstantCursor(BoolArrayItem value, int rows, int columns) {
        this.value = value;
        this.rows = rows;
        this.columns = columns;
    }

    ValueOperand value() {
        return value;
    }

    int getRowCount() {
        return rows;
    }

    int getColumnCount() {
        return columns;
    }

    void reset() {
    }

    boolean moveNext() {
        return false;
    }

    ValueOperand getCurrent() {
        return value;
    }

    int getRow() {
        return -1;
    }

    int getColumn() {
        return -1;
    }

    long count(ValueOperand item) {
        return item == value ? (long) rows * columns : 0;
    }
}
