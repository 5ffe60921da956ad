package com.quarevan.shared.reportdesigner;

import java.awt.Color;
import java.io.Serializable;

import net.sf.jasperreports.engine.JRLineBox;
import net.sf.jasperreports.engine.JRPen;
import net.sf.jasperreports.engine.type.LineStyleEnum;

import org.openadaptor.dataobjects.DOType;
import org.openadaptor.dataobjects.DataObject;
import org.openadaptor.dataobjects.DataObjectException;
import org.openadaptor.dataobjects.InvalidParameterException;
import org.openadaptor.dataobjects.SDOType;
import org.openadaptor.dataobjects.SimpleDataObject;

/**
 * Helper class to contain border properties of a table cell.
 */
public class BordersInfo implements Serializable {

	/**
	 * Pen sub-object.
	 * The specifics can be found in JRPen class.
	 */
	public static class Pen implements Serializable {

		public static final int LINE_STYLE_SOLID	= 0;
		public static final int LINE_STYLE_DASHED 	= 1;
		public static final int LINE_STYLE_DOTTED 	= 2;
		public static final int LINE_STYLE_DOUBLE	= 3;

		public Color m_color;
		public float m_lineWidth = 1.0f;
		public int m_lineStyle = LINE_STYLE_SOLID;

		private static SDOType s_penType;
		private static final String ATTR_COLOR			= "Col";
		private static final String ATTR_LINE_WIDTH     = "LW";
		private static final String ATTR_LINE_STYLE     = "LS";

		/**
		 * Constructs an initialised Pen object.
		 */
		public Pen()
		{
			if ( s_penType == null )
			{
				initPenType();
			}
		}

		/**
		 * Creates a deep copy of this object.
		 */
		public Object clone()
		{
			Pen newPen = new Pen();
			newPen.m_color = m_color;
			newPen.m_lineStyle = m_lineStyle;
			newPen.m_lineWidth = m_lineWidth;
			return newPen;
		}

		/**
		 * Sets the JasperReport specific border values to the supplied JRPen object.
		 * @param pen
		 */
		public void toJasperElements(JRPen pen)
		{
			pen.setLineColor(m_color == null ? Color.black : m_color);
			pen.setLineWidth(m_lineWidth == -1 ? 1f : m_lineWidth);
			if ( m_lineStyle == LINE_STYLE_DASHED )
			{
				pen.setLineStyle( LineStyleEnum.DASHED);
			}
			else if ( m_lineStyle == LINE_STYLE_DOTTED )
			{
				pen.setLineStyle( LineStyleEnum.DOTTED );
			}
			else if ( m_lineStyle == LINE_STYLE_DOUBLE )
			{
				pen.setLineStyle( LineStyleEnum.DOUBLE );
			}
			else
			{
				pen.setLineStyle( LineStyleEnum.SOLID );
			}
		}

		public SDOType getSDOType(){
			return s_penType;
		}

		public DataObject asDataObject(){
			DataObject dob = new SimpleDataObject(s_penType);
			try {
				if (m_color != null) {
					dob.setAttributeValue(ATTR_COLOR, new Integer(m_color.getRGB()));
				} else {
					dob.setAttributeValue(ATTR_COLOR, null);
				}
				dob.setAttributeValue(ATTR_LINE_STYLE, new Integer(m_lineStyle));
				dob.setAttributeValue(ATTR_LINE_WIDTH, new Float(m_lineWidth));
			} catch (Exception e) {
			}
			return dob;
		}

		public void initialiseFromDataObject(DataObject dob) throws DataObjectException {
			try {
				Integer c = (Integer) dob.getAttributeValue(ATTR_COLOR);
				m_color = c == null ? null : new Color(c.intValue());
			} catch (InvalidParameterException ipe) {
				m_color = null;
			}

			try {
				Integer ls = (Integer) dob.getAttributeValue(ATTR_LINE_STYLE);
				m_lineStyle = ls == null ? LINE_STYLE_SOLID : ls.intValue();
			} catch (InvalidParameterException ipe) {
				m_lineStyle = LINE_STYLE_SOLID;
			}

			try {
				Float lw = (Float) dob.getAttributeValue(ATTR_LINE_WIDTH);
				m_lineWidth = lw == null ? 1.0f : lw.floatValue();
			} catch (InvalidParameterException ipe) {
				m_lineWidth = 1.0f;
			}
		}

		private void initPenType(){
			s_penType = new SDOType("RDBordersInfoPen"); //$NON-NLS-1$
			try {
				s_penType.addAttribute(ATTR_COLOR, SDOType.INT32);
				s_penType.addAttribute(ATTR_LINE_WIDTH,SDOType.FLOAT);
				s_penType.addAttribute(ATTR_LINE_STYLE,SDOType.INT32);
		 	} catch (Exception e) {}
		}
	}

	public int m_paddingLeft = 0;
	public int m_paddingRight = 0;
	public int m_paddingTop = 0;
	public int m_paddingBottom = 0;
	public Pen m_leftPen;
	public Pen m_rightPen;
	public Pen m_topPen;
	public Pen m_bottomPen;

	private static SDOType s_type;
	private static final String ATTR_LEFT_PADDING   = "LP";
	private static final String ATTR_RIGHT_PADDING  = "RP";
	private static final String ATTR_TOP_PADDING    = "TP";
	private static final String ATTR_BOTTOM_PADDING = "BP";
	private static final String ATTR_LEFT_PEN       = "LPEN";
	private static final String ATTR_RIGHT_PEN      = "RPEN";
	private static final String ATTR_TOP_PEN        = "TPEN";
	private static final String ATTR_BOTTOM_PEN      = "BPEN";


	/**
	 * Constructs an initialised BordersInfo object.
	 */
	public BordersInfo()
	{
		if ( s_type == null )
		{
			initType();
		}
	}

	/**
	 * Creates a deep copy of this object.
	 */
	public Object clone()
	{
		BordersInfo newInfo = new BordersInfo();
		newInfo.m_paddingLeft = m_paddingLeft;
		newInfo.m_paddingRight = m_paddingRight;
		newInfo.m_paddingTop = m_paddingTop;
		newInfo.m_paddingBottom = m_paddingBottom;
		if ( m_leftPen != null )
		{
			newInfo.m_leftPen = (Pen)m_leftPen.clone();
		}
		if ( m_rightPen != null )
		{
			newInfo.m_rightPen = (Pen)m_rightPen.clone();
		}
		if ( m_topPen != null )
		{
			newInfo.m_topPen = (Pen)m_topPen.clone();
		}
		if ( m_bottomPen != null )
		{
			newInfo.m_bottomPen = (Pen)m_bottomPen.clone();
		}

		return newInfo;
	}

	/**
	 * Is this info empty, i.e. no pens set.
	 * @return
	 */
	public boolean isEmpty()
	{
		if ( m_leftPen == null && m_rightPen == null && m_topPen == null && m_bottomPen == null )
		{
			return true;
		}
		return false;
	}

	/**
	 * Sets the JasperReport specific border values to the supplied JRLineBox object.
	 * @param lineBox
	 */
	public void toJasperElements(JRLineBox lineBox)
	{
		lineBox.setLeftPadding( m_paddingLeft == -1 ? 0 : m_paddingLeft );
		lineBox.setRightPadding( m_paddingRight == -1 ? 0 : m_paddingRight);
		lineBox.setTopPadding( m_paddingTop == -1 ? 0 : m_paddingTop );
		lineBox.setBottomPadding( m_paddingBottom == -1 ? 0 : m_paddingBottom);

		if ( m_leftPen != null )
		{
			m_leftPen.toJasperElements( lineBox.getLeftPen() );
		}
		else
		{
			// No pen for left so assume nothing needs to be drawn on this side.
			lineBox.getLeftPen().setLineWidth( JRPen.LINE_WIDTH_0 );
		}

		if ( m_rightPen != null )
		{
			m_rightPen.toJasperElements( lineBox.getRightPen() );
		}
		else
		{
			// No pen for right so assume nothing needs to be drawn on this side.
			lineBox.getRightPen().setLineWidth( JRPen.LINE_WIDTH_0 );
		}
		if ( m_topPen != null )
		{
			m_topPen.toJasperElements( lineBox.getTopPen() );
		}
		else
		{
			// No pen for top so assume nothing needs to be drawn on this side.
			lineBox.getTopPen().setLineWidth( JRPen.LINE_WIDTH_0 );
		}

		if ( m_bottomPen != null )
		{
			m_bottomPen.toJasperElements( lineBox.getBottomPen() );
		}
		else
		{
			// No pen for bottom so assume nothing needs to be drawn on this side.
			lineBox.getBottomPen().setLineWidth( JRPen.LINE_WIDTH_0 );
		}
	}

	public DOType getSDOType()
	{
		return s_type;
	}

	public DataObject asDataObject(){
		DataObject dob = new SimpleDataObject(s_type);
		try {
			dob.setAttributeValue(ATTR_LEFT_PADDING, new Integer(m_paddingLeft));
			dob.setAttributeValue(ATTR_RIGHT_PADDING, new Integer(m_paddingRight));
			dob.setAttributeValue(ATTR_TOP_PADDING, new Integer(m_paddingTop));
			dob.setAttributeValue(ATTR_BOTTOM_PADDING, new Integer(m_paddingBottom));
			if (m_leftPen != null) {
				DataObject[] d = new DataObject[1];
				d[0] = m_leftPen.asDataObject();
				dob.setAttributeValue(ATTR_LEFT_PEN, d);
			} else {
				dob.setAttributeValue(ATTR_LEFT_PEN, null);
			}
			if (m_rightPen != null) {
				DataObject[] d = new DataObject[1];
				d[0] = m_rightPen.asDataObject();
				dob.setAttributeValue(ATTR_RIGHT_PEN, d);
			} else {
				dob.setAttributeValue(ATTR_RIGHT_PEN, null);
			}
			if (m_topPen != null) {
				DataObject[] d = new DataObject[1];
				d[0] = m_topPen.asDataObject();
				dob.setAttributeValue(ATTR_TOP_PEN, d);
			} else {
				dob.setAttributeValue(ATTR_TOP_PEN, null);
			}
			if (m_bottomPen != null) {
				DataObject[] d = new DataObject[1];
				d[0] = m_bottomPen.asDataObject();
				dob.setAttributeValue(ATTR_BOTTOM_PEN, d);
			} else {
				dob.setAttributeValue(ATTR_BOTTOM_PEN, null);
			}
	 	} catch (Exception e) {
		}
	 	return dob;
	}

	public void initialiseFromDataObject(DataObject dob) throws DataObjectException {
		try {
			Integer lp = (Integer) dob.getAttributeValue(ATTR_LEFT_PADDING);
			m_paddingLeft = lp == null ? 0 : lp.intValue();
		} catch ( InvalidParameterException ipe ) {
			m_paddingLeft = 0;
		}
		try {
			Integer rp = (Integer) dob.getAttributeValue(ATTR_RIGHT_PADDING);
			m_paddingRight = rp == null ? 0 : rp.intValue();
		} catch ( InvalidParameterException ipe ) {
			m_paddingRight = 0;
		}
		try {
			Integer tp = (Integer) dob.getAttributeValue(ATTR_TOP_PADDING);
			m_paddingTop = tp == null ? 0 : tp.intValue();
		} catch ( InvalidParameterException ipe ) {
			m_paddingTop = 0;
		}
		try {
			Integer bp = (Integer) dob.getAttributeValue(ATTR_BOTTOM_PADDING);
			m_paddingBottom = bp == null ? 0 : bp.intValue();
		} catch ( InvalidParameterException ipe ) {
			m_paddingBottom = 0;
		}

		DataObject[] d = (DataObject[])dob.getAttributeValue(ATTR_LEFT_PEN);
		if ( d != null && d.length > 0 ) {
			m_leftPen = new Pen();
			m_leftPen.initialiseFromDataObject(d[0]);
		}
		else {
			m_leftPen = null;
		}

	 	d = (DataObject[])dob.getAttributeValue(ATTR_RIGHT_PEN);
	 	if ( d != null && d.length > 0 ) {
	 		m_rightPen = new Pen();
			m_rightPen.initialiseFromDataObject(d[0]);
		}
	 	else {
	 		m_rightPen = null;
		}

	 	d = (DataObject[])dob.getAttributeValue(ATTR_TOP_PEN);
	 	if ( d != null && d.length > 0 ) {
	 		m_topPen = new Pen();
			m_topPen.initialiseFromDataObject(d[0]);
		}
	 	else {
	 		m_topPen = null;
		}

	 	d = (DataObject[])dob.getAttributeValue(ATTR_BOTTOM_PEN);
	 	if ( d != null && d.length > 0 ) {
	 		m_bottomPen = new Pen();
			m_bottomPen.initialiseFromDataObject(d[0]);
		}
	 	else {
	 		m_bottomPen = null;
		}
	}

	/**
	 * This method sets any non-defined properties in the given bordersinfo,
	 * to either the values defined in this bordersinfo, or defaults if not. The resulting
	 * value will be then returned in a NEW bordersinfo object.
	 * @param info
	 * @return
	 */
	public BordersInfo setFrom(BordersInfo info)
	{
		if ( info == null )
		{
			return null;
		}

		BordersInfo newInfo = (BordersInfo)info.clone();
		// Set any undefined properties in the given info to the values defined in this object.
		if ( newInfo.m_paddingLeft == -1 )
		{
			newInfo.m_paddingLeft = m_paddingLeft;
		}
		if ( newInfo.m_paddingRight == -1 )
		{
			newInfo.m_paddingRight = m_paddingRight;
		}
		if ( newInfo.m_paddingTop == -1 )
		{
			newInfo.m_paddingTop = m_paddingTop;
		}
		if ( newInfo.m_paddingBottom == -1 )
		{
			newInfo.m_paddingBottom = m_paddingBottom;
		}

		if ( newInfo.m_leftPen != null )
		{
			setFromPen( newInfo.m_leftPen, m_leftPen );
		}
		if ( newInfo.m_rightPen != null )
		{
			setFromPen( newInfo.m_rightPen, m_rightPen );
		}
		if ( newInfo.m_topPen != null )
		{
			setFromPen( newInfo.m_topPen, m_topPen );
		}
		if ( newInfo.m_bottomPen != null )
		{
			setFromPen( newInfo.m_bottomPen, m_bottomPen );
		}

		return newInfo;
	}

	private void setFromPen(Pen targetPen, Pen thisPen)
	{
		if ( targetPen.m_color == null && thisPen != null )
		{
 			targetPen.m_color = thisPen.m_color;
		}
		if ( targetPen.m_lineStyle == -1 )
		{
			targetPen.m_lineStyle = thisPen == null ? Pen.LINE_STYLE_SOLID : thisPen.m_lineStyle;
		}
		if ( targetPen.m_lineWidth == -1.0f )
		{
			targetPen.m_lineWidth = thisPen == null ? 1.0f : thisPen.m_lineWidth;
		}
	}

	/**
	 * Merges these two objects into one.
	 * Think of it as and intersection of sort of the two objects.
	 * The new object will only contain values that are the same in both; differing values are left undefined.
	 * i.e. if left padding is 5 and 10 then the one in the returned object will be -1,
	 * and a pen that is missing in either object will be null in the returned object.
	 * @param info1
	 * @param info2
	 * @return
	 */
	public static BordersInfo merge(BordersInfo info1, BordersInfo info2)
	{
		if ( info1 == null || info2 == null )
		{
			return null;
		}

		BordersInfo newInfo = new BordersInfo();
		newInfo.m_paddingLeft = info1.m_paddingLeft == info2.m_paddingLeft ? info1.m_paddingLeft : -1;
		newInfo.m_paddingRight = info1.m_paddingRight == info2.m_paddingRight ? info1.m_paddingRight : -1;
		newInfo.m_paddingTop = info1.m_paddingTop == info2.m_paddingTop ? info1.m_paddingTop : -1;
		newInfo.m_paddingBottom = info1.m_paddingBottom == info2.m_paddingBottom ? info1.m_paddingBottom : -1;
		newInfo.m_leftPen = mergePen(info1.m_leftPen, info2.m_leftPen);
		newInfo.m_rightPen = mergePen(info1.m_rightPen, info2.m_rightPen);
		newInfo.m_topPen = mergePen(info1.m_topPen, info2.m_topPen);
		newInfo.m_bottomPen = mergePen(info1.m_bottomPen, info2.m_bottomPen);
		return newInfo;
	}

	private static Pen mergePen(Pen pen1, Pen pen2)
	{
		if ( pen1 == null || pen2 == null )
		{
			return null;
		}
		Pen newPen = new Pen();
		if ( pen1.m_color == null || pen2.m_color == null )
		{
			newPen.m_color = null;
		}
		else
		{
			newPen.m_color = pen1.m_color.getRGB() == pen2.m_color.getRGB() ? pen1.m_color : null;
		}
		newPen.m_lineStyle = pen1.m_lineStyle == pen2.m_lineStyle ? pen1.m_lineStyle : -1;
		newPen.m_lineWidth = pen1.m_lineWidth == pen2.m_lineWidth ? pen1.m_lineWidth : -1.0f;
		return newPen;
	}

	private void initType(){
		s_type = new SDOType("RDBordersInfo"); //$NON-NLS-1$
		try {
			SDOType penType = new Pen().getSDOType();
			s_type.addAttribute(ATTR_LEFT_PADDING,SDOType.INT32);
			s_type.addAttribute(ATTR_RIGHT_PADDING,SDOType.INT32);
			s_type.addAttribute(ATTR_TOP_PADDING,SDOType.INT32 );
			s_type.addAttribute(ATTR_BOTTOM_PADDING,SDOType.INT32);
			s_type.addAttribute(ATTR_LEFT_PEN,penType);
			s_type.addAttribute(ATTR_RIGHT_PEN,penType);
			s_type.addAttribute(ATTR_TOP_PEN,penType);
			s_type.addAttribute(ATTR_BOTTOM_PEN,penType);
	 	} catch (Exception e) {
		}
	}
}
