package com.aspose.gridweb;

// A shape exported as a picture, with the path the page refers to it by.
class PictureItem {
    final DrawingShape shape;
    final int shapeIndex;
    final String path;

    PictureItem(DrawingShape shape, int shapeIndex, String path) {
        this.shape = shape;
        this.shapeIndex = shapeIndex;
        this.path = path;
    }

    int getFirstRow() {
        return shape.getUpperLeftRow();
    }

    int getFirstColumn() {
        return shape.getUpperLeftColumn();
    }

    int getLastRow() {
        return shape.getLowerRightRow();
    }

    int getLastColumn() {
        return shape.getLowerRightColumn();
    }
}
