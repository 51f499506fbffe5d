package com.aspose.gridweb;

import java.util.ArrayList;
import java.util.Iterator;

public class WorksheetCollection implements Iterable {
    final Workbook workbook;
    final ArrayList sheets = new ArrayList();

    WorksheetCollection(Workbook workbook) {
        this.workbook = workbook;
    }

    public int sheetCount() {
        return sheets.size();
    }

    public CellRangeRef sheet(int index) {
        return (CellRangeRef) sheets.get(index);
    }

    public CellRangeRef add(String name) {
        CellRangeRef sheet = new CellRangeRef(workbook, name);
        sheets.add(sheet);
        return sheet;
    }

    public Iterator iterator() {
        return sheets.iterator();
    }
}
