package com.aspose.gridweb;

// Parts stacked vertically, each covering the next rows; all have the same columns. Null parts (a
// window running past the last one) add no rows. A part whose background differs from fill is
// walked cell by cell.
class CompositeCursor extends MaskCursor {
    private final RunReader[] parts;
    private int part;
    private int rowBase;
    private boolean dense;
    private boolean pending;
    private int row;
    private int column;
    private ValueOperand current;

    CompositeCursor(RunReader[] parts, BoolArrayItem fill, int flags) {
        super(fill, null, size(parts, true), size(parts, false));
        this.parts = parts == null ? new RunReader[0] : parts;
        reset();
    }

    // The rows of all parts together, or the columns of the last one.
    private static int size(RunReader[] parts, boolean rows) {
        int result = 0;
        for (int i = 0; parts != null && i < parts.length; i++) {
            if (parts[i] != null) {
                result = rows ? result + parts[i].getRowCount() : parts[i].getColumnCount();
            }
        }
        return result;
    }

    void reset() {
        part = -1;
        rowBase = 0;
        openNext();
    }

    private void openNext() {
        if (part >= 0 && parts[part] != null) {
            rowBase += parts[part].getRowCount();
        }
        part++;
        if (part < parts.length && parts[part] != null) {
            RunReader reader = parts[part];
            reader.reset();
            dense = reader.value() != fill;
            pending = reader.moveNext();
            row = 0;
            column = -1;
        }
    }

    boolean moveNext() {
        while (part < parts.length) {
            RunReader reader = parts[part];
            if (reader == null) {
                openNext();
                continue;
            }
            if (!dense) {
                if (pending) {
                    row = reader.getRow();
                    column = reader.getColumn();
                    current = reader.getCurrent();
                    pending = reader.moveNext();
                    return true;
                }
            } else {
                // Every cell of the part: its yielded value where it has one, its background elsewhere.
                if (++column == columns) {
                    column = 0;
                    row++;
                }
                if (row < reader.getRowCount()) {
                    current = reader.value();
                    if (pending && reader.getRow() == row && reader.getColumn() == column) {
                        current = reader.getCurrent();
                        pending = reader.moveNext();
                    }
                    return true;
                }
            }
            openNext();
        }
        return false;
    }

    ValueOperand getCurrent() {
        return current;
    }

    int getRow() {
        return rowBase + row;
    }

    int getColumn() {
        return column;
    }

    long count(ValueOperand item) {
        long result = 0;
        for (int i = 0; i < parts.length; i++) {
            if (parts[i] != null) {
                result += parts[i].count(item);
            }
        }
        return result;
    }
}
