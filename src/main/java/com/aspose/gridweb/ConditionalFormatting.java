/*
 * Holds one conditional format: its list of FormattingRule conditions, the cell ranges they cover,
 * and the flags toughRecalc and stopIfTrue. It decides for a given cell whether that cell's value
 * occurs again elsewhere in those ranges. Ranges arrive through addRange or loadFromBytes, and
 * conditions through the add methods, which draw ids from the sheet's counter. copyFrom, copyDeep
 * and extractConditions build new formattings from an existing one. evaluate reads cell values
 * through RunReader objects over the ranges, either checking one cell directly or, when sheet
 * option 16777216 is set, filling a BitFlags of repeated positions through the inner
 * ConditionIndex; that BitFlags is kept in cache and can be shared with another formatting of the
 * same list whose ranges match pairwise.
 */
package com.aspose.gridweb;

import com.aspose.gridweb.internal.util.ByteUtil;
import com.aspose.gridweb.internal.helpers.ArrayUtil;
import com.aspose.gridweb.internal.helpers.StringUtil;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

/**
 * Conditions and ranges are plain ArrayLists kept in list order. Indexes handed out by the
 * condition methods are positions in conditions, and evaluate numbers cells by walking ranges in
 * their list order.
 */
public class ConditionalFormatting {
    /**
     * Formatting list this instance belongs to; null when built with the CellRangeRef constructor,
     * in which case findEquivalentCache never shares a cache.
     */
    ConditionalFormattingList owner;
    /**
     * FormattingRule objects in the order added; indexes from addCondition and getCondition refer
     * to this order.
     */
    private ArrayList conditions;
    /**
     * CellStyle objects used only for their startRow, startColumn, endRow and endColumn bounds;
     * evaluate counts cell offsets range after range in this order, so reordering the list changes
     * what a cached offset points at.
     */
    ArrayList ranges;
    boolean toughRecalc;
    /**
     * Carried over by copyFrom, copyDeep and extractConditions.
     */
    boolean stopIfTrue = false;
    /**
     * Supplies the workbook, the formatting list, the option bits and the running condition id
     * counter.
     */
    CellRangeRef sheet;
    /**
     * Duplicate flags computed for the ranges; may be shared with formattings covering the same ranges.
     */
    Object cache;

    /**
     * Takes sheet from the owning list, so a formatting made here shares that list's sheet.
     */
    ConditionalFormatting(ConditionalFormattingList owner) {
        this.owner = owner;
        this.ranges = new ArrayList(4);
        this.conditions = new ArrayList(3);
        this.toughRecalc = false;
        this.sheet = owner.sheet;
    }

    /**
     * Leaves owner null, so this instance never borrows another formatting's cache.
     */
    ConditionalFormatting(CellRangeRef sheet) {
        this.ranges = new ArrayList(4);
        this.conditions = new ArrayList(3);
        this.toughRecalc = false;
        this.sheet = sheet;
    }

    /**
     * Returns the live list itself, so changes made through it affect this formatting directly.
     */
    ArrayList getConditions() {
        return this.conditions;
    }

    /**
     * Drops only this instance's reference; a BitFlags shared with other formattings stays in
     * their cache fields.
     */
    void clearCache() {
        this.cache = null;
    }

    /**
     * Uses newRanges itself as the range list and clears the cache so evaluate recomputes flags
     * for those ranges, while every condition is rebuilt as a new FormattingRule owned by this
     * instance.
     */
    void copyFrom(ConditionalFormatting source, ArrayList newRanges, CopyContext context) {
        this.toughRecalc = source.toughRecalc;
        this.ranges = new ArrayList(source.ranges.size());
        this.conditions = new ArrayList(source.getConditionCount());

        this.stopIfTrue = source.stopIfTrue;

        // Assigned by reference, so the caller's list and this formatting see each other's later
        // additions.
        this.ranges = newRanges;
        this.cache = null;

        // Each condition becomes a fresh FormattingRule bound to this formatting and filled by
        // FormattingRule.copyFrom with the given context.
        for (int i = 0; i < source.getConditionCount(); ++i) {
            FormattingRule condition = new FormattingRule(this);
            condition.copyFrom(source.getCondition(i), context);
            ArrayUtil.add(this.conditions, condition);
        }

    }

    /**
     * Moves each condition for which isMatch(false) holds into a new formatting appended to the
     * sheet's formatting list; conditions that fail stay here. Both formattings hold the same
     * ranges ArrayList object, since it is assigned and not copied, so a range added to one shows
     * in the other.
     */
    void extractConditions() {
        ConditionalFormatting extracted = new ConditionalFormatting(this.sheet.getFormattingList());
        extracted.ranges = this.ranges;
        extracted.stopIfTrue = this.stopIfTrue;
        extracted.toughRecalc = this.toughRecalc;

        for (int i = 0; i < this.getConditionCount(); ++i) {
            FormattingRule condition = new FormattingRule(extracted);
            if (this.getCondition(i).isMatch(false)) {
                condition = this.getCondition(i);
                ArrayUtil.add(extracted.conditions, condition);
                // Decrementing i after the removal makes the loop revisit the slot the next
                // condition shifted into; without it, every condition right after a moved one
                // would be skipped.
                this.conditions.remove(i);
                --i;
            }
        }

        this.sheet.getFormattingList().add(extracted);
    }

    /**
     * True when every condition is of type CELL_VALUE or EXPRESSION; an empty condition list also
     * gives true because the loop never runs.
     */
    boolean hasOnlySimpleTypes() {
        Iterator iterator = this.conditions.iterator();

        while (iterator.hasNext()) {
            FormattingRule condition = (FormattingRule) iterator.next();
            switch (condition.getType()) {
                case FormattingRule.CELL_VALUE:
                case FormattingRule.EXPRESSION:
                    break;
                default:
                    return false;
            }
        }

        return true;
    }

    /**
     * Same result as countMatches(simple) > 0; it still visits every condition rather than
     * stopping at the first match.
     */
    boolean hasMatches(boolean simple) {
        return this.countMatches(simple) != 0;
    }

    int countMatches(boolean simple) {
        int count = 0;
        Iterator iterator = this.conditions.iterator();

        while (iterator.hasNext()) {
            FormattingRule condition = (FormattingRule) iterator.next();
            if (condition.isMatch(simple)) {
                ++count;
            }
        }

        return count;
    }

    /**
     * Unlike copyFrom, builds new CellStyle objects for the ranges, copying only the four bounds,
     * so copy and source can change their ranges independently. The cache field is not touched
     * here.
     */
    void copyDeep(ConditionalFormatting source, CopyContext context) {
        this.toughRecalc = source.toughRecalc;
        this.ranges = new ArrayList(source.ranges.size());
        this.conditions = new ArrayList(source.getConditionCount());
        this.stopIfTrue = source.stopIfTrue;
        CellStyle copy;
        // The for-update clause appends copy after each body run, so a range is added only once
        // all four bounds are set.
        for (Iterator iterator = source.ranges.iterator(); iterator.hasNext(); ArrayUtil.add(this.ranges, copy)) {
            CellStyle sourceRange = (CellStyle) iterator.next();
            copy = new CellStyle();
            copy.startRow = sourceRange.startRow;
            copy.startColumn = sourceRange.startColumn;
            copy.endRow = sourceRange.endRow;
            copy.endColumn = sourceRange.endColumn;
        }

        for (int i = 0; i < source.getConditionCount(); ++i) {
            FormattingRule condition = new FormattingRule(this);
            condition.copyFrom(source.getCondition(i), context);
            ArrayUtil.add(this.conditions, condition);
        }

    }

    /**
     * Appends the range; once there are two or more, the list is re-sorted with RangeListUtil.sort
     * and the cache dropped, since cached offsets follow range order. The returned value is the
     * index reported by ArrayUtil.add before sorting.
     */
    public int addRange(CellStyle range) {
        int index = ArrayUtil.add(this.ranges, range);
        if (this.ranges.size() > 1) {
            RangeListUtil.sort(this.ranges);
            this.clearCache();
        }

        // Only when ArrayUtil.add reports index 0 are the condition formulas shifted by the
        // range's top-left corner, and a range starting at row 0, column 0 needs no shift; a first
        // range starting at row 3, column 2 runs shiftConditionFormulas(3, 2).
        if (index == 0) {
            if (range.startRow != 0 || range.startColumn != 0) {
                this.shiftConditionFormulas(range.startRow, range.startColumn);
            }
        }

        return index;
    }

    /**
     * Creates the TokenReader and FormulaShifter lazily at the first condition that has formulas
     * and reuses them for the rest; if no condition has formulas the workbook is never touched.
     */
    private void shiftConditionFormulas(int row, int column) {
        TokenReader reader = null;
        FormulaShifter shifter = null;
        Iterator<FormattingRule> it = this.getConditions().iterator();

        while (it.hasNext()) {
            FormattingRule condition = it.next();
            if (condition.hasFormulas()) {
                if (shifter == null) {
                    reader = this.sheet.getWorkbook().getTokenReader();
                    shifter = new FormulaShifter(reader, row, column);
                }

                condition.shiftFormulas(reader, shifter);
            }
        }

    }

    /**
     * Builds a condition from type, operator and two formula strings, appends it, and gives it the
     * sheet's next condition id, advancing the counter by one. Returns size - 1, the new
     * condition's position, which stays valid for getCondition until an earlier condition is
     * removed.
     */
    public int addCondition(int type, int operator, String formula1, String formula2) {
        FormattingRule condition = new FormattingRule(this);
        condition.setType(type);
        condition.setOperator(operator);
        condition.setFormulas(formula1, formula2, false, false);
        ArrayUtil.add(this.conditions, condition);
        condition.setId(this.sheet.getNextConditionId());
        this.sheet.setNextConditionId(this.sheet.getNextConditionId() + 1);
        return this.conditions.size() - 1;
    }

    /**
     * Same id handling as addCondition but sets no operator or formulas; returns what
     * ArrayUtil.add reports.
     */
    public int addConditionOfType(int type) {
        FormattingRule condition = new FormattingRule(this);
        condition.setType(type);
        condition.setId(this.sheet.getNextConditionId());
        this.sheet.setNextConditionId(this.sheet.getNextConditionId() + 1);
        return ArrayUtil.add(this.conditions, condition);
    }

    /**
     * Appends the rule as it is and assigns no id, so the sheet's counter does not move.
     */
    int addExistingCondition(FormattingRule condition) {
        return ArrayUtil.add(this.conditions, condition);
    }

    public int getConditionCount() {
        return this.conditions.size();
    }

    public int getRangeCount() {
        return this.ranges.size();
    }

    /**
     * Anything outside 0 to count - 1, such as -1 or the count itself, throws
     * IllegalArgumentException naming the index.
     */
    public FormattingRule getCondition(int index) {
        if (index >= 0 && index < this.getConditionCount()) {
            return (FormattingRule) this.conditions.get(index);
        } else {
            throw new IllegalArgumentException("Invalid formatting condition index : " + index);
        }
    }

    /**
     * Has no range check of its own: a bad index makes ArrayList.remove throw
     * IndexOutOfBoundsException, unlike the IllegalArgumentException from getCondition. Later
     * conditions move down one position.
     */
    public void removeCondition(int index) {
        this.conditions.remove(index);
    }

    /**
     * Returns the smallest startRow and the smallest startColumn over all ranges, taken
     * independently, so the pair need not be a corner of any one range: ranges starting at (5,1)
     * and (2,4) give {2,1}. Returns null when there are no ranges.
     */
    int[] getTopLeft() {
        if (this.ranges.size() == 0) {
            return null;
        } else {
            int row = 0;
            int column = 0;

            for (int i = 0; i < this.ranges.size(); ++i) {
                CellStyle range = (CellStyle) this.ranges.get(i);
                if (i == 0) {
                    row = range.startRow;
                    column = range.startColumn;
                } else {
                    if (row > range.startRow) {
                        row = range.startRow;
                    }

                    if (column > range.startColumn) {
                        column = range.startColumn;
                    }
                }
            }

            return new int[]{row, column};
        }
    }

    /**
     * Same minimum as getTopLeft but written into target, with row and column 0 when there are no
     * ranges; the column is narrowed to short.
     */
    void computeTopLeft(ExternRefToken target) {
        int count = this.ranges.size();
        if (count == 0) {
            target.row = 0;
            target.column = 0;
        } else {
            CellStyle range = (CellStyle) this.ranges.get(0);
            // With a single range, its start is the answer and no scan is needed.
            if (count == 1) {
                target.row = range.startRow;
                target.column = (short) range.startColumn;
            } else {
                int row = range.startRow;
                int column = range.startColumn;

                for (int i = 1; i < count; ++i) {
                    range = (CellStyle) this.ranges.get(i);
                    if (row > range.startRow) {
                        row = range.startRow;
                    }

                    if (column > range.startColumn) {
                        column = range.startColumn;
                    }
                }

                target.row = row;
                target.column = (short) column;
            }
        }

    }

    /**
     * Bit 0 of byte 2 sets toughRecalc, and the value at 12 is read and dropped. From byte 14,
     * each 8-byte record holds first row, last row, first column and last column as unsigned
     * 16-bit values. A length of 30 gives records at 14 and 22.
     */
    void loadFromBytes(byte[] data, int length) {
        this.toughRecalc = (data[2] & 255 & 1) != 0;
        // Any cached flags describe the old ranges, so they are dropped before new ranges are
        // read.
        this.cache = null;
        ByteUtil.readUShort(data, 12);

        // Ranges are appended to whatever the list already holds and are not sorted, unlike in
        // addRange.
        for (int offset = 14; offset < length; offset += 8) {
            CellStyle range = new CellStyle();
            // Each value is masked to 0 to 65535, so a stored short with all bits set reads as
            // 65535 rather than -1.
            range.startRow = ByteUtil.readShort(data, offset) & '\uffff';
            range.startColumn = ByteUtil.readShort(data, offset + 4) & '\uffff';
            range.endRow = ByteUtil.readShort(data, offset + 2) & '\uffff';
            range.endColumn = ByteUtil.readShort(data, offset + 6) & '\uffff';
            ArrayUtil.add(this.ranges, range);
        }

    }

    /**
     * Searches the owner's formattings for another one that has the same number of ranges, with
     * each range sameAs its counterpart at the same list position, and that already has a cache;
     * on a hit, that BitFlags object is shared rather than copied. Ranges in a different order do
     * not count as equal. Returns false at once when there is no owner.
     */
    private boolean findEquivalentCache() {
        if (this.owner == null) {
            return false;
        }

        Iterator iterator = this.owner.iterator();

        while (iterator.hasNext()) {
            ConditionalFormatting other = (ConditionalFormatting) iterator.next();
            if (other != this && other.ranges.size() == this.ranges.size()) {
                boolean same = true;

                // Compares from the last range to the first and stops at the first mismatch.
                for (int i = this.ranges.size() - 1; i > -1; --i) {
                    if (!((CellStyle) this.ranges.get(i)).sameAs((CellStyle) other.ranges.get(i))) {
                        same = false;
                        break;
                    }
                }

                if (same && other.cache != null) {
                    this.cache = other.cache;
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Resolves the range through a RangeOperand and narrows it to the rows and columns the reader
     * reports; those bounds are relative to the range start, so they are added to it. A negative
     * last row gives CellStyle.EMPTY. For a range starting at row 0 whose reader reports rows 4 to
     * 9, the result spans rows 4 to 9.
     */
    private CellStyle clipRange(CellStyle range, Context context) {
        RunReader reader = new RangeOperand(32, CellStyle.create(range.startRow, range.startColumn, range.endRow, range.endColumn)).resolve(context, false);
        // Closed straight away, since only the reader's bounds are used, not its values.
        reader.close(true);
        return reader.getLastRow() < 0 ? CellStyle.EMPTY : CellStyle.create(range.startRow + reader.getFirstRow(), range.startColumn + reader.getFirstColumn(), range.startRow + reader.getLastRow(), range.startColumn + reader.getLastColumn());
    }

    // Closes the readers already resolved when the multi-range loop returns early.
    private static void closeReaders(RunReader[] readers, int count) {
        for (int i = 0; i < count; ++i) {
            readers[i].close(true);
        }
    }

    /**
     * Returns expected when the cell at context.row and context.column holds a value that occurs
     * at another position of the ranges. Otherwise it returns true only if expected is false and
     * the cell is non-empty, so expected = true asks whether the value repeats and expected =
     * false asks whether it is a non-empty unique value. A cell outside every range gives false,
     * and a single unbounded range is handled separately below.
     */
    boolean evaluate(Context context, boolean expected) {
        // Position of the cell among all cells of the ranges, counted row by row within each range
        // and range after range in list order; it is compared with reader.getIndex() and used to
        // index the flags.
        int offset = 0;
        BitFlags flags;
        // With no cache of its own and none to borrow, values are read fresh; otherwise the else
        // branch only recomputes offset and looks it up in the existing flags.
        if (this.cache == null && !this.findEquivalentCache()) {
            ValueOperand cellValue = null;
            // With option 16777216 set, the cell is not read here and cellValue stays null; the
            // full flags are built further down instead.
            if (!this.sheet.options.hasOption(16777216)) {
                ArgumentToken columnKey = new ArgumentToken(context.column);
                ArgumentToken cell = context.worksheet.getCells().rows.getCell(context.row, columnKey, 4);
                // An absent cell, or one of type 0, never matches, whatever expected is.
                if (cell == null || cell.type == 0) {
                    return false;
                }

                cellValue = NameResolver.toOperand(cell.getValue(), context);
            }

            RunReader reader;
            // With several ranges, one reader is made per range and all are joined into one
            // CompositeRunReader, which the checks below walk as a single sequence.
            if (this.ranges.size() > 1) {
                boolean notFound = true;
                RunReader[] readers = new RunReader[this.ranges.size()];
                int readerCount = 0;

                for (int i = 0; i < readers.length; ++i) {
                    CellStyle range = (CellStyle) this.ranges.get(i);
                    // A range wider than 8192 columns or taller than 16384 rows is first narrowed
                    // by clipRange.
                    if (range.getColumnCount() > 8192 || range.getRowCount() > 16384) {
                        CellStyle clipped = this.clipRange(range, context);
                        if (clipped.isEmpty()) {
                            // If the clip is empty but the full range holds the cell, the cell
                            // cannot match. Otherwise an empty clip is left out and adds neither a
                            // reader nor anything to offset.
                            if (notFound && range.contains(context.row, context.column)) {
                                closeReaders(readers, readerCount);
                                return false;
                            }
                            continue;
                        }

                        // If the clip is still over both limits, an empty BitFlags is cached, so
                        // later calls on this formatting, and on any that share it, return false
                        // through the length check in the else branch.
                        if (clipped.getColumnCount() > 8192 && clipped.getRowCount() > 16384) {
                            this.cache = BitFlags.create(0);
                            closeReaders(readers, readerCount);
                            return false;
                        }

                        // The cell was inside the full range but falls outside its clip, so it
                        // cannot match.
                        if (notFound && !clipped.contains(context.row, context.column) && range.contains(context.row, context.column)) {
                            closeReaders(readers, readerCount);
                            return false;
                        }

                        range = clipped;
                    }

                    // Until the cell is found, each earlier range adds its full cell count.
                    // Example: a range over rows 0-1 and columns 0-2 (6 cells), then rows 5-6 and
                    // columns 0-1; for row 6, column 1, offset is 6 + (6 - 5) * 2 + (1 - 0) = 9.
                    if (notFound) {
                        if (range.contains(context.row, context.column)) {
                            offset += (context.row - range.startRow) * range.getColumnCount() + context.column - range.startColumn;
                            notFound = false;
                        } else {
                            offset += range.getCellCount();
                        }
                    }

                    // A reader is added for every kept range, also after the cell was found, so
                    // values in all ranges take part in the comparison.
                    readers[readerCount++] = new RangeOperand(32, CellStyle.create(range.startRow, range.startColumn, range.endRow, range.endColumn)).resolve(context, false);
                }

                // The cell lies in none of the ranges.
                if (notFound) {
                    closeReaders(readers, readerCount);
                    return false;
                }

                // Skipped clips leave trailing null slots, which are cut off before the composite
                // reader is built.
                if (readerCount < readers.length) {
                    RunReader[] trimmed = new RunReader[readerCount];
                    System.arraycopy(readers, 0, trimmed, 0, readerCount);
                    readers = trimmed;
                }

                reader = new CompositeRunReader(readers, 11, false);
            } else {
                CellStyle range = (CellStyle) this.ranges.get(0);
                // For a single unbounded range no values are compared: expected = true gives
                // false, and expected = false gives whether the cell is non-empty.
                if (range.isUnbounded()) {
                    if (expected) {
                        return false;
                    }

                    ArgumentToken columnKey = new ArgumentToken(context.column);
                    ArgumentToken cell = context.worksheet.getCells().rows.getCell(context.row, columnKey, 4);
                    return cell != null && cell.type != 0;
                }

                if (range.getColumnCount() > 8192 || range.getRowCount() > 16384) {
                    CellStyle clipped = this.clipRange(range, context);
                    if (clipped.isEmpty()) {
                        return false;
                    }

                    if (clipped.getColumnCount() > 8192 && clipped.getRowCount() > 16384) {
                        this.cache = BitFlags.create(0);
                        return false;
                    }

                    range = clipped;
                }

                // Offset is the row-major position inside the one range: row 3, column 2 in a
                // range starting at (1,0) with 4 columns gives 2 * 4 + 2 = 10.
                if (!range.contains(context.row, context.column)) {
                    return false;
                }

                offset += (context.row - range.startRow) * range.getColumnCount() + context.column - range.startColumn;
                reader = new RangeOperand(32, CellStyle.create(range.startRow, range.startColumn, range.endRow, range.endColumn)).resolve(context, false);
            }

            // Without option 16777216, only this cell is compared with the others and nothing is
            // cached; every path in this block returns.
            if (!this.sheet.options.hasOption(16777216)) {
                // A text cell is first tested for empty text and then reparsed with
                // NameResolver.parseText, which may turn it into a number or another type handled
                // further down.
                if (cellValue.isText()) {
                    TextItem text = (TextItem) cellValue;
                    if (text.isEmptyText()) {
                        // Values are walked only when the reader reports indexes from 0 through
                        // count - 1. Otherwise some positions at the start or end are never
                        // produced, the code treats them as blanks that repeat this empty cell,
                        // and expected is returned.
                        if (reader.getFirstIndex() <= 0 && reader.getLastIndex() >= reader.getCount() - 1) {
                            reader.reset();
                            int position = 0;
                            while (reader.moveNext()) {
                                int index = reader.getIndex();
                                // A jump in index means skipped positions, taken as blanks that
                                // repeat this empty text.
                                if (index > position) {
                                    reader.close(true);
                                    return expected;
                                }

                                // The cell's own position is counted but not compared.
                                if (index == offset) {
                                    ++position;
                                    continue;
                                }

                                ValueOperand current = reader.getCurrent();
                                if (current.isBlank() || current.isText() && ((TextItem) current).isEmptyText()) {
                                    reader.close(true);
                                    return expected;
                                }

                                ++position;
                            }

                            reader.close(true);
                            // After the walk, position < count means trailing positions were
                            // skipped, again a blank repeat; with count 5 and position 5, no other
                            // blank was seen and !expected is returned.
                            return expected == position < reader.getCount();
                        }

                        reader.close(true);
                        return expected;
                    }

                    cellValue = NameResolver.parseText(text.getText(), context);
                    if (cellValue.isText()) {
                        // Any other text the matcher accepts, at a position other than the cell's
                        // own, makes this a repeat.
                        TextMatcher matcher = NameResolver.createMatcher(text, context, MatchOptions.getDefault(), 3);
                        reader.reset();
                        while (reader.moveNext()) {
                            ValueOperand current = reader.getCurrent();
                            if (current.isText() && matcher.matches((TextItem) current) && reader.getIndex() != offset) {
                                reader.close(true);
                                return expected;
                            }
                        }

                        reader.close(true);
                        return !expected;
                    }

                    // Neither text nor number after parsing: operands are compared by reference
                    // and the cell's own position is not excluded, so a second hit is needed
                    // before expected is returned.
                    if (!cellValue.isNumber()) {
                        boolean seen = false;
                        reader.reset();
                        while (reader.moveNext()) {
                            if (reader.getCurrent() == cellValue) {
                                if (seen) {
                                    reader.close(true);
                                    return expected;
                                }

                                seen = true;
                            }
                        }

                        reader.close(true);
                        return !expected;
                    }
                }

                // Booleans and errors go on to the reference comparison at the end; any other
                // value that is not a number returns !expected without a scan.
                if (!cellValue.isBoolean() && !cellValue.isError()) {
                    if (cellValue.isNumber()) {
                        // Numbers match other numbers, and texts the culture parser reads as
                        // numbers, within NumberUtil.equal. The cell's own offset is skipped.
                        NumberTextParser parser = this.sheet.getWorkbook().getSettings().getCulture().getNumberParser();
                        double number = ((NumberArrayItem) cellValue).getValue();
                        reader.reset();
                        while (reader.moveNext()) {
                            ValueOperand current = reader.getCurrent();
                            if (current.isNumber()) {
                                if (NumberUtil.equal(number, ((NumberArrayItem) current).getValue()) && reader.getIndex() != offset) {
                                    reader.close(true);
                                    return expected;
                                }
                                continue;
                            }

                            if (current.isText()) {
                                // Texts the parser cannot read give null and are skipped.
                                Object parsed = parser.parse(((TextItem) current).getText());
                                if (parsed != null && NumberUtil.equal(number, ((Double) parsed).doubleValue()) && reader.getIndex() != offset) {
                                    reader.close(true);
                                    return expected;
                                }
                            }
                        }

                        reader.close(true);
                        return !expected;
                    }

                    reader.close(true);
                    return !expected;
                }

                // Boolean or error cell: another operand that is the same object, at a different
                // position, is a repeat.
                reader.reset();
                while (reader.moveNext()) {
                    if (reader.getCurrent() == cellValue && reader.getIndex() != offset) {
                        reader.close(true);
                        return expected;
                    }
                }

                reader.close(true);
                return !expected;
            }

            // The flags cover every index the reader can produce: lastIndex + 1 when it reports a
            // last index, else its count.
            flags = BitFlags.create(reader.hasLastIndex() ? reader.getLastIndex() + 1 : reader.getCount());
            // Stored before it is filled; ConditionIndex writes into this same object, so the
            // cache ends up complete.
            this.cache = flags;
            ConditionIndex conditionIndex = new ConditionIndex(flags, this.sheet.getWorkbook().settings.getCulture().getNumberParser(), this.sheet.getWorkbook().settings.getCriteriaSettings());
            reader.reset();

            int position = 0;
            while (reader.moveNext()) {
                int index = reader.getIndex();
                ValueOperand current = reader.getCurrent();
                // Indexes the reader skips are passed to addBlanks before the next operand, so
                // ConditionIndex sees gaps in order.
                if (index > position) {
                    conditionIndex.addBlanks(index - position);
                    position = index;
                }

                conditionIndex.addOperand(current, index);
                ++position;
            }

            // Positions after the last operand are not passed to addBlanks.
            reader.close(true);
        } else {
            // Cached path: the flags already exist, so only offset is needed; the range walk
            // repeats the one that built the flags but opens no readers.
            flags = (BitFlags) this.cache;
            // An empty BitFlags is the marker left when a clipped range stayed over both size
            // limits.
            if (flags.length() < 1) {
                return false;
            }

            boolean notFound = true;
            if (this.ranges.size() > 1) {
                Iterator iterator = this.ranges.iterator();

                while (true) {
                    if (!iterator.hasNext()) {
                        if (notFound) {
                            return false;
                        }
                        break;
                    }

                    CellStyle range = (CellStyle) iterator.next();
                    if (range.getColumnCount() > 8192 || range.getRowCount() > 16384) {
                        CellStyle clipped = this.clipRange(range, context);
                        if (clipped.isEmpty()) {
                            if (notFound && range.contains(context.row, context.column)) {
                                return false;
                            }
                            continue;
                        }

                        if (clipped.getColumnCount() > 8192 && clipped.getRowCount() > 16384) {
                            return false;
                        }

                        if (notFound && !clipped.contains(context.row, context.column) && range.contains(context.row, context.column)) {
                            return false;
                        }

                        range = clipped;
                    }

                    if (notFound) {
                        if (range.contains(context.row, context.column)) {
                            offset += (context.row - range.startRow) * range.getColumnCount() + context.column - range.startColumn;
                            notFound = false;
                        } else {
                            offset += range.getCellCount();
                        }
                    }
                }
            } else {
                CellStyle range = (CellStyle) this.ranges.get(0);
                if (range.getColumnCount() > 8192 || range.getRowCount() > 16384) {
                    range = this.clipRange(range, context);
                    if (range.isEmpty()) {
                        return false;
                    }

                    if (range.getColumnCount() > 8192 && range.getRowCount() > 16384) {
                        return false;
                    }
                }

                if (!range.contains(context.row, context.column)) {
                    return false;
                }

                offset += (context.row - range.startRow) * range.getColumnCount() + context.column - range.startColumn;
            }
        }

        // An offset past the end of the flags, for example beyond the reader's last index, counts
        // as no match.
        if (offset >= flags.length()) {
            return false;
        }

        // A set flag means the value repeats; with expected = false this gives false.
        if (flags.get(offset)) {
            return expected;
        }

        // For an unflagged cell, only the unique question can succeed, and only if the cell is
        // non-empty.
        if (!expected) {
            ArgumentToken columnKey = new ArgumentToken(context.column);
            ArgumentToken cell = context.worksheet.getCells().rows.getCell(context.row, columnKey, 4);
            return cell != null && cell.type != 0;
        }

        return false;
    }


    /**
     * Marks every position whose value occurs more than once among the evaluated cells.
     */
    private class ConditionIndex {
        private final BitFlags flags;
        private final NumberTextParser numberParser;
        private final CriteriaSettings criteriaSettings;
        /**
         * Sorted int keys in intKeys[0..intCount), with intIndexes holding the position of the
         * first cell seen with each key, so a binary search finds repeats.
         */
        private int intCount;
        private int[] intKeys;
        private int[] intIndexes;
        /**
         * Same layout for non-integral numbers, which are also matched against neighbouring keys
         * with NumberUtil.equal.
         */
        private int doubleCount;
        private double[] doubleKeys;
        private int[] doubleIndexes;
        /**
         * Strings kept sorted by the lowercase hash in stringHashes, with the original text and
         * its position at the same slot.
         */
        private int stringCount;
        private String[] strings;
        private long[] stringHashes;
        private int[] stringIndexes;
        /**
         * Criteria matchers that are not PlainTextMatcher and have not yet matched a later text,
         * each with the position of the text that produced it.
         */
        private int patternCount;
        private CriteriaMatcher[] patterns;
        private int[] patternIndexes;
        /**
         * 1 << (2 * type) marks a type seen once, and the bit one place higher marks that type as
         * already duplicated.
         */
        private int typeMask;
        /**
         * -1 means no blank seen; 0 or more is the position of the single empty text seen so far;
         * -2 means blanks are known to repeat, so every further empty text is flagged at once.
         */
        private int blankIndex = -1;
        /**
         * Per type code, positions waiting to be flagged once that type turns out to repeat; the
         * table has 9 slots and is created on first need.
         */
        private IntList[] typeIndexes;
        /**
         * Count of positions not yet processed; it caps how far the key arrays grow.
         */
        private int remaining;

        /**
         * Initial capacity of the int, double and string arrays is 8 for more than 16 positions, 4
         * for 5 to 16, and the length itself otherwise, so 100 positions start with 8 slots and 3
         * positions with 3. remaining is then reset to the full length.
         */
        ConditionIndex(BitFlags flags, NumberTextParser numberParser, CriteriaSettings criteriaSettings) {
            this.flags = flags;
            this.numberParser = numberParser;
            this.criteriaSettings = criteriaSettings;
            this.remaining = flags.length();
            if (this.remaining > 16) {
                this.remaining = 8;
            } else if (this.remaining > 4) {
                this.remaining = 4;
            }

            this.intKeys = new int[this.remaining];
            this.intIndexes = new int[this.remaining];
            this.doubleKeys = new double[this.remaining];
            this.doubleIndexes = new int[this.remaining];
            this.strings = new String[this.remaining];
            this.stringHashes = new long[this.remaining];
            this.stringIndexes = new int[this.remaining];
            this.remaining = flags.length();
        }

        /**
         * A run of skipped positions counts as blanks: a single waiting empty text at blankIndex
         * is flagged, and from now on every empty text repeats. The skipped positions themselves
         * are not flagged.
         */
        void addBlanks(int count) {
            if (this.blankIndex > -1) {
                this.flags.set(this.blankIndex, true);
            }

            this.blankIndex = -2;
            this.remaining -= count;
        }

        /**
         * Handles operand types 1 to 5 as the cases below show; any other type is ignored and does
         * not reduce remaining.
         */
        void addOperand(ValueOperand operand, int index) {
            switch (operand.getType()) {
                // A number that NumberUtil.equal finds equal to its int cast goes to the int
                // table, so 4.0 and a text read as 4 meet there; others, such as 2.5, go to the
                // double table.
                case 1: {
                    double number = ((NumberArrayItem) operand).getValue();
                    if (NumberUtil.equal(number, (double) ((int) number))) {
                        this.addIntKey((int) number, index);
                    } else {
                        this.addDoubleKey(number, index);
                    }

                    --this.remaining;
                    return;
                }
                case 2: {
                    TextItem textOperand = (TextItem) operand;
                    // An empty text is a blank. If blanks already repeat, it is flagged at once;
                    // if one earlier empty text is waiting, both are flagged; otherwise its
                    // position is kept in blankIndex.
                    if (textOperand.isEmptyText()) {
                        if (this.blankIndex < -1) {
                            this.flags.set(index, true);
                        } else if (this.blankIndex > -1) {
                            this.flags.set(this.blankIndex, true);
                            this.flags.set(index, true);
                            this.blankIndex = -2;
                        } else {
                            this.blankIndex = index;
                        }

                        --this.remaining;
                        return;
                    }

                    String text = textOperand.getText();
                    // Texts that ErrorArrayItem.parse accepts, and TRUE or FALSE texts, are
                    // grouped with real error and boolean values under the same code (7 for TRUE,
                    // 8 for FALSE) instead of with other strings.
                    switch (text.charAt(0)) {
                        case '#': {
                            ErrorArrayItem error = ErrorArrayItem.parse(text);
                            if (error != null) {
                                this.addTextFormIndex(index, error.getCode());
                                --this.remaining;
                                return;
                            }
                            break;
                        }
                        case 'F':
                        case 'f':
                            // Each later letter is compared with bit 32 set, which folds ASCII
                            // upper case to lower, so FALSE, False and false all qualify.
                            if (text.length() == 5 && (text.charAt(1) | 32) == 97 && (text.charAt(2) | 32) == 108 && (text.charAt(3) | 32) == 115 && (text.charAt(4) | 32) == 101) {
                                this.addTextFormIndex(index, 8);
                                --this.remaining;
                                return;
                            }
                            break;
                        case 'T':
                        case 't':
                            if (text.length() == 4 && (text.charAt(1) | 32) == 114 && (text.charAt(2) | 32) == 117 && (text.charAt(3) | 32) == 101) {
                                this.addTextFormIndex(index, 7);
                                --this.remaining;
                                return;
                            }
                            break;
                        default:
                            break;
                    }

                    // Text the culture number parser accepts is stored as a number, so the text 12
                    // and the number 12 repeat each other.
                    Object parsed = this.numberParser.parse(text);
                    if (parsed != null) {
                        double number = (Double) parsed;
                        if (NumberUtil.equal(number, (double) ((int) number))) {
                            this.addIntKey((int) number, index);
                        } else {
                            this.addDoubleKey(number, index);
                        }

                        --this.remaining;
                        return;
                    }

                    // The hash is taken of the lowercased text so case variants share a hash;
                    // equality is then confirmed with equalsIgnoreCase, because different texts
                    // can also share one.
                    long hash = text.toLowerCase().hashCode();
                    if (this.stringCount < 1) {
                        this.strings[0] = text;
                        this.stringHashes[0] = hash;
                        this.stringIndexes[0] = index;
                        this.stringCount = 1;
                    } else {
                        // On a hash hit, binarySearch may land anywhere in a run of equal hashes,
                        // so the run is scanned downward and then upward for an equal text. After
                        // the upward scan, position sits just past the run, which is where a new
                        // text is inserted.
                        int position = Arrays.binarySearch(this.stringHashes, 0, this.stringCount, hash);
                        if (position < 0) {
                            position = -position - 1;
                        } else {
                            if (StringUtil.equalsIgnoreCase(text, this.strings[position])) {
                                this.flags.set(index, true);
                                this.flags.set(this.stringIndexes[position], true);
                                --this.remaining;
                                return;
                            }

                            if (position > 0 && this.stringHashes[position - 1] == hash) {
                                int previous = position - 1;

                                do {
                                    if (StringUtil.equalsIgnoreCase(text, this.strings[previous])) {
                                        this.flags.set(index, true);
                                        this.flags.set(this.stringIndexes[previous], true);
                                        --this.remaining;
                                        return;
                                    }
                                } while (--previous >= 0 && this.stringHashes[previous] == hash);
                            }

                            ++position;
                            if (position < this.stringCount && this.stringHashes[position] == hash) {
                                do {
                                    if (StringUtil.equalsIgnoreCase(text, this.strings[position])) {
                                        this.flags.set(index, true);
                                        this.flags.set(this.stringIndexes[position], true);
                                        --this.remaining;
                                        return;
                                    }
                                    ++position;
                                } while (position != this.stringCount && this.stringHashes[position] == hash);
                            }
                        }

                        // Full arrays grow by min(count, remaining), so they at most double and
                        // never exceed what is left to read: 8 slots with 3 positions left become
                        // 11. Entries before position are copied as they are and the rest shifted
                        // up one, freeing the slot at position.
                        if (this.stringCount == this.strings.length) {
                            String[] newStrings = new String[this.stringCount + Math.min(this.stringCount, this.remaining)];
                            int[] newIndexes = new int[newStrings.length];
                            long[] newHashes = new long[newStrings.length];
                            if (position > 0) {
                                System.arraycopy(this.strings, 0, newStrings, 0, position);
                                System.arraycopy(this.stringIndexes, 0, newIndexes, 0, position);
                                System.arraycopy(this.stringHashes, 0, newHashes, 0, position);
                            }

                            if (position < this.stringCount) {
                                System.arraycopy(this.strings, position, newStrings, position + 1, this.stringCount - position);
                                System.arraycopy(this.stringIndexes, position, newIndexes, position + 1, this.stringCount - position);
                                System.arraycopy(this.stringHashes, position, newHashes, position + 1, this.stringCount - position);
                            }

                            newStrings[position] = text;
                            newIndexes[position] = index;
                            newHashes[position] = hash;
                            this.strings = newStrings;
                            this.stringIndexes = newIndexes;
                            this.stringHashes = newHashes;
                        } else {
                            if (position < this.stringCount) {
                                System.arraycopy(this.strings, position, this.strings, position + 1, this.stringCount - position);
                                System.arraycopy(this.stringIndexes, position, this.stringIndexes, position + 1, this.stringCount - position);
                                System.arraycopy(this.stringHashes, position, this.stringHashes, position + 1, this.stringCount - position);
                            }

                            this.strings[position] = text;
                            this.stringHashes[position] = hash;
                            this.stringIndexes[position] = index;
                        }

                        ++this.stringCount;
                    }

                    // Only texts not already repeated reach here. Each stored pattern that accepts
                    // this text flags the pattern's own position and is dropped; the text itself
                    // is not flagged by this step.
                    if (this.patternCount > 0) {
                        if (this.patternCount == 1) {
                            if (this.patterns[0].matches(text)) {
                                this.flags.set(this.patternIndexes[0], true);
                                this.patternCount = 0;
                            }
                        } else {
                            // Walking from the end lets a dropped entry's tail move down without
                            // disturbing the entries still to be visited.
                            for (int i = this.patternCount - 1; i > -1; --i) {
                                if (this.patterns[i].matches(text)) {
                                    this.flags.set(this.patternIndexes[i], true);
                                    --this.patternCount;
                                    if (this.patternCount > i) {
                                        System.arraycopy(this.patterns, i + 1, this.patterns, i, this.patternCount - i);
                                        System.arraycopy(this.patternIndexes, i + 1, this.patternIndexes, i, this.patternCount - i);
                                    }
                                }
                            }
                        }
                    }

                    // A text whose matcher is not a PlainTextMatcher is marked if it matches any
                    // other string stored so far (its own slot is skipped). Otherwise it is kept as
                    // a pattern, so later texts can mark it.
                    CriteriaMatcher matcher = StringCriteria.create(text, false, 3, this.criteriaSettings);
                    if (!(matcher instanceof PlainTextMatcher)) {
                        for (int i = this.stringCount - 1; i > -1; --i) {
                            if (this.stringIndexes[i] != index && matcher.matches(this.strings[i])) {
                                this.flags.set(index, true);
                                --this.remaining;
                                return;
                            }
                        }

                        // Pattern arrays start with 4 slots and grow by min(count, remaining) like
                        // the key arrays.
                        if (this.patternCount < 1) {
                            this.patterns = new CriteriaMatcher[4];
                            this.patternIndexes = new int[4];
                        } else if (this.patternCount == this.patterns.length) {
                            CriteriaMatcher[] newPatterns = new CriteriaMatcher[this.patternCount + Math.min(this.patternCount, this.remaining)];
                            System.arraycopy(this.patterns, 0, newPatterns, 0, this.patternCount);
                            this.patterns = newPatterns;
                            int[] newIndexes = new int[newPatterns.length];
                            System.arraycopy(this.patternIndexes, 0, newIndexes, 0, this.patternCount);
                            this.patternIndexes = newIndexes;
                        }

                        this.patterns[this.patternCount] = matcher;
                        this.patternIndexes[this.patternCount] = index;
                        ++this.patternCount;
                    }

                    --this.remaining;
                    return;
                }
                case 3:
                    // Real booleans use type code 7 for true and 8 for false, the same codes given
                    // to TRUE and FALSE texts.
                    this.addTypedIndex(index, ((BoolArrayItem) operand).getValue() ? 7 : 8);
                    --this.remaining;
                    return;
                case 4:
                    this.addTypedIndex(index, ((ErrorArrayItem) operand).getCode());
                    --this.remaining;
                    return;
                // Same effect as addBlanks(1).
                case 5:
                    if (this.blankIndex > -1) {
                        this.flags.set(this.blankIndex, true);
                    }

                    this.blankIndex = -2;
                    --this.remaining;
                    return;
                default:
                    return;
            }
        }

        /**
         * Each type has two bits in typeMask: seen once and repeated; type 7 uses 1 << 14 and 1 <<
         * 15. The second real value of a type flags itself and every pending position, then drops
         * the list, and later values are flagged at once.
         */
        private void addTypedIndex(int index, int type) {
            int bit = 1 << (2 * type);
            if ((this.typeMask & bit << 1) != 0) {
                this.flags.set(index, true);
            } else if ((this.typeMask & bit) != 0) {
                this.flags.set(index, true);
                IntList pending = this.typeIndexes[type];

                for (int i = pending.size() - 1; i > -1; --i) {
                    this.flags.set(pending.get(i), true);
                }

                this.typeIndexes[type] = null;
                this.typeMask |= bit << 1;
            } else {
                this.typeMask |= bit;
                this.appendTypeIndex(index, type);
            }

        }

        /**
         * Text forms never set the seen bit, so such texts alone never flag each other. Once the
         * type repeats they are flagged at once; otherwise they join the pending list and are
         * flagged only when a second real value of that type arrives.
         */
        private void addTextFormIndex(int index, int type) {
            int bit = 1 << (2 * type);
            if ((this.typeMask & bit << 1) != 0) {
                this.flags.set(index, true);
            } else if ((this.typeMask & bit) != 0) {
                this.typeIndexes[type].add(index);
            } else {
                this.appendTypeIndex(index, type);
            }

        }

        /**
         * Creates the nine-slot table and per-type lists of 4 entries on first use.
         */
        private void appendTypeIndex(int index, int type) {
            IntList list;
            if (this.typeIndexes == null) {
                this.typeIndexes = new IntList[9];
                list = new IntList(4);
                list.add(index);
                this.typeIndexes[type] = list;
            } else if (this.typeIndexes[type] == null) {
                list = new IntList(4);
                list.add(index);
                this.typeIndexes[type] = list;
            } else {
                this.typeIndexes[type].add(index);
            }

        }

        /**
         * Example: keys {3, 7} and key 5 give binarySearch -2, so position 1; 7 moves to slot 2
         * and 5 takes slot 1. A key already present flags this position and the stored one without
         * storing the key again.
         */
        private void addIntKey(int key, int index) {
            int position;
            if (this.intCount < 1) {
                this.intKeys[0] = key;
                this.intIndexes[0] = index;
                this.intCount = 1;
            } else if ((position = Arrays.binarySearch(this.intKeys, 0, this.intCount, key)) > -1) {
                this.flags.set(index, true);
                this.flags.set(this.intIndexes[position], true);
            } else {
                position = -position - 1;
                if (this.intCount == this.intKeys.length) {
                    int[] newKeys = new int[this.intCount + Math.min(this.intCount, this.remaining)];
                    int[] newIndexes = new int[newKeys.length];
                    if (position > 0) {
                        System.arraycopy(this.intKeys, 0, newKeys, 0, position);
                        System.arraycopy(this.intIndexes, 0, newIndexes, 0, position);
                    }

                    if (position < this.intCount) {
                        System.arraycopy(this.intKeys, position, newKeys, position + 1, this.intCount - position);
                        System.arraycopy(this.intIndexes, position, newIndexes, position + 1, this.intCount - position);
                    }

                    newKeys[position] = key;
                    newIndexes[position] = index;
                    this.intKeys = newKeys;
                    this.intIndexes = newIndexes;
                } else {
                    if (position < this.intCount) {
                        System.arraycopy(this.intKeys, position, this.intKeys, position + 1, this.intCount - position);
                        System.arraycopy(this.intIndexes, position, this.intIndexes, position + 1, this.intCount - position);
                    }

                    this.intKeys[position] = key;
                    this.intIndexes[position] = index;
                }

                ++this.intCount;
            }
        }

        /**
         * Exact hits are found by binarySearch; on a miss, the nearest smaller and larger keys are
         * still checked with NumberUtil.equal, and a near match flags both positions without
         * inserting.
         */
        private void addDoubleKey(double key, int index) {
            int position;
            if (this.doubleCount < 1) {
                this.doubleKeys[0] = key;
                this.doubleIndexes[0] = index;
                this.doubleCount = 1;
            } else if ((position = Arrays.binarySearch(this.doubleKeys, 0, this.doubleCount, key)) > -1) {
                this.flags.set(index, true);
                this.flags.set(this.doubleIndexes[position], true);
            } else {
                // compare with both neighbours of the insertion point, since values only need to be nearly equal
                if ((position = -position - 2) > -1 && NumberUtil.equal(key, this.doubleKeys[position])) {
                    this.flags.set(index, true);
                    this.flags.set(this.doubleIndexes[position], true);
                    return;
                }

                // position is now the insertion point: with keys {1.5, 2.5} and a key just above
                // 2.5, binarySearch gives -3, the check above used slot 1, and slot 2 here is past
                // the end, so the key is inserted at 2.
                ++position;
                if (position < this.doubleCount && NumberUtil.equal(key, this.doubleKeys[position])) {
                    this.flags.set(index, true);
                    this.flags.set(this.doubleIndexes[position], true);
                    return;
                }

                // Growth and insertion work as in addIntKey.
                if (this.doubleCount == this.doubleKeys.length) {
                    double[] newKeys = new double[this.doubleCount + Math.min(this.doubleCount, this.remaining)];
                    int[] newIndexes = new int[newKeys.length];
                    if (position > 0) {
                        System.arraycopy(this.doubleKeys, 0, newKeys, 0, position);
                        System.arraycopy(this.doubleIndexes, 0, newIndexes, 0, position);
                    }

                    if (position < this.doubleCount) {
                        System.arraycopy(this.doubleKeys, position, newKeys, position + 1, this.doubleCount - position);
                        System.arraycopy(this.doubleIndexes, position, newIndexes, position + 1, this.doubleCount - position);
                    }

                    newKeys[position] = key;
                    newIndexes[position] = index;
                    this.doubleKeys = newKeys;
                    this.doubleIndexes = newIndexes;
                } else {
                    if (position < this.doubleCount) {
                        System.arraycopy(this.doubleKeys, position, this.doubleKeys, position + 1, this.doubleCount - position);
                        System.arraycopy(this.doubleIndexes, position, this.doubleIndexes, position + 1, this.doubleCount - position);
                    }

                    this.doubleKeys[position] = key;
                    this.doubleIndexes[position] = index;
                }

                ++this.doubleCount;
            }
        }
    }
}
