/*
 * An ordered list of sort keys: code in the package adds and clears entries, and public callers
 * read them by position.
 */
package com.aspose.gridweb;

import java.util.ArrayList;

public class SelectionEntryList {
    private final ArrayList items = new ArrayList();

    public int size() {
        return items.size();
    }

    public SelectionEntry get(int i) {
        return (SelectionEntry) items.get(i);
    }

    void add(SelectionEntry e) {
        items.add(e);
    }

    void clear() {
        items.clear();
    }
}
