/*
 * Stores 16- and 32-bit values low byte first at an offset; the caller must leave room in the
 * array.
 */
package com.aspose.gridweb.internal.core;

// Little-endian stores into a byte array.
public class ByteArrayWriter {
    public static void writeShort(byte[] data, int offset, short value) {
        data[offset] = (byte) value;
        data[offset + 1] = (byte) (value >> 8);
    }

    public static void writeInt(byte[] data, int offset, int value) {
        for (int i = 0; i < 4; i++) {
            // Byte i gets bits 8i..8i+7, so 0x01020304 is stored as 04 03 02 01.
            data[offset + i] = (byte) (value >> (8 * i));
        }
    }
}
