package com.aspose.gridweb;

// Walks the positions from first to last; next() is negative at the end.
class IndexCursor {
    int position;
    final int last;

    IndexCursor(int first, int last) {
        this.position = first;
        this.last = last;
    }

    int next() {
        return position <= last ? position++ : -1;
    }
}
