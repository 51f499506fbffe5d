/*
 * One shared instance decodes a byte range as UTF-16LE; the length is in bytes, so it is twice the
 * character count.
 */
package com.aspose.gridweb;

import java.nio.charset.StandardCharsets;

// UTF-16LE text stored in formula token data.
class TextEncoding {
    private static final TextEncoding UNICODE = new TextEncoding();

    static TextEncoding unicode() {
        return UNICODE;
    }

    String getString(byte[] data, int offset, int byteLength) {
        return new String(data, offset, byteLength, StandardCharsets.UTF_16LE);
    }
}
