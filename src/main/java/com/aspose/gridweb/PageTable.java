package com.aspose.gridweb;

import java.util.ArrayList;

// Layout of one rendered page: rows of cells and the pictures placed in them.
class PageTable {
    ArrayList rows = new ArrayList();
    ArrayList images = new ArrayList();
}
