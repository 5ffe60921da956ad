/*
 * Supplies the MySQL-specific SQL dialect for a database layer. It judges whether a column's type
 * may change and records likely data loss, picks default column types, and checks user-chosen
 * column types. It also turns abstract function names with pre-rendered SQL arguments into MySQL
 * expressions, and appends LIMIT and FOR UPDATE to queries. Reserved words are back-quoted, and
 * values are wrapped in AES_ENCRYPT or AES_DECRYPT. The one piece of state is the server version
 * string, which is set by the constructor or initialise(). It steers the version-5 and 4.1
 * branches in several methods, so it should be set before those methods are called.
 */
package com.quarevan.shared.dbplugins;

import com.quarevan.shared.domain.configuration.elements.EntityAttribute;
import com.quarevan.shared.domain.configuration.elements.Query;
import com.quarevan.shared.domain.configuration.misc.BaseTypeConverter;
import com.quarevan.shared.domain.configuration.misc.EntityChangeAnalyser;
import com.quarevan.shared.utils.Utils;

import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Iterator;

import org.openadaptor.dataobjects.DOType;
import org.openadaptor.dataobjects.SDOType;

public class MySQLClientInterface extends AbstractClientInterface {

	/**
	 * Server version text such as "5.6.40". While null, every isVersion* check returns false, so
	 * the non-5, pre-4.1 behaviour applies.
	 */
	private String m_version = null;

	/**
	 * Leaves the version null until initialise() supplies one.
	 */
	public MySQLClientInterface() {
	}

	public MySQLClientInterface(String version) {
		m_version = version;
	}

	/**
	 * Returns the version string, and initialise() accepts that same string back, so the pair lets
	 * the version be saved and restored.
	 */
	public String getInitialisationString() {
		return m_version;
	}

	public void initialise(String toInitAs) {
		m_version = toInitAs;
	}

	/**
	 * Returns false to reject a type change, and returns true to allow it. Some allowed changes
	 * append a warning to report.m_dataLossReport. The checks run in a fixed order: identical type
	 * names, then the version-5 boolean rule, then rules keyed on the new type (STRING, OPAQUE),
	 * then rules keyed on the old type. An old type with no branch falls through to true. For
	 * example, DOUBLE to INT32 adds a "may be truncated" note and returns true, while DOUBLE to
	 * DATE returns false.
	 */
	public boolean checkCompatible(EntityAttribute oldAttr, EntityAttribute newAttr, EntityChangeAnalyser.AnalysisReport report) {
		DOType oldType = oldAttr.getType();
		DOType newType = newAttr.getType();
		String newName = newType.getName();
		String oldName = oldType.getName();
		// An unchanged type name is accepted at once and adds no warning.
		if (newName.equals(oldName)) {
			return true;
		}
		// On version 5, converting any other type into BOOLEAN is refused before the later rules
		// run.
		if (isVersion5(m_version)) {
			if (newName.equals(SDOType.BOOLEAN.getName())) {
				return false;
			}
		}
		// Any type except OPAQUE may become STRING, and no warning is recorded for it.
		if (newName.equals(SDOType.STRING.getName())) {
			// Allowed from all except opaque
			if (oldName.equals(SDOType.OPAQUE.getName())) {
				return false;
			} else {
				return true;
			}
		} else if (newName.equals(SDOType.OPAQUE.getName())) {
			return false;
		} else if (oldName.equals(SDOType.BOOLEAN.getName())) {
			// BOOLEAN can become a numeric type, but not a date, a datetime or a Java object.
			if (newName.equals(SDOType.DATE.getName()) || newName.equals(SDOType.DATETIME.getName()) || newName.equals(SDOType.JAVAOBJECT.getName())) {
				return false;
			}
		} else if (oldName.equals(SDOType.DATE.getName())) {
			// DATE and DATETIME can only be swapped with each other, so DATE to INT32 returns
			// false.
			if (!newName.equals(SDOType.DATETIME.getName())) {
				return false;
			}
		} else if (oldName.equals(SDOType.DATETIME.getName())) {
			if (!newName.equals(SDOType.DATE.getName())) {
				return false;
			}
		} else if (oldName.equals(SDOType.DOUBLE.getName())) {
			if (newName.equals(SDOType.FLOAT.getName()) || newName.equals(SDOType.INT32.getName()) || newName.equals(SDOType.INT64.getName()) || newName.equals(SDOType.BOOLEAN.getName()) || newName.equals(SDOType.OPAQUE.getName()) || newName
					.equals(SDOType.JAVAOBJECT.getName())) {
				report.m_dataLossReport.add("Some existing operation data for attribute " + oldAttr.getName() + " may be truncated.");
			} else if (newName.equals(SDOType.DATE.getName()) || newName.equals(SDOType.DATETIME.getName())) {
				return false;
			}
		} else if (oldName.equals(SDOType.FLOAT.getName())) {
			if (newName.equals(SDOType.INT32.getName()) || newName.equals(SDOType.INT64.getName()) || newName.equals(SDOType.BOOLEAN.getName()) || newName.equals(SDOType.OPAQUE.getName()) || newName.equals(SDOType.JAVAOBJECT.getName())) {
				report.m_dataLossReport.add("Some existing operation data for attribute " + oldAttr.getName() + " may be truncated.");
			} else if (newName.equals(SDOType.DATE.getName()) || newName.equals(SDOType.DATETIME.getName())) {
				return false;
			}
		} else if (oldName.equals(SDOType.INT32.getName())) {
			// Widening INT32 to INT64, FLOAT or DOUBLE falls through to true without a warning.
			// Only the narrower targets add a note.
			if (newName.equals(SDOType.BOOLEAN.getName()) || newName.equals(SDOType.OPAQUE.getName())) {
				report.m_dataLossReport.add("Some existing data operation for attribute " + oldAttr.getName() + " may be truncated.");
			} else if (newName.equals(SDOType.DATE.getName()) || newName.equals(SDOType.DATETIME.getName())) {
				return false;
			}
		} else if (oldName.equals(SDOType.INT64.getName())) {
			if (newName.equals(SDOType.INT32.getName()) || newName.equals(SDOType.BOOLEAN.getName()) || newName.equals(SDOType.OPAQUE.getName())) {
				report.m_dataLossReport.add("Some existing operation data for attribute " + oldAttr.getName() + " may be truncated.");
			} else if (newName.equals(SDOType.DATE.getName()) || newName.equals(SDOType.DATETIME.getName())) {
				return false;
			}
		} else if (oldName.equals(SDOType.JAVAOBJECT.getName())) {
			if (newName.equals(SDOType.INT32.getName()) || newName.equals(SDOType.BOOLEAN.getName()) || newName.equals(SDOType.OPAQUE.getName())) {
				report.m_dataLossReport.add("Some existing operation data for attribute " + oldAttr.getName() + " may be truncated.");
			} else if (newName.equals(SDOType.DATE.getName()) || newName.equals(SDOType.DATETIME.getName())) {
				return false;
			}
		} else if (oldName.equals(SDOType.OPAQUE.getName())) {
			return false;
		} else if (oldName.equals(SDOType.STRING.getName())) {
			if (newName.equals(SDOType.OPAQUE.getName())) {
				return true;
			} else {
				// On version 5, STRING cannot become a number, a date or a duration, so for
				// example STRING to INT32 returns false. On other versions the same change is
				// allowed but is reported as possible loss.
				if (isVersion5(m_version) && (newName.equals(SDOType.DOUBLE.getName()) || newName.equals(SDOType.FLOAT.getName()) || newName.equals(SDOType.INT32.getName()) || newName.equals(SDOType.INT64.getName()) || newName.equals(SDOType.DATE
						.getName()) || newName.equals(SDOType.DATETIME.getName()) || newAttr.isDurationType())) {
					return false;
				} else {
					report.m_dataLossReport.add("Some existing operation data for attribute " + oldAttr.getName() + " may be lost.");
				}
			}
		}
		return true;
	}
	
	/**
	 * These four capability flags all return true for this dialect.
	 */
	public boolean dropColumnsSupported() {
		return true;
	}
	
	public boolean alterColumnsSupported() {
		return true;
	}
	
	public boolean renameTableSupported() {
		return true;
	}
	
	public boolean renameColumnsSupported() {
		return true;
	}

	/**
	 * On version 5, only a STRING column kept as STRING whose length strictly grows may be
	 * altered. For example, 50 to 100 returns true, while 100 to 100 or STRING to OPAQUE returns
	 * false. Other versions accept any change.
	 */
	public boolean canAlterTextOrBinary(EntityAttribute oldAttr, EntityAttribute newAttr) {
		if (isVersion5(m_version)) {
			if (oldAttr.getType().getName().equals(SDOType.STRING.getName()) && newAttr.getType().getName().equals(SDOType.STRING.getName()) && oldAttr.getLength() < newAttr.getLength()) {
				return true;
			} else {
				return false;
			}
		} else {
			return true;
		}
	}

	/**
	 * Appends clauses to an already built query. With best number 10, a negative span and locking
	 * on, "SELECT ..." becomes "SELECT ... LIMIT 10 FOR UPDATE". LIMIT is added first because
	 * MySQL expects FOR UPDATE after it.
	 */
	public String adjustQueryString(String queryStr, Query query, boolean lockEntities) {
		String qStr = queryStr;

		// If there are a best number and no range defined, append a limit directive to SQL query
		int bestNmb = query.getBestNumber();
		// -1 means no best number, and a span of zero or more also suppresses the LIMIT.
		if (bestNmb != -1) {
			int bestSpan = query.getBestSpan();
			if (bestSpan < 0) {
				qStr += (" LIMIT " + bestNmb);
			}
		}
		if (lockEntities) {
			qStr += " FOR UPDATE";
		}
		return qStr;
	}

	/**
	 * A new formatter is built on each call, so callers never share one SimpleDateFormat instance,
	 * which is not thread-safe.
	 */
	public SimpleDateFormat getDefaultDateFormat() {
		return new SimpleDateFormat("yyyy-MM-dd");
	}

	public SimpleDateFormat getDefaultDateTimeFormat() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	}

	/**
	 * Picks a translation by how many parameters there are (0, 1, 2, 3 or 5) and then by the
	 * function name, compared without regard to case. Each parameter must be a String holding an
	 * SQL fragment, which is spliced in verbatim. An unknown name, or an unsupported parameter
	 * count such as 4, returns null.
	 */
	public String functionToSQL(String functionName, Collection params) {
		String expr = null;
		if (params == null || params.size() == 0) {
			if (functionName.equalsIgnoreCase("CURRENT_HOUR")) {
				expr = "HOUR(CURTIME())";
			} else if (functionName.equalsIgnoreCase("CURRENT_MINUTE")) {
				expr = "MINUTE(CURTIME())";
			} else if (functionName.equalsIgnoreCase("CURRENT_DAY_OF_MONTH")) {
				expr = "DAYOFMONTH(CURDATE())";
			} else if (functionName.equalsIgnoreCase("CURRENT_DAY_OF_WEEK")) {
				expr = "DAYNAME(CURDATE())"; // String version
			} else if (functionName.equalsIgnoreCase("CURRENT_DAY_OF_YEAR")) {
				expr = "DAYOFYEAR(CURDATE())";
			} else if (functionName.equalsIgnoreCase("CURRENT_YEAR")) {
				expr = "YEAR(CURDATE())";
			} else if (functionName.equalsIgnoreCase("CURRENT_MONTH")) {
				expr = "MONTH(CURDATE())";
			} else if (functionName.equalsIgnoreCase("CURRENT_WEEK")) {
				// The two versions differ only by the +1 added on non-5 versions. WEEK() is called
				// here with no mode argument.
				expr = isVersion5(m_version) ? "WEEK(CURDATE())" : "WEEK(CURDATE())+1";
			} else if (functionName.equalsIgnoreCase("CURRENT_DATE")) {
				expr = "CURDATE()";
			} else if (functionName.equalsIgnoreCase("CURRENT_TIMESTAMP")) {
				expr = "NOW()";
			} else if (functionName.equalsIgnoreCase("RANDOM")) {
				expr = "RAND()";
			}
		} else if (params.size() == 1) {
			// With a single parameter it is read once through the iterator. It is reused unchanged
			// in every expression below.
			String arg1 = (String) params.iterator().next();
			if (functionName.equalsIgnoreCase("WEEKS")) {
				// The argument is treated as milliseconds, and the divisor is the length of the
				// unit in ms: 7 days × 86,400,000. For example, DAYS of 172800000 gives FLOOR(2) =
				// 2.
				expr = "FLOOR(" + arg1 + "/604800000)";
			} else if (functionName.equalsIgnoreCase("DAYS")) {
				expr = "FLOOR(" + arg1 + "/86400000)";
			} else if (functionName.equalsIgnoreCase("HOURS")) {
				expr = "FLOOR(" + arg1 + "/3600000)";
			} else if (functionName.equalsIgnoreCase("MINUTES")) {
				expr = "FLOOR(" + arg1 + "/60000)";
			} else if (functionName.equalsIgnoreCase("SECONDS")) {
				expr = "FLOOR(" + arg1 + "/1000)";
			} else {
				// Moves back (DAYOFMONTH − 1) days to reach day 1 of the same month, so day 17
				// shifts by −16. The month-boundary functions below are all built on this
				// fragment.
				String firstOfMonth = "DATE_ADD(" + arg1 + ",INTERVAL (1-DAYOFMONTH(" + arg1 + ")) DAY)";
				if (functionName.equalsIgnoreCase("DAY_OF_WEEK")) {
					expr = "DAYNAME(" + arg1 + ")"; // String version
				} else if (functionName.equalsIgnoreCase("DAY_NUMBER_IN_WEEK")) {
					expr = "DAYOFWEEK(" + arg1 + ")";
				} else if (functionName.equalsIgnoreCase("DAY_OF_MONTH")) {
					expr = "DAYOFMONTH(" + arg1 + ")";
				} else if (functionName.equalsIgnoreCase("DAY_OF_YEAR")) {
					expr = "DAYOFYEAR(" + arg1 + ")";
				} else if (functionName.equalsIgnoreCase("MONTH")) {
					expr = "MONTH(" + arg1 + ")";
				} else if (functionName.equalsIgnoreCase("YEAR")) {
					expr = "YEAR(" + arg1 + ")";
				} else if (functionName.equalsIgnoreCase("WEEK")) {
					// Same version split as CURRENT_WEEK: the +1 is added only when the version is
					// not 5.
					expr = isVersion5(m_version) ? ("WEEK(" + arg1 + ")") : ("WEEK(" + arg1 + ") + 1");
				} else if (functionName.equalsIgnoreCase("HOUR")) {
					expr = "HOUR(" + arg1 + ")";
				} else if (functionName.equalsIgnoreCase("MINUTE")) {
					expr = "MINUTE(" + arg1 + ")";
				} else if (functionName.equalsIgnoreCase("AGE")) {
					// Whole years from arg1 to today. A year is subtracted while arg1's
					// day-of-year has not yet been passed. For example, with a year gap of 30, dy1
					// = 200 and today's day 150, 200 >= 151 holds, giving 29.
					String dy1 = "DAYOFYEAR(" + arg1 + ")";
					String dy2 = "(DAYOFYEAR(CURDATE())+ 1)";
					String y1 = "YEAR(" + arg1 + ")";
					String y2 = "YEAR(CURDATE())";
					String yearDifferenceStr = "ABS(" + y1 + "-" + y2 + ")";
					String dd = "IF(" + dy1 + " >= " + dy2 + ", 1, 0)";
					expr = "(" + yearDifferenceStr + " - " + dd + ")";
				} else if (functionName.equalsIgnoreCase("FIRST_DAY_OF_MONTH")) {
					expr = firstOfMonth;
				} else if (functionName.equalsIgnoreCase("LAST_DAY_OF_MONTH")) {
					// The last day is the first of the next month minus one day, which handles
					// 28-, 30- and 31-day months alike.
					String d = "DATE_ADD(" + firstOfMonth + ",INTERVAL 1 MONTH)";
					expr = "DATE_ADD(" + d + ",INTERVAL -1 DAY)";
				} else if (functionName.equalsIgnoreCase("FIRST_DAY_OF_NEXT_MONTH")) {
					expr = "DATE_ADD(" + firstOfMonth + ",INTERVAL 1 MONTH)";
				} else if (functionName.equalsIgnoreCase("LAST_DAY_OF_NEXT_MONTH")) {
					String d = "DATE_ADD(" + firstOfMonth + ",INTERVAL 2 MONTH)";
					expr = "DATE_ADD(" + d + ",INTERVAL -1 DAY)";
				} else if (functionName.equalsIgnoreCase("FIRST_DAY_OF_PREV_MONTH")) {
					expr = "DATE_ADD(" + firstOfMonth + ",INTERVAL -1 MONTH)";
				} else if (functionName.equalsIgnoreCase("LAST_DAY_OF_PREV_MONTH")) {
					// The day before the first of this month is the last day of the previous
					// month.
					expr = "DATE_ADD(" + firstOfMonth + ",INTERVAL -1 DAY)";
				} else if (functionName.equalsIgnoreCase("DATE_PART")) {
					expr = "DATE(" + arg1 + ")";
				} else if (functionName.equalsIgnoreCase("START_OF_DAY")) {
					expr = "DATE_FORMAT(" + arg1 + ", '%Y-%m-%d 00:00:00')";
				} else if (functionName.equalsIgnoreCase("END_OF_DAY")) {
					// 86399 seconds after midnight is 23:59:59 on the same day.
					expr = "DATE_ADD(DATE_FORMAT(" + arg1 + ", '%Y-%m-%d'), INTERVAL 86399 SECOND)";
				} else if (functionName.equalsIgnoreCase("ABS")) {
					expr = "ABS(" + arg1 + ")";
				} else if (functionName.equalsIgnoreCase("SIGN")) {
					expr = "SIGN(" + arg1 + ")";
				} else if (functionName.equalsIgnoreCase("FLOOR")) {
					expr = "FLOOR(" + arg1 + ")";
				} else if (functionName.equalsIgnoreCase("CEILING")) {
					expr = "CEILING(" + arg1 + ")";
				} else if (functionName.equalsIgnoreCase("EXP")) {
					expr = "EXP(" + arg1 + ")";
				} else if (functionName.equalsIgnoreCase("NEG")) {
					// Negation is written as multiplication by −1, with no parentheses added
					// around arg1.
					expr = "-1*" + arg1;
				} else if (functionName.equalsIgnoreCase("SQRT")) {
					expr = "SQRT(" + arg1 + ")";
				} else if (functionName.equalsIgnoreCase("LENGTH")) {
					expr = "CHAR_LENGTH(" + arg1 + ")";
				} else if (functionName.equalsIgnoreCase("TO_LOWER_CASE")) {
					expr = "LOWER(" + arg1 + ")";
				} else if (functionName.equalsIgnoreCase("TO_UPPER_CASE")) {
					expr = "UPPER(" + arg1 + ")";
				} else if (functionName.equalsIgnoreCase("AS_NUMBER")) {
					expr = "CAST(" + arg1 + " AS SIGNED)";
				} else if (functionName.equalsIgnoreCase("AS_STRING")) {
					// The value is cast to CHAR(3000), so longer results are cut to 3000
					// characters.
					expr = "CAST(" + arg1 + " AS CHAR(3000))";
				} else if (functionName.equalsIgnoreCase("MD5")) {
					expr = "MD5(" + arg1 + ")";
				} else if (functionName.equalsIgnoreCase("AS_SQL")) {
					// The output of Utils.stripApostrophe on arg1 becomes the whole expression,
					// with no function wrapped around it.
					expr = Utils.stripApostrophe(arg1);
				}
			}
		} else if (params.size() == 2) {
			Iterator iter = params.iterator();
			String arg1 = (String) iter.next();
			String arg2 = (String) iter.next();

			if (functionName.equalsIgnoreCase("YEAR_DIFFERENCE")) {
				expr = "ABS(YEAR(" + arg1 + ")-YEAR(" + arg2 + "))";
			} else if (functionName.equalsIgnoreCase("DATE_ADD")) {
				expr = "DATE_ADD(" + arg1 + ",INTERVAL " + arg2 + " DAY)";
			} else if (functionName.equalsIgnoreCase("MONTH_ADD")) {
				expr = "DATE_ADD(" + arg1 + ",INTERVAL " + arg2 + " MONTH)";
			} else if (functionName.equalsIgnoreCase("TIME_ADD")) {
				expr = "DATE_ADD(" + arg1 + ",INTERVAL " + arg2 + " HOUR)";
			} else if (functionName.equalsIgnoreCase("MONTH_DIFFERENCE")) {
				// The combined month count is (yearDiff)*12 + monthDiff, taken as an absolute
				// value. For example, month 2 of year Y+1 against month 11 of year Y gives 12 − 9
				// = 3.
				String yearDiff = "YEAR(" + arg1 + ")-YEAR(" + arg2 + ")";
				String monthDiff = "MONTH(" + arg1 + ")-MONTH(" + arg2 + ")";
				expr = "ABS((" + yearDiff + ")*12+" + monthDiff + ")";
			} else if (functionName.equalsIgnoreCase("MONTH_DIFFERENCE2")) {
				String dy1 = "DAYOFYEAR(" + arg1 + ")";
				String dy2 = "DAYOFYEAR(" + arg2 + ")";
				String m1 = "MONTH(" + arg1 + ")";
				String m2 = "MONTH(" + arg2 + ")";
				// Month gap going forward from arg1 to arg2, wrapping past year end when arg1's
				// day-of-year is later. For example, m1 = 11 (day 320) and m2 = 2 (day 40) gives
				// 12 − 11 + 2 = 3.
				expr = "IF(" + dy1 + " > " + dy2 + ", 12 - " + m1 + " + " + m2 + "," + m2 + " - " + m1 + ")";
			} else if (functionName.equalsIgnoreCase("WEEK_DIFFERENCE")) {
				// Each date is moved back to the Sunday of its week (MySQL DAYOFWEEK returns 1 for
				// Sunday). The day gap between those Sundays is then divided by 7.
				String d1 = "DATE_ADD(" + arg1 + ",INTERVAL (1-DAYOFWEEK(" + arg1 + ")) DAY)";
				String d2 = "DATE_ADD(" + arg2 + ",INTERVAL (1-DAYOFWEEK(" + arg2 + ")) DAY)";
				expr = "ABS(TO_DAYS(" + d1 + ")-TO_DAYS(" + d2 + "))/7";
			} else if (functionName.equalsIgnoreCase("DAY_DIFFERENCE")) {
				expr = "ABS(TO_DAYS(" + arg1 + ")-TO_DAYS(" + arg2 + "))";
			} else if (functionName.equalsIgnoreCase("DAY_DIFFERENCE2")) {
				String dy1 = "DAYOFYEAR(" + arg1 + ")";
				String dy2 = "DAYOFYEAR(" + arg2 + ")";
				// Days from arg1 forward to arg2, wrapping across the year end. For example, dy1 =
				// 360 and dy2 = 5 gives 366 − 360 + 5 = 11. Otherwise the result is dy2 − dy1.
				expr = "IF(" + dy1 + " > " + dy2 + ", 366 - " + dy1 + " + " + dy2 + "," + dy2 + " - " + dy1 + ")";
			} else if (functionName.equalsIgnoreCase("FULL_YEARS")) {
				// Same whole-year count as AGE, but measured between the two arguments rather than
				// against the current date.
				String dy1 = "DAYOFYEAR(" + arg1 + ")";
				String dy2 = "(DAYOFYEAR(" + arg2 + ")+ 1)";
				String y1 = "YEAR(" + arg1 + ")";
				String y2 = "YEAR(" + arg2 + ")";
				String yearDifferenceStr = "ABS(" + y1 + "-" + y2 + ")";
				String dd = "IF(" + dy1 + " >= " + dy2 + ", 1, 0)";
				expr = "(" + yearDifferenceStr + " - " + dd + ")";
			} else if (functionName.equalsIgnoreCase("POWER")) {
				expr = "POWER(" + arg1 + "," + arg2 + ")";
			} else if (functionName.equalsIgnoreCase("ROUND")) {
				expr = "ROUND(" + arg1 + "," + arg2 + ")";
			} else if (functionName.equalsIgnoreCase("MIN2")) {
				expr = "LEAST(" + arg1 + "," + arg2 + ")";
			} else if (functionName.equalsIgnoreCase("MAX2")) {
				expr = "GREATEST(" + arg1 + "," + arg2 + ")";
			} else if (functionName.equalsIgnoreCase("MOD")) {
				expr = "MOD(" + arg1 + "," + arg2 + ")";
			} else if (functionName.equalsIgnoreCase("CHARS_FROM_LEFT")) {
				expr = "LEFT(" + arg1 + "," + arg2 + ")";
			} else if (functionName.equalsIgnoreCase("CHARS_FROM_RIGHT")) {
				expr = "RIGHT(" + arg1 + "," + arg2 + ")";
			} else if (functionName.equalsIgnoreCase("INDEX_OF")) {
				// The arguments are swapped because INSTR takes the string to search first. The
				// result is the 1-based position of arg1 within arg2, or 0 when it is absent.
				expr = "INSTR(" + arg2 + "," + arg1 + ")";
			} else if (functionName.equalsIgnoreCase("MD5")) {
				expr = "MD5(" + arg1 + ")";
			}
		} else if (params.size() == 3) {
			Iterator iter = params.iterator();
			String arg1 = (String) iter.next();
			String arg2 = (String) iter.next();
			String arg3 = (String) iter.next();

			// Parameters are day, month and year. Single-digit day and month get a leading zero,
			// so "5", "3", "Y" becomes 'Y/03/05', a quoted literal in year/month/day order.
			if (functionName.equalsIgnoreCase("DATE")) {

				if (arg1.length() == 1) {
					arg1 = "0" + arg1;
				}
				if (arg2.length() == 1) {
					arg2 = "0" + arg2;
				}
				expr = "'" + arg3 + "/" + arg2 + "/" + arg1 + "'";
			} else if (functionName.equalsIgnoreCase("REPLACE_PATTERN")) {
				expr = "REPLACE(" + arg1 + "," + arg2 + "," + arg3 + ")";
			} else if (functionName.equalsIgnoreCase("SUBSTRING")) {
				// Converts an end index into a length. For example, start 2 and end 5 give
				// SUBSTRING(x,2,3). If either index is not an integer, the stack trace is printed
				// and the method returns null.
				try {
					int idx1 = Integer.parseInt(arg2);
					int idx2 = Integer.parseInt(arg3);
					int len = idx2 - idx1;
					expr = "SUBSTRING(" + arg1 + "," + arg2 + "," + len + ")";
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} else if (params.size() == 5) {
			Iterator iter = params.iterator();
			String arg1 = (String) iter.next();
			String arg2 = (String) iter.next();
			String arg3 = (String) iter.next();
			String arg4 = (String) iter.next();
			String arg5 = (String) iter.next();

			// Parameters are day, month, year, hour and minute. All except the year are
			// zero-padded from one digit, giving 'year/mm/dd hh:mi'.
			if (functionName.equalsIgnoreCase("TIMESTAMP")) {

				if (arg1.length() == 1) {
					arg1 = "0" + arg1;
				}
				if (arg2.length() == 1) {
					arg2 = "0" + arg2;
				}
				if (arg4.length() == 1) {
					arg4 = "0" + arg4;
				}
				if (arg5.length() == 1) {
					arg5 = "0" + arg5;
				}
				expr = "'" + arg3 + "/" + arg2 + "/" + arg1 + " " + arg4 + ":" + arg5 + "'";
			}
		}
		return expr;
	}

	/**
	 * Subqueries are reported as supported only when the version passes isVersion41.
	 */
	public boolean supportsSubqueries() {
		return isVersion41(m_version);
	}

	public int getMaxColumnNameLength() {
		return -1;
	}

	public int getMaxTableNameLength() {
		return -1;
	}

	/**
	 * Checks the name against a fixed list of MySQL keywords, ignoring case. toColumnIdentifier
	 * uses the result to decide whether to quote a name.
	 */
	public boolean isReservedName(String name) {
		if (name.equalsIgnoreCase("ADD") || name.equalsIgnoreCase("ALL") || name.equalsIgnoreCase("ALTER") || name.equalsIgnoreCase("ANALYZE") || name.equalsIgnoreCase("AND") || name.equalsIgnoreCase("AS") || name
				.equalsIgnoreCase("ASC") || name.equalsIgnoreCase("ASENSITIVE") || name.equalsIgnoreCase("AUTO_INCREMENT") || name.equalsIgnoreCase("AUTHORIZATION")
				|| name.equalsIgnoreCase("BDB") || name.equalsIgnoreCase("BEFORE") || name.equalsIgnoreCase("BERKELEYDB") || name.equalsIgnoreCase("BETWEEN") || name.equalsIgnoreCase("BIGINT") || name.equalsIgnoreCase("BINARY") || name
						.equalsIgnoreCase("BLOB") || name.equalsIgnoreCase("BOTH") || name.equalsIgnoreCase("BY") || name.equalsIgnoreCase("CALL") || name.equalsIgnoreCase("CASCADE") || name.equalsIgnoreCase("CASE") || name
						.equalsIgnoreCase("CHANGE") || name.equalsIgnoreCase("CHAR") || name.equalsIgnoreCase("CHARACTER") || name.equalsIgnoreCase("CHECK") || name.equalsIgnoreCase("COLLATE") || name.equalsIgnoreCase("COLUMN") || name
						.equalsIgnoreCase("COLUMNS") || name.equalsIgnoreCase("CONDITION") || name.equalsIgnoreCase("CONNECTION") || name.equalsIgnoreCase("CONSTRAINT") || name.equalsIgnoreCase("CONTINUE") || name
						.equalsIgnoreCase("COUNT") || name.equalsIgnoreCase("CREATE") || name.equalsIgnoreCase("CROSS") || name.equalsIgnoreCase("CURRENT_DATE") || name.equalsIgnoreCase("CURRENT_TIME") || name
						.equalsIgnoreCase("CURRENT_TIMESTAMP") || name.equalsIgnoreCase("CURSOR") || name.equalsIgnoreCase("DATABASE") || name.equalsIgnoreCase("DATABASES") || name.equalsIgnoreCase("DAY_HOUR") || name
						.equalsIgnoreCase("DAY_MICROSECOND") || name.equalsIgnoreCase("DAY_MINUTE") || name.equalsIgnoreCase("DAY_SECOND") || name.equalsIgnoreCase("DEC") || name.equalsIgnoreCase("DECIMAL") || name.equalsIgnoreCase(
				"DECLARE") || name.equalsIgnoreCase("DEFAULT") || name.equalsIgnoreCase("DELAYED") || name.equalsIgnoreCase("DELETE") || name.equalsIgnoreCase("DESC") || name.equalsIgnoreCase("DESCRIBE") || name.equalsIgnoreCase(
				"DISTINCT") || name.equalsIgnoreCase("DISTINCTROW") || name.equalsIgnoreCase("DIV") || name.equalsIgnoreCase("DOUBLE") || name.equalsIgnoreCase("DROP")
				|| name.equalsIgnoreCase("ELSE") || name.equalsIgnoreCase("ELSEIF") || name.equalsIgnoreCase("ENCLOSED") || name.equalsIgnoreCase("END") || name.equalsIgnoreCase("ENDEXEC") || name.equalsIgnoreCase("ESCAPED") || name
						.equalsIgnoreCase("EXISTS") || name.equalsIgnoreCase("EXIT") || name.equalsIgnoreCase("EXPLAIN")
				|| name.equalsIgnoreCase("FALSE") || name.equalsIgnoreCase("FETCH") || name.equalsIgnoreCase("FIELDS") || name.equalsIgnoreCase("FLOAT") || name.equalsIgnoreCase("FOR") || name.equalsIgnoreCase("FORCE") || name
						.equalsIgnoreCase("FOREIGN") || name.equalsIgnoreCase("FOUND") || name.equalsIgnoreCase("FRAC_SECOND") || name.equalsIgnoreCase("FROM") || name.equalsIgnoreCase("FULLTEXT") || name.equalsIgnoreCase("GRANT") || name
						.equalsIgnoreCase("GROUP") || name.equalsIgnoreCase("GROUPING") || name.equalsIgnoreCase("HAVING") || name.equalsIgnoreCase("HIGH_PRIORITY") || name.equalsIgnoreCase("HIGH_PRIORITY") || name.equalsIgnoreCase(
				"HOUR_MICROSECOND") || name.equalsIgnoreCase("HOUR_MINUTE") || name.equalsIgnoreCase("HOUR_SECOND") || name.equalsIgnoreCase("IF") || name.equalsIgnoreCase("IGNORE") || name.equalsIgnoreCase("IN") || name
						.equalsIgnoreCase("INDEX") || name.equalsIgnoreCase("INFILE") || name.equalsIgnoreCase("INNER")
				|| name.equalsIgnoreCase("INNODB") || name.equalsIgnoreCase("INOUT") || name.equalsIgnoreCase("INSENSITIVE") || name.equalsIgnoreCase("INSERT") || name.equalsIgnoreCase("INT") || name
						.equalsIgnoreCase("INTEGER") || name.equalsIgnoreCase("INTERVAL") || name.equalsIgnoreCase("INTO") || name.equalsIgnoreCase("IO_THREAD") || name.equalsIgnoreCase("IS") || name.equalsIgnoreCase("ITERATE") || name
						.equalsIgnoreCase("JOIN") || name.equalsIgnoreCase("KEY") || name.equalsIgnoreCase("KEYS") || name.equalsIgnoreCase("KILL") || name.equalsIgnoreCase("LEADING") || name.equalsIgnoreCase("LEAVE") || name
						.equalsIgnoreCase("LEFT") || name.equalsIgnoreCase("LIKE") || name.equalsIgnoreCase("LIMIT") || name.equalsIgnoreCase("LINES") || name.equalsIgnoreCase("LOAD") || name.equalsIgnoreCase("LOCALTIME") || name
						.equalsIgnoreCase("LOCALTIMESTAMP") || name.equalsIgnoreCase("LOCAL") || name.equalsIgnoreCase("LONG") || name.equalsIgnoreCase("LONGBLOB") || name.equalsIgnoreCase("LONGTEXT") || name.equalsIgnoreCase("LOOP") || name
						.equalsIgnoreCase("LOW_PRIORITY") || name.equalsIgnoreCase("MASTER_SERVER_ID")
				|| name.equalsIgnoreCase("MATCH") || name.equalsIgnoreCase("MEDIUMBLOB") || name.equalsIgnoreCase("MEDIUMINT") || name.equalsIgnoreCase("MEDIUMTEXT") || name.equalsIgnoreCase("MIDDLEINT") || name
						.equalsIgnoreCase("MINUTE_MICROSECOND") || name.equalsIgnoreCase("MINUTE_SECOND") || name.equalsIgnoreCase("MOD") || name.equalsIgnoreCase("NATURAL") || name.equalsIgnoreCase("NOT") || name
						.equalsIgnoreCase("NO_WRITE_TO_BINLOG") || name.equalsIgnoreCase("NULL") || name.equalsIgnoreCase("NUMERIC") || name.equalsIgnoreCase("ON") || name.equalsIgnoreCase("OPTIMIZE") || name.equalsIgnoreCase(
				"OPTION") || name.equalsIgnoreCase("OPTIONALLY") || name.equalsIgnoreCase("OR") || name.equalsIgnoreCase("ORDER") || name.equalsIgnoreCase("OUT") || name.equalsIgnoreCase("OUTER") || name.equalsIgnoreCase(
				"OUTFILE") || name.equalsIgnoreCase("PRECISION") || name.equalsIgnoreCase("PRIMARY") || name.equalsIgnoreCase("PRIVILEGES") || name.equalsIgnoreCase("PROCEDURE") || name.equalsIgnoreCase("PURGE") || name
				.equalsIgnoreCase("READ") || name.equalsIgnoreCase("REAL") || name.equalsIgnoreCase("REFERENCES") || name.equalsIgnoreCase("REGEXP") || name.equalsIgnoreCase("RELEASE") || name.equalsIgnoreCase("RENAME") || name
				.equalsIgnoreCase("REPEAT") || name.equalsIgnoreCase("REPLACE") || name.equalsIgnoreCase("REQUIRE") || name.equalsIgnoreCase("RESTRICT") || name.equalsIgnoreCase("RETURN") || name.equalsIgnoreCase("RETURNS") || name
				.equalsIgnoreCase("REVOKE") || name.equalsIgnoreCase("RIGHT") || name.equalsIgnoreCase("RLIKE") || name.equalsIgnoreCase("SECOND_MICROSECOND") || name.equalsIgnoreCase("SELECT") || name.equalsIgnoreCase("SENSITIVE") || name
				.equalsIgnoreCase("SEPARATOR") || name.equalsIgnoreCase("SET") || name.equalsIgnoreCase("SHOW") || name.equalsIgnoreCase("SMALLINT") || name.equalsIgnoreCase("SOME") || name.equalsIgnoreCase("SONAME") || name
				.equalsIgnoreCase("SPATIAL") || name.equalsIgnoreCase("SPECIFIC") || name.equalsIgnoreCase("SQL") || name.equalsIgnoreCase("SQLEXCEPTION") || name.equalsIgnoreCase("SQLSTATE") || name.equalsIgnoreCase("SQLWARNING") || name
				.equalsIgnoreCase("SQL_BIG_RESULT") || name.equalsIgnoreCase("SQL_CALC_FOUND_ROWS") || name.equalsIgnoreCase("SQL_SMALL_RESULT") || name.equalsIgnoreCase("SQL_TSI_DAY") || name.equalsIgnoreCase("SQL_TSI_FRAC_SECOND") || name
				.equalsIgnoreCase("SQL_TSI_HOUR") || name.equalsIgnoreCase("SQL_TSI_MINUTE") || name.equalsIgnoreCase("SQL_TSI_MONTH") || name.equalsIgnoreCase("SQL_TSI_QUARTER") || name.equalsIgnoreCase("SQL_TSI_SECOND") || name
				.equalsIgnoreCase("SQL_TSI_WEEK") || name.equalsIgnoreCase("SQL_TSI_YEAR") || name.equalsIgnoreCase("SSL") || name.equalsIgnoreCase("STARTING") || name.equalsIgnoreCase("STRAIGHT_JOIN") || name
				.equalsIgnoreCase("STRIPED") || name.equalsIgnoreCase("TABLE") || name.equalsIgnoreCase("TABLES") || name.equalsIgnoreCase("TERMINATED") || name.equalsIgnoreCase("THEN") || name.equalsIgnoreCase("TIMESTAMPADD") || name
				.equalsIgnoreCase("TIMESTAMPDIFF") || name.equalsIgnoreCase("TINYBLOB") || name.equalsIgnoreCase("TINYINT") || name.equalsIgnoreCase("TINYTEXT") || name.equalsIgnoreCase("TO") || name.equalsIgnoreCase("TRAILING") || name
				.equalsIgnoreCase("TRUE") || name.equalsIgnoreCase("TYPES") || name.equalsIgnoreCase("UNDO") || name.equalsIgnoreCase("UNION") || name.equalsIgnoreCase("UNIQUE") || name.equalsIgnoreCase("UNLOCK") || name
				.equalsIgnoreCase("UNSIGNED") || name.equalsIgnoreCase("UPDATE") || name.equalsIgnoreCase("USAGE") || name.equalsIgnoreCase("USE") || name.equalsIgnoreCase("USER_RESOURCES") || name.equalsIgnoreCase("USING") || name
				.equalsIgnoreCase("UTC_DATE") || name.equalsIgnoreCase("UTC_TIME") || name.equalsIgnoreCase("UTC_TIMESTAMP") || name.equalsIgnoreCase("VALUES") || name.equalsIgnoreCase("VARBINARY") || name.equalsIgnoreCase("VARCHAR") || name
				.equalsIgnoreCase("VARCHARACTER") || name.equalsIgnoreCase("VARYING") || name.equalsIgnoreCase("VIEW") || name.equalsIgnoreCase("WHEN") || name.equalsIgnoreCase("WHERE") || name.equalsIgnoreCase("WHILE") || name
				.equalsIgnoreCase("WITH") || name.equalsIgnoreCase("WRITE") || name.equalsIgnoreCase("XOR") || name.equalsIgnoreCase("YEAR_MONTH") || name.equalsIgnoreCase("ZEROFILL")) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * With no dvKey, the value passes through unchanged. Otherwise the AES key is UNHEX of the
	 * SHA2-512 hex digest of dvKey, which is 64 bytes. getDecryptionString derives its key the
	 * same way, so a round trip needs the same dvKey.
	 */
	public String getEncryptionString(String toEncrypt, String attrKey, String dvKey) {
		String encryptedVal = null;
		if (dvKey == null) {
			encryptedVal = toEncrypt;
		} else {
			// dvKey is placed inside single quotes as an SQL string literal.
			encryptedVal =  "AES_ENCRYPT(" + toEncrypt + ",UNHEX(SHA2('" + dvKey + "',512)))";
		}		
		return encryptedVal;
	}

	/**
	 * Mirror of getEncryptionString. A column written with a given dvKey must be read back with
	 * that same dvKey.
	 */
	public String getDecryptionString(String columnName, String attrKey, String dvKey) {
		String decryptedVal;

		if (dvKey == null) {
			decryptedVal = columnName;
		} else {
			decryptedVal =  "AES_DECRYPT(" + columnName + ",UNHEX(SHA2('" + dvKey + "',512)))";
		}
		return decryptedVal;
	}

	public String concatenateStrings(String leftSql, String rightSql) {
		return "CONCAT(" + leftSql + "," + rightSql + ")";
	}

	/**
	 * Returns null for any type not handled below. Encrypted attributes are handled first,
	 * whatever their declared type, because the ciphertext needs a binary column.
	 */
	public String getDefaultSQLType(EntityAttribute eAttr) {
		//check if attribute is encrypted
		if (eAttr.getEncryptionKeyId() != null){
			int attrLength = eAttr.getLength();
			//if the attr length is 0 then base on default value of 20
			if (attrLength <= 0){
				attrLength = 20;
			}
			// round the length up to the next multiple of 8 and add 50 characters of header
			int length = attrLength + (8 - attrLength % 8) + 50;
			if(isLongText(length))
				return "MEDIUMTEXT CHARACTER SET binary";
			else{
				StringBuffer buffer = new StringBuffer();
				buffer.append("varchar(");
				buffer.append(length);
				buffer.append(") CHARACTER SET binary");
				return buffer.toString();
			}
		}

		String attrName = eAttr.getType().getName();
		if (attrName.equals(SDOType.OPAQUE.getName())) {
			int length = eAttr.getLength();
			// A length of 0 defaults to 100, which gives TINYBLOB. Lengths of 255 up to 499999
			// give MEDIUMBLOB, and 500000 and above give LONGBLOB.
			if (length == 0) {
				length = 100;
			}
			if (length < 255)
				return "TINYBLOB";
			else if (length < 500000)
				return "MEDIUMBLOB";
			else
				return "LONGBLOB";
		} else if (attrName.equals(SDOType.BOOLEAN.getName())) {
			// Booleans are stored as varchar(1) on version 5 and as bit otherwise. validateSQLType
			// accepts both prefixes for Yes/No.
			if (isVersion5(m_version)) {
				return "varchar(1)";
			} else {
				return "bit";
			}
		} else if (attrName.equals(SDOType.DATETIME.getName())) {
			return "datetime";
		} else if (attrName.equals(SDOType.DATE.getName())) {
			return "date";
		} else if (attrName.equals(SDOType.DOUBLE.getName()) || attrName.equals(SDOType.FLOAT.getName())) {
			return "real";
		} else if (attrName.equals(SDOType.INT32.getName()) || attrName.equals(SDOType.INT64.getName())) {
			return "int";
		} else if (attrName.equals(SDOType.STRING.getName())) {

			// The long-text test uses the raw length, before the 0-to-100 default. So 0 yields
			// varchar(100), 254 yields varchar(254), and 255 yields MEDIUMTEXT.
			if (isLongText(eAttr.getLength()))
				return "MEDIUMTEXT";
			else {
				int length = eAttr.getLength();
				StringBuffer buffer = new StringBuffer();
				buffer.append("varchar(");
				if (length == 0) {
					length = 100;
				}
				buffer.append(length);
				buffer.append(")");

				return buffer.toString();
			}
		} else if (eAttr.isDurationType()) {
			return "BIGINT";
		}
		return null;
	}

	/**
	 * Compares the upper-cased, trimmed SQL type, by prefix, with the types allowed for the
	 * attribute's display type name. Any suffix such as "(11)" is therefore accepted. Display
	 * names not listed here return false.
	 */
	public boolean validateSQLType(String sqlType, EntityAttribute ea) {
		String sqlTypeU = sqlType.toUpperCase().trim();
		String attrTypeName = BaseTypeConverter.getName(ea);
		if (attrTypeName.equals("Plain Text")) {
			if (sqlTypeU.startsWith("CHAR") || sqlTypeU.startsWith("VARCHAR") || sqlTypeU.startsWith("TEXT") || sqlTypeU.startsWith("TINYTEXT") || sqlTypeU.startsWith("LONGTEXT") || sqlTypeU.startsWith("MEDIUMTEXT")) {
				return true;
			} else {
				return false;
			}
		} else if (attrTypeName.equals("Date")) {
			// Date requires exactly DATE, so a DATETIME column is rejected for it.
			return sqlTypeU.equals("DATE");
		} else if (attrTypeName.equals("Timestamp")) {
			if (sqlTypeU.startsWith("DATETIME") || sqlTypeU.startsWith("TIMESTAMP")) {
				return true;
			} else {
				return false;
			}
		} else if (attrTypeName.equals("Document") || attrTypeName.equals("Picture") || attrTypeName.equals("Binary Data")) {
			if (sqlTypeU.startsWith("BINARY") || sqlTypeU.startsWith("VARBINARY") || sqlTypeU.startsWith("TINYBLOB") || sqlTypeU.startsWith("MEDIUMBLOB") || sqlTypeU.startsWith("LONGBLOB") || sqlTypeU.startsWith("BLOB")) {
				return true;
			} else {
				return false;
			}
		} else if (attrTypeName.equals("Duration")) {
			return sqlTypeU.startsWith("BIGINT");
		} else if (attrTypeName.equals("Number")) {
			String format = ea.getFormat();
			// A format with a '.' after its first character selects decimal types, so "#.##"
			// accepts DECIMAL and "#" accepts INT types. A format starting with '.' falls to the
			// integer branch, and a null format is rejected.
			if (format == null) {
				return false;
			} else if (format.indexOf(".") > 0) {
				if (sqlTypeU.startsWith("DECIMAL") || sqlTypeU.startsWith("NUMERIC") || sqlTypeU.startsWith("REAL") || sqlTypeU.startsWith("DOUBLE") || sqlTypeU.startsWith("FLOAT")) {
					return true;
				} else {
					return false;
				}
			} else {
				if (sqlTypeU.startsWith("INTEGER") || sqlTypeU.startsWith("TINYINT") || sqlTypeU.startsWith("SMALLINT") || sqlTypeU.startsWith("MEDIUMINT") || sqlTypeU.startsWith("BIGINT") || sqlTypeU.startsWith("INT")) {
					return true;
				} else {
					return false;
				}
			}
		} else if (attrTypeName.equals("Yes/No")) {
			if (sqlTypeU.startsWith("BIT") || sqlTypeU.startsWith("INT") || sqlTypeU.startsWith("VARCHAR")) {
				return true;
			} else {
				return false;
			}
		} else {
			return false;
		}
	}

	/**
	 * 255 is the threshold: lengths from 255 upward are stored as MEDIUMTEXT instead of varchar.
	 */
	public static boolean isLongText(int length) {
		if (length >= 255)
			return true;
		return false;
	}

	/**
	 * Reserved names are wrapped in backquotes, so "order" becomes `order`, while other names are
	 * returned unchanged.
	 */
	public String toColumnIdentifier(String columnName) {
		return isReservedName(columnName) ? "`" + columnName + "`" : columnName;
	}

	/**
	 * Looks only at the first character. Null, empty, or a leading '1', '2' or '3' return false,
	 * and every other first character returns true.
	 */
	public static boolean isVersion40(String version) {
		if (version == null || version.length() == 0) {
			return false;
		} else {
			char c = version.charAt(0);
			if (c == '1' || c == '2' || c == '3') {
				return false;
			} else {
				return true;
			}
		}
	}

	/**
	 * Needs at least 3 characters. For a leading '4', the character after the dot decides, so
	 * "4.0.x" gives false and "4.1.x" gives true. Any first character other than '1', '2' or '3'
	 * gives true, for example "5.0".
	 */
	public static boolean isVersion41(String version) {
		if (version == null || version.length() < 3) {
			return false;
		} else {
			char c = version.charAt(0);
			if (c == '1' || c == '2' || c == '3') {
				return false;
			} else if (c == '4') {
				char c1 = version.charAt(2);
				if (c1 == '0') {
					return false;
				} else {
					return true;
				}
			} else {
				return true;
			}
		}
	}

	/**
	 * True only when the first character is '5', so "5.0", "5.5" and "5.7" all match.
	 */
	public static boolean isVersion5(String version) {
		if (version == null || version.length() == 0) {
			return false;
		} else {
			char c = version.charAt(0);
			if (c == '5') {
				return true;
			} else {
				return false;
			}
		}
	}

	/**
	 * A plain prefix match on "5.5", and isVersion56 below matches "5.6" the same way.
	 */
	public static boolean isVersion55(String version) {
		if (version == null || version.length() == 0) {
			return false;
		} else {
			return version.startsWith("5.5");
		}
	}

	public static boolean isVersion56(String version) {
		if (version == null || version.length() == 0) {
			return false;
		} else {
			return version.startsWith("5.6");
		}
	}

}
