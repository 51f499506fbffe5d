/*
 * Font attributes with default values. equals and hashCode cover the same five fields, so equal
 * fonts hash alike and can serve as map keys. Two null colors compare equal.
 */
package com.aspose.gridweb;

import java.util.Objects;

class FontInfo {
    String name = "Liberation Sans";
    double size = 10;
    boolean bold;
    boolean italic;
    Color color = new Color(0xFF000000);

    Color getColor() {
        return color;
    }

    public boolean equals(Object o) {
        if (!(o instanceof FontInfo)) {
            return false;
        }
        FontInfo f = (FontInfo) o;
        return name.equals(f.name) && size == f.size && bold == f.bold && italic == f.italic
                && Objects.equals(color, f.color);
    }

    public int hashCode() {
        return Objects.hash(name, size, bold, italic, color);
    }
}
