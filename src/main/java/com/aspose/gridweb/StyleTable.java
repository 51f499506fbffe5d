package com.aspose.gridweb;

import java.util.ArrayList;

// The workbook's cell formats; index 15 is the default cell format.
class StyleTable {
    final WorkbookContext context;
    final ArrayList formats = new ArrayList();

    StyleTable(WorkbookContext context) {
        this.context = context;
        CellFormat normal = new CellFormat(context);
        normal.font = new FontInfo();
        for (int i = 0; i <= 15; i++) {
            formats.add(normal);
        }
    }

    CellFormat get(int index) {
        return (CellFormat) formats.get(index < 0 ? 15 : index);
    }

    // Index of the base format (the default one when base < 0) with its number format replaced: the
    // built-in index when > -1, else the format string (number -1).
    int addNumberFormat(int builtinIndex, String format, int baseIndex) {
        CellFormat changed = new CellFormat(context);
        changed.copyFrom(get(baseIndex));
        changed.numberFormat = builtinIndex;
        changed.formatString = builtinIndex > -1 ? null : format;
        return register(changed);
    }

    int register(CellFormat format) {
        for (int i = 15; i < formats.size(); i++) {
            if (formats.get(i).equals(format)) {
                return i;
            }
        }
        CellFormat copy = new CellFormat(context);
        copy.copyFrom(format);
        formats.add(copy);
        return formats.size() - 1;
    }
}
