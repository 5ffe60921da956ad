/*
 * Models a report-designer text cell that holds font and paragraph styling, plus an optional
 * system calculation, hyperlink and borders, and turns itself into JasperReports design elements.
 * toJasperElements picks the element shape from the cell state: a scriptlet-backed text field when
 * a system calculation is set, an expression text field when the text holds <<...>> tags, a
 * quoted-literal text field when only a hyperlink is set, and static text otherwise. asDataObject
 * and initialiseFromDataObject persist the cell through a static SDOType that the first
 * constructor call builds and every instance then shares. TextEdit applies a Hashtable of property
 * changes and can report the current values as a Hashtable in the same form.
 */
package com.quarevan.shared.reportdesigner;

import com.quarevan.shared.domain.configuration.misc.RenamedElements;
import com.quarevan.shared.domain.configuration.modelcontrollers.ModelControllerUtils;
import com.quarevan.shared.domain.operation.RuleUtils;
import com.quarevan.shared.ruleparser.ASTReservedWord;
import com.quarevan.shared.ruleparser.ASTTagStatement;
import com.quarevan.shared.ruleparser.IArithmeticNode;
import com.quarevan.shared.ruleparser.INodeChangeHelper;
import com.quarevan.shared.utils.Utils;
import com.jgraph.graph.GraphConstants;

import java.awt.Color;
import java.awt.Font;
import java.io.File;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import javax.swing.undo.UndoableEdit;

import net.sf.jasperreports.engine.JRParagraph;
import net.sf.jasperreports.engine.design.JRDesignExpression;
import net.sf.jasperreports.engine.design.JRDesignStaticText;
import net.sf.jasperreports.engine.design.JRDesignTextElement;
import net.sf.jasperreports.engine.design.JRDesignTextField;
import net.sf.jasperreports.engine.type.EvaluationTimeEnum;
import net.sf.jasperreports.engine.type.HorizontalTextAlignEnum;
import net.sf.jasperreports.engine.type.HyperlinkTypeEnum;
import net.sf.jasperreports.engine.type.LineSpacingEnum;
import net.sf.jasperreports.engine.type.RotationEnum;
import net.sf.jasperreports.engine.type.VerticalTextAlignEnum;

import org.openadaptor.dataobjects.DataObject;
import org.openadaptor.dataobjects.DataObjectException;
import org.openadaptor.dataobjects.InvalidParameterException;
import org.openadaptor.dataobjects.SDOType;
import org.openadaptor.dataobjects.SimpleDataObject;

/**
 * Keeps styling in two places: font, size, style, alignment and foreground colour sit in the graph
 * attribute map from getAttributes(), while underline, spacing, indents, rotation and the nested
 * info objects sit in the fields below.
 */
public class RDTextCell extends RDCell
{
	
	// Property constants
	public static final String PROP_UNDERLINE = "UnderlineProperty";
	/**
	 * Keys of the Hashtable that TextEdit reads and getProperties fills; each value must have the
	 * type the edit casts it to, such as Integer for line spacing type and Float for line spacing
	 * size, or a ClassCastException follows.
	 */
	public static final String PROP_STRIKETHROUGH = "StrikethroughProperty";
	public static final String PROP_LINE_SPACING_TYPE = "LineSpacingProperty";
	public static final String PROP_LINE_SPACING_SIZE = "LineSpacSizeProp";
	public static final String PROP_SYSTEM_CALC = "SystemCalc";
	public static final String PROP_HYPERLINK = "Hyperlink";
	public static final String PROP_BORDERS = "Borders";
	public static final String PROP_ROTATION = "Rotation";
	public static final String PROP_FIRST_LINE_INDENT = "FLIProp";
	public static final String PROP_LEFT_INDENT = "LIProp";
	public static final String PROP_RIGHT_INDENT = "RIProp";
	public static final String PROP_SPACE_AFTER = "SAProp";
	public static final String PROP_SPACE_BEFORE = "SBProp";

	/**
	 * Codes for m_lineSpacingType; setJasperTextAttributes maps 0 to 3 onto SINGLE, ONE_AND_HALF,
	 * DOUBLE and FIXED, and any other value leaves the paragraph spacing type unset.
	 */
	public static final int LINE_SPACING_SINGLE = 0;
	public static final int LINE_SPACING_MEDIUM = 1;
	public static final int LINE_SPACING_DOUBLE = 2;
	public static final int LINE_SPACING_FIXED = 3;

	/**
	 * Codes for m_rotation; toRotation turns any value other than 1, 2 or 3 into
	 * RotationEnum.NONE.
	 */
	public static final int ROTATION_NONE = 0;
	public static final int ROTATION_RIGHT = 1;
	public static final int ROTATION_LEFT = 2;
	public static final int ROTATION_UPDOWN = 3;


	// Attributes
	protected boolean m_isUnderline;
	protected boolean m_isStrikethrough;
	protected int m_lineSpacingType = LINE_SPACING_SINGLE;
	/**
	 * Always copied to the Jasper paragraph, whatever the spacing type.
	 */
	protected float m_lineSpacingSize = 0f;
	protected int m_rotation = ROTATION_NONE;
	/**
	 * Defaults to true and is read back as true when missing; toJasperElements applies it only to
	 * text that contains embedded tags.
	 */
	protected boolean m_stretch = true;
	protected int m_firstLineIndent = 0;
	protected int m_leftIndent = 0;
	protected int m_rightIndent = 0;
	protected int m_spaceAfter = 0;
	protected int m_spaceBefore = 0;
	/**
	 * When set, this takes priority over the cell text, and toJasperElements builds the field from
	 * a scriptlet expression instead.
	 */
	private SystemCalculationInfo m_systemCalcInfo;
	protected HyperlinkInfo m_hyperlink;
	protected BordersInfo m_borders;


	// SDO stuff
	private static SDOType s_type = null;

	/**
	 * Attribute names inside the data object; changing one means data objects written under the
	 * old name no longer fill that value on reading.
	 */
	private static final String ATTR_TEXT = "Text";
	private static final String ATTR_FONT = "Font";
	private static final String ATTR_FONT_SIZE = "FSize";
	private static final String ATTR_FONT_STYLE = "FStyle";
	private static final String ATTR_ALIGNMENT = "Align";
	private static final String ATTR_VERT_ALIGNMENT = "VAlign";
	private static final String ATTR_FORE_COLOR = "FColor";
	private static final String ATTR_UNDERLINE = "Underline";
	private static final String ATTR_STRIKETHROUGH = "Strike";
	private static final String ATTR_LINE_SPACING_TYPE = "LSpacing";
	private static final String ATTR_LINE_SPACING_SIZE = "LSpacS";
	private static final String ATTR_SYSTEM_CALC_INFO = "SCI";
	private static final String ATTR_HYPERLINK = "Hyper";
	private static final String ATTR_STRETCH = "Stretch";
	private static final String ATTR_ROTATION = "Rot";
	private static final String ATTR_BORDERS = "Borders";
	private static final String ATTR_FIRST_LINE_INDENT = "FLI";
	private static final String ATTR_LEFT_INDENT = "LeftInd";
	private static final String ATTR_RIGHT_INDENT = "RightInd";
	private static final String ATTR_SPACE_AFTER = "SPA";
	private static final String ATTR_SPACE_BEFORE = "SPB";


	public RDTextCell(String bandName)
	{
		super(bandName);

		if (s_type==null)
		{
			initType();
		}  
	}


	/**
	 * Relies on the superclass no-argument constructor, so no band name is set here.
	 */
	public RDTextCell()
	{

		if (s_type==null)
		{
			initType();
		}  
	}


	/**
	 * Primitive fields are copied one by one, and each nested info object that is not null is
	 * cloned, so changes to the clone's calculation, hyperlink or borders do not reach this cell.
	 */
	public Object clone()
	{
		RDTextCell clone = (RDTextCell)super.clone();

		clone.m_isUnderline = m_isUnderline;
		clone.m_isStrikethrough = m_isStrikethrough;
		clone.m_lineSpacingType = m_lineSpacingType;
		clone.m_lineSpacingSize = m_lineSpacingSize;

		if (m_systemCalcInfo != null)
		{
			clone.m_systemCalcInfo = (SystemCalculationInfo)m_systemCalcInfo.clone();
		}

		if (m_hyperlink != null)
		{
			clone.m_hyperlink = (HyperlinkInfo)m_hyperlink.clone();
		}

		if (m_borders != null)
		{
			clone.m_borders = (BordersInfo)m_borders.clone();
		}

		clone.m_stretch = m_stretch;
		clone.m_rotation = m_rotation;

		clone.m_firstLineIndent = m_firstLineIndent;
		clone.m_leftIndent = m_leftIndent;
		clone.m_rightIndent = m_rightIndent;
		clone.m_spaceAfter = m_spaceAfter;
		clone.m_spaceBefore = m_spaceBefore;

		return clone;
	}


	// Properties.
	public boolean isUnderline()
	{
		return m_isUnderline;
	}


	public void setUnderline(boolean v)
	{
		m_isUnderline = v;
	}


	public boolean isStrikethrough()
	{
		return m_isStrikethrough;
	}


	public void setStrikethrough(boolean v)
	{
		m_isStrikethrough = v;
	}


	public int getLineSpacingType()
	{
		return m_lineSpacingType;
	}


	public void setLineSpacingType(int v)
	{
		m_lineSpacingType = v;
	}


	public float getLineSpacingSize()
	{
		return m_lineSpacingSize;
	}


	public void setLineSpacingSize(float v)
	{
		m_lineSpacingSize = v;
	}


	public int getRotation()
	{
		return m_rotation;
	}


	public void setRotation(int r)
	{
		m_rotation = r;
	}


	public BordersInfo getBordersInfo()
	{
		return m_borders;
	}


	public void setBordersInfo(BordersInfo bi)
	{
		m_borders = bi;
	}


	public int getFirstLineIndent()
	{
		return m_firstLineIndent;
	}

	
	public void setFirstLineIndent(int fli)
	{
		m_firstLineIndent = fli;
	}
	
	
	public int getLeftIndent()
	{
		return m_leftIndent;
	}

	
	public void setLeftIndent(int fli)
	{
		m_leftIndent = fli;
	}

		
	public int getRightIndent()
	{
		return m_rightIndent;
	}

	
	public void setRightIndent(int fli)
	{
		m_rightIndent = fli;
	}

		
	public int getSpaceAfter()
	{
		return m_spaceAfter;
	}

	
	public void setSpaceAfter(int fli)
	{
		m_spaceAfter = fli;
	}

		
	public int getSpaceBefore()
	{
		return m_spaceBefore;
	}

	
	public void setSpaceBefore(int fli)
	{
		m_spaceBefore = fli;
	}


	public SystemCalculationInfo getSystemCalculationInfo()
	{
		return m_systemCalcInfo;
	}


	public void setSystemCalculationInfo(SystemCalculationInfo info)
	{
		m_systemCalcInfo = info;
	}


	public HyperlinkInfo getHyperlink()
	{
		return m_hyperlink;
	}


	public void setHyperlink(HyperlinkInfo info)
	{
		m_hyperlink = info;
	}


	/**
	 * Wraps the new values in a TextEdit; the RDCellEdit base class decides when TextEdit.execute
	 * applies them, and the returned edit is what an undo manager would hold.
	 */
	public UndoableEdit setProperties(Hashtable props, boolean leaveUnchangedIfAbsent)
	{
		return new TextEdit(this, props, leaveUnchangedIfAbsent);
	}


	/**
	 * Returns a collection with one element, built in the order generic attributes, text
	 * attributes, then the expression or text, then hyperlink and borders. Each branch calls the
	 * helper's locale lookup on literal text, so a translated string rather than the raw text
	 * reaches the report.
	 */
	public Collection toJasperElements(IJasperBuilderHelper jHelper) throws Exception
	{

		Vector results = new Vector(1);

		if (m_systemCalcInfo != null)
		{
			JRDesignTextField jrText = new JRDesignTextField();

			// The scriptlet expression is keyed by the cell name and typed as String, so the
			// calculation result is shown as text.
			JRDesignExpression jrExpr = jHelper.getScriptletExpression(m_systemCalcInfo, m_name, String.class);

			setGenericJasperAttributes(jrText);
			setJasperTextAttributes(jrText, jHelper);

			// A null calculation result prints as empty rather than as the word null.
			jrText.setBlankWhenNull(true);

			jrText.setExpression(jrExpr);

			results.add(jrText);

			if (m_hyperlink != null)
			{
				setHyperlinkInfo(jrText, m_hyperlink, jHelper);
			}

			if (m_borders != null)
			{
				m_borders.toJasperElements(jrText.getLineBox());
			}
		}
		else
		{
			// toString supplies the cell text here, as in elementsRenamed and accept.
			String text = toString();
			Vector tags = Utils.extractParameters(text);
			if (tags!=null && tags.size()>0)
			{

				// The returned field already carries generic and text attributes, rotation,
				// borders, blank-when-null and any end-of-report evaluation time; the hyperlink is
				// added only here.
				JRDesignTextField jrText = buildJasperElementsFromEmbeddedTags(text, tags, jHelper);

				if (m_hyperlink != null)
				{
					setHyperlinkInfo(jrText, m_hyperlink, jHelper);
				}

				if (m_borders != null)
				{
					m_borders.toJasperElements(jrText.getLineBox());
				}

				// Lets the field grow downward when the evaluated tags produce more text than
				// fits.
				if (m_stretch)
				{
					jrText.setStretchWithOverflow(true);
				}

				jrText.setRotation(toRotation());

				results.add(jrText);
			}
			else if (m_hyperlink != null)
			{
				// Static text cannot hold a hyperlink, so plain text with a link becomes a text
				// field whose expression is the text as a quoted string literal.
				JRDesignTextField jrText = new JRDesignTextField();

				setHyperlinkInfo(jrText, m_hyperlink, jHelper);
				setGenericJasperAttributes(jrText);
				setJasperTextAttributes(jrText, jHelper);

				JRDesignExpression expr = new JRDesignExpression();

				// For example the text He said "hi" becomes the expression "He said \"hi\"" after
				// the locale lookup.
				expr.setText("\"" + convertEscape(jHelper.getLocaleString(text)) + "\"");

				jrText.setExpression(expr);

				jrText.setRotation(toRotation());

				if (m_borders != null)
				{
					m_borders.toJasperElements(jrText.getLineBox());
				}

				results.add(jrText);
			}
			else 
			{
				// With no tags, calculation or hyperlink the text goes in as literal static text,
				// so only carriage returns are stripped and nothing is escaped.
				JRDesignStaticText jrText = new JRDesignStaticText();
				setGenericJasperAttributes(jrText);

				jrText.setText(filterCR(jHelper.getLocaleString(text)));
				jrText.setRotation(toRotation());

				setJasperTextAttributes(jrText, jHelper);
				
				if (m_borders != null)
				{
					m_borders.toJasperElements(jrText.getLineBox());
				}

				results.add(jrText);
			}
		}

		return results;
	}


	/**
	 * Returns true if the tagged text, the hyperlink, or both were updated for the renamed
	 * elements. The text is changed through a copy of the attribute map passed to
	 * changeAttributes, and a null result from checkTaggedTextAfterRename means the text needs no
	 * change.
	 */
	public boolean elementsRenamed(RenamedElements renamedElements, INodeChangeHelper helper)
	{
		boolean changed = false;

		String text = toString();

		// Work on text.
		String newText = ModelControllerUtils.checkTaggedTextAfterRename(text, renamedElements, helper); 

		if (newText != null)
		{
			changed = true;

			Map change = GraphConstants.cloneMap(getAttributes()); 

			GraphConstants.setValue(change, newText); 

			changeAttributes(change);
		}

		// Deal with hyper link.
		if (m_hyperlink != null && m_hyperlink.elementsRenamed(renamedElements, helper))
		{
			changed = true;
		}
		
		return changed;
	}


	/**
	 * Matches in this order: by name, then through the hyperlink, then by content.
	 * ELEMENT_CONTENTS tests the whole text, ATTRIBUTE_PATH_USED tests each embedded tag on its
	 * own, and any other search type ends in false once name and hyperlink have failed.
	 */
	public boolean accept(CellSearchCriteria criteria)
	{
		if (acceptByName(criteria))
		{
			return true;
		}

		// Consult hyperlink.
		if (m_hyperlink != null && m_hyperlink.accept(criteria))
		{
			return true;
		}

		int searchType = criteria.getType();

		if (searchType == CellSearchCriteria.ELEMENT_CONTENTS)
		{
			return acceptText(toString(), criteria); 
		}
		else if (searchType == CellSearchCriteria.ATTRIBUTE_PATH_USED)
		{
			String text = toString();

			Vector tags = Utils.extractParameters(text);
			if (tags!=null && tags.size()>0)
			{
				Iterator iter = tags.iterator();

				while(iter.hasNext())
				{
					String tagText = (String)iter.next();

					if (acceptText(tagText, criteria))
					{
						return true;
					}
				}	
			}
		}

		return false;
	}


	/**
	 * A text cell reports no external resource paths, and setExternalResourcePath below ignores
	 * its argument.
	 */
	public Collection getExternalResourcePaths()
	{
		return null;
	}


	public void setExternalResourcePath(String absolutePath) throws Exception
	{

	}


	public boolean willStretch()
	{
		return m_stretch;
	}


	public void setStretch(boolean stretch)
	{
		m_stretch = stretch;
	}


	/**
	 * Get the SDO type for this object.
	*/
	public SDOType getSDOType()
	{
		return s_type;
	}


	/**
	 * Writes base-class values, then text values, then the two nested infos. Each nested info is
	 * stored as a one-element DataObject array, or null when absent, which is the shape
	 * initialiseFromDataObject reads back through d[0].
	 */
	public DataObject asDataObject()
	{
		DataObject dob = new SimpleDataObject(s_type);

		// Set general and text stuff by calling setGenericValues and setTextValues
		setGenericValues(dob);
		setTextValues(dob);

		try
		{
			if (m_systemCalcInfo == null)
			{
				dob.setAttributeValue(ATTR_SYSTEM_CALC_INFO, null);
			}
			else
			{
				DataObject[] d = {m_systemCalcInfo.asDataObject()};	
				dob.setAttributeValue(ATTR_SYSTEM_CALC_INFO, d);
			}

			if (m_hyperlink == null)
			{
				dob.setAttributeValue(ATTR_HYPERLINK, null);
			}
			else
			{
				DataObject[] d = {m_hyperlink.asDataObject()};	
				dob.setAttributeValue(ATTR_HYPERLINK, d);
			}	

		}
		catch (InvalidParameterException e) { }

		return dob;
	}


	/**
	 * Reads in the same order asDataObject writes. A missing attribute, a null value or an empty
	 * array each leave the calculation or hyperlink null, so an older data object without them
	 * still loads.
	 */
	public void initialiseFromDataObject(DataObject dob) throws DataObjectException
	{
		getGenericValues(dob);
		getTextValues(dob);


		try
		{
			DataObject[] d = (DataObject[])dob.getAttributeValue(ATTR_SYSTEM_CALC_INFO);

			if (d==null || d.length == 0)
			{
				m_systemCalcInfo = null;
			}
			else
			{
				m_systemCalcInfo = new SystemCalculationInfo();
				m_systemCalcInfo.initialiseFromDataObject(d[0]);
			}	
		}
		catch (InvalidParameterException ipe)
		{
			m_systemCalcInfo = null;
		}

		try
		{
			DataObject[] d = (DataObject[])dob.getAttributeValue(ATTR_HYPERLINK);

			if (d==null || d.length == 0)
			{
				m_hyperlink = null;
			}
			else
			{
				m_hyperlink = new HyperlinkInfo();
				m_hyperlink.initialiseFromDataObject(d[0]);
			}	
		}
		catch (InvalidParameterException ipe)
		{
			m_hyperlink = null;
		}
	}


	/**
	 * Turns tagged text into a single text field whose expression joins the literal parts and tag
	 * expressions with +, so one element shows text and values together.
	 */
	private JRDesignTextField buildJasperElementsFromEmbeddedTags(String text, Vector<String> tags, IJasperBuilderHelper jHelper)
	{
		BuildExpressionResults exprResults = buildExpressionString(text, tags, jHelper);

		JRDesignExpression jrExpr = new JRDesignExpression();

		jrExpr.setText(exprResults.m_exprText);

		JRDesignTextField jrText = new JRDesignTextField();

		setGenericJasperAttributes(jrText);
		setJasperTextAttributes(jrText, jHelper);

		jrText.setRotation(toRotation());

		if (m_borders != null)
		{
			m_borders.toJasperElements(jrText.getLineBox());
		}

		// Report evaluation time delays the field until the whole report is filled, which totals
		// such as the page count need.
		if (exprResults.m_evaluateAtEndOfReport)
		{
			jrText.setEvaluationTime(EvaluationTimeEnum.REPORT);
		}

		jrText.setBlankWhenNull(true);

		jrText.setExpression(jrExpr);

		return jrText;

	}


	/**
	 * Builds a concatenated Jasper expression from text and its tags, taken in order. For text
	 * Page <<A>> of <<B>> with tags [A, B], tag A is found at 5, so "Page "+ then A's expression
	 * is appended and fromIndex becomes 5+1+4=10. Tag B is found at 14, so + then " of "+ then B's
	 * expression is appended and fromIndex becomes 19, which equals the length, so no trailing
	 * literal follows.
	 */
	public static BuildExpressionResults buildExpressionString(String text, Vector<String> tags, IJasperBuilderHelper jHelper)
	{
		int textLength = text.length();
		int fromIndex = 0;
		int i = 0;
		boolean first = true;
		boolean evaluateAtEndOfReport = false;

		StringBuffer buffer = new StringBuffer();

		Iterator<String> iter = tags.iterator();
		while(iter.hasNext())
		{
			String tagContents = iter.next();

			// Searching from fromIndex makes a repeated tag match its next occurrence, so tags
			// must be given in the order they appear in the text.
			int idx = text.indexOf("<<" + tagContents + ">>", fromIndex);

			if (idx >= 0)
			{
				if (!first)
				{
					buffer.append("+");				
				}

				// Copy any literal text remaining from the last index.
				if (idx > fromIndex)
				{
					// Convert any escapes.
					buffer.append("\"" + convertEscape(jHelper.getLocaleString(text.substring(fromIndex, idx))) + "\"+");
				}


				try
				{
					// The helper translates the tag contents into a Jasper expression, and its
					// text is spliced in unchanged.
					JRDesignExpression expr = jHelper.getDesignExpression(tagContents, null, null, false).m_jrExpression;

					// Copy the contents of the expression to the buffer.
					buffer.append(expr.getText());

					// Once one tag needs end-of-report evaluation, the flag stays set for the
					// whole field.
					if (!evaluateAtEndOfReport)
					{
						evaluateAtEndOfReport = shouldEvaluateAtEndOfReport(tagContents);
					}
				}
				catch (Exception e)
				{
					System.err.println("Error processing embedded tag " + tagContents + " ignoring the tag");
					// An empty string literal replaces a tag that fails to translate, so the +
					// chain stays a valid expression.
					buffer.append("\"\"");
				}

				// Advance fromIndex.
				fromIndex = idx + tagContents.length() + 4;
				first = false;

				// If this is the last tag to be processed check whether there is more
				// text to copy.
				if (i == tags.size()-1 && fromIndex < textLength)
				{
					// Convert any escapes.
					buffer.append("+\"" + convertEscape(jHelper.getLocaleString(text.substring(fromIndex, textLength))) + "\"");
				}
			}

			i++;
		}

		BuildExpressionResults results = new BuildExpressionResults();
		results.m_evaluateAtEndOfReport = evaluateAtEndOfReport;
		results.m_exprText = buffer.toString();

		return results;
	}

	/**
	 * Carries the expression text and whether the field must be evaluated at the end of the
	 * report.
	 */
	public static class BuildExpressionResults
	{
		public String m_exprText;
		public boolean m_evaluateAtEndOfReport;
	}


	/**
	 * Copies the graph attributes and text fields into the data object under the ATTR names.
	 * Numbers and flags are boxed to the Float, Integer and Boolean types that setTextAttributes
	 * declares.
	 */
	protected void setTextValues(DataObject dob)
	{
		try
		{
			Map attrs = getAttributes();

			dob.setAttributeValue(ATTR_TEXT, toString());
			dob.setAttributeValue(ATTR_FONT, GraphConstants.getFontName(attrs));
			dob.setAttributeValue(ATTR_FONT_SIZE, new Float(GraphConstants.getFontSize(attrs)));
			dob.setAttributeValue(ATTR_FONT_STYLE, new Integer(GraphConstants.getFontStyle(attrs)));
			dob.setAttributeValue(ATTR_ALIGNMENT, new Integer(GraphConstants.getHorizontalAlignment(attrs)));
			dob.setAttributeValue(ATTR_VERT_ALIGNMENT, new Integer(GraphConstants.getVerticalAlignment(attrs)));

			Color foreColor = GraphConstants.getForeground(attrs);
			if (foreColor != null)
			{
				// Stored as getRGB(), including alpha; reading it back uses new Color(int), which
				// keeps only the RGB bits, so the colour comes back opaque.
				dob.setAttributeValue(ATTR_FORE_COLOR, new Integer(foreColor.getRGB()));
			}
			else
			{
				dob.setAttributeValue(ATTR_FORE_COLOR, null);
			}

			dob.setAttributeValue(ATTR_LINE_SPACING_TYPE, new Integer(m_lineSpacingType));
			dob.setAttributeValue(ATTR_LINE_SPACING_SIZE, new Float(m_lineSpacingSize));
			dob.setAttributeValue(ATTR_UNDERLINE, new Boolean(m_isUnderline));
			dob.setAttributeValue(ATTR_STRIKETHROUGH, new Boolean(m_isStrikethrough));
			dob.setAttributeValue(ATTR_STRETCH, new Boolean(m_stretch));

			dob.setAttributeValue(ATTR_FIRST_LINE_INDENT, new Integer(m_firstLineIndent));
			dob.setAttributeValue(ATTR_LEFT_INDENT, new Integer(m_leftIndent));
			dob.setAttributeValue(ATTR_RIGHT_INDENT, new Integer(m_rightIndent));
			dob.setAttributeValue(ATTR_SPACE_AFTER, new Integer(m_spaceAfter));
			dob.setAttributeValue(ATTR_SPACE_BEFORE, new Integer(m_spaceBefore));

			if (m_borders == null)
			{
				dob.setAttributeValue(ATTR_BORDERS, null);
			}
			else
			{
				// Borders use the same one-element array shape as the hyperlink and calculation
				// info.
				DataObject[] d = {m_borders.asDataObject()};	
				dob.setAttributeValue(ATTR_BORDERS, d);
			}

			dob.setAttributeValue(ATTR_ROTATION, new Integer(m_rotation));
		}
		catch (InvalidParameterException e) { }
	}


	/**
	 * Each attribute is read in its own try block, so one missing attribute does not stop the
	 * rest. Missing font and text values keep whatever the attribute map already holds, while
	 * spacing, stretch, indents, borders and rotation fall back to their field defaults.
	 */
	protected void getTextValues(DataObject dob) throws DataObjectException
	{
		Map attrs = getAttributes();

		try
		{
			String text = (String)dob.getAttributeValue(ATTR_TEXT);
			if (text != null)
			{
				// The text is set both as the user object and as the graph value, since toString
				// and the rendered value both rely on it.
				setUserObject(text);
				GraphConstants.setValue(attrs, text);
			}
		}
		catch (InvalidParameterException e)
		{
			System.err.println("Text property is not defined in the data object. Using default");
		}

		try
		{
			String font = (String)dob.getAttributeValue(ATTR_FONT);
			if (font != null)
			{
				GraphConstants.setFontName(attrs, font);
			}
		}
		catch (InvalidParameterException e)
		{
			System.err.println("Font name property is not defined in the data object. Using default");
		}

		try
		{
			Float fs = (Float)dob.getAttributeValue(ATTR_FONT_SIZE);
			if (fs != null)
			{
				GraphConstants.setFontSize(attrs, fs.floatValue());
			}
		}
		catch (InvalidParameterException e)
		{
			System.err.println("Font size property is not defined in the data object. Using default");
		}

		try
		{
			Integer fs = (Integer)dob.getAttributeValue(ATTR_FONT_STYLE);
			if (fs != null)
			{
				GraphConstants.setFontStyle(attrs, fs.intValue());
			}
		}
		catch (InvalidParameterException e)
		{
			System.err.println("Font size property is not defined in the data object. Using default");
		}

		try
		{
			Integer alignment = (Integer)dob.getAttributeValue(ATTR_ALIGNMENT);
			if (alignment != null)
			{
				GraphConstants.setHorizontalAlignment(attrs, alignment.intValue());
			}
		}
		catch (InvalidParameterException e)
		{
			System.err.println("Alignment property is not defined in the data object. Using default");
		}

		try
		{
			Integer verticalAlignment = (Integer)dob.getAttributeValue(ATTR_VERT_ALIGNMENT);
			if (verticalAlignment != null)
			{
				GraphConstants.setVerticalAlignment(attrs, verticalAlignment.intValue());
			}
		}
		catch (InvalidParameterException e)
		{
			// A missing vertical alignment becomes 1, which setJasperTextAttributes maps to TOP.
			GraphConstants.setVerticalAlignment(attrs, 1);
		}

		try
		{
			Integer fc = (Integer)dob.getAttributeValue(ATTR_FORE_COLOR);
			if (fc != null)
			{
				GraphConstants.setForeground(attrs, new Color(fc.intValue()));
			}
		}
		catch (InvalidParameterException e)
		{
			System.err.println("Foreground color property is not defined in the data object. Using default");
		}

		try
		{
			Integer ls = (Integer)dob.getAttributeValue(ATTR_LINE_SPACING_TYPE);
			if (ls != null)
			{
				m_lineSpacingType = ls.intValue();
			}
			else
			{
				m_lineSpacingType = LINE_SPACING_SINGLE;
			}
		}
		catch (InvalidParameterException e)
		{
			System.err.println("Line spacing property is not defined in the data object. Using default");
			m_lineSpacingType = LINE_SPACING_SINGLE;
		}

		try
		{
			Float ls = (Float)dob.getAttributeValue(ATTR_LINE_SPACING_SIZE);
			if (ls != null)
			{
				m_lineSpacingSize = ls.floatValue();
			}
			else
			{
				m_lineSpacingSize = 0f;
			}
		}
		catch (InvalidParameterException e)
		{
			m_lineSpacingSize = 0f;
		}

		try
		{
			Boolean b = (Boolean)dob.getAttributeValue(ATTR_UNDERLINE);
			if (b != null)
			{
				m_isUnderline = b.booleanValue();
			}
		}
		catch (InvalidParameterException e)
		{
			System.err.println("Underline property is not defined in the data object. Using default");
		}

		try
		{
			Boolean b = (Boolean)dob.getAttributeValue(ATTR_STRIKETHROUGH);
			if (b != null)
			{
				m_isStrikethrough = b.booleanValue();
			}
		}
		catch (InvalidParameterException e)
		{
			System.err.println("Strikethrough property is not defined in the data object. Using default");
		}

		try
		{
			Boolean b = (Boolean)dob.getAttributeValue(ATTR_STRETCH);
			m_stretch = (b == null) ? true : b.booleanValue();
		}
		catch (InvalidParameterException ipe)
		{
			m_stretch = true;
		}

		try
		{
			Integer fli = ((Integer)dob.getAttributeValue(ATTR_FIRST_LINE_INDENT));
			m_firstLineIndent = (fli == null) ? 0 : fli.intValue();
		}
		catch (InvalidParameterException e)
		{
			m_firstLineIndent = 0;
		}

		try
		{
			Integer li = ((Integer)dob.getAttributeValue(ATTR_LEFT_INDENT));
			m_leftIndent = (li == null) ? 0 : li.intValue();
		}
		catch (InvalidParameterException e)
		{
			m_leftIndent = 0;
		}

		try
		{
			Integer ri = ((Integer)dob.getAttributeValue(ATTR_RIGHT_INDENT));
			m_rightIndent = (ri == null) ? 0 : ri.intValue();
		}
		catch (InvalidParameterException e)
		{
			m_rightIndent = 0;
		}

		try
		{
			Integer sa = ((Integer)dob.getAttributeValue(ATTR_SPACE_AFTER));
			m_spaceAfter = (sa == null) ? 0 : sa.intValue();
		}
		catch (InvalidParameterException e)
		{
			m_spaceAfter = 0;
		}

		try
		{
			Integer sb = ((Integer)dob.getAttributeValue(ATTR_SPACE_BEFORE));
			m_spaceBefore = (sb == null) ? 0 : sb.intValue();
		}
		catch (InvalidParameterException e)
		{
			m_spaceBefore = 0;
		}

		try
		{
			DataObject[] d = (DataObject[])dob.getAttributeValue(ATTR_BORDERS);

			if (d==null || d.length == 0)
			{
				m_borders = null;
			}
			else
			{
				m_borders = new BordersInfo();
				m_borders.initialiseFromDataObject(d[0]);
			}	
		}
		catch (InvalidParameterException ipe)
		{
			m_borders = null;
		}

		try
		{
			Integer rot = (Integer)dob.getAttributeValue(ATTR_ROTATION);
			m_rotation = (rot == null) ? ROTATION_NONE : rot.intValue();
		}
		catch (InvalidParameterException ipe)
		{
			m_rotation = ROTATION_NONE;
		}

	}


	/**
	 * Copies font, colour, alignment and paragraph settings from the attribute map and fields onto
	 * a Jasper text element. Null colour or font name, and any unknown alignment or spacing code,
	 * leave the element's own defaults in place.
	 */
	protected void setJasperTextAttributes(JRDesignTextElement jrText, IJasperBuilderHelper jHelper)
	{
		Map attrs = getAttributes();
		Color foreColor = GraphConstants.getForeground(attrs);

		if (foreColor != null)
		{
			jrText.setForecolor(foreColor);
		}

		String fontName = GraphConstants.getFontName(attrs);

		if (fontName != null)
		{
			jrText.setFontName(fontName);
		}

		int style = GraphConstants.getFontStyle(attrs);

		// The style is a Font bit mask, so a style of Font.BOLD|Font.ITALIC, which is 3, sets both
		// bold and italic.
		if ((style & Font.BOLD) != 0)
		{
			jrText.setBold(true);
		}

		if ((style & Font.ITALIC) != 0)
		{
			jrText.setItalic(true);
		}

		jrText.setFontSize(GraphConstants.getFontSize(attrs));
		jrText.setUnderline(m_isUnderline);
		jrText.setStrikeThrough(m_isStrikethrough);


		// A document font with a named PDF font for this bold and italic combination uses that
		// name. Otherwise a font loaded from a file is embedded under its file name with
		// Identity-H encoding, and with no document font the PDF font is left unset.
		RDFont font = jHelper.getDocumentFont(fontName);
		if (font != null)
		{
			String pdfName = font.getPDFFontName((style & Font.BOLD) != 0, (style & Font.ITALIC) != 0);
			if (pdfName != null)
			{
				jrText.setPdfFontName(pdfName);
			}
			else if (font.m_externalPath != null)
			{
				jrText.setPdfFontName(new File(font.m_externalPath).getName());
				jrText.setPdfEmbedded(true);
				jrText.setPdfEncoding("Identity-H");
			}
		}

		int alignment = GraphConstants.getHorizontalAlignment(attrs);
		// Horizontal codes 2, 4, 0 and 3 map to left, right, centre and justified.
		if (alignment == 2)
		{
			jrText.setHorizontalTextAlign(HorizontalTextAlignEnum.LEFT);
		}
		else if (alignment == 4)
		{
			jrText.setHorizontalTextAlign(HorizontalTextAlignEnum.RIGHT);
		}
		else if (alignment == 0)
		{
			jrText.setHorizontalTextAlign(HorizontalTextAlignEnum.CENTER);
		}
		else if (alignment == 3)
		{
			jrText.setHorizontalTextAlign(HorizontalTextAlignEnum.JUSTIFIED);
		}


		// Vertical codes 1, 0 and 3 map to top, middle and bottom.
		int va = GraphConstants.getVerticalAlignment(attrs);
		if (va == 1)
		{
			jrText.setVerticalTextAlign(VerticalTextAlignEnum.TOP);
		}
		else if (va == 0)
		{
			jrText.setVerticalTextAlign(VerticalTextAlignEnum.MIDDLE);
		}
		else if (va == 3)
		{
			jrText.setVerticalTextAlign(VerticalTextAlignEnum.BOTTOM);
		}

		JRParagraph p = jrText.getParagraph();

		int lineSpacing = getLineSpacingType();
		if (lineSpacing == RDTextCell.LINE_SPACING_SINGLE)
		{
			p.setLineSpacing(LineSpacingEnum.SINGLE);
		}
		else if (lineSpacing == RDTextCell.LINE_SPACING_MEDIUM)
		{
			p.setLineSpacing(LineSpacingEnum.ONE_AND_HALF);
		}
		else if (lineSpacing == RDTextCell.LINE_SPACING_DOUBLE)
		{
			p.setLineSpacing(LineSpacingEnum.DOUBLE);
		}
		else if (lineSpacing == RDTextCell.LINE_SPACING_FIXED)
		{
			p.setLineSpacing(LineSpacingEnum.FIXED);
		}

		p.setLineSpacingSize(m_lineSpacingSize);

		p.setFirstLineIndent(m_firstLineIndent);
		p.setLeftIndent(m_leftIndent);
		p.setRightIndent(m_rightIndent);
		p.setSpacingAfter(m_spaceAfter);
		p.setSpacingBefore(m_spaceBefore);

	}


	protected void setHyperlinkInfo(
		JRDesignTextField jrText, 
		HyperlinkInfo hyperlinkInfo,
		IJasperBuilderHelper helper) throws Exception
	{
		// The link target is whatever expression the hyperlink info builds, shown as a
		// reference-type hyperlink.
		jrText.setHyperlinkType(HyperlinkTypeEnum.REFERENCE);
		jrText.setHyperlinkReferenceExpression(hyperlinkInfo.toJasperExpression(helper));
	}


	/**
	 * Adds the base-class attributes, then the text attributes, then the two nested info types to
	 * the shared s_type; a failure while adding the nested types is ignored, which leaves them
	 * undeclared.
	 */
	private void initType()
	{
		s_type = new SDOType("RDTextCell");

		// Initialise from base class stuff.
		setGenericAttributes(s_type);
		setTextAttributes(s_type);

		try
		{
			//	Add attributes to this class.
			s_type.addAttribute(ATTR_SYSTEM_CALC_INFO, new SystemCalculationInfo().getSDOType());
			s_type.addAttribute(ATTR_HYPERLINK, new HyperlinkInfo().getSDOType());
		}
		catch (Exception e)
		{
		}
	}


	/*
		Checks the tag expression to see if it contains any functions that we know
		should be evaluated at the end of the report, such as NUMBER_OF_PAGES
	*/
	private static boolean shouldEvaluateAtEndOfReport(String tagContents)
	{
		try
		{
			ASTTagStatement tagStmt = RuleUtils.getTagStatement(tagContents);

			if (tagStmt == null)
			{
				return false;
			}

			IArithmeticNode arNode = tagStmt.getArithmeticNode();

			if (arNode == null)
			{
				return false;
			}

			if (checkNode(arNode))
			{
				return true;
			}

			// If that didn't return then check the children (if any).
			Collection children = arNode.getChildArithmeticNodes();
			if (children != null)
			{
				Iterator iter = children.iterator();
				while (iter.hasNext())
				{
					IArithmeticNode child = (IArithmeticNode)iter.next();

					if (checkNode(child))
					{
						return true;
					}
				}
			}

			return false;
		}
		catch (Exception e)
		{
			System.err.println("Exception determining type of expression inside a tag " + tagContents);
			return false;
		}
	}

	
	/**
	 * True only for a report-level reserved word named NUMBER_OF_PAGES or ELEMENT_COUNT, in any
	 * letter case.
	 */
	private static boolean checkNode(IArithmeticNode arNode)
	{

		if (arNode instanceof ASTReservedWord)
		{
			ASTReservedWord arw = (ASTReservedWord)arNode;
			if (arw.isReportExpression())
			{
				String s = arw.getReservedWord();
				if (s.equalsIgnoreCase("NUMBER_OF_PAGES") || s.equalsIgnoreCase("ELEMENT_COUNT"))
				{
					return true;
				}
			}
		}	
		
		return false;
	}


	/**
	 * Makes literal text fit inside a double-quoted string in a Jasper expression. Backslashes, quotes, CR, LF,
	 * form feed and tab become backslash escapes, so a"b yields a\"b. Every other character passes
	 * through as it is.
	 */
	public static String convertEscape(String str)
	{
		// Each of the six listed characters grows to two characters, so the output is at least as
		// long as the input.
		StringBuffer buffer = new StringBuffer();

		char[] ch = str.toCharArray();

		for (int i=0;i<ch.length;i++)
		{
			if (ch[i] == '\\')
			{
				buffer.append('\\');
				buffer.append('\\');
			}
			else if (ch[i] == '"')
			{
				buffer.append('\\');
				buffer.append('"');
			}
			else if (ch[i] == '\r')
			{
				buffer.append('\\');
				buffer.append('r');
			}
			else if (ch[i] == '\n')
			{
				buffer.append('\\');
				buffer.append('n');
			}
			else if (ch[i] == '\f')
			{
				buffer.append('\\');
				buffer.append('f');
			}
			else if (ch[i] == '\t')
			{
				buffer.append('\\');
				buffer.append('t');
			}
			else
			{
				buffer.append(ch[i]);
			}
		}

		return buffer.toString();
	}


	/**
		Removes all carriage returns from the string.
	*/
	private String filterCR(String str)
	{
		StringBuffer buffer = new StringBuffer();

		char[] ch = str.toCharArray();

		for (int i=0;i<ch.length;i++)
		{
			// Line feeds stay, so a\r\nb becomes a\nb.
			if (ch[i] != '\r')
			{
				buffer.append(ch[i]);
			}
		}

		return buffer.toString();
	}


	/**
		Adds this class's information to the passed type. 
	*/
	protected void setTextAttributes(SDOType type)
	{
		// The names and types must match what setTextValues writes and getTextValues reads; if one
		// addAttribute throws, the ones after it are skipped and the exception is ignored.
		try
		{
			type.addAttribute(ATTR_TEXT, SDOType.STRING);
			type.addAttribute(ATTR_FONT, SDOType.STRING);
			type.addAttribute(ATTR_FONT_SIZE, SDOType.FLOAT);
			type.addAttribute(ATTR_FONT_STYLE, SDOType.INT32);
			type.addAttribute(ATTR_ALIGNMENT, SDOType.INT32);
			type.addAttribute(ATTR_VERT_ALIGNMENT, SDOType.INT32);
			type.addAttribute(ATTR_FORE_COLOR, SDOType.INT32);
			type.addAttribute(ATTR_LINE_SPACING_TYPE, SDOType.INT32);
			type.addAttribute(ATTR_LINE_SPACING_SIZE, SDOType.FLOAT);
			type.addAttribute(ATTR_UNDERLINE, SDOType.BOOLEAN);
			type.addAttribute(ATTR_STRIKETHROUGH, SDOType.BOOLEAN);
			type.addAttribute(ATTR_STRETCH, SDOType.BOOLEAN);
			type.addAttribute(ATTR_FIRST_LINE_INDENT, SDOType.INT32);
			type.addAttribute(ATTR_LEFT_INDENT, SDOType.INT32);
			type.addAttribute(ATTR_RIGHT_INDENT, SDOType.INT32);
			type.addAttribute(ATTR_SPACE_AFTER, SDOType.INT32);
			type.addAttribute(ATTR_SPACE_BEFORE, SDOType.INT32);
			type.addAttribute(ATTR_BORDERS, new BordersInfo().getSDOType());
			type.addAttribute(ATTR_ROTATION, SDOType.INT32);
		
		}
		catch (Exception e) {}
	}


	/**
	 * Converts the stored rotation code into the Jasper rotation enum for toJasperElements.
	 */
	protected RotationEnum toRotation()
	{
		if (m_rotation == ROTATION_RIGHT)
		{
			return RotationEnum.RIGHT;
		}
		else if (m_rotation == ROTATION_LEFT)
		{
			return RotationEnum.LEFT;
		}
		else if (m_rotation == ROTATION_UPDOWN)
		{
			return RotationEnum.UPSIDE_DOWN;
		}

		return RotationEnum.NONE;
	}


	/**
	 * Applies text-specific property changes after the base cell edit and captures them for
	 * reversal.
	 */
	protected static class TextEdit extends RDCell.RDCellEdit
	{

		public TextEdit(RDTextCell cell, Hashtable newProps, boolean leaveUnchangedIfAbsent)
		{
			super(cell, newProps, leaveUnchangedIfAbsent);
		}


		/**
		 * Scalar properties change only when their key is present. The calculation, hyperlink and
		 * borders instead follow leaveUnchangedIfAbsent: when it is false, a missing key clears
		 * them, and when it is true, a missing key keeps them.
		 */
		public void execute(Hashtable newProps, boolean leaveUnchangedIfAbsent)
		{
			// Call base class.
			executeDefaultEdit(newProps, leaveUnchangedIfAbsent);

			RDTextCell textCell = (RDTextCell)m_cell;

			Integer newSpacing = ((Integer)(newProps.get(PROP_LINE_SPACING_TYPE)));
			if (newSpacing != null)
			{
				textCell.setLineSpacingType(newSpacing.intValue());
			}

			Float newSpacingSize = ((Float)(newProps.get(PROP_LINE_SPACING_SIZE)));
			if (newSpacingSize != null)
			{
				textCell.setLineSpacingSize(newSpacingSize.floatValue());
			}

			Boolean underline = ((Boolean)(newProps.get(PROP_UNDERLINE)));
			if (underline != null)
			{
				textCell.setUnderline(underline.booleanValue());
			}

			Boolean strikethrough = ((Boolean)(newProps.get(PROP_STRIKETHROUGH)));
			if (strikethrough != null)
			{
				textCell.setStrikethrough(strikethrough.booleanValue());				
			}

			SystemCalculationInfo sci = (SystemCalculationInfo)newProps.get(PROP_SYSTEM_CALC);

			// When absent values are to be left unchanged, keep the current value.
			if (!leaveUnchangedIfAbsent || sci != null)
			{
				// No scriptlet class name means no system calculation.
				if (sci != null && sci.m_scriptletClassName == null)
				{
					sci = null;
				}

				textCell.m_systemCalcInfo = sci;
			}

			HyperlinkInfo newHyperlink = (HyperlinkInfo)(newProps.get(PROP_HYPERLINK));

			if (!leaveUnchangedIfAbsent || newHyperlink != null)
			{
				// A hyperlink of type -1 means no hyperlink.
				if (newHyperlink != null && newHyperlink.getType() == -1)
				{
					newHyperlink = null;
				}

				textCell.m_hyperlink = newHyperlink;
			}

			BordersInfo borders = (BordersInfo)(newProps.get(PROP_BORDERS));

			if (!leaveUnchangedIfAbsent || borders != null)
			{
				// Empty borders are not kept.
				if (borders != null && borders.isEmpty())
				{
					borders = null;
				}

				// When the cell already has borders, the cell keeps the result of calling setFrom
				// on them rather than the passed object; setFrom then receives null if the new
				// borders were empty or absent.
				textCell.m_borders = (textCell.m_borders == null) ? borders : textCell.m_borders.setFrom(borders);
			}

			Boolean stretch = ((Boolean)(newProps.get(RDTextCell.STRETCH_PROP)));
			if (stretch != null)
			{
				textCell.setStretch(stretch.booleanValue());				
			}
			

			Integer rot = ((Integer)(newProps.get(PROP_ROTATION)));
			if (rot != null)
			{
				textCell.setRotation(rot.intValue());				
			}

			Integer newFli = ((Integer)(newProps.get(PROP_FIRST_LINE_INDENT)));
			if (newFli != null)
			{
				textCell.setFirstLineIndent(newFli.intValue());
			}

			Integer newLeftIndent = ((Integer)(newProps.get(PROP_LEFT_INDENT)));
			if (newLeftIndent != null)
			{
				textCell.setLeftIndent(newLeftIndent.intValue());
			}

			Integer newRightIndent = ((Integer)(newProps.get(PROP_RIGHT_INDENT)));
			if (newRightIndent != null)
			{
				textCell.setRightIndent(newRightIndent.intValue());
			}

			Integer newSpaceAfter = ((Integer)(newProps.get(PROP_SPACE_AFTER)));
			if (newSpaceAfter != null)
			{
				textCell.setSpaceAfter(newSpaceAfter.intValue());
			}

			Integer newSpaceBefore = ((Integer)(newProps.get(PROP_SPACE_BEFORE)));
			if (newSpaceBefore != null)
			{
				textCell.setSpaceBefore(newSpaceBefore.intValue());
			}
		}


		/**
		 * Captures the current values under the same keys execute reads. The calculation,
		 * hyperlink and borders are added only when present and as the cell's own references, so
		 * replaying this table with leaveUnchangedIfAbsent false clears any that were null.
		 */
		public Hashtable getProperties()
		{
			Hashtable oldProps = new Hashtable();

			RDTextCell textCell = (RDTextCell)m_cell;

			oldProps.put(PROP_LINE_SPACING_TYPE, new Integer(textCell.getLineSpacingType()));
			oldProps.put(PROP_LINE_SPACING_SIZE, new Float(textCell.getLineSpacingSize()));
			oldProps.put(PROP_UNDERLINE, new Boolean(textCell.isUnderline()));
			oldProps.put(PROP_STRIKETHROUGH, new Boolean(textCell.isStrikethrough()));

			SystemCalculationInfo old = textCell.getSystemCalculationInfo();
			if (old != null)
			{
				oldProps.put(PROP_SYSTEM_CALC, old);
			}

			HyperlinkInfo oldHyperlink = textCell.getHyperlink();
			if (oldHyperlink != null)
			{
				oldProps.put(PROP_HYPERLINK, oldHyperlink);
			}

			BordersInfo oldBorders = textCell.getBordersInfo();
			if (oldBorders != null)
			{
				oldProps.put(PROP_BORDERS, oldBorders);
			}


			oldProps.put(RDTextCell.STRETCH_PROP, new Boolean(textCell.willStretch()));
			oldProps.put(PROP_ROTATION, new Integer(textCell.getRotation()));

			oldProps.put(PROP_FIRST_LINE_INDENT, new Integer(textCell.getFirstLineIndent()));
			oldProps.put(PROP_LEFT_INDENT, new Integer(textCell.getLeftIndent()));
			oldProps.put(PROP_RIGHT_INDENT, new Integer(textCell.getRightIndent()));
			oldProps.put(PROP_SPACE_AFTER, new Integer(textCell.getSpaceAfter()));
			oldProps.put(PROP_SPACE_BEFORE, new Integer(textCell.getSpaceBefore()));

			return oldProps;
		}
	}
}
