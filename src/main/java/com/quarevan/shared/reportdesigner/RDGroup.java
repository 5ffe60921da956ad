/*
 * A report group: its name, column and page-number flags, header printing, minimum height,
 * visibility, header and footer bands and a grouping expression. deepCopy builds a fresh group and
 * copies fields, bands and expression into it. asDataObject and fromDataObject convert to and from
 * an openadaptor DataObject using a shared SDOType built on first construction. When reading, only
 * the name is required; other values fall back to defaults with a message on standard error, and
 * the grouping expression is stored as full-form text and parsed back through getGroupExpression.
 */
package com.quarevan.shared.reportdesigner;

import com.quarevan.shared.domain.configuration.misc.RenamedElements;
import com.quarevan.shared.domain.operation.RuleUtils;
import com.quarevan.shared.ruleparser.INode;
import com.quarevan.shared.ruleparser.INodeChangeHelper;
import com.quarevan.shared.ruleparser.SimpleNode;

import java.io.Serializable;

import org.openadaptor.dataobjects.DataObject;
import org.openadaptor.dataobjects.DataObjectException;
import org.openadaptor.dataobjects.InvalidParameterException;
import org.openadaptor.dataobjects.SDOType;
import org.openadaptor.dataobjects.SimpleDataObject;

public class RDGroup implements Serializable {

	private String m_name;
	private boolean m_startNewColumn;
	private boolean m_resetPageNmb;
	private boolean m_printHeaderOnEachPage;
	/**
	 * Defaults to 0 both in the public constructor and when the stored value is missing.
	 */
	private int m_minHeightToStartNewPage;
	/**
	 * Starts true; asDataObject does not store it, so a group from fromDataObject always has it
	 * true.
	 */
	private boolean m_isVisible = true;
	private RDBand m_groupHeader;
	private RDBand m_groupFooter;
	// Grouping expression
	private INode m_groupExpr;

	/**
	 * Static despite its m_ prefix: one schema shared by all groups, built by whichever
	 * constructor runs first.
	 */
	private static SDOType m_type = null;

	private static final String ATTR_NAME = "Name";
	private static final String ATTR_START_NEW_COLUMN = "StartNewC";
	private static final String ATTR_RESET_PAGE_NMB = "ResetPN";
	private static final String ATTR_PRINT_HEADER = "PrintH";
	private static final String ATTR_MIN_HEIGHT = "MinHeight";
	private static final String ATTR_HEADER = "Header";
	private static final String ATTR_FOOTER = "Footer";
	private static final String ATTR_CONDITION = "Condition";

	public RDGroup(String groupName) {
		m_name = groupName;
		m_startNewColumn = false;
		m_resetPageNmb = false;
		m_printHeaderOnEachPage = false;
		m_minHeightToStartNewPage = 0;
		// Default bands are 50 high and named after the group, e.g. "Region" gives "Region header"
		// and "Region footer".
		m_groupHeader = new RDBand(groupName+" header", 50);
		m_groupFooter = new RDBand(groupName+" footer", 50);
		if(m_type == null)
			initType();
	}

	/**
	 * Used only by fromDataObject, which must set the name and both bands itself.
	 */
	private RDGroup() {
		if(m_type == null)
			initType();
	}

	public RDGroup deepCopy() {
		// The constructor's default bands are replaced right after by deep copies of this group's
		// bands.
		RDGroup copy = new RDGroup(m_name);
		copy.m_printHeaderOnEachPage = m_printHeaderOnEachPage;
		copy.m_startNewColumn = m_startNewColumn;
		copy.m_resetPageNmb = m_resetPageNmb;
		copy.m_isVisible = m_isVisible;
		copy.m_minHeightToStartNewPage = m_minHeightToStartNewPage;
		copy.m_groupHeader = m_groupHeader.deepCopy();
		copy.m_groupFooter = m_groupFooter.deepCopy();
		if(m_groupExpr != null) {
			// The expression must be a SimpleNode, since the copy goes through its deepCopy.
			copy.m_groupExpr = (INode)((SimpleNode)m_groupExpr).deepCopy();
		}
		return copy;
	}

	public String getName() {
    	return m_name;
    }

	public void setName(String m_name) {
    	this.m_name = m_name;
    }

	public boolean getStartNewColumn() {
    	return m_startNewColumn;
    }

	public void setStartNewColumn(boolean m_startNewColumn) {
    	this.m_startNewColumn = m_startNewColumn;
    }

	public boolean getResetPageNmb() {
    	return m_resetPageNmb;
    }

	public void setResetPageNmb(boolean m_resetPageNmb) {
    	this.m_resetPageNmb = m_resetPageNmb;
    }

	public boolean getPrintHeaderOnEachPage() {
    	return m_printHeaderOnEachPage;
    }

	public void setPrintHeaderOnEachPage(boolean m_printHeaderOnEachPage) {
    	this.m_printHeaderOnEachPage = m_printHeaderOnEachPage;
    }

	public int getMinHeightToStartNewPage() {
    	return m_minHeightToStartNewPage;
    }

	public void setMinHeightToStartNewPage(int mh) {
    	m_minHeightToStartNewPage = mh;
    }

	public RDBand getHeader() {
    	return m_groupHeader;
    }

	public void setHeader(RDBand header) {
    	m_groupHeader = header;
    }

	public RDBand getFooter() {
    	return m_groupFooter;
    }

	public void setFooter(RDBand footer) {
    	m_groupFooter = footer;
    }

	public INode getPrintCondition() {
    	return m_groupExpr;
    }
	
	public void setPrintCondition(INode expr) {
    	m_groupExpr = expr;
    }
	
	public boolean isVisible() {
		return m_isVisible;
	}
	
	public void setVisible(boolean v) {
		m_isVisible = v;
	}
	
	public boolean elementsRenamed(RenamedElements renamedElements, INodeChangeHelper helper) {
		return (m_groupExpr == null ? false : m_groupExpr.elementsRenamed(renamedElements, helper));
	}

	public static INode getGroupExpression(String exprStr) throws Exception {
		INode expr = null;
		// Text that is not a valid predicate is retried as arithmetic; when both fail, the
		// arithmetic parser's exception reaches the caller.
		try { expr = RuleUtils.validatePredicateExpression(exprStr, null); }
		catch(Exception e) {
			// Try arithmetic expression
			expr = RuleUtils.validateArithmeticExpression(exprStr, true);
		}
		return expr;
	}

	public SDOType getSDOType() {
		return m_type;
	}

	public DataObject asDataObject() {
		DataObject dob = new SimpleDataObject(m_type);
		try {
			dob.setAttributeValue(ATTR_NAME, m_name);
			dob.setAttributeValue(ATTR_MIN_HEIGHT, new Integer(m_minHeightToStartNewPage));
			dob.setAttributeValue(ATTR_START_NEW_COLUMN, new Boolean(m_startNewColumn));
			dob.setAttributeValue(ATTR_RESET_PAGE_NMB, new Boolean(m_resetPageNmb));
			dob.setAttributeValue(ATTR_PRINT_HEADER, new Boolean(m_printHeaderOnEachPage));
			// The expression is stored as its full-form text, which fromDataObject parses back; no
			// expression is stored as null.
			if(m_groupExpr != null)
				dob.setAttributeValue(ATTR_CONDITION, m_groupExpr.toFullForm());
			else
				dob.setAttributeValue(ATTR_CONDITION, null);
			// Each band is wrapped in a one-element array, matching fromDataObject reading only
			// index 0.
			DataObject[] hDobs = new DataObject[] { m_groupHeader.asDataObject() };
			dob.setAttributeValue(ATTR_HEADER, hDobs);
			DataObject[] fDobs = new DataObject[] { m_groupFooter.asDataObject() };
			dob.setAttributeValue(ATTR_FOOTER, fDobs);
		}
		catch(InvalidParameterException e) {
		}
		return dob;
	}

	public static RDGroup fromDataObject(DataObject dob) throws DataObjectException {
		// The name is read first so that any default band built below can be named after it.
		RDGroup group = new RDGroup();
		try {
			// A missing attribute or a null name both end the read with a DataObjectException.
			group.m_name = (String)dob.getAttributeValue(ATTR_NAME);
			if(group.m_name == null)
				throw new DataObjectException("Group name is not defined");
		}
		catch(InvalidParameterException e) {
			throw new DataObjectException("Group name property is not defined in the data object");
		}

		try {
			Integer h = (Integer)dob.getAttributeValue(ATTR_MIN_HEIGHT);
			if(h == null) {
				System.err.println("Group min height property is not defined. Using default");
				group.m_minHeightToStartNewPage = 0;
			}
			else
				group.m_minHeightToStartNewPage = h.intValue();
		}
		catch(InvalidParameterException e) {
			System.err.println("Group min height property is not defined. Using default");
			group.m_minHeightToStartNewPage = 0;
		}

		try {
			Boolean b = (Boolean)dob.getAttributeValue(ATTR_START_NEW_COLUMN);
			// A missing flag keeps the field's initial false.
			if(b == null)
				System.err.println("Group start new column property is not defined. Using default");
			else
				group.m_startNewColumn = b.booleanValue();
		}
		catch(InvalidParameterException e) {
			System.err.println("Group start new column property is not defined. Using default");
		}

		try {
			Boolean b = (Boolean)dob.getAttributeValue(ATTR_PRINT_HEADER);
			if(b == null)
				System.err.println("Group print header property is not defined. Using default");
			else
				group.m_printHeaderOnEachPage = b.booleanValue();
		}
		catch(InvalidParameterException e) {
			System.err.println("Group print header on each page property is not defined. Using default");
		}

		try {
			Boolean b = (Boolean)dob.getAttributeValue(ATTR_RESET_PAGE_NMB);
			if(b == null)
				System.err.println("Group reset page number property is not defined. Using default");
			else
				group.m_resetPageNmb = b.booleanValue();
		}
		catch(InvalidParameterException e) {
			System.err.println("Group reset page number property is not defined. Using default");
		}

		try {
			DataObject[] hDobs = (DataObject[])dob.getAttributeValue(ATTR_HEADER);
			// Only the first element is used; a null or empty array gives a default 50-high band.
			if(hDobs != null && hDobs.length != 0)
				group.m_groupHeader = RDBand.fromDataObject(hDobs[0]);
			else {
				System.err.println("Group header is not defined. Using default");
				group.m_groupHeader = new RDBand(group.m_name+" header", 50);
			}
		}
		catch(InvalidParameterException e) {
			System.err.println("Group header is not defined. Using default");
			group.m_groupHeader = new RDBand(group.m_name+" header", 50);
		}

		try {
			DataObject[] fDobs = (DataObject[])dob.getAttributeValue(ATTR_FOOTER);
			if(fDobs != null && fDobs.length != 0) {
				group.m_groupFooter = RDBand.fromDataObject(fDobs[0]);
			}
			else {
				System.err.println("Group footer is not defined. Using default");
				group.m_groupFooter = new RDBand(group.m_name+" footer", 50);
			}
		}
		catch(InvalidParameterException e) {
			System.err.println("Group footer is not defined. Using default");
			group.m_groupFooter = new RDBand(group.m_name+" footer", 50);
		}

		try {
			String conditionStr = (String)dob.getAttributeValue(ATTR_CONDITION);
			if(conditionStr != null) {
				// A parse failure is only logged and leaves the group without an expression.
				try {
					group.m_groupExpr = getGroupExpression(conditionStr);
				}
				catch(Exception e) {
					System.err.println("Invalid format of group expression " + conditionStr + " in data object " + e.getMessage());
				}
			}
		}
		catch(Exception e) {
			System.err.println("Group condition property not defined in the data object or invalid. Using default");
		}
		
		return group;
	}

	private void initType() {
		m_type = new SDOType("RDGroup");
		try {
			// This band exists only to supply the band schema for the header and footer
			// attributes.
			RDBand band = new RDBand(null, 0);
			m_type.addAttribute(ATTR_NAME, SDOType.STRING);
			m_type.addAttribute(ATTR_START_NEW_COLUMN, SDOType.BOOLEAN);
			m_type.addAttribute(ATTR_RESET_PAGE_NMB, SDOType.BOOLEAN);
			m_type.addAttribute(ATTR_PRINT_HEADER, SDOType.BOOLEAN);
			m_type.addAttribute(ATTR_MIN_HEIGHT, SDOType.INT32);
			m_type.addAttribute(ATTR_HEADER, band.getSDOType());
			m_type.addAttribute(ATTR_FOOTER, band.getSDOType());
			m_type.addAttribute(ATTR_CONDITION, SDOType.STRING);

		}
		catch(Exception e) {
		}
	}
}
