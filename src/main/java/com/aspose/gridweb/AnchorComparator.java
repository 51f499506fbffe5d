/*
 * Orders hyperlinks by the top-left corner of their areas by delegating to AreaComparator.
 */
package com.aspose.gridweb;

import java.util.Comparator;

class AnchorComparator implements Comparator<CellAnchor> {
    public int compare(CellAnchor a, CellAnchor b) {
        return new AreaComparator().compare(a.getArea(), b.getArea());
    }
}
