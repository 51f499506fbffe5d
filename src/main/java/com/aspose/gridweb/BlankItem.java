/*
 * Single shared blank value operand of kind 5 that prints as an empty string; the private
 * constructor keeps it unique.
 */
package com.aspose.gridweb;

class BlankItem extends ValueOperand {
    static final BlankItem INSTANCE = new BlankItem();

    private BlankItem() {
    }

    int kind() {
        return 5;
    }

    public String toString() {
        return "";
    }
}
