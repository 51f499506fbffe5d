package com.aspose.gridweb;

// The style index of a column from the column records, or -1.
class ColumnStyleResolver extends StyleResolver {
    private final SheetModel sheet;

    ColumnStyleResolver(SheetModel sheet, int first, int last) {
        this.sheet = sheet;
    }

    int resolve(int column) {
        ColumnInfo info = sheet.findColumn(column);
        return info != null && info.hasStyle() ? info.getStyleIndex() : -1;
    }
}
