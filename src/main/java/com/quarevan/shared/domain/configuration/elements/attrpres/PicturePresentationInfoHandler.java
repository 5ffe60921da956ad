/*
 * Holds the display settings of a picture attribute (sizes for form and query views, a circle flag
 * for each view, and a show-large flag with a large attribute name) and converts them between an
 * '@'-separated presentation string and an XML element. initFromString and buildPresentationString
 * share fixed field positions, while toXML and the nested XMLParser share attribute names. A size
 * of -1 is treated as unset, and toXML writes a size attribute only when it differs from -1.
 */
package com.quarevan.shared.domain.configuration.elements.attrpres;

import com.quarevan.shared.domain.configuration.elements.EntityAttribute;
import com.quarevan.shared.utils.Utils;
import com.quarevan.shared.xml.IXMLHelper;
import com.quarevan.shared.xml.IXMLParser;

import java.util.StringTokenizer;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class PicturePresentationInfoHandler extends GeneralPresentationInfoHandler {

	public int m_widthInForm;
	public int m_heightInForm;
	public int m_widthInQuery;
	public int m_heightInQuery;
	public boolean m_isCircleInForm;
	public boolean m_isCircleInQuery;
	public boolean m_showLargeOnClick;
	/**
	 * Written to XML as large_attr_name only when it is non-null; the parser sets it to null when
	 * that attribute is absent.
	 */
	public String m_largeAttrName;

	/**
	 * Used by XMLParser; the sizes start at Java's 0 here, not the -1 that initDefault sets.
	 */
	PicturePresentationInfoHandler(){}

	public PicturePresentationInfoHandler(String presentationStr){
		if(presentationStr==null)
			initDefault();
		else
			initFromString(presentationStr);
	}

    /**
     * The label made from the attribute name is replaced if the presentation string has a label at
     * position 4.
     */
    public PicturePresentationInfoHandler(EntityAttribute ea){
        m_label = generateLabel(ea.getName());

        String presStr = ea.getPresentationString();
        if(presStr==null)
            initDefault();
        else
            initFromString(presStr);
    }


    @Override
    protected void initFromString(String str){
		// Underneath is the starting description location, and position 7 can change it.
		m_descrLocation = GeneralPresentationInfoHandler.DESCR_UNDERNEATH;
		StringTokenizer tokenizer = new StringTokenizer(str, "@");
		int i=0;
		while(tokenizer.hasMoreTokens()){
			String token = tokenizer.nextToken();
			// A non-numeric size leaves that size unchanged while i still advances; for example,
			// '100@abc@50' sets width in form to 100, keeps height in form, and sets width in
			// query to 50. The circle and show-large flags turn on only for 'y' in any case.
			try{
				// StringTokenizer drops empty fields, so every position must hold text for later
				// ones to land on the right index.
				if(i==0) // widthInForm
					m_widthInForm = Integer.parseInt(token);
				else if(i==1) // heightInForm
					m_heightInForm = Integer.parseInt(token);
				else if(i==2) // widthInQuery
					m_widthInQuery = Integer.parseInt(token);
				else if(i==3) // heightInQuery
					m_heightInQuery = Integer.parseInt(token);
				else if(i==4)// label
					m_label = Utils.fromTokenString(token);
				else if(i==5) // descr
					m_descr = Utils.fromTokenString(token);
				else if(i==6) // rules
					initRulesFromString(token);
				else if(i==7) // descrLocation
					initDescrLocation(token);
				else if(i==8)// labelImgName
					m_labelImage = Utils.fromTokenString(token);
				else if(i==9) // styles
					initStylesFromString(token);
				else if(i==10) // showLargeOnClick
					m_showLargeOnClick = token.equalsIgnoreCase("y");
				else if(i==11) // largeAttrName
					m_largeAttrName = Utils.fromTokenString(token);
				else if(i==12) // initScript
					m_initScript = Utils.fromTokenString(token);
				else if(i==13) // isCircleInForm
					m_isCircleInForm = token.equalsIgnoreCase("y");
				else if(i==14) // isCircleInQuery
					m_isCircleInQuery= token.equalsIgnoreCase("y");
			}catch(NumberFormatException ex){}
			i++;
		}
	}

	private void initDefault(){
		// -1 is the unset marker that toXML checks before writing each size.
		m_widthInForm = -1;
		m_heightInForm = -1;
		m_widthInQuery = -1;
		m_heightInQuery = -1;
	}

	@Override
	public String buildPresentationString(){
		// Positions follow initFromString's indices: four sizes, then label, description, rules,
		// description location and label image, a constant 'n' at position 9, then the show-large
		// flag and name, the script, and the two circle flags.
		return new StringBuilder(new Integer(m_widthInForm).toString()).append("@").append(new Integer(m_heightInForm).toString()).append("@").
		append(new Integer(m_widthInQuery).toString()).append("@").append(new Integer(m_heightInQuery).toString()).append("@").
		append(Utils.toTokenString(m_label)).append("@").
		append(Utils.toTokenString(m_descr)).append("@").append(
		    buildRulesString()).append("@").
		append(m_descrLocation).append("@").
		append(Utils.toTokenString(m_labelImage)).append("@").
		append("n").append("@").
		append(m_showLargeOnClick ? "y" : "n").append("@").
		append(Utils.toTokenString(m_largeAttrName)).append("@").
        append(Utils.toTokenString(m_initScript)).append("@").
		append(m_isCircleInForm ? "y" : "n").append("@").append(m_isCircleInQuery ? "y" : "n").
		toString();
	}


    @Override
    public String toXML(int ident, IXMLHelper helper){
		StringBuffer buffer = new StringBuffer();
		Utils.identLine(ident, buffer);
        buffer.append("<");
        buffer.append(PicturePresentationInfoHandler.XMLParser.ELEMENT_TAG);
		appendGeneralXML(buffer);
		// Each size is written only when set, so an unset size is absent from the XML and the
		// parser leaves that field untouched.
		if(m_widthInForm!=-1){
			buffer.append(" width_in_form=\"");
			buffer.append(m_widthInForm);
			buffer.append("\"");
		}
		if(m_heightInForm!=-1){
			buffer.append(" height_in_form=\"");
			buffer.append(m_heightInForm);
			buffer.append("\"");
		}
		if(m_widthInQuery!=-1){
			buffer.append(" width_in_query=\"");
			buffer.append(m_widthInQuery);
			buffer.append("\"");
		}
		if(m_heightInQuery!=-1){
			buffer.append(" height_in_query=\"");
			buffer.append(m_heightInQuery);
			buffer.append("\"");
		}
		if(m_showLargeOnClick)
			buffer.append(" show_large_on_click=\"true\"");
		if(m_isCircleInForm)buffer.append(" circle_in_form=\"true\"");
		if(m_isCircleInQuery)buffer.append(" circle_in_query=\"true\"");
		if(m_largeAttrName!=null){
			buffer.append(" large_attr_name=\"");
			buffer.append(m_largeAttrName);
			buffer.append("\"");
		}
		// Unlike the number handler, the start tag is followed by a space and CRLF, and only rules
		// and script children follow, with no ACLs.
		buffer.append("> \r\n");
		appendRulesXML(ident, buffer);
		appendScriptXML(buffer);
		Utils.identLine(ident, buffer);
 		buffer.append("</");
 		buffer.append(PicturePresentationInfoHandler.XMLParser.ELEMENT_TAG);
 		buffer.append(">");
		return buffer.toString();
	}


	/**
	 * Extends the general parser directly, so the general attributes are read explicitly through
	 * parseGeneralAttrs.
	 */
	public static class XMLParser extends GeneralPresentationInfoHandler.XMLParser{
		public static final String ELEMENT_TAG = "picture_attribute_presentation";

		public XMLParser(){
			m_gph = new PicturePresentationInfoHandler();
		}

        @Override
        public int startElement(Attributes attrs) throws SAXException {
			// General attributes are read first; each picture attribute then overwrites its field
			// only when present, except large_attr_name, which is always assigned.
			parseGeneralAttrs(m_gph, attrs);
			PicturePresentationInfoHandler pph = (PicturePresentationInfoHandler)m_gph;
			String s = attrs.getValue("width_in_form");
			if(s!=null)
				pph.m_widthInForm = Integer.parseInt(s);
			s = attrs.getValue("height_in_form");
			if(s!=null)
				pph.m_heightInForm = Integer.parseInt(s);
			s = attrs.getValue("width_in_query");
			if(s!=null)
				pph.m_widthInQuery = Integer.parseInt(s);
			s = attrs.getValue("height_in_query");
			if(s!=null)
				pph.m_heightInQuery = Integer.parseInt(s);
			s = attrs.getValue("show_large_on_click");
			if(s!=null)
				pph.m_showLargeOnClick = s.equalsIgnoreCase("true");
			s = attrs.getValue("circle_in_form");
			if(s!=null)
				pph.m_isCircleInForm = s.equalsIgnoreCase("true");
			s = attrs.getValue("circle_in_query");
			if(s!=null)
				pph.m_isCircleInQuery = s.equalsIgnoreCase("true");
			pph.m_largeAttrName = attrs.getValue("large_attr_name");
			// Returns CONTINUE_REQUEST itself instead of delegating to a parent startElement.
			return IXMLParser.CONTINUE_REQUEST;
		}

		@Override
		protected String getEndElement() {
			return ELEMENT_TAG;
		}
	}
}
