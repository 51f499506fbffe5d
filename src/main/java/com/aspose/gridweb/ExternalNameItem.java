package com.aspose.gridweb;

// A name defined in a linked workbook or add-in.
class ExternalNameItem {
    final NameText text;
    boolean localizable;

    ExternalNameItem(String name) {
        this.text = new NameText(name);
    }

    boolean isLocalizable() {
        return localizable;
    }
}
