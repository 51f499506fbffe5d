package com.aspose.gridweb;

import com.aspose.gridweb.internal.helpers.MemoryStream;

// A picture on a rendered page, anchored in the cell at rowIndex/columnIndex of the page's table.
class PageImage {
    MemoryStream stream; // PNG
    int width;  // pixels
    int height;
    int rowIndex;
    int columnIndex;
    int left;   // pixels from the cell
    int top;
    int imageId; // id given when the picture is added to the package
}
