/*
 * Turns a formula's token bytes into formula text by acting as the visitor that the token reader
 * calls for each token during traverse. The reader is a TokenReaderBiff8 or a TokenReaderBiff5,
 * picked by the base's biff8 flag. Each operand-producing visit records the operand's start in
 * operandStack and writes a placeholder character, the argument separator, followed by the operand
 * text. Operator and function visits then pop those positions and rewrite placeholders into
 * operators, parentheses or call names, and placeholders left between call arguments become the
 * separators. The entry points load the reader before calling buildFormula, which renders whatever
 * the reader holds; sheet, book and name prefixes are built on demand and cached in sheetCache and
 * nameCache.
 */
package com.aspose.gridweb;

import com.aspose.gridweb.internal.helpers.DebugLog;
import com.aspose.gridweb.internal.helpers.DoubleText;
import com.aspose.gridweb.internal.helpers.IntegerUtil;
import com.aspose.gridweb.internal.helpers.PathUtil;
import com.aspose.gridweb.internal.helpers.TextEdit;
import com.aspose.gridweb.internal.helpers.StringDecoder;
import com.aspose.gridweb.shared.util.ByteConverter;
import com.aspose.gridweb.internal.helpers.StringBuilderUtil;
import com.aspose.gridweb.internal.helpers.StringUtil;
import com.aspose.gridweb.shared.util.format.HexFormatter;

import java.util.HashMap;
import java.util.Stack;

/**
 * Builds the text of formulas from their token form, see
 * {@link #buildFormula(StringBuilder) buildFormula}.
 */
class FormulaStringBuilder extends FormulaVisitorBase implements FormulaTokenVisitor {
    /**
     * Reader over the loaded token bytes. Each visit moves its position past the token it handled
     * with advance or a skip call, by that token's byte size.
     */
    private final TokenReader tokenReader;

    /**
     * Output positions, as boxed Integers, of the placeholder in front of each operand not yet
     * consumed. A binary operator pops one entry; a call with n arguments pops n - 1 and keeps the
     * first, which then stands for the whole call.
     */
    private final Stack operandStack;
    /**
     * Number of extern sheet entries. sheetCache keys below this value hold extern-sheet prefix
     * texts; keys from here on hold worksheet texts, keyed by sheetOffset plus the sheet index.
     */
    private final int sheetOffset;
    /**
     * Cache key for the workbook file-name prefix, one past the last worksheet key. Example: 3
     * extern entries and 2 sheets give extern keys 0-2, sheet keys 3-4 and this key 5, so the
     * three ranges do not overlap for valid indices.
     */
    private final int bookPrefixKey;
    /**
     * When true, externalRefPrefix writes book numbers from bookNumbers instead of linkIndex + 1,
     * and links that report themselves restricted still show their sheet names.
     */
    public final boolean renumberBooks;

    /**
     * Name text by token key. visitName uses Integer name indexes and visitNameX uses Long
     * combined keys. An Integer never equals a Long, so the two kinds cannot collide. The map is
     * created on first use.
     */
    private HashMap nameCache;
    /**
     * Prefix texts ending in '!', keyed as described for sheetOffset and bookPrefixKey. Whichever
     * lookup runs first creates the map.
     */
    private HashMap sheetCache;
    /**
     * Builder the formula is written into. buildFormula sets it, and every visit appends to or
     * rewrites it.
     */
    private StringBuilder output;
    /**
     * Renumbered book index per external link. It is filled only for kind 2 with target formats 6
     * to 9 and a non-empty link list; skipped links keep 0.
     */
    private int[] bookNumbers;
    /**
     * File-name prefix, computed once by bookPrefix and then reused.
     */
    private String bookPrefixText = null;

    /**
     * Passes target format 255, which the main constructor replaces by the workbook's own file
     * format when kind is 2.
     */
    public FormulaStringBuilder(Workbook workbook, int kind) {
        this(workbook, kind, false, 255);
    }

    /**
     * The wide flag passed on is true unless the workbook reports the old format.
     */
    public FormulaStringBuilder(Workbook workbook, int kind, boolean isArray) {
        this(workbook, kind, isArray, 255, !workbook.isOldFormat());
    }

    public FormulaStringBuilder(Workbook workbook, int kind, boolean isArray, int targetFormat) {
        this(workbook, kind, isArray, targetFormat, !workbook.isOldFormat());
    }

    public FormulaStringBuilder(CellRangeRef holder, int kind) {
        this(holder, kind, false);
    }

    /**
     * Builds for the holder's workbook, then calls attachRange once the base and this class are
     * fully set up.
     */
    public FormulaStringBuilder(CellRangeRef holder, int kind, boolean isArray) {
        this(holder.getWorkbook(), kind, isArray, 255);
        attachRange(holder);
    }

    /**
     * Chooses the token reader. For kind 2 it also resolves the target format and decides whether
     * external book numbers are renumbered; any other kind leaves renumberBooks false.
     */
    public FormulaStringBuilder(Workbook workbook, int kind, boolean isArray, int targetFormat, boolean wideBiff) {
        super(workbook, kind, isArray, targetFormat, wideBiff);
        operandStack = new Stack();
        sheetOffset = worksheets.getExternSheets().getEntryCount();
        bookPrefixKey = sheetOffset + worksheets.sheetCount();

        if (biff8) {
            tokenReader = new TokenReaderBiff8();
        } else {
            tokenReader = new TokenReaderBiff5();
        }

        // A target format of 255 is replaced by the workbook's file format before the switch.
        if (kind == 2) {
            if (targetFormat == 255) {
                targetFormat = workbook.getFileFormat();
            }

            switch (targetFormat) {
            case 6:
            case 7:
            case 8:
            case 9:
                renumberBooks = true;
                // skip starts at -1 so that the first kept link gets number 1 when nothing before
                // it was skipped. Example: links [self, A, B] raise skip to 0, then A = 1 - 0 = 1
                // and B = 2. Links [A, self, B] give A = 0 - (-1) = 1 and B = 2 - 0 = 2.
                int skip = -1;

                ExternalLinkSheet links = worksheets.getExternalLinks();
                if ((links != null) && (links.size() > 0)) {
                    bookNumbers = new int[links.size()];

                    for (int i = 0; i < bookNumbers.length; i++) {
                        ExternalLinkEntry link = links.get(i);

                        // A link keeps a number when it has a nonzero type under biff8 or a
                        // non-blank path. Self-referencing links and all others raise skip, and
                        // their slot stays 0.
                        if (link.isSelfReferencing()) {
                            skip++;
                        } else if (((link.type() != 0) && biff8) || ((link.getPath() != null) && !"".equals(link.getPath()
                                                                                                  .trim()))) {
                            bookNumbers[i] = i - skip;
                        } else {
                            skip++;
                        }
                    }
                }

                break;

            case 15:
                specialSyntax = true;
                renumberBooks = false;

                break;

            case 16:
                renumberBooks = false;

                break;

            default:
                renumberBooks = false;
            }
        } else {
            renumberBooks = false;
        }
    }

    /**
     * Releases the base state, the renumber table, both caches and the reference to the output
     * builder. The caches are lazily recreated by the next lookup that needs them.
     */
    @Override
    public void dispose() {
        super.dispose();
        bookNumbers = null;

        if (nameCache != null) {
            nameCache.clear();
            nameCache = null;
        }

        if (sheetCache != null) {
            sheetCache.clear();
            sheetCache = null;
        }

        output = null;
    }

    @Override
    public int getKind() {
        return 2;
    }

    /**
     * With inline names on, the name and 3-D reference visits let the reader write sheet and name
     * text itself instead of resolving indexes through the workbook tables.
     */
    public boolean usesInlineNames() {
        return tokenReader.usesInlineNames();
    }

    public void setInlineNames(boolean flag) {
        tokenReader.setInlineNames(flag);
    }

    /**
     * Loads the bytes into the shared reader and returns it; a following buildFormula call renders
     * them.
     */
    public TokenReader loadTokens(byte[] data, int index, int length) {
        tokenReader.load(data, index, length);

        return tokenReader;
    }

    /**
     * Null tokens give empty text without touching the reader. The result is whatever buildFormula
     * left in output, including partial text after a stopped traversal.
     */
    public String toFormulaString(byte[] tokens, int index, int length) {
        if (null == tokens) {
            return "";
        }

        tokenReader.load(tokens, index, length);

        buildFormula(new StringBuilder(tokens.length));

        return StringBuilderUtil.asString(output);
    }

    // Text of the bytes the parser compiles: the token length (2 bytes), the tokens, the extra data.
    String toFormulaString(byte[] compiled) {
        // The mask reads the two length bytes as unsigned, so a length above 32767 is not taken as
        // negative.
        return toFormulaString(compiled, 2, ByteConverter.toInt16(compiled, 0) & 0xffff);
    }

    /**
     * Appends after whatever sb already holds. buildFormula treats sb's current length as the
     * formula start, so earlier text is left alone. Null tokens add nothing.
     */
    public void appendFormula(byte[] tokens, int index, int length, StringBuilder sb) {
        if (null == tokens) {
            return;
        }

        tokenReader.load(tokens, index, length);

        buildFormula(sb);
    }

    public void buildFormula(StringBuilder sb) {
        // Clearing first keeps positions left by an earlier stopped or unbalanced build from being
        // popped as operands of this one.
        operandStack.clear();
        output = sb;

        // The first operand's placeholder lands at this index, so this is the character later
        // replaced by '='. Example, with S as the separator: tokens 1, 2 and Add write S1, then
        // S1S2; Add pops index 2 and writes '+', giving S1+2, and the end turns index 0 into '='
        // for =1+2.
        final int formulaStart = sb.length();

        // When traverse returns true, an error text ending with the current byte in hex and ']' is
        // reported. If anything was written, the start character becomes '=' so the partial text
        // still reads as a formula; the length check keeps setCharAt from running past the end.
        if (tokenReader.traverse(this)) {
            StringBuilder ref = new StringBuilder();
            ref.append(StringDecoder.decode(new byte[] {  }));
            HexFormatter.appendHex(ref, tokenReader.currentByte());
            ref.append(']');
            reportError(ref);

            if (output.length() > formulaStart) {
                output.setCharAt(formulaStart, '=');
            }

            return;
        }

        // When the reader flags the tokens as invalid, sb is cut back to formulaStart, which
        // discards everything this call appended.
        if (tokenReader.isInvalid()) {
            sb.setLength(formulaStart);

            return;
        }

        // A complete formula leaves exactly one operand on the stack.
        if (operandStack.size() != 1) {
            // With no operand left there is no placeholder at formulaStart to turn into '='. The
            // method only logs when DebugLog is enabled and returns.
            if (operandStack.size() < 1) {
                if (DebugLog.isEnabled()) {
                    StringBuilder msg = new StringBuilder();
                    msg.append("[FormulaBuild]Empty formula");
                    appendContext(msg);
                    DebugLog.write(StringBuilderUtil.asString(msg));
                }

                return;
            }

            // More than one leftover operand is reported as an error, but the text is still
            // finished with '='.
            reportErrorMessage(StringDecoder.decode(new byte[] {  }));
        }

        output.setCharAt(formulaStart, '=');
    }

    // Each operand starts with a placeholder character that is later
    // overwritten by the operator or separator joining it to the previous one.
    private void beginOperand(FormulaOperandWriter expression) {
        operandStack.push(output.length());
        output.append(argumentSeparator);

        expression.writeTo(output, this);
    }

    /**
     * Turns the right operand's placeholder into the binary operator and steps over the one-byte
     * token. The left operand stays on the stack as the start of the combined expression.
     */
    private void setOperatorSymbol(char operator) {
        final int idx = ((Integer) operandStack.pop()).intValue();

        output.setCharAt(idx, operator);
        tokenReader.advance(1);
    }

    /**
     * Writes a two-character operator. The placeholder gets the second character, and the first is
     * inserted before it. Example: SA1SB1, with B1's placeholder at 3, becomes SA1=B1 and then
     * SA1<=B1.
     */
    private void insertOperatorPrefix(char prefix, char symbol) {
        final int idx = ((Integer) operandStack.pop()).intValue();

        output.setCharAt(idx, symbol);
        output.insert(idx, prefix);
        tokenReader.advance(1);
    }

    /**
     * Localizes the function name that fills length characters from beginIdx in output. A name
     * starting with _xlfn. or _xll. keeps that prefix, and only the part after it is localized;
     * its letters are matched case-insensitively by OR-ing 0x20. Any other name is localized
     * whole. Only the name span is rewritten, and only when the localized form differs, so
     * positions before beginIdx stay valid.
     */
    private void localizeFunctionName(int beginIdx, int length) {
        String s;

        // length > 5 makes the characters up to beginIdx + 4 safe to read. The six-character
        // prefix also needs length > 6, so that something follows it.
        if ((length > 5) && (output.charAt(beginIdx) == '_') &&
                ((output.charAt(beginIdx + 1) | 0x20) == 'x') &&
                ((output.charAt(beginIdx + 2) | 0x20) == 'l')) {
            if ((length > 6) && (output.charAt(beginIdx + 5) == '.') &&
                    ((output.charAt(beginIdx + 3) | 0x20) == 'f') &&
                    ((output.charAt(beginIdx + 4) | 0x20) == 'n')) {
                // Example: _xlfn.ABC, of length 9, localizes ABC, the 3 characters from beginIdx +
                // 6.
                s = output.substring(beginIdx + 6, (beginIdx + 6) + (length - 6));

                String val = environment.getSettings().getGlobalization().localizeFunction(s);

                if (!StringUtil.areEqual(s, val)) {
                    TextEdit.replace(output, beginIdx + 6, s.length(),
                        val);
                }

                return;
            } else if ((output.charAt(beginIdx + 4) == '.') &&
                    ((output.charAt(beginIdx + 3) | 0x20) == 'l')) {
                s = output.substring(beginIdx + 5, (beginIdx + 5) + (length - 5));

                String val = environment.getSettings().getGlobalization().localizeFunction(s);

                if (!StringUtil.areEqual(s, val)) {
                    TextEdit.replace(output, beginIdx + 5, s.length(),
                        val);
                }

                return;
            }
        }

        s = output.substring(beginIdx, beginIdx + length);

        String val = environment.getSettings().getGlobalization().localizeFunction(s);

        if (!StringUtil.areEqual(s, val)) {
            TextEdit.replace(output, beginIdx, s.length(), val);
        }
    }

    /**
     * Replaces a call by an empty operand. With no arguments, a new placeholder operand is pushed.
     * Otherwise the arguments after the first are popped and everything after the first argument's
     * placeholder is deleted, so only that placeholder remains as the call's operand. Example:
     * SA1SB1 with two arguments becomes S.
     */
    private void collapseOperands(int nArgs) {
        if (nArgs == 0) {
            operandStack.push(output.length());
            output.append(argumentSeparator);
        } else {
            if (nArgs > 1) {
                int i = nArgs;

                while (i > 1) {
                    operandStack.pop();
                    i--;
                }
            }

            // The + 1 keeps the placeholder itself, which later becomes an operator, a separator
            // or '='.
            final int substart = ((Integer) operandStack.peek()).intValue() + 1;
            final int sublen = output.length() - substart;

            output.delete(substart, substart + sublen);
        }

        output.append("");
    }

    /**
     * Wraps the top nArgs operands into a call. The arguments after the first are popped, but
     * their placeholders stay in the text as argument separators. The name and '(' are inserted
     * right after the first argument's placeholder, whose stack entry then stands for the call.
     * Example: SA1SB1 with SUM and 2 arguments becomes SSUM(A1SB1), which ends as =SUM(A1,B1) when
     * the separator is a comma.
     */
    private void appendFunction(String func, int nArgs) {
        if (localized) {
            func = environment.getSettings().getGlobalization().localizeFunction(func);
        }

        // A call without arguments is a new operand of its own, such as SPI().
        if (nArgs == 0) {
            operandStack.push(output.length());
            output.append(argumentSeparator);
            output.append(func);
            output.append("()");
            return;
        }

        if (nArgs > 1) {
            int i = nArgs;

            while (i > 1) {
                operandStack.pop();
                i--;
            }
        }

        int idx = ((Integer) operandStack.peek()).intValue() + 1;

        output.insert(idx, func + "(");
        output.append(')');
    }

    /**
     * Writes a table reference from the extended token at the reader's position. The table and
     * column names come from this workbook's table, or, for a table in another workbook, from
     * names stored in the token's extra data.
     */
    private void appendStructuredRef() {
        final byte[] data = tokenReader.getData();
        final int pos = tokenReader.position();

        // Bit 0x10 of the flags byte at pos + 5 marks the reference as unusable, and #REF! is
        // written.
        if ((data[pos + 5] & 0xff & 0x10) != 0) {
            output.append("#REF!");

            return;
        }

        // The extern sheet index is the unsigned 16-bit value at pos + 2; an index past the extern
        // table gives #REF!.
        final int idx = ByteConverter.toInt16(data, pos + 2) & 0xffff;

        if (idx >= worksheets.getExternSheets().getEntryCount()) {
            output.append("#REF!");

            return;
        }

        final AreaRef area = worksheets.getExternSheets().getEntry(idx);

        if (area == null) {
            output.append("#REF!");

            return;
        }

        int linkIndex = area.linkIndex & 0xffff;
        int columnMode = 0;
        String firstCol = null;
        String lastCol = null;
        // Whether the table name may be left out because the current cell lies inside the table.
        boolean withinTable = true;
        byte rowArea;
        String name;

        // The table is looked up in this workbook when the link is this workbook, or when bits
        // 0x30 of the flags byte are not 0x20 and the link has no table data. Otherwise the names
        // are read from the extra data.
        if ((linkIndex == worksheets.selfLinkIndex()) ||
                (((data[pos + 5] & 0xff & 48) != 32) &&
                 !worksheets.getExternalLinks().get(linkIndex).hasTableData())) {
            // Table of this workbook
            final int sheet = area.firstSheet & 0xffff;

            if ((sheet < 0) || (sheet >= worksheets.sheetCount())) {
                output.append("#REF!");

                return;
            }

            // The table id is the 32-bit value at pos + 6, searched on the sheet named by the
            // extern entry's first sheet.
            final Table table = worksheets.sheet(sheet).getTables().getById(ByteConverter.toInt32(data,
                        pos + 6));

            if ((table == null) || (((data[pos + 5] & 0xff) & 0x20) != 0)) {
                output.append("#REF!");

                return;
            }

            name = table.getName();

            // This byte packs the column selection in bits 0-1 (0: none, 1: one column, 2: a
            // column range) and the row area in bits 2-6. Example: 0x11 gives column mode 1 and
            // row area 4.
            byte b = data[pos + 4];

            // The column selection
            columnMode = b & 0xff & 3;

            // The requested area
            rowArea = (byte) (((b & 0xff) >> 2) & 0x1f);

            // withinTable is cleared unless the current cell is on the table's sheet and inside
            // its row and column bounds. Only inside the table may a single-column reference leave
            // out the table name.
            if ((currentSheet == null) ||
                    (currentSheet.getIndex() != sheet) ||
                    (currentRow < table.firstRow()) ||
                    (currentRow > table.lastRow()) ||
                    (currentColumn < table.firstCol()) ||
                    (currentColumn > table.lastCol())) {
                withinTable = false;
            }

            if (columnMode == 1) {
                int col = ByteConverter.toInt16(data, pos + 10) & 0xffff;

                // Column indexes are checked against the table's column count. An out-of-range
                // first column gives #REF!; an out-of-range last column falls back to the first.
                if (col >= table.getColumns().getCount()) {
                    output.append("#REF!");

                    return;
                }

                firstCol = table.getColumns().get(col)
                                .getName();
                lastCol = firstCol;
            } else if (columnMode == 2) {
                int first = ByteConverter.toInt16(data, pos + 10) & 0xffff;
                int last = ByteConverter.toInt16(data, pos + 12) & 0xffff;

                if (first >= table.getColumns().getCount()) {
                    output.append("#REF!");

                    return;
                }

                if (last >= table.getColumns().getCount()) {
                    last = first;
                }

                firstCol = table.getColumns().get(first)
                                .getName();
                lastCol = table.getColumns().get(last)
                               .getName();
            }
        } else {
            // Table of an external workbook, its names follow the token
            withinTable = false;
            // Passing 65534 for both sheets makes externalRefPrefix write the book part with no
            // sheet name.
            output.append(externalRefPrefix(linkIndex, 65534, 65534));

            // Extra data read here: a flag byte saying whether columns follow, a row-area byte
            // (low 5 bits), one more byte, then a character count and the UTF-16 table name. The
            // column part skips 2 bytes, reads the mode byte, moves 4 on, then reads the first
            // column name; mode 2 then skips 3 bytes and reads the last column name.
            int pos1 = tokenReader.extraDataPosition();
            final boolean hasColumns = data[pos1] != 0;

            rowArea = (byte) (data[pos1 + 1] & 0xff & 0x1f);
            pos1 += 3;

            // Lengths are stored in characters, the text is UTF-16.
            int byteLen = (ByteConverter.toInt16(data, pos1) & 0xffff) << 1;

            pos1 += 2;
            // Example: a stored count of 5 reads 10 bytes for a five-character name.
            name = TextEncoding.unicode().getString(data, pos1, byteLen);
            pos1 += byteLen;

            if (hasColumns) {
                pos1 += 2;
                columnMode = data[pos1] & 0xff;
                pos1 += 4;
                byteLen = (ByteConverter.toInt16(data, pos1) & 0xffff) << 1;
                pos1 += 2;
                firstCol = TextEncoding.unicode().getString(data, pos1, byteLen);
                pos1 += byteLen;

                if (columnMode == 2) {
                    pos1 += 3;
                    byteLen = (ByteConverter.toInt16(data, pos1) & 0xffff) << 1;
                    pos1 += 2;
                    lastCol = TextEncoding.unicode().getString(data, pos1, byteLen);
                    pos1 += byteLen;
                }
            }

            // Moves the reader's extra-data position past the names just read, so later extra-data
            // reads start after them.
            tokenReader.setExtraDataPosition(pos1);
        }

        // Row area values: 1 all rows, 16 this row, 8 totals, 2 headers, 4 data, 6 headers with
        // data, 12 data with totals; any other value uses the plain column form after the switch.
        // Example: table Tbl, row area 4 and column Amt give Tbl[[#Data],[Amt]] when not
        // localized.
        switch (rowArea) {
        case 1:

            // For formula type 12, the all-rows case writes nothing here and is rendered by the
            // plain handling after the switch.
            if (formulaType == 12) {
                break;
            }

            output.append(name);

            if (columnMode == 0) {
                if (localized) {
                    output.append("[#");
                    output.append(environment.getSettings()
                                             .getGlobalization()
                                             .getAllText());
                    output.append(']');
                } else {
                    output.append("[#All]");
                }
            } else {
                if (localized) {
                    output.append("[[#");
                    output.append(environment.getSettings()
                                             .getGlobalization()
                                             .getAllText());
                    output.append("],[");
                } else {
                    output.append("[[#All],[");
                }

                appendEscapedName(firstCol, 0);

                if (columnMode > 1) {
                    output.append("]:[");
                    appendEscapedName(lastCol, 0);
                }

                output.append("]]");
            }

            return;

        case 16:

            // Output mode 2 spells out [#This Row]. Other modes use the @ form, such as Tbl[@Amt],
            // or [@Amt] alone when the current cell is inside the table.
            if (outputMode == 2) {
                output.append(name);

                if (columnMode == 0) {
                    output.append("[#This Row]");
                } else {
                    output.append("[[#This Row],[");
                    appendEscapedName(firstCol, 0);

                    if (columnMode != 1) {
                        output.append("]:[");
                        appendEscapedName(lastCol, 0);
                    }

                    output.append("]]");
                }

                return;
            } else {
                if (!withinTable || (columnMode != 1)) {
                    output.append(name);
                }

                output.append('[');
                output.append('@');

                if (columnMode == 1) {
                    // Escape mode 2 brackets a name that holds a space or a special character,
                    // giving forms like Tbl[@[Unit Price]].
                    appendEscapedName(firstCol, 2);
                } else if (columnMode > 1) {
                    output.append('[');
                    appendEscapedName(firstCol, 0);
                    output.append(']');
                    output.append(':');
                    output.append('[');
                    appendEscapedName(lastCol, 0);
                    output.append(']');
                }

                output.append(']');

                return;
            }

        case 8:
            output.append(name);

            if (columnMode == 0) {
                if (localized) {
                    output.append("[#");
                    output.append(environment.getSettings()
                                             .getGlobalization()
                                             .getTotalsText());
                    output.append(']');
                } else {
                    output.append("[#Totals]");
                }
            } else {
                if (localized) {
                    output.append("[[#");
                    output.append(environment.getSettings()
                                             .getGlobalization()
                                             .getTotalsText());
                    output.append("],[");
                } else {
                    output.append("[[#Totals],[");
                }

                appendEscapedName(firstCol, 0);

                if (columnMode > 1) {
                    output.append("]:[");
                    appendEscapedName(lastCol, 0);
                }

                output.append("]]");
            }

            return;

        case 2:
            output.append(name);

            if (columnMode == 0) {
                if (localized) {
                    output.append("[#");
                    output.append(environment.getSettings()
                                             .getGlobalization()
                                             .getHeadersText());
                    output.append(']');
                } else {
                    output.append("[#Headers]");
                }
            } else {
                if (localized) {
                    output.append("[[#");
                    output.append(environment.getSettings()
                                             .getGlobalization()
                                             .getHeadersText());
                    output.append("],[");
                } else {
                    output.append("[[#Headers],[");
                }

                appendEscapedName(firstCol, 0);

                if (columnMode > 1) {
                    output.append("]:[");
                    appendEscapedName(lastCol, 0);
                }

                output.append("]]");
            }

            return;

        case 4:
            output.append(name);

            if (columnMode == 0) {
                if (localized) {
                    output.append("[#");
                    output.append(environment.getSettings()
                                             .getGlobalization()
                                             .getDataText());
                    output.append(']');
                } else {
                    output.append("[#Data]");
                }
            } else {
                if (localized) {
                    output.append("[[#");
                    output.append(environment.getSettings()
                                             .getGlobalization()
                                             .getDataText());
                    output.append("],[");
                } else {
                    output.append("[[#Data],[");
                }

                appendEscapedName(firstCol, 0);

                if (columnMode > 1) {
                    output.append("]:[");
                    appendEscapedName(lastCol, 0);
                }

                output.append("]]");
            }

            return;

        case 6:
            output.append(name);

            if (localized) {
                output.append("[[#");
                output.append(environment.getSettings()
                                         .getGlobalization()
                                         .getHeadersText());
                output.append("");
                output.append(environment.getSettings()
                                         .getGlobalization()
                                         .getDataText());
            } else {
                output.append("[[#Headers],[#Data");
            }

            if (columnMode > 0) {
                output.append("],[");
                appendEscapedName(firstCol, 0);

                if (columnMode > 1) {
                    output.append("]:[");
                    appendEscapedName(lastCol, 0);
                }
            }

            output.append("]]");

            return;

        case 12:
            output.append(name);

            if (localized) {
                output.append("[[#");
                output.append(environment.getSettings()
                                         .getGlobalization()
                                         .getDataText());
                output.append("");
                output.append(environment.getSettings()
                                         .getGlobalization()
                                         .getTotalsText());
            } else {
                output.append("[[#Data],[#Totals");
            }

            if (columnMode > 0) {
                output.append("],[");
                appendEscapedName(firstCol, 0);

                if (columnMode > 1) {
                    output.append("]:[");
                    appendEscapedName(lastCol, 0);
                }
            }

            output.append("]]");

            return;

        default:
            break;
        }

        // With no column selected, only the table name is written; output mode 2 adds empty
        // brackets, giving Tbl[].
        if (columnMode == 0) {
            output.append(name);

            if (outputMode == 2) {
                output.append("[]");
            }

            return;
        }

        // Example: single column Amt referenced from inside the table gives [Amt]; a column range
        // gives Tbl[[A]:[B]].
        if (!withinTable || (columnMode != 1)) {
            output.append(name);
        }

        output.append('[');

        if (columnMode == 1) {
            // Escape mode 1 adds an inner bracket pair only for a name without special characters
            // that starts or ends with a space.
            appendEscapedName(firstCol, 1);
        } else {
            output.append('[');
            appendEscapedName(firstCol, 0);
            output.append("]:[");
            appendEscapedName(lastCol, 0);
            output.append(']');
        }

        output.append(']');
    }

    /**
     * Appends a column name, putting an apostrophe before each '#', apostrophe, '@', '[' and ']',
     * so a[b becomes a'[b. Mode 0 never adds outer brackets. Mode 1 brackets a name without
     * special characters that starts or ends with a space. Mode 2 brackets any name holding a
     * space, an ideographic space or one of the listed punctuation characters.
     */
    private void appendEscapedName(String name, int mode) {
        final char[] chars = name.toCharArray();
        // Start of the appended text, where mode 1 or 2 inserts the opening bracket.
        final int beginIdx = output.length();
        boolean hasSpecial = false;
        boolean needsBrackets = false;

        for (int i = 0; i < chars.length; i++)
            switch (chars[i]) {
            case ' ':
            case '\u3000':
                needsBrackets = true;
                output.append(chars[i]);

                break;

            case '!':
            case '"':
            case '$':
            case '%':
            case '&':
            case '(':
            case ')':
            case '+':
            case ',':
            case '-':
            case '.':
            case '/':
            case ';':
            case '<':
            case '=':
            case '>':
            case '\\':
            case '{':
            case '|':
            case '}':
            case '~':
                hasSpecial = true;
                needsBrackets = true;
                output.append(chars[i]);

                break;

            case '#':
            case '\'':
            case '@':
            case '[':
            case ']':
                hasSpecial = true;
                needsBrackets = true;

                // These characters are escaped with an apostrophe.
                output.append('\'');
                output.append(chars[i]);

                break;

            default:
                output.append(chars[i]);
            }

        if (mode == 1) {
            if (!hasSpecial && ((chars[0] == ' ') ||
                    (chars[chars.length - 1] == ' '))) {
                output.insert(beginIdx, '[');
                output.append(']');
            }
        } else if ((mode == 2) && needsBrackets) {
            output.insert(beginIdx, '[');
            output.append(']');
        }
    }

    /**
     * Magnitudes of at least 1E21 or at most 1E-21 go through DoubleText.format; zero falls in
     * this range. When localized, '.' is swapped for the local decimal separator. All other values
     * are written by DoubleFormatter with decimalSeparator.
     */
    public void appendNumber(double value, StringBuilder o) {
        if ((Math.abs(value) >= 1E21) || (Math.abs(value) <= 1E-21)) {
            if (localized && (decimalSeparator != '.')) {
                o.append(DoubleText.format(value)
                         .replace('.', decimalSeparator));
            } else {
                o.append(DoubleText.format(value));
            }
        } else {
            DoubleFormatter.append(value, o,
                decimalSeparator);
        }
    }

    /**
     * Unlocalized output is TRUE or FALSE; localized output takes the word from the globalization
     * settings.
     */
    public String formatBoolean(boolean value) {
        if (localized) {
            return environment.getSettings().getGlobalization().localizeBoolean(value);
        } else {
            return value ? "TRUE" : "FALSE";
        }
    }

    /**
     * Applied to error texts such as #REF!, which are localized through localizeError.
     */
    public String formatText(String text) {
        if (localized) {
            return environment.getSettings().getGlobalization().localizeError(text);
        } else {
            return text;
        }
    }

    /**
     * Maps the error byte to its text with ErrorArrayItem.errorText and localizes it the same way
     * as formatText.
     */
    public String formatErrorCode(byte code) {
        if (localized) {
            return environment.getSettings().getGlobalization().localizeError(ErrorArrayItem.errorText(code));
        } else {
            return ErrorArrayItem.errorText(code);
        }
    }

    /**
     * Text of a name reached through an extern sheet entry, including its sheet or book prefix. A
     * missing entry, or one whose first sheet is 65535 in output mode 2, gives #REF!. A link that
     * is in range and not self-referencing makes it an external name, rendered by qualifyRef;
     * otherwise it is a defined name of this workbook.
     */
    public String qualifiedNameOf(int externSheet, int nameIndex) {
        AreaRef area = worksheets.getExternSheets().getEntry(externSheet);

        if ((area == null) ||
                ((outputMode == 2) &&
                 ((area.firstSheet & 0xffff) == 65535))) {
            return "#REF!";
        }

        ExternalLinkEntry link = null;

        if (worksheets.getExternalLinks() != null) {
            int linkIndex = area.linkIndex & 0xffff;

            if (linkIndex < worksheets.getExternalLinks().size()) {
                link = worksheets.getExternalLinks().get(linkIndex);

                if (link.isSelfReferencing()) {
                    link = null;
                }
            }
        }

        if (link == null) {
            final DefinedNameEntry nm = worksheets.getDefinedNames().get(nameIndex);
            final String prefix;

            // A sheet index of 0 marks a name without a sheet. With book indices, or a formula
            // type other than 3, it gets [0]! or the file-name prefix when the entry's first sheet
            // is 65534, and the extern sheet's prefix otherwise. Formula type 3 without book
            // indices gets no prefix.
            if (nm.getSheetIndex() == 0) {
                if (useBookIndices || (formulaType != 3)) {
                    prefix = ((area.firstSheet & 0xffff) == 65534)
                        ? (useBookIndices ? "[0]!" : bookPrefix()) : sheetNameOf(externSheet);
                } else {
                    prefix = "";
                }
            } else {
                // getSheetIndex() - 1 is used as the zero-based sheet, so a stored index of 3
                // prefixes sheet 2 when the entry's first sheet is 65534.
                prefix = ((area.firstSheet & 0xffff) == 65534) ? sheetRefOf(nm.getSheetIndex() -
                        1) : sheetNameOf(externSheet);
            }

            // Only names of kind 0 go through localizeName.
            if (localized && (nm.getKind() == 0)) {
                return prefix +
                environment.getSettings().getGlobalization().localizeName(nm.text.value);
            } else {
                return prefix + nm.text.value;
            }
        } else if (localized) {
            // An external name is localized only when its item reports itself localizable.
            ExternalNameItem nameItem = (ExternalNameItem) link.getExternalNames()
                                                    .get(nameIndex);

            return qualifyRef(externSheet, link.type(),
                (nameItem.isLocalizable() ? environment.getSettings().getGlobalization().localizeName(nameItem.text.value) : nameItem.text.value));
        } else {
            return qualifyRef(externSheet, link.type(),
                ((ExternalNameItem) link.getExternalNames().get(nameIndex)).text.value);
        }
    }

    /**
     * Qualifies name by the type of the link behind the extern sheet entry. Neither the entry nor
     * the link is checked here, so both must exist for the index passed.
     */
    public String externalRefText(int externSheet, String name) {
        ExternalLinkEntry link = worksheets.getExternalLinks().get(worksheets.getExternSheets().getEntry(externSheet).linkIndex & 0xffff);

        return qualifyRef(externSheet, link.type(), name);
    }

    /**
     * Prefixes a name according to the link type. Type 2 is checked against function prefixes and
     * FunctionInfo. Types 0 and 4 get the sheet prefix and quotes only when NameQuoting asks; type
     * 3 is always quoted after the prefix. Other types get no prefix and are quoted only if
     * needed. Quoting doubles inner apostrophes, so it's becomes 'it''s'.
     */
    private String qualifyRef(int externSheet, int linkType, String name) {
        String sheet;

        switch (linkType) {
        case 2:

            // Outside output mode 2, a leading _xlfn. or _xll. is cut off, so _xlfn.ABC becomes
            // ABC; output mode 2 keeps the prefix.
            if ((name.length() > 5) && (name.charAt(0) == '_') &&
                    ((name.charAt(1) | 0x20) == 'x') &&
                    ((name.charAt(2) | 0x20) == 'l')) {
                if ((name.length() > 6) && (name.charAt(5) == '.') &&
                        ((name.charAt(3) | 0x20) == 'f') &&
                        ((name.charAt(4) | 0x20) == 'n')) {
                    return (outputMode != 2)
                    ? name.substring(6) : name;
                } else if ((name.charAt(4) == '.') &&
                        ((name.charAt(3) | 0x20) == 'l')) {
                    return (outputMode != 2)
                    ? name.substring(5) : name;
                }
            }

            if (outputMode == 2) {
                // In output mode 2, a name that FunctionInfo knows with an id below 485 is
                // returned unchanged.
                FunctionInfo info = FunctionInfo.byName(name);

                if ((info != null) && (info.getId() < 485)) {
                    return name;
                }

                return "" + name;
            } else {
                return name;
            }

        case 0:
            sheet = sheetNameOf(externSheet);

            if ((outputMode == 2) ||
                    !name.startsWith("")) {
                return NameQuoting.needsNameQuotes(name, this) ? ((sheet +
                '\'') +
                StringUtil.replace(name, "'", "''")) + '\'' : (sheet +
                name);
            } else {
                return sheet + name.substring(6);
            }

        case 3:
            sheet = sheetNameOf(externSheet);

            return ((sheet +
            '\'') + StringUtil.replace(name, "'", "''")) + '\'';

        case 4:
            sheet = sheetNameOf(externSheet);

            return NameQuoting.needsNameQuotes(name, this) ? ((sheet +
            '\'') + StringUtil.replace(name, "'", "''")) + '\'' : (sheet +
            name);

        default:
            return NameQuoting.needsNameQuotes(name, this) ? (('\'') +
            StringUtil.replace(name, "'", "''")) + '\'' : name;
        }
    }

    /**
     * Returns the workbook's file-name prefix ending in '!', quoted with doubled apostrophes when
     * NameQuoting requires it. The text is computed once into bookPrefixText and also stored in
     * sheetCache under bookPrefixKey. Example: a file name Book 1.xlsx that needs quotes gives
     * 'Book 1.xlsx'!.
     */
    private String bookPrefix() {
        if (sheetCache == null) {
            sheetCache = new HashMap();
        } else {
            Object v = sheetCache.get(bookPrefixKey);

            if (v != null) {
                return (String) v;
            }
        }

        if (bookPrefixText == null) {
            bookPrefixText = PathUtil.getFileName(environment.getFileName());

            if (StringUtil.isNullOrEmpty(bookPrefixText)) {
                bookPrefixText = "";
            } else if (NameQuoting.needsNameQuotes(bookPrefixText, this)) {
                // The extra 8 characters leave room for the quotes, the '!' and a few doubled
                // apostrophes.
                StringBuilder sb = new StringBuilder(bookPrefixText.length() +
                        8);

                sb.append('\'');
                sb.append(StringUtil.replace(bookPrefixText, "'", "''"));
                sb.append("'!");
                bookPrefixText = StringBuilderUtil.asString(sb);
            } else {
                bookPrefixText += "!";
            }
        }

        sheetCache.put(bookPrefixKey, bookPrefixText);

        return bookPrefixText;
    }

    /**
     * Prefix text for worksheet idx, cached under sheetOffset + idx. areaText uses the same key
     * for a single-sheet internal entry, so both share one cached text.
     */
    public String sheetRefOf(int idx) {
        if (sheetCache == null) {
            sheetCache = new HashMap();
        } else {
            Object v = sheetCache.get(sheetOffset + idx);

            if (v != null) {
                return (String) v;
            }
        }

        String v = rangeText(idx, idx);

        sheetCache.put(sheetOffset + idx, v);

        return v;
    }

    /**
     * Prefix text for extern sheet entry idx, cached under idx itself; areaText builds it on a
     * miss.
     */
    public String sheetNameOf(int idx) {
        if (sheetCache == null) {
            sheetCache = new HashMap();
        } else {
            Object v = sheetCache.get(idx);

            if (v != null) {
                return (String) v;
            }
        }

        String v = areaText(worksheets.getExternSheets().getEntry(idx));

        sheetCache.put(idx, v);

        return v;
    }

    /**
     * Prefix for an extern sheet entry. It is #REF! for a missing entry or for a link index past
     * the link list. A foreign link whose type is not 1 gets the external book prefix; anything
     * else gets the text of the sheet or sheet range in this workbook.
     */
    public String areaText(AreaRef areaRef) {
        if (areaRef == null) {
            return "#REF!";
        }

        int linkIndex = areaRef.linkIndex & 0xffff;

        if (linkIndex != worksheets.selfLinkIndex()) {
            if ((worksheets.getExternalLinks() == null) ||
                    (linkIndex >= worksheets.getExternalLinks().size())) {
                return "#REF!";
            }

            ExternalLinkEntry link = worksheets.getExternalLinks()
                                               .get(linkIndex);

            if (link.type() != 1) {
                // External reference
                return externalRefPrefix(linkIndex, areaRef.firstSheet &
                    0xffff, areaRef.lastSheet & 0xffff);
            }
        }

        // Internal reference
        int beg = areaRef.firstSheet & 0xffff;
        int end = areaRef.lastSheet & 0xffff;

        // Sheet ranges are built fresh each time; only single sheets are cached.
        if (beg != end) {
            return rangeText(beg, end);
        }

        Object v = (sheetCache != null) ? sheetCache.get(sheetOffset + beg) : null;

        if (v != null) {
            return (String) v;
        }

        String txt = rangeText(beg, beg);

        if (sheetCache == null) {
            sheetCache = new HashMap();
        }

        sheetCache.put(sheetOffset + beg, txt);

        return txt;
    }

    // beg and end are sheet indices
    private String rangeText(int beg, int end) {
        boolean quote;

        if (beg == 65535) {
            return "#REF!";
        } else if (beg == 65534) {
            // no sheet: the workbook itself
            return bookPrefix();
        } else if (beg >= worksheets.sheetCount()) {
            return "#REF!";
        }

        StringBuilder sb = new StringBuilder();

        String name = worksheets.sheet(beg)
                                .getName();

        // Legacy quoting decides with NameQuoting.requiresQuotes and, for formula type 2, writes
        // '$' before the sheet text.
        if (legacyQuoting) {
            if (formulaType == 2) {
                sb.append('$');
            }

            quote = NameQuoting.requiresQuotes(name);
        } else {
            quote = NameQuoting.sheetNeedsQuotes(name, this);
        }

        // If either sheet needs quotes, the whole range is quoted. Example: sheets Q1 and Q 2 give
        // 'Q1:Q 2'! when Q 2 needs quotes.
        if ((beg != end) && (end < worksheets.sheetCount())) {
            // Range of sheets
            String tmp = worksheets.sheet(end)
                                   .getName();

            if (!quote) {
                if (legacyQuoting) {
                    quote = NameQuoting.requiresQuotes(tmp);
                } else {
                    quote = NameQuoting.sheetNeedsQuotes(tmp, this);
                }
            }

            name += (":" + tmp);
        }

        if (quote) {
            sb.append('\'');
            sb.append(StringUtil.replace(name, "'", "''"));
            sb.append('\'');
        } else {
            sb.append(name);
        }

        sb.append('!');

        return StringBuilderUtil.asString(sb);
    }

    /**
     * Builds the prefix for sheets beg to end of external link linkIndex, ending in '!'. The sheet
     * part v is #REF for 65535 or for an index outside the link's sheet names, nothing for 65534,
     * and otherwise the sheet name or name range, which restricted links omit unless renumbering.
     * The book part is [n] with book indices, the two getDdeParts values joined by '|' for link
     * types 3 and 4, or else the path. Example: path C:/Data/Book1.xlsx and sheet Sheet1 without
     * book indices give 'C:\Data\[Book1.xlsx]Sheet1'!.
     */
    private String externalRefPrefix(int linkIndex, int beg, int end) {
        String v = "";
        boolean quote = false;
        ExternalLinkEntry link = worksheets.getExternalLinks().get(linkIndex);
        StringBuilder sb = new StringBuilder();

        if (beg == 65535) {
            v = "#REF";
        } else if (beg != 65534) {
            if (((link.getSheetNames() != null) && (beg >= 0)) &&
                    (beg < link.getSheetNames().length)) {
                if (renumberBooks || !link.isRestricted()) {
                    v = link.getSheetNames()[beg];

                    if (v == null) {
                        v = "";
                    } else {
                        // Range of sheets
                        if ((beg != end) &&
                                ((end > -1) &&
                                 (end < link.getSheetNames().length))) {
                            StringBuilder tmp = new StringBuilder(v.length() <<
                                    1);

                            tmp.append(v);
                            tmp.append(':');
                            tmp.append(link.getSheetNames()[end]);
                            v = StringBuilderUtil.asString(tmp);
                        }

                        if (legacyQuoting) {
                            quote = NameQuoting.requiresQuotes(v);
                        } else {
                            quote = NameQuoting.sheetNeedsQuotes(v, this);
                        }

                        // The opening apostrophe goes in before any book text, so one pair of
                        // quotes encloses book and sheet together.
                        if (quote) {
                            sb.append('\'');
                            v = StringUtil.replace(v, "'", "''");
                        }
                    }
                }
            } else {
                v = "#REF";
            }
        }

        // Example: link 0 without renumbering gives [1]Sheet1!; with renumbering, bookNumbers
        // supplies the number.
        if (useBookIndices) {
            if (link.type() != 5) {
                sb.append('[');

                if (!renumberBooks) {
                    sb.append(linkIndex + 1);
                } else {
                    sb.append(bookNumbers[linkIndex]);
                }

                sb.append(']');
            }
        } else if ((link.type() != 3) && (link.type() != 4)) {
            if (link.type() != 5) {
                String bb = link.getPath();

                // With no path and no sheet text, the method returns without writing any prefix.
                if (StringUtil.isNullOrEmpty(bb)) {
                    if ("".equals(v)) {
                        return "";
                    }
                } else {
                    if (quote) {
                        bb = StringUtil.replace(bb, "'", "''");
                    } else {
                        // The workbook path is quoted as well.
                        quote = true;
                        sb.append('\'');
                        bb = StringUtil.replace(bb, "'", "''");
                    }

                    bb = bb.replace('/',
                            '\\');

                    // With no sheet (65534), the whole path is written without brackets. Otherwise
                    // the file name after the last backslash, or after a drive letter and colon,
                    // goes in brackets.
                    if (beg == 65534) {
                        sb.append(bb);
                    } else {
                        int dot = bb.lastIndexOf('\\');

                        if (dot > -1) {
                            sb.append(bb, 0, dot + 1);
                            bb = bb.substring(dot +
                                    1);
                            sb.append('[');
                            sb.append(bb);
                            sb.append(']');
                        } else if ((bb.length() > 2) &&
                                (bb.charAt(1) == ':')) {
                            sb.append(bb, 0, 2);
                            bb = bb.substring(2);
                            sb.append('[');
                            sb.append(bb);
                            sb.append(']');
                        } else if (StringUtil.isNullOrEmpty(v)) {
                            // No sheet name
                            sb.append(bb);

                            // A bare book name keeps its quotes only when
                            // NameQuoting.needsNameQuotes says so. Otherwise the apostrophe at
                            // index 0, the first character written, is removed.
                            if (quote) {
                                quote = NameQuoting.needsNameQuotes(bb, this);

                                if (!quote) {
                                    // Drop the opening apostrophe
                                    sb.delete(0, 1);
                                }
                            }
                        } else {
                            sb.append('[');
                            sb.append(bb);
                            sb.append(']');

                            // For a self-referencing link, needsBookQuotes decides whether the
                            // opening apostrophe at index 0 stays.
                            if (quote && link.isSelfReferencing()) {
                                quote = NameQuoting.needsBookQuotes(bb, this);

                                if (!quote) {
                                    // Drop the opening apostrophe
                                    sb.delete(0, 1);
                                }
                            }
                        }
                    }
                }
            }
        } else {
            String[] info = link.getDdeParts();

            sb.append(info[0]);
            sb.append("|");

            if (NameQuoting.needsNameQuotes(info[1], this)) {
                sb.append('\'');
                sb.append(StringUtil.replace(info[1], "'", "''"));
                sb.append('\'');
            } else {
                sb.append(info[1]);
            }
        }

        sb.append(v);

        if (quote) {
            sb.append('\'');
        }

        sb.append('!');

        return StringBuilderUtil.asString(sb);
    }

    /**
     * Appends a book and sheet prefix built from plain names. A non-empty book name turns quoting
     * on, doubles its apostrophes, turns slashes into backslashes and brackets the part after the
     * last backslash or the drive colon. A book without a sheet is written whole as 'book'!.
     * Without a book, the sheet is quoted only when needed, and with neither nothing is appended.
     * Example: book C:\x\B.xlsx and sheet S give 'C:\x\[B.xlsx]S'!.
     */
    public void appendExternalRef(String bookName, String sheetName, StringBuilder buffer) {
        boolean quote = false;

        if (!StringUtil.isNullOrEmpty(bookName)) {
            quote = true;
            buffer.append('\'');
            bookName = StringUtil.replace(bookName, "'", "''").replace('/',
                    '\\');

            if (StringUtil.isNullOrEmpty(sheetName)) {
                buffer.append(bookName);
                buffer.append("'!");

                return;
            }

            int offset;
            int dot = bookName.lastIndexOf('\\');

            if (dot < 0) {
                if ((bookName.length() > 2) &&
                        (bookName.charAt(1) == ':')) {
                    offset = 2;
                    buffer.append(bookName, 0, offset);
                    bookName = bookName.substring(offset);
                }
            } else {
                offset = dot + 1;
                buffer.append(bookName, 0, offset);
                bookName = bookName.substring(offset);
            }

            buffer.append('[');
            buffer.append(bookName);
            buffer.append(']');
        } else if (StringUtil.isNullOrEmpty(sheetName)) {
            return;
        }

        if (!quote) {
            if (legacyQuoting) {
                quote = NameQuoting.requiresQuotes(sheetName);
            } else {
                quote = NameQuoting.sheetNeedsQuotes(sheetName, this);
            }

            if (quote) {
                buffer.append('\'');
            }
        }

        if (quote) {
            sheetName = StringUtil.replace(sheetName, "'", "''");
        }

        buffer.append(sheetName);

        if (quote) {
            buffer.append('\'');
        }

        buffer.append('!');
    }

    /**
     * Header tokens are not rendered by this builder; returning true ends the traversal.
     */
    @Override
    public boolean visitExp() {
        if (DebugLog.isEnabled()) {
            DebugLog.write(
                "HeaderExp should not be used directly to build formula string");
        }

        return true; // stop
    }

    /**
     * Handled like the other header token: logged and the traversal ends.
     */
    @Override
    public boolean visitTbl() {
        if (DebugLog.isEnabled()) {
            DebugLog.write(
                "HeaderTbl should not be used directly to build formula string");
        }

        return true; // stop
    }

    /**
     * Each binary operator returns false so that the traversal goes on; setOperatorSymbol does the
     * rewriting.
     */
    @Override
    public boolean visitAdd() {
        setOperatorSymbol('+');

        return false;
    }

    @Override
    public boolean visitSubtract() {
        setOperatorSymbol('-');

        return false;
    }

    @Override
    public boolean visitMultiply() {
        setOperatorSymbol('*');

        return false;
    }

    @Override
    public boolean visitDivide() {
        setOperatorSymbol('/');

        return false;
    }

    @Override
    public boolean visitPower() {
        setOperatorSymbol('^');

        return false;
    }

    @Override
    public boolean visitConcat() {
        setOperatorSymbol('&');

        return false;
    }

    @Override
    public boolean visitLess() {
        setOperatorSymbol('<');

        return false;
    }

    @Override
    public boolean visitLessEqual() {
        insertOperatorPrefix('<', '=');

        return false;
    }

    @Override
    public boolean visitEqual() {
        setOperatorSymbol('=');

        return false;
    }

    @Override
    public boolean visitGreaterEqual() {
        insertOperatorPrefix('>', '=');

        return false;
    }

    @Override
    public boolean visitGreater() {
        setOperatorSymbol('>');

        return false;
    }

    @Override
    public boolean visitNotEqual() {
        insertOperatorPrefix('<', '>');

        return false;
    }

    /**
     * Intersection is written as a space between the two operands.
     */
    @Override
    public boolean visitIntersect() {
        setOperatorSymbol(' ');

        return false;
    }

    /**
     * Union uses the argument separator, except for a space under legacy quoting with formula type
     * 3.
     */
    @Override
    public boolean visitUnion() {
        if (legacyQuoting && (formulaType == 3)) {
            setOperatorSymbol(' ');
        } else {
            setOperatorSymbol(argumentSeparator);
        }

        return false;
    }

    @Override
    public boolean visitRange() {
        setOperatorSymbol(':');

        return false;
    }

    /**
     * Inserts the sign right after the top operand's placeholder, so S5 becomes S+5, and the
     * operand keeps its stack entry.
     */
    @Override
    public boolean visitUnaryPlus() {
        int idx = ((Integer) operandStack.peek()).intValue() + 1;
        output.insert(idx, '+');
        tokenReader.advance(1);

        return false;
    }

    @Override
    public boolean visitUnaryMinus() {
        int idx = ((Integer) operandStack.peek()).intValue() + 1;
        output.insert(idx, '-');
        tokenReader.advance(1);

        return false;
    }

    /**
     * Wraps the top operand in parentheses, so S1+2 becomes S(1+2).
     */
    @Override
    public boolean visitParentheses() {
        int idx = ((Integer) operandStack.peek()).intValue() + 1;
        output.insert(idx, '(');
        output.append(')');
        tokenReader.advance(1);

        return false;
    }

    /**
     * Percent is postfix: it is appended after the top operand's text, and the stack is left as it
     * is.
     */
    @Override
    public boolean visitPercent() {
        output.append('%');
        tokenReader.advance(1);

        return false;
    }

    /**
     * A missing argument is an empty operand, only a placeholder, which keeps argument counts and
     * separators right. Example: f with 1, a missing argument and 3 becomes f(1,,3) with a comma
     * separator.
     */
    @Override
    public boolean visitMissingArg() {
        operandStack.push(output.length());
        output.append(argumentSeparator);
        tokenReader.advance(1);

        return false;
    }

    /**
     * String constants are quoted with inner double quotes doubled, so a"b becomes "a""b". The
     * one-byte advance before readString moves past the token byte to the string data.
     */
    @Override
    public boolean visitString() {
        operandStack.push(output.length());
        output.append(argumentSeparator);
        output.append('"');
        tokenReader.advance(1);

        String val = StringUtil.replace(tokenReader.readString(false),
                "\"", "\"\"");

        output.append(val);
        output.append('"');

        return false;
    }

    /**
     * The byte after the token byte selects the extended kind; each branch pushes one operand and
     * advances by that kind's size.
     */
    @Override
    public boolean visitExtended() {
        final int pos = tokenReader.position();

        operandStack.push(output.length());
        output.append(argumentSeparator);

        switch (tokenReader.getData()[pos + 1]) {
        case 6:
            // Example: a stored value 4 is written as 5:5.
            String idx = IntegerUtil.format((int) (ByteConverter.toInt16(tokenReader.getData(),
                            pos + 2) & 0xffff) + 1);

            output.append(idx);
            output.append(':');
            output.append(idx);
            tokenReader.advance(6);

            break;

        case 7:

            // Kind 7 writes the text of a cell looked up on the current sheet, taken from a string
            // token or from a value token of type 4. Nothing is written when there is no current
            // sheet or no cell.
            ArgumentToken res = new ArgumentToken(tokenReader
                    .getData()[pos + 4] & 0xff);

            ArgumentToken at = (currentSheet == null) ? null : currentSheet.getCells().rows.getCell((int) (ByteConverter.toInt16(tokenReader
                        .getData(), pos + 2) & 0xffff), res, 4);
            if (at != null) {
                if (at.type == 4) {
                    output.append(((StringToken) at.value).text);
                } else if ((at.type == 5) &&
                        (((ValueToken) at.value).type == 4)) {
                    output.append((String) ((ValueToken) at.value).value);
                }
            }

            tokenReader.advance(6);

            break;

        // Structured reference
        case 25:
            // This token occupies 14 bytes.
            appendStructuredRef();
            tokenReader.advance(14);

            break;

        case 29:

            // For formula types 11 and 10, the formula owner writes the table reference for the
            // 32-bit id at pos + 2; other types leave the operand empty.
            if (formulaType == 11) {
                int ti = ByteConverter.toInt32(tokenReader.getData(),
                        pos + 2);

                ((TableRefWriter) formulaOwner).appendTableRef(output, ti, false);
            } else if (formulaType == 10) {
                int ti = ByteConverter.toInt32(tokenReader.getData(),
                        pos + 2);

                ((TableRefSource) formulaOwner).appendTableRef(output, ti);
            }

            tokenReader.advance(6);

            break;

        default:
            tokenReader.advance(6);
        }

        return false;
    }

    /**
     * An attribute whose next byte is 16 is written as SUM around the top operand and consumes 4
     * bytes in all. Any other attribute is stepped back to and skipped without output.
     */
    @Override
    public boolean visitAttribute() {
        tokenReader.advance(1);

        if (tokenReader.currentByte() == 16) {
            appendFunction("SUM", 1);
            tokenReader.advance(3);
        } else {
            tokenReader.advance(-1);
            tokenReader.skipAttribute();
        }

        return false;
    }

    /**
     * Error tokens carry a one-byte code after the token byte; 2 bytes are consumed.
     */
    @Override
    public boolean visitError() {
        operandStack.push(output.length());
        output.append(argumentSeparator);
        tokenReader.advance(1);
        output.append(formatErrorCode(tokenReader.currentByte()));
        tokenReader.advance(1);

        return false;
    }

    /**
     * Any nonzero data byte reads as true.
     */
    @Override
    public boolean visitBoolean() {
        operandStack.push(output.length());
        output.append(argumentSeparator);
        tokenReader.advance(1);
        output.append(formatBoolean(tokenReader.currentByte() != 0));
        tokenReader.advance(1);

        return false;
    }

    /**
     * The two bytes after the token byte form an unsigned integer, so 0xFFFF prints as 65535; 3
     * bytes are consumed.
     */
    @Override
    public boolean visitInteger() {
        operandStack.push(output.length());
        output.append(argumentSeparator);
        output.append(ByteConverter.toInt16(tokenReader.getData(),
                (tokenReader.position() + 1)) & 0xffff);
        tokenReader.advance(3);

        return false;
    }

    /**
     * An 8-byte double follows the token byte; 9 bytes are consumed.
     */
    @Override
    public boolean visitNumber() {
        operandStack.push(output.length());
        output.append(argumentSeparator);
        appendNumber(ByteConverter.toDouble(tokenReader.getData(),
                (tokenReader.position() + 1)), output);
        tokenReader.advance(9);

        return false;
    }

    /**
     * Writes a constant array from the reader's array data, row by row. Each item is followed by
     * the column separator; the last one of each row is overwritten by the row separator, and the
     * last character of all by '}'. Type 5 items add no text. Example: 2 by 2 items 1, 2, 3, 4
     * give {1,2;3,4} with comma and semicolon separators.
     */
    @Override
    public boolean visitArray() {
        operandStack.push(output.length());
        output.append(argumentSeparator);
        tokenReader.beginArray();

        // Row count in the high 32 bits, column count in the low 32 bits.
        final long dims = tokenReader.arrayDimensions();
        final int nCols = (int) (dims & 4294967295L);

        output.append('{');

        for (int nRows = (int) ((dims >> 32) &
                    4294967295L); nRows > 0; nRows--) {
            for (int col = nCols; col > 0; col--) {
                final ValueOperand item = tokenReader
                    .nextArrayItem();

                switch (item.getType()) {
                case 1:
                    appendNumber(((NumberArrayItem) item).getValue(), output);

                    break;

                case 2:
                    output.append('"');
                    output.append(StringUtil.replace(((TextItem) item)
                            .getValue(), "\"", "\"\""));
                    output.append('"');

                    break;

                case 3:
                    output.append(formatBoolean(((BoolArrayItem) item).getValue()));

                    break;

                case 5:
                    break;

                case 4:
                    output.append(formatText(((ErrorArrayItem) item).getValue()));

                    break;

                default:
                    StringBuilder err = new StringBuilder();
                    err.append("Invalid item of array[");
                    item.appendTo(err, this);
                    err.append(']');
                    reportWarning(err);
                }

                output.append(arrayColumnSeparator);
            }

            output.setCharAt(output.length() - 1, arrayRowSeparator);

        }

        output.setCharAt(output.length() - 1, '}');

        return false;
    }

    /**
     * Renders a fixed-argument function whose id is the unsigned 16-bit value after the token
     * byte; an unknown id ends the traversal.
     */
    @Override
    public boolean visitFunction() {
        final FunctionInfo info = FunctionInfo.byId(ByteConverter.toInt16(
                    tokenReader.getData(), tokenReader.position() + 1) & 0xffff);

        if (info == null) {
            return true; // stop
        }

        // Id 215 is wrapped around the single top operand under the name chosen below; 3 bytes are
        // consumed.
        if (info.getId() == 215) {
            String funcName = "";

            if (legacyQuoting && (outputMode == 2)) {
                funcName = "";
            } else {
                if (environment.getSourceFormat() == 5) {
                    funcName = "WIDECHAR";
                }
            }

            appendFunction(funcName, 1);
            tokenReader.advance(3);

            return false;
        }

        // Too few operands are reported, and the count is cut to the stack size, so the pops that
        // follow stay within the stack.
        int nArgs = info.getArgumentInfo().getCount();

        if (operandStack.size() < nArgs) {
            StringBuilder err = new StringBuilder();

            err.append(StringDecoder.decode(new byte[] {  }));
            err.append(info.getName());
            err.append(" function: expected ");
            err.append(nArgs);
            err.append(" but was ");
            err.append(operandStack.size());
            reportError(err);
            nArgs = operandStack.size();
        }

        // In output mode 2, ids with bit 0x8000 and the listed ids become an empty operand instead
        // of a call.
        if (outputMode == 2) {
            if ((info.getId() & 0x8000) != 0) {
                collapseOperands(nArgs);
            } else {
                switch (info.getId()) {
                case 53:
                case 186:
                case 223:
                case 225:
                case 254:
                case 256:
                case 257:
                case 265:
                case 266:
                    collapseOperands(nArgs);

                    break;

                default:
                    appendFunction(info.getName(), nArgs);
                }
            }
        } else {
            appendFunction(info.getName(), nArgs);
        }

        tokenReader.advance(3);

        return false;
    }

    /**
     * Renders a call with a variable argument count. The count is the byte after the token, the
     * function code is the unsigned 16-bit value after that, and 4 bytes are consumed.
     */
    @Override
    public boolean visitFunctionVar() {
        final int pos = tokenReader.position();
        int nArgs = tokenReader.getData()[pos + 1] & 0xff;
        final int fc = (int) (ByteConverter.toInt16(tokenReader
                    .getData(), pos + 2) & 0xffff);

        if (operandStack.size() < nArgs) {
            StringBuilder err = new StringBuilder();

            err.append(StringDecoder.decode(new byte[] {  }));
            err.append(fc);
            err.append("]: expected ");
            err.append(nArgs);
            err.append(" but was ");
            err.append(operandStack.size());
            reportError(err);
            nArgs = operandStack.size();
        }

        if (fc == 255) {
            // The first operand holds the name of the called function.
            if (nArgs == 1) {
                if (localized) {
                    final int pos1 = ((Integer) operandStack.peek())
                        .intValue() + 1;

                    localizeFunctionName(pos1, output.length() -
                        pos1);
                }

                output.append("()");
            } else if (nArgs == 2) {
                // n is the placeholder of the single argument, directly after the name text.
                final int n = ((Integer) operandStack.pop())
                    .intValue();

                if (outputMode != 2) {
                    final int pos1 = ((Integer) operandStack.peek())
                        .intValue() + 1;

                    // Outside output mode 2, names matched by these checks as SINGLE or
                    // ANCHORARRAY are written as operators rather than calls. Any other name
                    // becomes name(arg) by turning the argument's placeholder into '('. Example:
                    // SfooSA1 becomes Sfoo(A1).
                    if ((((n - pos1) != 6) &&
                            (((n - pos1) <= 6) ||
                            (output.charAt(n - 6) != '.'))) ||
                            !TextEdit.sameText(FunctionInfo.nameAt(output, pos1, n - pos1), "SINGLE")) {
                        if ((((n - pos1) != 11) &&
                                (((n - pos1) <= 11) ||
                                (output.charAt(n - 11) != '.'))) ||
                                !TextEdit.sameText(FunctionInfo.nameAt(output, pos1, n - pos1), "ANCHORARRAY")) {
                            output.setCharAt(n, '(');

                            if (localized) {
                                localizeFunctionName(pos1,
                                    n - pos1);
                            }

                            output.append(')');
                        } else {
                            // The call is written as the anchor operator
                            TextEdit.replace(output, pos1, (n - pos1) +
                                1, "");
                            output.append('#');
                        }
                    } else {
                        // The call is written as the implicit intersection operator
                        TextEdit.replace(output, pos1, (n - pos1) +
                            1, "@");
                    }
                } else {
                    output.setCharAt(n, '(');

                    if (localized) {
                        final int pos1 = ((Integer) operandStack.peek())
                            .intValue() + 1;

                        localizeFunctionName(pos1, n - pos1);
                    }

                    output.append(')');
                }
            } else {
                // Extra arguments are popped so that their placeholders stay as separators. n is
                // then the first argument's placeholder, which becomes '('. Example: SfooSaSb
                // becomes Sfoo(aSb).
                while (nArgs != 2) {
                    operandStack.pop();
                    nArgs--;
                }

                final int n = ((Integer) operandStack.pop())
                    .intValue();

                output.setCharAt(n, '(');

                if (localized) {
                    final int pos1 = ((Integer) operandStack.peek())
                        .intValue() + 1;

                    localizeFunctionName(pos1, n - pos1);
                }

                output.append(')');
            }
        } else {
            // Output mode 2 turns the listed codes, codes with bit 0x8000 and unknown codes into
            // an empty operand.
            if (outputMode == 2) {
                if ((fc & 0x8000) != 0) {
                    collapseOperands(nArgs);
                } else {
                    switch (fc) {
                    case 54:
                    case 55:
                    case 84:
                    case 145:
                    case 146:
                    case 147:
                    case 149:
                    case 150:
                    case 151:
                    case 152:
                    case 153:
                    case 154:
                    case 155:
                    case 156:
                    case 157:
                    case 158:
                    case 159:
                    case 161:
                    case 185:
                    case 187:
                    case 188:
                    case 224:
                    case 226:
                    case 248:
                    case 251:
                    case 253:
                    case 258:
                    case 259:
                    case 260:
                    case 262:
                    case 263:
                    case 264:
                    case 267:
                        collapseOperands(nArgs);

                        break;

                    default:
                        final FunctionInfo f = FunctionInfo.byId(fc);

                        if (f == null) {
                            collapseOperands(nArgs);

                            break;
                        }

                        appendFunction(f.getName(), nArgs);
                    }
                }
            } else {
                // Unknown codes are still written as calls, named MACRO when bit 0x8000 is set and
                // UNKNOWN otherwise.
                final FunctionInfo f = FunctionInfo.byId(fc);

                appendFunction(f == null
                    ? (((fc & 0x8000) != 0) ? "MACRO" : "UNKNOWN") : f.getName(),
                    nArgs);
            }
        }

        tokenReader.advance(4);

        return false;
    }

    /**
     * Writes a defined name as one operand. In inline mode the reader writes it; otherwise it is
     * read from the workbook's defined names by the index after the token, and 5 bytes are
     * consumed. The text is cached per index, so a name used twice is resolved once.
     */
    @Override
    public boolean visitName() {
        operandStack.push(output.length());
        output.append(argumentSeparator);

        if (tokenReader.usesInlineNames()) {
            tokenReader.writeName(output, this);

            return false;
        }

        final int pos = tokenReader.position();
        final int nameIndex = tokenReader.readNameIndex(pos + 1);

        tokenReader.advance(5);

        if (nameCache == null) {
            nameCache = new HashMap();
        } else {
            Object v = nameCache.get(nameIndex);

            if (v != null) {
                output.append(v);

                return false;
            }
        }

        String v;
        final DefinedNameEntry nm = worksheets.getDefinedNames().get(nameIndex);

        // Only kind 0 names are localized, and only when the output is localized.
        if (localized && (nm.getKind() == 0)) {
            v = environment.getSettings().getGlobalization().localizeName(nm.text.value);
        } else if ((outputMode == 2) ||
                !nm.text.value.startsWith("")) {
            v = nm.text.value;
        } else {
            v = nm.text.value.substring(6);

            if (v.startsWith("")) {
                v = v.substring(6);
            }
        }

        nameCache.put(nameIndex, v);
        output.append(v);

        return false;
    }

    /**
     * Cell references come from the reader as writers; beginOperand pushes them and writes their
     * text.
     */
    @Override
    public boolean visitRef() {
        beginOperand(tokenReader.getRef());

        return false;
    }

    @Override
    public boolean visitArea() {
        beginOperand(tokenReader.getArea());

        return false;
    }

    /**
     * Mem tokens add no operand and no text; the reader only skips their bytes.
     */
    @Override
    public boolean visitMemArea() {
        tokenReader.skipMemArea();

        return false;
    }

    @Override
    public boolean visitMemErr() {
        tokenReader.skipMemErr();

        return false;
    }

    @Override
    public boolean visitMemNoMem() {
        tokenReader.skipMemNoMem();

        return false;
    }

    @Override
    public boolean visitMemFunc() {
        tokenReader.skipMemFunc();

        return false;
    }

    /**
     * Written as an operand holding #REF!, localized through formatText.
     */
    @Override
    public boolean visitRefErr() {
        operandStack.push(output.length());
        output.append(argumentSeparator);
        output.append(formatText("#REF!"));
        tokenReader.skipRefErr();

        return false;
    }

    @Override
    public boolean visitAreaErr() {
        operandStack.push(output.length());
        output.append(argumentSeparator);
        output.append(formatText("#REF!"));
        tokenReader.skipAreaErr();

        return false;
    }

    /**
     * The N variants are resolved by the reader against currentRow and currentColumn.
     */
    @Override
    public boolean visitRefN() {
        beginOperand(tokenReader.getRefN(currentRow,
                currentColumn));

        return false;
    }

    @Override
    public boolean visitAreaN() {
        beginOperand(tokenReader.getAreaN(currentRow,
                currentColumn));

        return false;
    }

    @Override
    public boolean visitMemAreaN() {
        tokenReader.skipMemAreaN();

        return false;
    }

    @Override
    public boolean visitMemNoMemN() {
        tokenReader.skipMemNoMemN();

        return false;
    }

    /**
     * Writes a name reached through an extern sheet. The 16-bit sheet index follows the token byte
     * and the name index comes after it, 7 bytes in all. qualifiedNameOf builds the text, which is
     * cached under a combined key.
     */
    @Override
    public boolean visitNameX() {
        operandStack.push(output.length());
        output.append(argumentSeparator);

        if (tokenReader.usesInlineNames()) {
            tokenReader.writeNameX(output, this);

            return false;
        }

        final int pos = tokenReader.position();
        final int externSheet = (int) (ByteConverter.toInt16(tokenReader
                    .getData(), 1 + pos) & 0xffff);
        final int nameIndex = tokenReader.readNameIndex(pos + 3);

        tokenReader.advance(7);

        // Sheet index in the high bits, name index in the low bits.
        long key = (((long) externSheet) << 32) | nameIndex;

        // Example: extern sheet 1 and name 3 give key 4294967299; as a Long, it cannot match
        // visitName's Integer keys.
        if (nameCache == null) {
            nameCache = new HashMap();
        } else {
            Object v = nameCache.get(key);

            if (v != null) {
                output.append(v);

                return false;
            }
        }

        String v = qualifiedNameOf(externSheet, nameIndex);

        nameCache.put(key, v);
        output.append(v);

        return false;
    }

    /**
     * In inline mode the reader writes the sheet part, two bytes are skipped, and the plain
     * reference follows. Otherwise getRef3d resolves the sheet through this builder's prefix
     * methods.
     */
    @Override
    public boolean visitRef3d() {
        if (tokenReader.usesInlineNames()) {
            operandStack.push(output.length());
            output.append(argumentSeparator);
            tokenReader.writeSheetRef(output, this);
            tokenReader.advance(2);
            tokenReader.getRef().writeTo(output, this);

            return false;
        }

        beginOperand(tokenReader.getRef3d(this));

        return false;
    }

    @Override
    public boolean visitArea3d() {
        if (tokenReader.usesInlineNames()) {
            operandStack.push(output.length());
            output.append(argumentSeparator);
            tokenReader.writeSheetRef(output, this);
            tokenReader.advance(2);
            tokenReader.getArea().writeTo(output, this);

            return false;
        }

        beginOperand(tokenReader.getArea3d(this));

        return false;
    }

    /**
     * Written as the sheet prefix followed by #REF!, or as #REF! alone in output mode 2 when the
     * entry's first sheet is 65535.
     */
    @Override
    public boolean visitRefErr3d() {
        if (tokenReader.usesInlineNames()) {
            operandStack.push(output.length());
            output.append(argumentSeparator);
            tokenReader.skipRefErr3d();

            tokenReader.writeSheetRef(output, this);
            output.append(formatText("#REF!"));

            return false;
        }

        operandStack.push(output.length());
        output.append(argumentSeparator);

        final int externSheet = (int) (ByteConverter.toInt16(tokenReader
                    .getData(), 1 + tokenReader.position()) & 0xffff);

        tokenReader.skipRefErr3d();

        if ((outputMode == 2) &&
                ((worksheets.getExternSheets().getEntry(externSheet).firstSheet & 0xffff) == 65535)) {
            output.append(formatText("#REF!"));

            return false;
        }

        output.append(sheetNameOf(externSheet));
        output.append(formatText("#REF!"));

        return false;
    }

    /**
     * Same handling as visitRefErr3d, with the area form's skip size.
     */
    @Override
    public boolean visitAreaErr3d() {
        if (tokenReader.usesInlineNames()) {
            operandStack.push(output.length());
            output.append(argumentSeparator);
            tokenReader.skipAreaErr3d();

            tokenReader.writeSheetRef(output, this);
            output.append(formatText("#REF!"));

            return false;
        }

        operandStack.push(output.length());
        output.append(argumentSeparator);

        final int externSheet = (int) (ByteConverter.toInt16(tokenReader
                    .getData(), 1 + tokenReader.position()) & 0xffff);

        tokenReader.skipAreaErr3d();

        if ((outputMode == 2) &&
                ((worksheets.getExternSheets().getEntry(externSheet).firstSheet & 0xffff) == 65535)) {
            output.append(formatText("#REF!"));

            return false;
        }

        output.append(sheetNameOf(externSheet));
        output.append(formatText("#REF!"));

        return false;
    }

    /**
     * The end token returns true, ending the traversal.
     */
    @Override
    public boolean visitEnd() {
        return true;
    }
}
