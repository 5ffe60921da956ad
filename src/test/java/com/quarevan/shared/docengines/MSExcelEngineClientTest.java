/*
 * Builds .xls workbooks in memory with POI, hands them to the Excel engine client, and reads
 * single cells back to check what the engine found or wrote. The first test makes a template from
 * TEMPLATE, initialises it against the test model and renames Status through the helpers shared
 * from TextEnginesTest. The second writes the template to the temporary folder, fills it from a
 * flat list of values and checks each cell of the grown table. Both helpers use sheet 0 and
 * zero-based row and column indexes, so TEMPLATE's row 2 is the table row.
 */
package com.quarevan.shared.docengines;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.quarevan.shared.TestModel;
import com.quarevan.shared.domain.configuration.elements.DataPresentationTemplate;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Vector;

import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Off Windows the engine reads and writes .xls templates through POI. */
class MSExcelEngineClientTest
{
  @TempDir
  Path m_dir;

  /** A table is a row of tags opened and closed by a marker tag, here Order.Items. */
  private static final String[][] TEMPLATE = {
    {"Status: <<Order.Status>>"},
    null,
    {"<<Order.Items>><<Order.Items.Price>>", "<<Order.Items.Qty>><<Order.Items>>", null, "note"},
    {"Total <<Order.Total@'0.00'>>"}};

  /**
   * Writes each non-null string into the cell at its row and column index of one sheet named
   * Order. A null row leaves that sheet row absent and a null entry leaves its cell absent, so
   * TEMPLATE's row 1 and the cell at row 2, column 2 stay empty. A row is made only for its first
   * cell and is reused for the later cells of that row.
   */
  private static byte[] workbook(String[][] rows) throws Exception
  {
    HSSFWorkbook wb = new HSSFWorkbook();
    HSSFSheet sheet = wb.createSheet("Order");
    for (int i = 0; i < rows.length; i++)
      for (int j = 0; rows[i] != null && j < rows[i].length; j++)
        if (rows[i][j] != null)
          (sheet.getRow(i) == null ? sheet.createRow(i) : sheet.getRow(i)).createCell(j).setCellValue(rows[i][j]);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    wb.write(out);
    return out.toByteArray();
  }

  /**
   * Parses the workbook anew from the bytes on each call and gives null for a missing row or cell,
   * so a test can assert that a cell was never written.
   */
  private static String cell(byte[] xls, int row, int col) throws Exception
  {
    HSSFRow r = new HSSFWorkbook(new ByteArrayInputStream(xls)).getSheetAt(0).getRow(row);
    HSSFCell c = r == null ? null : r.getCell(col);
    return c == null ? null : c.getStringCellValue();
  }

  @Test
  void templateGivesItsPathsAndIsRenamed() throws Exception
  {
    // The template is made from the workbook bytes under the temporary folder. Initialising it
    // against the test model collects the paths of its tags: the table marker Order.Items as well
    // as its column tags, and the formatted tag's path without its format.
    MSExcelEngineClient engine = new MSExcelEngineClient();
    DataPresentationTemplate template = engine.createDynamicTemplate("Order sheet", "order.xls",
      workbook(TEMPLATE), m_dir.toString());
    engine.initialiseTemplate(template, TestModel.create());
    assertEquals(new HashSet(Arrays.asList("Order.Status", "Order.Items", "Order.Items.Price", "Order.Items.Qty",
      "Order.Total")), TextEnginesTest.paths(template));

    // After the rename, the Status tag reads State and the formatted tag comes back with a comma
    // in place of @, so the engine writes every tag back in its own form.
    byte[] renamed = TextEnginesTest.renameStatus(engine, template).getTemplate().getData();
    assertEquals("Status: <<Order.State>>", cell(renamed, 0, 0));
    assertEquals("Total <<Order.Total,'0.00'>>", cell(renamed, 3, 0));
  }

  /** Values come in tag order; the table marker's instruction is followed by the rows. The table
   *  starts in column A, is narrower than its template row, and the row below it moves down. */
  @Test
  void tagsAndTableAreFilled() throws Exception
  {
    // The fill method works on a file path, so the workbook is written to disk first.
    File file = m_dir.resolve("order.xls").toFile();
    // a number right of the table's tags
    HSSFWorkbook wb = new HSSFWorkbook(new ByteArrayInputStream(workbook(TEMPLATE)));
    // Puts a numeric cell on the table's template row, in column 4, beside the string cells that
    // hold the tags and the note.
    wb.getSheetAt(0).getRow(2).createCell(4).setCellValue(7);
    try (FileOutputStream out = new FileOutputStream(file))
    {
      wb.write(out);
    }
    Vector rows = new Vector();
    rows.add(new Vector(Arrays.asList("1.50", "2")));
    rows.add(new Vector(Arrays.asList("3.50", "4")));
    rows.add(new Vector(Arrays.asList("5.50", "6")));
    // There is one entry per tag in document order. Status gets Open, the opening Order.Items
    // marker gets the START_TABLE instruction, and the two column tags get empty strings. The
    // closing marker gets the rows vector and the total gets 12.50, six values for six tags. Each
    // row vector gives price then quantity.
    Vector values = new Vector(Arrays.asList("Open", new DocEngineInstruction(DocEngineInstruction.START_TABLE, null),
      "", "", rows, "12.50"));

    MSExcelEngineClient.getOrReplaceTagsContentsPoi(file.getPath(), values, false);

    byte[] xls = Files.readAllBytes(file.toPath());
    assertEquals("Status: Open", cell(xls, 0, 0));
    // Three rows take the place of the single template row at rows 2 to 4. The first keeps its
    // note in column 3 and its absent column 2. The added rows get empty strings in columns 2 and
    // 3, so the note is not copied down.
    String[][] table = {{"1.50", "2", null, "note"}, {"3.50", "4", "", ""}, {"5.50", "6", "", ""}};
    for (int i = 0; i < 3; i++)
      for (int j = 0; j < 4; j++)
        assertEquals(table[i][j], cell(xls, 2 + i, j), "row " + i + " column " + j);
    // Two rows were inserted below the table, so the total row moves from row 3 to row 5.
    assertEquals("Total 12.50", cell(xls, 5, 0));
  }
}
