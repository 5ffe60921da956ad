/*
 * Checks that EntityChangeAnalyser, given a PostgreSQL client, compares an edited copy of the
 * Order definition with the original and reports added, dropped and altered columns and the data
 * each change may lose, without asking for the table to be rebuilt. The edited copy is built by
 * walking the copied attributes, changing some of them, and appending one new attribute.
 */
package com.quarevan.shared.domain.configuration.misc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.quarevan.shared.TestModel;
import com.quarevan.shared.dbplugins.PostgreSQLClientInterface;
import com.quarevan.shared.domain.configuration.elements.EntityAttribute;
import com.quarevan.shared.domain.configuration.elements.IEntityDefinition;

import java.util.HashSet;
import java.util.Set;
import java.util.Vector;

import org.junit.jupiter.api.Test;
import org.openadaptor.dataobjects.SDOType;

class EntityChangeAnalyserTest
{
  /** Order: Status shortened, Total made an integer, Qty renamed, Note added; on PostgreSQL. */
  @Test
  void reportsAddedDroppedAndAlteredColumnsAndDataLoss() throws Exception
  {
    IEntityDefinition oldDef = TestModel.create().getEntityDefinition("Order");
    IEntityDefinition newDef = (IEntityDefinition)oldDef.deepCopy();
    Vector attrs = new Vector();
    for (Object o : newDef.getAttributes())
    {
      EntityAttribute attr = (EntityAttribute)o;
      if (attr.getName().equals("Total"))
      {
        // Total becomes a fresh INT32 attribute that keeps the old id. The asserts expect this
        // type change to show up as Total both dropped and added, with a data loss line, rather
        // than as an altered column.
        EntityAttribute total = TestModel.attr("Total", SDOType.INT32);
        total.setId(attr.getId());
        attr = total;
      }
      else if (attr.getName().equals("Status"))
        attr.setLength(20);
      else if (attr.getName().equals("Qty"))
        attr.setName("Quantity");
      attrs.add(attr);
    }
    // Note has no counterpart in the old definition, so it is expected only among the added
    // columns.
    attrs.add(TestModel.attr("Note", SDOType.STRING));
    newDef.setAttributes(attrs, null);

    // analyse takes the new definition first and the old one second.
    EntityChangeAnalyser.AnalysisReport report = new EntityChangeAnalyser(new PostgreSQLClientInterface()).analyse(newDef, oldDef);

    assertFalse(report.m_recreateTable);
    assertEquals(Set.of("Total", "Note"), new HashSet(report.m_addedColumns));
    assertEquals(Set.of("Total"), new HashSet(report.m_droppedColumns));
    Set altered = new HashSet();
    for (Object o : report.m_alteredColumns)
    {
      EntityChangeAnalyser.AlteredColumn col = (EntityChangeAnalyser.AlteredColumn)o;
      // Encodes each altered column as old name, ">", new name, plus " rename" when only the name
      // changed. Status with a shorter length gives "Status>Status", and Qty renamed gives
      // "Qty>Quantity rename".
      altered.add(col.m_oldName + ">" + col.m_newName + (col.m_renameOnly ? " rename" : ""));
    }
    assertEquals(Set.of("Status>Status", "Qty>Quantity rename"), altered);
    assertEquals(Set.of("Some existing operation data for attribute Status may be truncated.",
        "Data for attribute Total will be lost"), new HashSet(report.m_dataLossReport));
  }
}
