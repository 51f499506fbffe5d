/*
 * Builds a WordprocessingML (.docx) package from a workbook's sheets, in one of two modes chosen
 * by the export settings. collectPages first renders every page of every sheet. Each page
 * becomes either one whole-page EMF picture or a PageTable layout plus PNG pictures, and every
 * picture is written to word/media with a relationship and an extent stored under its numeric id.
 * writeDocument then emits word/document.xml, turning stored extents into inline drawings or
 * PageTables into tables whose cells can anchor pictures, and ends with a section sized to the
 * largest first page seen. registerContentTypes claims rId1 to rId5 for template parts, which is
 * why each picture's relationship id is its image id plus five.
 */
package com.aspose.gridweb;

import com.aspose.gridweb.internal.helpers.IntegerUtil;
import com.aspose.gridweb.internal.helpers.StringBuilderUtil;
import com.aspose.gridweb.internal.helpers.StringUtil;
import com.aspose.gridweb.internal.helpers.ArrayUtil;
import com.aspose.gridweb.runtime.system.drawing.Font;
import com.aspose.gridweb.internal.helpers.MemoryStream;
import com.aspose.gridweb.support.io.StreamUtil;
import com.aspose.gridweb.support.resources.EmbeddedResources;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

class DocxExporter extends OoxmlExportBase
{
    /**
     * Written as the revision-id attributes on every image-mode paragraph and on the section
     * properties; nothing in this class changes it.
     */
    private String rsid = "00B05D59";

    /**
     * Row counter compared against PageImage.rowIndex in writeCell to find pictures anchored in
     * the current row; writeTable resets it for each table and increments it after each row.
     */
    private int rowIndex = 0;

    /**
     * Zero-based column of the cell being written: writeTable resets it before each row and
     * writeRow advances it after each cell.
     */
    private int cellIndex = 0;

    /**
     * Next image id to hand out, starting at 1; addPngImage and addEmfImage advance it, so ids 1
     * to nextImageId - 1 are issued; image mode walks exactly that range, table mode uses each
     * PageImage's own imageId.
     */
    protected int nextImageId;

    // image id -> "cx_cy" extent in EMU
    protected HashMap imageExtents;

    /**
     * One PageTable per rendered page in table mode, kept in render order, which is the order
     * writeDocument emits the tables.
     */
    private ArrayList tables;

    /**
     * Cast from the constructor's ExportSettings, so another settings type fails there with a
     * ClassCastException; its exportAsImages flag picks the mode everywhere below.
     */
    private DocxExportSettings options;

    public DocxExporter(Workbook workbook, ExportSettings settings)
    {
        super(workbook);
        nextImageId = 1;
        imageExtents = new HashMap();
        tables = new ArrayList();
        options = (DocxExportSettings)settings;
    }

    @Override
    public void release()
    {
        // The base class releases its own state first, then the collected page tables are dropped.
        super.release();
        tables = null;
    }

    @Override
    void writeRootRelationships() throws Exception
    {
        // The package's single root relationship; this rId1 lives in the root .rels and does not
        // clash with rId1 in document.xml.rels.
        writeSingleRelationship("_rels/.rels", "rId1", "http://schemas.openxmlformats.org/officeDocument/2006/relationships/officeDocument", "word/document.xml");
    }

    @Override
    void writeDocumentRelationships() throws Exception
    {
        // Writes every relationship gathered in documentRelationships: the five template parts
        // from addPart plus one per picture, so the pictures from collectPages must already be
        // added when this runs.
        writeRelationships("word/_rels/document.xml.rels", documentRelationships);
    }

    private void writeNamespaces(XmlPartWriter w) throws Exception
    {
        // Image mode declares the a and pic prefixes at the root because the inline drawings use
        // them undeclared; the table-mode set omits them, which is why writeCell declares them on
        // its own elements.
        if (options.exportAsImages){
            w.writeAttribute("xmlns:ve", "http://schemas.openxmlformats.org/markup-compatibility/2006");
            w.writeAttribute("xmlns:o", "urn:schemas-microsoft-com:office:office");
            w.writeAttribute("xmlns:r", "http://schemas.openxmlformats.org/officeDocument/2006/relationships");
            w.writeAttribute("xmlns:m", "http://schemas.openxmlformats.org/officeDocument/2006/math");
            w.writeAttribute("xmlns:v", "urn:schemas-microsoft-com:vml");
            w.writeAttribute("xmlns:w10", "urn:schemas-microsoft-com:office:word");
            w.writeAttribute("xmlns:wp", "http://schemas.openxmlformats.org/drawingml/2006/wordprocessingDrawing");
            w.writeAttribute("xmlns:w", "http://schemas.openxmlformats.org/wordprocessingml/2006/main");
            w.writeAttribute("xmlns:wne", "http://schemas.microsoft.com/office/word/2006/wordml");
            w.writeAttribute("xmlns:w14", "http://schemas.microsoft.com/office/word/2010/wordml");
            w.writeAttribute("xmlns:a", "http://schemas.openxmlformats.org/drawingml/2006/main");
            w.writeAttribute("xmlns:pic", "http://schemas.openxmlformats.org/drawingml/2006/picture");
            w.writeAttribute("xmlns:a14", "http://schemas.microsoft.com/office/drawing/2010/main");
        }else{
            w.writeAttribute("xmlns:wpc", "http://schemas.microsoft.com/office/word/2010/wordprocessingCanvas");
            w.writeAttribute("xmlns:cx", "http://schemas.microsoft.com/office/drawing/2014/chartex");
            w.writeAttribute("xmlns:cx1", "http://schemas.microsoft.com/office/drawing/2015/9/8/chartex");
            w.writeAttribute("xmlns:cx2", "http://schemas.microsoft.com/office/drawing/2015/10/21/chartex");
            w.writeAttribute("xmlns:cx3", "http://schemas.microsoft.com/office/drawing/2016/5/9/chartex");
            w.writeAttribute("xmlns:cx4", "http://schemas.microsoft.com/office/drawing/2016/5/10/chartex");
            w.writeAttribute("xmlns:cx5", "http://schemas.microsoft.com/office/drawing/2016/5/11/chartex");
            w.writeAttribute("xmlns:cx6", "http://schemas.microsoft.com/office/drawing/2016/5/12/chartex");
            w.writeAttribute("xmlns:cx7", "http://schemas.microsoft.com/office/drawing/2016/5/13/chartex");
            w.writeAttribute("xmlns:cx8", "http://schemas.microsoft.com/office/drawing/2016/5/14/chartex");
            w.writeAttribute("xmlns:mc", "http://schemas.openxmlformats.org/markup-compatibility/2006");
            w.writeAttribute("xmlns:aink", "http://schemas.microsoft.com/office/drawing/2016/ink");
            w.writeAttribute("xmlns:am3d", "http://schemas.microsoft.com/office/drawing/2017/model3d");
            w.writeAttribute("xmlns:o", "urn:schemas-microsoft-com:office:office");
            w.writeAttribute("xmlns:r", "http://schemas.openxmlformats.org/officeDocument/2006/relationships");
            w.writeAttribute("xmlns:m", "http://schemas.openxmlformats.org/officeDocument/2006/math");
            w.writeAttribute("xmlns:v", "urn:schemas-microsoft-com:vml");
            w.writeAttribute("xmlns:wp14", "http://schemas.microsoft.com/office/word/2010/wordprocessingDrawing");
            w.writeAttribute("xmlns:wp", "http://schemas.openxmlformats.org/drawingml/2006/wordprocessingDrawing");
            w.writeAttribute("xmlns:w10", "urn:schemas-microsoft-com:office:word");
            w.writeAttribute("xmlns:w", "http://schemas.openxmlformats.org/wordprocessingml/2006/main");
            w.writeAttribute("xmlns:w14", "http://schemas.microsoft.com/office/word/2010/wordml");
            w.writeAttribute("xmlns:w15", "http://schemas.microsoft.com/office/word/2012/wordml");
            w.writeAttribute("xmlns:w16cex", "http://schemas.microsoft.com/office/word/2018/wordml/cex");
            w.writeAttribute("xmlns:w16cid", "http://schemas.microsoft.com/office/word/2016/wordml/cid");
            w.writeAttribute("xmlns:w16", "http://schemas.microsoft.com/office/word/2018/wordml");
            w.writeAttribute("xmlns:w16se", "http://schemas.microsoft.com/office/word/2015/wordml/symex");
            w.writeAttribute("xmlns:wpg", "http://schemas.microsoft.com/office/word/2010/wordprocessingGroup");
            w.writeAttribute("xmlns:wpi", "http://schemas.microsoft.com/office/word/2010/wordprocessingInk");
            w.writeAttribute("xmlns:wne", "http://schemas.microsoft.com/office/word/2006/wordml");
            w.writeAttribute("xmlns:wps", "http://schemas.microsoft.com/office/word/2010/wordprocessingShape");
            // Names the newer prefixes that a consumer not understanding them may ignore, under
            // the markup-compatibility namespace declared as mc above.
            w.writeAttribute("mc:Ignorable", "w14 w15 w16se w16cid w16 w16cex wp14");
        }
    }

    @Override
    void writeDocument() throws Exception
    {
        // Must run first: it fills tables, imageExtents, pageWidth and pageHeight, which
        // everything below reads.
        collectPages();
        // The main part gets an override content type keyed by its part name, unlike the extension
        // defaults added in registerContentTypes.
        ContentTypeEntry defnUri = new ContentTypeEntry(false, "/word/document.xml", "application/vnd.openxmlformats-officedocument.wordprocessingml.document.main+xml", null);
        ArrayUtil.add(contentTypes, defnUri);
        XmlPartWriter document = XmlPartWriters.create("/word/document.xml", outputPackage, true);
        document.writeRaw("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone = \"yes\"?>");
        document.startElement("w:document");
        writeNamespaces(document);
        document.startElement("w:body");
        // Table mode emits each PageTable as a table; image mode emits each stored picture as a
        // paragraph holding one inline drawing.
        if (!options.exportAsImages){
            for (Iterator iterator = tables.iterator(); iterator.hasNext(); ){
                PageTable table = (PageTable)iterator.next();
                writeTable(document, table);
            }
        }else{
            // Ids are dense from 1, so this visits every picture collectPages added; an id with no
            // stored extent is skipped.
            for (int imageId = 1; imageId < nextImageId; imageId++){
                String id = IntegerUtil.format(imageId);
                // Must match the id computed when the picture was stored: image 1 refers to rId6,
                // image 2 to rId7, because rId1 to rId5 belong to the template parts.
                String embedId = "rId" + IntegerUtil.format(imageId + 5);
                String extent = (String)imageExtents.get(id);
                if (extent != null){
                    // Splits the "cx_cy" string built when the picture was stored, e.g.
                    // "914400_685800" gives cx "914400" and cy "685800", both already in EMU.
                    String extentParts[] = StringUtil.split(extent, (char)95);
                    String cx = extentParts[0];
                    String cy = extentParts[1];
                    document.startElement("w:p");
                    document.writeAttribute("w:rsidR", rsid);
                    document.writeAttribute("w:rsidRDefault", rsid);
                    document.startElement("w:r");
                    document.writeRaw("<w:rPr><w:noProof/></w:rPr>");
                    document.startElement("w:drawing");
                    document.startElement("wp:inline");
                    document.writeAttribute("distT", "0");
                    document.writeAttribute("distB", "0");
                    document.writeAttribute("distL", "0");
                    document.writeAttribute("distR", "0");
                    // The frame extent and the picture's a:ext below use the same cx and cy, so
                    // the picture fills its frame exactly.
                    document.startElement("wp:extent");
                    document.writeAttribute("cx", cx);
                    document.writeAttribute("cy", cy);
                    document.endElement();
                    document.writeRaw("<wp:effectExtent l=\"0\" t=\"0\" r=\"0\" b=\"0\"/>");
                    document.startElement("wp:docPr");
                    // The drawing id reuses the image id, so each drawing in the document gets a
                    // distinct id.
                    document.writeAttribute("id", id);
                    document.writeAttribute("name", "Image" + id);
                    document.endElement();
                    document.writeRaw("<wp:cNvGraphicFramePr><a:graphicFrameLocks noChangeAspect=\"1\"/></wp:cNvGraphicFramePr>");
                    document.startElement("a:graphic");
                    document.startElement("a:graphicData");
                    document.writeAttribute("uri", "http://schemas.openxmlformats.org/drawingml/2006/picture");
                    document.startElement("pic:pic");
                    StringBuilder nvPicPr = new StringBuilder();
                    nvPicPr.append("<pic:nvPicPr><pic:cNvPr id=\"").append(id).append("\" name=\"").append("Image ").append(id).append("\"/><pic:cNvPicPr/></pic:nvPicPr>");
                    document.writeRaw(StringBuilderUtil.asString(nvPicPr));
                    StringBuilder blipFill = new StringBuilder();
                    // Links the picture to its media part through the relationship id computed
                    // above; stretch with fillRect scales the image to the frame.
                    blipFill.append("<pic:blipFill><a:blip r:embed=\"").append(embedId).append("\"/><a:stretch><a:fillRect/></a:stretch></pic:blipFill>");
                    document.writeRaw(StringBuilderUtil.asString(blipFill));
                    StringBuilder spPr = new StringBuilder();
                    spPr.append("<pic:spPr><a:xfrm><a:off x=\"0\" y=\"0\"/><a:ext cx=\"").append(cx).append("\" cy=\"").append(cy).append("\"/></a:xfrm><a:prstGeom prst=\"rect\"><a:avLst/></a:prstGeom></pic:spPr>");
                    document.writeRaw(StringBuilderUtil.asString(spPr));
                    // These seven closes end pic:pic, a:graphicData, a:graphic, wp:inline,
                    // w:drawing, w:r and w:p, in that order.
                    document.endElement();
                    document.endElement();
                    document.endElement();
                    document.endElement();
                    document.endElement();
                    document.endElement();
                    document.endElement();
                }
            }

        }
        // The section properties follow all body content and give one page size for the whole
        // document.
        document.startElement("w:sectPr");
        document.writeAttribute("w:rsidR", rsid);
        document.writeAttribute("w:rsidSect", "00AF702F");
        document.startElement("w:pgSz");
        // Written in twentieths of a point, rounded to nearest by adding 0.5 before truncating: if
        // pixelsToPoints returns 612.0, 20 * 612 + 0.5 truncates to 12240.
        document.writeAttribute("w:w", IntegerUtil.format((int)(0.5D + 20D * UnitConverter.pixelsToPoints(pageWidth, ScreenMetrics.getDpi()))));
        document.writeAttribute("w:h", IntegerUtil.format((int)(0.5D + 20D * UnitConverter.pixelsToPoints(pageHeight, ScreenMetrics.getDpi()))));
        document.endElement();
        // Margins and header and footer distances are fixed values, not taken from the workbook.
        document.writeRaw("<w:pgMar w:top=\"230\" w:right=\"173\" w:bottom=\"1440\" w:left=\"230\" w:header=\"720\" w:footer=\"720\" w:gutter=\"0\"/>");
        document.writeRaw("<w:cols w:space=\"708\"/><w:docGrid w:linePitch=\"360\"/>");
        // Closes w:sectPr, then w:body and w:document, before the writer is finished and closed.
        document.endElement();
        document.endElement();
        document.endElement();
        document.endDocument();
        document.close();
    }

    @Override
    void collectPages() throws Exception
    {
        // Renders each sheet with its own PageRenderer using fixed render options and EMF
        // output; each page's MemoryStream is closed in a finally block on both paths.
        for (Iterator sheets = source.getWorksheets().iterator(); sheets.hasNext();)
        {
            CellRangeRef sheet = (CellRangeRef)sheets.next();
            ImageRenderOptions overrideOptions = new ImageRenderOptions();
            overrideOptions.setPageMode(6);
            overrideOptions.setImageFormat(ImageFormat.getEmf());
            PageRenderer renderer = new PageRenderer(sheet, overrideOptions);
            int pageCount = renderer.getPageCount();
            float pageSize[] = new float[2];
            for (int page = 0; page < pageCount; page++)
            {
                // the first page determines the document page size
                if (page == 0)
                {
                    // Only the first page's size is read, so later pages of the same sheet reuse
                    // it as their picture size.
                    pageSize = renderer.getPageSize(page);
                    // pageWidth and pageHeight keep the largest first-page width and height over
                    // all sheets: a 600 by 800 first page and then a 700 by 500 one give 700 by
                    // 800.
                    if ((double)pageSize[0] > pageWidth)
                        pageWidth = pageSize[0];
                    if ((double)pageSize[1] > pageHeight)
                        pageHeight = pageSize[1];
                }
                if (options.exportAsImages)
                {
                    MemoryStream pageStream = new MemoryStream();
                    try
                    {
                        renderer.renderPage(page, pageStream);
                        // The float page size is truncated to whole pixels; the rendered bytes are
                        // copied into the package, so the stream can be closed right after.
                        addEmfImage(pageStream, (int)pageSize[0], (int)pageSize[1]);
                        // Skips the table path for this page; the finally block still closes the
                        // stream first.
                        continue;
                    }
                    finally
                    {
                        if (pageStream != null)
                            pageStream.close();
                    }
                }
                MemoryStream layoutStream = new MemoryStream();
                try
                {
                    PageTable pageData = new PageTable();
                    // renderPageLayout fills pageData with rows, cells and images; the layout
                    // stream itself is not read here.
                    renderer.renderPageLayout(page, layoutStream, pageData);
                    ArrayUtil.add(tables, pageData);
                    Iterator images = pageData.images.iterator();
                    // Each layout picture is stored as PNG in order, taking the next image ids;
                    // writeCell later finds them by row and column.
                    while (images.hasNext()){
                        PageImage image = (PageImage)images.next();
                        image.imageId = nextImageId;
                        addPngImage(image.stream, image.width, image.height);
                    }
                }
                finally
                {
                    if (layoutStream != null)
                        layoutStream.close();
                }
            }
        }
    }

    private void writeTable(XmlPartWriter w, PageTable table) throws Exception
    {
        // Each page becomes one fixed-layout table with single borders on every outer edge and
        // inner line, followed by a paragraph holding a page break so the next page starts on a
        // new page. The table names the template's table style, whose cell margins some readers
        // apply only to a table that names it.
        w.startElement("w:tbl");
        w.startElement("w:tblPr");
        w.writeRaw("<w:tblStyle w:val=\"TableNormal\"/>");
        w.writeRaw("<w:tblW w:w=\"5\" w:type=\"auto\"/>");
        w.startElement("w:tblBorders");
        w.writeRaw("<w:top w:val=\"single\" w:sz=\"4\" w:space=\"0\" w:color=\"auto\"/>");
        w.writeRaw("<w:left w:val=\"single\" w:sz=\"4\" w:space=\"0\" w:color=\"auto\"/>");
        w.writeRaw("<w:bottom w:val=\"single\" w:sz=\"4\" w:space=\"0\" w:color=\"auto\"/>");
        w.writeRaw("<w:right w:val=\"single\" w:sz=\"4\" w:space=\"0\" w:color=\"auto\"/>");
        w.writeRaw("<w:insideH w:val=\"single\" w:sz=\"4\" w:space=\"0\" w:color=\"auto\"/>");
        w.writeRaw("<w:insideV w:val=\"single\" w:sz=\"4\" w:space=\"0\" w:color=\"auto\"/>");
        w.endElement();
        w.writeRaw("<w:tblLayout w:type=\"fixed\"/>");
        w.writeRaw("<w:tblLook w:val=\"04A0\" w:firstRow=\"1\" w:lastRow=\"0\" w:firstColumn=\"1\" w:lastColumn=\"0\" w:noHBand=\"0\" w:noVBand=\"1\"/>");
        w.endElement();
        w.startElement("w:tblGrid");
        // One grid column per cell of the first row, as wide as that cell's tcW; fixed widths here
        // made readers squeeze every column and clip the cells' text.
        if (table.rows.size() > 0)
            for (Iterator cells = ((TableRow)table.rows.get(0)).cells.iterator(); cells.hasNext();)
                w.writeRaw("<w:gridCol w:w=\"" + IntegerUtil.format((int)((TableCell)cells.next()).width * 20) + "\"/>");
        w.endElement();
        rowIndex = 0;
        for (Iterator rows = table.rows.iterator(); rows.hasNext();){
            TableRow row = (TableRow)rows.next();
            // Reset so the row's first cell is column 0; rowIndex is advanced only after the row,
            // so writeCell sees the index of the row it is in.
            cellIndex = 0;
            writeRow(w, row, table);
            rowIndex++;
        }

        w.endElement();
        w.startElement("w:p");
        w.startElement("w:r");
        w.writeRaw("<w:br w:type=\"page\"/>");
        w.endElement();
        w.endElement();
    }

    private void writeRow(XmlPartWriter w, TableRow row, PageTable table) throws Exception
    {
        w.startElement("w:tr");
        w.startElement("w:trPr");
        w.startElement("w:trHeight");
        // Exact height in twentieths of a point; the cast applies to row.height before
        // multiplying, so 15.75 becomes 15 * 20 = 300.
        w.writeAttribute("w:val", IntegerUtil.format((int)row.height * 20));
        w.writeAttribute("w:hRule", "exact");
        w.endElement();
        w.endElement();
        // The loop header calls writeCell and then advances cellIndex, so the body is empty.
        for (Iterator cells = row.cells.iterator(); cells.hasNext(); writeCell(w, (TableCell)cells.next(), table), cellIndex++){
;
        }

        w.endElement();
    }

    private void writeCell(XmlPartWriter w, TableCell cell, PageTable table) throws Exception
    {
        // Same truncation as the row height: width 64.5 gives 64 * 20 = 1280, written with type
        // dxa.
        int width = (int)cell.width * 20;
        w.startElement("w:tc");
        w.startElement("w:tcPr");
        w.startElement("w:tcW");
        w.writeAttribute("w:w", IntegerUtil.format(width));
        w.writeAttribute("w:type", "dxa");
        w.endElement();
        w.endElement();
        w.startElement("w:p");
        w.startElement("w:r");
        w.startElement("w:rPr");
        // The run holds the font properties, then the escaped text, then any drawings anchored in
        // this cell.
        writeRunProperties(w, cell.font);
        w.endElement();
        w.startElement("w:t");
        w.writeRaw(escapeText(cell.text));
        w.endElement();
        // images anchored in this cell
        for (Iterator images = table.images.iterator(); images.hasNext();){
            PageImage image = (PageImage)images.next();
            // A picture belongs here only when its rowIndex and columnIndex both match the
            // counters kept by writeTable and writeRow.
            if (image.rowIndex != rowIndex || image.columnIndex != cellIndex)
                continue;
            int imageId = image.imageId;
                String id = IntegerUtil.format(imageId);
                // Same image-id-plus-five relationship id and "cx_cy" split as in writeDocument.
                String embedId = "rId" + IntegerUtil.format(imageId + 5);
                String extent = (String)imageExtents.get(id);
                if (extent != null){
                    String extentParts[] = StringUtil.split(extent, (char)95);
                    String cx = extentParts[0];
                    String cy = extentParts[1];
                    w.startElement("w:drawing");
                    w.startElement("wp:anchor");
                    w.writeAttribute("distT", "0");
                    w.writeAttribute("distB", "0");
                    w.writeAttribute("distL", "0");
                    w.writeAttribute("distR", "0");
                    // simplePos is off, so the posOffset values below place the anchor;
                    // layoutInCell keeps it within the cell and wrapNone leaves the text flow
                    // untouched.
                    w.writeAttribute("simplePos", "0");
                    w.writeAttribute("relativeHeight", "1");
                    w.writeAttribute("behindDoc", "0");
                    w.writeAttribute("locked", "0");
                    w.writeAttribute("layoutInCell", "1");
                    w.writeAttribute("allowOverlap", "1");
                    w.startElement("wp:simplePos");
                    w.writeAttribute("x", "0");
                    w.writeAttribute("y", "0");
                    w.endElement();
                    // image.left is converted to EMU and used as the horizontal offset from the
                    // inside margin; image.top is handled the same way for the vertical offset.
                    int px = UnitConverter.toEmu(image.left);
                    w.startElement("wp:positionH");
                    w.writeAttribute("relativeFrom", "insideMargin");
                    w.writeRaw("<wp:posOffset>" + IntegerUtil.format(px) + "</wp:posOffset>");
                    w.endElement();
                    int py = UnitConverter.toEmu(image.top);
                    w.startElement("wp:positionV");
                    w.writeAttribute("relativeFrom", "insideMargin");
                    w.writeRaw("<wp:posOffset>" + IntegerUtil.format(py) + "</wp:posOffset>");
                    w.endElement();
                    w.startElement("wp:extent");
                    w.writeAttribute("cx", cx);
                    w.writeAttribute("cy", cy);
                    w.endElement();
                    w.writeRaw("<wp:effectExtent l=\"0\" t=\"0\" r=\"0\" b=\"0\"/>");
                    w.writeRaw("<wp:wrapNone/>");
                    w.startElement("wp:docPr");
                    w.writeAttribute("id", id);
                    w.writeAttribute("name", "Image" + id);
                    w.endElement();
                    // a and pic are declared locally because the table-mode root does not declare
                    // them.
                    w.writeRaw("<wp:cNvGraphicFramePr><a:graphicFrameLocks xmlns:a=\"http://schemas.openxmlformats.org/drawingml/2006/main\" noChangeAspect=\"1\"/></wp:cNvGraphicFramePr>");
                    w.startElement("a:graphic");
                    w.writeAttribute("xmlns:a", "http://schemas.openxmlformats.org/drawingml/2006/main");
                    w.startElement("a:graphicData");
                    w.writeAttribute("uri", "http://schemas.openxmlformats.org/drawingml/2006/picture");
                    w.startElement("pic:pic");
                    w.writeAttribute("xmlns:pic", "http://schemas.openxmlformats.org/drawingml/2006/picture");
                    StringBuilder builder = new StringBuilder();
                    builder.append("<pic:nvPicPr><pic:cNvPr id=\"").append(id).append("\" name=\"").append("Image ")
                    .append(id).append("\"/><pic:cNvPicPr/></pic:nvPicPr>");
                    w.writeRaw(StringBuilderUtil.asString(builder));
                    builder = new StringBuilder();
                    builder.append("<pic:blipFill><a:blip r:embed=\"").append(embedId).append("\"/><a:stretch><a:fillRect/></a:stretch></pic:blipFill>");
                    w.writeRaw(StringBuilderUtil.asString(builder));
                    builder = new StringBuilder();
                    builder.append("<pic:spPr><a:xfrm><a:off x=\"0\" y=\"0\"/><a:ext cx=\"").append(cx).append("\" cy=\"")
                    .append(cy).append("\"/></a:xfrm><a:prstGeom prst=\"rect\"><a:avLst/></a:prstGeom></pic:spPr>");
                    w.writeRaw(StringBuilderUtil.asString(builder));
                    // These five closes end pic:pic, a:graphicData, a:graphic, wp:anchor and
                    // w:drawing.
                    w.endElement();
                    w.endElement();
                    w.endElement();
                    w.endElement();
                    w.endElement();
                }
        }

        // Closes w:r, w:p and w:tc, in that order.
        w.endElement();
        w.endElement();
        w.endElement();
    }

    private static String escapeText(String text)
    {
        // Null input returns null; otherwise the five XML markup characters become entities,
        // because the result goes out through writeRaw: "a<b & c" becomes "a&lt;b &amp; c".
        if (text == null)
            return null;
        // Sized to the input length; it grows when entities lengthen the text.
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++){
            char c = text.charAt(i);
            switch (c){
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&apos;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    private void writeRunProperties(XmlPartWriter w, Font font) throws Exception
    {
        w.startElement("w:rFonts");
        // Only the ASCII font slot is set, so other scripts keep the default fonts.
        w.writeAttribute("w:ascii", font.getName());
        w.endElement();
        w.startElement("w:sz");
        // w:sz counts half-points, and the int cast applies before doubling, so 10.5 gives 20
        // rather than 21.
        w.writeAttribute("w:val", IntegerUtil.format((int)font.getSize() * 2));
        w.endElement();
    }

    private void addPngImage(MemoryStream pageStream, int width, int height) throws Exception
    {
        // Captures the id and its relationship id before the counter advances. With nextImageId 3
        // this writes Image3.png under rId8 and leaves nextImageId at 4.
        String id = IntegerUtil.format(nextImageId);
        String embedId = "rId" + IntegerUtil.format(nextImageId + 5);
        nextImageId++;
        String fileName = "Image" + id + ".png";
        // Only the first getLength() bytes of the buffer are written as the media part.
        PackageEntries.write(outputPackage, "word/media/" + fileName, pageStream.getBuffer(), 0, (int)pageStream.getLength());
        Relationship imageRelation = new Relationship(embedId, "http://schemas.openxmlformats.org/officeDocument/2006/relationships/image", "media/" + fileName, null);
        ArrayUtil.add(documentRelationships, imageRelation);
        // The extent is stored as "cx_cy" in EMU under the image id; both drawing writers split it
        // back apart.
        imageExtents.put(id, UnitConverter.pixelsToEmu(width) + "_" + UnitConverter.pixelsToEmu(height));
    }

    @Override
    void addEmfImage(MemoryStream pageStream, int width, int height) throws Exception
    {
        // Same steps as addPngImage but stores an .emf part; both take ids from the one counter,
        // so PNG and EMF ids never collide.
        String id = IntegerUtil.format(nextImageId);
        String embedId = "rId" + IntegerUtil.format(nextImageId + 5);
        nextImageId++;
        String fileName = "Image" + id + ".emf";
        PackageEntries.write(outputPackage, "word/media/" + fileName, pageStream.getBuffer(), 0, (int)pageStream.getLength());
        Relationship imageRelation = new Relationship(embedId, "http://schemas.openxmlformats.org/officeDocument/2006/relationships/image", "media/" + fileName, null);
        ArrayUtil.add(documentRelationships, imageRelation);
        imageExtents.put(id, UnitConverter.pixelsToEmu(width) + "_" + UnitConverter.pixelsToEmu(height));
    }

    @Override
    void registerContentTypes() throws Exception
    {
        // Entries built with true carry a file extension and no part name, serving as defaults for
        // jpeg, emf, png, rels and xml parts.
        ContentTypeEntry jpgDefn = new ContentTypeEntry(true, null, "image/jpeg", "jpeg");
        ArrayUtil.add(contentTypes, jpgDefn);
        ContentTypeEntry emfDefn = new ContentTypeEntry(true, null, "image/emf", "emf");
        ArrayUtil.add(contentTypes, emfDefn);
        ContentTypeEntry pngDefn = new ContentTypeEntry(true, null, "image/png", "png");
        ArrayUtil.add(contentTypes, pngDefn);
        ContentTypeEntry relsDefn = new ContentTypeEntry(true, null, "application/vnd.openxmlformats-package.relationships+xml", "rels");
        ArrayUtil.add(contentTypes, relsDefn);
        ContentTypeEntry xmlDefn = new ContentTypeEntry(true, null, "application/xml", "xml");
        ArrayUtil.add(contentTypes, xmlDefn);
        // The template must be loaded before the addPart calls below, which copy parts out of it.
        template = StreamUtil.toByteArray(EmbeddedResources.open("DocxTemplate.dx"));
        // rId1 to rId5 assigned here are why picture relationships start at rId6.
        addPart("word/styles.xml", "application/vnd.openxmlformats-officedocument.wordprocessingml.styles+xml", "rId1", "http://schemas.openxmlformats.org/officeDocument/2006/relationships/styles", "styles.xml");
        addPart("word/settings.xml", "application/vnd.openxmlformats-officedocument.wordprocessingml.settings+xml", "rId2", "http://schemas.openxmlformats.org/officeDocument/2006/relationships/settings", "settings.xml");
        addPart("word/webSettings.xml", "application/vnd.openxmlformats-officedocument.wordprocessingml.webSettings+xml", "rId3", "http://schemas.openxmlformats.org/officeDocument/2006/relationships/webSettings", "webSettings.xml");
        addPart("word/theme/theme1.xml", "application/vnd.openxmlformats-officedocument.theme+xml", "rId4", "http://schemas.openxmlformats.org/officeDocument/2006/relationships/theme", "theme/theme1.xml");
        addPart("word/fontTable.xml", "application/vnd.openxmlformats-officedocument.wordprocessingml.fontTable+xml", "rId5", "http://schemas.openxmlformats.org/officeDocument/2006/relationships/fontTable", "fontTable.xml");
    }

    // copies a part from the template and registers its content type and relationship
    void addPart(String partName, String contentType, String relationshipId, String relationshipType, String target) throws Exception
    {
        // Copies the part from the template under the same name, registers an override content
        // type for "/" plus the part name, and adds a relationship whose target, such as
        // "theme/theme1.xml", is relative to the word folder.
        TemplateParts.copy(template, outputPackage, partName, partName, false);
        ContentTypeEntry pdefn = new ContentTypeEntry(false, "/" + partName, contentType, null);
        ArrayUtil.add(contentTypes, pdefn);
        Relationship drel = new Relationship(relationshipId, relationshipType, target, null);
        ArrayUtil.add(documentRelationships, drel);
    }


}
