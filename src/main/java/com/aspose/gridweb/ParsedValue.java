package com.aspose.gridweb;

// A value read from text: type 0 boolean, 1 date, 4 number, 6 converter result; with the number
// format the text showed, as a format string and a built-in format index (-1 when none).
abstract class ParsedValue {
    int type;
    Object value;
    String format;
    int formatIndex = -1;

    int getType() {
        return type;
    }

    Object getValue() {
        return value;
    }

    String getFormat() {
        return format;
    }

    int getFormatIndex() {
        return formatIndex;
    }

    void setResult(Object value, String format, int formatIndex) {
        this.value = value;
        this.format = format;
        this.formatIndex = formatIndex;
    }
}
