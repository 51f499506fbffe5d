package com.aspose.gridweb;

class CellNames {
    // A1-style name of a 0-based row and column.
    static String getName(int row, int column) {
        StringBuilder sb = new StringBuilder();
        for (int c = column + 1; c > 0; c = (c - 1) / 26) {
            sb.insert(0, (char) ('A' + (c - 1) % 26));
        }
        return sb.append(row + 1).toString();
    }
}
