package com.aspose.gridweb.internal.core;

// Names of sheets, tables and functions compare without regard to case.
public class NameMatcher {
    public static boolean matches(String a, String b) {
        return a == null ? b == null : a.equalsIgnoreCase(b);
    }
}
