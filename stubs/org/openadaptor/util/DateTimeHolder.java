// Small replacement for outside code (org.openadaptor) that no registry serves.
// Written from the callers in this library, with only the members they use.
package org.openadaptor.util;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * A date with a time of day to the millisecond. toString gives "yyyy-MM-dd HH:mm:ss.SSS", which
 * parseDateTime reads back.
 */
public class DateTimeHolder extends DateHolder {

	private static final long serialVersionUID = 1L;

	private int m_hours;
	private int m_minutes;
	private int m_seconds;
	private int m_millis;

	public DateTimeHolder(Date date) {
		this(calendarFor(date));
	}

	public DateTimeHolder(Calendar cal) {
		super(cal);
		m_hours = cal.get(Calendar.HOUR_OF_DAY);
		m_minutes = cal.get(Calendar.MINUTE);
		m_seconds = cal.get(Calendar.SECOND);
		m_millis = cal.get(Calendar.MILLISECOND);
	}

	/**
	 * @param month 0 for January
	 * @param hour 0 to 23
	 * @param timezone may be null
	 */
	public DateTimeHolder(int year, int month, int dayOfMonth, int hour, int minute, int second, TimeZone timezone) {
		super(year, month, dayOfMonth, timezone);
		m_hours = hour;
		m_minutes = minute;
		m_seconds = second;
	}

	/**
	 * Reads "yyyy-MM-dd HH:mm:ss" with optional ".SSS", the form toString writes.
	 * @throws IllegalArgumentException if the string has another form
	 */
	public static DateTimeHolder parseDateTime(String s) {
		String[] parts = s.trim().split(" ");
		String[] date = parts[0].split("-");
		String[] time = parts.length == 2 ? parts[1].split("[:.]") : new String[0];
		if (date.length != 3 || time.length < 3 || time.length > 4) {
			throw new IllegalArgumentException("Invalid date and time: " + s);
		}
		DateTimeHolder dth = new DateTimeHolder(Integer.parseInt(date[0]), Integer.parseInt(date[1]) - 1,
			Integer.parseInt(date[2]), Integer.parseInt(time[0]), Integer.parseInt(time[1]), Integer.parseInt(time[2]), null);
		if (time.length == 4) {
			dth.m_millis = Integer.parseInt(time[3]);
		}
		return dth;
	}

	/** @return 0 to 23 */
	public int getHours() {
		return m_hours;
	}

	public int getMinutes() {
		return m_minutes;
	}

	public int getSeconds() {
		return m_seconds;
	}

	/**
	 * @return the seconds with the milliseconds as fraction. The middle of the millisecond is
	 * given, so that truncating the fraction times 1000 gives the milliseconds back despite float
	 * rounding.
	 */
	public float getFractionalSeconds() {
		return m_seconds + (m_millis + 0.5f) / 1000f;
	}

	public boolean equals(Object o) {
		if (!super.equals(o)) {
			return false;
		}
		DateTimeHolder that = (DateTimeHolder) o;
		return m_hours == that.m_hours && m_minutes == that.m_minutes && m_seconds == that.m_seconds
			&& m_millis == that.m_millis;
	}

	public int hashCode() {
		return super.hashCode() * 31 + ((m_hours * 60 + m_minutes) * 60 + m_seconds) * 1000 + m_millis;
	}

	/** @return yyyy-MM-dd HH:mm:ss.SSS */
	public String toString() {
		return super.toString() + String.format(" %02d:%02d:%02d.%03d", m_hours, m_minutes, m_seconds, m_millis);
	}
}
