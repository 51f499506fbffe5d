package com.aspose.gridweb;

class WorkbookSettings {
    Culture culture = new Culture(0);
    boolean date1904;
    boolean checkStringLength = true;
    // 0 = 256 columns, 1 = 16384 columns.
    int version = 1;
    boolean enabled = true;

    Culture getCulture() {
        return culture;
    }

    boolean isDate1904() {
        return date1904;
    }

    boolean checksStringLength() {
        return checkStringLength;
    }

    int getVersion() {
        return version;
    }

    void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
