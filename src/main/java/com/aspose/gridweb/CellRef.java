/*
 * Wraps an extern-sheet index for formula references, or a name still waiting for one. The NONE
 * and UNRESOLVED singletons carry identical fields, so they can be told apart only by identity.
 */
package com.aspose.gridweb;

// Handle to an extern-sheet (XTI) index, or a DDE/add-in name not yet given one, or none.
class CellRef {
    private static final CellRef NONE = new CellRef((short) -1, null);
    private static final CellRef UNRESOLVED = new CellRef((short) -1, null);

    final short index;
    final String name;

    private CellRef(short index, String name) {
        this.index = index;
        this.name = name;
    }

    static CellRef of(short index) {
        return new CellRef(index, null);
    }

    static CellRef ofName(String name) {
        return new CellRef((short) -1, name);
    }

    static CellRef none() {
        return NONE;
    }

    static CellRef unresolved() {
        return UNRESOLVED;
    }

    /**
     * False for both singletons and for named handles, so only of() results count as indexes.
     */
    boolean isIndex() {
        return this != NONE && this != UNRESOLVED && name == null;
    }

    /**
     * The mask reads the short as unsigned, so (short) -2 looks up entry 65534; a handle that is
     * not an index gives null.
     */
    AreaRef resolve(FormulaParser parser) {
        return isIndex() ? parser.workbook.refs().getEntry(index & 0xffff) : null;
    }
}
