package com.aspose.gridweb;

// A text criteria, compared without case. = and <> match with wildcards (* ? and ~ as escape); the
// other operators order the upper-cased texts.
class StringCriteria extends Criteria {
    private final CriteriaMatcher matcher;
    private final TextItem pattern;
    private final String upperPattern;

    StringCriteria(int operator, String text, CriteriaSettings settings) {
        super(operator, new TextItem(text));
        if (operator == 11 || operator == 14) {
            matcher = create(text, false, 3, settings);
        } else {
            matcher = null;
        }
        pattern = matcher instanceof PlainTextMatcher ? new TextItem(((PlainTextMatcher) matcher).text) : (TextItem) operand();
        upperPattern = pattern.text().toUpperCase();
    }

    // A matcher for the text: plain when wildcards are off (mode 0) or the text has none.
    static CriteriaMatcher create(String text, boolean regex, int mode, CriteriaSettings settings) {
        if (mode != 0 && (settings == null || settings.useWildcards) && CriteriaMatcher.hasWildcards(text)) {
            return new CriteriaMatcher(text);
        }
        return new PlainTextMatcher(mode != 0 ? CriteriaMatcher.unescape(text) : text);
    }

    TextItem pattern() {
        return pattern;
    }

    boolean isWildcard() {
        return matcher != null && !(matcher instanceof PlainTextMatcher);
    }

    // Whether a text meets the criteria, operator included.
    boolean matches(String text) {
        return test(order(text));
    }

    int compare(ValueOperand item) {
        return order(((TextItem) item).text());
    }

    private int order(String text) {
        if (matcher != null) {
            return matcher.matches(text) ? 0 : 1;
        }
        return text.toUpperCase().compareTo(upperPattern);
    }
}
