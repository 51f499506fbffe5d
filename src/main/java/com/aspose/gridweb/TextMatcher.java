package com.aspose.gridweb;

// Case-insensitive text test made by NameResolver.createMatcher; wildcards per the criteria mode.
class TextMatcher {
    private final CriteriaMatcher matcher;

    TextMatcher(CriteriaMatcher matcher) {
        this.matcher = matcher;
    }

    boolean matches(TextItem text) {
        return this.matcher.matches(text.getText());
    }
}
