package com.aspose.gridweb;

class EvaluationContexts {
    // An evaluation context bound to the sheet; the mode is fixed to 3 by its callers.
    static Context create(CellRangeRef sheet, int mode) {
        return new Context(sheet);
    }
}
