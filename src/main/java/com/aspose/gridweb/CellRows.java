package com.aspose.gridweb;

import java.util.ArrayList;

// The rows of a sheet that hold cells or attributes, sorted by row index.
class CellRows {
    final ArrayList rows;
    int version;

    CellRows(int capacity) {
        rows = new ArrayList(capacity);
    }

    int getCount() {
        return rows.size();
    }

    RowRecord getRow(int position) {
        return (RowRecord) rows.get(position);
    }

    RowRecord get(int position) {
        return (RowRecord) rows.get(position);
    }

    // Position of the row, or -(insertion point)-1.
    int indexOf(int row, int hint) {
        if (hint >= 0 && hint < rows.size() && getRow(hint).row == row) {
            return hint;
        }
        int lo = 0;
        int hi = rows.size() - 1;
        while (lo <= hi) {
            int mid = (lo + hi) >>> 1;
            int r = getRow(mid).row;
            if (r < row) {
                lo = mid + 1;
            } else if (r > row) {
                hi = mid - 1;
            } else {
                return mid;
            }
        }
        return -lo - 1;
    }

    int find(int row) {
        return indexOf(row, -1);
    }

    int relocate(int row, int hint) {
        return indexOf(row, hint);
    }

    RowRecord insertRow(int position, int row) {
        RowRecord record = new RowRecord(this, row, 4);
        rows.add(position, record);
        version++;
        return record;
    }

    int insertRow(int position, RowTemplate template, int cellCapacity) {
        RowRecord record = new RowRecord(this, template.row, cellCapacity);
        rows.add(position, record);
        version++;
        return position;
    }

    // Positions of the rows from firstRow to lastRow (-1 = to the end), or null when there are none.
    IndexCursor cursorFrom(int firstRow, int lastRow, boolean reverse) {
        int first = indexOf(firstRow, -1);
        if (first < 0) {
            first = -first - 1;
        }
        int last = rows.size() - 1;
        if (lastRow >= 0) {
            last = indexOf(lastRow, -1);
            if (last < 0) {
                last = -last - 2;
            }
        }
        return first <= last ? new IndexCursor(first, last) : null;
    }

    IndexCursor iterate(int firstRow, int lastRow, boolean reverse) {
        IndexCursor cursor = cursorFrom(firstRow, lastRow, reverse);
        return cursor == null ? new IndexCursor(0, -1) : cursor;
    }

    ArgumentToken getCell(int row, ArgumentToken columnKey, int flags) {
        int position = find(row);
        if (position < 0) {
            return null;
        }
        RowRecord record = getRow(position);
        int slot = record.indexOfColumn(columnKey.column);
        return slot < 0 ? null : record.get(slot);
    }

    void trim(int a, int b) {
        rows.trimToSize();
    }
}
