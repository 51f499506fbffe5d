package com.aspose.gridweb;

// A value as formulas and criteria see it. Kinds: 1 number, 2 text, 3 boolean, 4 error, 5 blank.
abstract class ValueOperand extends ParseToken {
    abstract int kind();

    int getType() { return kind(); }

    boolean isNumber() {
        return kind() == 1;
    }

    boolean isText() {
        return kind() == 2;
    }

    boolean isBool() {
        return kind() == 3;
    }

    boolean isBoolean() { return isBool(); }

    boolean isError() {
        return kind() == 4;
    }

    boolean isBlank() {
        return kind() == 5;
    }

    // Literal values are their own result.
    ValueOperand evaluate(Context ctx) {
        return this;
    }

    boolean isVolatile(Context ctx, boolean deep) {
        return false;
    }

    void appendTo(StringBuilder sb, FormulaStringBuilder builder) {
        sb.append(toString());
    }
}
