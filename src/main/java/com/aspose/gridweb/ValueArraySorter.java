package com.aspose.gridweb;

import java.util.HashMap;

// Sorts the lines of evaluated values. Both sorts return perm (perm[newPlace] = old relative
// line), or null when nothing moves.
class ValueArraySorter {
    static int[] sortSingle(RunReader values, Context ctx, boolean descending, boolean ignoreCase, boolean shared, HashMap customOrder) {
        SortSlot[] slots = slots(values.getCount());
        new ValueSortRun(slots, descending, ctx, ignoreCase, shared, customOrder).start(new Line(values, 0, 1));
        return result(slots);
    }

    // byColumns: the lines are the table's columns and the keys its rows; otherwise the lines
    // are rows and the keys columns. keyOffsets give each key's row or column in the table.
    static int[] sortMultiple(RunReader table, Context ctx, int[] keyOffsets, BitFlags descending, boolean byColumns,
            boolean ignoreCase, boolean shared, HashMap[] customOrders) {
        int w = table.getColumnCount();
        int h = w == 0 ? 0 : table.getCount() / w;
        SortSlot[] slots = slots(byColumns ? w : h);
        for (int k = 0; k < keyOffsets.length; ++k) {
            boolean desc = descending != null && descending.get(k);
            HashMap map = customOrders == null ? null : customOrders[k];
            SortRun run = new ValueSortRun(slots, desc, ctx, ignoreCase, shared, map);
            Line line = byColumns ? new Line(table, keyOffsets[k] * w, 1) : new Line(table, keyOffsets[k], w);
            if (!(k == 0 ? run.start(line) : run.append(line))) break;
        }
        return result(slots);
    }

    private static SortSlot[] slots(int n) {
        SortSlot[] s = new SortSlot[n];
        for (int i = 0; i < n; ++i) s[i] = new SortSlot(i);
        return s;
    }

    private static int[] result(SortSlot[] slots) {
        int[] perm = new int[slots.length];
        boolean moved = false;
        for (int i = 0; i < slots.length; ++i) {
            perm[i] = slots[i].position;
            if (perm[i] != i) moved = true;
        }
        return moved ? perm : null;
    }

    // Spreadsheet order: numbers < text < FALSE < TRUE < errors. Texts found in the custom order
    // come first, by rank.
    static int compare(ValueOperand a, ValueOperand b, boolean ignoreCase, HashMap customOrder) {
        if (customOrder != null) {
            Integer ra = a.getType() == 2 ? (Integer) customOrder.get(textOf(a).toLowerCase()) : null;
            Integer rb = b.getType() == 2 ? (Integer) customOrder.get(textOf(b).toLowerCase()) : null;
            if (ra != null || rb != null) {
                if (ra == null) return 1;
                if (rb == null) return -1;
                return ra.compareTo(rb);
            }
        }
        int ta = a.getType();
        int tb = b.getType();
        if (ta != tb) return ta - tb;
        switch (ta) {
            case 1:
                return Double.compare(((NumberArrayItem) a).getValue(), ((NumberArrayItem) b).getValue());
            case 2: {
                String x = textOf(a);
                String y = textOf(b);
                int c = x.compareToIgnoreCase(y);
                // Case-sensitive: texts equal but for case put lower case first.
                return c != 0 || ignoreCase ? c : y.compareTo(x);
            }
            case 3:
                return Boolean.compare(((BoolArrayItem) a).getValue(), ((BoolArrayItem) b).getValue());
            default:
                return 0;
        }
    }

    private static String textOf(ValueOperand v) {
        return ((TextItem) v).getText();
    }

    // One key's values over the lines: line i reads position start + i * step.
    private static class Line extends SortColumn {
        private final RunReader values;
        private final int start;
        private final int step;

        Line(RunReader values, int start, int step) {
            this.values = values;
            this.start = start;
            this.step = step;
        }

        public Object getValue(int pos) {
            return values.get(start + pos * step);
        }

        public boolean isPresent(int pos) {
            return !values.get(start + pos * step).isBlank();
        }
    }
}
