package com.aspose.gridweb;

// A function name of a link (add-in or external workbook), as a function table id.
class FunctionEntry {
    private final int id;

    FunctionEntry(int id) {
        this.id = id;
    }

    int id() {
        return id;
    }
}
