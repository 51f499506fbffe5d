package com.aspose.gridweb;

// A note bound to a cell; the export numbers the notes in list order.
class CellLink {
    private final int row;
    private final int column;
    private final String text;

    CellLink(int row, int column, String text) {
        this.row = row;
        this.column = column;
        this.text = text;
    }

    int getRow() {
        return row;
    }

    int getColumn() {
        return column;
    }

    String getText() {
        return text;
    }
}
