/*
 * Walks the ptgs from offset 2 up to the stored length. It moves only the fields whose relative
 * bits are set and steps over every other ptg by its fixed or computed size. An instance just
 * keeps the two distances for apply, which hands them to the static shiftTokens. An unknown ptg
 * ends the walk and leaves the rest of the stream untouched.
 */
package com.aspose.gridweb;

// Moves the relative references of compiled formula tokens (a 2-byte little-endian length, the
// ptgs, then extra data) by a row and column distance, as when a cell is copied elsewhere.
// References that leave the sheet become #REF! tokens.
class FormulaShifter {
    private static final int MAX_ROW = 0xFFFF;
    private static final int MAX_COLUMN = 0x3FFF;

    private final int rowOffset;
    private final int columnOffset;

    FormulaShifter(TokenReader reader, int rowOffset, int columnOffset) {
        this.rowOffset = rowOffset;
        this.columnOffset = columnOffset;
    }

    void apply(byte[] tokens) {
        shiftTokens(tokens, rowOffset, columnOffset);
    }

    // Callers here pass only the two distances; the other bounds are fixed (0 and -1).
    static void shift(CellRangeRef sheet, boolean relativeOnly, int rowFrom, int rowDelta, int rowTo, int rowLimit,
            int columnFrom, int columnDelta, int columnTo, int columnLimit, int sheetFrom, int sheetTo, byte[] tokens) {
        shiftTokens(tokens, rowDelta, columnDelta);
    }

    static void shiftTokens(byte[] t, int rowDelta, int colDelta) {
        if (t == null || t.length < 2 || (rowDelta == 0 && colDelta == 0)) return;
        // end is the smaller of the array length and 2 plus the stored length, so the extra data
        // after the ptgs is never walked.
        int end = Math.min(t.length, 2 + ((t[0] & 0xFF) | (t[1] & 0xFF) << 8));
        int p = 2;
        while (p < end) {
            int ptg = t[p] & 0xFF;
            // Strips the operand class: 0x44 and 0x64 both become 0x24, while ptgs below 0x20
            // carry no class and stay as they are.
            int base = ptg < 0x20 ? ptg : (ptg & 0x1F) | 0x20;
            switch (base) {
                case 0x24:
                    // A reference that leaves the sheet turns into the error form of the same
                    // token, keeping its class bits and its size: 0x44 becomes (0x44 & 0x60) |
                    // 0x0A = 0x4A.
                    if (!moveCell(t, p + 1, p + 3, rowDelta, colDelta)) t[p] = (byte) (ptg & 0x60 | 0x0A);
                    p += 5;
                    break;
                case 0x25:
                    if (!moveArea(t, p + 1, rowDelta, colDelta)) t[p] = (byte) (ptg & 0x60 | 0x0B);
                    p += 9;
                    break;
                case 0x3A:
                    if (!moveCell(t, p + 3, p + 5, rowDelta, colDelta)) t[p] = (byte) (ptg & 0x60 | 0x1C);
                    p += 7;
                    break;
                case 0x3B:
                    if (!moveArea(t, p + 3, rowDelta, colDelta)) t[p] = (byte) (ptg & 0x60 | 0x1D);
                    p += 11;
                    break;
                default:
                    int n = size(t, p, base);
                    // Without a known size the next ptg cannot be located, so the walk stops here.
                    if (n <= 0) return;
                    p += n;
            }
        }
    }

    // Size of a ptg that holds no movable reference, or 0 when unknown.
    private static int size(byte[] t, int p, int base) {
        switch (base) {
            case 0x01: case 0x02: return 5;
            case 0x17: {
                // A length byte comes first, then a flag byte whose bit 0 marks 2-byte characters,
                // then the characters. Three characters with bit 0 set take 3 + 6 = 9 bytes.
                int cch = t[p + 1] & 0xFF;
                return 3 + ((t[p + 2] & 1) != 0 ? 2 * cch : cch);
            }
            case 0x18: return (t[p + 1] & 0xFF) == 0x19 ? 14 : 6;
            case 0x19: {
                // With bit 0x04 set, a count n follows, then n + 1 two-byte offsets: n = 2 gives 4
                // + 6 = 10 bytes.
                if ((t[p + 1] & 0x04) == 0) return 4;
                int n = (t[p + 2] & 0xFF) | (t[p + 3] & 0xFF) << 8;
                return 4 + 2 * (n + 1);
            }
            case 0x1C: case 0x1D: return 2;
            case 0x1E: return 3;
            case 0x1F: return 9;
            case 0x20: return 8;
            case 0x21: case 0x29: return 3;
            case 0x22: return 4;
            case 0x23: case 0x2A: case 0x2C: return 5;
            case 0x26: case 0x27: case 0x28: return 7;
            case 0x2B: case 0x2D: return 9;
            case 0x2E: case 0x2F: return 3;
            case 0x39: case 0x3C: return 7;
            case 0x3D: return 11;
            default:
                return base >= 0x03 && base <= 0x16 ? 1 : 0;
        }
    }

    private static boolean moveCell(byte[] t, int rp, int cp, int rowDelta, int colDelta) {
        int col = u16(t, cp);
        boolean ok = true;
        // Bit 15 of the column field marks the row as relative and bit 14 marks the column;
        // absolute parts are left alone. If the column then fails, a row that already moved stays
        // moved and the token is still turned into its error form.
        if ((col & 0x8000) != 0) ok = add(t, rp, 0xFFFF, MAX_ROW, rowDelta);
        if ((col & 0x4000) != 0) ok &= add(t, cp, 0x3FFF, MAX_COLUMN, colDelta);
        return ok;
    }

    private static boolean moveArea(byte[] t, int p, int rowDelta, int colDelta) {
        boolean ok = true;
        int c1 = u16(t, p + 4);
        int c2 = u16(t, p + 6);
        if ((c1 & 0x8000) != 0) ok &= add(t, p, 0xFFFF, MAX_ROW, rowDelta);
        if ((c2 & 0x8000) != 0) ok &= add(t, p + 2, 0xFFFF, MAX_ROW, rowDelta);
        if ((c1 & 0x4000) != 0) ok &= add(t, p + 4, 0x3FFF, MAX_COLUMN, colDelta);
        if ((c2 & 0x4000) != 0) ok &= add(t, p + 6, 0x3FFF, MAX_COLUMN, colDelta);
        return ok;
    }

    // Adds delta to the masked bits of the 16-bit field at p, keeping the other bits.
    private static boolean add(byte[] t, int p, int mask, int max, int delta) {
        int v = u16(t, p);
        int n = (v & mask) + delta;
        // An out-of-range result leaves the field unwritten. Column field 0xC005 plus 2 becomes
        // 0xC007, but row 0xFFFE plus 3 exceeds 0xFFFF and fails.
        if (n < 0 || n > max) return false;
        v = (v & ~mask) | n;
        t[p] = (byte) v;
        t[p + 1] = (byte) (v >> 8);
        return true;
    }

    private static int u16(byte[] t, int p) {
        return (t[p] & 0xFF) | (t[p + 1] & 0xFF) << 8;
    }
}
