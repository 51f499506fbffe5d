package com.aspose.gridweb;

// One rule of a conditional formatting block: its type, operator, two formulas kept as compiled
// tokens and the id the sheet gave it.
public class FormattingRule {
    public static final int CELL_VALUE = 0;
    public static final int EXPRESSION = 1;
    public static final int DUPLICATE_VALUES = 2;
    public static final int UNIQUE_VALUES = 3;

    private final ConditionalFormatting parent;
    private int type;
    private int operator;
    private byte[] formula1;
    private byte[] formula2;
    private int id;

    FormattingRule(ConditionalFormatting parent) {
        this.parent = parent;
    }

    void copyFrom(FormattingRule source, CopyContext context) {
        this.type = source.type;
        this.operator = source.operator;
        this.formula1 = source.formula1 == null ? null : source.formula1.clone();
        this.formula2 = source.formula2 == null ? null : source.formula2.clone();
        this.id = source.id;
    }

    // Types 0 and 1 are the simple ones every file form holds; isMatch(simple) tells whether this
    // rule is of the asked kind, so isMatch(false) picks the rules that need the extended form.
    boolean isMatch(boolean simple) {
        return (this.type == CELL_VALUE || this.type == EXPRESSION) == simple;
    }

    public int getType() {
        return this.type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getOperator() {
        return this.operator;
    }

    public void setOperator(int operator) {
        this.operator = operator;
    }

    int getId() {
        return this.id;
    }

    void setId(int id) {
        this.id = id;
    }

    boolean hasFormulas() {
        return this.formula1 != null || this.formula2 != null;
    }

    void shiftFormulas(TokenReader reader, FormulaShifter shifter) {
        if (this.formula1 != null) {
            shifter.apply(this.formula1);
        }
        if (this.formula2 != null) {
            shifter.apply(this.formula2);
        }
    }

    // Formulas are read in A1 style with the invariant separators, relative to the block's
    // top-left cell; r1c1 and local are not supported and must be false.
    void setFormulas(String formula1, String formula2, boolean r1c1, boolean local) {
        this.formula1 = this.compile(formula1);
        this.formula2 = this.compile(formula2);
    }

    public String getFormula1() {
        return this.decompile(this.formula1);
    }

    public String getFormula2() {
        return this.decompile(this.formula2);
    }

    // Whether a duplicate-values or unique-values rule applies to the cell of its sheet.
    public boolean appliesTo(int row, int column) {
        if (this.type != DUPLICATE_VALUES && this.type != UNIQUE_VALUES) {
            throw new UnsupportedOperationException("Only duplicate and unique rules are evaluated");
        }
        if (this.parent.owner != null) {
            this.parent.owner.checkVersion();
        } else {
            this.parent.clearCache();
        }
        return this.parent.evaluate(new Context(this.parent.sheet, row, column), this.type == DUPLICATE_VALUES);
    }

    private byte[] compile(String text) {
        if (text == null || text.length() == 0) {
            return null;
        }
        FormulaParser parser = new FormulaParser(this.parent.sheet, 0, false);
        int[] topLeft = this.parent.getTopLeft();
        if (topLeft != null) {
            parser.cellRow = topLeft[0];
            parser.cellCol = topLeft[1];
        }
        byte[] tokens = parser.parseToBytes(text);
        if (tokens == null) {
            throw new IllegalArgumentException("Invalid formula : " + text);
        }
        return tokens;
    }

    private String decompile(byte[] tokens) {
        if (tokens == null) {
            return null;
        }
        // The storage form of formula text (output mode 2), as cells read theirs.
        FormulaStringBuilder builder = new FormulaStringBuilder(this.parent.sheet, 0);
        builder.outputMode = 2;
        ExternRefToken topLeft = new ExternRefToken();
        this.parent.computeTopLeft(topLeft);
        builder.setCell(topLeft.row, topLeft.column);
        return builder.toFormulaString(tokens);
    }
}
