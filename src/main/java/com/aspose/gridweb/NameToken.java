package com.aspose.gridweb;

// An identifier of the formula: a reference, a name, a boolean or a sheet name. Its text is a span of
// the source, or a text composed by the parser (quoted).
class NameToken extends ParseToken {
    private final int start;
    private final int length;
    private final String text;

    private NameToken(int start, int length, String text) {
        this.start = start;
        this.length = length;
        this.text = text;
    }

    static NameToken ofSpan(int start, int length) {
        return new NameToken(start, length, null);
    }

    static NameToken ofText(int start, String text) {
        return new NameToken(start, text.length(), text);
    }

    int type() {
        return -1;
    }

    int start() {
        return start;
    }

    boolean isQuoted() {
        return text != null;
    }

    String text(char[] source) {
        return text != null ? text : new String(source, start, length);
    }

    long signature(char[] source, FormulaParser parser) {
        return ParseUtil.signature(text(source), parser);
    }

    ParseToken resolve(char[] source, FormulaParser parser, CompileContext context) {
        FixedToken token = ParseUtil.operand(text(source), parser, null);
        return token == null ? null : token.resolve(source, parser, context);
    }

    ParseToken emit(char[] source, FormulaParser parser, CompileContext context) {
        return null;
    }

    void appendTo(char[] source, FormulaParser parser, StringBuilder sb) {
        sb.append(text(source));
    }
}
