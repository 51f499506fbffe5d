/*
 * Maps the seven error values between their index, their text and their stored byte code through
 * three parallel arrays indexed by code. Each value is created once during class initialization
 * and kept in ITEMS, so every lookup returns a shared instance that can be compared by identity.
 */
package com.aspose.gridweb;

// The seven error values, one shared instance each. code() is the index 0..6; the file code is the
// byte a compiled formula stores.
class ErrorArrayItem extends ValueOperand {
    private static final String[] TEXTS = { "#NULL!", "#DIV/0!", "#VALUE!", "#REF!", "#NAME?", "#NUM!", "#N/A" };
    private static final byte[] FILE_CODES = { 0x00, 0x07, 0x0F, 0x17, 0x1D, 0x24, 0x2A };
    /**
     * This must be declared before the constants below, because static initializers run in textual
     * order and create writes into this array.
     */
    private static final ErrorArrayItem[] ITEMS = new ErrorArrayItem[7];

    static final ErrorArrayItem NULL = create(0);
    static final ErrorArrayItem DIV0 = create(1);
    static final ErrorArrayItem VALUE = create(2);
    static final ErrorArrayItem REF = create(3);
    static final ErrorArrayItem NAME = create(4);
    static final ErrorArrayItem NUM = create(5);
    static final ErrorArrayItem NA = create(6);

    private final int code;

    private ErrorArrayItem(int code) {
        this.code = code;
    }

    private static ErrorArrayItem create(int code) {
        ITEMS[code] = new ErrorArrayItem(code);
        return ITEMS[code];
    }

    /**
     * An index outside 0..6 throws ArrayIndexOutOfBoundsException.
     */
    static ErrorArrayItem fromIndex(int index) {
        return ITEMS[index];
    }

    // The error named by the text, or null.
    static ErrorArrayItem parse(String text) {
        for (int i = 0; i < TEXTS.length; i++) {
            if (TEXTS[i].equalsIgnoreCase(text)) {
                return ITEMS[i];
            }
        }
        return null;
    }

    static ErrorArrayItem fromFileCode(int fileCode) {
        for (int i = 0; i < FILE_CODES.length; i++) {
            if (FILE_CODES[i] == fileCode) {
                return ITEMS[i];
            }
        }
        return null;
    }

    /**
     * 0x2B has its own text, and any other code missing from FILE_CODES falls back to "#N/A"
     * rather than null.
     */
    static String errorText(byte fileCode) {
        if (fileCode == 0x2B) {
            return "#GETTING_DATA";
        }
        ErrorArrayItem item = fromFileCode(fileCode);
        return item == null ? "#N/A" : item.getValue();
    }

    int kind() {
        return 4;
    }

    int code() {
        return code;
    }

    int getCode() { return code(); }

    byte getFileCode() {
        return FILE_CODES[code];
    }

    String getValue() {
        return TEXTS[code];
    }

    public String toString() {
        return TEXTS[code];
    }
}
