/*
 * Byte stream that exposes its internal array and written length.
 */
package com.aspose.gridweb.internal.helpers;

import java.io.ByteArrayOutputStream;

public class MemoryStream extends ByteArrayOutputStream {
    public byte[] getBuffer() {
        // Returns the live array, which may be longer than getLength(); toArray copies only the
        // written bytes.
        return buf;
    }

    public long getLength() {
        return count;
    }

    public byte[] toArray() {
        return toByteArray();
    }
}
