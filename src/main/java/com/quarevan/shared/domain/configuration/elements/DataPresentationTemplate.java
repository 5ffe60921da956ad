/*
 * Holds a document or presentation template together with its engine type, its extra files and the
 * metadata that the engine read from it. The same fields are saved in three forms: the SDO form
 * through asDataObject and initialiseFromDataObject, the XML written by toXML, and the XML read
 * back by the nested XMLParser. A new field must therefore be added to all three, and to initType.
 * The files may be held by name only after nullResourcesData; getTemplate, getBinaryResources and
 * toXML then call fetchResources, which asks the resource provider for them under the key that the
 * parent gives. ReportExpression and SubreportInfo carry their own data object and XML forms.
 */
package com.quarevan.shared.domain.configuration.elements;

import com.quarevan.shared.data.BinaryResource;
import com.quarevan.shared.domain.configuration.AbstractConfigurationElement;
import com.quarevan.shared.domain.configuration.IConfigurationElement;
import com.quarevan.shared.domain.configuration.IIdSupport;
import com.quarevan.shared.domain.configuration.ResourceUnavailableException;
import com.quarevan.shared.domain.configuration.VersionInfo;
import com.quarevan.shared.reportdesigner.SystemCalculationInfo;
import com.quarevan.shared.reportdesigner.TableElementContainer;
import com.quarevan.shared.reportdesigner.chart.ChartInfo;
import com.quarevan.shared.utils.Utils;
import com.quarevan.shared.xml.AbstractXMLParser;
import com.quarevan.shared.xml.IXMLHelper;
import com.quarevan.shared.xml.IXMLParser;
import com.quarevan.shared.xml.ParserUtils;

import java.io.Serializable;
import java.io.StringReader;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import javax.xml.parsers.SAXParserFactory;

import org.openadaptor.dataobjects.DOType;
import org.openadaptor.dataobjects.DataObject;
import org.openadaptor.dataobjects.DataObjectException;
import org.openadaptor.dataobjects.InvalidParameterException;
import org.openadaptor.dataobjects.SDOType;
import org.openadaptor.dataobjects.SimpleDataObject;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * A document template, or a presentation of an entity or group. It holds the template file of
 * its document engine (getType), the other files the template needs, and what the engine found in
 * the template: the attribute paths, report expressions, subreports, tables, parameters,
 * scriptlets, charts, the names of the processes, queries, documents and presentations it uses,
 * and its locale strings.
 * <p>
 * The files are resources of the owner (IResourceContainer): the owner hands them to the host
 * through getLoadedResources, nullResourcesData then drops their bytes and keeps their names, and
 * getTemplate or getBinaryResources fetches them back through the resource provider under the
 * owner's combined resource key. The template is element 0 of the fetched group.
 */
public class DataPresentationTemplate extends AbstractConfigurationElement implements IConfigurationElement, IIdSupport, Serializable {
	/**
	 * -1 means that no id has been assigned; both initialiseFromDataObject and a null stored id
	 * fall back to it.
	 */
	private long m_id = -1;
	private String m_type;
	private BinaryResource m_template;
	/**
	 * The files other than the template. The field is null when there are none; fetchResources
	 * fills it with elements 1 onward of the fetched group.
	 */
	private BinaryResource[] m_resources;
	private String[] m_attrPaths;
	/**
	 * Maps a field name (String) to its ReportExpression. Only this map holds the key, so the data
	 * object and the XML both store the key next to each expression.
	 */
	private Hashtable m_reportExpressions;
	private Collection m_subreportInfos;
	private Vector m_tables;
	private String[] m_params;
	private Collection m_scriptletInfos;
	private Collection m_procNames;
	private Collection m_queryNames;
	private Collection m_docNames;
	private Collection m_presNames;
	/**
	 * The key is chart.getId() as an Integer. Loading rebuilds the key from the chart, so only the
	 * charts are written.
	 */
	private Hashtable m_charts;
	/**
	 * A HashSet, so duplicate strings collapse and the written order follows the set's iteration
	 * order, not the order in which the strings were added.
	 */
	private HashSet m_localeStrings;

	/**
	 * These names are the attribute names of the stored data object. Data saved under an old name
	 * reads back as empty, because each read treats a missing attribute as absent.
	 */
	private static final String ATTR_NAME = "Name";
	private static final String ATTR_ID = "ID";
	private static final String ATTR_DESCRIPTION = "Descr";
	private static final String ATTR_TYPE = "Type";
	private static final String ATTR_TEMPLATE = "File";
	private static final String ATTR_RESOURCES = "Res";
	private static final String ATTR_ATTR_PATHS = "Paths";
	private static final String ATTR_EXPRESSIONS = "Exprs";
	private static final String ATTR_SUBREPORTS = "SubRep";
	private static final String ATTR_TABLES = "Tables";
	private static final String ATTR_PARAMS = "Params";
	private static final String ATTR_SCRIPTLETS = "Scripts";
	private static final String ATTR_PROC_NAMES = "Procs";
	private static final String ATTR_QUERY_NAMES = "Queries";
	private static final String ATTR_DOC_NAMES = "Docs";
	private static final String ATTR_PRES_NAMES = "Pres";
	private static final String ATTR_CHARTS = "Charts";
	private static final String ATTR_LOCALE_STRINGS = "LocStr";

	/**
	 * Attributes of the two helper types: s_stringType wraps one string of a list, and s_exprType
	 * holds one entry of m_reportExpressions with its key.
	 */
	private static final String ATTR_STRING = "Str";
	private static final String ATTR_EXPR_KEY = "Key";
	private static final String ATTR_EXPR_TEXT = "Txt";
	private static final String ATTR_EXPR_PREDICATE = "Pred";
	private static final String ATTR_EXPR_CALCS = "Calc";

	/**
	 * All three types are static and built together by the first constructor. asDataObject and the
	 * string helpers need them to be set.
	 */
	private static SDOType s_type = null;
	private static SDOType s_stringType = null;
	private static SDOType s_exprType = null;

	public DataPresentationTemplate(){
		// Every way of obtaining an instance passes through here, including the parser's field, so
		// the types exist before any save or load.
		if (null == s_type)
			initType();
	}

	public long getId() {
		return m_id;
	}

	public void setId(long id) {
		m_id = id;
	}

	/**
	 * The name of the document engine that works with this template.
	 */
	public String getType() {
		return m_type;
	}

	public void setType(String type) {
		m_type = type;
	}

	/**
	 * True when the template file is held with its bytes.
	 */
	public boolean isTemplateLoaded() {
		// False both when there is no template and when only its name is held after
		// nullResourcesData.
		return null != m_template && null != m_template.getData();
	}

	/**
	 * Fetches the files first when only their names are held.
	 */
	public BinaryResource getTemplate() throws ResourceUnavailableException {
		// Fetching first means a caller never sees a name-only template while the provider can
		// supply the bytes.
		fetchResources();
		return m_template;
	}

	public void setTemplate(BinaryResource template) {
		m_template = template;
	}

	/**
	 * The files other than the template. Fetches the files first when only their names are held.
	 */
	public BinaryResource[] getBinaryResources() throws ResourceUnavailableException {
		// fetchResources replaces m_template and m_resources together, so this returns the files
		// of the same fetch as getTemplate.
		fetchResources();
		return m_resources;
	}

	public void setBinaryResources(BinaryResource[] resources) {
		m_resources = resources;
	}

	/**
	 * Drops the bytes of the files and keeps their names, so the files are fetched again when
	 * needed. New resource objects are made, so those handed out earlier keep their bytes.
	 */
	public void nullResourcesData() {
		// The bytes are dropped only from new objects, because a caller may still hold and use the
		// old objects.
		if (null != m_template)
			m_template = new BinaryResource(m_template.getName(), null);
		// Each new resource keeps the name of its original and has null data, so the array length
		// and order stay the same.
		if (null != m_resources){
			BinaryResource[] resources = new BinaryResource[m_resources.length];
			for (int i = 0; i < m_resources.length; i++)
				resources[i] = new BinaryResource(m_resources[i].getName(), null);
			m_resources = resources;
		}
	}

	/**
	 * Loads the files when the template is known by name only. The key is the one the owner gives
	 * for this template: a document template definition, or the presentations container of an
	 * entity or group.
	 *
	 * @throws ResourceUnavailableException if no provider is set, the owner gives no key or the
	 * provider fails.
	 */
	public void fetchResources() throws ResourceUnavailableException {
		// Nothing is fetched when there is no template, or when its bytes are already held. The
		// resources are thus taken as loaded whenever the template is.
		if (null == m_template || null != m_template.getData())
			return;
		// m_resourceProvider and m_parent are not set in this class. A template read from a data
		// object or XML has neither until its owner sets them.
		if (null == m_resourceProvider)
			throw new ResourceUnavailableException("Internal error. Resource provider not set for loading of template " + m_name);
		String key = null;
		// Only these two parent kinds give a key. Any other parent, or none, leaves the key null
		// and leads to the exception below.
		if (m_parent instanceof ITemplateContainer)
			key = ((ITemplateContainer)m_parent).getCombinedResourceKey(this);
		else if (m_parent instanceof PresentationTemplateContainer)
			key = ((PresentationTemplateContainer)m_parent).getCombinedResourceKey(this);
		if (null == key)
			throw new ResourceUnavailableException("No resource key for template " + m_name);

		// The provider returns the whole group, with the template at element 0.
		BinaryResource[] br = (BinaryResource[])m_resourceProvider.fetchResource(this, key);
		// Nothing returned keeps the names, so a later call tries again.
		if (null == br || br.length == 0)
			return;
		m_template = br[0];
		// For example, a group of 3 files gives the template br[0] and a 2-element m_resources
		// holding br[1] and br[2]. A group of 1 clears m_resources.
		if (br.length == 1)
			m_resources = null;
		else{
			m_resources = new BinaryResource[br.length - 1];
			System.arraycopy(br, 1, m_resources, 0, m_resources.length);
		}
	}

	public String[] getAttributePaths() {
		return m_attrPaths;
	}

	public void setAttributePaths(String[] paths) {
		m_attrPaths = paths;
	}

	/**
	 * Adds the paths not held yet, after the ones held. A null collection adds nothing.
	 */
	public void addAttributePaths(Collection paths) {
		// Nothing is added for a null or empty collection, and m_attrPaths is kept as it is,
		// including null.
		if (null == paths || paths.size() == 0)
			return;
		// Copies the held paths first, so they keep their places and the new ones follow.
		Vector v = new Vector();
		if (null != m_attrPaths){
			for (int i = 0; i < m_attrPaths.length; i++)
				v.add(m_attrPaths[i]);
		}
		Iterator iter = paths.iterator();
		while (iter.hasNext()){
			Object path = iter.next();
			// Vector.contains compares with equals, so duplicates inside the added collection are
			// dropped as well. For example, held {a, b} plus [b, c, c] gives {a, b, c}.
			if (!v.contains(path))
				v.add(path);
		}
		// The array is replaced rather than grown, so an array handed out earlier by
		// getAttributePaths does not change.
		m_attrPaths = (String[])v.toArray(new String[v.size()]);
	}

	/**
	 * @param expressions name (String) to ReportExpression
	 */
	public void setReportCorrespondenceTables(Hashtable expressions) {
		m_reportExpressions = expressions;
	}

	/**
	 * @return collection of SubreportInfo, or null
	 */
	public Collection getSubreportInfos() {
		return m_subreportInfos;
	}

	public void setSubreportInfos(Collection infos) {
		m_subreportInfos = infos;
	}

	/**
	 * @param tables vector of TableElementContainer
	 */
	public void setTables(Vector tables) {
		m_tables = tables;
	}

	public void setParameters(String[] params) {
		m_params = params;
	}

	/**
	 * @param infos collection of SystemCalculationInfo
	 */
	public void setScriptletInfos(Collection infos) {
		m_scriptletInfos = infos;
	}

	public Collection getProcessNames() {
		return m_procNames;
	}

	public void setProcessNames(Collection names) {
		m_procNames = names;
	}

	public Collection getQueryNames() {
		return m_queryNames;
	}

	public void setQueryNames(Collection names) {
		m_queryNames = names;
	}

	public Collection getDocumentNames() {
		return m_docNames;
	}

	public void setDocumentNames(Collection names) {
		m_docNames = names;
	}

	public Collection getPresentationNames() {
		return m_presNames;
	}

	public void setPresentationNames(Collection names) {
		m_presNames = names;
	}

	/**
	 * @param charts chart id (Integer) to ChartInfo
	 */
	public void setCharts(Hashtable charts) {
		m_charts = charts;
	}

	/**
	 * The default values of the locale strings the template uses, or null.
	 */
	public HashSet getLocaleStrings() {
		return m_localeStrings;
	}

	public void setLocaleStrings(HashSet strings) {
		m_localeStrings = strings;
	}

	/**
	 * No model controller handles a template on its own; its owner's controller does.
	 */
	public String getModelControllerClassName() {
		// Returning null tells callers that no controller of its own exists for this element.
		return null;
	}

	/**
	 * Copies by writing to a data object at version 0.34 and reading it back, the id included.
	 * The files are copied as they are held, with or without their bytes. The copy has no owner,
	 * so it cannot fetch files. Returns null if reading back fails.
	 */
	public IConfigurationElement deepCopy() {
		// The copy has a new object for every nested value, but no parent and no resource
		// provider.
		DataPresentationTemplate copy = new DataPresentationTemplate();
		VersionInfo vi = new VersionInfo();
		vi.fromString("0.34");
		try{
			// Only DataObjectException is caught, so null is returned when reading back fails that
			// way.
			copy.initialiseFromDataObject(asDataObject(vi), vi);
		}catch(DataObjectException e){
			return null;
		}
		return copy;
	}

	/**
	 * Every list is written as an array of data objects. An empty list is stored as null, so null
	 * and empty both read back as null.
	 */
	public DataObject asDataObject(VersionInfo productVersion) {
		DataObject dob = new SimpleDataObject(s_type);
		// An InvalidParameterException stops the remaining sets, so the object returned then holds
		// only the attributes set before it.
		try{
			dob.setAttributeValue(ATTR_NAME, m_name);
			dob.setAttributeValue(ATTR_ID, new Long(m_id));
			dob.setAttributeValue(ATTR_DESCRIPTION, m_description);
			dob.setAttributeValue(ATTR_TYPE, m_type);
			// The template is a one-element array, read back from element 0.
			if (null == m_template)
				dob.setAttributeValue(ATTR_TEMPLATE, null);
			else
				dob.setAttributeValue(ATTR_TEMPLATE, new DataObject[]{m_template.asDataObject()});
			// The resources are written as they are held, with or without their bytes; no fetch
			// happens here.
			if (null == m_resources || m_resources.length == 0)
				dob.setAttributeValue(ATTR_RESOURCES, null);
			else{
				DataObject[] d = new DataObject[m_resources.length];
				for (int i = 0; i < m_resources.length; i++)
					d[i] = m_resources[i].asDataObject();
				dob.setAttributeValue(ATTR_RESOURCES, d);
			}
			dob.setAttributeValue(ATTR_ATTR_PATHS, toStringDataObjects(m_attrPaths));
			if (null == m_reportExpressions || m_reportExpressions.size() == 0)
				dob.setAttributeValue(ATTR_EXPRESSIONS, null);
			else{
				// The Hashtable's entries are flattened into key/text/flag objects in the table's
				// iteration order, which need not match insertion order.
				DataObject[] d = new DataObject[m_reportExpressions.size()];
				int i = 0;
				Iterator iter = m_reportExpressions.entrySet().iterator();
				while (iter.hasNext()){
					Map.Entry entry = (Map.Entry)iter.next();
					ReportExpression expr = (ReportExpression)entry.getValue();
					d[i] = new SimpleDataObject(s_exprType);
					d[i].setAttributeValue(ATTR_EXPR_KEY, entry.getKey());
					d[i].setAttributeValue(ATTR_EXPR_TEXT, expr.m_exprText);
					d[i].setAttributeValue(ATTR_EXPR_PREDICATE, new Boolean(expr.m_isPredicate));
					d[i].setAttributeValue(ATTR_EXPR_CALCS, new Boolean(expr.m_forCalcs));
					i++;
				}
				dob.setAttributeValue(ATTR_EXPRESSIONS, d);
			}
			if (null == m_subreportInfos || m_subreportInfos.size() == 0)
				dob.setAttributeValue(ATTR_SUBREPORTS, null);
			else{
				// Each SubreportInfo writes its own data object, which carries its query and
				// parameters.
				DataObject[] d = new DataObject[m_subreportInfos.size()];
				int i = 0;
				Iterator iter = m_subreportInfos.iterator();
				while (iter.hasNext())
					d[i++] = ((SubreportInfo)iter.next()).asDataObject();
				dob.setAttributeValue(ATTR_SUBREPORTS, d);
			}
			if (null == m_tables || m_tables.size() == 0)
				dob.setAttributeValue(ATTR_TABLES, null);
			else{
				// The tables are written by index, so their Vector order is kept.
				DataObject[] d = new DataObject[m_tables.size()];
				for (int i = 0; i < d.length; i++)
					d[i] = ((TableElementContainer)m_tables.get(i)).asDataObject();
				dob.setAttributeValue(ATTR_TABLES, d);
			}
			// The parameters are a String[] while the names below are Collections;
			// toStringDataObjects accepts both.
			dob.setAttributeValue(ATTR_PARAMS, toStringDataObjects(m_params));
			if (null == m_scriptletInfos || m_scriptletInfos.size() == 0)
				dob.setAttributeValue(ATTR_SCRIPTLETS, null);
			else{
				DataObject[] d = new DataObject[m_scriptletInfos.size()];
				int i = 0;
				Iterator iter = m_scriptletInfos.iterator();
				while (iter.hasNext())
					d[i++] = ((SystemCalculationInfo)iter.next()).asDataObject();
				dob.setAttributeValue(ATTR_SCRIPTLETS, d);
			}
			dob.setAttributeValue(ATTR_PROC_NAMES, toStringDataObjects(m_procNames));
			dob.setAttributeValue(ATTR_QUERY_NAMES, toStringDataObjects(m_queryNames));
			dob.setAttributeValue(ATTR_DOC_NAMES, toStringDataObjects(m_docNames));
			dob.setAttributeValue(ATTR_PRES_NAMES, toStringDataObjects(m_presNames));
			// A chart's key is its id, so only the charts are stored.
			if (null == m_charts || m_charts.size() == 0)
				dob.setAttributeValue(ATTR_CHARTS, null);
			else{
				DataObject[] d = new DataObject[m_charts.size()];
				int i = 0;
				// Only the values are written, because the key is rebuilt from each chart's id on
				// loading.
				Iterator iter = m_charts.values().iterator();
				while (iter.hasNext())
					d[i++] = ((ChartInfo)iter.next()).asDataObject();
				dob.setAttributeValue(ATTR_CHARTS, d);
			}
			dob.setAttributeValue(ATTR_LOCALE_STRINGS, toStringDataObjects(m_localeStrings));
		}catch(InvalidParameterException ipe){
			//Ignore
		}
		return dob;
	}

	/**
	 * Every attribute is read on its own, and a missing one leaves its field empty. Old document
	 * definitions hand in their own data object, which holds some of these attributes only.
	 */
	public void initialiseFromDataObject(DataObject dob, VersionInfo productVersion) throws DataObjectException {
		// Each attribute is read in its own try, so an attribute missing from an old layout leaves
		// only its own field empty.
		try{
			m_name = (String)dob.getAttributeValue(ATTR_NAME);
		}catch(InvalidParameterException ipe){
			m_name = null;
		}
		try{
			Long id = (Long)dob.getAttributeValue(ATTR_ID);
			// A null stored id maps to -1, the same value as a missing one.
			m_id = null == id ? -1 : id.longValue();
		}catch(InvalidParameterException ipe){
			m_id = -1;
		}
		try{
			m_description = (String)dob.getAttributeValue(ATTR_DESCRIPTION);
		}catch(InvalidParameterException ipe){
			m_description = null;
		}
		try{
			m_type = (String)dob.getAttributeValue(ATTR_TYPE);
		}catch(InvalidParameterException ipe){
			m_type = null;
		}
		// The field is reset before the read, so a missing attribute leaves null rather than the
		// value from an earlier load.
		m_template = null;
		try{
			DataObject[] d = (DataObject[])dob.getAttributeValue(ATTR_TEMPLATE);
			if (null != d && d.length > 0){
				m_template = new BinaryResource();
				// Only element 0 is read, matching the one-element array that asDataObject writes.
				m_template.initialiseFromDataObject(d[0]);
			}
		}catch(InvalidParameterException ipe){
			//Ignore
		}
		// Reset first for the same reason as the template; every list field below is reset the
		// same way.
		m_resources = null;
		try{
			DataObject[] d = (DataObject[])dob.getAttributeValue(ATTR_RESOURCES);
			if (null != d && d.length > 0){
				m_resources = new BinaryResource[d.length];
				for (int i = 0; i < d.length; i++){
					m_resources[i] = new BinaryResource();
					m_resources[i].initialiseFromDataObject(d[i]);
				}
			}
		}catch(InvalidParameterException ipe){
			//Ignore
		}
		// readStrings returns null for missing or empty lists, and the field follows it to null.
		Vector v = readStrings(dob, ATTR_ATTR_PATHS);
		m_attrPaths = null == v ? null : (String[])v.toArray(new String[v.size()]);
		m_reportExpressions = null;
		try{
			DataObject[] d = (DataObject[])dob.getAttributeValue(ATTR_EXPRESSIONS);
			if (null != d && d.length > 0){
				m_reportExpressions = new Hashtable();
				for (int i = 0; i < d.length; i++){
					// A null flag counts as false. The map is assigned before the loop, so an
					// exception on one entry keeps the entries read before it and skips the rest.
					Boolean isPredicate = (Boolean)d[i].getAttributeValue(ATTR_EXPR_PREDICATE);
					Boolean forCalcs = (Boolean)d[i].getAttributeValue(ATTR_EXPR_CALCS);
					ReportExpression expr = new ReportExpression((String)d[i].getAttributeValue(ATTR_EXPR_TEXT),
							null != isPredicate && isPredicate.booleanValue(), null != forCalcs && forCalcs.booleanValue());
					// Hashtable.put throws NullPointerException for a null key or value, so an
					// entry with no stored key is not kept.
					m_reportExpressions.put(d[i].getAttributeValue(ATTR_EXPR_KEY), expr);
				}
			}
		}catch(InvalidParameterException ipe){
			//Ignore
		}
		m_subreportInfos = null;
		try{
			DataObject[] d = (DataObject[])dob.getAttributeValue(ATTR_SUBREPORTS);
			if (null != d && d.length > 0){
				// A Vector keeps the stored order of the subreports.
				m_subreportInfos = new Vector(d.length);
				for (int i = 0; i < d.length; i++){
					SubreportInfo info = new SubreportInfo();
					info.initialiseFromDataObject(d[i]);
					m_subreportInfos.add(info);
				}
			}
		}catch(InvalidParameterException ipe){
			//Ignore
		}
		m_tables = null;
		try{
			DataObject[] d = (DataObject[])dob.getAttributeValue(ATTR_TABLES);
			if (null != d && d.length > 0){
				m_tables = new Vector(d.length);
				for (int i = 0; i < d.length; i++){
					TableElementContainer table = new TableElementContainer();
					// An InvalidParameterException from a table stops the loop, and the tables
					// read so far stay in m_tables.
					table.initialiseFromDataObject(d[i]);
					m_tables.add(table);
				}
			}
		}catch(InvalidParameterException ipe){
			//Ignore
		}
		// The read reuses v; the parameters become a String[] like the paths.
		v = readStrings(dob, ATTR_PARAMS);
		m_params = null == v ? null : (String[])v.toArray(new String[v.size()]);
		m_scriptletInfos = null;
		try{
			DataObject[] d = (DataObject[])dob.getAttributeValue(ATTR_SCRIPTLETS);
			if (null != d && d.length > 0){
				m_scriptletInfos = new Vector(d.length);
				for (int i = 0; i < d.length; i++){
					SystemCalculationInfo info = new SystemCalculationInfo();
					info.initialiseFromDataObject(d[i]);
					m_scriptletInfos.add(info);
				}
			}
		}catch(InvalidParameterException ipe){
			//Ignore
		}
		// These lists are kept as Vectors, the form readStrings returns.
		m_procNames = readStrings(dob, ATTR_PROC_NAMES);
		m_queryNames = readStrings(dob, ATTR_QUERY_NAMES);
		m_docNames = readStrings(dob, ATTR_DOC_NAMES);
		m_presNames = readStrings(dob, ATTR_PRES_NAMES);
		m_charts = null;
		try{
			DataObject[] d = (DataObject[])dob.getAttributeValue(ATTR_CHARTS);
			if (null != d && d.length > 0){
				m_charts = new Hashtable();
				for (int i = 0; i < d.length; i++){
					ChartInfo chart = new ChartInfo();
					chart.initialiseFromDataObject(d[i]);
					// The key is rebuilt from the chart's id, so two stored charts with the same
					// id leave only the later one.
					m_charts.put(new Integer(chart.getId()), chart);
				}
			}
		}catch(InvalidParameterException ipe){
			//Ignore
		}
		v = readStrings(dob, ATTR_LOCALE_STRINGS);
		// Wrapping the list in a HashSet drops any duplicate strings that were stored.
		m_localeStrings = null == v ? null : new HashSet(v);
	}

	public DOType getSDOType() {
		return s_type;
	}

	/**
	 * Writes the files too, fetching them first when only their names are held. Files that cannot
	 * be fetched are left out.
	 */
	public String toXML(int ident, IXMLHelper helper) {
		// The element opens with the name (when set), the id and the type (when set), followed by
		// the description.
		StringBuffer buffer = new StringBuffer();
		Utils.identLine(ident, buffer);
		buffer.append("<");
		buffer.append(XMLParser.ELEMENT_TAG);
		if (null != m_name){
			buffer.append(" name=\"");
			buffer.append(ParserUtils.toXMLString(m_name));
			buffer.append("\"");
		}
		buffer.append(" id=\"");
		buffer.append(m_id);
		buffer.append("\"");
		if (null != m_type){
			buffer.append(" type=\"");
			buffer.append(ParserUtils.toXMLString(m_type));
			buffer.append("\"");
		}
		buffer.append("> \r\n");
		descriptionToXML(ident + 2, helper, buffer);

		BinaryResource template = null;
		BinaryResource[] resources = null;
		// If getTemplate succeeds, the fetch inside getBinaryResources returns at once because the
		// template then holds its bytes. If getTemplate fails, both locals stay null.
		try{
			template = getTemplate();
			resources = getBinaryResources();
		}catch(ResourceUnavailableException rue){
			// A failed fetch only leaves out the file elements; the rest of the element is still
			// written.
			System.err.println("Unable to fetch the files of template " + m_name);
		}
		// The template is the binary_file outside template_resources.
		if (null != template){
			buffer.append(template.toXML(ident + 2));
			buffer.append("\r\n");
		}
		// An empty array writes no wrapper, just as a null array does.
		if (null != resources && resources.length > 0){
			Utils.identLine(ident + 2, buffer);
			buffer.append("<template_resources> \r\n");
			for (int i = 0; i < resources.length; i++){
				buffer.append(resources[i].toXML(ident + 4));
				buffer.append("\r\n");
			}
			Utils.identLine(ident + 2, buffer);
			buffer.append("</template_resources> \r\n");
		}
		stringsToXML(ident + 2, "attribute_path", m_attrPaths, buffer);
		if (null != m_reportExpressions){
			Iterator iter = m_reportExpressions.entrySet().iterator();
			while (iter.hasNext()){
				Map.Entry entry = (Map.Entry)iter.next();
				// Each expression writes its key as the name attribute, which the parser uses as
				// the map key.
				buffer.append(((ReportExpression)entry.getValue()).toXML(ident + 2, (String)entry.getKey()));
			}
		}
		if (null != m_subreportInfos){
			Iterator iter = m_subreportInfos.iterator();
			while (iter.hasNext())
				buffer.append(((SubreportInfo)iter.next()).toXML(ident + 2));
		}
		if (null != m_tables){
			Iterator iter = m_tables.iterator();
			while (iter.hasNext())
				buffer.append(((TableElementContainer)iter.next()).toXML(ident + 2, helper));
		}
		// The same helper writes the String[] lists and the Collection lists.
		stringsToXML(ident + 2, "report_parameter", m_params, buffer);
		if (null != m_scriptletInfos){
			Iterator iter = m_scriptletInfos.iterator();
			while (iter.hasNext()){
				buffer.append(((SystemCalculationInfo)iter.next()).toXML(ident + 2));
				buffer.append("\r\n");
			}
		}
		stringsToXML(ident + 2, "process_name", m_procNames, buffer);
		stringsToXML(ident + 2, "query_name", m_queryNames, buffer);
		stringsToXML(ident + 2, "document_name", m_docNames, buffer);
		stringsToXML(ident + 2, "presentation_name", m_presNames, buffer);
		// Only the values are written here too; the parser rebuilds each key from the chart's id.
		if (null != m_charts){
			Iterator iter = m_charts.values().iterator();
			while (iter.hasNext()){
				buffer.append(((ChartInfo)iter.next()).toXML(ident + 2));
				buffer.append("\r\n");
			}
		}
		// The locale strings are written in the HashSet's iteration order.
		stringsToXML(ident + 2, "report_string", m_localeStrings, buffer);

		Utils.identLine(ident, buffer);
		buffer.append("</");
		buffer.append(XMLParser.ELEMENT_TAG);
		buffer.append(">");
		return buffer.toString();
	}

	/**
	 * Accepts a String[] or a Collection of String. For a null list it writes nothing; otherwise
	 * it writes one escaped text element per string.
	 */
	private static void stringsToXML(int ident, String tag, Object strings, StringBuffer buffer){
		Collection c = (strings instanceof String[]) ? Arrays.asList((String[])strings) : (Collection)strings;
		if (null == c)
			return;
		Iterator iter = c.iterator();
		while (iter.hasNext()){
			Utils.identLine(ident, buffer);
			buffer.append("<").append(tag).append(">");
			buffer.append(ParserUtils.toXMLString((String)iter.next()));
			buffer.append("</").append(tag).append("> \r\n");
		}
	}

	/**
	 * A string list (a String[] or a collection of String) as data objects, or null when empty.
	 */
	private static DataObject[] toStringDataObjects(Object strings) throws InvalidParameterException {
		// For example, String[]{"a", "b"} gives two objects whose Str attributes are "a" and "b".
		// A null list or an empty array gives null.
		Collection c = (strings instanceof String[]) ? Arrays.asList((String[])strings) : (Collection)strings;
		if (null == c || c.size() == 0)
			return null;
		DataObject[] d = new DataObject[c.size()];
		int i = 0;
		Iterator iter = c.iterator();
		while (iter.hasNext()){
			d[i] = new SimpleDataObject(s_stringType);
			// Each object is built from s_stringType, so this needs initType to have run.
			d[i++].setAttributeValue(ATTR_STRING, iter.next());
		}
		return d;
	}

	/**
	 * The string list stored under attrName, or null when it is missing or empty.
	 */
	private static Vector readStrings(DataObject dob, String attrName){
		// A missing attribute, on the list or on any element, makes the whole list read as null.
		try{
			DataObject[] d = (DataObject[])dob.getAttributeValue(attrName);
			if (null == d || d.length == 0)
				return null;
			Vector v = new Vector(d.length);
			for (int i = 0; i < d.length; i++)
				v.add(d[i].getAttributeValue(ATTR_STRING));
			return v;
		}catch(InvalidParameterException ipe){
			return null;
		}
	}

	/**
	 * s_type is assigned first, so an exception while adding attributes still leaves it set, and
	 * later constructors do not build it again.
	 */
	private void initType(){
		s_type = new SDOType("DataPresentationTemplate");
		s_stringType = new SDOType("DataPresentationTemplateString");
		s_exprType = new SDOType("DataPresentationTemplateExpression");
		try{
			// The helper types are filled before they are used as attribute types of s_type.
			s_stringType.addAttribute(ATTR_STRING, SDOType.STRING);
			s_exprType.addAttribute(ATTR_EXPR_KEY, SDOType.STRING);
			s_exprType.addAttribute(ATTR_EXPR_TEXT, SDOType.STRING);
			s_exprType.addAttribute(ATTR_EXPR_PREDICATE, SDOType.BOOLEAN);
			s_exprType.addAttribute(ATTR_EXPR_CALCS, SDOType.BOOLEAN);

			s_type.addAttribute(ATTR_NAME, SDOType.STRING);
			s_type.addAttribute(ATTR_ID, SDOType.INT64);
			s_type.addAttribute(ATTR_DESCRIPTION, SDOType.STRING);
			s_type.addAttribute(ATTR_TYPE, SDOType.STRING);
			// The template and the resources share the BinaryResource type; the template is stored
			// as a one-element array of it.
			DOType brType = new BinaryResource().getSDOType();
			s_type.addAttribute(ATTR_TEMPLATE, brType);
			s_type.addAttribute(ATTR_RESOURCES, brType);
			s_type.addAttribute(ATTR_ATTR_PATHS, s_stringType);
			s_type.addAttribute(ATTR_EXPRESSIONS, s_exprType);
			// Constructing a SubreportInfo here also builds its own static types, which it gives
			// through getSDOType.
			s_type.addAttribute(ATTR_SUBREPORTS, new SubreportInfo().getSDOType());
			s_type.addAttribute(ATTR_TABLES, new TableElementContainer().getSDOType());
			s_type.addAttribute(ATTR_PARAMS, s_stringType);
			s_type.addAttribute(ATTR_SCRIPTLETS, new SystemCalculationInfo().getSDOType());
			s_type.addAttribute(ATTR_PROC_NAMES, s_stringType);
			s_type.addAttribute(ATTR_QUERY_NAMES, s_stringType);
			s_type.addAttribute(ATTR_DOC_NAMES, s_stringType);
			s_type.addAttribute(ATTR_PRES_NAMES, s_stringType);
			s_type.addAttribute(ATTR_CHARTS, new ChartInfo().getSDOType());
			s_type.addAttribute(ATTR_LOCALE_STRINGS, s_stringType);
		}catch(Exception e){
			//Ignore
		}
	}

	/**
	 * Reads the element that toXML writes. The lists stored in arrays are collected in Vectors and
	 * set on the template only in handleEndElement.
	 */
	public static class XMLParser extends AbstractXMLParser{
		public static final String ELEMENT_TAG = "presentation_definition";

		/**
		 * The result of the parse. It is filled in place as events arrive.
		 */
		public DataPresentationTemplate m_template = new DataPresentationTemplate();

		/**
		 * Parse-time state only: whether the current binary_file lies inside template_resources,
		 * and the lists collected so far.
		 */
		private transient boolean m_inResources;
		private transient Vector m_resources;
		private transient Vector m_attrPaths;
		private transient Vector m_params;

		public int startElement(Attributes attrs) throws SAXException{
			m_template.m_name = attrs.getValue("name");
			String s = attrs.getValue("id");
			if (null != s)
				m_template.m_id = Long.parseLong(s);
			m_template.m_type = attrs.getValue("type");
			return IXMLParser.CONTINUE_REQUEST;
		}

		/**
		 * The template_resources wrapper has no sub-parser of its own; it only flips m_inResources.
		 */
		public int startChild(String qName, Attributes attrs) throws SAXException{
			// The flag is set only while no sub-parser is active, so a nested element with the
			// same name is passed to that sub-parser instead.
			if (null == m_subParser && qName.equalsIgnoreCase("template_resources")){
				m_inResources = true;
				return IXMLParser.CONTINUE_REQUEST;
			}
			return super.startChild(qName, attrs);
		}

		public int endElement(String qName) throws SAXException{
			// Clearing the flag here makes any later binary_file the template again.
			if (null == m_subParser && qName.equalsIgnoreCase("template_resources")){
				m_inResources = false;
				return IXMLParser.CONTINUE_REQUEST;
			}
			return super.endElement(qName);
		}

		/**
		 * Each child type that has its own parser gets a new instance. Text-only children, such as
		 * attribute_path, return null and are taken through the char buffer.
		 */
		protected IXMLParser createSubParser(String qName, Attributes attrs) {
			if (qName.equalsIgnoreCase(BinaryResource.XMLParser.ELEMENT_TAG))
				return new BinaryResource.XMLParser();
			else if (qName.equalsIgnoreCase(ReportExpression.XMLParser.ELEMENT_TAG))
				return new ReportExpression.XMLParser();
			else if (qName.equalsIgnoreCase(SubreportInfo.XMLParser.ELEMENT_TAG))
				return new SubreportInfo.XMLParser();
			else if (qName.equalsIgnoreCase(TableElementContainer.XMLParser.ELEMENT_TAG))
				return new TableElementContainer.XMLParser();
			else if (qName.equalsIgnoreCase(SystemCalculationInfo.XMLParser.ELEMENT_TAG))
				return new SystemCalculationInfo.XMLParser();
			else if (qName.equalsIgnoreCase(ChartInfo.XMLParser.ELEMENT_TAG))
				return new ChartInfo.XMLParser();
			return null;
		}

		protected void handleEndChild() {
			// Inside template_resources a file is added to the resources. Outside, it becomes the
			// template, and a second file outside replaces the first.
			if (m_subParser instanceof BinaryResource.XMLParser){
				BinaryResource br = ((BinaryResource.XMLParser)m_subParser).m_br;
				if (m_inResources){
					if (null == m_resources)
						m_resources = new Vector();
					m_resources.add(br);
				}else
					m_template.m_template = br;
			}else if (m_subParser instanceof ReportExpression.XMLParser){
				ReportExpression.XMLParser p = (ReportExpression.XMLParser)m_subParser;
				if (null == m_template.m_reportExpressions)
					m_template.m_reportExpressions = new Hashtable();
				// Hashtable.put throws NullPointerException when the expression element has no
				// name attribute.
				m_template.m_reportExpressions.put(p.m_fieldName, p.m_expr);
			}else if (m_subParser instanceof SubreportInfo.XMLParser){
				if (null == m_template.m_subreportInfos)
					m_template.m_subreportInfos = new Vector();
				m_template.m_subreportInfos.add(((SubreportInfo.XMLParser)m_subParser).m_info);
			}else if (m_subParser instanceof TableElementContainer.XMLParser){
				if (null == m_template.m_tables)
					m_template.m_tables = new Vector();
				m_template.m_tables.add(((TableElementContainer.XMLParser)m_subParser).m_table);
			}else if (m_subParser instanceof SystemCalculationInfo.XMLParser){
				if (null == m_template.m_scriptletInfos)
					m_template.m_scriptletInfos = new Vector();
				m_template.m_scriptletInfos.add(((SystemCalculationInfo.XMLParser)m_subParser).m_info);
			}else if (m_subParser instanceof ChartInfo.XMLParser){
				ChartInfo chart = ((ChartInfo.XMLParser)m_subParser).m_ci;
				if (null == m_template.m_charts)
					m_template.m_charts = new Hashtable();
				// As in loading, a later chart with the same id replaces the earlier one.
				m_template.m_charts.put(new Integer(chart.getId()), chart);
			}
		}

		protected void handleCharBuffer(String qName) {
			// The collected text of the element that just ended; only names listed in
			// supportsCharBuffer arrive here.
			String s = m_charBuffer.toString();
			if (qName.equalsIgnoreCase("element_description"))
				m_template.m_description = s;
			else if (qName.equalsIgnoreCase("attribute_path")){
				if (null == m_attrPaths)
					m_attrPaths = new Vector();
				m_attrPaths.add(s);
			}else if (qName.equalsIgnoreCase("report_parameter")){
				if (null == m_params)
					m_params = new Vector();
				m_params.add(s);
			}else if (qName.equalsIgnoreCase("process_name")){
				// The name lists are added directly to the template as Vectors, the same type that
				// loading from a data object gives.
				if (null == m_template.m_procNames)
					m_template.m_procNames = new Vector();
				m_template.m_procNames.add(s);
			}else if (qName.equalsIgnoreCase("query_name")){
				if (null == m_template.m_queryNames)
					m_template.m_queryNames = new Vector();
				m_template.m_queryNames.add(s);
			}else if (qName.equalsIgnoreCase("document_name")){
				if (null == m_template.m_docNames)
					m_template.m_docNames = new Vector();
				m_template.m_docNames.add(s);
			}else if (qName.equalsIgnoreCase("presentation_name")){
				if (null == m_template.m_presNames)
					m_template.m_presNames = new Vector();
				m_template.m_presNames.add(s);
			}else if (qName.equalsIgnoreCase("report_string")){
				// The HashSet drops repeated report_string values.
				if (null == m_template.m_localeStrings)
					m_template.m_localeStrings = new HashSet();
				m_template.m_localeStrings.add(s);
			}
		}

		/**
		 * This list must name every element that handleCharBuffer handles, or that element's text
		 * is not buffered.
		 */
		protected boolean supportsCharBuffer(String qName){
			return qName.equalsIgnoreCase("element_description")
				|| qName.equalsIgnoreCase("attribute_path")
				|| qName.equalsIgnoreCase("report_parameter")
				|| qName.equalsIgnoreCase("process_name")
				|| qName.equalsIgnoreCase("query_name")
				|| qName.equalsIgnoreCase("document_name")
				|| qName.equalsIgnoreCase("presentation_name")
				|| qName.equalsIgnoreCase("report_string");
		}

		/**
		 * Lists with no elements leave their fields as they are: null on a newly parsed template.
		 */
		protected void handleEndElement() {
			if (null != m_resources)
				m_template.m_resources = (BinaryResource[])m_resources.toArray(new BinaryResource[m_resources.size()]);
			if (null != m_attrPaths)
				m_template.m_attrPaths = (String[])m_attrPaths.toArray(new String[m_attrPaths.size()]);
			if (null != m_params)
				m_template.m_params = (String[])m_params.toArray(new String[m_params.size()]);
		}

		protected String getEndElement() {
			return ELEMENT_TAG;
		}
	}

	/**
	 * An expression of the report, by the name of its field: its rule-language text, whether it
	 * is a condition, and whether it feeds calculations.
	 */
	public static class ReportExpression implements Serializable {
		/**
		 * The rule-language text of the expression; the key is kept by the owning map, not here.
		 */
		public String m_exprText;
		public boolean m_isPredicate;
		public boolean m_forCalcs;

		public ReportExpression(){
		}

		public ReportExpression(String exprText, boolean isPredicate, boolean forCalcs){
			m_exprText = exprText;
			m_isPredicate = isPredicate;
			m_forCalcs = forCalcs;
		}

		/**
		 * @param name the name of the expression's field
		 */
		public String toXML(int ident, String name){
			StringBuffer buffer = new StringBuffer();
			Utils.identLine(ident, buffer);
			buffer.append("<");
			buffer.append(XMLParser.ELEMENT_TAG);
			buffer.append(" name=\"");
			buffer.append(ParserUtils.toXMLString(name));
			buffer.append("\"");
			if (null != m_exprText){
				buffer.append(" expr=\"");
				buffer.append(ParserUtils.toXMLString(m_exprText));
				buffer.append("\"");
			}
			// The flags are written only when true, and the parser reads a missing flag as false.
			if (m_isPredicate)
				buffer.append(" predicate=\"true\"");
			if (m_forCalcs)
				buffer.append(" for_calcs=\"true\"");
			buffer.append("/> \r\n");
			return buffer.toString();
		}

		public static class XMLParser extends AbstractXMLParser{
			public static final String ELEMENT_TAG = "report_expression";

			public String m_fieldName;
			public ReportExpression m_expr = new ReportExpression();

			public int startElement(Attributes attrs) throws SAXException{
				m_fieldName = attrs.getValue("name");
				m_expr.m_exprText = attrs.getValue("expr");
				// "true".equalsIgnoreCase accepts null, so a missing attribute safely gives false.
				m_expr.m_isPredicate = "true".equalsIgnoreCase(attrs.getValue("predicate"));
				m_expr.m_forCalcs = "true".equalsIgnoreCase(attrs.getValue("for_calcs"));
				return IXMLParser.CONTINUE_REQUEST;
			}

			protected String getEndElement() {
				return ELEMENT_TAG;
			}
		}
	}

	/**
	 * A report embedded in this one: the key of the embedded template (an ElementKey delimited
	 * string whose last part is the template's name and, for a presentation, whose third part from
	 * the end is its entity or group), the query that feeds it, its parameters (name to expression
	 * text) and its number within the report.
	 */
	public static class SubreportInfo implements Serializable {
		/**
		 * The ElementKey string of the embedded template; the only attribute that
		 * initialiseFromDataObject requires.
		 */
		public String m_subreportKey;
		public Query m_query;
		public Map m_params;
		/**
		 * Zero when it is not stored.
		 */
		public int m_nmb;

		private static final String ATTR_KEY = "Key";
		private static final String ATTR_QUERY = "Query";
		private static final String ATTR_PARAMS = "Params";
		private static final String ATTR_NMB = "Nmb";
		private static final String ATTR_PARAM_NAME = "Name";
		private static final String ATTR_PARAM_EXPR = "Expr";

		private static SDOType s_type = null;
		private static SDOType s_paramType = null;

		public SubreportInfo(){
			if (null == s_type)
				initType();
		}

		/**
		 * Unlike the outer deepCopy, a failed read is ignored, so a partly filled copy is returned
		 * instead of null.
		 */
		public SubreportInfo deepCopy(){
			SubreportInfo copy = new SubreportInfo();
			try{
				copy.initialiseFromDataObject(asDataObject());
			}catch(DataObjectException e){
				//Ignore
			}
			return copy;
		}

		public SDOType getSDOType(){
			return s_type;
		}

		public DataObject asDataObject(){
			DataObject dob = new SimpleDataObject(s_type);
			try{
				dob.setAttributeValue(ATTR_KEY, m_subreportKey);
				dob.setAttributeValue(ATTR_NMB, new Integer(m_nmb));
				if (null == m_query)
					dob.setAttributeValue(ATTR_QUERY, null);
				else
					dob.setAttributeValue(ATTR_QUERY, new DataObject[]{m_query.asDataObject()});
				if (null == m_params || m_params.size() == 0)
					dob.setAttributeValue(ATTR_PARAMS, null);
				else{
					DataObject[] d = new DataObject[m_params.size()];
					int i = 0;
					Iterator iter = m_params.entrySet().iterator();
					while (iter.hasNext()){
						Map.Entry entry = (Map.Entry)iter.next();
						d[i] = new SimpleDataObject(s_paramType);
						d[i].setAttributeValue(ATTR_PARAM_NAME, entry.getKey());
						// The parameters are written in the map's iteration order; after loading,
						// the map is a HashMap.
						d[i++].setAttributeValue(ATTR_PARAM_EXPR, entry.getValue());
					}
					dob.setAttributeValue(ATTR_PARAMS, d);
				}
			}catch(InvalidParameterException ipe){
				//Ignore
			}
			return dob;
		}

		public void initialiseFromDataObject(DataObject dob) throws DataObjectException {
			// This read is outside any try, so a missing key reaches the caller, unlike every
			// other attribute.
			m_subreportKey = (String)dob.getAttributeValue(ATTR_KEY);
			try{
				Integer i = (Integer)dob.getAttributeValue(ATTR_NMB);
				// A missing or null number reads as 0.
				m_nmb = null == i ? 0 : i.intValue();
			}catch(InvalidParameterException ipe){
				m_nmb = 0;
			}
			// Reset before reading, so a missing query leaves null rather than an earlier value.
			m_query = null;
			try{
				DataObject[] d = (DataObject[])dob.getAttributeValue(ATTR_QUERY);
				if (null != d && d.length > 0){
					m_query = new Query();
					m_query.initialiseFromDataObject(d[0]);
				}
			}catch(InvalidParameterException ipe){
				//Ignore
			}
			m_params = null;
			try{
				DataObject[] d = (DataObject[])dob.getAttributeValue(ATTR_PARAMS);
				if (null != d && d.length > 0){
					m_params = new HashMap();
					for (int i = 0; i < d.length; i++)
						m_params.put(d[i].getAttributeValue(ATTR_PARAM_NAME), d[i].getAttributeValue(ATTR_PARAM_EXPR));
				}
			}catch(InvalidParameterException ipe){
				//Ignore
			}
		}

		/**
		 * The query is written as its rule-language string, which createFromRuleLanguageString
		 * reads back.
		 */
		public String toXML(int ident){
			StringBuffer buffer = new StringBuffer();
			Utils.identLine(ident, buffer);
			buffer.append("<");
			buffer.append(XMLParser.ELEMENT_TAG);
			if (null != m_subreportKey){
				buffer.append(" key=\"");
				buffer.append(ParserUtils.toXMLString(m_subreportKey));
				buffer.append("\"");
			}
			buffer.append(" nmb=\"");
			buffer.append(m_nmb);
			buffer.append("\"");
			if (null != m_query){
				buffer.append(" query=\"");
				// The query is written as its rule-language string, and the parser rebuilds it
				// with createFromRuleLanguageString.
				buffer.append(ParserUtils.toXMLString(m_query.toRuleLanguageString()));
				buffer.append("\"");
			}
			buffer.append("> \r\n");
			if (null != m_params){
				Iterator iter = m_params.entrySet().iterator();
				while (iter.hasNext()){
					Map.Entry entry = (Map.Entry)iter.next();
					Utils.identLine(ident + 2, buffer);
					buffer.append("<subreport_param name=\"");
					buffer.append(ParserUtils.toXMLString((String)entry.getKey()));
					buffer.append("\" expr=\"");
					// The cast to String means every key and value must be a String.
					buffer.append(ParserUtils.toXMLString((String)entry.getValue()));
					buffer.append("\"/> \r\n");
				}
			}
			Utils.identLine(ident, buffer);
			buffer.append("</");
			buffer.append(XMLParser.ELEMENT_TAG);
			buffer.append("> \r\n");
			return buffer.toString();
		}

		/**
		 * The XML form, which fromString reads back.
		 */
		public String toString(){
			// toString gives XML at indent 0, so fromString can read it back.
			return toXML(0);
		}

		/**
		 * Reads the form toString writes. Returns null if the text cannot be parsed.
		 */
		public static SubreportInfo fromString(String str){
			// The static parser is fed SAX events by hand. The subreport_info element goes to
			// startElement, every other element to startChild, and each end event to endElement.
			// Text is not forwarded, which is enough because this XML carries its data in
			// attributes only.
			final XMLParser parser = new XMLParser();
			try{
				SAXParserFactory saxParserFactory = SAXParserFactory.newInstance();
				// do not resolve external entities
				try{
					// A factory that does not support these features keeps its default, and the
					// parse still runs.
					saxParserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
					saxParserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				}catch(Exception e){
				}
				saxParserFactory.newSAXParser().parse(new InputSource(new StringReader(str)), new DefaultHandler(){
					public void startElement(String uri, String localName, String qName, Attributes attrs) throws SAXException{
						if (qName.equalsIgnoreCase(XMLParser.ELEMENT_TAG))
							parser.startElement(attrs);
						else
							parser.startChild(qName, attrs);
					}
					public void endElement(String uri, String localName, String qName) throws SAXException{
						parser.endElement(qName);
					}
				});
			}catch(Exception e){
				// Any parse failure, including an invalid query, returns null.
				return null;
			}
			return parser.m_info;
		}

		/**
		 * The parameter type is filled before it is used as the type of the Params attribute.
		 */
		private void initType(){
			s_type = new SDOType("SubreportInfo");
			s_paramType = new SDOType("SubreportInfoParam");
			try{
				s_paramType.addAttribute(ATTR_PARAM_NAME, SDOType.STRING);
				s_paramType.addAttribute(ATTR_PARAM_EXPR, SDOType.STRING);
				s_type.addAttribute(ATTR_KEY, SDOType.STRING);
				s_type.addAttribute(ATTR_NMB, SDOType.INT32);
				// new Query() gives the nested type of the query attribute.
				s_type.addAttribute(ATTR_QUERY, new Query().getSDOType());
				s_type.addAttribute(ATTR_PARAMS, s_paramType);
			}catch(Exception e){
				//Ignore
			}
		}

		public static class XMLParser extends AbstractXMLParser{
			public static final String ELEMENT_TAG = "subreport_info";

			public SubreportInfo m_info = new SubreportInfo();

			public int startElement(Attributes attrs) throws SAXException{
				m_info.m_subreportKey = attrs.getValue("key");
				String s = attrs.getValue("nmb");
				if (null != s)
					m_info.m_nmb = Integer.parseInt(s);
				s = attrs.getValue("query");
				if (null != s){
					try{
						// An unparseable query fails the whole parse with a SAXException that
						// names the query and the key.
						m_info.m_query = Query.createFromRuleLanguageString(s);
					}catch(Exception e){
						throw new SAXException("Invalid query " + s + " of subreport " + m_info.m_subreportKey);
					}
				}
				return IXMLParser.CONTINUE_REQUEST;
			}

			/**
			 * Each subreport_param element adds one parameter.
			 */
			public int startChild(String qName, Attributes attrs) throws SAXException{
				if (qName.equalsIgnoreCase("subreport_param")){
					if (null == m_info.m_params)
						m_info.m_params = new HashMap();
					// Each subreport_param adds one entry; a repeated name keeps the later
					// expression.
					m_info.m_params.put(attrs.getValue("name"), attrs.getValue("expr"));
					return IXMLParser.CONTINUE_REQUEST;
				}
				return super.startChild(qName, attrs);
			}

			protected String getEndElement() {
				return ELEMENT_TAG;
			}
		}
	}
}
