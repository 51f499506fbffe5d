package com.aspose.gridweb;

// A comment attached to a cell; its shape is anchored near the cell.
class CellComment {
    private int row;
    private int column;
    private final CommentShape shape;

    CellComment(int row, int column, CommentShape shape) {
        this.row = row;
        this.column = column;
        this.shape = shape;
    }

    int getRow() {
        return row;
    }

    void setRow(int row) {
        this.row = row;
    }

    int getColumn() {
        return column;
    }

    void setColumn(int column) {
        this.column = column;
    }

    CommentShape getShape() {
        return shape;
    }
}
