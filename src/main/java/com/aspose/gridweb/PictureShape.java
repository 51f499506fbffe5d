package com.aspose.gridweb;

// A picture (shape type 8).
class PictureShape extends DrawingShape {
    // 1-based index of the stored workbook picture; 0 when the picture has none and is rendered.
    private int imageIndex;
    private int imageType;

    PictureShape() {
        super(8);
    }

    int getImageIndex() {
        return imageIndex;
    }

    int getImageType() {
        return imageType;
    }
}
