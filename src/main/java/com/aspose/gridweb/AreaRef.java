package com.aspose.gridweb;

// One extern-sheet (XTI) entry: a link and a sheet span in it. Sheet 65534 = the book itself, 65535 = #REF.
class AreaRef {
    short linkIndex;
    short firstSheet;
    short lastSheet;

    AreaRef(int linkIndex, int firstSheet, int lastSheet) {
        this.linkIndex = (short) linkIndex;
        this.firstSheet = (short) firstSheet;
        this.lastSheet = (short) lastSheet;
    }
}
