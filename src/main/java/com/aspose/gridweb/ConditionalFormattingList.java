package com.aspose.gridweb;

import com.aspose.gridweb.internal.helpers.ArrayUtil;
import java.util.ArrayList;
import java.util.Iterator;

public class ConditionalFormattingList {
    CellRangeRef sheet;
    private final ArrayList items = new ArrayList();
    // Cell version the blocks' cached flags were built at.
    private int version = -1;

    ConditionalFormattingList(CellRangeRef sheet) {
        this.sheet = sheet;
    }

    public int add() {
        return this.add(new ConditionalFormatting(this));
    }

    int add(ConditionalFormatting formatting) {
        return ArrayUtil.add(this.items, formatting);
    }

    public ConditionalFormatting get(int index) {
        return (ConditionalFormatting) this.items.get(index);
    }

    public int getCount() {
        return this.items.size();
    }

    Iterator iterator() {
        return this.items.iterator();
    }

    // Cached duplicate flags hold cell values: drop them all once the cells have changed.
    void checkVersion() {
        int current = this.sheet.getCells().getVersion();
        if (current != this.version) {
            for (int i = 0; i < this.items.size(); i++) {
                this.get(i).clearCache();
            }
            this.version = current;
        }
    }
}
