package com.aspose.gridweb;

// How a shape is rendered to a picture.
class ImageRenderOptions {
    private ImageFormat imageFormat = ImageFormat.getDefault();
    private ImageFormat saveFormat = ImageFormat.getDefault();
    private int imageType;
    private int saveFormatType;
    // Re-render stored pictures whose type differs from imageType.
    boolean forceImageType;

    ImageFormat getImageFormat() {
        return imageFormat;
    }

    void setImageFormat(ImageFormat imageFormat) {
        this.imageFormat = imageFormat;
    }

    void setSaveFormat(ImageFormat saveFormat) {
        this.saveFormat = saveFormat;
    }

    int getImageType() {
        return imageType;
    }

    void setImageType(int imageType) {
        this.imageType = imageType;
    }

    void setSaveFormatType(int saveFormatType) {
        this.saveFormatType = saveFormatType;
    }
}
