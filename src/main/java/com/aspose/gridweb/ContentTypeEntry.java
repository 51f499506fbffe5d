package com.aspose.gridweb;

// A Default (by extension) or Override (by part name) entry of [Content_Types].xml.
class ContentTypeEntry {
    boolean isDefault;
    String partName;
    String contentType;
    String extension;

    ContentTypeEntry(boolean isDefault, String partName, String contentType, String extension) {
        this.isDefault = isDefault;
        this.partName = partName;
        this.contentType = contentType;
        this.extension = extension;
    }
}
