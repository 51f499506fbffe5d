package com.aspose.gridweb;

// A node of a parsed formula. The defaults describe a value constant: the parser pushes the shared
// ErrorArrayItem values as finished operands (ptgErr).
abstract class ParseToken {
    int type() {
        return 28;
    }

    // A finished operand (not a pending operator nor an open group).
    boolean isComplete() {
        return true;
    }

    boolean isOperator() {
        return false;
    }

    // Pass 1: checks the token, counts its bytes; returns the token to emit, or null on error.
    ParseToken resolve(char[] text, FormulaParser parser, CompileContext context) {
        if (!(this instanceof ErrorArrayItem)) {
            return null;
        }
        context.size += 2;
        return this;
    }

    // Pass 2: writes the bytes; null on error.
    ParseToken emit(char[] text, FormulaParser parser, CompileContext context) {
        if (!(this instanceof ErrorArrayItem)) {
            return null;
        }
        context.put(0x1C);
        context.put(((ErrorArrayItem) this).getFileCode());
        return this;
    }

    void appendTo(char[] text, FormulaParser parser, StringBuilder sb) {
        sb.append(this);
    }

    // An open group receives its content and closes.
    boolean accepts(ParseToken content, FormulaParser parser) {
        return false;
    }
}
