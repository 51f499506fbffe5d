package com.aspose.gridweb;

// Accessor of one cell of a sheet.
public class SheetCell {
    final SheetRow row;
    final SheetModel sheet;
    final CellRangeRef owner;
    final ArgumentToken record;

    SheetCell(SheetRow row, int position) {
        this(row, position, row.cells.cells[position], false);
    }

    // position -1: a cell detached from the row store, over the given record.
    SheetCell(SheetRow row, int position, ArgumentToken record, boolean unused) {
        this.row = row;
        this.sheet = row.sheet;
        this.owner = row.sheet.worksheet;
        this.record = record;
    }

    static long key(int sheetIndex, int row, int column) {
        return ((long) sheetIndex << 40) | ((long) row << 16) | column;
    }

    int getRow() {
        return row.getIndex();
    }

    int getColumn() {
        return record.column;
    }

    String getName() {
        return CellNames.getName(getRow(), getColumn());
    }

    boolean hasStyle() {
        return record.styleIndex >= 0;
    }

    // The cell's own format, else the row's, else the column's, else the default.
    CellFormat getStyle() {
        int index = record.styleIndex >= 0 ? record.styleIndex
                : resolveStyleIndex(sheet, row.cells.styleIndex, record.column);
        return sheet.getDocument().getStyleTable().get(index);
    }

    void setStyle(CellFormat style) {
        record.styleIndex = sheet.getDocument().getStyleTable().register(style);
        sheet.rows.version++;
    }

    boolean hasFormula() {
        return record.type == 5;
    }

    CellFormula getFormula() {
        return (CellFormula) record.value;
    }

    boolean isArrayFormula() {
        return record.value instanceof ArrayFormula;
    }

    byte[] getFormulaData() {
        return ((CellFormula) record.value).data;
    }

    // Compiles the formula text for this cell's sheet and stores it as the cell's formula. Text that
    // does not parse stores nothing; the parser reports the error.
    public void setFormula(String formula) {
        FormulaParser parser = new FormulaParser(owner, 0, false);
        parser.cellRow = getRow();
        parser.cellCol = getColumn();
        byte[] data = parser.parseToBytes(formula);
        if (data != null) {
            setFormula(sheet, row.cells, row.cells.indexOfColumn(getColumn()), record, data);
        }
    }

    // The formula text ("=...") of a formula cell, null for other cells. It is the storage form of
    // formula text (output mode 2), which needs none of the hidden texts of the display form.
    public String getFormulaText() {
        if (record.type != 5) {
            return null;
        }
        FormulaStringBuilder builder = new FormulaStringBuilder(owner, 0);
        builder.outputMode = 2;
        builder.setCell(getRow(), getColumn());
        return builder.toFormulaString(getFormulaData());
    }

    void setValue(int type, Object value, boolean unused) {
        record.type = type;
        record.value = value;
        sheet.rows.version++;
    }

    // Copies value and style (flags 6) from another record; the cell keeps its column.
    void setRecord(ArgumentToken from, int flags, boolean unused) {
        RowRecord.copy(from, record, flags & 6);
        sheet.rows.version++;
    }

    void release() {
        record.type = 0;
        record.value = null;
    }

    // Base style for a cell without its own: the row's style, else the column's, else -1.
    static int resolveStyleIndex(SheetModel sheet, int rowStyleIndex, int column) {
        if (rowStyleIndex > -1) {
            return rowStyleIndex;
        }
        ColumnInfo info = sheet.findColumn(column);
        return info != null && info.hasStyle() ? info.getStyleIndex() : -1;
    }

    static CellFormula setFormula(SheetModel sheet, RowRecord cells, int position, ArgumentToken token, byte[] data) {
        CellFormula formula = new CellFormula();
        formula.row = cells.row;
        formula.column = cells.cells[position].column;
        formula.data = data;
        ArgumentToken cell = cells.cells[position];
        cell.type = 5;
        cell.value = formula;
        cells.owner.version++;
        return formula;
    }

    // Value type: 0 boolean, 2 error, 3 empty, 4 number, 5 text.
    public int getType() {
        Object value = getValue();
        if (value == null) {
            return 3;
        }
        if (value instanceof Boolean) {
            return 0;
        }
        if (value instanceof Double) {
            return 4;
        }
        return value instanceof String ? 5 : 2;
    }

    // The value as displayed: numbers in general format (up to 15 significant digits), booleans
    // as TRUE/FALSE, errors by their text, "" when empty.
    String getStringValue() {
        Object value = getValue();
        if (value instanceof Double) {
            double d = (Double) value;
            if (Double.isNaN(d) || Double.isInfinite(d)) {
                return ErrorArrayItem.NUM.toString();
            }
            return new java.math.BigDecimal(d).round(new java.math.MathContext(15)).stripTrailingZeros().toPlainString();
        }
        if (value instanceof Boolean) {
            return ((Boolean) value) ? "TRUE" : "FALSE";
        }
        return value == null ? "" : value.toString();
    }

    // The model stores plain text only: no cell holds rich-text runs.
    boolean isRichText() {
        return false;
    }

    java.util.ArrayList getRuns() {
        return new java.util.ArrayList();
    }

    public Object getValue() {
        switch (record.type) {
            case 4:
                return ((StringToken) record.value).text;
            case 5:
                Object result = ((CellFormula) record.value).result;
                return result instanceof StringToken ? ((StringToken) result).text : result;
            case 0:
                return null;
            default:
                return record.value;
        }
    }

    // Puts a number, a text, a boolean, or null to empty the cell.
    public void putValue(Object value) {
        if (value == null) {
            setValue(0, null, false);
        } else if (value instanceof Number) {
            setValue(1, Double.valueOf(((Number) value).doubleValue()), false);
        } else if (value instanceof Boolean) {
            setValue(2, value, false);
        } else {
            setValue(4, sheet.getDocument().stringPool.add(value.toString()), false);
        }
    }
}
