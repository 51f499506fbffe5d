/*
 * Fixed-length set of boolean flags over a BitSet; length is the size given at creation, stored
 * apart from the BitSet's own reported size.
 */
package com.aspose.gridweb;

import java.util.BitSet;

class BitFlags {
    private final BitSet bits;
    private final int length;

    private BitFlags(int length) {
        this.bits = new BitSet(length);
        this.length = length;
    }

    static BitFlags create(int length) {
        return new BitFlags(length);
    }

    int length() {
        return this.length;
    }

    boolean get(int index) {
        return this.bits.get(index);
    }

    void set(int index, boolean value) {
        this.bits.set(index, value);
    }
}
