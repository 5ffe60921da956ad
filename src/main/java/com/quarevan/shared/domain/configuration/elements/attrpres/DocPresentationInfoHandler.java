/*
 * Describes how a document attribute is shown: the label, description, rules, description
 * location, label image and init script of the superclass, plus two support flags and a free-text
 * width. It converts between a ten-slot '@'-separated presentation string (initFromString and
 * buildPresentationString) and XML (toXML and the nested XMLParser), and the slot order must match
 * in both directions.
 */
package com.quarevan.shared.domain.configuration.elements.attrpres;

import com.quarevan.shared.domain.configuration.elements.EntityAttribute;
import com.quarevan.shared.utils.Utils;
import com.quarevan.shared.xml.IXMLHelper;
import com.quarevan.shared.xml.IXMLParser;

import java.util.StringTokenizer;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class DocPresentationInfoHandler extends GeneralPresentationInfoHandler {

    public boolean m_zohoSupport;
    public boolean m_officeOnlineSupport;
    /**
     * Kept as text rather than a number; it is copied unchanged into the XML width attribute and
     * into slot 8.
     */
    public String m_width;
    
    DocPresentationInfoHandler() {}
    
    /**
     * There is no default initialisation, so a null string leaves every field unset, including the
     * description location that initFromString would set.
     */
    public DocPresentationInfoHandler(String presentationStr) {

        if (presentationStr != null)
            initFromString(presentationStr);
    }
    
    public DocPresentationInfoHandler(EntityAttribute ea) {
    
        m_label = generateLabel(ea.getName());
        
        String presStr = ea.getPresentationString();
        
        if (presStr != null)
            initFromString(presStr);
    }
    
    protected void initFromString(String str) {
        
        m_descrLocation = GeneralPresentationInfoHandler.DESCR_UNDERNEATH;
        
        // Two whole-string markers skip tokenising: "_null" gives a null label and "_#" an empty
        // one, and neither reads any other field.
        if (str == null || str.equals("_null")) {
            m_label = null;
        }
        else if (str.equals("_#"))
            m_label = "";
        else {
            
            // No slot is numeric, so no parse error can occur here, but an empty slot is dropped
            // by StringTokenizer and shifts every later one.
            StringTokenizer st = new StringTokenizer(str, "@");
            int i = 0;
            while (st.hasMoreTokens()) {
                String s = st.nextToken();
                // Slot order: 0 label, 1 description, 2 rules, 3 description location, 4 label
                // image, 5 styles, 6 init script, 7 and 9 the two support flags as "y" in any
                // case, 8 width.
                if (i == 0) m_label = Utils.fromTokenString(s); 
                else if (i == 1) m_descr =  Utils.fromTokenString(s);
                else if (i == 2) {
                
                    initRulesFromString(s);
                    
                }
                else if (i == 3) initDescrLocation(s);
                else if (i == 4) m_labelImage = Utils.fromTokenString(s);
                else if (i == 5) initStylesFromString(s);
                else if (i == 6) m_initScript = Utils.fromTokenString(s);
                else if (i == 7) m_zohoSupport = s.equalsIgnoreCase("y");
                else if (i == 8) m_width = Utils.fromTokenString(s);
                else if (i == 9) m_officeOnlineSupport = s.equalsIgnoreCase("y");
                i++;
            }
        }
    }
    
    /**
     * Writes the ten slots that initFromString reads; slot 5 always gets the placeholder "n", and
     * each flag becomes "y" or "n".
     */
    public String buildPresentationString() {
        return Utils.toTokenString(m_label)
                    + "@" + Utils.toTokenString(m_descr)
                    + "@" + buildRulesString()
                    + "@" + m_descrLocation
                    + "@" + Utils.toTokenString(m_labelImage)
                    + "@" + "n"
                    + "@" + Utils.toTokenString(m_initScript)
                    + "@" + (m_zohoSupport ? "y" : "n")
                    + "@" + Utils.toTokenString(m_width)
                    + "@" + (m_officeOnlineSupport ? "y" : "n")
                    ;       
    }
 

    /**
     * Each flag appears only when true and the width only when set, matching what XMLParser reads
     * back; the rules and script follow inside the element.
     */
    public String toXML(int ident, IXMLHelper helper) {
        
        StringBuffer buffer = new StringBuffer();

        Utils.identLine(ident, buffer);
        buffer.append("<");
        buffer.append(XMLParser.ELEMENT_TAG);
                    
        appendGeneralXML(buffer);
        
        if (m_zohoSupport)  buffer.append(" zoho_support=\"true\"");
        if (m_officeOnlineSupport)  buffer.append(" office_online_support=\"true\"");
        
        if (m_width != null) {
            buffer.append(" width=\""); buffer.append(m_width); buffer.append("\"");
        }
        
        
        buffer.append(">");
        
        appendRulesXML(ident, buffer);
        appendScriptXML(buffer);
        
        buffer.append("</");
        buffer.append(XMLParser.ELEMENT_TAG);
        buffer.append(">");
        
        return buffer.toString();
    }

    
    
    
    public static class XMLParser extends GeneralPresentationInfoHandler.XMLParser {
        
        public static final String ELEMENT_TAG = "doc_attribute_presentation";
        
        public XMLParser() {
            m_gph = new DocPresentationInfoHandler();
        }
        
        public int startElement(Attributes attrs) 
            throws SAXException {
            
            parseGeneralAttrs(m_gph, attrs);
            
            DocPresentationInfoHandler dph = (DocPresentationInfoHandler)m_gph;
            String s = attrs.getValue("zoho_support");
            if (s != null && s.equalsIgnoreCase("true"))
                dph.m_zohoSupport = true;    
            
            s = attrs.getValue("office_online_support");
            if (s != null && s.equalsIgnoreCase("true"))
            	dph.m_officeOnlineSupport = true;    

            // Read whether or not the attribute is present, so an element without a width sets
            // m_width to null.
            dph.m_width = attrs.getValue("width");
            
            
            // Returns CONTINUE_REQUEST rather than FINISH_REQUEST, which leaves the element open
            // for the rule and script children that toXML writes.
            return IXMLParser.CONTINUE_REQUEST;
        }

        protected String getEndElement() {
            return ELEMENT_TAG;
        }
        
    }
}
