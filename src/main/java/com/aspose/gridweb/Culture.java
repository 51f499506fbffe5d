package com.aspose.gridweb;

// The culture that parses and formats values; 0 is the invariant culture.
class Culture {
    final int id;

    Culture(int id) {
        this.id = id;
    }

    int getId() {
        return id;
    }

    private ValueParser valueParser;

    // The number and date parsers of this culture, made on first use.
    ValueParser getValueParser() {
        if (valueParser == null) {
            valueParser = new ValueParser(this);
        }
        return valueParser;
    }

    NumberTextParser getNumberParser() {
        return getValueParser().getNumberParser();
    }
}
