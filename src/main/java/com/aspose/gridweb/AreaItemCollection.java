package com.aspose.gridweb;

import java.util.ArrayList;

// Sheet objects bound to a cell area (links, tables), kept in step with sorted rows.
class AreaItemCollection {
    private final ArrayList items = new ArrayList();

    int size() {
        return items.size();
    }

    RangeSelection get(int i) {
        return (RangeSelection) items.get(i);
    }

    void add(RangeSelection item) {
        items.add(item);
    }
}
