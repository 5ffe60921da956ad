/*
 * Bundles a data presentation template with an optional query and an end-user access level as one
 * document-template configuration element. Name, description and id are not stored here but
 * delegated to the wrapped template. The element converts to and from an openadaptor data object
 * built on one shared, lazily created SDOType, and writes itself as a document_definition XML
 * element. The nested XMLParser rebuilds it from that XML, handing presentation_definition and
 * query_definition children to their own parsers. Resources are offered as a single group keyed by
 * the template id.
 */
package com.quarevan.shared.domain.configuration.elements;

import com.quarevan.shared.data.BinaryResource;
import com.quarevan.shared.data.IServiceParameter;
import com.quarevan.shared.domain.configuration.AbstractConfigurationElement;
import com.quarevan.shared.domain.configuration.ConfigurationModelUtils;
import com.quarevan.shared.domain.configuration.ElementKey;
import com.quarevan.shared.domain.configuration.IConfigurationElement;
import com.quarevan.shared.domain.configuration.IResourceContainer;
import com.quarevan.shared.domain.configuration.IResourceProvider;
import com.quarevan.shared.domain.configuration.ResourceUnavailableException;
import com.quarevan.shared.domain.configuration.VersionInfo;
import com.quarevan.shared.domain.configuration.modelcontrollers.DocTemplateModelController;
import com.quarevan.shared.utils.Utils;
import com.quarevan.shared.xml.AbstractXMLParser;
import com.quarevan.shared.xml.IXMLHelper;
import com.quarevan.shared.xml.IXMLParser;
import com.quarevan.shared.xml.ParserUtils;

import java.util.Collection;
import java.util.Vector;

import org.openadaptor.dataobjects.DOType;
import org.openadaptor.dataobjects.DataObject;
import org.openadaptor.dataobjects.DataObjectException;
import org.openadaptor.dataobjects.InvalidParameterException;
import org.openadaptor.dataobjects.SDOType;
import org.openadaptor.dataobjects.SimpleDataObject;
import org.openadaptor.util.DateTimeHolder;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class DocTemplateDefinitionImpl extends AbstractConfigurationElement implements IDocTemplateDefinition, IServiceParameter {
	/**
	 * Written to ATTR_QUERY when it is a Query and to ATTR_QUERY_STR otherwise; toXML writes a
	 * String as the query_name attribute and a Query as a nested child.
	 */
	private Object m_query;//Either Query object or name of the prepared query (stored as a String)
	private DataPresentationTemplate m_template;
	private int m_endUserAcl = IDocTemplateDefinition.END_USER_ACCESS_NONE;
	
	private static final String ATTR_QUERY = "Query";
	private static final String ATTR_QUERY_STR = "QueryS";
	private static final String ATTR_TEMPLATE = "Template";
	private static final String ATTR_ACL = "Acl";
	private static final String ATTR_CATEGORY = "Cat";
	private static final String ATTR_LAST_CHANGED = "LC";
	
	/**
	 * Shared by all instances and created by whichever constructor runs first; it is the type of
	 * every data object asDataObject builds.
	 */
	private static SDOType s_type = null;
	
	public DocTemplateDefinitionImpl(){
		if (null == s_type)
			initType();
		m_template = new DataPresentationTemplate();
		m_template.setParent(this);
	}
	
	/**
	 * The template must not be null, because setParent is called on it at once.
	 */
	public DocTemplateDefinitionImpl(DataPresentationTemplate template){
		if (null == s_type)
			initType();
		m_template = template;
		m_template.setParent(this);
	}

	public String getDescription() {
		return m_template.getDescription();
	}
	
	public String getName() {
		return m_template.getName();
	}

	public void setDescription(String description) {
		m_template.setDescription(description);
	}

	public void setName(String name) {
		m_template.setName(name);
	}
	
	public String getModelControllerClassName(){
		return DocTemplateModelController.class.getName();
	}

	public Object getQuery() {
		return m_query;
	}

	public void setQuery(Object query) {
		m_query = query;
	}

	public DataPresentationTemplate getTemplate() {
		return m_template;
	}

	/**
	 * Unlike the constructors, this does not call setParent, so the new template keeps whatever
	 * parent it already had.
	 */
	public void setTemplate(DataPresentationTemplate template) {
		m_template = template;
	}
	
	public Collection getAvailableResourceGroups() {
		Vector results = new Vector(1);
		results.add(getResourceGroupKey());
		return results;
	}

	/**
	 * Returns null until the template content is loaded. Otherwise it builds one group where slot
	 * 0 holds the main template resource and the following slots hold the template's other binary
	 * resources. For example, 2 other resources give an array of length 3. If either fetch throws
	 * ResourceUnavailableException, that part is skipped, so slot 0 can stay null.
	 */
	public Collection getLoadedResources() {
		if (false == m_template.isTemplateLoaded())
			return null;
		
		BinaryResource[] otherResources = null;
		try{
			otherResources = m_template.getBinaryResources();
		}catch(ResourceUnavailableException rue){
			//Ignore
		}
		Vector results = new Vector(1);
		IResourceContainer.ResourceGroup rGroup = new IResourceContainer.ResourceGroup();
		rGroup.m_groupKey = getResourceGroupKey();
		rGroup.m_resources = new BinaryResource[1 + (null == otherResources ? 0 : otherResources.length)];
		try{
			rGroup.m_resources[0] = m_template.getTemplate();
		}catch(ResourceUnavailableException rue){
			//Ignore
		}
		if (null != otherResources)
			System.arraycopy(otherResources, 0, rGroup.m_resources, 1, otherResources.length);
		
		results.add(rGroup);
		
		return results;
	}

	public void nullLoadedResources() {
		m_template.nullResourcesData();
	}

	/**
	 * Copies by converting to a data object and reading it back at version "0.34", so only state
	 * carried by asDataObject reaches the copy. A DataObjectException is swallowed and leaves a
	 * partly initialised copy instead of failing.
	 */
	public IConfigurationElement deepCopy() {
		DocTemplateDefinitionImpl copy = new DocTemplateDefinitionImpl();
		try {
			copy.initialiseFromDataObject(asDataObject());
		} catch (DataObjectException e) {
			//Ignore
		}
		return copy;
	}

	public long getId() {
		return m_template.getId();
	}

	public void setId(long id) {
		m_template.setId(id);
	}

	public int getEndUserAccessLevel() {
		return m_endUserAcl;
	}

	public void setEndUserAccessLevel(int acl) {
		m_endUserAcl = acl;
	}
	
	public void fetchResources() throws ResourceUnavailableException {
		m_template.fetchResources();
	}
	
	public void setResourceProvider(IResourceProvider provider, boolean recursive){
		super.setResourceProvider(provider, recursive);
		
		m_template.setResourceProvider(provider, recursive);
	}
	
	public DataObject asDataObject() {
		VersionInfo vi = new VersionInfo();
		vi.fromString("0.34");
		return asDataObject(vi);
	}
	
	/**
	 * At most one of ATTR_QUERY and ATTR_QUERY_STR is non-null. Nested objects are wrapped in
	 * one-element arrays. Because InvalidParameterException is swallowed around the whole block,
	 * one failing attribute leaves the attributes after it unset.
	 */
	public DataObject asDataObject(VersionInfo productVersion) {
		DataObject dob = new SimpleDataObject(s_type);
		try{
			dob.setAttributeValue("IServParam_FQN", getClass().getName());
			dob.setAttributeValue(ATTR_CATEGORY, m_category);
			dob.setAttributeValue(ATTR_LAST_CHANGED, m_lastChanged);
			if (null == m_query){
				dob.setAttributeValue(ATTR_QUERY, null);
				dob.setAttributeValue(ATTR_QUERY_STR, null);
			}else if (m_query instanceof Query){
				DataObject[] qDobs = new DataObject[1];
				qDobs[0] = ((Query)m_query).asDataObject(productVersion);
				dob.setAttributeValue(ATTR_QUERY, qDobs);
				dob.setAttributeValue(ATTR_QUERY_STR, null);
			}else{
				dob.setAttributeValue(ATTR_QUERY, null);
				dob.setAttributeValue(ATTR_QUERY_STR, m_query);
			}
			if (null == m_template)
				dob.setAttributeValue(ATTR_TEMPLATE, null);
			else{
				DataObject[] d = {m_template.asDataObject(productVersion)};
				dob.setAttributeValue(ATTR_TEMPLATE, d);
			}
			dob.setAttributeValue(ATTR_ACL, new Integer(m_endUserAcl));
		}catch(InvalidParameterException ipe){
			//Ignore
		}
		return dob;
	}
	
	public void initialiseFromDataObject(DataObject dob) throws DataObjectException {
		VersionInfo vi = new VersionInfo();
		vi.fromString("0.34");
		initialiseFromDataObject(dob, vi);
	}
	
	/**
	 * Reverses asDataObject. A missing or badly typed query falls back to null, and a missing ACL
	 * falls back to END_USER_ACCESS_NONE. A Template attribute that is present but null or empty
	 * raises DataObjectException.
	 */
	public void initialiseFromDataObject(DataObject dob, VersionInfo productVersion) throws DataObjectException {
		try{
			DataObject[] qDobs = (DataObject[])dob.getAttributeValue(ATTR_QUERY);
			// A non-null ATTR_QUERY takes precedence over ATTR_QUERY_STR, and only its first
			// element is read.
			if (null == qDobs){
				try{
					m_query = (String)dob.getAttributeValue(ATTR_QUERY_STR);
				}catch(InvalidParameterException ipe){
					m_query = null;
				}
			}else{
				Query q = new Query();
				q.initialiseFromDataObject(qDobs[0], productVersion);
				m_query = q;
			}
		}catch(InvalidParameterException ipe){
			System.err.println("Query of document template is not defined in the data object or has invalid format. Using default");
			m_query = null;
		}

		try{
			DataObject[] d = (DataObject[])dob.getAttributeValue(ATTR_TEMPLATE);
			if (null == d || d.length == 0)
				throw new DataObjectException("Presentation template is not defined for the document");
			m_template = new DataPresentationTemplate();
			m_template.initialiseFromDataObject(d[0], productVersion);
		}catch(InvalidParameterException ipe){
			m_template = new DataPresentationTemplate();
			m_template.initialiseFromDataObject(dob, productVersion);
		}
		try{
			Integer i = (Integer)dob.getAttributeValue(ATTR_ACL);
			m_endUserAcl = null == i ? IDocTemplateDefinition.END_USER_ACCESS_NONE : i.intValue();
		}catch(InvalidParameterException ipe){
			//Ignore
			m_endUserAcl = IDocTemplateDefinition.END_USER_ACCESS_NONE;
		}
		if (null == m_template)
			throw new DataObjectException("Data presentation template for document is not defined");
		try{
			m_category = (String)dob.getAttributeValue(ATTR_CATEGORY);
		}catch(InvalidParameterException ipe){
			m_category = null;
		}
		try{
			m_lastChanged = (DateTimeHolder)dob.getAttributeValue(ATTR_LAST_CHANGED);
		}catch(InvalidParameterException ipe){
			m_lastChanged = null;
		}

		// The parent link must be set again because m_template was replaced by a fresh instance
		// above.
		m_template.setParent(this);
	}

	public Collection getTemplateNames() {
		Vector names = new Vector(1);
		names.add(getName());
		return names;
	}

	public DOType getSDOType() {
		return s_type;
	}
	
	/**
	 * The key is the template id as a decimal string, for example id 42 gives "42".
	 */
	private ElementKey getResourceGroupKey(){
		return new ElementKey(new Long(m_template.getId()).toString());
	}

	/**
	 * Compares by identity and returns null for any template other than the wrapped one. Otherwise
	 * it combines "DocTemplates", this element's id and the group key; both come from the template
	 * id, so id 42 passes 42 and "42".
	 */
	public String getCombinedResourceKey(DataPresentationTemplate template) {
		if (m_template != template)
			return null;
		return ConfigurationModelUtils.createCombinedResourceKey(
				"DocTemplates", 
				getId(), 
				getResourceGroupKey()
			);
	}
	
	public boolean isDocumentTemplate(){
		return true;
	}

	public String toXML(int ident, IXMLHelper helper) {
		StringBuffer buffer = new StringBuffer();
		Utils.identLine(ident, buffer);
		buffer.append("<");
		buffer.append("document_definition");
		buffer.append(" name=\"");
		// getName reads from the template, so when the parser has not yet seen a
		// presentation_definition child, the name held in m_name is used instead.
		buffer.append(ParserUtils.toXMLString(null == m_template ? m_name : getName()));
		buffer.append("\" user_access=\"");
		// Access levels other than FULL and RO are written as "none", which the parser maps back
		// to END_USER_ACCESS_NONE.
		String acl = "none";
		if (m_endUserAcl == IDocTemplateDefinition.END_USER_ACCESS_FULL)
			acl = "full";
		else if (m_endUserAcl == IDocTemplateDefinition.END_USER_ACCESS_RO)
			acl = "read_only";
		buffer.append(acl);
		buffer.append("\"");
		addCategoryToXML(buffer);
		addLastChangedToXML(buffer);
		if (m_query instanceof String){
			buffer.append(" query_name=\"");
			buffer.append(ParserUtils.toXMLString((String)m_query));
			buffer.append("\"");
		}
		buffer.append("> \r\n");
		
		if (null != m_template){
			buffer.append(m_template.toXML(ident + 2, helper));
			buffer.append("\r\n");
		}
		if (m_query instanceof Query){
			buffer.append(((Query)m_query).toXML(ident + 2, helper));
			buffer.append("\r\n");
		}
		descriptionToXML(ident + 2, helper, buffer);
		
		Utils.identLine(ident, buffer);
		buffer.append("</");
		buffer.append("document_definition");
		buffer.append(">");
		return buffer.toString();
	}

	/**
	 * The attribute names registered here must match the ones read and written by asDataObject and
	 * initialiseFromDataObject. The nested types are taken from freshly created Query and
	 * DataPresentationTemplate instances. Any exception leaves the type with only the attributes
	 * added before it.
	 */
	private void initType(){
		s_type = new SDOType("DocTemplateDefinitionImpl");
		try{
			s_type.addAttribute("IServParam_FQN", SDOType.STRING);
			s_type.addAttribute(ATTR_CATEGORY, SDOType.STRING);
			s_type.addAttribute(ATTR_LAST_CHANGED, SDOType.DATETIME);
			s_type.addAttribute(ATTR_QUERY, (new Query()).getSDOType());
			s_type.addAttribute(ATTR_QUERY_STR, SDOType.STRING);
			s_type.addAttribute(ATTR_ACL, SDOType.INT32);
			s_type.addAttribute(ATTR_TEMPLATE, (new DataPresentationTemplate()).getSDOType());
		}catch(Exception e){
			//Ignore
		}
	}
	
	public static class XMLParser extends AbstractXMLParser{
		public static final String ELEMENT_TAG = "document_definition";
		
		public DocTemplateDefinitionImpl m_tdef;
		public XMLParser(){
			m_tdef = new DocTemplateDefinitionImpl();
			// The constructor's default template is dropped so that a template exists only once a
			// presentation_definition child has been parsed; until then the name lives in m_name.
			m_tdef.m_template = null;
		}
		
		/**
		 * A name is required. A missing user_access keeps the NONE default, and an unrecognised
		 * value also maps to NONE. An unparseable last_changed is ignored, leaving it null. A
		 * query_definition child parsed later replaces the query_name string set here.
		 */
		public int startElement(Attributes attrs) throws SAXException{
			m_tdef.m_name = attrs.getValue("name");
			if (null == m_tdef.m_name)
				throw new SAXException("No name specified for document template");
			String s = attrs.getValue("user_access");
			if (null != s){
				if (s.equalsIgnoreCase("full"))
					m_tdef.m_endUserAcl = IDocTemplateDefinition.END_USER_ACCESS_FULL;
				else if (s.equalsIgnoreCase("read_only"))
					m_tdef.m_endUserAcl = IDocTemplateDefinition.END_USER_ACCESS_RO;
				else
					m_tdef.m_endUserAcl = IDocTemplateDefinition.END_USER_ACCESS_NONE;
			}
			m_tdef.m_query = attrs.getValue("query_name");
			m_tdef.m_category = attrs.getValue("category");
			s = attrs.getValue("last_changed");
			if (null != s){
				try{
					m_tdef.m_lastChanged = DateTimeHolder.parseDateTime(s);
				}catch(Exception e){
					//Do nothing
				}
			}

			return IXMLParser.CONTINUE_REQUEST;
		}

		protected IXMLParser createSubParser(String qName, Attributes attrs) {
			if (qName.equalsIgnoreCase("presentation_definition"))
				return new DataPresentationTemplate.XMLParser();
			else if (qName.equalsIgnoreCase("query_definition"))
				return new Query.XMLParser();

			return null;
		}

		protected String getEndElement() {
			return ELEMENT_TAG;
		}

		protected void handleCharBuffer(String qName) {
			if (qName.equalsIgnoreCase("element_description"))
				m_tdef.m_description = m_charBuffer.toString();
		}

		/**
		 * Runs after each child element ends and takes its result. The template is re-parented to
		 * the definition being built.
		 */
		protected void handleEndChild() {
			if (m_subParser instanceof DataPresentationTemplate.XMLParser){
				m_tdef.m_template = ((DataPresentationTemplate.XMLParser)m_subParser).m_template;
				m_tdef.m_template.setParent(m_tdef);
			}else if (m_subParser instanceof Query.XMLParser)
				m_tdef.m_query = ((Query.XMLParser)m_subParser).m_query;
		}
		
		/**
		 * Only element_description text is collected, and handleCharBuffer stores it as the
		 * description.
		 */
		protected boolean supportsCharBuffer(String qName){
			return qName.equalsIgnoreCase("element_description");
		}
	}
}
