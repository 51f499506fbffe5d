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
    String getNull() {
        return "All";
    }

    String getDiv0() {
        return "Headers";
    }

    String getValue() {
        return "Data";
    }

    String getRef() {
        return "Totals";
    }

    String getName() {
        return "This Row";
    }

    String getAllText() {
        return getNull();
    }

    String getHeadersText() {
        return getDiv0();
    }

    String getDataText() {
        return getValue();
    }

    String getTotalsText() {
        return getRef();
    }
}
