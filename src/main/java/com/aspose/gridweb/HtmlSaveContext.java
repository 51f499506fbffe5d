package com.aspose.gridweb;

import java.util.HashMap;

// State of one HTML save: the save format (12 = HTML file, pictures through the writer's stream
// adapter) and the extra files to write, output path to bytes.
class HtmlSaveContext {
    private final int saveFormat;
    private final HashMap files = new HashMap();

    HtmlSaveContext(int saveFormat) {
        this.saveFormat = saveFormat;
    }

    int getSaveFormat() {
        return saveFormat;
    }

    HashMap getFiles() {
        return files;
    }
}
