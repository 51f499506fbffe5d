/*
 * Keeps one row's cells in an array sorted by column, with spare slots that double when full. put
 * finds a column with the inherited indexOf, then either updates that cell in place or inserts a
 * new one at the decoded position. Every method that changes the cells bumps the owner's version
 * counter, so code comparing versions can tell that the store changed.
 */
package com.aspose.gridweb;

// The cells of one row, sorted by column, with the row's attributes.
class RowRecord extends SortedKeys {
    final CellRows owner;
    int row;
    ArgumentToken[] cells;
    int count;
    int styleIndex = -1;
    int height = -1;
    byte flags;
    boolean hidden;

    RowRecord(CellRows owner, int row, int capacity) {
        this.owner = owner;
        this.row = row;
        // The capacity is at least 1, so the doubling in insert never turns a zero-length array
        // into another zero-length array.
        cells = new ArgumentToken[Math.max(capacity, 1)];
    }

    int getRow() {
        return row;
    }

    int getCount() {
        return count;
    }

    ArgumentToken get(int position) {
        return cells[position];
    }

    int keyAt(int position) {
        return cells[position].column;
    }

    int indexOfColumn(int column) {
        return indexOf(column, -1);
    }

    int getCellType(int position) {
        return cells[position].type;
    }

    int getStyleIndex(int position) {
        return cells[position].styleIndex;
    }

    void insert(int position, ArgumentToken token) {
        if (count == cells.length) {
            ArgumentToken[] grown = new ArgumentToken[count * 2];
            System.arraycopy(cells, 0, grown, 0, count);
            cells = grown;
        }
        // Shifts the cells from position to count-1 one slot right to open a gap and keep column
        // order; position may equal count to append.
        System.arraycopy(cells, position, cells, position + 1, count - position);
        cells[position] = new ArgumentToken(token);
        count++;
        owner.version++;
    }

    // Replaces the value; the cell keeps its style unless the token carries one.
    void set(int position, ArgumentToken token) {
        ArgumentToken cell = cells[position];
        cell.type = token.type;
        cell.value = token.value;
        if (token.styleIndex >= 0) {
            cell.styleIndex = token.styleIndex;
        }
        owner.version++;
    }

    // Flags: 1 column, 2 value, 4 style.
    void setWithFlags(int position, ArgumentToken token, int flags) {
        copy(token, cells[position], flags);
        owner.version++;
    }

    void put(int column, ArgumentToken token) {
        if (column < 0) {
            column = token.column;
        }
        // A negative result encodes the insertion point as -(point)-1, which the else branch
        // decodes; for example, -3 means insert at 2.
        int position = indexOf(column, -1);
        if (position >= 0) {
            // Flags 6 copy the value and the style, so the existing cell keeps its column.
            setWithFlags(position, token, 6);
        } else {
            insert(-position - 1, token);
            // The column is set after insert because a column argument of 0 or more may differ
            // from the token's own column.
            cells[-position - 1].column = column;
        }
    }

    ArgumentToken readCell(int position, ArgumentToken target, int flags) {
        copy(cells[position], target, flags);
        return target;
    }

    void removeCells(int position, int n) {
        System.arraycopy(cells, position + n, cells, position, count - position - n);
        // Nulls the vacated tail slots so the array holds no references to removed cells.
        for (int i = count - n; i < count; i++) {
            cells[i] = null;
        }
        count -= n;
        owner.version++;
    }

    void compact(int a, int b) {
        // Trims only when at least two slots are spare, and keeps the length at 1 or more.
        if (cells.length > count + 1) {
            ArgumentToken[] trimmed = new ArgumentToken[Math.max(count, 1)];
            System.arraycopy(cells, 0, trimmed, 0, count);
            cells = trimmed;
        }
    }

    /**
     * Bit 1 copies the column, bit 2 copies the type and value together, and bit 4 copies the
     * style index; for example, 6 copies the value and style but not the column.
     */
    static void copy(ArgumentToken from, ArgumentToken to, int flags) {
        if ((flags & 1) != 0) {
            to.column = from.column;
        }
        if ((flags & 2) != 0) {
            to.type = from.type;
            to.value = from.value;
        }
        if ((flags & 4) != 0) {
            to.styleIndex = from.styleIndex;
        }
    }
}
