/*
 * Holds a search definition against one named entity, in one of two modes. In the first mode it
 * keeps a parsed predicate tree, a sort list and a row limit. In the second it keeps the raw text
 * of a stored-procedure or SQL rule, flagged by m_executesSP or m_executesSQL.
 * setRuleLanguageString parses rule text into these fields and toRuleLanguageString renders them
 * back. The same state is also carried as a pipe-delimited string, as an openadaptor DataObject,
 * and as XML (toXML writes it, the nested XMLParser reads it). Other methods edit the predicate in
 * place: reference-owner IN conditions, extra conditions, prompt discovery and filling, and
 * element renames. The shared static SDOType schema is built on the first construction.
 */
package com.quarevan.shared.domain.configuration.elements;

import com.quarevan.shared.data.AttributeDisplayOptions;
import com.quarevan.shared.data.FilterAttributes;
import com.quarevan.shared.data.IServiceParameter;
import com.quarevan.shared.domain.configuration.AbstractConfigurationElement;
import com.quarevan.shared.domain.configuration.IConfigurationElement;
import com.quarevan.shared.domain.configuration.IIdSupport;
import com.quarevan.shared.domain.configuration.VersionInfo;
import com.quarevan.shared.domain.configuration.misc.BaseTypeConverter;
import com.quarevan.shared.domain.configuration.misc.RenamedElements;
import com.quarevan.shared.domain.configuration.modelcontrollers.QueryModelController;
import com.quarevan.shared.domain.operation.RuleUtils;
import com.quarevan.shared.ruleparser.ASTAttributeIdentifier;
import com.quarevan.shared.ruleparser.ASTEngineServiceActionStatement;
import com.quarevan.shared.ruleparser.ASTId;
import com.quarevan.shared.ruleparser.ASTInAggregate;
import com.quarevan.shared.ruleparser.ASTInRange;
import com.quarevan.shared.ruleparser.ASTLOPNode;
import com.quarevan.shared.ruleparser.ASTLimitExpression;
import com.quarevan.shared.ruleparser.ASTLiteral;
import com.quarevan.shared.ruleparser.ASTOPNode;
import com.quarevan.shared.ruleparser.ASTOrderByExpression;
import com.quarevan.shared.ruleparser.ASTReservedWord;
import com.quarevan.shared.ruleparser.ASTRuleStatement;
import com.quarevan.shared.ruleparser.ASTStringExprNode;
import com.quarevan.shared.ruleparser.ASTSystemFunction;
import com.quarevan.shared.ruleparser.AbstractAggregate;
import com.quarevan.shared.ruleparser.IArithmeticNode;
import com.quarevan.shared.ruleparser.INodeChangeHelper;
import com.quarevan.shared.ruleparser.INodeHelper;
import com.quarevan.shared.ruleparser.IPredicateNode;
import com.quarevan.shared.ruleparser.ParseException;
import com.quarevan.shared.ruleparser.ParserFacade;
import com.quarevan.shared.ruleparser.RuleParser;
import com.quarevan.shared.ruleparser.SimpleNode;
import com.quarevan.shared.ruleparser.TokenMgrError;
import com.quarevan.shared.utils.TypeUtils;
import com.quarevan.shared.utils.Utils;
import com.quarevan.shared.xml.AbstractXMLParser;
import com.quarevan.shared.xml.IXMLHelper;
import com.quarevan.shared.xml.IXMLParser;
import com.quarevan.shared.xml.ParserUtils;

import java.io.Serializable;
import java.io.StringReader;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.openadaptor.dataobjects.DOType;
import org.openadaptor.dataobjects.DataObject;
import org.openadaptor.dataobjects.DataObjectException;
import org.openadaptor.dataobjects.InvalidParameterException;
import org.openadaptor.dataobjects.SDOType;
import org.openadaptor.dataobjects.SimpleDataObject;
import org.openadaptor.util.DateTimeHolder;
import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class Query
	extends AbstractConfigurationElement
	implements IConfigurationElement, IServiceParameter, Serializable, IIdSupport {
	/**
	 * Public marker string; no method shown here reads it.
	 */
	public static final String DONT_CARE_VALUE = "<IRRELEVANT>";
	
	/**
	 * Entity the query runs against. checkInNode and getForeignAttributes compare attribute paths
	 * with it. For stored-procedure and SQL queries it is taken from the RETURN clause of the rule
	 * text.
	 */
	private String m_nameToQueryOn;
	/**
	 * Root of the WHERE tree; null renders as "ALL" and means no filtering. It is set to null
	 * whenever setRuleLanguageString parses a stored-procedure or SQL rule.
	 */
	private IPredicateNode m_predicate;
	private FormInfo m_formInfo;
	/**
	 * For stored-procedure and SQL queries this holds the complete rule text, which
	 * toRuleLanguageString returns unchanged.
	 */
	private String m_queryString;

	/**
	 * setRuleLanguageString sets at most one of these two flags. While either is set,
	 * toRuleLanguageString returns the stored text and addSearchCondition does nothing.
	 */
	private boolean m_executesSP; // if it executes SP
	private boolean m_executesSQL; // if it executes SQL string
	/**
	 * Both limits use -1 for unset. If only m_bestNmb is set, rendering gives "TAKE BEST n". If
	 * both are set it gives "LIMIT n,m", so 10 and 20 render as " LIMIT 10,20".
	 */
	private int m_bestNmb = -1;
	private int m_bestSpan = -1;
	/**
	 * A null sort list means no ORDER BY clause. equals compares the list element by element.
	 */
	private ASTOrderByExpression[] m_sortList;
	/**
	 * -1 marks an unassigned id; initialiseFromDataObject falls back to it as well.
	 */
	private long m_id = -1;
	private GroupByInfo m_groupByInfo;
	
	private QueryPresentationInfo m_defaultPresentation;
	
	/**
	 * Static schema shared by every Query DataObject. Each constructor calls initType while it is
	 * still null.
	 */
	private static SDOType s_type = null;
	
	
	/**
	 * Attribute keys of the DataObject form. asDataObject, initialiseFromDataObject and initType
	 * must all use the same keys.
	 */
	private static final String ATTR_NAME = "QName";
	private static final String ATTR_DESCRIPTION = "QDescr";
	private static final String ATTR_CATEGORY = "QCat";
	private static final String ATTR_LAST_CHANGED = "LCD";
	private static final String ATTR_QUERY_STRING = "QStr";
	private static final String ATTR_RULE_STRING = "QRuleStr";
	private static final String ATTR_PRESENTATION_INFO = "QPres";
	private static final String ATTR_FORM_NAME = "QFName";
	private static final String ATTR_FORM_OWNER = "QFOwner";
	private static final String ATTR_FORM_SPA = "QFS";
	private static final String ATTR_EXECUTES_SP = "QSP";
	private static final String ATTR_EXECUTES_SQL = "QES";
	private static final String ATTR_ID = "ID";
	private static final String ATTR_GROUP_INFO = "GI";

	/**
	 * Field separator for toString and fromString. fromString reads fields by their position
	 * between separators, so both methods must keep the same field order.
	 */
	private static final String VALUE_DELIM = "|";

	/**
	 * Creates an empty query on the given entity, building the shared schema first if no Query has
	 * been constructed yet.
	 */
	public Query(String nameToQueryOn) {
		if (s_type == null)
			initType();
		
		m_nameToQueryOn = nameToQueryOn;
	}

	/**
	 * Starts the query with only a reference-owner IN condition, so it selects the entity rows
	 * listed in the owner's attribute.
	 */
	public Query(String nameToQueryOn, String refOwnerName, String refOwnerAttr) {
		if (s_type == null)
			initType();

		m_nameToQueryOn = nameToQueryOn;
		// The entity name must be assigned first, because setRefOwnerInfo builds its IN node from
		// m_nameToQueryOn.
		setRefOwnerInfo(refOwnerName, refOwnerAttr);
	}
	
	/**
	 * Builds a one-comparison query of the form entity.attr operator scalar. Any ParseException
	 * from asPredicateNode reaches the caller.
	 */
	public Query(String nameToQueryOn, String attrName, int operator, String scalarStr) throws ParseException {
		this(nameToQueryOn);

		SimpleQueryCondition p = new SimpleQueryCondition();
		p.m_operator = operator;
		// The left side is the full attribute path, so entity "Order" and attribute "Status" give
		// "Order.Status".
		p.m_left = new SimpleQueryCondition.Expression(nameToQueryOn + "." + attrName);
		p.m_right = new SimpleQueryCondition.Expression(scalarStr);
		m_predicate = p.asPredicateNode();
	}
	
	/**
	 * Query on an entity tied to a form description; there is no predicate, so it renders as "FIND
	 * ALL".
	 */
	public Query(String nameToQueryOn, FormInfo info) {
		if (s_type == null)
			initType();
			
		m_nameToQueryOn = nameToQueryOn;
		m_formInfo = info;
	}
	
	/**
	 * Empty query whose fields are filled later by parsing, by deserialisation or by copying.
	 */
	public Query() {
		if (s_type == null)
			initType();
	}

	/**
	 * Returns the class name of QueryModelController rather than an instance of it.
	 */
	public String getModelControllerClassName() {
		return QueryModelController.class.getName();
	}
	
	/**
	 * Factory that parses the rule text straight into a new query; a ParseException from the text
	 * reaches the caller.
	 */
	public static Query createFromRuleLanguageString(String ruleLanguageStr) throws ParseException {
		Query q = new Query();
		q.setRuleLanguageString(ruleLanguageStr);
		return q;
	}
	
	public String getQueryOnName() {
		return m_nameToQueryOn;
	}
	
	public void setQueryOnName(String name) {
		m_nameToQueryOn = name;
	}
	
	public QueryPresentationInfo getDefaultPresentation() {
		return m_defaultPresentation;
	}
	
	public void setDefaultPresentation(QueryPresentationInfo info) {
		m_defaultPresentation = info;
	}
	
	public long getId() {
		return m_id;
	}

	public void setId(long id) {
		m_id = id;
	}
	
	/**
	 * Builds a CRLF-separated summary: an optional description line, the rendered query, and the
	 * presentation kind. For standard presentations it adds a comma-separated list of the
	 * displayed attribute names.
	 */
	public String getShortDescription(IDescriptionHelper helper) {
		StringBuffer b = new StringBuffer();
		if (m_description != null && m_description.length() > 0) {
			b.append("Description: ");
			b.append(m_description);
			b.append("\r\n");
		}
		
		b.append("Query: ");
		b.append(toRuleLanguageString());
		b.append("\r\n");
		
		if (m_defaultPresentation != null) {
			b.append("Presentation: ");
			// The checks run in priority order. Any data template or presentation template name
			// counts as "Custom", even if calendar or chart data is also present.
			if (m_defaultPresentation.getDataTemplate() != null || m_defaultPresentation.getPresentationTemplateName() != null)
				b.append("Custom");
			else if (m_defaultPresentation.getCalendarData() != null)
				b.append("Calendar");
			else if (m_defaultPresentation.getChartData() != null)
				b.append("Chart");
			else
				b.append("Standard");
			b.append("\r\n");
			
			// The attribute line is written whenever the presentation is standard. With no
			// attributes configured it is written empty.
			if (m_defaultPresentation.isStandard()) {
				b.append("Displayed attributes: ");
				AttributeDisplayOptions[] ado = m_defaultPresentation.getAttrsToReturn();
				if (ado != null) {
					for (int i = 0; i < ado.length; i++) {
						if (i != 0)
							b.append(",");
						
						b.append(ado[i].m_attrName);
					}
				}
				b.append("\r\n");
			}
		}
		return b.toString();
	}

	public IPredicateNode getSearchCondition() {
		return m_predicate;
	}
	
	public void setSearchCondition(IPredicateNode pNode) {
		m_predicate = pNode;
	}
	
	public FormInfo getFormInfo() {
		return m_formInfo;
	}
	
	public void setFormInfo(FormInfo info) {
		m_formInfo = info;
	}
	
	public GroupByInfo getGroupByInfo() {
		return m_groupByInfo;
	}
	
	public void setGroupByInfo(GroupByInfo info) {
		m_groupByInfo = info;
	}
	
	public int getBestNumber() {
		return m_bestNmb;
	}
	
	public void setBestNumber(int bestNmb) {
		m_bestNmb = bestNmb;
	}
	
	public int getBestSpan() {
		return m_bestSpan;
	}
	
	public void setBestSpan(int span) {
		m_bestSpan = span;
	}
	
	/**
	 * Returns null, not an empty collection, when there is no predicate.
	 */
	public Collection getSimpleConditions() {
		if (m_predicate == null)
			return null;
		
		return m_predicate.toSimpleQueryConditions();
	}
	
	
	/**
	 * Renders the query with the default service keyword "FIND".
	 */
	public String toRuleLanguageString() {
		return toRuleLanguageString("FIND");
	}
	
	
	/**
	 * Builds the text "service [ALL] entity [WHERE predicate] [ORDER BY s1,s2] [TAKE BEST n |
	 * LIMIT n,m]". For example, entity "Order" with no predicate and a best number of 10 gives
	 * "FIND ALL Order TAKE BEST 10 ", with a trailing space.
	 */
	public String toRuleLanguageString(String serviceName) {
		// Stored-procedure and SQL queries return their stored text and ignore serviceName; the
		// result is null if no text was stored.
		if (m_executesSP || m_executesSQL)
			return m_queryString;
			
		StringBuffer buffer = new StringBuffer();
		buffer.append(serviceName);
		buffer.append(" ");
		// "ALL" is written only when there is no predicate, which keeps "FIND ALL X" and "FIND X
		// WHERE ..." distinct.
		if (m_predicate == null)
			buffer.append("ALL ");

		buffer.append(m_nameToQueryOn);
		if (m_predicate != null) {
			buffer.append(" WHERE ");
			buffer.append(m_predicate.toFullForm());
		}

		if (m_sortList != null) {
			buffer.append(" ORDER BY ");
			for (int i = 0; i < m_sortList.length; i++) {
				if (i != 0)
					buffer.append(",");

				buffer.append(m_sortList[i].toFullForm());
			}
		}
		
		// A span without a best number is never rendered, because the whole limit clause depends
		// on m_bestNmb.
		if (m_bestNmb != -1) {
			if (m_bestSpan == -1) {
				buffer.append(" TAKE BEST ");
				buffer.append((new Integer(
					m_bestNmb)).toString());
				buffer.append(" ");
			} else { 
				buffer.append(" LIMIT ");
				buffer.append(m_bestNmb);
				buffer.append(",");
				buffer.append(m_bestSpan);
			}
		}
		
		return buffer.toString();
	}
	
	public String getQueryString() {
		return m_queryString;
	}
	
	/**
	 * Assigning the text directly clears both execution flags. The stored text then no longer
	 * drives rendering until setRuleLanguageString sets a flag again.
	 */
	public void setQueryString(String qs) {
		m_queryString = qs;
		m_executesSQL = m_executesSP = false;
	}
	
	/**
	 * Recognises two predicate shapes. The first is a lone IN aggregate that references an owner.
	 * The second is an AND node in which one operand is such an IN aggregate; the other operand is
	 * then returned as m_extraCondition. Operand 0 is checked before operand 1. Any other shape
	 * returns null.
	 */
	public ReferenceOwnerInfo getRefOwnerInfo() {
		if (m_predicate == null)
			return null;
		
		if (m_predicate instanceof ASTInAggregate)
			return checkInNode((ASTInAggregate)m_predicate);
		
		if (m_predicate instanceof ASTLOPNode) {
			ASTLOPNode lopNode = (ASTLOPNode)m_predicate;
			if (lopNode.isANDNode()) {
				IPredicateNode[] ops = lopNode.getOperands();
				if (ops[0] instanceof ASTInAggregate) {
					ReferenceOwnerInfo ri = checkInNode((ASTInAggregate)ops[0]);
					if (ri != null) {
						// The remaining AND operand is the condition that was combined with the
						// reference; callers get it back through m_extraCondition.
						ri.m_extraCondition = ops[1];
						return ri;
					}
				}
				if (ops[1] instanceof ASTInAggregate) {
					ReferenceOwnerInfo ri = checkInNode((ASTInAggregate)ops[1]);
					if (ri != null) {
						ri.m_extraCondition = ops[0];
						return ri;
					}
				}
			}
		}
		
		return null;
	}
	
	/**
	 * Puts the reference condition "entity IN owner.attr" into the predicate. An existing
	 * reference condition is replaced rather than stacked, and any condition ANDed with it is
	 * kept. For example, "X AND oldRef" becomes "X AND newRef". Any other predicate P becomes "P
	 * AND newRef".
	 */
	public void setRefOwnerInfo(String refOwnerName, String refOwnerAttrName) {
		// Adding a reference turns the query back into an ordinary predicate query, even if it was
		// a stored-procedure or SQL one.
		m_executesSP = m_executesSQL = false;
		ASTInAggregate refNode = new ASTInAggregate(0, m_nameToQueryOn, refOwnerName, refOwnerAttrName);
		refNode.setResolveListFromDynamicValues(true);
		
		if (m_predicate == null) {
			m_predicate = refNode;
			return;
		}
		
		// A lone existing reference is dropped completely in favour of the new one.
		if (m_predicate instanceof ASTInAggregate && checkInNode((ASTInAggregate)m_predicate) != null) {
			m_predicate = refNode;
			return;
		}
		
		if (m_predicate instanceof ASTLOPNode) {
			ASTLOPNode lopNode = (ASTLOPNode)m_predicate;
			if (lopNode.isANDNode()) {
				IPredicateNode[] ops = lopNode.getOperands();
				// The surviving non-reference operand goes on the left of the new AND node.
				// Operand 0 is tried first.
				if (ops[0] instanceof ASTInAggregate && checkInNode((ASTInAggregate)ops[0]) != null) {
					m_predicate = addReferenceCondition(ops[1], refNode);
					return;
				}
				
				if (ops[1] instanceof ASTInAggregate && checkInNode((ASTInAggregate)ops[1]) != null) {
					m_predicate = addReferenceCondition(ops[0], refNode);
					return;
				}
			}
		}
		
		// Nothing recognisable as a reference was found, so the whole current predicate is kept
		// and the reference is ANDed after it.
		m_predicate = addReferenceCondition(m_predicate, refNode);
	}
	
	/**
	 * Combines an extra condition with the current one as (current) op (extra); isAnd picks the
	 * AND form. A null condition, or a stored-procedure or SQL query, leaves the query unchanged.
	 */
	public void addSearchCondition(IPredicateNode extraCondition, boolean isAnd) {
		if (extraCondition == null || m_executesSP || m_executesSQL)
			return;
		
		if (m_predicate == null)
			m_predicate = extraCondition;
		else
			m_predicate = new ASTLOPNode(0, isAnd, m_predicate, extraCondition);
	}
	
	/**
	 * Weak equality check; not every field takes part in the comparison.
	 */
	public boolean equals(Object o) {
		if (!(o instanceof Query))
			return false;
			
		Query that = (Query)o;
		// Stored-procedure and SQL queries compare only their stored text, ignoring case. Name,
		// predicate and limits play no part, and a query in one mode never equals a query in the
		// other mode.
		if (m_executesSP) {
			if (!that.m_executesSP)
				return false;

			return m_queryString.equalsIgnoreCase(that.m_queryString);
		}

		if (m_executesSQL) {
			if (!that.m_executesSQL)
				return false;

			return m_queryString.equalsIgnoreCase(that.m_queryString);
		}
		
		// From here the comparison covers ordinary queries. Entity names are compared
		// case-sensitively, and a null entity name on this side throws a NullPointerException.
		if (!m_nameToQueryOn.equals(that.m_nameToQueryOn))
			return false;
			
		if ((m_predicate == null && that.m_predicate != null)
			|| (m_predicate != null && that.m_predicate == null))
			return false;
		if (m_predicate != null && !m_predicate.equals(that.m_predicate))
			return false;
	
		if ((m_sortList == null && that.m_sortList != null)
			|| (m_sortList != null && that.m_sortList == null))
			return false;
		
		if (m_sortList != null) {
			if (m_sortList.length != that.m_sortList.length)
				return false;
			
			for (int i = 0; i < m_sortList.length; i++)
				if (!m_sortList[i].equals(that.m_sortList[i]))
					return false;
		}
		
		if ((m_formInfo == null && that.m_formInfo != null)
			|| (m_formInfo != null && that.m_formInfo == null))
			return false;
			
		// Only the form names are compared; form owner and SPA flag are not.
		if (m_formInfo != null
			&& that.m_formInfo != null
			&& !m_formInfo.m_formName.equals(that.m_formInfo.m_formName))
			return false;
			
		if ((m_groupByInfo == null && that.m_groupByInfo != null)
			|| (m_groupByInfo != null && that.m_groupByInfo == null))
			return false;
			
		if (m_groupByInfo != null
			&& that.m_groupByInfo != null
			&& !m_groupByInfo.equals(that.m_groupByInfo))
			return false;
			
		// The limits must match exactly, so an unset -1 differs from any set value.
		if (m_bestNmb != that.m_bestNmb
		|| m_bestSpan != that.m_bestSpan)
			return false;
			
		return true;
	}
	
	/**
	 * Folds the conditions from left to right into nested logical nodes. For example, A, B (AND
	 * before) and C (OR before) give ((A AND B) op C), where op is the non-AND form. The first
	 * element's operator-before is never read. An empty array returns at once and leaves every
	 * field unchanged.
	 */
	public void setSearchCondition(SimpleQueryCondition[] searchList) {
		if (searchList.length == 0)
			return;
			
		IPredicateNode prev = null;
		for (int i = 0; i < searchList.length; i++) {
			IPredicateNode pNode = searchList[i].asPredicateNode();
			if (prev == null)
				prev = pNode;
			else
				prev = new ASTLOPNode(0, searchList[i].m_logicalOperatorBefore == SimpleQueryCondition.LO_AND, prev, pNode); 
		}
		
		m_predicate = prev;
		
		// A predicate built here replaces any stored-procedure or SQL mode and drops its stored
		// text.
		m_queryString = null;
		m_executesSQL = m_executesSP = false;
	}

	public boolean executesStoredProcedure() {
		return m_executesSP;
	}
	
	public boolean executesSQL() {
		return m_executesSQL;
	}
	
	
	public ASTOrderByExpression[] getSortList() {
		return m_sortList;
	}
	
	public void setSortList(ASTOrderByExpression[] sortList) {
		m_sortList = sortList;
	}
	
	/**
	 * The text must parse to exactly one engine-service action with no IF part. If the action
	 * carries a parsed Query, that query's entity, predicate, sort list and limits are copied.
	 * Otherwise the service must be EXEC_SP or EXEC_SQL (case-insensitive) with a RETURN clause,
	 * and the whole text is kept. Any other shape throws a ParseException. Lexer errors
	 * (TokenMgrError) are rethrown as ParseException too, so callers handle one exception type.
	 */
	public void setRuleLanguageString(String ruleStr) throws ParseException {
		StringReader reader = new StringReader(ruleStr);
		RuleParser parser = new RuleParser(reader);

		try {
			parser.RuleStatement();
			ParserFacade pf = new ParserFacade(parser);

			ASTRuleStatement rootNode = (ASTRuleStatement) pf.getRootNode();
			
			if (rootNode.getIfStatement() != null)
				throw new ParseException("Invalid query string " + ruleStr);
			
			Collection actions = rootNode.getActions();
			if (actions == null || actions.size() != 1)
				throw new ParseException("Invalid query string " + ruleStr);

			Iterator ait = actions.iterator();
			Object o = ait.next();
			if (!(o instanceof ASTEngineServiceActionStatement))
				throw new ParseException("Invalid query string " + ruleStr);
				
			ASTEngineServiceActionStatement eas = (ASTEngineServiceActionStatement)o;
			
			o = eas.getQuery();
			if (o != null && o instanceof Query) {
				Query q = (Query)o;
				m_nameToQueryOn = q.m_nameToQueryOn;
				m_predicate = q.m_predicate;
				m_sortList = q.m_sortList;
				m_executesSQL = m_executesSP = false;

				ASTLimitExpression le = eas.getLimitExpression();
				// Only literal limits are read. A non-literal limit, or an absent second limit,
				// leaves the earlier m_bestNmb or m_bestSpan value in place.
				if (le != null) {
					IArithmeticNode first = le.getFirstLimit();
					IArithmeticNode second = le.getSecondLimit();
					
					if (first instanceof ASTLiteral) {
						Integer i = TypeUtils.convertToInt(((ASTLiteral)first).getValue()); 
						if (i != null)
							m_bestNmb = i.intValue();
					}
					if (second instanceof ASTLiteral) {
						Integer i = TypeUtils.convertToInt(((ASTLiteral)second).getValue()); 
						if (i != null)
							m_bestSpan = i.intValue();
					}
				} else {
					// Without an explicit LIMIT expression, the best values parsed into the inner
					// query are used, including its -1 defaults.
					m_bestNmb = q.m_bestNmb;
					m_bestSpan = q.m_bestSpan;
				}
			} else {
				String name = eas.getServiceName();
				// The service name decides which execution flag is set; the other flag keeps its
				// earlier value.
				if (name.equalsIgnoreCase("EXEC_SP"))
					m_executesSP = true;
				else if (name.equalsIgnoreCase("EXEC_SQL"))
					m_executesSQL = true;
				else
					throw new ParseException("Invalid query string " + ruleStr);

				ASTId id = eas.getReturnEntityName();
				if (id == null)
					throw new ParseException("Query that executes stored procedure or SQL must have RETURN clause");
								
				// The full original text is kept so that toRuleLanguageString and equals work on
				// exactly what was parsed. The predicate and sort list are cleared because they
				// play no part in this mode.
				m_queryString = ruleStr;
				m_nameToQueryOn = id.name;
				m_predicate = null;
				m_sortList = null;
			}
		} catch (TokenMgrError e) {
			throw new ParseException(e.getMessage());
		} finally {
			// The reader is closed on success and on every exception path.
			reader.close();
		}
	}
	
	/**
	 * True only when there is no predicate, no sort list, and either no presentation or a standard
	 * one that does not name any attributes. Limits and group-by settings are not considered.
	 */
	public boolean returnsAll() {
		if (m_predicate == null
			&& m_sortList == null
			&& (m_defaultPresentation == null
				|| (m_defaultPresentation.isStandard() && m_defaultPresentation.getAttrsToReturn() == null)))
			return true;
			
		return false;
	}
	
	/**
	 * Returns collection of ASTAttributeIdentifier objects
	 */
	public Collection getForeignAttributes() {
		Collection attrIds = null;
		// For stored-procedure queries the identifiers come from re-parsing the procedure's
		// argument values. A failure there is printed and treated as no identifiers.
		if (m_executesSP) {
			try {
				attrIds = getAttributeIdentifiersForSP();
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if (m_predicate != null)
			attrIds = m_predicate.getAttributeIdentifiers();

		if (attrIds == null || attrIds.size() == 0)
			return null;

		Vector results = new Vector();
		Iterator iter = attrIds.iterator();
		while (iter.hasNext()) {
			ASTAttributeIdentifier attrId = (ASTAttributeIdentifier)iter.next();
			String path = attrId.getAttributePath();
			// An identifier is skipped when its path has no prefix and either names the queried
			// entity's object or belongs to a subquery aggregate over the same object. Prefixed
			// paths are always kept. The method returns null rather than an empty result.
			if (!attrId.pathHasPrefix()
				&& (Utils.getObjectName(path).equals(m_nameToQueryOn) || partOfSubquery(attrId)))
				continue;
			
			results.add(attrId);
		}
		
		return results.size() > 0 ? results : null;
	}
	
	/**
	 * Collects every path the query touches, without duplicates: the entity name itself, predicate
	 * attributes, filter and grouping attributes, returned attributes, and sort attributes. Entity
	 * "Order" with a returned attribute "Total" contributes "Order" and "Order.Total".
	 */
	public HashSet getAttributePaths() {
		HashSet paths = new HashSet();
		paths.add(m_nameToQueryOn);
		if (m_predicate != null) {
			Collection attrIds = m_predicate.getAttributeIdentifiers();
			if (attrIds != null && attrIds.size() > 0) {
				Iterator iter = attrIds.iterator();
				while (iter.hasNext()) {
					ASTAttributeIdentifier attrId = (ASTAttributeIdentifier)iter.next();
					paths.add(attrId.getAttributePath());
				}
			}
		}
		
		AttributeDisplayOptions[] attrsToReturn = null;
		if (m_defaultPresentation != null) {
			attrsToReturn = m_defaultPresentation.getAttrsToReturn();
			FilterAttributes fas = m_defaultPresentation.getFilterAttributes();
			if (fas != null) {
				Vector attrNames = fas.getAttributeNames();
				Iterator iter = attrNames.iterator();
				while (iter.hasNext()) {
					String attrName = (String)iter.next();
					paths.add(m_nameToQueryOn + "." + attrName);
				}
			}
			QueryPresentationInfo.GroupingInfo gi = m_defaultPresentation.getGroupInfo();
			if (gi != null)
				paths.add(m_nameToQueryOn + "." + gi.m_groupAttr);
		}
		
		if (attrsToReturn != null)
			for (int i = 0; i < attrsToReturn.length; i++)
				if (attrsToReturn[i].m_calculation == null)
					paths.add(m_nameToQueryOn + "." + attrsToReturn[i].m_attrName);

		if (m_sortList != null) {
			for (int i = 0; i < m_sortList.length; i++)
				paths.add(m_sortList[i].getAttribute().getAttributePath());
			return paths;
		}
		
		return paths;
	}
	
	/**
	 * Applies renames to the entity name, the predicate, the sort list, the form name and owner,
	 * and the group-by attributes. It returns true if any of these changed. The AST nodes are
	 * updated in place through the helper.
	 */
	public boolean elementsRenamed(RenamedElements renamedElements, INodeChangeHelper helper) {
		boolean changed = false;
		// The pre-rename entity name is kept here because form renames are matched against the
		// form's old parent entity.
		String oldName = m_nameToQueryOn;

		String newPath = helper.checkAttributePath(m_nameToQueryOn, renamedElements);
		if (newPath != null) {
			m_nameToQueryOn = newPath;
			changed = true;
		}

		if (m_predicate != null && m_predicate.elementsRenamed(renamedElements, helper))
			changed = true;

		if (m_sortList != null) {
			for (int i = 0; i < m_sortList.length; i++)
				if (m_sortList[i].elementsRenamed(renamedElements, helper))
					changed = true;
		}
		
		// A form is renamed only when both its old name and its old parent entity match. This
		// stops a same-named form under another entity from being picked up.
		if (m_formInfo != null) {
			Iterator iter = renamedElements.m_entityForms.iterator();
			while (iter.hasNext()) {
				RenamedElements.RenamedElement re = (RenamedElements.RenamedElement)iter.next();
				if (re.m_oldName.equals(m_formInfo.m_formName)
						&& re.m_oldParent != null
						&& re.m_oldParent.equals(oldName)) {
					m_formInfo.m_formName = re.m_newName;
					changed = true;
				}
			}
			
			// The form owner is matched by entity rename alone, with no parent check.
			if (m_formInfo.m_formOwner != null) {
				Iterator entityIter = renamedElements.m_entities.iterator();
				while (entityIter.hasNext()) {
					RenamedElements.RenamedElement re = (RenamedElements.RenamedElement)entityIter.next();
					if (re.m_oldName.equals(m_formInfo.m_formOwner)) {
						m_formInfo.m_formOwner = re.m_newName;
						changed = true;
					}
				}
			}
		}
		
		// Group-by renames compare m_oldParent with m_nameToQueryOn as it stands after the entity
		// rename above.
		if (m_groupByInfo != null) {
			Iterator iter = renamedElements.m_entityAttrs.iterator();
			while (iter.hasNext()) {
				RenamedElements.RenamedElement re = (RenamedElements.RenamedElement)iter.next();
				if (re.m_oldName.equals(m_groupByInfo.m_groupAttrName)
						&& re.m_oldParent.equals(m_nameToQueryOn)) {
					m_groupByInfo.m_groupAttrName = re.m_newName;
					changed = true;
				}
				
				// Each aggregation is checked against every attribute rename, the same way as the
				// grouping attribute.
				for (GroupAggregation ga : m_groupByInfo.m_aggregations) {
					if (re.m_oldName.equals(ga.m_aggrAttrName)
							&& re.m_oldParent.equals(m_nameToQueryOn)) {
						ga.m_aggrAttrName = re.m_newName;
						changed = true;
					}
				}
			}
		}
		
		return changed;
	}
	
	/**
	 * Creates a new Query and copies the fields into it. The predicate and sort nodes are copied
	 * through their own deepCopy, and presentation and group-by through theirs. m_id is not
	 * copied, so the copy keeps -1.
	 */
	public IConfigurationElement deepCopy() {
		Query theQuery = new Query();
		theQuery.m_name = m_name == null ? null : new String(m_name);
		theQuery.m_description = m_description;
		theQuery.m_category = m_category;
		theQuery.m_lastChanged = m_lastChanged;
		theQuery.m_nameToQueryOn = m_nameToQueryOn == null ? null : new String(m_nameToQueryOn);
		theQuery.m_queryString = m_queryString == null ? null : new String(m_queryString);
		theQuery.m_executesSQL = m_executesSQL;
		theQuery.m_executesSP = m_executesSP;
		theQuery.m_bestNmb = m_bestNmb;
		theQuery.m_bestSpan = m_bestSpan;
		// A new FormInfo is built so that renames applied to the copy do not reach the original's
		// form.
		if (m_formInfo != null)
			theQuery.m_formInfo = new FormInfo(m_formInfo.m_formName, m_formInfo.m_formOwner, m_formInfo.m_isSPA);
			
		if (m_predicate == null)
			theQuery.m_predicate = null;
		else
			theQuery.m_predicate = (IPredicateNode)((SimpleNode)m_predicate).deepCopy();
		
		if (m_sortList != null) {
			theQuery.m_sortList = new ASTOrderByExpression[m_sortList.length];
			for (int i = 0; i < m_sortList.length; i++)
				theQuery.m_sortList[i] = (ASTOrderByExpression)m_sortList[i].deepCopy();
		} else
			theQuery.m_sortList = null;
			
		if (m_defaultPresentation == null)
			theQuery.m_defaultPresentation = null;
		else
			theQuery.m_defaultPresentation = m_defaultPresentation.deepCopy();
			
		if (m_groupByInfo != null)
			theQuery.m_groupByInfo = m_groupByInfo.deepCopy();
			
		return theQuery;
	}
	
	/**
	 * Reads the eight fields written by toString by position. A "null" token only moves on to the
	 * next position. A rule string that fails to parse makes the whole result null. A
	 * NumberFormatException returns the query filled so far. StringTokenizer drops empty tokens,
	 * so an empty field would shift every later field down by one position.
	 */
	public static Query fromString(String str) {
		Query aQuery = new Query();

		StringTokenizer tokenizer = new StringTokenizer(str, VALUE_DELIM);
		int i = 0;
		while (tokenizer.hasMoreTokens()) {
			String token = tokenizer.nextToken();
			if (token.equals("null")) {
				i++;
				continue;
			}

			try {
				if (i == 0) {
					aQuery.m_name = token;
				} else if (i == 1) {
					aQuery.m_queryString = token;
				} else if (i == 2) {
					// placeholder field, always "False"
				} else if (i == 3) {
					try {
						// Parsing can overwrite the query string read at position 1; for
						// stored-procedure and SQL rules it is replaced by this token.
						aQuery.setRuleLanguageString(token);
					} catch (Exception e) {
						return null;
					}
				} else if (i == 4) {
					aQuery.m_defaultPresentation = QueryPresentationInfo.fromString(token);
				} else if (i == 5) {
					// The form is rebuilt with only a name; the owner arrives at the next position
					// and the SPA flag is always false here.
					aQuery.m_formInfo = new FormInfo(token, null, false);
				} else if (i == 6) {
					// The owner is kept only if a form name came first; otherwise it is dropped.
					if (aQuery.m_formInfo != null)
						aQuery.m_formInfo.m_formOwner = token;
				} else if (i == 7) {
					if (!token.equals("null"))
						aQuery.m_groupByInfo = GroupByInfo.fromXML(token);
				}
			} catch (NumberFormatException ne) {
				return aQuery;
			}
			i++;
		}

		return aQuery;
	}
	
	/**
	 * Writes name, query string, the constant "False", the rendered rule, the presentation, form
	 * name, form owner and group-by XML, separated by "|". Absent values are written as "null",
	 * which fromString skips over.
	 */
	public String toString() {
		StringBuffer buffer = new StringBuffer();
		buffer.append(m_name == null ? "null" : m_name);
		buffer.append(VALUE_DELIM);
		buffer.append(m_queryString == null ? "null" : m_queryString);
		buffer.append(VALUE_DELIM);
		buffer.append("False");
		buffer.append(VALUE_DELIM);
		String ruleStr = toRuleLanguageString();
		if (ruleStr == null)
			buffer.append("null");
		else
			buffer.append(ruleStr);
		buffer.append(VALUE_DELIM);
		if (m_defaultPresentation == null)
			buffer.append("null");
		else
			buffer.append(m_defaultPresentation.toString());
		buffer.append(VALUE_DELIM);
		buffer.append(m_formInfo == null ? "null" : m_formInfo.m_formName);
		buffer.append(VALUE_DELIM);
		buffer.append(m_formInfo == null ? "null" : m_formInfo.m_formOwner);
		buffer.append(VALUE_DELIM);
		buffer.append(m_groupByInfo == null ? "null" : m_groupByInfo.toXML());
		return buffer.toString();
	}
	
	/**
	 * Builds a prompt name from an attribute path. It takes the attribute part, removes dots, and
	 * inserts spaces before capitals. If that produces spaces, the name is passed through
	 * Utils.addApostrophe. The result always starts with "?".
	 */
	public static String initialisePromptName(String attrPath) {
		String attrName = Utils.getAttributeName(attrPath);
		if (attrName.indexOf(".") >= 0)
			attrName = Utils.replaceString(attrName, ".", "");
		
		attrName = Utils.insertSpacesBeforeCapitals(attrName, true);
		if (attrName.indexOf(" ") >= 0)
			attrName = Utils.addApostrophe(attrName, true, false);
		
		return "?" + attrName;
	}
	
	
	/*******************************************************
	* Implementation of the IServiceParameter interface 
	********************************************************/
	
	public DataObject asDataObject() {
		VersionInfo vi = new VersionInfo();
		vi.fromString("0.34");
		return asDataObject(vi);
	}
	
	/**
	 * Fills a DataObject of the shared schema. The class name goes under "IServParam_FQN", and
	 * presentation and group-by are nested as one-element arrays. If an attribute is rejected, the
	 * InvalidParameterException is swallowed and the partly filled object is returned.
	 */
	public DataObject asDataObject(VersionInfo productVersion) {
		DataObject d;
		SimpleDataObject dob = new SimpleDataObject(s_type);
		try {
			dob.setAttributeValue("IServParam_FQN", this.getClass().getName());
			// The rendered rule is what initialiseFromDataObject parses first. For
			// stored-procedure and SQL queries it is the stored text.
			dob.setAttributeValue(ATTR_RULE_STRING, toRuleLanguageString());
			dob.setAttributeValue(ATTR_NAME, m_name);
			dob.setAttributeValue(ATTR_DESCRIPTION, m_description);
			dob.setAttributeValue(ATTR_CATEGORY, m_category);
			dob.setAttributeValue(ATTR_LAST_CHANGED, m_lastChanged);
			dob.setAttributeValue(ATTR_QUERY_STRING, m_queryString);
			dob.setAttributeValue(ATTR_EXECUTES_SQL, new Boolean(m_executesSQL));
			dob.setAttributeValue(ATTR_EXECUTES_SP, new Boolean(m_executesSP));
			dob.setAttributeValue(ATTR_FORM_NAME, m_formInfo == null ? null : m_formInfo.m_formName);
			dob.setAttributeValue(ATTR_FORM_OWNER, m_formInfo == null ? null : m_formInfo.m_formOwner);
			dob.setAttributeValue(ATTR_FORM_SPA, new Boolean(m_formInfo == null ? false : m_formInfo.m_isSPA));
			dob.setAttributeValue(ATTR_ID, new Long(m_id));
			if (m_defaultPresentation == null) {
				dob.setAttributeValue(ATTR_PRESENTATION_INFO, null);
			} else {
				d = m_defaultPresentation.asDataObject(productVersion);
				DataObject[] dArray = { d };
				dob.setAttributeValue(ATTR_PRESENTATION_INFO, dArray);
			}
			
			if (m_groupByInfo == null) {
				dob.setAttributeValue(ATTR_GROUP_INFO, null);
			} else {
				d = m_groupByInfo.asDataObject();
				DataObject[] dArray = { d };
				dob.setAttributeValue(ATTR_GROUP_INFO, dArray);
			}
			
		} catch (InvalidParameterException ipe) {
			// ignored
		}
		return dob;
	}
	
	/**
	 * Uses the same fixed default VersionInfo as asDataObject.
	 */
	public void initialiseFromDataObject(DataObject dob) throws DataObjectException {
		VersionInfo vi = new VersionInfo();
		vi.fromString("0.34");
		initialiseFromDataObject(dob, vi);
	}
		
	/**
	 * The rule string is applied first because parsing resets the entity, predicate, sort list and
	 * limits. The stored query string and execution flags read afterwards then override what
	 * parsing set. A missing attribute falls back to null, false or -1, or leaves the field alone
	 * with a console message. A rule string that fails to parse becomes a DataObjectException.
	 */
	public void initialiseFromDataObject(DataObject dob, VersionInfo productVersion) throws DataObjectException {
		try {
			String ruleStr = (String)dob.getAttributeValue(ATTR_RULE_STRING);
			if (ruleStr != null)
				setRuleLanguageString(ruleStr);
		} catch (InvalidParameterException ipe) {
			System.out.println("Rule language string parameter for query is not defined in the data object");
		} catch (ParseException pe) {
			throw new DataObjectException(pe.getMessage());
		}
		
		try {
			m_name = (String)dob.getAttributeValue(ATTR_NAME);
		} catch (InvalidParameterException ipe) {
			System.out.println("Query name parameter is not defined in the data object");
		}
		try {
			m_description = (String)dob.getAttributeValue(ATTR_DESCRIPTION);
		} catch (InvalidParameterException ipe) {
			System.out.println("Description parameter for query is not defined in the data object");
		}
		try {
			m_category = (String)dob.getAttributeValue(ATTR_CATEGORY);
		} catch (InvalidParameterException ipe) {
			m_category = null;
		}
		try {
			m_lastChanged = (DateTimeHolder)dob.getAttributeValue(ATTR_LAST_CHANGED);
		} catch (InvalidParameterException ipe) {
			m_lastChanged = null;
		}
		try {
			Long l = (Long)dob.getAttributeValue(ATTR_ID);
			// A null id maps to the unset marker -1.
			m_id = l == null ? -1 : l.longValue();
		} catch (InvalidParameterException ipe) {
			m_id = -1;
		}
		try {
			m_queryString = (String)dob.getAttributeValue(ATTR_QUERY_STRING);
		} catch (InvalidParameterException ipe) {
			System.out.println("Query string parameter is not defined in the data object");
		}
		try {
			Boolean b = (Boolean)dob.getAttributeValue(ATTR_EXECUTES_SQL);
			m_executesSQL = b == null ? false : b.booleanValue();
		} catch (InvalidParameterException ipe) {
			m_executesSQL = false;
		}
		try {
			Boolean b = (Boolean)dob.getAttributeValue(ATTR_EXECUTES_SP);
			m_executesSP = b == null ? false : b.booleanValue();
		} catch (InvalidParameterException ipe) {
			m_executesSP = false;
		}
		
		try {
			// The form is rebuilt from its name; owner and SPA flag are applied next only if a
			// form name was found.
			String formName = (String)dob.getAttributeValue(ATTR_FORM_NAME);
			if (formName == null)
				m_formInfo = null;
			else
				m_formInfo = new FormInfo(formName, null, false);
		} catch (InvalidParameterException ipe) {
			m_formInfo = null;
		}
		try {
			String formOwner = (String)dob.getAttributeValue(ATTR_FORM_OWNER);
			if (m_formInfo != null)
				m_formInfo.m_formOwner = formOwner;
		} catch (InvalidParameterException e) {
			
		}
		
		try {
			Boolean b = (Boolean)dob.getAttributeValue(ATTR_FORM_SPA);
			if (m_formInfo != null)
				m_formInfo.m_isSPA = b;
		} catch (InvalidParameterException e) {
			
		}

		try {
			DataObject[] d = (DataObject[])dob.getAttributeValue(ATTR_PRESENTATION_INFO);
			if (d == null || d.length == 0)
				m_defaultPresentation = null;
			else {
				m_defaultPresentation = new QueryPresentationInfo();
				// Only the first element of the nested array is used.
				m_defaultPresentation.initialiseFromDataObject(d[0], productVersion);
			}
		} catch (InvalidParameterException ipe) {
			// no nested presentation: read the presentation attributes from the query data object itself
			m_defaultPresentation = new QueryPresentationInfo();
			m_defaultPresentation.initialiseFromDataObject(dob, productVersion);
		}
		
		try {
			// A missing group-info attribute leaves m_groupByInfo as it was; an empty or null
			// array clears it.
			DataObject[] d = (DataObject[])dob.getAttributeValue(ATTR_GROUP_INFO);
			if (d == null || d.length == 0)
				m_groupByInfo = null;
			else {
				m_groupByInfo = new GroupByInfo();
				m_groupByInfo.initialiseFromDataObject(d[0]);
			}
		} catch (InvalidParameterException e) {
			
		}
	}
	
	 /**
	  * Returns the shared schema built by initType.
	  */
	 public DOType getSDOType() {
		return s_type;
	}

	
	/*******************************************************
	* XML serialisation 
	********************************************************/

	public String toXML(int ident, IXMLHelper helper) {
		StringBuffer buffer = new StringBuffer();
		Utils.identLine(ident, buffer);
		buffer.append("<");
		buffer.append(XMLParser.ELEMENT_TAG);
		buffer.append(" queries_on=\"");
		buffer.append(m_nameToQueryOn);
		buffer.append("\"");
		addCategoryToXML(buffer);
		addLastChangedToXML(buffer);
		buffer.append(" id=\"");
		buffer.append(m_id);
		buffer.append("\"");
		
		if (m_queryString != null) {
			buffer.append(" query_string=\"");
			// Free-text values pass through ParserUtils.toXMLString before being placed inside the
			// quoted attribute.
			buffer.append(ParserUtils.toXMLString(m_queryString));
			buffer.append("\"");
		}

		if (m_name != null) {
			buffer.append(" name=\"");
			buffer.append(ParserUtils.toXMLString(m_name));
			buffer.append("\"");
		}

		// The two limit forms mirror the rendering: a single best number becomes best_number, a
		// best number with a span becomes limit1 and limit2.
		if (m_bestNmb != -1) {
			if (m_bestSpan == -1) {
				buffer.append(" best_number=\"");
				buffer.append(m_bestNmb);
				buffer.append("\"");
			} else {
				buffer.append(" limit1=\"");
				buffer.append(m_bestNmb);
				buffer.append("\" limit2=\"");
				buffer.append(m_bestSpan);
				buffer.append("\"");
			}
		}

		buffer.append(" rule_string=\"");
		buffer.append(ParserUtils.toXMLString(toRuleLanguageString()));
		buffer.append("\"");
		
		if (m_formInfo != null) {
			buffer.append(" form_name=\"");
			buffer.append(m_formInfo.m_formName);
			buffer.append("\"");
		
			if (m_formInfo.m_formOwner != null) {
				buffer.append(" form_owner=\"");
				buffer.append(m_formInfo.m_formOwner);
				buffer.append("\"");
			}
			
			if (m_formInfo.m_isSPA)
				buffer.append(" form_spa=\"true\"");
		}
		
		// The two flag attributes are named differently, executes_sp and exec_sql; XMLParser reads
		// exactly these names.
		if (m_executesSP)
			buffer.append(" executes_sp=\"true\"");
			
		if (m_executesSQL)
			buffer.append(" exec_sql=\"true\"");
			
		buffer.append("> \r\n");

		if (m_defaultPresentation != null) {
			buffer.append(m_defaultPresentation.toXML(ident + 2, helper));
			buffer.append("\r\n");
		}

		if (m_groupByInfo != null) {
			// The group-by element is written without indentation.
			buffer.append(m_groupByInfo.toXML());
			buffer.append("\r\n");
		}

		descriptionToXML(ident + 2, helper, buffer);

		Utils.identLine(ident, buffer);
		buffer.append("</");
		buffer.append(XMLParser.ELEMENT_TAG);
		buffer.append(">");
		
		return buffer.toString();
	}
	
	/**
	 * True when the predicate contains at least one prompt literal.
	 */
	public boolean hasPromptNames() {
		Collection promptLiterals = getPromptLiterals();
		if (promptLiterals == null || promptLiterals.size() <= 0)
			return false;
		
		return true;
	}
	
	/**
	 * Gathers prompts from the root predicate and its direct child predicates, pairing each with
	 * its attribute where the node shape allows. Prompt literals found nowhere in those shapes are
	 * added with no attribute or type. The HashSet keeps one entry per prompt name. The result is
	 * ordered by where each name first appears in the rendered rule and is null if there are no
	 * prompts.
	 */
	public Vector getPromptedAttributes(INodeHelper helper) {
		if (m_predicate == null)
			return null;
			
		HashSet results = new HashSet();
		Vector promptLiterals = new Vector();
		getPromptedAttributes(m_predicate, results, promptLiterals, helper);
		
		Collection children = m_predicate.getChildPredicates();
		if (children != null && children.size() > 0) {
			Iterator iter = children.iterator();
			while (iter.hasNext()) {
				IPredicateNode pNode = (IPredicateNode)iter.next();
				getPromptedAttributes(pNode, results, promptLiterals, helper);
			}
		}
		
		Collection all = getPromptLiterals();
		if (all != null) {
			Iterator iter = all.iterator();
			while (iter.hasNext()) {
				ASTLiteral lit = (ASTLiteral)iter.next();
				boolean processed = false;
				Iterator it = promptLiterals.iterator();
				while (it.hasNext()) {
					ASTLiteral l = (ASTLiteral)it.next();
					// Literals are matched by identity, so the check asks whether this exact node
					// was already paired.
					if (l == lit) {
						processed = true;
						break;
					}
				}
				if (!processed)
					results.add(new PromptedAttribute(lit.getPromptName(), null, null));
			}
		}
		
		if (results.size() == 0)
			return null;
		
		String queryStr = toRuleLanguageString();
		Iterator iter = results.iterator();
		while (iter.hasNext()) {
			PromptedAttribute pattr = (PromptedAttribute)iter.next();
			// indexOf gives the first occurrence, or -1 if the name does not appear, which sorts
			// that prompt first. For example, positions 30 and 12 order the prompts as 12, 30.
			pattr.m_idx = queryStr.indexOf(pattr.m_promptName);
		}
		
		Vector v = new Vector(results);
		Collections.sort(v, new PromptIndexComparator());
		return v;
	}
	
    /**
     * For each prompt literal with a non-empty entered value, the value is parsed as an arithmetic
     * expression. If it parses to a literal, that typed value is used; otherwise the raw string is
     * used and parse errors are ignored. The literal nodes are changed in place, so the query
     * keeps the values. Names missing from the map are skipped.
     */
    public void setPromptValues(HashMap valuesMap) {
		Collection promptLiterals = getPromptLiterals();
    	if (promptLiterals == null)
    		return;
    		
		Iterator iter = promptLiterals.iterator();
		while (iter.hasNext()) {
			ASTLiteral lit = (ASTLiteral)iter.next();
			String promptName = lit.getPromptName();
			if (promptName == null)
				continue;
				
			String v = (String)valuesMap.get(promptName);
			if (v == null || v.length() == 0)
				continue;
			
			Object value = v;
			
			try {
				IArithmeticNode arNode = RuleUtils.validateArithmeticExpression(v, false);
				if (arNode instanceof ASTLiteral)
					value = ((ASTLiteral)arNode).getValue();
			} catch (Exception e) {
				
			}
			
			lit.setValue(value);
		}
    }
	
	/**
	 * Filters the predicate's arithmetic nodes down to prompt literals and returns null rather
	 * than an empty collection.
	 */
	private Collection getPromptLiterals() {
		if (m_predicate == null)
			return null;
				
		Collection arNodes = m_predicate.getChildArithmeticNodes();
		if (arNodes == null || arNodes.size() == 0)
			return null;
			
		Vector result = new Vector();
		Iterator iter = arNodes.iterator();
		while (iter.hasNext()) {
			IArithmeticNode arNode = (IArithmeticNode)iter.next();
			if (arNode instanceof ASTLiteral) {
				ASTLiteral lit = (ASTLiteral)arNode; 
				if (lit.isPromptLiteral())
					result.add(arNode);
			}
		}
		
		return result.size() > 0 ? result : null;
	}
	
	/**
	 * Handles three node shapes. In a comparison, an attribute on either side pairs with a prompt
	 * literal or a special reserved word on the other side; failing that, a system function paired
	 * with a prompt literal supplies a type from its class. In a string expression the pairing is
	 * the same with type "Plain Text". In a range, each prompt boundary yields its own entry.
	 * Paired literals go into promptLiterals; reserved words do not.
	 */
	private void getPromptedAttributes(IPredicateNode pNode, HashSet results, Vector promptLiterals, INodeHelper helper) {
		PromptedAttribute pAttr = null;
		String type = null;
		if (pNode instanceof ASTOPNode) {
			ASTOPNode opNode = (ASTOPNode)pNode;
			String promptName = null;
			ASTAttributeIdentifier attrId = null;
			IArithmeticNode[] operands = opNode.getOperands();
			// The right operand is tested first, so when both sides are attribute identifiers the
			// right one is taken and no prompt is found for the pair.
			if (operands[1] instanceof ASTAttributeIdentifier) {
				attrId = (ASTAttributeIdentifier)operands[1];
				if (operands[0] instanceof ASTLiteral) {
					ASTLiteral lit = (ASTLiteral)operands[0]; 
					if (lit.isPromptLiteral()) {
						promptName = lit.getPromptName();
						promptLiterals.add(lit);
					}
				} else if (operands[0] instanceof ASTReservedWord) {
					ASTReservedWord rw = (ASTReservedWord)operands[0];
					if (rw.isSpecialReserved())
						promptName = rw.getReservedWord();
				}
			} else if (operands[0] instanceof ASTAttributeIdentifier) {
				attrId = (ASTAttributeIdentifier)operands[0];
				if (operands[1] instanceof ASTLiteral) {
					ASTLiteral lit = (ASTLiteral)operands[1]; 
					if (lit.isPromptLiteral()) {
						promptName = lit.getPromptName();
						promptLiterals.add(lit);
					}
				} else if (operands[1] instanceof ASTReservedWord) {
					ASTReservedWord rw = (ASTReservedWord)operands[1];
					if (rw.isSpecialReserved())
						promptName = rw.getReservedWord();
				}
			}
			
			// The system-function fallback runs only when no attribute pairing gave a prompt name;
			// the type comes from the function's class as resolved through the helper.
			if (promptName == null) {
				if (operands[0] instanceof ASTSystemFunction) {
					if (operands[1] instanceof ASTLiteral) {
						ASTLiteral lit = (ASTLiteral)operands[1]; 
						if (lit.isPromptLiteral()) {
							promptName = lit.getPromptName();
							promptLiterals.add(lit);
							type = BaseTypeConverter.typeForClass(((ASTSystemFunction)operands[0]).getTypeClass(helper));
						}
					}
				} else if (operands[1] instanceof ASTSystemFunction) {
					if (operands[0] instanceof ASTLiteral) {
						ASTLiteral lit = (ASTLiteral)operands[0]; 
						if (lit.isPromptLiteral()) {
							promptName = lit.getPromptName();
							promptLiterals.add(lit);
							type = BaseTypeConverter.typeForClass(((ASTSystemFunction)operands[1]).getTypeClass(helper));
						}
					}
				}
			}
			
			// attrId stays null when the prompt came from the system-function fallback, unless an
			// attribute side was found earlier.
			if (promptName != null)
				pAttr = new PromptedAttribute(promptName, attrId, type);
			
			if (pAttr != null)
				results.add(pAttr);
		} else if (pNode instanceof ASTStringExprNode) {
			ASTStringExprNode strNode = (ASTStringExprNode)pNode;
			IArithmeticNode leftExpr = strNode.getLeftExpression();
			IArithmeticNode rightExpr = strNode.getRightExpression();
			if (rightExpr instanceof ASTLiteral && leftExpr instanceof ASTAttributeIdentifier) {
				ASTLiteral lit = (ASTLiteral)rightExpr; 
				if (lit.isPromptLiteral()) {
					promptLiterals.add(lit);
					pAttr = new PromptedAttribute(lit.getPromptName(),
						(ASTAttributeIdentifier)leftExpr,
						"Plain Text");
				}
			} else if (leftExpr instanceof ASTLiteral && rightExpr instanceof ASTAttributeIdentifier) {
				ASTLiteral lit = (ASTLiteral)leftExpr; 
				if (lit.isPromptLiteral()) {
					promptLiterals.add(lit);
					pAttr = new PromptedAttribute(lit.getPromptName(),
						(ASTAttributeIdentifier)rightExpr,
						"Plain Text");
				}
			} else if (rightExpr instanceof ASTReservedWord && leftExpr instanceof ASTAttributeIdentifier) {
				ASTReservedWord rw = (ASTReservedWord)rightExpr;
				if (rw.isSpecialReserved())
					pAttr = new PromptedAttribute(
						rw.getReservedWord(),
						(ASTAttributeIdentifier)leftExpr,
						"Plain Text");
			} else if (leftExpr instanceof ASTReservedWord && rightExpr instanceof ASTAttributeIdentifier) {
				ASTReservedWord rw = (ASTReservedWord)leftExpr;
				if (rw.isSpecialReserved())
					pAttr = new PromptedAttribute(
						rw.getReservedWord(),
						(ASTAttributeIdentifier)rightExpr,
						"Plain Text");
			}

			if (pAttr != null)
				results.add(pAttr);
		} else if (pNode instanceof ASTInRange) {
			ASTInRange rangeNode = (ASTInRange)pNode;
			IArithmeticNode expr = rangeNode.getExpression();
			if (expr instanceof ASTAttributeIdentifier) {
				ASTAttributeIdentifier attrId = (ASTAttributeIdentifier)expr;
				IArithmeticNode left = rangeNode.getLeftBoundary();
				IArithmeticNode right = rangeNode.getRightBoundary();
				if (left instanceof ASTLiteral && ((ASTLiteral)left).isPromptLiteral()) {
					promptLiterals.add(left);
					results.add(new PromptedAttribute(((ASTLiteral)left).getPromptName(), attrId, null));
				}
				
				if (right instanceof ASTLiteral && ((ASTLiteral)right).isPromptLiteral()) {
					promptLiterals.add(right);
					results.add(new PromptedAttribute(((ASTLiteral)right).getPromptName(), attrId, null));
				}
			}
		}
	}

	/**
	 * Accepts an IN node only if its object path equals the entity name and its list path contains
	 * a dot. The path is split at the first dot, so "Customer.Orders" gives owner "Customer" and
	 * attribute "Orders". Otherwise it returns null.
	 */
	private ReferenceOwnerInfo checkInNode(ASTInAggregate inNode) {
		ASTAttributeIdentifier obj = inNode.getObject();
		if (!obj.getAttributePath().equals(m_nameToQueryOn))
			return null;

		ASTAttributeIdentifier list = inNode.getList();
		if (list == null)
			return null;
			
		String listPath = list.getAttributePath();
		int dotIdx = listPath.indexOf(".");
		if (dotIdx == -1)
			return null;
		
		ReferenceOwnerInfo refInfo = new ReferenceOwnerInfo();
		refInfo.m_refOwnerName = listPath.substring(0, dotIdx);
		refInfo.m_refOwnerAttrName = listPath.substring(dotIdx + 1);
		
		return refInfo;
	}

	/**
	 * The existing condition becomes the left operand of the AND and the reference the right.
	 */
	private IPredicateNode addReferenceCondition(IPredicateNode pNode, ASTInAggregate refNode) {
		return new ASTLOPNode(0, true, pNode, refNode);
	}
	
	/**
	 * Re-parses the stored text with the same structure checks as setRuleLanguageString and
	 * collects attribute identifiers from every procedure argument value. It returns null when the
	 * statement has no argument list.
	 */
	private Collection getAttributeIdentifiersForSP() throws Exception {
		StringReader reader = new StringReader(m_queryString);
		RuleParser parser = new RuleParser(reader);

		try {
			parser.RuleStatement();
			ParserFacade pf = new ParserFacade(parser);

			ASTRuleStatement rootNode = (ASTRuleStatement) pf.getRootNode();
			
			if (rootNode.getIfStatement() != null)
				throw new Exception("Invalid query string " + m_queryString);
			
			Collection actions = rootNode.getActions();
			if (actions == null || actions.size() != 1)
				throw new Exception("Invalid query string " + m_queryString);

			Iterator ait = actions.iterator();
			Object o = ait.next();
			if (!(o instanceof ASTEngineServiceActionStatement))
				throw new Exception("Invalid query string " + m_queryString);
				
			ASTEngineServiceActionStatement eas = (ASTEngineServiceActionStatement)o;
			Collection spValues = eas.getSPValues();
			if (spValues == null)
				return null;
				
			Vector attrIds = new Vector();
			Iterator iter = spValues.iterator();
			while (iter.hasNext()) {
				IArithmeticNode arNode = (IArithmeticNode)iter.next();
				Collection v = arNode.getAttributeIdentifiers();
				if (v != null)
					attrIds.addAll(v);
			}
			return attrIds;
		} catch (TokenMgrError e) {
			throw new ParseException(e.getMessage());
		} finally {
			reader.close();
		}
	}
	
	/**
	 * Walks up the AST from the identifier. It returns true at the first enclosing aggregate whose
	 * own attribute is unprefixed and names the same object as the identifier.
	 */
	private static boolean partOfSubquery(ASTAttributeIdentifier attrId) {
		String objName = Utils.getObjectName(attrId.getAttributePath());
		SimpleNode parent = (SimpleNode)attrId.getParent();
		while (parent != null) {
			if (parent instanceof AbstractAggregate) {
				ASTAttributeIdentifier aggrAttr = ((AbstractAggregate)parent).getAttributeIdentifier();
				if (!aggrAttr.pathHasPrefix() && Utils.getObjectName(aggrAttr.getAttributePath()).equals(objName))
					return true;
			}
			
			parent = (SimpleNode)parent.getParent();
		}
		
		return false;
	}
	
	/**
	 * Defines the schema that asDataObject fills and initialiseFromDataObject reads. The
	 * presentation and group-by attributes use the nested types' own schemas. Any exception here
	 * is swallowed, which leaves a partly built schema.
	 */
	private void initType() {
		s_type = new SDOType("Query");
		try {
			s_type.addAttribute("IServParam_FQN", SDOType.STRING);
			s_type.addAttribute(ATTR_NAME, SDOType.STRING);
			s_type.addAttribute(ATTR_DESCRIPTION, SDOType.STRING);
			s_type.addAttribute(ATTR_CATEGORY, SDOType.STRING);
			s_type.addAttribute(ATTR_LAST_CHANGED, SDOType.DATETIME);
			s_type.addAttribute(ATTR_QUERY_STRING, SDOType.STRING);
			s_type.addAttribute(ATTR_EXECUTES_SQL, SDOType.BOOLEAN);
			s_type.addAttribute(ATTR_EXECUTES_SP, SDOType.BOOLEAN);
			s_type.addAttribute(ATTR_RULE_STRING, SDOType.STRING);
			s_type.addAttribute(ATTR_FORM_NAME, SDOType.STRING);
			s_type.addAttribute(ATTR_FORM_OWNER, SDOType.STRING);
			s_type.addAttribute(ATTR_FORM_SPA, SDOType.BOOLEAN);
			s_type.addAttribute(ATTR_ID, SDOType.INT64);
			s_type.addAttribute(ATTR_PRESENTATION_INFO, new QueryPresentationInfo().getSDOType());
			s_type.addAttribute(ATTR_GROUP_INFO, new GroupByInfo().getSDOType());
		} catch (Exception e) {
		}
	}
	/**
	 * Orders prompts by ascending m_idx; objects that are not PromptedAttribute compare as equal.
	 */
	private static class PromptIndexComparator implements Comparator {
	    public int compare(Object o1, Object o2) {
	    	if (!(o1 instanceof PromptedAttribute) || !(o2 instanceof PromptedAttribute))
	    		return 0;
	    		
			int idx1 = ((PromptedAttribute)o1).m_idx;
			int idx2 = ((PromptedAttribute)o2).m_idx;
	   		return (idx1 == idx2 ? 0 : (idx1 < idx2 ? -1 : 1));
	    }
	}
	
	/**
	 * Result of checkInNode. m_extraCondition is filled only when getRefOwnerInfo finds the
	 * reference inside an AND node.
	 */
	public static class ReferenceOwnerInfo {
		public String m_refOwnerName;
		public String m_refOwnerAttrName;
		public IPredicateNode m_extraCondition;
	}
	
	/**
	 * Form link carried with the query. The name is compared in equals and renamed in
	 * elementsRenamed; the owner and SPA flag are only stored and serialised.
	 */
	public static class FormInfo {
		public String m_formName;
		public String m_formOwner;
		public boolean m_isSPA;

		public FormInfo(String formName, String formOwner, boolean isSPA) {
			m_formName = formName;
			m_formOwner = formOwner;
			m_isSPA = isSPA;
		}
	}
	
	/**
	 * Equality and hash use only the prompt name, so a HashSet keeps the first entry added for
	 * each name. The name must not be null.
	 */
	public static class PromptedAttribute {
		public String m_promptName;
		public ASTAttributeIdentifier m_promptedAttr;
		public String m_type;
		/**
		 * Set to the prompt's position in the rendered rule by getPromptedAttributes before
		 * sorting; otherwise it stays -1.
		 */
		public int m_idx = -1; // Used for sort
		
		public PromptedAttribute(String promptName,
			ASTAttributeIdentifier promptedAttr,
			String type) {
			
			m_promptName = promptName;
			m_promptedAttr = promptedAttr;
			m_type = type;
		}
		
		public int hashCode() {
			return m_promptName.hashCode();
		}
	
		public boolean equals(Object o) {
			if (!(o instanceof PromptedAttribute))
				return false;
				
			return m_promptName.equals(((PromptedAttribute)o).m_promptName);
		}
	}
	
	/**
	 * Grouping attribute plus a list of aggregations. It can be serialised to and from XML and
	 * DataObjects, and the schema is built on the first construction.
	 */
	public static class GroupByInfo
		implements Serializable {
			
		public String m_groupAttrName;
		/**
		 * Null after the no-arg constructor until XMLParser or initialiseFromDataObject assigns a
		 * Vector. toXML and equals iterate it directly.
		 */
		public Vector<GroupAggregation> m_aggregations; 
		
		private static SDOType s_groupInfoType;
		
		private static final String ATTR_GROUP_ATTR = "GA";
		private static final String ATTR_AGGREGATIONS = "AG";
		
		public GroupByInfo() {
			if (s_groupInfoType == null)
				initType();
		}
		
		public SDOType getSDOType() {
			return s_groupInfoType;
		}

		/**
		 * The Vector is new but its GroupAggregation elements are shared, so changing an
		 * aggregation in the copy also changes it in the original.
		 */
		public GroupByInfo deepCopy() {
			GroupByInfo clone = new GroupByInfo();
			clone.m_groupAttrName = m_groupAttrName;
			clone.m_aggregations = m_aggregations == null ? null : new Vector<GroupAggregation>(m_aggregations);
			return clone;
		}
	
		/**
		 * Weak equality check; not every field takes part in the comparison.
		 */
		public boolean equals(Object o) {
			// Compares the grouping attribute and the aggregations in order, so the same
			// aggregations in another order are not equal.
			if (!(o instanceof GroupByInfo))
				return false;
				
			GroupByInfo that = (GroupByInfo)o;
			if (!m_groupAttrName.equals(that.m_groupAttrName))
				return false;
			
			if (m_aggregations.size() != that.m_aggregations.size())
				return false;
			
			for (int i = 0; i < m_aggregations.size(); i++) {
				GroupAggregation thisGa = m_aggregations.get(i);
				GroupAggregation thatGa = that.m_aggregations.get(i);
				if (!thisGa.equals(thatGa))
					return false;
			}
				
			return true;
		}
		
		/**
		 * Writes the group_by_info element with one group_aggregation child per aggregation. This
		 * is the format that fromXML and XMLParser read back.
		 */
		public String toXML() {
			StringBuffer b = new StringBuffer();
			b.append("<");
			b.append(XMLParser.ELEMENT_TAG);
			b.append(" group_attr=\"");
			b.append(m_groupAttrName);
			b.append("\"");
			b.append(" >\r\n");
			for (GroupAggregation ga : m_aggregations) {
				b.append("<group_aggregation attr_name=\"");
				b.append(ga.m_aggrAttrName);
				b.append("\" aggregate_func=\"");
				b.append(ga.m_aggregateFunc);
				b.append("\" /> \r\n");
			}
			b.append("</");
			b.append(XMLParser.ELEMENT_TAG);
			b.append(">");
			return b.toString();
		}
		
		/**
		 * Parses the XML with SAX into a fresh GroupByInfo through XMLParser. Any failure prints
		 * the stack trace and returns null.
		 */
		public static GroupByInfo fromXML(String xml) {
			GroupByInfo info = new GroupByInfo();
			SAXParserFactory saxParserFactory = SAXParserFactory.newInstance();
			StringReader reader = null;
			XMLParser parser = new XMLParser(info);
			try {
				try {
					// External entities are disabled where the parser supports the feature;
					// otherwise the error is ignored and parsing goes ahead.
					saxParserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
					saxParserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				} catch (Exception e) {
					// parser doesn't support these features
				}
				SAXParser saxParser = saxParserFactory.newSAXParser();
				XMLReader xmlReader = saxParser.getXMLReader();
				
				xmlReader.setContentHandler(parser);
				
				reader = new StringReader(xml);
				xmlReader.parse(new InputSource(reader));
			} catch (Exception e) {
				e.printStackTrace();
				info = null;
			} finally {
				try {
					if (reader != null)
						reader.close();
				} catch (Exception e) {
				}
			}
			
			return info;
		}
				
		/**
		 * Nests each aggregation's DataObject in an array; a null list is stored as null.
		 */
		public DataObject asDataObject() {
			SimpleDataObject dob = new SimpleDataObject(s_groupInfoType);
			try {
				dob.setAttributeValue(ATTR_GROUP_ATTR, m_groupAttrName);
				if (m_aggregations != null) {
					int sz = m_aggregations.size();
					DataObject[] d = new DataObject[sz];
					for (int i = 0; i < sz; i++)
						d[i] = m_aggregations.get(i).asDataObject();
						
					dob.setAttributeValue(ATTR_AGGREGATIONS, d);
				} else
					dob.setAttributeValue(ATTR_AGGREGATIONS, null);
			} catch (InvalidParameterException ipe) {
				// ignored
			}
			return dob;
		}
		
		/**
		 * A missing or empty aggregation array gives an empty Vector, never null. A missing
		 * attribute key leaves that field unchanged.
		 */
		public void initialiseFromDataObject(DataObject dob) throws DataObjectException {
			try {
				m_groupAttrName = (String)dob.getAttributeValue(ATTR_GROUP_ATTR);
			} catch (InvalidParameterException ipe) {
			}
			
			try {
				DataObject[] d = (DataObject[])dob.getAttributeValue(ATTR_AGGREGATIONS);
				if (d == null || d.length == 0)
					m_aggregations = new Vector<GroupAggregation>();
				else {
					m_aggregations = new Vector<GroupAggregation>();
					for (int i = 0; i < d.length; i++) {
						GroupAggregation ga = new GroupAggregation();
						ga.initialiseFromDataObject(d[i]);
						m_aggregations.add(ga);
					}
				}
			} catch (InvalidParameterException e) {
				
			}
		}
		
		/**
		 * Schema built once for all GroupByInfo DataObjects; aggregations use GroupAggregation's
		 * schema.
		 */
		private void initType() {
			s_groupInfoType = new SDOType("QueryGroupByInfo");
			try {
				s_groupInfoType.addAttribute(ATTR_GROUP_ATTR, SDOType.STRING);
				s_groupInfoType.addAttribute(ATTR_AGGREGATIONS, new GroupAggregation().getSDOType());
			} catch (Exception e) {
			}
		}
		
		/**
		 * Fills a GroupByInfo from group_by_info XML. It works as a plain SAX handler in fromXML
		 * and as a sub-parser under Query.XMLParser. Both constructors start the aggregation list
		 * empty.
		 */
		public static class XMLParser
			extends AbstractXMLParser
			implements ContentHandler {
			
			public static final String ELEMENT_TAG = "group_by_info";
			public GroupByInfo m_info;
			
			public XMLParser() {
				m_info = new GroupByInfo();
				m_info.m_aggregations = new Vector<GroupAggregation>();
			}

			public XMLParser(GroupByInfo info) {
				m_info = info;
				m_info.m_aggregations = new Vector<GroupAggregation>();
			}

			/**
			 * The root element provides only the grouping attribute name.
			 */
			public int startElement(Attributes attrs) throws SAXException {
				m_info.m_groupAttrName = attrs.getValue("group_attr");
				return IXMLParser.CONTINUE_REQUEST;
			}
			
			protected String getEndElement() {
				return ELEMENT_TAG;
			}
			
			/**
			 * Only group_aggregation children (matched ignoring case) add entries; other children
			 * are ignored.
			 */
			public int startChild(String qName, Attributes attrs) throws SAXException {
				if (qName.equalsIgnoreCase("group_aggregation")) {
					GroupAggregation ga = new GroupAggregation();
					ga.m_aggrAttrName = attrs.getValue("attr_name");
					ga.m_aggregateFunc = attrs.getValue("aggregate_func");
					m_info.m_aggregations.add(ga);
				}
				
				return IXMLParser.CONTINUE_REQUEST;
			}
			
			/**
			 * SAX entry point: the root tag goes to startElement(attrs), any other tag to
			 * startChild.
			 */
			public void startElement(String namespaceURI, String localName, String qName, Attributes attrs) throws org.xml.sax.SAXException {
				if (qName.equalsIgnoreCase(ELEMENT_TAG))
					startElement(attrs);
				else
					startChild(qName, attrs);
			}
			
			/**
			 * Forwards only the qualified name to AbstractXMLParser.endElement.
			 */
			public void endElement(String namespace, String localName, String qName) throws org.xml.sax.SAXException {
				endElement(qName);
			}
			
			/**
			 * The remaining ContentHandler callbacks do nothing because no other events are
			 * needed.
			 */
			public void endDocument() throws org.xml.sax.SAXException {
			}
			
			public void endPrefixMapping(java.lang.String arg0) throws org.xml.sax.SAXException {
			}
			public void ignorableWhitespace(char[] arg0, int arg1, int arg2) throws org.xml.sax.SAXException {
			}
			public void processingInstruction(java.lang.String arg0, java.lang.String arg1) throws org.xml.sax.SAXException {
			}
			public void setDocumentLocator(Locator arg0) {
			}
			public void skippedEntity(java.lang.String arg0) throws org.xml.sax.SAXException {
			}
			public void startDocument() throws org.xml.sax.SAXException {
			}
			public void startPrefixMapping(java.lang.String arg0, java.lang.String arg1) throws org.xml.sax.SAXException {
			}
		}

	}
	
	/**
	 * One aggregate function applied to one attribute inside a group-by.
	 */
	public static class GroupAggregation
		implements Serializable {
			
		public String m_aggrAttrName;
		public String m_aggregateFunc;
		
		private static SDOType s_aggrType;
		
		private static final String ATTR_AGGR_ATTR_NAME = "AN";
		private static final String ATTR_AGGR_FUNC = "AF";
		
		public GroupAggregation() {
			if (s_aggrType == null)
				initType();
		}
		
		public SDOType getSDOType() {
			return s_aggrType;
		}
		
		/**
		 * Two aggregations are equal when attribute name and aggregate function match.
		 */
		public boolean equals(Object o) {
			if (!(o instanceof GroupAggregation))
				return false;
				
			GroupAggregation that = (GroupAggregation)o;
			// Both names are compared case-sensitively and must not be null on this side.
			if (m_aggrAttrName.equals(that.m_aggrAttrName) && m_aggregateFunc.equals(that.m_aggregateFunc))
				return true;
				
			return false;
		}
		
		/**
		 * Any InvalidParameterException is swallowed, so the object may come back partly filled.
		 */
		public DataObject asDataObject() {
			SimpleDataObject dob = new SimpleDataObject(s_aggrType);
			try {
				dob.setAttributeValue(ATTR_AGGR_ATTR_NAME, m_aggrAttrName);
				dob.setAttributeValue(ATTR_AGGR_FUNC, m_aggregateFunc);
			} catch (InvalidParameterException ipe) {
				// ignored
			}
			return dob;
		}
		
		/**
		 * A missing attribute leaves that field unchanged.
		 */
		public void initialiseFromDataObject(DataObject dob) throws DataObjectException {
			try {
				m_aggrAttrName = (String)dob.getAttributeValue(ATTR_AGGR_ATTR_NAME);
			} catch (InvalidParameterException ipe) {
			}
			
			try {
				m_aggregateFunc = (String)dob.getAttributeValue(ATTR_AGGR_FUNC);
			} catch (InvalidParameterException ipe) {
			}
		}
		
		/**
		 * Schema shared by every aggregation DataObject; any exception is swallowed.
		 */
		private void initType() {
			s_aggrType = new SDOType("QueryGroupAggregation");
			try {
				s_aggrType.addAttribute(ATTR_AGGR_ATTR_NAME, SDOType.STRING);
				s_aggrType.addAttribute(ATTR_AGGR_FUNC, SDOType.STRING);
			} catch (Exception e) {
			}
		}
	}
	
	/**
	 * Reads a query_definition element. The opening tag's attributes fill the query and
	 * rule_string is required. Presentation and group-by children are handed to sub-parsers, and
	 * element_description text becomes the description.
	 */
	public static class XMLParser
		extends AbstractXMLParser {
		
		public static final String ELEMENT_TAG = "query_definition";
		
		public Query m_query = new Query();
		
		public int startElement(Attributes attrs) throws SAXException {
			// Parsing rule_string below can overwrite the entity name set here and, for
			// stored-procedure and SQL rules, the query string.
			m_query.m_nameToQueryOn = attrs.getValue("queries_on");
			m_query.m_queryString = attrs.getValue("query_string");
			m_query.m_name = attrs.getValue("name");
			m_query.m_category = attrs.getValue("category");
			String s = attrs.getValue("last_changed");
			if (s != null) {
				try {
					m_query.m_lastChanged = DateTimeHolder.parseDateTime(s);
				} catch (Exception e) {
				}
			}
			
			String id = attrs.getValue("id");
			// The id goes through Integer.parseInt, so a value outside the int range throws a
			// NumberFormatException even though m_id is a long.
			if (id != null)
				m_query.m_id = Integer.parseInt(id);
			
			s = attrs.getValue("rule_string");
			if (s != null) {
				try {
					// Any parse failure is wrapped in a SAXException and stops the whole XML read.
					m_query.setRuleLanguageString(s);
				} catch (Exception e) {
					throw new SAXException(e);
				}
			} else
				throw new SAXException("Rule string is not specified in the query element");

			// Flags and limits read after the parse override what setRuleLanguageString derived.
			s = attrs.getValue("exec_sql");
			if (s != null && s.equalsIgnoreCase("true"))
				m_query.m_executesSQL = true;
				
			s = attrs.getValue("best_number");
			if (s != null)
				m_query.m_bestNmb = Integer.parseInt(s);
				
			// limit1 is read after best_number, so it wins if both are present.
			s = attrs.getValue("limit1");
			if (s != null)
				m_query.m_bestNmb = Integer.parseInt(s);
				
			s = attrs.getValue("limit2");
			if (s != null)
				m_query.m_bestSpan = Integer.parseInt(s);

			// Form owner and SPA flag are read only when form_name is present.
			s = attrs.getValue("form_name");
			if (s != null) {
				String formOwner = attrs.getValue("form_owner");
				String formSPA = attrs.getValue("form_spa");
				m_query.m_formInfo = new FormInfo(s, formOwner, formSPA != null && formSPA.equalsIgnoreCase("true"));
			}
			
			s = attrs.getValue("executes_sp");
			if (s != null && s.equalsIgnoreCase("true"))
				m_query.m_executesSP = true;
				
			return IXMLParser.CONTINUE_REQUEST;
		}
		
		protected String getEndElement() {
			return ELEMENT_TAG;
		}
		
		/**
		 * Returns null for any other child tag.
		 */
		protected IXMLParser createSubParser(String qName, Attributes attrs) {
			if (qName.equalsIgnoreCase("query_presentation"))
				return new QueryPresentationInfo.XMLParser();
			else if (qName.equalsIgnoreCase(GroupByInfo.XMLParser.ELEMENT_TAG))
				return new GroupByInfo.XMLParser();
				
			return null;
		}
		
		/**
		 * Only the description element's text is kept.
		 */
		protected void handleCharBuffer(String qName) {
			if (qName.equalsIgnoreCase("element_description"))
				m_query.m_description = m_charBuffer.toString();
		}
		
		/**
		 * Each finished sub-parser hands its result to the matching field of the query.
		 */
		protected void handleEndChild() {
			if (m_subParser instanceof QueryPresentationInfo.XMLParser)
				m_query.m_defaultPresentation = ((QueryPresentationInfo.XMLParser)m_subParser).m_info;
			else if (m_subParser instanceof GroupByInfo.XMLParser)
				m_query.m_groupByInfo = ((GroupByInfo.XMLParser)m_subParser).m_info;
		}
		
		/**
		 * Character buffering is turned on only for the description element.
		 */
		protected boolean supportsCharBuffer(String qName) {
			return qName.equalsIgnoreCase("element_description");
		}
	}
}
