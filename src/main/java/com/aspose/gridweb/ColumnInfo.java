package com.aspose.gridweb;

// The record of one column: width, visibility and style.
class ColumnInfo {
    final int index;
    int widthPixels = 64;
    boolean hidden;
    int styleIndex = -1;

    ColumnInfo(int index) {
        this.index = index;
    }

    int getIndex() {
        return index;
    }

    boolean isHidden() {
        return hidden;
    }

    void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    int getWidthPixels(boolean evenIfHidden) {
        return hidden && !evenIfHidden ? 0 : widthPixels;
    }

    // 15 = the column is in its default state.
    int getFlags() {
        return hidden || widthPixels != 64 || styleIndex >= 0 ? 0 : 15;
    }

    boolean hasStyle() {
        return styleIndex >= 0;
    }

    int getStyleIndex() {
        return styleIndex;
    }
}
