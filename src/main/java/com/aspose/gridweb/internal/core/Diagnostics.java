package com.aspose.gridweb.internal.core;

// Debug log for states that should not happen; never fatal.
public class Diagnostics {
    public static void report(String message) {
        System.getLogger("com.aspose.gridweb").log(System.Logger.Level.DEBUG, message);
    }
}
