package com.aspose.gridweb;

// Tokens of the old format: a reference cell is a 2-byte row whose bits 14 and 15 tell a
// relative column and a relative row, and a 1-byte column; 16384 rows, 256 columns. 3-D
// references and names are read in the inline mode (setInlineNames(true)).
class TokenReaderBiff5 extends TokenReader {
    int rowSize() {
        return 2;
    }

    int colSize() {
        return 1;
    }

    int flags(int row, int column) {
        return ((row >> 15) & 1) | ((row >> 13) & 2);
    }

    int maxRow() {
        return 16383;
    }

    int maxColumn() {
        return 255;
    }
}
