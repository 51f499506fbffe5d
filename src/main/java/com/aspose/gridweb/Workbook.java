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

    // Loads a delimited text file into the first sheet, which is named after the file.
    public Workbook(String fileName, TextLoadConfig options) throws Exception {
        this();
        this.fileName = fileName;
        TextImportWriter.importText(new com.aspose.gridweb.compat.lang.io.TextStreamReader(
                java.nio.file.Files.readAllBytes(java.nio.file.Paths.get(fileName)), options.encoding),
                worksheets.sheet(0).cells, 0, 0, options.withRename(true));
    }

    public WorksheetCollection getWorksheets() {
        return worksheets;
    }

    // References are written in A1 style; the model has no R1C1 setting.
    boolean usesA1Style() {
        return true;
    }

    // The model keeps no file of an older format: formulas are always in the current token form, and
    // the workbook was not loaded from a file format that needs formulas converted.
    boolean isOldFormat() {
        return false;
    }

    int getFileFormat() {
        return 0;
    }

    int getSourceFormat() {
        return 0;
    }

    WorkbookSettings getSettings() {
        return settings;
    }

    WorkbookContext getContext() {
        return context;
    }

    // Reader of compiled formula tokens, as rule formulas are shifted with.
    TokenReader getTokenReader() {
        return new TokenReaderBiff8();
    }

    public String getFileName() {
        return fileName;
    }

    int getActiveSheetIndex() {
        return activeSheetIndex;
    }

    CellFormat getDefaultFormat() {
        return context.getStyleTable().get(context.getDefaultStyleIndex());
    }

    public CellSelection getDataSorter() {
        return new CellSelection(this);
    }

    // Saves as one HTML file, a table per sheet; pictures go as image files into the folder
    // "<file name>_files" beside it.
    public void save(String path, HtmlExportOptions options) throws Exception {
        new HtmlWorkbookWriter(this, options).save(path);
    }

    // Saves as DOCX: one table per page, or one EMF picture per page when the settings ask for images.
    public void save(String path, DocxExportSettings settings) throws Exception {
        DocxExporter exporter = new DocxExporter(this, settings);
        java.io.OutputStream out = new java.io.FileOutputStream(path);
        try {
            exporter.save(out);
        } finally {
            out.close();
            exporter.release();
        }
    }
}
