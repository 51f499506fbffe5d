package com.aspose.gridweb;

class PageRenderOptions {
    private int pageMode;
    private ImageFormat imageFormat;

    int getPageMode() {
        return pageMode;
    }

    void setPageMode(int value) {
        pageMode = value;
    }

    ImageFormat getImageFormat() {
        return imageFormat;
    }

    void setImageFormat(ImageFormat value) {
        imageFormat = value;
    }
}
