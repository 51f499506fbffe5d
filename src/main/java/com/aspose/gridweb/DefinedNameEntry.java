package com.aspose.gridweb;

// A defined name of the workbook. sheetIndex: 0 = global, else the 1-based sheet it belongs to.
class DefinedNameEntry {
    final NameText text;
    final int sheetIndex;
    int kind = 1;

    DefinedNameEntry(String name, int sheetIndex) {
        this.text = new NameText(name);
        this.sheetIndex = sheetIndex;
    }

    int getSheetIndex() {
        return sheetIndex;
    }

    // 0 = a built-in name whose text is localized.
    int getKind() {
        return kind;
    }
}
