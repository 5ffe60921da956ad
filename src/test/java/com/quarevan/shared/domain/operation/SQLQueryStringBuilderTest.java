/*
 * Checks the SQL that SQLQueryStringBuilder writes from rule-language queries for each database
 * plug-in. shop() builds the model and build() turns a FIND statement into SQL. The first test
 * runs that SQL, an aggregate and a delete against live PostgreSQL and MariaDB servers, on tables
 * created under a fresh table domain and dropped afterwards. The Oracle and SQL Server plug-ins
 * are checked as expected text, and the last test expects BuildQueryException for queries the
 * builder refuses.
 */
package com.quarevan.shared.domain.operation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quarevan.shared.TestModel;
import com.quarevan.shared.dbplugins.IDatabaseClientInterface;
import com.quarevan.shared.dbplugins.MSSQLServerClientInterface;
import com.quarevan.shared.dbplugins.MariaDBClientInterface;
import com.quarevan.shared.dbplugins.OracleClientInterface;
import com.quarevan.shared.dbplugins.PostgreSQLClientInterface;
import com.quarevan.shared.domain.configuration.elements.DomainFactory;
import com.quarevan.shared.domain.configuration.elements.EntityAttribute;
import com.quarevan.shared.domain.configuration.elements.EntityGroup;
import com.quarevan.shared.domain.configuration.elements.IDomainVersion;
import com.quarevan.shared.domain.configuration.elements.Query;
import com.quarevan.shared.domain.configuration.elements.persistence.PersistenceUtils;
import com.quarevan.shared.functions.StandardFunctionsResolver;
import com.quarevan.shared.ruleparser.IArithmeticNode;
import com.quarevan.shared.ruleparser.INodeHelper;
import com.quarevan.shared.ruleparser.ISQLBuilderHelper;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Vector;

import org.junit.jupiter.api.Test;
import org.openadaptor.dataobjects.SDOType;

/**
 * The first test needs PostgreSQL and MariaDB servers reachable at the JDBC URLs in SERVERS; the
 * other tests work on text alone.
 */
public class SQLQueryStringBuilderTest
{
  /** The servers the SQL runs on, each with the plug-in that writes its SQL. */
  public static final Object[][] SERVERS = {
    {new PostgreSQLClientInterface(), "jdbc:postgresql://127.0.0.1:5432/test?user=postgres"},
    {new MariaDBClientInterface(), "jdbc:mariadb://127.0.0.1:3306/test?user=root"}};

  /** The host's helper hands a function to its library, which asks the plug-in for its SQL. */
  static final INodeHelper FUNCTIONS = new StandardFunctionsResolver()
  {
    // Only toSQL is overridden: the node, values and database arguments go unused, and the handler
    // is found by function name and argument count, zero when params is null.
    public String toSQL(String name, Collection params, IArithmeticNode node, IDocumentDataSource values,
        ISQLBuilderHelper sqlHelper, IDatabaseClientInterface db) throws Exception
    {
      return getFunctionHandler(name, params == null ? 0 : params.size()).toSQL(name, params, sqlHelper);
    }
  };

  /** A table domain of its own for each run, so runs sharing a server don't meet. */
  public static String tableDomain(String prefix)
  {
    // Appends the low 24 bits of the clock as upper-case hex, up to six digits: 0xABC123 gives
    // prefix_ABC123, from which the table names derive.
    return prefix + "_" + Long.toHexString(System.nanoTime() & 0xffffffL).toUpperCase();
  }

  public static void insert(Connection c, String table, Object[]... rows) throws Exception
  {
    // One placeholder per value of the first row, so every row must have that length and at least
    // one row is needed.
    String marks = String.join(",", Collections.nCopies(rows[0].length, "?"));
    try (PreparedStatement ps = c.prepareStatement("INSERT INTO " + table + " VALUES (" + marks + ")"))
    {
      for (Object[] row : rows)
      {
        // JDBC parameters count from 1, and each row is inserted by its own executeUpdate on the
        // same statement.
        for (int i = 0; i < row.length; i++)
          ps.setObject(i + 1, row[i]);
        ps.executeUpdate();
      }
    }
  }

  static List<Long> ids(Statement st, String sql, String idColumn) throws Exception
  {
    List<Long> ids = new ArrayList<Long>();
    try (ResultSet rs = st.executeQuery(sql))
    {
      // IDs are kept in the order the result set gives them; getLong reads SQL NULL as 0.
      while (rs.next())
        ids.add(rs.getLong(idColumn));
    }
    return ids;
  }

  /**
   * The shared model with Order named Purchase: the integrity check refuses Order for a database (a
   * reserved SQL word), and the builder aliases each table by its entity name. Goods groups Purchase
   * and Item.
   */
  static IDomainVersion shop() throws Exception
  {
    // The version belongs to the Shop domain created just before it.
    DomainFactory.createDomain("Shop");
    IDomainVersion dv = DomainFactory.createNewVersion("Shop", 1, null);
    // the list is stored in the reference table (Purchase_REF)
    EntityAttribute items = TestModel.reference("Items", "Item", null, true);
    items.setPersistable(true);
    dv.addEntityDefinition(TestModel.entity("Customer", TestModel.attr("Name", SDOType.STRING)));
    dv.addEntityDefinition(TestModel.entity("Item", TestModel.attr("Price", SDOType.DOUBLE), TestModel.attr("Qty", SDOType.INT32)));
    dv.addEntityDefinition(TestModel.entity("Purchase", TestModel.attr("Status", SDOType.STRING),
        TestModel.attr("Qty", SDOType.INT32), TestModel.attr("Total", SDOType.DOUBLE), TestModel.attr("OrderDate", SDOType.DATE),
        TestModel.reference("Customer", "Customer", null, false), items));
    EntityGroup goods = new EntityGroup("Goods");
    // Goods covers Purchase and Item, so a query on it reads both tables, as FIND Goods below
    // shows.
    goods.setMembers(new Vector(Arrays.asList("Purchase", "Item")));
    dv.addEntityGroup(goods);
    return dv;
  }

  static String build(String find, IDatabaseClientInterface db, IDomainVersion dv, String domain, boolean lock) throws Exception
  {
    Query q = Query.createFromRuleLanguageString(find);
    // lock asks the builder for a locking query; only the SQL text is returned.
    return new SQLQueryStringBuilder(q, null, lock, false, null, db, FUNCTIONS, dv, domain).buildQueryString().m_queryString;
  }

  /** Each query's SQL runs on both servers over the rows inserted here; the IDs returned are checked. */
  @Test
  void queriesDeletesAndAggregatesRunOnPostgreSQLAndMariaDB() throws Exception
  {
    IDomainVersion dv = shop();
    // Expected IDs follow the rows inserted below: Open or Qty over 5 picks 101, 102 and 104, and
    // NOT(Total<10) drops 102 with its total of 5.
    Object[][] queries = {
      {"FIND Purchase WHERE (Purchase.Status='Open' OR Purchase.Qty>5) AND NOT(Purchase.Total<10)", List.of(101L, 104L)},
      {"FIND Purchase WHERE Purchase.Status IN 'Open','Paid','Pending' AND Purchase.Qty BETWEEN 2 AND 6 AND "
          + "Purchase.Status CONTAINS 'en' AND Purchase.Status STARTSWITH 'P'", List.of(104L)},
      {"FIND Purchase WHERE Purchase.OrderDate IS UNDEFINED", List.of(103L)},
      {"FIND Purchase WHERE Purchase.Items IS DEFINED", List.of(101L, 104L)},
      {"FIND Purchase WHERE Purchase.Items=12 OR Purchase.Items=13", List.of(101L)},
      {"FIND Purchase WHERE Purchase.Customer.Name='Acme'", List.of(101L, 103L)},
      {"FIND Purchase WHERE Purchase.Customer.Name=`O'Brien`", List.of(104L)},
      // the only locked query: PostgreSQL refuses FOR UPDATE on the group's UNION ALL
      {"FIND ALL Purchase ORDER BY Purchase.Total DESC TAKE BEST 2", List.of(104L, 101L)},
      {"FIND Goods WHERE Goods.Qty>2", List.of(11L, 102L, 104L)},
      {"FIND Purchase WHERE YEAR(Purchase.OrderDate)=2024", List.of(101L, 104L)},
      {"FIND Purchase WHERE Purchase.OrderDate < CURRENT_DATE", List.of(101L, 102L, 104L)},
      // the right side is no literal, and 'b' is found first in Bob
      {"FIND Customer WHERE Customer.Name ENDSWITH TO_LOWER_CASE('B')", List.of(4L)},
    };
    for (Object[] server : SERVERS)
    {
      IDatabaseClientInterface db = (IDatabaseClientInterface)server[0];
      // A fresh domain per server gives its own table names; the reference table holds the owner
      // ID, target RID and field name of each Items entry.
      String domain = tableDomain("QUERY");
      String customers = PersistenceUtils.getEntityTableName(domain, "Customer", db);
      String items = PersistenceUtils.getEntityTableName(domain, "Item", db);
      String purchases = PersistenceUtils.getEntityTableName(domain, "Purchase", db);
      String refs = PersistenceUtils.getRefTableName(domain, "Purchase", db);
      try (Connection c = DriverManager.getConnection((String)server[1]); Statement st = c.createStatement())
      {
        try
        {
          st.execute("CREATE TABLE " + customers + " (ID bigint, Name varchar(50))");
          st.execute("CREATE TABLE " + items + " (ID bigint, Price real, Qty integer)");
          // The Customer reference is stored as Customer_RID, holding the customer's ID.
          st.execute("CREATE TABLE " + purchases + " (ID bigint, Status varchar(50), Qty integer, Total real, OrderDate date, Customer_RID bigint)");
          st.execute("CREATE TABLE " + refs + " (ID bigint, RID bigint, FIELD_NAME varchar(50), RMA varchar(50))");
          insert(c, customers, new Object[] {1L, "Acme"}, new Object[] {2L, "Bolt"}, new Object[] {3L, "O'Brien"}, new Object[] {4L, "Bob Cobb"});
          insert(c, items, new Object[] {11L, 5.0, 3}, new Object[] {12L, 2.5, 1});
          insert(c, purchases, new Object[] {101L, "Open", 2, 50.0, java.sql.Date.valueOf("2024-03-05"), 1L},
              new Object[] {102L, "Paid", 7, 5.0, java.sql.Date.valueOf("2023-11-20"), 2L},
              new Object[] {103L, "Cancelled", 1, 20.0, null, 1L},
              new Object[] {104L, "Pending", 6, 80.0, java.sql.Date.valueOf("2024-06-01"), 3L});
          // Purchase 101 lists items 11 and 12 and 104 lists item 11, so Items IS DEFINED finds
          // 101 and 104, and Items=12 finds only 101.
          insert(c, refs, new Object[] {101L, 11L, "Items", null}, new Object[] {101L, 12L, "Items", null},
              new Object[] {104L, 11L, "Items", null});

          for (Object[] query : queries)
          {
            String find = (String)query[0];
            // Only queries with TAKE BEST are built locked.
            String sql = build(find, db, dv, domain, find.contains("TAKE BEST"));
            List<Long> found = ids(st, sql, "ID");
            // Without ORDER BY the row order is not fixed, so IDs are sorted before comparing;
            // ordered results are compared as returned.
            if (!find.contains("ORDER BY"))
              Collections.sort(found);
            assertEquals(query[1], found, db.getClass().getSimpleName() + ": " + sql);
          }

          Query paid = Query.createFromRuleLanguageString("FIND Purchase WHERE Purchase.Status<>'Cancelled'");
          // The sum skips only the cancelled purchase: 50 + 5 + 80 = 135.
          String sum = new SQLQueryStringBuilder("SUM", "Purchase", "Total", paid.getSearchCondition(), null, db, FUNCTIONS, dv, domain)
              .buildAggregateQueryString();
          try (ResultSet rs = st.executeQuery(sum))
          {
            rs.next();
            assertEquals(135.0, rs.getDouble(1), 0.001, sum);
          }

          Query cancelled = Query.createFromRuleLanguageString("FIND Purchase WHERE Purchase.Status='Cancelled'");
          String delete = new SQLQueryStringBuilder(cancelled, null, db, FUNCTIONS, dv, domain).buildDeleteString();
          // The delete removes purchase 103 alone, one row, leaving 101, 102 and 104.
          assertEquals(1, st.executeUpdate(delete), delete);
          assertEquals(List.of(101L, 102L, 104L), ids(st, "SELECT ID FROM " + purchases + " ORDER BY ID", "ID"));
        }
        finally
        {
          // Runs even when an assertion fails, so each run's tables are removed; IF EXISTS covers
          // tables never created.
          for (String table : new String[] {customers, items, purchases, refs})
            st.execute("DROP TABLE IF EXISTS " + table);
        }
      }
    }
  }

  /** No Oracle or SQL Server here: their plug-ins' SQL for the same queries is checked as text. */
  @Test
  void oracleAndSqlServerLimitAndLockAsText() throws Exception
  {
    IDomainVersion dv = shop();
    String best = "FIND ALL Purchase ORDER BY Purchase.Total DESC TAKE BEST 2";
    String path = "FIND Purchase WHERE Purchase.Customer.Name='Acme' TAKE BEST 3";
    // Domain S names the tables S_PURCHASE and S_CUSTOMER; SQL Server limits with TOP, locks with
    // WITH(SERIALIZABLE) on the main table and prefixes string literals with N.
    assertEquals("SELECT TOP 2 Purchase.* FROM S_PURCHASE AS Purchase WITH(SERIALIZABLE) ORDER BY Purchase.Total DESC",
        build(best, new MSSQLServerClientInterface(), dv, "S", true));
    assertEquals("SELECT TOP 3 Purchase.* FROM S_PURCHASE AS Purchase WITH(SERIALIZABLE)  INNER JOIN S_CUSTOMER AS Purchase_Customer "
        + "ON Purchase.Customer_RID=Purchase_Customer.ID WHERE (Purchase_Customer.Name=N'Acme')",
        build(path, new MSSQLServerClientInterface(), dv, "S", true));
    // Oracle limits through ROWNUM, around an ordered subquery when there is ORDER BY and inside
    // the WHERE clause otherwise; its expected text has no lock clause.
    assertEquals("SELECT * FROM (SELECT Purchase.* FROM S_PURCHASE  Purchase ORDER BY Purchase.Total DESC) WHERE ROWNUM <= 2",
        build(best, new OracleClientInterface(), dv, "S", true));
    assertEquals("SELECT Purchase.* FROM S_PURCHASE  Purchase  INNER JOIN S_CUSTOMER  Purchase_Customer "
        + "ON Purchase.Customer_RID=Purchase_Customer.ID WHERE ROWNUM <= 3 AND  (Purchase_Customer.Name='Acme')",
        build(path, new OracleClientInterface(), dv, "S", true));
  }

  /** An unknown attribute, a function the plug-in lacks, a join in a delete and a group delete are refused. */
  @Test
  void queriesTheBuilderCannotWriteAreRefused() throws Exception
  {
    IDomainVersion dv = shop();
    IDatabaseClientInterface db = new PostgreSQLClientInterface();
    // The builder checks attributes against the version and names the unknown one in its message.
    BuildQueryException unknown = assertThrows(BuildQueryException.class,
        () -> build("FIND Purchase WHERE Purchase.Nope=1", db, dv, "S", false));
    assertTrue(unknown.getMessage().contains("Nope"), unknown.getMessage());
    BuildQueryException function = assertThrows(BuildQueryException.class,
        () -> build("FIND Purchase WHERE MD5(Purchase.Status)='x'", db, dv, "S", false));
    // MD5 has no SQL in the function library for this plug-in, so the message reports it cannot be
    // converted.
    assertTrue(function.getMessage().endsWith("cannot be converted to the currently installed version of SQL"), function.getMessage());
    // A delete through the Customer join and a delete on the Goods group are both refused.
    String[] deletes = {"FIND Purchase WHERE Purchase.Customer.Name='Acme'", "FIND Goods WHERE Goods.Qty>2"};
    for (String find : deletes)
      assertThrows(BuildQueryException.class,
          () -> new SQLQueryStringBuilder(Query.createFromRuleLanguageString(find), null, db, FUNCTIONS, dv, "S").buildDeleteString());
  }
}
