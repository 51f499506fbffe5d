/*
 * Builds a workbook in memory and exercises it end to end. It writes a number, text, a boolean and
 * a formula into cells through 0-based row and column accessors and prints them back. It then
 * loads a CSV with formula parsing on, sorts part of a column, asks a duplicate-values formatting
 * rule which cells it covers, counts cells against a criterion, and saves the book as HTML and
 * DOCX. Every step reaches a sheet through getWorksheets(), and the sheet named "Second" is
 * reused, so its earlier values take part in the sort.
 */
import com.aspose.gridweb.CellRangeRef;
import com.aspose.gridweb.CellSelection;
import com.aspose.gridweb.CellStyle;
import com.aspose.gridweb.ConditionalFormatting;
import com.aspose.gridweb.DocxExportSettings;
import com.aspose.gridweb.FormattingRule;
import com.aspose.gridweb.HtmlExportOptions;
import com.aspose.gridweb.SheetCell;
import com.aspose.gridweb.SheetModel;
import com.aspose.gridweb.TextLoadConfig;
import com.aspose.gridweb.Workbook;
import java.nio.file.Files;
import java.nio.file.Path;

public class Example {
    public static void main(String[] args) throws Exception {
        Workbook book = new Workbook();
        book.getWorksheets().add("Second");
        // sheet(i) gives the worksheet, and getCells() gives its cell model; getCell takes (row,
        // column), so (0, 1) is B1.
        SheetModel first = book.getWorksheets().sheet(0).getCells();
        SheetModel second = book.getWorksheets().sheet(1).getCells();
        first.getCell(0, 0).putValue(42.5);
        first.getCell(0, 1).putValue("hello");
        second.getCell(2, 0).putValue(Boolean.TRUE);
        System.out.println("Sheet1!A1 = " + first.getCell(0, 0).getValue());
        System.out.println("Sheet1!B1 = " + first.getCell(0, 1).getValue());
        System.out.println("Second!A3 = " + second.getCell(2, 0).getValue());

        // A formula set from text and read back.
        SheetCell formula = first.getCell(0, 2);
        // The text is stored as a formula on C1, and getFormulaText reads it back as text.
        formula.setFormula("=SUM(A1:B2)*2");
        System.out.println("Sheet1!C1 formula = " + formula.getFormulaText());

        // A text file loaded as a workbook.
        Files.writeString(Path.of("data.csv"), "Item,Price\nTea,\"1,234.5\"\nTotal,=B2*2\n");
        TextLoadConfig csv = new TextLoadConfig();
        csv.setParseFormulas(true);
        Workbook loaded = new Workbook("data.csv", csv);
        CellRangeRef data = loaded.getWorksheets().sheet(0);
        // Cell (1, 1) is B2, the Tea row's Price field.
        System.out.println(data.getName() + "!B2 = " + data.getCells().getCell(1, 1).getValue());

        // A1:A3 sorted descending.
        SheetModel sorted = book.getWorksheets().sheet(1).getCells();
        sorted.getCell(0, 0).putValue(2);
        sorted.getCell(1, 0).putValue(9);
        // Column A of "Second" holds 2, 9 and, from the earlier write to row 2, Boolean TRUE, so
        // all three take part in the sort.
        CellSelection sorter = book.getDataSorter();
        sorter.addEntry(0, 1);
        // The area (0, 0, 2, 0) is rows 0 to 2 of column 0, which is A1:A3.
        sorter.applyTo(sorted, CellStyle.create(0, 0, 2, 0));
        System.out.println("Second!A1:A3 sorted = " + sorted.getCell(0, 0).getValue() + ", "
                + sorted.getCell(1, 0).getValue() + ", " + sorted.getCell(2, 0).getValue());

        // Which cells of a block are duplicates.
        CellRangeRef ws = book.getWorksheets().add("Rules");
        ws.getCells().getCell(0, 0).putValue(1);
        ws.getCells().getCell(1, 0).putValue("a");
        ws.getCells().getCell(2, 0).putValue(1);
        // add() returns the index of the new block, and get turns that index back into the block.
        ConditionalFormatting block = ws.getFormattingList().get(ws.getFormattingList().add());
        block.addRange(CellStyle.create(0, 0, 2, 0));
        // addConditionOfType likewise returns an index that getCondition resolves.
        FormattingRule duplicate = block.getCondition(block.addConditionOfType(FormattingRule.DUPLICATE_VALUES));
        for (int r = 0; r < 3; r++) {
            // A1 and A3 both hold 1, and A2 holds "a", so the rule is asked about each of the
            // three rows.
            System.out.println("Rules!A" + (r + 1) + " duplicate: " + duplicate.appliesTo(r, 0));
        }

        // A COUNTIF-style count.
        SheetModel numbers = book.getWorksheets().add("Numbers").getCells();
        for (int i = 0; i < 10; i++) {
            numbers.getCell(i, 0).putValue(i);
        }
        // The area holds 0 through 9 in A1:A10, so under COUNTIF rules the values 6, 7, 8 and 9
        // satisfy ">5".
        System.out.println("count of >5 in Numbers!A1:A10 = " + numbers.countIf(CellStyle.create(0, 0, 9, 0), ">5"));

        // HTML and DOCX export.
        book.save("book.html", new HtmlExportOptions());
        book.save("book.docx", new DocxExportSettings());
        System.out.println("Wrote book.html and book.docx");
    }
}
