/*
 * Turns a configured query, or an aggregate request, into SQL text for SELECT, DELETE or
 * single-value aggregate statements over the entity tables of a domain model. When the query
 * targets an entity group, the result is a UNION ALL of one SELECT per member. Conditions are
 * rendered by the predicate tree's own toSQL calls, which call back into the inner SQLHelper;
 * those callbacks register reference paths in m_refPaths, owner joins in m_refOwnerJoins and
 * aliases in m_aliases as side effects. handleQueryCondition therefore decides the join kind
 * first, then renders the WHERE text, and only then writes the JOIN clauses from what was
 * registered. m_curQueryOnName must be set before each SELECT is built, clearTransient empties the
 * join registries between group members, and fixAliases shortens over-long aliases once the whole
 * string is finished.
 */
package com.quarevan.shared.domain.operation;

import com.quarevan.shared.data.AttributeDisplayOptions;
import com.quarevan.shared.data.EntityIdAndName;
import com.quarevan.shared.data.ObjectReference;
import com.quarevan.shared.data.QueryString;
import com.quarevan.shared.dbplugins.IDatabaseClientInterface;
import com.quarevan.shared.domain.configuration.ConfigurationModelUtils;
import com.quarevan.shared.domain.configuration.elements.DomainVersionHelper;
import com.quarevan.shared.domain.configuration.elements.EntityAttribute;
import com.quarevan.shared.domain.configuration.elements.EntityAttributeType;
import com.quarevan.shared.domain.configuration.elements.EntityGroup;
import com.quarevan.shared.domain.configuration.elements.IDomainVersion;
import com.quarevan.shared.domain.configuration.elements.IEntityDefinition;
import com.quarevan.shared.domain.configuration.elements.Query;
import com.quarevan.shared.domain.configuration.elements.QueryPresentationInfo;
import com.quarevan.shared.domain.configuration.elements.persistence.PersistenceUtils;
import com.quarevan.shared.domain.configuration.misc.BaseTypeConverter;
import com.quarevan.shared.rete.AttributeFactPattern;
import com.quarevan.shared.rete.ObjectFactParamKey;
import com.quarevan.shared.rete.RefListFactPattern;
import com.quarevan.shared.rete.WSContextInfo;
import com.quarevan.shared.ruleengine.SemanticRuleAnalysis;
import com.quarevan.shared.ruleparser.ASTAttributeIdentifier;
import com.quarevan.shared.ruleparser.ASTInAggregate;
import com.quarevan.shared.ruleparser.ASTIsDefinedExpr;
import com.quarevan.shared.ruleparser.ASTLOPNode;
import com.quarevan.shared.ruleparser.ASTLiteral;
import com.quarevan.shared.ruleparser.ASTOrderByExpression;
import com.quarevan.shared.ruleparser.ASTReservedWord;
import com.quarevan.shared.ruleparser.ASTSystemFunction;
import com.quarevan.shared.ruleparser.IArithmeticNode;
import com.quarevan.shared.ruleparser.INode;
import com.quarevan.shared.ruleparser.INodeHelper;
import com.quarevan.shared.ruleparser.IPredicateNode;
import com.quarevan.shared.ruleparser.ISQLBuilderHelper;
import com.quarevan.shared.ruleparser.UnsupportedSQLElementException;
import com.quarevan.shared.utils.TypeUtils;
import com.quarevan.shared.utils.Utils;

import java.util.Collection;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Stack;
import java.util.Vector;

import org.openadaptor.util.DateHolder;
import org.openadaptor.util.DateTimeHolder;

public class SQLQueryStringBuilder {
	/**
	 * Column alias under which each member SELECT of a group query returns its member name as a
	 * string literal, so rows of the UNION ALL can be told apart.
	 */
	public static final String ENTITY_NAME_COLUMN = "BAS_ENTITY";

	protected IDomainVersion m_domainVersion;
	protected IDocumentDataSource m_dynamicValues;
	protected IDatabaseClientInterface m_dbInterface;
	protected INodeHelper m_nodeHelper;
	/**
	 * RefOwnerJoinInfo entries registered by dynamic IN expressions while the condition is
	 * rendered; addReferenceOwnerJoins turns them into JOIN clauses afterwards. Cleared between
	 * group members.
	 */
	protected HashSet m_refOwnerJoins;
	/**
	 * ReferencePath objects keyed by their original path (query name, dot, attribute path), so
	 * every use of the same path shares one instance and one alias. Only entries with m_used set
	 * produce joins.
	 */
	protected Hashtable m_refPaths;
	/**
	 * Holds one HashSet of extra conditions per open predicate, pushed by SQLHelper.startPredicate
	 * and popped by endPredicate; it is filled only while left joins are in use.
	 */
	private Stack m_extraConditionsForPredicate;
	/**
	 * Chooses LEFT JOIN over INNER JOIN for every join written afterwards. It is set by a sort on
	 * a shortcut attribute or by determineJoinType, and only determineJoinType sets it back to
	 * false.
	 */
	private boolean m_useLeftJoins;
	protected Query m_query;
	protected AttributeDisplayOptions[] m_attrsToReturn;
	protected boolean m_lockEntities;
	protected boolean m_selectDistinct;
	/**
	 * Set by buildDeleteString. It makes useAttributeAlias return bare column names and makes any
	 * reference join throw, since the DELETE has no table alias and no joins.
	 */
	protected boolean m_deleteMode;
	protected String m_tableDomain;
	protected String m_aggregateOperation;
	protected String m_aggregateOwner;
	protected String m_aggregateOwnerAttrName;
	protected IPredicateNode m_aggregateCondition;
	/**
	 * Names of the enclosing queries, outermost first, handed to builders created for subqueries
	 * so that paths naming an outer entity resolve to that entity's alias.
	 */
	private Vector m_outerQueryNames;
	/**
	 * Entity whose SELECT is being built: the query entity, or the current member while a group is
	 * expanded. It is read through getQueryOnName and by the alias helpers.
	 */
	private transient String m_curQueryOnName;
	/**
	 * Every alias written into the statement, kept across group members so that fixAliases can
	 * shorten all of them at the end.
	 */
	protected HashSet m_aliases;

	/**
	 * Uses the given return list; a null or empty list selects all columns, or only ID for groups.
	 */
	public SQLQueryStringBuilder(Query query,
				     AttributeDisplayOptions[] attrsToReturn,
				     boolean lockEntities,
				     boolean selectDistinct,
				     IDocumentDataSource dynamicValues,
				     IDatabaseClientInterface dbInterface,
				     INodeHelper nodeHelper,
				     IDomainVersion domainVersion,
				     String tableDomain)
	{
		m_query = query;
		init(lockEntities, selectDistinct, dynamicValues, dbInterface, nodeHelper, domainVersion, tableDomain);
		m_attrsToReturn = attrsToReturn;
	}

	/**
	 * Takes the return list from the query's default presentation, leaving it null when there is
	 * none.
	 */
	public SQLQueryStringBuilder(Query query,
				     boolean lockEntities,
				     IDocumentDataSource dynamicValues,
				     IDatabaseClientInterface dbInterface,
				     INodeHelper nodeHelper,
				     IDomainVersion domainVersion,
				     String tableDomain)
	{
		m_query = query;
		init(lockEntities, false, dynamicValues, dbInterface, nodeHelper, domainVersion, tableDomain);
		QueryPresentationInfo info = query.getDefaultPresentation();
		if(info == null)
			m_attrsToReturn = null;
		else
			m_attrsToReturn = info.getAttrsToReturn();
	}

	/**
	 * Leaves m_attrsToReturn null, so buildSelectString selects whole rows plus any calculated
	 * columns of the default presentation.
	 */
	public SQLQueryStringBuilder(Query query,
				     IDocumentDataSource dynamicValues,
				     IDatabaseClientInterface dbInterface,
				     INodeHelper nodeHelper,
				     IDomainVersion domainVersion,
				     String tableDomain)
	{
		m_query = query;
		init(false, false, dynamicValues, dbInterface, nodeHelper, domainVersion, tableDomain);
	}

	/**
	 * Aggregate form: m_query stays null, so only buildAggregateQueryString can be used, and error
	 * texts elsewhere name the aggregate operation instead of a query.
	 */
	public SQLQueryStringBuilder(String aggregateOperation,
				     String aggregateOwner,
				     String aggregateOwnerAttrName,
				     IPredicateNode aggregateCondition,
				     IDocumentDataSource dynamicValues,
				     IDatabaseClientInterface dbInterface,
				     INodeHelper nodeHelper,
				     IDomainVersion domainVersion,
				     String tableDomain)
	{
		m_aggregateOperation = aggregateOperation;
		m_aggregateOwner = aggregateOwner;
		m_aggregateOwnerAttrName = aggregateOwnerAttrName;
		m_aggregateCondition = aggregateCondition;
		init(false, false, dynamicValues, dbInterface, nodeHelper, domainVersion, tableDomain);
	}

	/**
	 * Builds the ORDER BY part first, then one SELECT (or one per group member, joined by UNION
	 * ALL), then shortens aliases and lets the database interface adjust the string. It returns
	 * the text together with the selected column names, the calculated column metadata and the
	 * reread flag.
	 */
	public QueryString buildQueryString()
	throws BuildQueryException, UnresolvedQueryException
	{
		if(m_query == null)
			throw new BuildQueryException("Cannot build query because it is not specified");

		String queryOnName = m_query.getQueryOnName();
		EntityGroup group = m_domainVersion.getEntityGroup(queryOnName);
		DomainVersionHelper dvh = new DomainVersionHelper(m_domainVersion);

		StringBuffer orderByStr = new StringBuffer();
		HashSet orderColNamesForGroups = new HashSet();
		ASTOrderByExpression[] orderByList = m_query.getSortList();
		// Sort paths are resolved before any SELECT is built because useAttributeAlias registers
		// and marks their reference paths, and those paths must already exist when the first FROM
		// clause writes its joins.
		if(orderByList != null && orderByList.length > 0) {
			m_curQueryOnName = queryOnName;
			boolean first = true;
			for(int i = 0; i < orderByList.length; i++) {
				ASTAttributeIdentifier attrId = orderByList[i].getAttribute();
				StrippedPath strippedPath = stripEntityOrGroupName(attrId.getAttributePath());
				// A sort entry that names only the entity or group itself, or that cannot be
				// resolved against this query, adds nothing to ORDER BY.
				if(strippedPath == null || strippedPath.m_strippedPath.length() == 0) {
					// Sorting by default order of qualifying entity on or group
					continue;
				}
				if(first) {
					first = false;
					orderByStr.append(" ORDER BY ");
				}
				else {
					orderByStr.append(",");
				}
				// For groups only the column name is used, because the ORDER BY applies to the
				// UNION ALL result, where the members' table aliases are not visible.
				String attrAlias = useAttributeAlias(strippedPath.m_queryOnName, strippedPath.m_strippedPath, true, null, group != null);
				EntityAttribute ea = attrId.getEntityAttribute();
				if(ea == null)
					ea = getAttribute(dvh.getEntityName(queryOnName), strippedPath.m_strippedPath, false);
				if(ea != null) {
					// An attribute defined by a shortcut path forces left joins;
					// handleQueryCondition then skips determineJoinType.
					if(ea.getShortcutPath() != null)
						m_useLeftJoins = true;
					orderByStr.append(m_dbInterface.getAttributeRepresentation(ea, attrAlias, m_domainVersion));
				}
				else
					orderByStr.append(attrAlias);
				// Unqualified sort columns of a group query are collected so that each member
				// SELECT adds them to its select list, since a UNION result can only be ordered by
				// selected columns.
				if(group != null && attrAlias.indexOf(".") == -1)
					orderColNamesForGroups.add(attrAlias);
				if(orderByList[i].m_descendingOrder)
					orderByStr.append(" DESC");
			}
		}

		StringBuffer queryStr = new StringBuffer();
		HashSet colNames = new HashSet();
		colNames.addAll(orderColNamesForGroups);
		boolean reReadForGroups = false;
		if(group != null) {
			Collection members = group.getMembers();
			if(members == null)
				throw new BuildQueryException("Group " + queryOnName + " has no members");
			Iterator iter = members.iterator();
			// Builds one SELECT per member, all with the same column layout so they can be joined
			// with UNION ALL; m_curQueryOnName tells every helper which member is current.
			while(iter.hasNext()) {
				m_curQueryOnName = (String)iter.next();
				if(queryStr.length() > 0)
					queryStr.append(" UNION ALL ");
				queryStr.append(buildSelectString(colNames, orderColNamesForGroups));
				// Joins and reference paths belong to one member, so they are dropped before the
				// next member's SELECT; m_aliases is kept.
				clearTransient();
			}
			// With no return list, each member SELECT holds only ID, the sort columns and the
			// member name instead of whole rows; this flag is passed on in the QueryString.
			reReadForGroups = m_attrsToReturn == null || m_attrsToReturn.length == 0;
		}
		else {
			m_curQueryOnName = queryOnName;
			queryStr.append(buildSelectString(colNames, orderColNamesForGroups));
		}
		if(orderByStr.length() > 0)
			queryStr.append(orderByStr);

		// Aliases are shortened only on the finished text, so one replacement runs over the select
		// list, joins, WHERE and ORDER BY together.
		String qs = fixAliases(queryStr.toString());
		qs = m_dbInterface.adjustQueryString(qs, m_query, m_lockEntities);

		// Calculated column metadata comes from the explicit return list or, failing that, from
		// the default presentation, which matches what buildSelectString adds.
		AttributeDisplayOptions[] ado = m_attrsToReturn;
		if(ado == null && m_query != null) {
			QueryPresentationInfo info = m_query.getDefaultPresentation();
			ado = info == null ? null : info.getAttrsToReturn();
		}

		// No column names are reported when none were recorded, as for an entity query that
		// selects all columns with '*'.
		return new QueryString(qs, colNames.size() > 0 ? colNames : null, getCalculatedColumns(ado), reReadForGroups);
	}

	/**
	 * Builds 'DELETE FROM <table>' with the query's condition. Groups are rejected. Because
	 * m_deleteMode is set before the condition is rendered, the condition may only use direct
	 * attributes of the entity, and any reference path throws.
	 */
	public String buildDeleteString()
	throws BuildQueryException, UnresolvedQueryException
	{
		if(m_query == null)
			throw new BuildQueryException("Cannot build query because it is not specified");

		String queryOnName = m_query.getQueryOnName();
		EntityGroup group = m_domainVersion.getEntityGroup(queryOnName);
		if(group != null)
			throw new BuildQueryException("Deleting for groups is not supported");

		StringBuffer queryStr = new StringBuffer("DELETE ");
		m_curQueryOnName = queryOnName;
		m_deleteMode = true;
		queryStr.append(" FROM ");
		// No table alias is written here, so useAttributeAlias emits the condition's columns
		// unqualified.
		queryStr.append(getTableName(m_domainVersion, m_curQueryOnName));
		handleQueryCondition(m_query.getSearchCondition(), queryStr);

		String qs = fixAliases(queryStr.toString());
		return m_dbInterface.adjustQueryString(qs, m_query, m_lockEntities);
	}

	/**
	 * Builds a single-value aggregate statement, with one SELECT per member joined by UNION ALL
	 * when the owner is a group. The result only passes through fixAliases, not through the
	 * database interface's adjustQueryString.
	 */
	public String buildAggregateQueryString()
	throws BuildQueryException, UnresolvedQueryException
	{
		if(m_aggregateOperation == null)
			throw new BuildQueryException("Cannot build aggregate query because it is not specified");

		StringBuffer queryStr = new StringBuffer();
		EntityGroup group = m_domainVersion.getEntityGroup(m_aggregateOwner);
		if(group != null) {
			Collection members = group.getMembers();
			if(members == null)
				throw new BuildQueryException("Group " + m_aggregateOwner + " has no members");
			Iterator iter = members.iterator();
			while(iter.hasNext()) {
				m_curQueryOnName = (String)iter.next();
				if(queryStr.length() > 0)
					queryStr.append(" UNION ALL ");
				queryStr.append(buildAggregateSelectString());
				clearTransient();
			}
		}
		else {
			m_curQueryOnName = m_aggregateOwner;
			queryStr.append(buildAggregateSelectString());
		}

		return fixAliases(queryStr.toString());
	}

	/**
	 * Empties the per-SELECT join state; m_useLeftJoins and m_aliases are left as they are.
	 */
	private void clearTransient()
	{
		m_refOwnerJoins.clear();
		m_refPaths.clear();
		m_extraConditionsForPredicate.clear();
	}
	
	/**
	 * Builds one SELECT for m_curQueryOnName: the select list, the member name column for groups,
	 * FROM with the entity alias, joins and WHERE from handleQueryCondition, then GROUP BY when
	 * the query groups. colNames collects the column names reported to the caller.
	 */
	protected String buildSelectString(HashSet colNames, HashSet orderColNamesForGroups)
	throws BuildQueryException, UnresolvedQueryException
	{
		StringBuffer selectStr = new StringBuffer("SELECT ");
		if(m_selectDistinct)
			selectStr.append("DISTINCT ");
		// Looks up the query's own name, not the current member, so this is non-null for every
		// member of a group query.
		EntityGroup group = m_domainVersion.getEntityGroup(m_query.getQueryOnName());
		Query.GroupByInfo groupByInfo = m_query == null ? null : m_query.getGroupByInfo();
		// A grouped query selects only the group column and its aggregations; the return list is
		// ignored.
		if(groupByInfo != null) {
			buildGroupBySelectString(selectStr, m_curQueryOnName, colNames);
		}
		else if(m_attrsToReturn == null || m_attrsToReturn.length == 0) {
			// Example for member Car with sort column plate: 'SELECT Car.ID,Car.plate'. ID is
			// skipped among the sort columns because it is already selected.
			if(group != null) {
				selectStr.append(m_curQueryOnName);
				selectStr.append(".");
				selectStr.append("ID");
				colNames.add("ID");

				Iterator iter = orderColNamesForGroups.iterator();
				while(iter.hasNext()) {
					String colName = (String)iter.next();
					if(!colName.equals("ID")) {
						selectStr.append(",");
						selectStr.append(m_curQueryOnName);
						selectStr.append(".");
						selectStr.append(colName);
					}
				}
			}
			else {
				// A plain entity query with no return list selects every column of its table, and
				// colNames stays unchanged.
				selectStr.append(m_curQueryOnName);
				selectStr.append(".*");
			}
			// Calculated columns of the default presentation are still appended after the '*' or
			// ID list, each as its expression AS the attribute name.
			if(m_query != null) {
				AttributeDisplayOptions[] ado = null;
				QueryPresentationInfo info = m_query.getDefaultPresentation();
				if(info != null)
					ado = info.getAttrsToReturn();
				if(ado != null) {
					for(int i = 0; i < ado.length; i++) {
						if(ado[i].m_calculation != null && ado[i].m_calculation.length() > 0) {
							selectStr.append(",");
							addCalculation(ado[i].m_calculation, ado[i].m_attrName, selectStr);
						}
					}
				}
			}
		}
		else {
			buildSelectList(m_curQueryOnName, colNames, selectStr);
		}
		// Each member SELECT adds ,'Car' AS BAS_ENTITY (for member Car), which tags the unioned
		// rows with their source entity.
		if(group != null) {
			selectStr.append(",'");
			selectStr.append(m_curQueryOnName);
			selectStr.append("' AS ");
			selectStr.append(ENTITY_NAME_COLUMN);
		}

		selectStr.append(" FROM ");
		selectStr.append(getTableName(m_domainVersion, m_curQueryOnName));
		// The table alias is the entity or member name itself, which is the prefix that all column
		// references and join aliases start from.
		selectStr.append(getTableAlias());
		selectStr.append(m_curQueryOnName);
		handleQueryCondition(m_query.getSearchCondition(), selectStr);

		// The group column is written qualified by the current entity, matching the select list
		// built by buildGroupBySelectString.
		if(groupByInfo != null) {
			selectStr.append(" GROUP BY ");
			String cn = getColumnName(m_curQueryOnName, groupByInfo.m_groupAttrName);
			String colName = m_curQueryOnName + "." + cn;
			selectStr.append(colName);
		}

		return selectStr.toString();
	}
	
	/**
	 * Builds the select list for a grouped query. Example: group attribute region with aggregation
	 * SUM of amount on Sale gives 'Sale.region,SUM(Sale.amount) AS amount'. The group column is
	 * recorded qualified, and each aggregate column under its bare alias.
	 */
	protected void buildGroupBySelectString(StringBuffer selectStr, String queryOnName, HashSet colNames)
	{
		Query.GroupByInfo info = m_query.getGroupByInfo();
		String cn = getColumnName(queryOnName, info.m_groupAttrName);
		String colName = queryOnName + "." + cn;
		colNames.add(colName);
		selectStr.append(colName);
		for(Query.GroupAggregation ga : info.m_aggregations) {
			String aggrColName = getColumnName(queryOnName, ga.m_aggrAttrName);
			colNames.add(aggrColName);
			selectStr.append(",");
			selectStr.append(ga.m_aggregateFunc);
			selectStr.append("(");
			selectStr.append(queryOnName);
			selectStr.append(".");
			selectStr.append(aggrColName);
			selectStr.append(") AS ");
			selectStr.append(aggrColName);
		}
	}

	/**
	 * Example: operation MAX on attribute amount of Order gives 'SELECT MAX(Order.amount) FROM
	 * <table><alias>Order', followed by the joins and WHERE for m_aggregateCondition.
	 */
	private String buildAggregateSelectString()
	throws BuildQueryException, UnresolvedQueryException
	{
		StringBuffer selectStr = new StringBuffer("SELECT ");
		selectStr.append(m_aggregateOperation);
		selectStr.append("(");
		// COUNT counts rows, so the attribute is not used; the operation name is compared ignoring
		// case.
		if(m_aggregateOperation.equalsIgnoreCase("COUNT"))
			selectStr.append("*");
		else
			selectStr.append(m_curQueryOnName + "." + getColumnName(m_curQueryOnName, m_aggregateOwnerAttrName));
		selectStr.append(")");

		selectStr.append(" FROM ");
		selectStr.append(getTableName(m_domainVersion, m_curQueryOnName));
		selectStr.append(getTableAlias());
		selectStr.append(m_curQueryOnName);
		handleQueryCondition(m_aggregateCondition, selectStr);

		return selectStr.toString();
	}

	/**
	 * Replaces each registered alias whose length is at least the database's column name limit
	 * with 'A' plus the absolute hash code of the alias, cut to maxLength - 1 characters. Example:
	 * with a limit of 30, a 34-character alias whose hashCode is -123456 is replaced by A123456. A
	 * limit of -1 means no limit.
	 */
	private String fixAliases(String queryStr)
	{
		String s = queryStr;
		Iterator iter = m_aliases.iterator();
		while(iter.hasNext()) {
			String alias = (String)iter.next();
			int maxLength = m_dbInterface.getMaxColumnNameLength();
			if(maxLength != -1 && alias.length() >= maxLength) {
				String hash = "A" + Math.abs(alias.hashCode());
				if(hash.length() >= maxLength)
					hash = hash.substring(0, maxLength - 1);
				s = Utils.replaceString(s, alias, hash);
			}
		}
		return s;
	}

	/**
	 * Overridable hook. Here the table name depends only on m_tableDomain, the entity name and the
	 * database interface; the domainVersion argument is not read.
	 */
	protected String getTableName(IDomainVersion domainVersion, String queryOnName)
	{
		return PersistenceUtils.getEntityTableName(m_tableDomain, queryOnName, m_dbInterface);
	}

	/**
	 * Overridable hook that maps an attribute name to its column; here the name is used unchanged.
	 */
	protected String getColumnName(String entityName, String attrName)
	{
		return attrName;
	}

	protected String getQueryOnName()
	{
		return m_curQueryOnName;
	}

	protected String getTableAlias()
	{
		return " " + m_dbInterface.getAliasString() + " ";
	}

	/**
	 * Writes the explicit return list. Plain names become qualified columns or calculations,
	 * 'ref.ID' becomes the three stored reference columns, and any other dotted path becomes a
	 * flattened column of the same table. The first entry written gets no leading comma.
	 */
	protected void buildSelectList(String queryOnName, HashSet colNames, StringBuffer selectStr)
	throws BuildQueryException
	{
		boolean first = true;
		for(int i = 0; i < m_attrsToReturn.length; i++) {
			String attr = m_attrsToReturn[i].m_attrName;
			int idx = attr.indexOf(".");
			if(idx == -1) {
				if(!first)
					selectStr.append(",");
				if(m_attrsToReturn[i].m_calculation != null && m_attrsToReturn[i].m_calculation.length() > 0) {
					colNames.add(attr);
					addCalculation(m_attrsToReturn[i].m_calculation, attr, selectStr);
				}
				else {
					String cn = getColumnName(queryOnName, attr);
					String colName = queryOnName + "." + cn;
					colNames.add(colName);
					EntityAttribute ea = getAttribute(queryOnName, attr, false);
					// Encrypted attributes are read through the database's decryption expression
					// and aliased back to the plain column name, so the result column keeps its
					// name.
					if(ea != null && ea.getEncryptionKeyId() != null) {
						selectStr.append(m_dbInterface.getDecryptionString(colName, ea.getEncryptionKeyId(), m_domainVersion.getDatabaseEncryptionKey()));
						selectStr.append(" AS ");
						selectStr.append(cn);
					}
					else
						selectStr.append(colName);
				}
				first = false;
			}
			else {
				String refAttrName = attr.substring(0, idx);
				String remainingPath = attr.substring(idx + 1);
				// Example: 'customer.ID' on Order selects Order.customer_REN, Order.customer_RID
				// and Order.customer_RMA through buildSelectStrForSingleRef.
				if(remainingPath.equals("ID")) {
					buildSelectStrForSingleRef(queryOnName, refAttrName, first, colNames, selectStr);
					first = false;
				}
				else {
					if(!first)
						selectStr.append(",");
					// Other dotted paths are read as columns of the entity's own table, so no join
					// is needed; the recorded column name is unqualified.
					String colName = PersistenceUtils.oaPathToColumnName(attr);
					selectStr.append(queryOnName + "." + colName);
					colNames.add(colName);
					first = false;
				}
			}
		}
	}

	/**
	 * Writes the REN, RID and RMA columns of a single reference, each qualified as
	 * queryOnName.refAttr_SUFFIX, and records all three in colNames.
	 */
	protected void buildSelectStrForSingleRef(String queryOnName,
						  String refAttrName,
						  boolean first,
						  HashSet colNames,
						  StringBuffer selectStr)
	{
		String prefix = queryOnName + "." + refAttrName + "_";
		String colName = prefix + "REN";
		colNames.add(colName);
		if(!first)
			selectStr.append(",");
		selectStr.append(colName);

		colName = prefix + "RID";
		colNames.add(colName);
		selectStr.append(",");
		selectStr.append(colName);

		colName = prefix + "RMA";
		colNames.add(colName);
		selectStr.append(",");
		selectStr.append(colName);
	}

	/**
	 * Parses the calculation as an arithmetic expression, resolves its attribute identifiers
	 * against the domain, renders it through a fresh SQLHelper and writes 'expr AS colName'.
	 */
	private void addCalculation(String calculation, String colName, StringBuffer selectStr)
	throws BuildQueryException
	{
		try {
			IArithmeticNode arNode = RuleUtils.validateArithmeticExpression(calculation, m_domainVersion);
			SQLHelper helper = createSQLHelper();
			Collection<ASTAttributeIdentifier> attrIds = arNode.getAttributeIdentifiers();
			if(attrIds != null) {
				for(ASTAttributeIdentifier attrId : attrIds) {
					helper.resolveAttribute(attrId);
				}
			}
			String sqlExpr = arNode.toSQL(helper);
			selectStr.append(sqlExpr);
			selectStr.append(" AS ");
			selectStr.append(colName);
		}
		catch(Exception e) {
			throw new BuildQueryException("Invalid calculated column expression " + calculation);
		}
	}

	/**
	 * Appends joins and WHERE for the given condition. The join kind must be known before
	 * rendering, because SQLHelper collects extra conditions only in left-join mode. The joins can
	 * only be written after rendering, because rendering is what registers and marks the paths and
	 * owner joins. A null condition still writes joins registered earlier, such as those for sort
	 * paths.
	 */
	private void handleQueryCondition(IPredicateNode queryCondition, StringBuffer selectStr)
	throws BuildQueryException, UnresolvedQueryException
	{
		String predicateStr = null;
		if(queryCondition != null) {
			if(!m_useLeftJoins)
				determineJoinType(queryCondition);
			predicateStr = handlePredicate(queryCondition);
		}
		// Reference joins are written before owner joins; each helper returns null or an empty
		// string when it has nothing to add.
		String joinStr = addReferenceJoins();
		if(m_refOwnerJoins.size() > 0) {
			String refStr = addReferenceOwnerJoins();
			if(joinStr != null)
				joinStr += refStr;
			else
				joinStr = refStr;
		}
			
		if(joinStr != null) {
			selectStr.append(" ");
			selectStr.append(joinStr);
		}

		if(predicateStr != null) {
			selectStr.append(" WHERE ");
			selectStr.append(predicateStr);
		}
	}

	/**
	 * Decides between inner and left joins before the condition is rendered. Left joins are chosen
	 * when a path passes through or names a group, when registered reference paths have different
	 * aliases, or when checkPredicate finds OR, IN aggregate or IS DEFINED on a reference. As a
	 * side effect, every reference path of the condition is registered in m_refPaths, not yet
	 * marked used.
	 */
	private void determineJoinType(IPredicateNode queryCondition)
	throws BuildQueryException
	{
		m_useLeftJoins = false;
		Collection attrIds = queryCondition.getAttributeIdentifiers();
		if(attrIds != null && attrIds.size() > 0) {
			Iterator iter = attrIds.iterator();
			while(iter.hasNext()) {
				ASTAttributeIdentifier attrId = (ASTAttributeIdentifier)iter.next();
				StrippedPath stripped = checkAttributeNode(attrId);
				if(stripped != null) {
					if(stripped.m_strippedPath.length() > 0) {
						ReferencePath refPath = buildReferencePath(stripped.m_queryOnName, stripped.m_strippedPath, null);
						if(refPath != null) {
							refPath = addReferencePath(refPath);
							// A path that crosses a group member list forces left joins.
							if(refPath.usesGroups()) {
								m_useLeftJoins = true;
								continue;
							}
						}
					}
					else if(m_domainVersion.getEntityGroup(Utils.getObjectName(attrId.getAttributePath())) != null) {
						m_useLeftJoins = true;
					}
				}
			}
		}
		// Compares the first registered alias with each of the others; a single distinct alias
		// keeps inner joins. Example: aliases A_b and A_b_c differ, so left joins are used.
		if(!m_useLeftJoins) {
			String prevAlias = null;
			Iterator iter = m_refPaths.values().iterator();
			while(iter.hasNext()) {
				ReferencePath refPath = (ReferencePath)iter.next();
				if(prevAlias == null) {
					prevAlias = refPath.m_alias;
				}
				else {
					if(!prevAlias.equals(refPath.m_alias)) {
						// Reference paths with different aliases require "left" joins
						m_useLeftJoins = true;
						break;
					}
				}
			}
			if(!m_useLeftJoins)
				m_useLeftJoins = checkPredicate(queryCondition, false);
		}
	}

	/**
	 * Resolves queryOnName.attrPath through the domain model and wraps it with its alias. It
	 * returns null for an empty path or for a path that stays on the query entity. A shortcut
	 * attribute is replaced by its shortcut path before analysis, so joins follow the expanded
	 * path while m_orgPath keeps the path as written. Any failure becomes a BuildQueryException.
	 */
	private ReferencePath buildReferencePath(String queryOnName, String attrPath, String matchingAttrInReferred)
	throws BuildQueryException
	{
		if(attrPath == null || attrPath.length() == 0)
			return null;
		try {
			DomainVersionHelper dvh = new DomainVersionHelper(m_domainVersion);
			String orgPath = queryOnName + "." + attrPath;
			DomainVersionHelper.ObjectDescription od = dvh.analysePath(orgPath, null, null);
			if(od.m_attrName != null) {
				EntityAttribute ea = dvh.findAttribute(od);
				if(ea == null)
					throw new BuildQueryException("Unable to find attribute " + attrPath + " in the business object " + queryOnName);
				String shortcutPath = ea.getShortcutPath();
				// Example: on Order, attrPath customer.city with shortcut address.city is analysed
				// as Order.customer.address.city.
				if(shortcutPath != null) {
					String expandedPath = null;
					int idx = attrPath.lastIndexOf(".");
					if(idx == -1)
						expandedPath = queryOnName + "." + shortcutPath;
					else
						expandedPath = queryOnName + "." + attrPath.substring(0, idx + 1) + shortcutPath;
					od = dvh.analysePath(expandedPath, null, null);
				}
			}
			// A single object means the attribute belongs to the query entity and needs no join.
			if(od.m_objectNames.size() == 1) {
				// this is a path for an attribute of query entity
				return null;
			}

			String alias = buildAlias(od, -1, null);
			return new ReferencePath(orgPath, od, alias, matchingAttrInReferred);
		}
		catch(Exception e) {
			throw new BuildQueryException("Unable to build alias for the following attribute " + attrPath + " " + e.getMessage());
		}
	}

	/**
	 * Joins the reference attribute names with '_' into the alias of the last object on the path,
	 * appending a member name after each segment whose object is a member list. By default the
	 * last member is used; idx and member substitute a given member at one position. Example:
	 * names [A, b, c] with plain objects give A_b_c; if the object at position 2 is a list ending
	 * in M2 the alias is A_b_c_M2, or A_b_c_M1 with idx 2 and member M1.
	 */
	private String buildAlias(DomainVersionHelper.ObjectDescription od, int idx, String member)
	{
		String ownerName = null;

		// Owner name is the last object name in our path-based notation
		Object attrOwner = od.m_objectNames.lastElement();
		if(attrOwner instanceof Vector) {
			Vector members = (Vector)attrOwner;
			ownerName = (String)members.lastElement();
		}

		if(attrOwner instanceof String) {
			ownerName = (String)attrOwner;
		}

		StringBuffer alias = new StringBuffer();
		for(int i = 0; i < od.m_refAttrNames.size(); i++) {
			String attrName = (String)od.m_refAttrNames.get(i);
			if(i != 0)
				alias.append("_");

			String curAlias = null;
			Object objName = od.m_objectNames.get(i);
			if(objName instanceof String)
				curAlias = attrName;
			else if(i == od.m_refAttrNames.size() - 1) {
				curAlias = attrName + "_" + (i == idx && member != null ? member : ownerName);
			}
			else {
				Vector<String> objNames = (Vector)objName;
				curAlias = attrName + "_" + (i == idx && member != null ? member : objNames.lastElement());
			}
			alias.append(curAlias);
		}
		return alias.toString();
	}

	/**
	 * Returns true when the predicate tree needs left joins: any OR node, any IN aggregate, or an
	 * IS DEFINED on a registered path that ends at a reference rather than an attribute. Children
	 * are checked depth first, the first hit ends the search, and inExpressionEncountered is only
	 * passed down.
	 */
	private boolean checkPredicate(IPredicateNode predicate, boolean inExpressionEncountered)
	{
		if(predicate instanceof ASTLOPNode) {
			if(!((ASTLOPNode)predicate).isANDNode())
				// This is OR. We have to use "left" joins
				return true;
		}

		if(predicate instanceof ASTInAggregate)
			// "IN" aggregate cannot use inner joins
			return true;

		if(predicate instanceof ASTIsDefinedExpr) {
			ASTAttributeIdentifier attrId = ((ASTIsDefinedExpr)predicate).getAttributeIdentifier();
			StrippedPath stripped = checkAttributeNode(attrId);
			if(stripped != null) {
				ReferencePath refPath = findReferencePath(stripped.m_queryOnName, stripped.m_strippedPath);
				if(refPath != null && refPath.m_od.m_attrName == null)
					return true;
			}
		}

		Collection children = predicate.getChildPredicates();
		if(children == null || children.size() == 0)
			return false;
		Iterator iter = children.iterator();
		while(iter.hasNext()) {
			IPredicateNode child = (IPredicateNode)iter.next();
			if(checkPredicate(child, inExpressionEncountered))
				return true;
		}
		               
		return false;
	}

	/**
	 * Returns the already registered path when one exists for the same original path, so callers
	 * must use the returned instance; its m_used flag and alias are shared.
	 */
	private ReferencePath addReferencePath(ReferencePath refPath)
	{
		if(refPath == null)
			return null;
		ReferencePath existPath = (ReferencePath)m_refPaths.get(refPath.m_orgPath);
		if(existPath != null)
			return existPath;
		m_refPaths.put(refPath.m_orgPath, refPath);
		return refPath;
	}

	private ReferencePath findReferencePath(String queryOnName, String attrPath)
	{
		return (ReferencePath)m_refPaths.get(queryOnName + "." + attrPath);
	}

	/**
	 * Writes the joins for every reference path that rendering marked as used. usedAliases is
	 * shared across paths, so a prefix common to several paths, such as A_b for A_b_c and A_b_d,
	 * is joined only once.
	 */
	private String addReferenceJoins()
	throws BuildQueryException, UnresolvedQueryException
	{
		StringBuffer buffer = new StringBuffer();

		String domainName = m_domainVersion.getDomainName();

		HashSet usedAliases = new HashSet();
		Iterator iter = m_refPaths.values().iterator();
		while(iter.hasNext()) {
			ReferencePath refPath = (ReferencePath)iter.next();
			if(!refPath.m_used)
				continue;
			processReferencePath(refPath, buffer, domainName, usedAliases);
		}

		return buffer.length() == 0 ? null : buffer.toString();
	}

	/**
	 * Walks one path object by object and writes a join for each step not yet joined. Each step
	 * joins the previous alias to joinWithAlias_refAttr, following the stored reference forward
	 * when it is persistable and the referred entity's matching back-reference otherwise.
	 */
	private void processReferencePath(ReferencePath refPath,
					  StringBuffer buffer,
					  String domainName,
					  HashSet usedAliases)
	throws BuildQueryException, UnresolvedQueryException
	{
		String prevAlias = null;
		int sz = refPath.m_od.m_objectNames.size();
		for(int i = 0; i < sz - 1; i++) {
			Object objName = refPath.m_od.m_objectNames.get(i);
			String attrName = (String)refPath.m_od.m_refAttrNames.get(i);
			String refAttrName = (String)refPath.m_od.m_refAttrNames.get(i + 1);

			// Example: names [A, b, c] give the join A to A_b at step 0 and A_b to A_b_c at step
			// 1, ending at the alias that buildAlias gives the path.
			String joinWithAlias = prevAlias == null ? attrName : prevAlias;
			String joinAlias = joinWithAlias + "_" + refAttrName;

			String refOwnerName = null;
			if(objName instanceof String)
				refOwnerName = (String)objName;
			else {
				// For a group step the attribute is looked up on the first member; it must exist
				// there, or getAttribute throws.
				refOwnerName = (String)((Collection)objName).iterator().next();
			}
			EntityAttribute refAttr = getAttribute(refOwnerName, refAttrName, true);

			String refStr = null;
			Object refNames = refPath.m_od.m_objectNames.get(i + 1);

			// A step already joined for an earlier path is skipped, but prevAlias still advances
			// below.
			if(!usedAliases.contains(joinAlias)) {
				if(refAttr.isPersistable()) {
					refStr = createReferenceString(domainName,
								       objName,
								       refAttr,
								       refNames,
								       joinWithAlias,
								       refAttrName,
								       refPath.m_matchingAttrInReferred,
								       false);
				}
				else {
					// A non-persistable reference is stored as the referred entity's matching
					// attribute pointing back, so owner and referred are swapped and backRefJoin
					// is set. Only the first matching attribute is used.
					HashSet matchingAttrs = refAttr.getMatchingAttributes();
					if(matchingAttrs == null || matchingAttrs.size() == 0)
						throw new BuildQueryException("Invalid matching attribute for " + refAttr.getName());
					String refEntity = null;
					if(refNames instanceof String) {
						refEntity = (String)refNames;
					}
					else {
						refEntity = (String)((Vector)refNames).firstElement();
					}
					String matchingAttr = (String)matchingAttrs.iterator().next();
					EntityAttribute backRefAttr = getAttribute(refEntity, matchingAttr, true);
					// When the back-reference can match several attributes, the reference name is
					// passed along so that the join also filters on its RMA column.
					refStr = createReferenceString(domainName,
								       refNames,
								       backRefAttr,
								       objName, // keep in mind backRefJoin flag!
								       joinWithAlias,
								       refAttrName,
								       EntityAttribute.hasMultipleMatching(backRefAttr) ? refAttr.getName() : null,
								       true);
				}
				if(refStr != null)
					buffer.append(refStr);
				usedAliases.add(joinAlias);
			}

			// The next step starts from the alias just joined, including the last member name for
			// a group, which matches the aliases that getTableToJoinAlias and buildAlias produce.
			if(refNames instanceof String)
				prevAlias = joinWithAlias + "_" + refAttrName;
			else
				prevAlias = joinWithAlias + "_" + refAttrName + "_" + (String)((Vector)refNames).lastElement();
		}
	}

	/**
	 * Writes one join per registered owner join. Each join restricts the owner's ID to the
	 * collected ids, e.g. 'AND Team_members_RO.ID=5'.
	 */
	protected String addReferenceOwnerJoins()
	throws BuildQueryException, UnresolvedQueryException
	{
		StringBuffer buffer = new StringBuffer();
		Iterator iter = m_refOwnerJoins.iterator();
		while(iter.hasNext()) {
			RefOwnerJoinInfo joinInfo = (RefOwnerJoinInfo)iter.next();
			// Only a member list (Vector) triggers group expansion; a plain entity name yields
			// null.
			Vector groupMembers = joinInfo.m_groupMembers == null || joinInfo.m_groupMembers instanceof Vector ? (Vector)joinInfo.m_groupMembers : null;
			// A list attribute is held in the owner's reference table, so that table is joined on
			// RID equal to the entity's ID, and FIELD_NAME restricts it to this attribute.
			if(joinInfo.m_refOwnerAttr.isArray()) {
				String table = PersistenceUtils.getRefTableName(m_tableDomain, joinInfo.m_refOwnerName, m_dbInterface);
				String refJoinAlias = joinInfo.getAlias();

				m_aliases.add(refJoinAlias);
				m_aliases.add(joinInfo.m_entityAlias);

				buffer.append(" " + getJoin() + " ");
				buffer.append(table);
				buffer.append(getTableAlias());
				buffer.append(refJoinAlias);
				buffer.append(" ON ");
				StringBuffer memberStr = new StringBuffer();
				memberStr.append(refJoinAlias);
				memberStr.append(".");
				memberStr.append("RID");
				memberStr.append("=");
				memberStr.append(joinInfo.m_entityAlias);
				memberStr.append(".");
				memberStr.append("ID");

				// For a group entity the ON condition becomes an OR over the alias of each member.
				if(groupMembers != null)
					buffer.append(buildGroupMembers(joinInfo.m_entityAlias, groupMembers, memberStr.toString()));
				else
					buffer.append(memberStr);
				buffer.append(" AND ");
				buffer.append(joinInfo.getSQLString());
				buffer.append(" AND ");
				buffer.append(refJoinAlias);
				buffer.append(".");
				buffer.append("FIELD_NAME");
				buffer.append("='");
				buffer.append(joinInfo.m_refOwnerAttr.getName());
				buffer.append("'");
			}
			else {
				// A single reference is joined through the owner's entity table, on its RID column
				// for the attribute.
				String table = getTableName(m_domainVersion, joinInfo.m_refOwnerName);
				String refJoinAlias = joinInfo.getAlias();

				m_aliases.add(refJoinAlias);
				m_aliases.add(joinInfo.m_entityAlias);

				buffer.append(" " + getJoin() + " ");
				buffer.append(table);
				buffer.append(getTableAlias());
				buffer.append(refJoinAlias);
				buffer.append(" ON ");
				StringBuffer memberStr = new StringBuffer();
				memberStr.append(refJoinAlias);
				memberStr.append(".");
				memberStr.append(PersistenceUtils.oaPathToColumnName(joinInfo.m_refOwnerAttr.getName() + "." + "RID"));
				memberStr.append("=");
				memberStr.append(joinInfo.m_entityAlias);
				memberStr.append(".");
				memberStr.append("ID");

				if(groupMembers != null)
					buffer.append(buildGroupMembers(joinInfo.m_entityAlias, groupMembers, memberStr.toString()));
				else
					buffer.append(memberStr);
				buffer.append(" AND ");
				buffer.append(joinInfo.getSQLString());
			}
		}
		return buffer.toString();
	}

	/**
	 * Wraps patternStr in parentheses and ORs in a copy for each other member, with the last
	 * member's suffix in the alias replaced. Example: alias E_x_M2, members [M1, M2] and pattern
	 * R.RID=E_x_M2.ID give (R.RID=E_x_M2.ID OR R.RID=E_x_M1.ID). The new aliases are registered
	 * for fixAliases.
	 */
	private String buildGroupMembers(String lastMemberAlias,
					 Vector groupMembers,
					 String patternStr)
	{
		StringBuffer buffer = new StringBuffer();
		buffer.append("(");
		buffer.append(patternStr);
		String lastMember = (String)groupMembers.lastElement();
		Iterator iter = groupMembers.iterator();
		while(iter.hasNext()) {
			String member = (String)iter.next();
			String newAlias = Utils.replaceString(lastMemberAlias, "_" + lastMember, "_" + member);
			if(!newAlias.equals(lastMemberAlias)) {
				m_aliases.add(newAlias);
				String newStr = Utils.replaceString(patternStr, lastMemberAlias, newAlias);
				buffer.append(" OR ");
				buffer.append(newStr);
			}
		}
		buffer.append(")");
		return buffer.toString();
	}

	/**
	 * Writes the joins for one reference step. Owner and referred side may each be a name or a
	 * member collection and are normalised to collections. A non-list reference then gets one join
	 * per referred-owner pair, and a list reference is handed to createReferenceStringForMRef.
	 * Throws in delete mode.
	 */
	protected String createReferenceString(String domainName,
					       Object refOwner,
					       EntityAttribute refAttr,
					       Object refEntities,
					       String joinWithAlias,
					       String curAttrName,
					       String matchingAttrInReferred,
					       boolean backRefJoin)
	throws BuildQueryException
	{
		if(m_deleteMode)
			throw new BuildQueryException("This query is not supported for delete operations");

		String refAttrName = refAttr.getName();
		// These are the flattened columns that hold the reference's target id and its matching
		// value.
		String refAttrNameRefId = PersistenceUtils.oaPathToColumnName(refAttrName + "." + "RID");
		String refMatching = PersistenceUtils.oaPathToColumnName(refAttrName + "." + "RMA");

		Collection refEntitiesCol = null;
		if(refEntities instanceof String) {
			refEntitiesCol = new Vector(1);
			refEntitiesCol.add((String)refEntities);
		}
		else
			refEntitiesCol = (Collection)refEntities;
		Collection refOwnerCol = null;
		if(refOwner instanceof String) {
			refOwnerCol = new Vector(1);
			refOwnerCol.add((String)refOwner);
		}
		else
			refOwnerCol = (Collection)refOwner;

		if(refAttr.isArray()) {
			return createReferenceStringForMRef(domainName,
							    refOwner,
							    refAttrName,
							    refEntities,
							    joinWithAlias,
							    curAttrName,
							    backRefJoin,
							    matchingAttrInReferred,
							    refEntitiesCol,
							    refOwnerCol);
		}

		StringBuffer buffer = new StringBuffer();
		String joinSpec = getJoin();

		Iterator iter = refEntitiesCol.iterator();
		while(iter.hasNext()) {
			String refEntity = (String)iter.next();
			Iterator rIter = refOwnerCol.iterator();
			while(rIter.hasNext()) {
				String refOwnerName = (String)rIter.next();
				// Back-reference: the table of refOwnerName holds the reference, so it is joined
				// with its RID column equal to the previous alias's ID, and the matching filter
				// applies to the joined table.
				if(backRefJoin) {
					String joinTable = getTableName(m_domainVersion, refOwnerName);
					String jwa = getJoinWithAlias(joinWithAlias, refEntitiesCol, refEntity);
					String tableToJoinAlias = getTableToJoinAlias(jwa, curAttrName, refOwner, refOwnerName);

					m_aliases.add(jwa);
					m_aliases.add(tableToJoinAlias);
					String joinStr = " " + joinSpec + " " + joinTable + getTableAlias() + tableToJoinAlias +
							 " ON " + jwa + "." + "ID" + "=" + tableToJoinAlias + "." + refAttrNameRefId;
					if(matchingAttrInReferred != null)
						joinStr += (" AND " + tableToJoinAlias + "." + refMatching + "='" + matchingAttrInReferred + "'");
					buffer.append(joinStr);
				}
				else {
					// Forward reference: the previous alias holds the RID column and the referred
					// table is joined on its ID; the matching filter applies to the previous
					// alias.
					String joinTable = getTableName(m_domainVersion, refEntity);
					String jwa = getJoinWithAlias(joinWithAlias, refOwnerCol, refOwnerName);
					String tableToJoinAlias = getTableToJoinAlias(jwa, curAttrName, refEntities, refEntity);

					m_aliases.add(jwa);
					m_aliases.add(tableToJoinAlias);
					String joinStr = " " + joinSpec + " " + joinTable + getTableAlias() + tableToJoinAlias +
							 " ON " + jwa + "." + refAttrNameRefId + "=" + tableToJoinAlias + "." + "ID";
					if(matchingAttrInReferred != null)
						joinStr += (" AND " + jwa + "." + refMatching + "='" + matchingAttrInReferred + "'");
					buffer.append(joinStr);
				}
			}
		}

		return buffer.toString();
	}

	/**
	 * List references go through the owner's reference table, whose ID, RID, FIELD_NAME and RMA
	 * columns the joins below use for owner, target, attribute and matching value. For each owner
	 * that table is joined once, before the first referred entity's join, and later entities reuse
	 * its alias.
	 */
	private String createReferenceStringForMRef(String domainName,
						    Object refOwner,
						    String refAttrName,
						    Object refEntities,
						    String joinWithAlias,
						    String curAttrName,
						    boolean backRefJoin,
						    String matchingAttrInReferred,
						    Collection refEntitiesCol,
						    Collection refOwnerCol)
	throws BuildQueryException
	{
		if(m_deleteMode)
			throw new BuildQueryException("This query is not supported for delete operations");

		StringBuffer buffer = new StringBuffer();
		String joinSpec = getJoin();

		Iterator rIter = refOwnerCol.iterator();
		while(rIter.hasNext()) {
			String refOwnerName = (String)rIter.next();
			String refListTable = PersistenceUtils.getRefTableName(m_tableDomain, refOwnerName, m_dbInterface);
			// The alias combines owner, previous alias and attribute, so the same list reached
			// from two places gets two reference-table joins.
			String refListTableAlias = "ER_" + refOwnerName + "_" + joinWithAlias + "_" + refAttrName;
			m_aliases.add(refListTableAlias);

			int i = 0;
			Iterator iter = refEntitiesCol.iterator();
			while(iter.hasNext()) {
				String refEntity = (String)iter.next();
				String joinStr = "";
				if(backRefJoin) {
					String joinTable = getTableName(m_domainVersion, refOwnerName);
					String jwa = getJoinWithAlias(joinWithAlias, refEntitiesCol, refEntity);
					String tableToJoinAlias = getTableToJoinAlias(jwa, curAttrName, refOwner, refOwnerName);

					m_aliases.add(jwa);
					m_aliases.add(tableToJoinAlias);
					joinStr = " " + joinSpec + " " + joinTable + getTableAlias() + tableToJoinAlias +
							 " ON " + refListTableAlias + "." + "ID" + "=" + tableToJoinAlias + "." + "ID";
					if(matchingAttrInReferred != null)
						joinStr += (" AND " + refListTableAlias + "." + "RMA" + "='" + matchingAttrInReferred + "'");
					// The reference-table join is prepended only for the first entity, so it
					// precedes every join that uses its alias. In this direction the reference
					// table is matched on RID and FIELD_NAME, and the entity on the table's ID.
					if(i == 0) {
						joinStr = " " + joinSpec + " " + refListTable + getTableAlias() +
							  refListTableAlias + " ON " + jwa + "." + "ID" + "=" +
							  refListTableAlias + "." + "RID" + " AND " +
							  refListTableAlias + "." + "FIELD_NAME" + "=" +
							  "'" + refAttrName + "'" + joinStr;
					}
				}
				else {
					String joinTable = PersistenceUtils.getEntityTableName(m_tableDomain, refEntity, m_dbInterface);
					String jwa = getJoinWithAlias(joinWithAlias, refOwnerCol, refOwnerName);
					String tableToJoinAlias = getTableToJoinAlias(jwa, curAttrName, refEntities, refEntity);

					m_aliases.add(jwa);
					m_aliases.add(tableToJoinAlias);
					joinStr = " " + joinSpec + " " + joinTable + getTableAlias() + tableToJoinAlias +
							 " ON " + refListTableAlias + "." + "RID" + "=" + tableToJoinAlias + "." + "ID" +
							 " AND " + refListTableAlias + "." + "FIELD_NAME" + "=" +
							 "'" + refAttrName + "'";
					if(matchingAttrInReferred != null)
						joinStr += (" AND " + refListTableAlias + "." + "RMA" + "='" + matchingAttrInReferred + "'");

					// Here the reference table is matched on the owner's ID, and FIELD_NAME is
					// checked in each entity's join instead.
					if(i == 0) {
						joinStr = " " + joinSpec + " " + refListTable + getTableAlias() +
							  refListTableAlias + " ON " + jwa + "." + "ID" + "=" +
							  refListTableAlias + "." + "ID" + joinStr;
					}
				}

				buffer.append(joinStr);
				i++;
			}
		}

		return buffer.toString();
	}

	/**
	 * Renders the condition through a new SQLHelper and wraps it in parentheses. For used paths
	 * through group members, it ORs in a copy per other member with that member's alias
	 * substituted. Build and unresolved errors pass through unchanged; unsupported elements are
	 * reported with the element, condition and query; other errors keep only their message.
	 */
	private String handlePredicate(IPredicateNode predicate)
	throws BuildQueryException, UnresolvedQueryException
	{
		StringBuffer buffer = new StringBuffer();
		SQLHelper helper = createSQLHelper();
		String predString = null;
		try {
			predString = predicate.toSQL(helper);
		}
		catch(UnresolvedQueryException de) {
			throw de;
		}
		catch(BuildQueryException be) {
			throw be;
		}
		catch(UnsupportedSQLElementException use) {
			throw new BuildQueryException("Element " + use.getElementName() +
						      " in query condition " + predicate.toFullForm() +
						      (m_query == null ? (" of aggregate query " + m_aggregateOperation) : (" of query " + m_query.toRuleLanguageString())) +
						      " cannot be converted to the currently installed version of SQL");
		}
		catch(Exception e) {
			throw new BuildQueryException(e.getMessage());
		}
		if(predString == null)
			throw new BuildQueryException("Unable to convert query condition " + predicate.toFullForm() +
						      (m_query == null ? (" in aggregate query " + m_aggregateOperation) : (" in query " + m_query.toRuleLanguageString())) +
						      " to SQL");

		buffer.append(predString);
		// An empty rendering yields null, so no WHERE is written.
		if(buffer.length() == 0)
			return null;
		buffer.insert(0, "(");
		buffer.append(")");
		predString = buffer.toString();
		Vector otherPredStrings = new Vector();

		// Paths are registered under the alias of the last member, so the condition is repeated
		// for the others. Example: alias A_b_M2 with members [M1, M2] at position 1 adds a copy
		// using A_b_M1, giving ((cond) OR (cond')). The first object is never expanded.
		Iterator iter = m_refPaths.values().iterator();
		while(iter.hasNext()) {
			ReferencePath refPath = (ReferencePath)iter.next();
			if(!refPath.m_used)
				continue;
			int i = 0;
			Iterator oIter = refPath.m_od.m_objectNames.iterator();
			while(oIter.hasNext()) {
				Object objName = oIter.next();
				if(i != 0 && objName instanceof Vector) {
					Vector members = (Vector)objName;
					// The last member is left out because the registered alias already uses it.
					for(int j = 0; j < members.size() - 1; j++) {
						String member = (String)members.get(j);
						String newAlias = buildAlias(refPath.m_od, i, member);
						if(!newAlias.equals(refPath.m_alias)) {
							m_aliases.add(newAlias);
							otherPredStrings.add(Utils.replaceString(predString, refPath.m_alias, newAlias));
						}
					}
				}
				i++;
			}
		}

		if(otherPredStrings.size() == 0)
			return predString;

		buffer = new StringBuffer();
		buffer.append(predString);
		for(int i = 0; i < otherPredStrings.size(); i++) {
			buffer.append(" OR ");
			buffer.append((String)otherPredStrings.get(i));
		}
		buffer.insert(0, "(");
		buffer.append(")");
		return buffer.toString();
	}

	/**
	 * Overridable factory for the callback object passed to toSQL.
	 */
	protected SQLHelper createSQLHelper()
	{
		return new SQLHelper();
	}

	/**
	 * Resolves an attribute path of queryOnName to the SQL text that reads it, and registers what
	 * that text needs. A reference path is registered and marked used, and yields alias.column, or
	 * just the alias when the path ends at an object and addId is false. columnNameOnly drops the
	 * alias prefix; delete mode drops it too and rejects reference paths.
	 */
	private String useAttributeAlias(String queryOnName, String attrPath, boolean addId, String matchingAttrInReferred, boolean columnNameOnly)
	throws BuildQueryException
	{
		if(attrPath == null)
			return null;
		// Example: an empty path on Order with addId gives Order.ID, or just ID with
		// columnNameOnly.
		if(attrPath.length() == 0)
			return (addId ? ((columnNameOnly ? "" : queryOnName + ".") + "ID") : queryOnName);

		ReferencePath refPath = findReferencePath(queryOnName, attrPath);
		if(refPath == null) {
			refPath = buildReferencePath(queryOnName, attrPath, matchingAttrInReferred);
			if(refPath == null) {
				// This is the case of attribute of query entity
				// Check for complex attribute
				attrPath = checkComplexAttribute(queryOnName, attrPath);
				// Document and picture attributes are read from their DOCDATA column.
				return (columnNameOnly || m_deleteMode ? "" : (queryOnName + ".")) + getColumnName(queryOnName, attrPath);
			}
		}

		String attrNameToUse = refPath.m_od.m_attrName;
		// The path ends at a reference and its id is needed. A single persistable reference whose
		// owner is not a member list stores the id in the owner's RID column, so that column is
		// read instead of joining the referred table.
		if(refPath.m_od.m_attrName == null && addId) {
			EntityAttribute refAttr = new DomainVersionHelper(m_domainVersion).findAttribute(refPath.m_od);
			if(refAttr != null &&
			!refAttr.isArray() &&
			refAttr.isPersistable() &&
			refPath.m_od.m_objectNames.size() > 1 &&
			refPath.m_od.m_objectNames.get(refPath.m_od.m_objectNames.size() - 2) instanceof String) {
				attrNameToUse = getDatabaseFieldForReference(refAttr);
				// Example: on Order, path customer (two objects) returns Order, a dot and the
				// column for customer.RID, with no join.
				if(refPath.m_od.m_objectNames.size() == 2)
					return (columnNameOnly || m_deleteMode ? "" : (queryOnName + ".")) + attrNameToUse;
				// For a longer path such as customer.account, the parent path customer is joined
				// and its RID column for account is read.
				int idx = attrPath.lastIndexOf(".");
				if(idx <= 0)
					return null;
				String newAttrPath = attrPath.substring(0, idx);
				refPath = findReferencePath(queryOnName, newAttrPath);
				if(refPath == null)
					refPath = buildReferencePath(queryOnName, newAttrPath, matchingAttrInReferred);
				if(refPath == null)
					return null;
				refPath = addReferencePath(refPath);
			}
			else {
				// Otherwise the referred table is joined and its ID is read through the path
				// attrPath.ID.
				String idPath = attrPath + "." + "ID";
				refPath = findReferencePath(queryOnName, idPath);
				if(refPath == null) {
					refPath = addReferencePath(buildReferencePath(queryOnName, idPath, matchingAttrInReferred));
				}
				attrNameToUse = refPath.m_od.m_attrName;
			}
		}
		else {
			refPath = addReferencePath(refPath);
			attrNameToUse = refPath.m_od.m_attrName;
		}
		if(refPath == null)
			return null;
		// Reaching this point means a reference path is needed, which a DELETE without joins
		// cannot express.
		if(m_deleteMode)
			throw new BuildQueryException("This query is not supported for delete operations");

		refPath.m_used = true;
		// Under left joins, 'alias.ID IS NOT NULL' is added to the predicate being rendered, so
		// that the predicate only holds when the joined row exists.
		if(m_useLeftJoins && m_extraConditionsForPredicate.size() > 0) {
			HashSet conditionsSet = (HashSet)m_extraConditionsForPredicate.peek();
			conditionsSet.add(refPath.m_alias + "." + "ID" + " IS NOT NULL");
		}
		m_aliases.add(refPath.m_alias);
		// Example: path customer.name on Order, registered with alias A, gives A.name.
		return attrNameToUse == null ? refPath.m_alias : ((columnNameOnly ? "" : (refPath.m_alias + ".")) + getColumnName2(getAttributeOwnerName(refPath.m_od), attrNameToUse));
	}

	/**
	 * Overridable: the column that holds the target id of a single stored reference.
	 */
	protected String getDatabaseFieldForReference(EntityAttribute refAttr)
	throws BuildQueryException
	{
		return PersistenceUtils.oaPathToColumnName(refAttr.getName() + "." + "RID");
	}

	/**
	 * Renders IS NULL or IS NOT NULL for a path. A path ending at a reference tests the joined
	 * alias's ID, or uses the subquery from getUndefinedStringForList for a list; any other path
	 * tests the value from useAttributeAlias. A persistable list directly on the query entity is
	 * not registered here and is never marked used, so no join is added for it.
	 */
	private String getUndefinedString(String queryOnName, String attrPath, boolean isUndefined)
	throws BuildQueryException
	{
		ReferencePath refPath = findReferencePath(queryOnName, attrPath);
		EntityAttribute refAttr = null;
		if(refPath == null) {
			refPath = buildReferencePath(queryOnName, attrPath, null);
			if(refPath != null) {
				refAttr = new DomainVersionHelper(m_domainVersion).findAttribute(refPath.m_od);
				if(!refAttr.isReference() ||
				 !refAttr.isArray() ||
				 !refAttr.isPersistable() ||
				 refPath.m_od.m_objectNames.size() != 2)
					refPath = addReferencePath(refPath);
			}
		}
		if(refPath != null && refPath.m_od.m_attrName == null) {
			if(refAttr == null)
				refAttr = new DomainVersionHelper(m_domainVersion).findAttribute(refPath.m_od);
			// Such a list is not joined even when determineJoinType has registered its path: the
			// joins would repeat the row once per list element.
			if(!refAttr.isReference() || !refAttr.isArray() || !refAttr.isPersistable() || refPath.m_od.m_objectNames.size() != 2)
				refPath.m_used = true;
			if(refAttr.isReference() && refAttr.isArray())
				return getUndefinedStringForList(queryOnName, attrPath, refPath.m_od, refAttr, isUndefined);
			else
				return refPath.m_alias + "." + "ID" + (isUndefined ? " IS NULL" : " IS NOT NULL");
		}

		String attrAlias = useAttributeAlias(queryOnName, attrPath, true, null, false);
		if(attrAlias == null)
			return null;

		return attrAlias + (isUndefined ? " IS NULL" : " IS NOT NULL");
	}

	/**
	 * Tests whether a list is empty with a subquery instead of a join. Example: a persistable list
	 * items of Order gives Order.ID IN (SELECT ID FROM <ref table of Order> WHERE
	 * FIELD_NAME='items'), wrapped in NOT(...) for IS UNDEFINED. Lists owned by a member list,
	 * lists whose referred entity is a group, and non-persistable lists whose back-reference is
	 * not a list are rejected.
	 */
	private String getUndefinedStringForList(String queryOnName, String attrPath, DomainVersionHelper.ObjectDescription od, EntityAttribute refAttr, boolean isUndefined)
	throws BuildQueryException
	{
		String ownerName = getListOwnerName(od);
		if(ownerName == null)
			throw new BuildQueryException("Undefined expression for list " + queryOnName + "." + attrPath + " is not supported. Try to use COUNT expression instead");
		String ownerAlias = getListOwnerAlias(od);
		if(refAttr.isPersistable()) {
			String s = ownerAlias + "." + "ID" +
				   " IN (SELECT " + "ID" +
				   " FROM " + PersistenceUtils.getRefTableName(m_tableDomain, ownerName, m_dbInterface) +
				   " WHERE " + "FIELD_NAME" +
				   "='" + refAttr.getName() + "'" +
				   ")";
			return isUndefined ? ("NOT(" + s + ")") : s;
		}
		HashSet matchingAttrs = refAttr.getMatchingAttributes();
		if(matchingAttrs == null || matchingAttrs.size() == 0)
			throw new BuildQueryException("Invalid matching attribute for " + refAttr.getName());
		String matchingAttr = (String)matchingAttrs.iterator().next();
		String referred = refAttr.getReferredName();
		if(m_domainVersion.getEntityGroup(referred) != null)
			throw new BuildQueryException("Undefined expression for list " + queryOnName + "." + attrPath + " is not supported. Try to use COUNT expression instead");
		EntityAttribute backRefAttr = getAttribute(referred, matchingAttr, true);
		// A non-persistable list is the referred entity's back-reference list, so the owner's ID
		// is looked up among the RID values stored for the matching attribute.
		if(backRefAttr.isArray()) {
			String s = ownerAlias + "." + "ID" +
				   " IN (SELECT " + "RID" +
				   " FROM " + PersistenceUtils.getRefTableName(m_tableDomain, referred, m_dbInterface) +
				   " WHERE " + "FIELD_NAME" +
				   "='" + matchingAttr + "'" +
				   ")";
			return isUndefined ? ("NOT(" + s + ")") : s;
		}
		throw new BuildQueryException("Undefined expression for list " + queryOnName + "." + attrPath + " is not supported. Try to use COUNT expression instead");
	}

	/**
	 * Gives the name of the entity that owns the path's attribute; for a member list, the first
	 * member.
	 */
	private String getAttributeOwnerName(DomainVersionHelper.ObjectDescription od)
	{
		Object owner = od.m_objectNames.lastElement();
		if(owner instanceof String)
			return (String)owner;
		else if(!(owner instanceof Collection))
			return null;
		Collection c = (Collection)owner;
		return (String)c.iterator().next();
	}

	/**
	 * Gives the entity holding the list: the current query entity when the list hangs directly off
	 * it, otherwise the object before the list. It returns null when that object is a member list
	 * or the path is too short.
	 */
	private String getListOwnerName(DomainVersionHelper.ObjectDescription od)
	{
		int sz = od.m_objectNames.size();
		if(sz < 2)
			return null;
		if(sz == 2)
			return m_curQueryOnName;
		Object owner = od.m_objectNames.get(sz - 2);
		if(!(owner instanceof String))
			return null;
		return (String)owner;
	}

	/**
	 * Replays the alias steps of processReferencePath and returns the alias of the object before
	 * the list. Example: names [A, b, c] over three objects return A_b; with two objects the query
	 * entity's own alias is returned.
	 */
	private String getListOwnerAlias(DomainVersionHelper.ObjectDescription od)
	{
		int sz = od.m_objectNames.size();
		if(sz < 2)
			return null;
		if(sz == 2)
			return m_curQueryOnName;

		String prevAlias = null;
		String joinWithAlias = null;
		for(int i = 0; i < sz - 1; i++) {
			String attrName = (String)od.m_refAttrNames.get(i);
			String refAttrName = (String)od.m_refAttrNames.get(i + 1);
			joinWithAlias = prevAlias == null ? attrName : prevAlias;
			Object refNames = od.m_objectNames.get(i + 1);
			if(refNames instanceof String) {
				prevAlias = joinWithAlias + "_" + refAttrName;
			}
			else {
				prevAlias = joinWithAlias + "_" + refAttrName + "_" + (String)((Vector)refNames).lastElement();
			}
		}
		return joinWithAlias;
	}

	/**
	 * Maps a document or picture attribute to its DOCDATA column. Otherwise, or when the entity or
	 * attribute cannot be found, it returns the name unchanged.
	 */
	private String checkComplexAttribute(String objName, String attrName)
	{
		String entityName = new DomainVersionHelper(m_domainVersion).getEntityName(objName);
		if(entityName == null)
			return attrName;

		try {
			EntityAttribute ea = getAttribute(entityName, attrName, true);
			if(!EntityAttributeType.isDocumentOrPictureType(ea.getType()))
				return attrName;
			return PersistenceUtils.oaPathToColumnName(attrName + "." + "DOCDATA");
		}
		catch(Exception e) {
			return attrName;
		}
	}

	/**
	 * Gives the column for an attribute of a joined entity, with the same DOCDATA mapping as for
	 * direct attributes.
	 */
	private String getColumnName2(String objName, String attrName)
	{
		String attrNameToUse = checkComplexAttribute(objName, attrName);
		return getColumnName(objName, attrNameToUse);
	}

	/**
	 * Strips the current entity or group from the path, then tries each outer query name in order.
	 * The result records which name matched, so the alias is built for that entity; it is null
	 * when none match.
	 */
	private StrippedPath stripEntityOrGroupName(String attrPath)
	{
		String ourQueryOnName = getQueryOnName();
		String stripped = stripEntityOrGroupName(attrPath, ourQueryOnName, m_domainVersion);
		if(stripped != null)
			return new StrippedPath(stripped, ourQueryOnName);

		if(m_outerQueryNames == null)
			return null;

		Iterator iter = m_outerQueryNames.iterator();
		while(iter.hasNext()) {
			String subQueryOnName = (String)iter.next();
			stripped = stripEntityOrGroupName(attrPath, subQueryOnName, m_domainVersion);
			if(stripped != null)
				return new StrippedPath(stripped, subQueryOnName);
		}
		return null;
	}

	/**
	 * Returns the path relative to queryOnName, '' when the path names queryOnName itself, or null
	 * when it does not belong to it. Example with queryOnName Car: Car.plate gives plate, Car
	 * gives '', Vehicles.plate gives plate when Vehicles is a group containing Car, and
	 * Truck.plate gives null unless Truck is such a group.
	 */
	public static String stripEntityOrGroupName(String attrPath, String queryOnName, IDomainVersion domainVersion)
	{
		int dotIdx = attrPath.indexOf(".");
		if(dotIdx != -1) {
			if(attrPath.startsWith(queryOnName + "."))
				return attrPath.substring(queryOnName.length() + 1, attrPath.length());
		}
		else if(attrPath.equals(queryOnName)) {
			return "";
		}

		// A prefix that is not the entity itself may still be a group the entity belongs to.
		String groupName = dotIdx >= 0 ? attrPath.substring(0, dotIdx) : attrPath;
		EntityGroup group = domainVersion.getEntityGroup(groupName);
		if(group == null)
			return null;

		if(!group.hasMember(queryOnName))
			return null;

		return dotIdx >= 0 ? attrPath.substring(dotIdx + 1, attrPath.length()) : "";
	}

	/**
	 * For several candidate entities, replaces the text after the last '_' with the given entity.
	 * Example: A_b_M2 with two entities and refEntity M1 gives A_b_M1. With a single candidate the
	 * alias is kept.
	 */
	protected String getJoinWithAlias(String joinWithAlias, Collection refEntitiesCol, String refEntity)
	{
		String jwa = joinWithAlias;
		if(refEntitiesCol.size() > 1) {
			int idx = joinWithAlias.lastIndexOf("_");
			if(idx != -1)
				jwa = joinWithAlias.substring(0, idx + 1) + refEntity;
		}

		return jwa;
	}

	/**
	 * Gives the alias of the table joined in this step: the previous alias plus _attr, plus
	 * _entity when the referred side is a collection. Example: A_b, attribute c, entities [M1, M2]
	 * and entity M1 give A_b_c_M1.
	 */
	protected String getTableToJoinAlias(String joinWithAlias, String curAttrName, Object refEntities, String refEntity)
	{
		return refEntities instanceof String ? (joinWithAlias + "_" + curAttrName) : (joinWithAlias + "_" + curAttrName + "_" + refEntity);
	}

	/**
	 * Registers an owner join, merging it into an existing one for the same owner entity and
	 * attribute, so repeated IN tests on the same list share one join with OR'ed ids. Only ids are
	 * appended to the existing entry, so its first id and its hash code stay the same while it is
	 * in the HashSet.
	 */
	private void addRefOwnerJoinInfo(RefOwnerJoinInfo joinInfo)
	{
		RefOwnerJoinInfo similar = null;
		Iterator iter = m_refOwnerJoins.iterator();
		while(iter.hasNext()) {
			RefOwnerJoinInfo rji = (RefOwnerJoinInfo)iter.next();
			if(rji.isSimilar(joinInfo)) {
				similar = rji;
				break;
			}
		}

		if(similar != null)
			similar.m_refOwnerIds.add(joinInfo.m_refOwnerIds.firstElement());
		else
			m_refOwnerJoins.add(joinInfo);
		// Under left joins the owner id test is also attached to the predicate being rendered.
		if(m_useLeftJoins && m_extraConditionsForPredicate.size() > 0) {
			HashSet conditionsSet = (HashSet)m_extraConditionsForPredicate.peek();
			conditionsSet.add(joinInfo.getAlias() + "." + "ID" + "=" + joinInfo.m_refOwnerIds.firstElement());
		}
	}

	/**
	 * Identifiers for which pathHasPrefix is true are not matched against the query and give null;
	 * SQLHelper callers treat that as a value to take from the dynamic values.
	 */
	private StrippedPath checkAttributeNode(ASTAttributeIdentifier attrId)
	{
		StrippedPath attrPath = null;
		if(!attrId.pathHasPrefix())
			attrPath = stripEntityOrGroupName(attrId.getAttributePath());

		return attrPath;
	}

	/**
	 * Join keyword for every join written from now on; determineJoinType makes the decision once
	 * per condition.
	 */
	protected String getJoin()
	{
		return m_useLeftJoins ? "LEFT JOIN" : "INNER JOIN";
	}

	/**
	 * A missing entity always throws; a missing attribute throws only when checkNull is set and
	 * otherwise returns null.
	 */
	private EntityAttribute getAttribute(String entityName, String attrName, boolean checkNull)
	throws BuildQueryException
	{
		IEntityDefinition def = m_domainVersion.getEntityDefinition(entityName);
		if(def == null)
			throw new BuildQueryException("Business object " + entityName + " not found");

		EntityAttribute eAttr = (EntityAttribute)ConfigurationModelUtils.findElementByName(def.getAttributes(), attrName);
		if(eAttr == null && checkNull)
			throw new BuildQueryException("Attribute " + attrName + " is not found in business object " + entityName);

		return eAttr;
	}

	/**
	 * Shared by all constructors. It creates fresh registries, so each builder, including one made
	 * for a subquery, keeps its own join state.
	 */
	private void init(boolean lockEntities,
			  boolean selectDistinct,
			  IDocumentDataSource dynamicValues,
			  IDatabaseClientInterface dbInterface,
			  INodeHelper nodeHelper,
			  IDomainVersion domainVersion, 
			  String tableDomain)
	{
		m_dynamicValues = dynamicValues;
		m_domainVersion = domainVersion;
		m_dbInterface = dbInterface;
		m_refOwnerJoins = new HashSet();
		m_refPaths = new Hashtable();
		m_nodeHelper = nodeHelper;
		m_lockEntities = lockEntities;
		m_selectDistinct = selectDistinct;
		m_tableDomain = tableDomain;
		m_extraConditionsForPredicate = new Stack();
		m_aliases = new HashSet();
	}

	/**
	 * Converts a value to an SQL literal for the attribute's base type. Yes/No, Date and Timestamp
	 * values are first converted to Boolean, DateHolder and DateTimeHolder; a value that is or
	 * becomes null gives null.
	 */
	public static String convertToSQL(EntityAttribute ea, Object value, IDatabaseClientInterface dbci)
	{
		String typeName = BaseTypeConverter.getName(ea);
		if(typeName.equals("Yes/No")) {
			value = (Boolean)TypeUtils.convertValue(value, Boolean.class, null);
		}
		else if(typeName.equals("Date")) {
			value = (DateHolder)TypeUtils.convertValue(value, DateHolder.class, null);
		}
		else if(typeName.equals("Timestamp")) {
			value = (DateTimeHolder)TypeUtils.convertValue(value, DateTimeHolder.class, null);
		}

		if(value == null)
			return null;
		return ASTLiteral.convertToSQLType(value, dbci);
	}

	/**
	 * Makes one entry per return attribute with a non-null calculation, carrying its name and
	 * result type; returns null when there are none or when ado is null.
	 */
	public static Vector<QueryString.CalculatedColumn> getCalculatedColumns(AttributeDisplayOptions[] ado)
	{
		if(ado == null)
			return null;
		Vector<QueryString.CalculatedColumn> results = new Vector<QueryString.CalculatedColumn>();
		for(int i = 0; i < ado.length; i++) {
			if(ado[i].m_calculation != null) {
				QueryString.CalculatedColumn cc = new QueryString.CalculatedColumn();
				cc.m_attrName = ado[i].m_attrName;
				cc.m_type = ado[i].getCalculationSDOType();
				results.add(cc);
			}
		}
		return results.size() == 0 ? null : results;
	}

	/**
	 * Callback object the predicate and expression nodes use while rendering themselves; it reads
	 * and updates the enclosing builder's registries and join mode.
	 */
	protected class SQLHelper implements ISQLBuilderHelper {
		public SQLHelper()
		{
		}

		public IDatabaseClientInterface getDatabaseInterface()
		{
			return m_dbInterface;
		}

		public INodeHelper getNodeHelper()
		{
			return m_nodeHelper;
		}

		/**
		 * Opens a set of extra conditions for the predicate about to be rendered; nothing is
		 * pushed under inner joins.
		 */
		public void startPredicate()
		{
			if(m_useLeftJoins)
				m_extraConditionsForPredicate.push(new HashSet());
		}

		/**
		 * Closes the innermost predicate and ANDs its extra conditions onto its text. Example:
		 * A_b.name='x' with condition A_b.ID IS NOT NULL gives (A_b.name='x' AND A_b.ID IS NOT
		 * NULL); an empty text gives (A_b.ID IS NOT NULL). A null text leaves the set on the
		 * stack.
		 */
		public String endPredicate(String predicateSQLStr)
		{
			if(m_useLeftJoins &&
			 m_extraConditionsForPredicate.size() > 0 &&
			 predicateSQLStr != null) {
				HashSet conditionsSet = (HashSet)m_extraConditionsForPredicate.pop();
				if(conditionsSet.size() > 0) {
					StringBuffer buffer = new StringBuffer();
					buffer.append("(");
					buffer.append(predicateSQLStr);
					int i = 0;
					Iterator iter = conditionsSet.iterator();
					while(iter.hasNext()) {
						String condition = (String)iter.next();
						// The first condition gets AND only when the predicate text is non-empty.
						if(i != 0 || predicateSQLStr.length() > 0)
							buffer.append(" AND ");
						buffer.append(condition);
						i++;
					}
					buffer.append(")");
					return buffer.toString();
				}
			}
			return predicateSQLStr;
		}

		/**
		 * Builds a nested SELECT with a new builder that shares this builder's context. Its outer
		 * name list is this builder's list plus the current entity, so subquery paths naming an
		 * enclosing entity resolve to that entity's alias. Only the query text is returned.
		 */
		public String buildSubQueryString(Query query, AttributeDisplayOptions[] attrsToReturn)
		throws BuildQueryException, UnresolvedQueryException
		{
			SQLQueryStringBuilder builder = new SQLQueryStringBuilder(query, attrsToReturn, false, false, m_dynamicValues, m_dbInterface, m_nodeHelper, m_domainVersion, m_tableDomain);
			// The list is copied, so adding the current entity does not change this builder's
			// list.
			Vector subqueryNames = m_outerQueryNames == null ? new Vector() : new Vector(m_outerQueryNames);
			String ourQueryOnName = SQLQueryStringBuilder.this.getQueryOnName();
			subqueryNames.add(ourQueryOnName);
			builder.m_outerQueryNames = subqueryNames;
			return builder.buildQueryString().m_queryString;
		}

		/**
		 * Gives the SQL text for reading an attribute. Identifiers not on the query are replaced
		 * by their dynamic value literal, and the marker <IRRELEVANT>, quoted or not, becomes ''.
		 * Other identifiers go through useAttributeAlias, and the database interface may wrap the
		 * alias according to the attribute.
		 */
		public String getAttributeAlias(ASTAttributeIdentifier attrId)
		throws Exception
		{
			StrippedPath stripped = getAttributePath(attrId);
			if(stripped == null) {
				String value = resolveFromDynamicValues(attrId);
				return value.equalsIgnoreCase("<IRRELEVANT>") || Utils.stripApostrophe(value).equalsIgnoreCase("<IRRELEVANT>") ? "" : value;
			}
			String alias = SQLQueryStringBuilder.this.useAttributeAlias(stripped.m_queryOnName, stripped.m_strippedPath, true, null, false);
			EntityAttribute ea = attrId.getEntityAttribute();
			if(ea == null) {
				resolveAttribute(attrId);
				ea = attrId.getEntityAttribute();
			}
			return ea != null ? m_dbInterface.getAttributeRepresentation(ea, alias, m_domainVersion) : alias;
		}

		public String getEntityTableName(String entityName)
		{
			return getTableName(m_domainVersion, entityName);
		}

		public String getReferenceTableName(String refOwnerName)
		{
			return PersistenceUtils.getRefTableName(m_tableDomain, refOwnerName, m_dbInterface);
		}

		/**
		 * Reads a named entity's id from the dynamic values; anything other than an
		 * EntityIdAndName fails.
		 */
		public long getEntityId(String entityName)
		throws Exception
		{
			if(m_dynamicValues == null)
				throw new Exception("Unable to resolve " + entityName + (m_query != null ? (" in query " + m_query.toRuleLanguageString()) : (" in aggregate operation " + m_aggregateOperation)));
			Object value = m_dynamicValues.getExpressionValueForCalcs(entityName);
			if(!(value instanceof EntityIdAndName))
				throw new Exception("Unable to resolve " + entityName + (m_query != null ? (" in query " + m_query.toRuleLanguageString()) : (" in aggregate operation " + m_aggregateOperation)));
			return ((EntityIdAndName)value).m_id;
		}

		/**
		 * Renders 'entity IN list'. No list means the logged-in users, and a negated list test is
		 * unsupported. An entity from the dynamic values goes to getInExpression1 and a query path
		 * to getInExpression2, each inside its own start/endPredicate pair so that extra join
		 * conditions attach to it.
		 */
		public String getInExpression(ASTAttributeIdentifier entityId, ASTAttributeIdentifier refListId, boolean resolveListFromDynamicValues, boolean negated)
		throws Exception
		{
			if(refListId == null) {
				return getInLoggedInUsers(entityId, negated);
			}
			if(negated)
				throw new UnsupportedSQLElementException("NOT(" + entityId.toFullForm() + " IN " + refListId.toFullForm() + ")");
 
			StrippedPath stripped = getAttributePath(entityId);
			if(stripped == null) {
				startPredicate();
				return endPredicate(getInExpression1(entityId, refListId, resolveListFromDynamicValues, stripped));
			}
			startPredicate();
			return endPredicate(getInExpression2(entityId, refListId, resolveListFromDynamicValues, stripped));
		}

		/**
		 * Example: ids [3, 8] give (x=3 OR x=8), or (x<>3 AND x<>8) when negated, where x is the
		 * rendered entity identifier.
		 */
		private String getInLoggedInUsers(ASTAttributeIdentifier entityId, boolean negated)
		throws Exception
		{
			String attrIdStr = entityId.toSQL(this);

			Collection loggedInIds = m_nodeHelper.getLoggedInUserIds();
			StringBuffer buffer = new StringBuffer();
			buffer.append("(");
			int i = 0;
			Iterator iter = loggedInIds.iterator();
			while(iter.hasNext()) {
				Long id = (Long)iter.next();
				if(i != 0)
					buffer.append(negated ? " AND " : " OR ");
				buffer.append(attrIdStr).append(negated ? "<>" : "=").append(id.toString());
				i++;
			}
			buffer.append(")");
			return buffer.toString();
		}

		/**
		 * For an entity from the dynamic values and a list on the query, compares the entity's
		 * literal value with the list's alias text, e.g. 42=<list alias>.
		 */
		private String getInExpression1(ASTAttributeIdentifier entityId, ASTAttributeIdentifier refListId, boolean resolveListFromDynamicValues, StrippedPath stripped)
		throws Exception
		{
			try {
				String valueStr = resolveFromDynamicValues(entityId);
				stripped = getAttributePath(refListId);
				if(stripped == null) {
					throw new Exception("Invalid expression " + entityId.getAttributePath() + " IN " + refListId.getAttributePath() +
							    (m_query == null ? (" in aggregate query " + m_aggregateOperation) : (" in a query " + m_query.toRuleLanguageString())));
				}
				String refListAlias = SQLQueryStringBuilder.this.useAttributeAlias(stripped.m_queryOnName, stripped.m_strippedPath, true, null, false);
				return valueStr + "=" + refListAlias;
			}
			catch(UnresolvedQueryException uqe) {
				// An unresolved value yields 0=1, a condition that is false for every row.
				return "0=1";
			}
		}
                
		/**
		 * Handles an entity on the query. A static list goes to getInSubquery when its path is on
		 * the query. A dynamic list is named by a path whose owner comes from the dynamic values:
		 * a negative owner id means an in-memory list, a non-persistable list is matched through
		 * its back-reference attributes, and a stored list becomes an owner join whose test sits
		 * in the JOIN, so '' is returned.
		 */
		private String getInExpression2(ASTAttributeIdentifier entityId, ASTAttributeIdentifier refListId, boolean resolveListFromDynamicValues, StrippedPath stripped)
		throws Exception
		{
			if(!resolveListFromDynamicValues) {
				// The list is a static attribute, query string for 'IN' is constructed as
				// list IN (SELECT list_id FROM <table name> WHERE entity id = table_name.id
				StrippedPath refListStripped = SQLQueryStringBuilder.this.checkAttributeNode(refListId);
				if(refListStripped != null)
					return getInSubquery(stripped, refListStripped);
			}

			// dynamic list
			DomainVersionHelper dvh = new DomainVersionHelper(m_domainVersion);
			String entityName = null;
			String entityAlias = null;
			String entityPath = entityId.getAttributePath();
			Object groupMembers = null;
			// A bare entity name is the query entity itself, with its own alias; a longer path
			// must end at an object, not at an attribute.
			if(entityPath.indexOf(".") == -1) {
				entityName = stripped.m_queryOnName;
				entityAlias = entityName;
			}
			else {
				DomainVersionHelper.ObjectDescription od = dvh.analysePath(entityPath, null, null);
				if(od.m_attrName != null)
					throw new Exception("Invalid expression " + entityId.getAttributePath() + " IN " + refListId.getAttributePath() +
							    (m_query == null ? (" in aggregate query " + m_aggregateOperation) : (" in a query " + m_query.toRuleLanguageString())));
				groupMembers = od.m_objectNames.lastElement();
				entityName = dvh.getOwnerName(new ObjectFactParamKey(od.m_refAttrNames, od.m_objectNames, WSContextInfo.CONTEXT_NONE));
				entityName = dvh.getEntityName(entityName);
				entityAlias = SQLQueryStringBuilder.this.useAttributeAlias(stripped.m_queryOnName, stripped.m_strippedPath, false, null, false);
				if(entityAlias == null)
					throw new Exception("Unable to build entity alias for path " + stripped.m_strippedPath);
			}
			// The part of the list path before the last dot names the list owner to look up in the
			// dynamic values; the rest is the list attribute.
			String refListPath = refListId.getAttributePathWithPrefix();
			int dotIdx = refListPath.lastIndexOf(".");
			if(entityName != null && dotIdx != -1) {
				String refOwnerPath = refListPath.substring(0, dotIdx);
				String refOwnerAttrName = refListPath.substring(dotIdx + 1);
				if(m_dynamicValues == null)
					throw new UnresolvedQueryException("Unable to resolve dynamic value " + refOwnerPath +
									   (m_query != null ? (" for query " + m_query.toRuleLanguageString()) : (" for aggregate operation " + m_aggregateOperation)));
				Object value = m_dynamicValues.getExpressionValueForCalcs(refOwnerPath);
				// An unknown owner makes the test false with 0=1 instead of failing the whole
				// query.
				if(value == null || !(value instanceof EntityIdAndName)) {
					return "0=1";
				}
				EntityIdAndName ent = (EntityIdAndName)value;
				String refOwnerName = ent.m_name;
				long refOwnerId = ent.m_id;

				if(refOwnerId < 0)
					// Negative id: the list is taken from the dynamic values in memory
					return getDynamicInExpressionInMemory(entityAlias, refListPath, dvh);

				RefInfo refInfo = getReferenceInfo(entityName, refOwnerName, refOwnerAttrName);
				// Example: owner id 42 and back-reference attributes p and q give aliasP=42 OR
				// aliasQ=42, each alias resolved by useAttributeAlias.
				if(refInfo.m_backRefAttrs != null && refInfo.m_backRefAttrs.size() > 0) {
					StringBuffer buffer = new StringBuffer();
					for(int i = 0; i < refInfo.m_backRefAttrs.size(); i++) {
						EntityAttribute backRefAttr = (EntityAttribute)refInfo.m_backRefAttrs.get(i);
						String attrAlias = SQLQueryStringBuilder.this.useAttributeAlias(stripped.m_queryOnName,
												(entityPath.indexOf(".") == -1 ? "" : (stripped.m_strippedPath + ".")) + backRefAttr.getName(),
												true,
												EntityAttribute.hasMultipleMatching(backRefAttr) ? refInfo.m_refAttr.getName() : null,
												false);
						if(i != 0)
							buffer.append(" OR ");
						buffer.append(attrAlias).append("=").append(new Long(refOwnerId).toString());
					}
					return buffer.toString();
				}
				RefOwnerJoinInfo joinInfo = new RefOwnerJoinInfo(refOwnerId);
				joinInfo.m_entityAlias = entityAlias;
				joinInfo.m_entityName = entityName;
				joinInfo.m_refOwnerAttr = refInfo.m_refAttr;
				joinInfo.m_refOwnerName = refOwnerName;
				joinInfo.m_groupMembers = groupMembers;

				addRefOwnerJoinInfo(joinInfo);
				return "";
			}
			throw new Exception("Invalid expression " + entityId.getAttributePath() + " IN " + refListId.getAttributePath() +
					    (m_query == null ? (" in aggregate query " + m_aggregateOperation) : (" in a query " + m_query.toRuleLanguageString())));
		}

		/**
		 * Renders IS NULL or IS NOT NULL for an identifier. A dynamic value is tested as a
		 * literal; one that cannot be resolved is treated as undefined, giving 1=1 for IS
		 * UNDEFINED and 0=1 otherwise.
		 */
		public String getUndefinedExpression(ASTAttributeIdentifier attrId, boolean isUndefined)
		throws Exception
		{
			StrippedPath stripped = getAttributePath(attrId);
			if(stripped == null) {
				try {
					return resolveFromDynamicValues(attrId) + (isUndefined ? " IS NULL" : " IS NOT NULL");
				}
				catch(UnresolvedQueryException ue) {
					return isUndefined ? "1=1" : "0=1";
				}
			}

			return SQLQueryStringBuilder.this.getUndefinedString(stripped.m_queryOnName, stripped.m_strippedPath, isUndefined);
		}

		/**
		 * Runs semantic resolution on this one identifier, so that its entity attribute gets set.
		 */
		public void resolveAttribute(ASTAttributeIdentifier attrId)
		throws Exception
		{
			Vector attrIds = new Vector(1);
			attrIds.add(attrId);
			SemanticRuleAnalysis.resolveAttributeIdentifiers(attrIds, null, m_domainVersion, null);
		}

		/**
		 * Gives the SQL for a system function or reserved word by delegating to the node helper. A
		 * special reserved word is evaluated now and written as a literal. Other nodes, a missing
		 * node helper or a null value give null.
		 */
		public String resolveFunction(INode requestor)
		throws Exception
		{
			String functionName = null;
			Collection params = null;

			if(requestor instanceof ASTSystemFunction) {
				ASTSystemFunction sf = (ASTSystemFunction)requestor;
				functionName = sf.getFunctionName();
				params = sf.getParameters();
			}
			else if(requestor instanceof ASTReservedWord) {
				ASTReservedWord rw = (ASTReservedWord)requestor;
				if(rw.isSpecialReserved()) {
					if(m_nodeHelper == null)
						return null;
					Object value = m_nodeHelper.calculate(rw, null, null);
					if(value == null)
						return null;
					return ASTLiteral.convertToSQLType(value, m_dbInterface);
					
				}
				functionName = rw.getReservedWord();
			}
			else {
				return null;
			}

			if(m_nodeHelper == null)
				return null;
			return m_nodeHelper.toSQL(functionName, params, (IArithmeticNode)requestor, m_dynamicValues, this, m_dbInterface);
		}

		public Collection getGroupMembers(String objName)
		{
			EntityGroup group = m_domainVersion.getEntityGroup(objName);
			return group == null ? null : group.getMembers();
		}

		/**
		 * Writes a static 'entity IN list' as a correlated subquery when the database supports
		 * subqueries, the list is a direct attribute of its owner, and the entity side is the
		 * entity or its ID. Example for a persistable list items of Order: X.ID IN (SELECT RID
		 * FROM <ref table of Order> WHERE ID=Order.ID AND FIELD_NAME='items'). Otherwise the paths
		 * are only registered through useAttributeAlias and '' is returned.
		 */
		private String getInSubquery(StrippedPath entityPath, StrippedPath refListPath)
		throws Exception
		{
			String ourQueryOnName = SQLQueryStringBuilder.this.getQueryOnName();
			if(m_dbInterface.supportsSubqueries() &&
			 refListPath.m_strippedPath.indexOf(".") == -1 &&
			 (entityPath.m_strippedPath.length() <= 0 || entityPath.m_strippedPath.equals("ID"))) {
				DomainVersionHelper dvh = new DomainVersionHelper(m_domainVersion);
				String refListOwnerName = refListPath.m_queryOnName;
				String refListAttrName = refListPath.m_strippedPath;
				String refListOwnerEntityName = dvh.getEntityName(refListOwnerName);
				EntityAttribute refAttr = getAttribute(refListOwnerEntityName, refListAttrName, true);
				if(refAttr != null && refAttr.isReference()) {
					String refName = entityPath.m_queryOnName;
					StringBuffer buffer = new StringBuffer();
					buffer.append(entityPath.m_queryOnName);
					buffer.append(".");
					buffer.append("ID");
					buffer.append(" IN (SELECT ");
					if(refAttr.isArray()) {
						if(refAttr.isPersistable()) {
							buffer.append("RID");
							buffer.append(" FROM ");
							buffer.append(PersistenceUtils.getRefTableName(m_tableDomain, refListOwnerName, m_dbInterface));
							buffer.append(" WHERE ");
							buffer.append("ID");
							buffer.append("=");
							buffer.append(refListOwnerName);
							buffer.append(".");
							buffer.append("ID");
							buffer.append(" AND ");
							buffer.append("FIELD_NAME");
							buffer.append("='");
							buffer.append(refAttr.getName());
							buffer.append("'");
						}
						else {
							// Without a matching attribute no subquery can be built, and null is
							// returned.
							if(!addNonPersistableBackReference(buffer, refAttr, refName, refListOwnerName))
								return null;
						}
					}
					else {
						// A single stored reference reads its RID column from the owner's own row.
						if(refAttr.isPersistable()) {
							buffer.append(PersistenceUtils.oaPathToColumnName(refAttr.getName() + "." + "RID"));
							buffer.append(" FROM ");
							buffer.append(getTableName(m_domainVersion, refListOwnerName));
							buffer.append(" WHERE ");
							buffer.append("ID");
							buffer.append("=");
							buffer.append(refListOwnerName);
							buffer.append(".");
							buffer.append("ID");
						}
						else {
							if(!addNonPersistableBackReference(buffer, refAttr, refName, refListOwnerName))
								return null;
						}
					}
					buffer.append(")");
					return buffer.toString();
				}
				throw new Exception("Invalid expression " + entityPath.m_queryOnName + "." + entityPath.m_strippedPath +
						    " IN " + refListPath.m_queryOnName + "." + refListPath.m_strippedPath +
						    (m_query == null ? (" in aggregate query " + m_aggregateOperation) : (" in a query " + m_query.toRuleLanguageString())));
							    
			}

			// Register the aliases so the joins get built
			if(ourQueryOnName.equals(refListPath.m_queryOnName)) {
				SQLQueryStringBuilder.this.useAttributeAlias(refListPath.m_queryOnName, refListPath.m_strippedPath, false, null, false);
				if(entityPath.m_strippedPath.indexOf(".") != -1) {
					SQLQueryStringBuilder.this.useAttributeAlias(entityPath.m_queryOnName, entityPath.m_strippedPath, false, null, false);
				}
			}
			else {
				SQLQueryStringBuilder.this.useAttributeAlias(refListPath.m_queryOnName, refListPath.m_strippedPath, false, null, false);
			}

			// In this case no condition text is produced; the registered paths contribute only
			// their joins.
			return "";
		}

		/**
		 * A bare entity name is turned into its ID path, so comparisons read the id.
		 */
		private StrippedPath getAttributePath(ASTAttributeIdentifier attrId)
		{
			StrippedPath stripped = SQLQueryStringBuilder.this.checkAttributeNode(attrId);
			if(stripped != null && stripped.m_strippedPath.length() == 0)
				stripped = SQLQueryStringBuilder.this.stripEntityOrGroupName(attrId.getAttributePath() + "." + "ID"); // Value of id field is required
			return stripped;
		}

		/**
		 * Reads an identifier's value from the dynamic values and converts it to an SQL literal. A
		 * missing value, an empty string for a path with no attribute name, or a value that
		 * converts to null or '' is thrown as UnresolvedQueryException, which some callers turn
		 * into constant conditions.
		 */
		protected String resolveFromDynamicValues(ASTAttributeIdentifier attrId)
		throws Exception
		{
			Object value = m_dynamicValues == null ? null : m_dynamicValues.getExpressionValue(attrId, false, null);
			if(value == null) {
				System.err.println("Unable to find " + attrId.getAttributePathWithPrefix() + (m_query != null ? (" in query " + m_query.toRuleLanguageString()) : (" in aggregate operation " + m_aggregateOperation)));
				throw new UnresolvedQueryException("Unable to find " + attrId.getAttributePathWithPrefix() + (m_query != null ? (" in query " + m_query.toRuleLanguageString()) : (" in aggregate operation " + m_aggregateOperation)));
			}
			if(value instanceof String && ((String)value).length() == 0) {
				AttributeFactPattern afp = attrId.getAttributeFactPattern();
				if(afp != null && afp.getAttributeName() == null) {
					// empty value for a path without attribute name cannot be resolved
					throw new UnresolvedQueryException("Unable to find " + attrId.getAttributePathWithPrefix() + (m_query != null ? (" in query " + m_query.toRuleLanguageString()) : (" in aggregate operation " + m_aggregateOperation)));
				}
			}
			String sqlStr = convertToSQLType(value, attrId);
			if(sqlStr == null || sqlStr.length() == 0) {
				System.err.println("Unable to find " + attrId.getAttributePathWithPrefix() + (m_query != null ? (" in query " + m_query.toRuleLanguageString()) : (" in aggregate operation " + m_aggregateOperation)));
				throw new UnresolvedQueryException("Unable to find " + attrId.getAttributePathWithPrefix() + (m_query != null ? (" in query " + m_query.toRuleLanguageString()) : (" in aggregate operation " + m_aggregateOperation)));
			}
			return sqlStr;
		}

		/**
		 * Finds the owner's list attribute, which must be a reference. For a non-persistable one,
		 * it also collects the entity's attributes named by the list's matching attributes; these
		 * are the back-references tested against the owner id.
		 */
		private RefInfo getReferenceInfo(String entityName, String refOwnerName, String refOwnerAttrName)
		throws BuildQueryException, UnresolvedQueryException
		{
			IEntityDefinition entityDef = m_domainVersion.getEntityDefinition(entityName);
			if(entityDef == null)
				throw new BuildQueryException("Invalid query: business object " + entityName + " not found");
			IEntityDefinition refDef = m_domainVersion.getEntityDefinition(refOwnerName);
			if(refDef == null)
				throw new BuildQueryException("Invalid query: business object " + refOwnerName + " not found");
			RefInfo info = new RefInfo();
			info.m_refAttr = (EntityAttribute)ConfigurationModelUtils.findElementByName(refDef.getAttributes(), refOwnerAttrName);
			if(info.m_refAttr == null || !info.m_refAttr.isReference())
				throw new BuildQueryException("Invalid query: attribute " + refOwnerAttrName+ " not found or is not a reference");
			if(!info.m_refAttr.isPersistable()) {
				HashSet matchingAttrs = info.m_refAttr.getMatchingAttributes();
				if(matchingAttrs == null)
					throw new BuildQueryException("Invalid matching attribute for " + info.m_refAttr.getName());
				Collection attrs = entityDef.getAttributes();
				if(attrs == null)
					throw new BuildQueryException("Business object " + entityName + " does't have attributes");
				info.m_backRefAttrs = new Vector(matchingAttrs.size());
				Iterator iter = matchingAttrs.iterator();
				while(iter.hasNext()) {
					String matchingAttr = (String)iter.next();
					EntityAttribute ea = (EntityAttribute)ConfigurationModelUtils.findElementByName(attrs, matchingAttr);
					if(ea == null)
						throw new BuildQueryException("Reference attribute " + info.m_refAttr.getName() + " of the business object " + refOwnerName +
									      " has matching attribute " + matchingAttr + " which was not found in business object " + entityName);
					info.m_backRefAttrs.add(ea);
				}
			}
			return info;
		}

		/**
		 * Example: a list holding references with ids 7 and 9 gives alias.ID IN (7,9). An empty
		 * list, a value that is not a Vector, any element that is not an ObjectReference, or any
		 * exception gives 0=1.
		 */
		private String getDynamicInExpressionInMemory(String entityAlias, String refListPath, DomainVersionHelper dvh)
		{
			try {
				DomainVersionHelper.ObjectDescription od = dvh.analysePath(refListPath, null, null);
				ObjectFactParamKey pk = new ObjectFactParamKey(od.m_refAttrNames, od.m_objectNames, WSContextInfo.CONTEXT_NONE);
				ASTAttributeIdentifier listId = new ASTAttributeIdentifier(0, new RefListFactPattern(pk));
				Object value = m_dynamicValues.getExpressionValue(listId, false, null);
				if(value instanceof Vector) {
					Vector refList = (Vector)value;
					int sz = refList.size();
					if(sz == 0)
						return "0=1";
					StringBuffer buffer = new StringBuffer();
					buffer.append(entityAlias);
					buffer.append(".");
					buffer.append("ID");
					buffer.append(" IN (");
					for(int i = 0; i < sz; i++) {
						if(i != 0)
							buffer.append(",");
						Object o = refList.get(i);
						if(!(o instanceof ObjectReference)) {
							return "0=1";
						}
						buffer.append(((ObjectReference)o).m_objectId);
					}
					buffer.append(")");
					return buffer.toString();
				}
				return "0=1";
			}
			catch(Exception e) {
				return "0=1";
			}
		}

		/**
		 * Completes the 'SELECT ...' for a list that is really a back-reference. Example for a
		 * single back-reference owner on Item: SELECT ID FROM <Item table> WHERE <owner RID
		 * column>=Order.ID. A list back-reference uses the reference table with FIELD_NAME
		 * instead. Only the first matching attribute is used, and having none gives false.
		 */
		private boolean addNonPersistableBackReference(StringBuffer buffer, EntityAttribute refAttr, String backRefOwnerName, String refListOwnerName)
		throws Exception
		{
			HashSet matchingAttrs = refAttr.getMatchingAttributes();
			if(matchingAttrs == null || matchingAttrs.size() == 0)
				return false;
			String matchingAttr = (String)matchingAttrs.iterator().next();
			EntityAttribute backRefAttr = getAttribute(new DomainVersionHelper(m_domainVersion).getEntityName(backRefOwnerName), matchingAttr, true);
			if(backRefAttr.isArray()) {
				buffer.append("ID");
				buffer.append(" FROM ");
				buffer.append(PersistenceUtils.getRefTableName(m_tableDomain, backRefOwnerName, m_dbInterface));
				buffer.append(" WHERE ");
				buffer.append("RID");
				buffer.append("=");
				buffer.append(refListOwnerName);
				buffer.append(".");
				buffer.append("ID");
				buffer.append(" AND ");
				buffer.append("FIELD_NAME");
				buffer.append("='");
				buffer.append(matchingAttr);
				buffer.append("'");
			}
			else {
				buffer.append("ID");
				buffer.append(" FROM ");
				buffer.append(getTableName(m_domainVersion, backRefOwnerName));
				buffer.append(" WHERE ");
				buffer.append(PersistenceUtils.oaPathToColumnName(matchingAttr + "." + "RID"));
				buffer.append("=");
				buffer.append(refListOwnerName);
				buffer.append(".");
				buffer.append("ID");
			}
			return true;
		}

		/**
		 * An EntityIdAndName becomes its id. Otherwise the identifier's resolved attribute decides
		 * the literal type, and without one the result is null.
		 */
		private String convertToSQLType(Object v, ASTAttributeIdentifier attrId)
		{
			Object value = v;
			if(value instanceof EntityIdAndName)
				return ((EntityIdAndName)value).m_id.toString();
			EntityAttribute ea = attrId.getEntityAttribute();
			if(ea == null)
				return null;
			return SQLQueryStringBuilder.convertToSQL(ea, value, m_dbInterface);
		}

		public String getLocaleString(String str)
		{
			return m_nodeHelper == null ? str : m_nodeHelper.getLocaleString(str);
		}

	}

	/**
	 * Describes one join to the holder of a dynamic list, identified by entity alias, owner
	 * entity, list attribute and the owner ids collected for it.
	 */
	protected class RefOwnerJoinInfo {
		public String m_entityAlias;
		public String m_entityName;
		public Object m_groupMembers;
		public String m_refOwnerName;
		public Vector m_refOwnerIds = new Vector();
		public EntityAttribute m_refOwnerAttr;

		public RefOwnerJoinInfo(long refOwnerId)
		{
			m_refOwnerIds.add(new Long(refOwnerId));
		}

		/**
		 * Compares alias, owner and attribute name, and checks that the other object's first id is
		 * among this object's ids.
		 */
		public boolean equals(Object o)
		{
			if(!(o instanceof RefOwnerJoinInfo))
				return false;
			RefOwnerJoinInfo that = (RefOwnerJoinInfo)o;
			Long thatFirst = (Long)that.m_refOwnerIds.firstElement();
			if(m_entityAlias.equals(that.m_entityAlias) &&
			 m_refOwnerName.equals(that.m_refOwnerName) &&
			 m_refOwnerAttr.getName().equals(that.m_refOwnerAttr.getName()) &&
			 m_refOwnerIds.contains(thatFirst))
				return true;

			return false;
		}

		/**
		 * Uses only the first id, which addRefOwnerJoinInfo never changes after insertion.
		 */
		public int hashCode()
		{
			Long first = (Long)m_refOwnerIds.firstElement();
			return m_entityAlias.hashCode() + m_refOwnerName.hashCode() + m_refOwnerAttr.getName().hashCode() + (int)first.longValue();
		}

		/**
		 * Example: owner Team and attribute members give Team_members_RO; the alias is the same
		 * for all merged ids.
		 */
		public String getAlias()
		{
			return m_refOwnerName + "_" + m_refOwnerAttr.getName() + "_RO";
		}

		/**
		 * Used for merging; it ignores the entity alias and the ids.
		 */
		public boolean isSimilar(RefOwnerJoinInfo that)
		{
			if(m_refOwnerName.equals(that.m_refOwnerName) &&
			m_refOwnerAttr.getName().equals(that.m_refOwnerAttr.getName()))
				return true;

			return false;
		}

		/**
		 * Example: ids [5] give Team_members_RO.ID=5, and ids [5, 8] give (Team_members_RO.ID=5 OR
		 * Team_members_RO.ID=8). The alias is registered for fixAliases.
		 */
		public String getSQLString()
		{
			String alias = getAlias();
			m_aliases.add(alias);
			String expr = alias + "." + "ID" + "=";
			if(m_refOwnerIds.size() == 1)
				return expr + m_refOwnerIds.firstElement().toString();

			StringBuffer buffer = new StringBuffer();
			buffer.append("(");
			for(int i = 0; i < m_refOwnerIds.size(); i++) {
				Long id = (Long)m_refOwnerIds.get(i);
				if(i != 0)
					buffer.append(" OR ");
				buffer.append(expr);
				buffer.append(id.toString());
			}
			buffer.append(")");
			return buffer.toString();
		}
	}

	/**
	 * A reference path from the query entity: the text as written, the analysed object
	 * description, and the alias of its last object.
	 */
	protected static class ReferencePath {
		public String m_orgPath;
		public String m_alias;
		public DomainVersionHelper.ObjectDescription m_od;
		/**
		 * Set once the path appears in SQL text; only used paths are joined and expanded for group
		 * members.
		 */
		public boolean m_used;
		public String m_matchingAttrInReferred;

		public ReferencePath(String orgPath,
				     DomainVersionHelper.ObjectDescription od,
				     String alias,
				     String matchingAttrInReferred)
		{
			m_od = od;
			m_alias = alias;
			m_orgPath = orgPath;
			m_matchingAttrInReferred = matchingAttrInReferred;
		}

		/**
		 * True if any object on the path is a member collection, meaning the path crosses a group.
		 */
		public boolean usesGroups()
		{
			Iterator iter = m_od.m_objectNames.iterator();
			while(iter.hasNext()) {
				Object objName = iter.next();
				if(objName instanceof Collection)
					return true;
			}
			return false;
		}
	}

	/**
	 * Result of getReferenceInfo: the list attribute and, for non-persistable lists, the
	 * back-reference attributes.
	 */
	private static class RefInfo {
		public EntityAttribute m_refAttr;
		public Vector m_backRefAttrs;
	}

	/**
	 * Attribute path relative to an entity, together with the entity, current or outer, that it is
	 * relative to.
	 */
	private static class StrippedPath {
		public String m_strippedPath;
		public String m_queryOnName;

		public StrippedPath(String strippedPath, String queryOnName)
		{
			m_strippedPath = strippedPath;
			m_queryOnName = queryOnName;
		}
	}
}
