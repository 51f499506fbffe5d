package com.aspose.gridweb;

import com.aspose.gridweb.internal.core.Diagnostics;

// Set-up shared by the formula parser: the workbook, the sheet and cell of the formula, the separators
// and the formula context (kind: 0 cell, 2 defined name, 10-12 name-only contexts).
abstract class FormulaBase {
    final WorksheetCollection workbook;
    final Workbook host;
    CellRangeRef range;
    int kind;
    final boolean isArray;
    // Target file format; 255 = the workbook's own.
    final int fileFormat;
    final boolean r1c1;
    int cellRow;
    int cellCol;
    boolean structuredRefs;
    char decimalSep;
    char listSep;
    char arrayColSep;
    char arrayRowSep;
    boolean matchErrors;
    // 1 = links may be written as "[n]"; 3 = never create links.
    int linkMode;
    boolean bracketCalls;
    // The last error reported, or null.
    String lastError;

    FormulaBase(Workbook workbook, int kind, boolean isArray, int fileFormat, boolean r1c1) {
        this.workbook = workbook.getWorksheets();
        this.host = workbook;
        this.isArray = isArray;
        this.fileFormat = fileFormat;
        this.r1c1 = r1c1;
        reset(kind);
    }

    void setRange(CellRangeRef range) {
        this.range = range;
    }

    void reportError(String message) {
        lastError = message;
        Diagnostics.report(message);
    }

    void reportBuiltError(StringBuilder message) {
        reportError(message.toString());
    }

    public void clearCaches() {
        lastError = null;
    }

    abstract int getLevel();

    // Each mode is a formula context: it sets the kind and the default separators.
    private void reset(int kind) {
        this.kind = kind;
        structuredRefs = false;
        matchErrors = false;
        bracketCalls = false;
        linkMode = 0;
        decimalSep = FormulaSeparators.DECIMAL;
        listSep = FormulaSeparators.LIST;
        arrayColSep = FormulaSeparators.ARRAY_COLUMN;
        arrayRowSep = FormulaSeparators.ARRAY_ROW;
    }

    public void resetToDefaultMode() {
        reset(0);
    }

    public void resetToWideMode() {
        reset(0);
    }

    public void resetToNarrowMode() {
        reset(1);
    }

    public void resetToNarrowModeA() {
        reset(2);
    }

    public void resetToNarrowModeB() {
        reset(3);
    }

    public void resetToNarrowModeC() {
        reset(4);
    }

    public void resetToNarrowModeD() {
        reset(5);
    }

    public void resetToBlockMode() {
        reset(6);
    }

    public void resetToNarrowModeE() {
        reset(7);
    }

    public void resetToNarrowModeF() {
        reset(8);
    }

    public void resetToNarrowModeG() {
        reset(9);
    }

    public void resetToNarrowModeH() {
        reset(10);
    }

    public void resetToNarrowModeI() {
        reset(11);
    }
}
