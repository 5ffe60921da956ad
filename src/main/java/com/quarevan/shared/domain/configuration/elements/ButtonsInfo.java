/*
 * Holds the button settings of an entity form and moves them between three forms: an openadaptor
 * data object keyed by short attribute codes, a self-closing buttons_info XML element, and the
 * panel operations and header of an EntityForm. The constructor lazily builds one SDO type shared
 * by all instances, which asDataObject needs before it can build a record. fromDataObject, the XML
 * parser and the field initialisers fall back to the same defaults, and the XML encoder writes
 * only values that differ from them. convertToCurrent turns the flags into PanelOperation entries
 * in a fixed order and appends them to the form's existing operations.
 */
package com.quarevan.shared.domain.configuration.elements;

import com.quarevan.shared.data.PanelHeader;
import com.quarevan.shared.data.PanelOperation;
import com.quarevan.shared.utils.Utils;
import com.quarevan.shared.xml.AbstractXMLParser;
import com.quarevan.shared.xml.IXMLParser;
import com.quarevan.shared.xml.ParserUtils;

import java.util.Vector;

import org.openadaptor.dataobjects.DataObject;
import org.openadaptor.dataobjects.InvalidParameterException;
import org.openadaptor.dataobjects.SDOType;
import org.openadaptor.dataobjects.SimpleDataObject;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Public mutable fields are read and written directly by the converters below, so a new setting
 * needs matching changes in asDataObject, fromDataObject, initType, encodeAttributes and the
 * parser.
 */
public class ButtonsInfo {

    /**
     * Button size codes stored in m_size; decodeButtonSize maps any unrecognised text to
     * SIZE_SMALL.
     */
    public static final  int SIZE_SMALL = 0;
    public static final  int SIZE_MEDIUM = 1;
    public static final  int SIZE_LARGE = 2;

    /**
     * Attribute keys of the FormButtonsInfo SDO type; each must also be registered in initType or
     * setting it on the data object fails.
     */
    private static final String ATTR_AT_TOP = "ButT";
    private static final String ATTR_AT_BOTTOM = "ButB";
    private static final String ATTR_NO_TRAV = "ButNT";
    /**
     * Combined hide flag: fromDataObject reads it and initType registers it, but asDataObject
     * never writes it, so records built here always take the separate save/close path.
     */
    private static final String ATTR_HIDE = "ButH";
    private static final String ATTR_ICONS = "ButI";
    private static final String ATTR_TEXT = "ButTx";
    private static final String ATTR_TOP_BAR = "ButTB";
    private static final String ATTR_TB_LJ = "ButTBLJ";
    private static final String ATTR_ALIGN = "ButAl";
    private static final String ATTR_HIDE_SAVE = "ButHS";
    private static final String ATTR_HIDE_CLOSE = "ButHC";
    private static final String ATTR_SAVE_CLOSE = "ButSC";
    private static final String ATTR_POST_SAVE = "ButPS";
    private static final String ATTR_GO_BACK = "ButGB";
    private static final String ATTR_SIZE = "ButSZ";
    private static final String ATTR_ICON_POS = "ButIP";
    private static final String ATTR_SHOW_PRINT = "ButSP";
    private static final String ATTR_SHOW_REFRESH = "ButSR";
    private static final String ATTR_SHOW_COLLAPSE = "ButSE";

    /**
     * Keys for the custom button labels; a null label means the caption used by convertToCurrent.
     */
    private static final String ATTR_CREATE_NAME = "CB";
    private static final String ATTR_SAVE_NAME = "SB";
    private static final String ATTR_NEXT_NAME = "NB";
    private static final String ATTR_PREV_NAME = "PB";    
	private static final String ATTR_FINISH_NAME = "FB";    
	private static final String ATTR_CLOSE_NAME = "CLB";
    
    /**
     * Keys for optional icon names, each passed through unchanged to the matching PanelOperation.
     */
    private static final String ATTR_SAVE_ICON = "SI";
    private static final String ATTR_NEXT_ICON = "NI";
    private static final String ATTR_PREV_ICON = "PI";
	private static final String ATTR_CLOSE_ICON = "CLI";            
    
    /**
     * Label overrides; null means the built-in caption ("Create", "Save", "Next", "Previous",
     * "Finish", "Close").
     */
    public String m_createButtonName;
    public String m_saveButtonName;
    public String m_nextButtonName;
    public String m_prevButtonName;
    public String m_finishButtonName;
	public String m_closeButtonName;
    public String m_saveIconName;
    public String m_nextIconName;
    public String m_prevIconName;
	public String m_closeIconName;
            
    /**
     * Initial values here are the defaults that fromDataObject and the XML parser fall back to and
     * that encodeAttributes omits from the XML.
     */
    public boolean m_buttonsAtTop;
    public boolean m_buttonsAtBottom = true;
    public boolean m_noTraversal;
    public boolean m_hideSaveButton;
    public boolean m_hideCloseButton;
    public boolean m_closeAfterSave;
    public boolean m_goBackAfterClose = true;
    /**
     * Passed to the save operation and written to XML only when non-null.
     */
    public String m_postSaveProcess;
    public boolean m_showIcons = true;
    public boolean m_showText = true;
    public boolean m_showInTopBar;
    public boolean m_topBarLeftJustified;
    public boolean m_showPrint = true;
    public boolean m_showRefresh = true;
	public boolean m_showCollapse = true;
    /**
     * One of the EntityForm ALIGN_ constants; only LEFT and RIGHT are written to XML, anything
     * else reads back as centre.
     */
    public int m_alignment = EntityForm.ALIGN_CENTRE;
    public int m_size = SIZE_SMALL;
	public int m_iconPos = EntityForm.POS_LEFT;
    
    /**
     * Shared by every instance and built once by the first constructor call.
     */
    private static SDOType s_type;

    //--------------------------------------------------------------------------
    public ButtonsInfo() {
        // initType fills the static type, so asDataObject and getSDOType depend on at least one
        // instance having been constructed.
        if (s_type == null) {
            initType();
        }
    }
    
    //--------------------------------------------------------------------------
    /**
     * Convert the buttons information into an equivalent set of panel operations
     * on the passed EntityForm.
     */
    public void convertToCurrent(EntityForm form) {
        
        // set the alignment
        form.setButtonAlignment(m_alignment);
        
        // Wizard-style forms get a Finish button in place of Save, plus Previous and Next buttons.
        boolean isWizard = form.getWizardStyleNavigation();

        // build the panel operations
        Vector opers = new Vector();
        
        PanelOperation po;

        // if the save button is not hidden then add the appropriate operation(s)
        if (!m_hideSaveButton) {
           
            // Params stay null unless close-after-save is on or the create label differs from
            // "Create" ignoring case. For example closeAfterSave true with no create label gives
            // "true@Create"; false with label "New" gives "false@New"; false with "create" gives
            // null.
            String params = null;
            if (m_closeAfterSave || (m_createButtonName != null && !m_createButtonName.equalsIgnoreCase("Create"))) {
            	params = (m_closeAfterSave ? "true" : "false") + "@" + (m_createButtonName != null ? m_createButtonName : "Create");
            }

            // The save operation's label is the finish name in wizard mode and the save name
            // otherwise, each defaulting when null; m_showInTopBar moves it from the default
            // location to the top toolbar.
            po = new PanelOperation(
                isWizard?
                    (m_finishButtonName != null? m_finishButtonName : "Finish") :
                    (m_saveButtonName != null? m_saveButtonName : "Save"),
                PanelOperation.SAVE_FORM,
                m_showInTopBar? PanelOperation.LOCATION_TOP_TOOLBAR : PanelOperation.LOCATION_DEFAULT,
                m_postSaveProcess,
                params,
                m_saveIconName,
                m_showIcons,
                m_showText);

            opers.add(po);

            // Previous and Next are nested under the save check, so hiding the save button also
            // removes wizard navigation.
            if (isWizard) {    
	            
	            po = new PanelOperation(
		                (m_prevButtonName != null? m_prevButtonName : "Previous"),
		                PanelOperation.FORM_PREV,
		                m_showInTopBar ? PanelOperation.LOCATION_TOP_TOOLBAR : PanelOperation.LOCATION_DEFAULT,
		                null,
		                null,
		                m_prevIconName,
		                m_showIcons,
		                m_showText);
	            opers.add(po);
	            
		        po = new PanelOperation(
			                (m_nextButtonName != null? m_nextButtonName : "Next"),
			                PanelOperation.FORM_NEXT,
			                m_showInTopBar ? PanelOperation.LOCATION_TOP_TOOLBAR : PanelOperation.LOCATION_DEFAULT,
			                null,
			                null,
			                m_nextIconName,
			                m_showIcons,
			                m_showText);
		         opers.add(po);
            }    
        }

        // if the close button is not hidden then add the CLOSE operation
        if (!m_hideCloseButton) {

            // A close operation with params "false" marks that the form should not go back after
            // closing; when m_goBackAfterClose is true params stays null.
            po = new PanelOperation(
                m_closeButtonName != null ? m_closeButtonName : "Close", 
                PanelOperation.CLOSE_FORM, 
                m_showInTopBar? PanelOperation.LOCATION_TOP_TOOLBAR : PanelOperation.LOCATION_DEFAULT,
                    null, 
                    m_goBackAfterClose ? null : "false", 
                    m_closeIconName,
                    m_showIcons,
                    m_showText);

            opers.add(po);
        }
  
        // if the print button is not hidden then add the PRINT operation
        if (m_showPrint) {

            // Toolbox operations use the toolbox location unless top-bar mode is on, and pass true
            // and false where the save button passes m_showIcons and m_showText.
            po = new PanelOperation( "Export to PDF", PanelOperation.EXPORT_PDF, m_showInTopBar? PanelOperation.LOCATION_TOP_TOOLBAR : PanelOperation.LOCATION_TOOLBOX, null, null, null, true, false);
            opers.add(po);
        }
        
        // Refresh gets a description as well as a label, like the traversal operations below.
        if (m_showRefresh) {
        	po = new PanelOperation("Refresh", PanelOperation.REFRESH, m_showInTopBar? PanelOperation.LOCATION_TOP_TOOLBAR : PanelOperation.LOCATION_TOOLBOX, null, null, null, true, false);
        	po.setDescription("Refresh the form");
       	 	opers.add(po);
        }

		// Traversal adds four operations, previous, next, first and last, in that order, unless
		// m_noTraversal is set.
		if (!m_noTraversal) {
		   //Traversal
			po = new PanelOperation("Previous Form", PanelOperation.TRAVERSAL_PREV, m_showInTopBar? PanelOperation.LOCATION_TOP_TOOLBAR : PanelOperation.LOCATION_TOOLBOX, null, null, null, true, false);
	       	po.setDescription("Go to previous");
	       	 opers.add(po);

	       	po = new PanelOperation("Next Form", PanelOperation.TRAVERSAL_NEXT, m_showInTopBar? PanelOperation.LOCATION_TOP_TOOLBAR : PanelOperation.LOCATION_TOOLBOX, null, null, null, true, false);
	       	po.setDescription("Go to next");
	       	 opers.add(po);

	       	po = new PanelOperation("First Form", PanelOperation.TRAVERSAL_FIRST, m_showInTopBar? PanelOperation.LOCATION_TOP_TOOLBAR : PanelOperation.LOCATION_TOOLBOX, null, null, null, true, false);
	       	po.setDescription("Go to first");
	       	opers.add(po);

	       	po = new PanelOperation("Last Form", PanelOperation.TRAVERSAL_LAST, m_showInTopBar? PanelOperation.LOCATION_TOP_TOOLBAR : PanelOperation.LOCATION_TOOLBOX, null, null, null, true, false);
	       	po.setDescription("Go to last");
	       	opers.add(po);
		}
       	
        // Only a false collapse flag touches the header: it makes the existing header
        // non-collapsible or creates a new non-collapsible one. A true flag leaves any header as
        // it is.
        if (!m_showCollapse) {
        	PanelHeader header = form.getPanelHeader();
        	if (header == null) {
        		header = new PanelHeader();
        		header.setCollapsible(false);
        		form.setPanelHeader(header);
        	}
        	else {
        		header.setCollapsible(false);
        	}
        }
        
        // if the operations vector contains something then set it on 
        // the entity form
        if (opers.size() > 0) {
            // New operations are appended after any the form already holds, so calling this twice
            // on the same form adds a second set of buttons.
            Vector existing = form.getPanelOperations();
            if (existing == null) {
                form.setPanelOperations(opers);
            } else {
                existing.addAll(opers);
                form.setPanelOperations(existing);
            }
        }
    }
    
    //--------------------------------------------------------------------------
    public DataObject asDataObject() {
        // Relies on s_type having been built by the constructor.
        DataObject dataObject = new SimpleDataObject(s_type);
        
        // Any exception from setAttributeValue is swallowed, and every attribute after the failing
        // one is left unset on the returned object.
        try {
        
            // Boolean and int fields are boxed because the data object stores objects; string
            // fields are stored as they are, nulls included.
            dataObject.setAttributeValue(ATTR_AT_TOP, new Boolean(m_buttonsAtTop));
            dataObject.setAttributeValue(ATTR_AT_BOTTOM, new Boolean(m_buttonsAtBottom));
            dataObject.setAttributeValue(ATTR_NO_TRAV, new Boolean(m_noTraversal));
            dataObject.setAttributeValue(ATTR_HIDE_SAVE, new Boolean(m_hideSaveButton));
            dataObject.setAttributeValue(ATTR_HIDE_CLOSE, new Boolean(m_hideCloseButton));
            dataObject.setAttributeValue(ATTR_SAVE_CLOSE, new Boolean(m_closeAfterSave));
            dataObject.setAttributeValue(ATTR_ICONS, new Boolean(m_showIcons));
            dataObject.setAttributeValue(ATTR_TEXT, new Boolean(m_showText));
            dataObject.setAttributeValue(ATTR_TOP_BAR, new Boolean(m_showInTopBar));
            dataObject.setAttributeValue(ATTR_TB_LJ, new Boolean(m_topBarLeftJustified));
            dataObject.setAttributeValue(ATTR_GO_BACK, new Boolean(m_goBackAfterClose));
            dataObject.setAttributeValue(ATTR_SHOW_PRINT, new Boolean(m_showPrint));
            dataObject.setAttributeValue(ATTR_SHOW_REFRESH, new Boolean(m_showRefresh));
            dataObject.setAttributeValue(ATTR_SHOW_COLLAPSE, new Boolean(m_showCollapse));
            dataObject.setAttributeValue(ATTR_POST_SAVE, m_postSaveProcess);

            dataObject.setAttributeValue(ATTR_CREATE_NAME, m_createButtonName);
            dataObject.setAttributeValue(ATTR_SAVE_NAME, m_saveButtonName);
            dataObject.setAttributeValue(ATTR_NEXT_NAME, m_nextButtonName);
            dataObject.setAttributeValue(ATTR_PREV_NAME, m_prevButtonName);
            dataObject.setAttributeValue(ATTR_FINISH_NAME, m_finishButtonName);
            dataObject.setAttributeValue(ATTR_CLOSE_NAME, m_closeButtonName);
            
            dataObject.setAttributeValue(ATTR_SAVE_ICON, m_saveIconName);
            dataObject.setAttributeValue(ATTR_NEXT_ICON, m_nextIconName);
            dataObject.setAttributeValue(ATTR_PREV_ICON, m_prevIconName);
            dataObject.setAttributeValue(ATTR_CLOSE_ICON, m_closeIconName);
            
            // Alignment, size and icon position are stored as raw integer codes; the XML form uses
            // words for them instead.
            dataObject.setAttributeValue(ATTR_ALIGN, new Integer(m_alignment));
            dataObject.setAttributeValue(ATTR_SIZE, new Integer(m_size));
            dataObject.setAttributeValue(ATTR_ICON_POS, new Integer(m_iconPos));
            
        } catch (Exception ignored) {
        }
        
        return dataObject;
    }
    
    //--------------------------------------------------------------------------
    public static ButtonsInfo fromDataObject(DataObject dataObject) {
        // The constructor applies the field defaults, and each try block below sets its value
        // again, so the two must stay in step.
        ButtonsInfo info = new ButtonsInfo();
        
        // start by assuming nulls mean defaults
        Boolean b;
        
        // Every attribute is read in its own try block, so a missing or rejected key falls back to
        // its default without affecting the others.
        try {
            b = (Boolean) dataObject.getAttributeValue(ATTR_AT_TOP);
            info.m_buttonsAtTop = b == null ? false : b.booleanValue();
        } catch (InvalidParameterException ipe) {
            info.m_buttonsAtTop = false;
        }

        try {
            b = (Boolean) dataObject.getAttributeValue(ATTR_AT_BOTTOM);
            info.m_buttonsAtBottom = b == null ? true : b.booleanValue();
        } catch (InvalidParameterException ipe) {
            info.m_buttonsAtBottom = true;
        }

        try {
            b = (Boolean) dataObject.getAttributeValue(ATTR_NO_TRAV);
            info.m_noTraversal = b == null ? false : b.booleanValue();
        } catch (InvalidParameterException ipe) {
            info.m_noTraversal = false;
        }
        
        // Starts false; it becomes true when the combined hide flag is null or cannot be read, and
        // only then are the separate save and close flags read.
        boolean newVersion = false;
        try {
            // A non-null combined flag sets both hide flags to the same value and makes the
            // separate flags be ignored, even if they are present.
            b = (Boolean) dataObject.getAttributeValue(ATTR_HIDE);
            if(b == null) {
            	newVersion = true;
            }
            else if(b.booleanValue()== true) {
            	info.m_hideCloseButton = true;
            	info.m_hideSaveButton = true;
            }
            else {
            	info.m_hideCloseButton = false;
            	info.m_hideSaveButton = false;
            }
        } catch (InvalidParameterException ipe) {
        	// no combined flag: the save and close flags are stored separately
        	newVersion = true;
        }
        // Reached for records written by asDataObject, since it never sets the combined flag.
        if(newVersion) {
            try {
                b = (Boolean) dataObject.getAttributeValue(ATTR_HIDE_CLOSE);
                info.m_hideCloseButton = b == null ? false : b.booleanValue();
            } catch (InvalidParameterException ipe) {
                info.m_hideCloseButton = false;
            }
            
            try {
                b = (Boolean) dataObject.getAttributeValue(ATTR_HIDE_SAVE);
                info.m_hideSaveButton = b == null ? false : b.booleanValue();
            } catch (InvalidParameterException ipe) {
                info.m_hideSaveButton = false;
            }
        }
        // Close-after-save is read regardless of which hide path was taken.
        try {
            b = (Boolean) dataObject.getAttributeValue(ATTR_SAVE_CLOSE);
            info.m_closeAfterSave = b == null ? false : b.booleanValue();
        } catch (InvalidParameterException ipe) {
            info.m_closeAfterSave = false;
        }

        try {
            b = (Boolean) dataObject.getAttributeValue(ATTR_ICONS);
            info.m_showIcons = b == null ? true : b.booleanValue();
        } catch (InvalidParameterException ipe) {
            info.m_showIcons = true;
        }

        try {
            b = (Boolean) dataObject.getAttributeValue(ATTR_TEXT);
            info.m_showText = b == null ? true : b.booleanValue();
        } catch (InvalidParameterException ipe) {
            info.m_showText = true;
        }

        try {
            b = (Boolean) dataObject.getAttributeValue(ATTR_TOP_BAR);
            info.m_showInTopBar = b == null ? false : b.booleanValue();
        } catch (InvalidParameterException ipe) {
            info.m_showInTopBar = false;
        }

        try {
            b = (Boolean) dataObject.getAttributeValue(ATTR_TB_LJ);
            info.m_topBarLeftJustified = b == null ? false : b.booleanValue();
        } catch (InvalidParameterException ipe) {
            info.m_topBarLeftJustified = false;
        }

        // String attributes have no default text: null or a failed read leaves the field null, so
        // convertToCurrent supplies the built-in caption.
        try {
            info.m_postSaveProcess = (String) dataObject.getAttributeValue(ATTR_POST_SAVE);
        } catch (InvalidParameterException ipe) {
            info.m_postSaveProcess = null;
        }

        try {
            info.m_createButtonName = (String) dataObject.getAttributeValue(ATTR_CREATE_NAME);
        } catch (InvalidParameterException ipe) {
            info.m_createButtonName = null;
        }

        try {
            info.m_saveButtonName = (String) dataObject.getAttributeValue(ATTR_SAVE_NAME);
        } catch (InvalidParameterException ipe) {
            info.m_saveButtonName = null;
        }

        try {
            b = (Boolean) dataObject.getAttributeValue(ATTR_SHOW_PRINT);
            info.m_showPrint = b == null ? true : b.booleanValue();
        } catch (InvalidParameterException ipe) {
            info.m_showPrint = true;
        }

        try {
            b = (Boolean) dataObject.getAttributeValue(ATTR_SHOW_COLLAPSE);
            info.m_showCollapse = b == null ? true : b.booleanValue();
        } catch (InvalidParameterException ipe) {
            info.m_showCollapse = true;
        }
        
        try {
            b = (Boolean) dataObject.getAttributeValue(ATTR_SHOW_REFRESH);
            info.m_showRefresh = b == null ? true : b.booleanValue();
        } catch (InvalidParameterException ipe) {
        	info.m_showRefresh = true;
        }
        
        try {
            info.m_nextButtonName = (String) dataObject.getAttributeValue(ATTR_NEXT_NAME);
        } catch (InvalidParameterException ipe) {
            info.m_nextButtonName = null;
        }

        try {
            info.m_prevButtonName = (String) dataObject.getAttributeValue(ATTR_PREV_NAME);
        } catch (InvalidParameterException ipe) {
            info.m_prevButtonName = null;
        }

        try {
            info.m_finishButtonName = (String) dataObject.getAttributeValue(ATTR_FINISH_NAME);
        } catch (InvalidParameterException ipe) {
            info.m_finishButtonName = null;
        }

        try {
            info.m_closeButtonName = (String) dataObject.getAttributeValue(ATTR_CLOSE_NAME);
        } catch (InvalidParameterException ipe) {
            info.m_closeButtonName = null;
        }

        // A missing alignment becomes centre, matching the field initialiser and the XML parser.
        try {
            Integer i = (Integer) dataObject.getAttributeValue(ATTR_ALIGN);
            info.m_alignment = i == null ? EntityForm.ALIGN_CENTRE : i.intValue();
        } catch (InvalidParameterException ipe) {
            info.m_alignment = EntityForm.ALIGN_CENTRE;
        }

        try {
            info.m_nextIconName = (String) dataObject.getAttributeValue(ATTR_NEXT_ICON);
        } catch (InvalidParameterException ipe) {
            info.m_nextIconName = null;
        }
        try {
            info.m_prevIconName = (String) dataObject.getAttributeValue(ATTR_PREV_ICON);
        } catch (InvalidParameterException ipe) {
            info.m_prevIconName = null;
        }
        try {
            info.m_saveIconName = (String) dataObject.getAttributeValue(ATTR_SAVE_ICON);
        } catch (InvalidParameterException ipe) {
            info.m_saveIconName = null;
        }
        try {
            info.m_closeIconName = (String) dataObject.getAttributeValue(ATTR_CLOSE_ICON);
        } catch (InvalidParameterException ipe) {
            info.m_closeIconName = null;
        }

        // Size and icon position are copied as stored integers without range checks.
        try {
            Integer i = (Integer) dataObject.getAttributeValue(ATTR_SIZE);
            info.m_size = i == null ? SIZE_SMALL : i.intValue();
        } catch (InvalidParameterException ipe) {
            info.m_size = SIZE_SMALL;
        }

        try {
            Integer i = (Integer) dataObject.getAttributeValue(ATTR_ICON_POS);
            info.m_iconPos = i == null ? EntityForm.POS_LEFT : i.intValue();
        } catch (InvalidParameterException ipe) {
            info.m_iconPos = EntityForm.POS_LEFT;
        }

        
        // Go-back defaults to true, so a missing value keeps the close operation's params null.
        try {
            b = (Boolean) dataObject.getAttributeValue(ATTR_GO_BACK);
            info.m_goBackAfterClose = b == null ? true : b.booleanValue();
        } catch (InvalidParameterException ipe) {
            info.m_goBackAfterClose = true;
        }
        
        // The returned object is always fully populated, because each failure path assigns a
        // default.
        return info;
    }                
    
    //--------------------------------------------------------------------------
    public String toXML(int ident) {
        // Produces one indented, self-closing buttons_info element with no children.
        StringBuffer buffer = new StringBuffer();

        Utils.identLine(ident, buffer);
        buffer.append("<");
        buffer.append("buttons_info");

        // Icons are always written by toXML; other callers of encodeAttributes can pass false to
        // leave them out.
        encodeAttributes(this, true, buffer);

        buffer.append("/>");

        return buffer.toString();
    }
    
    //--------------------------------------------------------------------------
    public static void encodeAttributes(ButtonsInfo info, boolean encodeIcons, StringBuffer buffer) {
            
        // Each attribute is written with a leading space and escaped through
        // ParserUtils.toXMLString, and only when it differs from the default, which keeps the
        // output short. The parser restores any omitted attribute to its default.
        if (info.m_createButtonName != null) {
	        buffer.append(" create_name=\"");
	        buffer.append(ParserUtils.toXMLString(info.m_createButtonName));
	        buffer.append("\"");
        }
                
        if (info.m_saveButtonName != null) {
	        buffer.append(" save_name=\"");
	        buffer.append(ParserUtils.toXMLString(info.m_saveButtonName));
	        buffer.append("\"");
        }
                
        if (info.m_finishButtonName != null) {
	        buffer.append(" finish_name=\"");
	        buffer.append(ParserUtils.toXMLString(info.m_finishButtonName));
	        buffer.append("\"");
        }
                
        if (info.m_nextButtonName != null) {
	        buffer.append(" next_name=\"");
	        buffer.append(ParserUtils.toXMLString(info.m_nextButtonName));
	        buffer.append("\"");
        }
                
        if (info.m_prevButtonName != null) {
	        buffer.append(" prev_name=\"");
	        buffer.append(ParserUtils.toXMLString(info.m_prevButtonName));
	        buffer.append("\"");
        }
                
        if (info.m_closeButtonName != null) {
	        buffer.append(" close_name=\"");
	        buffer.append(ParserUtils.toXMLString(info.m_closeButtonName));
	        buffer.append("\"");
        }
         
        // When encodeIcons is false none of the four icon names are written, so a parse of that
        // output leaves them null.
        if (encodeIcons) {
            if (info.m_saveIconName != null) {
    	        buffer.append(" save_icon=\"");
    	        buffer.append(ParserUtils.toXMLString(info.m_saveIconName));
    	        buffer.append("\"");
            }
                    
            if (info.m_nextIconName != null) {
    	        buffer.append(" next_icon=\"");
    	        buffer.append(ParserUtils.toXMLString(info.m_nextIconName));
    	        buffer.append("\"");
            }
                    
            if (info.m_prevIconName != null) {
    	        buffer.append(" prev_icon=\"");
    	        buffer.append(ParserUtils.toXMLString(info.m_prevIconName));
    	        buffer.append("\"");
            }
                    
            if (info.m_closeIconName != null) {
    	        buffer.append(" close_icon=\"");
    	        buffer.append(ParserUtils.toXMLString(info.m_closeIconName));
    	        buffer.append("\"");
            }
        }
        
        if (info.m_postSaveProcess != null) {
            buffer.append(" post_save_process=\"");
            buffer.append(ParserUtils.toXMLString(info.m_postSaveProcess));
            buffer.append("\"");
        }
                
        // Default-true flags are written only as "false" and default-false flags only as "true",
        // matching how the parser tests each one.
        if (!info.m_buttonsAtBottom) {
            buffer.append(" at_bottom=\"false\"");
        }
                
        if (info.m_buttonsAtTop) {
            buffer.append(" at_top=\"true\"");
        }
        // The save and close hide flags are always written separately; the combined hide_buttons
        // attribute is only ever read.
        if (info.m_hideSaveButton) {
            buffer.append(" hide_save_button=\"true\"");
        }
        if (info.m_hideCloseButton) {
            buffer.append(" hide_close_button=\"true\"");
        }
        if (info.m_closeAfterSave) {
            buffer.append(" close_after_save=\"true\"");
        }
        if (info.m_noTraversal) {
            buffer.append(" no_traversal=\"true\"");
        }
        if (!info.m_showIcons) {
            buffer.append(" show_icons=\"false\"");
        }
        if (!info.m_showText) {
            buffer.append(" show_text=\"false\"");
        }
        if (info.m_showInTopBar) {
            buffer.append(" show_in_top_bar=\"true\"");
        }
        if (info.m_topBarLeftJustified) {
            buffer.append(" show_in_top_bar_lj=\"true\"");
        }
        if (!info.m_goBackAfterClose) {
            buffer.append(" go_back_after_close=\"false\"");
        }
        if (!info.m_showPrint) {
            buffer.append(" show_print=\"false\"");
        }
        if (!info.m_showCollapse) {
            buffer.append(" show_collapse=\"false\"");
        }
        if (!info.m_showRefresh) {
            buffer.append(" show_refresh=\"false\"");
        }
        // Centre alignment is the default and writes nothing.
        if (info.m_alignment == EntityForm.ALIGN_LEFT) {
            buffer.append(" align=\"left\"");
        }
        else if (info.m_alignment == EntityForm.ALIGN_RIGHT) {
            buffer.append(" align=\"right\"");
        }
  
        // Unlike the other settings, button size is written every time, as small, medium or large.
        encodeButtonSize(info.m_size, "button_size", buffer);

        // Icon position encoding is handed to EntityForm so it uses the same text as other
        // position attributes.
        EntityForm.encodePosition(info.m_iconPos, "icon_position", buffer);
    } 
    
    //--------------------------------------------------------------------------
    public static void encodeButtonSize(int size, String attr, StringBuffer buffer) {
        // SIZE_MEDIUM and SIZE_LARGE get their own words; every other code, including out-of-range
        // ones, is written as small.
        if (size == ButtonsInfo.SIZE_MEDIUM) {
            buffer.append(" button_size=\"medium\"");
        }
        else if (size == ButtonsInfo.SIZE_LARGE) {
            buffer.append(" button_size=\"large\"");
        }
        else {    
            buffer.append(" button_size=\"small\"");
        }
    }

    //--------------------------------------------------------------------------
    public static int decodeButtonSize(String xml) {
        // Matching ignores case and anything unrecognised becomes SIZE_SMALL; the argument must be
        // non-null, which the parser checks before calling.
        if (xml.equalsIgnoreCase("medium")) {
            return SIZE_MEDIUM;
        }
        else if (xml.equalsIgnoreCase("large")) {
            return SIZE_LARGE;
        }
        else {
            return SIZE_SMALL;
        }
    }

    //--------------------------------------------------------------------------
    public SDOType getSDOType() {
        // Null until the first instance has been constructed.
        return s_type;
    }
    
    //--------------------------------------------------------------------------
    private void initType() {
        // Builds the schema used by asDataObject, one attribute per key with its value kind:
        // boolean flags, string labels and icons, and 32-bit integer codes.
        s_type = new SDOType("FormButtonsInfo");
      
        // A failure while adding attributes is swallowed, leaving a type that holds only the
        // attributes added before it.
        try {
            s_type.addAttribute(ATTR_AT_TOP, SDOType.BOOLEAN);
            s_type.addAttribute(ATTR_AT_BOTTOM, SDOType.BOOLEAN);
            s_type.addAttribute(ATTR_NO_TRAV, SDOType.BOOLEAN);
            // The combined hide flag is registered so that fromDataObject can read it from records
            // that carry it.
            s_type.addAttribute(ATTR_HIDE, SDOType.BOOLEAN);
            s_type.addAttribute(ATTR_HIDE_SAVE, SDOType.BOOLEAN);
            s_type.addAttribute(ATTR_HIDE_CLOSE, SDOType.BOOLEAN);
            s_type.addAttribute(ATTR_SAVE_CLOSE, SDOType.BOOLEAN);
            s_type.addAttribute(ATTR_ICONS, SDOType.BOOLEAN);
            s_type.addAttribute(ATTR_TEXT, SDOType.BOOLEAN);
            s_type.addAttribute(ATTR_TOP_BAR, SDOType.BOOLEAN);
            s_type.addAttribute(ATTR_TB_LJ, SDOType.BOOLEAN);
            s_type.addAttribute(ATTR_GO_BACK, SDOType.BOOLEAN);
            s_type.addAttribute(ATTR_SHOW_PRINT, SDOType.BOOLEAN);
            s_type.addAttribute(ATTR_SHOW_REFRESH, SDOType.BOOLEAN);
            s_type.addAttribute(ATTR_SHOW_COLLAPSE, SDOType.BOOLEAN);

            s_type.addAttribute(ATTR_CREATE_NAME, SDOType.STRING);
            s_type.addAttribute(ATTR_SAVE_NAME, SDOType.STRING);
            s_type.addAttribute(ATTR_NEXT_NAME, SDOType.STRING);
            s_type.addAttribute(ATTR_PREV_NAME, SDOType.STRING);
            s_type.addAttribute(ATTR_FINISH_NAME, SDOType.STRING);
            s_type.addAttribute(ATTR_CLOSE_NAME, SDOType.STRING);
            
            s_type.addAttribute(ATTR_SAVE_ICON, SDOType.STRING);
            s_type.addAttribute(ATTR_NEXT_ICON, SDOType.STRING);
            s_type.addAttribute(ATTR_PREV_ICON, SDOType.STRING);
            s_type.addAttribute(ATTR_CLOSE_ICON, SDOType.STRING);

            s_type.addAttribute(ATTR_ALIGN, SDOType.INT32);
            s_type.addAttribute(ATTR_SIZE, SDOType.INT32);
            s_type.addAttribute(ATTR_ICON_POS, SDOType.INT32);
            s_type.addAttribute(ATTR_POST_SAVE, SDOType.STRING);
            
        } catch (Exception ignored) {
        }
    }
    
    //--------------------------------------------------------------------------
    public static class XMLParser extends AbstractXMLParser {

        /**
         * Must agree with the element name written by toXML and returned by getEndElement.
         */
        public static final String ELEMENT_TAG = "buttons_info";

        /**
         * Starts with the class defaults, so any attribute left out of the XML keeps its default
         * value.
         */
        public ButtonsInfo m_info = new ButtonsInfo();

        //----------------------------------------------------------------------
        public XMLParser() {
        }

        //----------------------------------------------------------------------
        public int startElement(Attributes attrs) throws SAXException {

            // Label, icon and post-save attributes are copied as given and left null when absent;
            // any escaping done by toXMLString is expected to be undone by the SAX parser.
            m_info.m_createButtonName = attrs.getValue("create_name");
            m_info.m_saveButtonName = attrs.getValue("save_name");
            m_info.m_finishButtonName = attrs.getValue("finish_name");
            m_info.m_nextButtonName = attrs.getValue("next_name");
            m_info.m_prevButtonName = attrs.getValue("prev_name");
            m_info.m_closeButtonName = attrs.getValue("close_name");
            m_info.m_postSaveProcess = attrs.getValue("post_save_process");

            m_info.m_saveIconName = attrs.getValue("save_icon");
            m_info.m_nextIconName = attrs.getValue("next_icon");
            m_info.m_prevIconName = attrs.getValue("prev_icon");
            m_info.m_closeIconName = attrs.getValue("close_icon");
                    
            // Each flag is changed only when its non-default value appears, compared ignoring
            // case. For example at_bottom="FALSE" clears it, while at_bottom="no" leaves it true.
            String s = attrs.getValue("at_bottom");
            if (s != null && s.equalsIgnoreCase("false")) {
                m_info.m_buttonsAtBottom = false;
            }

            s = attrs.getValue("at_top");
            if (s != null && s.equalsIgnoreCase("true")) {
                m_info.m_buttonsAtTop = true;
            }
                    
            // A combined hide_buttons attribute decides both hide flags when present: "true" hides
            // both and any other value shows both, and the separate attributes are then not read.
            s = attrs.getValue("hide_buttons");
            if (s != null) {
                if (s.equalsIgnoreCase("true")) {
                    m_info.m_hideSaveButton = true;
                    m_info.m_hideCloseButton = true;
                }
                else {
                    m_info.m_hideSaveButton = false;
                    m_info.m_hideCloseButton = false;
                }
            }
            else {
                    
                // it is not one or the other so check for each
                s = attrs.getValue("hide_save_button");
                // Without hide_buttons, the save and close flags are each set only by their own
                // "true" value.
                if (s != null && s.equalsIgnoreCase("true")) {
                    m_info.m_hideSaveButton = true;
                }
                    
                s = attrs.getValue("hide_close_button");
                if (s != null && s.equalsIgnoreCase("true")) {
                    m_info.m_hideCloseButton = true;
                }
            }
            // Unlike hide_buttons, these single flags ignore unexpected values and keep their
            // defaults.
            s = attrs.getValue("close_after_save");
            if (s != null && s.equalsIgnoreCase("true")) {
                m_info.m_closeAfterSave = true;
            }
                    
            s = attrs.getValue("no_traversal");
            if (s != null && s.equalsIgnoreCase("true")) {
                m_info.m_noTraversal = true;
            }
                    
            s = attrs.getValue("show_icons");
            if (s != null && s.equalsIgnoreCase("false")) {
                m_info.m_showIcons = false;
            }

            s = attrs.getValue("show_text");
            if (s != null && s.equalsIgnoreCase("false")) {
                m_info.m_showText = false;
            }

            s = attrs.getValue("show_in_top_bar");
            if (s != null && s.equalsIgnoreCase("true")) {
                m_info.m_showInTopBar = true;
            }

            s = attrs.getValue("show_in_top_bar_lj");
            if (s != null && s.equalsIgnoreCase("true")) {
                m_info.m_topBarLeftJustified = true;
            }

            s = attrs.getValue("go_back_after_close");
            if (s != null && s.equalsIgnoreCase("false")) {
                m_info.m_goBackAfterClose = false;
            }
            
            s = attrs.getValue("show_print");
            if (s != null && s.equalsIgnoreCase("false")) {
                m_info.m_showPrint = false;
            }

            s = attrs.getValue("show_refresh");
            if (s != null && s.equalsIgnoreCase("false")) {
                m_info.m_showRefresh = false;
            }

            s = attrs.getValue("show_collapse");
            if (s != null && s.equalsIgnoreCase("false")) {
                m_info.m_showCollapse = false;
            }
            
            // A missing align gives centre; an unrecognised value leaves the alignment already
            // held, which is centre on a fresh parser.
            s = attrs.getValue("align");
            if (s == null) {
                m_info.m_alignment = EntityForm.ALIGN_CENTRE;
            }
            else if (s.equalsIgnoreCase("left")) {
                m_info.m_alignment = EntityForm.ALIGN_LEFT;
            }
            else if (s.equalsIgnoreCase("right")) {
                m_info.m_alignment = EntityForm.ALIGN_RIGHT;
            }
                    
            // Absent size keeps SIZE_SMALL; present text is decoded, with unknown words becoming
            // small.
            s = attrs.getValue("button_size");
            if (s != null) {

                m_info.m_size = decodeButtonSize(s);
            }

            // Position text is decoded by EntityForm, the counterpart of encodePosition used when
            // writing.
            s = attrs.getValue("icon_position");
            if (s != null) {
                    
                m_info.m_iconPos = EntityForm.decodePosition(s);
            }

            // Returns IXMLParser.FINISH_REQUEST once every attribute has been read.
            return IXMLParser.FINISH_REQUEST;
        }

        //------------------------------------------------------------------------
        protected String getEndElement() {
            // Names the element this parser closes on, the same tag as ELEMENT_TAG.
            return "buttons_info";
        }        
    }    
}
