package com.aspose.gridweb;

// Options of a text match made by NameResolver.createMatcher; only the default set is used.
class MatchOptions {
    private static final MatchOptions DEFAULT = new MatchOptions();

    static MatchOptions getDefault() {
        return DEFAULT;
    }
}
