package com.aspose.gridweb;

// A transposed view of a value array: row r, column c reads the source's row c, column r.
class WrappedValueArray extends RunReader {
    private final RunReader src;
    private int pos = -1;

    WrappedValueArray(RunReader src, int kind) {
        this.src = src;
    }

    int getRowCount() {
        return src.getColumnCount();
    }

    int getColumnCount() {
        return src.getRowCount();
    }

    ValueOperand get(int index) {
        int cols = getColumnCount();
        return src.get((index % cols) * src.getColumnCount() + index / cols);
    }

    void reset() {
        pos = -1;
    }

    boolean moveNext() {
        return ++pos < getCount();
    }

    ValueOperand getCurrent() {
        return get(pos);
    }

    int getRow() {
        return pos / getColumnCount();
    }

    int getColumn() {
        return pos % getColumnCount();
    }

    void close(boolean release) {
        src.close(release);
    }
}
