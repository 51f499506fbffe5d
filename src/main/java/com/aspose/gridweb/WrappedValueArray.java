package com.aspose.gridweb;

// A transposed view of a value array: row r, column c reads the source's row c, column r.
class WrappedValueArray extends DenseReader {
    private final RunReader src;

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

    void close(boolean release) {
        src.close(release);
    }
}
