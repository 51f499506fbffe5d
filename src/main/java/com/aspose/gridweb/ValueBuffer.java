/*
 * Setters that fill in the inherited type, value and format of a parsed value.
 */
package com.aspose.gridweb;

class ValueBuffer extends ParsedValue {
    void setType(int type) {
        this.type = type;
    }

    void setValue(Object value) {
        this.value = value;
    }

    void setFormat(String format) {
        this.format = format;
    }
}
