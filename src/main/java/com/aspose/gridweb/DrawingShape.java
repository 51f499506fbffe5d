/*
 * Holds a sheet shape's anchor, meaning the cells of its upper-left and lower-right corners,
 * together with its pixel size, hidden flag and placement. Subclasses fix the shape type through
 * the constructor. Moving the upper-left corner drags the lower-right corner by the same distance,
 * so the shape keeps its span, while setLowerRight resizes it. toImage hands the whole shape to
 * ShapeImageRenderer.
 */
package com.aspose.gridweb;

import java.awt.Dimension;
import java.io.OutputStream;

// A shape placed on a sheet: its anchor cells and its size in pixels.
abstract class DrawingShape {
    private final int shapeType;
    private int upperLeftRow;
    private int upperLeftColumn;
    private int lowerRightRow;
    private int lowerRightColumn;
    private int widthPixels;
    private int heightPixels;
    private boolean hidden;
    // 1 = moves with its cells without being resized.
    private int placement;

    DrawingShape(int shapeType) {
        this.shapeType = shapeType;
    }

    int getShapeType() {
        return shapeType;
    }

    int getUpperLeftRow() {
        return upperLeftRow;
    }

    /**
     * The lower-right row shifts by the same distance: with upper 2 and lower 5,
     * setUpperLeftRow(4) gives lower 7. Call this before setLowerRight, or the lower corner moves
     * a second time.
     */
    void setUpperLeftRow(int row) {
        lowerRightRow += row - upperLeftRow;
        upperLeftRow = row;
    }

    int getUpperLeftColumn() {
        return upperLeftColumn;
    }

    void setUpperLeftColumn(int column) {
        lowerRightColumn += column - upperLeftColumn;
        upperLeftColumn = column;
    }

    int getLowerRightRow() {
        return lowerRightRow;
    }

    int getLowerRightColumn() {
        return lowerRightColumn;
    }

    void setLowerRight(int row, int column) {
        lowerRightRow = row;
        lowerRightColumn = column;
    }

    int getPlacement() {
        return placement;
    }

    void setPlacement(int placement) {
        this.placement = placement;
    }

    boolean isHidden() {
        return hidden;
    }

    int getWidthPixels() {
        return widthPixels;
    }

    int getHeightPixels() {
        return heightPixels;
    }

    void setSizePixels(int width, int height) {
        widthPixels = width;
        heightPixels = height;
    }

    Dimension getSize() {
        return new Dimension(widthPixels, heightPixels);
    }

    void toImage(OutputStream stream, ImageRenderOptions options) throws Exception {
        ShapeImageRenderer.render(this, stream, options);
    }
}
