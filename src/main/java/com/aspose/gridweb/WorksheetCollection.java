/*
 * Ordered sheets of one workbook, plus the extern-sheet table, the optional link list and the
 * defined names that compiled formulas index into. add creates each sheet as a CellRangeRef and
 * appends it, so indexes follow insertion order; sheet(index), sheetCount and iterator all read
 * that one list.
 */
package com.aspose.gridweb;

import java.util.ArrayList;
import java.util.Iterator;

public class WorksheetCollection implements Iterable {
    final Workbook workbook;
    final ArrayList sheets = new ArrayList();
    // The extern-sheet (XTI) table, the link list and the defined names that compiled formulas point into.
    final ExternSheetTable externSheets = new ExternSheetTable();
    ExternalLinkSheet links;
    final ArrayList<DefinedNameEntry> definedNames = new ArrayList<DefinedNameEntry>();

    /**
     * Returns the same table as getExternSheets.
     */
    ExternSheetTable refs() {
        return externSheets;
    }

    // Index of this workbook's own entry in the link list.
    int selfLinkIndex() {
        // The scan takes the first entry of type 1; it also stops safely when links is null.
        for (int i = 0; links != null && i < links.size(); i++) {
            if (links.get(i).type() == 1) {
                return i;
            }
        }
        // Also returned when links is null, empty or has no type-1 entry, so a result of 0 can't
        // tell those cases apart from a match at index 0.
        return 0;
    }

    String getDirectory() {
        // Null when the workbook has no file name, or when the path has no parent part, such as a
        // bare file name.
        return workbook.fileName == null ? null : new java.io.File(workbook.fileName).getParent();
    }

    ExternalLinkSheet externalLinks() {
        return links;
    }

    // Names the formula text builder reads them by.
    ExternSheetTable getExternSheets() {
        return externSheets;
    }

    ExternalLinkSheet getExternalLinks() {
        return links;
    }

    void setExternalLinks(ExternalLinkSheet links) {
        this.links = links;
    }

    ArrayList<DefinedNameEntry> getDefinedNames() {
        return definedNames;
    }

    WorksheetCollection(Workbook workbook) {
        this.workbook = workbook;
    }

    public int sheetCount() {
        return sheets.size();
    }

    public CellRangeRef sheet(int index) {
        // Throws IndexOutOfBoundsException outside 0..sheetCount()-1.
        return (CellRangeRef) sheets.get(index);
    }

    public CellRangeRef add(String name) {
        // Names aren't checked against existing sheets, and the new sheet always lands at index
        // sheetCount()-1.
        CellRangeRef sheet = new CellRangeRef(workbook, name);
        sheets.add(sheet);
        return sheet;
    }

    public Iterator iterator() {
        return sheets.iterator();
    }
}
