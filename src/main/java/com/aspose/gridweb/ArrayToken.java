/*
 * Collects a bracket group during parsing and, in resolve, compiles it into a 14-byte
 * structured-reference token. accepts takes the inner content and closes the group, and fillEmpty
 * closes it with a given token. setContent attaches what follows the bracket, such as the sheet of
 * an external reference. resolve finds the table, walks the flattened items to build special-item
 * bits and a first and last column index, then passes the bytes to a FixedToken for sizing.
 */
package com.aspose.gridweb;

import java.util.ArrayList;

// A bracket group "[...]" (type -3): a structured reference to a table (Table1[Col], [@Col],
// Table1[[#Headers],[A]:[B]]) or the book of an external reference ([Book]Sheet!A1, the sheet being
// its content).
class ArrayToken extends ParseToken {
    private final ParseToken prefix;
    private ParseToken inner;
    private boolean closed;
    private ParseToken content;

    ArrayToken(ParseToken prefix) {
        this.prefix = prefix;
    }

    int type() {
        return -3;
    }

    boolean isComplete() {
        return closed;
    }

    boolean accepts(ParseToken token, FormulaParser parser) {
        if (closed) {
            return false;
        }
        inner = token;
        // A null token is still accepted but leaves the group open.
        closed = token != null;
        return true;
    }

    void fillEmpty(ParseToken token) {
        inner = token;
        closed = true;
    }

    ParseToken content() {
        return content;
    }

    void setContent(ParseToken token) {
        content = token;
    }

    ParseToken unwrap() {
        return this;
    }

    long nameSignature(char[] text, FormulaParser parser) {
        // Only a name following the bracket has a signature; anything else reports
        // ParseUtil.INVALID.
        return content instanceof NameToken ? ((NameToken) content).signature(text, parser) : ParseUtil.INVALID;
    }

    // "[Book]Sheet" as a sheet qualifier.
    String qualifierText(char[] text) {
        // Needs inner set, because it is appended without a null check.
        StringBuilder sb = new StringBuilder("[");
        inner.appendTo(text, null, sb);
        sb.append(']');
        if (content != null) {
            content.appendTo(text, null, sb);
        }
        return sb.toString();
    }

    ParseToken resolve(char[] text, FormulaParser parser, CompileContext context) {
        Table table;
        // A named prefix picks the table by name; with neither a prefix nor content, the table at
        // the current cell is used.
        if (prefix instanceof NameToken) {
            table = parser.findTableByName(((NameToken) prefix).text(text));
        } else if (prefix == null && content == null) {
            table = parser.findTableAtCell();
        } else {
            table = null;
        }
        if (table == null) {
            StringBuilder sb = new StringBuilder("Unknown table: ");
            appendTo(text, parser, sb);
            parser.reportBuiltError(sb);
            return null;
        }
        // specialItems collects item bits, and first and last stay -1 when no column is named.
        int specialItems = 0;
        int first = -1;
        int last = -1;
        ArrayList items = new ArrayList();
        ParseUtil.flatten(inner, items);
        for (int i = 0; i < items.size(); i++) {
            ParseToken item = (ParseToken) items.get(i);
            // "@[Col]" and "@[A]:[B]": the "@" before the inner brackets also means this row
            ParseToken head = item instanceof OperatorToken && item.type() == 17 ? ((OperatorToken) item).left : item;
            if (head instanceof ArrayToken && ((ArrayToken) head).prefix instanceof NameToken
                    && ((NameToken) ((ArrayToken) head).prefix).text(text).trim().equals("@")) {
                specialItems |= 16;
            }
            if (item instanceof ArrayToken) {
                item = ((ArrayToken) item).inner;
            }
            ParseToken to = item;
            // A type 17 operator is a two-column span: its left and right ends are each unwrapped
            // from their inner brackets.
            if (item instanceof OperatorToken && item.type() == 17) {
                to = ((OperatorToken) item).right;
                to = to instanceof ArrayToken ? ((ArrayToken) to).inner : to;
                item = ((OperatorToken) item).left;
                item = item instanceof ArrayToken ? ((ArrayToken) item).inner : item;
            }
            // Empty items, such as "[]", are skipped.
            if (item == EmptyToken.INSTANCE) {
                continue;
            }
            if (!(item instanceof NameToken) || !(to instanceof NameToken)) {
                parser.reportError("Invalid structured reference");
                return null;
            }
            String name = ((NameToken) item).text(text).trim();
            if (name.startsWith("#")) {
                int code = parser.getSpecialItemCode(name);
                // Code 17 makes resolve give up with null; any other code is ORed into the bits.
                if (code == 17) {
                    return null;
                }
                specialItems |= code;
                continue;
            }
            if (name.startsWith("@")) {
                specialItems |= 16;
                name = name.substring(1).trim();
                if (name.length() == 0) {
                    continue;
                }
            }
            // first and last are overwritten for each column item, so only the last one named
            // counts. For example, Table1[[#Headers],[Price]] ORs in the headers code and sets
            // first = last = the index of Price.
            first = table.getColumns().indexOf(name);
            last = table.getColumns().indexOf(((NameToken) to).text(text).trim());
            if (to == item) {
                last = first;
            }
            if (first < 0 || last < 0) {
                parser.reportError("Unknown table column: " + name);
                return null;
            }
        }
        // The sheet index is turned into an extern-sheet index written at offset 2.
        int sheet = sheetOf(parser, table);
        byte[] data = new byte[14];
        data[0] = 0x18;
        data[1] = 0x19;
        ParseUtil.put(data, 2, parser.getSheetRef(sheet).index);
        // The low two bits give 0 for no column, 1 for one column and 2 for a span, and the
        // special bits sit above them. For example, [@Col] gives 1 | 16 << 2 = 65.
        data[4] = (byte) ((first < 0 ? 0 : first == last ? 1 : 2) | specialItems << 2);
        // The table id fills two 2-byte slots, its low half at offset 6 and its high half at
        // offset 8.
        ParseUtil.put(data, 6, table.id);
        ParseUtil.put(data, 8, table.id >> 16);
        // A missing column (-1) is written as 0; the low bits of data[4] already say no column
        // applies.
        ParseUtil.put(data, 10, Math.max(first, 0));
        ParseUtil.put(data, 12, Math.max(last, 0));
        return new FixedToken(data, false).resolve(text, parser, context);
    }

    /**
     * Scans every sheet's tables by identity and falls back to sheet 0 when the table is not
     * found.
     */
    private static int sheetOf(FormulaParser parser, Table table) {
        for (int i = 0; i < parser.workbook.sheetCount(); i++) {
            for (Table t : parser.workbook.sheet(i).getTables()) {
                if (t == table) {
                    return i;
                }
            }
        }
        return 0;
    }

    void appendTo(char[] text, FormulaParser parser, StringBuilder sb) {
        if (prefix != null) {
            prefix.appendTo(text, parser, sb);
        }
        sb.append('[');
        if (inner != null) {
            inner.appendTo(text, parser, sb);
        }
        // An unclosed group prints without its "]".
        if (closed) {
            sb.append(']');
        }
    }
}
