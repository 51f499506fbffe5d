/*
 * Holds the objects a workbook creates once for itself: a link back to its owner, the string pool
 * and the style table. The owner's settings are reached through it.
 */
package com.aspose.gridweb;

// Internal data of a workbook: the shared string and style pools.
class WorkbookContext {
    final Workbook workbook;
    final StringPool stringPool = new StringPool();
    final StyleTable styles;

    WorkbookContext(Workbook workbook) {
        this.workbook = workbook;
        this.styles = new StyleTable(this);
    }

    Workbook getWorkbook() {
        return workbook;
    }

    StyleTable getStyleTable() {
        return styles;
    }

    WorkbookSettings getOptions() {
        return workbook.settings;
    }

    /**
     * Fixed style-table index of the default format, which Workbook.getDefaultFormat looks up.
     */
    int getDefaultStyleIndex() {
        return 15;
    }
}
