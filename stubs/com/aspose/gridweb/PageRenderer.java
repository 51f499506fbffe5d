// Stand-in for the sheet page renderer: it splits the sheet's used range into Letter-size pages by
// column widths and row heights, writes each page as a small EMF (header, cell boxes and texts,
// end record), and lays a page out as a PageTable of the cells' text, sizes and fonts, with the
// sheet's pictures drawn as PNG in the cell of their upper-left corner.
package com.aspose.gridweb;

import com.aspose.gridweb.internal.helpers.MemoryStream;
import com.aspose.gridweb.runtime.system.drawing.Font;
import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

class PageRenderer {
    // Letter paper at 96 DPI and the area left inside the exported document's margins: 944 px high,
    // less room for the borders of a page of default-height rows and for the page-break paragraph
    // that follows each table
    private static final int PAPER_WIDTH = 816;
    private static final int PAPER_HEIGHT = 1056;
    private static final int AREA_WIDTH = 784;
    private static final int AREA_HEIGHT = 880;

    private final CellRangeRef sheet;
    private final SheetModel cells;
    // first row / column of each page band, with one past the last as the final entry
    private final ArrayList rowBands;
    private final ArrayList columnBands;

    PageRenderer(CellRangeRef sheet, ImageRenderOptions options) {
        this.sheet = sheet;
        this.cells = sheet.getCells();
        CellStyle used = cells.getDisplayRange().getArea();
        int lastRow = used.endRow;
        int lastColumn = used.endColumn;
        ShapeList shapes = sheet.getShapes();
        for (int i = 0; i < shapes.getCount(); i++) {
            lastRow = Math.max(lastRow, shapes.get(i).getLowerRightRow());
            lastColumn = Math.max(lastColumn, shapes.get(i).getLowerRightColumn());
        }
        rowBands = bands(lastRow, AREA_HEIGHT, true);
        columnBands = bands(lastColumn, AREA_WIDTH, false);
    }

    private ArrayList bands(int last, int room, boolean rows) {
        ArrayList starts = new ArrayList();
        starts.add(0);
        int used = 0;
        for (int i = 0; i <= last; i++) {
            int size = rows ? cells.getRowHeightPixel(i) : cells.getColumnWidthPixel(i);
            if (used > 0 && used + size > room) {
                starts.add(i);
                used = 0;
            }
            used += size;
        }
        starts.add(last + 1);
        return starts;
    }

    int getPageCount() {
        return (rowBands.size() - 1) * (columnBands.size() - 1);
    }

    float[] getPageSize(int page) {
        return new float[]{PAPER_WIDTH, PAPER_HEIGHT};
    }

    // pages run down, then across
    private int first(int page, boolean rows) {
        int down = rowBands.size() - 1;
        return rows ? (Integer) rowBands.get(page % down) : (Integer) columnBands.get(page / down);
    }

    private int end(int page, boolean rows) {
        int down = rowBands.size() - 1;
        return rows ? (Integer) rowBands.get(page % down + 1) : (Integer) columnBands.get(page / down + 1);
    }

    private SheetCell findCell(int row, int column) {
        RowRecord record = cells.getRows().records.get(row);
        return record == null || record.indexOfColumn(column) < 0 ? null : cells.getCell(row, column);
    }

    private Font fontOf(int row, int column, SheetCell cell) {
        CellFormat format;
        if (cell != null) {
            format = cell.getStyle();
        } else {
            RowRecord record = cells.getRows().records.get(row);
            format = cells.getDocument().getStyleTable().get(
                    SheetCell.resolveStyleIndex(cells, record == null ? -1 : record.styleIndex, column));
        }
        FontInfo font = format.getFont() != null ? format.getFont() : format.getDefaultFont();
        return new Font(font.name, (float) font.size);
    }

    void renderPage(int page, MemoryStream out) throws Exception {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        int records = 0;
        int y = 0;
        for (int row = first(page, true); row < end(page, true); row++) {
            int height = cells.getRowHeightPixel(row);
            int x = 0;
            for (int column = first(page, false); column < end(page, false); column++) {
                int width = cells.getColumnWidthPixel(column);
                SheetCell cell = findCell(row, column);
                String text = cell == null ? "" : cell.getStringValue();
                if (text.length() > 0) {
                    body.write(rectangle(x, y, x + width, y + height));
                    body.write(text(x + 2, y + 2, text));
                    records += 2;
                }
                x += width;
            }
            y += height;
        }
        ByteBuffer eof = record(14, 20);
        eof.putInt(0).putInt(16).putInt(20);
        int size = 88 + body.size() + 20;
        ByteBuffer header = record(1, 88);
        header.putInt(0).putInt(0).putInt(PAPER_WIDTH - 1).putInt(PAPER_HEIGHT - 1);
        header.putInt(0).putInt(0).putInt(PAPER_WIDTH * 2540 / 96).putInt(PAPER_HEIGHT * 2540 / 96);
        header.putInt(0x464D4520).putInt(0x10000).putInt(size).putInt(records + 2);
        header.putShort((short) 1).putShort((short) 0).putInt(0).putInt(0).putInt(0);
        header.putInt(PAPER_WIDTH).putInt(PAPER_HEIGHT).putInt(PAPER_WIDTH * 254 / 960).putInt(PAPER_HEIGHT * 254 / 960);
        out.write(header.array());
        body.writeTo(out);
        out.write(eof.array());
    }

    private static ByteBuffer record(int type, int size) {
        return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN).putInt(type).putInt(size);
    }

    // EMR_RECTANGLE
    private static byte[] rectangle(int left, int top, int right, int bottom) {
        return record(43, 24).putInt(left).putInt(top).putInt(right).putInt(bottom).array();
    }

    // EMR_EXTTEXTOUTW with 7 pixels per character
    private static byte[] text(int x, int y, String text) {
        byte[] chars = text.getBytes(StandardCharsets.UTF_16LE);
        int stringSize = (chars.length + 3) & ~3;
        int size = 76 + stringSize + 4 * text.length();
        ByteBuffer b = record(84, size);
        b.putInt(x).putInt(y).putInt(x + 7 * text.length()).putInt(y + 16);
        b.putInt(1).putFloat(0).putFloat(0);
        b.putInt(x).putInt(y).putInt(text.length()).putInt(76).putInt(0);
        b.putInt(0).putInt(0).putInt(-1).putInt(-1).putInt(76 + stringSize);
        b.put(chars);
        b.position(76 + stringSize);
        for (int i = 0; i < text.length(); i++) {
            b.putInt(7);
        }
        return b.array();
    }

    void renderPageLayout(int page, MemoryStream out, PageTable into) throws Exception {
        int dpi = ScreenMetrics.getDpi();
        for (int row = first(page, true); row < end(page, true); row++) {
            TableRow tableRow = new TableRow();
            tableRow.height = (float) UnitConverter.pixelsToPoints(cells.getRowHeightPixel(row), dpi);
            for (int column = first(page, false); column < end(page, false); column++) {
                SheetCell cell = findCell(row, column);
                TableCell tableCell = new TableCell();
                tableCell.width = (float) UnitConverter.pixelsToPoints(cells.getColumnWidthPixel(column), dpi);
                tableCell.text = cell == null ? "" : cell.getStringValue();
                tableCell.font = fontOf(row, column, cell);
                tableRow.cells.add(tableCell);
            }
            into.rows.add(tableRow);
        }
        ShapeList shapes = sheet.getShapes();
        for (int i = 0; i < shapes.getCount(); i++) {
            DrawingShape shape = shapes.get(i);
            int row = shape.getUpperLeftRow();
            int column = shape.getUpperLeftColumn();
            if (!(shape instanceof PictureShape) || shape.isHidden() || row < first(page, true) || row >= end(page, true)
                    || column < first(page, false) || column >= end(page, false)) {
                continue;
            }
            PageImage image = new PageImage();
            image.stream = new MemoryStream();
            shape.toImage(image.stream, new ImageRenderOptions());
            image.width = shape.getWidthPixels();
            image.height = shape.getHeightPixels();
            image.rowIndex = row - first(page, true);
            image.columnIndex = column - first(page, false);
            into.images.add(image);
        }
    }
}
