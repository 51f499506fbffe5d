package com.aspose.gridweb;

import java.util.ArrayList;

// The shapes of a worksheet.
class ShapeList {
    private final CellRangeRef sheet;
    private final ArrayList shapes = new ArrayList();

    ShapeList(CellRangeRef sheet) {
        this.sheet = sheet;
    }

    int getCount() {
        return shapes.size();
    }

    DrawingShape get(int index) {
        return (DrawingShape) shapes.get(index);
    }

    // A picture of the given pixel size whose upper-left corner is the top-left of the cell; its
    // lower-right cell is the one the size reaches.
    PictureShape addPicture(int row, int column, int width, int height) {
        PictureShape picture = new PictureShape();
        picture.setUpperLeftRow(row);
        picture.setUpperLeftColumn(column);
        picture.setSizePixels(width, height);
        SheetModel cells = sheet.getCells();
        int r = row;
        for (int h = cells.getRowHeightPixel(r); h < height; h += cells.getRowHeightPixel(++r)) {
        }
        int c = column;
        for (int w = cells.getColumnWidthPixel(c); w < width; w += cells.getColumnWidthPixel(++c)) {
        }
        picture.setLowerRight(r, c);
        shapes.add(picture);
        return picture;
    }
}
