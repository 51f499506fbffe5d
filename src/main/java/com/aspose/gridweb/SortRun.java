package com.aspose.gridweb;

import java.util.Arrays;
import java.util.Comparator;

// Sorts a shared slot array in place, one key at a time: the first key orders every slot, each
// further key only reorders the slots still tied (same group, side by side).
abstract class SortRun {
    protected final SortSlot[] slots;

    SortRun(SortSlot[] slots) {
        this.slots = slots;
    }

    abstract int compare(SortColumn col, int posA, int posB);

    boolean start(SortColumn col) {
        for (int i = 0; i < slots.length; ++i) slots[i].group = 0;
        return append(col);
    }

    // Returns false when no ties are left to refine.
    boolean append(SortColumn col) {
        final SortColumn c = col;
        Comparator cmp = new Comparator() {
            public int compare(Object a, Object b) {
                return SortRun.this.compare(c, ((SortSlot) a).position, ((SortSlot) b).position);
            }
        };
        int next = 0;
        boolean tied = false;
        int i = 0;
        while (i < slots.length) {
            int j = i + 1;
            while (j < slots.length && slots[j].group == slots[i].group) ++j;
            // Arrays.sort on objects is stable: equal lines keep their order.
            if (j - i > 1) Arrays.sort(slots, i, j, cmp);
            slots[i].group = next;
            for (int k = i + 1; k < j; ++k) {
                if (cmp.compare(slots[k - 1], slots[k]) != 0) ++next;
                else tied = true;
                slots[k].group = next;
            }
            ++next;
            i = j;
        }
        return tied;
    }
}
