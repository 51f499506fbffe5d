package com.aspose.gridweb;

import org.junit.jupiter.api.Test;

public class FsbScratchTest {
    @Test
    void dump() throws Exception {
        java.io.PrintStream out = new java.io.PrintStream("/tmp/fsb_out.txt");
        Workbook wb = new Workbook();
        wb.getWorksheets().add("My Sheet");
        wb.getWorksheets().add("Other");wb.getWorksheets().add("Other2");
        SheetModel cells = wb.getWorksheets().sheet(0).getCells();
        Table tb = new Table(1, "Table1", 0, 2, 5, 4);
        tb.getColumns().add("Col"); tb.getColumns().add("B b"); tb.getColumns().add("C");
        wb.getWorksheets().sheet(0).getTables().add(tb);
        String[] fs = {"=40000+1", "=MYUDF(1,2)", "=MYUDF()", "=Other!MyName", "=[Book.xlsx]!Name1", "='My Sheet'!Nm*2", "=TRUE", "=\"\"", "=1.5E-300", "=SUM(A1:A3 A2:A4)", "=-(-1)", "=+A1", "=A1^2^3", "=#REF!", "=Other!#REF!", "='C:\\dir\\[Book.xlsx]S'!A1", "=[Book.xlsx]S!A1", "='C:[Book.xlsx]S'!A1", "=SUM('[Book.xlsx]S'!A1:B2)", "='[My Book.xlsx]S'!A1", "=Table1[Col]", "=Table1[[#Headers],[Col]]", "=Table1[#All]", "=Table1[[Col]:[C]]", "=SUM(Table1[Col])", "=Table1[#Data]", "=Table1[#Totals]", "=Table1[[#This Row],[Col]]", "=Table1[]", "=Table1[[B b]]", "=Table1[@[B b]]", "=Table1[[#Headers],[#Data],[Col]]", "='My Sheet:Other'!A1", "=SUM(Other:Other2!A1)", "=SUM(Other!A1:B3)", "=SUM(Other:Other!A1)", "='My Sheet'!A1", "=SUM(A1:B2)", "=0.5*2", "=1E+21", "=A1&\"x\"\"y\"", "={1,2;3,4}",
            "=IF(A1>=1,TRUE,FALSE)", "=-A1%", "=(A1+B2)*3", "=$A$1+A$2+$B3", "=SUM('My Sheet':Other!A1:B3)", "=Other!$C$4",
            "=A:A", "=1:3", "=SUM(A1,,B1)", "=A1<>B1", "=A1<=B1", "=#N/A", "={\"a\",TRUE;#DIV/0!,-2.5}",
            "=AVERAGE(1,2,3)", "=NOW()", "=A1:B2 B1:C3", "=(A1,B2)", "=SUM((A1,B2))", "=123456789012345678", "=0.000001", "=1E-10", "=-1E+21",
            "=MyName+1", "=IFERROR(1/0,\"x\")", "=Table1[@Col]", "=@A1:A3", "=A1#", "=CONCAT(\"a\",\"b\")", "=3.14159265358979"};
        FormulaStringBuilder fb = new FormulaStringBuilder(wb.getWorksheets().sheet(0), 0);
        fb.setCell(5, 5);
        byte[] tk = {0x2C, (byte) 0xFF, (byte) 0xFF, 0x01, (byte) 0xC0, 0x2D, 0, 0, 2, 0, 0, 0, 0x01, (byte) 0x40, 0x03};
        out.println("REFN " + fb.toFormulaString(tk, 0, tk.length));
        byte[] bad = {0x1E, 1};
        out.println("TRUNC [" + fb.toFormulaString(bad, 0, bad.length) + "]");
        byte[] unk = {0x1E, 1, 0, (byte) 0xFE};
        out.println("UNK [" + fb.toFormulaString(unk, 0, unk.length) + "]");
        int r = 0;
        for (String f : fs) {
            SheetCell c = cells.getCell(r++, 0);
            try {
                c.setFormula(f);
                byte[] d = c.hasFormula() ? c.getFormulaData() : new byte[0]; StringBuilder hx = new StringBuilder(); for (byte b : d) hx.append(String.format("%02X ", b));
                out.println(hx + " | " + f + "  ->  " + c.getFormulaText() + (f.equals(c.getFormulaText()) ? "" : "   <<< DIFF"));
            } catch (Throwable t) {
                out.println(f + "  !!  " + t); t.printStackTrace(out);
            }
        }
    }
}
