/*
 * Reshapes Double.toString output into formula text by dropping a trailing ".0" and signing
 * positive exponents.
 */
package com.aspose.gridweb.internal.helpers;

// Round-trip text of a number in the formula form: 1E+21, -1.5E-22, 0.
public class DoubleText {
    public static String format(double value) {
        // Also catches -0.0, which would otherwise come out as "-0".
        if (value == 0) {
            return "0";
        }
        String s = Double.toString(value);
        int e = s.indexOf('E');
        if (e < 0) {
            return s.endsWith(".0") ? s.substring(0, s.length() - 2) : s;
        }
        String mantissa = s.substring(0, e);
        if (mantissa.endsWith(".0")) {
            mantissa = mantissa.substring(0, mantissa.length() - 2);
        }
        String exponent = s.substring(e + 1);
        // For example, 1.0E21 gives mantissa "1" and exponent "21", hence 1E+21; "-22" keeps its
        // own sign.
        return mantissa + (exponent.startsWith("-") ? "E" : "E+") + exponent;
    }
}
