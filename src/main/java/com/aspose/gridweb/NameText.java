package com.aspose.gridweb;

// The text of a defined name, external name or table column.
class NameText {
    String value;

    NameText(String value) {
        this.value = value;
    }

    String getName() {
        return value;
    }
}
