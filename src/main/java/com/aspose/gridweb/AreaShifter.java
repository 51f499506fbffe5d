package com.aspose.gridweb;

// Moves the part of an area that lies at or after start by delta rows or columns.
class AreaShifter {
    static CellStyle shiftRows(CellStyle area, int start, int delta, boolean[] changedOut) {
        CellStyle r = CellStyle.copyOf(area);
        if (r.startRow >= start) r.startRow += delta;
        if (r.endRow >= start) r.endRow += delta;
        changedOut[0] = r.startRow != area.startRow || r.endRow != area.endRow;
        return r;
    }

    static CellStyle shiftColumns(CellStyle area, int start, int delta, boolean[] changedOut) {
        CellStyle r = CellStyle.copyOf(area);
        if (r.startColumn >= start) r.startColumn += delta;
        if (r.endColumn >= start) r.endColumn += delta;
        changedOut[0] = r.startColumn != area.startColumn || r.endColumn != area.endColumn;
        return r;
    }
}
