package com.aspose.gridweb;

import java.time.LocalDate;

class DateSerials {
    private static final long EPOCH_1900 = LocalDate.of(1899, 12, 30).toEpochDay();
    private static final long EPOCH_1904 = LocalDate.of(1904, 1, 1).toEpochDay();

    // Serial date: whole days plus the time of day as a fraction. The 1900 system counts
    // 1900-02-29 as a day, so dates before 1900-03-01 are one less; a time without a date is day 0.
    static double toSerial(DateTime date, boolean date1904) {
        double time = date.value.toLocalTime().toSecondOfDay() / 86400.0
                + date.value.getNano() / 86400e9;
        if (date.timeOnly) return time;
        long day = date.value.toLocalDate().toEpochDay();
        if (date1904) return day - EPOCH_1904 + time;
        long days = day - EPOCH_1900;
        if (days < 61) days--;
        return days < 0 ? days : days + time;
    }
}
