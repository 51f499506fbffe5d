package com.aspose.gridweb;

// Readers joined one after another into one row of positions: a part's positions follow all
// positions of the parts before it.
class CompositeRunReader extends RunReader {
    private final RunReader[] parts;
    private final int[] starts;
    private final int count;
    private int part;

    // operandClass (11) and the flag are the reading mode of the parts, which are already resolved.
    CompositeRunReader(RunReader[] parts, int operandClass, boolean flag) {
        this.parts = parts;
        this.starts = new int[parts.length];
        int total = 0;
        for (int i = 0; i < parts.length; i++) {
            this.starts[i] = total;
            total += parts[i].getCount();
        }
        this.count = total;
    }

    int getRowCount() {
        return 1;
    }

    int getColumnCount() {
        return this.count;
    }

    void reset() {
        this.part = 0;
        for (int i = 0; i < this.parts.length; i++) {
            this.parts[i].reset();
        }
    }

    boolean moveNext() {
        while (this.part < this.parts.length) {
            if (this.parts[this.part].moveNext()) {
                return true;
            }
            this.part++;
        }
        return false;
    }

    ValueOperand getCurrent() {
        return this.parts[this.part].getCurrent();
    }

    int getRow() {
        return 0;
    }

    int getColumn() {
        return this.starts[this.part] + this.parts[this.part].getIndex();
    }

    ValueOperand get(int index) {
        int i = this.parts.length - 1;
        while (this.starts[i] > index) {
            i--;
        }
        return this.parts[i].get(index - this.starts[i]);
    }

    void close(boolean release) {
        for (int i = 0; i < this.parts.length; i++) {
            this.parts[i].close(release);
        }
    }
}
