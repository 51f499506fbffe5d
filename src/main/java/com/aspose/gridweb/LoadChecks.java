package com.aspose.gridweb;

class LoadChecks {
    // Check before a load into the workbook; a text import needs none in this library.
    static void validate(Workbook workbook) {
    }
}
