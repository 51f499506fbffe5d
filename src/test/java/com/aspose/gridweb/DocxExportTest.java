package com.aspose.gridweb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DocxExportTest {
    @TempDir
    File dir;

    private static Workbook twoSheets() {
        Workbook workbook = new Workbook();
        workbook.getWorksheets().sheet(0).getCells().getCell(0, 0).putValue("Alpha & Co");
        workbook.getWorksheets().sheet(0).getCells().getCell(1, 1).putValue(42);
        CellRangeRef second = workbook.getWorksheets().add("Second");
        second.getCells().getCell(2, 0).putValue("Beta");
        return workbook;
    }

    private HashMap save(Workbook workbook, boolean images) throws Exception {
        DocxExportSettings settings = new DocxExportSettings();
        settings.setExportAsImages(images);
        File file = new File(dir, images ? "images.docx" : "tables.docx");
        workbook.save(file.getPath(), settings);
        HashMap parts = new HashMap();
        try (ZipFile zip = new ZipFile(file)) {
            for (Enumeration e = zip.entries(); e.hasMoreElements();) {
                ZipEntry entry = (ZipEntry) e.nextElement();
                parts.put(entry.getName(), new String(zip.getInputStream(entry).readAllBytes(), StandardCharsets.ISO_8859_1));
            }
        }
        String types = (String) parts.get("[Content_Types].xml");
        for (String part : new String[]{"word/document.xml", "word/styles.xml", "word/settings.xml", "word/webSettings.xml",
                "word/theme/theme1.xml", "word/fontTable.xml"}) {
            assertTrue(parts.containsKey(part), part);
            assertTrue(types.contains("PartName=\"/" + part + "\""), part);
        }
        assertTrue(parts.containsKey("_rels/.rels"));
        assertTrue(parts.containsKey("word/_rels/document.xml.rels"));
        return parts;
    }

    private static int count(String text, String what) {
        return text.split(java.util.regex.Pattern.quote(what), -1).length - 1;
    }

    @Test
    void tableModeWritesCellTexts() throws Exception {
        HashMap parts = save(twoSheets(), false);
        String document = (String) parts.get("word/document.xml");
        assertEquals(2, count(document, "<w:tbl>"));
        assertTrue(document.contains("<w:t>Alpha &amp; Co</w:t>"));
        assertTrue(document.contains("<w:t>42</w:t>"));
        assertTrue(document.contains("<w:t>Beta</w:t>"));
        assertTrue(document.contains("<w:rFonts w:ascii=\"Liberation Sans\"/><w:sz w:val=\"20\"/>"));
        // one grid column per column of each table, as wide as its cells (64 px = 960 twips)
        assertEquals(3, count(document, "<w:gridCol w:w=\"960\"/>"));
    }

    @Test
    void imageModeWritesOnePicturePerPage() throws Exception {
        HashMap parts = save(twoSheets(), true);
        String document = (String) parts.get("word/document.xml");
        assertEquals(2, count(document, "<wp:inline"));
        assertTrue(((String) parts.get("word/media/Image2.emf")).startsWith("\u0001\u0000\u0000\u0000"));
        assertTrue(((String) parts.get("[Content_Types].xml")).contains("Extension=\"emf\""));
        assertTrue(((String) parts.get("word/_rels/document.xml.rels")).contains("Id=\"rId7\""));
    }

    // Each picture goes to its own cell once, also on a later page.
    @Test
    void picturesStayInTheirCells() throws Exception {
        Workbook workbook = twoSheets();
        workbook.getWorksheets().sheet(0).getShapes().addPicture(1, 1, 40, 30);
        workbook.getWorksheets().sheet(1).getShapes().addPicture(2, 0, 50, 20);
        String document = (String) save(workbook, false).get("word/document.xml");
        int split = document.indexOf("</w:tbl>");
        assertEquals(1, count(document, "r:embed=\"rId6\""));
        assertEquals(1, count(document, "r:embed=\"rId7\""));
        assertTrue(document.indexOf("r:embed=\"rId6\"") < split);
        assertTrue(document.indexOf("r:embed=\"rId7\"") > split);
        // the second picture sits in the Beta cell, third row of the second table
        assertTrue(document.lastIndexOf("<w:t>Beta</w:t>") < document.indexOf("r:embed=\"rId7\""));
    }
}
