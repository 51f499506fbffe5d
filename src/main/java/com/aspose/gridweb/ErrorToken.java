/*
 * Wraps one operand under a one-byte ptg. The factories fix the ptg, and the operand arrives later
 * through bind, setOperand or accepts. resolve sizes the operand and then adds one byte; emit
 * writes the operand and then the ptg, so the operator follows its operand. appendTo rebuilds the
 * text.
 */
package com.aspose.gridweb;

// A one-operand token: unary plus (ptg 0x12), unary minus (0x13), percent (0x14) or a parenthesis
// group (0x15, type 21), which stays open until its content arrives.
class ErrorToken extends ParseToken {
    private final int ptg;
    private ParseToken operand;

    private ErrorToken(int ptg) {
        this.ptg = ptg;
    }

    static ErrorToken percent() {
        return new ErrorToken(0x14);
    }

    static ErrorToken unaryPlus() {
        return new ErrorToken(0x12);
    }

    static ErrorToken unaryMinus() {
        return new ErrorToken(0x13);
    }

    static ErrorToken parentheses() {
        return new ErrorToken(0x15);
    }

    void bind(ParseToken operand, FormulaParser parser) {
        this.operand = operand;
    }

    void setOperand(ParseToken operand) {
        this.operand = operand;
    }

    ParseToken operand() {
        return operand;
    }

    int type() {
        return ptg == 0x15 ? 21 : ptg;
    }

    boolean isComplete() {
        return operand != null;
    }

    /**
     * Only an empty parenthesis group takes content, and only once. A null content reports "Absent
     * operand" and leaves the group open.
     */
    boolean accepts(ParseToken content, FormulaParser parser) {
        if (ptg != 0x15 || operand != null) {
            return false;
        }
        if (content == null) {
            parser.reportError("Absent operand");
            return false;
        }
        operand = content;
        return true;
    }

    ParseToken resolve(char[] text, FormulaParser parser, CompileContext context) {
        operand = operand.resolve(text, parser, context);
        if (operand == null) {
            return null;
        }
        context.size += 1;
        return this;
    }

    ParseToken emit(char[] text, FormulaParser parser, CompileContext context) {
        // Unary operators and percent force the value class on their operand, while parentheses
        // pass the caller's class through. The saved class is restored afterwards so later tokens
        // are unaffected.
        int saved = context.operandClass;
        if (ptg != 0x15) {
            context.operandClass = context.valueClass();
        }
        ParseToken done = operand.emit(text, parser, context);
        context.operandClass = saved;
        if (done == null) {
            return null;
        }
        context.put(ptg);
        return this;
    }

    /**
     * A minus over A1 gives "-A1", a percent gives "A1%", and a group still open writes only "(".
     */
    void appendTo(char[] text, FormulaParser parser, StringBuilder sb) {
        if (ptg == 0x15) {
            sb.append('(');
        } else if (ptg != 0x14) {
            sb.append(ptg == 0x12 ? '+' : '-');
        }
        if (operand != null) {
            operand.appendTo(text, parser, sb);
        }
        if (ptg == 0x14) {
            sb.append('%');
        } else if (ptg == 0x15 && operand != null) {
            sb.append(')');
        }
    }
}
