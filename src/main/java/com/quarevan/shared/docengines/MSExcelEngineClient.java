/*
 * Reads and rewrites `<<...>>` tags in an .xls template. On Windows it drives Excel through COM
 * (JACOB) on the active sheet; elsewhere it uses Apache POI on the first sheet. initialiseTemplate
 * and elementsRenamed copy the template bytes to a temp file and scan it once with null tag
 * values, which only collects tag names. elementsRenamed then scans again with replacement values
 * and reads the saved file back. Values are consumed in the order tags are met; a
 * DocEngineInstruction entry either supplies HTML text or expands into a table whose extra rows
 * are inserted below the tag row. Each COM use is bracketed by initActiveXComponent and
 * deactivateActiveXComponent, which start and release COM for the calling thread and quit Excel.
 */
package com.quarevan.shared.docengines;

import com.quarevan.shared.data.BinaryResource;
import com.quarevan.shared.domain.configuration.elements.DataPresentationTemplate;
import com.quarevan.shared.domain.configuration.elements.IDomainVersion;
import com.quarevan.shared.domain.configuration.misc.RenamedElements;
import com.quarevan.shared.ruleparser.INodeChangeHelper;
import com.quarevan.shared.utils.FileUtils;
import com.quarevan.shared.utils.Utils;
import com.jacob.activeX.ActiveXComponent;
import com.jacob.com.ComThread;
import com.jacob.com.Dispatch;
import com.jacob.com.Variant;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Collection;
import java.util.Iterator;
import java.util.Vector;

import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.poifs.filesystem.POIFSFileSystem;

/**
 * The tag-handling helpers are public and static and take the Excel instance or file path as
 * arguments, so no state is kept between calls.
 */
public class MSExcelEngineClient implements IDocEngineClient {
    public String getTemplateType() {
        return "MS Excel document";
    }

    public IDocEngineClient.FileToEdit getEditCommand(String templateFilePath) {
        // On Windows the path is quoted and paired with `cmd.exe /k`; on other platforms the
        // command part is empty and the bare path is passed.
        return Utils.isWindows()
                ? new IDocEngineClient.FileToEdit("cmd.exe /k", "\"" + templateFilePath + "\"")
                : new IDocEngineClient.FileToEdit("", templateFilePath);
    }

    public String getTemplateFileType() {
        return "xls";
    }

    public boolean canHaveExternalResources() {
        return false;
    }

    /**
     * Collects the tag names from the template and records them on tdef through
     * DocumentEngineUtils.setAttributePaths; the template bytes themselves are never changed,
     * because the scan runs with null tag values.
     */
    public void initialiseTemplate(DataPresentationTemplate tdef, IDomainVersion domainVersion) throws Exception {
        boolean isWindows = Utils.isWindows();
        ActiveXComponent excelApplication = null;

        if(isWindows) {
            // Excel is started before the try block, so a failure to start propagates without
            // reaching the finally; once started, the finally always quits it.
            excelApplication = initActiveXComponent();
        }

        File templateFile = null;
        try {
            // save excel template
            BinaryResource templData = tdef.getTemplate();
            if (templData == null) {
                throw new Exception("Template file is not provided");
            }

            templateFile = File.createTempFile("rep", null);

            String filePath = templateFile.getCanonicalPath();
            FileUtils.writeFile(templData.getData(), filePath);

            Vector taggedContents = null;
            if(isWindows) {
                // Null tag values and null print options make this a read-only pass: nothing is
                // replaced, saved or printed.
                taggedContents = getOrReplaceTagsContents(excelApplication, filePath, null, null);
            } else {
                taggedContents = getOrReplaceTagsContentsPoi(filePath, null, false);
            }

            if (taggedContents != null && taggedContents.size() > 0) {
                DocumentEngineUtils.setAttributePaths(taggedContents, tdef);
            }
        }
        catch (Throwable e) {
            // Every Throwable, including Errors raised from COM calls, is rethrown as a plain
            // Exception carrying only the original message.
            throw new Exception(e.getMessage());
        }
        finally {
            if(isWindows) {
                deactivateActiveXComponent(excelApplication);
            }

            // delete temp file
            if (templateFile != null) {
                templateFile.delete();
            }
        }
    }

    /**
     * Returns a deep copy of oldTemplate whose document has the renamed tags and whose attribute
     * paths use the new names. It returns null instead of throwing when the template has no data,
     * the temp copy fails, the document has no tags, or any later step fails.
     */
    public DataPresentationTemplate elementsRenamed(DataPresentationTemplate oldTemplate, RenamedElements renamedElements,
                                                    INodeChangeHelper helper, IDomainVersion domainVersion)
    {
        File templateFile = null;
        String filePath = null;
        String resourceName = null;

        try {
            BinaryResource templResource = oldTemplate.getTemplate();
            if(templResource == null) {
                return null;
            }
            byte[] data = templResource.getData();
            if(data == null) {
                return null;
            }

            resourceName = templResource.getName();

            // copy document to a temp location using appropriate file name
            templateFile = File.createTempFile("doc", ".xls");

            filePath =  templateFile.getCanonicalPath();
            FileUtils.writeFile(data, filePath);
        }
        catch (Exception e) {
            // This failure happens before Excel is started, so only the temp file needs removing.
            if(templateFile != null) {
                templateFile.delete();
            }
            return null;
        }

        boolean isWindows = Utils.isWindows();
        ActiveXComponent excelApplication = null;

        if(isWindows) {
            excelApplication = initActiveXComponent();
        }
        try {
            Vector tagNames = null;
            if(isWindows) {
                tagNames = getOrReplaceTagsContents(excelApplication, filePath, null, null);
            } else {
                tagNames = getOrReplaceTagsContentsPoi(filePath, null, false);
            }

            // With no tags there is nothing to rename; the finally block still quits Excel and
            // deletes the temp file.
            if(tagNames == null || tagNames.size() == 0) {
                return null;
            }

            // get complete set of modified tag names
            Vector modified = DocumentEngineUtils.getModifiedParameters(tagNames, renamedElements, helper);

            // append brackets to build the parameters
            Vector withTags = DocumentEngineUtils.appendTags(modified, "<<", ">>");

            // now replace parameters in the document with new names
            if(isWindows) {
                // The new names are applied positionally, so this second scan must meet the tags
                // in the same order as the first one; the helpers save the workbook in place
                // because tagValues is non-null.
                getOrReplaceTagsContents(excelApplication, filePath, withTags, null);
            } else {
                getOrReplaceTagsContentsPoi(filePath, withTags, false);
            }
            // make a deep copy of the templ that will be returned
            DataPresentationTemplate newTemplate = (DataPresentationTemplate) oldTemplate.deepCopy();

            try {
                // set attribute paths in the new template
                DocumentEngineUtils.setAttributePaths(modified, newTemplate);

                // Reading back only works after the replacing scan has saved to filePath; the
                // resource keeps the original resource name.
                byte[] fileData = FileUtils.readFile(filePath);
                newTemplate.setTemplate(new BinaryResource(resourceName, fileData));

                return newTemplate;
            } catch(Exception e) {
                return null;
            }
        }
        catch (Throwable e) {
            // Errors are logged to stderr and swallowed; callers see only the null result.
            System.err.println("Error renaming elements in the document " +
                       oldTemplate.getName() + " " + e.getMessage());

            return null;
        }
        finally {
            if(isWindows) {
                deactivateActiveXComponent(excelApplication);
            }

            // delete temp file
            if(templateFile != null) {
                templateFile.delete();
            }
        }
    }

    /**
     * Writes fileData to dirPath/fileName and wraps the same bytes in a new template. No tag scan
     * is made, so no attribute paths are set here.
     */
    public DataPresentationTemplate createDynamicTemplate(String templateName, String fileName,
                                                          byte[] fileData, String dirPath) throws Exception
    {
        FileUtils.writeFile(fileData, dirPath + "/" + fileName);

        DataPresentationTemplate templ = new DataPresentationTemplate();
        templ.setName(templateName);
        templ.setType(getTemplateType());
        templ.setTemplate(new BinaryResource(fileName, fileData));

        return templ;
    }

    /**
     * COM is initialised for the calling thread in the multithreaded apartment before Excel is
     * created. The returned instance must later be passed to deactivateActiveXComponent.
     */
    public static ActiveXComponent initActiveXComponent() {
        // initialize COM
        ComThread.InitMTA();

        // init ActiveX component
        ActiveXComponent excelApplication = new ActiveXComponent("Excel.Application");
        excelApplication.setProperty("Visible", new Variant(false)); // hide the application
        return excelApplication;
    }

    /**
     * Quits Excel first and then releases COM for the thread, so this belongs on the thread that
     * called initActiveXComponent.
     */
    public static void deactivateActiveXComponent(ActiveXComponent excelApplication) {
        // close excel application
        excelApplication.invoke("Quit", new Variant[0]);

        // release COM
        ComThread.Release();
    }

    /**
     * Scans only the first sheet, row by row and cell by cell, so with tag values each value goes
     * to the next tag in that reading order. Printing is rejected before the file is touched. The
     * file is rewritten only when tagValues is non-null.
     */
    public static Vector getOrReplaceTagsContentsPoi(String filePath, Vector tagValues, boolean printResults) throws Exception {
        if(printResults) {
            throw new Exception("Printing Excel spreadsheet is not supported on non-Windows platform");
        }

        Vector tagNames = new Vector();
        
        FileInputStream fis = null;
        FileOutputStream fos = null;

        try {
            // The whole workbook is loaded into memory from this stream, which lets the same path
            // be reopened for writing later while the input stream is still open.
            fis = new FileInputStream(filePath);
            POIFSFileSystem fs = new POIFSFileSystem(fis);
            HSSFWorkbook wb = new HSSFWorkbook(fs);
            HSSFSheet sheet = wb.getSheetAt(0);

            int tagValuesIdx = 0;

            int first = sheet.getFirstRowNum();
            int last = sheet.getLastRowNum();

            for(int i = first; i <= last; i++) {
                HSSFRow row = sheet.getRow(i);
                if(row == null) {
                    continue;
                }

                short firstCellNum = row.getFirstCellNum();
                short lastCellNum = row.getLastCellNum();

                // The inclusive upper bound can reach an index with no cell; getCell then yields
                // null, which the check below skips.
                for(short j = firstCellNum; j <= lastCellNum; j++ ) {
                   HSSFCell cell = row.getCell(j);
                    // only string cells can hold tags
                   if(cell != null && cell.getCellType() == HSSFCell.CELL_TYPE_STRING) {
                       ProcessCellReturn rc = processCellPoi(cell, tagNames, tagValues, tagValuesIdx);

                       if(rc.m_tableValues != null) {
                           // After a table is inserted, last is refreshed so the outer loop still
                           // reaches rows that were pushed down, and the inserted rows are visited
                           // as well.
                           insertTablePoi(rc.m_tableValues, sheet, row, cell);
                           // the rows below the table moved down
                           last = sheet.getLastRowNum();
                       }

                       // processCellPoi has already moved the index past every value it consumed,
                       // including a whole table.
                       tagValuesIdx = rc.m_curTagValueIdx;
                   }
               }
            }

            // Only a replacing pass writes the workbook back; a name-collecting pass leaves the
            // file unchanged.
            if(tagValues != null) {
                fos = new FileOutputStream(filePath);
                wb.write(fos);
            }

            return tagNames;
        }
        finally {
            if(fis != null) {
                fis.close();
            }
            if(fos != null) {
                fos.close();
            }
        }
    }

    /**
     * Adds the cell's tag names to tagNames and, when values are given, takes up to params.size()
     * values starting at tagValuesIdx. For example, cell text `<<a>> and <<b>>` with index 3,
     * tagValues[3]="x" and tagValues[4]="y" becomes "x and y", and 5 is returned. If the values
     * run out, fewer are taken.
     */
    public static ProcessCellReturn processCellPoi(HSSFCell cell, Vector tagNames,
                                                   Vector tagValues, int tagValuesIdx) {
        ProcessCellReturn rc = new ProcessCellReturn();

       // loop through contents in the cell
       String cellStr = cell.getStringCellValue();
       Collection params = Utils.extractParameters(cellStr);
        if (params != null) {
            tagNames.addAll(params);
            if (tagValues != null) {
                Vector newCellValues = new Vector(params.size());

                // get tag values
                int limit = tagValuesIdx + params.size();
                for(; tagValuesIdx < limit && tagValuesIdx < tagValues.size(); tagValuesIdx++) {
                    Object value = tagValues.get(tagValuesIdx);

                    // handle control instruction (e.g. table)
                    if (value instanceof DocEngineInstruction) {
                        DocEngineInstruction dis = (DocEngineInstruction) value;
                        if(dis.m_type == DocEngineInstruction.HTML_TEXT) {
                           newCellValues.add(dis.m_params);
                        }
                        else {
                           // get table values
                           Vector values = DocumentEngineUtils.getTableValues(tagValues, tagValuesIdx+1);
                           if (values == null || values.size() == 0) {
                              System.err.println("Unable to find values for the table");
                              newCellValues.add("");
                           } else {
                              Vector firstRow = (Vector) values.firstElement();
                              // The index skips the instruction and the table entries. For
                              // example, an instruction at 4 with a three-column first row gives
                              // 4+3+2 = 9. The cell text is left for insertTablePoi to overwrite
                              // with the first row.
                              rc.m_curTagValueIdx = tagValuesIdx + firstRow.size() + 2;
                              rc.m_tableValues = values;
                              return rc;
                           }
                        }
                    } else {
                        newCellValues.add(value);
                    }
                }

                String newCellStr = Utils.replaceParameters(cellStr, newCellValues);
                cell.setCellValue(newCellStr);
            }
        }

        rc.m_curTagValueIdx = tagValuesIdx;
        return rc;
    }

    /**
     * Opens the workbook at filePath and visits every cell of the active sheet containing `<<`
     * using Find and FindNext. With tag values it replaces tags and saves; with print options it
     * prints; it always closes the workbook. It returns the tag names in the order found.
     */
    public static Vector getOrReplaceTagsContents(ActiveXComponent excelApplication, String filePath,
                                     Vector tagValues, IDocEngineClient.PrintOptions printOptions)
    {
        Dispatch workbooks = excelApplication.getProperty("Workbooks").toDispatch();
        Object []op = new Object[1];
        op[0] = filePath ;

        // open document into workbooks
        Dispatch workbook = Dispatch.invoke(workbooks, "Open",
                      Dispatch.Method, op, new int[1]).toDispatch();
        // get active sheet and its cells
        Dispatch sheet = Dispatch.get(workbook, "ActiveSheet").toDispatch();
        Dispatch cells = Dispatch.get(sheet, "Cells").toDispatch();

        // get tags if necessary
        int tagValuesIdx = 0;
        Vector tagNames = new Vector();

        // find first global parameter
        Object []findParams = new Object[1];
        findParams[0] =  "<<";
        Dispatch range = Dispatch.invoke(cells, "Find", Dispatch.Method, findParams,
                                      new int[1]).toDispatch();

        // A zero dispatch pointer means Find matched nothing, so the scan is skipped and an empty
        // vector is returned.
        if(range.m_pDispatch > 0) {
            Variant v = Dispatch.get(range, "Row");

            if(v != null) {
                int foundRow = -1;
                int foundCol = -1;

                int firstRow = v.getInt();
                int firstCol = Dispatch.get(range, "Column").getInt();

                // FindNext wraps around the sheet, so the loop ends when the search comes back to
                // the first cell found (firstRow, firstCol). It also ends when no further match or
                // row is returned.
                do {
                    ProcessCellReturn rc = processCell(tagNames, tagValues, tagValuesIdx, range);

                    tagValuesIdx = rc.m_curTagValueIdx;

                    if(rc.m_tableValues != null) {

                       // insert table values into spreadsheet
                       insertTable(rc.m_tableValues, cells, range);

                       // find next global parameter
                       findParams = new Object[2];
                       findParams[0] = "<<";
                       findParams[1] = range;
                       // After a table insert, the search restarts with Find after the current
                       // cell rather than continuing with FindNext.
                       range = Dispatch.invoke(cells, "Find",
                               Dispatch.Method, findParams,  new int[1]).toDispatch();
                    }
                    else {
                       // find next global parameter
                       findParams = new Object[1];
                       findParams[0] = range;
                       range = Dispatch.invoke(cells, "FindNext", Dispatch.Method,
                                                 findParams, new int[1]).toDispatch();
                    }

                    if(range.m_pDispatch == 0) break;
                    v = Dispatch.get(range, "Row");
                    if(v == null) break;
                    foundRow = v.getInt();
                    foundCol = Dispatch.get(range, "Column").getInt();
                }
                while (foundRow != firstRow || foundCol != firstCol);
            }
        }

        if(tagValues != null) {
            // Saving happens only on a replacing pass, and before printing, so the printout shows
            // the replaced values.
            Dispatch.call(workbook, "Save");
        }

        if(printOptions != null) {
            print(workbook, printOptions);
        }
        // now close workbook
        Dispatch.invoke(workbook, "Close",
           Dispatch.Method, new Object[] { new Variant(0) },new int[1]);

        return tagNames;
    }

    /**
     * Works like processCellPoi, including the index arithmetic for tables, but reads and writes
     * the cell through the range's Value property.
     */
    public static ProcessCellReturn processCell(Vector tagNames,
                                                          Vector tagValues, int tagValuesIdx, Dispatch range)
    {
        ProcessCellReturn rc = new ProcessCellReturn();

        // loop through contents in the cell
        String cellValue = Dispatch.get(range, "Value").getString();
        Collection params = Utils.extractParameters(cellValue);
        if (params != null) {
            tagNames.addAll(params);
            if (tagValues != null) {
                Vector newCellValues = new Vector(params.size());

                // get tag values
                int limit = tagValuesIdx + params.size();
                for(; tagValuesIdx < limit && tagValuesIdx < tagValues.size(); tagValuesIdx++) {
                    Object value = tagValues.get(tagValuesIdx);

                    // handle control instruction (e.g. table)
                    if (value instanceof DocEngineInstruction) {
                        DocEngineInstruction dis = (DocEngineInstruction) value;
                        if(dis.m_type == DocEngineInstruction.HTML_TEXT) {
                           newCellValues.add(dis.m_params);
                        }
                        else {
                           // get table values
                           Vector values = DocumentEngineUtils.getTableValues(tagValues, tagValuesIdx+1);
                           if (values == null || values.size() == 0) {
                              System.err.println("Unable to find values for the table");
                              newCellValues.add("");
                           } else {
                              Vector firstRow = (Vector) values.firstElement();
                              rc.m_curTagValueIdx = tagValuesIdx + firstRow.size() + 2;
                              rc.m_tableValues = values;
                              return rc;
                           }
                        }
                    } else {
                        newCellValues.add(value);
                    }
                }

                String newCellValue = Utils.replaceParameters(cellValue, newCellValues);
                Dispatch.put(range, "Value", newCellValue);
            }
        }

        rc.m_curTagValueIdx = tagValuesIdx;
        return rc;
    }

    /**
     * Uses the argument-free PrintOut when one copy goes to the default printer. Otherwise it
     * passes positional arguments for pages 1 to 10000, the copy count, no preview, and the
     * printer name when one is given. Null options or a count of 1 or less mean one copy.
     */
    public static void print(Dispatch workbook, IDocEngineClient.PrintOptions options) {
        // prints document using printout method
        Object []params = null;
        int numCopies = ((options != null && options.m_numCopies > 1)
                         ? options.m_numCopies
                         : 1);

        if(numCopies == 1 && (options == null || options.m_printerName == null)) {
            Dispatch.call(workbook, "PrintOut");
        }
        else {
            if(options != null && options.m_printerName != null) {
               // show passed printer name
               params = new Object[5];
               params[0] = new Variant(1); // from page
               params[1] = new Variant(10000); // to page
               params[2] = new Variant(numCopies); // number of copies
               params[3] = new Variant(false); // no print preview
               params[4] = new Variant(options.m_printerName);
            }
            else {
               params = new Object[4];
               params[0] = new Variant(1); // from page
               params[1] = new Variant(10000); // to page
               params[2] = new Variant(numCopies); // number of copies
               params[3] = new Variant(false); // no print preview
            }
    
            Dispatch.invoke(workbook, "PrintOut",
                         Dispatch.Method, params, new int[1]);
        }
    }

   /**
    * Starting at the table tag's cell, follows FindNext to pick one tag cell per first-row value
    * and records its column; the first row is written into those cells. For example, tags in
    * columns 2, 4 and 7 give columns [2,4,7]. Each further row is then inserted below the previous
    * one.
    */
   private static void insertTable(Vector tableValues, Dispatch cells, Dispatch range) {
       // record corresponding column numbers
       Vector columns = new Vector();

       Vector firstRow = (Vector) tableValues.firstElement();
       int rowSz = firstRow.size();
       Dispatch curRange = range;
       Dispatch []rowCells = new Dispatch[rowSz];

       for(int i = 0; i < rowSz; i++ ) {
           rowCells[i] = curRange;

           int colNmb = Dispatch.get(curRange, "Column").getInt();
           columns.add(new Integer(colNmb));

           Object[] findParams = new Object[1];
           findParams[0] = curRange;
           curRange = Dispatch.invoke(cells, "FindNext", Dispatch.Method,
                    findParams, new int[1]).toDispatch();
           if(curRange.m_pDispatch == 0) break;
       }

       // fill first row
       for(int i = 0; i < rowSz; i++ ) {
           Object value = firstRow.get(i);
           Dispatch.put(rowCells[i], "Value", (value == null ? "" : value.toString()));
       }

       // fill remaining rows if any
       int sz = tableValues.size();
       for(int i = 1; i < sz; i++ ) {
           Vector row = (Vector) tableValues.get(i);
           // insertRow returns the new row's column-1 cell, so the next row is inserted beneath
           // it.
           range = insertRow(row, columns, range);
       }
   }

   // inserts new row below the passed range
   private static Dispatch insertRow(Vector row, Vector columns, Dispatch range) {
      // Get row that is below cell containing the range
      Dispatch r = Dispatch.invoke(range, "Offset", Dispatch.Get,
                          new Object[] { new Variant(1), new Variant(0) } , new int[1]).toDispatch();
      
      // Gets an entire row for this range
      Dispatch entireRow = Dispatch.get(r, "EntireRow").toDispatch();

      // Insert cells and column shift the cells down.
      Dispatch.invoke(entireRow, "Insert", 
                      Dispatch.Method, new Object[] { new Variant(-4121) }, new int[1] );

      // move head of line at the beginning of the next row
      int curColumn = Dispatch.get(range, "Column").getInt();
      // Moves back to column 1 of the inserted row: a range in column 4 gets offset -3.
      Dispatch newRow = Dispatch.invoke(range, "Offset", Dispatch.Get,
                        new Object[] { new Variant(1), new Variant(-curColumn + 1) }, new int[1]).toDispatch();

      // now set the corresponding cells
      int sz = row.size();
      int sz2 = columns.size();
      for(int i = 0; i < sz; i++) {
          Object value = row.get(i);

          // if there are empty tags on the right - then break
          if(i >= sz2) {
             break;
          }

          // calculate offset from the current column (as columns are in ascending order we should have only plus offset)
          Integer colNmb = (Integer) (columns.get(i));
          curColumn = Dispatch.get(newRow, "Column").getInt();
          // The offset is relative to newRow's own column, which is 1; a target column of 7 gives
          // offset 6.
          r = Dispatch.invoke(newRow, "Offset", Dispatch.Get,
                     new Object[] { new Variant(0), new Variant(colNmb.intValue() - curColumn) } ,
                     new int[1]).toDispatch();

          // set value
          Dispatch.put(r, "Value", (value == null ? "" : value.toString()));
      }

      return newRow;
   }

   /**
    * Writes the first table row into the tag cell and then into the next string cells to its right
    * that still hold tags, recording each column used. The remaining rows are then inserted one
    * below another, with values placed in those recorded columns.
    */
   private static void insertTablePoi(Vector tableValues, HSSFSheet sheet, HSSFRow curRow, HSSFCell curCell) {
       // record corresponding column numbers
       Vector columns = new Vector();

      // Captured before any cell in the row is overwritten, which bounds the search for the next
      // tag cell.
      int lastCellNum = curRow.getLastCellNum();

       Vector firstRow = (Vector) tableValues.firstElement();
       for (Iterator iter = firstRow.iterator(); iter.hasNext();) {
          short curColNmb = curCell.getCellNum();
          columns.add(new Integer(curColNmb));

          Object value = iter.next();
          curCell.setCellValue(value == null ? "" : value.toString());

          // find next cell for the next table value
          // check if there are other params in the row
          for(int j = curColNmb + 1; j <= lastCellNum; j++) {
              HSSFCell cell = curRow.getCell((short)j);
              if(cell != null && cell.getCellType() == HSSFCell.CELL_TYPE_STRING) {
                 Collection params = Utils.extractParameters(cell.getStringCellValue());
                 if(params != null && params.size() > 0) {
                    curCell = cell;
                    break;
                 }
              }
          }
       }

       int sz = tableValues.size();
       // Every inserted row gets cells 0 through numCells created, so getCell in insertRowPoi
       // finds a cell for recorded columns within that span. For example, getLastCellNum 8 gives
       // cells 0 to 7.
       int numCells = curRow.getLastCellNum() - 1;
       for(int i = 1; i < sz; i++ ) {
           Vector row = (Vector) tableValues.get(i);
           // curRow advances to the row just created, so the table rows keep their order going
           // down.
           curRow = insertRowPoi(row, columns, sheet, curRow, numCells);

       }
   }


   // inserts new row below the passed row
   private static HSSFRow insertRowPoi(Vector row, Vector columns, HSSFSheet sheet, HSSFRow curRow, int numCells) {
       // The rows below move down one, as EntireRow.Insert does on the COM path, and the new row is
       // created in the gap directly below curRow.
       if (curRow.getRowNum() < sheet.getLastRowNum()) {
           // shiftRows is called only when rows exist below; on the last row the new row is simply
           // created after it.
           sheet.shiftRows(curRow.getRowNum() + 1, sheet.getLastRowNum(), 1);
       }
       HSSFRow newRow = sheet.createRow((short)(curRow.getRowNum() + 1));

      // create necessary cells
      for(int i = 0; i <= numCells; i++) {
           newRow.createCell((short)i);
      }

      for(int i = 0; i < row.size() && i < columns.size(); i++) {
          Object value = row.get(i);
          Integer colNmb = (Integer) columns.get(i);
          HSSFCell cell = newRow.getCell(colNmb.shortValue());
          cell.setCellValue(value == null ? "" : value.toString());
      }

      return newRow;
   }

   /**
    * m_curTagValueIdx is the next unread position in tagValues. m_tableValues is non-null only
    * when a table instruction with rows was met, which tells the caller to insert the table.
    */
   private static class ProcessCellReturn {
       public int m_curTagValueIdx;
       public Vector m_tableValues;
   }
}
