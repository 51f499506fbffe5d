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

    Object getValue() {
        return value;
    }
}
