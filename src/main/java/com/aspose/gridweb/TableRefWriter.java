package com.aspose.gridweb;

// Owner of a pivot calculated-item formula: writes the pivot item named by an index.
interface TableRefWriter {
    void appendTableRef(StringBuilder out, int index, boolean flag);
}
