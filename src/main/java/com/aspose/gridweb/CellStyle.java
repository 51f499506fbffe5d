/*
 * Stores an inclusive rectangle of 0-based rows and columns in public fields and answers
 * containment, size and equality questions about it.
 */
package com.aspose.gridweb;

// A rectangular cell area, bounds inclusive.
public class CellStyle {
    /**
     * All bounds are -1, so isEmpty holds; DEFAULT is this same instance.
     */
    static final CellStyle EMPTY = create(-1, -1, -1, -1);
    static final CellStyle DEFAULT = EMPTY;

    public int startRow;
    public int startColumn;
    public int endRow;
    public int endColumn;

    public CellStyle() {
    }

    public static CellStyle create(int startRow, int startColumn, int endRow, int endColumn) {
        CellStyle area = new CellStyle();
        area.startRow = startRow;
        area.startColumn = startColumn;
        area.endRow = endRow;
        area.endColumn = endColumn;
        return area;
    }

    static CellStyle copyOf(CellStyle area) {
        return create(area.startRow, area.startColumn, area.endRow, area.endColumn);
    }

    boolean containsRow(int row) {
        return row >= startRow && row <= endRow;
    }

    boolean containsColumn(int column) {
        return column >= startColumn && column <= endColumn;
    }

    boolean contains(int row, int column) {
        return containsRow(row) && containsColumn(column);
    }

    /**
     * Bounds are inclusive, so rows 0 to 2 count 3; getCellCount for (0, 0, 9, 0) is 10 × 1 = 10.
     */
    int getRowCount() {
        return endRow - startRow + 1;
    }

    int getColumnCount() {
        return endColumn - startColumn + 1;
    }

    int getCellCount() {
        return getRowCount() * getColumnCount();
    }

    /**
     * True for negative starts or reversed bounds, which covers EMPTY.
     */
    boolean isEmpty() {
        return startRow < 0 || startColumn < 0 || endRow < startRow || endColumn < startColumn;
    }

    /**
     * True only for an area starting at A1 that reaches at least row 1048575 and column 16383.
     */
    boolean isUnbounded() {
        return startRow == 0 && startColumn == 0 && endRow >= 1048575 && endColumn >= 16383;
    }

    /**
     * equals is not overridden, so value comparison of two areas goes through this method.
     */
    boolean sameAs(CellStyle other) {
        return startRow == other.startRow && startColumn == other.startColumn && endRow == other.endRow
                && endColumn == other.endColumn;
    }
}
