/*
 * Workbook-wide options read by formulas, text parsing and criteria. The fields start with
 * string-length checks on, enabled on and version 1, and the culture supplies the value parser.
 */
package com.aspose.gridweb;

class WorkbookSettings {
    Culture culture = new Culture(0);
    boolean date1904;
    boolean checkStringLength = true;
    // 0 = 256 columns, 1 = 16384 columns.
    int version = 1;
    boolean enabled = true;
    ErrorTexts globalization = new ErrorTexts();
    CriteriaSettings criteriaSettings = new CriteriaSettings();

    CriteriaSettings getCriteriaSettings() {
        return criteriaSettings;
    }

    // The localized error, boolean, function and table-item texts of formulas.
    ErrorTexts getGlobalization() {
        return globalization;
    }

    Culture getCulture() {
        return culture;
    }

    /**
     * Goes through the current culture, so assigning a different culture changes the parser
     * returned here.
     */
    ValueParser getValueParser() {
        return culture.getValueParser();
    }

    /**
     * False unless set, since the field has no initializer.
     */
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
