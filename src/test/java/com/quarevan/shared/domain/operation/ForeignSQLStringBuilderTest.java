/*
 * Runs queries built by ForeignSQLStringBuilder against real tables for entities mapped onto
 * external tables. Those tables have their own names, key columns and foreign keys. external
 * attaches a ForeignPersistenceInfo to a definition, and model builds a two-entity domain with a
 * foreign key from Sale to Client. The database test creates and fills the tables on each server
 * in SQLQueryStringBuilderTest.SERVERS, checks the rows a select, a SUM and a delete reach, and
 * drops the tables afterwards. The refusal test needs no connection because the exception comes
 * from buildQueryString itself.
 */
package com.quarevan.shared.domain.operation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.quarevan.shared.TestModel;
import com.quarevan.shared.data.AttributeDisplayOptions;
import com.quarevan.shared.dbplugins.IDatabaseClientInterface;
import com.quarevan.shared.dbplugins.PostgreSQLClientInterface;
import com.quarevan.shared.domain.configuration.elements.DomainFactory;
import com.quarevan.shared.domain.configuration.elements.EntityAttribute;
import com.quarevan.shared.domain.configuration.elements.IDomainVersion;
import com.quarevan.shared.domain.configuration.elements.IEntityDefinition;
import com.quarevan.shared.domain.configuration.elements.Query;
import com.quarevan.shared.domain.configuration.elements.persistence.ForeignKey;
import com.quarevan.shared.domain.configuration.elements.persistence.ForeignPersistenceInfo;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import org.junit.jupiter.api.Test;
import org.openadaptor.dataobjects.SDOType;

class ForeignSQLStringBuilderTest
{
  /** Maps the entity to an external table: its name, its key attribute, then attribute/column pairs. */
  static IEntityDefinition external(IEntityDefinition def, String table, String pkAttr, String... columns)
  {
    // m_columnDefs is keyed by attribute name and holds that attribute's column definition.
    ForeignPersistenceInfo info = new ForeignPersistenceInfo();
    info.m_tableName = table;
    info.m_pkAttrNames = new Vector<String>(List.of(pkAttr));
    info.m_columnDefs = new Hashtable();
    // columns is read in pairs, so an odd count fails with ArrayIndexOutOfBoundsException on
    // columns[i + 1].
    for (int i = 0; i < columns.length; i += 2)
      info.m_columnDefs.put(columns[i], new ForeignPersistenceInfo.ColumnDefinition(columns[i + 1], 0, false, false));
    def.getPersistenceInfo().m_foreignInfo = info;
    return def;
  }

  /**
   * Sale (key SaleNo) in the table sales, with a reference Client through the foreign key CLIENT_NO
   * to the table clients, and a list Lines.
   */
  static IDomainVersion model(String sales, String clients) throws Exception
  {
    // The domain must exist before createNewVersion can add version 1 to it.
    DomainFactory.createDomain("Legacy");
    IDomainVersion dv = DomainFactory.createNewVersion("Legacy", 1, null);
    // Lines is a persistable list reference to Client that no foreign key covers; the refusal test
    // relies on that.
    EntityAttribute lines = TestModel.reference("Lines", "Client", null, true);
    lines.setPersistable(true);
    dv.addEntityDefinition(external(TestModel.entity("Client", TestModel.attr("CustNo", SDOType.INT32), TestModel.attr("Name", SDOType.STRING)),
        clients, "CustNo", "CustNo", "CUST_NO", "Name", "CUST_NAME"));
    IEntityDefinition sale = external(TestModel.entity("Sale", TestModel.attr("SaleNo", SDOType.INT32), TestModel.attr("Status", SDOType.STRING),
        TestModel.attr("Total", SDOType.DOUBLE), TestModel.reference("Client", "Client", null, false),
        lines),
        sales, "SaleNo", "SaleNo", "SALE_NO", "Status", "SALE_STATUS", "Total", "SALE_TOTAL");
    // The foreign key joins sales.CLIENT_NO to clients.CUST_NO and is tied to the Client reference
    // through m_refAttrName, which is how Sale.Client.Name reaches the clients table.
    ForeignKey fk = new ForeignKey();
    fk.m_refTableName = clients;
    fk.m_foreignColNames = new Vector<String>(List.of("CLIENT_NO"));
    fk.m_pkColNames = new Vector<String>(List.of("CUST_NO"));
    fk.m_refAttrName = "Client";
    sale.getPersistenceInfo().m_foreignInfo.m_foreignKeys = new Vector<ForeignKey>(List.of(fk));
    dv.addEntityDefinition(sale);
    return dv;
  }

  /** A select through the foreign key, an aggregate and a delete run on both servers over the external tables. */
  @Test
  void externalTablesAreQueriedOnPostgreSQLAndMariaDB() throws Exception
  {
    for (Object[] server : SQLQueryStringBuilderTest.SERVERS)
    {
      // Each SERVERS row holds the client interface and then the JDBC URL.
      IDatabaseClientInterface db = (IDatabaseClientInterface)server[0];
      String prefix = SQLQueryStringBuilderTest.tableDomain("FOREIGN");
      String sales = prefix + "_SALES", clients = prefix + "_CLIENTS";
      IDomainVersion dv = model(sales, clients);
      try (Connection c = DriverManager.getConnection((String)server[1]); Statement st = c.createStatement())
      {
        // The finally block drops both tables even when an assertion fails; IF EXISTS also covers
        // a CREATE that never ran.
        try
        {
          st.execute("CREATE TABLE " + clients + " (CUST_NO integer, CUST_NAME varchar(50))");
          // CLIENT_NO maps to no attribute and is reached only through the foreign key.
          st.execute("CREATE TABLE " + sales + " (SALE_NO integer, SALE_STATUS varchar(20), SALE_TOTAL real, CLIENT_NO integer)");
          SQLQueryStringBuilderTest.insert(c, clients, new Object[] {1, "Acme"}, new Object[] {2, "Bolt"});
          SQLQueryStringBuilderTest.insert(c, sales, new Object[] {7, "Open", 30.0, 1}, new Object[] {8, "Open", 12.5, 2},
              new Object[] {9, "Open", 10.0, 1}, new Object[] {10, "Paid", 99.0, 1});

          // Open sales of client 1 (Acme) are 7 (30.0) and 9 (10.0); 8 belongs to Bolt and 10 is
          // Paid. Ordering by Total gives 9 then 7.
          Query q = Query.createFromRuleLanguageString("FIND Sale WHERE Sale.Status='Open' AND Sale.Client.Name='Acme' ORDER BY Sale.Total");
          AttributeDisplayOptions[] attrs = {new AttributeDisplayOptions("Status"), new AttributeDisplayOptions("Total")};
          String sql = new ForeignSQLStringBuilder(q, attrs, false, null, db, null, dv).buildQueryString().m_queryString;
          assertEquals(List.of(9L, 7L), SQLQueryStringBuilderTest.ids(st, sql, "SALE_NO"), sql);

          Query open = Query.createFromRuleLanguageString("FIND Sale WHERE Sale.Status='Open'");
          // Open totals are 30.0 + 12.5 + 10.0 = 52.5; the 0.001 tolerance allows for the real
          // column type.
          String sum = new ForeignSQLStringBuilder("SUM", "Sale", "Total", open.getSearchCondition(), null, db, null, dv).buildAggregateQueryString();
          try (ResultSet rs = st.executeQuery(sum))
          {
            rs.next();
            assertEquals(52.5, rs.getDouble(1), 0.001, sum);
          }

          // The delete with the Open condition removes sales 7, 8 and 9, which makes 3 rows, and
          // leaves 10.
          String delete = new ForeignSQLStringBuilder(open, null, db, null, dv).buildDeleteString();
          assertEquals(3, st.executeUpdate(delete), delete);
        }
        finally
        {
          st.execute("DROP TABLE IF EXISTS " + sales);
          st.execute("DROP TABLE IF EXISTS " + clients);
        }
      }
    }
  }

  /** A list reference has no foreign key form, so a query through it is refused. */
  @Test
  void listReferencesOfExternalObjectsAreRefused() throws Exception
  {
    IDomainVersion dv = model("SALES", "CLIENTS");
    // Sale.Lines is a list reference, which is refused as soon as the query string is built.
    Query q = Query.createFromRuleLanguageString("FIND Sale WHERE Sale.Lines.Name='Acme'");
    BuildQueryException e = assertThrows(BuildQueryException.class,
        () -> new ForeignSQLStringBuilder(q, null, new PostgreSQLClientInterface(), null, dv).buildQueryString());
    assertEquals("Multiple references are not supported for queries on external objects", e.getMessage());
  }
}
