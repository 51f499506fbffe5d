package com.aspose.gridweb;

// A cell or area reference read from the tokens, written as A1 text with $ for absolute parts;
// 3-D references start with the sheet prefix of their extern-sheet entry.
class FormulaOperandWriter {
    // Extern-sheet index of a 3-D reference, -1 for none.
    final int sheet;
    final boolean area;
    final int maxRow;
    final int maxColumn;
    final int[] rows = new int[2];
    final int[] columns = new int[2];
    // Bit 0 row relative, bit 1 column relative; per corner.
    final int[] flags = new int[2];

    FormulaOperandWriter(int sheet, boolean area, int maxRow, int maxColumn) {
        this.sheet = sheet;
        this.area = area;
        this.maxRow = maxRow;
        this.maxColumn = maxColumn;
    }

    // Relative fields of RefN and AreaN tokens are offsets from the formula cell, wrapping
    // around the sheet.
    void set(int corner, int row, int column, int flag, int baseRow, int baseColumn, boolean offsets) {
        rows[corner] = (offsets && (flag & 1) != 0 ? baseRow + row : row) & maxRow;
        columns[corner] = (offsets && (flag & 2) != 0 ? baseColumn + column : column) & maxColumn;
        flags[corner] = flag;
    }

    // Whole columns (A:B) and whole rows (1:2, up to the last column of the settings' version) are
    // written without the other half.
    void writeTo(StringBuilder out, FormulaStringBuilder builder) {
        if (sheet >= 0) {
            out.append(builder.sheetNameOf(sheet));
        }
        if (!area) {
            appendColumn(out, 0);
            appendRow(out, 0);
        } else if (rows[0] == 0 && rows[1] == maxRow) {
            appendColumn(out, 0);
            out.append(':');
            appendColumn(out, 1);
        } else if (columns[0] == 0 && columns[1] == (builder.environment.getSettings().getVersion() == 0 ? 255 : maxColumn)) {
            appendRow(out, 0);
            out.append(':');
            appendRow(out, 1);
        } else {
            appendColumn(out, 0);
            appendRow(out, 0);
            out.append(':');
            appendColumn(out, 1);
            appendRow(out, 1);
        }
    }

    private void appendRow(StringBuilder out, int corner) {
        if ((flags[corner] & 1) == 0) {
            out.append('$');
        }
        out.append(rows[corner] + 1);
    }

    private void appendColumn(StringBuilder out, int corner) {
        if ((flags[corner] & 2) == 0) {
            out.append('$');
        }
        int at = out.length();
        for (int c = columns[corner] + 1; c > 0; c = (c - 1) / 26) {
            out.insert(at, (char) ('A' + (c - 1) % 26));
        }
    }
}
