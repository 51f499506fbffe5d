/*
 * Holds the options of a delimited text load, with defaults on the fields: a comma separator, a
 * double-quote qualifier, UTF-8, and numbers and dates converted. Public setters change the
 * options, the loader reads them through package accessors, and withRename returns a changed copy.
 */
package com.aspose.gridweb;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

// Options of a delimited text load.
public class TextLoadConfig implements Cloneable {
    /**
     * May hold more than one character; getSeparator returns only the first, so callers check
     * hasSingleCharSeparator before using it.
     */
    String separator = ",";
    boolean hasTextQualifier = true;
    char textQualifier = '"';
    boolean skipEmptyFields;
    boolean keepLeadingApostrophe;
    boolean parseFormulas;
    boolean convertNumbers = true;
    boolean convertDates = true;
    boolean cacheValues = true;
    // 1 = built-in format index, 0 = no format, other = the format string.
    int numberFormatMode = 2;
    boolean stripNullChars = true;
    boolean renameFirstSheet;
    Charset encoding = StandardCharsets.UTF_8;
    Culture culture;
    ColumnConverter[] columnConverters;

    public TextLoadConfig() {
    }

    public void setSeparator(String separator) {
        this.separator = separator;
    }

    // Numbers and dates in the fields become values; otherwise every field is text.
    public void setConvertNumericData(boolean convert) {
        convertNumbers = convert;
        convertDates = convert;
    }

    // Fields starting with = become formulas.
    public void setParseFormulas(boolean parse) {
        parseFormulas = parse;
    }

    char getSeparator() {
        return separator.charAt(0);
    }

    boolean hasSingleCharSeparator() {
        return separator.length() == 1;
    }

    String getSeparatorText() {
        return separator;
    }

    boolean parsesNumbers() {
        return convertNumbers;
    }

    boolean parsesDates() {
        return convertDates;
    }

    boolean parsesFormulas() {
        return parseFormulas;
    }

    boolean isUnicode() {
        // True for any charset whose canonical name starts with UTF-16, such as UTF-16LE or
        // UTF-16BE; the default UTF-8 gives false.
        return encoding.name().startsWith("UTF-16");
    }

    Culture getCulture() {
        return culture;
    }

    ColumnConverter[] getColumnConverters() {
        return columnConverters;
    }

    TextLoadConfig withRename(boolean rename) {
        // Object.clone makes a shallow copy, so culture, encoding and the columnConverters array
        // are shared with the original, and only renameFirstSheet differs.
        try {
            TextLoadConfig copy = (TextLoadConfig) clone();
            copy.renameFirstSheet = rename;
            return copy;
        } catch (CloneNotSupportedException e) {
            // Not expected, since the class implements Cloneable; the exception is wrapped so
            // callers need not handle a checked exception.
            throw new IllegalStateException(e);
        }
    }
}
