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
}
