package com.aspose.gridweb;

public class Workbook {
    WorksheetCollection worksheets;
    WorkbookSettings settings;
    WorkbookContext context;
    String fileName;
    int activeSheetIndex;

    public Workbook() {
        settings = new WorkbookSettings();
        context = new WorkbookContext(this);
        worksheets = new WorksheetCollection(this);
        worksheets.add("Sheet1");
    }

    public WorksheetCollection getWorksheets() {
        return worksheets;
    }

    WorkbookSettings getSettings() {
        return settings;
    }

    WorkbookContext getContext() {
        return context;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    int getActiveSheetIndex() {
        return activeSheetIndex;
    }

    CellFormat getDefaultFormat() {
        return context.getStyleTable().get(context.getDefaultStyleIndex());
    }
}
