package com.aspose.gridweb;

import java.util.ArrayList;

// One link: 0 external workbook, 1 this workbook, 2 add-in functions, 3 DDE, 4 OLE, 5 placeholder.
class ExternalLinkEntry {
    String relType;
    private int type;
    private String path;
    private String[] sheetNames;
    private final ArrayList items = new ArrayList();
    private final ArrayList externalNames = new ArrayList();

    ExternalLinkEntry() {
    }

    ExternalLinkEntry(int type) {
        this.type = type;
    }

    int type() {
        return type;
    }

    void setType(int type) {
        this.type = type;
    }

    boolean isExternal() {
        return type == 0;
    }

    // The add-in link, the one that holds function names.
    boolean isAddIn() {
        return type == 2;
    }

    String getPath() {
        return path;
    }

    void setPath(String path) {
        this.path = path;
    }

    String getName() {
        return path;
    }

    // The link points back at this workbook.
    boolean isSelfReferencing() {
        return type == 1;
    }

    // DDE link path "application|topic".
    String[] getDdeParts() {
        int bar = path == null ? -1 : path.indexOf('|');
        return bar < 0 ? new String[] {path, ""} : new String[] {path.substring(0, bar), path.substring(bar + 1)};
    }

    boolean hasTableData() {
        return false;
    }

    boolean isRestricted() {
        return false;
    }

    String[] getSheetNames() {
        return sheetNames;
    }

    // Index of the sheet of that name in the linked workbook, added when create is set; -1 if absent.
    int sheetIndexOf(String name, boolean create) {
        int count = sheetNames == null ? 0 : sheetNames.length;
        for (int i = 0; i < count; i++) {
            if (sheetNames[i].equalsIgnoreCase(name)) {
                return i;
            }
        }
        if (!create) {
            return -1;
        }
        String[] names = new String[count + 1];
        if (count > 0) {
            System.arraycopy(sheetNames, 0, names, 0, count);
        }
        names[count] = name;
        sheetNames = names;
        return count;
    }

    ArrayList getItems() {
        return items;
    }

    ArrayList getExternalNames() {
        return externalNames;
    }

    // The stored form of a link path: backslashes; only the file name when the path is missing.
    static String toPath(String path, int unused, boolean pathMissing) {
        String stored = path.replace('/', '\\');
        return pathMissing ? stored.substring(stored.lastIndexOf('\\') + 1) : stored;
    }
}
