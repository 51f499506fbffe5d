package com.aspose.gridweb;

// Maps a line index to a style index, or a negative value when the line has none.
abstract class StyleResolver {
    abstract int resolve(int lineIndex);
}
