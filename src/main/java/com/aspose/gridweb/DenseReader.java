package com.aspose.gridweb;

// A reader that yields every position of its area, in order, with get.
abstract class DenseReader extends RunReader {
    private int pos = -1;

    abstract ValueOperand get(int index);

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
}
