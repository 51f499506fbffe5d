package com.aspose.gridweb;

public class DocxExportSettings extends ExportSettings {
    // true: one EMF picture per page; false (default): one table per page
    boolean exportAsImages;

    public void setExportAsImages(boolean value) {
        exportAsImages = value;
    }
}
