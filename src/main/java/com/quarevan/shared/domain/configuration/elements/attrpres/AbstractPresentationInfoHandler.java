/*
 * Abstract base that obliges each subclass to render itself both as a presentation string and as
 * indented XML.
 */
package com.quarevan.shared.domain.configuration.elements.attrpres;

import com.quarevan.shared.xml.IXMLHelper;

public abstract class AbstractPresentationInfoHandler {
	public abstract String buildPresentationString();

    public abstract String toXML(int ident, IXMLHelper helper);

}
