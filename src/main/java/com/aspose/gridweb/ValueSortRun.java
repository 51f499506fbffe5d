/*
 * Comparator that one SortRun uses for one sort key: it orders present values with
 * ValueArraySorter.compare, using this run's case rule and custom order.
 */
package com.aspose.gridweb;

import java.util.HashMap;

// Orders lines by cell value: numbers, text, booleans, errors; blank lines always last.
class ValueSortRun extends SortRun {
    private final boolean descending;
    private final boolean ignoreCase;
    private final HashMap customOrder;

    ValueSortRun(SortSlot[] slots, boolean descending, Context ctx, boolean ignoreCase, boolean shared, HashMap customOrder) {
        super(slots);
        this.descending = descending;
        this.ignoreCase = ignoreCase;
        this.customOrder = customOrder;
    }

    int compare(SortColumn col, int posA, int posB) {
        boolean a = col.isPresent(posA);
        boolean b = col.isPresent(posB);
        // This check runs before the sign flip below, so a descending key still puts a blank after
        // a value: only A blank gives 1, only B blank gives -1, and two blanks tie.
        if (!a || !b) return a == b ? 0 : (a ? -1 : 1);
        int c = ValueArraySorter.compare((ValueOperand) col.getValue(posA), (ValueOperand) col.getValue(posB), ignoreCase, customOrder);
        return descending ? -c : c;
    }
}
