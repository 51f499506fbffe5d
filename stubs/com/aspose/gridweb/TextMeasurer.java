// Stand-in for measuring text with the platform's font metrics: the width is estimated from the
// font size and the number of characters (an average character is 0.55 em), so no display or
// installed fonts are needed.
package com.aspose.gridweb;

class TextMeasurer {
    // Pixel width of one line of text in the font.
    int measureRun(FontInfo font, String text) {
        double emPixels = (font == null ? 10 : font.size) * ScreenMetrics.getDpi() / 72.0;
        return (int) Math.ceil(text.length() * emPixels * 0.55);
    }

    // Pixel width of one line of text in the style's font.
    int measureText(CellFormat style, String text) {
        return measureRun(style == null ? null : style.getFont(), text);
    }
}
