package com.aspose.gridweb;

class NumberUtil {
    // Equal to about 15 significant digits, as spreadsheet comparisons are.
    static boolean equal(double a, double b) {
        if (a == b) {
            return true;
        }
        return Math.abs(a - b) <= Math.max(Math.abs(a), Math.abs(b)) * 1e-15;
    }
}
