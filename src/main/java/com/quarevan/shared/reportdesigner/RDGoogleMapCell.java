/*
 * A report-designer cell that holds map settings, a list of marker operations (HyperlinkInfo
 * objects) and an optional center condition, and turns them into one JasperReports text field
 * whose value comes from a scriptlet. toJasperElements packs the cell name, map properties,
 * operations and condition into a single init string using the separators "@", "#", "^" and "|".
 * The same three fields are written to and read back from an openadaptor DataObject whose shared
 * SDOType is built by the first constructor call. Property changes go through the undoable
 * GoogleMapEdit, and renamed entity attributes are pushed into the address attribute, each
 * operation and the parsed center condition.
 */
package com.quarevan.shared.reportdesigner;

import com.quarevan.shared.domain.configuration.elements.GoogleMapProps;
import com.quarevan.shared.domain.configuration.misc.RenamedElements;
import com.quarevan.shared.domain.operation.RuleUtils;
import com.quarevan.shared.ruleparser.INodeChangeHelper;
import com.quarevan.shared.ruleparser.IPredicateNode;
import com.quarevan.shared.utils.Utils;
import com.jgraph.graph.GraphConstants;

import java.awt.Rectangle;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import javax.swing.undo.UndoableEdit;

import net.sf.jasperreports.engine.design.JRDesignExpression;
import net.sf.jasperreports.engine.design.JRDesignTextField;
import net.sf.jasperreports.engine.type.EvaluationTimeEnum;

import org.openadaptor.dataobjects.DataObject;
import org.openadaptor.dataobjects.DataObjectException;
import org.openadaptor.dataobjects.InvalidParameterException;
import org.openadaptor.dataobjects.SDOType;
import org.openadaptor.dataobjects.SimpleDataObject;

public class RDGoogleMapCell extends RDCell {

	public final static String GM_INFO_PROP = "GMInfo";
	public final static String HL_INFO_PROP = "HLInfo";
	public final static String CENTER_COND_PROP = "CC";
	public final static String OPER_PROP = "OP";
	
	private GoogleMapProps m_gmProps;
	private Vector m_markerOperations;
	private String m_centerCondition;
	
	/**
	 * Schema shared by every instance for asDataObject; whichever constructor runs first builds it
	 * through initType.
	 */
	private static SDOType s_type = null;

	public RDGoogleMapCell() {
		super();
		if(s_type == null)
			initType();
	}

	public RDGoogleMapCell(String bandName, GoogleMapProps info, Vector operations, String cc) {
		super(bandName);
		if(s_type == null)
			initType();
		m_gmProps = info;
		m_markerOperations = operations;
		m_centerCondition = cc;
	}

	public GoogleMapProps getGMProperties() {
		return m_gmProps;
	}

	public void setGMProperties(GoogleMapProps gmProps) {
		m_gmProps = gmProps;
	}

	public Vector getMarkerOperations() {
		return m_markerOperations;
	}

	public void setMarkerOperations(Vector ops) {
		m_markerOperations = ops;
	}

	public String getCenterCondition() {
		return m_centerCondition;
	}

	public void setSenterCondition(String c) {
		m_centerCondition = c;
	}

	public Object clone() {
		RDGoogleMapCell clone = (RDGoogleMapCell)super.clone();
		// Properties are copied by printing to a string and parsing it back, so the clone never
		// shares the GoogleMapProps object; m_gmProps must be non-null here.
		clone.m_gmProps = GoogleMapProps.fromString(m_gmProps.toString());
		if(m_markerOperations != null)
			clone.m_markerOperations = new Vector(m_markerOperations);
		clone.m_centerCondition = m_centerCondition;
		return clone;
	}

	public UndoableEdit setProperties(Hashtable props, boolean leaveUnchangedIfAbsent) {
		return new GoogleMapEdit(this, props, leaveUnchangedIfAbsent);
	}

	public Collection toJasperElements(IJasperBuilderHelper jHelper) throws Exception {
		Vector results = new Vector();
		JRDesignTextField jrText = new JRDesignTextField();
		jrText.setPrintWhenDetailOverflows(true);
		
		// REPORT evaluation time makes JasperReports evaluate the field once filling of the whole
		// report is done.
		jrText.setEvaluationTime(EvaluationTimeEnum.REPORT);

		Map attrs = getAttributes();
		// Sync Rect with attrs
		Rectangle bounds = GraphConstants.getBounds(attrs);
		// Copies the cell's current width and height from the graph attributes into m_gmProps so
		// the scriptlet sees the drawn size; without bounds the stored size is kept.
		if(bounds != null) {
			m_gmProps.setWidth(bounds.width);
			m_gmProps.setHeight(bounds.height);
		}
		SystemCalculationInfo sci = new SystemCalculationInfo();
		sci.m_scriptletClassName = "com.quarevan.basserver.documents.GoogleMapScriptlet";
		// Example: name "GM_1", properties string P, operations A and B, condition C give
		// "GM_1@P#A^B|C"; the "#" and "|" parts are left out when their field is null.
		sci.m_initStr = m_name + "@" + m_gmProps.toString();
		if(m_markerOperations != null) {
			sci.m_initStr += "#";
			sci.m_initStr += toOperationsString(m_markerOperations);
		}
		if(m_centerCondition != null) {
			sci.m_initStr += "|";
			sci.m_initStr += m_centerCondition;
		}
		JRDesignExpression jrExpr = jHelper.getScriptletExpression(sci, m_name, String.class);
		setGenericJasperAttributes(jrText);
		jrText.setBlankWhenNull(true);
		jrText.setExpression(jrExpr);
		results.add(jrText);
		return results;
	}

	public boolean elementsRenamed(RenamedElements renamedElements, INodeChangeHelper helper) {
		boolean changed = false;
		// Changing the name of the associated address attribute?
		String attrName = null;
		if(m_gmProps != null)
			attrName = m_gmProps.getAddressAttributeName();
		String templateOwner = helper.getOldTemplateOwner();
		// A rename matches only when both the old parent equals the old template owner and the old
		// name equals the address attribute; break l1 stops after the first match.
		l1: if(attrName != null && templateOwner != null) {
			Iterator iter = renamedElements.m_entityAttrs.iterator();
			while(iter.hasNext()) {
				RenamedElements.RenamedElement re = (RenamedElements.RenamedElement)iter.next();
				if(templateOwner.equals(re.m_oldParent) && attrName.equals(re.m_oldName)) {
					// Attribute is renamed
					changed = true;
					m_gmProps.setAddressAttributeName(re.m_newName);
					break l1;
				}
			}// while-iter
		}
		if(m_markerOperations != null) {
			Iterator iter = m_markerOperations.iterator();
			while(iter.hasNext()) {
				HyperlinkInfo info = (HyperlinkInfo)iter.next();
				// Any single operation reporting a change marks the whole cell as changed.
				if(info.elementsRenamed(renamedElements, helper))
					changed = true;
			}// while-iter
		}
		if(m_centerCondition != null) {
			IPredicateNode pNode = null;
			try {
				// A condition that fails to parse is left untouched, since the exception is
				// dropped and pNode stays null.
				pNode = RuleUtils.validatePredicateExpression(m_centerCondition, null);
			}
			catch(Exception e) {};
			if(pNode != null) {
				if(pNode.elementsRenamed(renamedElements, helper)) {
					// The condition text is rewritten from the renamed tree only when the tree
					// reports a change.
					m_centerCondition = pNode.toFullForm();
					changed = true;
				}
			}
		}
		return changed;

	}

	public boolean accept(CellSearchCriteria criteria) {
		// Check name
		if(acceptByName(criteria))
			return true;
		return false;
	}

	/**
	 * No external resources are used, so null is returned and setExternalResourcePath does
	 * nothing.
	 */
	public Collection getExternalResourcePaths() {
		return null;
	}

	public void setExternalResourcePath(String path) throws Exception {
	}

	public DataObject asDataObject() {
		DataObject dob = new SimpleDataObject(s_type);
		setGenericValues(dob);
		try {
			dob.setAttributeValue(GM_INFO_PROP, (m_gmProps == null ? null : m_gmProps.toString()));
			dob.setAttributeValue(CENTER_COND_PROP, m_centerCondition);
			DataObject[] d = null;
			if(m_markerOperations != null) {
				int sz = m_markerOperations.size();
				d = new DataObject[sz];
				for(int i = 0; i < sz; i++) {
					HyperlinkInfo info = (HyperlinkInfo)m_markerOperations.get(i);
					d[i] = info.asDataObject();
				}
			}
			dob.setAttributeValue(OPER_PROP, d);
		}
		catch(InvalidParameterException e) {
		}
		return dob;
	}

	/**
	 * Reads generic values first, then map properties (a missing attribute is an error, a null
	 * value gives default properties), then operations, then the condition.
	 */
	public void initialiseFromDataObject(DataObject dob) throws DataObjectException {
		getGenericValues(dob);
		try {
			String s = (String)dob.getAttributeValue(GM_INFO_PROP);
			if(s != null)
				m_gmProps = GoogleMapProps.fromString(s);
			else
				m_gmProps = new GoogleMapProps();
		}
		catch(InvalidParameterException e) {
			throw new DataObjectException("Google Maps info is not defined in data object for RDGoogleMapCell");
		}

		try {
			// HL_INFO_PROP is not among the attributes initType declares; when it holds a string
			// it becomes a one-element operation list.
			String s = (String)dob.getAttributeValue(HL_INFO_PROP);
			if(s != null) {
				m_markerOperations = new Vector(1);
				m_markerOperations.add(HyperlinkInfo.fromString(s));
			}
		}
		catch(InvalidParameterException e) {
		}

		try {
			// A readable OPER_PROP overwrites any list built from HL_INFO_PROP, and a null or
			// empty array sets the list to null.
			DataObject[] d = (DataObject[])dob.getAttributeValue(OPER_PROP);
			if(d != null && d.length != 0) {
				m_markerOperations = new Vector(d.length);
				for(int i = 0; i < d.length; i++) {
					HyperlinkInfo info = new HyperlinkInfo();
					info.initialiseFromDataObject(d[i]);
					m_markerOperations.add(info);
				}
			}
			else
				m_markerOperations = null;
		}
		catch(InvalidParameterException e) {
		}

		try {
			// A missing condition attribute leaves the cell with no condition.
			m_centerCondition = (String)dob.getAttributeValue(CENTER_COND_PROP);
		}
		catch(InvalidParameterException e) {
			m_centerCondition = null;
		}
	}

	/**
	 * Joins the toString of each operation with "^", e.g. A, B, C gives "A^B^C"; operations must
	 * be non-null.
	 */
	public static String toOperationsString(Vector operations) {
		StringBuffer buffer = new StringBuffer();
		Iterator iter = operations.iterator();
		while(iter.hasNext()) {
			HyperlinkInfo info = (HyperlinkInfo)iter.next();
			if(buffer.length() != 0)
				buffer.append("^");
			buffer.append(info.toString());
		}
		return buffer.toString();
	}

	/**
	 * Splits on "^" and parses each part, so a round trip through toOperationsString holds only
	 * while no operation string contains "^".
	 */
	public static Vector fromOperationsString(String s) {
		String[] ops = s.split("\\^");
		if(ops == null)
			return null;

		Vector results = new Vector(ops.length);
		for(int i = 0; i < ops.length; i++) {
			results.add(HyperlinkInfo.fromString(ops[i]));
		}
		return results;
	}

	// Generates a random name for RDGoogleMapCells
	public static String generateName() {
		// Removes the dot from a random double, e.g. 0.4821 gives "GM_04821"; a very small value
		// prints in exponent form, such as 1.0E-5 giving "GM_10E-5".
		return "GM_" + Utils.replaceString(new Double(Math.random()).toString(), ".", "");
	}

	private void initType() {
    	s_type = new SDOType("RDGoogleMapCell");
    	setGenericAttributes(s_type);
    	try {
			s_type.addAttribute(GM_INFO_PROP, SDOType.STRING);
			s_type.addAttribute(OPER_PROP, new HyperlinkInfo().getSDOType());
			s_type.addAttribute(CENTER_COND_PROP, SDOType.STRING);
		}
		catch(Exception e) {
		}
	}

	/**
	 * Undo edit for the cell: execute applies the new values, and getProperties snapshots the
	 * current ones so they can be put back later.
	 */
	private static class GoogleMapEdit extends RDCellEdit {
		
		public GoogleMapEdit(RDGoogleMapCell cell, Hashtable newProps, boolean leaveUnchangedIfAbsent) {
			super(cell, newProps, leaveUnchangedIfAbsent);
		}
		
		public void execute(Hashtable newProps, boolean leaveUnchangedIfAbsent) {
			executeDefaultEdit(newProps, leaveUnchangedIfAbsent);
			RDGoogleMapCell cell = (RDGoogleMapCell)m_cell;
			
			// A null map value keeps the current properties, but an absent operations or condition
			// key clears that field whatever leaveUnchangedIfAbsent is.
			GoogleMapProps gmProps = (GoogleMapProps)newProps.get(GM_INFO_PROP);
			if(gmProps != null) {
				cell.m_gmProps = gmProps;
			}
			cell.m_markerOperations = (Vector)newProps.get(OPER_PROP);
			cell.m_centerCondition = (String)newProps.get(CENTER_COND_PROP);
		}

		/**
		 * Null operations or condition are left out of the snapshot; since execute reads absent
		 * keys as null, reapplying it restores the nulls.
		 */
		public Hashtable getProperties() {
			Hashtable oldProps = new Hashtable();

			RDGoogleMapCell cell = (RDGoogleMapCell)m_cell;

			GoogleMapProps oldInfo = cell.getGMProperties();
			oldProps.put(GM_INFO_PROP, oldInfo);

			Vector ops = cell.getMarkerOperations();
			if(ops != null) {
				oldProps.put(OPER_PROP, ops);
			}
			String cc = cell.getCenterCondition();
			if(cc != null) {
				oldProps.put(CENTER_COND_PROP, cc);
			}
			return oldProps;
		}
	}
}
