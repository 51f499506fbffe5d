package com.aspose.gridweb;

// A resolved operand written as fixed bytes: references, names, booleans, table references.
// When classed, the operand class of the context goes into bits 5-6 of the first byte.
class FixedToken extends ParseToken {
    final byte[] data;
    final boolean classed;

    FixedToken(byte[] data, boolean classed) {
        this.data = data;
        this.classed = classed;
    }

    // The ptg number without the class bits.
    int type() {
        return classed ? data[0] & 0x1F : data[0] & 0xFF;
    }

    ParseToken resolve(char[] text, FormulaParser parser, CompileContext context) {
        context.size += data.length;
        return this;
    }

    ParseToken emit(char[] text, FormulaParser parser, CompileContext context) {
        int start = context.pos;
        context.putBytes(data);
        if (classed) {
            context.bytes[start] = (byte) ((data[0] & 0x1F) | context.operandClass);
        }
        return this;
    }

    void appendTo(char[] text, FormulaParser parser, StringBuilder sb) {
        sb.append("ptg").append(type());
    }
}
