/*
 * A text operand whose kind is 2; getText, getValue and toString all return the same string.
 */
package com.aspose.gridweb;

class TextItem extends ValueOperand {
    private final String text;

    TextItem(String text) {
        this.text = text;
    }

    int kind() {
        return 2;
    }

    String text() {
        return text;
    }

    String getText() { return text(); }

    String getValue() { return text(); }

    /**
     * Only a zero-length string counts as empty, so whitespace counts as text.
     */
    boolean isEmptyText() {
        return text.length() == 0;
    }

    public String toString() {
        return text;
    }
}
