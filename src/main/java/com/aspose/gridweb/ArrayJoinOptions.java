package com.aspose.gridweb;

// Options for joining value arrays: the value that pads missing cells.
class ArrayJoinOptions {
    static final ValueOperand DEFAULT = BlankItem.INSTANCE;
}
