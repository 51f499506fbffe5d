package com.aspose.gridweb;

// Owner of a pivot calculated-field formula: writes the pivot field named by an index.
interface TableRefSource {
    void appendTableRef(StringBuilder out, int index);
}
