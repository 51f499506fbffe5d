package com.aspose.gridweb;

// A numeric criteria. For = and <> a cell text that reads as a number counts as that number, as the
// index built without text match stores it; <, <=, >= and > compare numbers only.
class NumberCriteria extends Criteria {
    private final double value;
    private final Context ctx;

    NumberCriteria(int operator, double value, Context ctx) {
        super(operator, new NumberArrayItem(value));
        this.value = value;
        this.ctx = ctx;
    }

    double value() {
        return value;
    }

    boolean matches(double key) {
        return test(order(key));
    }

    int compare(ValueOperand item) {
        return order(((NumberArrayItem) item).number());
    }

    boolean convertsText() {
        return operator().type() == 11 || isNegated();
    }

    boolean covers(ValueOperand item) {
        if (item.isText() && convertsText()) {
            NumberArrayItem number = NameResolver.parseNumber(((TextItem) item).text(), ctx);
            if (number != null) {
                item = number;
            }
        }
        return super.covers(item);
    }

    private int order(double key) {
        if (NumberUtil.equal(key, value)) {
            return 0;
        }
        return key < value ? -1 : 1;
    }
}
