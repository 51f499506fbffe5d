package com.aspose.gridweb;

// Sorted positions along one axis hold hit: rows of a one-column block (vertical) or columns of a
// one-row block. The window is the positions [regionOffset, regionOffset + regionCount).
class ListCursor extends MaskCursor {
    private final int[] positions;
    private final boolean vertical;
    private final int regionOffset;
    private final int regionCount;
    private int index;
    private int current;

    ListCursor(BoolArrayItem fill, BoolArrayItem hit, int flags, int[] positions, boolean vertical,
            int regionOffset, int regionCount, int state, boolean closed) {
        super(fill, hit, vertical ? regionCount : 1, vertical ? 1 : regionCount);
        this.positions = positions;
        this.vertical = vertical;
        this.regionOffset = regionOffset;
        this.regionCount = regionCount;
        reset();
    }

    void reset() {
        int i = java.util.Arrays.binarySearch(positions, regionOffset);
        index = (i < 0 ? -i - 1 : i) - 1;
    }

    boolean moveNext() {
        if (++index < positions.length && positions[index] - regionOffset < regionCount) {
            current = positions[index] - regionOffset;
            return true;
        }
        index = positions.length;
        return false;
    }

    int getRow() {
        return vertical ? current : 0;
    }

    int getColumn() {
        return vertical ? 0 : current;
    }
}
