/*
 * Checks that the entity form and grid layout encoders write XML that the JDK parser accepts, and
 * that their attribute lists come out in the expected order. One Order entity and one query are
 * changed step by step and shared by every check, so the order of steps matters. The Status label
 * is changed before any encoding. The data template is set only after the plain grid has been
 * encoded, and Note is added only after the form has been installed.
 */
package com.quarevan.shared.xml;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.quarevan.shared.TestModel;
import com.quarevan.shared.data.DataTemplate;
import com.quarevan.shared.domain.configuration.ConfigurationModelUtils;
import com.quarevan.shared.domain.configuration.ElementKey;
import com.quarevan.shared.domain.configuration.elements.AccessLevel;
import com.quarevan.shared.domain.configuration.elements.EntityAttribute;
import com.quarevan.shared.domain.configuration.elements.EntityForm;
import com.quarevan.shared.domain.configuration.elements.IDomainVersion;
import com.quarevan.shared.domain.configuration.elements.IEntityDefinition;
import com.quarevan.shared.domain.configuration.elements.Query;
import com.quarevan.shared.domain.configuration.elements.QueryPresentationInfo;
import com.quarevan.shared.domain.configuration.elements.attrpres.GeneralPresentationInfoHandler;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.openadaptor.dataobjects.SDOType;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

class EncodersTest
{
  /** Parses the client XML with the JDK's parser and lists one attribute of each element of a tag. */
  private static List<String> values(StringBuffer xml, String tag, String attr) throws Exception
  {
    // Parsing throws on an unescaped <, & or quote, so each call also checks that the output is
    // well formed. A missing attribute reads as an empty string.
    NodeList nodes = DocumentBuilderFactory.newInstance().newDocumentBuilder()
        .parse(new InputSource(new StringReader(xml.toString()))).getElementsByTagName(tag);
    List<String> values = new ArrayList<String>();
    for (int i = 0; i < nodes.getLength(); i++)
      values.add(((Element)nodes.item(i)).getAttribute(attr));
    return values;
  }

  @Test
  void formGridAndTemplateLayoutOfAnEntityAreWellFormedAndNameItsAttributes() throws Exception
  {
    IDomainVersion dv = TestModel.create();
    IEntityDefinition order = dv.getEntityDefinition("Order");
    EntityAttribute status = (EntityAttribute)ConfigurationModelUtils.findElementByName(order.getAttributes(), "Status");
    GeneralPresentationInfoHandler presentation = (GeneralPresentationInfoHandler)status.getPresentationHandler();
    // The label holds <, &, > and both kinds of quote, and it must come back from the form
    // unchanged.
    presentation.m_label = "State <&> \"now\"";
    status.setPresentationInfo(presentation.buildPresentationString());
    Vector forms = new Vector();
    forms.add(EntityForm.createDefaultForm(order.getAttributes()));
    // Installs the default form built from the entity's current attributes; the check at 86 reuses
    // this form.
    order.setForms(forms, null);
    AccessLevel acl = (AccessLevel)dv.getAccessLevels().get("Administrator");
    ILocaleProvider locale = new DefaultLocaleProvider();

    StringBuffer form = new StringBuffer();
    new EntityFormEncoder((EntityForm)forms.get(0), "edit", order, acl, dv, locale, null).encode(form);
    List<String> names = values(form, "attribute_data", "attribute_name");
    assertEquals(List.of("OrderDate", "Status", "Total", "Qty", "Items", "Customer"), names);
    // The label is looked up by Status's position in the parsed names, so the check works wherever
    // Status sits.
    assertEquals("State <&> \"now\"", values(form, "attribute_data", "label").get(names.indexOf("Status")));

    Query query = Query.createFromRuleLanguageString("FIND ALL Order");
    StringBuffer grid = new StringBuffer();
    new BaseGridLayoutEncoder(query, BaseGridLayoutEncoder.SELECTION_SINGLE, false, false, null, dv, acl, locale).encode(grid);
    // The grid lists OrderDate through Qty and leaves out Items and Customer, which the form does
    // list.
    assertEquals(List.of("OrderDate", "Status", "Total", "Qty"), values(grid, "attribute_column_description", "dataIndex"));
    StringBuffer doc = new StringBuffer();
    // This constructor takes a document name; the & and quotes must survive as the doc_name
    // attribute.
    new BaseGridLayoutEncoder(query, "Terms & \"Co\"", dv, acl, locale).encode(doc);
    assertEquals(List.of("Terms & \"Co\""), values(doc, "grid_layout", "doc_name"));
    // a carriage return is dropped and the text around it stays
    assertEquals("a\nbc\n", ParserUtils.toXMLString("a\r\nb\rc\n"));

    QueryPresentationInfo info = new QueryPresentationInfo();
    info.setDataTemplate(new DataTemplate("<b>{Status}</b> & {Total}", false));
    // Changes the shared query, so the encoder call at 80 differs from the one at 68 only through
    // this template.
    query.setDefaultPresentation(info);
    StringBuffer custom = new StringBuffer();
    new BaseGridLayoutEncoder(query, BaseGridLayoutEncoder.SELECTION_SINGLE, false, false, null, dv, acl, locale).encode(custom);
    // The columns follow the template's fields in their order of appearance, while its <b> and &
    // markup must still leave the XML well formed.
    assertEquals(List.of("Status", "Total"), values(custom, "column", "name"));

    // an attribute added later takes a row above the references
    order.putElement(new ElementKey(new Object[] {"Attributes", "Note"}), TestModel.attr("Note", SDOType.STRING), true);
    StringBuffer added = new StringBuffer();
    // The form installed at 56 predates Note, yet Note must appear after Qty and before Items and
    // Customer.
    new EntityFormEncoder((EntityForm)order.getForms().iterator().next(), "edit", order, acl, dv, locale, null).encode(added);
    assertEquals(List.of("OrderDate", "Status", "Total", "Qty", "Note", "Items", "Customer"),
        values(added, "attribute_data", "attribute_name"));
  }
}
