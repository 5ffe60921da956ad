/*
 * Holds when a report value is evaluated: a time code, an optional group name and a
 * database-aggregation flag. It converts these into JasperReports evaluation and reset enums. It
 * can also round-trip them through three forms: a "time#group#flag" string, an openadaptor data
 * object, and an XML element that the nested XMLParser reads back. The data-object type is one
 * static SDOType, built by the first constructor call that finds it null. Because both
 * constructors do this, asDataObject always finds the type built.
 */
package com.quarevan.shared.reportdesigner;

import com.quarevan.shared.utils.Utils;
import com.quarevan.shared.xml.AbstractXMLParser;
import com.quarevan.shared.xml.IXMLParser;
import com.quarevan.shared.xml.ParserUtils;

import java.io.Serializable;

import net.sf.jasperreports.engine.type.EvaluationTimeEnum;
import net.sf.jasperreports.engine.type.ResetTypeEnum;

import org.openadaptor.dataobjects.DataObject;
import org.openadaptor.dataobjects.InvalidParameterException;
import org.openadaptor.dataobjects.SDOType;
import org.openadaptor.dataobjects.SimpleDataObject;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class EvaluationTime implements Serializable {

	/**
	 * These codes are stored as raw integers in the string, data-object and XML forms, so changing
	 * a value changes how stored times are read back.
	 */
	public static final int EVALUATION_NOW		= 0;
	public static final int EVALUATION_REPORT	= 1;
	public static final int EVALUATION_PAGE		= 2;
	public static final int EVALUATION_COLUMN	= 3;
	public static final int EVALUATION_GROUP	= 4;

	public static final String PROP_TAG_EVALUATION_TIME = "TagEvaluationTime";
	public static final String PROP_TAG_GROUP_NAME = "TagGroupName";
	public static final String PROP_TAG_EVALUATION_DB = "TagEvaluationDB";

	public int m_evaluationTime;
	public String m_evaluationGroup;
	public boolean m_databaseAggregation;


	/**
	 * Shared by all instances and created lazily in the constructors rather than in a static
	 * initialiser.
	 */
	private static SDOType s_type = null;

	private static final String ATTR_TIME			= "Time";
	private static final String ATTR_GROUP			= "Group";
	private static final String ATTR_DATABASE		= "DB";


	public EvaluationTime() {
		super();
		m_evaluationTime = EVALUATION_NOW;
		if ( s_type == null ) {
			initType();
		}
	}

	public EvaluationTime( int time, String groupName, boolean databaseAggregation ) {
		super();
		m_evaluationTime = time;
		m_evaluationGroup = groupName;
		m_databaseAggregation = databaseAggregation;
		if ( s_type == null ) {
			initType();
		}
	}


	/**
	 * Checks if two evaluation times are the same.
	 */
	public boolean equals(Object o) {
		if (!(o instanceof EvaluationTime)) {
			return false;
		}
		EvaluationTime that = (EvaluationTime)o;
		// Groups are compared through String.valueOf, so two null groups match, and a null group
		// also matches the literal text "null"; hashCode uses the same conversion so equal objects
		// hash alike.
		if ( this.m_evaluationTime == that.m_evaluationTime &&
				String.valueOf(this.m_evaluationGroup).equals(String.valueOf(that.m_evaluationGroup)) &&
				this.m_databaseAggregation == that.m_databaseAggregation) {
			return true;
		}
		return false;
	}

	public int hashCode() {
		int h = m_evaluationTime;
		h = 31 * h + String.valueOf(m_evaluationGroup).hashCode();
		h = 31 * h + (m_databaseAggregation ? 1 : 0);
		return h;
	}

	/**
	 * This should be fine to convert this evaluation time into a hashable string.
	 * @return
	 */
	public String toString()
	{
		// For example, time 4, group "g1" and aggregation on give "4#g1#y"; time 0 with no group
		// and no aggregation gives "0#null#n".
		return new StringBuilder( new Integer(this.m_evaluationTime).toString() ).
			append("#").
			append(this.m_evaluationGroup == null ? "null" : this.m_evaluationGroup).
			append("#").
			append(m_databaseAggregation ? "y" : "n").toString();
	}

	/**
	 * Converts a string to an evaluation time object.
	 * Uses the following format
	 * [evaluation_type]#[evaluation_group]#[database_aggregation]
	 * Returns null if there is a genuine error.
	 * @param str
	 * @return
	 */
	public static EvaluationTime fromString( String str )
	{
		// str must not be null, and text with no '#' returns null. Tracing "2#totals#y" gives time
		// 2, remainder "totals#y", group "totals" and aggregation true. "2#totals" gives group
		// "totals" with aggregation false. The group always ends at the next '#'.
		int idx = str.indexOf( "#" );
		if ( idx == -1 ) return null;
		EvaluationTime ev = new EvaluationTime();
		try
		{
			ev.m_evaluationTime = Integer.parseInt( str.substring( 0, idx ) );
		}
		catch( NumberFormatException ne )
		{
			return null;
		}
		String remainder = str.substring( idx+1 );
		idx = remainder.indexOf( "#" );
		String s = remainder;
		if ( idx != -1 )
		{
			s = remainder.substring( 0, idx );
			ev.m_databaseAggregation = remainder.substring( idx+1 ).equals("y");
		}
		// Reverses toString, which writes a null group as "null".
		ev.m_evaluationGroup = s.equals( "null" ) ? null : s;
		return ev;
	}

	public EvaluationTimeEnum toJasperTime() {
		// Database aggregation forces NOW whatever time code is set, and any code outside 0 to 4
		// also falls back to NOW.
		if ( m_evaluationTime == EVALUATION_NOW || m_databaseAggregation ) {
			return EvaluationTimeEnum.NOW;
		} else if ( m_evaluationTime == EVALUATION_REPORT ) {
			return EvaluationTimeEnum.REPORT;
		} else if ( m_evaluationTime == EVALUATION_PAGE ) {
			return EvaluationTimeEnum.PAGE;
		} else if ( m_evaluationTime == EVALUATION_COLUMN ) {
			return EvaluationTimeEnum.COLUMN;
		} else if ( m_evaluationTime == EVALUATION_GROUP ) {
			return EvaluationTimeEnum.GROUP;
		}
		return EvaluationTimeEnum.NOW;
	}

	public ResetTypeEnum toJasperVariableResetTime() {
		// NOW shares the report-level reset; codes outside 0 to 4 give NONE rather than a default.
		if ( m_evaluationTime == EVALUATION_REPORT || m_evaluationTime == EVALUATION_NOW ) {
			return ResetTypeEnum.REPORT;
		} else if ( m_evaluationTime == EVALUATION_PAGE ) {
			return ResetTypeEnum.PAGE;
		} else if ( m_evaluationTime == EVALUATION_COLUMN ) {
			return ResetTypeEnum.COLUMN;
		} else if ( m_evaluationTime == EVALUATION_GROUP ) {
			return ResetTypeEnum.GROUP;
		}
		return ResetTypeEnum.NONE;
	}

	public SDOType getSDOType(){
		return s_type;
	}

	public DataObject asDataObject(){
		DataObject dob = new SimpleDataObject(s_type);
		try {
			dob.setAttributeValue(ATTR_TIME, new Integer(m_evaluationTime));
			dob.setAttributeValue(ATTR_GROUP, m_evaluationGroup);
			dob.setAttributeValue(ATTR_DATABASE, new Boolean(m_databaseAggregation));
	 	} catch (InvalidParameterException e) {
		}
	 	return dob;
	}

	/**
	 * Absent attributes leave the constructor defaults of NOW, a null group and no aggregation.
	 * Missing time or group is reported on System.err, but a missing database flag is not
	 * reported.
	 */
	public static EvaluationTime fromDataObject( DataObject dob ){
		EvaluationTime et = new EvaluationTime();
		try
		{
			Integer t = (Integer) dob.getAttributeValue(ATTR_TIME);
			if ( t == null ) {
				System.err.println( "Evaluation time property is not defined. Using default." ); //$NON-NLS-1$
			} else {
				et.m_evaluationTime = t.intValue();
			}
	 	}
	 	catch ( InvalidParameterException ipe )
	 	{
			System.err.println( "Evaluation time property is not defined in the data object. Using default." );				 //$NON-NLS-1$
	 	}
		try
		{
			et.m_evaluationGroup = (String) dob.getAttributeValue(ATTR_GROUP);
		}
		catch ( InvalidParameterException ipe )
		{
			System.err.println( "Evaluation group property is not defined in the data object. Using default." );				 //$NON-NLS-1$
		}
		try
		{
			Boolean b = (Boolean) dob.getAttributeValue(ATTR_DATABASE);
			et.m_databaseAggregation = b == null ? false : b.booleanValue();
		}
		catch ( InvalidParameterException ipe ) {}

		return et;
	}

	/**
	 * For time 3 with no group and no aggregation the element is evaluation_time with time="3"
	 * database="false". The group attribute is written only when set and is escaped with
	 * ParserUtils.toXMLString.
	 */
	public String toXML(int ident) {
		StringBuffer buffer = new StringBuffer();

		Utils.identLine(ident, buffer);
		buffer.append("<");
		buffer.append(XMLParser.ELEMENT_TAG);

		buffer.append(" time=\"");
		buffer.append(m_evaluationTime);
		buffer.append("\"");

		if ( m_evaluationGroup != null) {
			buffer.append( " group=\"" );
			buffer.append( ParserUtils.toXMLString( m_evaluationGroup ) );
			buffer.append( "\"" );
		}
		buffer.append( " database=\"" );
		buffer.append( m_databaseAggregation );
		buffer.append( "\"" );
		buffer.append(" />");

		return buffer.toString();
	}

	/**
	 * The attribute names here must stay in step with asDataObject and fromDataObject, which read
	 * and write values under the same keys.
	 */
	private void initType(){
		s_type = new SDOType("EvaluationTime"); //$NON-NLS-1$
		try {
			s_type.addAttribute(ATTR_TIME,SDOType.INT32);
			s_type.addAttribute(ATTR_GROUP,SDOType.STRING);
			s_type.addAttribute(ATTR_DATABASE, SDOType.BOOLEAN);
		 } catch (Exception e) {

		}
	}

	public static class XMLParser extends AbstractXMLParser {

		public static final String ELEMENT_TAG = "evaluation_time";

		public EvaluationTime m_evTime = new EvaluationTime();

		/**
		 * Reverses toXML: a missing time keeps NOW, and aggregation turns on only for "true" in
		 * any letter case. A non-numeric time throws NumberFormatException out of this method.
		 */
		public int startElement(Attributes attrs) throws SAXException {

			String s = attrs.getValue( "time" );
			if ( s != null )
			{
				m_evTime.m_evaluationTime = Integer.parseInt( s );
			}
			m_evTime.m_evaluationGroup = attrs.getValue( "group" );
			s = attrs.getValue( "database" );
			if ( s != null && s.equalsIgnoreCase( "true" ) )
			{
				m_evTime.m_databaseAggregation = true;
			}

			return IXMLParser.FINISH_REQUEST;
		}

		protected String getEndElement() {
			return ELEMENT_TAG ;
		}
	}
}
