/*
 * Builds one XML part in memory and stores it as a package entry only on close. startElement
 * leaves its tag open so writeAttribute can extend it. The next startElement, writeRaw or
 * endElement closes that tag, and endElement writes a self-closing tag when nothing came between.
 * A stack of open names pairs each end with its start, and endDocument closes whatever remains.
 */
package com.aspose.gridweb;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.zip.ZipOutputStream;

// Streaming XML writer of one package part; names and namespace declarations are written as given.
class XmlPartWriter {
    private String partName;
    private ZipOutputStream pkg;
    private StringBuilder text = new StringBuilder();
    /**
     * Names of elements started but not yet ended, innermost last.
     */
    private ArrayList openElements = new ArrayList();
    /**
     * True while the last start tag still lacks its '>', which is the only time attributes can be
     * added.
     */
    private boolean startTagOpen;

    XmlPartWriter(String partName, ZipOutputStream pkg) {
        this.partName = partName;
        this.pkg = pkg;
    }

    void startElement(String name) {
        closeStartTag();
        text.append('<').append(name);
        openElements.add(name);
        startTagOpen = true;
    }

    void writeAttribute(String name, String value) {
        // Appends to the open start tag without closing it, so it is only valid straight after
        // startElement or another attribute.
        text.append(' ').append(name).append("=\"");
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            // Only &, <, > and " are escaped; every other character, the apostrophe included, is
            // written as it is.
            switch (c) {
                case '&': text.append("&amp;"); break;
                case '<': text.append("&lt;"); break;
                case '>': text.append("&gt;"); break;
                case '"': text.append("&quot;"); break;
                default: text.append(c);
            }
        }
        text.append('"');
    }

    /**
     * Not escaped. A null writes nothing but still closes an open start tag.
     */
    void writeRaw(String raw) {
        closeStartTag();
        if (raw != null) {
            text.append(raw);
        }
    }

    void endElement() {
        // Throws IndexOutOfBoundsException when no element is open, because remove(-1) is out of
        // range.
        String name = (String) openElements.remove(openElements.size() - 1);
        if (startTagOpen) {
            text.append("/>");
            startTagOpen = false;
        } else {
            text.append("</").append(name).append('>');
        }
    }

    void endDocument() {
        while (!openElements.isEmpty()) {
            endElement();
        }
    }

    void close() throws Exception {
        // The whole buffer is encoded as UTF-8 and written in one call; nothing reaches the
        // package before this.
        byte[] data = text.toString().getBytes(StandardCharsets.UTF_8);
        PackageEntries.write(pkg, partName, data, 0, data.length);
    }

    private void closeStartTag() {
        if (startTagOpen) {
            text.append('>');
            startTagOpen = false;
        }
    }
}
