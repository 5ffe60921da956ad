/*
 * Holds the settings of a Gantt chart: a collapse condition, an optional tip template, a today
 * marker, the names of the attributes shown left and right of a bar, an assignment flag, a
 * default-tip flag, and a list of GanttView entries. The settings move between three forms. The
 * first is an openadaptor DataObject, through asDataObject and initialiseFromDataObject, a round
 * trip that deepCopy reuses. The second is XML, through toXML and the nested XMLParser, which
 * hands each gantt_view child to GanttView's own parser. The third is a delimited string, which
 * fromDelimitedString reads for the first five settings only. Each class keeps one lazily built
 * SDOType shared by its instances, and building GanttData's type triggers GanttView's.
 */
package com.quarevan.shared.data;

import com.quarevan.shared.utils.Utils;
import com.quarevan.shared.xml.AbstractXMLParser;
import com.quarevan.shared.xml.IXMLParser;
import com.quarevan.shared.xml.ParserUtils;

import java.io.Serializable;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.Vector;

import org.openadaptor.dataobjects.DataObject;
import org.openadaptor.dataobjects.InvalidParameterException;
import org.openadaptor.dataobjects.SDOType;
import org.openadaptor.dataobjects.SimpleDataObject;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class GanttData
    implements Serializable
{
    // public data members

    public String m_onLeftAttr;
    /**
     * Attribute names written unescaped into XML attributes by toXML; null means the attribute is
     * omitted.
     */
    public String m_onRightAttr;

    /**
     * If 'true', a mark will be displayed at the point of 'today' in the
     * gantt chart.
     */
    public boolean m_showToday;

    /**
     * This condition will determine if a node should be show as expanded, or
     * if it should be shown as collapsed to the left/right side.
     */
    public String m_collapseCondition;
    /**
     * The user may specify an optional template which supersedes the usual
     * rollover tip.
     *
     * Optional.
     */
    public String m_tipTpl;


    /**
     * Written to XML only when true, and read back as false when the data object holds no value.
     */
    public boolean m_supportsAssignments;

    /**
     * This flag defines if the default tip should be used.
     *
     * Always true by default.
     */
    public boolean m_defaultTip = true;

    /**
     * Holds GanttView objects only, since asDataObject and toXML cast each element. Null means no
     * views, and initialiseFromDataObject turns an empty array into null as well.
     */
    public Vector m_views;


    // public constructors
    public GanttData()
    {
        // Builds the shared schema on first construction. Because that schema embeds GanttView's
        // type, this also constructs a GanttView once.
        if( s_type == null )
        {
            initType();
        }
    }

    // public methods

    public GanttData deepCopy()
    {
        // Copies by a round trip through the data object form, so the views become new GanttView
        // instances rather than shared references. A field left out of asDataObject would silently
        // be lost in the copy.
        GanttData copy = new GanttData();

        copy.initialiseFromDataObject( asDataObject() );

        return( copy );
    }

    // public static methods

    public static GanttData fromDelimitedString(
        String str,
        String delimiter )
    {
        GanttData   gd = new GanttData();
        // StringTokenizer drops empty fields between adjacent delimiters, so every field must be
        // non-empty to keep its position. For example, "cond|tpl|Y|start|end" with "|" sets the
        // collapse condition, the tip template, showToday true, and the left and right attributes.
        StringTokenizer tokenizer = new StringTokenizer( str, delimiter ,false );

        int i = 0;
        while( tokenizer.hasMoreTokens() )
        {
            String  token = tokenizer.nextToken();

            if( i == 0 )
            {
                gd.m_collapseCondition = Utils.fromTokenString( token );
            }
            else if( i == 1 )
            {
                gd.m_tipTpl = Utils.fromTokenString( token );
            }
            else if( i == 2 )
            {
                // Any case of "y" turns the marker on; every other token leaves it off.
                gd.m_showToday = token.equalsIgnoreCase( "y" );
            }
            else if( i == 3 )
            {
                gd.m_onLeftAttr = Utils.fromTokenString( token );
            }
            else if( i == 4 )
            {
                gd.m_onRightAttr = Utils.fromTokenString( token );
            }

            // Tokens after the fifth are ignored, and settings not covered here, such as views and
            // the assignment and default-tip flags, keep their constructor defaults.
            i++;
        }

        return( gd );
    }

    public DataObject asDataObject()
    {
        DataObject dob = new SimpleDataObject( s_type );

        try
        {
            dob.setAttributeValue( ATTR_COLLAPSE_COND, m_collapseCondition );
            dob.setAttributeValue( ATTR_ON_LEFT,       m_onLeftAttr         );
            dob.setAttributeValue( ATTR_ON_RIGHT,      m_onRightAttr       );
            dob.setAttributeValue( ATTR_TIP_TPL,       m_tipTpl             );
            // Booleans are boxed because data object values are objects; initialiseFromDataObject
            // unboxes them with defaults for null.
            dob.setAttributeValue( ATTR_TODAY,         new Boolean(m_showToday) );
            dob.setAttributeValue( ATTR_ASSIGNMENTS,   new Boolean(m_supportsAssignments) );
            dob.setAttributeValue( ATTR_DEFAULT_TIP,   new Boolean(m_defaultTip) );

            if( m_views != null )
            {
                // Each view is converted to its own nested data object, so the array matches the
                // GanttView type that initType registers for this attribute.
                int size = m_views.size();

                DataObject[] dobs = new DataObject[size];

                for( int i=0;i<size;i++ )
                {
                    GanttView view = (GanttView)m_views.get( i );

                    dobs[i] = view.asDataObject();
                }

                dob.setAttributeValue( ATTR_VIEWS, dobs );
            }
            else
            {
                dob.setAttributeValue( ATTR_VIEWS, null );
            }
        }
        catch( Exception e )
        {
        }

        return( dob );
    }

    public void initialiseFromDataObject( DataObject dob )
    {
        try
        {
            // A string value that cannot be read keeps the field's previous value. Only
            // InvalidParameterException is caught here.
            m_collapseCondition = (String)dob.getAttributeValue( ATTR_COLLAPSE_COND );
        }
        catch( InvalidParameterException ipe )
        {
        }

        try
        {
            m_tipTpl = (String)dob.getAttributeValue( ATTR_TIP_TPL );
        }
        catch( InvalidParameterException ipe )
        {
        }

        try
        {
            m_onLeftAttr = (String)dob.getAttributeValue( ATTR_ON_LEFT );
        }
        catch( InvalidParameterException ipe )
        {
        }

        try
        {
            m_onRightAttr = (String)dob.getAttributeValue( ATTR_ON_RIGHT );
        }
        catch( InvalidParameterException ipe )
        {
        }

        try
        {
            Boolean b = (Boolean)dob.getAttributeValue( ATTR_TODAY );
            // Null defaults mirror the field initialisers: showToday false, defaultTip true and
            // supportsAssignments false.
            m_showToday = (b == null) ? false : b.booleanValue();
        }
        catch( InvalidParameterException ipe )
        {
            m_showToday = false;
        }

        try
        {
            Boolean b = (Boolean)dob.getAttributeValue( ATTR_DEFAULT_TIP );
            m_defaultTip = (b == null) ? true : b.booleanValue();
        }
        catch( InvalidParameterException ipe )
        {
            m_defaultTip = true;
        }

        try
        {
            Boolean b = (Boolean)dob.getAttributeValue( ATTR_ASSIGNMENTS );
            m_supportsAssignments = (b == null) ? false : b.booleanValue();
        }
        catch( InvalidParameterException ipe )
        {
            m_supportsAssignments = false;
        }

        try
        {
            DataObject[] dobs = (DataObject[])dob.getAttributeValue( ATTR_VIEWS );


            // Null and an empty array both reset m_views to null; otherwise each nested data
            // object becomes a new GanttView, kept in array order.
            if( (dobs != null) && (dobs.length > 0) )
            {
                m_views = new Vector( dobs.length );

                for( int i=0;i<dobs.length;i++ )
                {
                    GanttView view = new GanttView();

                    view.initialiseFromDataObject( dobs[i] );

                    m_views.add( view );
                }
            }
            else
            {
                m_views = null;
            }
        }
        catch( InvalidParameterException ipe )
        {
            m_views = null;
        }

        return;
    }

    /**
     * Writes an opening tag whose attributes appear only when they differ from the defaults, then
     * a tip_template child, each view on its own line, and an indented closing tag, e.g.
     * <gantt_data show_today="true" on_left="start"><tip_template>..</tip_template> followed by
     * views and </gantt_data>.
     */
    public String toXML( int ident, boolean forClient )
    {
        StringBuffer buffer = new StringBuffer();

        Utils.identLine( ident, buffer );

        buffer.append( "<" ).append( XMLParser.ELEMENT_TAG );

        // The collapse condition is kept out of client output entirely.
        if( (m_collapseCondition != null) && !forClient )
        {
            buffer.append( " collapse_condition=\"" );
            buffer.append( ParserUtils.toXMLString(m_collapseCondition) );
            buffer.append( "\"" );
        }

        if( m_showToday )
        {
            buffer.append( " show_today=\"true\"" );
        }

        if( m_onLeftAttr != null )
        {
            buffer.append( " on_left=\"" );
            buffer.append( m_onLeftAttr );
            buffer.append( "\"" );
        }

        if( m_onRightAttr != null )
        {
            buffer.append( " on_right=\"" );
            buffer.append( m_onRightAttr );
            buffer.append( "\"" );
        }

        // Only the non-default false value is written, matching the parser, which changes the flag
        // only on "false".
        if( m_defaultTip == false )
        {
            buffer.append( " default_tip=\"false\"" );
        }

        if( m_supportsAssignments )
        {
            buffer.append( " supports_assignments=\"true\"" );
        }

        buffer.append( ">" );

        if( m_tipTpl != null )
        {
            String s = m_tipTpl;
            // For the client, carriage returns and line feeds are stripped from the template
            // before escaping, so "a\r\nb" is sent as "ab".
            if( forClient )
            {
                s = Utils.replaceString( m_tipTpl, "\n", "" );
                s = Utils.replaceString( s,        "\r", "" );
            }

            buffer.append(    "<"  ).append( XMLParser.TIP_TPL_TAG      );
            buffer.append(     ">" ).append( ParserUtils.toXMLString(s) );
            buffer.append( "</" ) .append( XMLParser.TIP_TPL_TAG       );
            buffer.append(     ">\r\n" );
        }

        if( m_views != null )
        {
            Iterator iter = m_views.iterator();
            while( iter.hasNext() )
            {
                GanttView view = (GanttView)iter.next();

                buffer.append( view.toXML() );
            }
        }

        // Adds the same indentation in front of the closing tag as in front of the opening tag.
        Utils.identLine( ident, buffer );
        buffer.append( "</" ).append( XMLParser.ELEMENT_TAG ).append( ">" );

        return( buffer.toString() );
    }

    public SDOType getSDOType()
    {
        return( s_type );
    }

    // private methods

    private void initType()
    {
        // Attribute keys and types here must match the values that asDataObject sets and
        // initialiseFromDataObject reads; errors while adding are swallowed.
        s_type = new SDOType( "GanttData" );

        try
        {
            s_type.addAttribute( ATTR_COLLAPSE_COND, SDOType.STRING  );
            s_type.addAttribute( ATTR_TODAY,         SDOType.BOOLEAN );
            s_type.addAttribute( ATTR_ON_LEFT,       SDOType.STRING  );
            s_type.addAttribute( ATTR_ON_RIGHT,      SDOType.STRING  );
            s_type.addAttribute( ATTR_TIP_TPL,       SDOType.STRING  );
            s_type.addAttribute( ATTR_DEFAULT_TIP,   SDOType.BOOLEAN );
            s_type.addAttribute( ATTR_ASSIGNMENTS,   SDOType.BOOLEAN );
            s_type.addAttribute( ATTR_VIEWS,         new GanttView().getSDOType() );
        }
        catch( Exception e )
        {
        }

        return;
    }

    // private static data

    private static final String ATTR_ON_LEFT       = "OLA";
    private static final String ATTR_ON_RIGHT      = "ORA";
    private static final String ATTR_TODAY         = "TD";
    private static final String ATTR_COLLAPSE_COND = "CC";
    private static final String ATTR_TIP_TPL       = "TT";
    private static final String ATTR_VIEWS         = "VW";
    private static final String ATTR_ASSIGNMENTS   = "AS";
    private static final String ATTR_DEFAULT_TIP   = "DT";

    private static SDOType s_type;

    //inner classes

    public static class XMLParser
        extends AbstractXMLParser
    {
        /**
         * Each parser instance fills its own GanttData, which the caller reads once parsing of the
         * element ends.
         */
        public GanttData m_gd = new GanttData();

        public static final String ELEMENT_TAG = "gantt_data";
        public static final String TIP_TPL_TAG = "tip_template";

        public XMLParser()
        {
            super();

            return;
        }

        public int startElement( Attributes attrs )
            throws SAXException
        {
            // Reads the collapse condition and a tip template given as an attribute. A
            // tip_template child element read later by handleCharBuffer replaces that value.
            m_gd.m_collapseCondition = attrs.getValue( "collapse_condition" );

            m_gd.m_tipTpl = attrs.getValue( TIP_TPL_TAG );

            String s = attrs.getValue( "on_left" );
            if( s != null )
            {
                m_gd.m_onLeftAttr = s;
            }

            s = attrs.getValue( "on_right" );
            if( s != null )
            {
                m_gd.m_onRightAttr = s;
            }

            s = attrs.getValue( "show_today" );
            // Each flag is only ever moved from its default to the non-default value,
            // case-insensitively, so unrecognised text keeps the default.
            if( (s != null) && s.equalsIgnoreCase("true") )
            {
                m_gd.m_showToday = true;
            }

            s = attrs.getValue( "supports_assignments" );
            if( (s != null) && s.equalsIgnoreCase("true") )
            {
                m_gd.m_supportsAssignments = true;
            }

            s = attrs.getValue( "default_tip" );
            if( (s != null) && s.equalsIgnoreCase("false") )
            {
                m_gd.m_defaultTip = false;
            }

            // CONTINUE_REQUEST, unlike the leaf parsers' FINISH_REQUEST, because this element
            // still has tip_template and gantt_view children to read.
            return( IXMLParser.CONTINUE_REQUEST );
        }

        // The tip template that toXML writes as a child element.
        protected boolean supportsCharBuffer( String qName )
        {
            return( qName.equalsIgnoreCase(TIP_TPL_TAG) );
        }

        protected void handleCharBuffer( String qName )
        {
            // Takes the collected character text of the tip_template element as the template,
            // overwriting any value from the attribute.
            m_gd.m_tipTpl = m_charBuffer.toString();
        }

        protected IXMLParser createSubParser( String qName, Attributes attrs )
        {
            // A case-insensitive match on gantt_view; any other child element gets no sub-parser.
            if( qName.equalsIgnoreCase(GanttView.XMLParser.ELEMENT_TAG) )
            {
                return( new GanttView.XMLParser() );
            }

            return( null );
        }

        protected void handleEndChild()
        {
            if( m_subParser instanceof GanttView.XMLParser )
            {
                // The list is created on the first view, so a chart without views keeps m_views
                // null; views are appended in document order.
                if( m_gd.m_views == null )
                {
                    m_gd.m_views = new Vector();
                }

                GanttView view =
                    ((GanttView.XMLParser)m_subParser).m_view;

                m_gd.m_views.add( view );
            }
        }

        protected String getEndElement()
        {
            return( ELEMENT_TAG );
        }
    }

    /**
     * One time-scale view of the chart: its mode (one of the VIEW_* constants), whether it is the
     * default, and optional format strings per scale. It has its own schema, data object
     * conversion and XML element.
     */
    public static class GanttView
    {
        // the mode of the GanttView
        public static final int VIEW_DAY    = 0;
        public static final int VIEW_MONTH  = 1;
        public static final int VIEW_WEEK   = 2;
        public static final int VIEW_YEAR   = 3;

        // public constructor
        public GanttView()
        {
            if( s_type == null )
            {
                initType();
            }

            return;
        }

        public SDOType getSDOType()
        {
            return( s_type );
        }

        public DataObject asDataObject()
        {
            // The view type is boxed as an Integer to fit the INT32 attribute; setting errors are
            // swallowed.
            DataObject dob = new SimpleDataObject( s_type );

            try
            {
                dob.setAttributeValue( ATTR_TYPE,         new Integer(m_viewType) );
                dob.setAttributeValue( ATTR_IS_DEFAULT,   new Boolean(m_isDefault) );
                dob.setAttributeValue( ATTR_DAY_FORMAT,   m_dayFormat              );
                dob.setAttributeValue( ATTR_MONTH_FORMAT, m_monthFormat            );
                dob.setAttributeValue( ATTR_WEEK_FORMAT,  m_weekFormat             );
                dob.setAttributeValue( ATTR_YEAR_FORMAT,  m_yearFormat             );
                dob.setAttributeValue( ATTR_TIME_FORMAT,  m_timeFormat             );
            }
            catch( Exception e )
            {
            }

            return( dob );
        }

        public void initialiseFromDataObject( DataObject dob )
        {
            try
            {
                m_dayFormat = (String)dob.getAttributeValue( ATTR_DAY_FORMAT );
            }
            catch( InvalidParameterException ipe )
            {
                m_dayFormat = null;
            }

            try
            {
                m_monthFormat = (String)dob.getAttributeValue( ATTR_MONTH_FORMAT );
            }
            catch( InvalidParameterException ipe )
            {
                m_monthFormat = null;
            }

            try
            {
                m_weekFormat = (String)dob.getAttributeValue( ATTR_WEEK_FORMAT );
            }
            catch( InvalidParameterException ipe )
            {
                m_weekFormat = null;
            }

            try
            {
                m_yearFormat = (String)dob.getAttributeValue( ATTR_YEAR_FORMAT );
            }
            catch( InvalidParameterException ipe )
            {
                m_yearFormat = null;
            }

            try
            {
                m_timeFormat = (String)dob.getAttributeValue( ATTR_TIME_FORMAT );
            }
            catch( InvalidParameterException ipe )
            {
                m_timeFormat = null;
            }

            try
            {
                Integer i = (Integer)dob.getAttributeValue( ATTR_TYPE );
                // A missing type falls back to VIEW_MONTH, while an unreadable type keeps the
                // current value.
                m_viewType = (i == null) ? VIEW_MONTH : i.intValue();
            }
            catch( InvalidParameterException ipe )
            {
            }

            try
            {
                Boolean b = (Boolean)dob.getAttributeValue( ATTR_IS_DEFAULT );
                m_isDefault = (b == null) ? false : b.booleanValue();
            }
            catch( InvalidParameterException ipe )
            {
                m_isDefault = false;
            }

            return;
        }

        /**
         * XMLParser here resolves to GanttView's own nested parser, whose private type names are
         * reachable from this enclosing class.
         */
        public String toXML()
        {
            StringBuffer buffer = new StringBuffer();

            buffer.append(
                "<gantt_view type=\"" );

            // A value outside VIEW_DAY to VIEW_YEAR matches no branch and writes type="", which
            // the parser leaves as VIEW_MONTH.
            if(
                (m_viewType == VIEW_DAY) )
            {
                buffer.append( XMLParser.DAY_VIEW );
            }
            else if(
                (m_viewType == VIEW_MONTH) )
            {
                buffer.append( XMLParser.MONTH_VIEW );
            }
            else if(
                (m_viewType == VIEW_WEEK) )
            {
                buffer.append( XMLParser.WEEK_VIEW );
            }
            else if(
                (m_viewType == VIEW_YEAR) )
            {
                buffer.append( XMLParser.YEAR_VIEW );
            }

            buffer.append( "\"" );

            if( m_isDefault )
            {
                buffer.append( " is_default=\"true\"" );
            }

            if( m_dayFormat != null )
            {
                buffer.append( " day_format=\"" );
                buffer.append( m_dayFormat     );
                buffer.append( "\""             );
            }

            if( m_monthFormat != null )
            {
                buffer.append( " month_format=\"" );
                buffer.append( m_monthFormat     );
                buffer.append( "\""               );
            }

            if( m_weekFormat != null )
            {
                buffer.append( " week_format=\"" );
                buffer.append( m_weekFormat     );
                buffer.append( "\""              );
            }

            if( m_yearFormat != null )
            {
                buffer.append( " year_format=\"" );
                buffer.append( m_yearFormat     );
                buffer.append( "\""              );
            }

            if( m_timeFormat != null )
            {
                buffer.append( " time_format=\"" );
                buffer.append( m_timeFormat     );
                buffer.append( "\""              );
            }

            // Each view ends with a line break, so the views in a chart's XML appear one per line.
            buffer.append( " /> \r\n" );

            return( buffer.toString() );
        }

        private void initType()
        {
            // Keys and types must match what asDataObject sets and initialiseFromDataObject reads.
            s_type = new SDOType( "GanttView" );

            try
            {
                s_type.addAttribute( ATTR_DAY_FORMAT,   SDOType.STRING );
                s_type.addAttribute( ATTR_MONTH_FORMAT, SDOType.STRING );
                s_type.addAttribute( ATTR_WEEK_FORMAT,  SDOType.STRING );
                s_type.addAttribute( ATTR_YEAR_FORMAT,  SDOType.STRING );
                s_type.addAttribute( ATTR_TIME_FORMAT,  SDOType.STRING );
                s_type.addAttribute( ATTR_TYPE,         SDOType.INT32  );
                s_type.addAttribute( ATTR_IS_DEFAULT,   SDOType.BOOLEAN);
            }
            catch( Exception e )
            {
            }

            return;
        }

        // public data members

        public int m_viewType = VIEW_MONTH;

        public boolean m_isDefault;

        public String m_timeFormat;

        public String m_dayFormat;
        public String m_monthFormat;
        public String m_weekFormat;
        public String m_yearFormat;

        // private data
        private static SDOType s_type;

        private static final String ATTR_TYPE         = "TY";
        private static final String ATTR_DAY_FORMAT   = "DF";
        private static final String ATTR_MONTH_FORMAT = "MF";
        private static final String ATTR_WEEK_FORMAT  = "WF";
        private static final String ATTR_YEAR_FORMAT  = "YF";
        private static final String ATTR_TIME_FORMAT  = "TF";
        private static final String ATTR_IS_DEFAULT   = "ISD";

        public static class XMLParser
            extends AbstractXMLParser
        {
            public GanttView m_view;
            public static final String ELEMENT_TAG = "gantt_view";

            public XMLParser()
            {
                super();

                m_view = new GanttView();

                return;
            }

            public int startElement( Attributes attrs )
                throws SAXException
            {
                // Format attributes are copied directly, so an absent attribute leaves null and
                // toXML omits it.
                m_view.m_dayFormat   = attrs.getValue( "day_format"   );
                m_view.m_monthFormat = attrs.getValue( "month_format" );
                m_view.m_weekFormat  = attrs.getValue( "week_format"  );
                m_view.m_yearFormat  = attrs.getValue( "year_format"  );
                m_view.m_timeFormat  = attrs.getValue( "time_format"  );

                // the view type
                String s = attrs.getValue( "type" );
                // Type names match case-insensitively. An unknown or missing type keeps the
                // VIEW_MONTH default from the new GanttView.
                if( s != null )
                {
                    if( s.equalsIgnoreCase(DAY_VIEW) )
                    {
                        m_view.m_viewType = VIEW_DAY;
                    }
                    else if( s.equalsIgnoreCase(MONTH_VIEW) )
                    {
                        m_view.m_viewType = VIEW_MONTH;
                    }
                    else if( s.equalsIgnoreCase(WEEK_VIEW) )
                    {
                        m_view.m_viewType = VIEW_WEEK;
                    }
                    else if( s.equalsIgnoreCase(YEAR_VIEW) )
                    {
                        m_view.m_viewType = VIEW_YEAR;
                    }
                }

                s = attrs.getValue( "is_default" );
                // True only for "true" in any case; every other value, or none, gives false.
                m_view.m_isDefault = (s != null) && s.equalsIgnoreCase("true");

                // The gantt_view element has no children, so the parser finishes at its start tag.
                return( IXMLParser.FINISH_REQUEST );
            }

            protected String getEndElement()
            {
                return( ELEMENT_TAG );
            }

            private static final String DAY_VIEW   = "day";
            private static final String MONTH_VIEW = "month";
            private static final String WEEK_VIEW  = "week";
            private static final String YEAR_VIEW  = "year";
        }
    }
}
