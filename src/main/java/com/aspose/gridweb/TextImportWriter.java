/*
 * Imports delimited text into a worksheet's cell storage in one pass. importText builds an
 * importer whose constructor derives parsers, buffers and caches from the load options and
 * workbook settings, then readRows reads the stream line by line. readRows splits each line on the
 * separator, tracks text-qualifier state across physical lines, and passes each finished field to
 * writeCell together with the row record and a position hint that is updated from the returned
 * index. writeCell picks a route (apostrophe prefix, formula, column converter, value cache,
 * number/date/boolean resolution, or plain text via writeText) and inserts or overwrites the cell
 * at its sorted position. The single cellValue token and resultBuffer are reused for every field,
 * and updateFastPath runs before any write because the shape of cached entries depends on the flag
 * it sets.
 */
package com.aspose.gridweb;

import com.aspose.gridweb.internal.helpers.StringUtil;
import com.aspose.gridweb.compat.lang.TextConversions;
import com.aspose.gridweb.compat.lang.io.TextStreamReader;
import com.aspose.gridweb.internal.helpers.PathUtil;
import com.aspose.gridweb.internal.helpers.StringBuilderUtil;
import java.util.HashMap;

/**
 * <p>Handles the single-pass parsing and writing of text files
 * (comma-separated values and similar) directly into the grid's
 * cell storage. One instance serves a single import and coordinates
 * the parser, cell writer and result buffer across every line.</p>
 */
class TextImportWriter {

    // ── Grid state ──────────────────────────────────────────────────────
    private final Workbook workbook;
    private final WorkbookContext context;
    private final StringPool constantPool;
    private final StyleTable formatPool;
    private final SheetModel sheet;
    private final RowCollection rows;

    // ── Import configuration ────────────────────────────────────────────
    private final TextLoadConfig loadOptions;
    /**
     * Entries map of the string pool, kept only when the pool held no entries at construction and
     * null otherwise; resolveValue returns null for texts that are keys of it.
     */
    private final HashMap constantsMap;
    /**
     * Value parser shared by number and date parsing, chosen by culture in the constructor;
     * writeCell also reads its decimal separator in the long-text filter.
     */
    private final ValueParser textParser;
    private final NumberTextParser numberParser;
    private final DateTextParser dateParser;
    /**
     * Per-column converters indexed by absolute column; when null, writeCell skips the converter
     * step entirely.
     */
    private final ColumnConverter[] converters;
    /**
     * Single result holder: resolveValue writes booleans into it and the converter branch writes
     * converted values into it, so its contents are only valid until the next field is processed.
     */
    private final ValueBuffer resultBuffer;
    /**
     * One token reused for every written cell; each write path sets its type, value, column and,
     * where needed, style before the token is inserted or set.
     */
    private final ArgumentToken cellValue = new ArgumentToken();
    /**
     * Maps raw field text to a cached entry, either a ready token or an array of {token, number
     * format string, format index} when the format must be merged with the target cell's base
     * style.
     */
    private final HashMap valueCache;
    /**
     * Used as a set of String results produced by column converters; the stored values are empty
     * strings and carry no meaning.
     */
    private final HashMap seenValues;
    /**
     * Selects the 1904 date system both for date serials and for the date range check.
     */
    private final boolean use1904;
    /**
     * When true, any text longer than 32767 characters causes ErrorReporter.raise with the cell's
     * name.
     */
    private final boolean limitStrings;

    // ── Mutable per-session state ───────────────────────────────────────
    private FormulaParser formulaCompiler;
    // True when no row or column from the import origin on carries a style other than the default.
    private boolean fastPath;

    // -----------------------------------------------------------------
    // Constructor — precomputes the flags and helpers that are
    // the same across every line and caches them.
    // -----------------------------------------------------------------
    private TextImportWriter(SheetModel sheet, TextLoadConfig loadOptions) {
        this.sheet = sheet;
        this.context = sheet.getDocument();
        this.workbook = context.getWorkbook();
        this.rows = sheet.getRows();

        // Dependencies from the workbook settings.
        WorkbookSettings settings = workbook.getSettings();
        use1904 = settings.isDate1904();
        limitStrings = settings.checksStringLength();

        // Shared string pool and style pool.
        constantPool = context.stringPool;
        // The map is held only if the pool is empty at this point; otherwise resolveValue skips
        // the pooled-text check.
        constantsMap = constantPool.getEntries().size() > 0 ? null : constantPool.getEntries();
        formatPool = context.getStyleTable();

        // Precompute configuration from the options.
        this.loadOptions = loadOptions;
        converters = loadOptions.getColumnConverters();
        ValueBuffer handler = null;
        if (converters != null) {
            handler = new ValueBuffer();
            // seenValues only exists when converters are present and converted text can later
            // reach number or date parsing.
            if (loadOptions.convertNumbers || loadOptions.convertDates) {
                seenValues = new HashMap();
            } else {
                seenValues = null;
            }
        } else {
            seenValues = null;
        }

        // Dependencies from the options.
        HashMap cache = null;
        ValueParser numberSource = null;
        if (loadOptions.convertNumbers) {
            // A load culture whose id differs from the workbook's culture gets its own
            // ValueParser; otherwise the workbook's parser is reused.
            if (loadOptions.getCulture() != null && loadOptions.getCulture().getId()
                    != settings.getCulture().getId()) {
                numberSource = new ValueParser(loadOptions.getCulture());
            } else {
                numberSource = settings.getValueParser();
            }
            numberParser = numberSource.getNumberParser();
            // The buffer is created lazily so that it exists whenever converters or any conversion
            // are enabled, since both resolveValue and the converter branch write into it.
            if (handler == null) handler = new ValueBuffer();
            // The value cache exists only when the cacheValues option is set, and only when some
            // conversion is enabled.
            if (loadOptions.cacheValues) cache = new HashMap();
        } else {
            numberParser = null;
        }

        if (loadOptions.convertDates) {
            if (!loadOptions.parsesNumbers()) {
                if (loadOptions.getCulture() != null && loadOptions.getCulture().getId()
                        != settings.getCulture().getId()) {
                    numberSource = new ValueParser(loadOptions.getCulture());
                } else {
                    numberSource = settings.getValueParser();
                }
                if (handler == null) handler = new ValueBuffer();
                if (loadOptions.cacheValues) cache = new HashMap();
            }
            dateParser = numberSource == null ? null : numberSource.getDateParser();
        } else {
            dateParser = null;
        }

        // The three final fields are assigned once here, after both branches have decided on the
        // parser, buffer and cache.
        textParser = numberSource;
        resultBuffer = handler;
        valueCache = cache;

        // Rename the first worksheet when requested.
        if (loadOptions.renameFirstSheet) {
            // Renaming needs a file name; without one the first sheet keeps its name.
            if (!StringUtil.isNullOrEmpty(workbook.getFileName())) {
                String trimmed = PathUtil.getFileName(workbook.getFileName());
                // The name is cut at the first dot, so "q1.data.csv" becomes "q1".
                int dotPos = trimmed.indexOf('.');
                String name;
                if (dotPos == -1) {
                    name = trimmed;
                } else {
                    // The cut point is capped at 31 characters: a dot at position 40 keeps the
                    // first 31 characters, while "report.csv" (dot at 6) gives "report".
                    int limit = dotPos >= 32 ? 31 : dotPos;
                    name = trimmed.substring(0, limit);
                }
                // Square brackets become parentheses, so "a[1]" turns into "a(1)".
                name = name.replace('[', '(');
                name = name.replace(']', ')');

                workbook.getWorksheets().sheet(0).setName(name);
            }
        }
    }

    // -----------------------------------------------------------------
    // Entry point
    // -----------------------------------------------------------------
    static void importText(TextStreamReader reader,
            SheetModel sheet,
            int topRow,
            int leftCol,
            TextLoadConfig options) throws Exception {
        // Each call uses a fresh importer, so caches and the fast-path flag never carry over
        // between imports.
        TextImportWriter importer = new TextImportWriter(sheet, options);
        importer.readRows(reader, topRow, leftCol);
    }

    // -----------------------------------------------------------------
    // Value resolution — determine if the text is a number, date or
    // boolean and return an appropriate value, or null for plain text.
    // -----------------------------------------------------------------
    private ParsedValue resolveValue(String text, int column) {
        // Null or empty text yields null, which makes the caller store the content as plain text.
        if (StringUtil.isNullOrEmpty(text)) return null;

        // Boolean literals
        if (StringUtil.areEqual(text, "TRUE")) {
            // Type 0 marks a boolean here; the switch in writeCell maps it to cell type 2.
            resultBuffer.setType(0);
            resultBuffer.setValue(BooleanConstants.TRUE);
            resultBuffer.setFormat(null);
            return resultBuffer;
        }
        if (StringUtil.areEqual(text, "FALSE")) {
            resultBuffer.setType(0);
            resultBuffer.setValue(BooleanConstants.FALSE);
            resultBuffer.setFormat(null);
            return resultBuffer;
        }

        // Skip conversion for keys of the pool's map unless a column converter produced them.
        if (constantsMap != null && constantsMap.containsKey(text)
                && (seenValues == null || !seenValues.containsKey(text))) {
            // Pooled texts stay text unless seenValues shows that a column converter produced
            // them.
            return null;
        }

        // Numeric and date parsing
        if (loadOptions.parsesNumbers() && numberParser.tryParse(text) != null) {
            return numberParser.getResult();
        }
        if (loadOptions.parsesDates() && dateParser.tryParse(text) != null) {
            return dateParser.getResult();
        }

        return null;
    }

    // -----------------------------------------------------------------
    // Cell writing
    // -----------------------------------------------------------------
    private int writeCell(RowRecord cells,
            int rowStyleIndex,
            int cellIndex,
            int column,
            int firstCell,
            StringBuilder sb) {
        // An empty field writes nothing and returns the hint unchanged, so an existing cell at
        // that column keeps its value.
        if (sb.length() == 0) return cellIndex;

        // Release the previous value of cells of type 4 or 5.
        cellIndex = cells.indexOf(column, cellIndex);
        if (cellIndex > -1) {
            int type = cells.getCellType(cellIndex);
            // The old value is released before it is overwritten, whichever route below writes the
            // new value.
            if (type == 5 || type == 4) {
                new SheetCell(
                        new SheetRow(sheet,
                                rows, cells, false),
                        cellIndex).release();
            }
        }

        // quotePrefix handling
        if (!loadOptions.keepLeadingApostrophe && sb.charAt(0) == '\'') {
            cellValue.setColumn(column);

            // The apostrophe itself does not count toward the 32767-character limit.
            if (limitStrings && sb.length() - 1 > 32767) {
                ErrorReporter.raise(
                        CellNames.getName(cells.getRow(), column));
            }

            cellValue.type = 4;
            cellValue.value = constantPool.add(
                    sb.substring(1));

            // A new cell copies the style resolved from its row and column, adds the quote prefix
            // and registers the result as a new style.
            if (cellIndex < 0) {
                CellFormat format = new CellFormat(context);
                format.copyFrom(formatPool.get(
                        SheetCell.resolveStyleIndex(sheet, rowStyleIndex, column)));
                format.setQuotePrefix(true);

                cellValue.styleIndex = formatPool.register(format);

                // Decodes the insertion point, for example -3 becomes position 2.
                cellIndex = -cellIndex - 1;
                cells.insert(cellIndex, cellValue);
            } else {
                // An existing cell's own style is used first; a negative value falls back to the
                // row or column style.
                int formatIndex = cells.getStyleIndex(cellIndex);
                if (formatIndex < 0) {
                    formatIndex = SheetCell.resolveStyleIndex(sheet, rowStyleIndex, column);
                }

                CellFormat format = new CellFormat(context);
                format.copyFrom(formatPool.get(formatIndex));
                format.setQuotePrefix(true);

                cellValue.styleIndex = formatPool.register(format);

                cells.setWithFlags(cellIndex, cellValue, 6);
            }
            // The buffer is cleared so that the next field starts empty.
            sb.setLength(0);
            return cellIndex;
        }

        // The text is taken from the buffer before the buffer is cleared for the next field.
        String content = StringBuilderUtil.asString(sb);
        sb.setLength(0);

        // Formula compilation
        if (loadOptions.parsesFormulas() && content.startsWith("=")) {
            cellValue.setColumn(column);
            // The cell is inserted first, so both branches below work on an existing index.
            if (cellIndex < 0) {
                cellIndex = -cellIndex - 1;
                cells.insert(cellIndex, cellValue);
            }

            // Create or reuse the formula parser.
            if (formulaCompiler == null) {
                // The parser is created on the first formula and reused for every later formula in
                // this import.
                formulaCompiler = new FormulaParser(
                        sheet.worksheet, 0, false);
                formulaCompiler.resetToWideMode();
                formulaCompiler.allowAnyName = false;
            }

            // The target row and column are set before each parse.
            formulaCompiler.cellRow = cells.getRow();
            formulaCompiler.cellCol = column;

            byte[] parsed = formulaCompiler.parseToBytes(content);
            // When parsing yields no bytes, the formula text is stored as a plain string instead.
            if (parsed != null) {
                SheetCell.setFormula(sheet,
                        cells, cellIndex, cellValue, parsed)
                        .setInBrace(formulaCompiler.inBrace);
            } else {
                cellValue.type = 4;
                cellValue.value = constantPool.add(content);
                cells.set(cellIndex, cellValue);
            }

            return cellIndex;
        }

        // Attempt to resolve the value
        int formatIndex = -1;
        ParsedValue valueResult = null;
        // Caching starts from the option but is switched off for converter results.
        boolean shouldCache = loadOptions.cacheValues;

        // Per-column converter
        if (converters != null) {
            // Columns past the end of the converter array use the last converter: with 3
            // converters, column 5 uses converters[2]. The absolute column is used here, not the
            // offset from firstCell.
            ColumnConverter converter = column < converters.length
                    ? converters[column]
                    : converters[converters.length - 1];
            // A missing converter or a null conversion result falls through to the normal number
            // and date resolution.
            if (converter != null) {
                Object resolved = converter.convert(content);
                if (resolved != null) {
                    valueResult = resultBuffer;
                    resultBuffer.setType(6);
                    resultBuffer.setValue(resolved);
                    resultBuffer.setFormat(converter.getFormat());
                    shouldCache = false;

                    cellValue.setColumn(column);
                    // Recording the converted string lets resolveValue still parse that text
                    // later, even if it is a pooled key.
                    if (seenValues != null && !seenValues.containsKey(resolved)) {
                        if (resolved instanceof String) {
                            seenValues.put(resolved, "");
                        }
                    }
                }
            }
        }

        if (valueResult == null) {
            // With no number or date conversion enabled, everything not handled above is stored as
            // text.
            if (!loadOptions.convertNumbers && !loadOptions.convertDates) {
                // Pure text fast path
                cellValue.setColumn(column);
                return writeText(cells, cellIndex, column, content);
            }

            // Filter long non-numeric text
            if (content.length() > 30) {
                int dotPos = content.indexOf('.');
                if (dotPos < 0 && '.' != textParser.getNumberFormat().getDecimalSeparator()) {
                    dotPos = content.indexOf(textParser.getNumberFormat().getDecimalSeparator());
                }

                if (dotPos > 30) {
                    dotPos = -1;
                } else if (dotPos > -1) {
                    for (int i = dotPos + 1; i < content.length(); i++) {
                        char c = content.charAt(i);
                        if (c < '0' || c > '9') {
                            dotPos = -1;
                            break;
                        }
                    }
                }

                if (dotPos < 0) {
                    cellValue.setColumn(column);

                    return writeText(cells, cellIndex, column, content);
                }
            }

            // Check the value cache.
            Object cachedEntry = loadOptions.cacheValues ? valueCache.get(content) : null;
            if (cachedEntry != null) {
                // In fast-path mode entries are always bare tokens, so the token is placed as-is
                // with only its column updated.
                if (fastPath) {
                    if (cellIndex < 0) {
                        cellIndex = -cellIndex - 1;
                        ArgumentToken cached = (ArgumentToken) cachedEntry;
                        cached.column = (short) column;
                        cells.insert(cellIndex, cached);
                    } else {
                        cells.setWithFlags(cellIndex, (ArgumentToken) cachedEntry, 6);
                    }
                    return cellIndex;
                }

                // For a new cell, a bare token is inserted directly, while an array entry merges
                // its number format with the cell's resolved base style.
                if (cellIndex < 0) {
                    final int idx = -cellIndex - 1;
                    if (cachedEntry instanceof ArgumentToken) {
                        ArgumentToken cached = (ArgumentToken) cachedEntry;
                        cached.column = (short) column;
                        cells.insert(idx, cached);
                    } else {
                        int targetFmt = SheetCell.resolveStyleIndex(sheet, rowStyleIndex, column);
                        Object[] entry = (Object[]) cachedEntry;
                        ArgumentToken cached = (ArgumentToken) entry[0];
                        cached.column = (short) column;
                        // With no base style, the merged style is computed once and kept on the
                        // cached token for later hits.
                        if (targetFmt < 0) {
                            if (cached.styleIndex < 0) {
                                cached.styleIndex = formatPool.addNumberFormat(
                                        ((Integer) entry[2]).intValue(),
                                        (String) entry[1], -1);
                            }
                            cells.insert(idx, cached);
                        } else {
                            // The merged style applies only to this insertion; the saved value is
                            // restored so the next hit merges from the same starting value.
                            int savedStyle = cached.styleIndex;
                            cached.styleIndex = formatPool.addNumberFormat(
                                    ((Integer) entry[2]).intValue(),
                                    (String) entry[1], targetFmt);
                            cells.insert(idx, cached);
                            cached.styleIndex = savedStyle;
                        }
                    }
                    return idx;
                }

                if (cachedEntry instanceof ArgumentToken) {
                    cells.set(cellIndex, (ArgumentToken) cachedEntry);
                } else {
                    // For an existing cell, the cell's own style takes precedence over the row and
                    // column style.
                    int targetFmt = cells.getStyleIndex(cellIndex);
                    if (targetFmt < 0) {
                        targetFmt = SheetCell.resolveStyleIndex(sheet, rowStyleIndex, column);
                    }
                    Object[] entry = (Object[]) cachedEntry;
                    ArgumentToken cached = (ArgumentToken) entry[0];
                    if (targetFmt < 0) {
                        if (cached.styleIndex < 0) {
                            cached.styleIndex = formatPool.addNumberFormat(
                                    ((Integer) entry[2]).intValue(),
                                    (String) entry[1], -1);
                        }
                        cells.setWithFlags(cellIndex, cached, 6);
                    } else {
                        int savedStyle = cached.styleIndex;
                        cached.styleIndex = formatPool.addNumberFormat(
                                ((Integer) entry[2]).intValue(),
                                (String) entry[1], targetFmt);
                        cells.setWithFlags(cellIndex, cached, 6);
                        cached.styleIndex = savedStyle;
                    }
                }
                return cellIndex;
            }

            // Slow path: full resolve
            cellValue.setColumn(column);
            // Full resolution runs on a cache miss; a null result means the text is not a boolean,
            // number or date.
            valueResult = resolveValue(content, column - firstCell);
            if (valueResult == null) {
                return writeText(cells, cellIndex, column, content);
            }
        }

        // Value dispatch
        String numberFormat = valueResult.getFormat();

        // Type 0 is a boolean from resolveValue, 1 a date, 4 a number, and other types such as 6
        // from converters go through trySetValue.
        switch (valueResult.getType()) {
            case 0:
                cellValue.type = 2;
                cellValue.value = valueResult.getValue();
                break;

            case 1: {
                DateTime dateVal = (DateTime) valueResult.getValue();
                // Dates outside the range of the active date system keep their original text and
                // get no format.
                if (!((ParsedDate) valueResult).isInRange(use1904)) {
                    // Outside the valid date range
                    cellValue.type = 4;
                    cellValue.value = constantPool.add(content);
                    numberFormat = null;
                    break;
                }
                // numberFormatMode 1 uses the parser's format index, 0 drops the format, and any
                // other value keeps the format string.
                if (loadOptions.numberFormatMode == 1) {
                    formatIndex = valueResult.getFormatIndex();
                } else if (loadOptions.numberFormatMode
                        == 0) {
                    numberFormat = null;
                }
                NumericCells.setNumber(DateSerials.toSerial(dateVal, use1904),
                        cellValue);
                break;
            }

            case 4: {
                // ParsedNumber supplies the number directly; other results carry a Double value.
                if (valueResult instanceof ParsedNumber) {
                    ParsedNumber number = (ParsedNumber) valueResult;
                    NumericCells.setNumber(number.getNumber(), cellValue);
                } else {
                    NumericCells.setNumber(((Double) valueResult.getValue()).doubleValue(),
                            cellValue);
                }
                if (numberFormat != null) {
                    if (loadOptions.numberFormatMode == 1) {
                        formatIndex = valueResult.getFormatIndex();
                    } else if (loadOptions.numberFormatMode
                            == 0) {
                        numberFormat = null;
                    }
                }
                break;
            }

            default:
                // When trySetValue declines the value, a date is turned into a serial (a negative
                // serial falls back to text), and anything else is converted to a string.
                if (!cellValue.trySetValue(valueResult.getValue(), true)) {
                    if (cellValue.type == 1) {
                        double serial = DateSerials.toSerial(
                                (DateTime) cellValue.value, use1904);
                        if (serial < 0) {
                            cellValue.type = 4;
                            cellValue.value = constantPool.add(content);
                            numberFormat = null;
                            break;
                        }
                        if (loadOptions.numberFormatMode == 1) {
                            formatIndex = valueResult.getFormatIndex();
                        } else if (loadOptions.numberFormatMode
                                == 0) {
                            numberFormat = null;
                        }

                        NumericCells.setNumber(serial, cellValue);
                    } else {
                        // String safety net
                        cellValue.type = 4;
                        // Non-date values become their text form, with the same 32767-character
                        // limit as other text.
                        String str = TextConversions.fromValue(cellValue.value);
                        if (limitStrings && str.length() > 32767) {
                            ErrorReporter.raise(
                                    CellNames.getName(cells.getRow(), column));
                        }
                        cellValue.value = constantPool.add(str);
                    }
                }
                break;
        }

        // Write or update the cell
        if (cellIndex < 0) {
            cellIndex = -cellIndex - 1;
            if (formatIndex > -1 || numberFormat != null) {
                // In fast-path mode there is no base style to merge, so the format is registered
                // against -1 and the cache holds a bare token.
                if (fastPath) {
                    cellValue.styleIndex = formatPool.addNumberFormat(
                            formatIndex,
                            numberFormat, -1);
                    if (shouldCache) {
                        valueCache.put(content,
                                new ArgumentToken(cellValue));
                    }
                } else {
                    // The number format is merged with the cell's row or column style, and the
                    // cache entry keeps the format data so that a later hit can redo the merge.
                    int targetFmt = SheetCell.resolveStyleIndex(sheet, rowStyleIndex, column);
                    cellValue.styleIndex = formatPool.addNumberFormat(
                            formatIndex,
                            numberFormat, targetFmt);
                    if (shouldCache) {
                        ArgumentToken cached = new ArgumentToken(cellValue);
                        // A real base style (neither -1 nor the default 15) clears the cached
                        // style, forcing later hits to merge with their own base; for example,
                        // target 20 caches -1, while target 15 keeps the merged index.
                        if (targetFmt > -1 && targetFmt != 15) {
                            cached.styleIndex = -1;
                        }
                        valueCache.put(content,
                                new Object[] {
                                        cached,
                                        numberFormat,
                                        formatIndex
                                });
                    }
                }
            } else if (shouldCache) {
                valueCache.put(content,
                        new ArgumentToken(cellValue));
            }
            cells.insert(cellIndex, cellValue);
        } else {
            if (formatIndex > -1 || numberFormat != null) {
                int targetFmt = cells.getStyleIndex(cellIndex);
                if (targetFmt < 0) {
                    targetFmt = SheetCell.resolveStyleIndex(sheet, rowStyleIndex, column);
                }

                cellValue.styleIndex = formatPool.addNumberFormat(
                        formatIndex,
                        numberFormat, targetFmt);
                if (shouldCache) {
                    // Cached like a new cell's entry, so that a later hit merges its own base style.
                    ArgumentToken cached = new ArgumentToken(cellValue);
                    if (targetFmt > -1 && targetFmt != 15) {
                        cached.styleIndex = -1;
                    }
                    // The entry shape follows fastPath so that it matches what the lookup above
                    // expects.
                    valueCache.put(content, fastPath ? (Object) cached
                            : new Object[] {cached, numberFormat, formatIndex});
                }
                cells.setWithFlags(cellIndex, cellValue, 6);
            } else {
                if (shouldCache) {
                    valueCache.put(content,
                            new ArgumentToken(cellValue));
                }
                cells.set(cellIndex, cellValue);
            }
        }

        return cellIndex;
    }

    // -----------------------------------------------------------------
    // Plain text or error value — simplest write path
    // -----------------------------------------------------------------
    private int writeText(RowRecord cells,
            int cellIndex,
            int column,
            String content) {
        // Text longer than 32767 characters is reported only when the workbook settings ask for
        // the length check.
        if (limitStrings && content.length() > 32767) {
            ErrorReporter.raise(
                    CellNames.getName(cells.getRow(), column));
        }

        // Text that parses as an error literal becomes an error cell (type 3); anything else is
        // pooled as a string (type 4).
        ErrorArrayItem error = ErrorArrayItem.parse(content);
        if (error != null) {
            cellValue.type = 3;
            cellValue.value = error;
        } else {
            cellValue.type = 4;
            cellValue.value = constantPool.add(content);
        }

        // A negative index is decoded to the insertion point; otherwise the existing cell is
        // overwritten.
        if (cellIndex < 0) {
            cellIndex = -cellIndex - 1;
            cells.insert(cellIndex, cellValue);
        } else {
            cells.set(cellIndex, cellValue);
        }
        return cellIndex;
    }

    // -----------------------------------------------------------------
    // Fast-path and row reading
    // -----------------------------------------------------------------
    private void updateFastPath(int firstRow, int firstCell) {
        // The flag starts true and is cleared by the first styled column, row or cell found at or
        // beyond the import origin.
        fastPath = true;

        // Column style check
        for (ColumnInfo columnInfo : (Iterable<ColumnInfo>) sheet.getColumns()) {
            // Columns left of the import origin do not affect the flag.
            if (columnInfo.getIndex() < firstCell) continue;
            if (!columnInfo.hasStyle()) continue;
            if (columnInfo.getStyleIndex() == 15) continue;
            fastPath = false;
            return;
        }

        // Cell storage check
        CellRows cellStorage = sheet.getRowStore();
        // Empty cell storage leaves the flag true.
        if (cellStorage.getCount() < 1) return;

        // Only rows from the first import row onward are scanned.
        IndexCursor rowCursor = cellStorage.cursorFrom(firstRow, -1, false);
        if (rowCursor == null) return;
        while (true) {
            int rowIdx = rowCursor.next();
            if (rowIdx < 0) break;
            RowRecord rowCells = cellStorage.get(rowIdx);
            // Any existing row style at or below the import row disables the fast path.
            if (SheetRow.getRowStyleIndex(rowCells) > -1) {
                fastPath = false;
                return;
            }
            IndexCursor cellCursor = rowCells.cursorFrom(firstCell, -1, false);
            if (cellCursor == null) continue;
            while (true) {
                int cellIdx = cellCursor.next();
                if (cellIdx < 0) break;
                int fmtIdx = rowCells.getStyleIndex(cellIdx);
                // -1 means no style and 15 is treated as the default, so only other indices clear
                // the flag.
                if (fmtIdx == -1) continue;
                if (fmtIdx != 15) {
                    fastPath = false;
                    return;
                }
            }
        }
    }

    private String readLine(TextStreamReader reader)
            throws Exception {
        String line = reader.readLine();
        // Null stripping only applies to Unicode input with the stripNullChars option set.
        if (loadOptions.isUnicode() && loadOptions.stripNullChars) {
            if (line != null && line.length() > 0) {
                // A line made of a single null character is skipped, and the next line is read in
                // its place.
                if (line.length() == 1 && line.charAt(0) == '\0') {
                    return readLine(reader);
                }
                char[] chars = line.toCharArray();
                // Every other character is checked, starting at 0 if the line begins with a null
                // and at 1 otherwise: "\0A\0B" checks positions 0 and 2. Any non-null among them
                // returns the line unchanged.
                int byteIndex = (chars[0] == '\0') ? 0 : 1;
                for (int ci = byteIndex; ci < chars.length; ci += 2) {
                    if (chars[ci] != '\0') return line;
                }
                // Check for \0\n\0 pattern
                if (reader.peek() == 0
                        && reader.read() != -1
                        && reader.peek() == 0x0A
                        && reader.read() != -1
                        && reader.peek() == 0) {
                    reader.read();
                }
                // Every null character is removed from the line, so "\0A\0B" becomes "AB".
                return StringUtil.replace(line, "\0", "");
            }
            return line;
        }
        return line;
    }

    // -----------------------------------------------------------------
    // Core row-reading loop
    // -----------------------------------------------------------------
    private void readRows(
            TextStreamReader reader,
            int topRow,
            int leftCol) throws Exception {
        // The stream is rewound, so reading always starts at the beginning whatever the reader's
        // current position.
        reader.getBaseStream().seek(0L, 0);
        LoadChecks.validate(
                sheet.getDocument().getWorkbook());

        char separatorChar = loadOptions.getSeparator();
        boolean multiCharSeparator;
        char[] delimiterChars;
        // For a multi-character separator, the loop below matches separatorChar at p and then
        // compares delimiterChars from index 1 onward.
        if (loadOptions.hasSingleCharSeparator()) {
            multiCharSeparator = false;
            delimiterChars = null;
        } else {
            multiCharSeparator = true;
            delimiterChars = loadOptions.getSeparatorText().toCharArray();
        }

        // This must run before any write, since writeCell reads fastPath both to store and to read
        // cache entries.
        updateFastPath(topRow, leftCol);

        // Prepare the sheet's cell storage.
        sheet.reserve(1000, 50);
        CellRows cellStorage = sheet.getRowStore();
        RowRecord rowStorage = null;
        // The template supplies the row number when a missing row has to be inserted.
        RowTemplate rowTemplate = new RowTemplate();
        rowTemplate.init(0, sheet);
        int rowStyleIndex = -1;
        // nextCell is the column the next field will go to; it restarts at leftCol for each new
        // row.
        int nextCell = 0;
        int currentRow = topRow;
        int currentRowIdx = -1;
        int cellHint = 0;
        // The initial cell capacity for inserted rows grows to the widest row so far; 80 fields
        // starting at leftCol give 81.
        int cellCapacity = 50;
        int maxColPos = -1;
        StringBuilder valueBuffer = new StringBuilder();
        // inQuote persists across physical lines, and flushPending marks that the current field
        // must be written even when it is empty.
        boolean inQuote = false;
        boolean flushPending = false;

        // Main parse loop
        while (reader.peek() != -1) {
            String line = readLine(reader);
            if (line == null) continue;
            // A line read inside a quoted field continues that field with a newline, and no new
            // row is started.
            if (inQuote) {
                valueBuffer.append('\n');
            } else {
                if (nextCell > leftCol)
                    cellCapacity = Math.max(
                            nextCell - leftCol + 1, cellCapacity);
                nextCell = leftCol;
                currentRowIdx++;
                // The previous row index plus one is passed as a search hint, since rows are
                // written in ascending order.
                currentRowIdx = cellStorage.indexOf(currentRow, currentRowIdx);
                // A missing row is inserted at the decoded insertion point with the current
                // capacity.
                if (currentRowIdx < 0) {
                    rowTemplate.row = currentRow;
                    currentRowIdx = cellStorage.insertRow(
                            -currentRowIdx - 1, rowTemplate,
                            cellCapacity);
                    rowStorage = cellStorage.get(currentRowIdx);
                    rowStyleIndex = -1;
                } else {
                    rowStorage = cellStorage.get(currentRowIdx);
                    // rowStyleIndex is the row's own style index, and -1 for newly inserted rows.
                    rowStyleIndex = SheetRow.getRowStyleIndex(rowStorage);
                }
                // cellHint is the cell position hint within the row, reset for each new row.
                cellHint = 0;
            }

            for (int p = 0; p < line.length(); p++) {
                if (loadOptions.hasTextQualifier
                        && line.charAt(p) == loadOptions.textQualifier) {
                    // A qualifier after field content is kept literally; otherwise it opens a
                    // quote, and the pending flag makes even an empty quoted field advance the
                    // column.
                    if (!inQuote) {
                        if (flushPending) {
                            valueBuffer.append(line.charAt(p));
                        } else {
                            inQuote = true;
                            flushPending = true;
                        }
                        continue;
                    }
                    // A doubled '"' inside quotes yields one literal quote, so "a""b" reads as
                    // a"b; any other following character closes the quote and is processed again
                    // outside it.
                    if (++p != line.length()) {
                        if (loadOptions.textQualifier == '"'
                                && line.charAt(p)
                                        == loadOptions.textQualifier) {
                            valueBuffer.append(loadOptions.textQualifier);
                        } else {
                            p--;
                            inQuote = false;
                        }
                        continue;
                    }
                    // A qualifier as the last character closes the quote and ends the line.
                    inQuote = false;
                    break;
                }
                if (inQuote)
                    valueBuffer.append(line.charAt(p));
                else if (line.charAt(p) != separatorChar) {
                    flushPending = true;
                    valueBuffer.append(line.charAt(p));
                } else {
                    // A separator at the start of a line marks the empty first field as pending,
                    // so its column is kept even when empty fields are skipped.
                    if (!flushPending && p == 0) {
                        flushPending = true;
                    }
                    if (multiCharSeparator) {
                        // The full separator is only compared when enough characters remain in the
                        // line.
                        if (p + delimiterChars.length
                                <= line.length()) {
                            boolean delimiterMatched = true;
                            for (int delimIndex = 1;
                                    delimIndex < delimiterChars.length;
                                    delimIndex++) {
                                if (line.charAt(p + delimIndex)
                                        != delimiterChars[delimIndex]) {
                                    delimiterMatched = false;
                                    break;
                                }
                            }
                            if (!delimiterMatched) {
                                flushPending = true;
                                valueBuffer.append(line.charAt(p));
                                continue;
                            }
                            // p moves past the matched separator; the loop increment then steps to
                            // the next field's first character.
                            p += delimiterChars.length - 1;
                        } else {
                            // Too few characters left for the separator: the rest of the line
                            // is text, written by the end-of-line flush.
                            valueBuffer.append(line, p,
                                    line.length());
                            flushPending = true;
                            break;
                        }
                    }
                    // When empty fields are skipped, consecutive separators do not advance the
                    // column: with skipEmptyFields, "a,,b" puts b at leftCol+1, and without it at
                    // leftCol+2.
                    if (flushPending || !loadOptions.skipEmptyFields) {
                        nextCell++;
                        int written = writeCell(
                                rowStorage, rowStyleIndex,
                                cellHint, nextCell - 1,
                                leftCol, valueBuffer);
                        flushPending = false;
                        // The returned index becomes the hint for the next cell in the same row.
                        cellHint = written;
                    }
                }
            }

            // While a quote is still open, the field and the row continue on the next line.
            if (inQuote) continue;

            // The last field of the line has no trailing separator, so it is written here.
            if (flushPending) {
                nextCell++;
                int written = writeCell(
                        rowStorage, rowStyleIndex,
                        cellHint, nextCell - 1,
                        leftCol, valueBuffer);
                flushPending = false;
                cellHint = written;
            }

            rowStorage.compact(0, 0);
            // The row number advances only once a logical line is complete, never inside a
            // multi-line quoted field.
            currentRow++;
            if (nextCell - 1 > maxColPos)
                maxColPos = nextCell - 1;
        }

        // Trailing cell flush.
        if (flushPending) {
            nextCell++;
            writeCell(
                    rowStorage, rowStyleIndex,
                    cellHint, nextCell - 1,
                    leftCol, valueBuffer);
            rowStorage.compact(0, 0);
            if (nextCell - 1 > maxColPos)
                maxColPos = nextCell - 1;
        }

        // Once all rows are written, the storage is trimmed, the sheet bounds are refreshed and
        // the widest written column is recorded as the sheet's maximum column.
        cellStorage.trim(-10, 0);
        sheet.updateBounds();
        sheet.setMaxColumn((short) maxColPos);
    }

}
