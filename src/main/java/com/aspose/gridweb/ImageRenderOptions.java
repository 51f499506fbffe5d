package com.aspose.gridweb;

// How a shape or a sheet's pages are rendered to pictures.
class ImageRenderOptions {
    private ImageFormat imageFormat = ImageFormat.getDefault();
    private ImageFormat saveFormat = ImageFormat.getDefault();
    private int imageType;
    private int saveFormatType;
    int pageMode;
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

    void setPageMode(int pageMode) {
        this.pageMode = pageMode;
    }

    void setSaveFormatType(int saveFormatType) {
        this.saveFormatType = saveFormatType;
    }
}
