/*
 * Adds two yes/no options, save-on-select and switch display, to the general presentation settings
 * of the parent handler. These travel in two forms: an '@'-separated presentation string read by
 * initFromString and written by buildPresentationString, and a yesno_attribute_presentation XML
 * element written by toXML and read by the nested XMLParser. setStyle overwrites whatever switch
 * flag was parsed with the form style's choice.
 */
package com.quarevan.shared.domain.configuration.elements.attrpres;

import com.quarevan.shared.domain.configuration.elements.EntityAttribute;
import com.quarevan.shared.domain.configuration.styles.FormStyle;
import com.quarevan.shared.utils.Utils;
import com.quarevan.shared.xml.IXMLHelper;
import com.quarevan.shared.xml.IXMLParser;

import java.util.StringTokenizer;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class YNPresentationInfoHandler extends GeneralPresentationInfoHandler {

    // attributes
    public boolean m_saveOnSelect;
    public boolean m_isSwitch;

    // constructors
    YNPresentationInfoHandler() {
    // no op
    }

    public YNPresentationInfoHandler(String presentationStr) {
        if (presentationStr != null) {
            initFromString(presentationStr);
        }
    }

    public YNPresentationInfoHandler(EntityAttribute ea) {
        // The generated label is only a fallback; initFromString overwrites it whenever the string
        // supplies a label, and _null clears it.
        m_label = generateLabel(ea.getName());

        String presStr = ea.getPresentationString();
        if (presStr != null) {
            initFromString(presStr);
        }
    }

    /**
     * @see GeneralPresentationInfoHandler#setStyle(FormStyle)
     */
    public void setStyle(FormStyle style) {
        super.setStyle(style);
        //if style says checkbox, reset to false
        m_isSwitch = style.switchesForBool();
    }

    protected void initFromString(String presentationStr) {
        StringTokenizer tokenizer;
        String token;
        int i;

        // Set before the early returns so the _null and _# forms also leave the description
        // underneath; a later description-location field overrides it.
        m_descrLocation = GeneralPresentationInfoHandler.DESCR_UNDERNEATH;

        // _null means no label at all and _# an empty label; neither form carries further fields.
        if ((presentationStr == null) || presentationStr.equals("_null")) {
            m_label = null;
            return;
        } else if (presentationStr.equals("_#")) {
            m_label = "";
            return;
        }

        // Reads fields by position (label, description, rules, description location, label image,
        // styles, save-on-select, init script, switch); fields missing from the end keep their
        // current values, and a y in the seventh field turns save-on-select on.
        tokenizer = new StringTokenizer(presentationStr, "@");
        i = 0;

        while (tokenizer.hasMoreTokens()) {
            token = tokenizer.nextToken();

            if (i == 0) {
                m_label = Utils.fromTokenString(token);
            } else if (i == 1) {
                m_descr = Utils.fromTokenString(token);
            } else if (i == 2) {
                initRulesFromString(token);
            } else if (i == 3) {
                initDescrLocation(token);
            } else if (i == 4) {
                m_labelImage = Utils.fromTokenString(token);
            } else if (i == 5) {
                initStylesFromString(token);
            } else if (i == 6) {
                m_saveOnSelect = token.equalsIgnoreCase("y");
            } else if (i == 7) {
                m_initScript = Utils.fromTokenString(token);
            } else if (i == 8) {
                m_isSwitch = token.equalsIgnoreCase("y");
            }

            i++;
        }
    }

    /**
    @return the presentation string that represents info in this object
    */
    public String buildPresentationString() {
        // The nine fields line up with initFromString's positions; the styles slot is always
        // written as n, whatever initStylesFromString read.
        return (Utils.toTokenString(m_label) + "@" + Utils.toTokenString(m_descr)
                 + "@" + buildRulesString() + "@" + m_descrLocation + "@" +
                Utils.toTokenString(m_labelImage) + "@" +
                "n@" + // styles slot
                (m_saveOnSelect ? "y" : "n") + "@" + Utils.toTokenString(m_initScript) + "@" +
                (m_isSwitch ? "y" : "n"));
    }

    public String toXML(int ident, IXMLHelper helper) {
        String elementTag = XMLParser.ELEMENT_TAG;

        StringBuffer buffer = new StringBuffer();

        Utils.identLine(ident, buffer);

        buffer.append("<");
        buffer.append(elementTag);

        appendGeneralXML(buffer);

        // The yes/no flags appear only when true, matching the parser, which sets them only on an
        // explicit true.
        if (m_saveOnSelect) {
            buffer.append(" save_on_select=\"true\"");
        }

        if (m_isSwitch) {
            buffer.append(" is_switch=\"true\"");
        }

        buffer.append(">");

        // Rules and script are written as child content after the opening tag is closed.
        appendRulesXML(ident, buffer);

        appendScriptXML(buffer);

        buffer.append("</");
        buffer.append(elementTag);
        buffer.append(">");

        return buffer.toString();
    }

    //
    // XML Parser reads the yesno_attribute_presentation element
    // with its general, save_on_select and is_switch attributes
    public static class XMLParser extends GeneralPresentationInfoHandler.XMLParser {

        public static final String ELEMENT_TAG = "yesno_attribute_presentation";

        public XMLParser() {
            // Built with the no-arg constructor, so no presentation string is parsed and fields
            // keep their declared defaults until the XML attributes are applied.
            m_gph = new YNPresentationInfoHandler();
        }

        public int startElement(Attributes attrs) throws SAXException {
            parseGeneralAttrs(m_gph, attrs);

            String str;

            str = attrs.getValue("save_on_select");

            if ((str != null) && str.equalsIgnoreCase("true")) {
                ((YNPresentationInfoHandler) m_gph).m_saveOnSelect = true;
            }

            str = attrs.getValue("is_switch");

            if ((str != null) && str.equalsIgnoreCase("true")) {
                ((YNPresentationInfoHandler) m_gph).m_isSwitch = true;
            }

            // Continues rather than finishes so the element's child content, such as rules and
            // script, is still processed.
            return IXMLParser.CONTINUE_REQUEST;
        }

        protected String getEndElement() {
            return ELEMENT_TAG;
        }
    }
}
