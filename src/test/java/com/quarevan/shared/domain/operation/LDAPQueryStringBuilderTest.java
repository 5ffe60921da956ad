/*
 * Turns rule-language queries on an LDAP-persisted entity into LDAP query strings and checks them
 * against an in-memory directory. directory maps Person's attributes onto directory attribute
 * names, and build produces the query string. LDAPQueryStringBuilder.parseQueryString splits that
 * string back into the attributes to return and a filter. The filter is then run through a search
 * so that the expected entries can be compared by cn.
 */
package com.quarevan.shared.domain.operation;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.quarevan.shared.TestModel;
import com.quarevan.shared.data.AttributeDisplayOptions;
import com.quarevan.shared.domain.configuration.elements.DomainFactory;
import com.quarevan.shared.domain.configuration.elements.IDomainVersion;
import com.quarevan.shared.domain.configuration.elements.IEntityDefinition;
import com.quarevan.shared.domain.configuration.elements.LDAPPersistenceInfo;
import com.quarevan.shared.domain.configuration.elements.Query;
import com.quarevan.shared.domain.configuration.elements.persistence.PersistenceInfo;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.sdk.SearchResultEntry;
import com.unboundid.ldap.sdk.SearchScope;

import java.util.Hashtable;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;
import org.openadaptor.dataobjects.SDOType;

class LDAPQueryStringBuilderTest
{
  /** Person stored in a directory: FullName in cn, Mail in mail, Age in employeeNumber. */
  static IDomainVersion directory() throws Exception
  {
    DomainFactory.createDomain("Staff");
    IDomainVersion dv = DomainFactory.createNewVersion("Staff", 1, null);
    IEntityDefinition person = TestModel.entity("Person", TestModel.attr("FullName", SDOType.STRING),
        TestModel.attr("Mail", SDOType.STRING), TestModel.attr("Age", SDOType.INT32));
    PersistenceInfo info = new PersistenceInfo("LDAP");
    info.m_ldapInfo = new LDAPPersistenceInfo();
    // The map links each entity attribute to its directory attribute; an attribute missing from it
    // has no directory form.
    info.m_ldapInfo.m_ldapAttrs = new Hashtable(Map.of("FullName", "cn", "Mail", "mail", "Age", "employeeNumber"));
    person.setPersistenceInfo(info);
    dv.addEntityDefinition(person);
    return dv;
  }

  static String build(IDomainVersion dv, String find) throws Exception
  {
    // ID has no entry in the attribute map, so the parsed list of attributes to return holds only
    // FullName and Mail.
    AttributeDisplayOptions[] attrs = {new AttributeDisplayOptions("FullName"), new AttributeDisplayOptions("ID"),
      new AttributeDisplayOptions("Mail")};
    return new LDAPQueryStringBuilder(Query.createFromRuleLanguageString(find), attrs, null, null, dv).buildQueryString().m_queryString;
  }

  /** Each query string parses back into its attributes and a filter that selects the right entries. */
  @Test
  void filtersSelectTheRightEntriesOfAnInMemoryDirectory() throws Exception
  {
    IDomainVersion dv = directory();
    InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=example,dc=com");
    // A null schema turns off schema checking, so person entries carrying only cn, mail and
    // employeeNumber are accepted.
    config.setSchema(null);
    InMemoryDirectoryServer server = new InMemoryDirectoryServer(config);
    server.add("dn: dc=example,dc=com", "objectClass: domain", "dc: example");
    String[][] people = {{"Ann Lee", "ann@test.org", "25"}, {"Joan", "joan@test.org", "41"},
      {"Bob (admin)", "bob@example.com", "28"}, {"Eve", "eve@example.com", "35"}};
    for (String[] p : people)
      server.add("dn: cn=" + p[0].replace("(", "\\28").replace(")", "\\29") + ",dc=example,dc=com", "objectClass: person",
          "cn: " + p[0], "mail: " + p[1], "employeeNumber: " + p[2]);

    // In the first query, "An" starts only Ann Lee (not Joan), and the example.com people aged 30
    // or over leave only Eve, since Bob is 28. The second gives Bob, because Eve is 35. The third
    // finds no Eve, so the '*' in the equality value is matched literally, while "b (a*)" still
    // finds Bob with its parentheses escaped.
    Object[][] queries = {
      {"FIND Person WHERE Person.FullName STARTSWITH 'An' OR (Person.Mail CONTAINS 'example' AND NOT(Person.Age<30))",
        Set.of("Ann Lee", "Eve")},
      {"FIND Person WHERE Person.FullName IN 'Bob (admin)','Eve' AND Person.Age<>35", Set.of("Bob (admin)")},
      {"FIND Person WHERE Person.FullName='E*' OR Person.FullName CONTAINS 'b (a*)'", Set.of("Bob (admin)")},
    };
    for (Object[] query : queries)
    {
      LDAPQueryStringBuilder.LDAPSearchParameters params = LDAPQueryStringBuilder.parseQueryString(build(dv, (String)query[0]));
      assertArrayEquals(new String[] {"FullName", "Mail"}, params.m_attrsToReturn);
      Set<String> found = new TreeSet<String>();
      // Only cn is requested because the entries are compared by name.
      for (SearchResultEntry entry : server.search("dc=example,dc=com", SearchScope.SUB, params.m_filter, "cn").getSearchEntries())
        found.add(entry.getAttributeValue("cn"));
      assertEquals(query[1], found, params.m_filter);
    }
    // With no columns asked for, a '#' in a value stays in the filter.
    Query all = Query.createFromRuleLanguageString("FIND Person WHERE Person.FullName<>'#1'");
    String filter = LDAPQueryStringBuilder.parseQueryString(new LDAPQueryStringBuilder(all, null, null, null, dv).buildQueryString().m_queryString).m_filter;
    // ONE scope leaves out the base entry, so the four people are counted; none is named #1, so
    // all 4 match.
    assertEquals(4, server.search("dc=example,dc=com", SearchScope.ONE, filter, "cn").getEntryCount(), filter);
  }

  /** IS UNDEFINED and functions have no filter form; the builder reports them. */
  @Test
  void conditionsWithoutAFilterFormAreRefused() throws Exception
  {
    IDomainVersion dv = directory();
    // Both conditions make the builder throw BuildQueryException, one with IS UNDEFINED and one
    // with the LENGTH function.
    assertThrows(BuildQueryException.class, () -> build(dv, "FIND Person WHERE Person.FullName IS UNDEFINED"));
    assertThrows(BuildQueryException.class, () -> build(dv, "FIND Person WHERE LENGTH(Person.FullName)=3"));
  }
}
