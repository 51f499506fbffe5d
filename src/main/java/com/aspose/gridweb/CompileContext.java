package com.aspose.gridweb;

import com.aspose.gridweb.internal.core.ByteArrayWriter;

// Byte buffer of the two compile passes. resolve counts the sizes, finish allocates, emit writes.
// Layout of bytes: the token length (2 bytes little-endian, 4 in the wide form), the tokens (BIFF8 ptgs),
// then the extra data of array constants in token order.
class CompileContext {
    byte[] bytes;
    int size;
    int extraSize;
    int pos;
    int extraPos;
    // Operand class for the next token: 0x20 reference, 0x40 value, 0x60 array.
    int operandClass = 0x40;

    void finish(FormulaParser parser, boolean wide) {
        int prefix = wide ? 4 : 2;
        bytes = new byte[prefix + size + extraSize];
        if (wide) {
            ByteArrayWriter.writeInt(bytes, 0, size);
        } else {
            ByteArrayWriter.writeShort(bytes, 0, (short) size);
        }
        pos = prefix;
        extraPos = prefix + size;
        operandClass = parser.getOperandClass();
    }

    void put(int value) {
        bytes[pos++] = (byte) value;
    }

    void putShort(int value) {
        ByteArrayWriter.writeShort(bytes, pos, (short) value);
        pos += 2;
    }

    void putBytes(byte[] data) {
        System.arraycopy(data, 0, bytes, pos, data.length);
        pos += data.length;
    }

    void putExtra(int value) {
        bytes[extraPos++] = (byte) value;
    }

    void putExtraShort(int value) {
        ByteArrayWriter.writeShort(bytes, extraPos, (short) value);
        extraPos += 2;
    }

    void putExtraDouble(double value) {
        long bits = Double.doubleToLongBits(value);
        for (int i = 0; i < 8; i++) {
            bytes[extraPos++] = (byte) (bits >> (8 * i));
        }
    }

    // Value class in operator operands; array class stays array class.
    int valueClass() {
        return operandClass == 0x60 ? 0x60 : 0x40;
    }
}
