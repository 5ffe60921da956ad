/*
 * Declares a resource container for HTML/XSLT templates that exposes its name, its template names,
 * a combined resource key per template and a document-template flag.
 */
package com.quarevan.shared.domain.configuration.elements;

import com.quarevan.shared.domain.configuration.IResourceContainer;

import java.util.Collection;

/**
 * HTML/XSLT resource container interface
 */
public interface ITemplateContainer extends IResourceContainer {

    public String getName();
    
    public String getCombinedResourceKey(DataPresentationTemplate template);
    
    public Collection getTemplateNames();
    
    public boolean isDocumentTemplate();
}
