/*
 * Service that nodes call from toSQL. It supplies the database interface, table names, entity ids,
 * attribute aliases and resolution, group members, and sub-query, IN and undefined-value
 * expressions. It also resolves functions and locale strings, and has startPredicate and
 * endPredicate hooks, the latter returning a string built from a left-hand side.
 */
package com.quarevan.shared.ruleparser;

import com.quarevan.shared.data.AttributeDisplayOptions;
import com.quarevan.shared.dbplugins.IDatabaseClientInterface;
import com.quarevan.shared.domain.configuration.elements.Query;

import java.util.Collection;

public interface ISQLBuilderHelper
{
	IDatabaseClientInterface getDatabaseInterface();
	void startPredicate();
	String endPredicate(String lhs);
	String buildSubQueryString(Query query, AttributeDisplayOptions[] adoArray) throws Exception;
	Collection getGroupMembers(String groupName);
	String getAttributeAlias(ASTAttributeIdentifier attrId) throws Exception;
	String getEntityTableName(String entityName);
	String getReferenceTableName(String referenceName);
	long getEntityId(String entityName) throws Exception;
	String getUndefinedExpression(ASTAttributeIdentifier attrId, boolean negate) throws Exception;
	String getInExpression(ASTAttributeIdentifier lhsAttr, ASTAttributeIdentifier rhsAttr, boolean ignoreCase, boolean containsOperator) throws Exception;
	void resolveAttribute(ASTAttributeIdentifier attrId) throws Exception;
	String resolveFunction(INode node) throws Exception;
	String getLocaleString(String key);
  /**
   * Gives SQL rendering a path back to the evaluation helper.
   */
  INodeHelper getNodeHelper();
}
