package com.aspose.gridweb;

// Passed through the copy calls of formatting blocks and rules; the copies need no state of it yet.
class CopyContext {
}
