package com.aspose.gridweb;

// Separators of formula text in the invariant form: the set-up the parser's base (FormulaBase) and
// the text builder's base (FormulaVisitorBase) share.
class FormulaSeparators {
    static final char DECIMAL = '.';
    static final char LIST = ',';
    static final char ARRAY_COLUMN = ',';
    static final char ARRAY_ROW = ';';
}
