package com.aspose.gridweb;

// Option bits of a worksheet. 0x01000000: conditional formatting caches its duplicate flags.
class SheetOptions {
    private int bits;

    boolean hasOption(int mask) {
        return (this.bits & mask) != 0;
    }

    void setOption(int mask, boolean on) {
        this.bits = on ? this.bits | mask : this.bits & ~mask;
    }
}
