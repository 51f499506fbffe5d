/*
 * Font name and size, both fixed by the constructor and only read afterwards.
 */
package com.aspose.gridweb.runtime.system.drawing;

public class Font {
    private String name;
    private float size;

    public Font(String name, float size) {
        this.name = name;
        this.size = size;
    }

    public String getName() {
        return name;
    }

    // points
    public float getSize() {
        return size;
    }
}
