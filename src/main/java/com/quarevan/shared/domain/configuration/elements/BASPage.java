/*
 * Models a configurable page as a tree: a page holds ordered tabs, each tab holds ordered panel
 * infos, and each panel info places one content panel, while the page may also hold responsive
 * conditions that change tab placement. Every level converts itself to and from openadaptor
 * DataObjects against a static SDOType, writes itself as XML through an IXMLHelper, and has a
 * nested SAX sub-parser that rebuilds it from that XML. Resource calls pass down the tree from
 * page to tab to panel info to content panel, adding the frame and tab names on the way, so each
 * content panel can build its resource group key and load its HTML page from a resource provider.
 * Each class builds its static type in its first constructor call, so getSDOType returns null
 * until one instance of that class exists.
 */
package com.quarevan.shared.domain.configuration.elements;

import com.quarevan.shared.data.BadgeData;
import com.quarevan.shared.data.BinaryResource;
import com.quarevan.shared.data.FormResponsiveCondition;
import com.quarevan.shared.data.NewTabData;
import com.quarevan.shared.data.ResizingOptions;
import com.quarevan.shared.data.WindowData;
import com.quarevan.shared.domain.configuration.AbstractConfigurationElement;
import com.quarevan.shared.domain.configuration.ConfigurationModelUtils;
import com.quarevan.shared.domain.configuration.ElementKey;
import com.quarevan.shared.domain.configuration.IConfigurationElement;
import com.quarevan.shared.domain.configuration.IResourceContainer;
import com.quarevan.shared.domain.configuration.IResourceProvider;
import com.quarevan.shared.domain.configuration.ResourceUnavailableException;
import com.quarevan.shared.domain.configuration.VersionInfo;
import com.quarevan.shared.domain.configuration.modelcontrollers.PageModelController;
import com.quarevan.shared.utils.Utils;
import com.quarevan.shared.xml.AbstractXMLParser;
import com.quarevan.shared.xml.IXMLHelper;
import com.quarevan.shared.xml.IXMLParser;
import com.quarevan.shared.xml.ParserUtils;

import java.io.Serializable;
import java.util.Collection;
import java.util.Iterator;
import java.util.Vector;

import org.openadaptor.dataobjects.DOType;
import org.openadaptor.dataobjects.DataObject;
import org.openadaptor.dataobjects.DataObjectException;
import org.openadaptor.dataobjects.InvalidParameterException;
import org.openadaptor.dataobjects.SDOType;
import org.openadaptor.dataobjects.SimpleDataObject;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * A page made of tabs, with page-level tab placement, icon position, text rotation, force-tab and
 * mobile-style flags, plus optional responsive conditions. The name, description and resource
 * provider fields it uses come from the superclass; the resource container methods only loop over
 * the tabs and delegate to them.
 */
public class BASPage extends AbstractConfigurationElement implements IConfigurationElement, IResourceContainer{

	/**
	 * Vector of PageTab in display order. The constructors and every data-object load leave at
	 * least one tab here, but the XML parser sets it to null and fills it only as pagetab children
	 * finish.
	 */
	private Vector m_tabs;
	/**
	 * Set to -1 when a data object has no ID attribute or holds null for it.
	 */
	private long m_id;
	private boolean m_forceTab;
	/**
	 * Defaults are POS_TOP, POS_LEFT and TEXT_ROTATION_DEFAULT; toXML writes each of these three
	 * attributes only when its value differs from that default.
	 */
	private int		m_tabPos = EntityForm.POS_TOP;	
	private int		m_tabIconsPos = EntityForm.POS_LEFT;
	private int		m_textRotation = EntityForm.TEXT_ROTATION_DEFAULT;
	/**
	 * Written to XML only when true, and parsed as true only from the value "true".
	 */
	private boolean	m_mobileStyle;
	
	/**
	 * Stays null unless conditions are loaded or set; asDataObject and toXML both skip the
	 * conditions when the field is null.
	 */
	private Vector	m_responsiveConditions; //of PageResponsiveCondition

	/**
	 * Builds the shared static type on the first use of any constructor, then starts with one tab
	 * titled "Main", which in turn holds one panel named "Main".
	 */
	public BASPage(){
		if(s_type == null)
			initType();
		initTabs();
	}
	
	/**
	 * Wraps each ContentPanel in its own single-panel tab titled with that panel's name, keeping
	 * the given order. Every element must be a ContentPanel or the cast throws. An empty vector
	 * gives a page with no tabs, and getFirstPanel and isEmpty both need at least one tab.
	 */
	public BASPage(Vector contentPanels){
		if(s_type == null)
			initType();
		int sz = contentPanels.size();
		m_tabs = new Vector(sz);
		for(int i = 0; i < sz; i++){
			ContentPanel cp = (ContentPanel)contentPanels.get(i);
			m_tabs.add(new PageTab(cp));
		}
	}
	
	/**
	 * Replaces the whole list, so any existing tabs are dropped and only the default "Main" tab
	 * remains.
	 */
	private void initTabs(){
		m_tabs = new Vector();
		m_tabs.add(new PageTab("Main"));
	}
	
	public Vector getTabs(){
		return m_tabs;
	}
	
	public void setTabs(Vector tabs){
		m_tabs = tabs;
	}
	
	public boolean forceTab(){
		return m_forceTab;
	}
	
	public void setForceTab(boolean v){
		m_forceTab = v;
	}
	
	public boolean mobileStyle(){
		return m_mobileStyle;
	}
	
	public void setMobileStyle(boolean v){
		m_mobileStyle = v;
	}
	
	public int getTabPosition(){
		return m_tabPos;
	}
	
	public void setTabPosition(int pos){
		m_tabPos = pos;
	}
	
	public int getTabIconsPosition(){
		return m_tabIconsPos;
	}
	
	public void setTabIconsPosition(int pos){
		m_tabIconsPos = pos;
	}
	
	public int getTextRotation(){
		return m_textRotation;
	}
	
	public void setTextRotation(int value){
		m_textRotation = value;
	}
	
	public Vector getResponsiveConditions(){
		return m_responsiveConditions;
	}
	
	public void setResponsiveConditions(Vector c){
		m_responsiveConditions = c;
	}
	
	/**
	 * True only when there is exactly one tab, that tab has exactly one panel, and that panel has
	 * no HTML page name, startup command or static text. For example, two tabs give false at once,
	 * and so do one tab holding two panels. Needs at least one tab and one panel info to reach the
	 * final test.
	 */
	public boolean isEmpty(){
		if(m_tabs.size() > 1)
			return false;
		PageTab tab = (PageTab)m_tabs.firstElement();
		Vector panelInfos = tab.getPanelInfos();
		if(panelInfos.size() > 1)
			return false;
		PanelInfo pi = (PanelInfo)panelInfos.firstElement();
		return pi.m_panel.isEmpty();
	}

	/**
	 * Copies by writing this page to a data object and loading it into a new page, both with the
	 * same fixed VersionInfo. Only what asDataObject writes reaches the copy. Any load exception
	 * makes this return null instead of throwing.
	 */
	public IConfigurationElement deepCopy(){
		BASPage copy = new BASPage();
		VersionInfo vi = new VersionInfo();
		vi.fromString("0.34");
		DataObject dob = asDataObject(vi);
		try{
			copy.initialiseFromDataObject(dob, vi);
			return copy;
		}catch(Exception e){
			return null;
		}
	}

	public String getModelControllerClassName(){
		return PageModelController.class.getName();
	}

	/**
	 * Fetches without a presentation: each tab passes null presentation and frame, so content
	 * panels use this page's own resource provider and its "Pages" container keyed by this page's
	 * id.
	 */
	public void fetchResources()
		throws ResourceUnavailableException{
		if(m_tabs != null){
			Iterator iter = m_tabs.iterator();
			while(iter.hasNext()){
				PageTab tab = (PageTab)iter.next();
				tab.fetchResources(this, null, null);
			}
		}
	}	

	/**
	 * Fetches in the context of a presentation frame; content panels then use the presentation's
	 * provider and id, and build three-part keys that include the frame name.
	 */
	public void fetchResources(IApplicationPresentation pres, String frameName)
		throws ResourceUnavailableException{
		if(m_tabs != null){
			Iterator iter = m_tabs.iterator();
			while(iter.hasNext()){
				PageTab tab = (PageTab)iter.next();
				tab.fetchResources(this, pres, frameName);
			}
		}
	}	

	/**
	 * Collects one resource group key per panel info across all tabs, each keyed by tab title and
	 * panel name because the frame is null. For example, tab A with panels p and q plus tab B with
	 * panel r give three keys: [A,p], [A,q], [B,r].
	 */
	public Collection getAvailableResourceGroups(){
		Vector results = new Vector();
		Iterator iter = m_tabs.iterator();
		while(iter.hasNext()){
			PageTab tab = (PageTab)iter.next();
			tab.addAvailableResourceGroups(results, null);
		}

		return results;
	}
	
	/**
	 * Same walk as getAvailableResourceGroups, but appends to the caller's vector and passes the
	 * frame name, so every key has three parts: frame, tab and panel.
	 */
	public void addAvailableResourceGroups(Vector results, String frameName){
		Iterator iter = m_tabs.iterator();
		while(iter.hasNext()){
			PageTab tab = (PageTab)iter.next();
			tab.addAvailableResourceGroups(results, frameName);
		}
	}	

	/**
	 * Returns null, not an empty collection, when no content panel currently holds a loaded HTML
	 * page. Each group holds the HTML page first, then its extra resources.
	 */
	public Collection getLoadedResources(){
		Vector results = new Vector();
		Iterator iter = m_tabs.iterator();
		while(iter.hasNext()){
			PageTab tab = (PageTab)iter.next();
			tab.addLoadedResources(results, null);
		}
		return (results.size() > 0) ? results : null;
	}
	
	public void addLoadedResources(Vector results, String frameName){
		Iterator iter = m_tabs.iterator();
		while(iter.hasNext()){
			PageTab tab = (PageTab)iter.next();
			tab.addLoadedResources(results, frameName);
		}
	}

	/**
	 * Clears the loaded HTML page and its resources on every content panel; the next
	 * fetchResources reloads them for each panel that has an HTML page name.
	 */
	public void nullLoadedResources(){
		Iterator iter = m_tabs.iterator();
		while(iter.hasNext()){
			PageTab tab = (PageTab)iter.next();
			tab.nullLoadedResources();
		}
	}

	/**
	 * Returns the first panel of the first tab; an empty tab list or panel list makes firstElement
	 * throw NoSuchElementException.
	 */
	public ContentPanel getFirstPanel(){
		PageTab tab = (PageTab)m_tabs.firstElement();
		return tab.getFirstPanel();
	}

	/**
	 * Returns the first tab whose title equals name exactly (case-sensitive), or null. Every tab
	 * checked before the match needs a non-null title, because the title is the receiver of
	 * equals.
	 */
	public PageTab findTab(String name){
		Iterator iter = m_tabs.iterator();
		while(iter.hasNext()){
			PageTab tab = (PageTab)iter.next();
			if(tab.getTitle().equals(name))
				return tab;
		}
		return null;
	}
	
	
	/**
	 * Matches on element id and skips tabs whose id is null; with duplicate ids the first in tab
	 * order wins.
	 */
	public PageTab findTabById(String tabId){
		Iterator iter = m_tabs.iterator();
		while(iter.hasNext()){
			PageTab tab = (PageTab)iter.next();
			String id = tab.getElementId();
			if(id != null && id.equals(tabId))
				return tab;
		}
		return null;
	}

	/**
	 * Writes every page field into a SimpleDataObject of the shared type, with nested tabs and
	 * conditions as DataObject arrays. If setting an attribute throws, the remaining attributes
	 * are not set, but the object is still returned.
	 */
	public DataObject asDataObject(VersionInfo productVersion){
		DataObject dob = new SimpleDataObject(s_type);
		try{
			dob.setAttributeValue(ATTR_NAME, (Object)m_name);
			dob.setAttributeValue(ATTR_DESCRIPTION, (Object)m_description);
			dob.setAttributeValue(ATTR_ID, new Long(m_id));
			dob.setAttributeValue(ATTR_TAB_POS, new Integer(m_tabPos));
			dob.setAttributeValue(ATTR_TAB_ICONS_POS, new Integer(m_tabIconsPos));
			dob.setAttributeValue(ATTR_TEXT_ROTATION, new Integer(m_textRotation));
			dob.setAttributeValue(ATTR_FORCE_TAB, new Boolean(m_forceTab));
			dob.setAttributeValue(ATTR_MOBILE_STYLE, new Boolean(m_mobileStyle));

			// Tabs are serialised in list order so that initialiseFromDataObject rebuilds them in
			// the same order; a null list is stored as a null attribute.
			if(m_tabs != null){
				int sz = m_tabs.size();
				DataObject[] d = new DataObject[sz];
				for(int i = 0; i < sz; i++){
					PageTab tab = (PageTab)m_tabs.get(i);
					d[i] = tab.asDataObject(productVersion);
				}
				dob.setAttributeValue(ATTR_TABS, d);
			}else
				dob.setAttributeValue(ATTR_TABS, null);
			
			// Responsive conditions take no version info, unlike tabs, and a null list is stored
			// as null.
			if(m_responsiveConditions != null){
				int sz = m_responsiveConditions.size();
				DataObject[] rDobs = new DataObject[sz];
				for(int i = 0; i < sz; i++){
					PageResponsiveCondition frc = (PageResponsiveCondition)m_responsiveConditions.get(i);
					rDobs[i] = frc.asDataObject();
				}
				dob.setAttributeValue(ATTR_RESPONSIVE_COND, rDobs);
			}else
				dob.setAttributeValue(ATTR_RESPONSIVE_COND, null);
			
		}catch(Exception ipe){
		}
		return dob;
	}

	public DOType getSDOType(){
		return s_type;
	}

	/**
	 * Only a missing name attribute is fatal here. Every other attribute falls back to the default
	 * of its field when it is missing (InvalidParameterException) or null, so data objects that
	 * lack the newer keys still load.
	 */
	public void initialiseFromDataObject(DataObject dob, VersionInfo productVersion) 
		throws DataObjectException{
		try{
			m_name = (String)dob.getAttributeValue(ATTR_NAME);
		}catch(InvalidParameterException ipe){
			throw new DataObjectException("Page name is not defined in the data object");	
		}

		try{
			m_description = (String)dob.getAttributeValue(ATTR_DESCRIPTION);
		}catch(InvalidParameterException ipe){
		}

		try{
			Long l = (Long)dob.getAttributeValue(ATTR_ID);
			m_id = (l == null) ? -1 : l.longValue();
		}catch(InvalidParameterException ipe){
			m_id = -1;
		}
		// When the integer position key is absent, the older boolean key is read instead: true
		// maps to POS_TOP, false to POS_BOTTOM, and null or an absent boolean to POS_TOP.
		try{
			Integer tp = (Integer)dob.getAttributeValue(ATTR_TAB_POS);
			m_tabPos = (tp == null) ? EntityForm.POS_TOP : tp.intValue();
		}catch(InvalidParameterException ipe){
			try{
				Boolean b = (Boolean)dob.getAttributeValue(ATTR_TABS_AT_TOP);
				if(b == null)
					m_tabPos = EntityForm.POS_TOP;
				else 
					m_tabPos = (b.booleanValue()) ? EntityForm.POS_TOP : EntityForm.POS_BOTTOM;
			}catch(InvalidParameterException e){
				m_tabPos = EntityForm.POS_TOP;
			}
		}
		try{
			Integer tp = (Integer)dob.getAttributeValue(ATTR_TAB_ICONS_POS);
			m_tabIconsPos = (tp == null) ? EntityForm.POS_LEFT : tp.intValue();
		}catch(InvalidParameterException ipe){
			m_tabIconsPos = EntityForm.POS_LEFT;
		}
		
		try{
			Integer tr = (Integer)dob.getAttributeValue(ATTR_TEXT_ROTATION);
			m_textRotation = (tr == null) ? EntityForm.TEXT_ROTATION_DEFAULT : tr.intValue();
		}catch(InvalidParameterException ipe){
			m_textRotation = EntityForm.TEXT_ROTATION_DEFAULT;
		}

		try{
			Boolean b = (Boolean)dob.getAttributeValue(ATTR_FORCE_TAB);
			m_forceTab = (b == null) ? false : b.booleanValue();
		}catch(InvalidParameterException ipe){
			m_forceTab = false;
		}
		try{
			Boolean b = (Boolean)dob.getAttributeValue(ATTR_MOBILE_STYLE);
			m_mobileStyle = (b == null) ? false : b.booleanValue();
		}catch(InvalidParameterException ipe){
			m_mobileStyle = false;
		}

		// A null or empty tab array rebuilds the default single "Main" tab, so a loaded page
		// always has at least one tab for getFirstPanel and isEmpty.
		DataObject[] dobs = null;
		try{
			dobs = (DataObject[]) dob.getAttributeValue(ATTR_TABS);
			if(dobs == null || dobs.length == 0)
				initTabs();
			else{			
				m_tabs = new Vector(dobs.length);
				for(int i = 0; i < dobs.length; i++){
					PageTab tab = new PageTab();
					tab.initialiseFromDataObject(dobs[i], productVersion);
					m_tabs.add(tab);
				}
			}
		}catch(InvalidParameterException ipe){
			initTabs();
		}
		// Any exception while reading conditions clears the list. A null or empty array leaves the
		// field as it was, which is null for a freshly built page.
		try{
			DataObject[] rDobs = (DataObject[]) dob.getAttributeValue(ATTR_RESPONSIVE_COND);
			if(rDobs != null && rDobs.length > 0){
				m_responsiveConditions = new Vector(rDobs.length);
				for(int i = 0; i < rDobs.length; i++){
					PageResponsiveCondition crc = new PageResponsiveCondition();
					crc.initialiseFromDataObject(rDobs[i]);
					m_responsiveConditions.add(crc);			
				}
			}
		}catch(Exception ipe){
			m_responsiveConditions = null;
		}
	}

	public long getId(){
		return m_id;
	}

	public void setId(long id){
		m_id = id;
	}

	/**
	 * Builds the page element: name and id always, placement attributes only when off their
	 * defaults, then the description, the tabs and the responsive conditions, each child indented
	 * two more spaces.
	 */
	public String toXML(int ident, IXMLHelper helper){
		StringBuffer buffer = new StringBuffer();
		Utils.identLine(ident, buffer);
		buffer.append("<");
		buffer.append(XMLParser.ELEMENT_TAG);
		buffer.append(" name=\"");
		// A null name is written as an empty attribute; a non-null name is escaped with
		// ParserUtils.toXMLString.
		buffer.append((m_name == null) ? "" : ParserUtils.toXMLString(m_name));
		buffer.append("\"");
		buffer.append(" id=\"");
		buffer.append(m_id);
		buffer.append("\"");
		if(m_tabPos != EntityForm.POS_TOP)
			EntityForm.encodePosition(m_tabPos, "tab_position", buffer);
		if(m_tabIconsPos != EntityForm.POS_LEFT)
			EntityForm.encodePosition(m_tabIconsPos, "tab_icons_position", buffer);
		if(m_textRotation != EntityForm.TEXT_ROTATION_DEFAULT)
			EntityForm.encodeTextRotation(m_textRotation, buffer);
		if(m_forceTab)
			buffer.append(" force_tab=\"true\"");
		if(m_mobileStyle)
			buffer.append(" mobile_style=\"true\"");
		
		buffer.append("> \r\n");
		descriptionToXML(ident + 2, helper, buffer);

		// Export output keeps every tab. Other output first evaluates a tab's invisibility
		// condition through the helper and drops the tab when it is true; PageTab.toXML then
		// handles the condition again in its own way.
		Iterator iter = m_tabs.iterator();
		while(iter.hasNext()){
			PageTab tab = (PageTab)iter.next();
			if(helper.forExport()){
				buffer.append(tab.toXML(ident + 2, helper));
				buffer.append("\r\n");
			}else{
				String invCond = tab.getInvisibilityCondition();
				if(invCond != null && helper.evaluateCondition(invCond))
					continue;
				buffer.append(tab.toXML(ident + 2, helper));
				buffer.append("\r\n");
			}
		}
		// Export output writes the conditions as stored. Other output writes each condition
		// converted from rule-language format, then adds one more condition from
		// FormResponsiveCondition.getDefaultCondition over all the converted strings. That extra
		// condition carries this page's own tab position and text rotation and is written without
		// further conversion.
		if(m_responsiveConditions != null){
			if(helper.forExport()){
				iter = m_responsiveConditions.iterator();
				while(iter.hasNext()){
					PageResponsiveCondition crc = (PageResponsiveCondition)iter.next();
					buffer.append(crc.toXML(ident + 2, false));
				}
			}else{
				Vector conditionStrings = new Vector();
				iter = m_responsiveConditions.iterator();
				while(iter.hasNext()){
					PageResponsiveCondition pi = (PageResponsiveCondition)iter.next();
					String conditionRL = pi.getCondition();
					conditionStrings.add(FormResponsiveCondition.fromRuleLanguageFormat(conditionRL));
					buffer.append(pi.toXML(ident + 2, true));
					buffer.append("\r\n");
				}
				PageResponsiveCondition defaultCond = new PageResponsiveCondition(
						FormResponsiveCondition.getDefaultCondition(conditionStrings),
						m_tabPos, m_textRotation);
				buffer.append(defaultCond.toXML(ident + 2, false));
				buffer.append("\r\n");
			}
		}
		Utils.identLine(ident, buffer);
		buffer.append("</");
		buffer.append(XMLParser.ELEMENT_TAG);
		buffer.append(">");

		return buffer.toString();
	}

	/**
	 * Builds the shared type once. The nested attribute types come from throwaway PageTab and
	 * PageResponsiveCondition instances, whose constructors build those classes' own static types
	 * as a side effect. Exceptions while adding attributes are ignored, leaving the type with the
	 * attributes added so far.
	 */
	private void initType(){
		s_type = new SDOType("BASPage");
		try{
			s_type.addAttribute(ATTR_NAME, SDOType.STRING);
			s_type.addAttribute(ATTR_DESCRIPTION, SDOType.STRING);
			s_type.addAttribute(ATTR_ID, SDOType.INT64);
			s_type.addAttribute(ATTR_TAB_POS, SDOType.INT32);
			s_type.addAttribute(ATTR_TAB_ICONS_POS, SDOType.INT32);
			s_type.addAttribute(ATTR_TEXT_ROTATION, SDOType.INT32);
			s_type.addAttribute(ATTR_FORCE_TAB, SDOType.BOOLEAN);
			s_type.addAttribute(ATTR_MOBILE_STYLE, SDOType.BOOLEAN);
			s_type.addAttribute(ATTR_TABS, (new PageTab()).getSDOType());
			s_type.addAttribute(ATTR_RESPONSIVE_COND, (new PageResponsiveCondition()).getSDOType());
		}catch(Exception e){
		}
	}

	/**
	 * Shared by all pages; set only by initType, which the constructors call while it is still
	 * null.
	 */
	private static SDOType s_type;
	private static final String ATTR_NAME = "Name";
	private static final String ATTR_DESCRIPTION = "Descr";
	private static final String ATTR_TABS = "Tabs";
	private static final String ATTR_ID = "ID";
	private static final String ATTR_TABS_AT_TOP = "TTop"; //Deprecated. Replaced with 	ATTR_TAB_POS
	private static final String ATTR_FORCE_TAB = "FTab";
	private static final String ATTR_TAB_POS = "TBP";
	private static final String ATTR_TAB_ICONS_POS = "TBIP";
	private static final String ATTR_TEXT_ROTATION = "TR";
	private static final String ATTR_RESPONSIVE_COND = "RESP";
	private static final String ATTR_MOBILE_STYLE = "MS";

	/**
	 * SAX sub-parser for a page element. The constructor sets tabs to null so that only parsed
	 * pagetab children fill the list, and handleEndElement fails when no tab was parsed.
	 */
	public static class XMLParser extends AbstractXMLParser{
		public static final String ELEMENT_TAG = "page";

		public BASPage m_page;

		public XMLParser(){
			m_page = new BASPage();
			m_page.m_tabs = null;
		}

		/**
		 * The id attribute must be present and fit in an int: a missing or non-numeric value makes
		 * Integer.parseInt throw NumberFormatException. The name may be missing and then stays
		 * null.
		 */
		public int startElement(Attributes attrs) 
			throws SAXException{
			m_page.m_name = attrs.getValue("name");
			m_page.m_id = Integer.parseInt(attrs.getValue("id"));
			// tabs_at_top="true" forces POS_TOP and skips tab_position, tab_icons_position and
			// text_rotation entirely, so those keep their defaults. For example,
			// tabs_at_top="true" together with tab_position="left" still gives POS_TOP.
			String s = attrs.getValue("tabs_at_top");
			if(s != null && s.equalsIgnoreCase("true"))
				m_page.m_tabPos = EntityForm.POS_TOP;
			else{
				s = attrs.getValue("tab_position");			
				if(s != null)
					m_page.m_tabPos = EntityForm.decodePosition(s);
				s = attrs.getValue("tab_icons_position");			
				// Case-insensitive: bottom, top and right map to their positions, and any other
				// present value maps to POS_LEFT.
				if(s != null){
					if(s.equalsIgnoreCase("bottom"))
						m_page.m_tabIconsPos = EntityForm.POS_BOTTOM;
					else if(s.equalsIgnoreCase("top"))
						m_page.m_tabIconsPos = EntityForm.POS_TOP;
					else if(s.equalsIgnoreCase("right"))
						m_page.m_tabIconsPos = EntityForm.POS_RIGHT;
					else
						m_page.m_tabIconsPos = EntityForm.POS_LEFT;					
				}
				s = attrs.getValue("text_rotation");			
				if(s != null)
					m_page.m_textRotation = EntityForm.decodeTextRotation(s);

			}
			s = attrs.getValue("force_tab");			
			if(s != null && s.equalsIgnoreCase("true"))
				m_page.m_forceTab = true;
			s = attrs.getValue("mobile_style");			
			if(s != null && s.equalsIgnoreCase("true"))
				m_page.m_mobileStyle = true;
			return IXMLParser.CONTINUE_REQUEST;
		}

		/**
		 * Only pagetab and page_responsive_condition children get sub-parsers; the names are
		 * compared case-insensitively, and null is returned for any other child.
		 */
		protected IXMLParser createSubParser(String qName, Attributes attrs){
			if(qName.equalsIgnoreCase("pagetab"))
				return new PageTab.XMLParser();
			if(qName.equalsIgnoreCase("page_responsive_condition"))
				return new PageResponsiveCondition.XMLParser();

			return null;
		}

		protected String getEndElement(){
			return ELEMENT_TAG;
		}

		/**
		 * The page description comes from the text of an element_description child, which
		 * supportsCharBuffer below enables.
		 */
		protected void handleCharBuffer(String qName){
			if(qName.equalsIgnoreCase("element_description"))
				m_page.m_description = m_charBuffer.toString();
		}

		protected boolean supportsCharBuffer(String qName){
			return qName.equalsIgnoreCase("element_description");
		}

		/**
		 * Appends each finished child in document order, creating the tab and condition lists
		 * lazily so that a page with no pagetab child keeps null tabs for handleEndElement to
		 * reject.
		 */
		protected void handleEndChild(){
			if(m_subParser instanceof PageTab.XMLParser){
				if(m_page.m_tabs == null)
					m_page.m_tabs = new Vector();
				m_page.m_tabs.add(((PageTab.XMLParser)m_subParser).m_tab);
			}else if(m_subParser instanceof PageResponsiveCondition.XMLParser){
				if(m_page.m_responsiveConditions == null)
					m_page.m_responsiveConditions = new Vector();
				m_page.m_responsiveConditions.add(((PageResponsiveCondition.XMLParser)m_subParser).m_condition);
			}
		}
		
		protected void handleEndElement()
			throws Exception{
			if(m_page.m_tabs == null)
				throw new SAXException("No tabs specified for VP page");
		}
	}

	/**
	 * One tab of a page: title, layout code, column counts, alignment, packing and container
	 * height, ordered panel infos, and an optional resizing setup, tour and badge.
	 */
	public static class PageTab{
		/**
		 * Layout codes are stored as plain ints in data objects and mapped to XML names by
		 * encodeLayout and decodeLayout, so changing a value would change what saved
		 * configurations mean.
		 */
		public static final int	 LAYOUT_ANCHOR = 0;
		public static final int	 LAYOUT_HBOX = 1;
		public static final int	 LAYOUT_TABLE = 2;
		public static final int	 LAYOUT_ACCORDION = 3;
		public static final int	 LAYOUT_COLUMN = 4;
		public static final int	 LAYOUT_VBOX = 5;
		public static final int	 LAYOUT_BORDER = 6;
		public static final int	 LAYOUT_RESP_GRID_SIMPLE = 7;
		public static final int	 LAYOUT_RESP_GRID_NESTED = 8;

		/**
		 * Alignment and packing codes; the fields below hold -1 when unset, and toXML then leaves
		 * out the align or pack attribute.
		 */
		public static final int		ALIGN_START = 0;
		public static final int		ALIGN_CENTER = 1;
		public static final int		ALIGN_STRETCH = 2;

		public static final int		PACK_START = 0;
		public static final int		PACK_CENTER = 1;
		public static final int		PACK_END = 2;
		
		private Vector			m_panelInfos;
		/**
		 * Defaults: anchor layout, two columns for the general and per-size grid counts, and -1
		 * (unset) for alignment, packing and container height. initialiseFromDataObject falls back
		 * to these same values.
		 */
		private int				m_layout = LAYOUT_ANCHOR;
		private int				m_colNmb = 2;
		private int				m_alignment = -1;
		private int				m_packing = -1;
		private int				m_containerHeight = -1;
		private int				m_smColNmb = 2;
		private int				m_mdColNmb = 2;
		private int				m_lgColNmb = 2;
		
		private String			m_title;
		private boolean			m_closable;
		private String			m_imageName;
		private String			m_invisibilityCondition;
		private Tour				m_tour;
		private String			m_elemId;
		private ResizingOptions	m_resizing;
		private BadgeData			m_badgeData;

		private static SDOType	s_type;

		/**
		 * Builds the static type on first use and starts with one panel info wrapping a content
		 * panel named "Main"; the title stays null.
		 */
		public PageTab(){
			if(s_type == null)
				initType();
			initPanels();
		}

		public PageTab(String title){
			m_title = title;
			if(s_type == null)
				initType();
			initPanels();
		}
		
		/**
		 * Tab holding just the given panel, titled with the panel's name.
		 */
		public PageTab(ContentPanel cp){
			if(s_type == null)
				initType();
			m_title = cp.getName();
			m_panelInfos = new Vector(1);
			m_panelInfos.add(new PanelInfo(cp));
		}

		public String getTitle(){
			return m_title;
		}

		public void setTitle(String title){
			m_title = title;
		}

		public int getLayout(){
			return m_layout;
		}

		public void setLayout(int l){
			m_layout = l;
		}

		public int getNumberOfColumns(){
			return m_colNmb;
		}

		public void setNumberOfColumns(int nmb){
			m_colNmb = nmb;
		}

		public int getSmallColNmb(){
			return m_smColNmb;
		}

		public void setSmallColNmb(int nmb){
			m_smColNmb = nmb;
		}

		public int getMediumColNmb(){
			return m_mdColNmb;
		}

		public void setMediumColNmb(int nmb){
			m_mdColNmb = nmb;
		}

		public int getLargeColNmb(){
			return m_lgColNmb;
		}

		public void setLargeColNmb(int nmb){
			m_lgColNmb = nmb;
		}
		
		public boolean isClosable(){
			return m_closable;
		}

		public void setClosable(boolean v){
			m_closable = v;
		}
		
		public ResizingOptions getResizingOptions(){
			return m_resizing;
		}
		
		public void setResizingOptions(ResizingOptions ro){
			m_resizing = ro;
		}
		
		public BadgeData getBadgeData(){
			return m_badgeData;
		}
		
		public void setBadgeData(BadgeData bd){
			m_badgeData = bd;
		}
		
		public Tour getTour(){
			return m_tour;
		}
		
		public void setTour(Tour t){
			m_tour = t;
		}
		
		public String getElementId(){
			return m_elemId;
		}
		
		public void setElementId(String id){
			m_elemId = id;
		}
		
		/**
		 * True when any panel info has a non-null panel that allows hiding; toXML uses it to add
		 * panel_visibility_control in non-export output.
		 */
		public boolean panelVisibilityControl(){
			if(m_panelInfos == null)
				return false;
			Iterator iter = m_panelInfos.iterator();
			while(iter.hasNext()){
				PanelInfo pi = (PanelInfo)iter.next();
				if(pi.m_panel != null && pi.m_panel.m_allowHide)
					return true;
			}
			return false;
		}
		
		/**
		 * Returns one more than the largest numeric panel id. Null or non-numeric ids are skipped.
		 * For example, ids "3", "x" and null give "4", and a tab with no numeric ids gives "1".
		 * Each panel info needs a non-null panel.
		 */
		public String getUniquePanelId(){
			int maxId = 0;
			if(m_panelInfos != null){
				Iterator iter = m_panelInfos.iterator();
				while(iter.hasNext()){
					PanelInfo pi = (PanelInfo)iter.next();
					String idStr = pi.m_panel.getId();
					if(idStr != null){
						try{
							int id = Integer.parseInt(idStr);
							if(id > maxId)
								maxId = id;
						}catch(Exception e){
						}
					}
				}
			}
			return (new Integer(++maxId)).toString();
		}
		
		public String getImageName(){
			return m_imageName;
		}

		public void setImageName(String imageName){
			m_imageName = imageName;
		}

		public String getInvisibilityCondition(){
			return m_invisibilityCondition;
		}
		
		public void setInvisibilityCondition(String condition){
			m_invisibilityCondition = condition;
		}

		public Vector getPanelInfos(){
			return m_panelInfos;
		}

		public void setPanelInfos(Vector infos){
			m_panelInfos = infos;
		}

		public int getAlignment(){
			return m_alignment;
		}
		
		public void setAlignment(int a){
			m_alignment = a;
		}
		
		public int getPacking(){
			return m_packing;
		}
		
		public void setPacking(int p){
			m_packing = p;
		}
		
		public int getContainerHeight(){
			return m_containerHeight;
		}
		
		public void setContainerHeight(int h){
			m_containerHeight = h;
		}
		
		/**
		 * Replaces the panel list with one panel info holding a content panel named "Main".
		 */
		private void initPanels(){
			m_panelInfos = new Vector();
			m_panelInfos.add(new PanelInfo("Main"));
		}
		
		/**
		 * Passes the tab title down so each content panel's resource key includes this tab; the
		 * panel list must be non-null.
		 */
		public void fetchResources(BASPage page, IApplicationPresentation pres, String frameName)
   			throws ResourceUnavailableException{
			Iterator iter = m_panelInfos.iterator();
			while(iter.hasNext()){
				PanelInfo pi = (PanelInfo)iter.next();
				pi.fetchResources(page, pres, frameName, m_title);
			}
		}
	
		public void nullLoadedResources(){
			Iterator iter = m_panelInfos.iterator();
			while(iter.hasNext()){
				PanelInfo pi = (PanelInfo)iter.next();
				pi.nullLoadedResources();
			}
		}

		public void addAvailableResourceGroups(Vector results, String frameName){
			Iterator iter = m_panelInfos.iterator();
			while(iter.hasNext()){
				PanelInfo pi = (PanelInfo)iter.next();
				pi.addAvailableResourceGroups(results, frameName, m_title);
			}
		}

		public void addLoadedResources(Vector results, String frameName){
			Iterator iter = m_panelInfos.iterator();
			while(iter.hasNext()){
				PanelInfo pi = (PanelInfo)iter.next();
				pi.addLoadedResources(results, frameName, m_title);
			}
		}
		
		public SDOType getSDOType(){
			return s_type;
		}

		/**
		 * First panel info's panel; an empty list makes firstElement throw NoSuchElementException.
		 */
		public ContentPanel getFirstPanel(){
			PanelInfo pi = (PanelInfo)m_panelInfos.firstElement();
			return pi.m_panel;
		}

		/**
		 * Exact name match, first wins; each panel checked before the match needs a non-null panel
		 * and name.
		 */
		public ContentPanel findPanel(String name){
			Iterator iter = m_panelInfos.iterator();
			while(iter.hasNext()){
				PanelInfo pi = (PanelInfo)iter.next();
				if(pi.m_panel.getName().equals(name))
					return pi.m_panel;
			}
			return null;
		}

		/**
		 * Copies by writing to a data object and loading it into a new tab, returning null if
		 * loading throws.
		 */
		public PageTab deepCopy(){
			PageTab copy = new PageTab();
			VersionInfo vi = new VersionInfo();
			vi.fromString("0.34");
			DataObject dob = asDataObject(vi);
			try{
				copy.initialiseFromDataObject(dob, vi);
				return copy;
			}catch(Exception e){
				return null;
			}
		}

		/**
		 * Writes every tab field; resizing, tour and badge each go in as a one-element DataObject
		 * array or null, matching how initialiseFromDataObject reads only the first element.
		 */
		public DataObject asDataObject(VersionInfo productVersion){
			DataObject dob = new SimpleDataObject(s_type);
			try{
				dob.setAttributeValue(ATTR_TITLE, (Object)m_title);
				dob.setAttributeValue(ATTR_LAYOUT, new Integer(m_layout));
				dob.setAttributeValue(ATTR_COL_NMB, new Integer(m_colNmb));
				dob.setAttributeValue(ATTR_CLOSABLE, new Boolean(m_closable));
				dob.setAttributeValue(ATTR_IMAGE_NAME, (Object)m_imageName);
				dob.setAttributeValue(ATTR_INV_COND, (Object)m_invisibilityCondition);
				dob.setAttributeValue(ATTR_ELEM_ID, (Object)m_elemId);
				dob.setAttributeValue(ATTR_ALIGN, new Integer(m_alignment));
				dob.setAttributeValue(ATTR_PACK, new Integer(m_packing));
				dob.setAttributeValue(ATTR_CONT_HEIGHT, new Integer(m_containerHeight));
				dob.setAttributeValue(ATTR_SM_COL_NMB, new Integer(m_smColNmb));
				dob.setAttributeValue(ATTR_MD_COL_NMB, new Integer(m_mdColNmb));
				dob.setAttributeValue(ATTR_LG_COL_NMB, new Integer(m_lgColNmb));
							
				if(m_panelInfos != null){				
					int sz = m_panelInfos.size();
					DataObject[] d = new DataObject[sz];
					for(int i = 0; i < sz; i++){
						PanelInfo pi = (PanelInfo)m_panelInfos.get(i);
						d[i] = pi.asDataObject(productVersion);
					}
					dob.setAttributeValue(ATTR_PANEL_INFOS, d);
				}else
					dob.setAttributeValue(ATTR_PANEL_INFOS, null);

				if(m_resizing == null)
					dob.setAttributeValue(ATTR_RESIZING, null);
				else{
					DataObject d = m_resizing.asDataObject();
					dob.setAttributeValue(ATTR_RESIZING, new DataObject[]{d});
				}
				
				if(m_tour == null)
					dob.setAttributeValue(ATTR_TOUR, null);
				else{
					DataObject d = m_tour.asDataObject(productVersion);
					dob.setAttributeValue(ATTR_TOUR, new DataObject[]{d});
				}
				
				if(m_badgeData == null)
					dob.setAttributeValue(ATTR_BADGE, null);
				else{
					DataObject d = m_badgeData.asDataObject();
					dob.setAttributeValue(ATTR_BADGE, new DataObject[]{d});
				}
								
			}catch(Exception e){
			}
			return dob;
		}
	
		/**
		 * A missing title attribute is the only fatal case. Missing or null values fall back to
		 * the same defaults as the field initialisers: two columns and -1 for unset alignment,
		 * packing and height.
		 */
		public void initialiseFromDataObject(DataObject dob, VersionInfo productVersion) 
			throws DataObjectException{
			try{
				m_title = (String)dob.getAttributeValue(ATTR_TITLE);
			}catch(InvalidParameterException ipe){
				throw new DataObjectException("Page tab name is not defined in the data object");	
			}
			try{
				Integer l = (Integer)dob.getAttributeValue(ATTR_LAYOUT);
				m_layout = (l == null) ? LAYOUT_ANCHOR : l.intValue();
			}catch(InvalidParameterException ipe){
				m_layout = LAYOUT_ANCHOR;
			}
			try{
				Integer l = (Integer)dob.getAttributeValue(ATTR_COL_NMB);
				m_colNmb = (l == null) ? 2 : l.intValue();
			}catch(InvalidParameterException ipe){
				m_colNmb = 2;
			}
			try{
				Integer l = (Integer)dob.getAttributeValue(ATTR_SM_COL_NMB);
				m_smColNmb = (l == null) ? 2 : l.intValue();
			}catch(InvalidParameterException ipe){
				m_smColNmb = 2;
			}
			try{
				Integer l = (Integer)dob.getAttributeValue(ATTR_MD_COL_NMB);
				m_mdColNmb = (l == null) ? 2 : l.intValue();
			}catch(InvalidParameterException ipe){
				m_mdColNmb = 2;
			}
			try{
				Integer l = (Integer)dob.getAttributeValue(ATTR_LG_COL_NMB);
				m_lgColNmb = (l == null) ? 2 : l.intValue();
			}catch(InvalidParameterException ipe){
				m_lgColNmb = 2;
			}
			try{
				Integer i = (Integer)dob.getAttributeValue(ATTR_ALIGN);
				m_alignment = (i == null) ? -1 : i.intValue();
			}catch(InvalidParameterException ipe){
				m_alignment = -1;
			}
			try{
				Integer i = (Integer)dob.getAttributeValue(ATTR_PACK);
				m_packing = (i == null) ? -1 : i.intValue();
			}catch(InvalidParameterException ipe){
				m_packing = -1;
			}
			try{
				Integer i = (Integer)dob.getAttributeValue(ATTR_CONT_HEIGHT);
				m_containerHeight = (i == null) ? -1 : i.intValue();
			}catch(InvalidParameterException ipe){
				m_containerHeight = -1;
			}
			try{
				Boolean b = (Boolean)dob.getAttributeValue(ATTR_CLOSABLE);
				m_closable = (b == null) ? false : b.booleanValue();
			}catch(InvalidParameterException ipe){
				m_closable = false;
			}
			try{
				m_invisibilityCondition = (String)dob.getAttributeValue(ATTR_INV_COND);
			}catch(InvalidParameterException ipe){
				m_invisibilityCondition = null;
			}
			// A null or empty panel array rebuilds the default "Main" panel, so a loaded tab
			// always has at least one panel info.
			DataObject[] dobs = null;
			try{
				dobs = (DataObject[]) dob.getAttributeValue(ATTR_PANEL_INFOS);
				if(dobs == null || dobs.length == 0)
					initPanels();
				else{			
					m_panelInfos = new Vector(dobs.length);
					for(int i = 0; i < dobs.length; i++){
						PanelInfo pi = new PanelInfo();
						pi.initialiseFromDataObject(dobs[i], productVersion);
						m_panelInfos.add(pi);
					}
				}
			}catch(InvalidParameterException ipe){
				initPanels();
			}
			try{
				m_imageName = (String)dob.getAttributeValue(ATTR_IMAGE_NAME);
			}catch(InvalidParameterException ipe){
				m_imageName = null;
			}
			try{
				m_elemId = (String)dob.getAttributeValue(ATTR_ELEM_ID);
			}catch(InvalidParameterException ipe){
				m_elemId = null;
			}

			// Only the first array element is used; a null or empty array, or a missing attribute,
			// leaves the field null.
			try{
				DataObject[] d = (DataObject[]) dob.getAttributeValue(ATTR_RESIZING);
				if(d != null && d.length != 0){
					m_resizing = new ResizingOptions();
					m_resizing.initialiseFromDataObject(d[0]);
				}else
					m_resizing = null;
			}catch(InvalidParameterException ipe){
				m_resizing = null;
			}
			
			try{
				DataObject[] d = (DataObject[]) dob.getAttributeValue(ATTR_TOUR);
				if(d != null && d.length != 0){
					m_tour = new Tour();
					m_tour.initialiseFromDataObject(d[0], productVersion);
				}else
					m_tour = null;
			}catch(InvalidParameterException ipe){
				m_tour = null;
			}
			
			try{
				DataObject[] d = (DataObject[]) dob.getAttributeValue(ATTR_BADGE);
				if(d != null && d.length != 0){
					m_badgeData = new BadgeData();
					m_badgeData.initialiseFromDataObject(d[0]);
				}else
					m_badgeData = null;
			}catch(InvalidParameterException ipe){
				m_badgeData = null;
			}
											
		}

		/**
		 * Builds the pagetab element. The title is empty when null, escaped for export, and
		 * otherwise localised through helper.getString and then encoded with encodeStringWithTags.
		 */
		public String toXML(int ident, IXMLHelper helper){
			StringBuffer buffer = new StringBuffer();
			Utils.identLine(ident, buffer);
			buffer.append("<");
			buffer.append(XMLParser.ELEMENT_TAG);
			buffer.append(" title=\"");
			if(m_title == null)
				buffer.append("");
			else if(helper.forExport())
				buffer.append(ParserUtils.toXMLString(m_title));
			else
				buffer.append(helper.encodeStringWithTags(helper.getString(null, m_title)));
			buffer.append("\"");
			encodeLayout(m_layout, buffer);
			buffer.append(" columns=\"");
			buffer.append(m_colNmb);
			buffer.append("\"");
			// The per-size column counts are written only for the simple responsive grid layout;
			// other layouts write just the general column count.
			if(m_layout == LAYOUT_RESP_GRID_SIMPLE){
				buffer.append(" sm_col_nmb=\"");
				buffer.append(m_smColNmb);
				buffer.append("\"");
				buffer.append(" md_col_nmb=\"");
				buffer.append(m_mdColNmb);
				buffer.append("\"");
				buffer.append(" lg_col_nmb=\"");
				buffer.append(m_lgColNmb);
				buffer.append("\"");
			}
			if(m_alignment != -1)
				encodeAlignment(m_alignment, buffer);
			if(m_packing != -1)
				encodePacking(m_packing, buffer);
			if(m_containerHeight != -1){
				buffer.append(" container_height=\"");
				buffer.append(m_containerHeight);
				buffer.append("\"");
			}
			if(m_closable)
				buffer.append(" closable=\"true\"");
			// panel_visibility_control is derived from the panels, so it is written only for
			// non-export output and never read back by the parser.
			if(!helper.forExport() && panelVisibilityControl())
				buffer.append(" panel_visibility_control=\"true\"");
			// Export writes the image name as an attribute; other output lets the helper encode
			// the image.
			if(m_imageName != null){
				if(helper.forExport()){
					buffer.append(" image_name=\"");
					buffer.append(ParserUtils.toXMLString(m_imageName));
					buffer.append("\"");
				}else
					helper.encodeImage(m_imageName, "", buffer);
			}
			
			if(m_elemId != null){
				buffer.append(" elem_id=\"");
				buffer.append(ParserUtils.toXMLString(m_elemId));
				buffer.append("\"");
			}
			
			// Export writes the condition as stored. Otherwise a responsive condition is converted
			// from rule-language format and written so it can be evaluated later, while any other
			// condition is evaluated now: true discards everything buffered and returns an empty
			// string, and false writes no attribute.
			if(m_invisibilityCondition != null){
				if(helper.forExport()){
					buffer.append(" invisibility_condition=\"");
					buffer.append(ParserUtils.toXMLString(m_invisibilityCondition));
					buffer.append("\"");
				}else if(FormResponsiveCondition.isResponsiveCondition(m_invisibilityCondition)){
					buffer.append(" invisibility_condition=\"");
					String condition = FormResponsiveCondition.fromRuleLanguageFormat(m_invisibilityCondition);
					buffer.append(ParserUtils.toXMLString(condition));
					buffer.append("\"");
				}else if(helper.evaluateCondition(m_invisibilityCondition))
					return "";
			}
			buffer.append("> \r\n");
			
			// Panels are written in list order; the list must be non-null here.
			Iterator iter = m_panelInfos.iterator();
			while(iter.hasNext()){
				PanelInfo pi = (PanelInfo)iter.next();
				buffer.append(pi.toXML(ident + 2, helper));
				buffer.append("\r\n");
			}
			if(m_resizing != null){
				buffer.append(m_resizing.toXML(ident + 2));
				buffer.append("\r\n");
			}
			// The tour is written when it has no applicability condition, when exporting, or when
			// its condition evaluates true now.
			if(m_tour != null){
				String condition = m_tour.getApplicabilityCondition();
				if(condition == null || helper.forExport() || helper.evaluateCondition(condition)){
					buffer.append(m_tour.toXML(ident + 2));
					buffer.append("\r\n");
				}
			}
			if(m_badgeData != null){
				buffer.append(m_badgeData.toXML(ident + 2, helper));
				buffer.append("\r\n");
			}
			Utils.identLine(ident, buffer);
			buffer.append("</");
			buffer.append(XMLParser.ELEMENT_TAG);
			buffer.append(">");

			return buffer.toString();
			
		}

		/**
		 * Maps a layout code to its XML name; a code outside the known set writes layout="" with
		 * no value.
		 */
		public static void encodeLayout(int layout, StringBuffer buffer){
			buffer.append(" layout=\"");
			if(layout == LAYOUT_ANCHOR)
				buffer.append("vert");
			else if(layout == LAYOUT_HBOX)
				buffer.append("horiz");
			else if(layout == LAYOUT_COLUMN)
				buffer.append("column");
			else if(layout == LAYOUT_TABLE)
				buffer.append("table");
			else if(layout == LAYOUT_ACCORDION)
				buffer.append("accordion");
			else if(layout == LAYOUT_VBOX)
				buffer.append("vbox");
			else if(layout == LAYOUT_BORDER)
				buffer.append("border");
			else if(layout == LAYOUT_RESP_GRID_SIMPLE)
				buffer.append("responsive_grid");
			else if(layout == LAYOUT_RESP_GRID_NESTED)
				buffer.append("responsive_grid_nested");

			buffer.append("\"");
		}

		/**
		 * START writes "top", STRETCH writes "stretch", and any other value writes "center".
		 */
		public static void encodeAlignment(int alignment, StringBuffer buffer){
			buffer.append(" align=\"");
			if(alignment == ALIGN_START)
				buffer.append("top");
			else if(alignment == ALIGN_STRETCH)
				buffer.append("stretch");
			else
				buffer.append("center");
			buffer.append("\"");
		}
		
		/**
		 * START writes "start", END writes "end", and any other value writes "center".
		 */
		public static void encodePacking(int packing, StringBuffer buffer){
			buffer.append(" pack=\"");
			if(packing == PACK_START)
				buffer.append("start");
			else if(packing == PACK_END)
				buffer.append("end");
			else
				buffer.append("center");
			buffer.append("\"");
		}
		
		/**
		 * Case-insensitive reverse of encodeLayout. "vbox" has no branch of its own and reaches
		 * LAYOUT_VBOX through the final return, as does any unrecognised name; for example "grid"
		 * also decodes to LAYOUT_VBOX.
		 */
		public static int decodeLayout(String xml){
			if(xml.equalsIgnoreCase("vert"))
				return LAYOUT_ANCHOR;
			else if(xml.equalsIgnoreCase("horiz"))
				return LAYOUT_HBOX;
			else if(xml.equalsIgnoreCase("column"))
				return LAYOUT_COLUMN;
			else if(xml.equalsIgnoreCase("table"))
				return LAYOUT_TABLE;
			else if(xml.equalsIgnoreCase("accordion"))
				return LAYOUT_ACCORDION;
			else if(xml.equalsIgnoreCase("border"))
				return LAYOUT_BORDER;
			else if(xml.equalsIgnoreCase("responsive_grid"))
				return LAYOUT_RESP_GRID_SIMPLE;
			else if(xml.equalsIgnoreCase("responsive_grid_nested"))
				return LAYOUT_RESP_GRID_NESTED;
			return LAYOUT_VBOX;
		}
		
		/**
		 * "top" gives START and "center" gives CENTER; "stretch" and any unrecognised value fall
		 * through to STRETCH, whereas encodeAlignment writes unknown codes as "center".
		 */
		public static int decodeAlignment(String xml){
			if(xml.equalsIgnoreCase("top"))
				return ALIGN_START;
			else if(xml.equalsIgnoreCase("center"))
				return ALIGN_CENTER;
			return ALIGN_STRETCH;
		}
		
		/**
		 * "start" and "end" are matched case-insensitively; everything else, including "center",
		 * gives PACK_CENTER.
		 */
		public static int decodePacking(String xml){
			if(xml.equalsIgnoreCase("start"))
				return PACK_START;
			else if(xml.equalsIgnoreCase("end"))
				return PACK_END;
			return PACK_CENTER;
		}
		

		private static final String ATTR_TITLE = "Tit";
		private static final String ATTR_LAYOUT = "Lay";
		private static final String ATTR_PANEL_INFOS = "Pan";
		private static final String ATTR_COL_NMB = "CN";
		private static final String ATTR_CLOSABLE = "CL";
		private static final String ATTR_IMAGE_NAME = "IN";
		private static final String ATTR_INV_COND = "IC";
		private static final String ATTR_RESIZING = "RS";
		private static final String ATTR_TOUR = "TR";
		private static final String ATTR_ELEM_ID = "EID";
		private static final String ATTR_ALIGN = "Al";
		private static final String ATTR_PACK = "Pack";
		private static final String ATTR_CONT_HEIGHT = "CH";
		private static final String ATTR_SM_COL_NMB = "SCN";
		private static final String ATTR_MD_COL_NMB = "MCN";
		private static final String ATTR_LG_COL_NMB = "LCN";
		private static final String ATTR_BADGE = "BD";

		/**
		 * Builds the tab type once; the nested types come from throwaway PanelInfo,
		 * ResizingOptions, Tour and BadgeData instances. Exceptions while adding attributes are
		 * ignored.
		 */
		private void initType(){
			s_type = new SDOType("BASPageTab");
			try{
				s_type.addAttribute(ATTR_TITLE, SDOType.STRING);
				s_type.addAttribute(ATTR_LAYOUT, SDOType.INT32);
				s_type.addAttribute(ATTR_COL_NMB, SDOType.INT32);
				s_type.addAttribute(ATTR_CLOSABLE, SDOType.BOOLEAN);
				s_type.addAttribute(ATTR_PANEL_INFOS, (new PanelInfo()).getSDOType());
				s_type.addAttribute(ATTR_IMAGE_NAME, SDOType.STRING);
				s_type.addAttribute(ATTR_INV_COND, SDOType.STRING);
				s_type.addAttribute(ATTR_RESIZING, (new ResizingOptions()).getSDOType());
				s_type.addAttribute(ATTR_TOUR, (new Tour()).getSDOType());
				s_type.addAttribute(ATTR_ELEM_ID, SDOType.STRING);
				s_type.addAttribute(ATTR_ALIGN, SDOType.INT32);
				s_type.addAttribute(ATTR_PACK, SDOType.INT32);
				s_type.addAttribute(ATTR_CONT_HEIGHT, SDOType.INT32);
				s_type.addAttribute(ATTR_SM_COL_NMB, SDOType.INT32);
				s_type.addAttribute(ATTR_MD_COL_NMB, SDOType.INT32);
				s_type.addAttribute(ATTR_LG_COL_NMB, SDOType.INT32);
				s_type.addAttribute(ATTR_BADGE, (new BadgeData()).getSDOType());
			}catch(Exception e){
			}
		}

		/**
		 * SAX sub-parser for a pagetab element. The constructor sets the panel list to null so
		 * that only parsed panelinfo children fill it, and handleEndElement fails when none was
		 * parsed.
		 */
		public static class XMLParser extends AbstractXMLParser{
			public static final String ELEMENT_TAG = "pagetab";

			public PageTab m_tab;

			public XMLParser(){
				m_tab = new PageTab();
				m_tab.m_panelInfos = null;
			}

			/**
			 * Numeric attributes go through Integer.parseInt, so a non-numeric value throws
			 * NumberFormatException. closable becomes true only for "true", and missing string
			 * attributes leave their fields null.
			 */
			public int startElement(Attributes attrs) 
				throws SAXException{
				m_tab.m_title = attrs.getValue("title");
				String s = attrs.getValue("layout");
				if(s != null)
					m_tab.m_layout = decodeLayout(s);

				s = attrs.getValue("columns");
				if(s != null)
					m_tab.m_colNmb = Integer.parseInt(s);

				s = attrs.getValue("sm_col_nmb");
				if(s != null)
					m_tab.m_smColNmb = Integer.parseInt(s);
				
				s = attrs.getValue("md_col_nmb");
				if(s != null)
					m_tab.m_mdColNmb = Integer.parseInt(s);
				
				s = attrs.getValue("lg_col_nmb");
				if(s != null)
					m_tab.m_lgColNmb = Integer.parseInt(s);
				
				s = attrs.getValue("align");
				if(s != null)
					m_tab.m_alignment = PageTab.decodeAlignment(s);

				s = attrs.getValue("pack");
				if(s != null)
					m_tab.m_packing = PageTab.decodePacking(s);

				s = attrs.getValue("container_height");
				if(s != null)
					m_tab.m_containerHeight = Integer.parseInt(s);

				s = attrs.getValue("closable");
				if(s != null && s.equalsIgnoreCase("true"))
					m_tab.m_closable = true;
				m_tab.m_imageName = attrs.getValue("image_name");
				m_tab.m_elemId = attrs.getValue("elem_id");
				m_tab.m_invisibilityCondition = attrs.getValue("invisibility_condition");

				
				return IXMLParser.CONTINUE_REQUEST;
			}

			/**
			 * Case-insensitive dispatch to sub-parsers for panelinfo, resizing_options, tour and
			 * badge_data; any other child gets null.
			 */
			protected IXMLParser createSubParser(String qName, Attributes attrs){
				if(qName.equalsIgnoreCase("panelinfo"))
					return new PanelInfo.XMLParser();
				else if(qName.equalsIgnoreCase("resizing_options"))
					return new ResizingOptions.XMLParser();
				else if(qName.equalsIgnoreCase("tour"))
					return new Tour.XMLParser();
				else if(qName.equalsIgnoreCase("badge_data"))
					return new BadgeData.XMLParser();
		
				return null;
			}

			protected String getEndElement(){
				return ELEMENT_TAG;
			}

			/**
			 * An invisibility_condition child element's text replaces any value taken from the
			 * attribute of the same name, because the child finishes after startElement has run.
			 */
			protected void handleCharBuffer(String qName){
				if(qName.equalsIgnoreCase("invisibility_condition"))
					m_tab.m_invisibilityCondition = m_charBuffer.toString();
			}
		
			protected boolean supportsCharBuffer(String qName){
				return qName.equalsIgnoreCase("invisibility_condition");
			}
			/**
			 * Panel infos are appended in document order; for resizing, tour and badge a later
			 * element replaces an earlier one.
			 */
			protected void handleEndChild(){
				if(m_subParser instanceof PanelInfo.XMLParser){
					if(m_tab.m_panelInfos == null)
						m_tab.m_panelInfos = new Vector();
					m_tab.m_panelInfos.add(((PanelInfo.XMLParser)m_subParser).m_info);
				}else if(m_subParser instanceof ResizingOptions.XMLParser)
					m_tab.m_resizing = ((ResizingOptions.XMLParser)m_subParser).m_options;
				else if(m_subParser instanceof Tour.XMLParser)
					m_tab.m_tour = ((Tour.XMLParser)m_subParser).m_tour;
				else if(m_subParser instanceof BadgeData.XMLParser)
					m_tab.m_badgeData = ((BadgeData.XMLParser)m_subParser).m_bd;
			}
			
			protected void handleEndElement()
				throws Exception{
				if(m_tab.m_panelInfos == null)
					throw new SAXException("No panel infos specified for VP tab");
			}
		}
	}

	/**
	 * Placement of one content panel inside a tab layout: width and height strings, anchor or
	 * border region, row and column spans, column width or flex, and optional window or new-tab
	 * data.
	 */
	public static class PanelInfo{
		public static final String MAIN_AREA_TARGET = "Full Screen";
		public static final String NEW_TAB_TARGET = "New Tab";
		public static final String POPUP_TARGET = "Popup Window";
		public static final String MODELESS_TARGET = "Modeless Window";
		public static final String REGION_CENTER = "center";
		public static final String REGION_NORTH = "north";
		public static final String REGION_SOUTH = "south";
		public static final String REGION_EAST = "east";
		public static final String REGION_WEST = "west";

		public String			m_linkOutput;
		public String			m_width;
		public String			m_height;
		public String			m_anchorOrRegion;//For horiz/vert layout this has anchor values.
		//For the border layout it has the border positions.
		public int				m_rowSpan = -1;
		public int				m_colSpan = -1;
		public int				m_colWidthOrFlex = -1;
		public ContentPanel	m_panel;
		public WindowData		m_windowData;
		public NewTabData		m_newTabData;
		
		private static SDOType s_type;

		/**
		 * Builds the static type on first use and wraps a new content panel named "Main".
		 */
		public PanelInfo(){
			if(s_type == null)
				initType();
			initPanel();
		}
		
		public PanelInfo(String title){
			if(s_type == null)
				initType();
			m_panel = new ContentPanel(title);
		}
		
		public PanelInfo(ContentPanel cp){
			if(s_type == null)
				initType();
			m_panel = cp;			
		}
		
		/**
		 * Takes the placement settings from the prototype but uses the given panel. The window and
		 * new-tab data objects are shared by reference, not duplicated.
		 */
		public PanelInfo(PanelInfo prototype, ContentPanel cp){
			if(s_type == null)
				initType();
			m_panel = cp;
			m_linkOutput = prototype.m_linkOutput;
			m_height = prototype.m_height;
			m_width = prototype.m_width;
			m_anchorOrRegion = prototype.m_anchorOrRegion;
			m_colSpan = prototype.m_colSpan;
			m_rowSpan = prototype.m_rowSpan;
			m_colWidthOrFlex = prototype.m_colWidthOrFlex;
			m_windowData = prototype.m_windowData;
			m_newTabData = prototype.m_newTabData;
		}
		
		/**
		 * Uses the panel's name, so m_panel must be non-null.
		 */
		public String toString(){
			return m_panel.getName();
		}
		
		private void initPanel(){
			m_panel = new ContentPanel("Main");
		}
		

		public void fetchResources(BASPage page, IApplicationPresentation pres, String frameName, String tabName)
   			throws ResourceUnavailableException{
			m_panel.fetchResources(page, pres, frameName, tabName);
		}
	
		public void nullLoadedResources(){
			m_panel.nullLoadedResources();
		}
		
		/**
		 * Adds a key for every panel, whether or not it has HTML content, using the tab and frame
		 * names passed down.
		 */
		public void addAvailableResourceGroups(Vector results, String frameName, String tabName){
			results.add(m_panel.getResourceGroupKey(tabName, frameName));
		}

		/**
		 * Adds a group only when the panel has a loaded HTML page. Its array holds the page at
		 * index 0 followed by the extra resources; for example, two extra resources give an array
		 * of three.
		 */
		public void addLoadedResources(Vector results, String frameName, String tabName){
			if(m_panel.m_htmlPage != null){
				ResourceGroup rg = new ResourceGroup();
				rg.m_groupKey = m_panel.getResourceGroupKey(tabName, frameName);
				rg.m_resources = new BinaryResource[1 + 
					((m_panel.m_htmlPageResources == null) ? 0 : m_panel.m_htmlPageResources.length)];
				rg.m_resources[0] = m_panel.m_htmlPage;
				if(m_panel.m_htmlPageResources != null)
					System.arraycopy(m_panel.m_htmlPageResources, 0, rg.m_resources, 1, m_panel.m_htmlPageResources.length);
				results.add(rg);
			}
		}


		public SDOType getSDOType(){
			return s_type;
		}

		/**
		 * Writes placement fields and wraps the panel, window data and new-tab data each in a
		 * one-element array, or stores null for whichever is absent.
		 */
		public DataObject asDataObject(VersionInfo productVersion){
			DataObject dob = new SimpleDataObject(s_type);
			try{
				dob.setAttributeValue(ATTR_LINK_OUTPUT, (Object)m_linkOutput);
				dob.setAttributeValue(ATTR_WIDTH, (Object)m_width);
				dob.setAttributeValue(ATTR_HEIGHT, (Object)m_height);
				dob.setAttributeValue(ATTR_ANCHOR, (Object)m_anchorOrRegion);
				dob.setAttributeValue(ATTR_COL_SPAN, new Integer(m_colSpan));
				dob.setAttributeValue(ATTR_ROW_SPAN, new Integer(m_rowSpan));
				dob.setAttributeValue(ATTR_COL_WIDTH, new Integer(m_colWidthOrFlex));
				if(m_panel == null)
					dob.setAttributeValue(ATTR_PANEL, null);
				else{
					DataObject[] d = new DataObject[]{m_panel.asDataObject(productVersion)};
					dob.setAttributeValue(ATTR_PANEL, d);
				}
				if(m_windowData == null)
					dob.setAttributeValue(ATTR_WINDOW_DATA, null);
				else{
					DataObject[] d = new DataObject[]{m_windowData.asDataObject()};
					dob.setAttributeValue(ATTR_WINDOW_DATA, d);
				}
				if(m_newTabData == null)
					dob.setAttributeValue(ATTR_NEWTAB_DATA, null);
				else{
					DataObject[] d = new DataObject[]{m_newTabData.asDataObject()};
					dob.setAttributeValue(ATTR_NEWTAB_DATA, d);
				}
			}catch(Exception e){
			}
			return dob;
		}

		/**
		 * Missing string attributes leave the link output, width and height unchanged, but clear
		 * the anchor. The spans and column width become 1 when the attribute holds null and -1
		 * when it is missing. For example, a null column span becomes 1 and is written as
		 * col_span="1", while a missing one becomes -1 and is left out of XML.
		 */
		public void initialiseFromDataObject(DataObject dob, VersionInfo productVersion) 
			throws DataObjectException{
			try{
				m_linkOutput = (String)dob.getAttributeValue(ATTR_LINK_OUTPUT);
			}catch(InvalidParameterException ipe){
			}
			try{
				m_width = (String)dob.getAttributeValue(ATTR_WIDTH);
			}catch(InvalidParameterException ipe){
			}
			try{
				m_height = (String)dob.getAttributeValue(ATTR_HEIGHT);
			}catch(InvalidParameterException ipe){
			}
			try{
				m_anchorOrRegion = (String)dob.getAttributeValue(ATTR_ANCHOR);
			}catch(InvalidParameterException ipe){
				m_anchorOrRegion = null;
			}
			try{
				Integer i = (Integer)dob.getAttributeValue(ATTR_COL_SPAN);
				m_colSpan = i == null ? 1 : i.intValue();
			}catch(InvalidParameterException ipe){
				m_colSpan = -1;
			}
			try{
				Integer i = (Integer)dob.getAttributeValue(ATTR_ROW_SPAN);
				m_rowSpan = i == null ? 1 : i.intValue();
			}catch(InvalidParameterException ipe){
				m_rowSpan = -1;
			}
			try{
				Integer i = (Integer)dob.getAttributeValue(ATTR_COL_WIDTH);
				m_colWidthOrFlex = i == null ? 1 : i.intValue();
			}catch(InvalidParameterException ipe){
				m_colWidthOrFlex = -1;
			}

			// A null or empty panel array creates a default "Main" panel, so m_panel is never left
			// null by this method.
			DataObject[] dobs = null;
			try{
				dobs = (DataObject[]) dob.getAttributeValue(ATTR_PANEL);
				if(dobs == null || dobs.length == 0)
					initPanel();
				else{			
					m_panel = new ContentPanel();
					m_panel.initialiseFromDataObject(dobs[0], productVersion);
				}
			}catch(InvalidParameterException ipe){
				initPanel();
			}
			
			// Any exception here, not just a missing attribute, clears the window data; the
			// new-tab data below is handled the same way.
			try{
				DataObject[] d = (DataObject[]) dob.getAttributeValue(ATTR_WINDOW_DATA);
				if(d != null && d.length != 0){
					m_windowData = new WindowData();
					m_windowData.initialiseFromDataObject(d[0]);
				}else
					m_windowData = null;
			}catch(Exception e){
				m_windowData = null;
			}
			try{
				DataObject[] d = (DataObject[]) dob.getAttributeValue(ATTR_NEWTAB_DATA);
				if(d != null && d.length != 0){
					m_newTabData = new NewTabData();
					m_newTabData.initialiseFromDataObject(d[0]);
				}else
					m_newTabData = null;
			}catch(Exception e){
				m_newTabData = null;
			}
		}

		/**
		 * Writes the panelinfo element: placement attributes only when set, then the content
		 * panel, which must be non-null, then any window and new-tab data.
		 */
		public String toXML(int ident, IXMLHelper helper){
			StringBuffer buffer = new StringBuffer();
			Utils.identLine(ident, buffer);
			buffer.append("<");
			buffer.append(XMLParser.ELEMENT_TAG);
			if(m_linkOutput != null){
				buffer.append(" links=\"");
				buffer.append(m_linkOutput);
				buffer.append("\"");
			}
			if(m_height != null){
				buffer.append(" height=\"");
				buffer.append(m_height);
				buffer.append("\"");
			}
			if(m_width != null){
				buffer.append(" width=\"");
				buffer.append(m_width);
				buffer.append("\"");
			}
			if(m_anchorOrRegion != null){
				buffer.append(" anchor=\"");
				buffer.append(m_anchorOrRegion);
				buffer.append("\"");
			}
			if(m_colSpan > 0){
				buffer.append(" col_span=\"");
				buffer.append(m_colSpan);
				buffer.append("\"");
			}
			if(m_rowSpan > 0){
				buffer.append(" row_span=\"");
				buffer.append(m_rowSpan);
				buffer.append("\"");
			}
			if(m_colWidthOrFlex != -1){
				buffer.append(" col_width=\"");
				buffer.append(m_colWidthOrFlex);
				buffer.append("\"");
			}
			buffer.append("> \r\n");
			buffer.append(m_panel.toXML(ident + 2, helper));
			buffer.append("\r\n");
			if(m_windowData != null){
				buffer.append(m_windowData.toXML(ident + 2, helper));
				buffer.append("\r\n");
			}
			if(m_newTabData != null){
				buffer.append(m_newTabData.toXML(ident + 2, helper));
				buffer.append("\r\n");
			}
			Utils.identLine(ident, buffer);
			buffer.append("</");
			buffer.append(XMLParser.ELEMENT_TAG);
			buffer.append(">");
			return buffer.toString();
		}

		private static final String ATTR_LINK_OUTPUT = "LO";
		private static final String ATTR_WIDTH = "Width";
		private static final String ATTR_HEIGHT = "Height";
		private static final String ATTR_ANCHOR = "Anchor";
		private static final String ATTR_ROW_SPAN = "RSpan";
		private static final String ATTR_COL_SPAN = "CSpan";
		private static final String ATTR_COL_WIDTH = "CWidth";
		private static final String ATTR_PANEL = "Pan";
		private static final String ATTR_WINDOW_DATA = "MD";
		private static final String ATTR_NEWTAB_DATA = "NTD";

		private void initType(){
			s_type = new SDOType("BASPanelInfo");
			try{
				s_type.addAttribute(ATTR_LINK_OUTPUT, SDOType.STRING);
				s_type.addAttribute(ATTR_WIDTH, SDOType.STRING);
				s_type.addAttribute(ATTR_HEIGHT, SDOType.STRING);
				s_type.addAttribute(ATTR_ANCHOR, SDOType.STRING);
				s_type.addAttribute(ATTR_COL_SPAN, SDOType.INT32);
				s_type.addAttribute(ATTR_ROW_SPAN, SDOType.INT32);
				s_type.addAttribute(ATTR_COL_WIDTH, SDOType.INT32);
				s_type.addAttribute(ATTR_PANEL, (new ContentPanel()).getSDOType());
				s_type.addAttribute(ATTR_WINDOW_DATA, (new WindowData()).getSDOType());
				s_type.addAttribute(ATTR_NEWTAB_DATA, (new NewTabData()).getSDOType());
			}catch(Exception e){
			}
		}

		/**
		 * SAX sub-parser for a panelinfo element. The constructor drops the default panel so that
		 * handleEndElement can require a content_panel child.
		 */
		public static class XMLParser extends AbstractXMLParser{
			public static final String ELEMENT_TAG = "panelinfo";

			public PanelInfo m_info;

			public XMLParser(){
				m_info = new PanelInfo();
				m_info.m_panel = null;
			}

			/**
			 * Span and width attributes must be integers if present, or parseInt throws
			 * NumberFormatException; the string attributes are taken as given and may be null.
			 */
			public int startElement(Attributes attrs) 
				throws SAXException{
				m_info.m_linkOutput = attrs.getValue("links");
				m_info.m_height = attrs.getValue("height");
				m_info.m_width = attrs.getValue("width");
				m_info.m_anchorOrRegion = attrs.getValue("anchor");
				String s = attrs.getValue("col_span");
				if(s != null)
					m_info.m_colSpan = Integer.parseInt(s);
				s = attrs.getValue("row_span");
				if(s != null)
					m_info.m_rowSpan = Integer.parseInt(s);

				s = attrs.getValue("col_width");
				if(s != null)
					m_info.m_colWidthOrFlex = Integer.parseInt(s);
				return IXMLParser.CONTINUE_REQUEST;
			}

			/**
			 * Case-insensitive dispatch to sub-parsers for content_panel, modeless_data and
			 * new_tab_data; any other child gets null.
			 */
			protected IXMLParser createSubParser(String qName, Attributes attrs){
				if(qName.equalsIgnoreCase("content_panel"))
					return new ContentPanel.XMLParser();
				else if(qName.equalsIgnoreCase("modeless_data"))
					return new WindowData.XMLParser();
				else if(qName.equalsIgnoreCase("new_tab_data"))
					return new NewTabData.XMLParser();
		
				return null;
			}

			protected String getEndElement(){
				return ELEMENT_TAG;
			}
			/**
			 * A later child of the same kind replaces the earlier one.
			 */
			protected void handleEndChild(){
				if(m_subParser instanceof ContentPanel.XMLParser)
					m_info.m_panel = ((ContentPanel.XMLParser)m_subParser).m_panel;
				else if(m_subParser instanceof WindowData.XMLParser)
					m_info.m_windowData = ((WindowData.XMLParser)m_subParser).m_data;
				else if(m_subParser instanceof NewTabData.XMLParser)
					m_info.m_newTabData = ((NewTabData.XMLParser)m_subParser).m_data;
			}

			protected void handleEndElement()
				throws Exception{
				if(m_info.m_panel == null)
					throw new SAXException("No content panel specified for VP panel info");
			}
		}
	}

	/**
	 * Leaf content of a page. A panel with a non-null id acts as a container; otherwise it may
	 * show a named HTML page with its resources, static text or a startup command. It also carries
	 * header, border and margin styling, per-screen-size visibility and column settings, refresh
	 * settings and init and render scripts.
	 */
	public static class ContentPanel{
		private String						m_name;
		private String						m_parentId;
		private String						m_id;
		private String						m_htmlPageName;
		/**
		 * The HTML page and its extra resources are loaded lazily by fetchHtmlPage and cleared by
		 * nullLoadedResources; asDataObject stores them together as one array with the page first.
		 */
		private BinaryResource				m_htmlPage;
		private BinaryResource[]				m_htmlPageResources;
		private String						m_staticText;
		private BASMenu.BASMenuItem			m_startupCommand;
		private String						m_header;
		private String						m_headerHeight;
		private boolean						m_displayTitle;
		private boolean						m_closable;
		private boolean						m_collapsible;
		private boolean						m_showBorders;
		private boolean						m_allowHide;
		private boolean 						m_hiddenInitially;
		private String						m_bgndColor;
		private String						m_elemId;
		private String						m_cssClass;
		private String						m_initScript;
		private String						m_renderScript;
		private String 						m_customFuncName;

		/**
		 * Margins use -1 for unset; toXML writes each margin only when it is 0 or more.
		 */
		private int							m_topMargin = -1;
		private int							m_bottomMargin = -1;
		private int							m_leftMargin = -1;
		private int							m_rightMargin = -1;
		private int							m_topMarginIn = -1;
		private int							m_bottomMarginIn = -1;
		private int							m_leftMarginIn = -1;
		private int							m_rightMarginIn = -1;
		
		/**
		 * Visibility flags default to true and are written to XML only when false; the column
		 * fields use -1 for unset and are written only when greater than 0.
		 */
		private boolean						m_xsVisible = true;
		private boolean						m_smVisible = true;
		private boolean						m_mdVisible = true;
		private boolean						m_lgVisible = true;
		private int							m_xsCol = -1;
		private int							m_smCol = -1;
		private int							m_mdCol = -1;
		private int							m_lgCol = -1;
		private String						m_refreshProcs;
		private String						m_refreshObjs;
		/**
		 * -1 means no auto refresh interval is set and leaves refresh_interval out of XML.
		 */
		private long							m_refreshInterval = -1;
		private String						m_refreshImplProc;

		private static SDOType s_type;

		public ContentPanel(){
			if(s_type == null)
				initType();
		}

		public ContentPanel(String name){
			m_name = name;
			if(s_type == null)
				initType();
		}

		public String getName(){
			return m_name;
		}

		public void setName(String name){
			m_name = name;
		}

		public String getId(){
			return m_id;
		}
		
		/**
		 * A panel counts as a container exactly when its id is non-null.
		 */
		public boolean isContainerPanel(){
			if(m_id != null)
				return true;
			return false;
		}
		
		public boolean hasHTMLContent(){
			if((m_staticText != null && m_staticText.length() > 0)
				|| m_htmlPageName != null)
				return true;
			return false;
		}
		
		/**
		 * Turns the panel into a container by setting its id and clearing the startup command,
		 * static text, HTML page name and any loaded page data. cancelContainer clears only the
		 * id, so the cleared content stays cleared.
		 */
		public void makeContainer(String id){
			m_id = id;
			m_startupCommand = null;
			m_staticText = null;
			m_htmlPageName = null;
			m_htmlPage = null;
			m_htmlPageResources = null;
		}
		
		public void cancelContainer(){
			m_id = null;
		}
		
		public String getParentId(){
			return m_parentId;
		}
		
		public void setParentId(String id){
			m_parentId = id;
		}
		
		public BASMenu.BASMenuItem getStartupCommand(){
			return m_startupCommand;
		}

		public void setStartupCommand(BASMenu.BASMenuItem item){
			m_startupCommand = item;
		}

		/**
		 * Replaces any startup command with a run-query menu item titled "Query" whose only
		 * parameter is the query name.
		 */
		public void setQueryName(String queryName){
			m_startupCommand = new BASMenu.BASMenuItem("Query", BASMenu.MENU_ITEM_TYPE_RUN_QUERY);
			m_startupCommand.setParams(new String[]{queryName});
		}

		public String getStaticText(){
			return m_staticText;
		}

		public void setStaticText(String msg){
			m_staticText = msg;
		}

		public String getCustomFunctionName(){
			return m_customFuncName;
		}

		public void setCustomFunctionName(String name){
			m_customFuncName = name;
		}

		public String getHeader(){
			return m_header;
		}

		public void setHeader(String s){
			m_header = s;
		}
		
		public String getHeaderHeight(){
			return m_headerHeight;
		}

		public void setHeaderHeight(String s){
			m_headerHeight = s;
		}
		
		public String getHtmlPageName(){
			return m_htmlPageName;
		}

		public void setHtmlPageName(String name){
			m_htmlPageName = name;
		}

		public boolean displayTitle(){
			return m_displayTitle;
		}

		public void setDisplayTitle(boolean v){
			m_displayTitle = v;
		}

		public boolean isClosable(){
			return m_closable;
		}

		public void setIsClosable(boolean v){
			m_closable = v;
		}

		public boolean isCollapsible(){
			return m_collapsible;
		}

		public void setIsCollapsible(boolean v){
			m_collapsible = v;
		}

		public boolean showBorders(){
			return m_showBorders;
		}

		public void setShowBorders(boolean v){
			m_showBorders = v;
		}
		
		public boolean allowHide(){
			return m_allowHide;
		}
		
		public void setAllowHide(boolean v){
			m_allowHide = v;
		}
		
		public boolean hiddenInitially(){
			return m_hiddenInitially;
		}
		
		public void setHiddenInitially(boolean v){
			m_hiddenInitially = v;
		}
		
		public String getElementId(){
			return m_elemId;
		}
		
		public void setElementId(String id){
			m_elemId = id;
		}
		
		public String getBackgroundColor(){
			return m_bgndColor;
		}

		public void setBackgroundColor(String color){
			m_bgndColor = color;
		}

		public int getTopMargin(){
			return m_topMargin;
		}

		public void setTopMargin(int value){
			m_topMargin = value;
		}

		public int getBottomMargin(){
			return m_bottomMargin;
		}

		public void setBottomMargin(int value){
			m_bottomMargin = value;
		}

		public int getLeftMargin(){
			return m_leftMargin;
		}

		public void setLeftMargin(int value){
			m_leftMargin = value;
		}

		public int getRightMargin(){
			return m_rightMargin;
		}

		public void setRightMargin(int value){
			m_rightMargin = value;
		}

		public int getTopMarginInner(){
			return m_topMarginIn;
		}

		public void setTopMarginInner(int value){
			m_topMarginIn = value;
		}

		public int getBottomMarginInner(){
			return m_bottomMarginIn;
		}

		public void setBottomMarginInner(int value){
			m_bottomMarginIn = value;
		}

		public int getLeftMarginInner(){
			return m_leftMarginIn;
		}

		public void setLeftMarginInner(int value){
			m_leftMarginIn = value;
		}

		public int getRightMarginInner(){
			return m_rightMarginIn;
		}

		public void setRightMarginIn(int value){
			m_rightMarginIn = value;
		}
		
		public String getCSSClass(){
			return m_cssClass;
		}
		
		public void setCSSClass(String c){
			m_cssClass = c;
		}
		
		public String getRefreshProcesses(){
			return m_refreshProcs;
		}
		
		public void setRefreshProcesses(String procs){
			m_refreshProcs = procs;
		}
		
		public String getRefreshObjects(){
			return m_refreshObjs;
		}
		
		public void setRefreshObjects(String objs){
			m_refreshObjs = objs;
		}
		
		public long getAutoRefreshInterval(){
			return m_refreshInterval;
		}
		
		public void setAutoRefreshInterval(long v){
			m_refreshInterval = v;
		}
		
		public String getRefreshImplementationProcess(){
			return m_refreshImplProc;
		}
		
		public void setRefreshImplementationProcess(String proc){
			m_refreshImplProc = proc;
		}
		
		public String getInitScript(){
			return m_initScript;
		}
		
		public void setInitScript(String s){
			m_initScript = s;
		}
		
		public String getRenderScript(){
			return m_renderScript;
		}
		
		public void setRenderScript(String s){
			m_renderScript = s;
		}
		
		public boolean isVisibleOnSmall(){
			return m_smVisible;
		}
		
		public void setVisibleOnSmall(boolean v){
			m_smVisible = v;
		}
		
		public boolean isVisibleOnExtraSmall(){
			return m_xsVisible;
		}
		
		public void setVisibleOnExtraSmall(boolean v){
			m_xsVisible = v;
		}
		
		public boolean isVisibleOnMedium(){
			return m_mdVisible;
		}
		
		public void setVisibleOnMedium(boolean v){
			m_mdVisible = v;
		}
		
		public boolean isVisibleOnLarge(){
			return m_lgVisible;
		}
		
		public void setVisibleOnLarge(boolean v){
			m_lgVisible = v;
		}
		
		public int getXSCol(){
			return m_xsCol;
		}
		
		public void setXSCol(int col){
			m_xsCol = col;
		}
		
		public int getSMCol(){
			return m_smCol;
		}
		
		public void setSMCol(int col){
			m_smCol = col;
		}
		
		public int getMDCol(){
			return m_mdCol;
		}
		
		public void setMDCol(int col){
			m_mdCol = col;
		}
		
		public int getLGCol(){
			return m_lgCol;
		}
		
		public void setLGCol(int col){
			m_lgCol = col;
		}
		
		/**
		 * Copies through asDataObject and initialiseFromDataObject with null version info. Unlike
		 * the page and tab copies, a load failure is ignored and the copy is returned with
		 * whatever was loaded before the failure.
		 */
		public ContentPanel deepCopy(){
			ContentPanel copy = new ContentPanel();
			DataObject dob = asDataObject(null);
			try{
				copy.initialiseFromDataObject(dob, null);
			}catch(Exception e){
			}
			return copy;
		}
		
		public SDOType getSDOType(){
			return s_type;
		}

		/**
		 * Loads only when a page name is set and nothing is loaded yet, so repeated calls reuse
		 * the loaded page; call nullLoadedResources first to force a reload.
		 */
		public void fetchResources(BASPage page, IApplicationPresentation pres, String frameName, String tabName)
   			throws ResourceUnavailableException{
			if(m_htmlPageName != null && m_htmlPage == null)
				fetchHtmlPage(page, pres, frameName, tabName);
		}	

		public void nullLoadedResources(){
			m_htmlPage = null;
			m_htmlPageResources = null;
			
		}
		
		/**
		 * Triggers a fetch if needed and returns the page, which is still null when fetchHtmlPage
		 * found no matching resource.
		 */
		public BinaryResource getHtmlPage(BASPage page, IApplicationPresentation pres, String frameName, String tabName)
   			throws ResourceUnavailableException{
			fetchResources(page, pres, frameName, tabName);
			return m_htmlPage;
		}	
		
		public BinaryResource getLoadedHtmlPage(){
			return m_htmlPage;
		}	

		public void setHtmlPage(BinaryResource pageData){
			m_htmlPage = pageData;
		}

		/**
		 * Same lazy fetch as getHtmlPage, but returns the extra resources, which stay null when
		 * the fetch found only one resource or none.
		 */
		public BinaryResource[] getHtmlPageResources(BASPage page, IApplicationPresentation pres, String frameName, String tabName)
		throws ResourceUnavailableException{
		if(m_htmlPageName != null && m_htmlPage == null)
			fetchHtmlPage(page, pres, frameName, tabName);
		return m_htmlPageResources;
		}
		
		public BinaryResource[] getLoadedHtmlPageResources(){
			return m_htmlPageResources;
		}	


		public void setHtmlPageResources(BinaryResource[] resources){
			m_htmlPageResources = resources;
		}

		/**
		 * Non-empty when any of page name, startup command or static text is set. An empty static
		 * text string counts as content here, while hasHTMLContent treats it as no content.
		 */
		public boolean isEmpty(){
			if(m_htmlPageName == null && m_startupCommand == null
				&& m_staticText == null)
				return true;
			return false;
		}
		
		/**
		 * Builds the content_panel element. The four display flags are always written as true or
		 * false, and the other attributes only when set; the child elements follow.
		 */
		public String toXML(int ident, IXMLHelper helper){
			StringBuffer buffer = new StringBuffer();
			Utils.identLine(ident, buffer);
			buffer.append("<");
			buffer.append(XMLParser.ELEMENT_TAG);
			buffer.append(" name=\"");
			buffer.append((m_name == null) ? null : ParserUtils.toXMLString(m_name));
			buffer.append("\"");
			if(m_id != null){
				buffer.append(" id=\"");
				buffer.append(m_id);
				buffer.append("\"");
			}
			if(m_parentId != null){
				buffer.append(" parent_id=\"");
				buffer.append(m_parentId);
				buffer.append("\"");
			}
			buffer.append(" display_title=\"");
			buffer.append(m_displayTitle);
			buffer.append("\"");
			buffer.append(" closable=\"");
			buffer.append(m_closable);
			buffer.append("\"");
			buffer.append(" collapsible=\"");
			buffer.append(m_collapsible);
			buffer.append("\"");
			buffer.append(" show_borders=\"");
			buffer.append(m_showBorders);
			buffer.append("\"");
			if(m_allowHide)
				buffer.append(" allow_hide=\"true\"");
			if(m_hiddenInitially)
				buffer.append(" hidden_initially=\"true\"");
			if(m_customFuncName != null){
				buffer.append(" custom_func=\"");
				buffer.append(ParserUtils.toXMLString(m_customFuncName));
				buffer.append("\"");
			}
			if(m_elemId != null){
				buffer.append(" elem_id=\"");
				buffer.append(ParserUtils.toXMLString(m_elemId));
				buffer.append("\"");
			}
			if(m_cssClass != null){
				buffer.append(" css_class=\"");
				buffer.append(ParserUtils.toXMLString(m_cssClass));
				buffer.append("\"");
			}
			if(m_topMargin >= 0){
				buffer.append(" margin_top=\"");
				buffer.append(m_topMargin);
				buffer.append("\"");
			}
			if(m_bottomMargin >= 0){
				buffer.append(" margin_bottom=\"");
				buffer.append(m_bottomMargin);
				buffer.append("\"");
			}
			if(m_leftMargin >= 0){
				buffer.append(" margin_left=\"");
				buffer.append(m_leftMargin);
				buffer.append("\"");
			}
			if(m_rightMargin >= 0){
				buffer.append(" margin_right=\"");
				buffer.append(m_rightMargin);
				buffer.append("\"");
			}
			if(m_topMarginIn >= 0){
				buffer.append(" margin_top_inner=\"");
				buffer.append(m_topMarginIn);
				buffer.append("\"");
			}
			if(m_bottomMarginIn >= 0){
				buffer.append(" margin_bottom_inner=\"");
				buffer.append(m_bottomMarginIn);
				buffer.append("\"");
			}
			if(m_leftMarginIn >= 0){
				buffer.append(" margin_left_inner=\"");
				buffer.append(m_leftMarginIn);
				buffer.append("\"");
			}
			if(m_rightMarginIn >= 0){
				buffer.append(" margin_right_inner=\"");
				buffer.append(m_rightMarginIn);
				buffer.append("\"");
			}
			if(m_bgndColor != null){
				buffer.append(" bgnd_color=\"");
				buffer.append( m_bgndColor);
				buffer.append("\"");
			}
			if(m_htmlPageName != null){
				buffer.append(" html_page_name=\"");
				buffer.append(m_htmlPageName);
				buffer.append("\"");
			}
			if(m_header != null){
				buffer.append(" header=\"");
				buffer.append(ParserUtils.toXMLString(m_header));
				buffer.append("\"");
			}
			if(m_headerHeight != null){
				buffer.append(" header_height=\"");
				buffer.append(m_headerHeight);
				buffer.append("\"");
			}
			
			if(!m_xsVisible)
				buffer.append(" xs_visible=\"false\"");
			if(!m_smVisible)
				buffer.append(" sm_visible=\"false\"");
			if(!m_mdVisible)
				buffer.append(" md_visible=\"false\"");
			if(!m_lgVisible)
				buffer.append(" lg_visible=\"false\"");
			if(m_xsCol > 0){
				buffer.append(" xs_col=\"");
				buffer.append(m_xsCol);
				buffer.append("\"");
			}
			if(m_lgCol > 0){
				buffer.append(" lg_col=\"");
				buffer.append(m_lgCol);
				buffer.append("\"");
			}
			if(m_smCol > 0){
				buffer.append(" sm_col=\"");
				buffer.append(m_smCol);
				buffer.append("\"");
			}
			if(m_mdCol > 0){
				buffer.append(" md_col=\"");
				buffer.append(m_mdCol);
				buffer.append("\"");
			}
			
			if(m_refreshObjs != null){
				buffer.append(" refresh_objs=\"");
				buffer.append(m_refreshObjs);
				buffer.append("\"");
			}
			if(m_refreshProcs != null){
				buffer.append(" refresh_procs=\"");
				buffer.append(m_refreshProcs);
				buffer.append("\"");
			}
			if(m_refreshInterval != -1){
				buffer.append(" refresh_interval=\"");
				buffer.append(m_refreshInterval);
				buffer.append("\"");
			}
			if(m_refreshImplProc != null){
				buffer.append(" refresh_impl_proc=\"");
				buffer.append(m_refreshImplProc);
				buffer.append("\"");
			}
			buffer.append("> \r\n");
			// Static text goes in a static_html child: escaped for export, otherwise localised
			// through helper.getString and encoded with encodeStringWithTags.
			if(m_staticText != null && m_staticText.length() > 0){
				Utils.identLine(ident + 2, buffer);
				buffer.append("<static_html"); 
				buffer.append("> \r\n");
				Utils.identLine(ident + 4, buffer);
				if(helper.forExport())
					buffer.append(ParserUtils.toXMLString(m_staticText));
				else
					buffer.append(helper.encodeStringWithTags(helper.getString(null, m_staticText)));
				buffer.append("\r\n");
				Utils.identLine(ident + 2, buffer);
				buffer.append("</static_html"); 
				buffer.append(">");
				buffer.append("\r\n");
			}

			// Export embeds the page and its resources as binary XML, with the resources grouped
			// under html_page_resources for the parser. Other output asks the helper to encode
			// them inside panel_html, and a null result leaves that element empty.
			if(m_htmlPage != null){
				if(helper.forExport()){
					buffer.append(m_htmlPage.toXML(ident + 2));
					buffer.append("\r\n");
					if(m_htmlPageResources != null){
						Utils.identLine(ident + 2, buffer);
						buffer.append("<html_page_resources");
						buffer.append("> \r\n");
						for(int i = 0; i <  m_htmlPageResources.length; i++){
							buffer.append(m_htmlPageResources[i].toXML(ident + 4));
							buffer.append("\r\n");
						}
						Utils.identLine(ident + 2, buffer);
						buffer.append("</html_page_resources"); 
						buffer.append("> \r\n");
					}
				}else{
					Utils.identLine(ident + 2, buffer);
					buffer.append("<panel_html");
					buffer.append("> \r\n");
					Utils.identLine(ident + 4, buffer);
					String encoded = helper.encodeHtmlPage(m_htmlPage, m_htmlPageResources);
					if(encoded != null){
						buffer.append(encoded);
						buffer.append("\r\n");
					}
                    Utils.identLine(ident + 2, buffer);
					buffer.append("</panel_html");
                    buffer.append(">");
				
					buffer.append("\r\n");
                }
			}
			// Non-export output first tries helper.encodeCommand and falls back to the menu item's
			// own XML when it returns null.
			if(m_startupCommand != null){
				String commandXML = null;
				if(helper.forExport())
					commandXML = m_startupCommand.toXML(ident + 2, helper);
				else{
					commandXML = helper.encodeCommand(m_startupCommand);
					if(commandXML == null)
						commandXML = m_startupCommand.toXML(ident + 2, helper);
				}
				buffer.append(commandXML);
				buffer.append("\r\n");
			}
			// Both scripts are encoded with encodeStringWithTags in export and non-export output
			// alike, and are written without indentation.
			if(m_initScript != null){
				buffer.append("<init_script>");
					buffer.append(helper.encodeStringWithTags(m_initScript));
				buffer.append("</init_script> \r\n");
			}
			if(m_renderScript != null){
				buffer.append("<render_script>");
					buffer.append(helper.encodeStringWithTags(m_renderScript));
				buffer.append("</render_script> \r\n");
			}
			Utils.identLine(ident, buffer);
			buffer.append("</");
			buffer.append(XMLParser.ELEMENT_TAG);
			buffer.append(">");
			return buffer.toString();
		}
		
		/**
		 * Writes tagName around the panel's HTML content, preferring non-empty static text over a
		 * loaded page. When only a page name is set and nothing is loaded, the wrapper is written
		 * with nothing inside; when hasHTMLContent is false, nothing is written at all.
		 */
		public void encodeHTMLContent(String tagName, IXMLHelper helper, StringBuffer buffer){
			if(!hasHTMLContent())
				return;
			buffer.append("<");

			buffer.append(tagName);
			buffer.append(">");
			if(m_staticText != null && m_staticText.length() > 0){
				buffer.append(helper.encodeStringWithTags(helper.getString(null, m_staticText)));
				buffer.append("\r\n");
			}else if(m_htmlPage != null){
				String encoded = helper.encodeHtmlPage(m_htmlPage, m_htmlPageResources);
				if(encoded != null){
					buffer.append(encoded);
					buffer.append("\r\n");
				}
			}
			buffer.append("</");

			buffer.append(tagName);
			buffer.append("> \r\n");
		}
		
		/**
		 * Attribute keys of the content panel's data-object type; the name key comes from the
		 * enclosing BASPage.
		 */
		private static final String ATTR_HTML_PAGE_NAME = "HTMLPN";
		private static final String ATTR_HTML_PAGE_RESOURCES = "HTMLPR";
		private static final String ATTR_STATIC_TEXT = "WMsg";
		private static final String ATTR_COMMAND = "Cmd";
		private static final String ATTR_HEADER = "Head";
		private static final String ATTR_HEADER_HEIGHT = "HeadH";
		private static final String ATTR_DISPLAY_TITLE = "Title";
		private static final String ATTR_CLOSABLE = "Close";
		private static final String ATTR_COLLAPSIBLE = "Collaps";
		private static final String ATTR_BORDERS = "Bord";
		private static final String ATTR_BGND_COLOR = "BCol";
		private static final String ATTR_MARGIN_TOP = "MTop";
		private static final String ATTR_MARGIN_BOTTOM = "MBot";
		private static final String ATTR_MARGIN_LEFT = "MLeft";
		private static final String ATTR_MARGIN_RIGHT = "MRight";
		private static final String ATTR_MARGIN_TOP_IN = "MTopI";
		private static final String ATTR_MARGIN_BOTTOM_IN = "MBotI";
		private static final String ATTR_MARGIN_LEFT_IN = "MLeftI";
		private static final String ATTR_MARGIN_RIGHT_IN = "MRightI";
		private static final String ATTR_CUSTOM_FUNC = "CFunc";
		private static final String ATTR_ALLOW_HIDE = "AH";
		private static final String ATTR_HIDDEN_INITIALLY = "HI";
		private static final String ATTR_ELEM_ID = "EID";
		private static final String ATTR_CSS_CLASS = "CSS";
		private static final String ATTR_INIT_SCRIPT = "ISCR";
		private static final String ATTR_RENDER_SCRIPT = "RSCR";
		private static final String ATTR_SM_VISIBLE = "SMV";
		private static final String ATTR_XS_VISIBLE = "XSMV";
		private static final String ATTR_MD_VISIBLE = "MDV";
		private static final String ATTR_LG_VISIBLE = "LGV";
		private static final String ATTR_CP_ID = "CPID";
		private static final String ATTR_PARENT_ID = "PID";
		private static final String ATTR_LG_COL = "LGC";
		private static final String ATTR_MD_COL = "MDC";
		private static final String ATTR_SM_COL = "SMC";
		private static final String ATTR_XS_COL = "XSC";
		private static final String ATTR_REFRESH_PROCS = "RPROC";
		private static final String ATTR_REFRESH_OBJS = "ROBJS";
		private static final String ATTR_REFRESH_INTERVAL = "RInt";
		private static final String ATTR_REFRESH_IMPL_PROC = "RIP";

		/**
		 * These three keys are read only in the fallback branch of initialiseFromDataObject and
		 * are not added to the type by initType.
		 */
		private static final String ATTR_STARTUP_QUERY = "SQuery";
		private static final String ATTR_STARTUP_PROCESS = "SProc";
		private static final String ATTR_URL = "URL";

		/**
		 * Writes every panel field; this method catches only InvalidParameterException, so any
		 * other exception propagates to the caller.
		 */
		public DataObject asDataObject(VersionInfo productVersion){
			DataObject dob = new SimpleDataObject(s_type);
			try{
				dob.setAttributeValue(ATTR_NAME, (Object)m_name);
				dob.setAttributeValue(ATTR_HTML_PAGE_NAME, (Object)m_htmlPageName);
				dob.setAttributeValue(ATTR_STATIC_TEXT, (Object)m_staticText);
				dob.setAttributeValue(ATTR_HEADER, (Object)m_header);
				dob.setAttributeValue(ATTR_HEADER_HEIGHT, (Object)m_headerHeight);
				dob.setAttributeValue(ATTR_DISPLAY_TITLE, new Boolean(m_displayTitle));
				dob.setAttributeValue(ATTR_CLOSABLE, new Boolean(m_closable));
				dob.setAttributeValue(ATTR_COLLAPSIBLE, new Boolean(m_collapsible));
				dob.setAttributeValue(ATTR_BORDERS, new Boolean(m_showBorders));
				dob.setAttributeValue(ATTR_ALLOW_HIDE, new Boolean(m_allowHide));
				dob.setAttributeValue(ATTR_HIDDEN_INITIALLY, new Boolean(m_hiddenInitially));
				dob.setAttributeValue(ATTR_BGND_COLOR, (Object)m_bgndColor);
				dob.setAttributeValue(ATTR_MARGIN_BOTTOM, new Integer(m_bottomMargin));
				dob.setAttributeValue(ATTR_MARGIN_TOP, new Integer(m_topMargin));
				dob.setAttributeValue(ATTR_MARGIN_LEFT, new Integer(m_leftMargin));
				dob.setAttributeValue(ATTR_MARGIN_RIGHT, new Integer(m_rightMargin));
				dob.setAttributeValue(ATTR_MARGIN_BOTTOM_IN, new Integer(m_bottomMarginIn));
				dob.setAttributeValue(ATTR_MARGIN_TOP_IN, new Integer(m_topMarginIn));
				dob.setAttributeValue(ATTR_MARGIN_LEFT_IN, new Integer(m_leftMarginIn));
				dob.setAttributeValue(ATTR_MARGIN_RIGHT_IN, new Integer(m_rightMarginIn));
				dob.setAttributeValue(ATTR_CUSTOM_FUNC, m_customFuncName);
				dob.setAttributeValue(ATTR_ELEM_ID, m_elemId);
				dob.setAttributeValue(ATTR_CSS_CLASS, m_cssClass);
				dob.setAttributeValue(ATTR_INIT_SCRIPT, m_initScript);
				dob.setAttributeValue(ATTR_RENDER_SCRIPT, m_renderScript);
				dob.setAttributeValue(ATTR_SM_VISIBLE, new Boolean(m_smVisible));
				dob.setAttributeValue(ATTR_XS_VISIBLE, new Boolean(m_xsVisible));
				dob.setAttributeValue(ATTR_MD_VISIBLE, new Boolean(m_mdVisible));
				dob.setAttributeValue(ATTR_LG_VISIBLE, new Boolean(m_lgVisible));
				dob.setAttributeValue(ATTR_XS_COL, new Integer(m_xsCol));
				dob.setAttributeValue(ATTR_SM_COL, new Integer(m_smCol));
				dob.setAttributeValue(ATTR_MD_COL, new Integer(m_mdCol));
				dob.setAttributeValue(ATTR_LG_COL, new Integer(m_lgCol));
				dob.setAttributeValue(ATTR_CP_ID, m_id);
				dob.setAttributeValue(ATTR_PARENT_ID, m_parentId);
				dob.setAttributeValue(ATTR_REFRESH_OBJS, m_refreshObjs);
				dob.setAttributeValue(ATTR_REFRESH_PROCS, m_refreshProcs);
				dob.setAttributeValue(ATTR_REFRESH_INTERVAL, new Long(m_refreshInterval));
				dob.setAttributeValue(ATTR_REFRESH_IMPL_PROC, m_refreshImplProc);

				// The page and its resources are flattened into one array with the page at index
				// 0. Resources are stored only together with a page, so resources without a loaded
				// page are not saved.
				if(m_htmlPage == null)
					dob.setAttributeValue(ATTR_HTML_PAGE_RESOURCES, null);
				else{
					DataObject[] bDobs = new DataObject[1 + 
						((m_htmlPageResources == null) ? 0 : m_htmlPageResources.length)];
					bDobs[0] = m_htmlPage.asDataObject();
					if(m_htmlPageResources != null){
						for(int i = 0; i < m_htmlPageResources.length; i++)
							bDobs[i + 1] = m_htmlPageResources[i].asDataObject();
					}
					dob.setAttributeValue(ATTR_HTML_PAGE_RESOURCES, bDobs);
				}
				if(m_startupCommand == null)
					dob.setAttributeValue(ATTR_COMMAND, null);
				else{
					DataObject[] d = new DataObject[]{m_startupCommand.asDataObject(productVersion)};
					dob.setAttributeValue(ATTR_COMMAND, d);
				}		
			}catch(InvalidParameterException ipe){
			}
			return dob;
		}

		/**
		 * A missing name becomes an empty string rather than an error. All other fields fall back
		 * to their defaults when missing or null, with allow-hide as the one exception noted
		 * below.
		 */
		public void initialiseFromDataObject(DataObject dob, VersionInfo productVersion) 
			throws DataObjectException{
			try{
				m_name = (String)dob.getAttributeValue(ATTR_NAME);
			}catch(InvalidParameterException ipe){
				m_name = "";	
			}
			try{
				m_id = (String)dob.getAttributeValue(ATTR_CP_ID);
			}catch(InvalidParameterException ipe){
				m_id = null;	
			}
			try{
				m_parentId = (String)dob.getAttributeValue(ATTR_PARENT_ID);
			}catch(InvalidParameterException ipe){
				m_parentId = null;	
			}
			
			try{
				m_htmlPageName = (String)dob.getAttributeValue(ATTR_HTML_PAGE_NAME);
			}catch(InvalidParameterException ipe){
				m_htmlPageName = null;
			}
			try{
				m_staticText = (String)dob.getAttributeValue(ATTR_STATIC_TEXT);
			}catch(InvalidParameterException ipe){
				m_staticText = null;
			}
			try{
				m_customFuncName = (String)dob.getAttributeValue(ATTR_CUSTOM_FUNC);
			}catch(InvalidParameterException ipe){
				m_customFuncName = null;
			}
			try{
				m_elemId = (String)dob.getAttributeValue(ATTR_ELEM_ID);
			}catch(InvalidParameterException ipe){
				m_elemId = null;
			}
			try{
				m_cssClass = (String)dob.getAttributeValue(ATTR_CSS_CLASS);
			}catch(InvalidParameterException ipe){
				m_cssClass = null;
			}
			try{
				m_header = (String)dob.getAttributeValue(ATTR_HEADER);
			}catch(InvalidParameterException ipe){
				m_header = null;
			}
			try{
				m_headerHeight = (String)dob.getAttributeValue(ATTR_HEADER_HEIGHT);
			}catch(InvalidParameterException ipe){
				m_headerHeight = null;
			}
			try{
				Boolean b = (Boolean)dob.getAttributeValue(ATTR_DISPLAY_TITLE);
				m_displayTitle = (b == null) ? false : b.booleanValue();
			}catch(InvalidParameterException ipe){
				m_displayTitle = false;
			}
			try{
				Boolean b = (Boolean)dob.getAttributeValue(ATTR_CLOSABLE);
				m_closable = (b == null) ? false : b.booleanValue();
			}catch(InvalidParameterException ipe){
				m_closable = false;
			}
			try{
				Boolean b = (Boolean)dob.getAttributeValue(ATTR_COLLAPSIBLE);
				m_collapsible = (b == null) ? false : b.booleanValue();
			}catch(InvalidParameterException ipe){
				m_collapsible = false;
			}
			try{
				Boolean b = (Boolean)dob.getAttributeValue(ATTR_BORDERS);
				m_showBorders = (b == null) ? false : b.booleanValue();
			}catch(InvalidParameterException ipe){
				m_showBorders = false;
			}
			try{
				Boolean b = (Boolean)dob.getAttributeValue(ATTR_ALLOW_HIDE);
				m_allowHide = (b == null) ? false : b.booleanValue();
			}catch(InvalidParameterException ipe){
				m_allowHide = m_closable; //if it was closable, then user should be able to hide it.
			}
			try{
				Boolean b = (Boolean)dob.getAttributeValue(ATTR_HIDDEN_INITIALLY);
				m_hiddenInitially = (b == null) ? false : b.booleanValue();
			}catch(InvalidParameterException ipe){
				m_hiddenInitially = false;
			}
			try{
				m_bgndColor = (String)dob.getAttributeValue(ATTR_BGND_COLOR);
			}catch(InvalidParameterException ipe){
				m_bgndColor = null;
			}
			try{
				m_initScript = (String)dob.getAttributeValue(ATTR_INIT_SCRIPT);
			}catch(InvalidParameterException ipe){
				m_initScript = null;
			}
			try{
				m_renderScript = (String)dob.getAttributeValue(ATTR_RENDER_SCRIPT);
			}catch(InvalidParameterException ipe){
				m_renderScript = null;
			}
			try{
				Integer m = (Integer)dob.getAttributeValue(ATTR_MARGIN_TOP);
				m_topMargin = (m == null) ? -1 : m.intValue();
			}catch(InvalidParameterException ipe){
				m_topMargin = -1;	
			}
			try{
				Integer m = (Integer)dob.getAttributeValue(ATTR_MARGIN_BOTTOM);
				m_bottomMargin = (m == null) ? -1 : m.intValue();
			}catch(InvalidParameterException ipe){
				m_bottomMargin = -1;	
			}
			try{
				Integer m = (Integer)dob.getAttributeValue(ATTR_MARGIN_LEFT);
				m_leftMargin = (m == null) ? -1 : m.intValue();
			}catch(InvalidParameterException ipe){
				m_leftMargin = -1;	
			}
			try{
				Integer m = (Integer)dob.getAttributeValue(ATTR_MARGIN_RIGHT);
				m_rightMargin = (m == null) ? -1 : m.intValue();
			}catch(InvalidParameterException ipe){
				m_rightMargin = -1;	
			}
			try{
				Integer m = (Integer)dob.getAttributeValue(ATTR_MARGIN_TOP_IN);
				m_topMarginIn = (m == null) ? -1 : m.intValue();
			}catch(InvalidParameterException ipe){
				m_topMarginIn = -1;	
			}
			try{
				Integer m = (Integer)dob.getAttributeValue(ATTR_MARGIN_BOTTOM_IN);
				m_bottomMarginIn = (m == null) ? -1 : m.intValue();
			}catch(InvalidParameterException ipe){
				m_bottomMarginIn = -1;	
			}
			try{
				Integer m = (Integer)dob.getAttributeValue(ATTR_MARGIN_LEFT_IN);
				m_leftMarginIn = (m == null) ? -1 : m.intValue();
			}catch(InvalidParameterException ipe){
				m_leftMarginIn = -1;	
			}
			try{
				Integer m = (Integer)dob.getAttributeValue(ATTR_MARGIN_RIGHT_IN);
				m_rightMarginIn = (m == null) ? -1 : m.intValue();
			}catch(InvalidParameterException ipe){
				m_rightMarginIn = -1;	
			}
			try{
				Boolean b = (Boolean)dob.getAttributeValue(ATTR_SM_VISIBLE);
				// Visibility defaults to true, matching the field initialisers and the XML parser,
				// so a panel shows on every screen size unless hidden explicitly.
				m_smVisible = (b == null) ? true : b.booleanValue();
			}catch(InvalidParameterException ipe){
				m_smVisible = true;
			}
			try{
				Boolean b = (Boolean)dob.getAttributeValue(ATTR_XS_VISIBLE);
				m_xsVisible = (b == null) ? true : b.booleanValue();
			}catch(InvalidParameterException ipe){
				m_xsVisible = true;
			}
			try{
				Boolean b = (Boolean)dob.getAttributeValue(ATTR_MD_VISIBLE);
				m_mdVisible = (b == null) ? true : b.booleanValue();
			}catch(InvalidParameterException ipe){
				m_mdVisible = true;
			}
			try{
				Boolean b = (Boolean)dob.getAttributeValue(ATTR_LG_VISIBLE);
				m_lgVisible = (b == null) ? true : b.booleanValue();
			}catch(InvalidParameterException ipe){
				m_lgVisible = true;
			}
			try{
				Integer m = (Integer)dob.getAttributeValue(ATTR_XS_COL);
				m_xsCol = (m == null) ? -1 : m.intValue();
			}catch(InvalidParameterException ipe){
				m_xsCol = -1;	
			}
			try{
				Integer m = (Integer)dob.getAttributeValue(ATTR_SM_COL);
				m_smCol = (m == null) ? -1 : m.intValue();
			}catch(InvalidParameterException ipe){
				m_smCol = -1;	
			}
			try{
				Integer m = (Integer)dob.getAttributeValue(ATTR_MD_COL);
				m_mdCol = (m == null) ? -1 : m.intValue();
			}catch(InvalidParameterException ipe){
				m_mdCol = -1;	
			}
			try{
				Integer m = (Integer)dob.getAttributeValue(ATTR_LG_COL);
				m_lgCol = (m == null) ? -1 : m.intValue();
			}catch(InvalidParameterException ipe){
				m_lgCol = -1;	
			}
			try{
				m_refreshObjs = (String)dob.getAttributeValue(ATTR_REFRESH_OBJS);
			}catch(InvalidParameterException ipe){
				m_refreshObjs = null;
			}
			try{
				m_refreshProcs = (String)dob.getAttributeValue(ATTR_REFRESH_PROCS);
			}catch(InvalidParameterException ipe){
				m_refreshProcs = null;
			}
			try{
				Long l = (Long)dob.getAttributeValue(ATTR_REFRESH_INTERVAL);
				m_refreshInterval = (l == null) ? -1 : l.longValue();
			}catch(InvalidParameterException ipe){
				m_refreshInterval = -1;
			}
			try{
				m_refreshImplProc = (String)dob.getAttributeValue(ATTR_REFRESH_IMPL_PROC);
			}catch(InvalidParameterException ipe){
				m_refreshImplProc = null;
			}

			// The array's first element becomes the HTML page and the rest become its resources;
			// for example, three elements give a page plus two resources. With a single element
			// the resources field is not assigned, and a missing attribute also clears the page
			// name.
			try{
				DataObject[] bDobs = (DataObject[]) dob.getAttributeValue(ATTR_HTML_PAGE_RESOURCES);
				if(bDobs == null || bDobs.length == 0){
					m_htmlPage = null;
					m_htmlPageResources = null;
				}else{
					m_htmlPage = new BinaryResource();
					m_htmlPage.initialiseFromDataObject(bDobs[0]);
					if(bDobs.length > 1){
						m_htmlPageResources = new BinaryResource[bDobs.length - 1];
						for(int i = 1; i < bDobs.length; i++){
							m_htmlPageResources[i - 1] = new BinaryResource();
							m_htmlPageResources[i - 1].initialiseFromDataObject(bDobs[i]);
						}
					}
				}
			}catch(InvalidParameterException ipe){
				m_htmlPageName = null;
				m_htmlPage = null;
				m_htmlPageResources = null;
			}
			// If reading the combined command fails in any way, the separate URL, query and
			// process attributes are tried in that order, each replacing the command when present,
			// so the last one present wins. For example, with both a query and a process the
			// result is a start-process item.
			try{
				DataObject[] d = (DataObject[])dob.getAttributeValue(ATTR_COMMAND);
				if(d == null || d.length == 0){
					m_startupCommand = null;
				}else{
					m_startupCommand = new BASMenu.BASMenuItem();
					m_startupCommand.initialiseFromDataObject(d[0], productVersion);
				}
			}catch(Exception e){
				m_startupCommand = null;
				//fall back to the separate URL, query and process attributes
				try{
					String url = (String)dob.getAttributeValue(ATTR_URL);
					if(url != null){
						m_startupCommand = new BASMenu.BASMenuItem(url, BASMenu.MENU_ITEM_TYPE_URL);
						m_startupCommand.setParams(new String[]{url});
					}
				}catch(InvalidParameterException e2){
				}
				try{
					String query = (String)dob.getAttributeValue(ATTR_STARTUP_QUERY);
					if(query != null){
						m_startupCommand = new BASMenu.BASMenuItem(query, BASMenu.MENU_ITEM_TYPE_RUN_QUERY);
						m_startupCommand.setParams(new String[]{query});
					}
				}catch(InvalidParameterException e2){
				}
				try{
					String process = (String)dob.getAttributeValue(ATTR_STARTUP_PROCESS);
					if(process != null){
						m_startupCommand = new BASMenu.BASMenuItem(process, BASMenu.MENU_ITEM_TYPE_START_PROCESS);
						m_startupCommand.setParams(new String[]{process});
					}
				}catch(InvalidParameterException e2){
				}
			}
		}
		
		/**
		 * Key is [tab, panel name] when there is no frame, otherwise [frame, tab, panel name]; for
		 * example, frame "main", tab "Home" and panel "News" give [main, Home, News].
		 */
		public ElementKey getResourceGroupKey(String tabName, String frameName){
			if(frameName == null)
				return new ElementKey(new Object[]{tabName, m_name});
			return new ElementKey(new Object[]{frameName, tabName, m_name});
		}

		/**
		 * Chooses the page's own provider when there is no presentation, otherwise the
		 * presentation's; the container label and id are chosen the same way. A failed first
		 * lookup is ignored, and presentations then retry with an older frame-based key, whose
		 * failure propagates. When no resources come back, or none has an HTML-like name, a
		 * message is printed and nothing is loaded.
		 */
		private void fetchHtmlPage(BASPage page, IApplicationPresentation pres, 
				String frameName, String tabName)
			throws ResourceUnavailableException{
			IResourceProvider provider = (pres == null) ? page.m_resourceProvider : ((ApplicationPresentationImpl)pres).getResourceProvider();
			if(provider == null)
				throw new ResourceUnavailableException("Resource provider not set into page object");
			String container = (pres == null) ? "Pages" : "Presentation";
			long containerId = (pres == null) ? page.getId() : pres.getId();
			IConfigurationElement requestor = (pres == null) ? (IConfigurationElement)page : (IConfigurationElement)pres; 		
			BinaryResource[] resources = null;
			try{
				String rKey = ConfigurationModelUtils.createCombinedResourceKey(container, containerId,
					getResourceGroupKey(tabName, frameName));
				resources = (BinaryResource[])provider.fetchResource(requestor, rKey);
			}catch(ResourceUnavailableException rue){} //not fatal, need a default page
			
			if((resources == null || resources.length == 0) && pres != null){
				//fall back to the frame-based presentation page key
				String rKey2 = ConfigurationModelUtils.createCombinedResourceKey(
					"Presentation", pres.getId(),
					getOldResourceGroupKey(frameName));
				resources = (BinaryResource[])provider.fetchResource(pres, rKey2);
			}

			if(resources == null || resources.length == 0){
				System.out.println("Unable to find custom html page for content panel " +
					m_name + " of " +
					((pres == null) 
						? ("page " + page.getName())
						: ("visual perspective " + pres.getName()))
					+ " Frame: " + frameName + " Tab: " + tabName);
				return;
			}
			int idx = findHtml(resources);
			if(idx == -1){
				System.out.println("Unable to find custom html page for content panel " +
					m_name + " of " +
					((pres == null) 
						? ("page " + page.getName())
						: ("visual perspective " + pres.getName()))
					+ " Frame: " + frameName + " Tab: " + tabName);
				return;
				
			}

			// The HTML file becomes the page and all other resources keep their order as extras.
			// For example, [a.css, index.html, b.js] gives idx 1, page index.html and extras
			// [a.css, b.js]. With a single resource the extras are left unassigned.
			m_htmlPage = resources[idx];
			if(resources.length > 1){
				m_htmlPageResources = new BinaryResource[resources.length - 1];
				for(int i = 0; i < resources.length; i++){
					if(i < idx)
						m_htmlPageResources[i] = resources[i];
					else if(i > idx)
						m_htmlPageResources[i - 1] = resources[i];
				}
			}
		}
		
		/**
		 * Maps the frame's type to a fixed single-part key for the older presentation layout; any
		 * type not listed maps to the LEFT_PAGE key.
		 */
		private ElementKey getOldResourceGroupKey(String frameName){
			int type = ApplicationPresentationImpl.VPFrame.getFrameType(frameName);
			if(type == ApplicationPresentationImpl.VPFrame.BANNER)
				return new ElementKey("HEADER_PAGE");
			if(type == ApplicationPresentationImpl.VPFrame.FOOTER)
				return new ElementKey("FOOTER_PAGE");
			if(type == ApplicationPresentationImpl.VPFrame.MAIN_AREA)
				return new ElementKey("WELCOME_PAGE");
			if(type == ApplicationPresentationImpl.VPFrame.RIGHT)
				return new ElementKey("VERTICAL_PAGE");
			if(type == ApplicationPresentationImpl.VPFrame.STATUS)
				return new ElementKey("STATUS_PAGE");
			if(type == ApplicationPresentationImpl.VPFrame.TOP_BAR)
				return new ElementKey("TO_BAR_PAGE");
			return new ElementKey("LEFT_PAGE");
		}
		
		/**
		 * Index of the first resource whose lowercased name ends in .html, .htm or .jsp, or -1;
		 * unnamed resources are skipped.
		 */
		private static int findHtml(BinaryResource[] resources){
			for(int i = 0; i < resources.length; i++){
				String name = resources[i].getName();
				if(name != null){
					String namel = name.toLowerCase();
					if(namel.endsWith(".html") || namel.endsWith(".htm") || namel.endsWith(".jsp"))
						return i;
				}
			}
			return -1;
		}
		
		/**
		 * Builds the content panel type once; the nested types for the HTML resources and the
		 * command come from throwaway BinaryResource and BASMenuItem instances.
		 */
		private void initType(){
			s_type = new SDOType("PageContentPanel");
			try{
				s_type.addAttribute(ATTR_NAME, SDOType.STRING);
				s_type.addAttribute(ATTR_CP_ID, SDOType.STRING);
				s_type.addAttribute(ATTR_PARENT_ID, SDOType.STRING);
				s_type.addAttribute(ATTR_HTML_PAGE_NAME, SDOType.STRING);
				s_type.addAttribute(ATTR_HTML_PAGE_RESOURCES, (new BinaryResource()).getSDOType());
				s_type.addAttribute(ATTR_STATIC_TEXT, SDOType.STRING);
				s_type.addAttribute(ATTR_HEADER, SDOType.STRING);
				s_type.addAttribute(ATTR_HEADER_HEIGHT, SDOType.STRING);
				s_type.addAttribute(ATTR_DISPLAY_TITLE, SDOType.BOOLEAN);
				s_type.addAttribute(ATTR_CLOSABLE, SDOType.BOOLEAN);
				s_type.addAttribute(ATTR_COLLAPSIBLE, SDOType.BOOLEAN);
				s_type.addAttribute(ATTR_BORDERS, SDOType.BOOLEAN);
				s_type.addAttribute(ATTR_ALLOW_HIDE, SDOType.BOOLEAN);
				s_type.addAttribute(ATTR_HIDDEN_INITIALLY, SDOType.BOOLEAN);
				s_type.addAttribute(ATTR_COMMAND, (new BASMenu.BASMenuItem()).getSDOType());
				s_type.addAttribute(ATTR_BGND_COLOR, SDOType.STRING);
				s_type.addAttribute(ATTR_MARGIN_BOTTOM, SDOType.INT32);
				s_type.addAttribute(ATTR_MARGIN_TOP, SDOType.INT32);
				s_type.addAttribute(ATTR_MARGIN_LEFT, SDOType.INT32);
				s_type.addAttribute(ATTR_MARGIN_RIGHT, SDOType.INT32);
				s_type.addAttribute(ATTR_MARGIN_BOTTOM_IN, SDOType.INT32);
				s_type.addAttribute(ATTR_MARGIN_TOP_IN, SDOType.INT32);
				s_type.addAttribute(ATTR_MARGIN_LEFT_IN, SDOType.INT32);
				s_type.addAttribute(ATTR_MARGIN_RIGHT_IN, SDOType.INT32);
				s_type.addAttribute(ATTR_CUSTOM_FUNC, SDOType.STRING);
				s_type.addAttribute(ATTR_ELEM_ID, SDOType.STRING);
				s_type.addAttribute(ATTR_CSS_CLASS, SDOType.STRING);
				s_type.addAttribute(ATTR_INIT_SCRIPT, SDOType.STRING);
				s_type.addAttribute(ATTR_RENDER_SCRIPT, SDOType.STRING);
				s_type.addAttribute(ATTR_SM_VISIBLE, SDOType.BOOLEAN);
				s_type.addAttribute(ATTR_XS_VISIBLE, SDOType.BOOLEAN);
				s_type.addAttribute(ATTR_MD_VISIBLE, SDOType.BOOLEAN);
				s_type.addAttribute(ATTR_LG_VISIBLE, SDOType.BOOLEAN);
				s_type.addAttribute(ATTR_XS_COL, SDOType.INT32);
				s_type.addAttribute(ATTR_SM_COL, SDOType.INT32);
				s_type.addAttribute(ATTR_MD_COL, SDOType.INT32);
				s_type.addAttribute(ATTR_LG_COL, SDOType.INT32);
				s_type.addAttribute(ATTR_REFRESH_OBJS, SDOType.STRING);
				s_type.addAttribute(ATTR_REFRESH_PROCS, SDOType.STRING);
				s_type.addAttribute(ATTR_REFRESH_IMPL_PROC, SDOType.STRING);
				s_type.addAttribute(ATTR_REFRESH_INTERVAL, SDOType.INT64);
			}catch(Exception e){
			}
		}

		/**
		 * SAX sub-parser for a content_panel element. binary_file children go either to the HTML
		 * page or to the resource list, depending on whether they sit inside html_page_resources.
		 */
		public static class XMLParser extends AbstractXMLParser{
			public static final String ELEMENT_TAG = "content_panel";

			public ContentPanel m_panel;
			/**
			 * Parse-time state only: whether the parser is inside html_page_resources, and the
			 * resources collected there so far.
			 */
			private transient boolean m_inResources;
			private transient Vector m_htmlResources;

			public XMLParser(){
				m_panel = new ContentPanel();
			}

			/**
			 * Flags become true only for "true". The visibility attributes work the other way:
			 * absent or "true" gives true and any other value gives false. Numeric attributes must
			 * parse as int, including refresh_interval even though its field is a long.
			 */
			public int startElement(Attributes attrs) 
				throws SAXException{
				m_panel.m_name = attrs.getValue("name");
				m_panel.m_id = attrs.getValue("id");
				m_panel.m_parentId = attrs.getValue("parent_id");
				String s = attrs.getValue("display_title");
				if(s != null && s.equalsIgnoreCase("true"))
					m_panel.m_displayTitle = true;
				s = attrs.getValue("closable");
				if(s != null && s.equalsIgnoreCase("true"))
					m_panel.m_closable = true;
				s = attrs.getValue("collapsible");
				if(s != null && s.equalsIgnoreCase("true"))
					m_panel.m_collapsible = true;
				s = attrs.getValue("show_borders");
				if(s != null && s.equalsIgnoreCase("true"))
					m_panel.m_showBorders = true;
				s = attrs.getValue("allow_hide");
				if(s != null && s.equalsIgnoreCase("true"))
					m_panel.m_allowHide = true;
				
				s = attrs.getValue("hidden_initially");
				if(s != null && s.equalsIgnoreCase("true"))
					m_panel.m_hiddenInitially = true;
				
				m_panel.m_customFuncName = attrs.getValue("custom_func");
				
				m_panel.m_elemId = attrs.getValue("elem_id");
				m_panel.m_cssClass = attrs.getValue("css_class");

				s = attrs.getValue("margin_top");
				if(s != null)
					m_panel.m_topMargin = Integer.parseInt(s);
				s = attrs.getValue("margin_bottom");
				if(s != null)
					m_panel.m_bottomMargin = Integer.parseInt(s);
				s = attrs.getValue("margin_left");
				if(s != null)
					m_panel.m_leftMargin = Integer.parseInt(s);
				s = attrs.getValue("margin_right");
				if(s != null)
					m_panel.m_rightMargin = Integer.parseInt(s);
				s = attrs.getValue("margin_top_inner");
				if(s != null)
					m_panel.m_topMarginIn = Integer.parseInt(s);
				s = attrs.getValue("margin_bottom_inner");
				if(s != null)
					m_panel.m_bottomMarginIn = Integer.parseInt(s);
				s = attrs.getValue("margin_left_inner");
				if(s != null)
					m_panel.m_leftMarginIn = Integer.parseInt(s);
				s = attrs.getValue("margin_right_inner");
				if(s != null)
					m_panel.m_rightMarginIn = Integer.parseInt(s);
				
				s = attrs.getValue("sm_visible");
				m_panel.m_smVisible = (s == null || s.equalsIgnoreCase("true")) ? true : false;
				s = attrs.getValue("xs_visible");
				m_panel.m_xsVisible = (s == null || s.equalsIgnoreCase("true")) ? true : false;
				s = attrs.getValue("md_visible");
				m_panel.m_mdVisible = (s == null || s.equalsIgnoreCase("true")) ? true : false;
				s = attrs.getValue("lg_visible");
				m_panel.m_lgVisible = (s == null || s.equalsIgnoreCase("true")) ? true : false;
				
				m_panel.m_bgndColor = attrs.getValue("bgnd_color");
				m_panel.m_htmlPageName = attrs.getValue("html_page_name");
				m_panel.m_header = attrs.getValue("header");
				m_panel.m_headerHeight = attrs.getValue("header_height");
				
				s = attrs.getValue("xs_col");
				if(s != null)
					m_panel.m_xsCol = Integer.parseInt(s);
				
				s = attrs.getValue("sm_col");
				if(s != null)
					m_panel.m_smCol = Integer.parseInt(s);
				
				s = attrs.getValue("md_col");
				if(s != null)
					m_panel.m_mdCol = Integer.parseInt(s);
				
				s = attrs.getValue("lg_col");
				if(s != null)
					m_panel.m_lgCol = Integer.parseInt(s);
				
				m_panel.m_refreshObjs = attrs.getValue("refresh_objs");
				m_panel.m_refreshProcs = attrs.getValue("refresh_procs");
				m_panel.m_refreshImplProc = attrs.getValue("refresh_impl_proc");
				
				s = attrs.getValue("refresh_interval");
				if(s != null)
					m_panel.m_refreshInterval = Integer.parseInt(s);
				return IXMLParser.CONTINUE_REQUEST;
			}

			/**
			 * Case-insensitive dispatch to sub-parsers for binary_file and menu_item;
			 * html_page_resources is handled in startChild instead, and other children get null.
			 */
			protected IXMLParser createSubParser(String qName, Attributes attrs){
				if(qName.equalsIgnoreCase("binary_file"))
					return new BinaryResource.XMLParser();
				else if(qName.equalsIgnoreCase("menu_item"))
					return new BASMenu.BASMenuItem.XMLParser();
				return null;
			}

			protected String getEndElement(){
				return ELEMENT_TAG;
			}

			/**
			 * Static HTML, init script and render script come from element text, matching the
			 * child elements that toXML writes.
			 */
			protected void handleCharBuffer(String qName){
				if(qName.equalsIgnoreCase("static_html"))
					m_panel.m_staticText = m_charBuffer.toString();
				else if(qName.equalsIgnoreCase("init_script"))
					m_panel.m_initScript = m_charBuffer.toString();
				else if(qName.equalsIgnoreCase("render_script"))
					m_panel.m_renderScript = m_charBuffer.toString();
			}

			protected boolean supportsCharBuffer(String qName){
				return (qName.equalsIgnoreCase("static_html")
						|| qName.equalsIgnoreCase("init_script")
						|| qName.equalsIgnoreCase("render_script"));
			}

			/**
			 * A binary file outside the resources section becomes the HTML page, and a later one
			 * replaces it; inside the section each file is appended to the resource list.
			 */
			protected void handleEndChild(){
				if(m_subParser instanceof BinaryResource.XMLParser){
					if(m_inResources){
						if(m_htmlResources == null)
							m_htmlResources = new Vector();
						m_htmlResources.add(((BinaryResource.XMLParser)m_subParser).m_br);
					}else					
						m_panel.m_htmlPage = ((BinaryResource.XMLParser)m_subParser).m_br;
				}else if(m_subParser instanceof BASMenu.BASMenuItem.XMLParser)
					m_panel.m_startupCommand = ((BASMenu.BASMenuItem.XMLParser)m_subParser).m_item;
			}

			/**
			 * Copies the collected resources into the array in document order; with no resources
			 * section the field is left unchanged.
			 */
			protected void handleEndElement(){
				if(m_htmlResources != null){
					int sz = m_htmlResources.size();
					m_panel.m_htmlPageResources = new BinaryResource[sz];
					for(int i = 0; i < sz; i++)
						m_panel.m_htmlPageResources[i] = (BinaryResource)m_htmlResources.get(i);
				}
			}

			/**
			 * html_page_resources has no sub-parser of its own; its end tag only clears the
			 * section flag, and every other end tag goes to the base class.
			 */
			public int endElement(String qName) 
				throws SAXException{
				if(qName.equalsIgnoreCase("html_page_resources")){
					m_inResources = false;
					return IXMLParser.CONTINUE_REQUEST;
				}
				return super.endElement(qName);
			}
			
			/**
			 * Sets the section flag for html_page_resources and keeps this parser active, so the
			 * binary_file children inside it still reach createSubParser here.
			 */
			public int startChild(String qName, Attributes attrs) 
				throws SAXException{
				if(qName.equalsIgnoreCase("html_page_resources")){
					m_inResources = true;
					return IXMLParser.CONTINUE_REQUEST;
				}
				return super.startChild(qName, attrs);
			}
		}
	}
	
	/**
	 * Pairs a condition string with the tab position and text rotation that go with it; one list
	 * of these belongs to a page, and BASPage.toXML also builds one as the default condition.
	 */
	public static class PageResponsiveCondition implements Serializable{
		
		private String		m_condition;
		private int			m_tabPos = EntityForm.POS_TOP;	
		private int			m_textRotation = EntityForm.TEXT_ROTATION_DEFAULT;

		
		private static final String ATTR_CONDITION = "COND";
		private static final String ATTR_CTAB_POS = "CTP";
		private static final String ATTR_CTAB_ROTATION = "CTR";
		
		private static SDOType s_type;
		
		public PageResponsiveCondition(){
			if(s_type == null)
				initType();			
		}
		
		public PageResponsiveCondition(String condition, int tabPos, int textRotation){
			if(s_type == null)
				initType();			
			m_condition = condition;
			m_tabPos = tabPos;
			m_textRotation = textRotation;
		}
		
		public String getCondition(){
			return m_condition;
		}
		
		public void setCondition(String s){
			m_condition = s;			
		}
		
		public int getTabPosition(){
			return m_tabPos;
		}
		
		public void setTabPosition(int pos){
			m_tabPos = pos;
		}
		
		public int getTextRotation(){
			return m_textRotation;
		}
		
		public void setTextRotation(int w){
			m_textRotation = w;
		}
		
		public DataObject asDataObject(){
			DataObject dob = new SimpleDataObject(s_type);
			try{
				dob.setAttributeValue(ATTR_CONDITION, (Object)m_condition);
				dob.setAttributeValue(ATTR_CTAB_POS, new Integer(m_tabPos));
				dob.setAttributeValue(ATTR_CTAB_ROTATION, new Integer(m_textRotation));
			}catch(Exception e){
			}
			return dob;			
		}
		
		/**
		 * Any exception is caught. A missing or null tab position becomes POS_LEFT here, although
		 * the field itself defaults to POS_TOP; a missing rotation becomes TEXT_ROTATION_DEFAULT.
		 */
		public void initialiseFromDataObject(DataObject dob){
			try{
				m_condition = (String)dob.getAttributeValue(ATTR_CONDITION);
			}catch(Exception e){
			}
			try{
				Integer b = (Integer)dob.getAttributeValue(ATTR_CTAB_POS);
				m_tabPos = (b == null) ? EntityForm.POS_LEFT : b.intValue();
			}catch(Exception ipe){
				m_tabPos = EntityForm.POS_LEFT;
			}
			try{
				Integer i = (Integer)dob.getAttributeValue(ATTR_CTAB_ROTATION);
				m_textRotation = (i == null) ? EntityForm.TEXT_ROTATION_DEFAULT : i.intValue();
			}catch(Exception ipe){
				m_textRotation = EntityForm.TEXT_ROTATION_DEFAULT;
			}

		}
		
        public SDOType getSDOType(){
        	return s_type;
        }

		/**
		 * Writes a self-closing element; when the flag is set the condition is converted from
		 * rule-language format before escaping, and tab_position and text_rotation are written
		 * only when off their defaults.
		 */
		public String toXML(int ident, boolean convertConditionToJS){
			StringBuffer buffer = new StringBuffer();
			Utils.identLine(ident, buffer);
			buffer.append("<");
			buffer.append(XMLParser.ELEMENT_TAG);
			buffer.append(" condition=\"");
			if(!convertConditionToJS)
				buffer.append(ParserUtils.toXMLString(m_condition));
			else{
				String js = FormResponsiveCondition.fromRuleLanguageFormat(m_condition);			
				buffer.append(ParserUtils.toXMLString(js));
			}
			buffer.append("\"");
			if(m_tabPos != EntityForm.POS_TOP)
				EntityForm.encodePosition(m_tabPos, "tab_position", buffer);			
			if(m_textRotation != EntityForm.TEXT_ROTATION_DEFAULT)
				EntityForm.encodeTextRotation(m_textRotation, buffer);			
			buffer.append(" />");
			return buffer.toString();
			
		}

        
		/**
		 * Builds the condition type once with three attributes: the condition string, the tab
		 * position and the text rotation.
		 */
		private void initType(){
			s_type = new SDOType("PageResponsiveCondition");
			try{
				s_type.addAttribute(ATTR_CONDITION, SDOType.STRING);
				s_type.addAttribute(ATTR_CTAB_POS, SDOType.INT32);
				s_type.addAttribute(ATTR_CTAB_ROTATION, SDOType.INT32);
			}catch(Exception e){
			}
		}


		/**
		 * Sub-parser for a page_responsive_condition element; it returns FINISH_REQUEST right
		 * after reading the attributes, while the other parsers here return CONTINUE_REQUEST.
		 */
		public static class XMLParser extends AbstractXMLParser{
			public PageResponsiveCondition m_condition;
			public static final String ELEMENT_TAG = "page_responsive_condition";

			public XMLParser(){
				m_condition = new PageResponsiveCondition();
			}

			/**
			 * Attributes that are absent leave the defaults in place: POS_TOP and
			 * TEXT_ROTATION_DEFAULT, and a null condition.
			 */
			public int startElement(Attributes attrs) 
				throws SAXException{
				m_condition.m_condition = attrs.getValue("condition");
				String s = attrs.getValue("tab_position");			
				if(s != null)
					m_condition.m_tabPos = EntityForm.decodePosition(s);
				s = attrs.getValue("text_rotation");			
				if(s != null)
					m_condition.m_textRotation = EntityForm.decodeTextRotation(s);
				return IXMLParser.FINISH_REQUEST;
			}

			protected String getEndElement(){
				return ELEMENT_TAG;
			}
		}

	
	}

}
