/*
 * Turns formula text into a token tree in one left-to-right character scan, then compiles that
 * tree into bytes by resolving it, finishing a CompileContext and emitting into it. parseTokens
 * keeps the pending token either as a span of the source, from tokenStart up to pos, or as a
 * StringBuilder copy once quotes or escapes require edits. flushToken turns the pending token into
 * a number or name on operandStack, and most operator and group characters push a token of their
 * own. popOperand reduces the right end of the stack whenever a group closes or the text ends,
 * using ParseNode chains and insertOperator to nest operators by priority. '@' prefixes are
 * tracked by a stack-size mark with a stack of outer marks, and lazily built maps cache sheet,
 * #REF!, external-link, function and table-item lookups until clearCaches drops them.
 */
package com.aspose.gridweb;

import com.aspose.gridweb.internal.core.ByteArrayWriter;
import com.aspose.gridweb.internal.core.Diagnostics;
import com.aspose.gridweb.internal.core.MapFactory;
import com.aspose.gridweb.internal.core.NameMatcher;
import com.aspose.gridweb.internal.helpers.PathUtil;
import com.aspose.gridweb.internal.helpers.StringDecoder;
import com.aspose.gridweb.internal.helpers.StringBuilderUtil;
import com.aspose.gridweb.internal.helpers.StringUtil;
import com.aspose.gridweb.internal.helpers.ArrayUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Stack;

/**
 * Parses formula expressions from text into token trees and generates binary compiled form.
 */
class FormulaParser extends FormulaBase
{
    byte tokenType = -1;
    /**
     * Operand class reported by getOperandClass. The narrow reset modes set it to 32, and the
     * default, wide and block modes set it back to 64.
     */
    int operandClass = 64;
    /**
     * inArray is cleared by resetParser at the start of every parse and is read only by
     * getOperandClass here.
     */
    boolean inArray = false;
    boolean inCellContext = false;
    /**
     * inBrace and inTableRef are likewise cleared by resetParser before each scan.
     */
    boolean inBrace = false;
    boolean inTableRef = false;
    boolean trimSpaces = false;
    /**
     * When false, findFunctionRef accepts only add-in or external entries whose name is empty, and
     * it distrusts cached results that point at a named entry.
     */
    boolean allowAnyName = true;
    /**
     * Built by initNames: maps each sheet name to its one-sheet reference, "#REF!" once a
     * ref-error entry exists, and every name later resolved or put. Null until first needed.
     */
    private HashMap nameCache;
    /**
     * Maps workbook paths and index aliases to external link indexes. It is filled in full on the
     * first getExternalIndex call and extended whenever that method creates an entry.
     */
    private HashMap externalIndexMap;
    /**
     * Localized table special-item texts, each prefixed with '#', mapped to their bit codes; built
     * on the first getSpecialItemCode call.
     */
    private HashMap specialItemCodeMap;
    /**
     * Function name text to the reference token found by findFunctionRef or stored by
     * putFunctionRef.
     */
    private HashMap functionRefMap;
    /**
     * Upper-cased localized error texts in the order matchErrorTable tries them. An empty array
     * means the texts are not localized, and the fixed literal matcher is used instead.
     */
    private char[][] errorTexts;
    /**
     * Directory prefix, using backslashes and ending in a backslash, that is stripped from
     * external paths so they are stored and matched relative to it. Null when no directory is
     * known.
     */
    private String externalBase;
    /**
     * True while no "#REF!" entry has been cached. In the shown code it is true whenever nameCache
     * is null, because only initNames and makeRefError clear it, and they do so after the cache
     * exists.
     */
    private boolean refErrorPending;
    /**
     * Tokens read so far, left to right: finished operands, operators still missing operands, and
     * open groups that popOperand later fills.
     */
    private final Stack operandStack;
    /**
     * Saved outer values of frameMark while '@' prefixes nest.
     */
    private final Stack frameStack;
    private char[] source;
    private int sourceEnd;
    /**
     * Scan index into source. Cases that read ahead move it forward, then step it back so the
     * loop's single increment lands on the next unread character.
     */
    private int pos;
    /**
     * First character of the pending token. When it equals pos nothing is pending, and flushToken
     * always moves it to pos + 1.
     */
    private int tokenStart;
    private StringBuilder buffer;
    /**
     * True when the pending token lives in buffer instead of the source span, which happens after
     * an escape, a bracket rewrite or a quoted-name join.
     */
    private boolean bufferActive;
    private boolean inNumber;
    /**
     * Significant digits taken so far into intPart and fracPart together; leading zeros do not
     * count.
     */
    private int digitCount;
    /**
     * Integer digits of the number being read, or -1 when no digit has been seen. intExponent
     * counts integer digits dropped after the fifteenth significant one.
     */
    private long intPart;
    private int intExponent;
    /**
     * Fraction digits as an integer, or -1 before a decimal separator. fracDigits counts the
     * places, so .05 gives fracPart 5 and fracDigits 2.
     */
    private long fracPart;
    private int fracDigits;
    /**
     * Exponent digits after 'E', or -1 when there is no exponent; exponentNegative records a '-'
     * sign.
     */
    private int exponent;
    private boolean exponentNegative;
    /**
     * Operand stack size at which the innermost '@' frame began, or -1 when no frame is open.
     */
    private int frameMark;

    /**
     * Starts with empty stacks, no '@' frame and no caches. refErrorPending starts true because
     * nameCache has not been built.
     */
    public FormulaParser(Workbook workbook, int kind, boolean isArray, int fileFormat, boolean r1c1) {
        super(workbook, kind, isArray, fileFormat, r1c1);
        this.digitCount = 0;
        this.intPart = -1L;
        this.intExponent = 0;
        this.fracPart = -1L;
        this.fracDigits = 0;
        this.exponent = -1;
        this.exponentNegative = false;
        this.refErrorPending = true;
        this.operandStack = new Stack();
        this.frameStack = new Stack();
        this.frameMark = -1;
    }

    /**
     * Chooses R1C1 parsing unless the workbook uses A1 style.
     */
    public FormulaParser(Workbook workbook, int kind, boolean isArray, int fileFormat) {
        this(workbook, kind, isArray, fileFormat, !workbook.usesA1Style());
    }

    public FormulaParser(Workbook workbook, int kind, boolean isArray) {
        this(workbook, kind, isArray, 255);
    }

    /**
     * Binds the parser to a range, whose workbook supplies names and links. The bound range also
     * drives currentRangeRef and findTableAtCell.
     */
    public FormulaParser(CellRangeRef range, int kind, boolean isArray) {
        this(range.getWorkbook(), kind, isArray);
        this.setRange(range);
    }

    /**
     * Drops every lazily built cache so the next lookup rebuilds it from the workbook. Setting
     * refErrorPending back to true while nameCache becomes null keeps the pairing that resolveName
     * and getName rely on.
     */
    @Override
    public void clearCaches() {
        super.clearCaches();
        if (this.nameCache != null) {
            this.nameCache.clear();
            this.nameCache = null;
        }

        this.refErrorPending = true;

        if (this.externalIndexMap != null) {
            this.externalIndexMap.clear();
            this.externalIndexMap = null;
        }

        if (this.specialItemCodeMap != null) {
            this.specialItemCodeMap.clear();
            this.specialItemCodeMap = null;
        }

        if (this.functionRefMap != null) {
            this.functionRefMap.clear();
            this.functionRefMap = null;
        }

        this.errorTexts = null;
    }

    /**
     * Builds a fixed-size record holding a ptg code and a row and column. The compact form is 7
     * bytes: marker 5, the ptg at offset 2, a 16-bit row at 3 and an 8-bit column at 5. The wide
     * form is 15 bytes: marker 7, the ptg at 4, a 32-bit row at 5 and a 16-bit column at 9. The
     * compact form narrows by casting, so column 300 is stored as 44 and row 70000 as 4464. Bytes
     * that are not written stay zero.
     */
    public static byte[] buildRecord(int row, int column, boolean compact, byte ptg) {
        byte[] record;
        if (compact) {
            record = new byte[7];
            record[0] = 5;
            record[2] = ptg;
            ByteArrayWriter.writeShort(record, 3, (short)row);
            record[5] = (byte)column;
        } else {
            record = new byte[15];
            record[0] = 7;
            record[4] = ptg;
            ByteArrayWriter.writeInt(record, 5, row);
            ByteArrayWriter.writeShort(record, 9, (short)column);
        }

        return record;
    }

    /**
     * Each reset override keeps the base class's mode change and sets the matching operand class:
     * 64 here, as in the wide and block modes.
     */
    @Override
    public void resetToDefaultMode() {
        super.resetToDefaultMode();
        this.operandClass = 64;
    }

    @Override
    public int getLevel() {
        return 1;
    }

    @Override
    public void resetToWideMode() {
        super.resetToWideMode();
        this.operandClass = 64;
    }

    /**
     * The narrow modes, this one and modes A to I, all set the operand class to 32.
     */
    @Override
    public void resetToNarrowMode() {
        super.resetToNarrowMode();
        this.operandClass = 32;
    }

    @Override
    public void resetToNarrowModeA() {
        super.resetToNarrowModeA();
        this.operandClass = 32;
    }

    @Override
    public void resetToNarrowModeB() {
        super.resetToNarrowModeB();
        this.operandClass = 32;
    }

    @Override
    public void resetToNarrowModeC() {
        super.resetToNarrowModeC();
        this.operandClass = 32;
    }

    @Override
    public void resetToNarrowModeD() {
        super.resetToNarrowModeD();
        this.operandClass = 32;
    }

    @Override
    public void resetToBlockMode() {
        super.resetToBlockMode();
        this.operandClass = 64;
    }

    @Override
    public void resetToNarrowModeE() {
        super.resetToNarrowModeE();
        this.operandClass = 32;
    }

    @Override
    public void resetToNarrowModeF() {
        super.resetToNarrowModeF();
        this.operandClass = 32;
    }

    @Override
    public void resetToNarrowModeG() {
        super.resetToNarrowModeG();
        this.operandClass = 32;
    }

    @Override
    public void resetToNarrowModeH() {
        super.resetToNarrowModeH();
        this.operandClass = 32;
    }

    @Override
    public void resetToNarrowModeI() {
        super.resetToNarrowModeI();
        this.operandClass = 32;
    }

    /**
     * Returns 96 instead of 64 only when the parser is both in a cell context and in array mode.
     * Every other combination returns operandClass unchanged, so the narrow value 32 is never
     * promoted.
     */
    public int getOperandClass() {
        return this.inCellContext && this.inArray && this.operandClass == 64 ? 96 : this.operandClass;
    }

    /**
     * Before nameCache exists, scans the sheets from last to first and compares names with
     * NameMatcher. Once the cache exists, the answer is a key lookup in it; initNames seeds that
     * cache with every sheet name.
     */
    public boolean isSheetName(String name) {
        if (this.nameCache != null) {
            return this.nameCache.containsKey(name);
        } else {
            for(int index = this.workbook.sheetCount() - 1; index > -1; --index) {
                if (NameMatcher.matches(this.workbook.sheet(index).getName(), name)) {
                    return true;
                }
            }

            return false;
        }
    }

    /**
     * Finds or creates, because of the true argument, the reference-table entry for the workbook's
     * own link index, and wraps that index, narrowed to a short, in a CellRef.
     */
    public CellRef currentBookRef() {
        return CellRef.of((short)this.workbook.refs().findBook(this.workbook.selfLinkIndex(), true));
    }

    /**
     * Reference to the bound sheet. Once the cache exists it is read from nameCache by the range's
     * name; otherwise it is found or created in the reference table as a range from the range's
     * index to itself. The range must have been set.
     */
    public CellRef currentRangeRef() {
        if (this.nameCache != null) {
            return (CellRef)this.nameCache.get(this.range.getName());
        } else {
            return CellRef.of((short)this.workbook.refs().findSheetRange(this.workbook.selfLinkIndex(), this.range.getIndex(), this.range.getIndex(), true));
        }
    }

    /**
     * Same lookup as currentRangeRef for an arbitrary sheet index, keyed in the cache by that
     * sheet's name.
     */
    public CellRef getSheetRef(int sheet) {
        if (this.nameCache != null) {
            return (CellRef)this.nameCache.get(this.workbook.sheet(sheet).getName());
        } else {
            return CellRef.of((short)this.workbook.refs().findSheetRange(this.workbook.selfLinkIndex(), sheet, sheet, true));
        }
    }

    /**
     * Resolves a name to a reference with caching. It lazily builds nameCache, answers from it
     * when possible, creates the "#REF!" entry on first request, and otherwise delegates to
     * ParseUtil.resolveName. Any non-null result is stored under the exact text given.
     */
    public CellRef resolveName(String name, int flags, boolean create) {
        // Because refErrorPending is true whenever nameCache is null, this builds the cache on
        // first use.
        if (this.refErrorPending && this.nameCache == null) {
            this.initNames();
        }

        Object cached = this.nameCache.get(name);
        if (cached != null) {
            return (CellRef)cached;
        } else if (this.refErrorPending && NameMatcher.matches("#REF!", name)) {
            return this.makeRefError();
        } else {
            CellRef ref = ParseUtil.resolveName(this, name, flags, create);
            // Misses are not cached, so an unresolved name is looked up through ParseUtil again on
            // every call.
            if (ref == null) {
                return null;
            } else {
                this.nameCache.put(name, ref);
                return ref;
            }
        }
    }

    /**
     * Stores a reference under a name, overwriting any earlier one; the cache is built first so
     * the sheet entries are not lost.
     */
    public void putName(String name, CellRef ref) {
        if (this.nameCache == null) {
            this.initNames();
        }

        this.nameCache.put(name, ref);
    }

    /**
     * Seeds nameCache with one entry per sheet, each a reference-table range from that sheet to
     * itself, created if needed. It adds "#REF!" only when the table already holds a ref-error
     * entry, since findRefError is called without creation here; finding one clears
     * refErrorPending.
     */
    private void initNames() {
        this.nameCache = MapFactory.create();

        for(int index = this.workbook.sheetCount() - 1; index > -1; --index) {
            this.nameCache.put(this.workbook.sheet(index).getName(), CellRef.of((short)this.workbook.refs().findSheetRange(this.workbook.selfLinkIndex(), index, index, true)));
        }

        int refError = this.workbook.refs().findRefError(this.workbook.selfLinkIndex(), false);
        if (refError != -1) {
            this.refErrorPending = false;
            this.nameCache.put("#REF!", CellRef.of((short)refError));
        }

    }

    /**
     * Cache-only lookup. Unlike resolveName it never calls ParseUtil, so a name that is not cached
     * gives null.
     */
    public CellRef getName(String name) {
        if (this.refErrorPending && this.nameCache == null) {
            this.initNames();
        }

        return (CellRef)this.nameCache.get(name);
    }

    /**
     * Returns the cached "#REF!" reference. When initNames found none, makeRefError creates the
     * entry here.
     */
    public CellRef getRefError() {
        if (this.nameCache == null) {
            this.initNames();
        }

        return this.refErrorPending ? this.makeRefError() : (CellRef)this.nameCache.get("#REF!");
    }

    /**
     * Maps an external workbook path to its link index, or returns -2 when the path is unknown and
     * no entry is created. The first call builds externalIndexMap from the host file name, the
     * workbook directory and every external link entry; later calls only look up and add.
     */
    public int getExternalIndex(String path, boolean create, String relation) {
        if (this.externalIndexMap == null) {
            this.externalIndexMap = new HashMap();
            // The host file name, with '/' turned into '\', registers the workbook itself under
            // both its full path and its name part, so self-references resolve to selfLinkIndex.
            this.externalBase = this.host.getFileName();
            if (this.externalBase != null) {
                this.externalBase = this.externalBase.replace('/', '\\');
                String fileName = PathUtil.getFileName(this.externalBase);
                if (!StringUtil.areEqual(this.externalBase, fileName)) {
                    this.externalIndexMap.put(fileName, this.workbook.selfLinkIndex());
                    this.externalIndexMap.put(this.externalBase, this.workbook.selfLinkIndex());
                    // Example: for host path C:\docs\book.xlsx with name part book.xlsx, the base
                    // becomes C:\docs\, so a link entry with path C:\docs\data.xlsx is keyed as
                    // data.xlsx. A host path with nothing left before the name leaves no base.
                    this.externalBase = this.externalBase.substring(0, this.externalBase.length() - fileName.length());
                    if (this.externalBase.length() == 0) {
                        this.externalBase = null;
                    }
                } else {
                    // When the host name has no directory part, the workbook directory becomes the
                    // base, normalized to end in a backslash. The self entry is then also keyed by
                    // base plus name.
                    this.externalIndexMap.put(fileName, this.workbook.selfLinkIndex());
                    this.externalBase = this.workbook.getDirectory();
                    if (this.externalBase != null) {
                        if (this.externalBase.length() < 1) {
                            this.externalBase = null;
                        } else {
                            this.externalBase = this.externalBase.replace('/', '\\');
                            if (this.externalBase.charAt(this.externalBase.length() - 1) != '\\') {
                                this.externalBase = this.externalBase + "\\";
                            }

                            this.externalIndexMap.put(this.externalBase + fileName, this.workbook.selfLinkIndex());
                        }
                    }
                }
            } else {
                // Without a host file name, only the base is derived from the workbook directory;
                // no self key is added.
                this.externalBase = this.workbook.getDirectory();
                if (this.externalBase != null) {
                    if (this.externalBase.length() < 1) {
                        this.externalBase = null;
                    } else {
                        this.externalBase = this.externalBase.replace('/', '\\');
                        if (this.externalBase.charAt(this.externalBase.length() - 1) != '\\') {
                            this.externalBase = this.externalBase + "\\";
                        }
                    }
                }
            }

            ExternalLinkSheet links = this.workbook.externalLinks();
            if (links != null) {
                for(int index = links.size() - 1; index > -1; --index) {
                    ExternalLinkEntry entry = links.get(index);
                    // Only external entries are keyed. Each non-empty path is stored relative to
                    // the base when it lies under it and in full otherwise. Entries are visited
                    // from last to first, so when two entries share a key, the lower index stays
                    // in the map.
                    if (entry.isExternal()) {
                        String entryPath = entry.getPath();
                        if (!StringUtil.isNullOrEmpty(entryPath)) {
                            String normalized = entryPath.replace('/', '\\');
                            if (this.externalBase != null && normalized.startsWith(this.externalBase)) {
                                this.externalIndexMap.put(normalized.substring(this.externalBase.length()), index);
                            } else {
                                this.externalIndexMap.put(normalized, index);
                            }
                        }

                        // With linkMode 1, bracketed index text such as [2] also maps to the
                        // entry. With file format 16, the number used is one higher for entries
                        // before the self link, so index 0 is keyed [1].
                        if (this.linkMode == 1) {
                            if (this.fileFormat == 16 && index < this.workbook.selfLinkIndex()) {
                                this.externalIndexMap.put("[" + (index + 1) + "]", index);
                            } else {
                                this.externalIndexMap.put("[" + index + "]", index);
                            }
                        }
                    }
                }
            }
        }

        if (path.startsWith("file:///") || path.startsWith("file:\\\\\\")) {
            path = path.substring(8);
        }

        // Lookup tries, in order: the path as given, its backslash form, that form relative to the
        // base, and finally the form that ExternalLinkEntry.toPath builds.
        Object found = this.externalIndexMap.get(path);
        if (found != null) {
            return (Integer)found;
        } else {
            String normalized = path.replace('/', '\\');
            found = this.externalIndexMap.get(normalized);
            if (found != null) {
                return (Integer)found;
            } else {
                if (this.externalBase != null && normalized.startsWith(this.externalBase)) {
                    normalized = normalized.substring(this.externalBase.length());
                    found = this.externalIndexMap.get(normalized);
                    if (found != null) {
                        return (Integer)found;
                    }
                }

                // A path with no directory and no relation counts as path-missing. This changes
                // the form toPath builds and marks any entry created for it.
                boolean pathMissing = StringUtil.isNullOrEmpty(relation) && normalized.indexOf('\\') == -1;
                String linkPath = ExternalLinkEntry.toPath(normalized, 0, pathMissing);
                found = this.externalIndexMap.get(linkPath);
                if (found != null) {
                    return (Integer)found;
                } else if (create && this.linkMode != 3) {
                    ExternalLinkSheet links = this.workbook.externalLinks();
                    if (links == null) {
                        links = new ExternalLinkSheet();
                        this.workbook.setExternalLinks(links);
                        ExternalLinkEntry selfEntry = new ExternalLinkEntry();
                        selfEntry.setType(1);
                        links.add(selfEntry);
                    }

                    ExternalLinkEntry entry = new ExternalLinkEntry();
                    entry.setType(0);
                    if (pathMissing) {
                        entry.relType = "http://schemas.microsoft.com/office/2006/relationships/xlExternalLinkPath/xlPathMissing";
                    }

                    entry.setPath(linkPath);
                    int index = links.size();
                    links.add(entry);
                    // Both the relative form and the toPath form are keyed, so either spelling
                    // finds the new entry on the next call.
                    this.externalIndexMap.put(normalized, index);
                    this.externalIndexMap.put(linkPath, index);
                    return index;
                } else {
                    return -2;
                }
            }
        }
    }

    /**
     * Finds the link entry of type 3 or 4 whose name equals the text exactly, scanning from the
     * last entry, and returns the reference for that book. Otherwise, with create, it adds a
     * type-3 entry whose path is the name and registers a range over it with both bounds 65534;
     * without create it returns a by-name CellRef. The workbook must already have a link sheet.
     */
    public CellRef getNameRef(String name, boolean create) {
        ExternalLinkSheet links = this.workbook.externalLinks();

        for(int index = links.size() - 1; index > -1; --index) {
            ExternalLinkEntry entry = links.get(index);
            if (entry.type() == 3 || entry.type() == 4) {
                if (StringUtil.areEqual(entry.getName(), name)) {
                    return CellRef.of((short)this.workbook.refs().findBook(index, true));
                }
            }
        }

        if (create) {
            ExternalLinkEntry entry = new ExternalLinkEntry(3);
            entry.setPath(name);
            links.add(entry);
            return CellRef.of((short)this.workbook.refs().addRange(links.size() - 1, 65534, 65534));
        } else {
            return CellRef.ofName(name);
        }
    }

    /**
     * Same pattern for a type-5 entry: the last one found wins, creation adds one with an empty
     * path, and without creation CellRef.none() is returned.
     */
    public CellRef getDefinedRef(boolean create) {
        ExternalLinkSheet links = this.workbook.externalLinks();

        for(int index = links.size() - 1; index > -1; --index) {
            if (links.get(index).type() == 5) {
                return CellRef.of((short)this.workbook.refs().findBook(index, true));
            }
        }

        if (create) {
            ExternalLinkEntry entry = new ExternalLinkEntry(5);
            entry.setPath("");
            links.add(entry);
            return CellRef.of((short)this.workbook.refs().addRange(links.size() - 1, 65534, 65534));
        } else {
            return CellRef.none();
        }
    }

    /**
     * Finds the reference to a function defined by an add-in or external link entry, caching
     * results by exact name text. A cached token is reused at once when allowAnyName is true.
     * Otherwise it is reused only if it carries no reference, its reference does not resolve, or
     * its entry has an empty name; in every other case the entries are scanned again.
     */
    public ParseToken findFunctionRef(String name) {
        if (this.functionRefMap != null) {
            ParseToken cached = (ParseToken)this.functionRefMap.get(name);
            if (cached != null) {
                if (this.allowAnyName) {
                    return cached;
                }

                CellRef ref = ParseUtil.refOf(cached);
                if (ref == null) {
                    return cached;
                }

                AreaRef area = ref.resolve(this);
                if (area == null || StringUtil.isNullOrEmpty(this.workbook.externalLinks().get(area.linkIndex & 0xffff).getName())) {
                    return cached;
                }
            }
        }

        ExternalLinkSheet links = this.workbook.externalLinks();
        int count = links.size();

        // Entries are scanned from first to last and their items in order, so the first matching
        // item wins. The result pairs the entry's reference range (bounds 65534) with the item's
        // position and is cached; null means no entry lists the name.
        for(int index = 0; index < count; ++index) {
            ExternalLinkEntry entry = links.get(index);
            if ((entry.isAddIn() || entry.isExternal()) && (this.allowAnyName || StringUtil.isNullOrEmpty(entry.getName()))) {
                ArrayList items = entry.getItems();
                int size = items.size();
                if (size >= 1) {
                    for(int item = 0; item < size; ++item) {
                        if (NameMatcher.matches(FunctionInfo.nameOf(((FunctionEntry)items.get(item)).id()), name)) {
                            ParseToken found = ParseUtil.subRef(CellRef.of((short)this.workbook.refs().findSheetRange(index, 65534, 65534, true)), item);
                            if (this.functionRefMap == null) {
                                this.functionRefMap = new HashMap(8);
                            }

                            this.functionRefMap.put(name, found);
                            return found;
                        }
                    }
                }
            }
        }

        return null;
    }

    /**
     * Stores a token under a name, replacing any cached one. findFunctionRef then returns it,
     * subject to its allowAnyName checks.
     */
    public void putFunctionRef(String name, ParseToken token) {
        if (this.functionRefMap == null) {
            this.functionRefMap = new HashMap(8);
        }

        this.functionRefMap.put(name, token);
    }

    /**
     * Returns the book reference of the last add-in entry. Otherwise, with create, it adds a
     * type-2 entry and registers a range over it; without create it returns CellRef.unresolved().
     */
    public CellRef getAddInRef(boolean create) {
        ExternalLinkSheet links = this.workbook.externalLinks();

        for(int index = links.size() - 1; index > -1; --index) {
            if (links.get(index).isAddIn()) {
                return CellRef.of((short)this.workbook.refs().findBook(index, true));
            }
        }

        if (create) {
            ExternalLinkEntry entry = new ExternalLinkEntry();
            entry.setType(2);
            links.add(entry);
            return CellRef.of((short)this.workbook.refs().addRange(links.size() - 1, 65534, 65534));
        } else {
            return CellRef.unresolved();
        }
    }

    /**
     * Finds or creates the ref-error entry for the workbook's own link, caches it under "#REF!"
     * and clears refErrorPending. nameCache must already exist, and both callers build it first.
     */
    private CellRef makeRefError() {
        CellRef ref = CellRef.of((short)this.workbook.refs().findRefError(this.workbook.selfLinkIndex(), true));
        this.refErrorPending = false;
        this.nameCache.put("#REF!", ref);
        return ref;
    }

    /**
     * Maps a table special-item text to its bit code, building the table on first use from the
     * globalization texts, each prefixed with '#': all is 1, headers 2, data 4, totals 8 and
     * this-row 16.
     */
    byte getSpecialItemCode(String text) {
        if (this.specialItemCodeMap == null) {
            this.specialItemCodeMap = MapFactory.create();
            ErrorTexts texts = this.host.getSettings().getGlobalization();
            this.specialItemCodeMap.put("#" + texts.getAllText(), (byte)1);
            this.specialItemCodeMap.put("#" + texts.getHeadersText(), (byte)2);
            this.specialItemCodeMap.put("#" + texts.getDataText(), (byte)4);
            this.specialItemCodeMap.put("#" + texts.getTotalsText(), (byte)8);
            this.specialItemCodeMap.put("#" + texts.getThisRowText(), (byte)16);
        }

        Object code = this.specialItemCodeMap.get(text);
        // An unknown item is reported with an error message built from its text, and 17 is
        // returned instead of a code from the table.
        if (code == null) {
            StringBuilder builder = new StringBuilder();
            builder.append(StringDecoder.decode(new byte[]{}));
            builder.append(text);
            this.reportBuiltError(builder);
            return 17;
        } else {
            return (Byte)code;
        }
    }

    /**
     * Searches every range the workbook iterates, in iteration order, and returns the first table
     * whose name NameMatcher accepts, or null.
     */
    Table findTableByName(String name) {
        Iterator iterator = this.workbook.iterator();

        while(iterator.hasNext()) {
            TableList tables = ((CellRangeRef)iterator.next()).getTables();
            if (tables != null && tables.size() > 0) {
                for (Table table : tables) {
                    if (NameMatcher.matches(table.getName(), name)) {
                        return table;
                    }
                }
            }
        }

        return null;
    }

    /**
     * Returns the first table of the bound range whose bounds, inclusive on all four sides,
     * contain the current cell. Returns null when there is no range or no table.
     */
    Table findTableAtCell() {
        if (this.range == null) {
            return null;
        } else {
            TableList tables = this.range.getTables();
            if (tables != null && tables.size() > 0) {

                for (Table table : tables) {
                    if (table.firstRow() <= this.cellRow && table.firstCol() <= this.cellCol && table.lastRow() >= this.cellRow && table.lastCol() >= this.cellCol) {
                        return table;
                    }
                }

                return null;
            } else {
                return null;
            }
        }
    }

    /**
     * Compiles an already parsed tree in three steps: resolve it against this parser and a fresh
     * context, finish the context in wide or narrow form, then emit. The context's bytes are
     * returned only when both resolve and emit succeed; otherwise the result is null.
     */
    byte[] compileToBytes(ParseToken token, char[] text, boolean wide) {
        CompileContext context = new CompileContext();
        ParseToken resolved = token.resolve(text, this, context);
        if (resolved == null) {
            return null;
        } else {
            context.finish(this, wide);
            return resolved.emit(text, this, context) == null ? null : context.bytes;
        }
    }

    byte[] parseToBytes(String formula) {
        return this.parseFormula(formula, false);
    }

    /**
     * Rejects a null or empty formula with an error and null; otherwise it parses the whole text,
     * skipping one leading '='.
     */
    byte[] parseFormula(String formula, boolean wide) {
        if (StringUtil.isNullOrEmpty(formula)) {
            this.reportError(StringDecoder.decode(new byte[]{}));
            return null;
        } else {
            char[] chars = formula.toCharArray();
            return this.parseChars(chars, chars[0] == '=' ? 1 : 0, chars.length, wide);
        }
    }

    /**
     * Scans chars from start up to end, then compiles as compileToBytes does. A null from the scan
     * or from either compile step gives null, with the error already reported.
     */
    byte[] parseChars(char[] chars, int start, int end, boolean wide) {
        this.resetParser(chars, start, end);
        ParseToken token = this.parseTokens();
        if (token == null) {
            return null;
        } else {
            CompileContext context = new CompileContext();
            ParseToken resolved = token.resolve(chars, this, context);
            if (resolved == null) {
                return null;
            } else {
                context.finish(this, wide);
                return resolved.emit(chars, this, context) == null ? null : context.bytes;
            }
        }
    }

    /**
     * Scan only: returns the token tree without compiling it.
     */
    ParseToken prepareParse(char[] chars, int start, int end) {
        this.resetParser(chars, start, end);
        return this.parseTokens();
    }

    /**
     * Resets per-parse scanner state so one parser can parse several formulas in turn; the caches
     * are kept.
     */
    private void resetParser(char[] chars, int start, int end) {
        this.inArray = false;
        this.inBrace = false;
        this.inTableRef = false;
        this.operandStack.clear();
        this.buffer = null;
        this.bufferActive = false;
        this.source = chars;
        this.sourceEnd = end;
        this.pos = start;
        this.tokenStart = start;
        this.resetNumberState();
    }

    private void resetNumberState() {
        this.inNumber = false;
        this.digitCount = 0;
        this.intPart = -1L;
        this.intExponent = 0;
        this.fracPart = -1L;
        this.fracDigits = 0;
        this.exponent = -1;
        this.exponentNegative = false;
    }

    /**
     * Scans source from pos to sourceEnd once and returns the reduced tree, or null after
     * reporting an error. Outside strings, quoted names and brackets, each special character ends
     * the pending token and then pushes an operator, opens or closes a group, or feeds the number
     * being read. Inside them most characters stay in the pending text, and are copied into buffer
     * only once buffered mode is on.
     */
    private ParseToken parseTokens() {
        boolean inString = false;
        boolean inQuotedName = false;
        boolean inBracket = false;
        boolean inArrayLiteral = false;
        // Kinds 10, 11 and 12 take a bare name: a closing quote ends the quoted name at once,
        // without needing a sheet separator after it.
        boolean nameOnly = this.kind == 11 || this.kind == 12 || this.kind == 10;

        while(this.pos < this.sourceEnd) {
            switch(this.source[this.pos]) {
                case '\n':
                case '\r':
                    // A line break outside quoting only ends the pending token; unlike a space, it
                    // never adds an operator.
                    if (!inQuotedName && !inString && !inBracket) {
                        this.flushToken();
                        break;
                    }

                    if (this.bufferActive) {
                        this.buffer.append(this.source[this.pos]);
                    }
                    break;
                case ' ':
                    // A space outside quoting ends the token and, after a token whose type is not
                    // 15, pushes an intersection operator (the structured variant in
                    // structured-reference mode). Nothing is pushed at the very start of the
                    // formula.
                    if (!inQuotedName && !inString && !inBracket) {
                        this.flushToken();
                        if (this.operandStack.size() > 0 && ((ParseToken)this.operandStack.peek()).type() != 15) {
                            if (this.structuredRefs) {
                                this.operandStack.push(OperatorToken.structIntersect());
                                break;
                            }

                            this.operandStack.push(OperatorToken.intersect());
                        }
                        break;
                    }

                    if (this.bufferActive) {
                        this.buffer.append(' ');
                    }
                    break;
                case '!':
                    // '!' is a sheet separator only outside quoting and with structured references
                    // off; in every other case it is part of the text.
                    if (!inQuotedName && !inString && !inBracket && !this.structuredRefs) {
                        this.flushToken();
                        if (this.structuredRefs) {
                            this.operandStack.push(OperatorToken.intersect());
                            break;
                        }

                        // Only kind 2 accepts a separator with nothing before it, and it fills the
                        // left side with EmptyToken; other kinds report an error.
                        if (this.operandStack.size() < 1) {
                            if (this.kind != 2) {
                                this.reportError(StringDecoder.decode(new byte[]{}) + "!'");
                                return null;
                            }

                            this.operandStack.push(EmptyToken.INSTANCE);
                        }

                        this.operandStack.push(OperatorToken.sheetSep());
                        break;
                    }

                    if (this.bufferActive) {
                        this.buffer.append('!');
                    }
                    break;
                case '"':
                    // At a quote that closes a string, a second quote right after it is an escaped
                    // quote kept as one character; otherwise the string ends. A string with no
                    // escapes stays a span of the source, while one with escapes is taken from the
                    // buffer.
                    if (inString) {
                        ++this.pos;
                        if (this.pos < this.sourceEnd && this.source[this.pos] == '"') {
                            this.appendQuoted();
                            break;
                        }

                        inString = false;
                        StringToken text;
                        if (this.bufferActive) {
                            // Both checks cap the text at 255 characters. The span length is pos -
                            // tokenStart - 1 because pos is already past the closing quote, so a
                            // span check of more than 256 means more than 255 characters.
                            if (this.buffer.length() > 255) {
                                this.reportError(StringDecoder.decode(new byte[]{}));
                                return null;
                            }

                            text = StringToken.ofText(StringBuilderUtil.asString(this.buffer));
                            this.bufferActive = false;
                        } else {
                            if (this.pos - this.tokenStart > 256) {
                                this.reportError(StringDecoder.decode(new byte[]{}));
                                return null;
                            }

                            text = StringToken.ofSpan(this.tokenStart, this.pos - this.tokenStart - 1);
                        }

                        this.operandStack.push(text);
                        // tokenStart moves past the string and pos steps back, so the loop's
                        // increment resumes right after the closing quote.
                        this.tokenStart = this.pos;
                        --this.pos;
                        break;
                    }

                    if (this.bufferActive) {
                        this.buffer.append(this.source[this.pos]);
                        break;
                    }

                    // An opening quote must start its own token: text right before it, as in
                    // abc"x", is an error. tokenStart moves past the quote so the quote is not
                    // part of the string.
                    if (!inQuotedName && !inBracket) {
                        if (this.tokenStart != this.pos) {
                            this.reportError(StringDecoder.decode(new byte[]{}) + "\"'");
                            return null;
                        }

                        ++this.tokenStart;
                        inString = true;
                    }
                    break;
                case '#':
                    // '#' outside quoting may begin an error literal. If none matches, it acts as
                    // a postfix operator on the operand before it.
                    if (!inQuotedName && !inString && !inBracket) {
                        // With structured references, up to two characters may precede '#': "$",
                        // "." or ".$". They are dropped from the token, and any other prefix is an
                        // error.
                        if (this.structuredRefs && this.tokenStart != this.pos) {
                            if (this.tokenStart < this.pos - 2) {
                                this.reportError(StringDecoder.decode(new byte[]{}) + "#'");
                                return null;
                            }

                            if (this.tokenStart == this.pos - 1) {
                                if (this.source[this.tokenStart] != '$' && this.source[this.tokenStart] != '.') {
                                    this.reportError(StringDecoder.decode(new byte[]{}) + "#'");
                                    return null;
                                }

                                if (this.inNumber) {
                                    this.resetNumberState();
                                }
                            } else if (this.source[this.tokenStart] != '.' || this.source[this.tokenStart + 1] != '$') {
                                this.reportError(StringDecoder.decode(new byte[]{}) + "#'");
                                return null;
                            }

                            this.tokenStart = this.pos;
                        }

                        int start = this.pos;
                        // The localized error table is built once per cache lifetime. If every
                        // listed text translates to itself, the table stays empty and the fixed
                        // literal matcher is used; otherwise the seven translations are
                        // upper-cased in matchErrorTable's order.
                        if (this.matchErrors) {
                            if (this.errorTexts == null) {
                                ErrorTexts texts = this.host.getSettings().getGlobalization();
                                if ("#DIV/0!".equals(texts.translate("#DIV/0!")) && "#VALUE!".equals(texts.translate("#VALUE!")) && "#NAME?".equals(texts.translate("#NAME?")) && "#NULL!".equals(texts.translate("#NULL!")) && "#NUM!".equals(texts.translate("#NUM!")) && "".equals(texts.translate("")) && "#REF!".equals(texts.translate("#REF!"))) {
                                    this.errorTexts = new char[0][];
                                } else {
                                    this.errorTexts = new char[][]{texts.translate("#DIV/0!").toUpperCase().toCharArray(), texts.translate("").toUpperCase().toCharArray(), texts.translate("#NAME?").toUpperCase().toCharArray(), texts.translate("#NULL!").toUpperCase().toCharArray(), texts.translate("#NUM!").toUpperCase().toCharArray(), texts.translate("#REF!").toUpperCase().toCharArray(), texts.translate("#VALUE!").toUpperCase().toCharArray()};
                                }
                            }

                            if (this.errorTexts.length > 0) {
                                this.matchErrorTable();
                            } else if (this.pos + 4 <= this.sourceEnd) {
                                this.matchErrorLiteral();
                            }
                        } else if (this.pos + 4 <= this.sourceEnd) {
                            this.matchErrorLiteral();
                        }

                        // If pos moved, an error literal was read and pushed. The literal must
                        // start its own token, as in 1+#N/A and not in text#N/A, and pos then
                        // steps back for the loop increment.
                        if (this.pos != start) {
                            if (this.tokenStart != start) {
                                this.reportError(StringDecoder.decode(new byte[]{}) + "#'");
                                return null;
                            }

                            this.tokenStart = this.pos;
                            --this.pos;
                            break;
                        }

                        // If no literal matched, the pending text is flushed and the operand
                        // before '#' is popped with limit 0, so only operators of priority 0 or
                        // lower fold into it. The result is wrapped in a call to function 571 and
                        // pushed.
                        this.flushToken();
                        ParseToken operand = this.popOperand(0);
                        if (operand == null) {
                            this.reportError(StringDecoder.decode(new byte[]{}) + "#'");
                            return null;
                        }

                        this.operandStack.push(FunctionCall.create(FunctionInfo.byId(571), new ParseToken[]{operand}, this));
                        break;
                    }

                    if (this.bufferActive) {
                        this.buffer.append('#');
                    }
                    break;
                case '%':
                    // '%' pops its operand with limit 3, so operators of priority up to 3 are
                    // folded into that operand before the percent token is bound to it and pushed.
                    if (!inQuotedName && !inString && !inBracket) {
                        this.flushToken();
                        ParseToken operand = this.popOperand(3);
                        if (operand == null) {
                            this.reportError(StringDecoder.decode(new byte[]{}) + "%'");
                            return null;
                        }

                        ErrorToken percent = ErrorToken.percent();
                        percent.bind(operand, this);
                        this.operandStack.push(percent);
                        break;
                    }

                    if (this.bufferActive) {
                        this.buffer.append('%');
                    }
                    break;
                case '&':
                    if (!inQuotedName && !inString && !inBracket) {
                        this.flushToken();
                        this.operandStack.push(OperatorToken.concat());
                        break;
                    }

                    if (this.bufferActive) {
                        this.buffer.append('&');
                    }
                    break;
                case '\'':
                    // Inside a quoted name, a quote either escapes a following quote or closes the
                    // name. The character after a closing quote decides how the name is used.
                    if (inQuotedName) {
                        ++this.pos;
                        // A quote that ends the formula closes the name only for bare-name kinds
                        // or when a type -4 token is on top of the stack; otherwise it is an
                        // error.
                        if (this.pos == this.sourceEnd) {
                            if (!nameOnly && (this.operandStack.size() <= 0 || ((ParseToken)this.operandStack.peek()).type() != -4)) {
                                this.reportError(StringDecoder.decode(new byte[]{}) + " \"'\"");
                                return null;
                            }

                            --this.pos;
                            this.flushToken();
                            inQuotedName = false;
                            break;
                        }

                        if (this.source[this.pos] == '\'') {
                            this.appendQuoted();
                            break;
                        }

                        // Bare-name kinds close the name here, whatever character follows.
                        if (nameOnly) {
                            --this.pos;
                            this.flushToken();
                            inQuotedName = false;
                            break;
                        }

                        // A quote followed by the sheet separator ('!' normally, '.' with
                        // structured references): the name is flushed, the separator is consumed
                        // and a sheet separator token is pushed, as in 'My Sheet'!A1.
                        if (!this.structuredRefs && this.source[this.pos] == '!' || this.structuredRefs && this.source[this.pos] == '.') {
                            --this.pos;
                            this.flushToken();
                            inQuotedName = false;
                            ++this.pos;
                            ++this.tokenStart;
                            this.operandStack.push(OperatorToken.sheetSep());
                            break;
                        }

                        // With structured references, '#' after the closing quote rewrites the
                        // quoted text as a path with a bracketed file name: dir/book becomes
                        // dir/[book], and text ending in a separator gets [] appended. An empty
                        // quoted text ('' followed by '#') instead just skips the '#' and an
                        // optional '$'.
                        if (this.structuredRefs && this.source[this.pos] == '#') {
                            if (!this.bufferActive) {
                                --this.pos;
                                if (this.pos == this.tokenStart) {
                                    inQuotedName = false;
                                    ++this.pos;
                                    this.tokenStart = this.pos + 1;
                                    if (this.tokenStart < this.sourceEnd && this.source[this.tokenStart] == '$') {
                                        ++this.pos;
                                        ++this.tokenStart;
                                    }
                                    break;
                                }

                                this.beginToken();
                                ++this.pos;
                            }

                            // The later of the last '/' and the last '\' marks where the file name
                            // starts; with neither present the '[' goes at the front.
                            char last = this.buffer.charAt(this.buffer.length() - 1);
                            if (last != '/' && last != '\\') {
                                String text = StringBuilderUtil.asString(this.buffer);
                                int separator = text.lastIndexOf('/');
                                if (separator < 0) {
                                    separator = text.lastIndexOf('\\');
                                } else {
                                    int backslash = text.lastIndexOf('\\');
                                    if (backslash > separator) {
                                        separator = backslash;
                                    }
                                }

                                this.buffer.insert(separator + 1, '[');
                                this.buffer.append(']');
                            } else {
                                this.buffer.append("[]");
                            }

                            // Text must follow the '#' and an optional '$'. A quote there keeps
                            // the name open; any other character ends quoted mode and is read
                            // again normally.
                            ++this.pos;
                            if (this.pos == this.sourceEnd) {
                                this.reportError(StringDecoder.decode(new byte[]{}) + " \"'\"");
                                return null;
                            }

                            if (this.source[this.pos] == '$') {
                                ++this.pos;
                                if (this.pos == this.sourceEnd) {
                                    this.reportError(StringDecoder.decode(new byte[]{}) + " \"'\"");
                                    return null;
                                }
                            }

                            if (this.source[this.pos] == '\'') {
                                break;
                            }

                            inQuotedName = false;
                            --this.pos;
                            break;
                        }

                        // In any other case the closing quote is accepted only when a type -4
                        // token is on top; any other character after it is an error.
                        if (this.operandStack.size() > 0 && ((ParseToken)this.operandStack.peek()).type() == -4) {
                            --this.pos;
                            this.flushToken();
                            inQuotedName = false;
                            break;
                        }

                        this.reportError("Invalid \"'\"");
                        return null;
                    }

                    // Inside a bracket a quote escapes the next character. One of # ' @ [ ] is
                    // kept alone, without the quote, while any other character keeps the quote as
                    // well. A quote as the last character is an error.
                    if (inBracket && !nameOnly) {
                        ++this.pos;
                        if (this.pos == this.sourceEnd) {
                            this.reportError(StringDecoder.decode(new byte[]{}) + "['");
                            return null;
                        }

                        switch(this.source[this.pos]) {
                            case '#':
                            case '\'':
                            case '@':
                            case '[':
                            case ']':
                                this.appendQuoted();
                                break;
                            default:
                                if (this.bufferActive) {
                                    this.buffer.append('\'').append(this.source[this.pos]);
                                }
                                break;
                        }
                        break;
                    }

                    // In buffered text, a quote that does not open a quoted name is kept as a
                    // plain character.
                    if (this.bufferActive) {
                        this.buffer.append('\'');
                        break;
                    }

                    // Outside a string, a quote starts a quoted name and must begin the token. The
                    // exception is a quote after '|' (or, with structured references, after '$' or
                    // '|$'). In that case the pending text moves into the buffer with the quote
                    // dropped, so the quoted part continues the same token.
                    if (!inString) {
                        inQuotedName = true;
                        if (this.tokenStart != this.pos) {
                            char previous = this.source[this.pos - 1];
                            if (this.structuredRefs && previous == '$') {
                                if (this.tokenStart == this.pos - 1) {
                                    this.tokenStart += 2;
                                    break;
                                }

                                previous = this.source[this.pos - 2];
                            }

                            if (previous != '|') {
                                this.reportError("Invalid \"'\"");
                                return null;
                            }

                            this.appendQuoted();
                            this.buffer.setCharAt(this.buffer.length() - 1, '|');
                            break;
                        }

                        ++this.tokenStart;
                    }
                    break;
                case '(':
                    // '(' either starts a call on the complete token just before it or opens a
                    // plain parenthesized group. Both branches leave tokenStart just after the
                    // '('.
                    if (!inQuotedName && !inString && !inBracket) {
                        if (this.tokenStart < this.pos) {
                            this.flushToken();
                        } else {
                            ++this.tokenStart;
                        }

                        if (this.operandStack.size() > 0) {
                            ParseToken callee = (ParseToken)this.operandStack.peek();
                            // A complete token on top becomes the candidate callee, and popFrame
                            // reports whether an '@' frame began at it. When nothing lies below
                            // it, it is called directly.
                            if (callee.isComplete()) {
                                this.operandStack.pop();
                                boolean framed = this.popFrame();
                                if (this.operandStack.size() < 1) {
                                    this.operandStack.push(FunctionCall.open(callee));
                                    break;
                                }

                                if (callee.type() == -1) {
                                    NameToken name = (NameToken)callee;
                                    // A plain name may be qualified. With structured references, a
                                    // dotted chain below it is merged into one name; otherwise
                                    // attachSheetQualifier folds a sheet separator below it into
                                    // the callee, so Sheet1!MyFunc( calls the qualified name.
                                    if (name.signature(this.source, this) == ParseUtil.PLAIN_NAME) {
                                        if (this.structuredRefs) {
                                            if (this.operandStack.size() < 1) {
                                                this.operandStack.push(FunctionCall.open(callee));
                                                break;
                                            }

                                            // unwindToName moves tokenStart back to the first name
                                            // of the chain, so the new callee spans the source
                                            // from there to just before '('.
                                            if (((ParseToken)this.operandStack.peek()).type() == -4) {
                                                if (!this.unwindToName()) {
                                                    return null;
                                                }

                                                this.operandStack.push(FunctionCall.open(NameToken.ofSpan(this.tokenStart, this.pos - this.tokenStart)));
                                                this.tokenStart = this.pos + 1;
                                                break;
                                            }
                                        }

                                        ParseToken qualified = this.attachSheetQualifier(callee);
                                        if (qualified == null) {
                                            return null;
                                        }

                                        this.operandStack.push(FunctionCall.open(qualified));
                                        break;
                                    }

                                    // A name that is not plain but matches a known function name
                                    // is called as it stands.
                                    if (FunctionInfo.byName(name.text(this.source)) != null) {
                                        this.operandStack.push(FunctionCall.open(callee));
                                        break;
                                    }
                                } else if (this.bracketCalls && callee.type() == -3 && ((ArrayToken)callee).nameSignature(this.source, this) == ParseUtil.PLAIN_NAME) {
                                    this.operandStack.push(FunctionCall.open(callee));
                                    break;
                                }

                                // Any other callee is called directly unless an operator of
                                // priority at most 1 sits before it. Such an operator binds
                                // tighter than the call: it takes the callee as its right operand
                                // and the token before it as its left, and the combined operator
                                // becomes the callee.
                                ParseToken previous = (ParseToken)this.operandStack.peek();
                                if (!previous.isOperator()) {
                                    this.operandStack.push(FunctionCall.open(callee));
                                    break;
                                }

                                OperatorToken operator = (OperatorToken)previous;
                                if (operator.priority() > 1) {
                                    this.operandStack.push(FunctionCall.open(callee));
                                    break;
                                }

                                // An '@' frame at the callee wraps only the callee, and a frame at
                                // the left operand wraps only that operand.
                                this.operandStack.pop();
                                if (framed) {
                                    callee = this.wrapInFunction(callee);
                                }

                                if (!operator.attachFirst(callee, this)) {
                                    return null;
                                }

                                if (this.operandStack.size() < 1) {
                                    StringBuilder builder = new StringBuilder();
                                    builder.append(StringDecoder.decode(new byte[]{}));
                                    builder.append(operator.symbol());
                                    builder.append('\'');
                                    this.reportBuiltError(builder);
                                    return null;
                                }

                                ParseToken left = (ParseToken)this.operandStack.pop();
                                boolean leftFramed = this.popFrame();
                                if (!left.isComplete()) {
                                    StringBuilder builder = new StringBuilder();
                                    builder.append(StringDecoder.decode(new byte[]{}));
                                    builder.append(operator.symbol());
                                    builder.append('\'');
                                    this.reportBuiltError(builder);
                                    return null;
                                }

                                // For priority 1, a type -4 qualifier below the left operand is
                                // merged into it first.
                                if (operator.priority() > 0) {
                                    left = this.attachSheetQualifier(left);
                                    if (left == null) {
                                        return null;
                                    }
                                }

                                if (leftFramed) {
                                    left = this.wrapInFunction(left);
                                }

                                if (!operator.attachLast(left, this)) {
                                    return null;
                                }

                                this.operandStack.push(FunctionCall.open(operator));
                                break;
                            }
                        }

                        // With no callee, the parenthesis opens a plain group that ')' later
                        // closes.
                        this.operandStack.push(ErrorToken.parentheses());
                        break;
                    }

                    if (this.bufferActive) {
                        this.buffer.append('(');
                    }
                    break;
                case ')':
                    // ')' reduces everything back to the nearest open token, which must have type
                    // 21 or -7; that token is pushed back as an operand.
                    if (!inQuotedName && !inString && !inBracket) {
                        this.flushToken();
                        ParseToken group = this.popOperand(100);
                        if (group == null) {
                            return null;
                        }

                        if (group.type() != 21 && group.type() != -7) {
                            this.reportError(StringDecoder.decode(new byte[]{}) + ")'");
                            return null;
                        }

                        this.operandStack.push(group);
                        break;
                    }

                    if (this.bufferActive) {
                        this.buffer.append(')');
                    }
                    break;
                case '*':
                    if (!inQuotedName && !inString && !inBracket) {
                        this.flushToken();
                        this.operandStack.push(OperatorToken.mul());
                        break;
                    }

                    if (this.bufferActive) {
                        this.buffer.append('*');
                    }
                    break;
                case '+':
                    if (!inQuotedName && !inString && !inBracket) {
                        this.flushToken();
                        this.operandStack.push(OperatorToken.add());
                        break;
                    }

                    if (this.bufferActive) {
                        this.buffer.append('+');
                    }
                    break;
                case ',':
                    if (!inQuotedName && !inString && !inBracket) {
                        if (!this.handleSeparator(inArrayLiteral, ',')) {
                            return null;
                        }
                        break;
                    }

                    if (this.bufferActive) {
                        this.buffer.append(',');
                    }
                    break;
                case '-':
                    if (!inQuotedName && !inString && !inBracket) {
                        this.flushToken();
                        this.operandStack.push(OperatorToken.sub());
                        break;
                    }

                    if (this.bufferActive) {
                        this.buffer.append('-');
                    }
                    break;
                // When '.' is not the decimal separator it is tried as a list or array separator.
                // With structured references, after name text it may be a sheet separator.
                // Otherwise it starts or continues a number's fraction.
                case '.':
                    if (!inQuotedName && !inString && !inBracket) {
                        if (this.decimalSep != '.') {
                            if (!this.handleSeparator(inArrayLiteral, '.')) {
                                return null;
                            }
                            break;
                        }

                        // The separator reading applies only when the text so far starts with '$'
                        // or is a sheet name. Any other text keeps the '.' as part of the name,
                        // and so does a span starting with a quote.
                        if (this.structuredRefs && !this.inNumber && this.tokenStart < this.pos) {
                            if (this.bufferActive) {
                                if (this.buffer.charAt(0) != '$' && !this.isSheetName(StringBuilderUtil.asString(this.buffer))) {
                                    this.buffer.append('.');
                                    break;
                                }
                            } else if (this.source[this.tokenStart] == '\'' || this.source[this.tokenStart] != '$' && !this.isSheetName(new String(this.source, this.tokenStart, this.pos - this.tokenStart))) {
                                break;
                            }

                            this.flushToken();
                            this.operandStack.push(OperatorToken.sheetSep());
                            break;
                        }

                        this.handleDecimal();
                        break;
                    }

                    if (this.bufferActive) {
                        this.buffer.append('.');
                    }
                    break;
                case '/':
                    if (!inQuotedName && !inString && !inBracket) {
                        this.flushToken();
                        this.operandStack.push(OperatorToken.div());
                        break;
                    }

                    if (this.bufferActive) {
                        this.buffer.append('/');
                    }
                    break;
                case '0':
                case '1':
                case '2':
                case '3':
                case '4':
                case '5':
                case '6':
                case '7':
                case '8':
                case '9':
                    // Digits outside quoting feed a number only when the number began at the token
                    // start; a digit after name text, as in A1, stays in the name.
                    if (!inQuotedName && !inString && !inBracket) {
                        if (this.bufferActive) {
                            this.buffer.append(this.source[this.pos]);
                            break;
                        }

                        if (!this.inNumber) {
                            if (this.tokenStart < this.pos) {
                                break;
                            }

                            this.inNumber = true;
                        }

                        // Once 'E' has been seen, digits go into the exponent, with no digit
                        // limit.
                        if (this.exponent > -1) {
                            this.exponent = this.exponent * 10 + (this.source[this.pos] - 48);
                            break;
                        }

                        if (this.fracPart > -1L) {
                            // only the first 15 significant digits are kept
                            if (this.digitCount < 15) {
                                // Leading fraction zeros keep fracPart at 0 and are not counted as
                                // significant, but they still advance fracDigits: for .05 the
                                // digits end with fracPart 5 and fracDigits 2.
                                if (this.fracPart > 0L) {
                                    this.fracPart = this.fracPart * 10L + (this.source[this.pos] - 48);
                                    ++this.digitCount;
                                } else {
                                    this.fracPart = this.source[this.pos] - 48;
                                    if (this.fracPart > 0L || this.digitCount > 0) {
                                        ++this.digitCount;
                                    }
                                }

                                ++this.fracDigits;
                            }
                            break;
                        }

                        // Integer digits past the fifteenth significant one are dropped and
                        // counted in intExponent. For example, 1234567890123456 is kept as
                        // 123456789012345 with intExponent 1, which truncates rather than rounds.
                        if (this.intPart > 0L) {
                            if (this.digitCount < 15) {
                                this.intPart = this.intPart * 10L + (this.source[this.pos] - 48);
                                ++this.digitCount;
                                break;
                            }

                            ++this.intExponent;
                            break;
                        }

                        // A leading 0 is not counted as significant, so 007 ends with intPart 7
                        // and digitCount 1.
                        this.intPart = this.source[this.pos] - 48;
                        if (this.intPart > 0L) {
                            ++this.digitCount;
                        }
                        break;
                    }

                    if (this.bufferActive) {
                        this.buffer.append(this.source[this.pos]);
                    }
                    break;
                case ':':
                    if (!inQuotedName && !inString && !inBracket) {
                        this.flushToken();
                        this.operandStack.push(OperatorToken.range());
                        break;
                    }

                    if (this.bufferActive) {
                        this.buffer.append(':');
                    }
                    break;
                case ';':
                    if (!inQuotedName && !inString && !inBracket) {
                        if (this.structuredRefs) {
                            this.flushToken();
                            this.operandStack.push(OperatorToken.union());
                            break;
                        }

                        if (!this.handleSeparator(inArrayLiteral, ';')) {
                            return null;
                        }
                        break;
                    }

                    if (this.bufferActive) {
                        this.buffer.append(';');
                    }
                    break;
                case '<':
                    // '<' and '>' look at the next character, which tokenStart points to after
                    // flushToken, to form <=, <> and >=, and they consume that character. Either
                    // symbol as the last character of the formula is an error.
                    if (!inQuotedName && !inString && !inBracket) {
                        this.flushToken();
                        if (this.tokenStart < this.sourceEnd) {
                            if (this.source[this.tokenStart] == '=') {
                                this.operandStack.push(OperatorToken.le());
                                ++this.tokenStart;
                                ++this.pos;
                                break;
                            }

                            if (this.source[this.tokenStart] == '>') {
                                this.operandStack.push(OperatorToken.ne());
                                ++this.tokenStart;
                                ++this.pos;
                                break;
                            }

                            this.operandStack.push(OperatorToken.lt());
                            break;
                        }

                        this.reportError(StringDecoder.decode(new byte[]{}) + "<'");
                        return null;
                    }

                    if (this.bufferActive) {
                        this.buffer.append('<');
                    }
                    break;
                case '=':
                    if (!inQuotedName && !inString && !inBracket) {
                        this.flushToken();
                        this.operandStack.push(OperatorToken.eq());
                        break;
                    }

                    if (this.bufferActive) {
                        this.buffer.append('=');
                    }
                    break;
                case '>':
                    if (!inQuotedName && !inString && !inBracket) {
                        this.flushToken();
                        if (this.tokenStart < this.sourceEnd) {
                            if (this.source[this.tokenStart] == '=') {
                                this.operandStack.push(OperatorToken.ge());
                                ++this.tokenStart;
                                ++this.pos;
                                break;
                            }

                            this.operandStack.push(OperatorToken.gt());
                            break;
                        }

                        this.reportError(StringDecoder.decode(new byte[]{}) + ">'");
                        return null;
                    }

                    if (this.bufferActive) {
                        this.buffer.append('>');
                    }
                    break;
                // '@' counts only at the start of a token. There it opens an '@' frame at the
                // current stack size and is skipped; anywhere else it stays in the text.
                case '@':
                    if (!inQuotedName && !inString && !inBracket) {
                        if (inBracket || this.pos != this.tokenStart) {
                            break;
                        }

                        this.pushFrame();
                        ++this.tokenStart;
                        break;
                    }

                    if (this.bufferActive) {
                        this.buffer.append(this.source[this.pos]);
                    }
                    break;
                case 'E':
                case 'e':
                    // 'E' inside a number starts the exponent, except when the token so far is
                    // only the decimal separator. A second 'E' ends numeric reading, so the token
                    // becomes a name.
                    if (!inQuotedName && !inString && !inBracket) {
                        if (this.inNumber) {
                            if (this.exponent <= -1 && (this.tokenStart != this.pos - 1 || this.source[this.tokenStart] != this.decimalSep)) {
                                this.exponent = 0;
                                ++this.pos;
                                // An 'E' that ends the formula drops the number state, so 1E is
                                // read as a name.
                                if (this.pos == this.sourceEnd) {
                                    this.resetNumberState();
                                    --this.pos;
                                    break;
                                }

                                // A sign after 'E' is consumed, and '-' marks the exponent
                                // negative. Any other character is stepped back over, so the digit
                                // case reads it next.
                                if (this.source[this.pos] == '-') {
                                    this.exponentNegative = true;
                                    break;
                                }

                                this.exponentNegative = false;
                                if (this.source[this.pos] != '+') {
                                    --this.pos;
                                }
                                break;
                            }

                            this.resetNumberState();
                            break;
                        }

                        if (this.bufferActive) {
                            this.buffer.append(this.source[this.pos]);
                        }
                        break;
                    }

                    if (this.bufferActive) {
                        this.buffer.append(this.source[this.pos]);
                    }
                    break;
                case '[':
                    // '[' and ']' are handled even inside a bracket, unlike most characters.
                    if (!inQuotedName && !inString) {
                        // With structured references, brackets are not tokens. At the token start
                        // they are skipped; later they switch the token to buffered text, into
                        // which the bracket itself is not copied.
                        if (this.structuredRefs) {
                            if (this.tokenStart == this.pos) {
                                ++this.tokenStart;
                                break;
                            }

                            if (!this.bufferActive) {
                                this.beginToken();
                            }
                            break;
                        }

                        // Inside a bracket, leading spaces of the pending text are trimmed before
                        // it is flushed.
                        if (inBracket && this.tokenStart < this.pos && this.source[this.tokenStart] == ' ') {
                            ++this.tokenStart;
                            while (this.tokenStart < this.pos && this.source[this.tokenStart] == ' ') {
                                ++this.tokenStart;
                            }
                        }

                        this.flushToken();
                        if (this.operandStack.size() > 0) {
                            ParseToken top = (ParseToken)this.operandStack.peek();
                            // A name directly before '[' becomes the new bracket's content. When a
                            // complete bracket with no content sits below that name, the name
                            // fills that bracket instead, and that bracket becomes the content of
                            // the new one.
                            if (top.type() == -1) {
                                this.operandStack.pop();
                                if (this.operandStack.size() > 0 && ((ParseToken)this.operandStack.peek()).type() == -3) {
                                    ArrayToken outer = (ArrayToken)this.operandStack.peek();
                                    if (outer.isComplete() && outer.content() == null) {
                                        outer.setContent(top);
                                        this.operandStack.push(new ArrayToken((ParseToken)this.operandStack.pop()));
                                        inBracket = true;
                                        break;
                                    }
                                }

                                this.operandStack.push(new ArrayToken(top));
                                inBracket = true;
                                break;
                            }

                            // A complete bracket directly before '[' is nested inside the new one;
                            // otherwise the new bracket starts empty.
                            if (top.isComplete() && top.type() == -3) {
                                this.operandStack.push(new ArrayToken((ParseToken)this.operandStack.pop()));
                                inBracket = true;
                                break;
                            }
                        }

                        this.operandStack.push(new ArrayToken(null));
                        inBracket = true;
                        break;
                    }

                    if (this.bufferActive) {
                        this.buffer.append('[');
                    }
                    break;
                case ']':
                    if (!inQuotedName && !inString) {
                        if (this.structuredRefs) {
                            if (this.tokenStart == this.pos) {
                                ++this.tokenStart;
                                break;
                            }

                            if (!this.bufferActive) {
                                this.beginToken();
                            }
                            break;
                        }

                        this.flushToken();
                        // ']' closes the nearest open token, which must be a bracket (type -3). A
                        // bracket still incomplete at this point is filled with EmptyToken.
                        ParseToken bracket = this.popOperand(100);
                        if (bracket == null) {
                            return null;
                        }

                        if (bracket.type() != -3) {
                            this.reportError(StringDecoder.decode(new byte[]{}) + "]'");
                            return null;
                        }

                        if (!bracket.isComplete()) {
                            ((ArrayToken)bracket).fillEmpty(EmptyToken.INSTANCE);
                        }

                        if (this.structuredRefs) {
                            bracket = ((ArrayToken)bracket).unwrap();
                        }

                        inBracket = false;
                        this.operandStack.push(bracket);
                        break;
                    }

                    if (this.bufferActive) {
                        this.buffer.append(']');
                    }
                    break;
                case '^':
                    if (!inQuotedName && !inString && !inBracket) {
                        this.flushToken();
                        this.operandStack.push(OperatorToken.pow());
                        break;
                    }

                    if (this.bufferActive) {
                        this.buffer.append('^');
                    }
                    break;
                case '{':
                    // '{' opens an array constant. Until the matching '}', handleSeparator reads
                    // the array column and row separators.
                    if (!inQuotedName && !inString && !inBracket) {
                        this.flushToken();
                        this.operandStack.push(new ArrayConstant());
                        inArrayLiteral = true;
                        break;
                    }

                    if (this.bufferActive) {
                        this.buffer.append('{');
                    }
                    break;
                case '}':
                    // '}' closes the current row, which must be an array constant (type 32), and
                    // then merges earlier rows that openArray left on the stack.
                    if (!inQuotedName && !inString && !inBracket) {
                        this.flushToken();
                        ParseToken row = this.popOperand(100);
                        if (row == null) {
                            return null;
                        }

                        if (row.type() != 32) {
                            this.reportError(StringDecoder.decode(new byte[]{}) + "}'");
                            return null;
                        }

                        inArrayLiteral = false;
                        if (this.operandStack.size() < 1) {
                            this.operandStack.push(row);
                            break;
                        }

                        // A type 15 token between rows or before the array is discarded.
                        if (((ParseToken)this.operandStack.peek()).type() == 15) {
                            this.operandStack.pop();
                            if (this.operandStack.size() < 1) {
                                this.operandStack.push(row);
                                break;
                            }
                        }

                        if (((ParseToken)this.operandStack.peek()).type() == 32) {
                            // merge the consecutive single-row arrays into one constant
                            ArrayList rows = new ArrayList<>(Math.min(16, this.operandStack.size()));
                            ArrayUtil.add(rows, row);
                            // Every earlier row must be as long as the row just closed, otherwise
                            // the array is rejected with an error.
                            int width = ((ArrayConstant)row).rows()[0].length;
                            ParseToken previous = (ParseToken)this.operandStack.pop();

                            while(true) {
                                if (((ArrayConstant)previous).rows()[0].length != width) {
                                    this.reportError(StringDecoder.decode(new byte[]{}));
                                    return null;
                                }

                                ArrayUtil.add(rows, previous);
                                if (this.operandStack.size() < 1) {
                                    break;
                                }

                                previous = (ParseToken)this.operandStack.pop();
                                if (previous.type() == 15) {
                                    if (this.operandStack.size() < 1) {
                                        break;
                                    }

                                    previous = (ParseToken)this.operandStack.pop();
                                }

                                if (previous.type() != 32) {
                                    this.operandStack.push(previous);
                                    break;
                                }
                            }

                            ParseToken[][] items = new ParseToken[rows.size()][];

                            // Rows were collected from last to first, so they are reversed here.
                            // With ',' as column and ';' as row separator, {1,2;3,4} collects
                            // [3,4] and then [1,2], and builds the 2x2 constant in source order.
                            for(int index = 0; index < items.length; ++index) {
                                items[index] = ((ArrayConstant)rows.get(items.length - index - 1)).rows()[0];
                            }

                            row = new ArrayConstant(items);
                        }

                        this.operandStack.push(row);
                        break;
                    }

                    if (this.bufferActive) {
                        this.buffer.append('}');
                    }
                    break;
                default:
                    // Any other character is checked against the configured list, decimal and
                    // array separators, which need not be punctuation handled above.
                    if (!inQuotedName && !inString && !inBracket) {
                        if (!this.handleSeparator(inArrayLiteral, this.source[this.pos])) {
                            return null;
                        }
                        break;
                    }

                    if (this.bufferActive) {
                        this.buffer.append(this.source[this.pos]);
                    }
                    break;
            }

            ++this.pos;
        }

        // At the end of the text, an open string, quoted name or bracket is an error. Otherwise
        // the last token is flushed and the stack reduced with limit 111, which reports open
        // groups as unclosed and an empty stack as an empty formula.
        if (!inString && !inQuotedName) {
            if (inBracket) {
                this.reportError(StringDecoder.decode(new byte[]{}) + "['");
                return null;
            }

            this.flushToken();
            ParseToken result = this.popOperand(111);
            // More than one token left after this reduction is an error.
            if (this.operandStack.size() > 1) {
                this.reportError(StringDecoder.decode(new byte[]{}));
                return null;
            }

            return result;
        }

        this.reportError(StringDecoder.decode(new byte[]{}));
        return null;
    }

    /**
     * Classifies a separator character by context. Inside an array, the column separator acts as a
     * union, the row separator ends a row, the decimal separator starts a fraction and the list
     * separator is an error. Outside, the list separator acts as a union and the array separators
     * are errors. A character that matches none ends numeric reading, or is appended to buffered
     * text.
     */
    private boolean handleSeparator(boolean inArrayLiteral, char separator) {
        if (inArrayLiteral) {
            if (this.arrayColSep == separator) {
                this.flushToken();
                this.operandStack.push(OperatorToken.union());
                return true;
            }

            if (this.arrayRowSep == separator) {
                return this.openArray();
            }

            if (this.decimalSep == separator) {
                this.handleDecimal();
                return true;
            }

            if (this.listSep == separator) {
                this.reportError(StringDecoder.decode(new byte[]{}) + separator + "' in array");
                return false;
            }
        } else {
            if (this.listSep == separator) {
                this.flushToken();
                this.operandStack.push(OperatorToken.union());
                return true;
            }

            if (this.decimalSep == separator) {
                this.handleDecimal();
                return true;
            }

            if (this.arrayColSep == separator || this.arrayRowSep == separator) {
                this.reportArraySeparatorError();
                return false;
            }
        }

        if (this.inNumber) {
            this.resetNumberState();
        } else if (this.bufferActive) {
            this.buffer.append(separator);
        }

        return true;
    }

    /**
     * Handles the decimal separator. After name text it stays in the name. At the token start it
     * begins a number with integer part 0, so .5 reads as 0.5. A second separator in the same
     * number ends numeric reading, so 1.2.3 becomes a name.
     */
    private void handleDecimal() {
        if (!this.inNumber) {
            if (this.tokenStart < this.pos) {
                return;
            }

            this.inNumber = true;
            this.intPart = 0L;
        }

        if (this.fracPart > -1L) {
            this.resetNumberState();
        } else {
            this.fracPart = 0L;
            this.fracDigits = 0;
        }

    }

    /**
     * Reports the current character as one reserved as an array separator.
     */
    private void reportArraySeparatorError() {
        StringBuilder builder = new StringBuilder();
        builder.append(StringDecoder.decode(new byte[]{}));
        builder.append(this.source[this.pos]);
        builder.append("' which has been taken as separator of array");
        this.reportBuiltError(builder);
    }

    /**
     * Ends an array row: reduces to the open array constant, pushes the finished row back and
     * opens a new constant for the next row. '}' later merges these rows.
     */
    private boolean openArray() {
        this.flushToken();
        ParseToken row = this.popOperand(100);
        if (row == null) {
            return false;
        } else if (row.type() != 32) {
            StringBuilder builder = new StringBuilder();
            builder.append(StringDecoder.decode(new byte[]{}));
            builder.append(this.arrayRowSep);
            builder.append(StringDecoder.decode(new byte[]{}));
            this.reportBuiltError(builder);
            return false;
        } else {
            this.operandStack.push(row);
            this.operandStack.push(new ArrayConstant());
            return true;
        }
    }

    /**
     * Switches the pending token to buffered mode by copying the source from tokenStart to pos
     * into the reused buffer. A pending number is abandoned, because the token is now text.
     */
    private void beginToken() {
        if (this.inNumber) {
            this.resetNumberState();
        }

        if (this.buffer == null) {
            this.buffer = new StringBuilder(Math.min(16, this.sourceEnd - this.tokenStart));
        } else {
            this.buffer.setLength(0);
        }

        this.bufferActive = true;
        this.buffer.append(this.source, this.tokenStart, this.pos - this.tokenStart);
    }

    /**
     * Keeps one escaped character in the token text; pos is at that character and the escape quote
     * is at pos - 1. Entering buffered mode copies only the text before that quote, so the quote
     * is dropped and the character at pos is appended.
     */
    private void appendQuoted() {
        if (this.bufferActive) {
            this.buffer.append(this.source[this.pos]);
        } else {
            if (this.inNumber) {
                this.resetNumberState();
            }

            if (this.buffer == null) {
                this.buffer = new StringBuilder(Math.min(16, this.sourceEnd - this.tokenStart - 2));
            } else {
                this.buffer.setLength(0);
            }

            this.bufferActive = true;
            this.buffer.append(this.source, this.tokenStart, this.pos - this.tokenStart - 1);
            this.buffer.append(this.source[this.pos]);
        }

    }

    /**
     * Used when '(' follows a dotted chain of names in structured-reference mode. It pops
     * separator and name pairs while a type -4 token is on top, moving tokenStart back to each
     * name's start, so the source text from the first name up to '(' becomes a single name. A name
     * right after a quote, or one whose text no longer matches the source, makes it fail with an
     * error.
     */
    private boolean unwindToName() {
        do {
            this.operandStack.pop();
            ParseToken top = (ParseToken)this.operandStack.peek();
            if (top.type() != -1) {
                return true;
            }

            NameToken name = (NameToken)top;
            int start = name.start();
            if (start > 0 && this.source[start - 1] == '\'') {
                this.reportError(StringDecoder.decode(new byte[]{}) + ".'");
                return false;
            }

            // For an unquoted name, the stored text must equal the source characters at its start,
            // which rules out names rebuilt in the buffer.
            if (!name.isQuoted()) {
                if (start < 0) {
                    this.reportError(StringDecoder.decode(new byte[]{}) + ".'");
                    return false;
                }

                String text = name.text(this.source);
                if (start + text.length() > this.sourceEnd || this.source[start] != text.charAt(0)) {
                    this.reportError(StringDecoder.decode(new byte[]{}) + ".'");
                    return false;
                }

                for(int index = 1; index < text.length(); ++index) {
                    if (this.source[start + index] != text.charAt(index)) {
                        this.reportError(StringDecoder.decode(new byte[]{}) + ".'");
                        return false;
                    }
                }
            }

            this.tokenStart = start;
            this.operandStack.pop();
            if (this.operandStack.size() < 1) {
                return true;
            }
        } while(((ParseToken)this.operandStack.peek()).type() == -4);

        return true;
    }

    /**
     * If a type -4 token with a complete operand below it is on top, combines that operand, the
     * separator and the given token into one operator node and returns it. Otherwise it returns
     * the token unchanged, and it returns null after an error.
     */
    private ParseToken attachSheetQualifier(ParseToken token) {
        if (this.operandStack.size() < 2) {
            return token;
        } else {
            ParseToken top = (ParseToken)this.operandStack.peek();
            if (top.type() != -4) {
                return token;
            } else {
                this.operandStack.pop();
                OperatorToken operator = (OperatorToken)top;
                if (!operator.attachFirst(token, this)) {
                    return null;
                } else {
                    ParseToken left = (ParseToken)this.operandStack.pop();
                    if (!left.isComplete()) {
                        this.reportError(StringDecoder.decode(new byte[]{}) + "!'");
                        return null;
                    } else {
                        return operator.attachLast(left, this) ? operator : null;
                    }
                }
            }
        }
    }

    /**
     * Opens an '@' frame. The mark is the current stack size, so the next token pushed sits at
     * that index; any outer mark is saved first.
     */
    private void pushFrame() {
        if (this.frameMark > -1) {
            this.frameStack.push(this.frameMark);
        }

        this.frameMark = this.operandStack.size();
    }

    /**
     * Called right after each pop. It returns true when the token just popped was the first one
     * pushed after an '@', meaning the mark equals the new stack size, and it then restores the
     * outer mark.
     */
    private boolean popFrame() {
        if (this.frameMark < 0) {
            return false;
        } else if (this.frameMark == this.operandStack.size()) {
            this.frameMark = this.frameStack.size() > 0 ? ((Integer)this.frameStack.pop()).intValue() : -1;
            return true;
        } else {
            // A mark above the stack size means frames fell out of step with the stack. After a
            // diagnostic, saved marks are discarded until one equals the size (true) or lies below
            // it (false).
            if (this.frameMark > this.operandStack.size()) {
                Diagnostics.report("Invalid logic of processing stack: expected size is greater than actual.");

                while(this.frameStack.size() > 0) {
                    this.frameMark = (Integer)this.frameStack.pop();
                    if (this.frameMark == this.operandStack.size()) {
                        this.frameMark = this.frameStack.size() > 0 ? ((Integer)this.frameStack.pop()).intValue() : -1;
                        return true;
                    }

                    if (this.frameMark < this.operandStack.size()) {
                        return false;
                    }
                }

                this.frameMark = -1;
            }

            return false;
        }
    }

    /**
     * Wraps a token in a call to function 567, the form given to an operand that began an '@'
     * frame.
     */
    private ParseToken wrapInFunction(ParseToken token) {
        return FunctionCall.create(FunctionInfo.byId(567), new ParseToken[]{token}, this);
    }

    /**
     * Reduces the right end of the stack to one operand. It pops the last operand and walks left:
     * an operator of priority up to limit joins the tree through a ParseNode chain, while one
     * above limit is pushed back and ends the walk. An open token also ends it: it stays in place
     * below 100, takes the operand at 100 and is reported as unclosed above 100. Callers pass 0
     * and 3 for postfix operators, 100 to close groups and 111 at the end.
     */
    private ParseToken popOperand(int limit) {
        if (this.operandStack.size() < 1) {
            StringBuilder builder = new StringBuilder();
            if (limit <= 100) {
                builder.append(StringDecoder.decode(new byte[]{}));
                builder.append(this.source[this.pos]);
                builder.append('\'');
            } else {
                builder.append("Formula is empty");
            }

            this.reportBuiltError(builder);
            return null;
        }

        ParseToken operand = (ParseToken)this.operandStack.pop();
        boolean framed = this.popFrame();
        // A type 15 token on top is skipped in favour of the operand before it; an '@' frame at
        // either one counts.
        if (operand.type() == 15) {
            if (this.operandStack.size() < 1) {
                this.reportError("Absent operand");
                return null;
            }

            operand = (ParseToken)this.operandStack.pop();
            if (this.popFrame()) {
                framed = true;
            }
        }

        // An incomplete token on top is one of two things. It may be an open group, accepted at
        // limit 100 only if it takes no operand, as in F(). Or it may be an operator of type 16
        // still missing its right operand, which is pushed back so the walk below gives it
        // EmptyToken on the right.
        if (!operand.isComplete()) {
            if (operand.type() != 16) {
                if (limit > 100) {
                    StringBuilder builder = new StringBuilder();
                    builder.append("Unclosed: ");
                    operand.appendTo(this.source, this, builder);
                    this.reportBuiltError(builder);
                    return null;
                }

                if (limit == 100 && operand.accepts(null, this)) {
                    return framed ? this.wrapInFunction(operand) : operand;
                }

                this.reportError("Absent operand");
                return null;
            }

            if (framed) {
                this.pushFrame();
            }

            this.operandStack.push(operand);
            if (((OperatorToken)operand).priority() > limit) {
                return null;
            }

            operand = EmptyToken.INSTANCE;
            framed = false;
        }

        if (framed) {
            operand = this.wrapInFunction(operand);
        }

        // A lone operand is the result, except at limit 100, where a closing character with no
        // open token before it is an error.
        if (this.operandStack.size() < 1) {
            if (limit == 100) {
                StringBuilder builder = new StringBuilder();
                builder.append(StringDecoder.decode(new byte[]{}));
                builder.append(this.source[this.pos]);
                builder.append('\'');
                this.reportBuiltError(builder);
                return null;
            }

            return operand;
        }

        ParseToken previous = (ParseToken)this.operandStack.pop();
        boolean previousFramed = this.popFrame();
        ParseNode chain = null;

        parsing:
        while(true) {
            // With structured references, a plain name after a type -4 token is joined with the
            // text before it into one dotted name, such as a.b, and the walk continues. When
            // nothing complete lies before the separator, the name just gains a leading '.'.
            if (this.structuredRefs && previous.type() == -4) {
                if (chain != null) {
                    operand = chain.node.lastOperand();
                }

                if (operand.type() == -1 && ((NameToken)operand).signature(this.source, this) == ParseUtil.PLAIN_NAME) {
                    StringBuilder builder = new StringBuilder();
                    if (this.operandStack.size() > 0) {
                        previous = (ParseToken)this.operandStack.pop();
                        previousFramed = this.popFrame();
                        if (!previous.isComplete()) {
                            builder.append('.');
                            operand.appendTo(this.source, this, builder);
                            operand = NameToken.ofText(0, StringBuilderUtil.asString(builder));
                            if (chain != null && !chain.node.attachLast(operand, this)) {
                                return null;
                            }
                            continue;
                        }

                        previous.appendTo(this.source, this, builder);
                    }

                    builder.append('.');
                    operand.appendTo(this.source, this, builder);
                    operand = NameToken.ofText(0, StringBuilderUtil.asString(builder));
                    if (chain != null) {
                        if (!chain.node.attachLast(operand, this)) {
                            return null;
                        }

                        if (this.operandStack.size() < 1) {
                            return chain.rootNode();
                        }
                    } else if (this.operandStack.size() < 1) {
                        return operand;
                    }

                    previous = (ParseToken)this.operandStack.pop();
                    previousFramed = this.popFrame();
                    continue;
                }
            }

            // An operator of priority above limit belongs to an outer reduction, so it is pushed
            // back with its frame and the tree built so far is returned.
            if (previous.isOperator()) {
                OperatorToken operator = (OperatorToken)previous;
                if (operator.priority() > limit) {
                    if (previousFramed) {
                        this.pushFrame();
                    }

                    this.operandStack.push(previous);
                    if (chain != null) {
                        return chain.rootNode();
                    }

                    return operand;
                }

                // With nothing before the operator, previous becomes null and the unary cases
                // below apply.
                if (this.operandStack.size() < 1) {
                    previous = null;
                } else {
                    previous = (ParseToken)this.operandStack.pop();
                    previousFramed = this.popFrame();
                    // Binary case: the complete token before the operator is its left operand, and
                    // the tree so far is its right. The first operator starts the chain, and later
                    // ones are placed by insertOperator.
                    if (previous.isComplete()) {
                        // An '@' frame on the left operand wraps just that operand for operators
                        // of priority above 2. For tighter operators the frame instead wraps the
                        // operator's whole expression, or the root's left operand once a chain
                        // exists.
                        if (previousFramed && operator.priority() > 2) {
                            previous = this.wrapInFunction(previous);
                            previousFramed = false;
                        }

                        if (!operator.attachLast(previous, this)) {
                            return null;
                        }

                        if (chain == null) {
                            if (!operator.attachFirst(operand, this)) {
                                return null;
                            }

                            if (previousFramed) {
                                operand = this.wrapInFunction(operator);
                            } else {
                                chain = new ParseNode(null, operator);
                            }
                        } else {
                            chain = this.insertOperator(operator, chain);
                            if (chain == null) {
                                return null;
                            }

                            if (previousFramed) {
                                OperatorToken root = chain.rootNode();
                                if (!root.attachLast(this.wrapInFunction(root.lastOperand()), this)) {
                                    return null;
                                }
                            }
                        }

                        if (this.operandStack.size() < 1) {
                            return chain == null ? operand : chain.rootNode();
                        }

                        previous = (ParseToken)this.operandStack.pop();
                        previousFramed = this.popFrame();
                        continue;
                    }

                    // A type 15 token directly before the operator is dropped, and the operator is
                    // retried against the token before that.
                    if (previous.type() == 15) {
                        previous = operator;
                        continue;
                    }
                }

                // With no complete left operand, only a few operator types may stand here.
                switch(operator.type()) {
                    // Type -4 without a left operand is allowed only for kind 2, which fills the
                    // left side with EmptyToken.
                    case -4:
                        if (this.kind != 2) {
                            StringBuilder builder = new StringBuilder();
                            builder.append("Invalid reference: ");
                            operator.appendTo(this.source, this, builder);
                            this.reportBuiltError(builder);
                            return null;
                        }

                        if (!operator.attachLast(EmptyToken.INSTANCE, this)) {
                            return null;
                        }

                        if (chain == null) {
                            if (!operator.attachFirst(operand, this)) {
                                return null;
                            }

                            if (previous == null) {
                                return operator;
                            }

                            chain = new ParseNode(null, operator);
                            continue;
                        }

                        chain = this.insertOperator(operator, chain);
                        if (chain == null) {
                            return null;
                        }

                        if (previous == null) {
                            return chain.rootNode();
                        }
                        continue;
                    // Types 3 and 4 are read as unary plus and minus. applySign folds a minus into
                    // a number where it can; otherwise a sign token wraps the operand.
                    case 3:
                    case 4:
                        if (chain != null) {
                            // When the chain node has priority below 3, the sign applies above it:
                            // to the left operand of the nearest ancestor with priority above 2,
                            // or to the whole chain when there is no such ancestor. An operator of
                            // priority 1 or 2 therefore stays inside the sign.
                            if (chain.node.priority() < 3) {
                                while(chain.parent != null) {
                                    chain = chain.parent;
                                    if (chain.node.priority() > 2) {
                                        if (!chain.node.attachLast(this.applySign(chain.node.lastOperand(), operator.type() == 4), this)) {
                                            return null;
                                        }

                                        if (previous == null) {
                                            return chain.rootNode();
                                        }
                                        continue parsing;
                                    }
                                }

                                ErrorToken sign = operator.type() == 3 ? ErrorToken.unaryPlus() : ErrorToken.unaryMinus();
                                sign.setOperand(chain.node);
                                if (previous == null) {
                                    return sign;
                                }

                                chain = null;
                                operand = sign;
                                continue;
                            }

                            // A chain node of priority 3 or more keeps the sign on its own left
                            // operand, so -2+3 becomes (-2)+3.
                            if (!chain.node.attachLast(this.applySign(chain.node.lastOperand(), operator.type() == 4), this)) {
                                return null;
                            }

                            if (previous == null) {
                                return chain.rootNode();
                            }
                            continue;
                        }

                        operand = this.applySign(operand, operator.type() == 4);
                        if (previous == null) {
                            return operand;
                        }
                        continue;
                    // A type 15 token with nothing to its left is ignored.
                    case 15:
                        if (previous == null) {
                            if (chain != null) {
                                return chain.rootNode();
                            }

                            return operand;
                        }
                        continue;
                    // Type 16 operators may stand without a left operand and take EmptyToken in
                    // its place.
                    case 16:
                        if (!operator.attachLast(EmptyToken.INSTANCE, this)) {
                            return null;
                        }

                        if (chain == null) {
                            if (!operator.attachFirst(operand, this)) {
                                return null;
                            }

                            if (previous == null) {
                                return operator;
                            }

                            chain = new ParseNode(null, operator);
                            continue;
                        }

                        chain = this.insertOperator(operator, chain);
                        if (chain == null) {
                            return null;
                        }

                        if (previous == null) {
                            return chain.rootNode();
                        }
                        continue;
                    // Any other operator without a left operand is an error naming its symbol.
                    default:
                        this.reportError(StringDecoder.decode(new byte[]{}) + operator.symbol() + "'");
                        return null;
                }
            }

            // An open token before the operand ends the walk. At limit 100, accepts hands it the
            // whole tree and the open token is returned; if it refuses, null is returned.
            if (!previous.isComplete()) {
                if (limit < 100) {
                    this.operandStack.push(previous);
                    if (previousFramed) {
                        this.pushFrame();
                    }

                    if (chain != null) {
                        return chain.rootNode();
                    }

                    return operand;
                }

                if (limit == 100) {
                    if (previous.accepts(chain == null ? operand : chain.rootNode(), this)) {
                        return previous;
                    }

                    return null;
                }

                StringBuilder builder = new StringBuilder();
                builder.append("Unclosed: ");
                previous.appendTo(this.source, this, builder);
                this.reportBuiltError(builder);
                return null;
            }

            // A complete bracket with no content before the operand takes that operand (or the
            // chain node's left operand) as its content and then stands in its place in the tree.
            if (previous.type() == -3) {
                ArrayToken bracket = (ArrayToken)previous;
                if (bracket.content() == null) {
                    if (chain != null) {
                        bracket.setContent(chain.node.lastOperand());
                        if (previousFramed) {
                            previous = this.wrapInFunction(previous);
                        }

                        if (!chain.node.attachLast(previous, this)) {
                            return null;
                        }

                        if (this.operandStack.size() < 1) {
                            return chain.rootNode();
                        }
                    } else {
                        bracket.setContent(operand);
                        if (previousFramed) {
                            previous = this.wrapInFunction(previous);
                        }

                        if (this.operandStack.size() < 1) {
                            return previous;
                        }

                        operand = previous;
                    }

                    previous = (ParseToken)this.operandStack.pop();
                    previousFramed = this.popFrame();
                    continue;
                }
            } else if (previous == ErrorArrayItem.REF) {
                OperatorToken sheetSep = OperatorToken.sheetSep();
                if (previousFramed) {
                    previous = this.wrapInFunction(previous);
                }

                if (!sheetSep.attachLast(previous, this)) {
                    return null;
                }

                if (chain != null) {
                    if (!sheetSep.attachFirst(chain.node.lastOperand(), this)) {
                        return null;
                    }

                    if (!chain.node.attachLast(sheetSep, this)) {
                        return null;
                    }

                    if (this.operandStack.size() < 1) {
                        return chain.rootNode();
                    }
                } else {
                    if (!sheetSep.attachFirst(operand, this)) {
                        return null;
                    }

                    if (this.operandStack.size() < 1) {
                        return sheetSep;
                    }

                    operand = sheetSep;
                }

                previous = (ParseToken)this.operandStack.pop();
                previousFramed = this.popFrame();
                continue;
            }

            break;
        }

        // Anything else, such as two operands with no operator between them, is an error naming
        // the right operand.
        StringBuilder builder = new StringBuilder();
        builder.append(StringDecoder.decode(new byte[]{}));
        operand.appendTo(this.source, this, builder);
        this.reportBuiltError(builder);
        return null;
    }

    /**
     * A minus on a number token of type 30 or 31 is folded into the constant when negated()
     * returns a token. Every other case wraps the operand in a unary sign token.
     */
    private ParseToken applySign(ParseToken operand, boolean minus) {
        if (minus) {
            if (operand.type() == 31 || operand.type() == 30) {
                NumberToken negated = ((NumberToken)operand).negated();
                if (negated != null) {
                    return negated;
                }
            }

            ErrorToken sign = ErrorToken.unaryMinus();
            sign.setOperand(operand);
            return sign;
        } else {
            ErrorToken sign = ErrorToken.unaryPlus();
            sign.setOperand(operand);
            return sign;
        }
    }

    /**
     * Places an operator whose left operand is already attached into the chain, which runs from
     * the most recently placed node up to the root. A lower priority number binds tighter. Returns
     * the new operator's node, which the next insertion starts from, or null after an error.
     */
    private ParseNode insertOperator(OperatorToken operator, ParseNode chain) {
        while(true) {
            // Tighter than the current node: the operator takes that node's left operand as its
            // right and becomes that node's left operand. For 1*2+3 the chain holds + over 2 and
            // 3; * takes the 2 and becomes the left operand of +.
            if (operator.priority() < chain.node.priority()) {
                if (!operator.attachFirst(chain.node.lastOperand(), this)) {
                    return null;
                }

                if (!chain.node.attachLast(operator, this)) {
                    return null;
                }

                return new ParseNode(chain, operator);
            }

            // Equal priority groups to the left, so 1-2-3 gives (1-2)-3. Two type 16 operators of
            // the same type are the exception: the new one takes the whole node as its right
            // operand, grouping to the right.
            if (operator.priority() == chain.node.priority()) {
                if (operator.type() == chain.node.type() && operator.type() == 16) {
                    if (!operator.attachFirst(chain.node, this)) {
                        return null;
                    }

                    ParseNode replacement = new ParseNode(chain.parent, operator);
                    if (chain.parent != null && !chain.parent.node.attachLast(operator, this)) {
                        return null;
                    }

                    chain.parent = replacement;
                    return replacement;
                }

                if (!operator.attachFirst(chain.node.lastOperand(), this)) {
                    return null;
                }

                if (!chain.node.attachLast(operator, this)) {
                    return null;
                }

                return new ParseNode(chain, operator);
            }

            // Looser than every node up to the root: the operator becomes the new root with the
            // old root as its right operand, so 1+2*3 ends as + over 1 and 2*3.
            if (chain.parent == null) {
                if (!operator.attachFirst(chain.node, this)) {
                    return null;
                }

                ParseNode root = new ParseNode(null, operator);
                chain.parent = root;
                return root;
            }

            chain = chain.parent;
        }
    }

    /**
     * Ends the pending token. A number being read becomes a NumberToken, buffered text becomes a
     * name from the buffer, and a non-empty span becomes a name over the source. An empty span
     * pushes nothing, and in every case tokenStart then points past the current character.
     */
    private void flushToken() {
        if (this.inNumber) {
            NumberToken number;
            // The value combines intPart scaled by 10^intExponent, fracPart over 10^fracDigits and
            // the exponent, with branches that keep each power non-negative. For 1234.5e2 the
            // digits give intPart 1234, fracPart 5, fracDigits 1 and exponent 2, so (1234*10^1 +
            // 5)*10^1 = 123450.
            if (this.fracPart > 0L) {
                if (this.exponent > 0) {
                    if (this.exponentNegative) {
                        // Above 308 the single divisor 10^(exponent + fracDigits) would overflow
                        // to infinity and turn the fraction into 0, so it is divided in two steps.
                        // For 1.23456e-307, fracDigits 5 would need 10^312. In the smaller case,
                        // 1.5e-3 gives 1/10^3 + 5/10^4 = 0.0015.
                        if (this.exponent + this.fracDigits > 308) {
                            number = NumberToken.of(this.intPart / Math.pow(10.0, this.exponent - this.intExponent) + this.fracPart / Math.pow(10.0, this.fracDigits) / Math.pow(10.0, this.exponent));
                        } else {
                            number = NumberToken.of(this.intPart / Math.pow(10.0, this.exponent - this.intExponent) + this.fracPart / Math.pow(10.0, this.exponent + this.fracDigits));
                        }
                    } else if (this.exponent > this.fracDigits) {
                        if (this.intPart > 0L) {
                            number = NumberToken.of((this.intPart * Math.pow(10.0, this.fracDigits + this.intExponent) + this.fracPart) * Math.pow(10.0, this.exponent - this.fracDigits));
                        } else {
                            number = NumberToken.of(this.fracPart * Math.pow(10.0, this.exponent - this.fracDigits));
                        }
                    } else if (this.exponent < this.fracDigits) {
                        number = NumberToken.of(this.intPart * Math.pow(10.0, this.exponent + this.intExponent) + this.fracPart / Math.pow(10.0, this.fracDigits - this.exponent));
                    } else {
                        number = NumberToken.of(this.intPart * Math.pow(10.0, this.exponent + this.intExponent) + this.fracPart);
                    }
                } else if (this.intExponent > 0) {
                    number = NumberToken.of(this.intPart * Math.pow(10.0, this.intExponent) + this.fracPart / Math.pow(10.0, this.fracDigits));
                } else {
                    number = NumberToken.of(this.intPart + this.fracPart / Math.pow(10.0, this.fracDigits));
                }
            } else if (this.exponent > 0) {
                // Negative exponent without a fraction: the dropped-digit count and the exponent
                // cancel first, so 12e-1 gives 12/10^1 = 1.2.
                if (this.exponentNegative) {
                    if (this.intExponent < this.exponent) {
                        number = NumberToken.of(this.intPart / Math.pow(10.0, this.exponent - this.intExponent));
                    } else if (this.intExponent > this.exponent) {
                        number = NumberToken.of(this.intPart * Math.pow(10.0, this.intExponent - this.exponent));
                    } else {
                        number = NumberToken.of(this.intPart);
                    }
                } else {
                    number = NumberToken.of(this.intPart * Math.pow(10.0, this.exponent + this.intExponent));
                }
            } else if (this.intExponent > 0) {
                number = NumberToken.of(this.intPart * Math.pow(10.0, this.intExponent));
            } else {
                number = NumberToken.of(this.intPart);
            }

            this.operandStack.push(number);
            this.resetNumberState();
        } else if (this.bufferActive) {
            this.operandStack.push(NameToken.ofText(this.tokenStart, StringBuilderUtil.asString(this.buffer)));
            this.bufferActive = false;
        } else if (this.tokenStart < this.pos) {
            this.operandStack.push(NameToken.ofSpan(this.tokenStart, this.pos - this.tokenStart));
        }

        this.tokenStart = this.pos + 1;
    }

    /**
     * Matches an error literal beginning at the '#' at pos, comparing letters case-insensitively
     * by setting bit 0x20 on each. On a match pos moves past the literal and the matching
     * ErrorArrayItem is pushed. Longer literals check their own length, and the caller guarantees
     * indexes up to pos + 3.
     */
    private boolean matchErrorLiteral() {
        switch(this.source[this.pos + 1]) {
            case 'D':
            case 'd':
                if (this.pos + 6 < this.sourceEnd && (this.source[this.pos + 2] | 0x20) == 105 && (this.source[this.pos + 3] | 0x20) == 118 && this.source[this.pos + 4] == '/' && this.source[this.pos + 5] == '0' && this.source[this.pos + 6] == '!') {
                    this.pos += 7;
                    this.operandStack.push(ErrorArrayItem.DIV0);
                    return true;
                }
                break;
            case 'N':
            case 'n':
                switch(this.source[this.pos + 2]) {
                    case '/':
                        if ((this.source[this.pos + 3] | 0x20) == 97) {
                            this.pos += 4;
                            this.operandStack.push(ErrorArrayItem.NA);
                            return true;
                        }

                        return false;
                    case 'A':
                    case 'a':
                        if (this.pos + 5 < this.sourceEnd && (this.source[this.pos + 3] | 0x20) == 109 && (this.source[this.pos + 4] | 0x20) == 101 && this.source[this.pos + 5] == '?') {
                            this.pos += 6;
                            this.operandStack.push(ErrorArrayItem.NAME);
                            return true;
                        }

                        return false;
                    case 'U':
                    case 'u':
                        if (this.pos + 5 < this.sourceEnd && (this.source[this.pos + 3] | 0x20) == 108 && (this.source[this.pos + 4] | 0x20) == 108 && this.source[this.pos + 5] == '!') {
                            this.pos += 6;
                            this.operandStack.push(ErrorArrayItem.NULL);
                            return true;
                        }

                        if (this.pos + 4 < this.sourceEnd && (this.source[this.pos + 3] | 0x20) == 109 && this.source[this.pos + 4] == '!') {
                            this.pos += 5;
                            this.operandStack.push(ErrorArrayItem.NUM);
                            return true;
                        }

                        return false;
                    default:
                        return false;
                }
            case 'R':
            case 'r':
                if (this.pos + 4 < this.sourceEnd && (this.source[this.pos + 2] | 0x20) == 101 && (this.source[this.pos + 3] | 0x20) == 102 && this.source[this.pos + 4] == '!') {
                    this.pos += 5;
                    this.operandStack.push(ErrorArrayItem.REF);
                    return true;
                }
                break;
            case 'V':
            case 'v':
                if (this.pos + 6 < this.sourceEnd && (this.source[this.pos + 2] | 0x20) == 97 && (this.source[this.pos + 3] | 0x20) == 108 && (this.source[this.pos + 4] | 0x20) == 117 && (this.source[this.pos + 5] | 0x20) == 101 && this.source[this.pos + 6] == '!') {
                    this.pos += 7;
                    this.operandStack.push(ErrorArrayItem.VALUE);
                    return true;
                }
                break;
            default:
                break;
        }

        return false;
    }

    /**
     * Tries the localized texts in a fixed order (DIV0, NA, NAME, NULL, NUM, REF, VALUE) and
     * pushes the first match, so a text that is a prefix of a later one wins over it.
     */
    private boolean matchErrorTable() {
        if (this.matchErrorText(this.errorTexts[0])) {
            this.operandStack.push(ErrorArrayItem.DIV0);
            return true;
        } else if (this.matchErrorText(this.errorTexts[1])) {
            this.operandStack.push(ErrorArrayItem.NA);
            return true;
        } else if (this.matchErrorText(this.errorTexts[2])) {
            this.operandStack.push(ErrorArrayItem.NAME);
            return true;
        } else if (this.matchErrorText(this.errorTexts[3])) {
            this.operandStack.push(ErrorArrayItem.NULL);
            return true;
        } else if (this.matchErrorText(this.errorTexts[4])) {
            this.operandStack.push(ErrorArrayItem.NUM);
            return true;
        } else if (this.matchErrorText(this.errorTexts[5])) {
            this.operandStack.push(ErrorArrayItem.REF);
            return true;
        } else if (this.matchErrorText(this.errorTexts[6])) {
            this.operandStack.push(ErrorArrayItem.VALUE);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Compares the source from pos with one upper-cased text, upper-casing each source character.
     * Index 0 is skipped because the '#' at pos was already read. On a match pos moves past the
     * whole text.
     */
    private boolean matchErrorText(char[] text) {
        if (this.sourceEnd - this.pos < text.length) {
            return false;
        } else {
            for(int index = 1; index < text.length; ++index) {
                if (text[index] != Character.toUpperCase(this.source[this.pos + index])) {
                    return false;
                }
            }

            this.pos += text.length;
            return true;
        }
    }

    /**
     * One link in the operator chain that popOperand builds: node is an operator in the tree, and
     * parent is the link for the operator that holds it as an operand, up to the root, which has
     * no parent.
     */
    private class ParseNode
    {
        ParseNode parent;
        OperatorToken node;

        ParseNode(ParseNode parent, OperatorToken node) {
            this.parent = parent;
            this.node = node;
        }

        /**
         * Walks parent links to the root and returns its operator, which is the top of the tree
         * built so far.
         */
        OperatorToken rootNode() {
            if (this.parent == null) {
                return this.node;
            } else {
                ParseNode top;
                for(top = this.parent; top.parent != null; top = top.parent) {
                }

                return top.node;
            }
        }
    }
}
