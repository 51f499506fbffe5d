package com.aspose.gridweb.internal.helpers;

// Debug trace of the formula code; off.
public class DebugLog {
    public static boolean isEnabled() {
        return false;
    }

    public static void write(String message) {
        System.err.println(message);
    }
}
