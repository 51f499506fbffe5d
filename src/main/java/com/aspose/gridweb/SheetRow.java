/*
 * Wraps one RowRecord of a sheet. Row attributes are read and written straight on that record, and
 * its cells are handed out as SheetCell views by their position in the record's cell array.
 * Lookups by column go through the record's search: getCell returns null for a missing column,
 * while obtainCell inserts a new token so the column always has a cell.
 */
package com.aspose.gridweb;

import java.util.ArrayList;
import java.util.Iterator;

// Accessor of one row of a sheet.
class SheetRow implements Iterable {
    final SheetModel sheet;
    final RowCollection rows;
    /**
     * Every accessor here reads or writes this record directly, and the SheetCell views built here
     * index into it by position.
     */
    final RowRecord cells;

    SheetRow(SheetModel sheet, RowCollection rows, RowRecord cells, boolean unused) {
        this.sheet = sheet;
        this.rows = rows;
        this.cells = cells;
    }

    static int getRowStyleIndex(RowRecord record) {
        return record.styleIndex;
    }

    int getIndex() {
        return cells.row;
    }

    int getCellCount() {
        return cells.count;
    }

    boolean isHidden() {
        return cells.hidden;
    }

    /**
     * A row with no cells counts as blank; any cell whose type is not 0 makes it non-blank.
     */
    boolean isBlank() {
        for (int i = 0; i < cells.count; i++) {
            if (cells.cells[i].type != 0) {
                return false;
            }
        }
        return true;
    }

    boolean isFormatted() {
        // A negative style index means the row has no style of its own, and getStyle then gets the
        // table's default format at index 15.
        return cells.styleIndex >= 0;
    }

    void setFlags(byte flags) {
        cells.flags = flags;
    }

    // Row attributes only; the cells are not copied.
    void copyFrom(SheetRow other) {
        setAttributes(other.getAttributes());
    }

    int[] getAttributes() {
        // The order is style index, height, flags, hidden (1 or 0); setAttributes reads the same
        // order, so copyFrom moves all four as one array.
        return new int[]{cells.styleIndex, cells.height, cells.flags, cells.hidden ? 1 : 0};
    }

    void setAttributes(int[] attributes) {
        cells.styleIndex = attributes[0];
        cells.height = attributes[1];
        // Only the low 8 bits of attributes[2] survive the narrowing to byte.
        cells.flags = (byte) attributes[2];
        cells.hidden = attributes[3] != 0;
    }

    CellFormat getStyle() {
        return sheet.getDocument().getStyleTable().get(cells.styleIndex);
    }

    SheetCell getCellByIndex(int position) {
        // The position is an index into the record's cell array, not a column number.
        return new SheetCell(this, position);
    }

    // The cell, or null when the row has none in that column.
    SheetCell getCell(int column) {
        // A negative result means the row has no cell in that column.
        int position = cells.indexOfColumn(column);
        return position < 0 ? null : new SheetCell(this, position);
    }

    SheetCell obtainCell(int column) {
        return createCell(rows, column, -1, false, true);
    }

    SheetCell createCell(RowCollection rows, int column, int hint, boolean a, boolean b) {
        // The hint goes to the record's search; a negative result means the column is missing and
        // encodes where it belongs.
        int position = cells.indexOf(column, hint);
        if (position < 0) {
            // Decode the insertion point, so the cells stay ordered by column: for example, -3
            // becomes position 2.
            position = -position - 1;
            ArgumentToken token = new ArgumentToken(column);
            cells.insert(position, token);
        }
        return new SheetCell(this, position);
    }

    void removeCells(int position, int n) {
        cells.removeCells(position, n);
    }

    public Iterator iterator() {
        // The list is filled now, so cells added or removed later do not change how many cells the
        // iterator returns.
        ArrayList list = new ArrayList();
        for (int i = 0; i < cells.count; i++) {
            list.add(new SheetCell(this, i));
        }
        return list.iterator();
    }
}
