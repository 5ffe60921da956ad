/*
 * Represents a literal value in a parsed rule or table cell. The text as written is kept in
 * m_chars and its type in kind, and the is*Literal tests read kind against one set of codes for
 * rules and another for table cells. getValue turns the text into a typed Java object, and
 * setValue does the reverse. toSQL, toLDAP and toFullForm render the literal for other targets. A
 * string literal may hold tags between << and >>, or their HTML-escaped form; these are parsed
 * lazily into show expressions that calculate resolves against a fact tuple and that also answer
 * fact-pattern, attribute and rename queries.
 */
package com.quarevan.shared.ruleparser;

import com.quarevan.shared.dbplugins.IDatabaseClientInterface;
import com.quarevan.shared.domain.configuration.IntegrityException;
import com.quarevan.shared.domain.configuration.elements.IDomainVersion;
import com.quarevan.shared.domain.configuration.misc.RenamedElements;
import com.quarevan.shared.domain.operation.RuleUtils;
import com.quarevan.shared.rete.FactsTuple;
import com.quarevan.shared.utils.Duration;
import com.quarevan.shared.utils.TypeUtils;
import com.quarevan.shared.utils.UndefinedValue;
import com.quarevan.shared.utils.Utils;

import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Vector;

import org.openadaptor.dataobjects.DataObject;
import org.openadaptor.util.DateHolder;
import org.openadaptor.util.DateTimeHolder;

public class ASTLiteral extends SimpleNode implements IArithmeticNode
{
	protected String m_chars;        //chars as they were in the rule (apostrophe is also included)
	/**
	 * Type code; what it means depends on m_isTableCell, as the is*Literal tests show.
	 */
	public int kind;                 //from Parser
	
    /**
     * Parsed tags of a string literal, one ShowExpression per tag in text order; null when there
     * are no tags or any tag lacked an expression.
     */
    protected Vector m_tagExpressions; 
    /**
     * True when the tags use the markers &lt;&lt; and &gt;&gt; instead of << and >>.
     */
    private boolean m_htmlTags;

	/**
	 * Selects the table-cell set of kind codes; only the TableCellParser constructor sets it, and
	 * deepCopy carries it over.
	 */
	private boolean m_isTableCell;
	/**
	 * Set once tags have been scanned; being transient, it is false again after deserialization,
	 * so tags are reparsed on first use, and setValue clears it when a new string is stored.
	 */
	private transient boolean m_tagsDetermined;
	
  public ASTLiteral(int id) {
    super(id);
  }

	public ASTLiteral(int id, int value)
	{
		super(id);
		m_chars = new Integer(value).toString();
		kind = 224;
	}

	public ASTLiteral(int id, String value)
	{
		super(id);
		// The text is stored with apostrophes added, as it appears in a rule; getValue strips them
		// again.
		m_chars = Utils.addApostrophe(value, true, false);
		kind = 226;
	}

	public ASTLiteral(int id, String value, int _kind)
	{
		super(id);
		// Only the string kind 226 gets apostrophes; other kinds keep the given text unchanged.
		m_chars = (_kind == 226) ? Utils.addApostrophe(value, true, false) : value;
		kind = _kind;
	}

	public ASTLiteral(int id, boolean value)
	{
		super(id);
		m_chars = (value) ? "true" : "false";
		kind = 227;
	}

	public ASTLiteral(int id, Date date, boolean isDateTime)
	{
		super(id);
		// Date-time values use the default date-time pattern, and plain dates use the default date
		// pattern.
		if (isDateTime)
		{
			kind = 229;
			m_chars = getTimeFormat().format(date);
		}
		else
		{
			kind = 228;
			m_chars = getDateFormat().format(date);			
		}
	}

	public ASTLiteral(RuleParser p, int id) {
    super(p, id);
  }
  public ASTLiteral(TableCellParser p, int id) {
    super(p, id);
    // With this flag set, every type test uses the table-cell codes.
    m_isTableCell = true;
  }

	public String getChars()
	{
		return m_chars;
	}
	public void setChars(String name)
	{
		m_chars = name;
	}

  /**
   * Literals are equal when text and kind match; table-cell mode and tags are not compared, and
   * m_chars must be non-null.
   */
  public boolean equals(Object o)
  {
  	if (!(o instanceof ASTLiteral)) return false;
  	
  	ASTLiteral that = (ASTLiteral) o;
    if (m_chars.equals(that.m_chars) && kind == that.kind) return true;
    return false;
  }

  public Node deepCopy() 
  {
  	// The copy shares the tag Vector, but it does not copy m_htmlTags or m_tagsDetermined, so it
  	// rescans its tags on first use and then holds its own Vector.
  	ASTLiteral copyNode = new ASTLiteral(parser, id);
  	copyMembers(copyNode);
  	copyNode.m_chars = m_chars;
  	copyNode.kind = kind;
	copyNode.m_tagExpressions = m_tagExpressions;
	copyNode.m_isTableCell = m_isTableCell;
  	
  	return copyNode;
  }

  public Object calculate(FactsTuple tuple, StringBuffer logBuffer, INodeHelper helper) throws ParseException
  {
	  	if (!m_tagsDetermined) determineTagLiterals();
	  	
		Object value = null;
		
		// Tags are resolved only when a tuple is given; without one, or for non-string kinds, the
		// plain value is returned with any tags left in the text.
		if (isStringLiteral() && m_tagExpressions != null && m_tagExpressions.size() > 0 && tuple != null)
		{
			value = calculateTaggedString(m_chars, m_tagExpressions, 
										  (m_htmlTags) ? "&lt;&lt;" : "<<", 
										  (m_htmlTags) ? "&gt;&gt;" : ">>",
										  tuple, logBuffer, helper);
		}
		else
		{
			value = getValue();		
		}
		
		if (logBuffer != null) logBuffer.append(Utils.logValue(value, null));
		return value;
  }

  	public void validate(IDomainVersion domainVersion) throws IntegrityException {	}

 	/**
 	 * Null, prompt and loop-context kinds fall through to String.
 	 */
 	public Class getTypeClass(INodeHelper helper)
 	{
		if (isIntegerLiteral()) return Integer.class;
		else if (isFloatLiteral()) return Float.class;
		else if (isBooleanLiteral()) return Boolean.class;
		else if (isStringLiteral()) return String.class;
		else if (isDateLiteral()) return DateHolder.class;
		else if (isTimeLiteral()) return DateTimeHolder.class;
		else if (isDurationLiteral()) return Duration.class;
		else return String.class;
 	}
		

	public boolean isStringLiteral() 
	{
		// Each type test checks the code for the current parser; for strings that is 60 in table
		// cells and 226 in rules.
		if ((m_isTableCell && kind == 60)
		||  (!m_isTableCell && kind == 226)) return true;
		else return false;
	}

	public boolean isIntegerLiteral() 
	{
		if ((m_isTableCell && kind == 58)
		||  (!m_isTableCell && kind == 224)) return true;
		else return false;
	}

	public boolean isFloatLiteral()
	{
		if ((m_isTableCell && kind == 59)
		||  (!m_isTableCell && kind == 225)) return true;
		else return false;
	}

	public boolean isTimeLiteral() 
	{
		if ((m_isTableCell && kind == 63)
		||  (!m_isTableCell && kind == 229)) return true;
		else return false;
	}
	public boolean isDurationLiteral() 
	{
		if ((m_isTableCell && kind == 64)
		||  (!m_isTableCell && kind == 230)) return true;
		else return false;
	}
	
	public boolean isDateLiteral() 
	{
		if ((m_isTableCell && kind == 62)
		||  (!m_isTableCell && kind == 228)) return true;
		else return false;
	}
	
	public boolean isBooleanLiteral() 
	{
		if ((m_isTableCell && kind == 61)
		||  (!m_isTableCell && kind == 227)) return true;
		else return false;
	}

	public boolean isNullLiteral()
	{
		if ((m_isTableCell && kind == 57)
		||  (!m_isTableCell && kind == 223)) return true;
		else return false;
	}

	/**
	 * Only rules have prompt literals, so a table cell never reports one.
	 */
	public boolean isPromptLiteral()
	{
		if (!m_isTableCell && kind == 231) return true;
		else return false;		
	}
	
	public boolean isNumber()
	{
		if (!isFloatLiteral() && !isIntegerLiteral()) return false;
		else return true;
	}

	public Collection getChildPredicates()
	{
		return null;		
	}   

	/**
	 * A new SimpleDateFormat is built on each call, so no instance is shared; the date pattern is
	 * chosen from the current text.
	 */
	private SimpleDateFormat getDateFormat()
	{
		return new SimpleDateFormat(TypeUtils.getDefaultDateFormatString(m_chars));
	}
	
	private SimpleDateFormat getTimeFormat()
	{
		return new SimpleDateFormat(TypeUtils.getDefaultDateTimeFormatString());
	}

	/**
	 * Converts m_chars according to kind and returns null for a kind with no branch here. When a
	 * date, time or duration fails to parse, the raw text is returned, so callers may get a String
	 * instead of a holder. Bad integer or float text throws NumberFormatException.
	 */
	public Object getValue()
	{
		Object value = null;
		if (isNullLiteral())
			value = new UndefinedValue(null);
		else if (isIntegerLiteral())
			value = new Integer(Integer.parseInt(m_chars));
		else if (isFloatLiteral())
			value = new Float(Float.parseFloat(m_chars));
		else if (isStringLiteral())
			value = Utils.stripApostrophe(m_chars);
		else if (isBooleanLiteral())
			value = new Boolean(m_chars.equalsIgnoreCase("TRUE"));
		else if (isDateLiteral())
		{
			try
			{
				Date date = getDateFormat().parse(m_chars);
				value = new DateHolder(date);
			}
			catch (Exception e)
			{
				value = m_chars;
			}
		}
		else if (isTimeLiteral())
		{
			if (m_chars.length() <= 5) // means actually time of type: hh:mm
			{
				// For example, 09:30 becomes the duration text 00w00d09:30; if toDuration rejects
				// it, the raw text is returned.
				value = TypeUtils.toDuration("00w00d"+m_chars);
				if (value == null) value = m_chars;
			}
			else
			{
				try
				{
					Date date = getTimeFormat().parse(m_chars);
					value = new DateTimeHolder(date);
				}
				catch (Exception e)
				{
					value = m_chars;
				}
			}
		}
		else if (isDurationLiteral())
		{
			value = TypeUtils.toDuration(m_chars);
			if (value == null) value = m_chars;			
		}
		return value;
	}	
	
	/**
	 * Uses the code set of this node. Only a String resets the tag state. An undefined value
	 * changes kind but keeps the old text, and a value of any type without a branch here leaves
	 * the node unchanged.
	 */
	public void setValue(Object value)
	{
		Object undefValue = UndefinedValue.isUndefined(value);
		if (undefValue instanceof UndefinedValue)
		{
			kind = (m_isTableCell) ? 57 : 223;
		}
		else if (value instanceof String)
		{
			kind = (m_isTableCell) ? 60 : 226;
			m_chars = Utils.addApostrophe(value.toString(), true, false);
			m_tagExpressions = null;
			m_htmlTags = false;
			m_tagsDetermined = false;
		}
		else if (value instanceof Integer || value instanceof Long)
		{
			kind = (m_isTableCell) ? 58 : 224;
			m_chars = value.toString();			
		}
		else if (value instanceof Float || value instanceof Double)
		{
			kind = (m_isTableCell) ? 59 : 225;
			m_chars = value.toString();			
		}
		else if (value instanceof Boolean)
		{
 			kind = (m_isTableCell) ? 61 : 227;
 			m_chars = value.toString();
		}
		else if (value instanceof DateTimeHolder)
		{
			kind = (m_isTableCell) ? 63 : 229;
			m_chars = TypeUtils.toString((DateTimeHolder) value, getTimeFormat());
		}	
		else if (value instanceof DateHolder)
		{
			kind = (m_isTableCell) ? 62 : 228;
			m_chars = TypeUtils.toString((DateHolder) value, getDateFormat());
		}
		else if (value instanceof Duration)
		{
			kind = (m_isTableCell) ? 64 : 230;
			m_chars = TypeUtils.fromDuration((Duration) value);
		}
	}
	
	
	public String getPromptName()
	{
		// Returns the text after the leading "?" with its apostrophes stripped; otherwise null.
		if (isPromptLiteral() && m_chars.startsWith("?"))
		{
			return Utils.stripApostrophe(m_chars.substring(1));
		}
		else return null;
	}
	
	public String toJavaScriptString()
	{
		// Only the rule null code 223 maps to an empty JavaScript string; every other kind returns
		// its text as is.
		if (kind == 223) return "\"\"";
		else return m_chars;
	}

	/**
	 * Gathers the patterns needed by both the condition and the expression of every tag. Returns
	 * null rather than an empty set when nothing is found or the literal is not a tagged string.
	 */
	public HashSet getRequiredFactPatterns(INodeHelper helper)
	{
	  	if (!m_tagsDetermined) determineTagLiterals();
		
		if (isStringLiteral() && m_tagExpressions != null && m_tagExpressions.size() > 0)
		{
			HashSet results = new HashSet();
			Iterator iter = m_tagExpressions.iterator();
			while (iter.hasNext())
			{
				ASTShowActionStatement.ShowExpression tagExpr = (ASTShowActionStatement.ShowExpression) iter.next();
				
				if (tagExpr.m_condition != null)
				{
					HashSet patterns = tagExpr.m_condition.getRequiredFactPatterns(helper);
					if (patterns != null) results.addAll(patterns);
				}
				
				IArithmeticNode node = tagExpr.m_expression.getArithmeticNode();
				if (node != null) 
				{
					HashSet patterns = node.getRequiredFactPatterns(helper);
					if (patterns != null && patterns.size() > 0)	results.addAll(patterns);
				}				
			}
			return (results.size() > 0) ? results : null;
		}
		else return null;
		
	}

	public Collection getAttributeIdentifiers()
	{
	  	if (!m_tagsDetermined) determineTagLiterals();

	  	// Returns null when there are no tags, and also when the tags yield no identifiers.
	  	if (m_tagExpressions == null) return null;
		
	  	Vector results = new Vector();
		Iterator iter = m_tagExpressions.iterator();
		while (iter.hasNext())
		{
			ASTShowActionStatement.ShowExpression tagExpr = (ASTShowActionStatement.ShowExpression) iter.next();
			
			if (tagExpr.m_condition != null)
			{
				Collection c = tagExpr.m_condition.getAttributeIdentifiers();
				if (c != null) results.addAll(c);
			}
			
			IArithmeticNode arNode = tagExpr.m_expression.getArithmeticNode();
			if (arNode != null)
			{
				Collection c = arNode.getAttributeIdentifiers();
				if (c != null) results.addAll(c);
			}
		}
		return (results.size() > 0) ? results : null;
	}
	

	public String toString()
	{
		return "Literal "+m_chars+" kind="+kind;
	}


	public String toTableForm()
	{
		return toFullForm();
	}

	public String toFullForm()
	{
		return m_chars;
	}


	/**
	 * Dates and date-times use the literal formats of the database interface, while durations and
	 * hh:mm times become their elapsed time as a number. Prompts give an empty string, and null
	 * literals return null, which callers must handle.
	 */
	public String toSQL(ISQLBuilderHelper sqlHelper)
	{
		if (isDateLiteral())
		{
			// If the text did not parse, getValue returns a String and this cast throws
			// ClassCastException.
			return toSQLDateString((DateHolder) getValue(), sqlHelper.getDatabaseInterface());
		}
		else if (isTimeLiteral())
		{	
			if (m_chars.length() <= 5)
			{
				Duration d = (Duration) getValue();
				return new Long(d.getElapsedTime()).toString();
			}
			else return toSQLDateTimeString((DateTimeHolder) getValue(), sqlHelper.getDatabaseInterface());
		}
		else if (isDurationLiteral())
		{
			Duration d = (Duration) getValue();
			return new Long(d.getElapsedTime()).toString();
		}
		else if (isPromptLiteral())
		{
			return "";
		}
		else if (isNullLiteral())
		{
			return null;
		}
		else if (isStringLiteral())
		{
			// The rule apostrophes are removed and added again with the flags used for SQL, and
			// then the database interface converts the string.
			String str = Utils.stripApostrophe(m_chars);
			String s = Utils.addApostrophe(str, false, true);
			return sqlHelper.getDatabaseInterface().toSQLString(s);
		}
		else return toFullForm();
	}

	public String toLDAP(ILDAPBuilderHelper helper)	throws Exception
	{
		Object value = getValue();
		// Null and undefined values give an empty string. Backslash is replaced first, so the
		// backslashes added by the later escapes are not doubled.
		if (value instanceof UndefinedValue || value == null) return "";
		// RFC 4515: "\", "*", "(" and ")" in a filter value are written as \5c, \2a, \28 and \29
		else return value.toString().replace("\\", "\\5c").replace("*", "\\2a").replace("(", "\\28").replace(")", "\\29");
	}

	
	public Collection getChildArithmeticNodes()
	{
		return null;
	}


	public boolean isLoopContext()
	{
		// Loop contexts are the day (232) and file (233) codes, checked whatever the value of
		// m_isTableCell.
		if (kind != 232 && kind != 233) return false;
		else return true;
	}	
	

	public boolean isFileLiteral()
	{
		if (kind == 233) return true;
		else return false;
	}

	public boolean isDayLiteral()
	{
		if (kind == 232) return true;
		else return false;
	}
	
	
	// -------------------------------------------------------------------------------------------------------
	//  STATIC METHODS:
	// -------------------------------------------------------------------------------------------------------
	
	public static String toSQLDateString(DateHolder dh, IDatabaseClientInterface dbInterface)
	{
		return dbInterface.getLiteralDateString(dh);
	}
	
	public static String toSQLDateTimeString(DateTimeHolder dth, IDatabaseClientInterface dbInterface)
	{
		return dbInterface.getLiteralDateTimeString(dth);
	}
	

	/**
	 * Applies the renames to each tag's condition and expression. If any part changed, it rewrites
	 * m_chars by putting each tag's new rule text back in place, and it returns whether anything
	 * changed.
	 */
	public boolean elementsRenamed(RenamedElements renamedElements, INodeChangeHelper helper)
	{
  		if (!m_tagsDetermined) determineTagLiterals();

  		boolean changed = false;
  		if (m_tagExpressions != null)
  		{
  			// Every tag is rebuilt, including unchanged ones, because replaceParameters fills each
  			// tag position in order. The replacement text uses the same markers as the literal.
  			Vector changes = new Vector(m_tagExpressions.size());
  			Iterator iter = m_tagExpressions.iterator();
  			while (iter.hasNext())
  			{
  				ASTShowActionStatement.ShowExpression expr = (ASTShowActionStatement.ShowExpression) iter.next();
  				// Both calls run even when the first reports a change, so every part of the tag
  				// gets the rename.
  				if (expr.m_condition != null && expr.m_condition.elementsRenamed(renamedElements, helper)) changed = true;
  				if (expr.m_expression.elementsRenamed(renamedElements, helper)) changed = true;

  				if (expr.m_condition != null)
  				{
  					// A conditional tag is written from the whole ShowExpression so its condition
  					// is kept; a plain tag is written from its expression alone.
  					changes.add(((m_htmlTags) ? "&lt;&lt;" : "<<")+expr.toRuleForm()+((m_htmlTags) ? "&gt;&gt;" : ">>"));
  				}
  				else
  				{
  					changes.add(((m_htmlTags) ? "&lt;&lt;" : "<<")+expr.m_expression.toFullForm()+((m_htmlTags) ? "&gt;&gt;" : ">>"));
  				}
  			}
  			
  			if (changed) m_chars = Utils.replaceParameters(m_chars, changes, 
  														   (m_htmlTags) ? "&lt;&lt;" : "<<", 
  														   (m_htmlTags) ? "&gt;&gt;" : ">>");
  		}
  		return changed;
	}

	/**
	 * Strings get SQL apostrophes, numbers keep their text, booleans become 1 or 0, and durations
	 * become their elapsed time; any other type gives null.
	 */
	public static String convertToSQLType(Object value, IDatabaseClientInterface dbInterface)
	{
		String result = null; 
		if (value instanceof String)
		{
			result = Utils.addApostrophe(value.toString(), false, true);
		}
		else if (value instanceof Integer || value instanceof Long || value instanceof Double || value instanceof Float)
		{
			result = value.toString();
		}
		else if (value instanceof Boolean)
		{
			result = ((Boolean) value).booleanValue() ? "1" : "0";
		}
		else if (value instanceof DateTimeHolder)
		{
			result = toSQLDateTimeString((DateTimeHolder) value, dbInterface);
		}	
		else if (value instanceof DateHolder)
		{
			result = toSQLDateString((DateHolder) value, dbInterface);
		}
		else if (value instanceof Duration)
		{
			result = new Long(((Duration) value).getElapsedTime()).toString();
		}
		return result;
	}
	
	
	//--------------------------------------------------------------------------------------
	// HELPER METHODS USED TO CALCULATE VALUE OF LITERAL INCLUDING TAGS
	//--------------------------------------------------------------------------------------
	
	private void determineTagLiterals()
	{
  		// Only string literals can carry tags. When a text holds both kinds of marker, plain <<
  		// wins. The flag is set even when no tags are found, so the scan runs only once.
  		if (!isStringLiteral()) return;
  		
  		if (m_chars.indexOf("<<") >= 0)
  		{
  			m_tagExpressions = determineTagLiterals(m_chars, "<<", ">>");
  		}
  		else if (m_chars.indexOf("&lt;&lt;") >= 0)
  		{
  			m_tagExpressions = determineTagLiterals(m_chars, "&lt;&lt;", "&gt;&gt;");
  			m_htmlTags = true;
  		}
  		m_tagsDetermined = true;
	}

	
	// supports tags of the form format<<value>> and format<<condition:value>>
	static Vector determineTagLiterals(String str, String startingTag, String endingTag)
	{
		// Returns null when no tags are found.
		Vector results = null;
		Collection	exprStrings = Utils.extractParameters(str, startingTag, endingTag);
		if (exprStrings != null && exprStrings.size() > 0)
		{
			results = new Vector();
			Iterator iter = exprStrings.iterator();
			while (iter.hasNext())
			{
				String exprStr = (String) iter.next();
				ASTShowActionStatement.ShowExpression expr = new ASTShowActionStatement.ShowExpression();
				try
				{
					// A conditional tag is parsed into condition and expression; otherwise only
					// the expression is set and the condition stays null. Parse errors are
					// swallowed here.
					if (RuleUtils.isConditionalExpression(exprStr))	expr = RuleUtils.getShowExpression(exprStr);
					else expr.m_expression = RuleUtils.getTagStatement(exprStr);
				}
				catch (ParseException pe)
				{
				}
				// A single tag without an expression makes the whole result null, so a partly
				// parsed tag list is never used.
				if (expr.m_expression == null) return null;
				else results.add(expr);
			}
		}
		return results;
	}
	
	/**
	 * Builds one replacement per tag in order, then substitutes them into the original text and
	 * strips the apostrophes. A false condition gives an empty string. An invalid node, a null
	 * result or an exception puts the tag back with its markers, so the output shows which tag
	 * failed. For example, 'Hi <<name>>' with name Ann, left unchanged by formatting, gives Hi
	 * Ann.
	 */
	static Object calculateTaggedString(String orgString, Vector tagExpressions, String startingTag, String endingTag, 
										FactsTuple tuple, StringBuffer logBuffer, INodeHelper helper) throws ParseException
	{
		Vector tagValues = new Vector(tagExpressions.size());
		Iterator iter = tagExpressions.iterator();
		while (iter.hasNext())
		{
			ASTShowActionStatement.ShowExpression expr = (ASTShowActionStatement.ShowExpression) iter.next();
			ASTTagStatement stmt = null;

			if (expr.m_condition != null) 
			{
				// Exceptions from the condition are not caught here; they reach the caller of
				// calculate.
				if (expr.m_condition.evaluate(tuple, logBuffer, helper)) stmt = expr.m_expression;
				else 
				{
					tagValues.add("");
					continue;
				}
			}
			else stmt = expr.m_expression;
			
			IArithmeticNode node = stmt.getArithmeticNode();
			if (node == null) 
			{
				if (logBuffer != null) logBuffer.append("Invalid expression used inside the tag "+ stmt.toFullForm());
				tagValues.add(startingTag+stmt.toFullForm()+endingTag);
				continue;
			}
			try
			{			
				Object value = node.calculate(tuple, logBuffer, helper);
				if (value == null) 
				{
					tagValues.add(startingTag+stmt.toFullForm()+endingTag);
					continue;
				}
				
				Object result = formatCalculationResult(value, stmt.getFormat(), node, helper);
				tagValues.add(result);
			}
			catch (Exception pe)
			{
				if (logBuffer != null) logBuffer.append("Exception when resolving tag value "+pe.getMessage());
				tagValues.add(startingTag+stmt.toFullForm()+endingTag);
			}
		}
		
		String resolvedStr = Utils.replaceParameters(orgString, tagValues, startingTag, endingTag);
		return Utils.stripApostrophe(resolvedStr); 
	}
	

	// applies the calculation result format and locale to a tag value
	static Object formatCalculationResult(Object value, String format, IArithmeticNode node, INodeHelper helper) throws Exception
	{
		// Applies the tag's format with the helper's time zone and locale. A data-object result
		// becomes an image, and a string result goes through the helper's locale lookup.
		Object result = RuleUtils.formatCalculationResult(value, format, helper.getTimezone(), helper.getLocale(), node, false, null);
		
		DataObject dob = Utils.getDataObjectResult(result);  					
		if (dob != null) result = Utils.convertToImage(dob);
		else if (result instanceof String) result = helper.getLocaleString((String) result);
		
		return result;
	}
	
}
