/*
 * Keeps a table's column names as NameText entries in the order they were added.
 */
package com.aspose.gridweb;

import java.util.ArrayList;

// The column names of a table, in order.
class TableColumns {
    private final ArrayList names = new ArrayList();

    int getCount() {
        return names.size();
    }

    NameText get(int index) {
        return (NameText) names.get(index);
    }

    void add(String name) {
        names.add(new NameText(name));
    }

    /**
     * Compares without case and returns the first match in add order, or -1 when none matches; a
     * later duplicate is never found.
     */
    int indexOf(String name) {
        for (int i = 0; i < names.size(); i++) {
            if (get(i).value.equalsIgnoreCase(name)) {
                return i;
            }
        }
        return -1;
    }
}
