/*
 * Builds report designer documents in code as the designer does, then checks saving, loading,
 * conversion to a JasperReports design and compilation. add inserts a cell with a graph attribute
 * map into a named band; a group's bands are named after the group. The main test puts one cell of
 * most kinds in the bands, round-trips through a file, converts, and finds elements by position.
 * Converted field and print expressions have the form $X{name}, and the name keys the converter's
 * expression map; the helpers strip the three-character prefix and the closing brace. The other
 * tests cover a title after a property change, hyperlinks as strings, and font flags kept through
 * copy and paste.
 */
package com.quarevan.shared.reportdesigner;

import static org.junit.jupiter.api.Assertions.*;

import com.jgraph.graph.GraphConstants;
import com.quarevan.shared.TestModel;
import com.quarevan.shared.domain.configuration.elements.DataPresentationTemplate;
import com.quarevan.shared.domain.configuration.elements.IDomainVersion;
import com.quarevan.shared.domain.configuration.elements.Query;
import com.quarevan.shared.domain.configuration.elements.Rule;
import com.quarevan.shared.domain.operation.RuleUtils;

import java.awt.Color;
import java.awt.Font;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.imageio.ImageIO;

import net.sf.jasperreports.engine.JRBand;
import net.sf.jasperreports.engine.JRElement;
import net.sf.jasperreports.engine.JRTextField;
import net.sf.jasperreports.engine.JRVariable;
import net.sf.jasperreports.engine.JasperCompileManager;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.design.JRDesignImage;
import net.sf.jasperreports.engine.design.JRDesignStaticText;
import net.sf.jasperreports.engine.design.JRDesignTextField;
import net.sf.jasperreports.engine.design.JasperDesign;
import net.sf.jasperreports.engine.type.CalculationEnum;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class RDDocumentTest {
  /** The designer's callback for a report on Order. */
  public static final IReportCallback ORDERS = new IReportCallback() {
    // The report's entity and its iterated entity are both Order.
    public String getEntityOrGroupName() { return "Order"; }
    public String getIteratedEntityOrGroup() { return "Order"; }
  };

  /** Adds a cell as the designer does: bounds, text and an Arial font (a line runs across its bounds). */
  public static <T extends RDCell> T add(RDDocument doc, T cell, int x, int y, int w, int h, String text, int style) {
    // Bounds, text and font all go into one attribute map, which insert applies to the cell.
    Map map = GraphConstants.createMap();
    GraphConstants.setBounds(map, new Rectangle(x, y, w, h));
    if (text != null)
      GraphConstants.setValue(map, text);
    GraphConstants.setFontName(map, "Arial");
    GraphConstants.setFontSize(map, 10);
    GraphConstants.setFontStyle(map, style);
    // A line cell also needs two end points, from the top-left to the bottom-right of its bounds,
    // so a height of 0 gives a horizontal line.
    if (cell instanceof RDLineCell)
      GraphConstants.setPoints(map, new ArrayList(Arrays.asList(new Point(x, y), new Point(x + w, y + h))));
    Hashtable viewMap = new Hashtable();
    // The view map is keyed by the cell, so each cell's attributes reach it on insert.
    viewMap.put(cell, map);
    doc.insert(new Object[] {cell}, viewMap, null, null, null);
    // The cell is returned as the type passed in, so callers can chain its setters.
    return cell;
  }

  @Test
  void documentSavedLoadedConvertedAndCompiled(@TempDir File dir) throws Exception {
    IDomainVersion dv = TestModel.create();
    RDDocument doc = new RDDocument(dv, ORDERS, true);
    // as in a standard template: a landscape page whose title band holds the column headers
    doc.getTitleBand().setHeight(110);
    doc.setPageWidth(842);
    doc.setPageHeight(595);
    doc.setColumnWidth(802);
    // The title cell exists before the standard presentation is applied; the converted title at
    // 10,5 later reads "Orders", not "Title".
    add(doc, new RDTextCell(RDDocument.BAND_TITLE), 10, 5, 200, 20, "Title", Font.PLAIN);
    doc.initialiseStandardPresentation(ORDERS, "Orders", new Vector(List.of("Status", "Total")));

    // Bold and italic together must become a bold-oblique PDF font after conversion.
    add(doc, new RDTagCell(RDDocument.BAND_DETAILS), 10, 30, 100, 20, "Order.Qty", Font.BOLD | Font.ITALIC);
    add(doc, new RDLineCell(RDDocument.BAND_DETAILS), 0, 60, 200, 0, null, Font.PLAIN);
    File png = new File(dir, "logo.png");
    ImageIO.write(new BufferedImage(30, 10, BufferedImage.TYPE_INT_RGB), "png", png);
    // The image's width after conversion is the image's own 30 pixels, not the 100 given to the
    // cell.
    add(doc, new RDImageCell(RDDocument.BAND_PAGE_HEADER), 5, 5, 100, 100, null, Font.PLAIN).loadImage(png.getPath(), true);
    // Text holding a backslash and an embedded <<…>> tag must survive save, load and compile.
    add(doc, new RDTextCell(RDDocument.BAND_PAGE_HEADER), 120, 5, 200, 20, "Filed in C:\\ as <<Order.Status>>", Font.PLAIN);
    add(doc, new RDRectangleCell(RDDocument.BAND_SUMMARY), 0, 0, 50, 20, null, Font.PLAIN);
    add(doc, new RDEllipseCell(RDDocument.BAND_SUMMARY), 60, 0, 50, 20, null, Font.PLAIN);
    RDBarcodeCell barcode = add(doc, new RDBarcodeCell(RDDocument.BAND_SUMMARY), 120, 0, 100, 30, null, Font.PLAIN);
    barcode.setBarcodeType(RDBarcodeCell.CODE128_TYPE);
    barcode.setCodeExpression("<<Order.Status>>");

    RDGroup group = new RDGroup("ByStatus");
    // The group breaks on each change of Order.Status.
    group.setPrintCondition(RDGroup.getGroupExpression("Order.Status"));
    doc.addGroup(group);
    // A group's bands are named by the group name followed by "header" or "footer".
    add(doc, new RDTagCell("ByStatus header"), 0, 0, 100, 20, "Order.Status", Font.PLAIN);
    // Group evaluation time makes the SUM a total per status group, checked below as a variable
    // reset by ByStatus.
    add(doc, new RDTagCell("ByStatus footer"), 0, 0, 100, 20, "SUM Order.Total", Font.PLAIN)
        .setEvaluationTime(new EvaluationTime(EvaluationTime.EVALUATION_GROUP, "ByStatus", false));

    // attachConditions wraps the tag in a condition cell whose first element holds a PRINT TAG
    // WITH rule.
    RDConditionCell condition = doc.attachConditions(
        add(doc, new RDTagCell(RDDocument.BAND_DETAILS), 120, 30, 80, 20, "Order.Total", Font.PLAIN));
    RDConditionCell.ConditionalElement printed = condition.getConditionalElements()[0];
    assertTrue(printed.m_printRule.getRuleString().startsWith("PRINT TAG WITH "));
    // Prefixing the print rule with a condition becomes a print-when predicate, written as
    // "Order.Total>100" after conversion.
    printed.m_printRule = new Rule("if Order.Total > 100 then " + printed.m_printRule.getRuleString());

    add(doc, new RDSubreportCell(RDDocument.BAND_DETAILS, new DataPresentationTemplate.SubreportInfo()),
        0, 70, 200, 30, null, Font.PLAIN);
    RDTableCell table = add(doc, new RDTableCell(RDDocument.BAND_SUMMARY), 0, 40, 300, 40, null, Font.PLAIN);
    RDTableCell.TableInfo info = new RDTableCell.TableInfo();
    info.m_query = new Query("Item");
    info.m_headerProps = new RDTableCell.TableCellProperties();
    info.m_headerProps.m_height = 15;
    info.m_detailProps = new RDTableCell.TableCellProperties();
    info.m_detailProps.m_height = 15;
    info.m_borderColor = Color.black;
    RDTableCell.TableInfo.TableColumnInfo column = new RDTableCell.TableInfo.TableColumnInfo();
    column.m_columnName = "Price";
    column.m_tagExpression = "Item.Price";
    column.m_width = -1;
    info.m_columns.add(column);
    Hashtable props = new Hashtable();
    props.put(RDTableCell.TABLE_INFO_PROP, info);
    // The table's settings are passed as a property, as the designer's property dialog would set
    // them.
    doc.setProperties(new Object[] {table}, props, true);

    File rdd = new File(dir, "orders.rdd");
    RDDocumentPersister.saveToFile(doc, rdd);
    RDDocument loaded = RDDocumentPersister.createFromFile(rdd, ORDERS, dv);
    // The count includes the cells the standard presentation added; the same count after loading
    // shows no cell was lost.
    assertEquals(21, doc.getRootCount());
    assertEquals(21, loaded.getRootCount());

    // The document converted is the one read back from the file, so the checks cover the saved
    // form.
    JasperConverter.RDJasperDesign rd = new JasperConverter(null).toJasperDesign(loaded, new DataPresentationTemplate());
    JasperDesign design = rd.m_design;
    assertEquals("Orders", ((JRDesignStaticText) at(design.getTitle(), 10, 5)).getText());
    JRDesignTextField qty = (JRDesignTextField) at(design.getDetailSection().getBands()[0], 10, 30);
    assertEquals("Order.Qty", expression(rd, qty));
    assertEquals("Arial", qty.getFontName());
    assertTrue(qty.isBold() && qty.isItalic());
    assertEquals("Helvetica-BoldOblique", qty.getPdfFontName());
    JRElement conditional = at(design.getDetailSection().getBands()[0], 120, 30);
    assertEquals("Order.Total", expression(rd, (JRTextField) conditional));
    String when = conditional.getPrintWhenExpression().getText();
    DataPresentationTemplate.ReportExpression predicate = (DataPresentationTemplate.ReportExpression)
        rd.m_expressions.get(when.substring(3, when.length() - 1));
    assertTrue(predicate.m_isPredicate);
    assertEquals("Order.Total>100", predicate.m_exprText);
    JRDesignImage image = (JRDesignImage) at(design.getPageHeader(), 5, 5);
    // The image expression is the file name alone, as a quoted string literal.
    assertEquals("\"logo.png\"", image.getExpression().getText());
    assertEquals(30, image.getWidth());
    JRTextField sum = (JRTextField) design.getGroups()[0].getGroupFooterSection().getBands()[0].getElements()[0];
    // The sum field's expression names a report variable, looked up by the same stripping.
    JRVariable total = design.getVariablesMap().get(sum.getExpression().getText().substring(3, sum.getExpression().getText().length() - 1));
    assertEquals(CalculationEnum.SUM, total.getCalculationValue());
    assertEquals("ByStatus", total.getResetGroup().getName());

    // the group's variables reset on a group that the tables' data set does not have
    JasperReport report = JasperCompileManager.compileReport(design);
    // Compilation succeeds, and the first dataset is the table's.
    assertEquals("TABLESET", report.getDatasets()[0].getName());
  }

  @Test
  void standardTitleSurvivesALaterPropertyChange() {
    // Pass 0 uses the standard presentation and pass 1 the standard report; both must keep the
    // title.
    for (int i = 0; i < 2; i++) {
      // No domain version is needed for title and font changes.
      RDDocument doc = new RDDocument(null, ORDERS, true);
      RDTextCell title = add(doc, new RDTextCell(RDDocument.BAND_TITLE), 10, 5, 200, 20, "Title", Font.PLAIN);
      if (i == 0)
        doc.initialiseStandardPresentation(ORDERS, "Orders", new Vector());
      else
        doc.initialiseStandardReport("Orders", "Order", new Vector());
      Hashtable props = new Hashtable();
      props.put("fontSize", 14f);
      doc.setProperties(new Object[] {title}, props, true);
      // The title still reads "Orders" after a later font change, and the new size is applied.
      assertEquals("Orders", title.toString());
      assertEquals(14f, GraphConstants.getFontSize(title.getAttributes()));
    }
  }

  @Test
  void hyperlinkKeepsItsFieldsInStringAndExpression() throws Exception {
    HyperlinkInfo process = new HyperlinkInfo(HyperlinkInfo.START_PROCESS, "Approve", null, HyperlinkInfo.TARGET_POPUP_WINDOW);
    process.setProcessInputPaths(new Vector());
    process.setName("Approve it");
    HyperlinkInfo read = HyperlinkInfo.fromString(process.toString());
    assertEquals("Approve", read.getStaticParameter());
    // The process link had no dynamic parameter, yet reads back as an empty string; the URL link
    // below reads back as null.
    assertEquals("", read.getDynamicParameter());
    assertEquals(HyperlinkInfo.TARGET_POPUP_WINDOW, read.getTarget());
    assertEquals("Approve it", read.getName());
    // Both the URL and the name contain '#', and both come back whole.
    HyperlinkInfo url = new HyperlinkInfo(HyperlinkInfo.URL, "http://help/orders#totals", null, HyperlinkInfo.TARGET_NEW_TAB);
    url.setName("Order #");
    read = HyperlinkInfo.fromString(url.toString());
    assertEquals("http://help/orders#totals", read.getStaticParameter());
    assertNull(read.getDynamicParameter());
    assertEquals(HyperlinkInfo.TARGET_NEW_TAB, read.getTarget());
    assertEquals("Order #", read.getName());

    RDDocument doc = new RDDocument(TestModel.create(), ORDERS, true);
    RDTagCell tag = add(doc, new RDTagCell(RDDocument.BAND_DETAILS), 0, 0, 100, 20, "Order.Status", Font.PLAIN);
    tag.setHyperlink(new HyperlinkInfo(HyperlinkInfo.RUN_QUERY, "Bob's orders", null, HyperlinkInfo.TARGET_DEFAULT));
    JasperConverter.RDJasperDesign rd = new JasperConverter(null).toJasperDesign(doc, new DataPresentationTemplate());
    String link = ((JRDesignTextField) at(rd.m_design.getDetailSection().getBands()[0], 0, 0)).getHyperlinkReferenceExpression().getText();
    // The static parameter sits in back quotes, so its apostrophe stays inside; the missing
    // dynamic parameter appears as the text null.
    assertEquals("URL_RUN_QUERY(`Bob's orders`,'null','0')",
        ((DataPresentationTemplate.ReportExpression) rd.m_expressions.get(link.substring(3, link.length() - 1))).m_exprText);
  }

  @Test
  void conditionCellKeepsUnderlineAndStrikethrough() throws Exception {
    // A condition cell needs no domain version here.
    RDDocument doc = new RDDocument(null, ORDERS, true);
    RDTagCell tag = add(doc, new RDTagCell(RDDocument.BAND_DETAILS), 0, 0, 100, 20, "Order.Status", Font.PLAIN);
    tag.setUnderline(true);
    tag.setStrikethrough(true);
    RDConditionCell condition = doc.attachConditions(tag);
    // Copy then paste notifications, as the editor sends them, bracket the copy.
    condition.notifyCopyStarted();
    condition.notifyPasteFinished();
    // Rebuilding the tag from its print rule's parameters, as a paste does, shows the underline
    // and strikethrough flags travel inside the rule.
    RDTagCell pasted = (RDTagCell) RDConditionCell.buildElementCell("TAG",
        RuleUtils.getPrintActionValues(condition.getConditionalElements()[0].m_printRule).m_params, true);
    assertTrue(pasted.isUnderline() && pasted.isStrikethrough());
  }

  static JRElement at(JRBand band, int x, int y) {
    // Matches on exact coordinates and returns the first element found there.
    for (JRElement e : band.getElements())
      if (e.getX() == x && e.getY() == y)
        return e;
    // fail always throws; its generic return only lets this line compile.
    return fail("no element at " + x + "," + y);
  }

  /** The tag text behind a field expression $F{name}. */
  static String expression(JasperConverter.RDJasperDesign rd, JRTextField field) {
    String text = field.getExpression().getText();
    // Strips $F{ and } to get the key of the converter's expression.
    return ((DataPresentationTemplate.ReportExpression) rd.m_expressions.get(text.substring(3, text.length() - 1))).m_exprText;
  }
}
