package com.aspose.gridweb;

// An embedded object (shape type 24) shown through its stored picture.
class EmbeddedObjectShape extends DrawingShape {
    private int imageIndex;

    EmbeddedObjectShape() {
        super(24);
    }

    int getImageIndex() {
        return imageIndex;
    }
}
