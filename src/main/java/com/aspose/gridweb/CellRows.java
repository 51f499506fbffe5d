/*
 * Keeps a sheet's row records in an ArrayList ordered by row index, with the searches inherited
 * from SortedKeys reading keys through keyAt. Both insertRow forms place a record at a position
 * the caller chooses, so the caller must pick the one that keeps rows ordered. version counts
 * insertions.
 */
package com.aspose.gridweb;

import java.util.ArrayList;

// The rows of a sheet that hold cells or attributes, sorted by row index.
class CellRows extends SortedKeys {
    final ArrayList rows;
    int version;

    CellRows(int capacity) {
        rows = new ArrayList(capacity);
    }

    int getCount() {
        return rows.size();
    }

    RowRecord get(int position) {
        return (RowRecord) rows.get(position);
    }

    int keyAt(int position) {
        return get(position).row;
    }

    /**
     * Searches without a hint; a negative result means the row has no record, as getCell relies
     * on.
     */
    int find(int row) {
        return indexOf(row, -1);
    }

    int relocate(int row, int hint) {
        return indexOf(row, hint);
    }

    RowRecord insertRow(int position, int row) {
        // A new record starts with room for 4 cells.
        RowRecord record = new RowRecord(this, row, 4);
        rows.add(position, record);
        version++;
        return record;
    }

    /**
     * Returns the position it was given, so the caller can go on using it.
     */
    int insertRow(int position, RowTemplate template, int cellCapacity) {
        RowRecord record = new RowRecord(this, template.row, cellCapacity);
        rows.add(position, record);
        version++;
        return position;
    }

    /**
     * When SortedKeys finds no rows in range, the empty cursor (0, -1) is returned instead of
     * null.
     */
    IndexCursor iterate(int firstRow, int lastRow, boolean reverse) {
        IndexCursor cursor = cursorFrom(firstRow, lastRow, reverse);
        return cursor == null ? new IndexCursor(0, -1) : cursor;
    }

    /**
     * Gives null when either the row or the column has no record; flags plays no part in the
     * lookup.
     */
    ArgumentToken getCell(int row, ArgumentToken columnKey, int flags) {
        int position = find(row);
        if (position < 0) {
            return null;
        }
        RowRecord record = get(position);
        int slot = record.indexOfColumn(columnKey.column);
        return slot < 0 ? null : record.get(slot);
    }

    /**
     * Both arguments are ignored; only the list's spare capacity is released.
     */
    void trim(int a, int b) {
        rows.trimToSize();
    }
}
