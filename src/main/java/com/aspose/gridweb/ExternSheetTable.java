package com.aspose.gridweb;

import java.util.ArrayList;

// The extern-sheet (XTI) table; 3-D references and external names store an index into it.
class ExternSheetTable {
    private final ArrayList entries = new ArrayList();

    int getEntryCount() {
        return entries.size();
    }

    AreaRef getEntry(int index) {
        return index < 0 || index >= entries.size() ? null : (AreaRef) entries.get(index);
    }

    int findBook(int link, boolean create) {
        return findSheetRange(link, 65534, 65534, create);
    }

    int findRefError(int link, boolean create) {
        return findSheetRange(link, 65535, 65535, create);
    }

    // Index of the entry, else a new one when create is set, else -1.
    int findSheetRange(int link, int firstSheet, int lastSheet, boolean create) {
        for (int i = 0; i < entries.size(); i++) {
            AreaRef entry = (AreaRef) entries.get(i);
            if ((entry.linkIndex & 0xffff) == link && (entry.firstSheet & 0xffff) == firstSheet && (entry.lastSheet & 0xffff) == lastSheet) {
                return i;
            }
        }
        return create ? addRange(link, firstSheet, lastSheet) : -1;
    }

    int addRange(int link, int firstSheet, int lastSheet) {
        entries.add(new AreaRef(link, firstSheet, lastSheet));
        return entries.size() - 1;
    }
}
