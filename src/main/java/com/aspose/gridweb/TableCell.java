/*
 * Holds one laid-out table cell's text, font and width.
 */
package com.aspose.gridweb;

import com.aspose.gridweb.runtime.system.drawing.Font;

class TableCell {
    float width; // points
    Font font;
    String text;
}
