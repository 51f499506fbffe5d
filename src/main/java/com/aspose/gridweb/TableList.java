/*
 * Holds a sheet's tables in the order they were added; size and getCount return the same number.
 */
package com.aspose.gridweb;

import java.util.ArrayList;
import java.util.Iterator;

// The tables of a sheet.
class TableList implements Iterable<Table> {
    private final ArrayList<Table> tables = new ArrayList<Table>();

    int size() {
        return tables.size();
    }

    int getCount() {
        return tables.size();
    }

    Table get(int index) {
        return tables.get(index);
    }

    /**
     * Scans in add order and returns the first table with the id, or null when none has it; add
     * does not check that ids are unique.
     */
    Table getById(int id) {
        for (Table table : tables) {
            if (table.id == id) {
                return table;
            }
        }
        return null;
    }

    void add(Table table) {
        tables.add(table);
    }

    public Iterator<Table> iterator() {
        return tables.iterator();
    }
}
