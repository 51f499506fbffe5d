package com.aspose.gridweb;

// A hyperlink: the cell area it sits on and its target address, either external (a URL) or a
// reference into the workbook such as "Sheet2!A1:B2".
class CellAnchor {
    private final CellStyle area;
    private final String address;

    CellAnchor(CellStyle area, String address) {
        this.area = area;
        this.address = address;
    }

    CellStyle getArea() {
        return area;
    }

    String getAddress() {
        return address;
    }
}
