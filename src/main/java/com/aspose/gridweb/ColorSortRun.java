package com.aspose.gridweb;

// Within each tie group, lines of the target colour go first (last when onBottom); the others
// keep their order and stay tied.
class ColorSortRun extends SortRun {
    private final boolean onBottom;
    private final Color target;

    ColorSortRun(SortSlot[] slots, boolean onBottom, Color target) {
        super(slots);
        this.onBottom = onBottom;
        this.target = target;
    }

    int compare(SortColumn col, int posA, int posB) {
        int a = rank(col, posA);
        int b = rank(col, posB);
        return onBottom ? b - a : a - b;
    }

    private int rank(SortColumn col, int pos) {
        Object v = col.getValue(pos);
        boolean hit = target == null ? v == null : target.equals(v);
        return hit ? 0 : 1;
    }
}
