/*
 * One laid-out table row: its height and its cells, in order.
 */
package com.aspose.gridweb;

import java.util.ArrayList;

class TableRow {
    float height; // points
    ArrayList cells = new ArrayList();
}
