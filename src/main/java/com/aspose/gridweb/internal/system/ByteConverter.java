package com.aspose.gridweb.internal.system;

public class ByteConverter {
    // The byte as an unsigned number in the given radix.
    public static String format(byte b, int radix) {
        return Integer.toString(b & 0xff, radix);
    }
}
