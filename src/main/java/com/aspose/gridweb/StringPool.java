package com.aspose.gridweb;

import java.util.HashMap;

// The workbook's shared strings: one StringToken per distinct text.
class StringPool {
    final HashMap entries = new HashMap();

    HashMap getEntries() {
        return entries;
    }

    Object add(String text) {
        StringToken token = (StringToken) entries.get(text);
        if (token == null) {
            token = new StringToken(text);
            entries.put(text, token);
        }
        return token;
    }
}
