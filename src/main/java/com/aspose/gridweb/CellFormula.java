package com.aspose.gridweb;

// The formula of a cell: its compiled tokens and its last result.
class CellFormula {
    int row;
    int column;
    byte[] data;
    Object result;
    boolean inBrace;

    void setInBrace(boolean inBrace) {
        this.inBrace = inBrace;
    }
}
