package com.quarevan.shared.domain.configuration.elements;

import com.quarevan.shared.data.BinaryResource;
import com.quarevan.shared.data.FormResponsiveCondition;
import com.quarevan.shared.data.IServiceParameter;
import com.quarevan.shared.data.ThemeInfo;
import com.quarevan.shared.domain.configuration.AbstractConfigurationElement;
import com.quarevan.shared.domain.configuration.IConfigurationElement;
import com.quarevan.shared.domain.configuration.IResourceProvider;
import com.quarevan.shared.domain.configuration.ResourceUnavailableException;
import com.quarevan.shared.domain.configuration.VersionInfo;
import com.quarevan.shared.domain.configuration.modelcontrollers.ApplicationPresentationModelController;
import com.quarevan.shared.utils.Utils;
import com.quarevan.shared.xml.AbstractXMLParser;
import com.quarevan.shared.xml.IXMLHelper;
import com.quarevan.shared.xml.IXMLParser;
import com.quarevan.shared.xml.ParserUtils;

import java.util.Collection;
import java.util.Iterator;
import java.util.Vector;

import org.openadaptor.dataobjects.DOType;
import org.openadaptor.dataobjects.DataObject;
import org.openadaptor.dataobjects.InvalidParameterException;
import org.openadaptor.dataobjects.SDOType;
import org.openadaptor.dataobjects.SimpleDataObject;
import org.openadaptor.util.DateTimeHolder;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class ApplicationPresentationImpl extends AbstractConfigurationElement
		implements IApplicationPresentation, IServiceParameter {

	private boolean m_isStartup;
	private Collection m_aclNames;
	private int m_platformSupport = IApplicationPresentation.PLATFORM_ALL;
	private Vector m_frames;
	private boolean m_mobileTransitions;
	private boolean m_turnOffPoweredBy;
	private String m_initProcess, m_bgndProcess;
	private long m_bgndInterval = 60;
	private String m_bgndTarget;
	private String m_theme;
	private int m_fontSize = -1;
	private BASMenu.BASMenuItem m_firstCommand;
	private Tour m_tour;
	private long m_id;

	private static SDOType s_type;
	private static SDOType s_aclsType;

	private static final String ATTR_NAME = "Name";
	private static final String ATTR_ID = "ID";
	private static final String ATTR_DESCRIPTION = "Descr";
	private static final String ATTR_CATEGORY = "Cat";
	private static final String ATTR_LAST_CHANGED = "LC";
	private static final String ATTR_ISSTARTUP = "IsStart";
	private static final String ATTR_ACCESS_LEVELS = "Acls";
	private static final String ATTR_ACL_ELEM = "AclElem";
	private static final String ATTR_MENU = "Menu";
	private static final String ATTR_HEADER_PAGE_NAME = "HPage";
	private static final String ATTR_HEADER_RESOURCES = "HRes";
	private static final String ATTR_FOOTER_PAGE_NAME = "FPage";
	private static final String ATTR_FOOTER_RESOURCES = "FRes";
	private static final String ATTR_RIGHT_PAGE_NAME = "VPage";
	private static final String ATTR_RIGHT_RESOURCES = "VRes";
	private static final String ATTR_LEFT_PAGE_NAME = "LPage";
	private static final String ATTR_LEFT_RESOURCES = "LRes";
	private static final String ATTR_MAIN_PAGE_NAME = "WPage";
	private static final String ATTR_MAIN_RESOURCES = "WRes";
	private static final String ATTR_WELCOME_MESSAGE = "WMsg";
	private static final String ATTR_SHOW_MENU = "MenuOn";
	private static final String ATTR_SHOW_HORIZ_MENU = "MenuHOn";
	private static final String ATTR_SHOW_BANNER = "BannerOn";
	private static final String ATTR_SHOW_USER_INFO = "UIOn";
	private static final String ATTR_SHOW_STATUS_INFO = "StatOn";
	private static final String ATTR_MOBILE_TRANSITIONS = "MTR";
	private static final String ATTR_SHOW_FOOTER = "FooterOn";
	private static final String ATTR_BANNER_HEIGHT = "BHeight";
	private static final String ATTR_FOOTER_HEIGHT = "FHeight";
	private static final String ATTR_USERINFO_WIDTH = "UIWidth";
	private static final String ATTR_RIGHT_WIDTH = "VWidth";
	private static final String ATTR_LEFT_WIDTH = "LWidth";
	private static final String ATTR_STARTUP_QUERY = "SQuery";
	private static final String ATTR_STARTUP_PROC = "SProc";
	private static final String ATTR_BGND_PROC = "BProc";
	private static final String ATTR_BGND_INTERVAL = "BGInt";
	private static final String ATTR_BGND_TARGET = "BGT";
	private static final String ATTR_POWERED_BY = "PBy";
	private static final String ATTR_FRAMES = "Frames";
	private static final String ATTR_THEME = "Theme";
	private static final String ATTR_FIRST_COMMAND = "FC";
	private static final String ATTR_TOUR = "Tour";
	private static final String ATTR_PLATFORM_SUPPORT = "PLATFSUP";
	private static final String ATTR_FONT_SIZE = "FSZ";

	/* These are obsolete */
	private static final String ATTR_ACCESS_LEVEL = "Acl";
	private static final String ATTR_USE_FOR_MOBILE = "UFM";
	private static final String ATTR_USE_FOR_PHONES = "UFP";
	private static final String ATTR_USE_FOR_TABLETS = "UFT";

	/**
	 * This constructor sets the default presentation for the product.
	 * 
	 * @param domainName
	 */
	public ApplicationPresentationImpl(String name, String domainName) {
		// The data object types are static and built by the first instance constructed. Every
		// later instance shares them.
		if (s_type == null)
			initType();
		m_name = name;
		setDefault(domainName);
	}

	/**
	 * This constructor sets the default presentation named "Default".
	 * 
	 * @param domainName
	 */
	public ApplicationPresentationImpl(String domainName, boolean dummy) {
		if (s_type == null)
			initType();
		m_name = "Default";
		setDefault(domainName);
	}

	/**
	 * This constructor creates a presentation with only one frame, which
	 * shows the home page.
	 */
	public ApplicationPresentationImpl(boolean dummy) {
		if (s_type == null)
			initType();
		m_name = "Default";
		m_frames = new Vector(1);
		VPFrame mainFrame = new VPFrame(VPFrame.MAIN_AREA, new BASPage());
		mainFrame.setVisible(true);
		m_frames.add(mainFrame);
	}

	private void setDefault(String domainName) {
		m_frames = createDefaultFrames(domainName);
		m_platformSupport = IApplicationPresentation.PLATFORM_ALL;
	}

	/**
	 * Returns an instance of Vector with standard frame definitions
	 */
	private static Vector createDefaultFrames(String domainName) {
		// Builds the seven standard frames. Only the top bar, status, main and left frames are
		// visible.
		Vector frames = new Vector(7);
		BASMenu menu = BASMenu.createStandardTopMenu(domainName);
		VPFrame menuFrame = new VPFrame(VPFrame.TOP_BAR, menu);
		VPFrame bannerFrame = new VPFrame(VPFrame.BANNER, IApplicationPresentation.DEFAULT_BANNER_HEIGHT);
		VPFrame footerFrame = new VPFrame(VPFrame.FOOTER, IApplicationPresentation.DEFAULT_FOOTER_HEIGHT);
		VPFrame statusFrame = new VPFrame(VPFrame.STATUS, (BASPage) null);
		VPFrame mainFrame = new VPFrame(VPFrame.MAIN_AREA, new BASPage());
		VPFrame leftFrame = new VPFrame(VPFrame.LEFT,
				BASMenu.createStandardLeftMenu());
		VPFrame rightFrame = new VPFrame(VPFrame.RIGHT, new BASPage());
		menuFrame.setVisible(true);
		bannerFrame.setVisible(false);
		footerFrame.setVisible(false);
		statusFrame.setVisible(true);
		mainFrame.setVisible(true);
		leftFrame.setVisible(true);
		// This overrides the splittable default that init gives left frames.
		leftFrame.setSplittable(false);
		rightFrame.setVisible(false);
		// The add order fixes iteration order, and with it which menu getMenu finds first.
		frames.add(mainFrame);
		frames.add(bannerFrame);
		frames.add(menuFrame);
		frames.add(footerFrame);
		frames.add(leftFrame);
		frames.add(rightFrame);
		frames.add(statusFrame);
		return frames;
	}

	/**
	 * Returns a Collection of access level names (instances of String).
	 */
	public Collection getAccessLevels() {
		return m_aclNames;
	}

	public void setAccessLevels(Collection aclNames) {
		m_aclNames = aclNames;
	}

	/**
	 * Returns true if this presentation is the startup one for its owner. The
	 * startup presentation is one that is shown as the initial one for the
	 * owner. The owners can be users, domains, channels, etc. However only one
	 * presentation can be the startup for a user, only one presentation can be
	 * the startup one for a domain, etc.
	 */
	public boolean isStartupPresentation() {
		return m_isStartup;
	}

	/**
	 * Sets the startup presentation for its owner.
	 */
	public void setStartupPresentation(boolean value) {
		m_isStartup = value;
	}

	/**
	 * Returns the name of the class (fully qualified) which can act as a model
	 * controller for the element.
	 */
	public String getModelControllerClassName() {
		return ApplicationPresentationModelController.class.getName();
	}

	/**
	 * Creates a perfect or near-perfect clone of this object.
	 */
	public IConfigurationElement deepCopy() {
		// Copies by round-tripping through a DataObject, using the same version string as the
		// no-argument asDataObject and initialiseFromDataObject.
		ApplicationPresentationImpl copy = new ApplicationPresentationImpl("",
				true);
		try {
			VersionInfo vi = new VersionInfo();
			vi.fromString("0.34");
			copy.initialiseFromDataObject(this.asDataObject(vi), vi);
			return copy;
		} catch (org.openadaptor.dataobjects.DataObjectException e) {
		}
		// Returns null if the round trip throws.
		return null;
	}

	/**
	 * True if the phone transitions should be used, false otherwise.
	 */
	public boolean mobileTransitions() {
		return m_mobileTransitions;
	}

	/**
	 * Determines whether mobile transitions are used or not.
	 */
	public void setMobileTransitions(boolean value) {
		m_mobileTransitions = value;
	}

	public String getStartupProcess() {
		return m_initProcess;
	}

	public void setStartupProcess(String proc) {
		m_initProcess = proc;
	}

	public String getBackgroundProcess() {
		return m_bgndProcess;
	}

	public void setBackgroundProcess(String proc) {
		m_bgndProcess = proc;
	}

	public long getBackgroundProcessInterval() {
		return m_bgndInterval;
	}

	public void setBackgroundProcessInterval(long v) {
		m_bgndInterval = v;
	}

	public String getBackgroundProcessTarget() {
		return m_bgndTarget;
	}

	public void setBackgroundProcessTarget(String target) {
		m_bgndTarget = target;
	}

	/**
	 * Sets the platform on which the application presentation can be used.
	 * 
	 * @param value
	 *            One of the platform support values.
	 */
	public void setPlatformSupport(int value) {
		m_platformSupport = value;
	}

	/**
	 * Returns the platform on which the application presentation can be used.
	 */
	public int getPlatformSupport() {
		return m_platformSupport;
	}

	/**
	 * A command which should be executed at startup.
	 */
	public BASMenu.BASMenuItem getFirstCommand() {
		return m_firstCommand;
	}

	public void setFirstCommand(BASMenu.BASMenuItem command) {
		m_firstCommand = command;
	}

	/**
	 * A tour which should be shown at startup.
	 */
	public Tour getTour() {
		return m_tour;
	}

	public void setTour(Tour t) {
		m_tour = t;
	}

	/**
	 * Returns a collection of instances of VPFrame class.
	 */
	public Collection getFrames() {
		return m_frames;
	}

	/**
	 * Sets the vector of frames.
	 */
	public void setFrames(Vector frames) {
		m_frames = frames;
	}

	/**
	 * Fetches resources from the application repository. The frames hold the
	 * resource names; the present method loads the resources into the memory
	 * and packages them into an instance of BinaryResourceGroup which the pages
	 * have.
	 * 
	 * @exception ResourceUnavailableException
	 */
	public void fetchResources() throws ResourceUnavailableException {
		if (m_frames != null) {
			Iterator iter = m_frames.iterator();
			while (iter.hasNext()) {
				VPFrame frame = (VPFrame) iter.next();
				frame.fetchResources(this);
			}
		}
	}

	/**
	 * Returns available resource groups in panels corresponding to visible
	 * frames, as an instance of Vector. All groups which can be fetched from a
	 * resource provider packaged into instances of BinaryResourceGroup.
	 */
	public Collection getAvailableResourceGroups() {
		Vector results = new Vector();
		if (m_frames != null) {
			Iterator iter = m_frames.iterator();
			while (iter.hasNext()) {
				VPFrame frame = (VPFrame) iter.next();
				frame.addAvailableResourceGroups(results);
			}
		} else
			return results;

		return results;
	}

	/**
	 * Returns groups which are loaded in panels corresponding to visible
	 * frames.
	 */
	public Collection getLoadedResources() {
		Vector results = new Vector();
		if (m_frames != null) {
			Iterator iter = m_frames.iterator();
			while (iter.hasNext()) {
				VPFrame frame = (VPFrame) iter.next();
				frame.addLoadedResources(results);
			}
		}

		// Returns null rather than an empty collection when nothing is loaded.
		return (results.size() > 0) ? results : null;
	}

	/**
	 * Nulls the loaded resources which are loaded in panels corresponding to
	 * visible frames.
	 */
	public void nullLoadedResources() {
		if (m_frames != null) {
			Iterator iter = m_frames.iterator();
			while (iter.hasNext()) {
				VPFrame frame = (VPFrame) iter.next();
				frame.nullLoadedResources();
			}
		}
	}

	/**
	 * Returns the identifier used for identifying the object in the repository.
	 */
	public long getId() {
		return m_id;
	}

	/**
	 * Sets the identifier which should be used for identifying the object in
	 * the repository.
	 */
	public void setId(long id) {
		m_id = id;
	}

	public DOType getSDOType() {
		return s_type;
	}

	/**
	 * Sets the flag which says that the powered-by notice should not be
	 * displayed at the bottom of the application.
	 */
	public void setTurnOffPoweredBy(boolean value) {
		m_turnOffPoweredBy = value;
	}

	/**
	 * Returns the "Turn off powered by" flag.
	 */
	public boolean turnOffPoweredBy() {
		return m_turnOffPoweredBy;
	}

	/**
	 * Finds among the frames the one which corresponds to the frame type
	 * specified.
	 */
	public VPFrame findFrame(int type) {
		if (m_frames != null) {
			Iterator iter = m_frames.iterator();
			while (iter.hasNext()) {
				VPFrame frame = (VPFrame) iter.next();
				if (frame.getType() == type)
					return frame;
			}
		}
		return null;
	}

	/**
	 * Returns the name of the theme which the application uses.
	 */
	public String getTheme() {
		return m_theme;
	}

	/**
	 * Sets the theme which the application uses.
	 */
	public void setTheme(String theme) {
		m_theme = theme;
	}

	/**
	 * Returns font size that shoud be used in this application.
	 */
	public int getFontSize() {
		return m_fontSize;
	}

	/**
	 * Sets the font size that should be used in this application.
	 */
	public void setFontSize(int sz) {
		m_fontSize = sz;
	}

	/**
	 * returns the first menu found within the visible visual perspective
	 * frames.
	 */
	public BASMenu getMenu() {
		// Frames are checked in list order. With the default frames, the top bar's menu is
		// returned before the left frame's.
		if (m_frames != null) {
			Iterator iter = m_frames.iterator();
			while (iter.hasNext()) {
				VPFrame frame = (VPFrame) iter.next();
				if (frame.isVisible() && frame.m_menu != null)
					return frame.m_menu;
			}
		}
		return null;
	}

	/**
	 * Returns panel id for a tab name.
	 */
	public static String getPanelId(VPFrame frame, String tabName) {
		// Same format as VPFrame.generateTabId. A banner frame with tab "Home" gives
		// "BAS_Banner_Home".
		return frame.generateFrameId() + "_" + tabName;
	}

	public DataObject asDataObject() {
		VersionInfo vi = new VersionInfo();
		vi.fromString("0.34");
		return asDataObject(vi);
	}

	IResourceProvider getResourceProvider() {
		return m_resourceProvider;
	}

	public void initialiseFromDataObject(DataObject dob)
			throws org.openadaptor.dataobjects.DataObjectException {
		VersionInfo vi = new VersionInfo();
		vi.fromString("0.34");
		initialiseFromDataObject(dob, vi);
	}

	public DataObject asDataObject(VersionInfo productVersion) {
		DataObject dob = new SimpleDataObject(s_type);
		try {
			dob.setAttributeValue("IServParam_FQN", getClass().getName());
			dob.setAttributeValue(ATTR_NAME, m_name);
			dob.setAttributeValue(ATTR_ID, new Long(m_id));
			dob.setAttributeValue(ATTR_DESCRIPTION, m_description);
			dob.setAttributeValue(ATTR_CATEGORY, m_category);
			dob.setAttributeValue(ATTR_LAST_CHANGED, m_lastChanged);
			dob.setAttributeValue(ATTR_ISSTARTUP, new Boolean(m_isStartup));
			dob.setAttributeValue(ATTR_MOBILE_TRANSITIONS, new Boolean(
					m_mobileTransitions));
			dob.setAttributeValue(ATTR_POWERED_BY, new Boolean(
					m_turnOffPoweredBy));
			dob.setAttributeValue(ATTR_STARTUP_PROC, m_initProcess);
			dob.setAttributeValue(ATTR_BGND_PROC, m_bgndProcess);
			dob.setAttributeValue(ATTR_BGND_INTERVAL, new Long(m_bgndInterval));
			dob.setAttributeValue(ATTR_BGND_TARGET, m_bgndTarget);
			dob.setAttributeValue(ATTR_THEME, m_theme);
			dob.setAttributeValue(ATTR_PLATFORM_SUPPORT, new Integer(
					m_platformSupport));
			dob.setAttributeValue(ATTR_FONT_SIZE, new Integer(m_fontSize));
			// Each ACL name is wrapped in its own sub-object under AclElem. A null list is stored
			// as null, not as an empty array.
			if (m_aclNames != null) {
				DataObject d[] = new DataObject[m_aclNames.size()];
				int i = 0;
				Iterator iter = m_aclNames.iterator();
				while (iter.hasNext()) {
					String acl = (String) iter.next();
					d[i] = new SimpleDataObject(s_aclsType);
					d[i].setAttributeValue(ATTR_ACL_ELEM, acl);
					i++;
				}
				dob.setAttributeValue(ATTR_ACCESS_LEVELS, d);
			} else
				dob.setAttributeValue(ATTR_ACCESS_LEVELS, null);
			if (m_frames != null) {
				int i;
				int sz = m_frames.size();
				DataObject d[] = new DataObject[sz];
				for (i = 0; i < sz; i++) {
					VPFrame frame = (VPFrame) m_frames.get(i);
					d[i] = frame.asDataObject(productVersion);
				}
				dob.setAttributeValue(ATTR_FRAMES, d);
			} else
				dob.setAttributeValue(ATTR_FRAMES, null);
			// The first command and the tour are stored as one-element arrays. On reading, only
			// element 0 is used.
			if (m_firstCommand != null) {
				DataObject fcDob[] = { m_firstCommand
						.asDataObject(productVersion) };
				dob.setAttributeValue(ATTR_FIRST_COMMAND, fcDob);
			} else
				dob.setAttributeValue(ATTR_FIRST_COMMAND, null);
			if (m_tour != null) {
				DataObject tDob[] = { m_tour.asDataObject(productVersion) };
				dob.setAttributeValue(ATTR_TOUR, tDob);
			} else
				dob.setAttributeValue(ATTR_TOUR, null);
		} catch (InvalidParameterException e) {
		}
		return dob;
	}

	public void initialiseFromDataObject(DataObject dob,
			VersionInfo productVersion)
			throws org.openadaptor.dataobjects.DataObjectException {
		try {
			m_name = (String) dob.getAttributeValue(ATTR_NAME);
			// A missing or empty name becomes "Default".
			if (m_name == null || m_name.length() == 0)
				m_name = "Default";
		} catch (InvalidParameterException ipe) {
			m_name = "Default";
		}
		try {
			m_description = (String) dob.getAttributeValue(ATTR_DESCRIPTION);
		} catch (InvalidParameterException ipe) {
			m_description = null;
		}
		try {
			m_category = (String) dob.getAttributeValue(ATTR_CATEGORY);
		} catch (InvalidParameterException ipe) {
			m_category = null;
		}
		try {
			m_lastChanged = (DateTimeHolder) dob
					.getAttributeValue(ATTR_LAST_CHANGED);
		} catch (InvalidParameterException ipe) {
			m_lastChanged = null;
		}
		// The theme must be read before the font size, because the font-size fallback below is
		// derived from m_theme.
		try {
			m_theme = (String) dob.getAttributeValue(ATTR_THEME);
			if (productVersion.before70())
				m_theme = mapOldTheme(m_theme);
		} catch (InvalidParameterException ipe) {
			m_theme = null;
		}
		try {
			Integer i = (Integer) dob.getAttributeValue(ATTR_FONT_SIZE);
			m_fontSize = i == null ? -1 : i.intValue();
		} catch (InvalidParameterException ipe) {
			// mapFontSize is used only when the FSZ attribute does not exist in the data object.
			// If FSZ exists but is null, the size becomes -1.
			m_fontSize = mapFontSize(m_theme);
		}
		try {
			Boolean b = (Boolean) dob.getAttributeValue(ATTR_ISSTARTUP);
			m_isStartup = (b == null ? false : b.booleanValue());
		} catch (InvalidParameterException ipe) {
			m_isStartup = false;
		}
		try {
			Integer ps = (Integer) dob
					.getAttributeValue(ATTR_PLATFORM_SUPPORT);
			m_platformSupport = ps == null ? IApplicationPresentation.PLATFORM_ALL : ps.intValue();
		} catch (InvalidParameterException ipe) {
			// Older data has no PLATFSUP attribute, so the value is rebuilt from the three legacy
			// flags UFM, UFP and UFT. If UFM is absent, the field keeps its current value.
			try {
				Boolean b = (Boolean) dob.getAttributeValue(ATTR_USE_FOR_MOBILE);
				if (b != null) {
					if (b) {
						m_platformSupport = IApplicationPresentation.PLATFORM_PHONES_ONLY;
						try {
							Boolean ph = (Boolean) dob
									.getAttributeValue(ATTR_USE_FOR_PHONES);
							if (ph != null && (!ph.booleanValue())) {
								m_platformSupport = IApplicationPresentation.PLATFORM_TABLETS_ONLY;
							}
							try {
								Boolean t = (Boolean) dob
										.getAttributeValue(ATTR_USE_FOR_TABLETS);
								if (t != null && t.booleanValue()) {
									// Worked values: UFM=true with UFP=true and UFT=true gives 2.
									// UFM=true with UFP absent and UFT=true gives 4. UFM=true with
									// UFP=false gives 4. UFM=true alone gives 3. UFM=false gives
									// 0.
									m_platformSupport = (ph != null && ph
											.booleanValue()) ? IApplicationPresentation.PLATFORM_PHONES_AND_TABLETS : IApplicationPresentation.PLATFORM_TABLETS_ONLY;
								}
							} catch (InvalidParameterException ipe2) {
							}
						} catch (InvalidParameterException ipe2) {
						}
					} else
						m_platformSupport = IApplicationPresentation.PLATFORM_DESKTOP_AND_TABLETS;
				}
			} catch (InvalidParameterException ipe3) {
			}
		}
		try {
			DataObject da[] = (DataObject[]) dob
					.getAttributeValue(ATTR_ACCESS_LEVELS);
			// An empty ACL array is stored as null. Null entries inside the array are skipped.
			if (da == null || da.length == 0) {
				m_aclNames = null;
			} else {
				m_aclNames = new Vector(da.length);
				for (int i = 0; i < da.length; i++) {
					try {
						String acl = (String) da[i]
								.getAttributeValue(ATTR_ACL_ELEM);
						if (acl != null)
							m_aclNames.add(acl);
					} catch (InvalidParameterException ipe2) {
					}
				}
			}
		} catch (InvalidParameterException ipe) {
			m_aclNames = null;
		}
		try {
			Long i = (Long) dob.getAttributeValue(ATTR_ID);
			// A missing ID becomes -1.
			m_id = i == null ? -1 : i.longValue();
		} catch (InvalidParameterException ipe) {
			m_id = -1;
		}
		try {
			m_initProcess = (String) dob.getAttributeValue(ATTR_STARTUP_PROC);
		} catch (InvalidParameterException ipe) {
			m_initProcess = null;
		}
		try {
			m_bgndProcess = (String) dob.getAttributeValue(ATTR_BGND_PROC);
		} catch (InvalidParameterException ipe) {
			m_bgndProcess = null;
		}
		try {
			Long l = (Long) dob.getAttributeValue(ATTR_BGND_INTERVAL);
			// A missing background interval becomes 60, the field default.
			m_bgndInterval = l == null ? 60 : l.longValue();
		} catch (InvalidParameterException ipe) {
			m_bgndInterval = 60;
		}
		try {
			m_bgndTarget = (String) dob.getAttributeValue(ATTR_BGND_TARGET);
		} catch (InvalidParameterException ipe) {
			m_bgndTarget = null;
		}
		try {
			Boolean b = (Boolean) dob.getAttributeValue(ATTR_MOBILE_TRANSITIONS);
			m_mobileTransitions = (b == null ? false : b.booleanValue());
		} catch (InvalidParameterException ipe) {
			m_mobileTransitions = false;
		}
		try {
			Boolean b = (Boolean) dob.getAttributeValue(ATTR_POWERED_BY);
			m_turnOffPoweredBy = (b == null ? false : b.booleanValue());
		} catch (InvalidParameterException ipe) {
			m_turnOffPoweredBy = false;
		}
		try {
			// There used to be one single ACL for each presentation.
			String acl = (String) dob.getAttributeValue(ATTR_ACCESS_LEVEL);
			// This runs after the IsStart and Acls blocks on purpose. A legacy single Acl value
			// overrides both: it forces the startup flag on and replaces the whole ACL list with
			// that one name.
			if (acl != null) {
				m_isStartup = true;
				m_aclNames = new Vector(1);
				m_aclNames.add(acl);
			}
		} catch (InvalidParameterException ipe) {
		}
		try {
			DataObject[] fDobs = (DataObject[]) dob
					.getAttributeValue(ATTR_FRAMES);
			// Null and empty are treated alike: both leave m_frames null. An empty list is never
			// stored.
			if (fDobs == null || fDobs.length == 0) {
				m_frames = null;
			} else {
				m_frames = new Vector(fDobs.length);
				for (int i = 0; i < fDobs.length; i++) {
					VPFrame frame = new VPFrame();
					frame.initialiseFromDataObject(fDobs[i], productVersion);
					m_frames.add(frame);
				}
			}
		} catch (InvalidParameterException ipe) {
			// The Frames attribute is absent from this data object's type. The frames are
			// therefore rebuilt from the flat page, size and visibility attributes.
			initialiseFramesFromOldFormat(dob, productVersion);
		}
		try {
			DataObject d[] = (DataObject[]) dob.getAttributeValue(ATTR_FIRST_COMMAND);
			// Any failure while reading the first command, not only a missing attribute, leaves it
			// null. The tour below works the same way.
			if (d != null && d.length > 0) {
				m_firstCommand = new BASMenu.BASMenuItem();
				m_firstCommand.initialiseFromDataObject(d[0], productVersion);
			} else
				m_firstCommand = null;
		} catch (Exception e) {
			m_firstCommand = null;
		}
		try {
			DataObject d[] = (DataObject[]) dob.getAttributeValue(ATTR_TOUR);
			if (d != null && d.length > 0) {
				m_tour = new Tour();
				m_tour.initialiseFromDataObject(d[0], productVersion);
			} else
				m_tour = null;
		} catch (Exception e) {
			m_tour = null;
		}
	}

	/**
	 * Earlier definitions had some static frames which were the same for all
	 * pages, without ben in changed. Now all frames are dynamic. This method
	 * creates the frames in a predefined format and sets the most important
	 * flags using the data in the old format.
	 */
	private void initialiseFramesFromOldFormat(DataObject dob,
			VersionInfo productVersion) {
		// Frames are added in the same order as createDefaultFrames: main, banner, top bar,
		// footer, left, right, status. Code that walks m_frames in order, such as getMenu, depends
		// on this.
		m_frames = new Vector();

		VPFrame main = createFrame(dob, VPFrame.MAIN_AREA, null, null, -1,
				ATTR_MAIN_PAGE_NAME, ATTR_MAIN_RESOURCES);
		if (main != null)
			m_frames.add(main);
		else {
			main = new VPFrame(VPFrame.MAIN_AREA, (BASPage) null);
			m_frames.add(main);
		}

		VPFrame banner = createFrame(dob, VPFrame.BANNER, ATTR_SHOW_BANNER,
				ATTR_BANNER_HEIGHT, IApplicationPresentation.DEFAULT_BANNER_HEIGHT, ATTR_HEADER_PAGE_NAME,
				ATTR_HEADER_RESOURCES);
		if (banner != null)
			m_frames.add(banner);
		else {
			banner = new VPFrame(VPFrame.BANNER, (BASPage) null);
			m_frames.add(banner);
		}

		// The legacy format has no top-bar attributes, so the top bar is always created empty with
		// a fixed initial size of 28.
		VPFrame topBar = new VPFrame(VPFrame.TOP_BAR, (BASPage) null);
		topBar.setInitialSize(IApplicationPresentation.DEFAULT_TOP_BAR_HEIGHT);
		m_frames.add(topBar);

		VPFrame footer = createFrame(dob, VPFrame.FOOTER, ATTR_SHOW_FOOTER,
				ATTR_FOOTER_HEIGHT, IApplicationPresentation.DEFAULT_FOOTER_HEIGHT, ATTR_FOOTER_PAGE_NAME,
				ATTR_FOOTER_RESOURCES);
		if (footer != null)
			m_frames.add(footer);
		else {
			footer = new VPFrame(VPFrame.FOOTER, (BASPage) null);
			m_frames.add(footer);
		}

		VPFrame left = createFrame(dob, VPFrame.LEFT, null, ATTR_LEFT_WIDTH,
				IApplicationPresentation.DEFAULT_VERT_MENU_WIDTH, ATTR_LEFT_PAGE_NAME, ATTR_LEFT_RESOURCES);
		if (left != null)
			m_frames.add(left);
		else {
			left = new VPFrame(VPFrame.LEFT, (BASPage) null);
			m_frames.add(left);
		}

		VPFrame right = createFrame(dob, VPFrame.RIGHT, null, ATTR_RIGHT_WIDTH,
				IApplicationPresentation.DEFAULT_VERT_MENU_WIDTH, ATTR_RIGHT_PAGE_NAME, ATTR_RIGHT_RESOURCES);
		if (right != null)
			m_frames.add(right);
		else {
			right = new VPFrame(VPFrame.RIGHT, (BASPage) null);
			m_frames.add(right);
		}

		VPFrame status = createFrame(dob, VPFrame.STATUS,
				ATTR_SHOW_STATUS_INFO, null, IApplicationPresentation.DEFAULT_STATUS_HEIGHT, null, null);
		if (status != null)
			m_frames.add(status);
		else {
			status = new VPFrame(VPFrame.STATUS, (BASPage) null);
			m_frames.add(status);
		}

		// The startup query and welcome message belong to the first panel of the main frame, which
		// createFrame always gives a page.
		BASPage.ContentPanel mainContent = main.getFirstPanel();
		// Set startup query and welcome message of the main panel
		try {
			mainContent.setQueryName((String) dob
					.getAttributeValue(ATTR_STARTUP_QUERY));
		} catch (InvalidParameterException ipe) {
		}
		try {
			mainContent.setStaticText((String) dob
					.getAttributeValue(ATTR_WELCOME_MESSAGE));
		} catch (InvalidParameterException ipe) {
		}

		// The menu is shown unless MenuOn is explicitly false.
		boolean showMenu = true;
		try {
			Boolean b = (Boolean) dob.getAttributeValue(ATTR_SHOW_MENU);
			if (b != null)
				showMenu = b.booleanValue();
		} catch (InvalidParameterException ipe) {
		}
		if (showMenu) {
			try {
				BASMenu menu = null;
				DataObject mDobs[] = (DataObject[]) dob
						.getAttributeValue(ATTR_MENU);
				// No stored menu (null or empty array) falls back to the standard menu, not to no
				// menu.
				if (mDobs == null || mDobs.length <= 0) {
					menu = BASMenu.createStandardMenu();
				} else {
					menu = new BASMenu();
					menu.initialiseFromDataObject(mDobs[0], productVersion);
				}
				// The legacy menu is shown in the left frame. Its page is cleared so the frame
				// holds only the menu, and it is made visible, fixed in size and without a title
				// bar.
				left.setMenu(menu);
				left.setPage(null);
				left.setVisible(true);
				left.setSplittable(false);
				left.setCollapsible(false);
				left.setTitleBar(false);
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Builds one frame from the legacy flat attributes. A null showId, heightId, htmlPageId or
	 * resourcesId means the attribute does not apply to this frame type, and the matching default
	 * is used.
	 */
	private VPFrame createFrame(DataObject dob, int frameType, String showId,
			String heightId, int defaultHeight, String htmlPageId,
			String resourcesId) {
		boolean showFrame = true;
		if (showId != null) {
			try {
				Boolean b = (Boolean) dob.getAttributeValue(showId);
				if (b != null)
					showFrame = b.booleanValue();
			} catch (InvalidParameterException ipe) {
			}
		}
		int height = defaultHeight;
		String htmlPageName = null;
		BinaryResource htmlPage = null;
		BinaryResource[] htmlPageResources = null;
		// A hidden frame keeps the default size and no page content. Its height and page
		// attributes are not read.
		if (showFrame) {
			if (heightId != null) {
				try {
					Integer i = (Integer) dob.getAttributeValue(heightId);
					if (i != null)
						height = i.intValue();
					// A stored height of 0 counts as unset, and the default is used. For example,
					// BHeight=0 gives a banner height of 50.
					if (height == 0)
						height = defaultHeight;
				} catch (InvalidParameterException ipe) {
				}
			}
			if (htmlPageId != null) {
				try {
					htmlPageName = (String) dob.getAttributeValue(htmlPageId);
				} catch (InvalidParameterException ipe) {
				}
			}
			// Left and right frames are shown only if they have a page name, whatever their show
			// flag said.
			if (htmlPageName != null) {
				if (frameType == VPFrame.RIGHT || frameType == VPFrame.LEFT) {
					showFrame = true;
				}
				if (resourcesId != null) {
					try {
						DataObject[] bDobs = (DataObject[]) dob
								.getAttributeValue(resourcesId);
						// The first resource is the HTML page itself, and any further ones are its
						// resources. Three entries give one page plus a two-element resources
						// array.
						if (bDobs != null && bDobs.length > 0) {
							htmlPage = new BinaryResource();
							htmlPage.initialiseFromDataObject(bDobs[0]);
							if (bDobs.length > 1) {
								htmlPageResources = new BinaryResource[bDobs.length - 1];
								for (int i = 1; i < bDobs.length; i++) {
									htmlPageResources[i - 1] = new BinaryResource();
									htmlPageResources[i - 1]
											.initialiseFromDataObject(bDobs[i]);
								}
							}
						}
					} catch (Exception ipe) {
						// If any resource fails to load, the page name, page and resources are all
						// cleared together, so the panel never has a name without content.
						htmlPageName = null;
						htmlPage = null;
						htmlPageResources = null;
					}
				}
			} else if (frameType == VPFrame.RIGHT || frameType == VPFrame.LEFT) {
				showFrame = false;
			}
		}
		VPFrame frame = new VPFrame(frameType, height);
		frame.setVisible(showFrame);
		BASPage.ContentPanel cp = frame.getFirstPanel();
		cp.setHtmlPageName(htmlPageName);
		cp.setHtmlPage(htmlPage);
		cp.setHtmlPageResources(htmlPageResources);
		return frame;
	}

	/**
	 * Returns XML string which defines the visual perspective.
	 */
	public String toXML(int ident, IXMLHelper helper) {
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
		addCategoryToXML(buffer);
		addLastChangedToXML(buffer);
		buffer.append(" is_startup=\"");
		buffer.append(m_isStartup);
		buffer.append("\"");
		if (m_mobileTransitions)
			buffer.append(" mobile_transitions=\"true\"");
		if (m_initProcess != null) {
			buffer.append(" startup_process=\"");
			buffer.append(m_initProcess);
			buffer.append("\"");
		}
		if (m_bgndProcess != null) {
			buffer.append(" bgnd_process=\"");
			buffer.append(m_bgndProcess);
			buffer.append("\"");
			buffer.append(" bgnd_interval=\"");
			buffer.append(m_bgndInterval);
			buffer.append("\"");
			if (m_bgndTarget != null) {
				buffer.append(" bgnd_target=\"");
				buffer.append(m_bgndTarget);
				buffer.append("\"");
			}
		}
		if (m_turnOffPoweredBy)
			buffer.append(" turn_off_powered_by=\"true\"");
		// 5 is the default and is not written. The other values map to 2 = phone_and_tablets, 3 =
		// phones_only, 4 = tablets_only, 1 = desktop_only and 0 = desktop_and_tablets.
		if (m_platformSupport != IApplicationPresentation.PLATFORM_ALL) {
			buffer.append(" platform=\"");
			if (m_platformSupport == IApplicationPresentation.PLATFORM_PHONES_AND_TABLETS) {
				buffer.append("phone_and_tablets");
			} else if (m_platformSupport == IApplicationPresentation.PLATFORM_PHONES_ONLY) {
				buffer.append("phones_only");
			} else if (m_platformSupport == IApplicationPresentation.PLATFORM_TABLETS_ONLY) {
				buffer.append("tablets_only");
			} else if (m_platformSupport == IApplicationPresentation.PLATFORM_DESKTOP_ONLY) {
				buffer.append("desktop_only");
			} else if (m_platformSupport == IApplicationPresentation.PLATFORM_DESKTOP_AND_TABLETS) {
				buffer.append("desktop_and_tablets");
			}
			buffer.append("\"");
		}
		if (m_theme != null) {
			buffer.append(" theme=\"");
			buffer.append(m_theme);
			buffer.append("\"");
		}
		// Zero or a negative size, including the -1 "unset" value, is not written.
		if (m_fontSize > 0) {
			buffer.append(" font_size=\"");
			buffer.append(m_fontSize);
			buffer.append("\"");
		}
		buffer.append("> \r\n");

		descriptionToXML(ident + 2, helper, buffer);

		if (m_frames != null) {
			Iterator iter = m_frames.iterator();
			while (iter.hasNext()) {
				VPFrame frame = (VPFrame) iter.next();
				// Hidden frames are kept only in export output. Runtime output omits them.
				if (!helper.forExport() && !frame.isVisible())
					continue;
				buffer.append(frame.toXML(ident + 2, helper));
				buffer.append("\r\n");
			}
		}

		// ACL names are written only for a startup presentation. For a non-startup one they are
		// left out even if set.
		if (m_aclNames != null && m_isStartup) {
			Iterator iter = m_aclNames.iterator();
			while (iter.hasNext()) {
				String acl = (String) iter.next();
				Utils.identLine(ident + 2, buffer);
				buffer.append("<startup_acl>" + acl + "</startup_acl> \r\n");
			}
		}

		if (m_firstCommand != null) {
			buffer.append(m_firstCommand.toXML(ident + 2, helper));
		}

		if (m_tour != null) {
			String condition = m_tour.getApplicabilityCondition();
			// A tour is written when it has no condition, when exporting, or when its condition
			// evaluates to true.
			if (condition == null || helper.forExport()
					|| helper.evaluateCondition(condition)) {
				buffer.append(m_tour.toXML(ident + 2));
			}
		}

		// Theme information
		if (m_theme != null) {
			ThemeInfo theme = helper.getThemeInfo(m_theme);
			if (theme != null)
				buffer.append(theme.toXML());
		}

		// Custom content from the helper is added only for runtime output, never for export.
		if (!helper.forExport()) {
			helper.addCustom(this, buffer);
		}

		Utils.identLine(ident, buffer);
		buffer.append("</");
		buffer.append(XMLParser.ELEMENT_TAG);
		buffer.append(">");
		return buffer.toString();
	}

	/**
	 * Maps a theme name to a font size. Examples: "Gray" or "Basic Blue" give 11, "Windows" gives
	 * 12, "Windows Medium" gives 13, "Windows Large" gives 14, and null or any other name gives
	 * 13.
	 */
	private static int mapFontSize(String theme) {
		if (theme != null) {
			if (theme.equalsIgnoreCase("Light Blue")
					|| theme.equalsIgnoreCase("Gray")
					|| theme.startsWith("Basic")
					|| theme.equalsIgnoreCase("Carbon"))
				return 11;
			if (theme.startsWith("Windows")) {
				// The search is on the lower-cased name, and the "Windows" prefix puts any match
				// at index 7 or later, so the > 0 test never rejects a real match.
				if (theme.toLowerCase().indexOf("medium") > 0)
					return 13;
				if (theme.toLowerCase().indexOf("large") > 0)
					return 14;
				return 12;
			}
		}
		return 13;
	}

	/**
	 * Maps an old theme name to its current one. Null or an unrecognised name gives "Bootstrap".
	 * The equalsIgnoreCase checks ignore case, but the startsWith checks are case-sensitive.
	 */
	private static String mapOldTheme(String theme) {
		if (theme != null) {
			if (theme.equalsIgnoreCase("Carbon")
					|| theme.equalsIgnoreCase("Aria"))
				return "Black";
			if (theme.startsWith("Windows"))
				return "Metro";
			if (theme.equalsIgnoreCase("Gray"))
				return "Silver";
			if (theme.startsWith("Basic"))
				return "Flat";
		}
		return "Bootstrap";

	}

	/**
	 * Attribute names here must match those written by asDataObject and read by
	 * initialiseFromDataObject. Legacy attributes are still declared so older stored data can be
	 * read. Any exception while building the type is ignored.
	 */
	private void initType() {
		s_type = new SDOType("PresentationDefinitionImpl");
		s_aclsType = new SDOType("PresentationDefinitionImplAcls");
		try {
			BinaryResource br = new BinaryResource();
			BASMenu menu = new BASMenu();
			s_aclsType.addAttribute(ATTR_ACL_ELEM, SDOType.STRING);
			s_type.addAttribute("IServParam_FQN", SDOType.STRING);
			s_type.addAttribute(ATTR_NAME, SDOType.STRING);
			s_type.addAttribute(ATTR_ID, SDOType.INT64);
			s_type.addAttribute(ATTR_DESCRIPTION, SDOType.STRING);
			s_type.addAttribute(ATTR_CATEGORY, SDOType.STRING);
			s_type.addAttribute(ATTR_LAST_CHANGED, SDOType.DATETIME);
			s_type.addAttribute(ATTR_ISSTARTUP, SDOType.BOOLEAN);
			s_type.addAttribute(ATTR_ACCESS_LEVELS, s_aclsType);
			s_type.addAttribute(ATTR_HEADER_PAGE_NAME, SDOType.STRING);
			s_type.addAttribute(ATTR_HEADER_RESOURCES, br.getSDOType());
			s_type.addAttribute(ATTR_FOOTER_PAGE_NAME, SDOType.STRING);
			s_type.addAttribute(ATTR_FOOTER_RESOURCES, br.getSDOType());
			s_type.addAttribute(ATTR_RIGHT_PAGE_NAME, SDOType.STRING);
			s_type.addAttribute(ATTR_RIGHT_RESOURCES, br.getSDOType());
			s_type.addAttribute(ATTR_LEFT_PAGE_NAME, SDOType.STRING);
			s_type.addAttribute(ATTR_LEFT_RESOURCES, br.getSDOType());
			s_type.addAttribute(ATTR_MAIN_PAGE_NAME, SDOType.STRING);
			s_type.addAttribute(ATTR_MAIN_RESOURCES, br.getSDOType());
			s_type.addAttribute(ATTR_MENU, menu.getSDOType());
			s_type.addAttribute(ATTR_BANNER_HEIGHT, SDOType.INT32);
			s_type.addAttribute(ATTR_FOOTER_HEIGHT, SDOType.INT32);
			s_type.addAttribute(ATTR_USERINFO_WIDTH, SDOType.INT32);
			s_type.addAttribute(ATTR_RIGHT_WIDTH, SDOType.INT32);
			s_type.addAttribute(ATTR_LEFT_WIDTH, SDOType.INT32);
			s_type.addAttribute(ATTR_SHOW_BANNER, SDOType.BOOLEAN);
			s_type.addAttribute(ATTR_SHOW_MENU, SDOType.BOOLEAN);
			s_type.addAttribute(ATTR_SHOW_HORIZ_MENU, SDOType.BOOLEAN);
			s_type.addAttribute(ATTR_SHOW_USER_INFO, SDOType.BOOLEAN);
			s_type.addAttribute(ATTR_SHOW_FOOTER, SDOType.BOOLEAN);
			s_type.addAttribute(ATTR_SHOW_STATUS_INFO, SDOType.BOOLEAN);
			s_type.addAttribute(ATTR_MOBILE_TRANSITIONS, SDOType.BOOLEAN);
			s_type.addAttribute(ATTR_POWERED_BY, SDOType.BOOLEAN);
			s_type.addAttribute(ATTR_STARTUP_QUERY, SDOType.STRING);
			s_type.addAttribute(ATTR_STARTUP_PROC, SDOType.STRING);
			s_type.addAttribute(ATTR_BGND_PROC, SDOType.STRING);
			s_type.addAttribute(ATTR_BGND_INTERVAL, SDOType.INT64);
			s_type.addAttribute(ATTR_BGND_TARGET, SDOType.STRING);
			s_type.addAttribute(ATTR_FRAMES, (new VPFrame()).getSDOType());
			s_type.addAttribute(ATTR_THEME, SDOType.STRING);
			s_type.addAttribute(ATTR_FIRST_COMMAND,
					(new BASMenu.BASMenuItem()).getSDOType());
			s_type.addAttribute(ATTR_TOUR, (new Tour()).getSDOType());
			s_type.addAttribute(ATTR_FONT_SIZE, SDOType.INT32);
			s_type.addAttribute(ATTR_PLATFORM_SUPPORT, SDOType.INT32);

			/*
			 * This is for presentations that existed before the frames were
			 * introduced.
			 */
			s_type.addAttribute(ATTR_WELCOME_MESSAGE, SDOType.STRING);

			/*
			 * These are obsolete fields.
			 */
			s_type.addAttribute(ATTR_USE_FOR_MOBILE, SDOType.BOOLEAN);
			s_type.addAttribute(ATTR_USE_FOR_PHONES, SDOType.BOOLEAN);
			s_type.addAttribute(ATTR_USE_FOR_TABLETS, SDOType.BOOLEAN);
		} catch (Exception e) {
		}
	}

	/**
	 * This class represents one of the frames which compose the visual
	 * perspective. Each frame has a type, an initial size, optional title, an
	 * optional title bar, splittable status, and visibility state. The default
	 * visual perspective has seven frames: those for main work area, banner,
	 * top bar, footer, left panel, right panel and status. During
	 * construction of the visual perspective, some of these frames are marked
	 * as invisible.
	 */

	public static class VPFrame {

		/*
		 * A note on handling of frames: the frame by default has no title bar.
		 * A title bar can be added using setTitleBar. The page for the frame
		 * can be set by setPage, a menu by setMenu.
		 */
		public static int BANNER = 0;
		public static int FOOTER = 1;
		public static int MAIN_AREA = 2;
		public static int LEFT = 3;
		public static int RIGHT = 4;
		public static int STATUS = 5;
		public static int TOP_BAR = 6;

		/**
		 * Placeholder in the background CSS which is replaced by the path to
		 * the background image.
		 */
		public static final String BGND_IMAGE_PATTERN = "{IMAGE}";

		private int m_type;
		private int m_initSize = -1;
		private int m_maxSize = -1;
		private int m_minSize = -1;
		private boolean m_titleBar;
		private String m_title;
		private boolean m_splittable;
		private boolean m_collapsible;
		private boolean m_initiallyCollapsed;
		private boolean m_visible;
		private boolean m_bordersOff = true;
		private String m_invisibilityCondition;
		private boolean m_onlineSwitch;
		private String m_bgndImageName;
		private String m_bgndCss;
		private BASPage m_page;
		private BASMenu m_menu;

		private SDOType s_type;

		private static final String ATTR_TYPE = "Type";
		private static final String ATTR_INIT_SIZE = "INSZ";
		private static final String ATTR_MAX_SIZE = "MASZ";
		private static final String ATTR_MIN_SIZE = "MISZ";
		private static final String ATTR_TITLE_BAR = "TB";
		private static final String ATTR_TITLE = "TIT";
		private static final String ATTR_SPLITTABLE = "SPLIT";
		private static final String ATTR_COLLAPSIBLE = "COLL";
		private static final String ATTR_COLLAPSED = "ICOL";
		private static final String ATTR_VISIBLE = "VIS";
		private static final String ATTR_BORDERS_OFF = "BOFF";
		private static final String ATTR_CONTENT_PANELS = "CP";
		private static final String ATTR_PAGE = "PAGE";
		private static final String ATTR_BGND_IMAGE = "BKI";
		private static final String ATTR_BGND_CSS = "BKC";
		private static final String ATTR_INVISIBILITY_CONDITION = "INVC";
		private static final String ATTR_ONLINE_SWITCH = "OSW";

		private static final String BANNER_NAME = "BAS_Banner";
		private static final String FOOTER_NAME = "BAS_Footer";
		private static final String LEFT_NAME = "BAS_Left";
		private static final String RIGHT_NAME = "BAS_Right";
		private static final String MAIN_NAME = "BAS_Main";
		private static final String STATUS_NAME = "BAS_Status";
		private static final String TOP_BAR_NAME = "BAS_TopBar";

		/**
		 * Unlike the typed constructors, this does not call init. A left or right frame built here
		 * and filled by a parser gets none of the left/right defaults from init.
		 */
		public VPFrame() {
			if (s_type == null)
				initType();
		}

		/**
		 * Creates the frame for the type specified.
		 */
		public VPFrame(int type, BASPage page) {
			init(type);
			m_page = page;
		}

		/**
		 * Creates the frame for the type specified.
		 */
		public VPFrame(int type, BASMenu menu) {
			init(type);
			m_menu = menu;
		}

		private void init(int type) {
			if (s_type == null)
				initType();
			m_type = type;
			// Left and right panels are splittable, collapsible and titled by default. All other
			// types start with these off.
			if (m_type == LEFT || m_type == RIGHT) {
				m_splittable = true;
				m_collapsible = true;
				m_titleBar = true;
			}
		}

		/**
		 * Creates the frame for the type specified and size specified.
		 */
		public VPFrame(int type, int height) {
			init(type);
			m_initSize = height;
			// A banner's size is fixed: min, max and initial are all set to the given height.
			if (type == VPFrame.BANNER) {
				m_minSize = height;
				m_maxSize = height;
			}
			m_page = new BASPage();
		}

		/**
		 * Returns true if the frame can be collapsed.
		 */
		public boolean isCollapsible() {
			return m_collapsible;
		}

		/*
		 * Returns true if the frame is collapsed initially
		 */
		public boolean isCollapsedInitially() {
			return m_initiallyCollapsed;
		}

		/**
		 * An instance of BASPage which is used to show the contents or controls
		 * on this frame.
		 */
		public BASPage getPage() {
			return m_page;
		}

		/**
		 * Returns the initial size to be used for the frame when the application
		 * is loaded.
		 */
		public int getInitialSize() {
			return m_initSize;
		}

		/**
		 * Returns the maximum size to be used for the frame when the application
		 * is loaded.
		 */
		public int getMaxSize() {
			return m_maxSize;
		}

		/**
		 * Returns the minimum size to be used for the frame when the application
		 * is loaded.
		 */
		public int getMinSize() {
			return m_minSize;
		}

		/**
		 * Whether the frame should be splittable.
		 */
		public boolean isSplittable() {
			return m_splittable;
		}

		/**
		 * Whether the tabs or panels which compose this frame should be drawn
		 * without borders.
		 */
		public boolean bordersOff() {
			return m_bordersOff;
		}

		/**
		 * Title of the frame which will be shown in title bar.
		 */
		public String getTitle() {
			return m_title;
		}

		/**
		 * Returns true if the title bar should be drawn above the frame.
		 */
		public boolean hasTitleBar() {
			return m_titleBar;
		}

		/**
		 * Returns the type (one of its possible values) of the frame.
		 */
		public int getType() {
			return m_type;
		}

		/**
		 * Returns true if the frame should be visible.
		 */
		public boolean isVisible() {
			return m_visible;
		}

		/*
		 * Sets the flag that defines whether this frame can be collapsed or not.
		 */
		public void setCollapsible(boolean b) {
			m_collapsible = b;
		}

		/*
		 * Sets the flag that defines whether this frame is initially collapsed
		 */
		public void setCollapsedInitially(boolean b) {
			m_initiallyCollapsed = b;
		}

		/**
		 * If this method returns true, the application frame will have a link
		 * with which the user can switch the mode of working with the application.
		 */
		public boolean showOnlineModeSwitch() {
			return m_onlineSwitch;
		}

		/**
		 * If this method is called with true parameter, the application frame will
		 * have a link with which the user can switch the mode of working with
		 * the application.
		 */
		public void setShowOnlineModeSwitch(boolean v) {
			m_onlineSwitch = v;
		}

		/*
		 * Sets the initial size of the frame.
		 */
		public void setInitialSize(int i) {
			m_initSize = i;
		}

		/*
		 * Sets the maximum size of the frame.
		 */
		public void setMaxSize(int i) {
			m_maxSize = i;
		}

		/*
		 * Sets the minimum size of the frame.
		 */
		public void setMinSize(int i) {
			m_minSize = i;
		}

		/*
		 * Defines whether the frame is splittable or not.
		 */
		public void setSplittable(boolean b) {
			m_splittable = b;
		}

		/*
		 * Sets the flag which defines whether the tabs or panels which compose
		 * this frame should be drawn without borders.
		 */
		public void setBordersOff(boolean b) {
			m_bordersOff = b;
		}

		/*
		 * Sets the title which will be shown in title bar of the frame.
		 */
		public void setTitle(String string) {
			m_title = string;
		}

		/*
		 * Sets the flag which defines whether the title bar should be drawn above
		 * the frame.
		 */
		public void setTitleBar(boolean b) {
			m_titleBar = b;
		}

		/*
		 * Sets one of possible values for the type of the frame.
		 */
		public void setType(int i) {
			m_type = i;
		}

		/*
		 * Sets the flag which determines whether the frame should be visible or not.
		 */
		public void setVisible(boolean b) {
			m_visible = b;
		}

		/**
		 * Returns the condition which determines whether the frame should be
		 * hidden at runtime. This condition can contain standard data
		 * substitution placeholders.
		 */
		public String getInvisibilityCondition() {
			return m_invisibilityCondition;
		}

		/*
		 * Sets the invisibility condition. This condition can contain standard data
		 * substitution placeholders.
		 */
		public void setInvisibilityCondition(String c) {
			m_invisibilityCondition = c;
		}

		/**
		 * Returns the name of the background image that should be used if a
		 * background should be displayed.
		 */
		public String getBkndImageName() {
			return m_bgndImageName;
		}

		/**
		 * Sets the name of the background image to be used.
		 */
		public void setBgndImageName(String s) {
			m_bgndImageName = s;
		}

		/**
		 * Returns the custom CSS for this frame. The image path can be given
		 * by the place holder BGND_IMAGE_PATTERN, which gets substituted with
		 * the actual path to the background image.
		 */
		public String getBgndCSS() {
			return m_bgndCss;
		}

		/**
		 * Sets the custom CSS for this frame. The image path can be given
		 * by the place holder BGND_IMAGE_PATTERN, which gets substituted with
		 * the actual path to the background image.
		 */
		public void setBgndCSS(String s) {
			m_bgndCss = s;
		}

		/**
		 * True if the page is empty, false otherwise.
		 */
		public boolean hasEmptyPage() {
			return (m_page == null ? true : m_page.isEmpty());
		}

		/**
		 * Generates name which should be used with the frame.
		 */
		public String generateFrameId() {
			if (m_type == VPFrame.BANNER)
				return BANNER_NAME;
			if (m_type == VPFrame.FOOTER)
				return FOOTER_NAME;
			if (m_type == VPFrame.LEFT)
				return LEFT_NAME;
			if (m_type == VPFrame.RIGHT)
				return RIGHT_NAME;
			if (m_type == VPFrame.MAIN_AREA)
				return MAIN_NAME;
			if (m_type == VPFrame.STATUS)
				return STATUS_NAME;
			if (m_type == VPFrame.TOP_BAR)
				return TOP_BAR_NAME;
			// An unknown type gives an empty id, so tab and panel ids would then start with "_".
			return "";
		}

		/**
		 * Generates name for a tab.
		 */
		public String generateTabId(String tabName) {
			return generateFrameId() + "_" + tabName;
		}

		/**
		 * Generates name for a content panel.
		 */
		public String generatePanelId(String tabName, BASPage.ContentPanel panel) {
			return generateTabId(tabName) + "_" + panel.getName();
		}

		/*
		 * Returns true if the name identifies a frame.
		 */
		public static boolean isFrameIdName(String name) {
			// None of the frame names is a prefix of another, so the order of checks does not
			// change the result. For example, "BAS_Main_Tab1_P1" is MAIN_AREA.
			if (name.startsWith(BANNER_NAME) || name.startsWith(FOOTER_NAME)
					|| name.startsWith(LEFT_NAME)
					|| name.startsWith(RIGHT_NAME)
					|| name.startsWith(MAIN_NAME)
					|| name.startsWith(STATUS_NAME)
					|| name.startsWith(TOP_BAR_NAME))
				return true;
			return false;
		}

		/*
		 * Returns the frame type
		 */
		public static int getFrameType(String name) {
			if (name.startsWith(BANNER_NAME))
				return BANNER;
			if (name.startsWith(FOOTER_NAME))
				return FOOTER;
			if (name.startsWith(LEFT_NAME))
				return LEFT;
			if (name.startsWith(RIGHT_NAME))
				return RIGHT;
			if (name.startsWith(MAIN_NAME))
				return MAIN_AREA;
			if (name.startsWith(STATUS_NAME))
				return STATUS;
			if (name.startsWith(TOP_BAR_NAME))
				return TOP_BAR;
			// A name with no frame prefix gives -1.
			return -1;
		}

		/**
		 * Fetches resources from the application repository. The page or panel
		 * holds the resource name; the present method loads the resources into
		 * the memory and packages them into an instance of BinaryResourceGroup
		 * which the pages have.
		 * 
		 * @exception ResourceUnavailableException
		 */
		public void fetchResources(ApplicationPresentationImpl pres)
				throws ResourceUnavailableException {
			// Only visible frames with a page take part in resource fetching, listing, loading and
			// clearing.
			if (m_visible && m_page != null) {
				m_page.fetchResources(pres, generateFrameId());
			}
		}

		/**
		 * Returns menu in the case when the frame is used for showing a menu.
		 */
		public BASMenu getMenu() {
			return m_menu;
		}

		/**
		 * Sets the menu to be used in a frame.
		 */
		public void setMenu(BASMenu menu) {
			m_menu = menu;
		}

		/**
		 * Returns the first panel of the page - normally the only.
		 */
		public BASPage.ContentPanel getFirstPanel() {
			return (m_page == null ? null : m_page.getFirstPanel());
		}

		/**
		 * Adds the available resource groups to the Vector passed to the method.
		 */
		public void addAvailableResourceGroups(Vector results) {
			if (m_visible && m_page != null) {
				m_page.addAvailableResourceGroups(results, generateFrameId());
			}
		}

		/**
		 * Adds loaded resources to the passed Vector.
		 */
		public void addLoadedResources(Vector results) {
			if (m_visible && m_page != null) {
				m_page.addLoadedResources(results, generateFrameId());
			}
		}

		/**
		 * Nulls currently loaded resources.
		 */
		public void nullLoadedResources() {
			if (m_visible && m_page != null) {
				m_page.nullLoadedResources();
			}
		}

		/**
		 * The page and menu objects are shared with the original, not copied.
		 */
		public VPFrame shallowCopy() {
			VPFrame copy = new VPFrame();

			copy.m_collapsible = m_collapsible;
			copy.m_initiallyCollapsed = m_initiallyCollapsed;
			copy.m_page = m_page;
			copy.m_menu = m_menu;
			copy.m_initSize = m_initSize;
			copy.m_maxSize = m_maxSize;
			copy.m_minSize = m_minSize;
			copy.m_splittable = m_splittable;
			copy.m_title = m_title;
			copy.m_titleBar = m_titleBar;
			copy.m_type = m_type;
			copy.m_visible = m_visible;
			copy.m_bordersOff = m_bordersOff;
			copy.m_bgndCss = m_bgndCss;
			copy.m_bgndImageName = m_bgndImageName;
			copy.m_invisibilityCondition = m_invisibilityCondition;
			copy.m_onlineSwitch = m_onlineSwitch;

			return copy;
		}

		/**
		 * Creates a perfect or near-perfect clone of this object.
		 */
		public VPFrame deepCopy() {
			// Load errors are ignored, so the copy may be only partly initialised.
			VPFrame copy = new VPFrame();
			DataObject dob = asDataObject(null);
			try {
				copy.initialiseFromDataObject(dob, null);
			} catch (Exception e) {
			}
			return copy;
		}

		/*
		 * Sets the page for the frame.
		 */
		public void setPage(BASPage page) {
			m_page = page;
		}

		public String toXML(int ident, IXMLHelper helper) {
			StringBuffer buffer = new StringBuffer();
			Utils.identLine(ident, buffer);
			buffer.append("<");
			buffer.append(XMLParser.ELEMENT_TAG);
			buffer.append(" type=\"");
			if (m_type == BANNER)
				buffer.append("banner");
			else if (m_type == STATUS)
				buffer.append("status");
			else if (m_type == MAIN_AREA)
				buffer.append("main");
			else if (m_type == LEFT)
				buffer.append("left");
			else if (m_type == RIGHT)
				buffer.append("right");
			else if (m_type == TOP_BAR)
				buffer.append("top_bar");
			else if (m_type == FOOTER)
				buffer.append("footer");
			buffer.append("\"");
			if (m_onlineSwitch)
				buffer.append(" online_switch=\"true\"");
			// -1 means unset and is not written.
			if (m_initSize != -1) {
				buffer.append(" initial_size=\"");
				buffer.append(m_initSize);
				buffer.append("\"");
			}
			if (m_maxSize != -1) {
				buffer.append(" max_size=\"");
				buffer.append(m_maxSize);
				buffer.append("\"");
			}
			if (m_minSize != -1) {
				buffer.append(" min_size=\"");
				buffer.append(m_minSize);
				buffer.append("\"");
			}
			if (m_invisibilityCondition != null) {
				if (helper.forExport()) {
					buffer.append(" invisibility_condition=\"");
					buffer.append(ParserUtils
							.toXMLString(m_invisibilityCondition));
					buffer.append("\"");
				} else {
					// A responsive condition is converted and written out for the client to apply.
					// Any other condition is evaluated here on the server.
					if (FormResponsiveCondition
							.isResponsiveCondition(m_invisibilityCondition)) {
						// a responsive condition is passed on instead of being evaluated here
						buffer.append(" invisibility_condition=\"");
						String condition = FormResponsiveCondition
								.fromRuleLanguageFormat(m_invisibilityCondition);
						buffer.append(ParserUtils.toXMLString(condition));
						buffer.append("\"");
					} else {
						// The frame is dropped from the output entirely when its invisibility
						// condition holds. The caller still appends a line break after the empty
						// string.
						if (helper.evaluateCondition(m_invisibilityCondition))
							return "";
					}
				}
			}
			buffer.append(" title_bar=\"");
			buffer.append((m_titleBar ? "true" : "false"));
			buffer.append("\"");
			if (m_title != null) {
				buffer.append(" title=\"");
				buffer.append(ParserUtils
						.toXMLString(helper.getString(null, m_title)));
				buffer.append("\"");
			}
			buffer.append(" collapsible=\"");
			buffer.append((m_collapsible ? "true" : "false"));
			buffer.append("\"");
			if (m_initiallyCollapsed) {
				buffer.append(" collapsed=\"true\"");
			}
			buffer.append(" visible=\"");
			buffer.append((m_visible ? "true" : "false"));
			buffer.append("\"");
			buffer.append(" splittable=\"");
			buffer.append((m_splittable ? "true" : "false"));
			buffer.append("\"");
			buffer.append(" borders_off=\"");
			buffer.append((m_bordersOff ? "true" : "false"));
			buffer.append("\"");
			String imagePath = null;
			// At runtime the image name is resolved to a path and not written itself. Export keeps
			// the raw name.
			if (m_bgndImageName != null) {
				if (helper.forExport()) {
					buffer.append(" bgnd_image_name=\"");
					buffer.append(ParserUtils.toXMLString(m_bgndImageName));
					buffer.append("\"");
				} else {
					imagePath = helper.getImagePath(m_bgndImageName,
							"frame_background");
				}
			}
			if (m_bgndCss != null) {
				if (helper.forExport()) {
					buffer.append(" bgnd_css=\"");
					buffer.append(ParserUtils.toXMLString(m_bgndCss));
					buffer.append("\"");
				} else {
					String css = m_bgndCss;
					// The placeholder is replaced only if an image path was resolved. Otherwise
					// the CSS is written unchanged.
					if (imagePath != null)
						css = Utils.replaceString(css, VPFrame.BGND_IMAGE_PATTERN,
								imagePath);
					buffer.append(" bgnd_css=\"");
					buffer.append(ParserUtils.toXMLString(css));
					buffer.append("\"");
				}
			}
			buffer.append("> \r\n");
			// A frame holding both a menu and a page writes only the menu.
			if (m_menu != null) {
				buffer.append(m_menu.toXML(ident + 2, helper));
				buffer.append("\r\n");
			} else if (m_page != null) {
				buffer.append(m_page.toXML(ident + 2, helper));
				buffer.append("\r\n");
			}
			Utils.identLine(ident, buffer);
			buffer.append("</");
			buffer.append(XMLParser.ELEMENT_TAG);
			buffer.append(">");

			return buffer.toString();
		}

		public static int fromFrameType(String s) {
			if (s.equalsIgnoreCase("banner"))
				return BANNER;
			if (s.equalsIgnoreCase("status"))
				return STATUS;
			if (s.equalsIgnoreCase("main"))
				return MAIN_AREA;
			if (s.equalsIgnoreCase("left"))
				return LEFT;
			if (s.equalsIgnoreCase("right"))
				return RIGHT;
			if (s.equalsIgnoreCase("top_bar"))
				return TOP_BAR;
			if (s.equalsIgnoreCase("footer"))
				return FOOTER;
			return -1;
		}

		public SDOType getSDOType() {
			return s_type;
		}

		public DataObject asDataObject(VersionInfo productVersion) {
			DataObject dob = new SimpleDataObject(s_type);
			try {
				dob.setAttributeValue(ATTR_TYPE, new Integer(m_type));
				dob.setAttributeValue(ATTR_INIT_SIZE, new Integer(m_initSize));
				dob.setAttributeValue(ATTR_MAX_SIZE, new Integer(m_maxSize));
				dob.setAttributeValue(ATTR_MIN_SIZE, new Integer(m_minSize));
				dob.setAttributeValue(ATTR_TITLE_BAR, new Boolean(m_titleBar));
				dob.setAttributeValue(ATTR_TITLE, m_title);
				dob.setAttributeValue(ATTR_SPLITTABLE, new Boolean(m_splittable));
				dob.setAttributeValue(ATTR_COLLAPSIBLE,
						new Boolean(m_collapsible));
				dob.setAttributeValue(ATTR_COLLAPSED, new Boolean(m_initiallyCollapsed));
				dob.setAttributeValue(ATTR_VISIBLE, new Boolean(m_visible));
				dob.setAttributeValue(ATTR_BORDERS_OFF, new Boolean(m_bordersOff));
				dob.setAttributeValue(ATTR_BGND_IMAGE, m_bgndImageName);
				dob.setAttributeValue(ATTR_BGND_CSS, m_bgndCss);
				dob.setAttributeValue(ATTR_INVISIBILITY_CONDITION,
						m_invisibilityCondition);
				dob.setAttributeValue(ATTR_ONLINE_SWITCH, new Boolean(m_onlineSwitch));

				if (m_page != null) {
					DataObject d[] = { m_page.asDataObject(productVersion) };
					dob.setAttributeValue(ATTR_PAGE, d);
				} else
					dob.setAttributeValue(ATTR_PAGE, null);
				if (m_menu != null) {
					DataObject d[] = { m_menu.asDataObject(productVersion) };
					dob.setAttributeValue(ATTR_MENU, d);
				} else
					dob.setAttributeValue(ATTR_MENU, null);
			} catch (InvalidParameterException ipe) {
			}
			return dob;
		}

		public void initialiseFromDataObject(DataObject dob,
				VersionInfo productVersion)
				throws org.openadaptor.dataobjects.DataObjectException {
			// The frame type is the only required attribute. Null or absent aborts the whole load
			// with a DataObjectException.
			try {
				Integer i = (Integer) dob.getAttributeValue(ATTR_TYPE);
				if (i == null)
					throw new org.openadaptor.dataobjects.DataObjectException(
							"Type of the visual perspective frame is not defined in data object");
				m_type = i;
			} catch (InvalidParameterException ipe) {
				throw new org.openadaptor.dataobjects.DataObjectException(
						"Type of the visual perspective frame is not defined in data object");
			}
			try {
				Integer i = (Integer) dob.getAttributeValue(ATTR_INIT_SIZE);
				// An absent size attribute defaults to 250, not to the -1 used for a newly
				// constructed frame. asDataObject always writes all three sizes, so a stored -1
				// round-trips unchanged.
				m_initSize = i == null ? 250 : i.intValue();
			} catch (InvalidParameterException ipe) {
				m_initSize = 250;
			}
			try {
				Integer i = (Integer) dob.getAttributeValue(ATTR_MAX_SIZE);
				m_maxSize = i == null ? 250 : i.intValue();
			} catch (InvalidParameterException ipe) {
				m_maxSize = 250;
			}
			try {
				Integer i = (Integer) dob.getAttributeValue(ATTR_MIN_SIZE);
				m_minSize = i == null ? 250 : i.intValue();
			} catch (InvalidParameterException ipe) {
				m_minSize = 250;
			}
			try {
				Boolean b = (Boolean) dob.getAttributeValue(ATTR_TITLE_BAR);
				m_titleBar = b == null ? false : b.booleanValue();
			} catch (InvalidParameterException ipe) {
				m_titleBar = false;
			}
			try {
				m_title = (String) dob.getAttributeValue(ATTR_TITLE);
			} catch (InvalidParameterException ipe) {
				m_title = null;
			}
			try {
				Boolean b = (Boolean) dob.getAttributeValue(ATTR_SPLITTABLE);
				m_splittable = b == null ? false : b.booleanValue();
			} catch (InvalidParameterException ipe) {
				m_splittable = false;
			}
			try {
				Boolean b = (Boolean) dob.getAttributeValue(ATTR_COLLAPSIBLE);
				m_collapsible = b == null ? false : b.booleanValue();
			} catch (InvalidParameterException ipe) {
				m_collapsible = false;
			}
			try {
				Boolean b = (Boolean) dob.getAttributeValue(ATTR_COLLAPSED);
				m_initiallyCollapsed = b == null ? false : b.booleanValue();
			} catch (InvalidParameterException ipe) {
				m_initiallyCollapsed = false;
			}
			try {
				Boolean b = (Boolean) dob.getAttributeValue(ATTR_VISIBLE);
				m_visible = b == null ? false : b.booleanValue();
			} catch (InvalidParameterException ipe) {
				m_visible = false;
			}
			try {
				Boolean b = (Boolean) dob.getAttributeValue(ATTR_ONLINE_SWITCH);
				m_onlineSwitch = b == null ? false : b.booleanValue();
			} catch (InvalidParameterException ipe) {
				m_onlineSwitch = false;
			}
			try {
				Boolean b = (Boolean) dob.getAttributeValue(ATTR_BORDERS_OFF);
				// Borders-off defaults to true, matching the field initialiser. Every other flag
				// here defaults to false.
				m_bordersOff = b == null ? true : b.booleanValue();
			} catch (InvalidParameterException ipe) {
				m_bordersOff = true;
			}
			try {
				m_bgndImageName = (String) dob.getAttributeValue(ATTR_BGND_IMAGE);
			} catch (InvalidParameterException ipe) {
				m_bgndImageName = null;
			}
			try {
				m_bgndCss = (String) dob.getAttributeValue(ATTR_BGND_CSS);
			} catch (InvalidParameterException ipe) {
				m_bgndCss = null;
			}
			try {
				m_invisibilityCondition = (String) dob.getAttributeValue(ATTR_INVISIBILITY_CONDITION);
			} catch (InvalidParameterException ipe) {
				m_invisibilityCondition = null;
			}
			boolean oldFormat = false;
			try {
				DataObject d[] = (DataObject[]) dob.getAttributeValue(ATTR_PAGE);
				if (d == null || d.length == 0) {
					m_page = null;
				} else {
					m_page = new BASPage();
					m_page.initialiseFromDataObject(d[0], productVersion);
				}
			} catch (InvalidParameterException ipe) {
				try {
					// Check for the old file format - for compatibility
					DataObject d[] = (DataObject[]) dob
							.getAttributeValue(ATTR_CONTENT_PANELS);
					// The old format stored content panels directly instead of a page. In that
					// case the frame-level Menu attribute is not read afterwards.
					oldFormat = true;
					if (d != null && d.length > 0) {
						Vector contentPanels = new Vector(d.length);
						for (int i = 0; i < d.length; i++) {
							BASPage.ContentPanel cp = new BASPage.ContentPanel();
							cp.initialiseFromDataObject(d[i], productVersion);
							// There can be a menu inside the panel which should be moved to the parent frame.
							DataObject mDobs[] = (DataObject[]) d[i].getAttributeValue(ATTR_MENU);
							// If several old panels carry a menu, the last one overwrites the
							// earlier ones.
							if (mDobs != null && mDobs.length > 0) {
								m_menu = new BASMenu();
								m_menu.initialiseFromDataObject(mDobs[0], productVersion);
							}
							contentPanels.add(cp);
						}
						m_page = new BASPage(contentPanels);
					} else {
						m_menu = null;
						m_page = new BASPage();
					}
				} catch (InvalidParameterException ipe3) {
					m_page = null;
				}
			}

			if (!oldFormat) {
				try {
					DataObject d[] = (DataObject[]) dob.getAttributeValue(ATTR_MENU);
					if (d == null || d.length == 0) {
						m_menu = null;
					} else {
						m_menu = new BASMenu();
						m_menu.initialiseFromDataObject(d[0], productVersion);
					}
				} catch (InvalidParameterException ipe) {
					m_menu = null;
				}
			}

			// Every loaded frame ends up with at least a menu or a page, so a frame is never left
			// with neither.
			if (m_menu == null && m_page == null) {
				m_page = new BASPage();
			}
		}

		private void initType() {
			s_type = new SDOType("AppPresVPFrame");
			try {
				s_type.addAttribute(ATTR_TYPE, SDOType.INT32);
				s_type.addAttribute(ATTR_INIT_SIZE, SDOType.INT32);
				s_type.addAttribute(ATTR_MAX_SIZE, SDOType.INT32);
				s_type.addAttribute(ATTR_MIN_SIZE, SDOType.INT32);
				s_type.addAttribute(ATTR_TITLE_BAR, SDOType.BOOLEAN);
				s_type.addAttribute(ATTR_TITLE, SDOType.STRING);
				s_type.addAttribute(ATTR_SPLITTABLE, SDOType.BOOLEAN);
				s_type.addAttribute(ATTR_COLLAPSIBLE, SDOType.BOOLEAN);
				s_type.addAttribute(ATTR_COLLAPSED, SDOType.BOOLEAN);
				s_type.addAttribute(ATTR_VISIBLE, SDOType.BOOLEAN);
				s_type.addAttribute(ATTR_BORDERS_OFF, SDOType.BOOLEAN);
				s_type.addAttribute(ATTR_PAGE, (new BASPage()).getSDOType());
				s_type.addAttribute(ATTR_MENU, (new BASMenu()).getSDOType());
				s_type.addAttribute(ATTR_BGND_IMAGE, SDOType.STRING);
				s_type.addAttribute(ATTR_BGND_CSS, SDOType.STRING);
				s_type.addAttribute(ATTR_INVISIBILITY_CONDITION, SDOType.STRING);
				s_type.addAttribute(ATTR_ONLINE_SWITCH, SDOType.BOOLEAN);
			} catch (Exception e) {
			}
		}

		// XML parser

		public static class XMLParser extends AbstractXMLParser {

			public static final String ELEMENT_TAG = "vpframe";

			public VPFrame m_frame = new VPFrame();

			/**
			 * Only attributes present and equal to "true" switch the flags on. borders_off is the
			 * reverse: only "false" switches it off. The title and background values are copied as
			 * given, including null.
			 */
			public int startElement(Attributes attrs) throws SAXException {
				String s = attrs.getValue("type");
				if (s == null)
					throw new SAXException("Type of a frame not specified");
				// Frame type names are matched case-insensitively. An unknown name makes
				// fromFrameType return -1 and is rejected.
				m_frame.m_type = fromFrameType(s);
				if (m_frame.m_type == -1)
					throw new SAXException("Invalid frame type");
				s = attrs.getValue("initial_size");
				// Size values must be integers. A non-numeric value throws NumberFormatException,
				// not SAXException.
				if (s != null)
					m_frame.m_initSize = Integer.parseInt(s);
				s = attrs.getValue("max_size");
				if (s != null)
					m_frame.m_maxSize = Integer.parseInt(s);
				s = attrs.getValue("min_size");
				if (s != null)
					m_frame.m_minSize = Integer.parseInt(s);
				s = attrs.getValue("title_bar");
				if (s != null && s.equalsIgnoreCase("true"))
					m_frame.m_titleBar = true;
				m_frame.m_title = attrs.getValue("title");
				s = attrs.getValue("collapsible");
				if (s != null && s.equalsIgnoreCase("true"))
					m_frame.m_collapsible = true;
				s = attrs.getValue("collapsed");
				if (s != null && s.equalsIgnoreCase("true"))
					m_frame.m_initiallyCollapsed = true;
				s = attrs.getValue("visible");
				if (s != null && s.equalsIgnoreCase("true"))
					m_frame.m_visible = true;
				s = attrs.getValue("splittable");
				if (s != null && s.equalsIgnoreCase("true"))
					m_frame.m_splittable = true;
				s = attrs.getValue("borders_off");
				if (s != null && s.equalsIgnoreCase("false"))
					m_frame.m_bordersOff = false;
				s = attrs.getValue("online_switch");
				if (s != null && s.equalsIgnoreCase("true"))
					m_frame.m_onlineSwitch = true;
				m_frame.m_bgndImageName = attrs.getValue("bgnd_image_name");
				m_frame.m_bgndCss = attrs.getValue("bgnd_css");
				m_frame.m_invisibilityCondition = attrs.getValue("invisibility_condition");

				return IXMLParser.CONTINUE_REQUEST;
			}

			protected IXMLParser createSubParser(String qName, Attributes attrs) {
				if (qName.equalsIgnoreCase("menu_definition")) {
					return new BASMenu.XMLParser();
				}
				if (qName.equalsIgnoreCase("page"))
					return new BASPage.XMLParser();
				return null;
			}

			protected String getEndElement() {
				return ELEMENT_TAG;
			}

			/**
			 * A later menu or page child replaces an earlier one of the same kind.
			 */
			protected void handleEndChild() {
				if (m_subParser instanceof BASMenu.XMLParser) {
					m_frame.m_menu = ((BASMenu.XMLParser) m_subParser).m_menu;
				} else if (m_subParser instanceof BASPage.XMLParser) {
					m_frame.m_page = ((BASPage.XMLParser) m_subParser).m_page;
				}
			}

			/**
			 * A frame with neither a menu nor a page is rejected, except the status frame, which
			 * holds neither. The message includes the title, which may be null.
			 */
			protected void handleEndElement() throws Exception {
				if (m_frame.m_page == null && m_frame.m_menu == null && m_frame.m_type != STATUS)
					throw new SAXException(
							"Either a menu or a page must be specified for frame "
									+ m_frame.m_title);
			}
		}
	}

	// XML parser

	/**
	 * This is a parser for the application presentation definition.
	 */
	public static class XMLParser extends AbstractXMLParser {

		public static final String ELEMENT_TAG = "visual_perspective";

		public ApplicationPresentationImpl m_vp = new ApplicationPresentationImpl(
				"", true);

		public XMLParser() {
			m_vp.m_frames = null; // re-inialize this in order to avoid the default initialization.
		}

		public int startElement(Attributes attrs) throws SAXException {
			m_vp.m_name = attrs.getValue("name");
			if (m_vp.m_name == null)
				throw new SAXException("Name of visual perspective is not specified");
			// The id attribute is required and must fit in an int. If it is absent or non-numeric,
			// parseInt throws NumberFormatException.
			m_vp.m_id = Integer.parseInt(attrs.getValue("id"));
			String s = attrs.getValue("is_startup");
			if (s != null && s.equalsIgnoreCase("true"))
				m_vp.m_isStartup = true;
			s = attrs.getValue("mobile_transitions");
			if (s != null && s.equalsIgnoreCase("true"))
				m_vp.m_mobileTransitions = true;
			m_vp.m_initProcess = attrs.getValue("startup_process");
			m_vp.m_bgndProcess = attrs.getValue("bgnd_process");
			m_vp.m_bgndTarget = attrs.getValue("bgnd_target");
			s = attrs.getValue("bgnd_interval");
			// The interval is parsed as an int even though the field is a long. A missing
			// attribute keeps the default of 60.
			if (s != null)
				m_vp.m_bgndInterval = Integer.parseInt(s);
			s = attrs.getValue("turn_off_powered_by");
			if (s != null && s.equalsIgnoreCase("true"))
				m_vp.m_turnOffPoweredBy = true;
			// This is the inverse of the platform mapping in toXML. An unrecognised value falls
			// back to 5, the value toXML leaves unwritten.
			s = attrs.getValue("platform");
			if (s != null) {
				if (s.equalsIgnoreCase("phone_and_tablets"))
					m_vp.m_platformSupport = IApplicationPresentation.PLATFORM_PHONES_AND_TABLETS;
				else if (s.equalsIgnoreCase("phones_only"))
					m_vp.m_platformSupport = IApplicationPresentation.PLATFORM_PHONES_ONLY;
				else if (s.equalsIgnoreCase("tablets_only"))
					m_vp.m_platformSupport = IApplicationPresentation.PLATFORM_TABLETS_ONLY;
				else if (s.equalsIgnoreCase("desktop_only"))
					m_vp.m_platformSupport = IApplicationPresentation.PLATFORM_DESKTOP_ONLY;
				else if (s.equalsIgnoreCase("desktop_and_tablets"))
					m_vp.m_platformSupport = IApplicationPresentation.PLATFORM_DESKTOP_AND_TABLETS;
				else
					m_vp.m_platformSupport = IApplicationPresentation.PLATFORM_ALL;
			}
			s = attrs.getValue("font_size");
			if (s != null)
				m_vp.m_fontSize = Integer.parseInt(s);
			m_vp.m_theme = attrs.getValue("theme");
			m_vp.m_category = attrs.getValue("category");
			s = attrs.getValue("last_changed");
			if (s != null) {
				try {
					// An unparseable last_changed value is ignored and leaves the date unset.
					m_vp.m_lastChanged = DateTimeHolder.parseDateTime(s);
				} catch (Exception e) {
				}
			}

			return IXMLParser.CONTINUE_REQUEST;
		}

		protected String getEndElement() {
			return ELEMENT_TAG;
		}

		protected void handleCharBuffer(String qName) {
			if (qName.equalsIgnoreCase("element_description"))
				m_vp.m_description = m_charBuffer.toString();
			else if (qName.equalsIgnoreCase("startup_acl")) {
				// Each startup_acl element adds one name. Duplicates are kept, and the list stays
				// null if there are none.
				if (m_vp.m_aclNames == null)
					m_vp.m_aclNames = new Vector();
				m_vp.m_aclNames.add(m_charBuffer.toString());
			}
		}

		protected boolean supportsCharBuffer(String qName) {
			if (qName.equalsIgnoreCase("element_description")
					|| qName.equalsIgnoreCase("startup_acl"))
				return true;
			return false;
		}

		protected IXMLParser createSubParser(String qName, Attributes attrs) {
			if (qName.equalsIgnoreCase(VPFrame.XMLParser.ELEMENT_TAG))
				return new VPFrame.XMLParser();
			if (qName.equalsIgnoreCase("menu_item"))
				return new BASMenu.BASMenuItem.XMLParser();
			if (qName.equalsIgnoreCase("tour"))
				return new Tour.XMLParser();
			return null;
		}

		protected void handleEndChild() throws Exception {
			if (m_subParser instanceof VPFrame.XMLParser) {
				if (m_vp.m_frames == null)
					m_vp.m_frames = new Vector();
				m_vp.m_frames.add(((VPFrame.XMLParser) m_subParser).m_frame);
			} else if (m_subParser instanceof BASMenu.BASMenuItem.XMLParser) {
				m_vp.m_firstCommand = ((BASMenu.BASMenuItem.XMLParser) m_subParser).m_item;
			} else if (m_subParser instanceof Tour.XMLParser) {
				m_vp.m_tour = ((Tour.XMLParser) m_subParser).m_tour;
			}
		}

		protected void handleEndElement() throws Exception {
			// The constructor cleared the default frames, so every frame must come from a vpframe
			// child. At least one is required.
			if (m_vp.m_frames == null || m_vp.m_frames.size() == 0) {
				throw new SAXException("No frames specified for visual perspective "
						+ m_vp.m_name);
			}
		}
	}
}
