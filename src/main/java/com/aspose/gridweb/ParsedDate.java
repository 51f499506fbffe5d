package com.aspose.gridweb;

import java.time.LocalDate;

class ParsedDate extends ParsedValue {
    ParsedDate() {
        type = 1;
    }

    // Whether the date fits the date system: from 1900-01-01 (or 1904-01-01) to 9999-12-31.
    boolean isInRange(boolean date1904) {
        DateTime date = (DateTime) value;
        if (date.timeOnly) return true;
        LocalDate day = date.value.toLocalDate();
        return !day.isBefore(LocalDate.of(date1904 ? 1904 : 1900, 1, 1)) && day.getYear() <= 9999;
    }
}
