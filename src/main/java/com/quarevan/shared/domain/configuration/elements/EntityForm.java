/*
 * Models one business-object form and converts it between three forms: live fields, openadaptor
 * SimpleDataObjects keyed by short attribute names, and form_definition XML. A form either owns a
 * FormSectionsContainer of EntityFormSection children, or has a null container and carries custom
 * HTML plus an m_attrUsed table instead. The children are reached through the IElementContainer
 * methods using keys whose first element is "EFormSections". asDataObject and
 * initialiseFromDataObject must agree on the SDO layout that initType builds on first
 * construction, and deepCopy round-trips through them. The nested XMLParser fills a fresh form
 * from SAX callbacks, and CustomAttributeProperties stores per-attribute settings in the same two
 * formats.
 */
package com.quarevan.shared.domain.configuration.elements;

import com.quarevan.shared.data.FormResponsiveCondition;
import com.quarevan.shared.data.IServiceParameter;
import com.quarevan.shared.data.PanelHeader;
import com.quarevan.shared.data.PanelOperation;
import com.quarevan.shared.data.PanelToolbar;
import com.quarevan.shared.data.ResizingOptions;
import com.quarevan.shared.domain.configuration.AbstractConfigurationElement;
import com.quarevan.shared.domain.configuration.DomainException;
import com.quarevan.shared.domain.configuration.ElementKey;
import com.quarevan.shared.domain.configuration.ElementUpdateInfo;
import com.quarevan.shared.domain.configuration.IConfigurationElement;
import com.quarevan.shared.domain.configuration.IElementContainer;
import com.quarevan.shared.domain.configuration.IIdSupport;
import com.quarevan.shared.domain.configuration.ResourceUnavailableException;
import com.quarevan.shared.domain.configuration.VersionInfo;
import com.quarevan.shared.domain.configuration.elements.attrpres.ReferencePresentationInfoHandler;
import com.quarevan.shared.domain.configuration.elements.attrpres.TimeSettings;
import com.quarevan.shared.domain.configuration.modelcontrollers.EntityModelController;
import com.quarevan.shared.domain.configuration.styles.FormStyle;
import com.quarevan.shared.utils.Utils;
import com.quarevan.shared.xml.AbstractXMLParser;
import com.quarevan.shared.xml.IXMLHelper;
import com.quarevan.shared.xml.IXMLParser;
import com.quarevan.shared.xml.ParserUtils;

import java.util.Collection;
import java.util.Hashtable;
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
 * Implements IElementContainer over a single child, the sections container. Each key-based method
 * checks that m_key[0] is the string "EFormSections" and strips it with truncate(1) before
 * delegating, so a key of ["EFormSections", x] reaches the container as [x].
 */
public class EntityForm extends AbstractConfigurationElement implements IElementContainer, IIdSupport, IServiceParameter
{
    
    /**
     * Name and description given to the form built by createDefaultForm.
     */
    public static final String MAIN_FORM = "Main"; //$NON-NLS-1$
    public static final String MAIN_DESCR = "Main form of the business object"; //$NON-NLS-1$

    /**
     * Button alignment codes. They are stored as raw integers both in the data object (BAL) and in
     * the XML button_alignment attribute; ALIGN_CENTRE is the value toXML leaves out.
     */
    public static final int ALIGN_CENTRE = 0;
    public static final int ALIGN_RIGHT = 1;
    public static final int ALIGN_LEFT = 2;
    
    /**
     * Position codes for the title, tabs and tab icons; encodePosition and decodePosition map them
     * to and from the words top, bottom, left and right.
     */
    public static final int POS_TOP = 0;
    public static final int POS_BOTTOM = 1;   
    public static final int POS_LEFT = 2;
    public static final int POS_RIGHT = 3;
    
    /**
     * Text rotation codes. TEXT_ROTATION_DEFAULT is never written to XML and is what
     * decodeTextRotation returns for any word it does not recognise.
     */
    public static final int TEXT_ROTATION_DEFAULT = 0;
    public static final int TEXT_ROTATION_NO_ROTATION = 1;
    public static final int TEXT_ROTATION_CW = 2;
    public static final int TEXT_ROTATION_CCW = 3;
    
    /**
     * Holds the sections. Null marks a custom-HTML form: getFormSections then returns null and the
     * element-container mutators do nothing. The container is replaced as a whole by setElement,
     * replaceElement and initialiseFromDataObject, and each of them sets its parent back to this
     * form.
     */
    private FormSectionsContainer      m_sectionsContainer; 
    /**
     * Custom HTML body; setCustomHTML only accepts a new value while there is no sections
     * container.
     */
    private String                    m_customHtml; 
    /**
     * Maps Long attribute ids to CustomAttributeProperties. attributeRemoved and attributesRemoved
     * edit this table when the form has no sections.
     */
    private Hashtable            m_attrUsed; 
    /**
     * Maps Long ids to PanelOperation objects, filled from oper_used XML elements or from the OPU
     * data-object attribute.
     */
    private Hashtable            m_operUsed;
    /**
     * Vector of access-level name strings. Null or empty means the form is unrestricted, which is
     * what isDefaultForm and the fallback in getAppropriateForm test for.
     */
    private Vector               m_accessLevels;
    private boolean                    m_newUser;
    private boolean                    m_input;
    private boolean                    m_editing;
    private boolean                    m_wizardNavigation;
    private boolean                    m_sectionsReorderable;
    /**
     * -1 stands for no id; initialiseFromDataObject falls back to it when the ID attribute is
     * absent or null.
     */
    private long                    m_id = -1;
    private Vector             	    m_panelToolbars;
    private Vector     	            m_panelOpers;
    private PanelHeader             m_header;
    private int                     m_buttonAlignment = ALIGN_CENTRE;
    /**
     * Width and height use -1 for unset, and toXML leaves the width and height attributes out in
     * that case.
     */
    private int                     m_width = -1;
    private int                     m_height = -1;
    private boolean                m_centreAlign;
    private int                     m_titlePos = POS_TOP;
    private int                     m_tabPos = POS_TOP;
    private int                     m_tabIconsPos = POS_LEFT;
    private int                     m_textRotation = TEXT_ROTATION_DEFAULT;
    private boolean                    m_noConfirmForSave;
    /**
     * Stored inverted: displayExecuting returns its negation. It defaults to true here and in
     * initialiseFromDataObject, but the XML parser sets it true only when
     * display_executing="false" is present.
     */
    private boolean                    m_noExecutingMsg = true;
    private boolean                    m_mobileStyleTabs;
    private String                    m_cssStyle;
    private String                    m_cssClass;
    private String                     m_refreshProcs;
    private String                     m_refreshObjs;
    /**
     * -1 means unset; toXML then omits refresh_interval.
     */
    private long                    m_refreshInterval = -1;
    private String                     m_refreshImplProc;
    private ResizingOptions         m_resizingOpts;
    private String                    m_initScript;
    private String                    m_renderScript;
    private Tour                    m_tour;
    private Vector             	    m_responsiveConditions;
    /**
     * Transient and absent from both asDataObject and toXML, so deepCopy and any serialisation
     * round trip lose it.
     */
    private transient String        m_responsiveFormName;

    // Initialized in initType
    private static SDOType s_type;
    /**
     * Helper SDO types for the array-valued attributes: one String Member per access level, and
     * Key/Val pairs for the attribute and operation tables.
     */
    private static SDOType s_strArrayType;
    private static SDOType s_attrUsedType;
    private static SDOType s_operUsedType; 
    
    // Attribute names for SDOs
    private static final String ATTR_NAME = "FName"; //$NON-NLS-1$
    private static final String ATTR_ID = "ID"; //$NON-NLS-1$
    private static final String ATTR_DESCRIPTION = "FDescr"; //$NON-NLS-1$
    private static final String ATTR_SECTIONS = "FSect"; //$NON-NLS-1$
    private static final String ATTR_CUSTOM_HTML = "HTML"; //$NON-NLS-1$
    private static final String ATTR_ACCESS_LEVELS = "FAcls"; //$NON-NLS-1$
    private static final String ATTR_NEW_USER = "FNu"; //$NON-NLS-1$
    private static final String ATTR_INPUT = "FInput"; //$NON-NLS-1$
    private static final String ATTR_EDITING = "FEdit"; //$NON-NLS-1$
    private static final String ATTR_WIZARD_NAVIG = "FWiz"; //$NON-NLS-1$
    private static final String ATTR_PANEL_TOOLBARS = "PM"; //$NON-NLS-1$
    private static final String ATTR_ARRAY_MEMBER = "Member"; //$NON-NLS-1$
    private static final String ATTR_WIDTH = "Width"; //$NON-NLS-1$
    private static final String ATTR_HEIGHT = "Height"; //$NON-NLS-1$
    private static final String ATTR_CENTRE_ALIGN = "CA"; //$NON-NLS-1$
    private static final String ATTR_TITLE_POS = "TP"; //$NON-NLS-1$
    private static final String ATTR_TAB_POS = "TBP"; //$NON-NLS-1$
    private static final String ATTR_TAB_ICONS_POS = "TBIP"; //$NON-NLS-1$
    private static final String ATTR_TEXT_ROTATION = "TR"; //$NON-NLS-1$
    private static final String ATTR_REFRESH_PROCS = "RPROC"; //$NON-NLS-1$
    private static final String ATTR_REFRESH_OBJS = "ROBJS"; //$NON-NLS-1$
    private static final String ATTR_REFRESH_INTERVAL = "RInt"; //$NON-NLS-1$
    private static final String ATTR_REFRESH_IMPL_PROC = "RImp"; //$NON-NLS-1$
    private static final String ATTR_NO_CONFIRM_SAVE = "NCS"; //$NON-NLS-1$
    private static final String ATTR_NO_EXECUTING = "NE"; //$NON-NLS-1$
    private static final String ATTR_RESIZING = "RS"; //$NON-NLS-1$
    private static final String ATTR_INIT_SCRIPT = "ISCR"; //$NON-NLS-1$
    private static final String ATTR_RENDER_SCRIPT = "RSCR"; //$NON-NLS-1$
    private static final String ATTR_REORDERABLE = "REO"; //$NON-NLS-1$
    private static final String ATTR_TOUR = "TOUR"; //$NON-NLS-1$
    private static final String ATTR_RESPONSIVE_CONDS = "RCOND"; //$NON-NLS-1$
    private static final String ATTR_PANEL_HEADER = "PH"; //$NON-NLS-1$
    private static final String ATTR_PANEL_OPERS = "POP"; //$NON-NLS-1$
    private static final String ATTR_PANEL_BUT_ALIGN = "BAL"; //$NON-NLS-1$
    private static final String ATTR_MOBILE_TABS = "MTB"; //$NON-NLS-1$
    private static final String ATTR_CSS_STYLE = "CSSS"; //$NON-NLS-1$
    private static final String ATTR_CSS_CLASS = "CSSC"; //$NON-NLS-1$
    private static final String ATTR_USED = "AU"; //$NON-NLS-1$
    private static final String ATTR_OPER_USED = "OPU"; //$NON-NLS-1$
    private static final String ATTR_KEY = "Key"; //$NON-NLS-1$
    private static final String ATTR_VALUE = "Val"; //$NON-NLS-1$
    
    // Old format attribute
    private static final String ATTR_IMAGE = "IMG"; //$NON-NLS-1$
    /**
     * Keys of older data-object layouts. Only initialiseFromDataObject and readVersion6Format read
     * them, when reading the newer PM or POP attribute fails; nothing writes them.
     */
    private static final String ATTR_OPERATIONS = "Operations"; //$NON-NLS-1$
    private static final String ATTR_NO_CAPTION = "NC"; //$NON-NLS-1$
    private static final String ATTR_CAPTION = "Capt"; //$NON-NLS-1$
    private static final String ATTR_BUTTONS = "BI"; //$NON-NLS-1$
  
    // Constructor
    public EntityForm(String name, String description)
    {
        // Builds a usable new form. Unlike the no-argument constructor, it starts the three usage
        // flags as true, and it attaches an empty sections container with this form as parent.
        setName(name);
        setDescription(description);
        
        m_input = true;
        m_editing = true;
        m_newUser = true;
        
        // The container is named EFormSections, the same text every key-based element-container
        // method expects as its key head.
        m_sectionsContainer = new FormSectionsContainer("EFormSections");
        m_sectionsContainer.setParent(this);

        // s_type is shared by all instances and created on first construction; initType also
        // builds the helper types that s_type refers to.
        if (s_type == null)
        {
            initType();
        }
    }
    
    /**
     * Used by XMLParser and deepCopy. The usage flags stay false because the caller then
     * overwrites them from XML or from a data object.
     */
    public EntityForm()
    {
        m_sectionsContainer = new FormSectionsContainer("EFormSections");
        m_sectionsContainer.setParent(this);
        
        if (s_type == null)
        {
            initType();
        }
    }
    
    /**
     * Creates a custom-HTML form with no sections container. getFormSections therefore returns
     * null, and attribute bookkeeping goes through m_attrUsed. When initType runs from here, it
     * builds the sections type from a temporary FormSectionsContainer.
     */
    public EntityForm(String name, String description, String html)
    {
        setName(name);
        setDescription(description);
        m_customHtml = html;
        
        if (s_type == null)
        {
            initType();
        }
    }
    
    /**
     * sets the form style from the fields of the FormStyle bean
     * @param style
     */
    public void setFormStyle(FormStyle style)
    {
    	// Copies styling from the bean field by field. Null values from the bean overwrite the
    	// current ones, except for height and width below.
    	m_buttonAlignment = style.getButtonAlignment();
    	m_cssClass = style.getCssClass();
    	m_cssStyle = style.getCssStyle();
    	m_header = style.getPanelHeader();
    	m_panelOpers = style.getPanelOperations();
    	m_panelToolbars = style.getPanelToolbars();
    	m_resizingOpts = style.getResizingOptions();
    	m_tabPos = style.getTabPos();
    	
    	// Height and width arrive as strings and are parsed only when non-null. A non-numeric
    	// string makes Integer.parseInt throw NumberFormatException out of this method, after the
    	// earlier fields have already been copied.
    	String h = style.getHeight();
    	if (h != null)
    		m_height = Integer.parseInt(h);
    	
    	String w = style.getWidth();
    	if (w != null)
    		m_width = Integer.parseInt(w);
    }
    
    @Override
    public long getId()
    {
        return m_id;
    }
    
    @Override
    public void setId(long id)
    {
        m_id = id;
    }
    
	/**
	 * @see com.quarevan.shared.domain.configuration.AbstractConfigurationElement#getModelControllerClassName()
	 */
	@Override
	public String getModelControllerClassName() 
	{
		// Names EntityModelController as the controller class for this element.
		return EntityModelController.class.getName();
	}
    
    public String getCustomHTML()
    {
        return m_customHtml;
    }
    
    public void setCustomHTML(String html)
    {
        // Ignored while a sections container exists, so only custom-HTML forms accept new HTML
        // here.
        if (m_sectionsContainer == null)
        {
        	m_customHtml =  html;
        }
    }
    
    /**
     * Returns the live table rather than a copy, so a caller's changes show up in asDataObject and
     * toXML.
     */
    public Hashtable getAttributesUsed()
    {
        return m_attrUsed;
    }
    
    public void setAttributesUsed(Hashtable t)
    {
        m_attrUsed = t;
    }
    
    public Hashtable getPanelOperationsUsed()
    {
        return m_operUsed;
    }
    
    public void setPanelOperationsUsed(Hashtable t)
    {
        m_operUsed = t;
    }
    


	public boolean isUsedForInput()
    {
        return m_input;
    }
    
    public void setUsedForInput(boolean v)
    {
        m_input = v;
    }
    
    public boolean isUsedForEditing()
    {
        return m_editing;
    }
    
    public void setUsedForEditing(boolean v)
    {
        m_editing = v;
    }
    
    /**
     * getAppropriateForm checks this flag first, before any access-level filtering, when a
     * new-user form is requested.
     */
    public boolean isUsedForNewUserRegistration()
    {
        return m_newUser;
    }
    
    public void setUsedForNewUserRegistration(boolean v)
    {
        m_newUser = v;
    }
    
    public int getWidth()
    {
        return m_width;
    }
    
    public void setWidth(int w)
    {
        m_width = w;
    }

    public int getHeight()
    {
        return m_height;
    }
    
    public void setHeight(int h)
    {
        m_height = h;
    }

    public PanelHeader getPanelHeader()
    {
        return m_header;
    }
    
    public void setPanelHeader(PanelHeader ph)
    {
        m_header = ph;
    }

    public boolean isCentreAligned()
    {
        return m_centreAlign;
    }
    
    public void setCentreAligned(boolean v)
    {
        m_centreAlign = v; 
    }

    public int getTitlePosition()
    {
        return m_titlePos;
    }
    
    public void setTitlePosition(int pos)
    {
        m_titlePos = pos; 
    }
    
    public int getTabPosition()
    {
        return m_tabPos;
    }
    
    public void setTabPosition(int pos)
    {
        m_tabPos = pos; 
    }

    public int getTabIconsPosition()
    {
        return m_tabIconsPos;
    }
    
    public void setTabIconsPosition(int pos)
    {
        m_tabIconsPos = pos; 
    }
    
    public boolean mobileStyleTabs()
    {
        return m_mobileStyleTabs;
    }
    
    public void setMobileStyleTabs(boolean v)
    {
        m_mobileStyleTabs = v;
    }

    public String getCSSStyle()
    {
        return m_cssStyle;
    }
    
    public void setCSSStyle(String s)
    {
        m_cssStyle = s;
    }

    public String getCSSClass()
    {
        return m_cssClass;
    }
    
    public void setCSSClass(String s)
    {
        m_cssClass = s;
    }

    public int getTextRotation()
    {
        return m_textRotation;
    }
    
    public void setTextRotation(int value)
    {
        m_textRotation = value;
    }

    public boolean noConfirmForSave()
    {
        return m_noConfirmForSave;
    }

    public void setNoConfirmForSave(boolean v)
    {
        m_noConfirmForSave = v;
    }

    /**
     * Negates the stored m_noExecutingMsg flag. For example, setDisplayExecuting(true) stores
     * false, and toXML then omits display_executing.
     */
    public boolean displayExecuting()
    {
        return !m_noExecutingMsg;
    }
    
    public void setDisplayExecuting(boolean v)
    {
        m_noExecutingMsg = !v;
    }

    public String getRefreshProcesses()
    {
        return m_refreshProcs;
    }
    
    public void setRefreshProcesses(String procs)
    {
        m_refreshProcs = procs;
    }
    
    public String getRefreshObjects()
    {
        return m_refreshObjs;
    }
    
    public void setRefreshObjects(String objs)
    {
        m_refreshObjs = objs;
    }
    
    public long getAutoRefreshInterval()
    {
        return m_refreshInterval;
    }
    
    public void setAutoRefreshInterval(long v)
    {
        m_refreshInterval = v;
    }

    public String getRefreshImplementationProcess()
    {
        return m_refreshImplProc;
    }
    
    public void setRefreshImplementationProcess(String proc)
    {
        m_refreshImplProc = proc;
    }

    public String getInitScript()
    {
        return m_initScript;
    }
    
    public void setInitScript(String script)
    {
        m_initScript = script;
    }
    
    public String getRenderScript()
    {
        return m_renderScript;
    }
    
    public void setRenderScript(String script)
    {
        m_renderScript = script;
    }
    
    public boolean sectionsReorderable()
    {
        return m_sectionsReorderable;
    }
    
    public void setSectionsReorderable(boolean v)
    {
        m_sectionsReorderable = v;
    }
    
    public Tour getTour()
    {
        return m_tour;
    }
    
    public void setTour(Tour t)
    {
        m_tour = t;
    }

    public Vector getResponsiveConditions()
    {
        return m_responsiveConditions;
    }
    
    public void setResponsiveConditions(Vector c)
    {
        m_responsiveConditions = c;
    }
    
    public String getResponsiveFormName()
    {
        return m_responsiveFormName;
    }
    
    public void setResponsiveFormName(String formName)
    {
        m_responsiveFormName = formName;
    }

    public ResizingOptions getResizingOptions()
    {
        return m_resizingOpts;
    }
    
    public void setResizingOptions(ResizingOptions rs)
    {
        m_resizingOpts = rs;
    }
    
    // *********************************************************************
    // Method: Get default operations
    //
    // Description: Returns collection of default operations
    //
    // Parameter List: boolean wizard - if true then previous/next operations
    //                                    will be included
    // 
    // Return value: Collection
    // *********************************************************************    
    public static Vector getDefaultOperations(boolean wizard)
    {
        // Builds a fresh list on each call. With wizard true, the result is Save, Close, Previous
        // and Next, all at LOCATION_DEFAULT. Otherwise it is Save and Close followed by five
        // LOCATION_TOOLBOX operations (four traversal steps and Refresh), seven in all.
        Vector opers = new Vector();
 
        // save
        opers.add(new PanelOperation("Save", PanelOperation.SAVE_FORM, PanelOperation.LOCATION_DEFAULT, null, null, null, true, true));
        
        // close
        opers.add(new PanelOperation("Close", PanelOperation.CLOSE_FORM, PanelOperation.LOCATION_DEFAULT, null, null, null, true, true));
        
        if (wizard)
        {
            opers.add(new PanelOperation("Previous", PanelOperation.FORM_PREV, PanelOperation.LOCATION_DEFAULT, null, null, null, true, true));
            opers.add(new PanelOperation("Next", PanelOperation.FORM_NEXT, PanelOperation.LOCATION_DEFAULT, null, null, null, true, true));
        }
        else
        {
            // The toolbox operations differ from the default ones in their last constructor
            // argument, false, and each gets a description set afterwards.
            PanelOperation po = new PanelOperation("Previous Form", PanelOperation.TRAVERSAL_PREV, PanelOperation.LOCATION_TOOLBOX, null, null, null, true, false);
            po.setDescription("Go to previous");
            opers.add(po);
            po = new PanelOperation("Next Form", PanelOperation.TRAVERSAL_NEXT, PanelOperation.LOCATION_TOOLBOX, null, null, null, true, false);
            po.setDescription("Go to next");
            opers.add(po);
            
            po = new PanelOperation("First Form", PanelOperation.TRAVERSAL_FIRST, PanelOperation.LOCATION_TOOLBOX, null, null, null, true, false);
            po.setDescription("Go to first");
            opers.add(po);
            po = new PanelOperation("Last Form", PanelOperation.TRAVERSAL_LAST, PanelOperation.LOCATION_TOOLBOX, null, null, null, true, false);
            po.setDescription("Go to last");
            opers.add(po);
            
            po = new PanelOperation("Refresh", PanelOperation.REFRESH, PanelOperation.LOCATION_TOOLBOX, null, null, null, true, false);
            po.setDescription("Refresh the form");
            opers.add(po);
        }

        return opers;
    }

	/**
	 * @throws ResourceUnavailableException 
	 * @see com.quarevan.shared.domain.configuration.IConfigurationElement#fetchResources()
	 */
	@Override
	public void fetchResources() throws ResourceUnavailableException 
	{		
	}

    /**
     * @return the m_wizardNavigation
     */
    public boolean getWizardStyleNavigation() {
        return m_wizardNavigation;
    }
    
    /**
     * @param value to set for m_wizardNavigation
     */
    public void setWizardStyleNavigation(boolean value) {
        m_wizardNavigation = value;
    }

    /**
     * @return the m_accessLevels
     */
    public Vector getAccessLevels() {
        return m_accessLevels;
    }
    
    /**
     * @param accessLevels to set for m_accessLevels
     */
    public void setAccessLevels(Vector accessLevels) {
        m_accessLevels = accessLevels;
    }
    
    
    /**
     * @return the form sections
     */
    public Collection getFormSections() {
        // Returns null both for a custom-HTML form and when the container reports
        // ResourceUnavailableException, so callers must handle null either way.
        try 
    	{
			return (m_sectionsContainer == null) ? null : m_sectionsContainer.getAllElements();
		} 
    	catch (ResourceUnavailableException e) 
    	{
			return null;
		}
    }
    
    /**
     * @param sections to set as form sections
     */
    public void setFormSections(Collection sections, EntityForm oldForm) 
    {
        // Installs a new sections container built from the given collection. The previous
        // container is passed to the new one's constructor: oldForm's container when oldForm is
        // given, otherwise this form's own.
        if (m_sectionsContainer == null)
        {
        	return;
        }

        // A null collection becomes an empty Vector, so after this call the form still has a
        // container, just with no sections.
        if (sections == null)
        {
        	sections = new Vector();
        }

        FormSectionsContainer vc = new FormSectionsContainer("EFormSections", sections, (oldForm == null) ? m_sectionsContainer : oldForm.m_sectionsContainer);

    	try 
        {
            // A one-element key sends setElement down its whole-container branch, which swaps
            // m_sectionsContainer, sets its parent and marks the form modified. Any
            // DomainException from it is ignored.
            setElement(new ElementKey("EFormSections"), vc, true); // Give new ids
        } 
        catch (DomainException e) 
        {
            // Do nothing
        }
    }

    /**
     * Retrieves section by name
     * 
     * @param sectionName
     * @return
     */
    public EntityFormSection getSection(String sectionName)
    {
    	// Linear scan of the container's vector; the first section whose name equals sectionName
    	// wins. A custom-HTML form or no match gives null.
    	if (m_sectionsContainer != null)
    	{
    		Vector sections = m_sectionsContainer.getVector();
            for (Iterator iter = sections.iterator(); iter.hasNext();)
            {
                EntityFormSection efs = (EntityFormSection) iter.next();
                if (efs.getName().equals(sectionName))
                {
                    return efs;
                }
            }
    	}

        return null;
    }
    
    /**
     * Retrieves section by index
     * 
     * @param idx
     * @return
     */
    public EntityFormSection getSection(int idx)
    {
        if (m_sectionsContainer == null)
        {
        	return null;
        }

        Vector sections = m_sectionsContainer.getVector();

        // Out-of-range indexes, negative or at least the section count, return null rather than
        // throwing.
        if ((idx >= 0) && (idx < sections.size()))
        {
            return (EntityFormSection) sections.get(idx);
        }
    		
        return null;
    }
    
    /**
     * @return the m_panelToolbars
     */
    public Vector getToolbars() {
        return m_panelToolbars;
    }
    
    /**
     * @param toolbars to set for m_panelToolbars
     */
    public void setToolbars(Vector toolbars) {
        m_panelToolbars = toolbars;
    }
    
    /**
     * @return the m_panelOpers
     */
    public Vector getPanelOperations() {
        return m_panelOpers;
    }
    
    /**
     * @param ops to set for m_panelOpers
     */
    public void setPanelOperations(Vector ops) {
        m_panelOpers = ops;
    }
    

    /**
     * @return the m_buttonAlignment
     */
    public int getButtonAlignment() {
        return m_buttonAlignment;
    }
    
    /**
     * @param a to set for m_buttonAlignment
     */
    public void setButtonAlignment(int a) {
        m_buttonAlignment = a;
    }
    
    /**
     * @return True if form should be used as default form for user of user group
     */
    public boolean isDefaultForm()
    {
        // A form is a default form only when it has no access levels and is used for both editing
        // and input. For example, a form whose ACL list is ["admin"] is never a default form.
        if (((m_accessLevels == null) || (m_accessLevels.size() == 0)) && (m_editing) && (m_input))
        {
            return true;
        }
        else
            return false;        
    }
   
    /**
     * Picks a form from the collection. For new-user registration, the first form flagged for it
     * is returned at once, with no ACL checks. Otherwise the first mode-matching form whose ACLs
     * contain aclName wins. Failing that, the last mode-matching form with no ACLs is returned, or
     * null if there is none.
     */
    public static EntityForm getAppropriateForm(Collection forms, boolean inputForm, boolean newUserForm, String aclName)
    {
        EntityForm suitableForm = null;
        
        if (forms != null)
        {
            if (newUserForm) // skip filtering of forms for ACLs if this is for completing details for new user records
            {
                for (Iterator iter = forms.iterator(); iter.hasNext();) 
                {
                    EntityForm form = (EntityForm) iter.next();
                    if (newUserForm && form.isUsedForNewUserRegistration())
                    {
                        return form;
                    }
                }
            }
            
            // inputForm chooses which flag must be set: isUsedForInput for input forms,
            // isUsedForEditing otherwise.
            for (Iterator iter = forms.iterator(); iter.hasNext();) 
            {
                EntityForm form = (EntityForm) iter.next();
                
                if ((form.isUsedForInput() && inputForm) || (form.isUsedForEditing() && !inputForm))
                {
                    Vector acls = form.getAccessLevels();
                    // Example: forms A (no ACLs), B (ACLs [sales]) and C (no ACLs) all match the
                    // mode. With aclName sales the loop stops at B. With aclName hr it ends on C,
                    // because each unrestricted form overwrites the previous choice.
                    if ((acls != null) && (acls.contains(aclName)))
                    {
                        suitableForm = form;
                        break;
                    }
                    
                    if ((acls == null) || (acls.size() == 0))
                    {
                        suitableForm = form;
                    }
                }
            }
        }
        
        return suitableForm;
    }    
    
    public static EntityForm createDefaultForm(Collection attrs)
    {
        // Builds a form named MAIN_FORM holding a single section created from attrs with no column
        // layout.
        EntityForm form = new EntityForm(MAIN_FORM, MAIN_DESCR);    
        EntityFormSection efs = createDefaultFormSection(attrs, null);
        
        Vector formSections = new Vector(1);
        formSections.add(efs);
        form.setFormSections(formSections, null);
        
        return form;
    }
    
    public static EntityFormSection createDefaultFormSection(Collection attrs, FormSectionLayout.LayoutGroup defaultColumnLayout)
    {
        return new EntityFormSection("Main", attrs, "Main section of the form", defaultColumnLayout); //$NON-NLS-1$ //$NON-NLS-2$
    }
    
    /**
     * Called in case when new attribute is about to be added to business object. If
     * business object has only one form section then method should return true and
     * attribute added to it immediately.
     * 
     * @return True if attribute must be added to form immediately, false otherwise.
     */
    public boolean willAddAttribute()
    {
        // True only when exactly one section exists; zero sections, several sections or a
        // custom-HTML form all give false.
        Collection formSections = getFormSections();
        
        if (formSections != null)
        {
            if (formSections.size() == 1)
            {
                return true;
            }
            else
            {
                return false;
            }
        }
        else
        {
            return false;
        }
    }
    
    /**
     * Called in case when new attribute is added to business object. If
     * business object has only one form section then method should add
     * attribute to that section
     * 
     * @param attr - Entity attribute that has been added
     * @return True if attribute has been added to form, false otherwise
     */
    public boolean attributeAdded(EntityAttribute attr)
    {
        // Adds the attribute to the only section; willAddAttribute has just ensured
        // getFormSections holds exactly one element.
        if (willAddAttribute())
        {
            EntityFormSection efs = (EntityFormSection) getFormSections().iterator().next();
            efs.attributeAdded(attr);

            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * Removes attribute from form if this attribute is used in the form.
     * 
     * @param attr - Attribute that has been removed
     * @return True if attribute has been removed from form
     */
    public boolean attributeRemoved(EntityAttribute attr)
    {
        // Every section is asked to drop the attribute by name, and the result is true if any of
        // them did. The loop does not stop at the first hit, so the attribute is removed from
        // other sections too.
        Collection formSections = getFormSections();
        boolean removed = false;
        
        if (formSections != null)
        {
            String attrName = attr.getName();
            
            for (Iterator iter = formSections.iterator(); iter.hasNext();) 
            {
                EntityFormSection efs = (EntityFormSection) iter.next();
                
                if (efs.attributeRemoved(attrName))
                {
                    removed = true;
                }
            }
            
            return removed;
        }
        else // Old format - custom html
        {
            // Custom-HTML forms track attributes by id rather than by name. For example, an
            // attribute with id 42 is removed by deleting key Long(42) from m_attrUsed, and the
            // result is true only when that key existed.
            if (m_attrUsed != null)
            {
                removed = (m_attrUsed.remove(new Long(attr.getId())) != null); 
            }

           return removed;
        }
    }
    
    /**
     * Removes all attribute from form
     */
    public void attributesRemoved()
    {
        // Clears every section, or the whole m_attrUsed table for a custom-HTML form.
        Collection formSections = getFormSections();
        
        if (formSections != null)
        {
            for (Iterator iter = formSections.iterator(); iter.hasNext();) 
            {
                EntityFormSection efs = (EntityFormSection) iter.next();
                efs.attributesRemoved();
            }
        }
        else // Old format - custom html
        {
            if (m_attrUsed != null)
            {
                m_attrUsed.clear();
            }
        }
    }

    /**
     * Replaces attribute in form
     * 
     * @param oldName - Name of the attribute being replaced
     * @param newName - Name of the replacing attribute
     * @return True if attribute has been replaced in at least one section
     */
    public boolean attributeReplaced(String oldName, String newName)
    {
        // True if at least one section reported a replacement. Custom-HTML forms are not touched
        // and always return false.
        Collection formSections = getFormSections();
        boolean replaced = false;

        if (formSections != null)
        {
            for (Iterator iter = formSections.iterator(); iter.hasNext();) 
            {
                EntityFormSection efs = (EntityFormSection) iter.next();
                if (efs.attributeReplaced(oldName, newName))
                {
                    replaced = true;
                }
            }
        }

        return replaced;
    }
    
	// *********************************************************************
	// Method: getElement
	//
	// Description: Gets subelement which is denoted by the key
	//         
	// Parameter List: key - element key
	//           
	// Return value: reference to the subelement
	// *********************************************************************
	@Override
	public IConfigurationElement getElement(ElementKey key)
	{
        // Resolves a key path. ["EFormSections"] returns the container itself, and
        // ["EFormSections", ...] passes the rest of the path to it. Any other first element, a
        // non-String first element, an empty key or a custom-HTML form gives null.
        if (m_sectionsContainer == null)
        {
        	return null;
        }
        
		if ((key.m_key == null) || (key.m_key.length == 0) || !(key.m_key[0] instanceof String))
		{
			return null;
		}

		String id = (String) key.m_key[0];
        try
        {
            if (id.equals("EFormSections")) // id is a class id of collection
            {
                if (key.m_key.length == 1)
                {
                    return m_sectionsContainer;
                }
                else
                {
                    return m_sectionsContainer.getElement(key.truncate(1));
                }
            }
            else
            {
                return null;
            }
        }
        catch (ResourceUnavailableException e)
        {
            return null;
        }
	}

	// *********************************************************************
	// Method: putElement
	//
	// Description: Puts new subelement
	//         
	// Parameter List: key - key of the new element
	//                            element - new element
	//                            generateId - if true then new element should
	//                                               have new unique id
	//           
	// Return value: none
	// *********************************************************************
	@Override
	public void putElement(ElementKey key, IConfigurationElement element, boolean generateId) throws DomainException
	{
        // Needs at least two key elements, because the form itself only holds the container. A
        // shorter key, or one whose first element is not a String, raises DomainException.
        if (m_sectionsContainer == null)
        {
        	return;
        }
        
		if ((key.m_key == null) || (key.m_key.length <= 1) || !(key.m_key[0] instanceof String))
		{
			throw new DomainException("Invalid key for entity form");
		}
		
		String id = (String) key.m_key[0];
        try
        {
            if (id.equals("EFormSections")) // id is a class id of collection
            {
                m_sectionsContainer.putElement(key.truncate(1), element, generateId);
            }
        }
        catch (ResourceUnavailableException e)
        {
        }

        // The form is marked modified after any key that passed validation. This includes keys
        // whose first element was not EFormSections and cases where the container raised
        // ResourceUnavailableException.
        setUpdateInfo(new ElementUpdateInfo(ElementUpdateInfo.MODIFY, null), false);
	}

	// *********************************************************************
	// Method: removeElement
	//
	// Description: Removes subelement
	//         
	// Parameter List: key - key of the element to remove
	//           
	// Return value: removed element or null
	// *********************************************************************
	@Override
	public IConfigurationElement removeElement(ElementKey key)
	{
        // Like putElement, this needs a key of at least two elements, but a bad key returns null
        // instead of throwing.
        if ((m_sectionsContainer == null) || (key.m_key == null) || (key.m_key.length <= 1) || !(key.m_key[0] instanceof String))
		{
			return null;
		}
		
		String id = (String) key.m_key[0];
        IConfigurationElement removedElem = null;
        
        try
        {
            if (id.equals("EFormSections")) // id is a class id of collection
            {
                removedElem = m_sectionsContainer.removeElement(key.truncate(1));
            }
        }
        catch (ResourceUnavailableException e)
        {
        }

        // Only an actual removal marks the form modified.
        if (removedElem != null)
        {
        	setUpdateInfo(new ElementUpdateInfo(ElementUpdateInfo.MODIFY, null), false);
        }

        return removedElem;
	}

	// *********************************************************************
	// Method: removeElement
	//
	// Description: Removes subelement
	//         
	// Parameter List: element - element to remove
	//           
	// Return value: true once a matching element is found and removed
	// *********************************************************************
	@Override
	public boolean removeElement(IConfigurationElement element)
	{
	    // The container itself is never removed this way, only elements inside it. A successful
	    // removal marks the form modified.
	    if ((m_sectionsContainer != null) && (element != m_sectionsContainer))
	    {
	        boolean removed = false;
	        
	        try
	        {
	            removed = m_sectionsContainer.removeElement(element);
	        }
	        catch (ResourceUnavailableException e)
	        {
	        }

	        if (removed)
	        {
	            setUpdateInfo(new ElementUpdateInfo(ElementUpdateInfo.MODIFY, null), false);
	        }

	        return removed;
	    }
		else
		{
			return false;
		}
	}

	// *********************************************************************
	// Method: setElement
	//
	// Description: Puts new subelement replacing existing one
	//         
	// Parameter List: key - key of the new element
	//                            element - new element
	//                            generateId - if true then new element should
	//                                               have new unique id
	//           
	// Return value: replaced element
	// *********************************************************************
	@Override
	public IConfigurationElement setElement(ElementKey key, IConfigurationElement element, boolean generateId) 
    throws DomainException
	{
        // Returns null without doing anything for a custom-HTML form. A null or empty key, or one
        // whose first element is not a String, raises DomainException.
        if (m_sectionsContainer == null)
        {
        	return null;
        }
        
		if ((key.m_key == null) || (key.m_key.length == 0) || !(key.m_key[0] instanceof String))
		{
			throw new DomainException("Invalid key for entity form");
		}
		
		String id = (String) key.m_key[0];
        IConfigurationElement replacedElem = null;
        
        try
        {
            // With a one-element key, the whole container is swapped without checking the key
            // text, and the old container is returned. Anything that is not a
            // FormSectionsContainer is rejected.
            if (key.m_key.length == 1)
            {
                if (element instanceof FormSectionsContainer)
                {
                    replacedElem = m_sectionsContainer;
                    m_sectionsContainer = (FormSectionsContainer) element;
                    m_sectionsContainer.setParent(this);
                }
                else
                {
                    throw new DomainException("Invalid key for entity form"); 
                }
            }   
            else if (id.equals("EFormSections")) // id is a class id of array
            {
                // Longer keys headed by EFormSections are passed on to the container; any other
                // head leaves replacedElem null.
                replacedElem = m_sectionsContainer.setElement(key.truncate(1), element, generateId);
            }
        }
        catch (ResourceUnavailableException e)
        {
            
        }

        // The modified mark is set whenever no exception escaped, whether or not anything was
        // replaced.
        setUpdateInfo(new ElementUpdateInfo(ElementUpdateInfo.MODIFY, null), false);
        return replacedElem;
	}

	/**
	 * Retrieves all elements
	 */
	@Override
	public Collection getAllElements()
	{
		// Same result as getFormSections, including null for custom-HTML forms.
		return getFormSections();
	}
	
	/**
	 * Removes all subelements
	 * 
	 * Returns true if at least one element has been removed
	 */
	@Override
	public boolean removeAllElements()
	{
		// Returns false at once for a null container. The modified mark is set only when the
		// container reports that it removed something.
		if ((m_sectionsContainer != null) && m_sectionsContainer.removeAllElements())
		{
			setUpdateInfo(new ElementUpdateInfo(ElementUpdateInfo.MODIFY, null), false);
			return true;
		}
		else
		{
			return false;
		}
	}

	/**
	 * Replaces element with another.
	 *  
	 * @param oldElementKey key of existing element to replace
	 * @param newElement    element that will be inserted instead of old one
	 * @param newElementKey key of newElement. New element will be inserted as a child into 
	 * the position specified by newElementKey.
	 * @return replaced element or null if no replacement has happened
	 * 
	 * @throws DomainException if validation error occurs
	 * @throws ResourceUnavailableException if certain element accessed via reference is not found
	 */
	@Override
	public IConfigurationElement replaceElement(ElementKey oldElementKey, IConfigurationElement newElement, ElementKey newElementKey)
	throws DomainException, ResourceUnavailableException
    {
	    // Both keys must have the same shape. Two one-element keys replace the whole container,
	    // two longer keys are passed on to the container, and mixed lengths raise DomainException.
	    if ((m_sectionsContainer == null) || !(oldElementKey.m_key[0] instanceof String))
	    {
	        return null;
	    }

	    String id = (String) oldElementKey.m_key[0];
        
        // The replacement must be a FormSectionsContainer whose name equals the key text, for
        // example a container named EFormSections for the key ["EFormSections"].
        if (oldElementKey.m_key.length == 1 && newElementKey.m_key.length == 1)
        {
            // Replacement of sections container
            
            if (!newElement.getName().equals(id) || !(newElement instanceof FormSectionsContainer))
            {
                throw new DomainException("Invalid element in replace operation for entity form " + getName());
            }
            
            IConfigurationElement replacedElem = m_sectionsContainer;
            m_sectionsContainer = (FormSectionsContainer) newElement;
            m_sectionsContainer.setParent(this);            

            if (replacedElem != null)
            {
                setUpdateInfo(new ElementUpdateInfo(ElementUpdateInfo.MODIFY, null), false);
            }
            
            return replacedElem;
        }
        else if ((newElementKey.m_key.length > 1) && (oldElementKey.m_key.length > 1))
        {
            // Replace of element inside sections container
            IConfigurationElement replacedElem = null;

            // A key with any other head falls through with null and leaves the form unmarked.
            if (id.equals("EFormSections")) // id is a class id of collection
            {
                replacedElem = m_sectionsContainer.replaceElement(oldElementKey.truncate(1), newElement, newElementKey.truncate(1));
            }

            if (replacedElem != null)
            {
                setUpdateInfo(new ElementUpdateInfo(ElementUpdateInfo.MODIFY, null), false);
            }            

            return replacedElem;
        }
        else
        {
            // Reached when one key has a single element and the other has more, for example old
            // ["EFormSections"] with new ["EFormSections", x].
            throw new DomainException("Invalid key in replace operation for entity form " + getName());
        }
    }
	
	/**
	 * Gets a key of the specified element.
	 */
	@Override
	public Object getKey(IConfigurationElement element)
	{
		// Only the sections container has a key here, namely its own name; every other element
		// gives null.
		if (element == m_sectionsContainer)
		{
			return m_sectionsContainer.getName();
		}
		else
		{
			return null;
		}
	}  
	
    /**
     * Returns resource key of the section
     * 
     * @param efs - section
     * @return Resoucrce key of the section
     */
    public String getResourceKey(EntityFormSection efs)
    {
        // Resource keys come from the owning EntityFormsContainer; a form with any other parent,
        // or none, gets null.
        if ((m_parent != null) && (m_parent instanceof EntityFormsContainer))
        {
        	return ((EntityFormsContainer) m_parent).getResourceKey(this, efs);
        }
        else
        {
            return null;
        }
    }

    /**
     *Returns a copy of this element.
     */
    @Override
    public IConfigurationElement deepCopy()
    {
    	// Copies by serialising this form to a data object at version 0.34 and reading it back
    	// into a new form. Anything asDataObject does not carry, such as the responsive form name,
    	// is not copied. A DataObjectException during the read is swallowed, leaving a partly
    	// filled copy.
    	EntityForm copyForm = new EntityForm();
        
    	try 
    	{
            VersionInfo vi = new VersionInfo();
            vi.fromString("0.34");
			copyForm.initialiseFromDataObject(asDataObject(vi), vi);
		} 
    	catch (DataObjectException e) 
    	{
			// Should never happen
		}
        
        return copyForm;
    }
    
    /* (non-Javadoc)
     * @see org.openadaptor.dataobjects.DataObject#getSDOType()
     */
    @Override
    public DOType getSDOType() 
    {
        // Returns the shared type built by initType, the same object for every instance.
        return s_type;
    }
    
    /* (non-Javadoc)
     * @see org.openadaptor.dataobjects.DataObject#asDataObject()
     */
    @Override
    public DataObject asDataObject()
    {
        // Serialises at the fixed version 0.34, the same version
        // initialiseFromDataObject(DataObject) and deepCopy use.
        VersionInfo vi = new VersionInfo();
        vi.fromString("0.34");
        return asDataObject(vi);
    }
    
    /* (non-Javadoc)
     * @see org.openadaptor.dataobjects.DataObject#asDataObject()
     */
    @Override
    public DataObject asDataObject(VersionInfo productVersion)
    {
        // Fills one SimpleDataObject of s_type: first the class name under IServParam_FQN, then
        // every scalar field. Nested objects are stored as arrays of their own data objects, and
        // productVersion is passed down only to the sections container and the tour.
        DataObject dataObject = new SimpleDataObject(s_type);
        
        try
        {
	        // Add required atrributes
	        dataObject.setAttributeValue("IServParam_FQN", getClass().getName());
	        dataObject.setAttributeValue(ATTR_NAME, m_name);
	        dataObject.setAttributeValue(ATTR_DESCRIPTION, m_description);
	        dataObject.setAttributeValue(ATTR_CUSTOM_HTML, m_customHtml);
	        dataObject.setAttributeValue(ATTR_ID, new Long(m_id));
	        dataObject.setAttributeValue(ATTR_NEW_USER, new Boolean(m_newUser));
	        dataObject.setAttributeValue(ATTR_INPUT, new Boolean(m_input));
	        dataObject.setAttributeValue(ATTR_EDITING, new Boolean(m_editing));
	        dataObject.setAttributeValue(ATTR_WIZARD_NAVIG, new Boolean(m_wizardNavigation));
	        dataObject.setAttributeValue(ATTR_WIDTH, new Integer(m_width));
	        dataObject.setAttributeValue(ATTR_HEIGHT, new Integer(m_height));
	        dataObject.setAttributeValue(ATTR_CENTRE_ALIGN, new Boolean(m_centreAlign));
	        dataObject.setAttributeValue(ATTR_PANEL_BUT_ALIGN, new Integer(m_buttonAlignment));
	        dataObject.setAttributeValue(ATTR_TITLE_POS, new Integer(m_titlePos));
	        dataObject.setAttributeValue(ATTR_TAB_POS, new Integer(m_tabPos));
	        dataObject.setAttributeValue(ATTR_TAB_ICONS_POS, new Integer(m_tabIconsPos));
	        dataObject.setAttributeValue(ATTR_TEXT_ROTATION, new Integer(m_textRotation));	
	        dataObject.setAttributeValue(ATTR_REFRESH_OBJS, m_refreshObjs);	
	        dataObject.setAttributeValue(ATTR_REFRESH_PROCS, m_refreshProcs);	
	        dataObject.setAttributeValue(ATTR_REFRESH_INTERVAL, new Long(m_refreshInterval));	
	        dataObject.setAttributeValue(ATTR_REFRESH_IMPL_PROC, m_refreshImplProc);
	        dataObject.setAttributeValue(ATTR_NO_CONFIRM_SAVE, new Boolean(m_noConfirmForSave));	
	        dataObject.setAttributeValue(ATTR_NO_EXECUTING, new Boolean(m_noExecutingMsg));	
	        dataObject.setAttributeValue(ATTR_INIT_SCRIPT, m_initScript);	
	        dataObject.setAttributeValue(ATTR_RENDER_SCRIPT, m_renderScript);	
	        dataObject.setAttributeValue(ATTR_REORDERABLE, new Boolean(m_sectionsReorderable));	
	        dataObject.setAttributeValue(ATTR_MOBILE_TABS, new Boolean(m_mobileStyleTabs));	
	        dataObject.setAttributeValue(ATTR_CSS_CLASS, m_cssClass);	
	        dataObject.setAttributeValue(ATTR_CSS_STYLE, m_cssStyle);	
	        
	        // A missing header is written as null; a present one as a one-element DataObject
	        // array, which the reader unwraps with d[0].
	        if (m_header == null)
	        {
	            dataObject.setAttributeValue(ATTR_PANEL_HEADER, null);
	        }
	        else
	        {
	            DataObject[] d = new DataObject[1];
	            d[0] = m_header.asDataObject();
	            dataObject.setAttributeValue(ATTR_PANEL_HEADER, d);
	        }

	        // Add collection of access levels
	        if (m_accessLevels != null)
	        {
	            // Create array of DO
	            DataObject[] aDobs = new DataObject[m_accessLevels.size()];
	            // Each ACL name becomes its own s_strArrayType object with a single Member
	            // attribute. An empty list gives an empty array, which the reader turns back into
	            // null.
	            int i = 0;

	            for (Iterator iter = m_accessLevels.iterator(); iter.hasNext();)
	            {
	                String aclName = (String) iter.next();

	                aDobs[i] = new SimpleDataObject(s_strArrayType);
	                aDobs[i].setAttributeValue(ATTR_ARRAY_MEMBER, aclName);

	                ++i;
	            }

	            dataObject.setAttributeValue(ATTR_ACCESS_LEVELS, aDobs);
	        }
	        else
	        {
	            dataObject.setAttributeValue(ATTR_ACCESS_LEVELS, null);
	        }

	        // Add sections (it may be null for old format) 
	        if (m_sectionsContainer != null)
	        {
	            // FSect is left unset for custom-HTML forms, which have no container.
	            DataObject[] d = new DataObject[1];
	            d[0] = m_sectionsContainer.asDataObject(productVersion);
	            dataObject.setAttributeValue(ATTR_SECTIONS, d);
	        }
	        
	        // Add attributes used collection
	        if (m_attrUsed != null)
	        {
	            // Create array of DO
	            DataObject[] aDobs = new DataObject[m_attrUsed.size()];
	            // Each table entry becomes one s_attrUsedType object. Key holds the Long attribute
	            // id, and Val holds a one-element array with the CustomAttributeProperties data
	            // object.
	            int i = 0;

	            for (Iterator iter = m_attrUsed.keySet().iterator(); iter.hasNext();)
	            {
	                Long attrId = (Long) iter.next();
	                CustomAttributeProperties value = (CustomAttributeProperties) m_attrUsed.get(attrId);

	                aDobs[i] = new SimpleDataObject(s_attrUsedType);
	                aDobs[i].setAttributeValue(ATTR_KEY, attrId);

	                DataObject d = value.asDataObject();
	                aDobs[i].setAttributeValue(ATTR_VALUE, new DataObject[] {d});

	                ++i;
	            }

	            dataObject.setAttributeValue(ATTR_USED, aDobs);
	        }
	        
	        // Add operations used collection
	        if (m_operUsed != null)
	        {
	            // Create array of DO
	            DataObject[] aDobs = new DataObject[m_operUsed.size()];
	            int i = 0;

	            for (Iterator iter = m_operUsed.keySet().iterator(); iter.hasNext();)
	            {
	                Long operId = (Long) iter.next();
	                PanelOperation value = (PanelOperation) m_operUsed.get(operId);

	                aDobs[i] = new SimpleDataObject(s_operUsedType);
	                aDobs[i].setAttributeValue(ATTR_KEY, operId);
	                // Unlike in the attribute table, Val holds the PanelOperation object itself,
	                // and the reader casts it straight back.
	                aDobs[i].setAttributeValue(ATTR_VALUE, value);
	                ++i;
	            }

	            dataObject.setAttributeValue(ATTR_OPER_USED, aDobs);
	        }
	        
	        // Add panel tool bars
	        if ((m_panelToolbars != null) && (m_panelToolbars.size() != 0))
	        {
	            // Create array of DO
	            DataObject[] oDobs = new DataObject[m_panelToolbars.size()];
	            // An empty toolbar list is written as null, the same as a missing one.
	            int i =0;

	            for (Iterator iter = m_panelToolbars.iterator(); iter.hasNext();)
	            {
	            	PanelToolbar menu = (PanelToolbar) iter.next();
	                oDobs[i] = menu.asDataObject();
	                ++i;
	            }

	            dataObject.setAttributeValue(ATTR_PANEL_TOOLBARS, oDobs);
	        }
	        else
	        {
	            dataObject.setAttributeValue(ATTR_PANEL_TOOLBARS, null);
	        }
	        
	        // Add panel operations
	        if (m_panelOpers != null)
	        {
	            // Create array of DO
	            DataObject[] oDobs = new DataObject[m_panelOpers.size()];
	            // Panel operations are written even when the list is empty, so an empty list comes
	            // back from a round trip as an empty Vector rather than null.
	            int i =0;

	            for (Iterator iter = m_panelOpers.iterator(); iter.hasNext();)
	            {
	            	PanelOperation oper = (PanelOperation) iter.next();
	                oDobs[i] = oper.asDataObject();
	                ++i;
	            }

	            dataObject.setAttributeValue(ATTR_PANEL_OPERS, oDobs);
	        }
	        else
	        {
	            dataObject.setAttributeValue(ATTR_PANEL_OPERS, null);
	        }
	        
	        if (m_resizingOpts == null)
	        {
	            dataObject.setAttributeValue(ATTR_RESIZING, null);
	        }
	        else
	        {
	            DataObject cdob = m_resizingOpts.asDataObject();
	            dataObject.setAttributeValue(ATTR_RESIZING, new DataObject[] {cdob});
	        }

            if (m_tour == null)
            {
                dataObject.setAttributeValue(ATTR_TOUR, null);
            }
            else
            {
                // The tour, like the sections, is serialised for the requested productVersion.
                DataObject cdob = m_tour.asDataObject(productVersion);
                dataObject.setAttributeValue(ATTR_TOUR, new DataObject[] {cdob});
            }
            
            if (m_responsiveConditions == null)
            {
                dataObject.setAttributeValue(ATTR_RESPONSIVE_CONDS, null);
            }
            else
            {
                // Responsive conditions are written as one data object per condition, in list
                // order.
                int sz = m_responsiveConditions.size();
                DataObject[] rDobs = new DataObject[sz];

                for (int i = 0; i < sz; i++)
                {
                    FormResponsiveCondition frc = (FormResponsiveCondition) m_responsiveConditions.get(i);
                    rDobs[i] = frc.asDataObject();
                }

                dataObject.setAttributeValue(ATTR_RESPONSIVE_CONDS, rDobs);
            }
        }
        catch (Exception e)
        {
            // Should never happen
        }

        // Any exception while filling is swallowed above, so the returned object may lack every
        // attribute after the one that failed.
        return dataObject;
    }
    
    /* (non-Javadoc)
     * @see org.openadaptor.dataobjects.DataObject#initialiseFromDataObject(org.openadaptor.dataobjects.DataObject)
     */
    @Override
    public void initialiseFromDataObject(DataObject dob) throws DataObjectException
    {
        // Assumes version 0.34 when the caller gives none.
        VersionInfo vi = new VersionInfo();
        vi.fromString("0.34");
        initialiseFromDataObject(dob, vi);
    }

	@Override
	public void initialiseFromDataObject(DataObject dataObject, VersionInfo productVersion) throws DataObjectException 
	{
        try 
        {
            // A missing or null name aborts the read with DataObjectException, and so does a
            // missing FSect attribute below. Most other attributes fall back to defaults.
            m_name = (String) dataObject.getAttributeValue(ATTR_NAME);           
            if (m_name == null)
            {
                throw new DataObjectException("Name for entity form is not defined");
            }
        }
        catch (InvalidParameterException ipe)
        {
            throw new DataObjectException("Name for entity form is not defined in the data object");
        }
        
        try 
        {
            // A missing description only logs to standard error and keeps the current value.
            m_description = (String) dataObject.getAttributeValue(ATTR_DESCRIPTION);
        }
        catch (InvalidParameterException ipe)
        {
            System.err.println("Desription for entity form is not defined in the data object. Using default value");
        }
        
        try 
        {
            m_customHtml = (String) dataObject.getAttributeValue(ATTR_CUSTOM_HTML);
        }
        catch (InvalidParameterException ipe)
        {
            m_customHtml = null;
        }
        
        try 
        {
            Long l = (Long) dataObject.getAttributeValue(ATTR_ID);
            m_id = (l == null) ? -1 : l.longValue();
        }
        catch (InvalidParameterException ipe)
        {
            m_id = -1;
        }

        try 
        {
            Boolean b = (Boolean) dataObject.getAttributeValue(ATTR_NEW_USER);
            // The fallbacks match the public constructor except for this flag: new-user defaults
            // to false, while input and editing default to true.
            m_newUser = (b == null) ? false : b.booleanValue();
        }
        catch (InvalidParameterException ipe)
        {
            System.err.println("New user flag for entity form is not defined in the data object. Using default value");
            m_newUser = false;
        }
        
        try 
        {
            Boolean b = (Boolean) dataObject.getAttributeValue(ATTR_INPUT);
            m_input = (b == null) ? true : b.booleanValue();
        }
        catch (InvalidParameterException ipe)
        {
            System.err.println("Input flag for entity form is not defined in the data object. Using default value");
            m_input = true;
        }
        
        try 
        {
            Boolean b = (Boolean) dataObject.getAttributeValue(ATTR_EDITING);
            m_editing = (b == null) ? true : b.booleanValue();
        }
        catch (InvalidParameterException ipe)
        {
            System.err.println("Editing flag for entity form is not defined in the data object. Using default value");
            m_editing = true;
        }
        
        try 
        {
            Boolean b = (Boolean) dataObject.getAttributeValue(ATTR_WIZARD_NAVIG);
            m_wizardNavigation = (b == null) ? false : b.booleanValue();
        }
        catch (InvalidParameterException ipe)
        {
            System.err.println("Navigation flag for entity form is not defined in the data object. Using default value");
            m_wizardNavigation = false;
        }
        
        // Access levels
        DataObject[] aDobs = (DataObject[]) dataObject.getAttributeValue(ATTR_ACCESS_LEVELS);
        // Null members are skipped and failures on single entries are ignored. For example, an
        // array of three where one member is null yields two access levels. An empty or null array
        // gives null.
        if ((aDobs != null) && (aDobs.length != 0))
        {
        	m_accessLevels = new Vector();
        	
	        for (int i = 0; i < aDobs.length; i++)
	        {
	            try
                {
	                String aclName = (String) aDobs[i].getAttributeValue(ATTR_ARRAY_MEMBER);
	                
	                if (aclName != null)
	                {
	                    m_accessLevels.add(aclName);
	                }
                }
                catch (Exception e)
                {
                    // Nothing to do
                }
	        }
        }
        else
        {
        	m_accessLevels = null;
        }
                  
		// Form sections
        try 
        {
        	// Only the first array element is used. A null or empty array leaves no container,
        	// which marks a custom-HTML form.
        	DataObject[] d = (DataObject[]) dataObject.getAttributeValue(ATTR_SECTIONS);
            if ((d != null) && (d.length != 0))
            {
                m_sectionsContainer = new FormSectionsContainer();
                m_sectionsContainer.initialiseFromDataObject(d[0], productVersion);
                m_sectionsContainer.setParent(this);
            }
            else
            {
                m_sectionsContainer = null;
            }
        }
        catch (InvalidParameterException ipe)
        {
            throw new DataObjectException("Form section for entity form are not defined in the data object");
        }
        
        // Attributes used
        try 
        {
            DataObject[] auDobs = (DataObject[]) dataObject.getAttributeValue(ATTR_USED);
            if ((auDobs != null) && (auDobs.length != 0))
            {
                m_attrUsed = new Hashtable();
            
                for (int i = 0; i < auDobs.length; i++)
                {
                    try
                    {
	                    Object key = auDobs[i].getAttributeValue(ATTR_KEY);
	                    DataObject[] d = (DataObject[]) auDobs[i].getAttributeValue(ATTR_VALUE);
	                    
	                    // Entries without a key or without a nested value are skipped, and an
	                    // exception on one entry only drops that entry. If the attribute as a
	                    // whole cannot be read, the table is left null.
	                    if ((key != null) && (d != null) && (d.length > 0))
	                    {
	                    	CustomAttributeProperties cap = new CustomAttributeProperties();
	                        cap.initialiseFromDataObject(d[0]);
	                    	m_attrUsed.put(key, cap);
	                    }
                    }
                    catch (Exception e)
                    {
                        // Nothing to do
                    }
                }
            }
            else
            {
                m_attrUsed = null;
            }
        }
        catch (Exception ipe)
        {
            m_attrUsed = null;
        }
        
        // Operations used
        try 
        {
            // Same pattern for operations: key and value must both be non-null, and the value is
            // cast directly to PanelOperation.
            DataObject[] auDobs = (DataObject[]) dataObject.getAttributeValue(ATTR_OPER_USED);
            if ((auDobs != null) && (auDobs.length != 0))
            {
                m_operUsed = new Hashtable();
            
                for (int i = 0; i < auDobs.length; i++)
                {
                    try
                    {
                        Object key = auDobs[i].getAttributeValue(ATTR_KEY);
                        PanelOperation val = (PanelOperation) auDobs[i].getAttributeValue(ATTR_VALUE);
                        
                        if ((key != null) && (val != null))
                        {
                            m_operUsed.put(key, val);
                        }
                    }
                    catch (Exception e)
                    {
                        // Nothing to do
                    }
                }
            }
            else
            {
                m_operUsed = null;
            }
        }
        catch (Exception ipe)
        {
            m_operUsed = null;
        }
        
        try 
        {
            Boolean b = (Boolean) dataObject.getAttributeValue(ATTR_CENTRE_ALIGN);
            m_centreAlign = (b == null) ? false : b.booleanValue();
        }
        catch (InvalidParameterException ipe)
        {
            m_centreAlign = false;
        }
        
        try 
        {
            Integer tp = (Integer) dataObject.getAttributeValue(ATTR_TITLE_POS);
            m_titlePos = (tp == null) ? POS_TOP : tp.intValue();
        }
        catch (InvalidParameterException ipe)
        {
            m_titlePos = POS_TOP;
        }
        
        try 
        {
            Integer tp = (Integer) dataObject.getAttributeValue(ATTR_TAB_POS);
            m_tabPos = (tp == null) ? POS_TOP : tp.intValue();
        }
        catch (InvalidParameterException ipe)
        {
            m_tabPos = POS_TOP;
        }

        try 
        {
            Integer tp = (Integer) dataObject.getAttributeValue(ATTR_TAB_ICONS_POS);
            m_tabIconsPos = (tp == null) ? POS_LEFT : tp.intValue();
        }
        catch (InvalidParameterException ipe)
        {
            m_tabIconsPos = POS_LEFT;
        }

        try 
        {
            Integer tr = (Integer) dataObject.getAttributeValue(ATTR_TEXT_ROTATION);
            m_textRotation = (tr == null) ? TEXT_ROTATION_DEFAULT : tr.intValue();
        }
        catch (InvalidParameterException ipe)
        {
            m_textRotation = TEXT_ROTATION_DEFAULT;
        }
        
        try 
        {
            Boolean b = (Boolean) dataObject.getAttributeValue(ATTR_REORDERABLE);
            m_sectionsReorderable = (b == null) ? false : b.booleanValue();
        }
        catch (InvalidParameterException ipe)
        {
            m_sectionsReorderable = false;
        }
        
        try 
        {
            Boolean b = (Boolean) dataObject.getAttributeValue(ATTR_MOBILE_TABS);
            m_mobileStyleTabs = (b == null) ? false : b.booleanValue();
        }
        catch (InvalidParameterException ipe)
        {
            m_mobileStyleTabs = false;
        }

        // Panel toolbars
        try 
        {
        	// Toolbars are read before panel operations, and a toolbar that fails to load is
        	// skipped. For toolbars in version-6 format, m_panelOpers is created if needed and
        	// passed to initialiseFromVersion6Format.
        	DataObject[] oDobs = (DataObject[]) dataObject.getAttributeValue(ATTR_PANEL_TOOLBARS);
            if ((oDobs != null) && (oDobs.length != 0))
            {
            	m_panelToolbars = new Vector(oDobs.length);
            
                for (int i = 0; i < oDobs.length; i++)
                {
                    try
                    {
                    	PanelToolbar efo = null;
                        
                        if (PanelToolbar.isVersion6Format(oDobs[i]))
                        {
                            if (m_panelOpers == null)
                            {
                                m_panelOpers = new Vector();
                            }
                            
                            efo = PanelToolbar.initialiseFromVersion6Format(oDobs[i], m_panelOpers);
                        }
                        else
                        {
                            efo = PanelToolbar.initialiseFromDataObject(oDobs[i]);
                        }
                        
                        m_panelToolbars.add(efo);
                    }
                    catch (Exception e)
                    {
                        // Nothing to do
                    }
                }
            }
            else
            {
            	m_panelToolbars = null;
            }
        }
        catch (InvalidParameterException ipe)
        {
        	// Should be old format - operations
            try 
            {
                // A missing PM attribute means the oldest layout: the Operations array is
                // converted into m_panelOpers by createOperationsFromOldFormat.
                DataObject[] oDobs = (DataObject[]) dataObject.getAttributeValue(ATTR_OPERATIONS);
                if ((oDobs != null) && (oDobs.length > 0))
                {
                	m_panelOpers = createOperationsFromOldFormat(oDobs);
                }
            }
            catch (Exception e)
            {
            	m_panelToolbars = null;
            }
        }
        
        // Panel operations
        try 
        {
            // A readable POP attribute replaces m_panelOpers outright: a new Vector when the value
            // is non-null, null otherwise. When the attribute is missing, readVersion6Format
            // rebuilds the header and buttons from the older caption, image and buttons keys
            // instead.
            DataObject[] oDobs = (DataObject[]) dataObject.getAttributeValue(ATTR_PANEL_OPERS);
            if (oDobs != null)
            {
            	m_panelOpers = new Vector();
            
                for (int i = 0; i < oDobs.length; i++)
                {
                    try
                    {
                    	PanelOperation efo = PanelOperation.initialiseFromDataObject(oDobs[i]);
                        m_panelOpers.add(efo);
                    }
                    catch (Exception e)
                    {
                        // Nothing to do
                    }
                }
            }
            else
            {
            	m_panelOpers = null;
            }
        }
        catch (InvalidParameterException ipe)
        {
    		// Should be old format - caption & bottons
        	readVersion6Format(dataObject);
        }
        
        EntityFormSection firstSection = null;
        try
        {
            Integer i = (Integer) dataObject.getAttributeValue(ATTR_WIDTH);
            m_width = (i == null) ? -1 : i.intValue();
        }
        catch (InvalidParameterException ipe)
        {
            // Without a Width attribute, the width is taken from the first section's layout when
            // there is one; otherwise it stays -1.
            m_width = -1;
			Collection sections = getFormSections();
        	if ((sections != null) && (sections.size() > 0))
        	{
        		Iterator iter = sections.iterator();
        		firstSection = (EntityFormSection) iter.next();
        		FormSectionLayout layout = firstSection.getLayout();
        		if (layout != null)
        		{
        		    m_width = layout.getWidth();      
        		}
        	}
        }

        try
        {
            Integer i = (Integer) dataObject.getAttributeValue(ATTR_HEIGHT);
            m_height = (i == null) ? -1 : i.intValue();
        }
        catch (InvalidParameterException ipe)
        {
            m_height = -1;
        }

        try
        {
            // A missing alignment attribute keeps the current value, ALIGN_CENTRE on a fresh form;
            // a null value also resets it to ALIGN_CENTRE.
            Integer i = (Integer) dataObject.getAttributeValue(ATTR_PANEL_BUT_ALIGN);
            m_buttonAlignment = (i == null) ? ALIGN_CENTRE : i.intValue();
        }
        catch (InvalidParameterException e)
        {
        }
        
        try
        {
            // The header is read from a one-element array; any failure leaves the current header
            // untouched.
            DataObject[] d = (DataObject[]) dataObject.getAttributeValue(ATTR_PANEL_HEADER);
            if ((d != null) && (d.length != 0))
            {
                m_header = new PanelHeader();
                m_header.initialiseFromDataObject(d[0]);
            }
            else
            {
                m_header = null;
            }
        }
        catch (Exception e)
        {
            // Nothing to do
        }

        try
        {
            DataObject[] d = (DataObject[]) dataObject.getAttributeValue(ATTR_RESIZING);
            if ((d != null) && (d.length != 0))
            {
                m_resizingOpts = new ResizingOptions();
                
                // Version-6 resizing options also add operations to m_panelOpers, which is created
                // for them if it does not exist yet.
                if (ResizingOptions.isVersion6Format(d[0]))
                {
                    if (m_panelOpers == null)
                    {
                        m_panelOpers = new Vector();
                    }
                    
                    m_resizingOpts.initialiseFromVersion6Format(d[0], m_panelOpers);
                }
                else
                {
                    m_resizingOpts.initialiseFromDataObject(d[0]);
                }
            }
            else
            {
                m_resizingOpts = null;
            }
        }
        catch (Exception e)
        {
            m_resizingOpts = null;
        }
        
        try
        {
            // A tour that fails to load is dropped to null.
            DataObject[] d = (DataObject[]) dataObject.getAttributeValue(ATTR_TOUR);
            if ((d != null) && (d.length != 0))
            {
                m_tour = new Tour();
                m_tour.initialiseFromDataObject(d[0], productVersion);
            }
            else
            {
                m_tour = null;
            }
        }
        catch (Exception e)
        {
            m_tour = null;
        }

        try
        {
            m_refreshObjs = (String) dataObject.getAttributeValue(ATTR_REFRESH_OBJS);
        }
        catch (InvalidParameterException ipe)
        {
            m_refreshObjs = null;
        }
        
        try
        {
            m_refreshProcs = (String) dataObject.getAttributeValue(ATTR_REFRESH_PROCS);
        }
        catch (InvalidParameterException ipe)
        {
            m_refreshProcs = null;
        }
        
        try
        {
            m_refreshImplProc = (String) dataObject.getAttributeValue(ATTR_REFRESH_IMPL_PROC);
        }
        catch (InvalidParameterException ipe)
        {
            m_refreshImplProc = null;
        }
        
        try
        {
            // Refresh interval, width and height all use -1 when the attribute is absent or null.
            Long l = (Long) dataObject.getAttributeValue(ATTR_REFRESH_INTERVAL);
            m_refreshInterval = (l == null) ? -1 : l.longValue();
        }
        catch (InvalidParameterException ipe)
        {
            m_refreshInterval = -1;
        }

        try
        {
            Boolean b = (Boolean) dataObject.getAttributeValue(ATTR_NO_CONFIRM_SAVE);
            m_noConfirmForSave = (b == null) ? false : b.booleanValue();
        }
        catch (InvalidParameterException ipe)
        {
            m_noConfirmForSave = false;
        }
        
        try
        {
            Boolean b = (Boolean) dataObject.getAttributeValue(ATTR_NO_EXECUTING);
            // Defaults to true, so displayExecuting() reports false unless NE is present and
            // false.
            m_noExecutingMsg = (b == null) ? true : b.booleanValue();
        }
        catch (InvalidParameterException ipe)
        {
            m_noExecutingMsg = true;
        }

        try
        {
            m_initScript = (String) dataObject.getAttributeValue(ATTR_INIT_SCRIPT);
        }
        catch (InvalidParameterException ipe)
        {
            m_initScript = null;
        }
        
        try
        {
            m_renderScript = (String) dataObject.getAttributeValue(ATTR_RENDER_SCRIPT);
        }
        catch (InvalidParameterException ipe)
        {
            m_renderScript = null;
        }
        
        try
        {
            m_cssStyle = (String) dataObject.getAttributeValue(ATTR_CSS_STYLE);
        }
        catch (InvalidParameterException ipe)
        {
            m_cssStyle = null;
        }
        
        try
        {
            m_cssClass = (String) dataObject.getAttributeValue(ATTR_CSS_CLASS);
        }
        catch (InvalidParameterException ipe)
        {
            m_cssClass = null;
        }
        
        try
        {
            // A failure on any one condition discards the whole list, leaving it null.
            DataObject[] rDobs = (DataObject[]) dataObject.getAttributeValue(ATTR_RESPONSIVE_CONDS);
            
            if ((rDobs != null) && (rDobs.length != 0))
            {
                m_responsiveConditions = new Vector(rDobs.length);
                
                for (int i = 0; i < rDobs.length; i++)
                {
                    FormResponsiveCondition frc = new FormResponsiveCondition();
                    frc.initialiseFromDataObject(rDobs[i]);
                    
                    m_responsiveConditions.add(frc);
                }
            }
            else
            {
                m_responsiveConditions = null;
            }
        }
        catch (Exception e)
        {
            m_responsiveConditions = null;
        }        
	}
    
	// *********************************************************************
	// Method: createOperationsFromOldFormat
	//
	// Description: Creates operations list from DataObject in old format
	//         
	// Parameter List: operDobs - array of DataObjects describing operations
	//           
	// Return value: vector of created operations
	// *********************************************************************
	private static Vector createOperationsFromOldFormat(DataObject[] operDobs) throws Exception
	{
        // Turns old-format operation objects into current ones, returning null when there are
        // none. Location bits from getOldLocation choose a toolbar: ABOVE or INSIDE gives the top
        // toolbar and BELOW the bottom one. A value with both ABOVE and BELOW ends up on the
        // bottom toolbar, because that check runs second. Read failures propagate to the caller.
        if ((operDobs == null) || (operDobs.length == 0))
        {
            return null;
        }
        
		Vector opers = new Vector();
		
		for (int i = 0; i < operDobs.length; i++)
    	{
    		PanelOperation oper = PanelOperation.initialiseFromDataObject(operDobs[i]);
            int loc = oper.getOldLocation();
            
            if (((loc & PanelOperation.LOCATION_ABOVE) != 0) || ((loc & PanelOperation.LOCATION_INSIDE) != 0))
			{
				oper.setLocation(PanelOperation.LOCATION_TOP_TOOLBAR);
			}
            
		    if ((loc & PanelOperation.LOCATION_BELOW) != 0)
		    {
		        oper.setLocation(PanelOperation.LOCATION_BOTTOM_TOOLBAR);
		    }
		    
    		opers.add(oper);
    	}
		
		return opers;
    }
	
	/**
	 * Reads version 6 format (caption, image, buttons etc.)
	 * 
	 * @param dataObject
	 */
	private void readVersion6Format(DataObject dataObject)
	{
        // Rebuilds the header from the version-6 caption, no-caption and image keys, each left at
        // its default when missing, then converts any version-6 buttons block through ButtonsInfo.
        boolean noCaption = false;
        try 
        {
        	Boolean b = (Boolean) dataObject.getAttributeValue(ATTR_NO_CAPTION);
        	noCaption = (b == null) ? false : b.booleanValue();
        }
        catch (InvalidParameterException ipe) { /* Do nothing */ }
        
        String caption = null;
        try 
        {
            caption = (String) dataObject.getAttributeValue(ATTR_CAPTION);
        }
        catch (InvalidParameterException ipe) { /* Do nothing */ }

        String imageName = null;
        try 
        {
            imageName = (String) dataObject.getAttributeValue(ATTR_IMAGE);
        }
        catch (InvalidParameterException ipe) { /* Do nothing */ }
        
        // A header is created whenever any of the three values was given; otherwise m_header is
        // cleared.
        if (noCaption || (caption != null) || (imageName != null))
        {
        	m_header = new PanelHeader(caption, noCaption, imageName);
            
        	// With noCaption set, the header also loses its image, collapsibility and icon, even
        	// when an image name was read.
        	if (noCaption)
        	{
                m_header.setImageName(null);
                m_header.setCollapsible(false);
                m_header.setNoIcon(true);
        	}
        }
        else
        {
        	m_header = null;
        }
        
        // Form buttons
        try
        {
        	// Only the first element of the BI array is read, and convertToCurrent is handed this
        	// form.
        	DataObject[] d = (DataObject[]) dataObject.getAttributeValue(ATTR_BUTTONS);
            if ((d != null) && (d.length > 0))
            {
        		// Create version 6 buttons
        		ButtonsInfo bi = ButtonsInfo.fromDataObject(d[0]);
        		
        		// Convert to current format
        		bi.convertToCurrent(this);
            }
        }
        catch (InvalidParameterException e) { /* Do nothing */ }	       
	}
	
    // *********************************************************************
    // Method: toXML
    //
    // Description: Converts information about entity form into XML
    //
    // Parameter List: ident - identation width
    //                            helper - xml helper for dependency tracking
    //
    // Return value: XML representation
    // *********************************************************************
    @Override
    public String toXML(int ident, IXMLHelper helper)
    {
        // Writes a form_definition element whose attributes appear only when they differ from
        // their defaults, followed by the child elements in a fixed order, each indented by ident
        // plus two.
        StringBuffer buffer = new StringBuffer();
        
        Utils.identLine(ident, buffer);
        buffer.append("<");
        buffer.append(XMLParser.ELEMENT_TAG);
        buffer.append(" name=\"");
        buffer.append(m_name);
        buffer.append("\"");
        buffer.append(" id=\"");
        buffer.append(m_id);
        buffer.append("\"");
        // Boolean flags are written only when true. This matches XMLParser, which only ever
        // switches them on in a fresh form whose flags start false.
        if (m_newUser)
        {
            buffer.append(" for_new_user_registration=\"true\"");
        }
        if (m_input)
        {
            buffer.append(" for_input=\"true\"");
        }
        if (m_editing)
        {
            buffer.append(" for_editing=\"true\"");
        }
        if (m_wizardNavigation)
        {
            buffer.append(" navigation_style=\"wizard\"");
        }
        if (m_centreAlign)
        {
            buffer.append(" centre_aligned=\"true\"");
        }
        if (m_noConfirmForSave)
        {
            buffer.append(" no_confirm_save=\"true\"");
        }
        // The flag is inverted on output: a true m_noExecutingMsg is written as
        // display_executing="false".
        if (m_noExecutingMsg)
        {
            buffer.append(" display_executing=\"false\"");
        }
        if (m_sectionsReorderable)
        {
            buffer.append(" reorderable=\"true\"");
        }
        if (m_mobileStyleTabs)
        {
            buffer.append(" mobile_tabs=\"true\"");
        }

        if (m_refreshObjs != null)
        {
            buffer.append(" refresh_objs=\"");
            buffer.append(m_refreshObjs);
            buffer.append("\"");
        }
        
        if (m_refreshProcs != null)
        {
            buffer.append(" refresh_procs=\"");
            buffer.append(m_refreshProcs);
            buffer.append("\"");
        }
	        
        // -1 is the unset marker for interval, width and height, so those values are never written
        // and are read back as -1.
        if (m_refreshInterval != -1)
        {
            buffer.append(" refresh_interval=\"");
            buffer.append(m_refreshInterval);
            buffer.append("\"");
        } 

        if (m_refreshImplProc != null)
        {
            buffer.append(" refresh_impl_proc=\"");
            buffer.append(m_refreshImplProc);
            buffer.append("\"");
        }	        

        if (m_width != -1)
        {
            buffer.append(" width=\"");
            buffer.append(m_width);
            buffer.append("\"");
        }
        
        if (m_height != -1)
        {
            buffer.append(" height=\"");
            buffer.append(m_height);
            buffer.append("\"");
        } 

        if (m_buttonAlignment != ALIGN_CENTRE)
        {
            buffer.append(" button_alignment=\"");
            buffer.append(m_buttonAlignment);
            buffer.append("\"");
        }
        
        // Positions and rotation are encoded only when they differ from their defaults: top for
        // title and tabs, left for tab icons.
        if (m_titlePos != POS_TOP)
        {
            encodePosition(m_titlePos, "title_position", buffer);
        }

        if (m_tabPos != POS_TOP)
        {
            encodePosition(m_tabPos, "tab_position", buffer);
        }

        if (m_tabIconsPos != POS_LEFT)
        {
            encodePosition(m_tabIconsPos, "tab_icons_position", buffer);
        }

        if (m_textRotation != TEXT_ROTATION_DEFAULT)
        {
            encodeTextRotation(m_textRotation, buffer);
        }

        // css_style goes through ParserUtils.toXMLString before being quoted.
        if (m_cssStyle != null)
        {
            buffer.append(" css_style=\"");
            buffer.append(ParserUtils.toXMLString(m_cssStyle));
            buffer.append("\"");
        }

        if (m_cssClass != null)
        {
            buffer.append(" css_class=\"");
            buffer.append(m_cssClass);
            buffer.append("\"");
        }
        buffer.append("> \r\n"); //$NON-NLS-1$
            
        // Description
        descriptionToXML(ident + 2, helper, buffer);
	
        // Form sections (if we create flat format of xml for comparison form sections are not required)
        if (!helper.forComparison())
        {
            // A helper asking for comparison output gets no sections, leaving a flatter element.
            Collection sections = getFormSections();
            if (sections != null)
            {
                for (Iterator iter = sections.iterator(); iter.hasNext();) 
                {
                    EntityFormSection efs = (EntityFormSection) iter.next();
                    buffer.append(efs.toXML(ident + 2, helper));
                    buffer.append("\r\n");
                }
            }
        }
        
        // The HTML body is escaped through ParserUtils.toXMLString and read back as the character
        // data of custom_html.
        if (m_customHtml != null)
        {
            buffer.append("<custom_html>");
            buffer.append(ParserUtils.toXMLString(m_customHtml));
            buffer.append("</custom_html> \r\n"); //$NON-NLS-1$
        }

        // Attributes used
        if (m_attrUsed != null)
        {
            // Each entry becomes an attr_used element with the Long id as its attribute and the
            // properties element nested inside; XMLParser.startChild and handleEndChild put the
            // pair back together.
            for (Iterator iter = m_attrUsed.keySet().iterator(); iter.hasNext();) 
            {
                Long id = (Long) iter.next();
                CustomAttributeProperties cap = (CustomAttributeProperties) m_attrUsed.get(id);
                
                Utils.identLine(ident + 2, buffer);
                buffer.append("<attr_used id=\"" + id + "\"> \r\n"); //$NON-NLS-1$ //$NON-NLS-2$
                buffer.append(cap.toXML(helper));
                buffer.append("</attr_used> \r\n"); //$NON-NLS-1$
            }
        }
        
        // Operations used
        if (m_operUsed != null)
        {
            // Same wrapping for oper_used, with the nested operation element produced by
            // PanelOperation.toXML.
            for (Iterator iter = m_operUsed.keySet().iterator(); iter.hasNext();) 
            {
                Long id = (Long) iter.next();
                PanelOperation oper = (PanelOperation) m_operUsed.get(id);
                
                Utils.identLine(ident + 2, buffer);
                buffer.append("<oper_used id=\"" + id + "\"> \r\n"); //$NON-NLS-1$ //$NON-NLS-2$
                buffer.append(oper.toXML(ident, helper));
                buffer.append("</oper_used> \r\n"); //$NON-NLS-1$
            }
        }
        
        // Access levels
        if (m_accessLevels != null)
        {
	        // One form_acl element per access level, read back through handleCharBuffer.
	        for (Iterator iter = m_accessLevels.iterator(); iter.hasNext();) 
	        {
	            String acl = (String) iter.next();
                Utils.identLine(ident + 2, buffer);
	            buffer.append("<form_acl>" + acl + "</form_acl> \r\n");  //$NON-NLS-1$//$NON-NLS-2$
	        }
        }
        
        // Panel toolbars
        if (m_panelToolbars != null)
        {
        	for (Iterator iter = m_panelToolbars.iterator(); iter.hasNext();) 
            {
        		PanelToolbar pm = (PanelToolbar) iter.next();
	            buffer.append(pm.toXML(ident + 2, helper));
	            buffer.append("\r\n");	            
            }
        }
        
        // Panel operations
        if (m_panelOpers != null)
        {
        	// Operations are wrapped in panel_operations. On reading, that start tag resets the
        	// list before the nested operation elements are added.
        	buffer.append("<panel_operations>\r\n");
	        
        	for (Iterator iter = m_panelOpers.iterator(); iter.hasNext();) 
            {
        		PanelOperation po = (PanelOperation) iter.next();
	            buffer.append(po.toXML(ident + 2, helper));
	            buffer.append("\r\n");	            
            }
            buffer.append("</panel_operations>\r\n");
        }
        
        if (m_header != null)
        {
            buffer.append(m_header.toXML(ident + 2, helper));
            buffer.append("\r\n");            
        }
        if (m_resizingOpts != null)
        {
            buffer.append(m_resizingOpts.toXML(ident + 2));
            buffer.append("\r\n");            
        }
        if (m_tour != null)
        {
            buffer.append(m_tour.toXML(ident + 2));
            buffer.append("\r\n");
        }

        if (m_initScript != null)
        {
            buffer.append("<init_script>");
            buffer.append(ParserUtils.toXMLString(m_initScript));
            buffer.append("</init_script> \r\n"); //$NON-NLS-1$
        }

        if (m_renderScript != null)
        {
            buffer.append("<render_script>");
            buffer.append(ParserUtils.toXMLString(m_renderScript));
            buffer.append("</render_script> \r\n"); //$NON-NLS-1$
        }
        
        if (m_responsiveConditions != null)
        {
            for (Iterator iter = m_responsiveConditions.iterator(); iter.hasNext();)
            {
                FormResponsiveCondition frc = (FormResponsiveCondition) iter.next();
                buffer.append(frc.toXML(ident + 2));
            }
        }

        Utils.identLine(ident, buffer);
        buffer.append("</"); //$NON-NLS-1$
        buffer.append(XMLParser.ELEMENT_TAG);
        buffer.append(">"); //$NON-NLS-1$
            
        return buffer.toString();	      
    }	

    /**
     * Encodes position value into buffer
     * 
     * @param pos
     * @param attr
     * @param buffer
     */
    public static void encodePosition(int pos, String attr, StringBuffer buffer)
    {
        // Appends attr="word" for a position code. A code outside the four constants writes the
        // attribute with no word between the quotes, which decodePosition reads back as POS_TOP.
        buffer.append(" "); //$NON-NLS-1$
        buffer.append(attr);
        buffer.append("=\"");
        
        if (pos == EntityForm.POS_BOTTOM)
        {
            buffer.append("bottom"); //$NON-NLS-1$
        }
        else if (pos == EntityForm.POS_LEFT)
        {
            buffer.append("left"); //$NON-NLS-1$
        }
        else if (pos == EntityForm.POS_RIGHT)
        {
            buffer.append("right"); //$NON-NLS-1$
        }
        else if (pos == EntityForm.POS_TOP)
        {
            buffer.append("top"); //$NON-NLS-1$
        }
        
        buffer.append("\"");
    }

    /**
     * Encodes text rotation value into buffer
     * 
     * @param textRotation
     * @param buffer
     */
    public static void encodeTextRotation(int textRotation, StringBuffer buffer)
    {
        // Same scheme for rotation, using ccw, cw or no. TEXT_ROTATION_DEFAULT or any other code
        // writes the attribute with no word between the quotes.
        buffer.append(" text_rotation=\"");
        
        if (textRotation == EntityForm.TEXT_ROTATION_CCW)
        {
            buffer.append("ccw"); //$NON-NLS-1$
        }
        else if (textRotation == EntityForm.TEXT_ROTATION_CW)
        {
            buffer.append("cw"); //$NON-NLS-1$
        }
        else if (textRotation == EntityForm.TEXT_ROTATION_NO_ROTATION)
        {
            buffer.append("no"); //$NON-NLS-1$
        }
        
        buffer.append("\"");
    }

    /**
     * Decodes position from XML format
     * 
     * @param xml - XML value
     * @return Position value
     */
    public static int decodePosition(String xml)
    {
        // Matching ignores case, so "Bottom" gives POS_BOTTOM. Any unrecognised word gives
        // POS_TOP, as does "top" itself. A null argument throws NullPointerException.
        if (xml.equalsIgnoreCase("bottom")) //$NON-NLS-1$         
        {
            return POS_BOTTOM;
        }
        else if (xml.equalsIgnoreCase("left")) //$NON-NLS-1$         
        {
            return POS_LEFT;
        }
        else if (xml.equalsIgnoreCase("right")) //$NON-NLS-1$         
        {
            return POS_RIGHT;
        }
        else
        {
            return POS_TOP;
        }
    }
    
    /**
     * Decodes text rotation from XML
     * 
     * @param xml
     * @return
     */
    public static int decodeTextRotation(String xml)
    {
        // Matching ignores case and accepts ccw, cw and no; every other word yields
        // TEXT_ROTATION_DEFAULT.
        if (xml.equalsIgnoreCase("ccw")) //$NON-NLS-1$         
        {
            return TEXT_ROTATION_CCW;
        }
        else if (xml.equalsIgnoreCase("cw")) //$NON-NLS-1$         
        {
            return TEXT_ROTATION_CW;
        }
        else if (xml.equalsIgnoreCase("no")) //$NON-NLS-1$         
        {
            return TEXT_ROTATION_NO_ROTATION;
        }
        else
        {
            return TEXT_ROTATION_DEFAULT;
        }
    }
    
    /**
     * Builds the shared SDO types. The helper types are filled before s_type because s_type refers
     * to them, and nested types are taken from throwaway instances of each nested class.
     * Exceptions are swallowed, so a failed addAttribute leaves the type without that attribute
     * and all later ones.
     */
    private void initType()
    {
        s_type = new SDOType("EntityForm");
        s_strArrayType = new SDOType("EntityFormArray");
        s_attrUsedType = new SDOType("EntityFormHashtable");
        s_operUsedType = new SDOType("EntityFormOperUsed");
        
        try
        {
            s_strArrayType.addAttribute(ATTR_ARRAY_MEMBER, SDOType.STRING);
            s_attrUsedType.addAttribute(ATTR_KEY, SDOType.INT64);
            s_attrUsedType.addAttribute(ATTR_VALUE, new CustomAttributeProperties().getSDOType());
            s_operUsedType.addAttribute(ATTR_KEY, SDOType.INT64);
            s_operUsedType.addAttribute(ATTR_VALUE, new PanelOperation().getSDOType());
            
            s_type.addAttribute("IServParam_FQN", SDOType.STRING);
            s_type.addAttribute(ATTR_NAME, SDOType.STRING);
            s_type.addAttribute(ATTR_DESCRIPTION, SDOType.STRING);
            s_type.addAttribute(ATTR_CUSTOM_HTML, SDOType.STRING);
            s_type.addAttribute(ATTR_ID, SDOType.INT64);
            // Uses this form's container when it has one, otherwise a temporary container, as
            // happens when called from the custom-HTML constructor.
            s_type.addAttribute(ATTR_SECTIONS, ((m_sectionsContainer != null) ? m_sectionsContainer : new FormSectionsContainer("EFormSections")).getSDOType());
            s_type.addAttribute(ATTR_NEW_USER, SDOType.BOOLEAN);
            s_type.addAttribute(ATTR_INPUT, SDOType.BOOLEAN);
            s_type.addAttribute(ATTR_EDITING, SDOType.BOOLEAN);
            s_type.addAttribute(ATTR_WIZARD_NAVIG, SDOType.BOOLEAN);
            s_type.addAttribute(ATTR_ACCESS_LEVELS, s_strArrayType);
            s_type.addAttribute(ATTR_PANEL_TOOLBARS, new PanelToolbar().getSDOType());
            s_type.addAttribute(ATTR_PANEL_OPERS, new PanelOperation().getSDOType());
            s_type.addAttribute(ATTR_WIDTH, SDOType.INT32);
            s_type.addAttribute(ATTR_HEIGHT, SDOType.INT32);
            s_type.addAttribute(ATTR_TITLE_POS, SDOType.INT32);
            s_type.addAttribute(ATTR_TAB_POS, SDOType.INT32);
            s_type.addAttribute(ATTR_TAB_ICONS_POS, SDOType.INT32);
            s_type.addAttribute(ATTR_TEXT_ROTATION, SDOType.INT32);
            s_type.addAttribute(ATTR_PANEL_BUT_ALIGN, SDOType.INT32);
            s_type.addAttribute(ATTR_PANEL_HEADER, new PanelHeader().getSDOType());
            s_type.addAttribute(ATTR_RESIZING, new ResizingOptions().getSDOType());
            s_type.addAttribute(ATTR_TOUR, new Tour().getSDOType());
            s_type.addAttribute(ATTR_CENTRE_ALIGN, SDOType.BOOLEAN);
            s_type.addAttribute(ATTR_REFRESH_OBJS, SDOType.STRING);
            s_type.addAttribute(ATTR_REFRESH_PROCS, SDOType.STRING);
            s_type.addAttribute(ATTR_REFRESH_INTERVAL, SDOType.INT64);
            s_type.addAttribute(ATTR_REFRESH_IMPL_PROC, SDOType.STRING);
            s_type.addAttribute(ATTR_NO_CONFIRM_SAVE, SDOType.BOOLEAN);
            s_type.addAttribute(ATTR_NO_EXECUTING, SDOType.BOOLEAN);
            s_type.addAttribute(ATTR_INIT_SCRIPT, SDOType.STRING);
            s_type.addAttribute(ATTR_RENDER_SCRIPT, SDOType.STRING);
            s_type.addAttribute(ATTR_REORDERABLE, SDOType.BOOLEAN);
            s_type.addAttribute(ATTR_MOBILE_TABS, SDOType.BOOLEAN);
            s_type.addAttribute(ATTR_RESPONSIVE_CONDS, new FormResponsiveCondition().getSDOType());
            s_type.addAttribute(ATTR_CSS_STYLE, SDOType.STRING);
            s_type.addAttribute(ATTR_CSS_CLASS, SDOType.STRING);
            s_type.addAttribute(ATTR_USED, s_attrUsedType);           
            s_type.addAttribute(ATTR_OPER_USED, s_operUsedType);           
        }
        catch(Exception e)
        {
            // Should never happen
        }
    }
    
    /**
     * SAX-driven reader for form_definition elements. It fills a fresh EntityForm directly and
     * hands nested elements to the sub-parsers chosen by createSubParser. handleEndChild collects
     * their results, and sections and access levels are installed only in handleEndElement.
     */
    public static class XMLParser extends AbstractXMLParser
    {
        public static final String ELEMENT_TAG = "form_definition";
        
        public EntityForm   m_form;
        /**
         * Sections and ACL names are gathered here and applied to the form only in
         * handleEndElement.
         */
        private transient Vector m_sections;
        private transient Vector m_acls;
        /**
         * Id taken from the enclosing oper_used or attr_used tag. -1 means the next operation or
         * properties object is not inside such a wrapper.
         */
        private transient long m_curOperUsedId = -1;
        private transient long m_curAttrUsedId = -1;
        
        
        public XMLParser()
        {
            m_form = new EntityForm();
        }
        
        // Overrides of base class
        
        @Override
        public int startElement(Attributes attrs) throws SAXException
        {
        	// Reads the attributes of the opening tag. Name and id are required: a missing name
        	// raises SAXException, and an id that does not parse as an int makes Integer.parseInt
        	// throw.
        	m_form.m_name = attrs.getValue("name");
			if (m_form.m_name == null)
			{
				throw new SAXException("No name specified for business object form");
			}
            m_form.m_id = Integer.parseInt(attrs.getValue("id"));
            
            String s = attrs.getValue("for_new_user_registration");
            if ((s != null) && s.equalsIgnoreCase("true"))
            {
                // Flags are only ever switched on. The fresh form from the no-argument constructor
                // starts them false, so an absent attribute means false.
                m_form.m_newUser = true;
            }
    		
    		s = attrs.getValue("for_input");
    		if ((s != null) && s.equalsIgnoreCase("true"))
    		{
    			m_form.m_input = true;
    		}
    		
    		s = attrs.getValue("for_editing");
    		if ((s != null) && s.equalsIgnoreCase("true"))
    		{
    			m_form.m_editing = true;
    		}
    		
            s = attrs.getValue("navigation_style");
            if ((s != null) && s.equalsIgnoreCase("wizard"))
            {
            	m_form.m_wizardNavigation =true;
            }
    		
            s = attrs.getValue("centre_aligned");
            if ((s != null) && s.equalsIgnoreCase("true"))
            {
            	m_form.m_centreAlign = true;
            }
    		
            s = attrs.getValue("no_confirm_save");
            if ((s != null) && s.equalsIgnoreCase("true"))
            {
            	m_form.m_noConfirmForSave = true;
            }
    		
            s = attrs.getValue("display_executing");
            // Assigned directly rather than only switched on, so a missing display_executing
            // leaves m_noExecutingMsg false and displayExecuting() true.
            m_form.m_noExecutingMsg = (s != null) && s.equalsIgnoreCase("false");

            s = attrs.getValue("reorderable");
            if ((s != null) && s.equalsIgnoreCase("true"))
            {
            	m_form.m_sectionsReorderable = true;
            }
            
            s = attrs.getValue("mobile_tabs");
            if ((s != null) && s.equalsIgnoreCase("true"))
            {
            	m_form.m_mobileStyleTabs = true;
            }

            // Strings are copied as given, and are null when the attribute is absent.
            m_form.m_refreshObjs = attrs.getValue("refresh_objs");
            m_form.m_refreshProcs = attrs.getValue("refresh_procs");
            m_form.m_refreshImplProc = attrs.getValue("refresh_impl_proc");
        
            // Numeric attributes are parsed only when present; a malformed number throws
            // NumberFormatException out of startElement.
            s = attrs.getValue("refresh_interval");
            if (s != null)
            {
            	m_form.m_refreshInterval = Long.parseLong(s);
            }

            s = attrs.getValue("width");
            if (s != null)
            {
            	m_form.m_width = Integer.parseInt(s);
            }

            s = attrs.getValue("height");
            if (s != null)
            {
            	m_form.m_height = Integer.parseInt(s);
            }

            s = attrs.getValue("button_alignment");
            if (s != null)
            {
            	m_form.m_buttonAlignment = Integer.parseInt(s);
            }
    		
            s = attrs.getValue("title_position");
            if (s != null)
            {
            	m_form.m_titlePos = EntityForm.decodePosition(s);
            }

            s = attrs.getValue("tab_position");
            if (s != null)
            {
            	m_form.m_tabPos = EntityForm.decodePosition(s);
            }

            s = attrs.getValue("tab_icons_position");
            if (s != null)
            {
            	m_form.m_tabIconsPos = EntityForm.decodePosition(s);
            }
            
            s = attrs.getValue("text_rotation");
            if (s != null)
            {
            	m_form.m_textRotation = EntityForm.decodeTextRotation(s);
            }
            
            m_form.m_cssStyle = attrs.getValue("css_style");
            m_form.m_cssClass = attrs.getValue("css_class");
            
            return IXMLParser.CONTINUE_REQUEST;
        }

        @Override
        public int startChild(String qName, Attributes attrs) throws SAXException
        {
        	// Records wrapper context before handing over to the base class. A panel_operations
        	// tag starts a new operations list, replacing any built so far. attr_used and
        	// oper_used create their table on first use and remember the id for the child that
        	// follows.
        	if (qName.equalsIgnoreCase("panel_operations"))
        	{
        		m_form.m_panelOpers = new Vector();
        	}
            else if (qName.equals("attr_used"))
            {
                if (m_form.m_attrUsed == null)
                {
                	m_form.m_attrUsed = new Hashtable();
                }
                
                // Example: <attr_used id="42"> sets m_curAttrUsedId to 42, and handleEndChild
                // stores the custom_attr_properties child that follows under Long(42).
                m_curAttrUsedId = Long.parseLong(attrs.getValue("id"));
            }
            else if (qName.equals("oper_used"))
            {
                if (m_form.m_operUsed == null)
                {
                	m_form.m_operUsed = new Hashtable();
                }
                
                m_curOperUsedId = Long.parseLong(attrs.getValue("id"));
            }
            
            return super.startChild(qName, attrs);
        }

        @Override
        protected IXMLParser createSubParser(String qName, Attributes attrs)
        {
        	// Maps child tags to sub-parsers, ignoring case, and returns null for anything else.
        	// Tags read as character data, such as form_acl, get no sub-parser.
        	if (qName.equalsIgnoreCase("form_section_definition"))
        	{
        		return new EntityFormSection.XMLParser();
        	}
        	else if (qName.equalsIgnoreCase("panel_menu"))
        	{
        		return new PanelToolbar.XMLParser();
        	}
        	else if (qName.equalsIgnoreCase("operation"))
        	{
        		return new PanelOperation.XMLParser();
        	}
        	else if (qName.equalsIgnoreCase("panel_header"))
        	{
        	    return new PanelHeader.XMLParser();
        	}
        	else if (qName.equalsIgnoreCase("resizing_options"))
        	{
        	    return new ResizingOptions.XMLParser();
        	}
        	else if (qName.equalsIgnoreCase("tour"))
        	{
        	    return new Tour.XMLParser();
        	}
        	else if (qName.equalsIgnoreCase("form_responsive_condition"))
        	{
        	    return new FormResponsiveCondition.XMLParser();
        	}
            else if (qName.equalsIgnoreCase("custom_attr_properties"))
            {
                return new CustomAttributeProperties.XMLParser();
            }

        	return null;
        }
        
        @Override
        protected String getEndElement()
        {
            // Parsing of this element ends at the closing form_definition tag.
            return ELEMENT_TAG;
        }  
        
		@Override
		protected void handleCharBuffer(String qName)
		{
			// Stores the collected text of the character-data children that supportsCharBuffer
			// lists. ACL names accumulate in m_acls in document order.
			if (qName.equalsIgnoreCase("element_description"))
			{
				m_form.m_description = m_charBuffer.toString();
			}
			else if (qName.equalsIgnoreCase("form_acl"))
			{
			    if (m_acls == null)
			    {
			       m_acls = new Vector(); 
			    }
			    
			    m_acls.add(m_charBuffer.toString());
			}
	        else if (qName.equalsIgnoreCase("init_script"))
	        {
	            m_form.m_initScript = m_charBuffer.toString();
	        }
	        else if (qName.equalsIgnoreCase("render_script"))
	        {
	            m_form.m_renderScript = m_charBuffer.toString();
	        }
			else if (qName.equalsIgnoreCase("custom_html"))
			{
			    m_form.m_customHtml = m_charBuffer.toString();
			}
		}	
		
		@Override
		protected boolean supportsCharBuffer(String qName)
		{
			// Lists the five tags whose text handleCharBuffer stores; adding a new character-data
			// child needs an entry in both places.
			return (qName.equalsIgnoreCase("element_description") ||
					qName.equalsIgnoreCase("form_acl") ||
					qName.equalsIgnoreCase("custom_html") ||
					qName.equalsIgnoreCase("init_script") ||
					qName.equalsIgnoreCase("render_script"));
		}
        
        @Override
        protected void handleEndChild()
        {
            // Collects the result of each finished sub-parser. Sections are buffered, toolbars are
            // appended, and any old-format operations a toolbar carried are added to the panel
            // operations list.
            if (m_subParser instanceof EntityFormSection.XMLParser)
            {
                if (m_sections == null)
                {
                    m_sections = new Vector();
                }
                
                m_sections.add(((EntityFormSection.XMLParser) m_subParser).m_efs);
            }
            else if (m_subParser instanceof PanelToolbar.XMLParser)
            {
            	if (m_form.m_panelToolbars == null)
            	{
            		m_form.m_panelToolbars = new Vector();
            	}

            	PanelToolbar.XMLParser sp = ((PanelToolbar.XMLParser) m_subParser);
                m_form.m_panelToolbars.add(sp.m_toolbar);
            	
            	if (sp.m_oldOpers != null)
            	{
                	if (m_form.m_panelOpers == null)
                	{
                		m_form.m_panelOpers = new Vector();
                	}
                	
                	m_form.m_panelOpers.addAll(sp.m_oldOpers);
            	}
            }
            else if (m_subParser instanceof PanelOperation.XMLParser)
            {
            	// An operation inside oper_used goes into m_operUsed under the remembered id. The
            	// id is then reset to -1, so the next bare operation goes to m_panelOpers instead.
            	if (m_curOperUsedId >= 0)
            	{
            		PanelOperation po = ((PanelOperation.XMLParser) m_subParser).m_oper;
                    m_form.m_operUsed.put(new Long(m_curOperUsedId), po);
                    m_curOperUsedId = -1;
            	}
            	else
            	{
	            	if (m_form.m_panelOpers == null)
	            	{
	            		m_form.m_panelOpers = new Vector();
	            	}
	            	
	                m_form.m_panelOpers.add(((PanelOperation.XMLParser) m_subParser).m_oper);
            	}
            }
            else if (m_subParser instanceof CustomAttributeProperties.XMLParser)
            {
            	// Properties outside an attr_used wrapper are dropped.
            	if (m_curAttrUsedId >= 0)
            	{
            		CustomAttributeProperties cap = ((CustomAttributeProperties.XMLParser) m_subParser).m_cap;
            	    
                    m_form.m_attrUsed.put(new Long(m_curAttrUsedId), cap);
            	    m_curAttrUsedId = -1;
            	}
            }
            else if (m_subParser instanceof PanelHeader.XMLParser)
            {
                // Header, resizing options and tour hold one value each, so a later occurrence
                // replaces an earlier one.
                m_form.m_header = ((PanelHeader.XMLParser) m_subParser).m_header;
            }
            else if (m_subParser instanceof ResizingOptions.XMLParser)
            {
                m_form.m_resizingOpts = ((ResizingOptions.XMLParser) m_subParser).m_options;
            }
            else if (m_subParser instanceof Tour.XMLParser)
            {
                m_form.m_tour = ((Tour.XMLParser) m_subParser).m_tour;
            }
            else if (m_subParser instanceof FormResponsiveCondition.XMLParser)
            {
                if (m_form.m_responsiveConditions == null)
                {
                    m_form.m_responsiveConditions = new Vector();
                }
                
            	m_form.m_responsiveConditions.add(((FormResponsiveCondition.XMLParser) m_subParser).m_condition);
            }
        }
        
        @Override
        protected void handleEndElement()
        {
            // Finishes the form. setFormSections builds a new container from the buffered
            // sections, empty when there were none. Then the ACL list is installed, null when no
            // form_acl appeared, which leaves the form unrestricted. Finally the container's
            // m_maxId is recomputed with HashtableContainer.getMaxId over its vector.
            m_form.setFormSections(m_sections, null);

            m_form.m_accessLevels = m_acls;
            m_form.m_sectionsContainer.m_maxId = HashtableContainer.getMaxId(m_form.m_sectionsContainer.m_vector);
        }
    }
    
    /**
     * Per-attribute presentation settings kept as the values of EntityForm.m_attrUsed. Converts to
     * and from a data object of its own SDO type and a custom_attr_properties XML element.
     */
    public static class CustomAttributeProperties 
    {
        public String  m_attrName;
        public boolean  m_saveOnSelect;
        public boolean  m_useWidget;
        public String  m_initScript;
        public String  m_inputMask;
        public boolean  m_storeUnmasked;
        public String  m_promptChar; 
        public ReferencePresentationInfoHandler m_rpih;
        public boolean  m_spinners;
        public boolean  m_isSwitch;
        public TimeSettings m_timeSettings;
        /**
         * 0 is the default widget type and is left out of the XML.
         */
        public int       m_dateWidgetType = 0;
        
        // Attributes for SDOs
        private static final String ATTR_ATTR_NAME = "AN"; //$NON-NLS-1$
        private static final String ATTR_SAVE_ON_SELECT = "SOS"; //$NON-NLS-1$
        private static final String ATTR_INPUT_MASK = "IM"; //$NON-NLS-1$
        private static final String ATTR_STORE_UNMASKED = "SU"; //$NON-NLS-1$
        private static final String ATTR_PROMPT_CHAR = "PC"; //$NON-NLS-1$
        private static final String ATTR_USE_WIDGET = "UW"; //$NON-NLS-1$
        private static final String ATTR_REF_PRES = "RP"; //$NON-NLS-1$
        private static final String ATTR_SCRIPT = "SCR"; //$NON-NLS-1$
        private static final String ATTR_SPINNERS = "SP"; //$NON-NLS-1$
        private static final String ATTR_SWITCH = "SW"; //$NON-NLS-1$
        private static final String ATTR_DATE_WIDGET = "DW"; //$NON-NLS-1$
        private static final String ATTR_TIME_SETTINGS = "TS"; //$NON-NLS-1$

        /**
         * Shared type built by initType on first construction.
         */
        private static SDOType s_type;

        public CustomAttributeProperties()
        {
            if (s_type == null)
            {
                initType();
            }
        }
        
        public SDOType getSDOType()
        {
            return s_type;
        }

        public DataObject asDataObject()
        {
            // Time settings are stored as their delimited string and the reference presentation as
            // its XML text; initialiseFromDataObject rebuilds both from those strings. Any
            // exception is swallowed and a partly filled object is returned.
            DataObject dataObject = new SimpleDataObject(s_type);
            
            try
            {
                dataObject.setAttributeValue(ATTR_ATTR_NAME, m_attrName);

                dataObject.setAttributeValue(ATTR_SAVE_ON_SELECT, new Boolean(m_saveOnSelect));
                dataObject.setAttributeValue(ATTR_STORE_UNMASKED, new Boolean(m_storeUnmasked));
                dataObject.setAttributeValue(ATTR_INPUT_MASK, m_inputMask);
                dataObject.setAttributeValue(ATTR_PROMPT_CHAR, m_promptChar);
                dataObject.setAttributeValue(ATTR_USE_WIDGET, new Boolean(m_useWidget));
                dataObject.setAttributeValue(ATTR_SCRIPT, m_initScript);
                dataObject.setAttributeValue(ATTR_SPINNERS, new Boolean(m_spinners));
                dataObject.setAttributeValue(ATTR_DATE_WIDGET, new Integer(m_dateWidgetType));
                dataObject.setAttributeValue(ATTR_SWITCH, new Boolean(m_isSwitch));
                
                if (m_timeSettings == null)
                {
                    dataObject.setAttributeValue(ATTR_TIME_SETTINGS, null);
                }
                else
                {
                    dataObject.setAttributeValue(ATTR_TIME_SETTINGS, m_timeSettings.toDelimitedString());
                }

                if (m_rpih != null)
                {
                    // The handler's XML is produced with indent 0 and a null helper and stored as
                    // a plain string.
                    String xml = m_rpih.toXML(0, null);
                    dataObject.setAttributeValue(ATTR_REF_PRES, xml);
                }
                else
                {
                    dataObject.setAttributeValue(ATTR_REF_PRES, null);
                }
            } 
            catch (Exception e)
            {
                // Should never happen
            }

            return dataObject;
        }

        public void initialiseFromDataObject(DataObject dataObject) throws DataObjectException
        {
            try
            {
                // When an attribute is missing, the name, input mask and prompt character keep
                // their current values; the other fields reset to false, null or 0.
                m_attrName = (String) dataObject.getAttributeValue(ATTR_ATTR_NAME);
            }
            catch (InvalidParameterException e) { /*Do nothing*/ }
                  
            try
            {
                Boolean b = (Boolean) dataObject.getAttributeValue(ATTR_SAVE_ON_SELECT);
                m_saveOnSelect = (b == null) ? false : b.booleanValue();
            }
            catch (InvalidParameterException ipe)
            {
                m_saveOnSelect =false;
            }
            
            try
            {
                m_inputMask = (String) dataObject.getAttributeValue(ATTR_INPUT_MASK);
            }
            catch (InvalidParameterException e) { /*Do nothing*/ }

            try
            {
                m_promptChar = (String) dataObject.getAttributeValue(ATTR_PROMPT_CHAR);
            }
            catch (InvalidParameterException e) { /*Do nothing*/ }
             
            try
            {
                Boolean b = (Boolean) dataObject.getAttributeValue(ATTR_STORE_UNMASKED);
                m_storeUnmasked = (b == null) ? false : b.booleanValue();
            }
            catch (InvalidParameterException ipe)
            {
                m_storeUnmasked =false;
            }

            try
            {
                Boolean b = (Boolean) dataObject.getAttributeValue(ATTR_USE_WIDGET);
                m_useWidget = (b == null) ? false : b.booleanValue();
            }
            catch (InvalidParameterException ipe)
            {
                m_useWidget = false;
            }

            try
            {
                Boolean b = (Boolean) dataObject.getAttributeValue(ATTR_SPINNERS);
                m_spinners = (b == null) ? false : b.booleanValue();
            }
            catch (InvalidParameterException ipe)
            {
                m_spinners = false;
            }

            try
            {
                Boolean b = (Boolean) dataObject.getAttributeValue(ATTR_SWITCH);
                m_isSwitch = (b == null) ? false : b.booleanValue();
            }
            catch (InvalidParameterException ipe)
            {
                m_isSwitch = false;
            }

            try
            {
                m_initScript = (String) dataObject.getAttributeValue(ATTR_SCRIPT);
            }
            catch (InvalidParameterException ipe)
            {
                m_initScript = null;
            }
            
            try
            {
                Integer dwt = (Integer) dataObject.getAttributeValue(ATTR_DATE_WIDGET);
                m_dateWidgetType = (dwt == null) ? 0 : dwt.intValue();
            }
            catch (InvalidParameterException ipe)
            {
                m_dateWidgetType = 0;
            }
            
            try
            {
                String s = (String) dataObject.getAttributeValue(ATTR_TIME_SETTINGS);
                m_timeSettings = (s == null) ? null : TimeSettings.fromDelimitedString(s);
            }
            catch (InvalidParameterException ipe)
            {
                m_timeSettings = null;
            }
            
            try
            {
                String xml = (String) dataObject.getAttributeValue(ATTR_REF_PRES);
                
                if (xml == null)
                {
                    m_rpih = null;
                }
                else
                {
                    // A non-null string is handed to the ReferencePresentationInfoHandler
                    // constructor as XML to parse.
                    m_rpih = new ReferencePresentationInfoHandler(xml);
                }
            }
            catch (InvalidParameterException ipe)
            {
                m_rpih = null;
            }
        }
        
        private void initType()
        {
            // The reference presentation and time settings are declared as STRING because they are
            // stored in text form.
            s_type = new SDOType("CustomAttributeProperties");
            
            try
            {
                s_type.addAttribute(ATTR_ATTR_NAME, SDOType.STRING);
                s_type.addAttribute(ATTR_INPUT_MASK, SDOType.STRING);
                s_type.addAttribute(ATTR_PROMPT_CHAR, SDOType.STRING);
                s_type.addAttribute(ATTR_SAVE_ON_SELECT, SDOType.BOOLEAN);
                s_type.addAttribute(ATTR_STORE_UNMASKED, SDOType.BOOLEAN);
                s_type.addAttribute(ATTR_USE_WIDGET, SDOType.BOOLEAN);
                s_type.addAttribute(ATTR_REF_PRES, SDOType.STRING);
                s_type.addAttribute(ATTR_SCRIPT, SDOType.STRING);
                s_type.addAttribute(ATTR_TIME_SETTINGS, SDOType.STRING);
                s_type.addAttribute(ATTR_SPINNERS, SDOType.BOOLEAN);
                s_type.addAttribute(ATTR_SWITCH, SDOType.BOOLEAN);
                s_type.addAttribute(ATTR_DATE_WIDGET, SDOType.INT32);
            }
            catch (Exception e)
            {
                // This should not happen
            }
        }
        
        public String toXML(IXMLHelper helper)
        {
            // Writes one custom_attr_properties element. Inside this class, XMLParser resolves to
            // the nested CustomAttributeProperties.XMLParser rather than EntityForm.XMLParser, so
            // the tag matches the one EntityForm.XMLParser.createSubParser expects. Booleans
            // appear only when true, and the widget type only when non-zero.
            StringBuffer buffer = new StringBuffer();
    
            buffer.append("<");
            buffer.append(XMLParser.ELEMENT_TAG);
            buffer.append(" attr_name=\"");
            buffer.append(m_attrName);
            buffer.append("\"");
            
            if (m_inputMask != null)
            {
                buffer.append(" input_mask=\"");
                buffer.append(m_inputMask);
                buffer.append("\"");
            }
                    
            if (m_promptChar != null)
            {
                buffer.append(" prompt_char=\"");
                buffer.append(ParserUtils.toXMLString(m_promptChar));
                buffer.append("\"");
            }
            
            if (m_saveOnSelect)
            {
                buffer.append(" save_on_select=\"true\"");
            }
                  
            if (m_storeUnmasked)
            {
                buffer.append(" store_unmasked=\"true\"");
            }
                
            if (m_useWidget)
            {
                buffer.append(" use_widget=\"true\"");
            }

            if (m_spinners)
            {
                buffer.append(" spinners=\"true\"");
            }

            if (m_isSwitch)
            {
                buffer.append(" switch=\"true\"");
            }

            if (m_dateWidgetType != 0)
            {
                buffer.append(" date_widget_type=\"");
                buffer.append(m_dateWidgetType);
                buffer.append("\"");
            } 

            buffer.append("> \r\n"); //$NON-NLS-1$

            if (m_rpih != null)
            {
                buffer.append(m_rpih.toXML(0, helper));
            }
            
            if (m_timeSettings != null)
            {
                buffer.append(m_timeSettings.toXML(0));
            }

            if (m_initScript != null)
            {
                buffer.append("<init_script>");
                buffer.append(ParserUtils.toXMLString(m_initScript));
                buffer.append("</init_script> \r\n"); //$NON-NLS-1$
            }
        
            buffer.append("</");
            buffer.append(XMLParser.ELEMENT_TAG);
            buffer.append(">\r\n");
                    
                return buffer.toString();
        }

        /**
         * Reads a custom_attr_properties element into a fresh CustomAttributeProperties. Nested
         * reference presentation and time settings go to sub-parsers, and init_script is read as
         * character data.
         */
        public static class XMLParser extends AbstractXMLParser
        {
            public static final String ELEMENT_TAG = "custom_attr_properties";
            
            public CustomAttributeProperties   m_cap;

            public XMLParser()
            {
                m_cap = new CustomAttributeProperties();
            }

            // Overrides of base class
            
            @Override
            public int startElement(Attributes attrs) throws SAXException
            {
                // Strings are taken as given and are null when absent; booleans are only switched
                // on, as in the form parser.
                m_cap.m_attrName = attrs.getValue("attr_name");
                m_cap.m_inputMask = attrs.getValue("input_mask");
                m_cap.m_promptChar = attrs.getValue("prompt_char"); 
                
                String s = attrs.getValue("store_unmasked");
                if ((s != null) && s.equalsIgnoreCase("true"))
                {
                    m_cap.m_storeUnmasked = true;
                }
                
                s = attrs.getValue("save_on_select");
                if ((s != null) && s.equalsIgnoreCase("true"))
                {
                    m_cap.m_saveOnSelect = true;
                }
                
                s = attrs.getValue("use_widget");
                if ((s != null) && s.equalsIgnoreCase("true"))
                {
                    m_cap.m_useWidget = true;
                }
                
                s = attrs.getValue("spinners");
                if ((s != null) && s.equalsIgnoreCase("true"))
                {
                    m_cap.m_spinners = true;
                }
                
                s = attrs.getValue("switch");
                if ((s != null) && s.equalsIgnoreCase("true"))
                {
                    m_cap.m_isSwitch = true;
                }
                
                s = attrs.getValue("date_widget_type");
                if (s != null)
                {
                    try
                    {
                        // A malformed date_widget_type is ignored and leaves 0, unlike the numeric
                        // attributes in the form parser.
                        m_cap.m_dateWidgetType = Integer.parseInt(s);
                    }
                    catch (Exception e)
                    { /*nothing to do*/ }
                }

                return IXMLParser.CONTINUE_REQUEST;
            }

            @Override
            protected String getEndElement()
            {
                return ELEMENT_TAG;
            }
            
            @Override
            protected IXMLParser createSubParser(String qName, Attributes attrs)
            {
                // Child tags are matched case-sensitively here, unlike the case-insensitive
                // matching in EntityForm.XMLParser.
                if (qName.equals("reference_attribute_presentation"))
                {
                    return new ReferencePresentationInfoHandler.XMLParser();
                }
                else if (qName.equals("time_settings"))
                {
                    return new TimeSettings.XMLParser();
                }
                
                return null;
            }

            @Override
            protected void handleEndChild()
            {
                if (m_subParser instanceof ReferencePresentationInfoHandler.XMLParser)
                {
                    // The sub-parser exposes its result as m_gph, which is cast to
                    // ReferencePresentationInfoHandler.
                    m_cap.m_rpih = (ReferencePresentationInfoHandler) ((ReferencePresentationInfoHandler.XMLParser) m_subParser).m_gph;
                }
                
                if (m_subParser instanceof TimeSettings.XMLParser)
                {
                    m_cap.m_timeSettings = ((TimeSettings.XMLParser) m_subParser).m_ts;
                }
            }

            @Override
            protected void handleCharBuffer(String qName)
            {
                if (qName.equalsIgnoreCase("init_script"))
                {
                    m_cap.m_initScript = m_charBuffer.toString();
                }
            }   

            @Override
            protected boolean supportsCharBuffer(String qName)
            {
                return (qName.equalsIgnoreCase("init_script"));
            }
        }        	        
    }
}
