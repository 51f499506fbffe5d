package com.aspose.gridweb;

// The values of one key over the sorted lines, by original relative position.
abstract class SortColumn {
    public abstract Object getValue(int pos);

    public abstract boolean isPresent(int pos);

    public void close() {
    }
}
