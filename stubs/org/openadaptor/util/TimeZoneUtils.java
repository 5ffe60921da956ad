// Small replacement for outside code (org.openadaptor) that no registry serves.
// Written from the callers in this library, with only the members they use.
package org.openadaptor.util;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;
import java.util.Vector;

public class TimeZoneUtils {

	/** @return a new Gregorian calendar in the default time zone, set to now */
	public static Calendar getCalendarInstance() {
		return new GregorianCalendar();
	}

	/**
	 * Fills two parallel lists: a display name and the zone id of each available time zone.
	 */
	public static void getAvailableTimezones(Vector names, Vector values) {
		String[] ids = TimeZone.getAvailableIDs();
		for (int i = 0; i < ids.length; i++) {
			names.add(ids[i] + " (" + TimeZone.getTimeZone(ids[i]).getDisplayName() + ")");
			values.add(ids[i]);
		}
	}
}
