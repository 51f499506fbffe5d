package com.aspose.gridweb;

// Turns cell values and criteria texts into operands.
class NameResolver {
    // The number a text reads as in the workbook's culture ("12", "-3.5", "1e3", "25%"), or null.
    static NumberArrayItem parseNumber(String text, Context ctx) {
        Object number = ctx.worksheet.getWorkbook().getSettings().getCulture().getNumberParser().parse(text);
        return number == null ? null : new NumberArrayItem(((Double) number).doubleValue());
    }

    // A raw cell value as an operand; a formula gives its last result, blank when it has none.
    static ValueOperand toOperand(Object value, Context ctx) {
        if (value == null) {
            return BlankItem.INSTANCE;
        }
        if (value instanceof ValueOperand) {
            return (ValueOperand) value;
        }
        if (value instanceof Number) {
            return new NumberArrayItem(((Number) value).doubleValue());
        }
        if (value instanceof Boolean) {
            return BoolArrayItem.of(((Boolean) value).booleanValue());
        }
        if (value instanceof StringToken) {
            return new TextItem(((StringToken) value).text);
        }
        if (value instanceof CellFormula) {
            return toOperand(((CellFormula) value).result, ctx);
        }
        return new TextItem(value.toString());
    }

    // A text as the value it spells: a number (culture parser), TRUE or FALSE, an error name,
    // else the text itself.
    static ValueOperand parseText(String text, Context ctx) {
        NumberArrayItem number = parseNumber(text, ctx);
        if (number != null) {
            return number;
        }
        if (text.equalsIgnoreCase("TRUE") || text.equalsIgnoreCase("FALSE")) {
            return BoolArrayItem.of(text.length() == 4);
        }
        ErrorArrayItem error = ErrorArrayItem.parse(text);
        return error != null ? error : new TextItem(text);
    }

    static TextMatcher createMatcher(TextItem text, Context ctx, MatchOptions options, int mode) {
        return new TextMatcher(StringCriteria.create(text.getText(), false, mode, null));
    }
}
