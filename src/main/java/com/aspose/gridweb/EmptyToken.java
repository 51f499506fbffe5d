/*
 * A single shared token stands for an omitted argument: it counts one byte when resolved, writes
 * ptg 0x16 when emitted and adds no text, so the argument shows as nothing between separators.
 */
package com.aspose.gridweb;

// A missing argument (ptgMissArg).
class EmptyToken extends ParseToken {
    static final EmptyToken INSTANCE = new EmptyToken();

    private EmptyToken() {
    }

    int type() {
        return 22;
    }

    ParseToken resolve(char[] text, FormulaParser parser, CompileContext context) {
        context.size += 1;
        return this;
    }

    ParseToken emit(char[] text, FormulaParser parser, CompileContext context) {
        context.put(0x16);
        return this;
    }

    void appendTo(char[] text, FormulaParser parser, StringBuilder sb) {
    }
}
