package com.aspose.gridweb;

class ErrorReporter {
    // A text over the 32767-character cell limit.
    static void raise(String cellName) {
        throw new IllegalArgumentException("Text longer than 32767 characters at cell " + cellName);
    }
}
