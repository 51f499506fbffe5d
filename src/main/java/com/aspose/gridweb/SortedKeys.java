package com.aspose.gridweb;

// Entries sorted by an int key (a row or column index), found by binary search.
abstract class SortedKeys {
    abstract int getCount();

    abstract int keyAt(int position);

    // Position of the key, or -(insertion point)-1.
    int indexOf(int key, int hint) {
        if (hint >= 0 && hint < getCount() && keyAt(hint) == key) {
            return hint;
        }
        int lo = 0;
        int hi = getCount() - 1;
        while (lo <= hi) {
            int mid = (lo + hi) >>> 1;
            int k = keyAt(mid);
            if (k < key) {
                lo = mid + 1;
            } else if (k > key) {
                hi = mid - 1;
            } else {
                return mid;
            }
        }
        return -lo - 1;
    }

    // Positions of the keys from first to last (-1 = to the end), or null when there are none.
    IndexCursor cursorFrom(int first, int last, boolean reverse) {
        int from = indexOf(first, -1);
        if (from < 0) {
            from = -from - 1;
        }
        int to = getCount() - 1;
        if (last >= 0) {
            to = indexOf(last, -1);
            if (to < 0) {
                to = -to - 2;
            }
        }
        return from <= to ? new IndexCursor(from, to) : null;
    }
}
