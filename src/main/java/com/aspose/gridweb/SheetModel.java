package com.aspose.gridweb;

// The cells of a worksheet: the row store, its row accessors and the column records.
public class SheetModel {
    final CellRangeRef worksheet;
    CellRows rows;
    RowCollection rowCollection;
    final ColumnCollection columns;
    int maxRow = -1;
    int maxColumn = -1;

    SheetModel(CellRangeRef worksheet) {
        this.worksheet = worksheet;
        rows = new CellRows(16);
        rowCollection = new RowCollection(this, rows);
        columns = new ColumnCollection(rows);
    }

    public SheetCell getCell(int row, int column) {
        return rowCollection.getRow(row, false, true, false).obtainCell(column);
    }

    WorkbookContext getDocument() {
        return worksheet.workbook.context;
    }

    CellRows getRowStore() {
        return rows;
    }

    RowCollection getRows() {
        return rowCollection;
    }

    ColumnCollection getColumns() {
        return columns;
    }

    int getVersion() {
        return rows.version;
    }

    // Criteria indexes by area and match mode, valid while the version stays rangeNodesVersion.
    java.util.HashMap rangeNodes;
    int rangeNodesVersion;

    // Counts the cells of the area meeting the criteria, given as text (">5", "ab*", "=TRUE", "#N/A",
    // "") or as a value.
    public long countIf(CellStyle area, Object criteria) {
        return RangeNode.countIf(this, area, criteria);
    }

    CellRows createStorage(int rowCapacity, int a, int columnCapacity, int b) {
        return new CellRows(rowCapacity);
    }

    void releaseRows(int firstRow, int lastRow, boolean all) {
        rowCollection.cache.clear();
    }

    void invalidate() {
        rows.version++;
    }

    void reserve(int rowCount, int columnCount) {
        rows.rows.ensureCapacity(rowCount);
    }

    // Recomputes the last row and column that hold cells.
    void updateBounds() {
        maxRow = -1;
        maxColumn = -1;
        for (int i = 0; i < rows.getCount(); i++) {
            RowRecord row = rows.get(i);
            if (row.count > 0) {
                maxRow = row.row;
                maxColumn = Math.max(maxColumn, row.cells[row.count - 1].column);
            }
        }
    }

    void setMaxColumn(short column) {
        maxColumn = column;
    }

    ColumnInfo findColumn(int column) {
        int position = columns.findIndex(column);
        return position < 0 ? null : columns.getByIndex(position);
    }

    int getStandardWidthPixels() {
        return 64;
    }

    int getColumnWidthPixel(int column) {
        ColumnInfo info = findColumn(column);
        return info == null ? getStandardWidthPixels() : info.getWidthPixels(false);
    }

    int getMaxRowIndex() {
        return 1048575;
    }

    // Merged areas, for the HTML export.
    MergedCellList mergedCells = new MergedCellList();

    // The area from A1 to the last row and column holding a value.
    SelectionRange getDisplayRange() {
        int lastRow = 0;
        int lastColumn = 0;
        for (int i = 0; i < rows.getCount(); i++) {
            RowRecord row = rows.get(i);
            for (int j = 0; j < row.count; j++) {
                if (row.cells[j].type != 0) {
                    lastRow = row.row;
                    lastColumn = Math.max(lastColumn, row.cells[j].column);
                }
            }
        }
        return new SelectionRange(CellStyle.create(0, 0, lastRow, lastColumn));
    }

    // The row record's height in pixels, else the default 20.
    int getRowHeightPixel(int row) {
        RowRecord record = rowCollection.records.get(row);
        return record == null || record.height < 0 ? 20 : record.height;
    }
}
