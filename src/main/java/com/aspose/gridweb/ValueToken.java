package com.aspose.gridweb;

// The cached result of a formula: type 4 = text (value is a String).
class ValueToken {
    int type;
    Object value;
}
