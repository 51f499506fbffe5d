package com.aspose.gridweb;

// Adjacent exported columns of one kind; the run covers count + 1 columns from index.
class ColumnRun {
    int index;
    int flags;
    int styleIndex;
    int width;
    boolean hidden;
    boolean isDefault;
    int count;

    boolean canMerge(ColumnRun other) {
        return flags == other.flags && styleIndex == other.styleIndex && width == other.width
            && hidden == other.hidden && isDefault == other.isDefault;
    }
}
