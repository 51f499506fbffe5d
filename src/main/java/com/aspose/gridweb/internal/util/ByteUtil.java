/*
 * Reads 16-bit little-endian values as signed or unsigned numbers.
 */
package com.aspose.gridweb.internal.util;

public class ByteUtil {
    public static short readShort(byte[] data, int offset) {
        // The high byte keeps its sign, so bytes FF 80 give (short) 0x80FF, which is -32513.
        return (short) ((data[offset] & 255) | (data[offset + 1] << 8));
    }

    public static int readUShort(byte[] data, int offset) {
        // Masking to 0..65535 makes the same bytes FF 80 read as 33023.
        return readShort(data, offset) & 0xFFFF;
    }
}
