/*
 * Assigns numeric ids to configuration elements held by a container. Elements recognised by name
 * get fixed low ids from the reserved tables below. Every other element gets the next value of a
 * per-container counter, m_maxId, which starts at CUSTOM_ID_MIN, so custom ids stay clear of the
 * reserved ones. getMaxId rebuilds that counter from existing elements, and subclasses save it in
 * their data objects under ATTR_MAX_ID.
 */
package com.quarevan.shared.domain.configuration.elements;

import com.quarevan.shared.domain.configuration.AbstractConfigurationElement;
import com.quarevan.shared.domain.configuration.IConfigurationElement;
import com.quarevan.shared.domain.configuration.IIdSupport;

import java.util.Collection;
import java.util.Iterator;

public abstract class AbstractElementContainer
	extends AbstractConfigurationElement {

	/**
	 * Highest custom id handed out so far. -1 means unset, and setMaxId raises it to CUSTOM_ID_MIN
	 * before first use.
	 */
	protected long m_maxId = -1;

	/**
	 * Floor for custom ids; the first generated id is one above it.
	 */
	private static final int CUSTOM_ID_MIN = 100;

	public static final int USER_ENTITY_ID = 1;
	public static final int SYSTEM_SETTINGS_ID = 2;
	public static final int UDD_ENTITY_ID = 3;
	public static final int UDQ_ENTITY_ID = 4;
	public static final int UDC_ENTITY_ID = 5;
	public static final int RECURR_ENTITY_ID = 6;
	public static final int UDP_ENTITY_ID = 7;
	public static final int UDPE_ENTITY_ID = 8;
	public static final int UDET_ENTITY_ID = 9;
	public static final int UDCE_ENTITY_ID = 10;
	public static final int USER_PREFS_ENTITY_ID = 11;
	public static final int UDIT_ENTITY_ID = 12;
	public static final int UDIE_ENTITY_ID = 13;

	// attribute IDs reserved on UserEntity
	public static final int USER_LOGIN_NAME_ID = 1;
	public static final int USER_PASSWORD_ID = 2;
	public static final int USER_PS_ID = 3;
	public static final int USER_ACL_ID = 4;
	public static final int USER_LOCALE_ID = 5;
	public static final int USER_TIMEZONE_ID = 6;
	public static final int USER_THEME_ID = 7;
	public static final int USER_RTL_ID = 8;
	public static final int USER_TIMEOUT_ID = 9;

    protected static String ATTR_MAX_ID = "ACMaxID";

	/**
	 * A reserved id wins. Otherwise the counter is raised to at least 100 and then incremented, so
	 * a fresh container returns 101, then 102, and so on.
	 */
	public long generateId(IConfigurationElement elem) {
		long resId = checkReservedId(elem);
		if (resId != -1)
			return resId;

		setMaxId();
		return ++m_maxId;
	}

	/**
	 * Returns the largest id among elements that implement IIdSupport and skips all others, but
	 * never less than CUSTOM_ID_MIN. Ids 5, 150 and 120 give 150, while ids 5 and 7, or an empty
	 * collection, give 100.
	 */
	public static long getMaxId(Collection elems) {
		long maxId = CUSTOM_ID_MIN;
		for (Iterator iter = elems.iterator(); iter.hasNext();) {
			Object o = iter.next();
			if (o instanceof IIdSupport) {
				long id = ((IIdSupport) o).getId();
				if (id > maxId)
					maxId = id;
			}
		}
		return maxId;
	}

	/**
	 * Returns -1 when the element is neither an entity definition nor an attribute, or when its
	 * name is not in the lists below.
	 */
	protected static long checkReservedId(IConfigurationElement elem) {
		long id = -1;
		if (elem instanceof IEntityDefinition) {
			String name = elem.getName();
			if (name.equals("RegularUser"))
				id = USER_ENTITY_ID;
			else if (name.equals("SystemSettings"))
				id = SYSTEM_SETTINGS_ID;
			else if (name.equals("BAS_UserDefinedDocument"))
				id = UDD_ENTITY_ID;
			else if (name.equals("BAS_UserDefinedQuery"))
				id = UDQ_ENTITY_ID;
			else if (name.equals("BAS_UserDefinedChoices"))
				id = UDC_ENTITY_ID;
			else if (name.equals("ApptRecurr"))
				id = RECURR_ENTITY_ID;
			else if (name.equals("BAS_UDP"))
				id = UDP_ENTITY_ID;
			else if (name.equals("BAS_UDPE"))
				id = UDPE_ENTITY_ID;
			else if (name.equals("BAS_UDET"))
				id = UDET_ENTITY_ID;
			else if (name.equals("BAS_UDCE"))
				id = UDCE_ENTITY_ID;
			else if (name.equals("BAS_User_Prefs"))
				id = USER_PREFS_ENTITY_ID;
			else if (name.equals("BAS_UDIT"))
				id = UDIT_ENTITY_ID;
			else if (name.equals("BAS_UDIE"))
				id = UDIE_ENTITY_ID;
		} else if (elem instanceof EntityAttribute) {
			// Attributes are matched by name alone, whatever entity they belong to.
			String name = elem.getName();
			if (name.equals("LoginName"))
				id = USER_LOGIN_NAME_ID;
			else if (name.equals("Password"))
				id = USER_PASSWORD_ID;
			else if (name.equals("AccessLevel"))
				id = USER_ACL_ID;
			else if (name.equals("Locale"))
				id = USER_LOCALE_ID;
			else if (name.equals("TimeZone"))
				id = USER_TIMEZONE_ID;
			else if (name.equals("Theme"))
				id = USER_THEME_ID;
			else if (name.equals("RTL"))
				id = USER_RTL_ID;
			else if (name.equals("SessionTimeout"))
				id = USER_TIMEOUT_ID;
		}
		return id;
	}

	/**
	 * Only the unset value -1 is replaced; a counter that was already loaded or advanced is kept.
	 */
	protected void setMaxId() {
		if (m_maxId == -1)
			m_maxId = CUSTOM_ID_MIN;
	}
}
