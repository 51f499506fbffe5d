package com.aspose.gridweb.internal.helpers;

// Stand-in for the product's hidden-string decoder: it decodes nothing and
// returns an empty string, so the hidden texts stay hidden (see README).
public class StringDecoder {
    public static String decode(byte[] data) {
        return "";
    }
}
