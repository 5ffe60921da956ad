/*
 * Services a node needs while being evaluated or rendered: evaluating sub-expressions and
 * predicates, function lookup, current date, locale, timezone and domain version. It also fetches
 * facts for a set of patterns, generates SQL, lists logged-in users and picks one fact out of
 * several.
 */
package com.quarevan.shared.ruleparser;

import com.quarevan.shared.dbplugins.IDatabaseClientInterface;
import com.quarevan.shared.domain.configuration.elements.BASLocale;
import com.quarevan.shared.domain.configuration.elements.IDomainVersion;
import com.quarevan.shared.domain.operation.IDocumentDataSource;
import com.quarevan.shared.functions.IFunctionLibrary;
import com.quarevan.shared.rete.Fact;
import com.quarevan.shared.rete.FactsTuple;

import java.util.Collection;
import java.util.Date;
import java.util.HashSet;

public interface INodeHelper
{
  Object calculate(IArithmeticNode pNode, FactsTuple facts, StringBuffer message) throws ParseException;

  boolean evaluate(IPredicateNode pNode, FactsTuple facts, StringBuffer message) throws ParseException;

  /**
   * Handlers are looked up by both name and argument count.
   */
  IFunctionLibrary getFunctionHandler(String name, int numArguments);

  Date getCurrentDate();
  
  BASLocale getLocale();
  
  String getLocaleString(String key);
  
  String getTimezone();

  IDomainVersion getDomainVersion();

  /**
   * Accepts the same kind of pattern set that INode.getRequiredFactPatterns returns.
   */
  FactsTuple getFacts(HashSet factPatterns);

  String toSQL(
    String sessionId,
    Collection relativeNames,
    IArithmeticNode arithmeticNode,
    IDocumentDataSource dataSource,
    ISQLBuilderHelper sqlHelper,
    IDatabaseClientInterface dbInterface) throws Exception;
  
  /*
   * Get all the users currently logged in to the system.
   */
  Collection getLoggedInUserIds();
  
  /*
   * Resolve a single fact from the supplied facts.
   */
  Fact resolveMultipleAttributeFacts(Collection<Fact> facts);
}
