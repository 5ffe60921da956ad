/*
 * Pairs a condition written in the rule language with the name of the form to show when that
 * condition holds. The pair converts to and from an openadaptor DataObject through one shared
 * SDOType, which the first constructor call builds. toXML writes the pair as a single self-closing
 * element, and the nested XMLParser reads that element back into a fresh instance. Static helpers
 * do four other jobs: they build a fallback condition that negates a list of conditions, offer
 * ready-made screen conditions for a GUI, translate a rule-language condition to JavaScript text,
 * and test whether a condition mentions a screen property.
 */
package com.quarevan.shared.data;

import com.quarevan.shared.domain.operation.RuleUtils;
import com.quarevan.shared.ruleparser.IPredicateNode;
import com.quarevan.shared.ruleparser.SimpleNode;
import com.quarevan.shared.utils.Utils;
import com.quarevan.shared.xml.AbstractXMLParser;
import com.quarevan.shared.xml.IXMLParser;
import com.quarevan.shared.xml.ParserUtils;

import java.io.Serializable;
import java.util.Iterator;
import java.util.Vector;

import org.openadaptor.dataobjects.DataObject;
import org.openadaptor.dataobjects.SDOType;
import org.openadaptor.dataobjects.SimpleDataObject;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class FormResponsiveCondition
    implements Serializable
{
    // public constructors

    public FormResponsiveCondition()
    {
        // The schema is shared by every instance and is built on first construction; asDataObject
        // and getSDOType rely on it having been set here.
        if( s_type == null )
        {
            initType();
        }

        return;
    }

    public FormResponsiveCondition(
        String  condition,
        String  formName )
    {
        if( s_type == null )
        {
            initType();
        }

        m_condition = condition;
        m_formName  = formName;

        return;
    }

    // public methods

    /**
     * O/R Rule Language format.
     *
     * @return  null, if this character data is not initialised.
     */
    public String getCondition()
    {
        return( m_condition );
    }

    public void setCondition( String s )
    {
        m_condition = s;

        return;
    }

    /**
     * This method returns the name of the form, that should be displayed if
     * the condition described by this object is satisfied.
     */
    public String getFormName()
    {
        return( m_formName );
    }

    public void setFormName( String s )
    {
        m_formName = s;

        return;
    }

    // low-level data object methods

    public DataObject asDataObject()
    {
        // Setting a value can throw, and any such failure is swallowed, so the returned object may
        // lack one or both values instead of reporting an error.
        DataObject dob = new SimpleDataObject( s_type );

        try
        {
            dob.setAttributeValue( ATTR_CONDITION, m_condition );
            dob.setAttributeValue( ATTR_FORM_NAME, m_formName );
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
            // If the condition cannot be read, the previous value is kept, whereas a failed form
            // name read below resets that field to null.
            m_condition = (String)dob.getAttributeValue( ATTR_CONDITION );
        }
        catch( Exception e )
        {
        }

        try
        {
            m_formName = (String)dob.getAttributeValue( ATTR_FORM_NAME );
        }
        catch( Exception ipe )
        {
            m_formName = null;
        }

        return;
    }

    public SDOType getSDOType()
    {
        return( s_type );
    }

    public String toXML( int ident )
    {
        StringBuffer buffer = new StringBuffer();

        // Writes indentation for the given depth, then one self-closing element such as
        // <form_responsive_condition condition="..." form="..." />, with both values escaped by
        // ParserUtils.toXMLString and no trailing line break.
        Utils.identLine( ident, buffer );

        buffer.append( "<" );
        buffer.append( XMLParser.ELEMENT_TAG );
        buffer.append( " condition=\"" );
        buffer.append( ParserUtils.toXMLString(m_condition) );
        buffer.append( "\" form=\"" );
        buffer.append( ParserUtils.toXMLString(m_formName) );
        buffer.append( "\" />" );

        return( buffer.toString() );
    }

    // public static methods

    public static String getDefaultCondition( Vector conditionStrings )
    {
        // Negates each condition and joins the results with &&, which describes the case where
        // none of the listed conditions holds: ["A", "B"] becomes "!(A) && !(B)", and an empty
        // vector gives an empty string. Every element must be a String.
        StringBuffer dc = new StringBuffer();

        Iterator iter = conditionStrings.iterator();

        while( iter.hasNext() )
        {
            String condition = (String)iter.next();

            if( dc.length() > 0 )
            {
                dc.append( " && " );
            }

            dc.append( "!(" );
            dc.append( condition );
            dc.append( ")" );
        }

        return( dc.toString() );
    }

    /**
     * A convenience method for a GUI to show a list of standard responsive
     * conditions, e.g. of the type 'Screen.Width > ...".
     */
    public static Vector getStandardChoices()
    {
        Vector results = new Vector();

        String width       = "Screen.Width";
        String height      = "Screen.Height";
        String orientation = "Screen.Orientation";

        // Ten fixed choices in rule-language form: width and height each get a below, above and
        // between band with 500 and 800 as bounds, then two width-to-height comparisons and two
        // orientation tests against quoted literals.
        results.add( width  +         " < 500" );
        results.add( width  +         " > 500" );
        results.add( width  + " >= 500 AND " + width + " <= 800" );

        results.add( height +         " < 500" );
        results.add( height +         " > 500" );
        results.add( height + " >= 500 AND " + height + " <= 800" );

        results.add( width  + " < "   + height );
        results.add( width  + " > "   + height );

        results.add( orientation + " = '" + "landscape" + "'" );
        results.add( orientation + " = '" + "portrait" + "'" );

        return( results );
    }

    public static String fromRuleLanguageFormat( String conditionRL )
    {
        try
        {
            // Validates and parses the rule-language text. A null node, a parse failure or any
            // other exception (including a node that is not a SimpleNode) yields null instead of
            // JavaScript text.
            IPredicateNode pNode = RuleUtils.validatePredicateExpression(
                 conditionRL, null );

            return(
                pNode == null ? null : ((SimpleNode)pNode).toJavaScriptString() );
        }
        catch( Exception e )
        {
            return( null );
        }
    }

    /**
     * Checks if the given rule language condition refers to one of the known
     * screen properties.
     *
     * @param conditionRL
     */
    public static boolean isResponsiveCondition( String conditionRL )
    {
        // A plain, case-sensitive substring test on the three property names. "Screen.Width > 500"
        // gives true, "screen.width > 500" gives false, and a null argument throws
        // NullPointerException.
        if(    (conditionRL.indexOf("Screen.Width")       < 0)
            && (conditionRL.indexOf("Screen.Height")      < 0)
            && (conditionRL.indexOf("Screen.Orientation") < 0) )
        {
            return( false );
        }
        else
        {
            return( true );
        }
    }

    // private methods

    private void initType()
    {
        // The static field is assigned before its attributes are added, and any error while adding
        // them is swallowed.
        s_type = new SDOType( "FormResponsiveCondition" );

        try
        {
            s_type.addAttribute( ATTR_CONDITION, SDOType.STRING );
            s_type.addAttribute( ATTR_FORM_NAME, SDOType.STRING );
        }
        catch( Exception e )
        {
        }

        return;
    }

    // inner classes

    public static class XMLParser
        extends AbstractXMLParser
    {
        public FormResponsiveCondition m_condition;

        public XMLParser()
        {
            m_condition = new FormResponsiveCondition();

            return;
        }

        public int startElement( Attributes attrs )
            throws SAXException
        {
            // Copies both attributes straight into the new object, and an absent attribute leaves
            // null. FINISH_REQUEST is returned because this element has no child elements to read.
            m_condition.m_condition = attrs.getValue( "condition" );
            m_condition.m_formName  = attrs.getValue( "form"      );

            return( IXMLParser.FINISH_REQUEST );
        }

        protected String getEndElement()
        {
            return( ELEMENT_TAG );
        }

        public static final String ELEMENT_TAG = "form_responsive_condition";
    }

    // private data members

    private String m_condition;
    private String m_formName;

    // private static data members

    private static final String ATTR_CONDITION = "COND";
    /**
     * Short keys that name the two values inside the data object; asDataObject,
     * initialiseFromDataObject and initType must all use the same ones.
     */
    private static final String ATTR_FORM_NAME = "FN";

    private static SDOType s_type;
}
