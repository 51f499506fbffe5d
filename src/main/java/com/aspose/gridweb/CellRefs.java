/*
 * Builds CellStyle areas: ofArea passes four bounds through unchanged, and ofCell makes a one-cell
 * area.
 */
package com.aspose.gridweb;

// Area operands for RangeOperand.
class CellRefs {
    static CellStyle ofArea(int firstRow, int firstColumn, int lastRow, int lastColumn) {
        return CellStyle.create(firstRow, firstColumn, lastRow, lastColumn);
    }

    static CellStyle ofCell(int row, int column) {
        return CellStyle.create(row, column, row, column);
    }
}
