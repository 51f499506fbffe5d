package com.aspose.gridweb;

// One run of rich text: its text, font and measured pixel width.
class TextRun {
    String text;
    FontInfo font;
    int width;
}
