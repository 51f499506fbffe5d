package com.aspose.gridweb;

// User hook that exports a shape itself; a String result is the picture path written to the page,
// anything else gives the shape no picture.
interface ShapeExportHandler {
    Object export(ShapeWrapper shape);
}
