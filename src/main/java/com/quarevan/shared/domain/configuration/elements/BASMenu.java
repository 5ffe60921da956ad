/*
 * Models a navigation menu as a tree of items under a root folder, and converts it to and from two
 * stored forms: attribute-keyed data objects and an XML element. Items join the tree through
 * addItem, which takes ids from a per-menu counter, and recursive helpers walk the tree
 * depth-first for lookup, listing, path building and depth. asDataObject flattens the tree into an
 * array in which each item records its parent's id, and initialiseFromDataObject rebuilds the
 * links by matching those ids. The nested parsers read the XML that toXML writes, with one parser
 * per menu_item element and sub-parsers for child items and attached data. Static factories build
 * three preset menus.
 */
package com.quarevan.shared.domain.configuration.elements;

import com.quarevan.shared.data.BadgeData;
import com.quarevan.shared.data.IconInfo;
import com.quarevan.shared.data.NewTabData;
import com.quarevan.shared.data.WindowData;
import com.quarevan.shared.domain.configuration.IConfigurationSaveable;
import com.quarevan.shared.domain.configuration.VersionInfo;
import com.quarevan.shared.utils.Utils;
import com.quarevan.shared.xml.AbstractXMLParser;
import com.quarevan.shared.xml.IXMLHelper;
import com.quarevan.shared.xml.IXMLParser;
import com.quarevan.shared.xml.ParserUtils;

import java.io.StringReader;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.openadaptor.dataobjects.DOType;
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

public class BASMenu implements IConfigurationSaveable
{	
	/**
	 * Item type codes held in each item's m_type. Data objects store them as raw numbers, while
	 * XML stores them as names through the mappings in BASMenuItem.toXML and its parser, so a
	 * code's value and its XML name both have to stay stable for stored menus to load unchanged.
	 */
	public static final int MENU_ITEM_TYPE_FOLDER = 0;
	public static final int MENU_ITEM_TYPE_CREATE_ENTITY = 1;
	public static final int MENU_ITEM_TYPE_START_PROCESS = 2;
	public static final int MENU_ITEM_TYPE_RUN_QUERY = 3;
	public static final int MENU_ITEM_TYPE_UDQ = 4;
	public static final int MENU_ITEM_TYPE_ACTIVE_PROCESSES = 5;
	public static final int MENU_ITEM_TYPE_CREATE_DOCUMENT = 7;
	public static final int MENU_ITEM_TYPE_SEARCH = 8;
	public static final int MENU_ITEM_TYPE_LOGOUT = 9;
	public static final int MENU_ITEM_TYPE_SHOW_ALL_OBJECTS = 10;
	public static final int MENU_ITEM_TYPE_CHANGE_USER_DETAILS = 11;
	public static final int MENU_ITEM_TYPE_IMPORT = 12;
	public static final int MENU_ITEM_TYPE_EXPORT = 14;
	public static final int MENU_ITEM_TYPE_LOGIN = 15;
	public static final int MENU_ITEM_TYPE_HOME_PAGE = 16;
	
	public static final int MENU_ITEM_TYPE_BS_MGMT_BS_LIST = 18;
	public static final int MENU_ITEM_TYPE_BS_MGMT_BS_CREATE = 19;
	public static final int MENU_ITEM_TYPE_BS_MGMT_BSV_LIST = 20;
	public static final int MENU_ITEM_TYPE_BS_MGMT_BSV_PUBLISH = 21;
	
	public static final int MENU_ITEM_TYPE_URL = 22;
	public static final int MENU_ITEM_TYPE_SHOW_PRESENTATION = 23;
	public static final int MENU_ITEM_TYPE_LOG_MANAGEMENT = 24;
	public static final int MENU_ITEM_TYPE_REGISTER_USER = 25;
	public static final int MENU_ITEM_TYPE_ABOUT = 26;
	
	public static final int MENU_ITEM_TYPE_SYSTEM_SETTINGS = 27;
	public static final int MENU_ITEM_TYPE_UDD = 28;
	
	public static final int MENU_ITEM_TYPE_RUN_UDD = 29;
	public static final int MENU_ITEM_TYPE_RUN_UDQ = 30;
	
	public static final int MENU_ITEM_TYPE_THEMES = 31;
	
	public static final int MENU_ITEM_TYPE_LOCALES = 32;
	public static final int MENU_ITEM_TYPE_EDIT_LOCALE = 33;
	
	public static final int MENU_ITEM_TYPE_TEXT = 34;
	public static final int MENU_ITEM_TYPE_INPUT = 35;
	public static final int MENU_ITEM_TYPE_SHOW_LEFT_FRAME = 36;
	public static final int MENU_ITEM_TYPE_SHOW_RIGHT_FRAME = 37;
	public static final int MENU_ITEM_TYPE_SHOW_CONTENT_PANEL = 38;
	public static final int MENU_ITEM_TYPE_GO_BACK = 39;
	public static final int MENU_ITEM_TYPE_JAVASCRIPT = 40;
	
	public static final int MENU_ITEM_TYPE_NEW_UDP = 50;	
	public static final int MENU_ITEM_TYPE_MANAGE_UDP = 51;
	public static final int MENU_ITEM_TYPE_CONFIG_UDP = 52;
	public static final int MENU_ITEM_TYPE_MANAGE_UDP_EVENTS = 53;
	public static final int MENU_ITEM_TYPE_MANAGE_EMAIL_TEMPLATES = 54;
	
	public static final int MENU_ITEM_TYPE_UDIT_NEW_EXPORT = 55;
	public static final int MENU_ITEM_TYPE_UDIT_NEW_IMPORT = 56;
	public static final int MENU_ITEM_TYPE_MANAGE_UDIT = 57;
	public static final int MENU_ITEM_TYPE_MANAGE_UDIT_EVENTS = 58;
	public static final int MENU_ITEM_TYPE_RUN_UDP = 59;
	
	/**
	 * Layout codes for m_widgetType, stored as the raw number under WT in data objects and in the
	 * widget_type XML attribute.
	 */
	public static final int WIDGET_TYPE_MENU = 0;
	public static final int WIDGET_TYPE_TREE = 1;
	public static final int WIDGET_TYPE_TOOLBAR = 2;
	public static final int WIDGET_TYPE_PANELBAR = 3;
	public static final int WIDGET_TYPE_LIST = 4;
	
	/**
	 * Top of the item tree. The constructor makes it a folder with id 0 and no parent, and
	 * initialiseFromDataObject and the XML parser replace it wholesale.
	 */
	private BASMenuItem m_root;
	/**
	 * Id that addItem gives to the next item. It is saved as LastId and next_id, so ids handed out
	 * after a reload continue from the saved counter rather than restarting at 0.
	 */
	private int m_nextAvailableId;
	private boolean m_fullScreen;
	private int m_widgetType = WIDGET_TYPE_MENU;
	/**
	 * Button size code: 0 is written as no attribute, 1 as "medium" and 2 as "large" by toXML, and
	 * the parser maps those words back.
	 */
	private int m_buttonSize = 0;
	private int m_iconPos = EntityForm.POS_LEFT;
	private String m_cssClass;
	private String m_cssStyle;
	private String m_initScript;
	private String m_renderScript;
	private String m_header;
	private String m_footer;

	
	/**
	 * Data-object schema shared by every menu. It is built by initType the first time a menu is
	 * constructed.
	 */
	private static SDOType s_type;
	
	/**
	 * Keys under which asDataObject stores each setting. Data objects saved earlier are read back
	 * by these exact names, so renaming one drops that setting on load.
	 */
	private static final String ATTR_ITEMS = "Items";
	private static final String ATTR_LAST_ID = "LastId";
	private static final String ATTR_FULL_SCREEN = "FS";
	private static final String ATTR_BUT_SIZE = "BS";
	private static final String ATTR_ICON_POS = "IP";
	private static final String ATTR_CSS_CLASS = "CSSC";
	private static final String ATTR_CSS_STYLE = "CSSS";
	private static final String ATTR_INIT_SCRIPT = "ISCR";
	private static final String ATTR_RENDER_SCRIPT = "RSCR";
	private static final String ATTR_WIDGET_TYPE = "WT";
	private static final String ATTR_HEADER = "HD";
	private static final String ATTR_FOOTER = "FT";
	
	// obsolete
	private static final String ATTR_IS_TREE = "Tree";
	/**
	 * Together with ATTR_IS_TREE, read by initialiseFromDataObject only as a fallback for the
	 * widget type. asDataObject never writes either key and initType does not declare them.
	 */
	private static final String ATTR_TREE_STYLE = "TST";
	
	/**
	 * Starts with a lone root folder that takes id 0, so the counter moves to 1 and the first item
	 * added gets id 1.
	 */
	public BASMenu()
	{
		m_root = new BASMenuItem("Main Menu", MENU_ITEM_TYPE_FOLDER);
		m_nextAvailableId = 0;
		m_root.setParent(null);
		m_root.setId(m_nextAvailableId++);
		
		// Builds the shared schema on first use, so asDataObject and getSDOType have a type to
		// work with.
		if (s_type == null)
			initType();
	}
	
	public BASMenuItem getRoot()
	{
		return m_root;
	}
	
	/**
	 * Returns the root and every descendant in pre-order: each parent comes before its children
	 * and siblings keep their list order. For a root with children A and B, where A has child C,
	 * the order is root, A, C, B. asDataObject relies on this order.
	 */
	public Collection getAllItems()
	{
		Vector items = new Vector();
		getItemsRec(m_root, items);
		return items;
	}
	
	public int getButtonSize()
	{
		return m_buttonSize;
	}
	
	public void setButtonSize(int s)
	{
		m_buttonSize = s;
	}
	
	public int getIconPosition()
	{
		return m_iconPos;
	}
	
	public void setIconPosition(int p)
	{
		m_iconPos = p;
	}
	
	public boolean isFullScreen()
	{
		return m_fullScreen;
	}
	
	public void setFullScreen(boolean v)
	{
		m_fullScreen = v;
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
	
	public void setCSSClass(String c)
	{
		m_cssClass = c;
	}
	
	public String getHeader()
	{
		return m_header;
	}
	
	public void setHeader(String h)
	{
		m_header = h;
	}
	
	public String getFooter()
	{
		return m_footer;
	}
	
	public void setFooter(String f)
	{
		m_footer = f;
	}
	
	public String getInitScript()
	{
		return m_initScript;
	}
	
	public void setInitScript(String s)
	{
		m_initScript = s;
	}
	
	public String getRenderScript()
	{
		return m_renderScript;
	}
	
	public void setRenderScript(String s)
	{
		m_renderScript = s;
	}
	
	public int getWidgetType()
	{
		return m_widgetType;
	}
	
	public void setWidgetType(int type)
	{
		m_widgetType = type;
	}
	
	/**
	 * Attaches itemToAdd as the last child of parent and returns true, or returns false without
	 * changing anything when parent is not a node of this tree (matched by identity).
	 */
	public boolean addItem(BASMenuItem itemToAdd, BASMenuItem parent)
	{
		if (!findItem(parent))
			return false;
		
		// Each added item takes the next counter value, so ids increase in insertion order and are
		// never reused, even after removeItem.
		itemToAdd.setId(m_nextAvailableId++);
		itemToAdd.setParent(parent);
		// Any children the item already had are dropped, so only a single node is attached.
		// Building a subtree means adding each child afterwards with this method.
		itemToAdd.getChildren().clear();
		
		LinkedList children = parent.getChildren();
		children.add(itemToAdd);
		
		return true;
	}
	
	/**
	 * Detaches item from its parent and returns whether the parent's list actually held it. Items
	 * outside this tree give false.
	 */
	public boolean removeItem(BASMenuItem item)
	{
		if (!findItem(item))
			return false;
		
		BASMenuItem parent = item.getParent();
		
		boolean rc = false;
		// The root has no parent, so asking to remove the root leaves the tree as it is and
		// returns false.
		if (parent != null)
		{
			rc = parent.getChildren().remove(item);
			item.setParent(null);
		}
		
		return rc;
	}
	
	/**
	 * Depth-first search in pre-order. It returns the first item with the id, or null when none
	 * matches.
	 */
	public BASMenuItem getItemById(int itemId)
	{
		return findItemByIdRec(m_root, itemId);
	}
	
	/**
	 * Returns the first item of that type in pre-order, or null. The root is checked first, so
	 * asking for MENU_ITEM_TYPE_FOLDER in a default menu returns the root itself, because the root
	 * is a folder.
	 */
	public BASMenuItem getItemByType(int itemType)
	{
		return findItemByTypeRec(m_root, itemType);
	}
	
	/**
	 * Compares with a freshly built createStandardMenu tree through equals. Only item types,
	 * names, params and child order count, so ids and display settings such as widget type or CSS
	 * do not affect the result.
	 */
	public boolean isStandard()
	{
		BASMenu stMenu = BASMenu.createStandardMenu();
		return this.equals(stMenu);
	}
	
	/**
	 * Builds a slash-separated path of node names from the root down to item, or returns null when
	 * item is not in the tree.
	 */
	public String getNamesPath(BASMenuItem item, boolean includeRoot)
	{
		return getNamesPathRec(m_root, item, "", includeRoot);
	}
	
	/**
	 * Counts the levels of items below the root. A lone root gives 0, and the standard menu gives
	 * 2.
	 */
	public int getMaxNumberOfLevels()
	{
		return getMaxNumberOfLevelsRec(m_root, 0);
	}
	
	/**
	 * Takes the part of contextPath before the first slash and returns the id of the root child
	 * whose path node equals it, or -1 when none does. Only direct children of the root are
	 * checked.
	 */
	public int getFirstLevelItemId(String contextPath)
	{
		int idx = contextPath.indexOf("/");
		// With no slash, the whole string is the first-level name. For example, "Standard/Import"
		// is matched against "Standard".
		String horizMenuItemName = idx == -1 ? contextPath :contextPath.substring(0, idx);
		LinkedList hItems = m_root.getChildren();
		ListIterator iter = hItems.listIterator();
		
		while (iter.hasNext())
		{
			BASMenuItem item = (BASMenuItem) iter.next();
			if (BASMenuItem.generateMenuPathNode(item.getName()).equals(horizMenuItemName))
				return item.getId();
		}
		
		return -1;
	}
	
	/**
	 * Returns how many levels hang below itemToCheck. Every call passes 0 as curLevels, so a leaf
	 * gives 0 and a node with children gives 1 plus the deepest child's count.
	 */
	private int getMaxNumberOfLevelsRec(BASMenuItem itemToCheck, int curLevels)
	{
		int childLevels = 0;
		LinkedList children = itemToCheck.getChildren();
		ListIterator iter = children.listIterator();
		while (iter.hasNext())
		{
			BASMenuItem child = (BASMenuItem) iter.next();
			int numLevels = getMaxNumberOfLevelsRec(child, 0);
			if (numLevels > childLevels)
				childLevels = numLevels;
		}
		
		// Worked case: in the standard menu the Standard folder has only leaf children and gives
		// 0+1+0=1, Logout is a leaf and gives 0, and the root gives 0+1+1=2.
		return children.size() == 0 ? curLevels : curLevels + 1 + childLevels;
	}
	
	/**
	 * Two menus are equal when their root items compare equal. Item equality recurses through the
	 * children, so this compares the whole tree shape but none of the menu-level settings.
	 */
	public boolean equals(Object o)
	{
		if (!(o instanceof BASMenu))
			return false;
		
		BASMenu that = (BASMenu) o;
		return m_root.equals(that.m_root);
	}
	
	/**
	 * Tree shape: root (id 0), then the Standard folder (id 1) holding eleven actions with ids 2
	 * to 12, then Logout (id 13) as a second root child. The counter ends at 14.
	 */
	public static BASMenu createStandardMenu()
	{
		BASMenu menu = new BASMenu();
		BASMenuItem root = menu.getRoot();
		
		BASMenuItem standardFolder = new BASMenuItem("Standard", MENU_ITEM_TYPE_FOLDER);
		menu.addItem(standardFolder, root);
		
		menu.addItem(new BASMenuItem("New Object", MENU_ITEM_TYPE_CREATE_ENTITY), standardFolder);
		// The third constructor argument sets the popup-window flag, so only Search Objects opens
		// as a popup in this preset.
		menu.addItem(new BASMenuItem("Search Objects", MENU_ITEM_TYPE_SEARCH, true), standardFolder);
		menu.addItem(new BASMenuItem("Start Process", MENU_ITEM_TYPE_START_PROCESS), standardFolder);
		
		menu.addItem(new BASMenuItem("Documents", MENU_ITEM_TYPE_CREATE_DOCUMENT), standardFolder);
		menu.addItem(new BASMenuItem("Import", MENU_ITEM_TYPE_IMPORT), standardFolder);
		menu.addItem(new BASMenuItem("Export", MENU_ITEM_TYPE_EXPORT), standardFolder);
		
		menu.addItem(new BASMenuItem("Active Processes", MENU_ITEM_TYPE_ACTIVE_PROCESSES), standardFolder);
		menu.addItem(new BASMenuItem("Change login details", MENU_ITEM_TYPE_CHANGE_USER_DETAILS), standardFolder);
		menu.addItem(new BASMenuItem("System settings", MENU_ITEM_TYPE_SYSTEM_SETTINGS), standardFolder);
		menu.addItem(new BASMenuItem("Upload version", MENU_ITEM_TYPE_BS_MGMT_BSV_PUBLISH), standardFolder);
		
		menu.addItem(new BASMenuItem("Home Page", MENU_ITEM_TYPE_HOME_PAGE), standardFolder);
		
		BASMenuItem logout = new BASMenuItem("Logout", MENU_ITEM_TYPE_LOGOUT);
		menu.addItem(logout, root);
		
		return menu;
	}
	
	/**
	 * Preset for a full-screen toolbar: a text item, then a right-aligned user folder holding
	 * profile, settings and logout entries.
	 */
	public static BASMenu createStandardTopMenu(String domainName)
	{
		
		BASMenu menu = new BASMenu();
		menu.setFullScreen(true);
		menu.setWidgetType(WIDGET_TYPE_TOOLBAR);
		BASMenuItem root = menu.getRoot();
		
		BASMenuItem domainNameItem = new BASMenuItem("Business Space", MENU_ITEM_TYPE_TEXT);
		// The domain name, upper-cased, becomes the text item's single param. With a null name the
		// item has no params.
		if (domainName != null)
			domainNameItem.setParams(new String[] {domainName.toUpperCase()});
		menu.addItem(domainNameItem, root);
		
		BASMenuItem userFolder = new BASMenuItem("<<LoggedInSystemUser.LoginName>>", MENU_ITEM_TYPE_FOLDER);
		// Marks the user folder as the point where right alignment starts, and gives it an icon
		// built from IconInfo's string form.
		userFolder.setStartRightAlignment(true);
		userFolder.setImageName(new IconInfo("fa fa-user", null, null, null).toString());
		menu.addItem(userFolder, root);
		
		menu.addItem(new BASMenuItem("Profile", MENU_ITEM_TYPE_CHANGE_USER_DETAILS), userFolder);
		menu.addItem(new BASMenuItem("Settings", MENU_ITEM_TYPE_SYSTEM_SETTINGS), userFolder);
		menu.addItem(new BASMenuItem("Logout", MENU_ITEM_TYPE_LOGOUT), userFolder);
		
		return menu;
	}
	
	/**
	 * Preset for a panel bar: a home page link at the top, then an Admin folder with eight
	 * actions.
	 */
	public static BASMenu createStandardLeftMenu()
	{
		
		BASMenu menu = new BASMenu();
		menu.setWidgetType(WIDGET_TYPE_PANELBAR);
		
		BASMenuItem root = menu.getRoot();
		
		menu.addItem(new BASMenuItem("Home Page", MENU_ITEM_TYPE_HOME_PAGE), root);
		
		BASMenuItem standardFolder = new BASMenuItem("Admin", MENU_ITEM_TYPE_FOLDER);
		// The Admin folder starts expanded, which toXML writes as expanded="true".
		standardFolder.setExpanded(true);
		menu.addItem(standardFolder, root);
		
		menu.addItem(new BASMenuItem("New Object", MENU_ITEM_TYPE_CREATE_ENTITY), standardFolder);
		menu.addItem(new BASMenuItem("Search Objects", MENU_ITEM_TYPE_SEARCH, true), standardFolder);
		menu.addItem(new BASMenuItem("Start Process", MENU_ITEM_TYPE_START_PROCESS), standardFolder);
		
		menu.addItem(new BASMenuItem("Documents", MENU_ITEM_TYPE_CREATE_DOCUMENT), standardFolder);
		menu.addItem(new BASMenuItem("Import", MENU_ITEM_TYPE_IMPORT), standardFolder);
		menu.addItem(new BASMenuItem("Export", MENU_ITEM_TYPE_EXPORT), standardFolder);
		
		menu.addItem(new BASMenuItem("Active Processes", MENU_ITEM_TYPE_ACTIVE_PROCESSES), standardFolder);
		menu.addItem(new BASMenuItem("Upload version", MENU_ITEM_TYPE_BS_MGMT_BSV_PUBLISH), standardFolder);
		
		return menu;
	}
	
	/**
	 * Copies the menu by saving it to a data object and loading that into a fresh menu, so ids,
	 * the counter and all settings carry over. Any exception is discarded, and the copy is
	 * returned as far as the load got.
	 */
	public BASMenu deepCopy()
	{
		BASMenu copy = new BASMenu();
		try
		{
			VersionInfo vi = new VersionInfo();
			vi.fromString("0.34");
			copy.initialiseFromDataObject(asDataObject(vi), vi);
		}
		catch (Exception e)
		{
		}
		return copy;
	}
	
	/**
	 * Stores the menu-level settings and then the whole tree as a flat array of item data objects
	 * in pre-order, each item holding its parent's id. An exception stops the filling and is
	 * discarded, so the result may be partial.
	 */
	public DataObject asDataObject(VersionInfo productVersion)
	{
		DataObject dob = new SimpleDataObject(s_type);
		
		try
		{
			dob.setAttributeValue(ATTR_LAST_ID, new Integer(m_nextAvailableId));
			dob.setAttributeValue(ATTR_ICON_POS, new Integer(m_iconPos));
			dob.setAttributeValue(ATTR_BUT_SIZE, new Integer(m_buttonSize));
			dob.setAttributeValue(ATTR_FULL_SCREEN, new Boolean(m_fullScreen));
			dob.setAttributeValue(ATTR_WIDGET_TYPE, new Integer(m_widgetType));
			dob.setAttributeValue(ATTR_CSS_CLASS, m_cssClass);
			dob.setAttributeValue(ATTR_CSS_STYLE, m_cssStyle);
			dob.setAttributeValue(ATTR_INIT_SCRIPT, m_initScript);
			dob.setAttributeValue(ATTR_RENDER_SCRIPT, m_renderScript);
			dob.setAttributeValue(ATTR_HEADER, m_header);
			dob.setAttributeValue(ATTR_FOOTER, m_footer);
			
			// The pre-order from getAllItems puts the root at index 0 and keeps sibling order, and
			// setChildren depends on that order when rebuilding.
			Collection items = getAllItems();
			DataObject[] d = new DataObject[items.size()];
			int i = 0;
			Iterator iter = items.iterator();
			while (iter.hasNext())
			{
				BASMenuItem item = (BASMenuItem) iter.next();
				d[i] = item.asDataObject(productVersion);
				i++;
			}
			dob.setAttributeValue(ATTR_ITEMS, d);
		}
		catch (Exception e)
		{
		}
		return dob;
	}
	
	/**
	 * Rebuilds the tree and settings from a data object written by asDataObject. Failures while
	 * reading items fall back to the standard menu tree. After that, a missing LastId attribute
	 * throws, and other missing attributes get defaults.
	 */
	public void initialiseFromDataObject(DataObject dob, VersionInfo productVersion) throws DataObjectException
	{
		try
		{
			DataObject d[] = (DataObject[]) dob.getAttributeValue(ATTR_ITEMS);
			if (d == null || d.length == 0)
				throw new DataObjectException("No items are defined in the menu.");
			
			// Clears the root first, so the check below can tell whether any item in the array had
			// no parent.
			m_root = null;
			Vector items = new Vector(d.length);
			for (int i = 0; i < d.length; i++)
			{
				BASMenuItem item = new BASMenuItem();
				item.initialiseFromDataObject(d[i], productVersion);
				items.add(item);
				// An item whose parent id was stored as null reads back as -1 and becomes the
				// root. If several qualify, the last one in the array wins.
				if (item.m_parentId == -1)
				{
					m_root = item;
					item.m_parent = null;
				}
			}
			
			// The DataObjectExceptions thrown in this block are caught by the Exception handler
			// below, so an empty item list or a missing root falls back to the standard tree
			// instead of reaching the caller.
			if (m_root == null)
				throw new DataObjectException("Invalid structure of the menu. Root item not found");
			
			// Each item collects, from the whole list, the items whose parent id equals its own
			// id. Scanning the list in order keeps the original sibling order. This costs n
			// squared comparisons for n items.
			for (int i = 0; i < items.size(); i++)
			{
				BASMenuItem item = (BASMenuItem) items.get(i);
				item.setChildren(items);
			}
		}
		catch (Exception ipe)
		{
			// Fallback: only the root and the id counter are taken from a new standard menu. The
			// method returns early, so the remaining settings keep the values they had before this
			// call.
			System.err.println("Attribute items is not found in the menu. Creating standard menu");
			BASMenu menu = BASMenu.createStandardMenu();
			m_nextAvailableId = menu.m_nextAvailableId;
			m_root = menu.m_root;
			return;
		}
		
		try
		{
			Integer i = (Integer) dob.getAttributeValue(ATTR_LAST_ID);
			// A null LastId resets the counter to 0, while a missing attribute is an error.
			m_nextAvailableId = i == null ? 0 : i.intValue();
		}
		catch (InvalidParameterException ipe)
		{
			throw new DataObjectException("Attribute last id is not found in the menu.");
		}
		
		try
		{
			Integer bs = (Integer) dob.getAttributeValue(ATTR_BUT_SIZE);
			m_buttonSize = bs == null ? 0 : bs.intValue();
		}
		catch (InvalidParameterException ipe)
		{
			m_buttonSize = 0;
		}
		
		try
		{
			Integer ip = (Integer) dob.getAttributeValue(ATTR_ICON_POS);
			m_iconPos = ip == null ? EntityForm.POS_LEFT : ip.intValue();
		}
		catch (InvalidParameterException ipe)
		{
			m_iconPos = EntityForm.POS_LEFT;
		}
		
		try
		{
			Integer ts = (Integer) dob.getAttributeValue(ATTR_WIDGET_TYPE);
			// When the WT attribute exists, its value wins, with null meaning the plain menu
			// layout.
			m_widgetType = ts == null ? WIDGET_TYPE_MENU : ts.intValue();
		}
		catch (InvalidParameterException ipe)
		{
			// Legacy path, taken only when WT is not a known attribute. If Tree is true, TST 0
			// maps to the menu layout and any other value to the tree layout, and a missing TST
			// also gives the tree layout. If Tree is false or null, the current widget type is
			// kept.
			try
			{
				Boolean b = (Boolean) dob.getAttributeValue(ATTR_IS_TREE);
				if (b != null && b)
				{
					try
					{
						Integer ts = (Integer) dob.getAttributeValue(ATTR_TREE_STYLE);
						if (ts != null)
						{
							if (ts == 0)
								m_widgetType =WIDGET_TYPE_MENU;
							else
								m_widgetType =WIDGET_TYPE_TREE;
						}
					}
					catch (InvalidParameterException ee)
					{
						m_widgetType = WIDGET_TYPE_TREE;
					}
				}
			}
			catch (Exception e)
			{
				
			}
		}
		
		try
		{
			Boolean b = (Boolean) dob.getAttributeValue(ATTR_FULL_SCREEN);
			// Absent or null full-screen values mean not full screen.
			m_fullScreen = b == null ? false : b.booleanValue();
		}
		catch (InvalidParameterException ipe)
		{
			m_fullScreen = false;
		}

		// Unlike most of the neighbouring blocks, the two CSS reads catch any exception, so a
		// value of the wrong type also resets them to null instead of propagating.
		try
		{
			m_cssStyle = (String) dob.getAttributeValue(ATTR_CSS_STYLE);
		}
		catch (Exception e)
		{
			m_cssStyle = null;
		}
		
		try
		{
			m_cssClass = (String) dob.getAttributeValue(ATTR_CSS_CLASS);
		}
		catch (Exception e)
		{
			m_cssClass = null;
		}
		
		try
		{
			m_initScript = (String) dob.getAttributeValue(ATTR_INIT_SCRIPT);
		}
		catch (InvalidParameterException ipe)
		{
			m_initScript = null;
		}
		
		try
		{
			m_renderScript = (String) dob.getAttributeValue(ATTR_RENDER_SCRIPT);
		}
		catch (InvalidParameterException ipe)
		{
			m_renderScript = null;
		}
		
		try
		{
			m_header = (String) dob.getAttributeValue(ATTR_HEADER);
		}
		catch (InvalidParameterException ipe)
		{
			m_header = null;
		}
		
		try
		{
			m_footer = (String) dob.getAttributeValue(ATTR_FOOTER);
		}
		catch (InvalidParameterException ipe)
		{
			m_footer = null;
		}
	}
	
	/**
	 * Returns the shared schema that initType built.
	 */
	public DOType getSDOType()
	{
		return s_type;
	}
	
	/**
	 * Writes a menu_definition element: numeric next_id and widget_type first, optional attributes
	 * next, then script, header and footer child elements, and finally the root item's element
	 * indented two more steps.
	 */
	public String toXML(int ident, IXMLHelper helper)
	{
		StringBuffer buffer = new StringBuffer();
		Utils.identLine(ident, buffer);
		buffer.append('<');
		buffer.append(XMLParser.ELEMENT_TAG);
		buffer.append(" next_id=\"");
		buffer.append(m_nextAvailableId);
		buffer.append('\"');
		
		buffer.append(" widget_type=\"");
		buffer.append(m_widgetType);
		buffer.append('\"');
		
		// full_screen is written only when true, and the parser sets the flag only on "true", so a
		// false value round-trips by being absent.
		if (m_fullScreen)
			buffer.append(" full_screen=\"true\"");
		
		// Size 0 writes nothing, and any value other than 1 or 2 is also left out.
		if (m_buttonSize == 1)
			buffer.append(" button_size=\"medium\"");
		else if (m_buttonSize == 2)
			buffer.append(" button_size=\"large\"");
		
		// The icon position attribute is written by EntityForm.encodePosition under the name
		// icon_position.
		EntityForm.encodePosition(m_iconPos, "icon_position", buffer);
		
		if (m_cssClass != null)
		{
			buffer.append(" css_class=\"");
			buffer.append(ParserUtils.toXMLString(m_cssClass));
			buffer.append('\"');
		}
		
		if (m_cssStyle != null)
		{
			buffer.append(" css_style=\"");
			buffer.append(ParserUtils.toXMLString(m_cssStyle));
			buffer.append('\"');
		}
		
		// Closes the start tag. Everything after this is child content.
		buffer.append("> \r\n");
		
		if (m_initScript != null)
		{
			buffer.append("<init_script>");
			buffer.append(helper.encodeStringWithTags(m_initScript));
			buffer.append("</init_script> \r\n");
		}
		
		if (m_renderScript != null)
		{
			buffer.append("<render_script>");
			buffer.append(helper.encodeStringWithTags(m_renderScript));
			buffer.append("</render_script> \r\n");
		}
		
		if (m_header != null)
		{
			buffer.append("<menu_header>");
			// The header and footer text goes through helper.getString before encoding, so the
			// written text is whatever that lookup returns for the stored value.
			buffer.append(helper.encodeStringWithTags(helper.getString(null, m_header)));
			buffer.append("</menu_header> \r\n");
		}
		
		if (m_footer != null)
		{
			buffer.append("<menu_footer>");
			buffer.append(helper.encodeStringWithTags(helper.getString(null, m_footer)));
			buffer.append("</menu_footer> \r\n");
		}
		
		// Only when the output is not for export is the tree first passed through
		// helper.filterMenu. Export output always contains the full tree.
		BASMenu toExport = this;
    	if (!helper.forExport())
    		toExport = helper.filterMenu(this);
    	
		buffer.append(toExport.getRoot().toXML(ident + 2, helper));
		
		buffer.append("\r\n");
		Utils.identLine(ident, buffer);
		buffer.append("</");
		buffer.append(XMLParser.ELEMENT_TAG);
		buffer.append('>');
		return buffer.toString();
	}
	
	/**
	 * Tells whether item is a node of this tree. The match is by object identity, not equals, so
	 * an equal copy does not count.
	 */
	private boolean findItem(BASMenuItem item)
	{
		return findItemRec(m_root, item);
	}
	
	/**
	 * Depth-first identity search. It returns true as soon as any subtree contains the item.
	 */
	private boolean findItemRec(BASMenuItem itemToCheck, BASMenuItem itemToFind)
	{
		if (itemToCheck == itemToFind)
			return true;
		
		ListIterator iter = itemToCheck.getChildren().listIterator();
		while (iter.hasNext())
		{
			BASMenuItem item = (BASMenuItem) iter.next();
			if (findItemRec(item, itemToFind))
				return true;
		}
		
		return false;
	}
	
	private BASMenuItem findItemByIdRec(BASMenuItem itemToCheck, int itemId)
	{
		if (itemToCheck.getId() == itemId)
			return itemToCheck;
		
		ListIterator iter = itemToCheck.getChildren().listIterator();
		while (iter.hasNext())
		{
			BASMenuItem item = (BASMenuItem) iter.next();
			BASMenuItem foundItem = findItemByIdRec(item, itemId);
			if (foundItem != null)
				return foundItem;
		}
		
		return null;
	}
	
	private BASMenuItem findItemByTypeRec(BASMenuItem itemToCheck, int itemType)
	{
		if (itemToCheck.getType() == itemType)
			return itemToCheck;
		
		ListIterator iter = itemToCheck.getChildren().listIterator();
		while (iter.hasNext())
		{
			BASMenuItem item = (BASMenuItem) iter.next();
			BASMenuItem foundItem = findItemByTypeRec(item, itemType);
			if (foundItem != null)
				return foundItem;
		}
		
		return null;
	}
	
	/**
	 * Adds parent before recursing into each child in list order, which produces the pre-order
	 * that getAllItems returns.
	 */
	private void getItemsRec(BASMenuItem parent, Vector results)
	{
		results.add(parent);
		ListIterator iter = parent.getChildren().listIterator();
		while (iter.hasNext())
		{
			BASMenuItem item = (BASMenuItem) iter.next();
			getItemsRec(item, results);
		}
	}
	
	/**
	 * Carries the path built so far down the tree and returns it at the node that is identical to
	 * item. A branch that does not contain item returns null, so the search moves on to the next
	 * sibling.
	 */
	private String getNamesPathRec(BASMenuItem curItem, BASMenuItem item, String curPath, boolean includeRoot)
	{
		String newPath = null;
		// The root contributes its path node (or "Root" when that node is empty) only when
		// includeRoot is set. Otherwise it contributes an empty path.
		if (curItem == m_root)
		{
			if (includeRoot)
			{
				newPath = BASMenuItem.generateMenuPathNode(curItem.getName());
				if (newPath == null || newPath.length() == 0)
					newPath = "Root";
			}
			else
				newPath = "";
		}
		else
		{
			// An empty path means no leading slash is needed. For example, with includeRoot false,
			// a child "Import" under "Standard" gives "Standard" and then "Standard/Import".
			if (curPath.length() == 0)
				newPath = BASMenuItem.generateMenuPathNode(curItem.getName());
			else
				newPath = curPath + '/' + BASMenuItem.generateMenuPathNode(curItem.getName());
		}
		
		if (item == curItem)
			return newPath;
		
		LinkedList children = curItem.getChildren();
		ListIterator iter = children.listIterator();
		while (iter.hasNext())
		{
			BASMenuItem child = (BASMenuItem) iter.next();
			String str = getNamesPathRec(child, item, newPath, includeRoot);
			if (str != null)
				return str;
		}
		
		return null;
	}
	
	/**
	 * Declares the schema attributes that asDataObject writes. Any exception while declaring them
	 * is discarded.
	 */
	private void initType()
	{
		s_type = new SDOType("BASMenu");
		try
		{
			// The Items attribute is typed with the item schema. Constructing an item here also
			// builds that item schema if it does not exist yet.
			s_type.addAttribute(ATTR_ITEMS, new BASMenuItem().getSDOType());
			s_type.addAttribute(ATTR_LAST_ID, SDOType.INT32);
			s_type.addAttribute(ATTR_BUT_SIZE, SDOType.INT32);
			s_type.addAttribute(ATTR_ICON_POS, SDOType.INT32);
			s_type.addAttribute(ATTR_WIDGET_TYPE, SDOType.INT32);
			s_type.addAttribute(ATTR_FULL_SCREEN, SDOType.BOOLEAN);
			s_type.addAttribute(ATTR_CSS_CLASS, SDOType.STRING);
			s_type.addAttribute(ATTR_CSS_STYLE, SDOType.STRING);
			s_type.addAttribute(ATTR_INIT_SCRIPT, SDOType.STRING);
			s_type.addAttribute(ATTR_RENDER_SCRIPT, SDOType.STRING);
			s_type.addAttribute(ATTR_HEADER, SDOType.STRING);
			s_type.addAttribute(ATTR_FOOTER, SDOType.STRING);
		}
		catch (Exception e)
		{
		}
	}
	
	/**
	 * Reads a menu_definition element into m_menu: settings come from the start tag's attributes,
	 * the script, header and footer child elements come through the character buffer, and the
	 * single menu_item child becomes the root.
	 */
	public static class XMLParser extends AbstractXMLParser
	{
		public static final String ELEMENT_TAG = "menu_definition";
		
		public BASMenu m_menu;
		
		public XMLParser()
		{
			m_menu = new BASMenu();
			// Clears the constructor's default root so that handleEndElement can detect a
			// definition with no menu_item child.
			m_menu.m_root = null;
		}
		
		/**
		 * Reads the start tag's attributes into m_menu. next_id is required, and a non-numeric
		 * next_id or widget_type throws NumberFormatException from Integer.parseInt.
		 */
		public int startElement(Attributes attrs) throws SAXException
		{
			String s = attrs.getValue("next_id");
			if (s == null)
				throw new SAXException("Next id not specified for the menu");
			
			// Restores the id counter as written by toXML, so items added later get ids after
			// those in the file.
			m_menu.m_nextAvailableId = Integer.parseInt(s);
			
			s = attrs.getValue("widget_type");
			if (s != null)
				m_menu.m_widgetType = Integer.parseInt(s);
			
			s = attrs.getValue("full_screen");
			if (s != null && s.equalsIgnoreCase("true"))
				m_menu.m_fullScreen = true;

			// An absent button_size resets to 0, and an unrecognised word keeps the current value.
			s = attrs.getValue("button_size");
			if (s == null)
				m_menu.m_buttonSize = 0;
			else if (s.equalsIgnoreCase("medium"))
				m_menu.m_buttonSize = 1;
			else if (s.equalsIgnoreCase("large"))
				m_menu.m_buttonSize = 2;
			
			// Any icon_position other than bottom, top or right, compared without regard to case,
			// becomes left. An absent attribute keeps the default.
			s = attrs.getValue("icon_position");
			if (s != null)
			{
				if (s.equalsIgnoreCase("bottom"))
					m_menu.m_iconPos = EntityForm.POS_BOTTOM;
				else if (s.equalsIgnoreCase("top"))
					m_menu.m_iconPos = EntityForm.POS_TOP;
				else if (s.equalsIgnoreCase("right"))
					m_menu.m_iconPos = EntityForm.POS_RIGHT;
				else
					m_menu.m_iconPos = EntityForm.POS_LEFT;
			}

			// Absent CSS attributes give null, the same as an unset value.
			m_menu.m_cssClass = attrs.getValue("css_class");
			m_menu.m_cssStyle = attrs.getValue("css_style");
			
			return IXMLParser.CONTINUE_REQUEST;
		}
		
		/**
		 * Only menu_item children get a sub-parser. For any other element name this returns null.
		 */
		protected IXMLParser createSubParser(String qName, Attributes attrs)
		{
			if (qName.equalsIgnoreCase(BASMenuItem.XMLParser.ELEMENT_TAG))
				return new BASMenuItem.XMLParser();
			
			return null;
		}
		
		protected String getEndElement()
		{
			return ELEMENT_TAG;
		}
		
		/**
		 * Names the child elements whose text content is collected, which is then handed to
		 * handleCharBuffer when the element ends.
		 */
		protected boolean supportsCharBuffer(String qName)
		{
			if (qName.equalsIgnoreCase("init_script") || qName.equalsIgnoreCase("render_script")
					|| qName.equalsIgnoreCase("menu_header") || qName.equalsIgnoreCase("menu_footer"))
				return true;
			
			return false;
		}
		
		/**
		 * Stores the collected text in the setting that matches the element name, ignoring case.
		 */
		protected void handleCharBuffer(String qName)
		{
			if (qName.equalsIgnoreCase("init_script"))
				m_menu.m_initScript = m_charBuffer.toString();
			else if (qName.equalsIgnoreCase("render_script"))
				m_menu.m_renderScript = m_charBuffer.toString();
			else if (qName.equalsIgnoreCase("menu_header"))
				m_menu.m_header = m_charBuffer.toString();
			else if (qName.equalsIgnoreCase("menu_footer"))
				m_menu.m_footer = m_charBuffer.toString();
		}
		
		/**
		 * Takes the finished item from a menu_item sub-parser as the new root. If several such
		 * children appear, the last one replaces the earlier ones.
		 */
		protected void handleEndChild()
		{
			if (m_subParser instanceof BASMenuItem.XMLParser)
				m_menu.m_root = ((BASMenuItem.XMLParser) m_subParser).m_item;
		}
		
		/**
		 * Rejects a definition that ended without any menu_item child.
		 */
		protected void handleEndElement() throws Exception
		{
			if (m_menu.m_root == null)
				throw new SAXException("No menu items specified for menu ");
		}
	}
	
	/**
	 * One node of the menu: its name, type code, id and string params, display flags and optional
	 * badge, window and new-tab data, plus links to its parent and children. It saves and loads
	 * itself in the same data-object and XML forms as the menu.
	 */
	public static class BASMenuItem implements IConfigurationSaveable
	{
		/**
		 * Overflow codes. toXML leaves out the auto value and writes "always" or "never" for the
		 * others.
		 */
		public static final int OVERFLOW_AUTO = 0;
		public static final int OVERFLOW_ALWAYS = 1;
		public static final int OVERFLOW_NEVER = 2;
		
		private BASMenuItem m_parent;
		/**
		 * Live list of child items in display order. Every constructor creates it, so it is
		 * non-empty only after children are added.
		 */
		private LinkedList m_children;
		private String m_name;
		private int m_type;
		/**
		 * Type-specific arguments. For URL items, index 1 is the link target (see getTarget). For
		 * input items, toXML and the parser use indexes 0, 1, 2, 5 and 6. A null array means no
		 * params.
		 */
		private String[] m_params;
		private int m_id;
		private String m_imageName;
		private boolean m_openNewTab;
		private boolean m_popupWindow;
		private boolean m_modelessWindow;
		private boolean m_expanded;
		private boolean m_startRightAlignment;
		private boolean m_separatorAfter;
		private boolean m_showText = true;
		private boolean m_showIcon = true;
		private String m_invisibilityCondition;
		private String m_description;
		private String m_cssStyle;
		private String m_cssClass;
		private String m_backgroundColor;
		private String m_textColor;
		private int m_overflow = OVERFLOW_AUTO;
	    private BadgeData m_badge;
		private WindowData m_windowData;
		private NewTabData m_newTabData;
		
	    /**
	     * Parent id read back by initialiseFromDataObject or fromURLString. setChildren uses it to
	     * rebuild the links, and -1 marks the root.
	     */
	    private transient int m_parentId;
		
		/**
		 * Schemas shared by every item: one for the item and one for a single string param. Both
		 * are built on first construction.
		 */
		private static SDOType m_sdoType;
		private static SDOType m_paramType;
		
		private static final String ATTR_PARENT_ID = "PId";
		private static final String ATTR_NAME = "Name";
		private static final String ATTR_TYPE = "Type";
		private static final String ATTR_ID = "Id";
		private static final String ATTR_PARAMS = "Params";
		private static final String ATTR_PARAM = "Param";
		private static final String ATTR_IMAGE_NAME = "Image";
		private static final String ATTR_NEW_TAB = "NTab";
		private static final String ATTR_POPUP = "Pop";
		private static final String ATTR_MODELESS = "Mdl";
		private static final String ATTR_WINDOW_DATA = "Mdld";
		private static final String ATTR_NEWTAB_DATA = "NTD";
		private static final String ATTR_EXPANDED = "Exp";
		private static final String ATTR_ADD_SEPARATOR = "Sep";
		private static final String ATTR_INV_COND = "IC";
		private static final String ATTR_DESCR = "DS";
		private static final String ATTR_START_RIGHT = "SR";
		private static final String ATTR_SHOW_TEXT = "ST";
		private static final String ATTR_SHOW_ICON = "SI";
		private static final String ATTR_ITEM_CSS_STYLE = "ICSSS";
		private static final String ATTR_ITEM_CSS_CLASS = "ICSSC";
		private static final String ATTR_OVERFLOW = "OVFL";
		private static final String ATTR_BADGE = "BDG";
		private static final String ATTR_BGND_COLOR = "BCOL";
		private static final String ATTR_TEXT_COLOR = "TCOL";
		
		/**
		 * Creates an unnamed item with type 0, which is the folder code, ready to be filled by a
		 * loader or a parser.
		 */
		public BASMenuItem()
		{
			if (m_sdoType == null)
				initType();
			
			m_children = new LinkedList();
		}
		
		/**
		 * Creates a named item of the given type with no params and no children.
		 */
		public BASMenuItem(String name, int type)
		{
			m_name = name;
			m_type = type;
			m_children = new LinkedList();
			
			if (m_sdoType == null)
				initType();
		}
		
		/**
		 * Same as the two-argument constructor, and also sets whether the item opens in a popup
		 * window.
		 */
		public BASMenuItem(String name, int type, boolean popup)
		{
			m_name = name;
			m_type = type;
			m_popupWindow = popup;
			m_children = new LinkedList();
			
			if (m_sdoType == null)
				initType();
		}
		
		public BASMenuItem getParent()
		{
			return m_parent;
		}
		
		public void setParent(BASMenuItem parent)
		{
			m_parent = parent;
		}
		
		public String getName()
		{
			return m_name;
		}
		
		public void setName(String name)
		{
			m_name = name;
		}
		
		public int getType()
		{
			return m_type;
		}
		
		public void setType(int type)
		{
			m_type = type;
		}
		
		public int getId()
		{
			return m_id;
		}
		
		public void setId(int id)
		{
			m_id = id;
		}
		
		public String[] getParams()
		{
			return m_params;
		}
		
		public void setParams(String[] p)
		{
			m_params = p;
		}
		
		public String getDescription()
		{
			return m_description;
		}
		
		public void setDescription(String s)
		{
			m_description = s;
		}
		
		public String getImageName()
		{
			return m_imageName;
		}
		
		public void setImageName(String name)
		{
			m_imageName = name;
		}
		
		public boolean showText()
		{
			return m_showText;
		}
		
		public void setShowText(boolean b)
		{
			m_showText = b;
		}
		
		public boolean showIcon()
		{
			return m_showIcon;
		}
		
		public void setShowIcon(boolean b)
		{
			m_showIcon = b;
		}
		
		public int getOverflow()
		{
			return m_overflow;
		}
		
		public void setOverflow(int o)
		{
			m_overflow = o;
		}
		
		public String getBackgroundColor()
		{
			return m_backgroundColor;
		}
		
		public void setBackgroundColor(String c)
		{
			m_backgroundColor = c;
		}
		
		public String getTextColor()
		{
			return m_textColor;
		}
		
		public void setTextColor(String c)
		{
			m_textColor = c;
		}
		
		public String getCSSClass()
		{
			return m_cssClass;
		}
		
		public void setCSSClass(String s)
		{
			m_cssClass = s;
		}
		
		public String getCSSStyle()
		{
			return m_cssStyle;
		}
		
		public void setCSSStyle(String s)
		{
			m_cssStyle = s;
		}
		
		public BadgeData getBadge()
		{
			return m_badge;
		}
	
		public void setBadge(BadgeData bd)
		{
			m_badge = bd;
		}
		
		public boolean openNewTab()
		{
			return m_openNewTab;
		}
		
		public void setOpenNewTab(boolean v)
		{
			m_openNewTab = v;
		}
		
		public boolean openPopupWindow()
		{
			return m_popupWindow;
		}
		
		public void setOpenPopupWindow(boolean v)
		{
			m_popupWindow = v;
		}
		
		public boolean openModelessWindow()
		{
			return m_modelessWindow;
		}
		
		public void setOpenModelessWindow(boolean v)
		{
			m_modelessWindow = v;
		}
		
		public WindowData getWindowSettings()
		{
			return m_windowData;
		}
		
		public void setWindowSettings(WindowData md)
		{
			m_windowData = md;
		}
		
		public NewTabData getNewTabSettings()
		{
			return m_newTabData;
		}
		
		public void setNewTabSettings(NewTabData md)
		{
			m_newTabData = md;
		}
		
		public boolean isExpanded()
		{
			return m_expanded;
		}
		
		public void setExpanded(boolean v)
		{
			m_expanded = v;
		}
		
		public boolean addSeparatorAfter()
		{
			return m_separatorAfter;
		}
		
		public void setSeparatorAfter(boolean v)
		{
			m_separatorAfter = v;
		}
		
		public boolean startRightAlignment()
		{
			return m_startRightAlignment;
		}
		
		public void setStartRightAlignment(boolean v)
		{
			m_startRightAlignment = v;
		}
		
		public String getInvisibilityCondition()
		{
			return m_invisibilityCondition;
		}
		
		public void setInvisibilityCondition(String condition)
		{
			m_invisibilityCondition = condition;
		}
		
		/**
		 * Returns the internal list itself, so adding to or removing from it changes the tree
		 * directly. addItem and removeItem rely on that.
		 */
		public LinkedList getChildren()
		{
			return m_children;
		}
		
		/**
		 * Copies this item and its whole subtree. Each node keeps its id.
		 */
		public BASMenuItem deepCopy()
		{
			return deepCopyRec(this);
		}
		
		/**
		 * Copies every display and behaviour setting onto item, leaving its name, type, id, parent
		 * and children as they are. The params array and the badge, window and new-tab objects are
		 * passed by reference, so both items then point to the same objects.
		 */
		public void copyPropertiesTo(BASMenuItem item)
		{
			item.setParams(m_params);
			item.setImageName(m_imageName);
			item.setOpenNewTab(m_openNewTab);
			item.setOpenPopupWindow(m_popupWindow);
			item.setOpenModelessWindow(m_modelessWindow);
			item.setNewTabSettings(m_newTabData);
			item.setWindowSettings(m_windowData);
			item.setExpanded(m_expanded);
			item.setSeparatorAfter(m_separatorAfter);
			item.setInvisibilityCondition(m_invisibilityCondition);
			item.setDescription(m_description);
			item.setStartRightAlignment(m_startRightAlignment);
			item.setShowText(m_showText);
			item.setShowIcon(m_showIcon);
			item.setCSSClass(m_cssClass);
			item.setCSSStyle(m_cssStyle);
			item.setOverflow(m_overflow);
			item.setBadge(m_badge);
			item.setBackgroundColor(m_backgroundColor);
			item.setTextColor(m_textColor);
		}
		
		/**
		 * Copies one node by saving it to a data object and loading that back, then copies each
		 * child the same way. Exceptions from the round trip are discarded.
		 */
		private BASMenuItem deepCopyRec(BASMenuItem toCopy)
		{
			BASMenuItem copy = new BASMenuItem();
			try
			{
				VersionInfo vi = new VersionInfo();
				vi.fromString("0.34");
				copy.initialiseFromDataObject(toCopy.asDataObject(vi), vi);
			}
			catch (Exception e)
			{
			}
			
			// Builds a new list of child copies in the same order. When the source has no
			// children, the copy keeps the empty list from its constructor.
			LinkedList children = toCopy.getChildren();
			if (children != null && children.size() > 0)
			{
				LinkedList copyChildren = new LinkedList();
				ListIterator iter = children.listIterator();
				while (iter.hasNext())
				{
					BASMenuItem child = (BASMenuItem) iter.next();
					BASMenuItem copyChild = deepCopyRec(child);
					copyChildren.add(copyChild);
				}
				
				copy.m_children = copyChildren;
			}
			
			return copy;
		}
		
		/**
		 * Encodes the item as fields separated by "||": id, name, type, parent id (-1 for the
		 * root), then each param followed by "||". The name and params go through
		 * Utils.toTokenString. For example, id 5, type 16 and parent 0 give "5||<name>||16||0||".
		 */
		public String toURLString()
		{
			StringBuffer buffer = new StringBuffer();
			buffer.append(m_id);
			buffer.append("||");
			buffer.append(Utils.toTokenString(m_name));
			buffer.append("||");
			buffer.append(m_type);
			buffer.append("||");
			// The parent is written as its id, so fromURLString can only restore m_parentId and
			// not the parent link itself.
			buffer.append(m_parent == null ? -1 : m_parent.getId());
			buffer.append("||");
			if (m_params != null)
			{
				for (int i = 0; i < m_params.length; i++)
				{
					buffer.append(Utils.toTokenString(m_params[i]));
					buffer.append("||");
				}
			}
			return buffer.toString();
		}
		
		/**
		 * Reverses toURLString: the first four tokens are id, name, type and parent id, and every
		 * later token becomes a param. The parent and children links are left empty.
		 */
		public static BASMenuItem fromURLString(String urlStr)
		{
			BASMenuItem item = new BASMenuItem();
			
			// The delimiter set is the single character "|". StringTokenizer treats the two bars
			// of each "||" as one delimiter run, so no empty tokens come out between fields.
			StringTokenizer tokenizer = new StringTokenizer(urlStr, "|", false);
			Vector params = new Vector();
			int i = 0;
			while (tokenizer.hasMoreTokens())
			{
				String token = tokenizer.nextToken();
				// A number that fails to parse leaves that field at its default and is skipped,
				// but the position counter still advances, so later fields keep their places.
				try
				{
					if (i == 0)
						item.m_id = Integer.parseInt(token);
					else if (i == 1)
						item.m_name = Utils.fromTokenString(token);
					else if (i == 2)
						item.m_type = Integer.parseInt(token);
					else if (i == 3)
						item.m_parentId = Integer.parseInt(token);
					else
						params.add(Utils.fromTokenString(token));
				}
				catch (NumberFormatException e)
				{
				}
				i++;
				
			}
			
			// When no param tokens are present, the params array stays null.
			int sz = params.size();
			if (sz > 0)
			{
				item.m_params = new String[sz];
				for (int k = 0; k < sz; k++)
				{
					String p = (String) params.get(k);
					item.m_params[k] = p;
				}
			}
			
			return item;
		}
		
		/**
		 * Items are equal when their type, name, params (compared one by one, with nulls matching
		 * only nulls) and children (compared recursively in order) all match. Id, parent and
		 * display settings are not compared.
		 */
		public boolean equals(Object o)
		{
			if (!(o instanceof BASMenuItem))
				return false;
			
			BASMenuItem that = (BASMenuItem) o;
			if (m_type != that.m_type)
				return false;
			
			if (((m_name == null) && (that.m_name != null)) || (m_name != null && !m_name.equals(that.m_name)))
				return false;
			
			// A null params array equals only another null array. An empty array and a null array
			// therefore differ.
			if ((m_params == null && that.m_params != null) || (m_params != null && that.m_params == null))
				return false;
			if (m_params != null)
			{
				if (m_params.length != that.m_params.length)
					return false;
				else
				{
					for (int i = 0; i < m_params.length; i++)
					{
						if (m_params[i] == null)
						{
							if (that.m_params[i] != null)
								return false;
						}
						else
						{
							if (!m_params[i].equals(that.m_params[i]))
								return false;
						}
					}
				}
			}
			
			LinkedList thisChildren = this.getChildren();
			LinkedList thatChildren = that.getChildren();
			// Children are compared pairwise in list order, so the same children in a different
			// order are not equal.
			if (thisChildren.size() != thatChildren.size())
				return false;
			
			ListIterator thatIter = thatChildren.listIterator();
			ListIterator thisIter = thisChildren.listIterator();
			while (thisIter.hasNext())
			{
				BASMenuItem thisChild = (BASMenuItem) thisIter.next();
				BASMenuItem thatChild = (BASMenuItem) thatIter.next();
				if (!thisChild.equals(thatChild))
					return false;
			}
			
			return true;
		}
		
		public String toString()
		{
			return m_name;
		}
		
		/**
		 * Returns the window target for the link. Logout, login and show-presentation items give
		 * "_parent", URL items with at least two params give params[1], and every other case gives
		 * null.
		 */
		public String getTarget()
		{
			if (m_type == BASMenu.MENU_ITEM_TYPE_LOGOUT || m_type == BASMenu.MENU_ITEM_TYPE_LOGIN || m_type == BASMenu.MENU_ITEM_TYPE_SHOW_PRESENTATION)
				return "_parent";
			else if (m_type == BASMenu.MENU_ITEM_TYPE_URL && m_params != null && m_params.length > 1)
				return m_params[1];
			
			return null;
		}

		/**
		 * Turns an item name into a path node by calling Utils.replaceString with " " and "".
		 * getNamesPath and getFirstLevelItemId both compare names in this form.
		 */
		public static String generateMenuPathNode(String nodeName)
		{
			return Utils.replaceString(nodeName, " ", "");
		}
		
		public DOType getSDOType()
		{
			return m_sdoType;
		}
		
		/**
		 * Saves the item's own fields, but not its children, to a data object.
		 * BASMenu.asDataObject collects every node separately. Exceptions are discarded, which may
		 * leave the object partly filled.
		 */
		public DataObject asDataObject(VersionInfo productVersion)
		{
			DataObject dob = new SimpleDataObject(m_sdoType);
			
			try
			{
				// A root is saved with a null parent id, which initialiseFromDataObject reads back
				// as -1 so the menu can find its root.
				if (m_parent != null)
					dob.setAttributeValue(ATTR_PARENT_ID, new Integer(m_parent.getId()));
				else
					dob.setAttributeValue(ATTR_PARENT_ID, null);
				
				dob.setAttributeValue(ATTR_ID, new Integer(m_id));
				dob.setAttributeValue(ATTR_TYPE, new Integer(m_type));
				dob.setAttributeValue(ATTR_NAME, m_name);
				dob.setAttributeValue(ATTR_IMAGE_NAME, m_imageName);
				dob.setAttributeValue(ATTR_NEW_TAB, new Boolean(m_openNewTab));
				dob.setAttributeValue(ATTR_POPUP, new Boolean(m_popupWindow));
				dob.setAttributeValue(ATTR_MODELESS, new Boolean(m_modelessWindow));
				dob.setAttributeValue(ATTR_EXPANDED, new Boolean(m_expanded));
				dob.setAttributeValue(ATTR_ADD_SEPARATOR, new Boolean(m_separatorAfter));
				dob.setAttributeValue(ATTR_INV_COND, m_invisibilityCondition);
				dob.setAttributeValue(ATTR_DESCR, m_description);
				dob.setAttributeValue(ATTR_START_RIGHT, new Boolean(m_startRightAlignment));
				dob.setAttributeValue(ATTR_SHOW_TEXT, new Boolean(m_showText));
				dob.setAttributeValue(ATTR_SHOW_ICON, new Boolean(m_showIcon));
				dob.setAttributeValue(ATTR_ITEM_CSS_CLASS, m_cssClass);
				dob.setAttributeValue(ATTR_ITEM_CSS_STYLE, m_cssStyle);
				dob.setAttributeValue(ATTR_OVERFLOW, new Integer(m_overflow));
				dob.setAttributeValue(ATTR_BGND_COLOR, m_backgroundColor);
				dob.setAttributeValue(ATTR_TEXT_COLOR, m_textColor);
				
				// Each param becomes its own small data object holding one string, and the array
				// of these is stored under Params. A null params array is stored as null.
				if (m_params != null)
				{
					DataObject d[] = new DataObject[m_params.length];
					for (int i = 0; i < m_params.length; i++)
					{
						d[i] = new SimpleDataObject(m_paramType);
						d[i].setAttributeValue(ATTR_PARAM, m_params[i]);
					}
					
					dob.setAttributeValue(ATTR_PARAMS, d);
				}
				else
					dob.setAttributeValue(ATTR_PARAMS, null);
				
				// The badge, window and new-tab settings are each wrapped in a one-element array,
				// and loading reads only element 0.
				if (m_badge == null)
					dob.setAttributeValue(ATTR_BADGE, null);
				else
				{
					DataObject d = m_badge.asDataObject();
					dob.setAttributeValue(ATTR_BADGE, new DataObject[] {d});
				}
				
				if (m_windowData == null)
					dob.setAttributeValue(ATTR_WINDOW_DATA, null);
				else
				{
					DataObject d = m_windowData.asDataObject();
					dob.setAttributeValue(ATTR_WINDOW_DATA, new DataObject[] {d});
				}
				
				if (m_newTabData == null)
					dob.setAttributeValue(ATTR_NEWTAB_DATA, null);
				else
				{
					DataObject d = m_newTabData.asDataObject();
					dob.setAttributeValue(ATTR_NEWTAB_DATA, new DataObject[] {d});
				}
			}
			catch (Exception e)
			{
			}
			
			return dob;
		}
		
		/**
		 * Loads the item's own fields. Name, id and type must be present and non-null, and the
		 * parent-id and params attributes must exist, otherwise DataObjectException is thrown.
		 * Every other field falls back to a default when its attribute is missing.
		 */
		public void initialiseFromDataObject(DataObject dob, VersionInfo productVersion) throws DataObjectException
		{
			try
			{
				// Name, id and type have to be checked first, because a null or missing value
				// aborts the load before any optional field is read.
				m_name = (String) dob.getAttributeValue(ATTR_NAME);
				if (m_name == null)
					throw new DataObjectException("Name of menu item is not defined in data object");
			}
			catch (InvalidParameterException ipe)
			{
				throw new DataObjectException("Name attribute of menu item is not defined in data object");
			}
			
			try
			{
				Integer i = (Integer) dob.getAttributeValue(ATTR_ID);
				if (i == null)
					throw new DataObjectException("Id of menu item is not defined in data object");
				
				m_id = i.intValue();
			}
			catch (InvalidParameterException ipe)
			{
				throw new DataObjectException("ID attribute of menu item is not defined in data object");
			}
			
			try
			{
				Integer i = (Integer) dob.getAttributeValue(ATTR_TYPE);
				if (i == null)
					throw new DataObjectException("Type of menu item is not defined in data object");
				
				m_type = i.intValue();
			}
			catch (InvalidParameterException ipe)
			{
				throw new DataObjectException("Type attribute of menu item is not defined in data object");
			}
			
			try
			{
				Integer i = (Integer) dob.getAttributeValue(ATTR_PARENT_ID);
				// A null parent id means this item is the root, and it is marked as -1 for
				// BASMenu.initialiseFromDataObject.
				m_parentId = i == null ? -1 : i.intValue();
			}
			catch (InvalidParameterException ipe)
			{
				throw new DataObjectException("Parent id attribute of menu item is not defined in data object");
			}
			
			try
			{
				m_imageName = (String) dob.getAttributeValue(ATTR_IMAGE_NAME);
			}
			catch (InvalidParameterException ipe)
			{
				m_imageName = null;
			}
			
			try
			{
				m_invisibilityCondition = (String) dob.getAttributeValue(ATTR_INV_COND);
			}
			catch (InvalidParameterException ipe)
			{
				m_invisibilityCondition = null;
			}
			
			try
			{
				Boolean b = (Boolean) dob.getAttributeValue(ATTR_NEW_TAB);
				m_openNewTab = b == null ? false : b.booleanValue();
			}
			catch (InvalidParameterException ipe)
			{
				m_openNewTab = false;
			}
			
			try
			{
				Boolean b = (Boolean) dob.getAttributeValue(ATTR_POPUP);
				m_popupWindow = b == null ? false : b.booleanValue();
			}
			catch (InvalidParameterException ipe)
			{
				m_popupWindow = false;
			}
			
			try
			{
				Boolean b = (Boolean) dob.getAttributeValue(ATTR_MODELESS);
				m_modelessWindow = b == null ? false : b.booleanValue();
			}
			catch (InvalidParameterException ipe)
			{
				m_modelessWindow = false;
			}
			
			try
			{
				Boolean b = (Boolean) dob.getAttributeValue(ATTR_EXPANDED);
				m_expanded = b == null ? false : b.booleanValue();
			}
			catch (InvalidParameterException ipe)
			{
				m_expanded = false;
			}
			
			try
			{
				Boolean b = (Boolean) dob.getAttributeValue(ATTR_ADD_SEPARATOR);
				m_separatorAfter = b == null ? false : b.booleanValue();
			}
			catch (InvalidParameterException ipe)
			{
				m_separatorAfter = false;
			}
			
			try
			{
				Boolean b = (Boolean) dob.getAttributeValue(ATTR_START_RIGHT);
				m_startRightAlignment = b == null ? false : b.booleanValue();
			}
			catch (InvalidParameterException ipe)
			{
				m_startRightAlignment = false;
			}
			
			try
			{
				Boolean b = (Boolean) dob.getAttributeValue(ATTR_SHOW_TEXT);
				// Show-text and show-icon default to true, the same as the field initialisers,
				// while the other flags default to false.
				m_showText = b == null ? true : b.booleanValue();
			}
			catch (InvalidParameterException ipe)
			{
				m_showText = true;
			}
			
			try
			{
				Boolean b = (Boolean) dob.getAttributeValue(ATTR_SHOW_ICON);
				m_showIcon = b == null ? true : b.booleanValue();
			}
			catch (InvalidParameterException ipe)
			{
				m_showIcon = true;
			}
			
			// The colour reads have an empty handler, so a missing attribute keeps whatever colour
			// the item already had instead of resetting it to null.
			try
			{
				m_backgroundColor = (String) dob.getAttributeValue(ATTR_BGND_COLOR);
			}
			catch (InvalidParameterException e)
			{
			}
			
			try
			{
				m_textColor = (String) dob.getAttributeValue(ATTR_TEXT_COLOR);
			}
			catch (InvalidParameterException e)
			{
			}
			
			try
			{
				// An empty params array loads as null, so both empty and null arrays come back as
				// null.
				DataObject d[] = (DataObject[]) dob.getAttributeValue(ATTR_PARAMS);
				if (d == null || d.length == 0)
					m_params = null;
				else
				{
					m_params = new String[d.length];
					for (int i = 0; i < d.length; i++)
						m_params[i] = (String) d[i].getAttributeValue(ATTR_PARAM);
				}
			}
			catch (InvalidParameterException ipe)
			{
				throw new DataObjectException("Params attribute of menu item is not defined in data object");
			}
			
			try
			{
				m_description = (String) dob.getAttributeValue(ATTR_DESCR);
			}
			catch (InvalidParameterException ipe)
			{
				m_description = null;
			}
			
			
			try
			{
				m_cssClass = (String) dob.getAttributeValue(ATTR_ITEM_CSS_CLASS);
			}
			catch (InvalidParameterException ipe)
			{
				m_cssClass = null;
			}
			
			try
			{
				m_cssStyle = (String) dob.getAttributeValue(ATTR_ITEM_CSS_STYLE);
			}
			catch (InvalidParameterException ipe)
			{
				m_cssStyle = null;
			}
			
			try
			{
				Integer i = (Integer) dob.getAttributeValue(ATTR_OVERFLOW);
				m_overflow = i == null ? OVERFLOW_AUTO : i.intValue();
			}
			catch (InvalidParameterException ipe)
			{
				m_overflow = OVERFLOW_AUTO;
			}
			
			try
			{
				// Only the first element of the stored array is used to rebuild the badge, and the
				// same holds for the window and new-tab data below.
				DataObject d[] = (DataObject[]) dob.getAttributeValue(ATTR_BADGE);
				if (d == null || d.length == 0)
					m_badge = null;
				else
				{
					m_badge = new BadgeData();
					m_badge.initialiseFromDataObject(d[0]);
				}
			}
			catch (InvalidParameterException ipe)
			{
				m_badge = null;
			}
			
			try
			{
				DataObject d[] = (DataObject[]) dob.getAttributeValue(ATTR_WINDOW_DATA);
				if (d == null || d.length == 0)
					m_windowData = null;
				else
				{
					m_windowData = new WindowData();
					m_windowData.initialiseFromDataObject(d[0]);
				}
			}
			catch (InvalidParameterException ipe)
			{
				m_windowData = null;
			}
			
			
			try
			{
				DataObject d[] = (DataObject[]) dob.getAttributeValue(ATTR_NEWTAB_DATA);
				if (d == null || d.length == 0)
					m_newTabData = null;
				else
				{
					m_newTabData = new NewTabData();
					m_newTabData.initialiseFromDataObject(d[0]);
				}
			}
			catch (InvalidParameterException ipe)
			{
				m_newTabData = null;
			}
		}
		
		/**
		 * Writes a menu_item element. The start tag holds the attributes, then come the child
		 * items, the params, the invisibility condition, any input-choice markup and the nested
		 * data elements. When helper.forExport() is true, text is written as stored and line
		 * breaks separate the children. Otherwise text goes through helper lookups.
		 */
		public String toXML(int ident, IXMLHelper helper)
		{
			StringBuffer buffer = new StringBuffer();
			Utils.identLine(ident, buffer);
			buffer.append('<');
			buffer.append(XMLParser.ELEMENT_TAG);
			
			buffer.append(" name=\"");
			// For export the name is only XML-escaped. Otherwise it is looked up through
			// helper.getString and encoded with helper.encodeStringWithTags.
			if (helper.forExport())
				buffer.append(ParserUtils.toXMLString(m_name));
			else
				buffer.append(helper.encodeStringWithTags(helper.getString(null, m_name)));
			
			buffer.append("\" type=\"");
			// Maps each type code to the name the parser accepts. A code with no mapping is
			// written as type="", which the parser rejects as an invalid type.
			String type = "";
			if (m_type == MENU_ITEM_TYPE_ABOUT)
				type = "about";
			else if (m_type == MENU_ITEM_TYPE_ACTIVE_PROCESSES)
				type = "active_processes";
			else if (m_type == MENU_ITEM_TYPE_BS_MGMT_BS_CREATE)
				type = "create_space";
			else if (m_type == MENU_ITEM_TYPE_BS_MGMT_BS_LIST)
				type = "list_spaces";
			else if (m_type == MENU_ITEM_TYPE_BS_MGMT_BSV_LIST)
				type = "list_versions";
			else if (m_type == MENU_ITEM_TYPE_BS_MGMT_BSV_PUBLISH)
				type = "publish";
			else if (m_type == MENU_ITEM_TYPE_CHANGE_USER_DETAILS)
				type = "user_details";
			else if (m_type == MENU_ITEM_TYPE_CONFIG_UDP)
				type = "configure_processes";
			else if (m_type == MENU_ITEM_TYPE_CREATE_DOCUMENT)
				type = "create_document";
			else if (m_type == MENU_ITEM_TYPE_CREATE_ENTITY)
				type = "create_object";
			else if (m_type == MENU_ITEM_TYPE_EDIT_LOCALE)
				type = "edit_locale";
			else if (m_type == MENU_ITEM_TYPE_EXPORT)
				type = "export";
			else if (m_type == MENU_ITEM_TYPE_FOLDER)
				type = "folder";
			else if (m_type == MENU_ITEM_TYPE_HOME_PAGE)
				type = "home";
			else if (m_type == MENU_ITEM_TYPE_IMPORT)
				type = "import";
			else if (m_type == MENU_ITEM_TYPE_LOCALES)
				type = "select_locale";
			else if (m_type == MENU_ITEM_TYPE_LOG_MANAGEMENT)
				type = "log";
			else if (m_type == MENU_ITEM_TYPE_LOGIN)
				type = "login";
			else if (m_type == MENU_ITEM_TYPE_LOGOUT)
				type = "logout";
			else if (m_type == MENU_ITEM_TYPE_MANAGE_UDP)
				type = "manage_processes";
			else if (m_type == MENU_ITEM_TYPE_MANAGE_UDP_EVENTS)
				type = "manage_process_events";
			else if (m_type == MENU_ITEM_TYPE_MANAGE_EMAIL_TEMPLATES)
				type = "manage_email_templates";
			else if (m_type == MENU_ITEM_TYPE_NEW_UDP)
				type = "create_process";
			else if (m_type == MENU_ITEM_TYPE_RUN_UDP)
				type = "run_udp";
			else if (m_type == MENU_ITEM_TYPE_REGISTER_USER)
				type = "register_user";
			else if (m_type == MENU_ITEM_TYPE_RUN_QUERY)
				type = "run_query";
			else if (m_type == MENU_ITEM_TYPE_RUN_UDD)
				type = "run_udd";
			else if (m_type == MENU_ITEM_TYPE_RUN_UDQ)
				type = "run_udq";
			else if (m_type == MENU_ITEM_TYPE_SEARCH)
				type = "search_objects";
			else if (m_type == MENU_ITEM_TYPE_SHOW_ALL_OBJECTS)
				type = "search_all";
			else if (m_type == MENU_ITEM_TYPE_SHOW_PRESENTATION)
				type = "show_perspective";
			else if (m_type == MENU_ITEM_TYPE_START_PROCESS)
				type = "start_process";
			else if (m_type == MENU_ITEM_TYPE_SYSTEM_SETTINGS)
				type = "system_settings";
			else if (m_type == MENU_ITEM_TYPE_THEMES)
				type = "themes";
			else if (m_type == MENU_ITEM_TYPE_UDD)
				type = "user_defined_documents";
			else if (m_type == MENU_ITEM_TYPE_UDQ)
				type = "user_defined_queries";
			else if (m_type == MENU_ITEM_TYPE_URL)
				type = "url";
			else if (m_type == MENU_ITEM_TYPE_UDIT_NEW_EXPORT)
				type = "create_export_template";
			else if (m_type == MENU_ITEM_TYPE_UDIT_NEW_IMPORT)
				type = "create_import_template";
			else if (m_type == MENU_ITEM_TYPE_MANAGE_UDIT)
				type = "manage_udit";
			else if (m_type == MENU_ITEM_TYPE_MANAGE_UDIT_EVENTS)
				type = "manage_udit_events";
			else if (m_type == MENU_ITEM_TYPE_TEXT)
				type = "text";
			else if (m_type == MENU_ITEM_TYPE_INPUT)
				type = "input";
			else if (m_type == MENU_ITEM_TYPE_SHOW_LEFT_FRAME)
				type = "left_frame";
			else if (m_type == MENU_ITEM_TYPE_SHOW_RIGHT_FRAME)
				type = "right_frame";
			else if (m_type == MENU_ITEM_TYPE_SHOW_CONTENT_PANEL)
				type = "show_cp";
			else if (m_type == MENU_ITEM_TYPE_GO_BACK)
				type = "go_back";
			else if (m_type == MENU_ITEM_TYPE_JAVASCRIPT)
				type = "javascript";
			
			buffer.append(type);
			buffer.append('\"');
			
			buffer.append(" id=\"");
			buffer.append(m_id);
			buffer.append('\"');
			
			boolean forExport = helper.forExport();
			// For export the image name is written as stored. Otherwise helper.encodeImage writes
			// the image markup.
			if (m_imageName != null)
			{
				if (forExport)
				{
					buffer.append(" image_name=\"");
					buffer.append(m_imageName);
					buffer.append('\"');
				}
				else
					helper.encodeImage(m_imageName, "", buffer);
			}
			
			if (m_description != null)
			{
				buffer.append(" description=\"");
				if (forExport)
					buffer.append(ParserUtils.toXMLString(m_description));
				else
					buffer.append(helper.encodeStringWithTags(helper.getString(null, m_description)));
				
				buffer.append('\"');
			}
			
			// Only one output mode is written, in the order new tab, then popup, then modeless. If
			// several flags are set, only the first one survives a save and reload.
			if (m_openNewTab)
				buffer.append(" output=\"new_tab\"");
			else if (m_popupWindow)
				buffer.append(" output=\"popup\"");
			else if (m_modelessWindow)
				buffer.append(" output=\"modeless\"");
			
			if (m_expanded)
				buffer.append(" expanded=\"true\"");
			
			if (m_separatorAfter)
				buffer.append(" add_separator_after=\"true\"");
			
			if (m_startRightAlignment)
				buffer.append(" start_right_alignment=\"true\"");
			
			// Show-text and show-icon are written only when false, because the parser treats a
			// missing attribute as true.
			if (!m_showText)
				buffer.append(" show_text=\"false\"");
			
			if (!m_showIcon)
				buffer.append(" show_icon=\"false\"");
			
			if (m_cssClass != null)
			{
				 buffer.append(" css_class=\"");
				 buffer.append(ParserUtils.toXMLString(m_cssClass));
				 buffer.append('\"');
			}
			
			if (m_cssStyle != null)
			{
				 buffer.append(" css_style=\"");
				 buffer.append(ParserUtils.toXMLString(m_cssStyle));
				 buffer.append('\"');
			}
			
			// Only non-auto overflow is written. Any value other than OVERFLOW_ALWAYS is written
			// as "never".
			if (m_overflow != OVERFLOW_AUTO)
			{
				buffer.append(" overflow=\"");
				buffer.append(m_overflow == OVERFLOW_ALWAYS ? "always" : "never");
				buffer.append('\"');
			}
			
			if (m_backgroundColor != null)
			{
				buffer.append(" bgnd_color=\"");
				buffer.append(m_backgroundColor);
				buffer.append('\"');
			}
			
			if (m_textColor != null)
			{
				buffer.append(" text_color=\"");
				buffer.append(m_textColor);
				buffer.append('\"');
			}
			
			buffer.append('>');
			
			// Line breaks between nested elements are added only for export.
			if (forExport)
				buffer.append("\r\n");
			
			if (m_children != null)
			{
				Iterator iter = m_children.iterator();
				while (iter.hasNext())
				{
					BASMenuItem child = (BASMenuItem) iter.next();
					buffer.append(child.toXML(ident + 2, helper));
					if (forExport)
						buffer.append("\r\n");
				}
			}
			
			// Writes each param as a menu_item_param element in array order, and the parser
			// collects them back in that order.
			if (m_params != null)
			{
				for (int i = 0; i < m_params.length; i++)
				{
					Utils.identLine(ident + 2, buffer);
					buffer.append("<menu_item_param>");
					// Branches: a null param in export output is written as the word null, which
					// the parser maps back to null, ignoring case. Outside export, text, URL and
					// logout params go through the helper lookup. Every other param is
					// XML-escaped, except param 2 of an input item outside export, whose element
					// is left empty and whose value is written raw further down.
					if (m_params[i] == null && helper.forExport())
						buffer.append("null");
					else if (!forExport && (m_type == MENU_ITEM_TYPE_TEXT || m_type == MENU_ITEM_TYPE_URL || m_type == MENU_ITEM_TYPE_LOGOUT))
						buffer.append(helper.encodeStringWithTags(helper.getString(null, m_params[i])));
					else if (forExport || m_type != MENU_ITEM_TYPE_INPUT || i !=2)
						buffer.append(ParserUtils.toXMLString(m_params[i]));
					
					buffer.append("</menu_item_param>");
					if (forExport)
						buffer.append("\r\n");
				}
			}
			
			if (m_invisibilityCondition != null)
			{
				buffer.append("<invisibility_condition>");
				buffer.append(ParserUtils.toXMLString(m_invisibilityCondition));
				buffer.append("</invisibility_condition>");
				if (forExport)
					buffer.append("\r\n");
			}
			
			// Outside export, an input item's param 2 is appended unescaped after the params and
			// invisibility condition.
			if (m_type == MENU_ITEM_TYPE_INPUT && !forExport && m_params != null)
			{
				if (m_params.length > 2)
					buffer.append(m_params[2]);
				// With at least seven params and params[5] equal to "y", choice markup is added
				// from params 0 and 1, and params[6] equal to "y" sets the boolean flag. For
				// example, params[5]="Y" and params[6]="n" call encodeChoices with false.
				if (m_params.length >= 7 && m_params[5].equalsIgnoreCase("y"))
					helper.encodeChoices(m_params[0], m_params[1], m_params[6].equalsIgnoreCase("y"), buffer);
			}
			
			// The badge, window and new-tab data are written as nested elements, and
			// createSubParser below reads them back.
			if (m_badge != null)
			{
				buffer.append(m_badge.toXML(ident + 2, helper));
				buffer.append("\r\n");
			}
			
			if (m_windowData != null)
			{
				buffer.append(m_windowData.toXML(ident + 2, helper));
				buffer.append("\r\n");
			}
			
			if (m_newTabData != null)
			{
				buffer.append(m_newTabData.toXML(ident + 2, helper));
				buffer.append("\r\n");
			}
			
			Utils.identLine(ident, buffer);
			buffer.append("</");
			buffer.append(XMLParser.ELEMENT_TAG);
			buffer.append('>');
			return buffer.toString();
		}
		
		/**
		 * Parses an XML string containing one menu_item element and returns the item, or null if
		 * anything fails.
		 */
		public static BASMenuItem fromXML(String xml)
		{
			SAXParserFactory saxParserFactory = SAXParserFactory.newInstance();
			
			StringReader reader = null;
			XMLParser parser = new XMLParser();
			
			try
			{
				// External entities are not resolved
				saxParserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				// Both external-entity features are turned off before the parser is created, so
				// that entity declarations in the input are not fetched.
				saxParserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				
				// The item parser itself is the SAX content handler, so its four-argument
				// startElement and endElement receive the events directly.
				SAXParser saxParser = saxParserFactory.newSAXParser();
				XMLReader xmlReader = saxParser.getXMLReader();
				xmlReader.setContentHandler(parser);
				
				reader = new StringReader(xml);
				xmlReader.parse(new InputSource(reader));
				return parser.m_item;
				
			}
			catch (Exception e)
			{
				// Any exception, including an invalid type, a missing id or a failed parser setup,
				// gives null instead of propagating.
				return null;
			}
			finally
			{
				if (reader != null)
				{
					try
					{
						reader.close();
					}
					catch (Exception e)
					{
					}
				}
			}
		}
		
		/**
		 * Tells whether an item of this type may be set to open in a new tab. It returns true only
		 * for the listed codes. Folders, text items, logout and the frame and navigation types are
		 * not in the list.
		 */
		public static boolean supportsNewTab(int type)
		{
			if (type == MENU_ITEM_TYPE_ACTIVE_PROCESSES 
					|| type == MENU_ITEM_TYPE_BS_MGMT_BS_CREATE
					|| type == MENU_ITEM_TYPE_BS_MGMT_BS_LIST
					|| type == MENU_ITEM_TYPE_BS_MGMT_BSV_LIST
					|| type == MENU_ITEM_TYPE_BS_MGMT_BSV_PUBLISH
					|| type == MENU_ITEM_TYPE_CHANGE_USER_DETAILS
					|| type == MENU_ITEM_TYPE_CREATE_ENTITY
					|| type == MENU_ITEM_TYPE_RUN_QUERY
					|| type == BASMenu.MENU_ITEM_TYPE_RUN_UDD
					|| type == BASMenu.MENU_ITEM_TYPE_RUN_UDQ
					|| type == BASMenu.MENU_ITEM_TYPE_SEARCH
					|| type == BASMenu.MENU_ITEM_TYPE_SHOW_ALL_OBJECTS
					|| type == BASMenu.MENU_ITEM_TYPE_START_PROCESS
					|| type == BASMenu.MENU_ITEM_TYPE_SYSTEM_SETTINGS
					|| type == BASMenu.MENU_ITEM_TYPE_UDD
					|| type == BASMenu.MENU_ITEM_TYPE_UDQ
					|| type == BASMenu.MENU_ITEM_TYPE_EDIT_LOCALE
					|| type == BASMenu.MENU_ITEM_TYPE_NEW_UDP
					|| type == BASMenu.MENU_ITEM_TYPE_MANAGE_UDP
					|| type == BASMenu.MENU_ITEM_TYPE_CONFIG_UDP
					|| type == BASMenu.MENU_ITEM_TYPE_RUN_UDP
					|| type == BASMenu.MENU_ITEM_TYPE_MANAGE_EMAIL_TEMPLATES
					|| type == BASMenu.MENU_ITEM_TYPE_MANAGE_UDP_EVENTS
					|| type == BASMenu.MENU_ITEM_TYPE_MANAGE_UDIT
					|| type == BASMenu.MENU_ITEM_TYPE_UDIT_NEW_EXPORT
					|| type == BASMenu.MENU_ITEM_TYPE_UDIT_NEW_IMPORT
					|| type == BASMenu.MENU_ITEM_TYPE_NEW_UDP
					|| type == BASMenu.MENU_ITEM_TYPE_MANAGE_UDIT_EVENTS
					|| type == BASMenu.MENU_ITEM_TYPE_EXPORT
					|| type == BASMenu.MENU_ITEM_TYPE_IMPORT
					|| type == BASMenu.MENU_ITEM_TYPE_INPUT
					|| type == BASMenu.MENU_ITEM_TYPE_URL)
				return true;
			
			return false;
		}
		
		/**
		 * Appends every item in items whose saved parent id equals this item's id, in list order,
		 * and sets that item's parent to this one. An item whose parent id matches no id in the
		 * list is attached to no parent.
		 */
		void setChildren(Vector items)
		{
			Iterator iter = items.iterator();
			while (iter.hasNext())
			{
				BASMenuItem item = (BASMenuItem) iter.next();
				if (item.m_parentId == m_id)
				{
					m_children.add(item);
					item.m_parent = this;
				}
			}
		}
		
		/**
		 * Builds a relative link for the new-user form. A null entity name becomes "RegularUser".
		 */
		public static String getNewUserURL(String entityName)
		{
			return "newUser.do?actionMethod=displayForm&entityName=" + (entityName == null ? "RegularUser" : entityName);
		}
		
		/**
		 * Declares the item and param schemas that asDataObject fills and initialiseFromDataObject
		 * reads. Any exception while declaring them is discarded.
		 */
		private void initType()
		{
			m_sdoType = new SDOType("BASMenuItem");
			m_paramType = new SDOType("BASMenuItemParam");
			try
			{
				m_paramType.addAttribute(ATTR_PARAM, SDOType.STRING);
				
				m_sdoType.addAttribute(ATTR_NAME, SDOType.STRING);
				m_sdoType.addAttribute(ATTR_ID, SDOType.INT32);
				m_sdoType.addAttribute(ATTR_PARENT_ID, SDOType.INT32);
				m_sdoType.addAttribute(ATTR_TYPE, SDOType.INT32);
				m_sdoType.addAttribute(ATTR_PARAMS, m_paramType);
				m_sdoType.addAttribute(ATTR_IMAGE_NAME, SDOType.STRING);
				m_sdoType.addAttribute(ATTR_INV_COND, SDOType.STRING);
				m_sdoType.addAttribute(ATTR_NEW_TAB, SDOType.BOOLEAN);
				m_sdoType.addAttribute(ATTR_POPUP, SDOType.BOOLEAN);
				m_sdoType.addAttribute(ATTR_MODELESS, SDOType.BOOLEAN);
				m_sdoType.addAttribute(ATTR_EXPANDED, SDOType.BOOLEAN);
				m_sdoType.addAttribute(ATTR_ADD_SEPARATOR, SDOType.BOOLEAN);
				m_sdoType.addAttribute(ATTR_DESCR, SDOType.STRING);
				m_sdoType.addAttribute(ATTR_START_RIGHT, SDOType.BOOLEAN);
				m_sdoType.addAttribute(ATTR_SHOW_TEXT, SDOType.BOOLEAN);
				m_sdoType.addAttribute(ATTR_SHOW_ICON, SDOType.BOOLEAN);
				m_sdoType.addAttribute(ATTR_ITEM_CSS_CLASS, SDOType.STRING);
				m_sdoType.addAttribute(ATTR_ITEM_CSS_STYLE, SDOType.STRING);
				m_sdoType.addAttribute(ATTR_OVERFLOW, SDOType.INT32);
				// The badge, window and new-tab attributes take their types from fresh instances
				// of those classes.
				m_sdoType.addAttribute(ATTR_BADGE, new BadgeData().getSDOType());
				m_sdoType.addAttribute(ATTR_WINDOW_DATA, new WindowData().getSDOType());
				m_sdoType.addAttribute(ATTR_NEWTAB_DATA, new NewTabData().getSDOType());
				m_sdoType.addAttribute(ATTR_BGND_COLOR, SDOType.STRING);
				m_sdoType.addAttribute(ATTR_TEXT_COLOR, SDOType.STRING);
			}
			catch (Exception e)
			{
			}
		}
		
		/**
		 * Reads one menu_item element. Nested menu_item elements get their own parser of this
		 * class, and badge_data, modeless_data and new_tab_data elements get their own
		 * sub-parsers. This class also works as a standalone SAX handler for fromXML.
		 */
		public static class XMLParser extends AbstractXMLParser implements ContentHandler
		{
			public static final String ELEMENT_TAG = "menu_item";
			
			public BASMenuItem m_item;
			
			/**
			 * Set on the first menu_item start tag. This is how later menu_item tags are
			 * recognised as children and not as this parser's own element.
			 */
			private transient boolean m_inParent;
			/**
			 * Collects param texts while parsing, and handleEndElement copies them into the item's
			 * array when the element ends.
			 */
			private transient Vector m_params;
			
			public XMLParser()
			{
				m_item = new BASMenuItem();
			}
			
			/**
			 * Reads the start tag's attributes into m_item. The name may be absent, while type and
			 * id are required. An unknown type throws SAXException, and a missing or non-numeric
			 * id throws NumberFormatException from Integer.parseInt.
			 */
			public int startElement(Attributes attrs) throws SAXException
			{
				m_item.m_name = attrs.getValue("name");
				String s = attrs.getValue("type");
				if (s == null)
					throw new SAXException("Type of menu item not specified");
				
				if (s.equalsIgnoreCase("about"))
					m_item.m_type = MENU_ITEM_TYPE_ABOUT;
				else if (s.equalsIgnoreCase("active_processes"))
					m_item.m_type = MENU_ITEM_TYPE_ACTIVE_PROCESSES;
				else if (s.equalsIgnoreCase("create_space"))
					m_item.m_type = MENU_ITEM_TYPE_BS_MGMT_BS_CREATE;
				else if (s.equalsIgnoreCase("list_spaces"))
					m_item.m_type = MENU_ITEM_TYPE_BS_MGMT_BS_LIST;
				else if (s.equalsIgnoreCase("list_versions"))
					m_item.m_type = MENU_ITEM_TYPE_BS_MGMT_BSV_LIST;
				else if (s.equalsIgnoreCase("publish"))
					m_item.m_type = MENU_ITEM_TYPE_BS_MGMT_BSV_PUBLISH;
				else if (s.equalsIgnoreCase("user_details"))
					m_item.m_type = MENU_ITEM_TYPE_CHANGE_USER_DETAILS;
				else if (s.equalsIgnoreCase("configure_processes"))
					m_item.m_type = MENU_ITEM_TYPE_CONFIG_UDP;
				else if (s.equalsIgnoreCase("create_document"))
					m_item.m_type = MENU_ITEM_TYPE_CREATE_DOCUMENT;
				else if (s.equalsIgnoreCase("create_object"))
					m_item.m_type = MENU_ITEM_TYPE_CREATE_ENTITY;
				else if (s.equalsIgnoreCase("edit_locale"))
					m_item.m_type = MENU_ITEM_TYPE_EDIT_LOCALE;
				else if (s.equalsIgnoreCase("export"))
					m_item.m_type = MENU_ITEM_TYPE_EXPORT;
				else if (s.equalsIgnoreCase("folder"))
					m_item.m_type = MENU_ITEM_TYPE_FOLDER;
				else if (s.equalsIgnoreCase("home"))
					m_item.m_type = MENU_ITEM_TYPE_HOME_PAGE;
				else if (s.equalsIgnoreCase("import"))
					m_item.m_type = MENU_ITEM_TYPE_IMPORT;
				else if (s.equalsIgnoreCase("select_locale"))
					m_item.m_type = MENU_ITEM_TYPE_LOCALES;
				else if (s.equalsIgnoreCase("log"))
					m_item.m_type = MENU_ITEM_TYPE_LOG_MANAGEMENT;
				else if (s.equalsIgnoreCase("login"))
					m_item.m_type = MENU_ITEM_TYPE_LOGIN;
				else if (s.equalsIgnoreCase("logout"))
					m_item.m_type = MENU_ITEM_TYPE_LOGOUT;
				else if (s.equalsIgnoreCase("manage_processes"))
					m_item.m_type = MENU_ITEM_TYPE_MANAGE_UDP;
				else if (s.equalsIgnoreCase("manage_process_events"))
					m_item.m_type = MENU_ITEM_TYPE_MANAGE_UDP_EVENTS;
				else if (s.equalsIgnoreCase("manage_email_templates"))
					m_item.m_type = MENU_ITEM_TYPE_MANAGE_EMAIL_TEMPLATES;
				else if (s.equalsIgnoreCase("create_process"))
					m_item.m_type = MENU_ITEM_TYPE_NEW_UDP;
				else if (s.equalsIgnoreCase("run_udp"))
					m_item.m_type = MENU_ITEM_TYPE_RUN_UDP;
				else if (s.equalsIgnoreCase("register_user"))
					m_item.m_type = MENU_ITEM_TYPE_REGISTER_USER;
				else if (s.equalsIgnoreCase("run_query"))
					m_item.m_type = MENU_ITEM_TYPE_RUN_QUERY;
				else if (s.equalsIgnoreCase("run_udd"))
					m_item.m_type = MENU_ITEM_TYPE_RUN_UDD;
				else if (s.equalsIgnoreCase("run_udq"))
					m_item.m_type = MENU_ITEM_TYPE_RUN_UDQ;
				else if (s.equalsIgnoreCase("search_objects"))
					m_item.m_type = MENU_ITEM_TYPE_SEARCH;
				else if (s.equalsIgnoreCase("search_all"))
					m_item.m_type = MENU_ITEM_TYPE_SHOW_ALL_OBJECTS;
				else if (s.equalsIgnoreCase("show_perspective"))
					m_item.m_type = MENU_ITEM_TYPE_SHOW_PRESENTATION;
				else if (s.equalsIgnoreCase("start_process"))
					m_item.m_type = MENU_ITEM_TYPE_START_PROCESS;
				else if (s.equalsIgnoreCase("system_settings"))
					m_item.m_type = MENU_ITEM_TYPE_SYSTEM_SETTINGS;
				else if (s.equalsIgnoreCase("themes"))
					m_item.m_type = MENU_ITEM_TYPE_THEMES;
				else if (s.equalsIgnoreCase("user_defined_documents"))
					m_item.m_type = MENU_ITEM_TYPE_UDD;
				else if (s.equalsIgnoreCase("user_defined_queries"))
					m_item.m_type = MENU_ITEM_TYPE_UDQ;
				else if (s.equalsIgnoreCase("url"))
					m_item.m_type = MENU_ITEM_TYPE_URL;
				else if (s.equalsIgnoreCase("create_export_template"))
					m_item.m_type = MENU_ITEM_TYPE_UDIT_NEW_EXPORT;
				else if (s.equalsIgnoreCase("create_import_template"))
					m_item.m_type = MENU_ITEM_TYPE_UDIT_NEW_IMPORT;
				else if (s.equalsIgnoreCase("manage_udit"))
					m_item.m_type = MENU_ITEM_TYPE_MANAGE_UDIT;
				else if (s.equalsIgnoreCase("manage_udit_events"))
					m_item.m_type = MENU_ITEM_TYPE_MANAGE_UDIT_EVENTS;
				else if (s.equalsIgnoreCase("text"))
					m_item.m_type = MENU_ITEM_TYPE_TEXT;
				else if (s.equalsIgnoreCase("input"))
					m_item.m_type = MENU_ITEM_TYPE_INPUT;
				else if (s.equalsIgnoreCase("left_frame"))
					m_item.m_type = MENU_ITEM_TYPE_SHOW_LEFT_FRAME;
				else if (s.equalsIgnoreCase("right_frame"))
					m_item.m_type = MENU_ITEM_TYPE_SHOW_RIGHT_FRAME;
				else if (s.equalsIgnoreCase("show_cp"))
					m_item.m_type = MENU_ITEM_TYPE_SHOW_CONTENT_PANEL;
				else if (s.equalsIgnoreCase("go_back"))
					m_item.m_type = MENU_ITEM_TYPE_GO_BACK;
				else if (s.equalsIgnoreCase("javascript"))
					m_item.m_type = MENU_ITEM_TYPE_JAVASCRIPT;
				else
					throw new SAXException("Invalid menu item type");
				
				// Ids are taken from the file as written, so ids within one file should be unique
				// for BASMenu lookups by id to stay unambiguous.
				m_item.m_id = Integer.parseInt(attrs.getValue("id"));
				m_item.m_imageName = attrs.getValue("image_name");
				m_item.m_description = attrs.getValue("description");
				
				m_item.m_cssClass = attrs.getValue("css_class");
				m_item.m_cssStyle = attrs.getValue("css_style");
				m_item.m_backgroundColor = attrs.getValue("bgnd_color");
				m_item.m_textColor= attrs.getValue("text_color");
				
				// An unrecognised output value sets no mode, so the item opens normally.
				s = attrs.getValue("output");
				if (s != null)
				{
					if (s.equalsIgnoreCase("new_tab"))
						m_item.m_openNewTab = true;
					else if (s.equalsIgnoreCase("popup"))
						m_item.m_popupWindow = true;
					else if (s.equalsIgnoreCase("modeless"))
						m_item.m_modelessWindow = true;
				}
				
				s = attrs.getValue("expanded");
				if (s != null && s.equalsIgnoreCase("true"))
					m_item.m_expanded = true;
				
				s = attrs.getValue("add_separator_after");
				if (s != null && s.equalsIgnoreCase("true"))
					m_item.m_separatorAfter = true;
				
				s = attrs.getValue("start_right_alignment");
				if (s != null && s.equalsIgnoreCase("true"))
					m_item.m_startRightAlignment = true;
				
				s = attrs.getValue("show_text");
				if (s != null && s.equalsIgnoreCase("false"))
					m_item.m_showText = false;
				
				s = attrs.getValue("show_icon");
				if (s != null && s.equalsIgnoreCase("false"))
					m_item.m_showIcon = false;
				
				// An overflow word other than always or never becomes auto. An absent attribute
				// keeps the default auto.
				s = attrs.getValue("overflow");
				if (s != null)
				{
					if (s.equalsIgnoreCase("always"))
						m_item.m_overflow = OVERFLOW_ALWAYS;
					else if (s.equalsIgnoreCase("never"))
						m_item.m_overflow = OVERFLOW_NEVER;
					else
						m_item.m_overflow = OVERFLOW_AUTO;
				}
				
				return IXMLParser.CONTINUE_REQUEST;
			}
			
			@Override
			protected IXMLParser createSubParser(String qName, Attributes attrs)
			{
				// A nested menu_item gets a fresh parser of this class, so the recursion mirrors
				// the nesting in the XML.
				if (qName.equalsIgnoreCase(ELEMENT_TAG))
					return new XMLParser();
				else if (qName.equalsIgnoreCase("badge_data"))
            return new BadgeData.XMLParser();
				else if (qName.equalsIgnoreCase("modeless_data"))
            return new WindowData.XMLParser();
				else if (qName.equalsIgnoreCase("new_tab_data"))
            return new NewTabData.XMLParser();
				
				return null;
			}
			
			protected String getEndElement()
			{
				return ELEMENT_TAG;
			}
			
			/**
			 * Only param and invisibility-condition elements collect text. The text of any other
			 * element is not collected by this parser.
			 */
			protected boolean supportsCharBuffer(String qName)
			{
				if (qName.equalsIgnoreCase("menu_item_param") || qName.equalsIgnoreCase("invisibility_condition"))
					return true;
				
				return false;
			}
			
			/**
			 * Each param element adds its text as one entry. The literal word "null", in any case,
			 * becomes a null entry, which matches what toXML writes for null params in export.
			 */
			protected void handleCharBuffer(String qName)
			{
				if (qName.equalsIgnoreCase("menu_item_param"))
				{
					if (m_params == null)
						m_params = new Vector();
					
					String s = m_charBuffer.toString();
					m_params.add(s.equalsIgnoreCase("null") ? null : s);
				}
				else if (qName.equalsIgnoreCase("invisibility_condition"))
					m_item.m_invisibilityCondition = m_charBuffer.toString();
			}
			
			/**
			 * A finished child item is appended to this item's children with its parent link set,
			 * in document order. A finished data sub-parser stores its result in the matching
			 * field.
			 */
			protected void handleEndChild()
			{
				if (m_subParser instanceof XMLParser)
				{
					if (m_item.m_children == null)
						m_item.m_children = new LinkedList();
					
					BASMenuItem child = ((XMLParser) m_subParser).m_item;
					child.m_parent = m_item;
					m_item.m_children.add(child);
				}
				else if (m_subParser instanceof BadgeData.XMLParser)
        	m_item.m_badge = ((BadgeData.XMLParser) m_subParser).m_bd;
				else if (m_subParser instanceof WindowData.XMLParser)
					m_item.m_windowData = ((WindowData.XMLParser) m_subParser).m_data;
				else if (m_subParser instanceof NewTabData.XMLParser)
					m_item.m_newTabData = ((NewTabData.XMLParser) m_subParser).m_data;
			}
			
			@Override
			protected void handleEndElement()
			{
				// The params array is built only when at least one param element appeared,
				// otherwise it stays null.
				if (m_params != null)
				{
					int sz = m_params.size();
					m_item.m_params = new String[sz];
					for (int i = 0; i < sz; i++)
						m_item.m_params[i] = (String) m_params.get(i);
				}
			}
			
			/**
			 * Entry point for SAX events when used as the content handler. The first menu_item tag
			 * is this item's own and is passed to startElement(attrs), and every later tag,
			 * including nested menu_items, goes to startChild.
			 */
			public void startElement(String namespaceURI, String localName, String qName, Attributes attrs) throws SAXException
			{
				if (qName.equalsIgnoreCase(ELEMENT_TAG))
				{
					if (!m_inParent)
					{
						m_inParent = true;
						startElement(attrs);
					}
					else
						startChild(qName, attrs);
				}
				else
					startChild(qName, attrs);
			}
			
			/**
			 * Passes the end event on by qualified name only, and AbstractXMLParser.endElement
			 * handles it.
			 */
			public void endElement(String namespace, String localName, String qName) throws SAXException
			{
				endElement(qName);
			}
			
			/**
			 * The remaining ContentHandler callbacks do nothing, since document, prefix,
			 * whitespace, processing-instruction, locator and skipped-entity events carry nothing
			 * this parser uses.
			 */
			public void endDocument() throws SAXException
			{
			}
			
			public void endPrefixMapping(String prefix) throws SAXException
			{
			}
			
			public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException
			{
			}
			
			public void processingInstruction(String target, String data) throws SAXException
			{
			}
			
			public void setDocumentLocator(Locator locator)
			{
			}
			
			public void skippedEntity(String name) throws SAXException
			{
			}
			
			public void startDocument() throws SAXException
			{
			}
			
			public void startPrefixMapping(String prefix, String uri) throws SAXException
			{
			}
		}
	}
}
