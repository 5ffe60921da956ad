/*
 * Holds the display settings of a numeric entity attribute and converts them among three forms: an
 * '@'-separated presentation string read by initFromString and written by buildPresentationString,
 * an XML element written by toXML and read by the nested XMLParser, and values copied from a
 * FormStyle by setStyle. Both public constructors parse the attribute's string when there is one
 * and otherwise fall back to initDefault. Slider orientation, tip and increment travel through XML
 * only when the slider flag is set, in both directions.
 */
package com.quarevan.shared.domain.configuration.elements.attrpres;

import com.quarevan.shared.domain.configuration.elements.EntityAttribute;
import com.quarevan.shared.domain.configuration.styles.FormStyle;
import com.quarevan.shared.utils.Utils;
import com.quarevan.shared.xml.IXMLHelper;
import com.quarevan.shared.xml.ParserUtils;

import java.util.StringTokenizer;
import java.util.Vector;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class NumberPresentationInfoHandler extends GeneralPresentationInfoHandler {
    /**
     * Width in symbols; toXML writes it as the size attribute only when it is above zero.
     */
    public int m_width;
    /**
     * Pixel width, -1 when unset; like m_width it is left out of the XML unless it is positive.
     */
    public int m_widthPx=-1;
    /**
     * Null means no radio info; when set, toXML nests the radio's own XML inside this element.
     */
    public RadioInfo m_radio;
    public boolean m_choicesEditable;
    /**
     * Set from position 8 only when the parsed list is non-empty and otherwise null, so later code
     * sees null rather than an empty Vector.
     */
    public Vector m_acls;
    public boolean m_saveOnSelect;
    public boolean m_spinner;
    public String m_emptyText;
    public int m_inputType = GeneralPresentationInfoHandler.INPUT_TYPE_NONE;

    // attributes for sliders
    public boolean m_slider;
    public boolean m_vertical;
    public String m_tipText;
    /**
     * -1 means no increment was given, and toXML then leaves out slider_increment.
     */
    public int m_increment=-1;

    /**
     * Used by XMLParser; fields keep their declared initial values, so m_width starts at 0 rather
     * than the default 20.
     */
    NumberPresentationInfoHandler(){}

    public NumberPresentationInfoHandler(String presentationStr){
        if(presentationStr==null)
            initDefault();
        else
            initFromString(presentationStr);
    }

    /**
     * The label generated from the attribute name is only a fallback: a label token at position 2
     * of the presentation string replaces it.
     */
    public NumberPresentationInfoHandler(EntityAttribute ea){
        m_label = generateLabel(ea.getName());

        String presStr = ea.getPresentationString();
        if(presStr==null)
            initDefault();
        else
            initFromString(presStr);
    }

    @Override
    public void setStyle(FormStyle style){
        super.setStyle(style);
        m_spinner = style.spinnersForInt();
        m_width = style.getWidthInSymbols();
        m_widthPx = style.getWidthPx();
    }

    @Override
    protected void initFromString(String str){
        // Parsing starts from the underneath description location, and position 7 may replace it.
        m_descrLocation = GeneralPresentationInfoHandler.DESCR_UNDERNEATH;
        // StringTokenizer skips empty tokens, so an empty field between two '@' shifts every later
        // field down one position; buildPresentationString writes 'n' or 'null' at the positions
        // it does not fill.
        StringTokenizer tokenizer = new StringTokenizer(str, "@");
        int i=0;
        while(tokenizer.hasMoreTokens()){
            String token = tokenizer.nextToken();
            // A bad number leaves that field as it was, and because i is still incremented after
            // the catch, later fields keep their positions; for example, 'x@y' keeps m_width and
            // still creates a default RadioInfo.
            try{
            if(i==0) // m_width
                m_width = Integer.parseInt(token);
            else if(i==1){//m_radio
                // 'y' gives a default RadioInfo, while 'null' or 'n' leave m_radio as it is; any
                // other token is parsed as radio settings.
                if(token.equalsIgnoreCase("y"))
                    m_radio = new RadioInfo();
                else if(!token.equalsIgnoreCase("null") && !token.equalsIgnoreCase("n")){
                    m_radio = new RadioInfo();
                    m_radio.initFromString(token);
                }
            }else if(i==2)// label
                m_label = Utils.fromTokenString(token);
            else if(i==3){ // not used
            }
            else if(i==4) // descr
                m_descr = Utils.fromTokenString(token);
            else if(i==5){
                // Relies on tokens being read in order so that m_radio from position 1 already
                // exists; without a radio, a 'y' here is ignored.
                if(token.equals("y") && m_radio!=null){
                    m_radio.m_colWidths = new Vector();
                    m_radio.m_colWidths.add(null);
                }
            }else if(i==6)
                initRulesFromString(token);
            else if(i==7) // descrLocation
                initDescrLocation(token);
            else if(i==8){ // editable choices
                // A fresh list for each parse is filled by initEditableChoicesFromString, whose
                // return value becomes the editable flag.
                Vector acls = new Vector();
                m_choicesEditable = initEditableChoicesFromString(token, acls);
                m_acls = acls.size() == 0 ? null: acls;
            }
            else if(i==9)// labelImgName
                m_labelImage = Utils.fromTokenString(token);
            else if(i==10) // width in px
                m_widthPx = Integer.parseInt(token);
            else if(i==11) // saveOnSelect
                m_saveOnSelect = token.equals("y");
            else if(i==12) // styles
                initStylesFromString(token);
            else if(i==13)// slider
                m_slider = token.equals("y");
            else if(i==14)// vertical
                m_vertical = token.equals("y");
            else if(i==15)// m_tipText
                m_tipText = Utils.fromTokenString(token);
            else if(i==16)// increment
                m_increment = Integer.parseInt(token);
            else if(i==17)// spinner
                m_spinner = token.equals("y");
            else if(i==18)// emptyText
                m_emptyText = Utils.fromTokenString(token);
            else if(i==19)// initScript
                m_initScript = Utils.fromTokenString(token);
            else if(i==20)// inputType
                m_inputType = Integer.parseInt(token);
            }catch(NumberFormatException ex){}
            i++;
        }
    }

    private void initDefault(){
        // The 20-symbol default applies only when there is no presentation string; the XMLParser
        // path never calls this.
        m_width = 20;
        m_widthPx = -1;
    }

    @Override
    public String buildPresentationString(){
        // Field order must match the indices in initFromString so that a built string parses back
        // into the same positions; positions 3, 5 and 12 always carry 'n', and a missing radio is
        // written as 'null'.
        return new StringBuilder(new Integer(m_width).toString()).append("@").append(m_radio!=null ? m_radio.buildPresentationString() : "null").append("@").
                append(Utils.toTokenString(m_label)).append("@").
                append("n").append("@").append(Utils.toTokenString(m_descr)).append("@").
                append("n").
                append("@").append(buildRulesString()).append("@").
                append(m_descrLocation).append("@").
                append(appendEditableChoices(m_choicesEditable, m_acls)).append("@").
                append(Utils.toTokenString(m_labelImage)).append("@").
                append(new Integer(m_widthPx).toString()).append("@").
                append(m_saveOnSelect ? "y" : "n").append("@").
                append("n").append("@").
                append(m_slider ? "y" : "n"). // slider
                append("@").
                append(m_vertical ? "y" : "n"). // vertical
                append("@").
                append(Utils.toTokenString(m_tipText)). // tip
                append("@").
                append(new Integer(m_increment).toString()). // increment
                append("@").
                append(m_spinner ? "y" : "n").// spinner
                append("@").
                append(Utils.toTokenString(m_emptyText)).// emptyText
                append("@").
                append(Utils.toTokenString(m_initScript)).// script
                append("@").append(new Integer(m_inputType).toString()).// inputType
                toString();
    }


    @Override
    public String toXML(int ident, IXMLHelper helper){
        StringBuffer buffer = new StringBuffer();
        Utils.identLine(ident, buffer);
        buffer.append("<");
        buffer.append(NumberPresentationInfoHandler.XMLParser.ELEMENT_TAG);
        appendGeneralXML(buffer);

        // Zero and negative widths, including the -1 default of m_widthPx, are left out of the
        // element.
        if(m_width>0){
            buffer.append(" size=\"");
            buffer.append(m_width);
            buffer.append("\"");
        }
        if(m_widthPx>0){
            buffer.append(" width=\"");
            buffer.append(m_widthPx);
            buffer.append("\"");
        }
        if(m_choicesEditable)
            buffer.append(" choices_editable=\"true\"");
        if(m_saveOnSelect)
            buffer.append(" save_on_select=\"true\"");
        if(m_spinner)
            buffer.append(" spinner=\"true\"");
        // Orientation, tip and increment are written only under a slider, matching XMLParser,
        // which reads them only when slider is true.
        if(m_slider){
            buffer.append(" slider=\"true\"");
            if(m_vertical)
                buffer.append(" vertical=\"true\"");
            if(m_tipText!=null){
                buffer.append(" slider_tip=\"");
                buffer.append(ParserUtils.toXMLString(m_tipText));
                buffer.append("\"");
            }
            if(m_increment!=-1){
                buffer.append(" slider_increment=\"");
                buffer.append(m_increment);
                buffer.append("\"");
            }
        }
        if(m_emptyText!=null){
            buffer.append(" empty_text=\"");
            buffer.append(ParserUtils.toXMLString(m_emptyText));
            buffer.append("\"");
        }
        // The input type is written as its XML name via toXMLInputType and skipped when it equals
        // the none value.
        if(m_inputType != GeneralPresentationInfoHandler.INPUT_TYPE_NONE){
            buffer.append(" input_type=\"");
            buffer.append(toXMLInputType(m_inputType));
            buffer.append("\"");
        }

        buffer.append(">");
        // Radio XML is indented two more than this element and ended with CRLF before the rules,
        // ACL and script children follow.
        if(m_radio!=null){
            buffer.append(m_radio.toXML(ident+2));
            buffer.append("\r\n");
        }
        appendRulesXML(ident, buffer);
        appendAclsXML(m_acls, ident, buffer);
        appendScriptXML(buffer);
        Utils.identLine(ident, buffer);
        buffer.append("</");
        buffer.append(NumberPresentationInfoHandler.XMLParser.ELEMENT_TAG);
        buffer.append(">");
        return buffer.toString();
    }


    /**
     * Builds a NumberPresentationInfoHandler from a number_attribute_presentation element; the
     * handler is created empty by the package-private constructor and filled by startElement.
     */
    public static class XMLParser extends TextPresentationInfoHandler.XMLParser{
        public static final String ELEMENT_TAG = "number_attribute_presentation";

        public XMLParser(){
            m_gph = new NumberPresentationInfoHandler();
        }

        @Override
        public int startElement(Attributes attrs) throws SAXException {
            NumberPresentationInfoHandler nph = (NumberPresentationInfoHandler)m_gph;
            String s = attrs.getValue("spinner");
            // An absent attribute or any value other than a case-insensitive true gives false, so
            // spinner and slider are always overwritten, unlike input_type, which is kept when
            // absent.
            nph.m_spinner = s!=null && s.equalsIgnoreCase("true");
            s = attrs.getValue("slider");
            nph.m_slider = s!=null && s.equalsIgnoreCase("true");
            if(nph.m_slider){
                s = attrs.getValue("vertical");
                nph.m_vertical = s!=null && s.equalsIgnoreCase("true");
                nph.m_tipText = attrs.getValue("slider_tip");
                s = attrs.getValue("slider_increment");
                // A non-numeric slider_increment makes parseInt throw NumberFormatException out of
                // startElement, whereas initFromString ignores bad numbers.
                if(s!=null)
                    nph.m_increment = Integer.parseInt(s);

            }
            s = attrs.getValue("input_type");
            if(s!=null)
                nph.m_inputType = fromXMLInputType(s);

            return super.startElement(attrs);
        }

        @Override
        protected String getEndElement() {
            return ELEMENT_TAG;
        }
    }

}
