/*
 * Checks the database plug-ins against live servers and as plain text. For each server row in
 * SQLQueryStringBuilderTest.SERVERS, the first test builds a table from each type's default SQL
 * and inserts one row. It selects that row back through the plug-in's literals, concatenation and
 * translated functions, then alters one column as retype's analysis reports. Plug-ins with no
 * server here are checked by comparing the strings they generate. A last test covers reserved
 * names, unknown functions and how the analysis treats a narrowing change on two plug-ins.
 */
package com.quarevan.shared.dbplugins;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quarevan.shared.TestModel;
import com.quarevan.shared.domain.configuration.elements.EntityAttribute;
import com.quarevan.shared.domain.configuration.elements.IEntityDefinition;
import com.quarevan.shared.domain.configuration.elements.persistence.PersistenceUtils;
import com.quarevan.shared.domain.configuration.misc.EntityChangeAnalyser;
import com.quarevan.shared.domain.operation.SQLQueryStringBuilderTest;
import com.quarevan.shared.utils.Utils;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Vector;

import org.junit.jupiter.api.Test;
import org.openadaptor.dataobjects.SDOType;
import org.openadaptor.util.DateHolder;
import org.openadaptor.util.DateTimeHolder;

class DatabasePluginsTest
{
  /**
   * GregorianCalendar months count from 0, so this is 31 January at 14:05:09.
   */
  static final Calendar JAN_31 = new GregorianCalendar(2024, 0, 31, 14, 5, 9);

  /**
   * Format and id are set on top of TestModel.attr; the id is what lets the analyser match an
   * attribute before and after a change.
   */
  static EntityAttribute attr(String name, SDOType type, String format, long id) throws Exception
  {
    EntityAttribute attr = TestModel.attr(name, type);
    attr.setFormat(format);
    attr.setId(id);
    return attr;
  }

  /** The same two attributes I and N before and after a type change (same ids). */
  static EntityChangeAnalyser.AnalysisReport retype(IDatabaseClientInterface db) throws Exception
  {
    IEntityDefinition before = TestModel.entity("V", attr("I", SDOType.INT32, "#", 1), attr("N", SDOType.DOUBLE, "0.00", 2));
    IEntityDefinition after = TestModel.entity("V", attr("I", SDOType.DOUBLE, "0.00", 1), attr("N", SDOType.INT32, "#", 2));
    // The new definition is passed first and the old one second.
    return new EntityChangeAnalyser(db).analyse(after, before);
  }

  /**
   * A table made of each type's default column, a row found through the date, date-time and quoted
   * string literals, concatenation and translated functions, and the change of I from INT32 to
   * DOUBLE that checkCompatible lets EntityChangeAnalyser alter in place.
   */
  @Test
  void typesLiteralsFunctionsAndChangesRunOnPostgreSQLAndMariaDB() throws Exception
  {
    EntityAttribute[] attrs = {attr("S", SDOType.STRING, null, 1), attr("I", SDOType.INT32, "#", 2), attr("L", SDOType.INT64, "#", 3),
      attr("N", SDOType.DOUBLE, "0.00", 4), attr("B", SDOType.BOOLEAN, null, 5), attr("D", SDOType.DATE, null, 6),
      attr("TS", SDOType.DATETIME, null, 7), attr("BIN", SDOType.OPAQUE, null, 8)};
    // Each server row holds the plug-in at index 0 and its JDBC URL at index 1.
    for (Object[] server : SQLQueryStringBuilderTest.SERVERS)
    {
      IDatabaseClientInterface db = (IDatabaseClientInterface)server[0];
      String table = SQLQueryStringBuilderTest.tableDomain("PLUGIN") + "_VALUES";
      StringBuilder ddl = new StringBuilder();
      for (EntityAttribute attr : attrs)
      {
        String type = db.getDefaultSQLType(attr);
        // Each default type must be accepted by the same plug-in's own validation.
        assertTrue(db.validateSQLType(type, attr), type);
        ddl.append(ddl.length() == 0 ? "" : ",").append(attr.getName()).append(' ').append(type);
      }
      try (Connection c = DriverManager.getConnection((String)server[1]); Statement st = c.createStatement())
      {
        try
        {
          st.execute("CREATE TABLE " + table + " (" + ddl + ")");
          // Values are inserted in column order S, I, L, N, B, D, TS, BIN.
          SQLQueryStringBuilderTest.insert(c, table, new Object[] {"O'Brien", 7, 5L, 1234567.891, true,
            new java.sql.Date(JAN_31.getTimeInMillis()), new java.sql.Timestamp(JAN_31.getTimeInMillis()), new byte[] {1, 2}});
          // The row is found only if the date, date-time and quoted-string literals match what was
          // stored. Expected values: O'Brien plus ! gives O'Brien!, YEAR gives 2024, 31 January
          // plus 3 days gives 2024-02-03, and LENGTH("O'Brien") is 7. MOD(7,3) is 1, the last day
          // of the month is 2024-01-31, B sits at position 3 of O'Brien, MIN2(7,3) is 3, '-3'
          // becomes -3 and 7 becomes "7". FULL_YEARS from 2020-07-18 gives 3 and is asked only of
          // MySQLClientInterface instances.
          String select = "SELECT " + db.concatenateStrings("S", db.toSQLString("'!'")) + ","
              + db.functionToSQL("YEAR", List.of("D")) + "," + db.functionToSQL("DATE_ADD", List.of("D", "3")) + ","
              + db.functionToSQL("LENGTH", List.of("S")) + "," + db.functionToSQL("MOD", List.of("I", "3")) + ","
              + db.functionToSQL("LAST_DAY_OF_MONTH", List.of("D")) + "," + db.functionToSQL("INDEX_OF", List.of("'B'", "S")) + ","
              + db.functionToSQL("MIN2", List.of("I", "3")) + "," + db.functionToSQL("AS_NUMBER", List.of("'-3'")) + ","
              + db.functionToSQL("AS_STRING", List.of("I"))
              + (db instanceof MySQLClientInterface ? "," + db.functionToSQL("FULL_YEARS", List.of("'2020-07-18'", "D")) : "")
              + " FROM " + table + " WHERE D=" + db.getLiteralDateString(new DateHolder(JAN_31.getTime()))
              + " AND TS=" + db.getLiteralDateTimeString(new DateTimeHolder(JAN_31.getTime()))
              + " AND S=" + db.toSQLString(Utils.addApostrophe("O'Brien", false, true));
          try (ResultSet rs = st.executeQuery(select))
          {
            assertTrue(rs.next(), select);
            assertEquals("O'Brien!", rs.getString(1));
            assertEquals(2024, rs.getInt(2));
            assertEquals("2024-02-03", rs.getDate(3).toString());
            assertEquals(7, rs.getInt(4));
            assertEquals(1, rs.getInt(5));
            assertEquals("2024-01-31", rs.getDate(6).toString());
            assertEquals(3, rs.getInt(7));
            assertEquals(3, rs.getInt(8));
            assertEquals(-3, rs.getInt(9));
            assertEquals("7", rs.getString(10));
            if (db instanceof MySQLClientInterface)
              assertEquals(3, rs.getInt(11));
          }

          EntityChangeAnalyser.AnalysisReport report = retype(db);
          // The first altered column must be I, the widening change analysed as altered in place.
          EntityChangeAnalyser.AlteredColumn altered = (EntityChangeAnalyser.AlteredColumn)report.m_alteredColumns.iterator().next();
          assertEquals("I", altered.m_oldName);
          // PostgreSQL alters a type with ALTER COLUMN ... TYPE, while the other server takes
          // MODIFY.
          st.execute("ALTER TABLE " + table + (db instanceof PostgreSQLClientInterface ? " ALTER COLUMN I TYPE " : " MODIFY I ")
              + db.getDefaultSQLType(attr("I", SDOType.DOUBLE, null, 2)));
          try (ResultSet rs = st.executeQuery("SELECT I,N FROM " + table))
          {
            rs.next();
            // The stored integer 7 reads back as 7.0 after the change.
            assertEquals(7.0, rs.getDouble(1));
            // a DOUBLE column keeps all the digits of a double
            assertEquals(1234567.891, rs.getDouble(2));
          }
        }
        finally
        {
          // The table is dropped in finally so a failed run leaves nothing behind for the next.
          st.execute("DROP TABLE IF EXISTS " + table);
        }
      }
    }
  }

  /** Oracle, SQL Server and Cloudscape can't run here: their answers are checked as text. */
  @Test
  void otherPluginsAnswerInTheirDialect() throws Exception
  {
    IDatabaseClientInterface oracle = new OracleClientInterface(), sqlServer = new MSSQLServerClientInterface(),
      cloudscape = new CloudscapeClientInterface();
    EntityAttribute text = TestModel.attr("S", SDOType.STRING);
    assertEquals("varchar2(50)", oracle.getDefaultSQLType(text));
    assertEquals("NUMBER(1)", oracle.getDefaultSQLType(TestModel.attr("B", SDOType.BOOLEAN)));
    assertEquals("BLOB(16M)", cloudscape.getDefaultSQLType(TestModel.attr("X", SDOType.OPAQUE)));
    assertEquals("TO_DATE('2024-01-31','YYYY-MM-DD')", oracle.getLiteralDateString(new DateHolder(JAN_31.getTime())));
    assertEquals("'2024-01-31 14:05:09.000'", sqlServer.getLiteralDateTimeString(new DateTimeHolder(JAN_31.getTime())));
    assertEquals("N'O''Brien'", sqlServer.toSQLString("'O''Brien'"));
    assertEquals("(a + b)", sqlServer.concatenateStrings("a", "b"));
    assertEquals("(a || b)", cloudscape.concatenateStrings("a", "b"));
    // These plug-ins are given their function arguments in a Vector.
    assertEquals("DATEADD(dd,3,d)", sqlServer.functionToSQL("DATE_ADD", new Vector(List.of("d", "3"))));
    assertEquals("(d+3)", oracle.functionToSQL("DATE_ADD", new Vector(List.of("d", "3"))));
  }

  /**
   * Reserved names are refused as entity names by every plug-in; an unknown function has no
   * translation; a narrowing DOUBLE to INT32 is dropped and re-added on PostgreSQL, altered with a
   * data-loss note on MariaDB.
   */
  @Test
  void reservedNamesUnknownFunctionsAndNarrowingChanges() throws Exception
  {
    // One of each plug-in, including those with no server here.
    IDatabaseClientInterface[] all = {new PostgreSQLClientInterface(), new MySQLClientInterface(), new MariaDBClientInterface(),
      new OracleClientInterface(), new MSSQLServerClientInterface(), new CloudscapeClientInterface()};
    for (IDatabaseClientInterface db : all)
    {
      // validateEntityName returns a non-null message for the name Order and null for Purchase, on
      // every plug-in.
      assertNotNull(PersistenceUtils.validateEntityName("Order", "Shop", db), db.getClass().getSimpleName());
      assertNull(PersistenceUtils.validateEntityName("Purchase", "Shop", db), db.getClass().getSimpleName());
      // An unknown function name yields null, even with null arguments.
      assertNull(db.functionToSQL("NO_SUCH_FUNCTION", null));
    }
    assertTrue(new MariaDBClientInterface().isReservedName("maxvalue"));
    // On PostgreSQL the narrowing of N from DOUBLE to INT32 is reported as a drop and an add.
    EntityChangeAnalyser.AnalysisReport pg = retype(new PostgreSQLClientInterface());
    assertEquals(List.of("N"), new Vector(pg.m_droppedColumns));
    assertEquals(List.of("N"), new Vector(pg.m_addedColumns));
    EntityChangeAnalyser.AnalysisReport maria = retype(new MariaDBClientInterface());
    // On MariaDB both columns are altered, and the narrowing of N adds a truncation note.
    assertEquals(2, maria.m_alteredColumns.size());
    assertTrue(maria.m_dataLossReport.contains("Some existing operation data for attribute N may be truncated."));
  }
}
