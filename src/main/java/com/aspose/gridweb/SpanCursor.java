package com.aspose.gridweb;

// Runs [starts[k], ends[k]) along one axis hold hit: rows of a one-column block (vertical) or columns
// of a one-row block. The window is [regionOffset, regionOffset + regionCount); window[0..1] bound
// the runs that touch it, as locate gives them.
class SpanCursor extends MaskCursor {
    private final int[] starts;
    private final int[] ends;
    private final int regionOffset;
    private final int regionCount;
    private final boolean vertical;
    private final int firstRun;
    private final int lastRun;
    private int run;
    private int position;

    SpanCursor(BoolArrayItem fill, BoolArrayItem hit, int flags, int[] starts, int[] ends, int regionOffset,
            int regionCount, boolean vertical, int state, boolean closed, int[] window) {
        super(fill, hit, vertical ? regionCount : 1, vertical ? 1 : regionCount);
        this.starts = starts;
        this.ends = ends;
        this.regionOffset = regionOffset;
        this.regionCount = regionCount;
        this.vertical = vertical;
        firstRun = window[0];
        lastRun = window[1];
        reset();
    }

    // [0] first run touching the region, [1] last one + 1, [2] first covered cell and [3] last covered
    // cell relative to the region; [3] is negative when nothing is covered.
    static int[] locate(int[] starts, int[] ends, int regionOffset, int regionCount) {
        int limit = regionOffset + regionCount;
        int first = firstEndAfter(ends, regionOffset);
        if (first == starts.length || starts[first] >= limit) {
            return new int[] { first, first, 0, -1 };
        }
        int last = first;
        while (last + 1 < starts.length && starts[last + 1] < limit) {
            last++;
        }
        return new int[] { first, last + 1, Math.max(starts[first], regionOffset) - regionOffset,
                Math.min(ends[last], limit) - regionOffset - 1 };
    }

    private static int firstEndAfter(int[] ends, int value) {
        int low = 0, high = ends.length;
        while (low < high) {
            int mid = (low + high) >>> 1;
            if (ends[mid] > value) {
                high = mid;
            } else {
                low = mid + 1;
            }
        }
        return low;
    }

    void reset() {
        run = firstRun;
        position = run < lastRun ? Math.max(starts[run], regionOffset) - 1 : 0;
    }

    boolean moveNext() {
        if (run >= lastRun) {
            return false;
        }
        position++;
        while (position >= ends[run]) {
            if (++run >= lastRun) {
                return false;
            }
            position = Math.max(position, starts[run]);
        }
        if (position >= regionOffset + regionCount) {
            run = lastRun;
            return false;
        }
        return true;
    }

    int getRow() {
        return vertical ? position - regionOffset : 0;
    }

    int getColumn() {
        return vertical ? 0 : position - regionOffset;
    }

    long count(ValueOperand item) {
        long hits = 0;
        int limit = regionOffset + regionCount;
        for (int k = firstRun; k < lastRun; k++) {
            hits += Math.max(0, Math.min(ends[k], limit) - Math.max(starts[k], regionOffset));
        }
        return count(item, hits);
    }
}
