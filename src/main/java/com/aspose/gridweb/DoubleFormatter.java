package com.aspose.gridweb;

import java.math.BigDecimal;
import java.math.MathContext;

// Number text of formulas: up to 15 significant digits, no trailing zeros, E+nn / E-nn for very
// large or very small magnitudes.
class DoubleFormatter {
    static void append(double value, StringBuilder sb, char decimalSeparator) {
        if (value == 0) {
            sb.append('0');
            return;
        }
        BigDecimal d = new BigDecimal(value).round(new MathContext(15)).stripTrailingZeros();
        int exponent = d.precision() - d.scale() - 1;
        if (exponent < 15 && exponent >= -9) {
            sb.append(d.toPlainString().replace('.', decimalSeparator));
            return;
        }
        String digits = d.unscaledValue().abs().toString();
        if (value < 0) {
            sb.append('-');
        }
        sb.append(digits.charAt(0));
        if (digits.length() > 1) {
            sb.append(decimalSeparator).append(digits, 1, digits.length());
        }
        sb.append(exponent < 0 ? "E-" : "E+").append(Math.abs(exponent));
    }
}
