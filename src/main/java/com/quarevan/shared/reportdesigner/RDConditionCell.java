/*
 * Holds a report-designer cell made of several alternative elements (shapes, text, tags, images,
 * subreports, maps, barcodes, page breaks), each kept as a rule whose action part is a print
 * action and whose optional condition decides when that element prints. The class converts in both
 * directions between concrete RDCell objects and those rules. getConditionCellValues and the
 * get...Properties helpers read a cell into a property table that
 * ASTPrintActionStatement.buildPrintAction turns into action text. In reverse,
 * RuleUtils.getPrintActionValues parses a rule and buildElementCell rebuilds a cell from the
 * resulting table. Export, search and resource-path handling rebuild each element's cell on demand
 * and delegate to it. Copy and paste is a two-step pair: notifyCopyStarted fills the transient
 * m_elementsAlt, and notifyPasteFinished turns it back into rules.
 */
package com.quarevan.shared.reportdesigner;

import com.quarevan.shared.domain.configuration.VersionInfo;
import com.quarevan.shared.domain.configuration.elements.DataPresentationTemplate;
import com.quarevan.shared.domain.configuration.elements.GoogleMapProps;
import com.quarevan.shared.domain.configuration.elements.Rule;
import com.quarevan.shared.domain.configuration.misc.RenamedElements;
import com.quarevan.shared.domain.operation.RuleUtils;
import com.quarevan.shared.ruleparser.ASTLiteral;
import com.quarevan.shared.ruleparser.ASTPrintActionStatement;
import com.quarevan.shared.ruleparser.INodeChangeHelper;
import com.jgraph.graph.GraphConstants;

import java.awt.Color;
import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.Rectangle;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.SwingConstants;
import javax.swing.undo.UndoableEdit;

import net.sf.jasperreports.engine.design.JRDesignElement;
import net.sf.jasperreports.engine.design.JRDesignExpression;
import net.sf.jasperreports.engine.design.JRDesignGroup;
import net.sf.jasperreports.engine.design.JRDesignImage;
import net.sf.jasperreports.engine.design.JRDesignTextField;

import org.openadaptor.dataobjects.DataObject;
import org.openadaptor.dataobjects.DataObjectException;
import org.openadaptor.dataobjects.InvalidParameterException;
import org.openadaptor.dataobjects.SDOType;
import org.openadaptor.dataobjects.SimpleDataObject;

/**
 * All elements share this cell's bounds when exported, so they overlap and their conditions decide
 * which ones appear.
 */
public class RDConditionCell extends RDCell {
	/**
	 * Property-table keys read by ConditionalElementEdit.execute and written by its getProperties;
	 * the elements value is a Vector of ConditionalElement and the collapse value is a Boolean.
	 */
	public static final String CONDITIONAL_ELEMS_PROP = "ConditionalElemsProp";
	public static final String COLLAPSE_HEIGHT_PROP = "CollapseHeightProp";
	
	/**
	 * Null when the cell has no elements; array order is the order in which Jasper elements are
	 * produced.
	 */
	private ConditionalElement[] m_elements;
	/**
	 * Passed to every exported element as remove-line-when-blank; it also defaults to true when a
	 * data object has no value for it.
	 */
	private boolean m_collapseHeight = true;
	// temporary value used in copy and paste
	private transient Collection m_elementsAlt;
	
	/**
	 * One schema shared by all instances, built lazily by whichever constructor runs first; it is
	 * separate from ConditionalElement's own static type.
	 */
	private static SDOType m_type = null;
	private static final String ATTR_ELEMS = "Elems";
	private static final String ATTR_COLLAPSE = "Collapse";

	public RDConditionCell(String bandName) {
		super(bandName);
		if (m_type == null) {
			initType();
		}
	}
	
	/**
	 * This constructor builds a condition cell holding the given cell
	 * as its only element, with the same bounds
	 */
	public RDConditionCell(String bandName, RDCell cell) {
		super(bandName);
		// If getConditionCellValues does not recognise the cell's class, or buildPrintAction
		// returns null, m_elements stays null and the new cell starts empty.
		ConditionalElement elem = getConditionalElement(cell);
		if (elem != null) {
			m_elements = new ConditionalElement[] { elem }; 
		}
		// The wrapped cell's bounds are copied so the condition cell occupies the same place in
		// the band.
		Rectangle bounds = GraphConstants.getBounds(cell.getAttributes());
		if (bounds != null) {
			GraphConstants.setBounds(getAttributes(), bounds);
		}
		if (m_type == null) {
			initType();
		}
	}
	
	// Used in initialisation from dataobject
	public RDConditionCell() {
		if (m_type == null) {
			initType();
		}
	}

	public Object clone() {
		// Elements are deep-copied so rewriting a rule in the clone (for example through
		// elementsRenamed) does not change the original's elements.
		RDConditionCell clone = (RDConditionCell)super.clone();
		clone.m_collapseHeight = m_collapseHeight;
		if (m_elements != null) {
			clone.m_elements = new ConditionalElement[m_elements.length];
			for (int i = 0; i < m_elements.length; i++) {
				clone.m_elements[i] = m_elements[i].deepCopy();
			}
		}
		clone.m_elementsAlt = m_elementsAlt;
		return clone;
	}
	
	public ConditionalElement[] getConditionalElements() {
		// Returns the live array, so in-place changes by callers affect this cell directly.
		return m_elements;
	}
	
	public void setConditionalElements(ConditionalElement[] elems) {
		m_elements = elems;
	}

	public boolean willCollapseHeight() {
		return m_collapseHeight;
	}
	
	public void setCollapseHeight(boolean v) {
		m_collapseHeight = v;
	}

	public UndoableEdit setProperties(Hashtable props, boolean leaveUnchangedIfAbsent) {
		// The edit object carries the change; its execute applies the default RDCell edit and then
		// the CONDITIONAL_ELEMS_PROP and COLLAPSE_HEIGHT_PROP keys.
		return new ConditionalElementEdit(this, props, leaveUnchangedIfAbsent);
	}

	public void notifyCopyStarted() {
		// Each element is turned back into a concrete cell so that cell can prepare itself for
		// copying, and the condition text is kept beside it for reattachment after paste.
		if (m_elements == null) {
			return;
		}
		m_elementsAlt = new Vector(m_elements.length);
		for (int i = 0; i < m_elements.length; i++) {
			// build cell for this element and ask him to prepare for copy
			RuleUtils.PrintActionValues printValues = null;
			try {
				// A rule that fails to parse leaves printValues null, so that element is left out
				// of the copy without any report.
				printValues = RuleUtils.getPrintActionValues(m_elements[i].m_printRule);
			}
			catch (Exception ex) {
			}
			if (printValues != null) {
				// forJasper is true here, so an image element records its source file name without
				// loading the file.
				RDCell elemCell = buildElementCell(printValues.m_elemType, printValues.m_params, true);	
				if (elemCell != null) {
					elemCell.notifyCopyStarted();
					// save it together with condition part of the rule (if any!)
					ConditionalElementAlternative ca = new ConditionalElementAlternative();
					ca.m_cell = elemCell;
					String ruleStr = m_elements[i].m_printRule.getRuleString();
					// Lower-casing makes "Then" or "THEN" match too; the spaces on both sides stop
					// words merely containing "then" from matching. For ruleStr "C then P" the
					// index is 1 and the saved condition is "C"; a rule without " then " saves a
					// null condition and later pastes as a bare action.
					int idx = ruleStr.toLowerCase().indexOf(" then ");
					ca.m_condition = (idx == -1) ? null : ruleStr.substring(0, idx);
					m_elementsAlt.add(ca);
				}
			}
		}
	}

	public void notifyPasteFinished() {
		// Without a preceding notifyCopyStarted there is nothing to rebuild and the current
		// elements are kept unchanged.
		if (m_elementsAlt == null) {
			return;
		}
		Vector elems = new Vector(m_elementsAlt.size());
		Iterator iter = m_elementsAlt.iterator();
		while (iter.hasNext()) {
			ConditionalElementAlternative ca = (ConditionalElementAlternative)iter.next();
			// The inner cell finishes its own paste handling first so that getConditionalElement
			// reads its post-paste state.
			ca.m_cell.notifyPasteFinished();
			// The rebuilt element takes its evaluation time from the pasted cell (tags carry their
			// own), not from the element that was copied.
			ConditionalElement elem = getConditionalElement(ca.m_cell);
			if (elem != null) {
				// update the rule with the parent part
				if (ca.m_condition != null) {
					String actionStr = elem.m_printRule.getRuleString();
					// For saved condition "C" and rebuilt action "P2" the new rule text is "C then
					// P2".
					elem.m_printRule = new Rule(ca.m_condition + " then " + actionStr);
				}
				elems.add(elem);
			}
		}
		// Elements that could not be rebuilt are dropped; if none survive, the cell ends with null
		// elements rather than an empty array.
		m_elements = null;
		int sz = elems.size();
		if (sz > 0) {
			m_elements = new ConditionalElement[sz];
			for (int i = 0; i < sz; i++) {
				m_elements[i] = (ConditionalElement)elems.get(i);		
			}
		}
	}

	public Collection toJasperElements(IJasperBuilderHelper jHelper) throws Exception {
		// Each element becomes its own set of Jasper elements with a print-when expression from
		// its rule, so several alternatives can print at once if several conditions hold.
		ConditionalElement[] elems = getConditionalElements();
		if (elems == null || elems.length == 0) {
			return null;
		}		
		Rectangle bounds = GraphConstants.getBounds(getAttributes());
		Vector jrElems = new Vector(elems.length);
		// build jasper elements based on each rule and set corresponding print condition
		for (int i = 0; i < elems.length; i++) {
			// Any exception for one element skips only that element, so one bad rule does not stop
			// the others from exporting.
			try {
				RuleUtils.PrintActionValues printValues = RuleUtils.getPrintActionValues(elems[i].m_printRule);
				if (printValues != null) {
					RDCell elemCell = buildElementCell(printValues.m_elemType, printValues.m_params, true);	
					if (elemCell != null) {
						// Inner cells take the condition cell's name, replacing any NAME that
						// buildElementCell applied from the rule.
						elemCell.setName(m_name);
						// make sure the bounds are the same
						GraphConstants.setBounds(elemCell.getAttributes(), bounds);
						Collection c = elemCell.toJasperElements(jHelper);
						if (c != null && c.size() != 0) {
							JRDesignExpression expr = null;
							// parse the condition
							IJasperBuilderHelper.RDFormattedExpression rdfe = jHelper.getDesignExpression(elems[i].m_printRule);
							if (rdfe != null) {
								expr = rdfe.m_jrExpression;
							}
							Iterator iter = c.iterator();
							while (iter.hasNext()) {
								JRDesignElement jrElem = (JRDesignElement)iter.next();
								if (expr != null) {
									// set the print expression
									jrElem.setPrintWhenExpression(expr);
								}
								// transfer the vertical collapse attribute
								jrElem.setRemoveLineWhenBlank(m_collapseHeight);
								// set evaluation time
								if (elems[i].m_evaluationTime != null) {
									if (jrElem instanceof JRDesignImage) {
										JRDesignImage jrImage = (JRDesignImage)jrElem;
										jrImage.setEvaluationTime(elems[i].m_evaluationTime.toJasperTime());
										if (elems[i].m_evaluationTime.m_evaluationGroup != null) {
											JRDesignGroup jrGroup = jHelper.getGroup(elems[i].m_evaluationTime.m_evaluationGroup);
											if (jrGroup != null) {
												jrImage.setEvaluationGroup(jrGroup);
											}
										}
									}
									else if (jrElem instanceof JRDesignTextField) {
										JRDesignTextField jrText = (JRDesignTextField)jrElem;
										jrText.setEvaluationTime(elems[i].m_evaluationTime.toJasperTime());
										if (elems[i].m_evaluationTime.m_evaluationGroup != null) {
											JRDesignGroup jrGroup = jHelper.getGroup(elems[i].m_evaluationTime.m_evaluationGroup);
											if (jrGroup != null) {
												jrText.setEvaluationGroup(jrGroup);
											}
										}
									}
								}
							}
							jrElems.addAll(c);
						}
					}
				}
			}
			catch (Exception ex) {
				// do not do anything here
			}
		}
		// Null rather than an empty collection when no element produced anything.
		return (jrElems.size() > 0) ? jrElems : null;
	}

	public boolean elementsRenamed(RenamedElements renamedElements, INodeChangeHelper helper) {
		// Reports whether at least one rule was rewritten; checkRuleAfterRename returns null when
		// a rule needs no change.
		if (m_elements == null || m_elements.length == 0) {
			return false;
		}
		boolean changed = false;
		// go through all the elements and check rules
		for (int i = 0; i < m_elements.length; i++) {
			try {
				Rule newRule = RuleUtils.checkRuleAfterRename(m_elements[i].m_printRule, renamedElements, helper);
				if (newRule != null) {
					changed = true;
					// The element object is changed in place, so anything else holding the same
					// ConditionalElement (such as an edit snapshot) sees the new rule.
					m_elements[i].m_printRule = newRule;
				}
			}
			catch (Exception ex) {
				// if exception thrown, the rule was not changed at all 
			}
		}
		return changed;
	}

	public boolean accept(CellSearchCriteria criteria) {
		//if the name is the same as in this cell return true
		if (acceptByName(criteria)) {
			return true;
		}
		// if not, check every internal element
		ConditionalElement[] elems = getConditionalElements();
		if (elems == null || elems.length == 0) {
			return false;
		}
		// Inner cells are rebuilt for each search, and the first element whose cell accepts the
		// criteria ends the loop with true.
		for (int i = 0; i < elems.length; i++) {
			try {
				RuleUtils.PrintActionValues printValues = RuleUtils.getPrintActionValues(elems[i].m_printRule);
				if (printValues == null) {
					continue;
				}
				RDCell elemCell = buildElementCell(printValues.m_elemType, printValues.m_params, true);	
				if (elemCell != null) {
					if (elemCell.accept(criteria)) {
						return true;
					}
				}
			}
			catch (Exception ex) {
				// do not do anything here.
			}
		}
		return false;
	}

	public Collection getExternalResourcePaths() {
		// Gathers the paths of every element's cell in element order; duplicates are kept and null
		// is returned when nothing was found.
		ConditionalElement[] elems = getConditionalElements();
		if (elems == null || elems.length == 0) {
			return null;
		}
		Vector results = new Vector();
		for (int i = 0; i < elems.length; i++) {
			try {
				RuleUtils.PrintActionValues printValues = RuleUtils.getPrintActionValues(elems[i].m_printRule);
				if (printValues != null) {
					RDCell elemCell = buildElementCell(printValues.m_elemType, printValues.m_params, true);
					if (elemCell != null) {
						Collection c = elemCell.getExternalResourcePaths();
						if (c != null) {
							results.addAll(c);
						}
					}
				}
			}
			catch (Exception ex) {
				// do not do anything here
			}
		}
		return (results.size() > 0) ? results : null;
	}

	public void setExternalResourcePath(String path) throws Exception {
		if (m_elements == null || m_elements.length == 0) {
			return;
		}
		// go through all elements and set new path for them
		for (int i = 0; i < m_elements.length; i++) {
			try {
				RuleUtils.PrintActionValues printValues = RuleUtils.getPrintActionValues(m_elements[i].m_printRule);
				if (printValues != null) {
					RDCell elemCell = buildElementCell(printValues.m_elemType, printValues.m_params, true);
					if (elemCell != null) {
						// A non-null collection is used as the sign that this kind of cell handles
						// external resource paths at all.
						Collection c = elemCell.getExternalResourcePaths();
						if (c != null) {
							// the cell can handle paths
							elemCell.setExternalResourcePath(path);
							// build values and format the rule
							RDConditionCellValues rcv = getConditionCellValues(elemCell);
							if (rcv != null) {
								String printAction = ASTPrintActionStatement.buildPrintAction(rcv.m_elementType, rcv.m_props);
								if (printAction != null) {
									String ruleStr = m_elements[i].m_printRule.getRuleString();
									// Here the condition is everything before the first word "then" in
									// any case, trimmed, and it is rejoined with " Then ". Without
									// a "then" the rule becomes the print action alone.
									Matcher thenMatcher = Pattern.compile("\\bthen\\b", Pattern.CASE_INSENSITIVE).matcher(ruleStr);
									int idx = thenMatcher.find() ? thenMatcher.start() : -1;
									if (idx == -1) {
										m_elements[i].m_printRule = new Rule(printAction);
									}
									else {
										String condition = ruleStr.substring(0, idx).trim();
										String newRuleStr = condition + " Then " + printAction;
										m_elements[i].m_printRule = new Rule(newRuleStr);
									}
								}
							}
						}
					}
				}
			}
			catch (Exception ex) {
				// do not do anything
			}
		}
	}

	public static RDCell buildElementCell(String elemType, Hashtable props, boolean forJasper) {
		// Dispatches on the element type string with independent checks; the names are distinct,
		// so at most one builder runs, and an unknown type returns null. props maps property names
		// to ASTLiteral values as produced by RuleUtils.getPrintActionValues.
		RDCell cell = null;
		// ELLIPSE and RECTANGLE share one builder because they take the same fill, line and
		// stretch properties.
		if (elemType.equals("ELLIPSE") || elemType.equals("RECTANGLE")) {
			cell = buildEllipseOrRectangleCell(elemType, props);
		}
		if (elemType.equals("TEXT") || elemType.equals("TAG")) {
			cell = buildTextOrTagCell(elemType, props);
		}
		if (elemType.equals("LINE")) {
			cell = buildLineCell(props);
		}
		if (elemType.equals("IMAGE")) {
			// forJasper only affects IMAGE, choosing between recording the file name and loading
			// the image.
			cell = buildImageCell(props, forJasper);
		}
		if (elemType.equals("REPORT")) {
			cell = buildSubreportCell(props);
		}
		if (elemType.equals("GOOGLE_MAP")) {
			cell = buildGoogleMapCell(props);
		}
		if (elemType.equals("PAGE_BREAK")) {
			cell = buildPageBreakCell(props);
		}
		if (elemType.equals("BARCODE")) {
			cell = buildBarcodeCell(props);
		}
		if (cell != null) {
			// set its name as it is actually inside condition element
			ASTLiteral nameLit = (ASTLiteral)props.get("NAME");
			// NAME is applied after the builder so every element kind gets it the same way.
			if (nameLit != null) {
				cell.setName(nameLit.getValue().toString());
			}
		}		
		return cell;
	}

	public DataObject asDataObject() {
		// Generic cell values come from the superclass; elements are written as a nested array of
		// data objects and the collapse flag as a Boolean.
		DataObject dob = new SimpleDataObject(m_type);
		setGenericValues(dob);
		try {
			if (m_elements != null) {
				DataObject[] eDobs = new DataObject[m_elements.length];
				for (int i = 0; i < m_elements.length; i++) {
					eDobs[i] = m_elements[i].asDataObject();
				}
				dob.setAttributeValue(ATTR_ELEMS, eDobs);
			}
			else {
				// A null array is written explicitly so a cell with no elements still has the
				// attribute present.
				dob.setAttributeValue(ATTR_ELEMS, null);
			}			
			dob.setAttributeValue(ATTR_COLLAPSE, new Boolean(m_collapseHeight));
		}
		catch(InvalidParameterException e) {
			// this should never happen
		}
		return dob;
	}

	public void initialiseFromDataObject(DataObject dob) throws DataObjectException {
		// A missing attribute or an empty array leaves m_elements as it was, which is null on a
		// freshly constructed cell.
		getGenericValues(dob);
		try {
			DataObject[] eDobs = (DataObject[])dob.getAttributeValue(ATTR_ELEMS);
			if (eDobs != null && eDobs.length > 0) {
				m_elements = new ConditionalElement[eDobs.length];
				for (int i = 0; i < eDobs.length; i++) {
					// Each element is built by ConditionalElement.fromDataObject, so a missing
					// rule or evaluation time inside it only logs a message and leaves that field
					// null.
					m_elements[i] = ConditionalElement.fromDataObject(eDobs[i]);
				}
			}
		}
		catch (InvalidParameterException ipe) {
			System.err.println("Conditional elements property is not defined in the data object. Using default");
		}		
		try {
			Boolean b = (Boolean)dob.getAttributeValue(ATTR_COLLAPSE);
			// A null or missing value gives the default of true, matching the field's initial
			// value.
			m_collapseHeight = (b == null) ? true : b.booleanValue();
		}
		catch (InvalidParameterException ipe) {
			// use default value, no exception
			m_collapseHeight = true;
		}		
	}

	private static RDCell buildEllipseOrRectangleCell(String elemType, Hashtable props) {
		// The attribute map is filled first and handed to the cell in one setAttributes call; the
		// stretch flag is then set on whichever concrete class was built.
		Map attrs = GraphConstants.createMap();
		setGenericAttributes(props, attrs);
		setFillAttributes(props, attrs);
		setLineAttributes(props, attrs);
		RDCell rdCell = null;
		if (elemType.equals("RECTANGLE")) {
			rdCell = new RDRectangleCell(null);
		}
		else {
			rdCell = new RDEllipseCell(null);
		}
		rdCell.setAttributes(attrs);
		ASTLiteral stretchLit = (ASTLiteral)props.get("STRETCH");
		if (stretchLit != null) {
			if (rdCell instanceof RDRectangleCell) {
				((RDRectangleCell)rdCell).setStretch((Boolean)stretchLit.getValue());
			}
			else {
				((RDEllipseCell)rdCell).setStretch((Boolean)stretchLit.getValue());
			}
		}
		setPositionType(rdCell, props);
		return rdCell;
	}

	private static RDCell buildPageBreakCell(Hashtable props) {
		// A page break takes only bounds, transparency and position type; it has no line or fill
		// properties.
		Map attrs = GraphConstants.createMap();
		setGenericAttributes(props, attrs);
		RDCell rdCell = null;
		rdCell = new RDBreakCell(null);
		rdCell.setAttributes(attrs);
		setPositionType(rdCell, props);
		return rdCell;
	}

	private static void setPositionType(RDCell rdCell, Hashtable props) {
		// POSTYPE must hold an Integer; when it is absent the cell keeps its own default position
		// type.
		ASTLiteral posTypeLit = (ASTLiteral)props.get("POSTYPE");
		if (posTypeLit != null) {
			rdCell.setPositionType((Integer)posTypeLit.getValue());
		}
	}
	
	private static RDCell buildLineCell(Hashtable props) {
		RDLineCell rdCell = new RDLineCell(null);
		Map attrs = GraphConstants.createMap();
		setGenericAttributes(props, attrs);
		// Points are set only when all four coordinates are present; with some missing the line
		// cell is still built, just without points.
		ASTLiteral x1Lit = (ASTLiteral)props.get("X1");
		ASTLiteral y1Lit = (ASTLiteral)props.get("Y1");
		ASTLiteral x2Lit = (ASTLiteral)props.get("X2");
		ASTLiteral y2Lit = (ASTLiteral)props.get("Y2");
		try {
			if (x1Lit != null && x2Lit != null && y1Lit != null && y2Lit != null) {
				// For X1=0, Y1=5, X2=100, Y2=5 the points become (0,5) and (100,5); a non-integer
				// coordinate such as "5.5" makes the whole builder return null.
				int x1 = Integer.parseInt(x1Lit.getValue().toString());
				int y1 = Integer.parseInt(y1Lit.getValue().toString());
				int x2 = Integer.parseInt(x2Lit.getValue().toString());
				int y2 = Integer.parseInt(y2Lit.getValue().toString());
				ArrayList points = new ArrayList(2);
				points.add(new Point(x1, y1));
				points.add(new Point(x2, y2));
				GraphConstants.setPoints(attrs, points);
			}
		}
		catch (NumberFormatException ne) {
			// invalid coordinates, no cell is built
			return null;
		}
		setLineAttributes(props, attrs);
		rdCell.setAttributes(attrs);
		// stretch
		ASTLiteral stretchLit = (ASTLiteral)props.get("STRETCH");
		// Unlike the shape builders, the line is not cast per class because the variable is
		// already an RDLineCell.
		if(stretchLit != null)
			rdCell.setStretch((Boolean)stretchLit.getValue());
		setPositionType(rdCell, props);
		return rdCell;
	}

	private static RDCell buildImageCell(Hashtable props, boolean forJasper) {
		Map attrs = GraphConstants.createMap();
		setGenericAttributes(props, attrs);
		setLineAttributes(props, attrs);
		setFillAttributes(props, attrs);
		RDImageCell rdCell = new RDImageCell(null);
		rdCell.setAttributes(attrs);
		ASTLiteral srcLit = (ASTLiteral)props.get("SOURCE");
		if (srcLit != null) {
			// With forJasper the file is not opened; otherwise a failing loadImage makes the
			// builder return null, so the element is skipped.
			if (forJasper) {
				// we are not going to check the file in this case
				rdCell.setSrcFileName(srcLit.getValue().toString());
			}
			else {
				try {
					rdCell.loadImage(srcLit.getValue().toString(), true);
				}
				catch (Exception e) {
					return null;
				}
			}
		}
		setAlignment(props, attrs);
		ASTLiteral hyperLit = (ASTLiteral)props.get("HYPERLINK");
		if (hyperLit != null) {
			// HYPERLINK and SYSTEM_CALC hold strings parsed by fromString, mirroring the toString
			// calls in getImageProperties.
			rdCell.setHyperlink(HyperlinkInfo.fromString((String)hyperLit.getValue()));
		}
		ASTLiteral calcLit = (ASTLiteral)props.get("SYSTEM_CALC");
		if (calcLit != null) {
			rdCell.setSystemCalculationInfo(SystemCalculationInfo.fromString((String)calcLit.getValue()));
		}
		setPositionType(rdCell, props);
		return rdCell;
	}

	private static RDCell buildTextOrTagCell(String elemType, Hashtable props) {
		// RDTagCell is used through an RDTextCell variable, so tags get every text property plus
		// the stretch and evaluation settings handled at the end.
		Map attrs = GraphConstants.createMap();
		setGenericAttributes(props, attrs);
		RDTextCell newCell = null;
		if (elemType.equals("TEXT")) {
			newCell = new RDTextCell(null);
		}
		else {
			newCell = new RDTagCell(null);
		}		
		setPositionType(newCell, props);
		ASTLiteral textLit = (ASTLiteral)props.get("TEXT");
		if (textLit != null) {
			// A missing TEXT gives an empty string, so the user object is never null after this
			// builder.
			newCell.setUserObject(textLit.getValue());
		}
		else {
			newCell.setUserObject("");
		}
		ASTLiteral foreColorLit = (ASTLiteral)props.get("FORE_COLOR");
		if (foreColorLit == null) {
			GraphConstants.setForeground(attrs, Color.black);
		}
		else {
			GraphConstants.setForeground(attrs, toColor(foreColorLit));
		}
		setFillAttributes(props, attrs);
		ASTLiteral fontLit = (ASTLiteral)props.get("FONT");
		if (fontLit == null) {
			// set to first default font family name
			String[] fonts = GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames();
			if (fonts != null && fonts.length > 0) {
				GraphConstants.setFontName(attrs, fonts[0]);
			}			
		}
		else {
			GraphConstants.setFontName(attrs, fontLit.getValue().toString());
		}		
		ASTLiteral fontStyleLit = (ASTLiteral)props.get("FONT_STYLE");
		if (fontStyleLit == null) {
			GraphConstants.setFontStyle(attrs, Font.PLAIN);
		}
		else {
			// Underline and strikethrough share the style integer with bold and italic:
			// mapFontStyle keeps only bold and italic for the font, and the two extra bits become
			// flags on the cell. For a style of Font.BOLD combined with FONT_STYLE_UNDERLINE the
			// font is bold and the cell is underlined.
			int style = toInt(fontStyleLit, Font.PLAIN);
			GraphConstants.setFontStyle(attrs, mapFontStyle(style));
			// check underlining
			if ((style & ASTPrintActionStatement.FONT_STYLE_UNDERLINE) != 0) {
				newCell.setUnderline(true);
			}
			// check strikethrough
			if ((style & ASTPrintActionStatement.FONT_STYLE_STRIKETHROUGH) != 0) {
				newCell.setStrikethrough(true);
			}
		}		
		ASTLiteral fontSizeLit = (ASTLiteral)props.get("FONT_SIZE");
		if (fontSizeLit == null) {
			GraphConstants.setFontSize(attrs, (float)10.0);
		}
		else {
			// The size is parsed as an integer, so "10.5" fails to parse and falls back to 10.
			GraphConstants.setFontSize(attrs, toInt(fontSizeLit, 10));
		}
		setAlignment(props, attrs);
		ASTLiteral spacingLit = (ASTLiteral)props.get("LSPACING");
		if (spacingLit == null) {
			newCell.setLineSpacingType(RDTextCell.LINE_SPACING_SINGLE);
		}
		else {
			// A spacing code matching none of the four known constants leaves the line spacing
			// type untouched by this builder.
			int spacing = toInt(spacingLit, ASTPrintActionStatement.LINE_SPACING_SINGLE);
			if (spacing == ASTPrintActionStatement.LINE_SPACING_SINGLE) {
				newCell.setLineSpacingType(RDTextCell.LINE_SPACING_SINGLE);
			}
			else if (spacing == ASTPrintActionStatement.LINE_SPACING_MEDIUM) {
				newCell.setLineSpacingType(RDTextCell.LINE_SPACING_MEDIUM);
			}
			else if (spacing == ASTPrintActionStatement.LINE_SPACING_DOUBLE) {
				newCell.setLineSpacingType(RDTextCell.LINE_SPACING_DOUBLE);
			}
			else if (spacing == ASTPrintActionStatement.LINE_SPACING_FIXED) {
				newCell.setLineSpacingType(RDTextCell.LINE_SPACING_FIXED);
			}
		}
		ASTLiteral spacingSizeLit = (ASTLiteral)props.get("LSPACING_SIZE");
		if (spacingSizeLit == null) {
			newCell.setLineSpacingSize(0.0f);
		}
		else {
			// A non-numeric spacing size falls back to 0.0.
			newCell.setLineSpacingSize(toFloat(spacingSizeLit, 0.0f));
		}
		// All GraphConstants values above are collected in attrs and applied together here.
		newCell.setAttributes(attrs);
		ASTLiteral hyperLit = (ASTLiteral)props.get("HYPERLINK");
		if (hyperLit != null) {
			newCell.setHyperlink(HyperlinkInfo.fromString((String)hyperLit.getValue()));
		}
		ASTLiteral calcLit = (ASTLiteral)props.get("SYSTEM_CALC");
		if (calcLit != null) {
			newCell.setSystemCalculationInfo(SystemCalculationInfo.fromString((String)calcLit.getValue()));
		}
		if (elemType.equals("TEXT")) {
			RDTextCell textCell = newCell;
			ASTLiteral stretchLit = (ASTLiteral)props.get("STRETCH");
			if(stretchLit != null){
				Boolean value = (Boolean)stretchLit.getValue();
				textCell.setStretch(value);
			}
		}
		// Only tags carry an evaluation time; a TEXT element ignores any EVAL_ properties in the
		// table.
		if (elemType.equals("TAG")) {
			RDTagCell tagCell = (RDTagCell)newCell;
			ASTLiteral stretchLit = (ASTLiteral)props.get("STRETCH");
			if(stretchLit != null) {
				Boolean value = (Boolean)stretchLit.getValue();
				tagCell.setStretch(value);
			}
			// A fresh EvaluationTime is set even when no EVAL_ properties exist; EVAL_GROUP is
			// only read when EVAL_TIME is present.
			EvaluationTime et = new EvaluationTime();
			ASTLiteral evTimeLit = (ASTLiteral)props.get("EVAL_TIME");
			if (evTimeLit != null) {
				Integer value = (Integer)evTimeLit.getValue();
				et.m_evaluationTime = value;
				ASTLiteral evGroupLit = (ASTLiteral)props.get("EVAL_GROUP");
				if (evGroupLit != null) {					
					et.m_evaluationGroup = (String)evGroupLit.getValue();
				}
			}
			ASTLiteral evTimeDB = (ASTLiteral)props.get("EVAL_DB");
			if (evTimeDB != null) {
				Boolean b = (Boolean)evTimeDB.getValue();
				et.m_databaseAggregation = b;
			}
			tagCell.setEvaluationTime(et);
		}
		return newCell;
	}

	private static RDCell buildSubreportCell(Hashtable props) {
		// REPORT_INFO is the string form written by getSubreportProperties and is parsed back with
		// SubreportInfo.fromString.
		Map attrs = GraphConstants.createMap();
		setGenericAttributes(props, attrs);
		setFillAttributes(props, attrs);
		RDSubreportCell rdCell = new RDSubreportCell();
		rdCell.setAttributes(attrs);
		ASTLiteral infoLit = (ASTLiteral)props.get("REPORT_INFO");
		if (infoLit != null) {
			DataPresentationTemplate.SubreportInfo info = DataPresentationTemplate.SubreportInfo.fromString((String)infoLit.getValue());
			rdCell.setSubreportInfo(info);
		}
		setPositionType(rdCell, props);
		return rdCell;
	}

	private static RDCell buildGoogleMapCell(Hashtable props) {
		// The three map properties are strings written by getGoogleMapProperties and parsed back
		// here; any of them may be absent.
		Map attrs = GraphConstants.createMap();
		setGenericAttributes(props, attrs);
		setFillAttributes(props, attrs);
		RDGoogleMapCell rdCell = new RDGoogleMapCell();
		rdCell.setAttributes(attrs);
		ASTLiteral infoLit = (ASTLiteral)props.get("GM_INFO");
		if (infoLit != null) {
			GoogleMapProps info = GoogleMapProps.fromString((String)infoLit.getValue());
			rdCell.setGMProperties(info);
		}
		ASTLiteral operLit = (ASTLiteral)props.get("GM_OPER");
		if (operLit != null) {
			Vector operations = RDGoogleMapCell.fromOperationsString((String)operLit.getValue());
			rdCell.setMarkerOperations(operations);
		}
		ASTLiteral ccLit = (ASTLiteral)props.get("GM_CC");
		if (ccLit != null) {
			// The centre condition is stored through setSenterCondition and read back elsewhere
			// through getCenterCondition.
			rdCell.setSenterCondition((String)ccLit.getValue());
		}
		setPositionType(rdCell, props);
		return rdCell;
	}

	private static RDCell buildBarcodeCell(Hashtable props) {
		// BC_TYPE must hold an Integer and BC_EXPR a String; absent values leave the barcode
		// cell's defaults.
		Map attrs = GraphConstants.createMap();
		setGenericAttributes(props, attrs);
		setFillAttributes(props, attrs);
		RDBarcodeCell rdCell = new RDBarcodeCell();
		rdCell.setAttributes(attrs);
		ASTLiteral typeLit = (ASTLiteral)props.get("BC_TYPE");
		if (typeLit != null) {
			int type = ((Integer)typeLit.getValue()).intValue();
			rdCell.setBarcodeType(type);
		}
		ASTLiteral exprLit = (ASTLiteral)props.get("BC_EXPR");
		if (exprLit != null) {
			String codeExpr = (String)exprLit.getValue();
			rdCell.setCodeExpression(codeExpr);
		}
		setPositionType(rdCell, props);
		return rdCell;
	}

	private RDConditionCellValues getConditionCellValues(RDCell cell) {
		// Performs the reverse of buildElementCell: generic properties first, then class-specific
		// ones, producing the table that buildPrintAction turns into action text.
		Hashtable props = new Hashtable();
		getGenericProperties(cell, props);
		// Every element type except TAG uses this fresh EvaluationTime.
		EvaluationTime et = new EvaluationTime();
		props.put("POSTYPE", new ASTLiteral(0, cell.getPositionType()));
		String elemType = null;
		if (cell instanceof RDRectangleCell) {
			elemType = "RECTANGLE";
			props.put("STRETCH", new ASTLiteral(0, ((RDRectangleCell)cell).willStretch()));
		}
		else if (cell instanceof RDEllipseCell) {
			elemType = "ELLIPSE";
			props.put("STRETCH", new ASTLiteral(0, ((RDEllipseCell)cell).willStretch()));
		}
		else if (cell instanceof RDLineCell) {
			elemType = "LINE";
			getLineProperties((RDLineCell)cell, props);
		}
		else if (cell instanceof RDImageCell) {
		    elemType = "IMAGE";
			getImageProperties((RDImageCell)cell, props);
		}
		else if (cell instanceof RDTagCell) {
		    elemType = "TAG";
		    RDTagCell tagCell = (RDTagCell)cell;
			getTextProperties(tagCell, props);
			et = tagCell.getEvaluationTime();
		}
		else if (cell instanceof RDTextCell) {
		    elemType = "TEXT";
			getTextProperties((RDTextCell)cell, props);
		}
		else if (cell instanceof RDSubreportCell) {
		    elemType = "REPORT";
			getSubreportProperties((RDSubreportCell)cell, props);
		}
		else if (cell instanceof RDGoogleMapCell) {
		    elemType = "GOOGLE_MAP";
			getGoogleMapProperties((RDGoogleMapCell)cell, props);
		}
		else if (cell instanceof RDBarcodeCell) {
			elemType = "BARCODE";
			getBarcodeProperties((RDBarcodeCell)cell, props);
		}
		else if (cell instanceof RDBreakCell) {
			elemType = "PAGE_BREAK";
			getPageBreakProperties((RDBreakCell)cell, props);
		}
		// Null when the cell class matches none of the branches, which callers treat as "cannot be
		// made into an element".
		return (elemType == null) ? null : new RDConditionCellValues(elemType, props, et);
	}

	private static void setGenericAttributes(Hashtable props, Map attrs) {
		// Bounds are written only when all four values are present; each value that fails to parse
		// becomes 0 instead of aborting.
		ASTLiteral xPosLit = (ASTLiteral)props.get("X");
		ASTLiteral yPosLit = (ASTLiteral)props.get("Y");
		ASTLiteral widthLit = (ASTLiteral)props.get("WIDTH");
		ASTLiteral heightLit = (ASTLiteral)props.get("HEIGHT");
		if (xPosLit != null && yPosLit != null && widthLit != null && heightLit != null) {
			GraphConstants.setBounds(attrs, new Rectangle(toInt(xPosLit, 0), toInt(yPosLit, 0), toInt(widthLit, 0), toInt(heightLit, 0)));
		}
		ASTLiteral transp = (ASTLiteral)props.get("TRANSPARENT");
		if (transp != null) {
			Boolean t = (Boolean)transp.getValue();
			// TRANSPARENT is the inverse of the opaque attribute, so true gives a non-opaque cell.
			GraphConstants.setOpaque(attrs, new Boolean(!t.booleanValue()));
		}
	}

	private static void setLineAttributes(Hashtable props, Map attrs) {
		// LWIDTH defaults to 1.0 both when absent and when it does not parse.
		ASTLiteral lineColorLit = (ASTLiteral)props.get("LINE_COLOR");
		if (lineColorLit != null) {
			GraphConstants.setBorderColor(attrs, toColor(lineColorLit));
		}
		ASTLiteral lineWidthLit = (ASTLiteral)props.get("LWIDTH");
		if (lineWidthLit == null) {
			GraphConstants.setLineWidth(attrs, (float)1.0);
		}
		else {
			GraphConstants.setLineWidth(attrs, toFloat(lineWidthLit, (float)1.0));
		}
		ASTLiteral lineStyleLit = (ASTLiteral)props.get("LSTYLE");
		if (lineStyleLit != null) {
			String s = lineStyleLit.getValue().toString();
			// DOTTED gives the dash pattern {0, 8} and DASHED gives {6}; any other value,
			// including the SOLID written by getGenericProperties, sets no dash pattern.
			if (s.equals("DOTTED")) {
				float[] values = new float[] { (float)0.0, (float)8.0 };
				GraphConstants.setDashPattern(attrs, values);
			}
			else if (s.equals("DASHED")) {
				float[] values = new float[] { (float)6.0 };
				GraphConstants.setDashPattern(attrs, values);
			}
		}
	}

	private static void setFillAttributes(Hashtable props, Map attrs) {
		// With no FILL_COLOR the background attribute is left unset.
		ASTLiteral fillColorLit = (ASTLiteral)props.get("FILL_COLOR");
		if(fillColorLit != null) {
			GraphConstants.setBackground(attrs, toColor(fillColorLit));
		}
	}

	private static void setAlignment(Hashtable props, Map attrs) {
		ASTLiteral alignLit = (ASTLiteral)props.get("ALIGNMENT");
		// Missing alignments default to left and top; unrecognised strings map to the same
		// defaults through mapAlignment and mapVerticalAlignment.
		if (alignLit == null) {
			GraphConstants.setHorizontalAlignment(attrs, SwingConstants.LEFT);
		}
		else {
			GraphConstants.setHorizontalAlignment(attrs, mapAlignment(alignLit.getValue().toString()));
		}
		ASTLiteral vaLit = (ASTLiteral)props.get("VERT_ALIGNMENT");
		if(vaLit == null) {
			GraphConstants.setVerticalAlignment(attrs, SwingConstants.TOP);
		}
		else {
			GraphConstants.setVerticalAlignment(attrs, mapVerticalAlignment(vaLit.getValue().toString() ));
		}
	}

	private void getGenericProperties(RDCell cell, Hashtable props) {
		Map attrs = cell.getAttributes();
		Color fillColor = GraphConstants.getBackground(attrs);
		if (fillColor != null) {
			// Colours are stored as getRGB integers, which toColor parses back; new Color(int)
			// ignores the alpha bits, so any transparency in a colour does not survive the round
			// trip.
			props.put("FILL_COLOR", new ASTLiteral(0, fillColor.getRGB()));
		}
		Color lineColor = GraphConstants.getBorderColor(attrs);
		if (lineColor != null) {
			props.put("LINE_COLOR", new ASTLiteral(0, lineColor.getRGB()));
		}
		float lineWidth = GraphConstants.getLineWidth(attrs);
		// The width is truncated to an int, so 1.5 is stored as 1 and rebuilt as 1.0.
		props.put("LWIDTH", new ASTLiteral(0, (int)lineWidth));
		// dashed pattern is either DASHED or DOTTED
		float[] dash = GraphConstants.getDashPattern(attrs);
		// Any non-empty dash pattern is classified by RDCell.isDottedStyle as DOTTED or DASHED, so
		// a custom pattern is rebuilt as one of those two fixed patterns.
		if (dash != null && dash.length > 0) {
			props.put("LSTYLE", new ASTLiteral(0, RDCell.isDottedStyle(dash) ? "DOTTED" : "DASHED"));
		}
		else {
			props.put("LSTYLE", new ASTLiteral(0, "SOLID"));
		}
		Rectangle bounds = GraphConstants.getBounds(attrs);
		if (bounds != null) {
			props.put("X", new ASTLiteral(0, bounds.x));
			props.put("Y", new ASTLiteral(0, bounds.y));
			props.put("WIDTH", new ASTLiteral(0, bounds.width));
			props.put("HEIGHT", new ASTLiteral(0, bounds.height));
		}
		boolean opaque = GraphConstants.isOpaque(attrs);
		// Written for every cell, so transparency always reaches the print action.
		props.put("TRANSPARENT", new ASTLiteral(0, !opaque));
	}

	private void getImageProperties(RDImageCell cell, Hashtable props) {
		// SOURCE is written only when the image has a file name; without it the rebuilt image has
		// no source.
		String fileName = cell.getSourceFileName();
		if (fileName != null) {
			props.put("SOURCE", new ASTLiteral(0, fileName));
		}
		getAlignment(props, cell.getAttributes());
		HyperlinkInfo hyperlink = cell.getHyperlink();
		if (hyperlink != null) {
			props.put("HYPERLINK", new ASTLiteral(0, hyperlink.toString()));
		}
		SystemCalculationInfo calcInfo = cell.getSystemCalculationInfo();
		if (calcInfo != null) {
			props.put("SYSTEM_CALC", new ASTLiteral(0, calcInfo.toString()));
		}
	}

	private void getSubreportProperties(RDSubreportCell cell, Hashtable props) {
		// Only the subreport info string is added; bounds and fill come from getGenericProperties.
		DataPresentationTemplate.SubreportInfo info = cell.getSubreportInfo();
		if (info != null) {
			props.put("REPORT_INFO", new ASTLiteral(0, info.toString()));
		}
	}

	private void getGoogleMapProperties(RDGoogleMapCell cell, Hashtable props) {
		GoogleMapProps info = cell.getGMProperties();
		if (info != null) {
			props.put("GM_INFO", new ASTLiteral(0, info.toString()));
		}
		Vector ops = cell.getMarkerOperations();
		if (ops != null) {
			props.put("GM_OPER", new ASTLiteral(0, RDGoogleMapCell.toOperationsString(ops)));
		}
		String ccCond = cell.getCenterCondition();
		if (ccCond != null) {
			props.put("GM_CC", new ASTLiteral(0, ccCond));
		}
	}

	private void getBarcodeProperties(RDBarcodeCell cell, Hashtable props) {
		// The barcode type is written unconditionally, while the code expression is written only
		// when set.
		int type = cell.getBarcodeType();
		props.put("BC_TYPE", new ASTLiteral(0, type));
		String codeExpr = cell.getCodeExpression();
		if (codeExpr != null) {
			props.put("BC_EXPR", new ASTLiteral(0, codeExpr));
		}
	}

	private void getPageBreakProperties(RDBreakCell cell, Hashtable props) {
		// nothing to add in the properties
	}

	private void getTextProperties(RDTextCell cell, Hashtable props) {
		Map attrs = cell.getAttributes();
		String text = (String) cell.getUserObject();
		if (text != null) {
			props.put("TEXT", new ASTLiteral(0, text));
		}
		Color fColor = GraphConstants.getForeground(attrs);
		if (fColor != null) {
			props.put("FORE_COLOR", new ASTLiteral(0, fColor.getRGB()));
		}
		String fontName = GraphConstants.getFontName(attrs);
		if (fontName != null) {
			props.put("FONT", new ASTLiteral(0, fontName));
		}
		int style = GraphConstants.getFontStyle(attrs);
		// A plain font with neither extra flag is written as FONT_STYLE_PLAIN; otherwise the bits
		// below are combined.
		if (style == 0 && !cell.isUnderline() && !cell.isStrikethrough()) {
			props.put("FONT_STYLE", new ASTLiteral(0, ASTPrintActionStatement.FONT_STYLE_PLAIN));
		}
		else {
			// Bold and italic come from the font, underline and strikethrough from the cell.
			int toSet = 0;
			if ((style & Font.BOLD)  != 0) {
				toSet |= Font.BOLD;
			}
			if ((style & Font.ITALIC)  != 0) {
				toSet |= Font.ITALIC;
			}
			if (cell.isUnderline()) {
				toSet |= ASTPrintActionStatement.FONT_STYLE_UNDERLINE;
			}
			if (cell.isStrikethrough()) {
				toSet |= ASTPrintActionStatement.FONT_STYLE_STRIKETHROUGH;
			}
			if (toSet != -1) {
				props.put("FONT_STYLE", new ASTLiteral(0, toSet));
			}
		}
		float size = GraphConstants.getFontSize(attrs);
		// Font size is truncated to an int to match the integer parsing in buildTextOrTagCell;
		// 11.5 becomes 11.
		props.put("FONT_SIZE", new ASTLiteral(0, (int)size));
		getAlignment(props, attrs);
		int spacing = cell.getLineSpacingType();
		if (spacing == RDTextCell.LINE_SPACING_SINGLE) {
			props.put("LSPACING", new ASTLiteral(0, ASTPrintActionStatement.LINE_SPACING_SINGLE));
		}
		else if (spacing == RDTextCell.LINE_SPACING_MEDIUM) {
			props.put("LSPACING", new ASTLiteral(0, ASTPrintActionStatement.LINE_SPACING_MEDIUM));
		}
		else if (spacing == RDTextCell.LINE_SPACING_DOUBLE) {
			props.put("LSPACING", new ASTLiteral(0, ASTPrintActionStatement.LINE_SPACING_DOUBLE));
		}
		else if (spacing == RDTextCell.LINE_SPACING_FIXED) {
			props.put("LSPACING", new ASTLiteral(0, ASTPrintActionStatement.LINE_SPACING_FIXED));
		}
		// The spacing size is truncated too, so 1.5 is stored as 1 and read back as 1.0 by
		// toFloat.
		props.put("LSPACING_SIZE", new ASTLiteral(0, (int) cell.getLineSpacingSize()));
		HyperlinkInfo hyperlink = cell.getHyperlink();
		if (hyperlink != null) {
			props.put("HYPERLINK", new ASTLiteral(0, hyperlink.toString()));
		}
		SystemCalculationInfo calcInfo = cell.getSystemCalculationInfo();
		if (calcInfo != null) {
			props.put("SYSTEM_CALC", new ASTLiteral(0, calcInfo.toString()));
		}
		if (cell instanceof RDTextCell) {
			RDTextCell textCell = cell;
			boolean stretch = textCell.willStretch();
			props.put("STRETCH", new ASTLiteral(0, stretch));
			// Tags additionally record their evaluation time, with EVAL_GROUP only when a group
			// name is set, matching the EVAL_ reads in buildTextOrTagCell.
			if (textCell instanceof RDTagCell) {
				EvaluationTime et = ((RDTagCell)textCell).getEvaluationTime();
				if (et != null) {
					props.put("EVAL_TIME", new ASTLiteral(0, et.m_evaluationTime));
					props.put("EVAL_DB", new ASTLiteral(0, et.m_databaseAggregation));
					if (et.m_evaluationGroup != null) {
						props.put("EVAL_GROUP", new ASTLiteral(0, et.m_evaluationGroup));
					}
				}
			}
		}
	}

	private void getLineProperties(RDLineCell cell, Hashtable props) {
		List points = GraphConstants.getPoints(cell.getAttributes());
		// Coordinates are written only for exactly two points; otherwise the rebuilt line has no
		// points, though its stretch flag is still kept.
		if ((points != null) && (points.size() == 2)) {
			Point p1 = (Point)points.get(0);
			Point p2 = (Point)points.get(1);
			props.put("X1", new ASTLiteral(0, p1.x));
			props.put("Y1", new ASTLiteral(0, p1.y));
			props.put("X2", new ASTLiteral(0, p2.x));
			props.put("Y2", new ASTLiteral(0, p2.y));
		}
		props.put("STRETCH", new ASTLiteral(0, cell.willStretch()));
	}

	private void getAlignment(Hashtable props, Map attrs) {
		int alignment = GraphConstants.getHorizontalAlignment(attrs);
		if (alignment == SwingConstants.LEFT) {
			props.put("ALIGNMENT", new ASTLiteral(0, "LEFT"));
		}
		else if (alignment == SwingConstants.RIGHT) {
			props.put("ALIGNMENT", new ASTLiteral(0, "RIGHT"));
		}
		else if (alignment == SwingConstants.CENTER) {
			props.put("ALIGNMENT", new ASTLiteral(0, "CENTER"));
		}
		else if (alignment == 3) {
			props.put("ALIGNMENT", new ASTLiteral(0, "JUSTIFIED"));
		}
		int va = GraphConstants.getVerticalAlignment(attrs);
		if (va == SwingConstants.TOP) {
			props.put("VERT_ALIGNMENT", new ASTLiteral(0, "TOP"));
		}
		else if (va == SwingConstants.CENTER) {
			// Swing's CENTER is written as "MIDDLE" for vertical alignment, the name
			// mapVerticalAlignment expects.
			props.put("VERT_ALIGNMENT", new ASTLiteral(0, "MIDDLE"));
		}
		else if (va == SwingConstants.BOTTOM) {
			props.put("VERT_ALIGNMENT", new ASTLiteral(0, "BOTTOM"));
		}
	}

	private ConditionalElement getConditionalElement(RDCell cell) {
		// The resulting rule contains only the print action, with no condition, so a freshly
		// wrapped cell prints unconditionally until a condition is added.
		RDConditionCellValues rcv = getConditionCellValues(cell);
		if (rcv == null) {
			return null;
		}
		String printAction = ASTPrintActionStatement.buildPrintAction(rcv.m_elementType, rcv.m_props);
		if (printAction == null) {
			return null;
		}
		return new ConditionalElement(new Rule(printAction), rcv.m_evalTime);
	}

	private static int mapAlignment(String alignment) {
		// Anything other than CENTER, RIGHT or JUSTIFIED, including LEFT, maps to
		// SwingConstants.LEFT.
		if (alignment.equals("CENTER")) {
			return SwingConstants.CENTER;
		}
		if (alignment.equals("RIGHT")) {
			return SwingConstants.RIGHT;
		}
		if (alignment.equals("JUSTIFIED")) {
			return 3;
		}
		return SwingConstants.LEFT;
	}

	private static int mapVerticalAlignment(String alignment) {
		// Anything other than MIDDLE or BOTTOM maps to SwingConstants.TOP.
		if (alignment.equals("MIDDLE")) {
			return SwingConstants.CENTER;
		}
		if (alignment.equals("BOTTOM")) {
			return SwingConstants.BOTTOM;
		}
		return SwingConstants.TOP;
	}

	private static int mapFontStyle(int style) {
		// Keeps only the bold and italic bits, so the underline and strikethrough bits of a
		// print-action style never reach the font.
		int s = 0;
		if ((style & Font.BOLD)  != 0) {
			s |= Font.BOLD;
		}
		if ((style & Font.ITALIC)  != 0) {
			s |= Font.ITALIC;
		}
		return s;
	}

	private static Color toColor(ASTLiteral lit) {
		try {
			// The literal's string form is parsed as a decimal integer RGB value; a non-numeric
			// value gives black instead of an exception.
			return new Color(Integer.parseInt(lit.getValue().toString()));
		}
		catch (NumberFormatException ex) {
			// in case of failure return black
			return Color.black;
		}
	}

	private static float toFloat(ASTLiteral lit, float defaultValue) {
		try {
			// Parses the literal's string form; a value such as "2pt" gives defaultValue.
			return Float.parseFloat(lit.getValue().toString());
		}
		catch (NumberFormatException ex) {
			// in case of failure return don't throw anything
			return defaultValue;
		}
	}

	private static int toInt(ASTLiteral lit, int defaultValue) {
		try {
			// Integer parsing rejects decimals, so "10.0" gives defaultValue just like "abc" does.
			return Integer.parseInt(lit.getValue().toString());
		}
		catch (NumberFormatException ex) {
			// in case of failure return don't throw anything
			return defaultValue;
		}
	}

	private void initType() {
		// Although an instance method, it fills the shared static schema: the generic RDCell
		// attributes first, then the element array typed by ConditionalElement's schema, then the
		// collapse flag.
		m_type = new SDOType("RDConditionCell");
		setGenericAttributes(m_type);
		try {			
			m_type.addAttribute(ATTR_ELEMS, (new ConditionalElement()).getSDOType());			
			m_type.addAttribute(ATTR_COLLAPSE, SDOType.BOOLEAN);
		}
		catch (Exception ex) {
			// it should not happen
		}
	}
	
	/**
	 * This class represents element of condition cell and
	 * contains action rule which specifies when to print desired
	 * element and its evaluation time
	 */
	public static class ConditionalElement implements Serializable {
		/**
		 * The full rule text: an optional condition followed by the print action, or the action
		 * alone when there is no condition.
		 */
		public Rule m_printRule;
		/**
		 * May be null; on export it is applied only to image and text-field Jasper elements.
		 */
		public EvaluationTime m_evaluationTime;
		
		/**
		 * Separate static schema for elements, named differently from the outer cell's schema and
		 * built by the first element constructor to run.
		 */
		private static SDOType m_type = null;
		private static final String ATTR_RULE = "Rule";
		private static final String ATTR_EV_TIME = "EvTime";
		
		public ConditionalElement(Rule printRule, EvaluationTime et) {
			m_printRule = printRule;
			m_evaluationTime = et;
			if (m_type == null) {
				initType();
			}
		}
		
		// Used in dataobject initialisation
		public ConditionalElement() {
			if (m_type == null) {
				initType();
			}
		}

		public ConditionalElement deepCopy() {
			// The rule is copied with Rule.deepCopy and the evaluation time is rebuilt from its
			// three fields, so the copy shares no mutable state with this element.
			ConditionalElement copy = new ConditionalElement((Rule)m_printRule.deepCopy(), 
					(m_evaluationTime == null) ? null :
					new EvaluationTime(m_evaluationTime.m_evaluationTime, m_evaluationTime.m_evaluationGroup, m_evaluationTime.m_databaseAggregation));
			return copy;
		}
		
		public SDOType getSDOType() {
			return m_type;
		}
		
		public DataObject asDataObject() {
			DataObject dob = new SimpleDataObject(m_type);
			try {
				if (m_printRule == null) {
					dob.setAttributeValue(ATTR_RULE, null);
				}
				else {
					VersionInfo vi = new VersionInfo();
					// Rules are serialised and read back with a VersionInfo parsed from the same
					// fixed string in both asDataObject and fromDataObject, which keeps the two
					// sides in step.
					vi.fromString("0.34");
					// Rule and evaluation time are each wrapped in a one-element array;
					// fromDataObject reads only the first entry.
					DataObject[] rDobs = new DataObject[] { m_printRule.asDataObject(vi) };
					dob.setAttributeValue(ATTR_RULE, rDobs);
				}
				if (m_evaluationTime == null) {
					dob.setAttributeValue(ATTR_EV_TIME, null);
				}
				else {
					DataObject[] eDobs = new DataObject[] { m_evaluationTime.asDataObject() };
					dob.setAttributeValue(ATTR_EV_TIME, eDobs);
				}
			}
			catch (InvalidParameterException ipe) {
				// this should never be thrown
			}				
			return dob;
		}
		
		public static ConditionalElement fromDataObject(DataObject dob) throws DataObjectException {
			// Missing attributes are logged and leave the field null, so a rule-less element can
			// come back from a data object.
			ConditionalElement ce = new ConditionalElement();
			try {
				DataObject[] rDobs = (DataObject[])dob.getAttributeValue(ATTR_RULE);
				if (rDobs != null && rDobs.length > 0) {
					VersionInfo vi = new VersionInfo();
					vi.fromString("0.34");
					ce.m_printRule = new Rule();
					ce.m_printRule.initialiseFromDataObject(rDobs[0], vi);
				}
			}
			catch (InvalidParameterException ipe) {
				System.err.println("Condition rule property is not defined in the data object. Using default");
			}
			try {
				DataObject[] eDobs = (DataObject[])dob.getAttributeValue(ATTR_EV_TIME);
				if (eDobs != null && eDobs.length > 0) {
					ce.m_evaluationTime = EvaluationTime.fromDataObject(eDobs[0]);
				}
			}
			catch (InvalidParameterException ipe) {
				System.err.println("Evaluation time property is not defined in the data object. Using default");
			}			
			return ce;
		}
		
		private void initType() {
			// Built from fresh Rule and EvaluationTime instances only to get their schemas;
			// exceptions are swallowed, leaving a schema with fewer attributes.
			m_type = new SDOType("RDConditionalElement");
			try {
				m_type.addAttribute(ATTR_RULE, (new Rule()).getSDOType());
				m_type.addAttribute(ATTR_EV_TIME, (new EvaluationTime()).getSDOType());
			}
			catch (Exception ex) {
				// it should not happen
			}
		}
	}
	
	/**
	 * Carries an element type, its property table and its evaluation time from
	 * getConditionCellValues to buildPrintAction and the ConditionalElement constructor.
	 */
	public static class RDConditionCellValues {
		public String m_elementType;
		public Hashtable m_props;
		public EvaluationTime m_evalTime;
		
		public RDConditionCellValues(String elemType, Hashtable props, EvaluationTime et) {
			m_elementType = elemType;
			m_props = props;
			m_evalTime = et;
		}
	}

	/**
	 * Pairs a copied inner cell with the condition text split off its rule; m_condition is null
	 * when the rule had no condition.
	 */
	private static class ConditionalElementAlternative {
		public RDCell m_cell;
		public String m_condition;
	}

	/**
	 * Extends the generic cell edit so element and collapse changes go through the same undoable
	 * edit as the other cell properties.
	 */
	private static class ConditionalElementEdit extends RDCellEdit {
		public ConditionalElementEdit(RDConditionCell cell, Hashtable newProps, boolean leaveUnchangedIfAbsent) {
			super(cell, newProps, leaveUnchangedIfAbsent);
		}
		
		public void execute(Hashtable newProps, boolean leaveUnchangedIfAbsent) {
			// The default RDCell properties are applied first, then the two condition-cell keys.
			executeDefaultEdit(newProps, leaveUnchangedIfAbsent);
			RDConditionCell cell = (RDConditionCell)m_cell;
			//process the edit for RDConditionCell
			Vector newElemsCol = (Vector)newProps.get(CONDITIONAL_ELEMS_PROP);
			// An absent key leaves the elements alone, an empty Vector clears them to null, and
			// any other Vector is copied into a new array in iteration order.
			if (newElemsCol != null) {
				if (newElemsCol.size() > 0) {
					ConditionalElement[] newElems = new ConditionalElement[newElemsCol.size()];
					int i = 0;
					Iterator iter = newElemsCol.iterator();
					while (iter.hasNext()) {
						newElems[i] = (ConditionalElement)iter.next();
						i++;
					}
					cell.setConditionalElements(newElems);
				}
				else {
					cell.setConditionalElements(null);
				}
			}
			// The collapse flag changes only when the key is present.
			Boolean c = (Boolean)newProps.get(COLLAPSE_HEIGHT_PROP);
			if (c != null) {
				cell.setCollapseHeight(c.booleanValue());
			}
		}

		public Hashtable getProperties() {
			// Captures the current state under the keys execute reads; null elements become an
			// empty Vector, which execute turns back into null, so undo restores the same state.
			Hashtable oldProps = new Hashtable();
			RDConditionCell cell = (RDConditionCell)m_cell;
			ConditionalElement[] oldElems = cell.getConditionalElements();
			Vector oldElemsCol = new Vector();
			if (oldElems != null) {
				for (int i = 0; i < oldElems.length; i++) {
					// The array is copied but the ConditionalElement objects are shared, so later
					// in-place rule changes such as those from elementsRenamed also show in this
					// snapshot.
					oldElemsCol.add(oldElems[i]);
				}
			}
			oldProps.put(CONDITIONAL_ELEMS_PROP, oldElemsCol);
			oldProps.put(COLLAPSE_HEIGHT_PROP, new Boolean(cell.willCollapseHeight()));
			return oldProps;
		}
	}
}
