package com.aspose.gridweb;

// A text: a cell's string value, or a string literal of a formula (ptgStr, type 23). A literal made
// from a span of the formula reads its text from the source when resolved.
class StringToken extends ParseToken {
    String text;
    private int start;
    private int length;

    StringToken(String text) {
        this.text = text;
    }

    static StringToken ofText(String text) {
        return new StringToken(text);
    }

    static StringToken ofSpan(int start, int length) {
        StringToken token = new StringToken(null);
        token.start = start;
        token.length = length;
        return token;
    }

    int type() {
        return 23;
    }

    String value(char[] source) {
        if (text == null) {
            text = new String(source, start, length);
        }
        return text;
    }

    ParseToken resolve(char[] source, FormulaParser parser, CompileContext context) {
        context.size += 3 + value(source).length() * (isWide(text) ? 2 : 1);
        return this;
    }

    ParseToken emit(char[] source, FormulaParser parser, CompileContext context) {
        boolean wide = isWide(text);
        context.put(0x17);
        context.put(text.length());
        context.put(wide ? 1 : 0);
        for (int i = 0; i < text.length(); i++) {
            if (wide) {
                context.putShort(text.charAt(i));
            } else {
                context.put(text.charAt(i));
            }
        }
        return this;
    }

    // Whether the text needs UTF-16 rather than one byte per char.
    static boolean isWide(String text) {
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) > 0xFF) {
                return true;
            }
        }
        return false;
    }

    void appendTo(char[] source, FormulaParser parser, StringBuilder sb) {
        sb.append('"').append(value(source).replace("\"", "\"\"")).append('"');
    }

    public String toString() {
        return text;
    }
}
