package com.aspose.gridweb;

import java.time.LocalDateTime;

// A date and time of day; a time read without a date has timeOnly set.
class DateTime {
    final LocalDateTime value;
    final boolean timeOnly;

    DateTime(LocalDateTime value, boolean timeOnly) {
        this.value = value;
        this.timeOnly = timeOnly;
    }
}
