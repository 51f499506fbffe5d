package com.aspose.gridweb;

import com.aspose.gridweb.internal.helpers.StringUtil;
import java.util.Objects;

// Rules shared by the HTML export's layout (sheet) and rendering (RowClip).
class HtmlExportHelper {
    // The display range may stretch the exported area by at most this many columns (rows).
    static final int MAX_COLUMN_GAP = 3;
    static final int MAX_ROW_GAP = 3;

    // File-name prefix of a shape's picture.
    static String getShapeTypeName(int shapeType) {
        switch (shapeType) {
            case 8:
                return "image";
            case 24:
                return "object";
            default:
                return "shape";
        }
    }

    // Characters other than letters, digits, '.', '-' and '_' become '_'.
    static String normalizeFileName(String name) {
        StringBuilder sb = new StringBuilder(name.length());
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            boolean safe = (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
                || c == '.' || c == '-' || c == '_';
            sb.append(safe ? c : '_');
        }
        return sb.toString();
    }

    // Extension, without the dot, of the pictures the options render; type 68 renders in the
    // default format.
    static String getImageExtension(ImageRenderOptions options) {
        return (options.getImageType() == 68 ? ImageFormat.getDefault() : options.getImageFormat()).extension;
    }

    // A picture without a stored workbook image to reuse is rendered.
    static boolean isRenderRequired(PictureShape picture) {
        return picture.getImageIndex() <= 0;
    }

    // A style shows on an empty cell when its fill differs from the default's.
    static boolean isStyleVisible(CellFormat style, CellFormat defaultStyle) {
        return style != null && !Objects.equals(style.getFillColor(), defaultStyle.getFillColor());
    }

    // Unwrapped text runs on into an empty neighbour; the model has no alignments, so the
    // neighbour's format never stops it.
    static boolean canOverflowInto(CellFormat from, CellFormat next) {
        return !from.isTextWrapped();
    }

    // Reads a hyperlink address "[#]Sheet!A1[:B2]" (sheet name possibly quoted) that names a sheet
    // of the workbook: the sheet's name goes to sheetName[0], the area to area[0].
    static boolean tryParseAnchor(WorksheetCollection sheets, CellAnchor anchor, String[] sheetName, CellStyle[] area) {
        String address = anchor.getAddress();
        if (address == null)
            return false;
        if (address.startsWith("#"))
            address = address.substring(1);
        int bang = address.lastIndexOf('!');
        if (bang <= 0)
            return false;
        String name = address.substring(0, bang);
        if (name.length() > 1 && name.startsWith("'") && name.endsWith("'"))
            name = StringUtil.replace(name.substring(1, name.length() - 1), "''", "'");
        CellStyle parsed = parseArea(address.substring(bang + 1));
        if (parsed == null)
            return false;
        for (Object o : sheets) {
            CellRangeRef sheet = (CellRangeRef) o;
            if (StringUtil.equalsIgnoreCase(sheet.getName(), name)) {
                sheetName[0] = sheet.getName();
                area[0] = parsed;
                return true;
            }
        }
        return false;
    }

    // "A1" or "A1:B2", '$' allowed; null when the text is no such reference.
    static CellStyle parseArea(String text) {
        String[] parts = StringUtil.split(StringUtil.replace(text, "$", ""), ':');
        if (parts.length > 2)
            return null;
        int[] first = parseCell(parts[0]);
        int[] last = parts.length == 2 ? parseCell(parts[1]) : first;
        if (first == null || last == null)
            return null;
        return CellStyle.create(Math.min(first[0], last[0]), Math.min(first[1], last[1]),
            Math.max(first[0], last[0]), Math.max(first[1], last[1]));
    }

    // {row, column}, both 0-based, of a cell name such as "AB12".
    private static int[] parseCell(String text) {
        int i = 0;
        int column = 0;
        while (i < text.length() && i < 4) {
            char c = Character.toUpperCase(text.charAt(i));
            if (c < 'A' || c > 'Z')
                break;
            column = column * 26 + c - 'A' + 1;
            i++;
        }
        if (i == 0 || i == text.length() || column > 16384 || text.length() - i > 7)
            return null;
        int row = 0;
        for (int j = i; j < text.length(); j++) {
            char c = text.charAt(j);
            if (c < '0' || c > '9')
                return null;
            row = row * 10 + c - '0';
        }
        if (row < 1 || row > 1048576)
            return null;
        return new int[]{row - 1, column - 1};
    }

    // id of a cell's element on the page, the target of links into the workbook.
    static String targetId(String sheetName, int row, int column) {
        return normalizeFileName(sheetName) + "_" + CellNames.getName(row, column);
    }

    static String escape(String text) {
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '&':
                    sb.append("&amp;");
                    break;
                case '<':
                    sb.append("&lt;");
                    break;
                case '>':
                    sb.append("&gt;");
                    break;
                case '"':
                    sb.append("&quot;");
                    break;
                default:
                    sb.append(c);
            }
        }
        return sb.toString();
    }
}
