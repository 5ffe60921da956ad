/*
 * Runs the text, HTML and Word XML engines through the same cycle. Each creates a template from
 * bytes under a temporary folder, initialises it against TestModel to collect attribute paths,
 * then renames Order.Status to State and checks the rewritten tags. renamedModel, renameStatus,
 * paths and text are package-level helpers that the Excel and Word engine tests use too. A tag
 * that does not parse makes initialiseTemplate throw, and the rename then gives null.
 */
package com.quarevan.shared.docengines;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quarevan.shared.TestModel;
import com.quarevan.shared.data.BinaryResource;
import com.quarevan.shared.domain.configuration.elements.DataPresentationTemplate;
import com.quarevan.shared.domain.configuration.elements.IDomainVersion;
import com.quarevan.shared.domain.configuration.misc.RenamedElements;
import com.quarevan.shared.domain.configuration.modelcontrollers.ModelControllerUtils;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Vector;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.openadaptor.dataobjects.SDOType;

class TextEnginesTest
{
  @TempDir
  Path m_dir;

  /** The model after the designer renamed Order.Status to State. */
  static IDomainVersion renamedModel() throws Exception
  {
    // Starts from the test model and replaces the whole Order entity with one that has State in
    // place of Status. The other attributes and both references are listed again, so paths such as
    // Order.Qty, Order.Customer.Name and Order.Items.Price still resolve after the rename.
    IDomainVersion dv = TestModel.create();
    dv.removeEntityDefinition("Order");
    dv.addEntityDefinition(TestModel.entity("Order", TestModel.attr("State", SDOType.STRING),
        TestModel.attr("Qty", SDOType.INT32), TestModel.attr("Total", SDOType.DOUBLE),
        TestModel.reference("Customer", "Customer", null, false), TestModel.reference("Items", "Item", null, true)));
    return dv;
  }

  /** Renames Order.Status to State in the template, as the model controllers call the engine. */
  static DataPresentationTemplate renameStatus(IDocEngineClient engine, DataPresentationTemplate template) throws Exception
  {
    RenamedElements renamed = new RenamedElements();
    // The element gives the old and new attribute names, then the entity before and after; both
    // are Order here.
    renamed.m_entityAttrs.add(new RenamedElements.RenamedElement("Status", "State", "Order", "Order"));
    IDomainVersion dv = renamedModel();
    // The change helper is built on the renamed model. elementsRenamed gives a new template, or
    // null, and the template passed in keeps its text, as the text test checks.
    return engine.elementsRenamed(template, renamed, new ModelControllerUtils.NodeChangeHelper(dv, null, false), dv);
  }

  static HashSet paths(DataPresentationTemplate template)
  {
    // A set ignores order and duplicates; the Excel template gives Order.Items twice, once for
    // each table marker.
    return new HashSet(Arrays.asList(template.getAttributePaths()));
  }

  static String text(DataPresentationTemplate template) throws Exception
  {
    // Reads the template's main resource as UTF-8, the encoding the tests write it in.
    return new String(template.getTemplate().getData(), StandardCharsets.UTF_8);
  }

  /** Engines come from their class names, as the host lists them; a plain tag, a formatted one,
   *  a conditional one and a table row give their paths, and a rename rewrites the tags. */
  @Test
  void textTemplateGivesItsPathsAndIsRenamed() throws Exception
  {
    // Four class names go in: two engines, a class that is not an engine and a name with no class.
    // Only the two engines come back, and entry 0 is used as the text engine.
    Vector engines = DocumentEngineUtils.getDocEngines(new String[] {TextEngineClient.class.getName(),
      "java.lang.String", "com.quarevan.shared.docengines.NoSuchEngine", HtmlEngineClient.class.getName()});
    assertEquals(2, engines.size());
    IDocEngineClient engine = (IDocEngineClient)engines.get(0);

    // The paths come from a plain tag, a formatted tag whose format holds a comma, a conditional
    // tag naming two paths, and two table-column tags separated by a tab.
    String letter = "Order <<Order.Status>>, total <<Order.Total@'#,##0.00'>>\n"
      + "<<IF Order.Qty > 1 THEN SHOW Order.Customer.Name>>\n<<Order.Items.Price>>\t<<Order.Items.Qty>>\n";
    DataPresentationTemplate template = engine.createDynamicTemplate("Order letter", "letter.txt",
      letter.getBytes(StandardCharsets.UTF_8), m_dir.toString());
    // Creating the template also writes its bytes into the given folder under the file name.
    assertTrue(new File(m_dir.toFile(), "letter.txt").isFile());
    assertEquals("Text document", template.getType());
    assertEquals("letter.txt", template.getTemplate().getName());

    engine.initialiseTemplate(template, TestModel.create());
    assertEquals(new HashSet(Arrays.asList("Order.Status", "Order.Total", "Order.Qty", "Order.Customer.Name",
      "Order.Items.Price", "Order.Items.Qty")), paths(template));

    DataPresentationTemplate renamed = renameStatus(engine, template);
    // Only the Status tag is renamed, and the conditional loses the spaces around >. The format
    // after @ stays as written here.
    assertEquals("Order <<Order.State>>, total <<Order.Total@'#,##0.00'>>\n"
      + "<<IF Order.Qty>1 THEN SHOW Order.Customer.Name>>\n<<Order.Items.Price>>\t<<Order.Items.Qty>>\n", text(renamed));
    assertTrue(paths(renamed).contains("Order.State"));
    assertFalse(paths(renamed).contains("Order.Status"));
    // The original template still holds the old text, so the rename works on a copy.
    assertEquals(letter, text(template));
  }

  /** An .htmlz archive gives the page and its other files; tags are written as escaped brackets;
   *  an entry that would land outside the folder stops the import. */
  @Test
  void htmlArchiveGivesPageResourcesAndPaths() throws Exception
  {
    HtmlEngineClient engine = new HtmlEngineClient();
    // Tags sit in the HTML as escaped brackets. The conditional compares Order.Status and shows a
    // formatted Order.Total, so four tags give three paths.
    String page = "<p>&lt;&lt;Order.Status&gt;&gt; &lt;&lt;IF Order.Status = 'Open' THEN SHOW Order.Total,'0.00'&gt;&gt;</p>"
      + "<table><tr><td>&lt;&lt;Order.Items.Price&gt;&gt;</td></tr></table><img src=\"logo.png\">";
    // The archive holds the page and one image. The page becomes the main template and the image
    // its first binary resource, and the image is also written to the folder.
    byte[] archive = BinaryResource.zipResources(new BinaryResource[] {
      new BinaryResource("page.html", page.getBytes(StandardCharsets.UTF_8)), new BinaryResource("logo.png", new byte[] {1, 2})});
    DataPresentationTemplate template = engine.createDynamicTemplate("Order page", "page.htmlz", archive, m_dir.toString());
    assertEquals("page.html", template.getTemplate().getName());
    assertEquals("logo.png", template.getBinaryResources()[0].getName());
    assertTrue(new File(m_dir.toFile(), "logo.png").isFile());

    engine.initialiseTemplate(template, TestModel.create());
    assertEquals(new HashSet(Arrays.asList("Order.Status", "Order.Total", "Order.Items.Price")), paths(template));

    DataPresentationTemplate renamed = renameStatus(engine, template);
    // The rename also drops the spaces around = in the conditional. The expected text therefore
    // rewrites that part first and then every other Order.Status.
    assertEquals(page.replace("Order.Status = ", "Order.State=").replace("Order.Status", "Order.State"), text(renamed));
    assertEquals(1, renamed.getBinaryResources().length);

    // An entry named ../evil.html would resolve above the temporary folder. Creation must throw,
    // and nothing may appear in the parent folder.
    byte[] escaping = BinaryResource.zipResources(new BinaryResource[] {new BinaryResource("../evil.html", new byte[] {1})});
    assertThrows(Exception.class, () -> engine.createDynamicTemplate("Bad", "bad.htmlz", escaping, m_dir.toString()));
    assertFalse(new File(m_dir.toFile().getParentFile(), "evil.html").exists());
  }

  /** Word may split a tag over several runs: the pieces are joined, and a rename writes the tag back whole. */
  @Test
  void wordXmlJoinsSplitTags() throws Exception
  {
    MSWordXMLEngineClient engine = new MSWordXMLEngineClient();
    // Word XML text is escaped, and the first tag is split over two runs, the second of them bold;
    // the joined pieces still give Order.Status.
    String xml = "<w:p><w:r><w:t>&lt;&lt;Order.</w:t></w:r><w:r><w:rPr><w:b/></w:rPr><w:t>Status&gt;&gt; of "
      + "&lt;&lt;Order.Qty&gt;&gt;</w:t></w:r></w:p>";
    DataPresentationTemplate template = engine.createDynamicTemplate("Order", "order.xml",
      xml.getBytes(StandardCharsets.UTF_8), m_dir.toString());
    engine.initialiseTemplate(template, TestModel.create());
    assertEquals(new HashSet(Arrays.asList("Order.Status", "Order.Qty")), paths(template));

    // The renamed tag is written whole into the first run. The second run and its bold properties
    // go, and the rest of its text moves into the first run.
    assertEquals("<w:p><w:r><w:t>&lt;&lt;Order.State&gt;&gt; of &lt;&lt;Order.Qty&gt;&gt;</w:t></w:r></w:p>",
      text(renameStatus(engine, template)));
  }

  /** A tag that does not parse stops initialisation with its text and the document's name, and
   *  a rename of such a template gives no new template. */
  @Test
  void unparsableTagIsReported() throws Exception
  {
    TextEngineClient engine = new TextEngineClient();
    // Order..Status has an empty step between its dots, so it does not parse; the plain tag before
    // it is valid.
    DataPresentationTemplate template = engine.createDynamicTemplate("Broken", "broken.txt",
      "<<Order.Status>> <<Order..Status>>".getBytes(StandardCharsets.UTF_8), m_dir.toString());
    Exception e = assertThrows(Exception.class, () -> engine.initialiseTemplate(template, TestModel.create()));
    // The message quotes the tag without brackets and names the template, not its file.
    assertEquals("Invalid tag expression Order..Status in document Broken", e.getMessage());
    // Initialisation stops before any paths are stored, so they stay null.
    assertNull(template.getAttributePaths());
    assertNull(renameStatus(engine, template));
  }
}
