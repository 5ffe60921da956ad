/*
 * Describes one action offered on a panel (its type code, name, operand, parameters, display
 * flags, placement and optional window or new-tab settings) and converts it between several stored
 * forms. asDataObject and initialiseFromDataObject map the fields to and from a DataObject whose
 * schema lives in the shared static s_sdoType, which each constructor builds if no instance has
 * built it yet. toXML writes an operation element, and fromXML reads one back through the nested
 * SAX XMLParser; that parser fills a fresh instance from the element's attributes and hands nested
 * window and new-tab elements to their own parsers. initialiseFromString reads a positional
 * '#'-separated form. Static helpers search, index and remove operations in a collection and
 * translate type and location codes to and from their XML names.
 */
package com.quarevan.shared.data;

import com.quarevan.shared.utils.Utils;
import com.quarevan.shared.xml.AbstractXMLParser;
import com.quarevan.shared.xml.IXMLHelper;
import com.quarevan.shared.xml.IXMLParser;
import com.quarevan.shared.xml.ParserUtils;

import java.io.Serializable;
import java.io.StringReader;
import java.util.Collection;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.openadaptor.dataobjects.DataObject;
import org.openadaptor.dataobjects.DataObjectException;
import org.openadaptor.dataobjects.InvalidParameterException;
import org.openadaptor.dataobjects.SDOType;
import org.openadaptor.dataobjects.SimpleDataObject;
import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * Instances are mutable and are changed in place by their setters. The findOperation helpers
 * return the collection's own element, not a copy, so changing a found operation changes the one
 * held in the collection.
 */
public class PanelOperation implements Serializable {
	/**
	 * Changing this value makes instances serialized earlier unreadable through Java
	 * deserialization.
	 */
	public static final long serialVersionUID = -7090473690631988709L;

	/**
	 * Type codes. asDataObject and the '#' string form store these numbers as they are, so
	 * existing codes must keep their values. The XML form uses the names from getXMLType instead.
	 */
	public static final int START_PROCESS = 0;
	public static final int VIEW_OBJECT = 1;
	public static final int RUN_QUERY = 2;
	public static final int DELETE_OBJECT = 3;
	public static final int CREATE_DOCUMENT = 4;
	public static final int EDIT_OBJECT = 5;
	public static final int CREATE_OBJECT = 6;
	public static final int IMAGE_GALLERY = 7;
	public static final int SAVE_FORM = 8;
	public static final int CLOSE_FORM = 9;
	public static final int FORM_NEXT = 10;
	public static final int FORM_PREV = 11;
	public static final int REFRESH = 12;
	public static final int EXPORT_PDF = 13;
	public static final int EXPORT_EXCEL = 14;
	public static final int EXPORT_CSV = 15;
	public static final int EXPORT_HTML = 16;
	public static final int ADD_NEW_RECORD = 17;
	public static final int ADD_REF = 18;
	public static final int ADD_NEW_REF = 19;
	public static final int DELETE_ALL_REFS = 20;
	public static final int SAVE_SETTINGS = 21;
	public static final int RESTORE_SETTINGS = 22;
	public static final int GC_SYNC = 23;
	public static final int IMPORT_ICS = 24;
	public static final int EXPORT_ICS = 25;
	public static final int SORT = 26;
	public static final int VIEW_PRESENTATION = 27;
	public static final int TRAVERSAL_PREV = 28;
	public static final int TRAVERSAL_NEXT = 29;
	public static final int TRAVERSAL_FIRST = 30;
	public static final int TRAVERSAL_LAST = 31;
	public static final int SAVE_INLINE_EDITS = 32;
	public static final int CF_SYNC = 33;
	public static final int SCRIPT = 34;

	/**
	 * Placement codes held in m_location. encodeLocation gives each one its XML name, and toXML
	 * leaves out LOCATION_DEFAULT.
	 */
	public static final int LOCATION_DEFAULT = 0;
	public static final int LOCATION_LEFT_TOOLBAR = 1;
	public static final int LOCATION_RIGHT_TOOLBAR = 2;
	public static final int LOCATION_TOP_TOOLBAR = 3;
	public static final int LOCATION_BOTTOM_TOOLBAR = 4;
	public static final int LOCATION_TOOLBOX = 5;
	public static final int LOCATION_APP_MENU_TOP = 6;
	public static final int LOCATION_APP_MENU_LEFT = 7;
	public static final int LOCATION_APP_MENU_RIGHT = 8;
	public static final int LOCATION_APP_MENU_BOTTOM = 9;

	/**
	 * A separate set of codes, used for m_oldLocation. These powers of two overlap the codes above
	 * (1 is both LOCATION_INSIDE and LOCATION_LEFT_TOOLBAR), so a value's meaning depends on which
	 * field holds it.
	 */
	public static final int LOCATION_INSIDE = 1;
	public static final int LOCATION_BELOW = 2;
	public static final int LOCATION_ABOVE = 4;
	public static final int LOCATION_LIST_COMBO = 8;

	public static final int CF_ATTENDEE_EMAIL = 0;
	public static final int CF_ATTENDEE_DISPLAY_NAME = 1;

	/**
	 * The name identifies the operation in findOperation, getIndex and removeOperation. Name and
	 * type are the two values that initialiseFromDataObject and XMLParser insist on; an operation
	 * without them is rejected.
	 */
	private String m_name;
	private int m_type;
	private String m_operand;
	/**
	 * Holds the process input paths joined by '@'; getProcessInputPaths splits them back out.
	 */
	private String m_params;
	private boolean m_multiple;
	private String m_applicabilityCondition;
	private String m_imageName;
	/**
	 * Both display flags start true, so an operation shows its image and text unless told
	 * otherwise. toXML writes them only when they are false.
	 */
	private boolean m_useImage = true;
	private boolean m_useText = true;
	private boolean m_multiFileUpload;
	private boolean m_saveForm;
	private boolean m_noAutoRefresh;
	private boolean m_disableExecuting;

	/**
	 * Written in XML as a description child element rather than as an attribute.
	 */
	private String m_descr;
	private int m_location = LOCATION_DEFAULT;
	private boolean m_newTab;
	private boolean m_popupWindow;
	private boolean m_samePanel;
	private boolean m_modelessWindow;
	/**
	 * Optional. When it is null, asDataObject and toXML leave the nested settings out entirely.
	 */
	private WindowData m_windowData;
	private NewTabData m_newTabData;

	/**
	 * A stored flag only; findDefaultEditOperation chooses its result without looking at it.
	 */
	private boolean m_isDefault;

	/**
	 * -1 means no column width is set. toXML omits the width attribute then, and every reading
	 * path starts from -1.
	 */
	private int m_width = -1;
	private String m_elemId;
	private String m_backgroundColor;
	private String m_textColor;
	private String m_cssClass;

	/**
	 * Set only by initialiseFromDataObject and initialiseFromString, and it has no setter. Neither
	 * asDataObject nor toXML writes it out.
	 */
	private int m_oldLocation = LOCATION_INSIDE;

	/**
	 * Attribute keys of the DataObject schema built in initType. Renaming a key stops objects
	 * stored earlier from supplying that field, and the field then falls back to its default when
	 * read.
	 */
	private static final String ATTR_OPER_NAME = "OpName";
	private static final String ATTR_OPER_TYPE = "OpType";
	private static final String ATTR_OPER_OPER = "OpOper";
	private static final String ATTR_OPER_PARAMS = "OpParams";
	private static final String ATTR_OPER_MULTIPLE = "OpMult";
	private static final String ATTR_OPER_CONDITION = "OpCond";
	private static final String ATTR_OPER_IMAGE = "Image";
	private static final String ATTR_OPER_USE_IMAGE = "UseI";
	private static final String ATTR_OPER_USE_TEXT = "UseT";
	private static final String ATTR_OPER_DESCR = "Descr";
	private static final String ATTR_OPER_NEW_TAB = "NT";
	private static final String ATTR_OPER_POPUP = "PP";
	private static final String ATTR_OPER_SAME_PANEL = "SP";
	private static final String ATTR_OPER_MODELESS = "MDL";
	private static final String ATTR_OPER_WINDOW_DATA = "MDLD";
	private static final String ATTR_OPER_NEWTAB_DATA = "NTD";
	private static final String ATTR_OPER_DEFAULT = "DEF";
	private static final String ATTR_OPER_WIDTH = "WD";
	private static final String ATTR_MFU = "MFU";
	private static final String ATTR_SAVE_FORM = "SF";
	private static final String ATTR_ELEM_ID = "EID";
	private static final String ATTR_NO_REFRESH = "NR";
	private static final String ATTR_DISABLE_EXEC = "DEX";
	private static final String ATTR_LOCATION = "LO";
	private static final String ATTR_BGND_COLOR = "BCOL";
	private static final String ATTR_TEXT_COLOR = "TCOL";
	private static final String ATTR_CSS_CLASS = "CLS";

	/**
	 * Read by initialiseFromDataObject; asDataObject never sets this key.
	 */
	private static final String ATTR_OPER_OLD_LOCATION = "OpLoc";

	/**
	 * Shared by all instances and created on the first constructor call. asDataObject is an
	 * instance method, so the schema always exists by the time it runs.
	 */
	private static SDOType s_sdoType;

	/**
	 * Every constructor ends the same way: it builds the shared schema if it is still null.
	 */
	public PanelOperation() {
		if (s_sdoType == null) initType();
	}

	/**
	 * Sets the fields that most callers need; the rest keep their declared defaults until a setter
	 * changes them. deepCopy and both initialise methods build on this constructor.
	 */
	public PanelOperation(String name, int type, int location, String opOper, String params, String imageName, boolean useImage, boolean useText) {
		m_name = name;
		m_type = type;
		m_operand = opOper;
		m_params = params;
		m_imageName = imageName;
		m_useImage = useImage;
		m_useText = useText;
		m_location = location;

		if (s_sdoType == null) initType();
	}

	/**
	 * Leaves operand, params and image at null and the location at LOCATION_DEFAULT.
	 */
	public PanelOperation(String name, int type, boolean useImage, boolean useText) {
		m_name = name;
		m_type = type;
		m_useImage = useImage;
		m_useText = useText;

		if (s_sdoType == null) initType();
	}

	public String getName() {
		return m_name;
	}

	public void setName(String name) {
		m_name = name;
	}

	public String getOperand() {
		return m_operand;
	}

	public void setOperand(String operand) {
		m_operand = operand;
	}

	public int getType() {
		return m_type;
	}

	public void setType(int type) {
		m_type = type;
	}

	public String getParams() {
		return m_params;
	}

	public void setParams(String params) {
		m_params = params;
	}

	public boolean isApplicableToMultiple() {
		return m_multiple;
	}

	public void setApplicableToMultiple(boolean applicable) {
		m_multiple = applicable;
	}

	/**
	 * Despite its name, this only reports the flag and performs no save.
	 */
	public boolean saveForm() {
		return m_saveForm;
	}

	public void setSaveForm(boolean value) {
		m_saveForm = value;
	}

	public boolean isDefault() {
		return m_isDefault;
	}

	public void setDefault(boolean isDefault) {
		m_isDefault = isDefault;
	}

	public int getLocation() {
		return m_location;
	}

	public void setLocation(int location) {
		m_location = location;
	}

	public int getOldLocation() {
		return m_oldLocation;
	}

	public String getApplicabilityCondition() {
		return m_applicabilityCondition;
	}

	public void setApplicabilityCondition(String condition) {
		m_applicabilityCondition = condition;
	}

	public String getDescription() {
		return m_descr;
	}

	public void setDescription(String description) {
		m_descr = description;
	}

	public String getBackgroundColor() {
		return m_backgroundColor;
	}

	public void setBackgroundColor(String color) {
		m_backgroundColor = color;
	}

	public String getTextColor() {
		return m_textColor;
	}

	public void setTextColor(String color) {
		m_textColor = color;
	}

	public String getCSSClass() {
		return m_cssClass;
	}

	public void setCSSClass(String cssClass) {
		m_cssClass = cssClass;
	}

	public String getElementId() {
		return m_elemId;
	}

	public void setElementId(String id) {
		m_elemId = id;
	}

	public String getImageName() {
		return m_imageName;
	}

	public void setImageName(String name) {
		m_imageName = name;
	}

	public boolean getDisplayImage() {
		return m_useImage;
	}

	public void setDisplayImage(boolean display) {
		m_useImage = display;
	}

	public boolean getDisplayText() {
		return m_useText;
	}

	public void setDisplayText(boolean display) {
		m_useText = display;
	}

	public boolean isMultifileUpload() {
		return m_multiFileUpload;
	}

	public void setMultifileUpload(boolean multifile) {
		m_multiFileUpload = multifile;
	}

	public boolean noAutoRefresh() {
		return m_noAutoRefresh;
	}

	public void setNoAutoRefresh(boolean noAutoRefresh) {
		m_noAutoRefresh = noAutoRefresh;
	}

	public boolean disableExecuting() {
		return m_disableExecuting;
	}

	public void setDisableExecuting(boolean disable) {
		m_disableExecuting = disable;
	}

	public boolean opensNewTab() {
		return m_newTab;
	}

	public void setOpensNewTab(boolean newTab) {
		m_newTab = newTab;
	}

	public boolean opensPopupWindow() {
		return m_popupWindow;
	}

	public void setOpensPopupWindow(boolean popup) {
		m_popupWindow = popup;
	}

	public boolean opensSamePanel() {
		return m_samePanel;
	}

	public void setOpensSamePanel(boolean samePanel) {
		m_samePanel = samePanel;
	}

	public boolean opensModelessWindow() {
		return m_modelessWindow;
	}

	public void setOpensModelessWindow(boolean modeless) {
		m_modelessWindow = modeless;
	}

	public WindowData getWindowSettings() {
		return m_windowData;
	}

	public void setWindowSettings(WindowData md) {
		m_windowData = md;
	}

	public NewTabData getNewTabSettings() {
		return m_newTabData;
	}

	public void setNewTabSettings(NewTabData md) {
		m_newTabData = md;
	}

	/**
	 * Returns -1 when no width has been set.
	 */
	public int getColumnWidth() {
		return m_width;
	}

	public void setColumnWidth(int width) {
		m_width = width;
	}

	/**
	 * Built from hashCode(), so two operations get the same id exactly when their hash codes
	 * match. The id carries none of the operation's field values.
	 */
	public String getId() {
		return "Op_" + hashCode();
	}

	public Vector getProcessInputPaths() {
		if (m_params == null) return null;

		Vector ret = new Vector();
		StringTokenizer st = new StringTokenizer(m_params, "@", false);

		while (st.hasMoreTokens()) ret.add(st.nextToken());

		return ret;
	}

	/**
	 * Replaces m_params outright; passing a null Vector sets it to null.
	 */
	public void setProcessInputPaths(Vector paths) {
		m_params = getProcessInputPathsString(paths);
	}

	/**
	 * Joins the non-null entries with '@' and skips nulls, so [a, null, b] gives "a@b" and an
	 * empty Vector gives "". Each entry is cast to String. A path that itself contains '@' reads
	 * back through getProcessInputPaths as two separate paths.
	 */
	public static String getProcessInputPathsString(Vector paths) {
		if (paths == null) return null;

		StringBuffer ret = new StringBuffer();

		for (int i = 0; i < paths.size(); ++i) {
			String nextPath = (String)paths.get(i);

			if (nextPath != null) {
				if (ret.length() > 0) ret.append("@");

				ret.append(nextPath);
			}
		}

		return ret.toString();
	}

	/**
	 * Builds a new operation through the full constructor, then copies the remaining settings
	 * through setters. The WindowData and NewTabData references are passed as they are, so both
	 * operations refer to the same settings objects.
	 */
	public PanelOperation deepCopy() {
		PanelOperation po = new PanelOperation(m_name, m_type, m_location, m_operand, m_params, m_imageName, m_useImage, m_useText);

		po.setDescription(m_descr);
		po.setDefault(m_isDefault);
		po.setMultifileUpload(m_multiFileUpload);
		po.setElementId(m_elemId);
		po.setOpensSamePanel(m_samePanel);
		po.setOpensModelessWindow(m_modelessWindow);
		po.setWindowSettings(m_windowData);
		po.setNewTabSettings(m_newTabData);
		po.setNoAutoRefresh(m_noAutoRefresh);
		po.setDisableExecuting(m_disableExecuting);
		po.setApplicableToMultiple(m_multiple);
		po.setApplicabilityCondition(m_applicabilityCondition);
		po.setOpensNewTab(m_newTab);
		po.setOpensPopupWindow(m_popupWindow);
		po.setColumnWidth(m_width);
		po.setSaveForm(m_saveForm);
		po.setTextColor(m_textColor);
		po.setBackgroundColor(m_backgroundColor);
		po.setCSSClass(m_cssClass);

		return po;
	}

	/**
	 * Returns a fixed English label for each type. For start process, create document, create
	 * object and run query, the operand is appended; string concatenation turns a null operand
	 * into "Run Query: null". VIEW_PRESENTATION and any unknown code fall through to "".
	 */
	public String getTextDescription() {
		if (m_type == START_PROCESS) {
			return "Start Process: " + m_operand;
		}
		else if (m_type == CREATE_DOCUMENT) {
			return "Create Document: " + m_operand;
		}
		else if (m_type == CREATE_OBJECT) {
			return "Create Object: " + m_operand;
		}
		else if (m_type == DELETE_OBJECT) {
			return "Delete";
		}
		else if (m_type == EDIT_OBJECT) {
			return "Edit";
		}
		else if (m_type == IMAGE_GALLERY) {
			return "Image Gallery";
		}
		else if (m_type == RUN_QUERY) {
			return "Run Query: " + m_operand;
		}
		else if (m_type == VIEW_OBJECT) {
			return "View";
		}
		else if (m_type == ADD_NEW_RECORD) {
			return "Add New Record";
		}
		else if (m_type == ADD_NEW_REF) {
			return "Add New Reference";
		}
		else if (m_type == ADD_REF) {
			return "Add Reference";
		}
		else if (m_type == DELETE_ALL_REFS) {
			return "Delete All";
		}
		else if (m_type == CLOSE_FORM) {
			return "Close Form";
		}
		else if (m_type == EXPORT_CSV) {
			return "Export to CSV";
		}
		else if (m_type == EXPORT_EXCEL) {
			return "Export to Excel";
		}
		else if (m_type == EXPORT_HTML) {
			return "Export to HTML";
		}
		else if (m_type == EXPORT_ICS) {
			return "Export to ICS";
		}
		else if (m_type == EXPORT_PDF) {
			return "Export to PDF";
		}
		else if (m_type == FORM_NEXT) {
			return "Wizard Form: Next";
		}
		else if (m_type == FORM_PREV) {
			return "Wizard Form: Previous";
		}
		else if (m_type == GC_SYNC) {
			return "Sync with Google Calendar";
		}
		else if (m_type == CF_SYNC) {
			return "Sync with Calendar (iCloud/Google/Exchange/Outlook/Office365)";
		}
		else if (m_type == IMPORT_ICS) {
			return "Import from ICS";
		}
		else if (m_type == REFRESH) {
			return "Refresh";
		}
		else if (m_type == SAVE_FORM) {
			return "Save Form";
		}
		else if (m_type == SAVE_SETTINGS) {
			return "Save Settings";
		}
		else if (m_type == RESTORE_SETTINGS) {
			return "Restore Settings";
		}
		else if (m_type == SORT) {
			return "Sorting";
		}
		else if (m_type == TRAVERSAL_PREV) {
			return "Traverse to previous form";
		}
		else if (m_type == TRAVERSAL_NEXT) {
			return "Traverse to next form";
		}
		else if (m_type == TRAVERSAL_FIRST) {
			return "Traverse to first form";
		}
		else if (m_type == TRAVERSAL_LAST) {
			return "Traverse to last form";
		}
		else if (m_type == SAVE_INLINE_EDITS) {
			return "Save Changes";
		}
		else if (m_type == SCRIPT) {
			return "Custom Javascript";
		}

		return "";
	}

	/**
	 * Linear search that returns the first element, in the collection's iteration order, whose
	 * name equals the argument. Every element must be a PanelOperation with a non-null name, or
	 * the cast or the equals call throws. A null name argument never matches.
	 */
	public static PanelOperation findOperation(Collection operations, String name) {
		if (operations == null) return null;

		Iterator iter = operations.iterator();

		while (iter.hasNext()) {
			PanelOperation po = (PanelOperation)iter.next();

			if (po.getName().equals(name)) return po;
		}

		return null;
	}

	/**
	 * Returns the first element with the given type code, or null for a null collection or when
	 * nothing matches.
	 */
	public static PanelOperation findOperation(Collection operations, int operType) {
		if (operations == null) return null;

		Iterator iter = operations.iterator();

		while (iter.hasNext()) {
			PanelOperation po = (PanelOperation)iter.next();

			if (po.getType() == operType) return po;
		}

		return null;
	}

	/**
	 * The type is compared first and && short-circuits, so an element of another type is skipped
	 * without its name being touched, even when that name is null.
	 */
	public static PanelOperation findOperation(Collection operations, String name, int operType) {
		if (operations == null) return null;

		Iterator iter = operations.iterator();

		while (iter.hasNext()) {
			PanelOperation po = (PanelOperation)iter.next();

			if ((po.getType() == operType) && (po.getName().equals(name))) return po;
		}

		return null;
	}

	/**
	 * Every element visited counts toward the position, whether it matches or not, so the result
	 * is the zero-based index in iteration order. For example, with three operations of the
	 * searched type named a, b and c, searching for c returns 2. Returns -1 for a null collection
	 * or when nothing matches.
	 */
	public static int getIndex(Collection operations, String name, int operType) {
		if (operations == null) return -1;

		int index = 0;
		Iterator iter = operations.iterator();

		while (iter.hasNext()) {
			PanelOperation po = (PanelOperation)iter.next();

			if ((po.getType() == operType) && (po.getName().equals(name))) return index;

			index++;
		}

		return -1;
	}

	/**
	 * Picks the first EDIT_OBJECT whose operand is null. Other edit operations are passed over,
	 * and the m_isDefault flag plays no part in the choice.
	 */
	public static PanelOperation findDefaultEditOperation(Collection operations) {
		if (operations == null) return null;

		Iterator iter = operations.iterator();

		while (iter.hasNext()) {
			PanelOperation po = (PanelOperation)iter.next();

			if ((po.getType() == EDIT_OBJECT) && (po.getOperand() == null)) return po;
		}

		return null;
	}

	/**
	 * Removes every element of the given type, not only the first, through the iterator, so the
	 * collection's iterator must support remove. The return value is null in every case.
	 */
	public static PanelOperation removeOperation(Collection operations, int operType) {
		if (operations == null) return null;

		Iterator iter = operations.iterator();

		while (iter.hasNext()) {
			PanelOperation po = (PanelOperation)iter.next();

			if (po.getType() == operType) iter.remove();
		}

		return null;
	}

	/**
	 * Works like the type-only version, but both the type and the name must match. The type test
	 * runs first.
	 */
	public static PanelOperation removeOperation(Collection operations, String name, int operType) {
		if (operations == null) return null;

		Iterator iter = operations.iterator();

		while (iter.hasNext()) {
			PanelOperation po = (PanelOperation)iter.next();

			if (po.getType() == operType && po.getName().equals(name)) iter.remove();
		}

		return null;
	}

	/**
	 * Returns the shared schema, which is the same object for every instance.
	 */
	public SDOType getSDOType() {
		return s_sdoType;
	}

	/**
	 * Creates a DataObject on the shared schema and sets one attribute per field, boxing the
	 * primitives. An InvalidParameterException from any set stops the filling at that point, but
	 * the partly filled object is still returned.
	 */
	public DataObject asDataObject() {
		DataObject dob = new SimpleDataObject(s_sdoType);

		try {
			dob.setAttributeValue(ATTR_OPER_NAME, m_name);
			dob.setAttributeValue(ATTR_OPER_TYPE, new Integer(m_type));
			// The placement is stored as its numeric code, unlike XML, which stores the
			// encodeLocation name.
			dob.setAttributeValue(ATTR_LOCATION, new Integer(m_location));
			dob.setAttributeValue(ATTR_OPER_OPER, m_operand);
			dob.setAttributeValue(ATTR_OPER_PARAMS, m_params);
			dob.setAttributeValue(ATTR_OPER_MULTIPLE, new Boolean(m_multiple));
			dob.setAttributeValue(ATTR_OPER_CONDITION, m_applicabilityCondition);
			dob.setAttributeValue(ATTR_OPER_IMAGE, m_imageName);
			dob.setAttributeValue(ATTR_OPER_USE_IMAGE, new Boolean(m_useImage));
			dob.setAttributeValue(ATTR_OPER_USE_TEXT, new Boolean(m_useText));
			dob.setAttributeValue(ATTR_OPER_DESCR, m_descr);
			dob.setAttributeValue(ATTR_OPER_NEW_TAB, new Boolean(m_newTab));
			dob.setAttributeValue(ATTR_OPER_POPUP, new Boolean(m_popupWindow));
			dob.setAttributeValue(ATTR_OPER_SAME_PANEL, new Boolean(m_samePanel));
			dob.setAttributeValue(ATTR_OPER_MODELESS, new Boolean(m_modelessWindow));
			dob.setAttributeValue(ATTR_OPER_DEFAULT, new Boolean(m_isDefault));
			dob.setAttributeValue(ATTR_OPER_WIDTH, new Integer(m_width));
			dob.setAttributeValue(ATTR_MFU, new Boolean(m_multiFileUpload));
			dob.setAttributeValue(ATTR_SAVE_FORM, new Boolean(m_saveForm));
			dob.setAttributeValue(ATTR_ELEM_ID, m_elemId);
			dob.setAttributeValue(ATTR_NO_REFRESH, new Boolean(m_noAutoRefresh));
			dob.setAttributeValue(ATTR_DISABLE_EXEC, new Boolean(m_disableExecuting));
			dob.setAttributeValue(ATTR_BGND_COLOR, m_backgroundColor);
			dob.setAttributeValue(ATTR_TEXT_COLOR, m_textColor);
			dob.setAttributeValue(ATTR_CSS_CLASS, m_cssClass);

			// Each nested setting goes in as a one-element DataObject array and stays unset when
			// absent. initialiseFromDataObject reads only element 0 of such an array.
			if (m_windowData != null) {
				DataObject data[] = new DataObject[1];

				data[0] = m_windowData.asDataObject();
				dob.setAttributeValue(ATTR_OPER_WINDOW_DATA, data);
			}

			if (m_newTabData != null) {
				DataObject data[] = new DataObject[1];

				data[0] = m_newTabData.asDataObject();
				dob.setAttributeValue(ATTR_OPER_NEWTAB_DATA, data);
			}
		}
		catch (InvalidParameterException e) {
		}

		return dob;
	}

	/**
	 * Name and type are required and are read outside any try block, so a failing read of either,
	 * or a null value, reaches the caller as an exception. Each optional attribute is then read in
	 * its own try block. An attribute that fails keeps the default declared above it, and the
	 * remaining attributes are still read.
	 */
	public static PanelOperation initialiseFromDataObject(DataObject dob) throws DataObjectException {
		String name = (String)dob.getAttributeValue(ATTR_OPER_NAME);
		String operand = (String)dob.getAttributeValue(ATTR_OPER_OPER);
		Integer typeValue = (Integer)dob.getAttributeValue(ATTR_OPER_TYPE);

		if ((typeValue == null) || (name == null)) throw new DataObjectException("Invalid data object for form operation");

		// These defaults match the field defaults, so an object lacking an attribute rebuilds the
		// same value a newly constructed instance would hold.
		String params = null;
		String descr = null;
		boolean multiple = false;
		boolean newTab = false;
		boolean popup = false;
		boolean samePanel = false;
		boolean modeless = false;
		String condition = null;
		String imageName = null;
		boolean useImage = true;
		boolean useText = true;
		String elemId = null;
		String bgColor = null;
		String textColor = null;
		String cssClass = null;
		WindowData md = null;
		NewTabData nd = null;

		try {
			params = (String)dob.getAttributeValue(ATTR_OPER_PARAMS);
		}
		catch (InvalidParameterException e) {
		}

		try {
			descr = (String)dob.getAttributeValue(ATTR_OPER_DESCR);
		}
		catch (InvalidParameterException e) {
		}

		try {
			Boolean b = (Boolean)dob.getAttributeValue(ATTR_OPER_MULTIPLE);

			if (b != null) multiple = b.booleanValue();
		}
		catch (InvalidParameterException e) {
		}

		try {
			Boolean b = (Boolean)dob.getAttributeValue(ATTR_OPER_NEW_TAB);

			if (b != null) newTab = b.booleanValue();
		}
		catch (InvalidParameterException e) {
		}

		try {
			Boolean b = (Boolean)dob.getAttributeValue(ATTR_OPER_POPUP);

			if (b != null) popup = b.booleanValue();
		}
		catch (InvalidParameterException e) {
		}

		try {
			Boolean b = (Boolean)dob.getAttributeValue(ATTR_OPER_SAME_PANEL);

			if (b != null) samePanel = b.booleanValue();
		}
		catch (InvalidParameterException e) {
		}

		try {
			Boolean b = (Boolean)dob.getAttributeValue(ATTR_OPER_MODELESS);

			if (b != null) modeless = b.booleanValue();
		}
		catch (InvalidParameterException e) {
		}

		try {
			condition = (String)dob.getAttributeValue(ATTR_OPER_CONDITION);
		}
		catch (InvalidParameterException e) {
		}

		try {
			imageName = (String)dob.getAttributeValue(ATTR_OPER_IMAGE);
		}
		catch (InvalidParameterException e) {
		}

		try {
			Boolean b = (Boolean)dob.getAttributeValue(ATTR_OPER_USE_IMAGE);

			if (b != null) useImage = b.booleanValue();
		}
		catch (InvalidParameterException e) {
		}

		try {
			Boolean b = (Boolean)dob.getAttributeValue(ATTR_OPER_USE_TEXT);

			if (b != null) useText = b.booleanValue();
		}
		catch (InvalidParameterException e) {
		}

		boolean isDefault = false;

		try {
			Boolean b = (Boolean)dob.getAttributeValue(ATTR_OPER_DEFAULT);

			if (b != null) isDefault = b.booleanValue();
		}
		catch (InvalidParameterException ipe) {
			// A stored null keeps isDefault false. An attribute the object cannot supply, reported
			// as InvalidParameterException, instead makes the flag true for EDIT_OBJECT and false
			// for every other type.
			isDefault = typeValue.intValue() == EDIT_OBJECT;
		}

		int width = -1;

		try {
			Integer w = (Integer)dob.getAttributeValue(ATTR_OPER_WIDTH);

			if (w != null) width = w.intValue();
		}
		catch (InvalidParameterException e) {
		}

		boolean mfu = false;

		try {
			Boolean b = (Boolean)dob.getAttributeValue(ATTR_MFU);

			if (b != null) mfu = b.booleanValue();
		}
		catch (InvalidParameterException e) {
		}

		boolean saveForm = false;

		try {
			Boolean b = (Boolean)dob.getAttributeValue(ATTR_SAVE_FORM);

			if (b != null) saveForm = b.booleanValue();
		}
		catch (InvalidParameterException e) {
		}

		boolean noRefresh = false;

		try {
			Boolean b = (Boolean)dob.getAttributeValue(ATTR_NO_REFRESH);

			if (b != null) noRefresh = b.booleanValue();
		}
		catch (InvalidParameterException e) {
		}

		boolean disableExec = false;

		try {
			Boolean b = (Boolean)dob.getAttributeValue(ATTR_DISABLE_EXEC);

			if (b != null) disableExec = b.booleanValue();
		}
		catch (InvalidParameterException e) {
		}

		try {
			elemId = (String)dob.getAttributeValue(ATTR_ELEM_ID);
		}
		catch (InvalidParameterException e) {
		}

		try {
			bgColor = (String)dob.getAttributeValue(ATTR_BGND_COLOR);
		}
		catch (InvalidParameterException e) {
		}

		try {
			textColor = (String)dob.getAttributeValue(ATTR_TEXT_COLOR);
		}
		catch (InvalidParameterException e) {
		}

		try {
			cssClass = (String)dob.getAttributeValue(ATTR_CSS_CLASS);
		}
		catch (InvalidParameterException e) {
		}

		int loc = LOCATION_DEFAULT;

		try {
			Integer b = (Integer)dob.getAttributeValue(ATTR_LOCATION);

			if (b != null) loc = b.intValue();
		}
		catch (InvalidParameterException e) {
		}

		// When absent, or stored as LOCATION_DEFAULT (0), the old location becomes
		// LOCATION_INSIDE, so this path never leaves m_oldLocation at 0.
		int oldLoc = LOCATION_INSIDE;

		try {
			Integer b = (Integer)dob.getAttributeValue(ATTR_OPER_OLD_LOCATION);

			if (b != null) oldLoc = b.intValue();

			if (oldLoc == LOCATION_DEFAULT) oldLoc = LOCATION_INSIDE;
		}
		catch (InvalidParameterException e) {
		}

		// The broad catch also covers the array cast, so a value of another type leaves md null.
		// Only the first array element is used.
		try {
			DataObject data[] = (DataObject[])dob.getAttributeValue(ATTR_OPER_WINDOW_DATA);

			if ((data != null) && (data.length > 0)) {
				md = new WindowData();
				md.initialiseFromDataObject(data[0]);
			}
		}
		catch (Exception e) {
		}

		try {
			DataObject data[] = (DataObject[])dob.getAttributeValue(ATTR_OPER_NEWTAB_DATA);

			if ((data != null) && (data.length > 0)) {
				nd = new NewTabData();
				nd.initialiseFromDataObject(data[0]);
			}
		}
		catch (Exception e) {
		}

		// The remaining fields are assigned directly below, which this static method can do
		// because it belongs to the same class; m_oldLocation has no setter to use.
		PanelOperation oper = new PanelOperation(name, typeValue.intValue(), loc, operand, params, imageName, useImage, useText);

		oper.setDescription(descr);
		oper.setDefault(isDefault);
		oper.setColumnWidth(width);
		oper.setMultifileUpload(mfu);
		oper.setElementId(elemId);
		oper.setOpensSamePanel(samePanel);
		oper.setOpensModelessWindow(modeless);
		oper.setWindowSettings(md);
		oper.setNewTabSettings(nd);
		oper.setNoAutoRefresh(noRefresh);
		oper.setDisableExecuting(disableExec);
		oper.m_multiple = multiple;
		oper.m_applicabilityCondition = condition;
		oper.m_newTab = newTab;
		oper.m_oldLocation = oldLoc;
		oper.m_popupWindow = popup;
		oper.m_saveForm = saveForm;
		oper.m_backgroundColor = bgColor;
		oper.m_textColor = textColor;
		oper.m_cssClass = cssClass;

		return oper;
	}

	/**
	 * Reads a positional form in which '#' separates fields whose meaning depends only on their
	 * position. Text fields go through Utils.fromTokenString. A numeric field that fails to parse
	 * keeps its default, because NumberFormatException is caught token by token.
	 */
	public static PanelOperation initialiseFromString(String oper) {
		String name = null, operand = null, params = null, condition = null, imageName = null, descr = null, elemId = null;
		int type = START_PROCESS;
		int loc = LOCATION_INSIDE;
		int width = -1;
		boolean multiple = false, useImage = true, useText = true, newTab = false, popup = false, isDefault = false, mfu = false, samePanel = false, noRefresh = false;
		// StringTokenizer skips empty tokens, so an empty field between two '#' takes no position,
		// and every later field shifts left by one. A field therefore cannot be written as empty
		// in this form.
		StringTokenizer st = new StringTokenizer(oper, "#");
		int index = 0;

		while (st.hasMoreTokens()) // the order of the attributes is important
		{
			String nextToken = st.nextToken();

			try {
				// Positions 18 and 19 are consumed and discarded, and tokens past position 20 are
				// ignored; all of them still advance index.
				if (index == 0) name = Utils.fromTokenString(nextToken);
				else if (index == 1) operand = Utils.fromTokenString(nextToken);
				else if (index == 2) params = Utils.fromTokenString(nextToken);
				else if (index == 3) type = Integer.parseInt(nextToken);
				else if (index == 4) multiple = nextToken.equals("true");
				else if (index == 5) loc = Integer.parseInt(nextToken);
				else if (index == 6) condition = Utils.fromTokenString(nextToken);
				else if (index == 7) imageName = Utils.fromTokenString(nextToken);
				else if (index == 8) useImage = nextToken.equals("true");
				else if (index == 9) useText = nextToken.equals("true");
				else if (index == 10) descr = Utils.fromTokenString(nextToken);
				else if (index == 11) newTab = nextToken.equals("true");
				else if (index == 12) popup = nextToken.equals("true");
				else if (index == 13) isDefault = nextToken.equals("true");
				else if (index == 14) width = Integer.parseInt(nextToken);
				else if (index == 15) mfu = nextToken.equals("true");
				else if (index == 16) elemId = Utils.fromTokenString(nextToken);
				else if (index == 17) samePanel = nextToken.equals("true");
				else if (index == 18) {}
				else if (index == 19) {}
				else if (index == 20) noRefresh = nextToken.equals("true");
			}
			catch (NumberFormatException e) {
			}

			// index advances even for a token whose number failed to parse, so the later positions
			// stay aligned.
			index++;
		}

		// index ends equal to the number of tokens. With fewer than 14, position 13 (the default
		// flag) was never given, and the flag is derived from the type instead. For example,
		// "Edit#x#p#5#false#1" has 6 tokens and type 5, so it becomes a default EDIT_OBJECT.
		if (index < 14) isDefault = (type == EDIT_OBJECT);

		// m_location is always LOCATION_DEFAULT on this path. Modeless window, window data,
		// new-tab data, save form, disable executing and the colours are not part of this form and
		// keep their defaults.
		PanelOperation po = new PanelOperation(name, type, LOCATION_DEFAULT, operand, params, imageName, useImage, useText);

		po.setDescription(descr);
		po.setDefault(isDefault);
		po.setColumnWidth(width);
		po.setMultifileUpload(mfu);
		po.setElementId(elemId);
		po.setOpensSamePanel(samePanel);
		po.setNoAutoRefresh(noRefresh);

		// Position 5 is taken as the old location, so its value belongs to the LOCATION_INSIDE set
		// of codes; it never reaches m_location.
		po.m_oldLocation = loc;
		po.m_multiple = multiple;
		po.m_applicabilityCondition = condition;
		po.m_newTab = newTab;
		po.m_popupWindow = popup;

		return po;
	}

	/**
	 * Writes one operation element indented by ident, adding each optional attribute only when its
	 * field differs from the default, so a plain operation yields just name and type. With a
	 * helper, the name passes through the helper's getString and encodeStringWithTags. The other
	 * text attributes are always escaped with ParserUtils.toXMLString.
	 */
	public String toXML(int ident, IXMLHelper helper) {
		StringBuffer ret = new StringBuffer();

		Utils.identLine(ident, ret);
		// Using XMLParser.ELEMENT_TAG keeps the tag written here the same as the end tag that the
		// reader waits for.
		ret.append("<").append(XMLParser.ELEMENT_TAG);
		ret.append(" name=\"");

		if (helper == null) ret.append(ParserUtils.toXMLString(m_name));
		else ret.append(helper.encodeStringWithTags(helper.getString(null, m_name)));

		ret.append("\"");
		// An unknown type code writes type="". fromXMLType maps that to -1, and XMLParser rejects
		// it with "Unknown operation type", so only the listed codes survive a round trip.
		ret.append(" type=\"").append(getXMLType(m_type)).append("\"");

		if (m_operand != null) ret.append(" operand=\"").append(ParserUtils.toXMLString(m_operand)).append("\"");

		if (m_params != null) ret.append(" parameters=\"").append(ParserUtils.toXMLString(m_params)).append("\"");

		if (m_elemId != null) ret.append(" elem_id=\"").append(ParserUtils.toXMLString(m_elemId)).append("\"");

		if (m_backgroundColor != null) ret.append(" bgnd_color=\"").append(ParserUtils.toXMLString(m_backgroundColor)).append("\"");

		if (m_textColor != null) ret.append(" text_color=\"").append(ParserUtils.toXMLString(m_textColor)).append("\"");

		if (m_cssClass != null) ret.append(" css_class=\"").append(ParserUtils.toXMLString(m_cssClass)).append("\"");

		if (m_multiple) ret.append(" applicable_to_multiple_items=\"true\"");

		// The applicability condition is written only when there is no helper or when the helper
		// is exporting. A helper that is not exporting drops it.
		if (((helper == null) || helper.forExport()) && (m_applicabilityCondition != null)) ret.append(" applicability_condition=\"").append(ParserUtils.toXMLString(m_applicabilityCondition)).append("\"");

		if (m_imageName != null) {
			// Without a helper, or when exporting, the image becomes a plain image attribute.
			// Otherwise helper.encodeImage appends its own form of the image straight into ret.
			if ((helper == null) || helper.forExport()) ret.append(" image=\"").append(ParserUtils.toXMLString(m_imageName)).append("\"");
			else helper.encodeImage(m_imageName, "", ret);
		}

		if (m_location != LOCATION_DEFAULT) ret.append(" location=\"").append(encodeLocation(m_location)).append("\"");

		if (!m_useImage) ret.append(" display_image=\"false\"");

		if (!m_useText) ret.append(" display_text=\"false\"");

		if (m_newTab) ret.append(" new_tab=\"true\"");

		if (m_popupWindow) ret.append(" popup_window=\"true\"");

		if (m_samePanel) ret.append(" same_panel=\"true\"");

		if (m_modelessWindow) ret.append(" modeless_window=\"true\"");

		if (m_isDefault) ret.append(" is_default=\"true\"");

		if (m_multiFileUpload) ret.append(" mfu=\"true\"");

		if (m_saveForm) ret.append(" save_form=\"true\"");

		if (m_noAutoRefresh) ret.append(" no_auto_refresh=\"true\"");

		if (m_disableExecuting) ret.append(" disable_executing=\"true\"");

		if (m_width != -1) ret.append(" width=\"").append(m_width).append("\"");

		// The start tag is always closed with a body, even when no description or nested data
		// follows.
		ret.append("> \r\n");

		// The description is escaped and written on its own line, indented two more than the
		// element.
		if (m_descr != null) {
			Utils.identLine(ident + 2, ret);
			ret.append("<description>").append(ParserUtils.toXMLString(m_descr)).append("</description> \r\n");
		}

		// Nested settings are written with indent 0, whatever ident is.
		if (m_windowData != null) ret.append(m_windowData.toXML(0, helper));

		if (m_newTabData != null) ret.append(m_newTabData.toXML(0, helper));

		// No line break follows the end tag.
		Utils.identLine(ident, ret);
		ret.append("</").append(XMLParser.ELEMENT_TAG).append(">");

		return ret.toString();
	}

	/**
	 * Turns a LOCATION_* placement code into its XML name. LOCATION_DEFAULT and any unknown code
	 * give "default", which decodeLocation maps back to LOCATION_DEFAULT.
	 */
	public static String encodeLocation(int location) {
		if (location == LOCATION_APP_MENU_BOTTOM) return "app_menu_bottom";
		else if (location == LOCATION_APP_MENU_TOP) return "app_menu_top";
		else if (location == LOCATION_APP_MENU_LEFT) return "app_menu_left";
		else if (location == LOCATION_APP_MENU_RIGHT) return "app_menu_right";
		else if (location == LOCATION_BOTTOM_TOOLBAR) return "bottom_toolbar";
		else if (location == LOCATION_TOP_TOOLBAR) return "top_toolbar";
		else if (location == LOCATION_LEFT_TOOLBAR) return "left_toolbar";
		else if (location == LOCATION_RIGHT_TOOLBAR) return "right_toolbar";
		else if (location == LOCATION_TOOLBOX) return "toolbox";

		return "default";
	}

	/**
	 * Inverse of encodeLocation, ignoring case: "Top_Toolbar" gives LOCATION_TOP_TOOLBAR, while
	 * any unmatched text, including "default", gives LOCATION_DEFAULT.
	 */
	public static int decodeLocation(String location) {
		if (location.equalsIgnoreCase("app_menu_bottom")) return LOCATION_APP_MENU_BOTTOM;
		else if (location.equalsIgnoreCase("app_menu_top")) return LOCATION_APP_MENU_TOP;
		else if (location.equalsIgnoreCase("app_menu_left")) return LOCATION_APP_MENU_LEFT;
		else if (location.equalsIgnoreCase("app_menu_right")) return LOCATION_APP_MENU_RIGHT;
		else if (location.equalsIgnoreCase("bottom_toolbar")) return LOCATION_BOTTOM_TOOLBAR;
		else if (location.equalsIgnoreCase("top_toolbar")) return LOCATION_TOP_TOOLBAR;
		else if (location.equalsIgnoreCase("left_toolbar")) return LOCATION_LEFT_TOOLBAR;
		else if (location.equalsIgnoreCase("right_toolbar")) return LOCATION_RIGHT_TOOLBAR;
		else if (location.equalsIgnoreCase("toolbox")) return LOCATION_TOOLBOX;

		return LOCATION_DEFAULT;
	}

	/**
	 * Maps a type code to its XML name, which is usually the constant's name in lower case. The
	 * exceptions are EXPORT_EXCEL as "export_xlsx", DELETE_ALL_REFS as "delete_all" and SCRIPT as
	 * "custom_script". Any unknown code gives "".
	 */
	public static String getXMLType(int operType) {
		String type = "";

		if (operType == CREATE_DOCUMENT) type = "create_document";
		else if (operType == DELETE_OBJECT) type = "delete_object";
		else if (operType == EDIT_OBJECT) type = "edit_object";
		else if (operType == RUN_QUERY) type = "run_query";
		else if (operType == START_PROCESS) type = "start_process";
		else if (operType == VIEW_OBJECT) type = "view_object";
		else if (operType == CREATE_OBJECT) type = "create_object";
		else if (operType == IMAGE_GALLERY) type = "image_gallery";
		else if (operType == ADD_NEW_RECORD) type = "add_new_record";
		else if (operType == ADD_NEW_REF) type = "add_new_ref";
		else if (operType == DELETE_ALL_REFS) type = "delete_all";
		else if (operType == ADD_REF) type = "add_ref";
		else if (operType == CLOSE_FORM) type = "close_form";
		else if (operType == EXPORT_CSV) type = "export_csv";
		else if (operType == EXPORT_EXCEL) type = "export_xlsx";
		else if (operType == EXPORT_HTML) type = "export_html";
		else if (operType == EXPORT_PDF) type = "export_pdf";
		else if (operType == FORM_NEXT) type = "form_next";
		else if (operType == FORM_PREV) type = "form_prev";
		else if (operType == REFRESH) type = "refresh";
		else if (operType == SAVE_FORM) type = "save_form";
		else if (operType == SAVE_SETTINGS) type = "save_settings";
		else if (operType == RESTORE_SETTINGS) type = "restore_settings";
		else if (operType == TRAVERSAL_PREV) type = "traversal_prev";
		else if (operType == TRAVERSAL_NEXT) type = "traversal_next";
		else if (operType == TRAVERSAL_FIRST) type = "traversal_first";
		else if (operType == TRAVERSAL_LAST) type = "traversal_last";
		else if (operType == GC_SYNC) type = "gc_sync";
		else if (operType == IMPORT_ICS) type = "import_ics";
		else if (operType == EXPORT_ICS) type = "export_ics";
		else if (operType == SORT) type = "sort";
		else if (operType == VIEW_PRESENTATION) type = "view_presentation";
		else if (operType == SAVE_INLINE_EDITS) type = "save_inline_edits";
		else if (operType == CF_SYNC) type = "cf_sync";
		else if (operType == SCRIPT) type = "custom_script";

		return type;
	}

	/**
	 * Inverse of getXMLType, ignoring case. -1 signals an unknown name, which XMLParser turns into
	 * a SAXException. typeName must not be null, since equalsIgnoreCase is called on it.
	 */
	public static int fromXMLType(String typeName) {
		int type = -1;

		if (typeName.equalsIgnoreCase("create_document")) type = CREATE_DOCUMENT;
		else if (typeName.equalsIgnoreCase("delete_object")) type = DELETE_OBJECT;
		else if (typeName.equalsIgnoreCase("edit_object")) type = EDIT_OBJECT;
		else if (typeName.equalsIgnoreCase("run_query")) type = RUN_QUERY;
		else if (typeName.equalsIgnoreCase("start_process")) type = START_PROCESS;
		else if (typeName.equalsIgnoreCase("view_object")) type = VIEW_OBJECT;
		else if (typeName.equalsIgnoreCase("create_object")) type = CREATE_OBJECT;
		else if (typeName.equalsIgnoreCase("image_gallery")) type = IMAGE_GALLERY;
		else if (typeName.equalsIgnoreCase("add_new_record")) type = ADD_NEW_RECORD;
		else if (typeName.equalsIgnoreCase("add_new_ref")) type = ADD_NEW_REF;
		else if (typeName.equalsIgnoreCase("add_ref")) type = ADD_REF;
		else if (typeName.equalsIgnoreCase("delete_all")) type = DELETE_ALL_REFS;
		else if (typeName.equalsIgnoreCase("close_form")) type = CLOSE_FORM;
		else if (typeName.equalsIgnoreCase("export_csv")) type = EXPORT_CSV;
		else if (typeName.equalsIgnoreCase("export_xlsx")) type = EXPORT_EXCEL;
		else if (typeName.equalsIgnoreCase("export_html")) type = EXPORT_HTML;
		else if (typeName.equalsIgnoreCase("export_pdf")) type = EXPORT_PDF;
		else if (typeName.equalsIgnoreCase("form_next")) type = FORM_NEXT;
		else if (typeName.equalsIgnoreCase("form_prev")) type = FORM_PREV;
		else if (typeName.equalsIgnoreCase("refresh")) type = REFRESH;
		else if (typeName.equalsIgnoreCase("save_form")) type = SAVE_FORM;
		else if (typeName.equalsIgnoreCase("save_settings")) type = SAVE_SETTINGS;
		else if (typeName.equalsIgnoreCase("restore_settings")) type = RESTORE_SETTINGS;
		else if (typeName.equalsIgnoreCase("traversal_prev")) type = TRAVERSAL_PREV;
		else if (typeName.equalsIgnoreCase("traversal_next")) type = TRAVERSAL_NEXT;
		else if (typeName.equalsIgnoreCase("traversal_first")) type = TRAVERSAL_FIRST;
		else if (typeName.equalsIgnoreCase("traversal_last")) type = TRAVERSAL_LAST;
		else if (typeName.equalsIgnoreCase("gc_sync")) type = GC_SYNC;
		else if (typeName.equalsIgnoreCase("import_ics")) type = IMPORT_ICS;
		else if (typeName.equalsIgnoreCase("export_ics")) type = EXPORT_ICS;
		else if (typeName.equalsIgnoreCase("sort")) type = SORT;
		else if (typeName.equalsIgnoreCase("view_presentation")) type = VIEW_PRESENTATION;
		else if (typeName.equalsIgnoreCase("save_inline_edits")) type = SAVE_INLINE_EDITS;
		else if (typeName.equalsIgnoreCase("cf_sync")) type = CF_SYNC;
		else if (typeName.equalsIgnoreCase("custom_script")) type = SCRIPT;

		return type;
	}

	/**
	 * Parses a string holding one operation element and returns the filled instance, or null if
	 * anything fails. Malformed XML, a SAXException from XMLParser over a missing name or type,
	 * and a NumberFormatException from a non-numeric width all end in the catch below. The root
	 * element's tag is not checked: its attributes are read as the operation's whatever it is
	 * named.
	 */
	public static PanelOperation fromXML(String xml) {
		SAXParserFactory spf = SAXParserFactory.newInstance();
		StringReader reader = null;
		XMLParser parser = new XMLParser();

		try {
			// keep external entities and DTDs from being resolved
			try {
				spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
				spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				spf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			}
			catch (Exception e) {
			}

			SAXParser sp = spf.newSAXParser();
			XMLReader xr = sp.getXMLReader();

			xr.setContentHandler(parser);

			reader = new StringReader(xml);
			xr.parse(new InputSource(reader));

			// parser.m_oper was created together with this XMLParser, so every call returns a new
			// instance that is not shared with any other call.
			return parser.m_oper;
		}
		catch (Exception pce) {
		}
		finally {
			if (reader != null) {
				try {
					reader.close();
				}
				catch (Exception e) {
				}
			}
		}

		return null;
	}

	/**
	 * Builds the schema used by asDataObject; the nested attribute types come from temporary
	 * WindowData and NewTabData instances. s_sdoType is assigned before any attribute is added, so
	 * an exception swallowed below leaves it holding only the attributes added up to that point.
	 */
	private void initType() {
		s_sdoType = new SDOType("EntityFormOperation");

		try {
			s_sdoType.addAttribute(ATTR_OPER_NAME, SDOType.STRING);
			s_sdoType.addAttribute(ATTR_OPER_OPER, SDOType.STRING);
			s_sdoType.addAttribute(ATTR_OPER_TYPE, SDOType.INT32);
			s_sdoType.addAttribute(ATTR_OPER_PARAMS, SDOType.STRING);
			s_sdoType.addAttribute(ATTR_OPER_MULTIPLE, SDOType.BOOLEAN);
			s_sdoType.addAttribute(ATTR_OPER_CONDITION, SDOType.STRING);
			s_sdoType.addAttribute(ATTR_OPER_IMAGE, SDOType.STRING);
			s_sdoType.addAttribute(ATTR_OPER_USE_IMAGE, SDOType.BOOLEAN);
			s_sdoType.addAttribute(ATTR_OPER_USE_TEXT, SDOType.BOOLEAN);
			s_sdoType.addAttribute(ATTR_OPER_DESCR, SDOType.STRING);
			s_sdoType.addAttribute(ATTR_OPER_NEW_TAB, SDOType.BOOLEAN);
			s_sdoType.addAttribute(ATTR_OPER_POPUP, SDOType.BOOLEAN);
			s_sdoType.addAttribute(ATTR_OPER_SAME_PANEL, SDOType.BOOLEAN);
			s_sdoType.addAttribute(ATTR_OPER_MODELESS, SDOType.BOOLEAN);
			s_sdoType.addAttribute(ATTR_OPER_WINDOW_DATA, new WindowData().getSDOType());
			s_sdoType.addAttribute(ATTR_OPER_NEWTAB_DATA, new NewTabData().getSDOType());
			s_sdoType.addAttribute(ATTR_OPER_DEFAULT, SDOType.BOOLEAN);
			s_sdoType.addAttribute(ATTR_OPER_WIDTH, SDOType.INT32);
			s_sdoType.addAttribute(ATTR_MFU, SDOType.BOOLEAN);
			s_sdoType.addAttribute(ATTR_SAVE_FORM, SDOType.BOOLEAN);
			s_sdoType.addAttribute(ATTR_ELEM_ID, SDOType.STRING);
			s_sdoType.addAttribute(ATTR_NO_REFRESH, SDOType.BOOLEAN);
			s_sdoType.addAttribute(ATTR_DISABLE_EXEC, SDOType.BOOLEAN);
			s_sdoType.addAttribute(ATTR_LOCATION, SDOType.INT32);
			s_sdoType.addAttribute(ATTR_BGND_COLOR, SDOType.STRING);
			s_sdoType.addAttribute(ATTR_TEXT_COLOR, SDOType.STRING);
			s_sdoType.addAttribute(ATTR_CSS_CLASS, SDOType.STRING);
		}
		catch (Exception dee) {
		}
	}

	/**
	 * SAX handler that fills one PanelOperation. startElement(Attributes) reads the operation
	 * element's attributes. The protected overrides below supply the base class's hooks:
	 * createSubParser for nested settings, handleEndChild to collect their results, and
	 * supportsCharBuffer with handleCharBuffer for description text.
	 */
	public static class XMLParser extends AbstractXMLParser implements ContentHandler {
		public static final String ELEMENT_TAG = "operation";

		/**
		 * Public so that fromXML can take the result once parsing ends; it starts out as a fresh
		 * PanelOperation.
		 */
		public PanelOperation m_oper;

		public XMLParser() {
			m_oper = new PanelOperation();
		}

		/**
		 * Name and a recognised type are required, or a SAXException is thrown. Every other
		 * attribute is optional. Boolean flags change only on the text "true", or "false" for the
		 * two display flags, ignoring case, so display_image="FALSE" hides the image while "no"
		 * leaves the default.
		 */
		public int startElement(Attributes attributes) throws SAXException {
			m_oper.m_name = attributes.getValue("name");

			if (m_oper.m_name == null) throw new SAXException("Operation name is not specified");

			String value = attributes.getValue("type");

			if (value == null) throw new SAXException("Type of the operation not specified " + m_oper.m_name);

			int type = PanelOperation.fromXMLType(value);

			if (type == -1) throw new SAXException("Unknown operation type");

			m_oper.m_type = type;
			m_oper.m_operand = attributes.getValue("operand");
			m_oper.m_params = attributes.getValue("parameters");
			m_oper.m_elemId = attributes.getValue("elem_id");
			m_oper.m_backgroundColor = attributes.getValue("bgnd_color");
			m_oper.m_textColor = attributes.getValue("text_color");
			m_oper.m_cssClass = attributes.getValue("css_class");

			value = attributes.getValue("location");

			// An unrecognised location name decodes to LOCATION_DEFAULT instead of failing.
			if (value != null) m_oper.m_location = decodeLocation(value);

			value = attributes.getValue("applicable_to_multiple_items");

			if ((value != null) && value.equalsIgnoreCase("true")) m_oper.m_multiple = true;

			m_oper.m_applicabilityCondition = attributes.getValue("applicability_condition");
			m_oper.m_imageName = attributes.getValue("image");

			value = attributes.getValue("display_image");

			if ((value != null) && value.equalsIgnoreCase("false")) m_oper.m_useImage = false;

			value = attributes.getValue("display_text");

			if ((value != null) && value.equalsIgnoreCase("false")) m_oper.m_useText = false;

			value = attributes.getValue("new_tab");

			if ((value != null) && value.equalsIgnoreCase("true")) m_oper.m_newTab = true;

			value = attributes.getValue("popup_window");

			if ((value != null) && value.equalsIgnoreCase("true")) m_oper.m_popupWindow = true;

			value = attributes.getValue("same_panel");

			if ((value != null) && value.equalsIgnoreCase("true")) m_oper.m_samePanel = true;

			value = attributes.getValue("modeless_window");

			if ((value != null) && value.equalsIgnoreCase("true")) m_oper.m_modelessWindow = true;

			value = attributes.getValue("is_default");

			if ((value != null) && value.equalsIgnoreCase("true")) m_oper.m_isDefault = true;

			value = attributes.getValue("width");

			// A non-numeric width throws NumberFormatException, which is not a SAXException; it
			// leaves the parse, and fromXML catches it as a general exception and returns null.
			if (value != null) m_oper.m_width = Integer.parseInt(value);

			value = attributes.getValue("mfu");

			if ((value != null) && value.equalsIgnoreCase("true")) m_oper.m_multiFileUpload = true;

			value = attributes.getValue("save_form");

			if ((value != null) && value.equalsIgnoreCase("true")) m_oper.m_saveForm = true;

			value = attributes.getValue("no_auto_refresh");

			if ((value != null) && value.equalsIgnoreCase("true")) m_oper.m_noAutoRefresh = true;

			value = attributes.getValue("disable_executing");

			if ((value != null) && value.equalsIgnoreCase("true")) m_oper.m_disableExecuting = true;

			return IXMLParser.CONTINUE_REQUEST;
		}

		/**
		 * The tag that ends this parser's element, the same one toXML writes.
		 */
		protected String getEndElement() {
			return ELEMENT_TAG;
		}

		/**
		 * Only modeless_data and new_tab_data get sub-parsers; anything else gets null, including
		 * description, which is gathered as text instead.
		 */
		protected IXMLParser createSubParser(String elementName, Attributes attributes) {
			if (elementName.equalsIgnoreCase("modeless_data")) return new WindowData.XMLParser();
			else if (elementName.equalsIgnoreCase("new_tab_data")) return new NewTabData.XMLParser();

			return null;
		}

		/**
		 * Copies the finished sub-parser's result onto the operation. A later modeless_data or
		 * new_tab_data element overwrites the one read before it.
		 */
		protected void handleEndChild() {
			if (m_subParser instanceof WindowData.XMLParser) m_oper.m_windowData = ((WindowData.XMLParser)m_subParser).m_data;
			else if (m_subParser instanceof NewTabData.XMLParser) m_oper.m_newTabData = ((NewTabData.XMLParser)m_subParser).m_data;
		}

		/**
		 * Takes the text gathered in m_charBuffer as the description.
		 */
		protected void handleCharBuffer(String localName) {
			if (localName.equalsIgnoreCase("description")) m_oper.m_descr = m_charBuffer.toString();
		}

		/**
		 * Asks for text buffering only for the description element.
		 */
		protected boolean supportsCharBuffer(String localName) {
			return localName.equalsIgnoreCase("description");
		}

		/**
		 * m_oper.m_name stays null only until the first element is handled, since
		 * startElement(Attributes) either sets it or throws.
		 */
		public void startElement(String namespaceURI, String localName, String qName, Attributes attributes) throws SAXException {
			// Uses qName because a factory that is not namespace-aware may pass an empty
			// localName. The first element is the operation itself, which sets the name; the
			// description and the nested settings under it go to startChild.
			if (m_oper.m_name == null) startElement(attributes);
			else startChild(qName, attributes);
		}

		/**
		 * Uses qName, like startElement, so start and end names come from the same source.
		 */
		public void endElement(String nameSpaceURI, String localName, String qName) throws SAXException {
			endElement(qName);
		}

		/**
		 * This and the remaining ContentHandler callbacks have no work to do for this parser.
		 */
		public void endDocument() throws SAXException {
		}

		public void startPrefixMapping(String prefix, String uri) throws SAXException {
		}

		public void endPrefixMapping(String prefix) throws SAXException {
		}

		public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException {
		}

		public void processingInstruction(String target, String data) throws SAXException {
		}

		public void setDocumentLocator(Locator locator) {
		}

		public void skippedEntity(String name) throws SAXException {
		}

		public void startDocument() throws SAXException {
		}
	}
}
