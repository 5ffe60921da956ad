/*
 * Describes how a date attribute is shown on a form: character and pixel widths, an optional radio
 * layout, the widget kind (picker, masked input, both, or native control), time settings, empty
 * text, and editable choices with ACLs, along with the label, description, rule and script fields
 * of the superclass. It converts between an '@'-separated positional presentation string
 * (initFromString and buildPresentationString), XML (toXML and the nested XMLParser), and
 * FormStyle settings applied by setStyle. Both string directions must keep the same twenty slots
 * in the same order.
 */
package com.quarevan.shared.domain.configuration.elements.attrpres;

import com.quarevan.shared.domain.configuration.elements.EntityAttribute;
import com.quarevan.shared.domain.configuration.styles.FormStyle;
import com.quarevan.shared.utils.Utils;
import com.quarevan.shared.xml.IXMLHelper;
import com.quarevan.shared.xml.IXMLParser;
import com.quarevan.shared.xml.ParserUtils;

import java.util.StringTokenizer;
import java.util.Vector;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class DatePresentationInfoHandler extends GeneralPresentationInfoHandler {


    /**
     * Widget kinds held in m_widgetType; PICKER is the default, and it is the only kind for which
     * toXML writes no attribute.
     */
    public static final int WIDGET_TYPE_PICKER = 0;
    public static final int WIDGET_TYPE_PICKER_MASKED = 1;
    public static final int WIDGET_TYPE_MASKED_ONLY = 2;
    public static final int WIDGET_TYPE_NATIVE = 3;


    public int m_width;
    /**
     * -1 means no pixel width; toXML writes the width attribute only when this is above zero.
     */
    public int m_widthPx = -1;
    public RadioInfo m_radio;
    public int m_widgetType = WIDGET_TYPE_PICKER;
    public boolean m_choicesEditable;
    public Vector m_acls;
    public boolean m_saveOnSelect;
    public TimeSettings m_timeSettings;
    public String m_emptyText;
    
    /**
     * Package-private no-argument constructor used by XMLParser; it skips initDefault, so m_width
     * starts at 0 rather than 20.
     */
    DatePresentationInfoHandler() {}
    
	public DatePresentationInfoHandler(String presentationStr) {

        if (presentationStr == null)
            initDefault();
        else
            initFromString(presentationStr);
    }
    
    /**
     * The label comes from the attribute name first, so a presentation string with a label in slot
     * 3 overwrites it, while a null string keeps it.
     */
    public DatePresentationInfoHandler(EntityAttribute ea) {
    
        m_label = generateLabel(ea.getName());
        
        String presStr = ea.getPresentationString();
        
        if (presStr == null)
            initDefault();
        else 
            initFromString(presStr);
    }
    
    /**
     * A style asking for native controls forces WIDGET_TYPE_NATIVE, and otherwise the current
     * widget type is kept; both widths are always taken from the style, which replaces any parsed
     * values.
     */
    public void setStyle(FormStyle style) {
        
        super.setStyle(style);
        
        if (style.useNativeControls())
            m_widgetType = WIDGET_TYPE_NATIVE;
        
        
        m_width = style.getWidthInSymbols();
        m_widthPx = style.getWidthPx();
    }

    protected void initFromString(String str) {

        // Set before parsing so that strings too short to reach slot 9 still get a description
        // location.
        m_descrLocation = GeneralPresentationInfoHandler.DESCR_UNDERNEATH;
        
        // StringTokenizer drops empty tokens, so "a@@b" yields two tokens and every later slot
        // would shift; buildPresentationString therefore writes "n" or "null" into unused slots to
        // keep the positions fixed.
        StringTokenizer st = new StringTokenizer(str, "@");
        int i = 0;
        while (st.hasMoreTokens()) {
            String s = st.nextToken();
            try {
                // Slot 0 is the character width, so "30@n@null@..." gives m_width = 30; slots 1, 4
                // and 5 are read but ignored.
                if (i == 0)      m_width = Integer.parseInt(s);
                else if (i == 1) {} 
                else if (i == 2) {
                    
                    // "y" asks for a default radio layout, "null" or "n" leaves m_radio null, and
                    // any other text is a serialized radio layout for RadioInfo to parse.
                    if (s.equalsIgnoreCase("y"))
                        m_radio = new RadioInfo();
                    else if (s.equalsIgnoreCase("null") || s.equalsIgnoreCase("n"))
                        {}
                    else {
                        
                        m_radio = new RadioInfo();
                        m_radio.initFromString(s);
                        
                    }
                }
                else if (i == 3) m_label = Utils.fromTokenString(s);
                else if (i == 4) {} 
                else if (i == 5) {} 
                else if (i == 6) {
                    m_descr =  Utils.fromTokenString(s);
                }
                else if (i == 7) {
                    
                    // Takes effect only when slot 2 produced a radio layout; "y" becomes a
                    // column-width list holding one null entry.
                    if (s.equals("y") && m_radio != null) {
                        m_radio.m_colWidths = new Vector();
                        m_radio.m_colWidths.add(null);
                    }   
                }
                else if (i == 8) { 
                
                    initRulesFromString(s);
                    
                }
                else if (i == 9) {
                    
                    initDescrLocation(s);
                    
                }
                else if (i == 10) {
                    
                    // An empty ACL list is stored as null rather than as an empty Vector.
                    Vector acls = new Vector();
                    m_choicesEditable = initEditableChoicesFromString(s, acls);
                    m_acls = acls.size() == 0 ? null : acls;
                }
                else if (i == 11) m_labelImage = Utils.fromTokenString(s);
                else if (i == 12) m_widthPx = Integer.parseInt(s);
                else if (i == 13) m_saveOnSelect = s.equals("y");
                else if (i == 14) initStylesFromString(s);
                else if (i == 15) m_timeSettings = TimeSettings.fromDelimitedString(s);
                else if (i == 16) m_emptyText = Utils.fromTokenString(s);
                else if (i == 17) m_initScript = Utils.fromTokenString(s);
                else if (i == 18) {
                    
                    // Slot 18 "y" selects the native widget; slot 19 is read afterwards and holds
                    // the numeric widget type, so when present it replaces this choice.
                    if (s.equals("y"))
                        m_widgetType = WIDGET_TYPE_NATIVE;
                }
                else if (i == 19) {
                    
                    m_widgetType = Integer.parseInt(s);
                }
            }
            catch (NumberFormatException e) {
                
            }
            // The index advances even after a NumberFormatException, so a bad number in slot 0, 12
            // or 19 leaves that field unchanged and later slots stay aligned.
            i++;
        }
        
    }
    
    /**
     * Called only by the constructors when there is no presentation string: 20 characters wide, no
     * pixel width, date picker.
     */
    private void initDefault() {
        m_width = 20;
        m_widthPx = -1;
        m_widgetType = WIDGET_TYPE_PICKER;
    }
    
    /**
     * Writes the twenty slots in the order initFromString reads them; slots 1, 4, 5, 7, 14 and 18
     * always receive the placeholder "n", and slot 19 carries the widget type.
     */
    public String buildPresentationString() {
        return new Integer(m_width).toString()
                + "@" + "n"
                + "@" + (m_radio != null ? m_radio.buildPresentationString() : "null")
                + "@" + Utils.toTokenString(m_label)
                + "@" + "n"
                + "@" + "n"
                + "@" + Utils.toTokenString(m_descr)
                + "@" + "n"
                + "@" + buildRulesString()
                + "@" + m_descrLocation
                + "@" + appendEditableChoices(m_choicesEditable, m_acls)
                + "@" + Utils.toTokenString(m_labelImage)
                + "@" + new Integer(m_widthPx).toString()  
                + "@" + (m_saveOnSelect ? "y" : "n")
                + "@" + "n"
                + "@" + (m_timeSettings == null ? "null" : m_timeSettings.toDelimitedString())
                + "@" + Utils.toTokenString(m_emptyText)
                + "@"   
                + Utils.toTokenString(m_initScript)
                + "@" + "n"
                + "@" + m_widgetType;
                
    }
 

    /**
     * Attributes carry the widths, flags, widget kind and empty text, with the text escaped by
     * ParserUtils; the body holds the radio layout and time settings at ident+2, then the rules,
     * ACLs and script.
     */
    public String toXML(int ident, IXMLHelper helper) {
        
        StringBuffer buffer = new StringBuffer();

        Utils.identLine(ident, buffer);
        buffer.append("<");
        buffer.append(XMLParser.ELEMENT_TAG);
                    
        appendGeneralXML(buffer);
        
        // Widths of zero or less are left out, so the -1 default for m_widthPx never appears in
        // XML.
        if (m_width > 0) {
            buffer.append(" size=\""); buffer.append(m_width); buffer.append("\"");
        }
        
        if (m_widthPx > 0) {
            buffer.append(" width=\""); buffer.append(m_widthPx); buffer.append("\"");
        }
        
        if (m_choicesEditable)  buffer.append(" choices_editable=\"true\"");
       
        if (m_saveOnSelect)  buffer.append(" save_on_select=\"true\"");
        
        if (m_widgetType == WIDGET_TYPE_NATIVE) buffer.append(" use_native=\"true\"");
        else if (m_widgetType == WIDGET_TYPE_MASKED_ONLY) buffer.append(" masked_input=\"true\"");
        else if (m_widgetType == WIDGET_TYPE_PICKER_MASKED) buffer.append(" masked_input=\"picker\"");
        
        if (m_emptyText != null) {
            buffer.append(" empty_text=\""); buffer.append(ParserUtils.toXMLString(m_emptyText)); buffer.append("\"");
        }
        
        buffer.append(">");
        
        if (m_radio != null) {
            buffer.append(m_radio.toXML(ident+2));            
            buffer.append("\r\n");
        }
        
        if (m_timeSettings != null) {
            buffer.append(m_timeSettings.toXML(ident+2));            
            buffer.append("\r\n");
        }
        
        appendRulesXML(ident, buffer);
        appendAclsXML(m_acls, ident, buffer);
        appendScriptXML(buffer);
        
        Utils.identLine(ident, buffer);
        buffer.append("</");
        buffer.append(XMLParser.ELEMENT_TAG);
        buffer.append(">");
        
        return buffer.toString();
    }

    
    
    
    public static class XMLParser extends TextPresentationInfoHandler.XMLParser {
        
        public static final String ELEMENT_TAG = "date_attribute_presentation";
        
        public XMLParser() {
            m_gph = new DatePresentationInfoHandler();
        }
        
        public int startElement(Attributes attrs) 
            throws SAXException {
            
            // use_native is checked first and masked_input second, so if both are present the
            // masked setting wins; the type stays PICKER when neither is set.
            String s = attrs.getValue("use_native");
            if (s != null && s.equalsIgnoreCase("true"))
                ((DatePresentationInfoHandler)m_gph).m_widgetType = 
                		WIDGET_TYPE_NATIVE;
            
            s = attrs.getValue("masked_input");
            if (s != null) {
                
                if (s.equalsIgnoreCase("true"))
                    ((DatePresentationInfoHandler)m_gph).m_widgetType = 
                    		WIDGET_TYPE_MASKED_ONLY;
                else if (s.equalsIgnoreCase("picker"))
                    ((DatePresentationInfoHandler)m_gph).m_widgetType = 
                    		WIDGET_TYPE_PICKER_MASKED;
            }
            
            
            
            return super.startElement(attrs);
        }

        protected String getEndElement() {
            return ELEMENT_TAG;
        }
        
        /**
         * time_settings children get their own parser, and every other child name goes to the
         * inherited parser.
         */
        protected IXMLParser createSubParser(String qName,  Attributes attrs) {
            
            if (qName.equalsIgnoreCase("time_settings"))
                    return new TimeSettings.XMLParser();
            else return super.createSubParser(qName, attrs);
        }
        protected void handleEndChild() {
            
            // Stores the finished time settings on the handler; results from any other sub-parser
            // are left to the inherited method.
            if (m_subParser instanceof TimeSettings.XMLParser)
                ((DatePresentationInfoHandler)m_gph).m_timeSettings = 
                		((TimeSettings.XMLParser)m_subParser).m_ts;
            else super.handleEndChild();
        }
    }
}
