package com.aspose.gridweb;

// How the page renderer draws a sheet's pages.
class PageRenderOptions {
    int pageMode;
    ImageFormat imageFormat;

    void setPageMode(int value) {
        pageMode = value;
    }

    void setImageFormat(ImageFormat value) {
        imageFormat = value;
    }
}
