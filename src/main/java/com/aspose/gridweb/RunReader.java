package com.aspose.gridweb;

// A sparse, resettable cursor over the values of a rows x columns area. It yields some cells in
// row-major order; every cell it does not yield holds value(). Positions are row * columns + column.
abstract class RunReader {
    private int[] bounds;

    abstract int getRowCount();

    abstract int getColumnCount();

    // Puts the reader before its first yielded cell.
    abstract void reset();

    abstract boolean moveNext();

    abstract ValueOperand getCurrent();

    // Row and column of the current cell, relative to the area.
    abstract int getRow();

    abstract int getColumn();

    // The value of the cells that are not yielded.
    ValueOperand value() {
        return BlankItem.INSTANCE;
    }

    int getIndex() {
        return getRow() * getColumnCount() + getColumn();
    }

    int getCount() {
        return getRowCount() * getColumnCount();
    }

    // The value at a position, never null.
    ValueOperand get(int index) {
        int row = index / getColumnCount();
        int column = index % getColumnCount();
        reset();
        while (moveNext()) {
            if (getRow() > row || getRow() == row && getColumn() >= column) {
                if (getRow() == row && getColumn() == column) {
                    return getCurrent();
                }
                break;
            }
        }
        return value();
    }

    // Number of cells holding the value.
    long count(ValueOperand item) {
        long yielded = 0, hits = 0;
        reset();
        while (moveNext()) {
            yielded++;
            if (getCurrent() == item) {
                hits++;
            }
        }
        if (value() == item) {
            hits += (long) getRowCount() * getColumnCount() - yielded;
        }
        return hits;
    }

    void close(boolean release) {
    }

    // Bounds of the yielded cells: first and last row, column and position; last row -1 when none.
    private int[] bounds() {
        if (bounds == null) {
            int[] b = { Integer.MAX_VALUE, -1, Integer.MAX_VALUE, -1, -1, -1 };
            reset();
            while (moveNext()) {
                b[0] = Math.min(b[0], getRow());
                b[1] = Math.max(b[1], getRow());
                b[2] = Math.min(b[2], getColumn());
                b[3] = Math.max(b[3], getColumn());
                if (b[4] < 0) {
                    b[4] = getIndex();
                }
                b[5] = getIndex();
            }
            bounds = b;
        }
        return bounds;
    }

    int getFirstRow() {
        return bounds()[0];
    }

    int getLastRow() {
        return bounds()[1];
    }

    int getFirstColumn() {
        return bounds()[2];
    }

    int getLastColumn() {
        return bounds()[3];
    }

    int getFirstIndex() {
        return bounds()[4];
    }

    int getLastIndex() {
        return bounds()[5];
    }

    boolean hasLastIndex() {
        return bounds()[5] >= 0;
    }

    // A single row or column: positions always fit an int.
    boolean isSingle() {
        return getRowCount() == 1 || getColumnCount() == 1;
    }

    // Rows of differing widths; no reader here has them.
    boolean isVariable() {
        return false;
    }
}
