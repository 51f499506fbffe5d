/*
 * Holds a brace array constant while a formula is parsed and compiled. The parser hands the
 * bracket content once to accepts, which flattens it into a single row. resolve replaces each item
 * with its constant form, reports the first bad item, and adds the byte sizes of the token and its
 * extra data to the CompileContext. emit writes those same bytes, so the sizes counted in resolve
 * must match what emit produces. appendTo renders the array back as text.
 */
package com.aspose.gridweb;

import java.util.ArrayList;

// An array constant {1,2;3,4} (ptgArray, type 32). The token is 8 bytes; its values go to the extra
// data: columns-1 (1 byte), rows-1 (2 bytes), then each value row by row.
class ArrayConstant extends ParseToken {
    private ParseToken[][] rows;

    ArrayConstant() {
    }

    ArrayConstant(ParseToken[][] rows) {
        this.rows = rows;
    }

    ParseToken[][] rows() {
        return rows;
    }

    int type() {
        return 32;
    }

    boolean isComplete() {
        return rows != null;
    }

    /**
     * Takes content only once; a second call, or empty content, is refused.
     */
    boolean accepts(ParseToken content, FormulaParser parser) {
        if (rows != null) {
            return false;
        }
        if (content == null) {
            parser.reportError("Empty array");
            return false;
        }
        ArrayList items = new ArrayList();
        ParseUtil.flatten(content, items);
        // Every flattened item lands in one row, so after accepts rows.length is 1.
        rows = new ParseToken[][] {(ParseToken[]) items.toArray(new ParseToken[items.size()])};
        return true;
    }

    /**
     * Sizes each item the way emit writes it: a number or any other non-text item takes 9 bytes,
     * and text takes 4 plus its characters. For example, {1,"ab"} gives 3 + 9 + 4 + 2 = 18 extra
     * bytes.
     */
    ParseToken resolve(char[] text, FormulaParser parser, CompileContext context) {
        // Starts at 3 for the column-count byte and the 2-byte row count that emit writes first.
        int extra = 3;
        for (int r = 0; r < rows.length; r++) {
            for (int c = 0; c < rows[r].length; c++) {
                ParseToken item = value(rows[r][c], text, parser);
                if (item == null) {
                    StringBuilder sb = new StringBuilder("Invalid item of array: ");
                    rows[r][c].appendTo(text, parser, sb);
                    parser.reportBuiltError(sb);
                    return null;
                }
                rows[r][c] = item;
                extra += item instanceof StringToken ? 4 + item.toString().length() * (StringToken.isWide(item.toString()) ? 2 : 1) : 9;
            }
        }
        // One class byte and seven zero bytes make the 8-byte token.
        context.size += 8;
        context.extraSize += extra;
        return this;
    }

    // The constant an item stands for: number, text, boolean (a FixedToken), error or empty; else null.
    private static ParseToken value(ParseToken item, char[] text, FormulaParser parser) {
        // Unwraps a type 0x12 token whose operand is a number, so that number is stored as the
        // item.
        if (item instanceof ErrorToken && item.type() == 0x12 && ((ErrorToken) item).operand() instanceof NumberToken) {
            item = ((ErrorToken) item).operand();
        }
        if (item instanceof StringToken) {
            ((StringToken) item).value(text);
            return item;
        }
        if (item instanceof NameToken) {
            String name = ((NameToken) item).text(text);
            // A name is accepted only when its signature is BOOLEAN; it then becomes the operand
            // token that emit writes through data[1].
            return ParseUtil.signature(name, parser) == ParseUtil.BOOLEAN ? ParseUtil.operand(name, parser, null) : null;
        }
        return item instanceof NumberToken || item instanceof ErrorArrayItem || item == EmptyToken.INSTANCE ? item : null;
    }

    ParseToken emit(char[] text, FormulaParser parser, CompileContext context) {
        // ptgArray in the context's class; an array is never a reference, so the reference class becomes the array class.
        context.put(context.operandClass == 0x20 ? 0x60 : context.operandClass);
        // Seven zero bytes pad the token to the 8 bytes counted in resolve.
        for (int i = 0; i < 7; i++) {
            context.put(0);
        }
        context.putExtra(rows[0].length - 1);
        context.putExtraShort(rows.length - 1);
        for (int r = 0; r < rows.length; r++) {
            for (int c = 0; c < rows[r].length; c++) {
                ParseToken item = rows[r][c];
                if (item instanceof NumberToken) {
                    context.putExtra(0x01);
                    context.putExtraDouble(((NumberToken) item).value);
                } else if (item instanceof StringToken) {
                    String value = item.toString();
                    boolean wide = StringToken.isWide(value);
                    context.putExtra(0x02);
                    context.putExtraShort(value.length());
                    context.putExtra(wide ? 1 : 0);
                    for (int i = 0; i < value.length(); i++) {
                        if (wide) {
                            context.putExtraShort(value.charAt(i));
                        } else {
                            context.putExtra(value.charAt(i));
                        }
                    }
                } else {
                    // Booleans, errors and empty items all take a type byte, a code byte and seven
                    // zero bytes; an empty item keeps code 0.
                    int code = 0;
                    if (item instanceof FixedToken) {
                        code = ((FixedToken) item).data[1];
                        context.putExtra(0x04);
                    } else if (item instanceof ErrorArrayItem) {
                        code = ((ErrorArrayItem) item).getFileCode();
                        context.putExtra(0x10);
                    } else {
                        context.putExtra(0x00);
                    }
                    context.putExtra(code);
                    for (int i = 0; i < 7; i++) {
                        context.putExtra(0);
                    }
                }
            }
        }
        return this;
    }

    /**
     * With rows still null only "{" is written; otherwise ";" separates rows and "}" closes the
     * last one.
     */
    void appendTo(char[] text, FormulaParser parser, StringBuilder sb) {
        sb.append('{');
        for (int r = 0; rows != null && r < rows.length; r++) {
            for (int c = 0; c < rows[r].length; c++) {
                if (c > 0) {
                    sb.append(',');
                }
                rows[r][c].appendTo(text, parser, sb);
            }
            sb.append(r + 1 < rows.length ? ";" : "}");
        }
    }
}
