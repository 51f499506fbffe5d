package com.aspose.gridweb;

// A temporary row collection over its own row store, holding rows while they are sorted.
class RowBuffer extends RowCollection {
    RowBuffer(SheetModel sheet, CellRows store) {
        super(sheet, store);
    }

    SheetRow createRow(int row, int cellCapacity) {
        int position = store.find(row);
        if (position >= 0) return new SheetRow(sheet, this, store.get(position), false);
        RowRecord record = new RowRecord(store, row, cellCapacity);
        store.rows.add(-position - 1, record);
        return new SheetRow(sheet, this, record, false);
    }
}
