package com.aspose.gridweb;

import java.util.HashMap;

// The rows of a sheet as row accessors over its row store.
class RowCollection {
    final SheetModel sheet;
    final CellRows store;
    final HashMap cache = new HashMap();
    final Records records = new Records();

    RowCollection(SheetModel sheet, CellRows store) {
        this.sheet = sheet;
        this.store = store;
    }

    int getCount() {
        return store.getCount();
    }

    SheetRow getByIndex(int position) {
        return new SheetRow(sheet, this, store.get(position), false);
    }

    // Smallest row index >= row that has a record, or Integer.MAX_VALUE when none follows.
    int nextIndex(int row) {
        int position = store.find(row);
        if (position < 0) {
            position = -position - 1;
        }
        return position < store.getCount() ? store.get(position).row : Integer.MAX_VALUE;
    }

    // Position of the first row record within [startRow, endRow], or -1.
    int findFirstIndex(int startRow, int endRow) {
        int position = store.find(startRow);
        if (position < 0) {
            position = -position - 1;
        }
        return position < store.getCount() && store.get(position).row <= endRow ? position : -1;
    }

    // The row, or null when it does not exist and create is false.
    SheetRow getRow(int row, boolean existingOnly, boolean create, boolean unused) {
        int position = store.find(row);
        if (position < 0) {
            if (!create) {
                return null;
            }
            return new SheetRow(sheet, this, store.insertRow(-position - 1, row), false);
        }
        return new SheetRow(sheet, this, store.get(position), false);
    }

    class Records {
        RowRecord get(int row) {
            int position = store.find(row);
            return position < 0 ? null : store.get(position);
        }
    }
}
