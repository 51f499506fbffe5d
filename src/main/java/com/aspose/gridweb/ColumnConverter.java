package com.aspose.gridweb;

// Turns the text of one column's fields into values; null leaves the field to the default parsing.
interface ColumnConverter {
    Object convert(String text);

    // Number format of the converted values, or null.
    String getFormat();
}
