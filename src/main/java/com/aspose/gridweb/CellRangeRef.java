package com.aspose.gridweb;

// A worksheet of a workbook.
public class CellRangeRef {
    final Workbook workbook;
    String name;
    final SheetModel cells;

    CellRangeRef(Workbook workbook, String name) {
        this.workbook = workbook;
        this.name = name;
        this.cells = new SheetModel(this);
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getIndex() {
        return workbook.worksheets.sheets.indexOf(this);
    }

    public Workbook getWorkbook() {
        return workbook;
    }

    public SheetModel getCells() {
        return cells;
    }

    SheetModel getSheet() {
        return cells;
    }

    WorkbookContext getWorkbookData() {
        return workbook.context;
    }
}
