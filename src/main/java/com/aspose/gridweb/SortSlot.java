package com.aspose.gridweb;

// One sorted line: its original relative position and the tie group it shares with its
// neighbours after the keys applied so far.
class SortSlot {
    int position;
    int group;

    SortSlot(int originalPos) {
        position = originalPos;
    }
}
