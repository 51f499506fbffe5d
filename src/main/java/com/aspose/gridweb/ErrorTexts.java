package com.aspose.gridweb;

// Localized texts of formulas. The defaults are the English texts; a culture may override them.
class ErrorTexts {
    String translate(String englishError) {
        return englishError;
    }

    String localizeError(String englishError) {
        return translate(englishError);
    }

    String localizeFunction(String name) {
        return name;
    }

    String localizeName(String name) {
        return name;
    }

    String localizeBoolean(boolean value) {
        return value ? "TRUE" : "FALSE";
    }

    // The special items of structured references, without '#': All, Headers, Data, Totals, This Row.
    String getAllText() {
        return "All";
    }

    String getHeadersText() {
        return "Headers";
    }

    String getDataText() {
        return "Data";
    }

    String getTotalsText() {
        return "Totals";
    }

    String getThisRowText() {
        return "This Row";
    }
}
