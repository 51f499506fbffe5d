import com.aspose.gridweb.SheetModel;
import com.aspose.gridweb.Workbook;

public class Example {
    public static void main(String[] args) throws Exception {
        Workbook book = new Workbook();
        book.getWorksheets().add("Second");
        SheetModel first = book.getWorksheets().sheet(0).getCells();
        SheetModel second = book.getWorksheets().sheet(1).getCells();
        first.getCell(0, 0).putValue(42.5);
        first.getCell(0, 1).putValue("hello");
        second.getCell(2, 0).putValue(Boolean.TRUE);
        System.out.println("Sheet1!A1 = " + first.getCell(0, 0).getValue());
        System.out.println("Sheet1!B1 = " + first.getCell(0, 1).getValue());
        System.out.println("Second!A3 = " + second.getCell(2, 0).getValue());
    }
}
