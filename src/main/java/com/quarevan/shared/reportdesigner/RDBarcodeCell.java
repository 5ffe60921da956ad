/*
 * Models a barcode element in a report design: it holds a code expression and an integer barcode
 * type, and turns them into a JasperReports component element. toJasperElements uses two parallel
 * lookups on m_type: one picks the component key name and the other picks the BarcodeComponent
 * subclass. It then attaches a code expression built by getJasperCodeExpression. Saving and
 * loading go through a static SDOType shared by all instances, with asDataObject and
 * initialiseFromDataObject using the same two attribute names. Property changes go through
 * BarcodeEdit, so the expression and the type are set together for undo/redo.
 */
package com.quarevan.shared.reportdesigner;

import com.quarevan.shared.domain.configuration.misc.RenamedElements;
import com.quarevan.shared.ruleparser.INodeChangeHelper;
import com.quarevan.shared.utils.Utils;
import com.jgraph.graph.GraphConstants;

import java.awt.Color;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;

import javax.swing.undo.UndoableEdit;

import net.sf.jasperreports.components.barcode4j.BarcodeComponent;
import net.sf.jasperreports.components.barcode4j.CodabarComponent;
import net.sf.jasperreports.components.barcode4j.Code128Component;
import net.sf.jasperreports.components.barcode4j.Code39Component;
import net.sf.jasperreports.components.barcode4j.DataMatrixComponent;
import net.sf.jasperreports.components.barcode4j.EAN128Component;
import net.sf.jasperreports.components.barcode4j.EAN13Component;
import net.sf.jasperreports.components.barcode4j.EAN8Component;
import net.sf.jasperreports.components.barcode4j.Interleaved2Of5Component;
import net.sf.jasperreports.components.barcode4j.PDF417Component;
import net.sf.jasperreports.components.barcode4j.POSTNETComponent;
import net.sf.jasperreports.components.barcode4j.QRCodeComponent;
import net.sf.jasperreports.components.barcode4j.RoyalMailCustomerComponent;
import net.sf.jasperreports.components.barcode4j.UPCAComponent;
import net.sf.jasperreports.components.barcode4j.UPCEComponent;
import net.sf.jasperreports.components.barcode4j.USPSIntelligentMailComponent;
import net.sf.jasperreports.engine.component.ComponentKey;
import net.sf.jasperreports.engine.design.JRDesignComponentElement;
import net.sf.jasperreports.engine.design.JRDesignExpression;

import org.openadaptor.dataobjects.DataObject;
import org.openadaptor.dataobjects.DataObjectException;
import org.openadaptor.dataobjects.InvalidParameterException;
import org.openadaptor.dataobjects.SDOType;
import org.openadaptor.dataobjects.SimpleDataObject;

/**
 * Barcode cell
 */
public class RDBarcodeCell extends RDCell {
	/**
	 * Type codes run from 0 to 14, and both getBarcodeComponent and getComponentName test each
	 * one; for a value outside that range neither lookup matches and both return null.
	 */
	public static final int CODABAR_TYPE = 0;
	public static final int CODE128_TYPE = 1;
	public static final int CODE39_TYPE = 2;
	public static final int DATA_MATRIX_TYPE = 3;
	public static final int EAN13_TYPE = 4;
	public static final int EAN8_TYPE = 5;
	public static final int EAN128_TYPE = 6;
	public static final int INTERLEAVED_TWO_OF_FIVE_TYPE = 7;
	public static final int PDF417_TYPE = 8;
	public static final int POSTNET_TYPE = 9;
	public static final int ROYAL_MAIL_CUSTOMER_TYPE = 10;
	public static final int UPCA_TYPE = 11;
	public static final int UPCE_TYPE = 12;
	public static final int USP_INTELLIGENT_MAIL_TYPE = 13;
	public static final int QRCODE_TYPE = 14;


	// Property keys
	public static final String CODE_EXPRESSION_PROP = "CodeExprProp";
	/**
	 * Keys of the Hashtable passed to setProperties and read by BarcodeEdit.execute;
	 * CODE_EXPRESSION_PROP maps to a String and TYPE_PROP to an Integer.
	 */
	public static final String TYPE_PROP = "TypeProp";

	/**
	 * Raw expression text, which may hold parameter tags found by Utils.extractParameters; null is
	 * allowed.
	 */
	private String m_codeExpression;
	/**
	 * Code39 is the starting type and also the fallback when a saved or edited type is missing.
	 */
	private int m_type = CODE39_TYPE;

	/**
	 * Shared persistence schema, created by whichever constructor first finds it null.
	 */
	private static SDOType s_type = null;

	// Persistence attribute names
	private static final String ATTR_CODE_EXPR = "CExpr";
	/**
	 * Saved DataObjects store the expression and type under these names, so renaming them stops
	 * earlier saved data from being read back.
	 */
	private static final String ATTR_TYPE = "Type";
	
	/** Create new cell */
	public RDBarcodeCell(String bandName) {
		super(bandName);
		if (s_type == null) {
			initType();
		}
	}
	
	/** Create a default instance */
	public RDBarcodeCell() {
		if (s_type == null) {
			initType();
		}
	}

	 /** Clones this element */
	public Object clone() {
		// super.clone copies the base cell state; the two barcode fields are copied here.
		RDBarcodeCell clone = (RDBarcodeCell) super.clone();
		clone.m_codeExpression = m_codeExpression;
		clone.m_type = m_type;
		return clone;
	}

	/** Get the code expression */
	public String getCodeExpression() {
		return m_codeExpression;
	}

	/** Set the code expression - may be null */
	public void setCodeExpression(String expr) {
		m_codeExpression = expr;
	}

	/** Get the barcode type */
	public int getBarcodeType() {
		return m_type;
	}

	/** Set the barcode type */
	public void setBarcodeType(int type) {
		m_type = type;
	}

	/**
	 * Get external resource paths, such as image containers. null if none exist.
	 */
	public Collection getExternalResourcePaths() {
		// A barcode refers to no external files, so null is returned rather than an empty
		// collection.
		return null;
	}

	/** Set an external resource */
	public void setExternalResourcePath(String path) throws Exception {
		// Nothing here
	}
	
	/**
	 * Notify the cell of renamed elements. Return true if the cell has changed.
	 */
	public boolean elementsRenamed(RenamedElements renamedElements, INodeChangeHelper helper) {
		// The code expression is not rewritten when elements are renamed, so the cell is always
		// reported as unchanged.
		return false;
	}
	
	/** Set multiple properties in one go. Ensures they are set together for undo/redo */
	public UndoableEdit setProperties(Hashtable props, boolean leaveUnchangedIfAbsent) {
		return new BarcodeEdit(this, props, leaveUnchangedIfAbsent);
	}

	/** Convert to the native elements representing this Element in JasperReports */
	public Collection toJasperElements(IJasperBuilderHelper jHelper) throws Exception {
		Vector results = new Vector(1);
		JRDesignComponentElement jrdc = new JRDesignComponentElement(jHelper.getJasperDesign());

		// The component name must match the component class chosen at getBarcodeComponent for the
		// same m_type, because both are driven by the same field.
		jrdc.setComponentKey(new ComponentKey(
				"http://jasperreports.sourceforge.net/jasperreports/components", "jr",
				getComponentName()));
		
		setGenericJasperAttributes(jrdc);

		// Make sure there is a forecolour
		Map attrs = getAttributes();
		// This runs after setGenericJasperAttributes, so black is applied only when the attributes
		// carry no border colour and a colour already set is not overwritten.
		Color lineColor = GraphConstants.getBorderColor(attrs);
		if (lineColor == null) {
			jrdc.setForecolor(Color.black);
		}
		
		BarcodeComponent c = getBarcodeComponent();
		jrdc.setComponent(c);

		// Now indicate the code.
		JRDesignExpression expr = getJasperCodeExpression(jHelper);
		// The expression is set on the component after it has been attached to the element.
		c.setCodeExpression(expr);

		results.add(jrdc);
		return results;
	}
	
	/** Does this cell match the supplied search criteria */
	public boolean accept(CellSearchCriteria criteria) {
		return acceptByName(criteria);
	}
	
	// ============= Persistence ===================================

	/** Get this object represented as a DataObject */
	public DataObject asDataObject() {
		DataObject dob = new SimpleDataObject(s_type);
		setGenericValues(dob);
		try {
			dob.setAttributeValue(ATTR_CODE_EXPR, m_codeExpression);
			// The type is boxed as an Integer to match the INT32 attribute declared in initType.
			dob.setAttributeValue(ATTR_TYPE, new Integer(m_type));
		}
		catch (InvalidParameterException e) {
			// Should never be raised
		}

		return dob;
	}

	/** Initialise this object based on state represented in the supplied DataObject */
	public void initialiseFromDataObject(DataObject dob) throws DataObjectException {
		getGenericValues(dob);
		try {
			// If reading the attribute throws, the exception is swallowed and the field keeps its
			// current value, which is null for a fresh cell.
			m_codeExpression = (String) dob.getAttributeValue(ATTR_CODE_EXPR);
		}
		catch (InvalidParameterException e) {}
		try {
			Integer i = (Integer) dob.getAttributeValue(ATTR_TYPE);
			// A missing type value falls back to Code39, as does a failed read below.
			m_type = i == null ? CODE39_TYPE :
							i.intValue();
		} catch (InvalidParameterException ipe) {
			m_type = CODE39_TYPE;
		}
	}

	// =============== Non-public Methods =========================

	/** Init the properties of this type */
	private void initType() {
		// Generic cell attributes are added first, followed by the two barcode attributes that
		// asDataObject writes.
		s_type = new SDOType("RDBarcodeCell");
		setGenericAttributes(s_type);
		try {
			s_type.addAttribute(ATTR_CODE_EXPR, SDOType.STRING);
			s_type.addAttribute(ATTR_TYPE, SDOType.INT32);
		}
		catch(Exception e) {
			// Should not happen
		}
	}
	
	/** Return an expression representing the cell's code expression as a JR expression */
	private JRDesignExpression getJasperCodeExpression(IJasperBuilderHelper jHelper) {
		JRDesignExpression expr = new JRDesignExpression();
		// Without tags the raw text is used directly as the JasperReports expression; with tags,
		// RDTextCell.buildExpressionString builds the expression text from the tags.
		Vector tags = Utils.extractParameters(m_codeExpression);

		if (tags == null || tags.size() == 0) {
			expr.setText(m_codeExpression);
		}
		else {
			RDTextCell.BuildExpressionResults results = RDTextCell.buildExpressionString(
					m_codeExpression, tags, jHelper);
			expr.setText(results.m_exprText);
		}

		return expr;
	}

	/** Get the appropriate barcode component */
	private BarcodeComponent getBarcodeComponent() {
		// Each code maps to exactly one component class; the codes are distinct, so the order of
		// the tests does not matter.
		if (m_type == CODABAR_TYPE) {
			return new CodabarComponent();
		}
		if (m_type == CODE128_TYPE) {
			return new Code128Component();
		}
		if (m_type == CODE39_TYPE) {
			return new Code39Component();
		}
		if (m_type == DATA_MATRIX_TYPE) {
			return new DataMatrixComponent();
		}
		if (m_type == EAN13_TYPE) {
			return new EAN13Component();
		}
		if (m_type == EAN8_TYPE) {
			return new EAN8Component();
		}
		if (m_type == EAN128_TYPE) {
			return new EAN128Component();
		}
		if (m_type == INTERLEAVED_TWO_OF_FIVE_TYPE) {
			return new Interleaved2Of5Component();
		}
		if (m_type == PDF417_TYPE) {
			return new PDF417Component();
		}
		if (m_type == POSTNET_TYPE) {
			return new POSTNETComponent();
		}
		if (m_type == ROYAL_MAIL_CUSTOMER_TYPE) {
			return new RoyalMailCustomerComponent();
		}
		if (m_type == UPCA_TYPE) {
			return new UPCAComponent();
		}
		if (m_type == UPCE_TYPE) {
			return new UPCEComponent();
		}
		if (m_type == USP_INTELLIGENT_MAIL_TYPE) {
			return new USPSIntelligentMailComponent();
		}
		if (m_type == QRCODE_TYPE) {
			return new QRCodeComponent();
		}
		// Reached only for a type outside 0 to 14.
		return null;
	}

	/** Get the component name for this barcode */
	private String getComponentName() {
		// These strings become the name in the ComponentKey built in toJasperElements.
		if (m_type == CODABAR_TYPE) {
			return "Codabar";
		}
		if (m_type == CODE128_TYPE) {
			return "Code128";
		}
		if (m_type == CODE39_TYPE) {
			return "Code39";
		}
		if (m_type == DATA_MATRIX_TYPE) {
			return "DataMatrix";
		}
		if (m_type == EAN128_TYPE) {
			return "EAN128";
		}
		if (m_type == EAN13_TYPE) {
			return "EAN13";
		}
		if (m_type == EAN8_TYPE) {
			return "EAN8";
		}
		if (m_type == INTERLEAVED_TWO_OF_FIVE_TYPE) {
			return "Interleaved2Of5";
		}
		if (m_type == PDF417_TYPE) {
			return "PDF417";
		}
		if (m_type == POSTNET_TYPE) {
			return "POSTNET";
		}
		if (m_type == ROYAL_MAIL_CUSTOMER_TYPE) {
			return "RoyalMailCustomer";
		}
		if (m_type == UPCA_TYPE) {
			return "UPCA";
		}
		if (m_type == UPCE_TYPE) {
			return "UPCE";
		}
		if (m_type == USP_INTELLIGENT_MAIL_TYPE) {
			return "USPIntelligentMail";
		}
		if (m_type == QRCODE_TYPE) {
			return "QRCode";
		}
		return null;
	}

	/** Provides undo/redo functionality */
	private static class BarcodeEdit extends RDCellEdit {

		/** Create an instance */
		public BarcodeEdit(RDBarcodeCell cell, Hashtable newProps,
				boolean leaveUnchangedIfAbsent) {
			super(cell, newProps, leaveUnchangedIfAbsent);
		}

		/** Affect the change */
		public void execute(Hashtable newProps, boolean leaveUnchangedIfAbsent) {
			// The generic cell properties are applied first, then the two barcode fields.
			executeDefaultEdit(newProps, leaveUnchangedIfAbsent);
			RDBarcodeCell cell = (RDBarcodeCell) m_cell;
			String codeExpr = (String) newProps.get(CODE_EXPRESSION_PROP);
			// When leaveUnchangedIfAbsent is true, a missing key leaves the field as it is; when
			// false, a missing key resets it. For example, props holding only TypeProp=14 with
			// true give a QR code and keep the expression; with false they give a QR code and a
			// null expression.
			if (!leaveUnchangedIfAbsent || codeExpr != null) {
				cell.m_codeExpression = codeExpr;
			}
			Integer type = (Integer) newProps.get(TYPE_PROP);
			if (!leaveUnchangedIfAbsent || type != null) {
				cell.m_type = type == null ? CODE39_TYPE : type.intValue();
			}
		}

		/** Get an up to date version of the supported properties */
		public Hashtable getProperties() {
			Hashtable oldProps = new Hashtable();
			RDBarcodeCell cell = (RDBarcodeCell) m_cell;

			String oldCodeExpr = cell.getCodeExpression();
			// A null expression is left out of the snapshot, so replaying it with
			// leaveUnchangedIfAbsent false restores null through the absent key.
			if (oldCodeExpr != null) {
				oldProps.put(CODE_EXPRESSION_PROP, oldCodeExpr);
			}
			int oldType = cell.getBarcodeType();
			// The type is always present, so replaying this snapshot always restores the exact
			// type.
			oldProps.put(TYPE_PROP, new Integer(oldType));

			return oldProps;
		}
	}
}
