/*
 * Sets labels on two Order attributes, one holding a TRANSLATE part in tagged text, gives Order a
 * default form, and asks DomainVersionHelper for the strings the model needs translated. The
 * checks cover set labels, the text taken from inside TRANSLATE, default labels and the form's
 * operation names. They also check that no raw tag text remains and that the list is sorted
 * without repeats.
 */
package com.quarevan.shared.domain.configuration.elements;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quarevan.shared.TestModel;
import com.quarevan.shared.domain.configuration.elements.attrpres.GeneralPresentationInfoHandler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Vector;

import org.junit.jupiter.api.Test;

class LocaleStringsTest
{
  /** Labels, form operations and the TRANSLATE parts of tagged text, each once, sorted. */
  @Test
  void listsTheModelsStringsToTranslate() throws Exception
  {
    IDomainVersion dv = TestModel.create();
    IEntityDefinition order = dv.getEntityDefinition("Order");
    for (Object o : order.getAttributes())
    {
      EntityAttribute attr = (EntityAttribute)o;
      // The handler is edited and then written back through setPresentationInfo with the rebuilt
      // string; every attribute goes through this, unchanged ones too.
      GeneralPresentationInfoHandler presentation = (GeneralPresentationInfoHandler)attr.getPresentationHandler();
      if (attr.getName().equals("Status"))
        presentation.m_label = "State of <<TRANSLATE('the order')>>";
      else if (attr.getName().equals("Total"))
        presentation.m_label = "Order total";
      attr.setPresentationInfo(presentation.buildPresentationString());
    }
    Vector forms = new Vector();
    // The default form adds operation labels to the strings, such as Save.
    forms.add(EntityForm.createDefaultForm(order.getAttributes()));
    order.setForms(forms, null);

    Vector strings = new DomainVersionHelper(dv).getLocaleStrings();

    // Only 'the order' is expected from the Status label, taken from inside TRANSLATE. Order Date
    // and Qty come from attributes whose labels were left unset.
    assertTrue(strings.containsAll(List.of("Order total", "the order", "Order Date", "Qty", "Save")));
    assertFalse(strings.stream().anyMatch(s -> ((String)s).contains("<<")));
    List sorted = new ArrayList(new HashSet(strings));
    Collections.sort(sorted);
    // Matching a sorted copy of the distinct values proves both that the list is sorted and that
    // no string repeats.
    assertEquals(sorted, strings);
  }
}
