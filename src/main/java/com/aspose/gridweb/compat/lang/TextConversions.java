package com.aspose.gridweb.compat.lang;

import java.math.BigDecimal;

public class TextConversions {
    // Text of a converter's value: null gives "", numbers are written plainly ("1E10" as "10000000000").
    public static String fromValue(Object value) {
        if (value == null) return "";
        if (value instanceof Double || value instanceof Float) {
            double d = ((Number) value).doubleValue();
            if (Double.isNaN(d) || Double.isInfinite(d)) return String.valueOf(d);
            return new BigDecimal(String.valueOf(d)).stripTrailingZeros().toPlainString();
        }
        return value.toString();
    }
}
