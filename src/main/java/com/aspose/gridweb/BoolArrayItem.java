/*
 * Boolean value operand of kind 3 for value arrays; of maps a Java boolean to one of the two
 * instances, and toString gives the formula spellings.
 */
package com.aspose.gridweb;

// Only the two shared instances exist, so booleans compare with ==.
class BoolArrayItem extends ValueOperand {
    static final BoolArrayItem TRUE = new BoolArrayItem(true);
    static final BoolArrayItem FALSE = new BoolArrayItem(false);

    private final boolean value;

    private BoolArrayItem(boolean value) {
        this.value = value;
    }

    static BoolArrayItem of(boolean value) {
        return value ? TRUE : FALSE;
    }

    int kind() {
        return 3;
    }

    boolean flag() {
        return value;
    }

    boolean getValue() { return flag(); }

    public String toString() {
        return value ? "TRUE" : "FALSE";
    }
}
