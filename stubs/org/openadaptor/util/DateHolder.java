// Small replacement for outside code (org.openadaptor) that no registry serves.
// Written from the callers in this library, with only the members they use.
package org.openadaptor.util;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * A calendar date: full year, 0-based month (as in Calendar) and day of month, with the time zone
 * it was read in (null when built from fields). A Date is split into fields with the calendar of
 * TimeZoneUtils.getCalendarInstance(), a Calendar as it shows them in its own zone.
 */
public class DateHolder implements Serializable {

	private static final long serialVersionUID = 1L;

	private int m_year;
	private int m_month;
	private int m_date;
	private TimeZone m_timezone;

	public DateHolder(Date date) {
		this(calendarFor(date));
	}

	public DateHolder(Calendar cal) {
		this(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DATE), cal.getTimeZone());
	}

	public DateHolder(int year, int month, int dayOfMonth) {
		this(year, month, dayOfMonth, null);
	}

	DateHolder(int year, int month, int dayOfMonth, TimeZone timezone) {
		m_year = year;
		m_month = month;
		m_date = dayOfMonth;
		m_timezone = timezone;
	}

	static Calendar calendarFor(Date date) {
		Calendar cal = TimeZoneUtils.getCalendarInstance();
		cal.setTime(date);
		return cal;
	}

	/** @return the full year, as the int constructors take it */
	public int getYear() {
		return m_year;
	}

	/** @return the full year, as Calendar.YEAR takes it */
	public int getTrueYear() {
		return m_year;
	}

	/** @return the month, 0 for January */
	public int getMonth() {
		return m_month;
	}

	/** @return the day of the month */
	public int getDate() {
		return m_date;
	}

	public TimeZone getTimezone() {
		return m_timezone;
	}

	/** Equal class and fields; the time zone is not compared. */
	public boolean equals(Object o) {
		if (o == null || o.getClass() != getClass()) {
			return false;
		}
		DateHolder that = (DateHolder) o;
		return m_year == that.m_year && m_month == that.m_month && m_date == that.m_date;
	}

	public int hashCode() {
		return (m_year * 12 + m_month) * 31 + m_date;
	}

	/** @return yyyy-MM-dd */
	public String toString() {
		return String.format("%04d-%02d-%02d", m_year, m_month + 1, m_date);
	}
}
