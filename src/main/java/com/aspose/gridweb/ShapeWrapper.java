package com.aspose.gridweb;

// The shape handed to a ShapeExportHandler.
class ShapeWrapper {
    private final DrawingShape shape;

    ShapeWrapper(DrawingShape shape) {
        this.shape = shape;
    }

    DrawingShape getShape() {
        return shape;
    }
}
