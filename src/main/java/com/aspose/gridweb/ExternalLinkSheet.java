package com.aspose.gridweb;

import java.util.ArrayList;

// The list of links (SUPBOOK entries) of a workbook.
class ExternalLinkSheet {
    private final ArrayList links = new ArrayList();

    int size() {
        return links.size();
    }

    ExternalLinkEntry get(int index) {
        return (ExternalLinkEntry) links.get(index);
    }

    void add(ExternalLinkEntry entry) {
        links.add(entry);
    }
}
