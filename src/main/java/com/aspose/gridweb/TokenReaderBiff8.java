package com.aspose.gridweb;

// Tokens of the current format: a reference cell is a 2-byte row and a 2-byte column whose
// bits 14 and 15 tell a relative column and a relative row; 16384 columns.
class TokenReaderBiff8 extends TokenReader {
    int rowSize() {
        return 2;
    }

    int colSize() {
        return 2;
    }

    int flags(int row, int column) {
        return ((column >> 15) & 1) | ((column >> 13) & 2);
    }

    int maxRow() {
        return 65535;
    }

    int maxColumn() {
        return 16383;
    }
}
