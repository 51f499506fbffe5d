package com.aspose.gridweb;

// Value arrays stacked vertically: the rows of each part follow the rows of the one before.
// Parts narrower than the widest are padded with the fill value.
class ConcatValueArray extends DenseReader {
    private final RunReader[] parts;
    private final ValueOperand fill;
    private int rows;
    private int columns;

    ConcatValueArray(RunReader[] parts, ValueOperand fill, int kind) {
        this.parts = parts;
        this.fill = fill;
        for (int i = 0; i < parts.length; ++i) {
            rows += parts[i].getRowCount();
            columns = Math.max(columns, parts[i].getColumnCount());
        }
    }

    int getRowCount() {
        return rows;
    }

    int getColumnCount() {
        return columns;
    }

    ValueOperand get(int index) {
        int r = index / columns;
        int c = index % columns;
        for (int i = 0; i < parts.length; ++i) {
            int h = parts[i].getRowCount();
            if (r < h) {
                int w = parts[i].getColumnCount();
                return c < w ? parts[i].get(r * w + c) : fill;
            }
            r -= h;
        }
        return fill;
    }

    void close(boolean release) {
        for (int i = 0; i < parts.length; ++i) parts[i].close(release);
    }
}
