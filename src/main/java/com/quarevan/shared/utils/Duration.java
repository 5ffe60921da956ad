package com.quarevan.shared.utils;

import java.io.Serializable;
import java.text.FieldPosition;
import java.text.Format;
import java.text.ParsePosition;

/**
 * An elapsed time in milliseconds, the value of attributes of the "Duration" type. Databases store
 * the milliseconds, and date arithmetic adds them to Date times.
 */
public class Duration implements Serializable {

	private static final long MS_SECOND = 1000L;
	private static final long MS_MINUTE = 60 * MS_SECOND;
	private static final long MS_HOUR = 60 * MS_MINUTE;
	private static final long MS_DAY = 24 * MS_HOUR;
	private static final long MS_WEEK = 7 * MS_DAY;

	private long m_elapsedTime;

	public Duration(long elapsedTime) {
		m_elapsedTime = elapsedTime;
	}

	/** @return the elapsed time in milliseconds */
	public long getElapsedTime() {
		return m_elapsedTime;
	}

	/** @return the whole weeks elapsed */
	public long getWeeks() {
		return m_elapsedTime / MS_WEEK;
	}

	/** @return the whole days elapsed, weeks included */
	public long getPureDays() {
		return m_elapsedTime / MS_DAY;
	}

	/** @return the whole hours elapsed, days included */
	public long getPureHours() {
		return m_elapsedTime / MS_HOUR;
	}

	/** @return the whole minutes elapsed, hours included */
	public long getPureMinutes() {
		return m_elapsedTime / MS_MINUTE;
	}

	/** @return the whole seconds elapsed, minutes included */
	public long getPureSeconds() {
		return m_elapsedTime / MS_SECOND;
	}

	/** @return the minutes within the hour (0-59) */
	public long getMinutes() {
		return getPureMinutes() % 60;
	}

	/** @return the seconds within the minute (0-59) */
	public long getSeconds() {
		return getPureSeconds() % 60;
	}

	public boolean equals(Object o) {
		return (o instanceof Duration) && ((Duration) o).m_elapsedTime == m_elapsedTime;
	}

	public int hashCode() {
		return (int) (m_elapsedTime ^ (m_elapsedTime >>> 32));
	}

	/** The default format, for example "00w01d08:30" */
	public String toString() {
		return new DurationFormat(null).format(this);
	}

	/**
	 * Formats and parses durations with a pattern of field letters W (weeks), D (days), H (hours),
	 * M (minutes) and S (seconds); any other character is literal text, matched without case on
	 * parsing. The number of letters is the least number of digits written. The largest field of
	 * the pattern holds everything above it, so "HH:MM" writes 30 hours as "30:00". The default
	 * pattern is "WWwDDdHH:MM": "00w00d08:30" reads as 8.5 hours. A negative duration is written
	 * and read with a leading '-'.
	 */
	public static class DurationFormat extends Format {

		private String m_pattern;

		/** @param pattern the pattern, or null for the default "WWwDDdHH:MM" */
		public DurationFormat(String pattern) {
			m_pattern = (pattern == null) ? "WWwDDdHH:MM" : pattern;
		}

		public StringBuffer format(Object obj, StringBuffer toAppendTo, FieldPosition pos) {
			long ms = ((Duration) obj).getElapsedTime();
			if (ms < 0) {
				toAppendTo.append('-');
				ms = -ms;
			}
			int len = m_pattern.length();
			for (int i = 0; i < len; ) {
				char c = m_pattern.charAt(i);
				int end = i;
				while (end < len && m_pattern.charAt(end) == c)
					end++;
				long unit = getUnit(c);
				if (unit == 0) {
					toAppendTo.append(m_pattern, i, end);
				} else {
					long value = ms / unit;
					// Only the next larger field of the pattern takes away from this one.
					long larger = 0;
					for (int k = 0; k < len; k++) {
						long u = getUnit(m_pattern.charAt(k));
						if (u > unit && (larger == 0 || u < larger))
							larger = u;
					}
					if (larger != 0)
						value = value % (larger / unit);
					String digits = Long.toString(value);
					for (int k = digits.length(); k < end - i; k++)
						toAppendTo.append('0');
					toAppendTo.append(digits);
				}
				i = end;
			}
			return toAppendTo;
		}

		public Object parseObject(String source, ParsePosition pos) {
			int idx = pos.getIndex();
			boolean negative = idx < source.length() && source.charAt(idx) == '-';
			if (negative)
				idx++;
			long ms = 0;
			int len = m_pattern.length();
			for (int i = 0; i < len; ) {
				char c = m_pattern.charAt(i);
				int end = i;
				while (end < len && m_pattern.charAt(end) == c)
					end++;
				long unit = getUnit(c);
				if (unit == 0) {
					for (int k = i; k < end; k++, idx++) {
						if (idx >= source.length()
							|| Character.toLowerCase(source.charAt(idx)) != Character.toLowerCase(m_pattern.charAt(k))) {
							pos.setErrorIndex(idx);
							return null;
						}
					}
				} else {
					// A field followed directly by another field takes only its own number of digits.
					int maxDigits = (end < len && getUnit(m_pattern.charAt(end)) != 0) ? end - i : Integer.MAX_VALUE;
					int start = idx;
					while (idx < source.length() && idx - start < maxDigits && Character.isDigit(source.charAt(idx)))
						idx++;
					if (idx == start) {
						pos.setErrorIndex(idx);
						return null;
					}
					ms += Long.parseLong(source.substring(start, idx)) * unit;
				}
				i = end;
			}
			pos.setIndex(idx);
			return new Duration(negative ? -ms : ms);
		}

		private static long getUnit(char c) {
			switch (c) {
				case 'W': return MS_WEEK;
				case 'D': return MS_DAY;
				case 'H': return MS_HOUR;
				case 'M': return MS_MINUTE;
				case 'S': return MS_SECOND;
				default: return 0;
			}
		}
	}
}
