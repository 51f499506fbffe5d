package com.aspose.gridweb;

import java.util.ArrayList;
import java.util.Iterator;

// Column records sorted by column index.
class ColumnCollection extends SortedKeys implements Iterable {
    final ArrayList columns = new ArrayList();
    final CellRows store;

    ColumnCollection(CellRows store) {
        this.store = store;
    }

    int getCount() {
        return columns.size();
    }

    ColumnInfo getByIndex(int position) {
        return (ColumnInfo) columns.get(position);
    }

    int keyAt(int position) {
        return getByIndex(position).index;
    }

    // Position of the column's record, or -(insertion point)-1.
    int findIndex(int column) {
        return indexOf(column, -1);
    }

    // The column's record, or a default record that is not stored.
    ColumnInfo get(int column) {
        int position = findIndex(column);
        return position < 0 ? new ColumnInfo(column) : getByIndex(position);
    }

    ColumnInfo obtain(int column) {
        int position = findIndex(column);
        if (position >= 0) {
            return getByIndex(position);
        }
        ColumnInfo info = new ColumnInfo(column);
        columns.add(-position - 1, info);
        return info;
    }

    // Smallest column index >= column that has a record or a cell, or Integer.MAX_VALUE when none follows.
    int nextIndex(int column) {
        int position = findIndex(column);
        if (position < 0) {
            position = -position - 1;
        }
        int next = position < columns.size() ? getByIndex(position).index : Integer.MAX_VALUE;
        for (int i = 0; i < store.getCount(); i++) {
            RowRecord row = store.get(i);
            int slot = row.indexOfColumn(column);
            if (slot < 0) {
                slot = -slot - 1;
            }
            if (slot < row.count && row.cells[slot].column < next) {
                next = row.cells[slot].column;
            }
        }
        return next;
    }

    public Iterator iterator() {
        return columns.iterator();
    }
}
