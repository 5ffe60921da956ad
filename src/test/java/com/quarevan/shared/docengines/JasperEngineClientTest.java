/*
 * Drives JasperEngineClient over report designs that RDDocumentPersister saves from the shared
 * test model. The first test zips a design with an image, turns the archive into a template and
 * initialises it against the model. It then renames Order.Total in the model and checks that the
 * engine rewrites the stored design. The second test checks that a design with a cell past its
 * band, and a jrxml file holding only an empty root, are refused with messages.
 */
package com.quarevan.shared.docengines;

import static com.quarevan.shared.reportdesigner.RDDocumentTest.ORDERS;
import static com.quarevan.shared.reportdesigner.RDDocumentTest.add;
import static org.junit.jupiter.api.Assertions.*;

import com.quarevan.shared.TestModel;
import com.quarevan.shared.data.BinaryResource;
import com.quarevan.shared.domain.configuration.elements.DataPresentationTemplate;
import com.quarevan.shared.domain.configuration.elements.EntityAttribute;
import com.quarevan.shared.domain.configuration.elements.IDomainVersion;
import com.quarevan.shared.domain.configuration.misc.RenamedElements;
import com.quarevan.shared.domain.configuration.modelcontrollers.ModelControllerUtils;
import com.quarevan.shared.reportdesigner.HyperlinkInfo;
import com.quarevan.shared.reportdesigner.RDDocument;
import com.quarevan.shared.reportdesigner.RDDocumentPersister;
import com.quarevan.shared.reportdesigner.RDTagCell;
import com.quarevan.shared.utils.FileUtils;

import java.awt.Font;
import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class JasperEngineClientTest {
  @Test
  void reportArchiveInitialisedAndRenamed(@TempDir File dir) throws Exception {
    IDomainVersion dv = TestModel.create();
    RDDocument doc = new RDDocument(dv, ORDERS, true);
    add(doc, new RDTagCell(RDDocument.BAND_DETAILS), 0, 0, 100, 20, "Order.Total", Font.PLAIN);
    // The second cell links to editing Order.Customer, and that link path is what the template
    // later lists.
    add(doc, new RDTagCell(RDDocument.BAND_DETAILS), 0, 30, 100, 20, "Order.Customer.Name", Font.PLAIN)
        .setHyperlink(new HyperlinkInfo(HyperlinkInfo.EDIT_ENTITY, null, "Order.Customer", 0));
    File rdd = new File(dir, "orders.rdd");
    RDDocumentPersister.saveToFile(doc, rdd);
    // The archive holds the design and one image, so the template must split them into template
    // and resource.
    byte[] archive = BinaryResource.zipResources(new BinaryResource[] {
        new BinaryResource("orders.rdd", FileUtils.readFile(rdd.getPath())), new BinaryResource("logo.png", new byte[] {1, 2, 3})});

    JasperEngineClient engine = new JasperEngineClient();
    DataPresentationTemplate template = engine.createDynamicTemplate("Orders", "orders.zip", archive, dir.getPath());
    assertEquals("Report", template.getType());
    assertEquals("orders.rdd", template.getTemplate().getName());
    assertEquals("logo.png", template.getBinaryResources()[0].getName());
    engine.initialiseTemplate(template, dv);
    // After initialisation only Order.Customer is listed as an attribute path.
    assertArrayEquals(new String[] {"Order.Customer"}, template.getAttributePaths());
    String xml = template.toXML(0, null);
    assertTrue(xml.contains("expr=\"Order.Total\"") && xml.contains("expr=\"Order.Customer.Name\""), xml);

    // The model attribute is renamed first, so the reloaded design resolves Order.Amount against
    // it.
    for (Object attr : dv.getEntityDefinition("Order").getAttributes())
      if (((EntityAttribute) attr).getName().equals("Total"))
        ((EntityAttribute) attr).setName("Amount");
    RenamedElements renamed = new RenamedElements();
    renamed.m_entityAttrs.add(new RenamedElements.RenamedElement("Total", "Amount", "Order", "Order"));
    DataPresentationTemplate after = engine.elementsRenamed(template, renamed,
        new ModelControllerUtils.NodeChangeHelper(dv, "Order", false), dv);
    // The rewritten design is written back over the file and reloaded against the changed model.
    FileUtils.writeFile(after.getTemplate().getData(), rdd.getPath());
    assertEquals("Order.Amount", RDDocumentPersister.createFromFile(rdd, null, dv).getRootAt(0).toString());
    assertTrue(after.toXML(0, null).contains("expr=\"Order.Amount\""));
  }

  @Test
  void invalidDesignIsReportedWithJaspersMessage(@TempDir File dir) throws Exception {
    IDomainVersion dv = TestModel.create();
    RDDocument doc = new RDDocument(dv, ORDERS, true);
    // the details band is 100 high
    add(doc, new RDTagCell(RDDocument.BAND_DETAILS), 0, 90, 100, 20, "Order.Total", Font.PLAIN);
    File rdd = new File(dir, "orders.rdd");
    RDDocumentPersister.saveToFile(doc, rdd);

    JasperEngineClient engine = new JasperEngineClient();
    DataPresentationTemplate template = engine.createDynamicTemplate("Orders", "orders.rdd",
        FileUtils.readFile(rdd.getPath()), dir.getPath());
    Exception e = assertThrows(Exception.class, () -> engine.initialiseTemplate(template, dv));
    assertTrue(e.getMessage().startsWith("Report design not valid")
        && e.getMessage().contains("Element bottom reaches outside band area"), e.getMessage());

    // A jrxml holding only an empty root is refused at initialisation.
    DataPresentationTemplate jrxml = engine.createDynamicTemplate("Plain", "plain.jrxml", "<jasperReport/>".getBytes(), dir.getPath());
    e = assertThrows(Exception.class, () -> engine.initialiseTemplate(jrxml, dv));
    assertTrue(e.getMessage().contains("does not hold a report document"), e.getMessage());
  }
}
