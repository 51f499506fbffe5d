package com.aspose.gridweb;

// A table (list object) of a sheet: its area, header row first, and its column names.
class Table {
    final int id;
    String name;
    int firstRow;
    int firstCol;
    int lastRow;
    int lastCol;
    boolean hasTotals;
    final TableColumns columns = new TableColumns();

    Table(int id, String name, int firstRow, int firstCol, int lastRow, int lastCol) {
        this.id = id;
        this.name = name;
        this.firstRow = firstRow;
        this.firstCol = firstCol;
        this.lastRow = lastRow;
        this.lastCol = lastCol;
    }

    String getName() {
        return name;
    }

    int firstRow() {
        return firstRow;
    }

    int firstCol() {
        return firstCol;
    }

    int lastRow() {
        return lastRow;
    }

    int lastCol() {
        return lastCol;
    }

    TableColumns getColumns() {
        return columns;
    }

    // Called before an HTML export. The table keeps no state derived from its cells (its column
    // names are given when it is made), so there is nothing to recompute.
    void refresh() {
    }
}
