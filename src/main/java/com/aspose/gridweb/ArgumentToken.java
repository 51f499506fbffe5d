package com.aspose.gridweb;

// One cell record. Types: 0 empty, 1 number, 2 boolean, 3 error, 4 string (a StringToken),
// 5 formula (a CellFormula).
class ArgumentToken {
    int column;
    int type;
    Object value;
    int styleIndex = -1;

    ArgumentToken() {
    }

    ArgumentToken(int column) {
        this.column = column;
    }

    ArgumentToken(ArgumentToken other) {
        column = other.column;
        type = other.type;
        value = other.value;
        styleIndex = other.styleIndex;
    }

    void setColumn(int column) {
        this.column = column;
        type = 0;
        value = null;
        styleIndex = -1;
    }

    // Stores a value: booleans and numbers are done (true); a DateTime gets type 1 and waits for its
    // serial, text and other objects are left to the caller (false).
    boolean trySetValue(Object value, boolean unused) {
        this.value = value;
        if (value instanceof Boolean) {
            type = 2;
            return true;
        }
        if (value instanceof Number) {
            type = 1;
            this.value = Double.valueOf(((Number) value).doubleValue());
            return true;
        }
        type = value instanceof DateTime ? 1 : 0;
        return false;
    }

    Object getValue() {
        return value;
    }
}
