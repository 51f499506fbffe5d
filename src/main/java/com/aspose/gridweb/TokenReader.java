package com.aspose.gridweb;

import com.aspose.gridweb.shared.util.ByteConverter;

// Walks compiled formula tokens (ptgs): the tokens lie in data[start..end), their array and
// list data follow at end (the extra data). Subclasses decode the cell positions of references.
abstract class TokenReader {
    byte[] data;
    int start;
    int end;
    int pos;
    int extraPos;
    boolean invalid;
    // Names and the sheets of 3-D references are stored as text in the extra data.
    boolean inlineNames;

    void load(byte[] data, int index, int length) {
        this.data = data;
        start = index;
        end = index + length;
        pos = index;
        extraPos = end;
        invalid = end > data.length;
    }

    // Byte sizes of a row and of a column field in a reference.
    abstract int rowSize();

    abstract int colSize();

    // Relative flags of a cell from its row and column fields: bit 0 row, bit 1 column.
    abstract int flags(int row, int column);

    // Highest row and column; both are powers of two less one, so they also mask the fields.
    abstract int maxRow();

    abstract int maxColumn();

    int cellSize() {
        return rowSize() + colSize();
    }

    private int field(int off, int size) {
        return size == 2 ? ByteConverter.toInt16(data, off) & 0xffff : data[off] & 0xff;
    }

    boolean traverse(FormulaTokenVisitor v) {
        pos = start;
        try {
            while (pos < end) {
                if (visit(v, data[pos] & 0xff)) {
                    return true;
                }
            }
        } catch (ArrayIndexOutOfBoundsException e) {
            // a token runs past the data
            invalid = true;
            return false;
        }
        if (pos != end) {
            invalid = true;
        }
        v.visitEnd();
        return false;
    }

    private boolean visit(FormulaTokenVisitor v, int ptg) {
        switch (ptg < 0x20 ? ptg : (ptg & 0x1f) | 0x20) {
        case 0x01: return v.visitExp();
        case 0x02: return v.visitTbl();
        case 0x03: return v.visitAdd();
        case 0x04: return v.visitSubtract();
        case 0x05: return v.visitMultiply();
        case 0x06: return v.visitDivide();
        case 0x07: return v.visitPower();
        case 0x08: return v.visitConcat();
        case 0x09: return v.visitLess();
        case 0x0A: return v.visitLessEqual();
        case 0x0B: return v.visitEqual();
        case 0x0C: return v.visitGreaterEqual();
        case 0x0D: return v.visitGreater();
        case 0x0E: return v.visitNotEqual();
        case 0x0F: return v.visitIntersect();
        case 0x10: return v.visitUnion();
        case 0x11: return v.visitRange();
        case 0x12: return v.visitUnaryPlus();
        case 0x13: return v.visitUnaryMinus();
        case 0x14: return v.visitPercent();
        case 0x15: return v.visitParentheses();
        case 0x16: return v.visitMissingArg();
        case 0x17: return v.visitString();
        case 0x18: return v.visitExtended();
        case 0x19: return v.visitAttribute();
        case 0x1C: return v.visitError();
        case 0x1D: return v.visitBoolean();
        case 0x1E: return v.visitInteger();
        case 0x1F: return v.visitNumber();
        case 0x20: return v.visitArray();
        case 0x21: return v.visitFunction();
        case 0x22: return v.visitFunctionVar();
        case 0x23: return v.visitName();
        case 0x24: return v.visitRef();
        case 0x25: return v.visitArea();
        case 0x26: return v.visitMemArea();
        case 0x27: return v.visitMemErr();
        case 0x28: return v.visitMemNoMem();
        case 0x29: return v.visitMemFunc();
        case 0x2A: return v.visitRefErr();
        case 0x2B: return v.visitAreaErr();
        case 0x2C: return v.visitRefN();
        case 0x2D: return v.visitAreaN();
        case 0x2E: return v.visitMemAreaN();
        case 0x2F: return v.visitMemNoMemN();
        case 0x39: return v.visitNameX();
        case 0x3A: return v.visitRef3d();
        case 0x3B: return v.visitArea3d();
        case 0x3C: return v.visitRefErr3d();
        case 0x3D: return v.visitAreaErr3d();
        default: return true;
        }
    }

    boolean isInvalid() {
        return invalid;
    }

    byte currentByte() {
        return data[pos];
    }

    void advance(int n) {
        pos += n;
    }

    byte[] getData() {
        return data;
    }

    int position() {
        return pos;
    }

    int extraDataPosition() {
        return extraPos;
    }

    void setExtraDataPosition(int position) {
        extraPos = position;
    }

    boolean usesInlineNames() {
        return inlineNames;
    }

    void setInlineNames(boolean flag) {
        inlineNames = flag;
    }

    // The string of a ptgStr after its opcode: character count, flags (bit 0: two bytes per
    // character), characters.
    String readString(boolean raw) {
        int count = data[pos] & 0xff;
        boolean wide = (data[pos + 1] & 1) != 0;
        pos += 2;
        String s = readChars(pos, count, wide);
        pos += wide ? count * 2 : count;
        return s;
    }

    String readChars(int off, int count, boolean wide) {
        if (wide) {
            return TextEncoding.unicode().getString(data, off, count * 2);
        }
        char[] chars = new char[count];
        for (int i = 0; i < count; i++) {
            chars[i] = (char) (data[off + i] & 0xff);
        }
        return new String(chars);
    }

    // A UTF-16 string of the extra data (character count, characters).
    String readExtraString() {
        int count = ByteConverter.toInt16(data, extraPos) & 0xffff;
        String s = TextEncoding.unicode().getString(data, extraPos + 2, count * 2);
        extraPos += 2 + count * 2;
        return s;
    }

    void skipAttribute() {
        int grbit = data[pos + 1] & 0xff;
        int size = 4;
        if ((grbit & 0x04) != 0) {
            // tAttrChoose: a jump table of count + 1 offsets
            size += 2 * ((ByteConverter.toInt16(data, pos + 2) & 0xffff) + 1);
        }
        pos += size;
    }

    void beginArray() {
        pos += 8;
    }

    // Rows in the high 32 bits, columns in the low; stored as count - 1 (column byte, row short).
    long arrayDimensions() {
        long cols = (data[extraPos] & 0xff) + 1;
        long rows = (ByteConverter.toInt16(data, extraPos + 1) & 0xffff) + 1;
        extraPos += 3;
        return (rows << 32) | cols;
    }

    ValueOperand nextArrayItem() {
        int type = data[extraPos] & 0xff;
        int off = extraPos + 1;
        extraPos += 9;
        switch (type) {
        case 0x01:
            return new NumberArrayItem(ByteConverter.toDouble(data, off));
        case 0x02:
            int count = ByteConverter.toInt16(data, off) & 0xffff;
            boolean wide = (data[off + 2] & 1) != 0;
            extraPos = off + 3 + (wide ? count * 2 : count);
            return new TextItem(readChars(off + 3, count, wide));
        case 0x04:
            return BoolArrayItem.of(data[off] != 0);
        case 0x10:
            ErrorArrayItem err = ErrorArrayItem.fromFileCode(data[off]);
            return err == null ? ErrorArrayItem.NA : err;
        default:
            return BlankItem.INSTANCE;
        }
    }

    // The 0-based name index stored (1-based) at off.
    int readNameIndex(int off) {
        return (ByteConverter.toInt16(data, off) & 0xffff) - 1;
    }

    FormulaOperandWriter getRef() {
        return operand(-1, 1, false, 0, 0, false);
    }

    FormulaOperandWriter getArea() {
        return operand(-1, 1, true, 0, 0, false);
    }

    FormulaOperandWriter getRefN(int row, int column) {
        return operand(-1, 1, false, row, column, true);
    }

    FormulaOperandWriter getAreaN(int row, int column) {
        return operand(-1, 1, true, row, column, true);
    }

    FormulaOperandWriter getRef3d(ExternRefToken ctx) {
        return operand(ByteConverter.toInt16(data, pos + 1) & 0xffff, 3, false, 0, 0, false);
    }

    FormulaOperandWriter getArea3d(ExternRefToken ctx) {
        return operand(ByteConverter.toInt16(data, pos + 1) & 0xffff, 3, true, 0, 0, false);
    }

    // Decodes the reference whose cells start at pos + skip and moves past it. A cell is its row
    // then its column; an area is first row, last row, first column, last column. Relative
    // references (RefN, AreaN) hold offsets from the given row and column.
    private FormulaOperandWriter operand(int sheet, int skip, boolean area, int row, int column, boolean relative) {
        int off = pos + skip;
        int r = rowSize();
        int c = colSize();
        int r1 = field(off, r);
        int r2 = area ? field(off + r, r) : r1;
        off += area ? 2 * r : r;
        int c1 = field(off, c);
        int c2 = area ? field(off + c, c) : c1;
        FormulaOperandWriter w = new FormulaOperandWriter(sheet, area, maxRow(), maxColumn());
        w.set(0, r1, c1, flags(r1, c1), row, column, relative);
        w.set(1, r2, c2, flags(r2, c2), row, column, relative);
        pos = off + (area ? 2 * c : c);
        return w;
    }

    void skipMemArea() {
        int count = ByteConverter.toInt16(data, extraPos) & 0xffff;
        extraPos += 2 + count * 2 * cellSize();
        pos += 7;
    }

    void skipMemErr() {
        pos += 7;
    }

    void skipMemNoMem() {
        pos += 7;
    }

    void skipMemFunc() {
        pos += 3;
    }

    void skipMemAreaN() {
        pos += 3;
    }

    void skipMemNoMemN() {
        pos += 3;
    }

    void skipRefErr() {
        pos += 1 + cellSize();
    }

    void skipAreaErr() {
        pos += 1 + 2 * cellSize();
    }

    void skipRefErr3d() {
        pos += 3 + cellSize();
    }

    void skipAreaErr3d() {
        pos += 3 + 2 * cellSize();
    }

    // Inline names: the name text is in the extra data.
    void writeName(StringBuilder sb, FormulaStringBuilder builder) {
        sb.append(readExtraString());
        pos += 5;
    }

    void writeNameX(StringBuilder sb, FormulaStringBuilder builder) {
        sb.append(builder.externalRefText(ByteConverter.toInt16(data, pos + 1) & 0xffff, readExtraString()));
        pos += 7;
    }

    // Inline sheets: the book and sheet names are in the extra data; the token stays current.
    void writeSheetRef(StringBuilder sb, FormulaStringBuilder builder) {
        String book = readExtraString();
        builder.appendExternalRef(book, readExtraString(), sb);
    }
}
