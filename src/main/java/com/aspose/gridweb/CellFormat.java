/*
 * Holds one cell format's settings and lets formats be copied and compared by value; the
 * WorkbookContext supplies the style table that the default font comes from.
 */
package com.aspose.gridweb;

import java.util.Objects;

// A cell format: number format, font, fill and alignment flags.
class CellFormat {
    final WorkbookContext context;
    int numberFormat;
    String formatString;
    boolean quotePrefix;
    boolean textWrapped;
    FontInfo font;
    Color fillColor;
    /**
     * Compared by identity in equals, not by value.
     */
    CellFormat parent;

    CellFormat(WorkbookContext context) {
        this.context = context;
    }

    /**
     * Shallow copy: font, fill colour and parent become the same objects as other's, and context
     * stays this format's own.
     */
    void copyFrom(CellFormat other) {
        numberFormat = other.numberFormat;
        formatString = other.formatString;
        quotePrefix = other.quotePrefix;
        textWrapped = other.textWrapped;
        font = other.font;
        fillColor = other.fillColor;
        parent = other.parent;
    }

    void setQuotePrefix(boolean quotePrefix) {
        this.quotePrefix = quotePrefix;
    }

    boolean isTextWrapped() {
        return textWrapped;
    }

    FontInfo getFont() {
        return font;
    }

    CellFormat getParent() {
        return parent;
    }

    /**
     * Reads the font of entry 15 in the workbook's style table, not this format's own font.
     */
    FontInfo getDefaultFont() {
        return context.getStyleTable().get(15).font;
    }

    Color getFillColor() {
        return fillColor;
    }

    public boolean equals(Object o) {
        if (!(o instanceof CellFormat)) {
            return false;
        }
        CellFormat f = (CellFormat) o;
        return numberFormat == f.numberFormat && quotePrefix == f.quotePrefix && textWrapped == f.textWrapped
                && Objects.equals(formatString, f.formatString) && Objects.equals(font, f.font)
                && Objects.equals(fillColor, f.fillColor) && parent == f.parent;
    }

    /**
     * Leaves out textWrapped and parent, which equals also checks; formats that are equal still
     * hash alike.
     */
    public int hashCode() {
        return Objects.hash(numberFormat, formatString, quotePrefix, font, fillColor);
    }
}
