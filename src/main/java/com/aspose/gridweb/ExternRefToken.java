package com.aspose.gridweb;

// The cell a formula belongs to; relative references are read against it.
class ExternRefToken {
    int row;
    int column;
}
