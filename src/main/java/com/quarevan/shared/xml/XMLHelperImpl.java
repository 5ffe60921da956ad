/*
 * Default IXMLHelper that answers XML encoding questions from an IDomainVersion and an
 * ILocaleProvider given to the constructor. Locale lookups go to the provider and rule and entity
 * lookups to the domain version. Most other hooks return fixed defaults: null theme and command,
 * true for conditions, the menu and image name unchanged, and no output for choices or custom
 * elements. Attribute lookup depends on state set earlier through setCurrentEntity, and the three
 * flags either change how values are presented or are only reported back by forExport and
 * forComparison.
 */
package com.quarevan.shared.xml;

import com.quarevan.shared.data.BinaryResource;
import com.quarevan.shared.data.IconInfo;
import com.quarevan.shared.data.ProductBanner;
import com.quarevan.shared.data.ThemeInfo;
import com.quarevan.shared.domain.configuration.ConfigurationModelUtils;
import com.quarevan.shared.domain.configuration.IConfigurationElement;
import com.quarevan.shared.domain.configuration.elements.BASLocale;
import com.quarevan.shared.domain.configuration.elements.BASMenu;
import com.quarevan.shared.domain.configuration.elements.BusinessRuleKey;
import com.quarevan.shared.domain.configuration.elements.DomainVersionHelper;
import com.quarevan.shared.domain.configuration.elements.EntityAttribute;
import com.quarevan.shared.domain.configuration.elements.IDomainVersion;
import com.quarevan.shared.domain.configuration.elements.IEntityDefinition;
import com.quarevan.shared.domain.configuration.elements.RuleCollection;
import com.quarevan.shared.utils.TypeUtils;

public class XMLHelperImpl implements IXMLHelper {


	protected IDomainVersion m_domainVersion;
	protected String m_curEntityName;
	protected DomainVersionHelper m_dvh;
	protected boolean m_forPresentation; // when attribute value should be converted for presentation
	protected ILocaleProvider m_localeProvider;
	protected boolean m_forExport;
	protected boolean m_forComparison;
	/**
	 * Null until setProductBanner is called; the constructor does not set it.
	 */
	protected ProductBanner m_productBanner;

	public XMLHelperImpl(IDomainVersion domainVersion, boolean forPresentation, boolean forExport,
		boolean forComparison, ILocaleProvider localeProvider) {
		m_domainVersion = domainVersion;
		m_dvh = new DomainVersionHelper(domainVersion);
		m_localeProvider = localeProvider;
		m_forPresentation = forPresentation;
		m_forExport = forExport;
		m_forComparison = forComparison;
	}
	
	public String getCultureForUser() {
		return null;
	}

	public RuleCollection getRuleCollection(BusinessRuleKey brk) {
		return m_domainVersion.getRuleCollection(brk);
	}

	/**
	 * Returns null until setCurrentEntity has named an entity, and also when that entity is not in
	 * the domain version or has no attribute of this name.
	 */
	public EntityAttribute getAttribute(String attrName) {
		if (m_curEntityName == null) {
			return null;
		}

		IEntityDefinition def = m_domainVersion.getEntityDefinition(m_curEntityName);

		if (def == null) return null;

		return (EntityAttribute)ConfigurationModelUtils.findElementByName(def.getAttributes(), attrName);
	}
	
	public void setCurrentEntity(String entityName) {
		m_curEntityName = entityName;
	}


	public String presentAttributeValue(String entityName, EntityAttribute attr, Object value) {

		// Without the presentation flag the value is only passed through toString, so no format is
		// applied; in both modes null becomes an empty string.
		return m_forPresentation ? presentAttributeValue(entityName, attr, value, m_domainVersion) : 
			(value == null ? "" : value.toString());
	}

	/**
	 * A null name writes nothing. When the parsed IconInfo has an icon name, the output is a
	 * space, the prefix and a quoted image_path; prefix "sec_" and name "logo" give
	 * sec_image_path="logo", since getImagePath returns the name unchanged. Otherwise IconInfo
	 * writes its own XML.
	 */
	public void encodeImage(String imageName, String prefix, StringBuffer buffer) {
		if (imageName != null) {
			IconInfo ii = IconInfo.fromString(imageName);
			if (ii.m_iconName != null) {
				buffer.append(" ");
				buffer.append(prefix);
				buffer.append("image_path=\"");
				buffer.append(getImagePath(imageName, "form_section"));
				buffer.append("\"");
			} else {
				ii.toXML(prefix, buffer);
			}
		}
	}

	public String getImagePath(String imageName, String context) {
		return imageName;
	}

	public String encodeHtmlPage(BinaryResource htmlPage, BinaryResource[] additional) {
		// The bytes are decoded with the platform default charset and then escaped like any other
		// text.
		return ParserUtils.toXMLString(new String(htmlPage.getData()));
	}

	public ThemeInfo getThemeInfo(String themeName) {
		return null;
	}

	public String encodeCommand(BASMenu.BASMenuItem command) {
		return null;
	}

	public void addCustom(IConfigurationElement elem, StringBuffer buffer) {
		// does nothing
	}

	public BASMenu filterMenu(BASMenu menu) {
		return menu;
	}

	public String getString(String usageContext, String defaultValue) {
		// Every locale lookup requires the provider passed to the constructor to be non-null.
		return m_localeProvider.getString(usageContext, defaultValue);
	}

	public String getAttributeFormat(EntityAttribute ea) {
		return m_localeProvider.getAttributeFormat(ea);
	}

	public BASLocale getLocale() {
		return m_localeProvider.getLocale();
	}

	public void encodeChoices(String entityName, String attrName, boolean choicesEditable, StringBuffer buffer) {
	}

	public ProductBanner getProductBanner() {
		return m_productBanner;
	}

	public void setProductBanner(ProductBanner pb) {
		m_productBanner = pb;
	}

	///////////////////////////////////////////////////////////////////////////
	// Implementation

	private static String presentAttributeValue(String entityName, EntityAttribute eAttr, Object value, IDomainVersion domainVersion) {
		String format = eAttr.getFormat();
		String shortcutPath = eAttr.getShortcutPath();
		// For a shortcut attribute the format comes from the attribute the shortcut points to, and
		// it becomes null when the helper cannot resolve that attribute, so the value is then
		// converted without a format.
		if (shortcutPath != null) {
			EntityAttribute shortcutAttr = (new DomainVersionHelper(domainVersion)).getShortcutAttribute(entityName, shortcutPath);
			format = shortcutAttr == null ? null : shortcutAttr.getFormat();
		}

		String strValue =
			(value == null ? "" : (String)TypeUtils.convertValue(value, String.class, format));

		return strValue;
	}

	public boolean evaluateCondition(String condition) {
		return true;
	}

	public String encodeStringWithTags(String str) {
		return ParserUtils.toXMLString(str);
	}

	public void addRuleCollection(RuleCollection rc, BusinessRuleKey brk)
			throws Exception {
					// The collection is stored in the shared domain version, the same object
					// getRuleCollection reads from.
					m_domainVersion.setRuleCollection(brk, rc);
	}
	
	public boolean forExport() {
		return m_forExport;
	}
	
	public boolean forComparison() {
		return m_forComparison;
	}

}
