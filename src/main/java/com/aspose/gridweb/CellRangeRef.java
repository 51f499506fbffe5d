package com.aspose.gridweb;

// A worksheet of a workbook.
public class CellRangeRef {
    final Workbook workbook;
    String name;
    final SheetModel cells;
    final TableList tables = new TableList();

    TableList getTables() {
        return tables;
    }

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

    // Imports a delimited text file into this sheet, its first field at the 0-based row and column.
    public void importText(String fileName, int row, int column, TextLoadConfig options) throws Exception {
        TextImportWriter.importText(new com.aspose.gridweb.compat.lang.io.TextStreamReader(
                java.nio.file.Files.readAllBytes(java.nio.file.Paths.get(fileName)), options.encoding),
                cells, row, column, options.withRename(false));
    }

    WorkbookContext getWorkbookData() {
        return workbook.context;
    }

    // Sheet objects read by the HTML export.
    private ShapeList shapes;
    private final AnchorList anchors = new AnchorList();
    private final SheetSelection selection = new SheetSelection();
    RangeObjectList rangeObjects;

    // The model holds worksheets only (sheet type 1).
    int getSheetType() {
        return 1;
    }

    SheetSelection getSelection() {
        return selection;
    }

    boolean hasRangeObjects() {
        return rangeObjects != null;
    }

    RangeObjectList getRangeObjects() {
        if (rangeObjects == null) {
            rangeObjects = new RangeObjectList();
        }
        return rangeObjects;
    }

    ShapeList getShapes() {
        if (shapes == null) {
            shapes = new ShapeList(this);
        }
        return shapes;
    }

    AnchorList getAnchors() {
        return anchors;
    }

    // Cell comments and area-bound items, kept in step when a sort moves cells.
    final CommentList comments = new CommentList();
    final AreaItemCollection areaItems = new AreaItemCollection();

    CommentList getComments() {
        return comments;
    }

    AreaItemCollection getAreaItems() {
        return areaItems;
    }

    // Conditional formatting blocks, the id the next rule takes, and the sheet's option bits.
    private ConditionalFormattingList formattingList;
    private int nextConditionId = 1;
    final SheetOptions options = new SheetOptions();

    public ConditionalFormattingList getFormattingList() {
        if (formattingList == null) {
            formattingList = new ConditionalFormattingList(this);
        }
        return formattingList;
    }

    int getNextConditionId() {
        return nextConditionId;
    }

    void setNextConditionId(int id) {
        nextConditionId = id;
    }
}
