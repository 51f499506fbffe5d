package com.aspose.gridweb;

// The evaluation context: the sheet and cell a formula or criteria is evaluated for.
class Context {
    CellRangeRef worksheet;
    int row;
    int column;
    final State state = new State();

    Context(CellRangeRef worksheet) {
        this(worksheet, 0, 0);
    }

    Context(CellRangeRef worksheet, int row, int column) {
        this.worksheet = worksheet;
        this.row = row;
        this.column = column;
    }

    // Nothing is held open.
    void close() {
    }

    // Evaluation state that callers snapshot and put back: a flag plus the marks of the
    // evaluation stack.
    static class State {
        boolean flag;
        int savedMark;
        int savedLimit;

        void restore(int mark, int limit) {
            savedMark = mark;
            savedLimit = limit;
        }
    }
}
