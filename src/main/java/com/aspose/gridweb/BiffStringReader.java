package com.aspose.gridweb;

import java.nio.charset.Charset;

// Text encoding of the workbook's default code page; fixed, so names built from it do not depend
// on the platform.
class BiffStringReader {
    private static final BiffStringReader DEFAULT = new BiffStringReader(Charset.forName("windows-1252"));

    private final Charset charset;

    private BiffStringReader(Charset charset) {
        this.charset = charset;
    }

    static BiffStringReader getDefault() {
        return DEFAULT;
    }

    byte[] getBytes(String s) {
        return s.getBytes(charset);
    }
}
