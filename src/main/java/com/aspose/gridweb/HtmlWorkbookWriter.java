package com.aspose.gridweb;

import com.aspose.gridweb.internal.helpers.StringUtil;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

// Writes a workbook as one HTML file, a table per worksheet; pictures go as image files into the
// folder "<file name>_files" beside it.
class HtmlWorkbookWriter {
    private static final String CSS = "table{border-collapse:collapse;table-layout:fixed;font-family:sans-serif;"
        + "font-size:10pt;margin-bottom:16px}caption{text-align:left;font-weight:bold}"
        + "td{border:1px solid #d4d4d4;padding:0 2px;white-space:nowrap;overflow:hidden;vertical-align:bottom;"
        + "position:relative}td.w{white-space:pre-wrap}td.n{text-align:right}td.h{padding:0;border:0;font-size:0}"
        + "td img{position:absolute;z-index:1}";

    final Workbook book;
    // Set while saving: pictures are streamed through streamAdapter into imagesPath.
    Object streamProvider;
    ImageStreamAdapter streamAdapter;
    String imagesPath;
    private final HtmlExportOptions options;
    private final TextMeasurer textMeasurer = new TextMeasurer();
    private final ArrayList rangeAnchors = new ArrayList();
    private String imagesFolder;

    HtmlWorkbookWriter(Workbook book, HtmlExportOptions options) {
        this.book = book;
        this.options = options;
    }

    HtmlExportOptions getOptions() {
        return options;
    }

    // The images folder relative to the page, with a trailing '/'.
    String getImagesOutPath(String externalImagesFolder) {
        return StringUtil.isNullOrEmpty(externalImagesFolder) ? imagesFolder + "/" : externalImagesFolder;
    }

    // The model stores no picture data, so there are no stored pictures to reuse: every picture
    // is rendered.
    HashMap getPictureFiles() {
        return null;
    }

    HashMap getPictureNames() {
        return null;
    }

    CellFormat getDefaultStyle() {
        return book.getDefaultFormat();
    }

    TextMeasurer getTextMeasurer() {
        return textMeasurer;
    }

    // The hyperlinks of the workbook that lead to a cell area of one of its sheets.
    ArrayList getRangeAnchors() {
        return rangeAnchors;
    }

    void save(String path) throws Exception {
        File file = new File(path).getAbsoluteFile();
        String folder = file.getParent() + "/";
        String name = file.getName();
        imagesFolder = (name.lastIndexOf('.') > 0 ? name.substring(0, name.lastIndexOf('.')) : name) + "_files";
        imagesPath = folder + imagesFolder;
        streamAdapter = new ImageStreamAdapter();
        streamProvider = streamAdapter;
        HtmlSaveContext context = new HtmlSaveContext(12);

        WorksheetCollection sheets = book.getWorksheets();
        for (int i = 0; i < sheets.sheetCount(); i++) {
            AnchorList anchors = sheets.sheet(i).getAnchors();
            for (int j = 0; j < anchors.getCount(); j++)
                if (HtmlExportHelper.tryParseAnchor(sheets, anchors.get(j), new String[1], new CellStyle[1]))
                    rangeAnchors.add(anchors.get(j));
        }

        StringBuilder html = new StringBuilder();
        html.append("<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>")
            .append(HtmlExportHelper.escape(name)).append("</title><style>").append(CSS).append("</style></head><body>\n");
        for (int i = 0; i < sheets.sheetCount(); i++)
            writeSheet(html, new sheet(this, sheets.sheet(i), context, null, folder, null, null, options));
        html.append("</body></html>\n");

        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(html.toString().getBytes(StandardCharsets.UTF_8));
        }
        for (Iterator it = context.getFiles().entrySet().iterator(); it.hasNext(); ) {
            Map.Entry entry = (Map.Entry) it.next();
            File extra = new File((String) entry.getKey());
            extra.getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(extra)) {
                out.write((byte[]) entry.getValue());
            }
        }
    }

    // The rows and columns a sheet exports: up to its last row and column, within the selection
    // when one applies.
    static CellStyle getExportArea(sheet layout) {
        CellStyle area = CellStyle.create(0, 0, layout.getLastRow(), layout.getLastColumn());
        if (layout.isRangeSelected()) {
            CellStyle selection = layout.getSelectionRange();
            area = CellStyle.create(selection.startRow, selection.startColumn, Math.min(area.endRow, selection.endRow),
                Math.min(area.endColumn, selection.endColumn));
        }
        return area;
    }

    private void writeSheet(StringBuilder html, sheet layout) {
        CellRangeRef worksheet = layout.getSheet();
        CellStyle area = getExportArea(layout);
        boolean dropColumns = options.getHiddenColDisplayType() == 1;

        html.append("<table style=\"width:").append(layout.visibleRangeWidth(area.startColumn, area.endColumn))
            .append("px\"><caption>").append(HtmlExportHelper.escape(worksheet.getName())).append("</caption>\n<colgroup>");
        // A run covers count + 1 exported columns; dropped hidden columns inside it are skipped.
        ArrayList runs = layout.getColumnRuns();
        for (int i = 0; i < runs.size(); i++) {
            ColumnRun run = (ColumnRun) runs.get(i);
            int span = 0;
            int column = run.index;
            for (int taken = 0; taken <= run.count; column++) {
                if (dropColumns && layout.getHiddenColumnMap().containsKey(column))
                    continue;
                if (column >= area.startColumn && column <= area.endColumn)
                    span++;
                taken++;
            }
            if (span > 0)
                html.append("<col span=\"").append(span).append("\" style=\"width:").append(run.width).append("px\">");
        }
        html.append("</colgroup>\n");

        SheetModel cells = worksheet.getCells();
        RowCollection rows = cells.getRows();
        for (int row = area.startRow; row <= area.endRow; row++) {
            SheetRow sheetRow = rows.getRow(row, false, false, false);
            if (sheetRow == null)
                sheetRow = new SheetRow(cells, rows, new RowRecord(cells.getRowStore(), row, 1), false);
            // Every row is clipped, in order, even a dropped one: the clips trim as they go.
            RowClip clip = layout.createClip(sheetRow, area.startColumn);
            if (!RowClip.isRowDropped(layout, options, row))
                clip.write(html);
        }
        html.append("</table>\n");
    }
}
