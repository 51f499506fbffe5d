package com.aspose.gridweb;

import java.util.HashMap;

// One sort key: the key line, its order (0 ascending, 1 descending), its type (0 value,
// 1 fill colour, 2 font colour, 3 ignored), an optional custom order and a colour target.
class SelectionEntry {
    final CellSelection owner;
    int index;
    int order;
    int type;
    // A custom order: a String[] in rank order or a ready map of lower-case text to rank.
    Object customOrder;
    Color color;

    SelectionEntry(CellSelection owner) {
        this.owner = owner;
    }

    int getKeyIndex() {
        return index;
    }

    HashMap getCustomOrderMap() {
        if (customOrder instanceof HashMap) return (HashMap) customOrder;
        if (!(customOrder instanceof String[])) return null;
        String[] list = (String[]) customOrder;
        HashMap map = new HashMap();
        for (int i = 0; i < list.length; ++i) {
            String key = list[i].toLowerCase();
            if (!map.containsKey(key)) map.put(key, Integer.valueOf(i));
        }
        return map;
    }

    Color getColor() {
        return color;
    }
}
