package com.aspose.gridweb;

// The number and date parsers of a culture. Only the invariant culture's separators and
// currency symbol are known, so every culture reads numbers the invariant way.
class ValueParser {
    private final NumberTextParser numberParser;
    private final DateTextParser dateParser = new DateTextParser();

    ValueParser(Culture culture) {
        numberParser = new NumberTextParser('.', ',', "\u00a4");
    }

    NumberTextParser getNumberParser() {
        return numberParser;
    }

    DateTextParser getDateParser() {
        return dateParser;
    }

    // The number format info: the number parser knows the decimal separator.
    NumberTextParser getNumberFormat() {
        return numberParser;
    }
}
