/*
 * Oracle-style SQL dialect for a database client interface. It decides which attribute type
 * changes and length changes an existing column can take, and caps query results with ROWNUM. It
 * turns date values and named functions into SQL fragments, picks default column types, checks
 * user-given column types, and reports name limits and reserved words. The only state is the two
 * optional date patterns set by the constructor, which the default-format getters fall back from
 * when null. getDefaultSQLType relies on the static isLongText and isLongBinary thresholds to
 * choose between inline and large-object columns.
 */
package com.quarevan.shared.dbplugins;

import com.quarevan.shared.domain.configuration.elements.EntityAttribute;
import com.quarevan.shared.domain.configuration.elements.Query;
import com.quarevan.shared.domain.configuration.misc.BaseTypeConverter;
import com.quarevan.shared.domain.configuration.misc.EntityChangeAnalyser;
import com.quarevan.shared.utils.TypeUtils;
import com.quarevan.shared.utils.Utils;

import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Iterator;
import java.util.Locale;

import org.openadaptor.dataobjects.DOType;
import org.openadaptor.dataobjects.SDOType;
import org.openadaptor.util.DateHolder;
import org.openadaptor.util.DateTimeHolder;

public class OracleClientInterface extends AbstractClientInterface implements IDatabaseClientInterface {
	/**
	 * Java date pattern for plain dates; null, as after the no-argument constructor, makes
	 * getDefaultDateFormat use its built-in fallback pattern.
	 */
	private String m_defaultDateFormat;
	/**
	 * Java date-time pattern; null makes getDefaultDateTimeFormat use its built-in fallback
	 * pattern.
	 */
	private String m_defaultDateTimeFormat;

	public OracleClientInterface()
	{
	}

	/**
	 * Either argument may be null, which selects the matching built-in fallback pattern at call
	 * time rather than here.
	 */
	public OracleClientInterface(String defaultDateFormat, String defaultDateTimeFormat)
	{
		m_defaultDateFormat = defaultDateFormat;
		m_defaultDateTimeFormat = defaultDateTimeFormat;
	}

	public String getInitialisationString()
	{
		return null;
	}

	public void initialise(String initString)
	{
	}

	/**
	 * Only the type names are compared, never lengths or formats. Equal names pass, DATE and
	 * DATETIME pass in both directions, and INT32 or INT64 may widen to DOUBLE or FLOAT. Narrowing
	 * back, for example DOUBLE to INT32, and every other pair return false. The report argument is
	 * not touched.
	 */
	public boolean checkCompatible(EntityAttribute oldAttr, EntityAttribute newAttr, EntityChangeAnalyser.AnalysisReport report)
	{
		DOType oldType = oldAttr.getType();
		DOType newType = newAttr.getType();
		String newName = newType.getName();
		String oldName = oldType.getName();

		if (newName.equals(oldName))
			return true;
		if (oldName.equals(SDOType.DATE.getName()) && newName.equals(SDOType.DATETIME.getName()))
			return true;
		if (oldName.equals(SDOType.DATETIME.getName()) && newName.equals(SDOType.DATE.getName()))
			return true;
		if (oldName.equals(SDOType.INT32.getName()) && newName.equals(SDOType.DOUBLE.getName()))
			return true;
		if (oldName.equals(SDOType.INT32.getName()) && newName.equals(SDOType.FLOAT.getName()))
			return true;
		if (oldName.equals(SDOType.INT64.getName()) && newName.equals(SDOType.DOUBLE.getName()))
			return true;
		if (oldName.equals(SDOType.INT64.getName()) && newName.equals(SDOType.FLOAT.getName()))
			return true;
		return false;
	}

	public boolean dropColumnsSupported()
	{
		return true;
	}

	public boolean alterColumnsSupported()
	{
		return true;
	}

	public boolean renameTableSupported()
	{
		return true;
	}

	public boolean renameColumnsSupported()
	{
		return true;
	}

	/**
	 * Allows the change only when the new length is strictly greater, so 50 to 80 passes while 50
	 * to 50 or 80 to 50 returns false.
	 */
	public boolean canAlterTextOrBinary(EntityAttribute oldAttr, EntityAttribute newAttr)
	{
		if (newAttr.getLength() > oldAttr.getLength())
			return true;
		return false;
	}

	/**
	 * Rewrites the SQL so it returns at most getBestNumber rows. It returns the text unchanged
	 * when that number is -1 or when getBestSpan is zero or more. The keyword searches run on an
	 * upper-cased copy, so lower-case SQL matches too, while the pieces copied into the result
	 * come from the original text.
	 */
	public String adjustQueryString(String queryStr, Query query, boolean lockEntities)
	{
		String newStr = queryStr;
		int bestNmb = query.getBestNumber();

		if (bestNmb == -1 || query.getBestSpan() >= 0)
			return queryStr;
		String upper = queryStr.toUpperCase();
		int idx = upper.indexOf(" ORDER BY ");

		// ROWNUM is given to rows before ORDER BY sorts them, so the whole sorted query is wrapped
		// and limited from outside. For example, "SELECT a FROM t ORDER BY a" with limit 5 becomes
		// "SELECT * FROM (SELECT a FROM t ORDER BY a) WHERE ROWNUM <= 5".
		if (idx != -1) {
			newStr = new StringBuilder("SELECT * FROM (").append(queryStr).append(")").append(" ")
				.append(getRowNumCondition(bestNmb)).toString();
			return newStr;
		}

		// Without ORDER BY the condition goes into the query itself. With no WHERE it is appended.
		// Otherwise it replaces the existing WHERE keyword and is joined by AND, so "SELECT a FROM
		// t WHERE x=1" with limit 5 gives "SELECT a FROM t WHERE ROWNUM <= 5 AND  x=1". The offset
		// idx + 6 lands on the space after WHERE, which produces the harmless double space.
		idx = upper.indexOf(" WHERE ");
		if (idx == -1)
			newStr = new StringBuilder(queryStr).append(" ").append(getRowNumCondition(bestNmb)).toString();
		else
			newStr = new StringBuilder(queryStr.substring(0, idx)).append(" ")
					.append(getRowNumCondition(bestNmb)).append(" AND ").append(queryStr.substring(idx + 6)).toString();

		return newStr;
	}

	private String getRowNumCondition(int bestNmb)
	{
		return new StringBuilder("WHERE ROWNUM <= ").append(bestNmb).toString();
	}

	/**
	 * A new formatter is built on every call, so callers never share one instance. The fallback
	 * uses the JVM default locale, so month abbreviations follow that locale.
	 */
	public SimpleDateFormat getDefaultDateFormat()
	{
		return m_defaultDateFormat == null ? new SimpleDateFormat(
				"dd-MMM-yy") : new SimpleDateFormat(m_defaultDateFormat); //$NON-NLS-1$ 
	} 

	/**
	 * Like getDefaultDateFormat, it returns a fresh formatter each call. The fallback is a 12-hour
	 * pattern with an AM/PM marker.
	 */
	public SimpleDateFormat getDefaultDateTimeFormat()
	{
		return m_defaultDateTimeFormat == null ? new SimpleDateFormat(
				"dd-MMM-yy hh:mm:ss a") : new SimpleDateFormat(m_defaultDateTimeFormat); //$NON-NLS-1$ 
	}

	public String getAliasString()
	{
		return ""; //$NON-NLS-1$ 
	}

	/**
	 * Delegates to the static variant so callers holding no instance produce the same literal
	 * text.
	 */
	public String getLiteralDateTimeString(DateTimeHolder dth)
	{
		return getLiteralDateTimeString2(dth);
	}

	/**
	 * Delegates to the static variant, like getLiteralDateTimeString.
	 */
	public String getLiteralDateString(DateHolder dh)
	{
		return getLiteralDateString2(dh);
	}

	/**
	 * The Java pattern and the Oracle mask must stay in step, both 12-hour with a marker. For
	 * example, 14:05:09 is written as 02:05:09 PM and read back with HH:MI:SS AM. The marker text
	 * comes from the English locale.
	 */
	public static String getLiteralDateTimeString2(DateTimeHolder dth)
	{
		String dateStr = TypeUtils.toString(dth, new SimpleDateFormat("yyyy-MM-dd hh:mm:ss a", Locale.ENGLISH)); //$NON-NLS-1$
		return new StringBuilder(
				"TO_DATE('").append(dateStr).append("','YYYY-MM-DD HH:MI:SS AM')").toString(); //$NON-NLS-1$ 
	}

	public static String getLiteralDateString2(DateHolder dh)
	{
		// The Java pattern and the mask given to TO_DATE must describe the same field order:
		// four-digit year, two-digit month, two-digit day.
		String dateStr = TypeUtils.toString(dh, new SimpleDateFormat("yyyy-MM-dd")); //$NON-NLS-1$ 
		return new StringBuilder("TO_DATE('").append(dateStr).append("','YYYY-MM-DD')").toString(); //$NON-NLS-1$ 
	}

	/**
	 * Translates a function name, compared without regard to case, into SQL. Each element of args
	 * must already be an SQL fragment held as a String and is pasted in without quoting. Matching
	 * is by argument count first and then by name. Only counts 0, 1, 2, 3 and 5 are handled, and
	 * any unknown name, wrong count or count of 4 returns null.
	 */
	public String functionToSQL(String fnameU, Collection args)
	{
		String arg1, arg2, arg3, arg4, arg5;

		// A null collection is treated the same as an empty one, so the current-time functions
		// need no arguments.
		if ((args == null) || (args.size() == 0)) {
			if (fnameU.equalsIgnoreCase("CURRENT_HOUR")) //$NON-NLS-1$ 
				return "EXTRACT (HOUR FROM LOCALTIMESTAMP)"; //$NON-NLS-1$ 
			if (fnameU.equalsIgnoreCase("CURRENT_MINUTE")) //$NON-NLS-1$ 
				return "EXTRACT (MINUTE FROM LOCALTIMESTAMP)"; //$NON-NLS-1$ 
			if (fnameU.equalsIgnoreCase("CURRENT_DAY_OF_MONTH")) //$NON-NLS-1$ 
				return "EXTRACT (DAY FROM CURRENT_DATE)"; //$NON-NLS-1$ 
			if (fnameU.equalsIgnoreCase("CURRENT_YEAR")) //$NON-NLS-1$ 
				return "EXTRACT (YEAR FROM CURRENT_DATE)"; //$NON-NLS-1$ 
			if (fnameU.equalsIgnoreCase("CURRENT_MONTH")) //$NON-NLS-1$ 
				return "EXTRACT (MONTH FROM CURRENT_DATE)"; //$NON-NLS-1$ 
			if (fnameU.equalsIgnoreCase("CURRENT_DATE")) //$NON-NLS-1$ 
				return "CURRENT_DATE"; //$NON-NLS-1$ 
			if (fnameU.equalsIgnoreCase("CURRENT_TIMESTAMP")) //$NON-NLS-1$ 
				return "CURRENT_TIMESTAMP"; //$NON-NLS-1$ 
		}
		else if (args.size() == 1) {
			// The argument is read in the collection's own iteration order, as are the
			// multi-argument reads below.
			arg1 = (String) args.iterator().next();

			// WEEKS through SECONDS treat the argument as milliseconds and keep whole units. For
			// example, FLOOR(172800000/86400000) gives 2 days, and 604800000 is 7 × 86400000.
			if (fnameU.equalsIgnoreCase("WEEKS")) //$NON-NLS-1$ 
				return new StringBuilder("FLOOR(").append(arg1).append("/604800000)").toString(); //$NON-NLS-1$
			if (fnameU.equalsIgnoreCase("DAYS")) //$NON-NLS-1$ 
				return new StringBuilder("FLOOR(").append(arg1).append("/86400000)").toString(); //$NON-NLS-1$
			if (fnameU.equalsIgnoreCase("HOURS")) //$NON-NLS-1$ 
				return new StringBuilder("FLOOR(").append(arg1).append("/3600000)").toString(); //$NON-NLS-1$
			if (fnameU.equalsIgnoreCase("MINUTES")) //$NON-NLS-1$ 
				return new StringBuilder("FLOOR(").append(arg1).append("/60000)").toString(); //$NON-NLS-1$
			if (fnameU.equalsIgnoreCase("SECONDS")) //$NON-NLS-1$ 
				return new StringBuilder("FLOOR(").append(arg1).append("/1000)").toString(); //$NON-NLS-1$
			if (fnameU.equalsIgnoreCase("DAY_OF_MONTH")) //$NON-NLS-1$ 
				return new StringBuilder("EXTRACT (DAY FROM ").append(arg1).append(")").toString(); //$NON-NLS-1$ 
			if (fnameU.equalsIgnoreCase("MONTH")) //$NON-NLS-1$ 
				return new StringBuilder("EXTRACT (MONTH FROM ").append(arg1).append(")").toString(); //$NON-NLS-1$ 
			if (fnameU.equalsIgnoreCase("YEAR")) //$NON-NLS-1$ 
				return new StringBuilder("EXTRACT (YEAR FROM ").append(arg1).append(")").toString(); //$NON-NLS-1$ 
			if (fnameU.equalsIgnoreCase("HOUR")) //$NON-NLS-1$ 
				return new StringBuilder("EXTRACT (HOUR FROM ").append(arg1).append(")").toString(); //$NON-NLS-1$ 
			if (fnameU.equalsIgnoreCase("MINUTE")) //$NON-NLS-1$ 
				return new StringBuilder("EXTRACT (MINUTE FROM ").append(arg1).append(")").toString(); //$NON-NLS-1$ 
			if (fnameU.equalsIgnoreCase("LAST_DAY_OF_MONTH")) //$NON-NLS-1$ 
				return new StringBuilder("LAST_DAY(").append(arg1).append(")").toString(); //$NON-NLS-1$ 
			if (fnameU.equalsIgnoreCase("LAST_DAY_OF_NEXT_MONTH")) //$NON-NLS-1$ 
				return new StringBuilder("LAST_DAY(ADD_MONTHS(").append(arg1).append(",1))").toString(); //$NON-NLS-1$ 
			if (fnameU.equalsIgnoreCase("LAST_DAY_OF_PREV_MONTH")) //$NON-NLS-1$ 
				return new StringBuilder("LAST_DAY(ADD_MONTHS(").append(arg1).append(",-1))").toString(); //$NON-NLS-1$ 
			if (fnameU.equalsIgnoreCase("ABS")) //$NON-NLS-1$ 
				return new StringBuilder("ABS(").append(arg1).append(")").toString(); //$NON-NLS-1$ 
			if (fnameU.equalsIgnoreCase("SIGN")) //$NON-NLS-1$ 
				return new StringBuilder("SIGN(").append(arg1).append(")").toString(); //$NON-NLS-1$ 
			if (fnameU.equalsIgnoreCase("FLOOR")) //$NON-NLS-1$ 
				return new StringBuilder("FLOOR(").append(arg1).append(")").toString(); //$NON-NLS-1$ 
			if (fnameU.equalsIgnoreCase("CEILING")) //$NON-NLS-1$ 
				return new StringBuilder("CEIL(").append(arg1).append(")").toString(); //$NON-NLS-1$ 
			if (fnameU.equalsIgnoreCase("EXP")) //$NON-NLS-1$ 
				return new StringBuilder("EXP(").append(arg1).append(")").toString(); //$NON-NLS-1$ 
			// Multiplying the parenthesised argument keeps the negation correct when the argument
			// is itself an expression such as a-b.
			if (fnameU.equalsIgnoreCase("NEG")) //$NON-NLS-1$ 
				return new StringBuilder("-1*(").append(arg1).append(")").toString(); //$NON-NLS-1$ 
			if (fnameU.equalsIgnoreCase("SQRT")) //$NON-NLS-1$ 
				return new StringBuilder("SQRT(").append(arg1).append(")").toString(); //$NON-NLS-1$ 
			if (fnameU.equalsIgnoreCase("LENGTH")) //$NON-NLS-1$ 
				return new StringBuilder("LENGTH(").append(arg1).append(")").toString(); //$NON-NLS-1$ 
			if (fnameU.equalsIgnoreCase("TO_LOWER_CASE")) //$NON-NLS-1$ 
				return new StringBuilder("LOWER(").append(arg1).append(")").toString(); //$NON-NLS-1$ 
			if (fnameU.equalsIgnoreCase("TO_UPPER_CASE")) //$NON-NLS-1$ 
				return new StringBuilder("UPPER(").append(arg1).append(")").toString(); //$NON-NLS-1$ 
			if (fnameU.equalsIgnoreCase("AS_NUMBER")) //$NON-NLS-1$ 
				return new StringBuilder("CAST(").append(arg1).append(" AS INTEGER)").toString(); //$NON-NLS-1$ 
			if (fnameU.equalsIgnoreCase("AS_STRING")) //$NON-NLS-1$ 
				return new StringBuilder("CAST(").append(arg1).append(" AS CHAR[3000])").toString(); //$NON-NLS-1$ 
			if (fnameU.equalsIgnoreCase("DATE_PART")) //$NON-NLS-1$ 
				return new StringBuilder("CAST(").append(arg1).append(" AS DATE)").toString(); //$NON-NLS-1$ 
			// Passes the argument through Utils.stripApostrophe and emits the result as bare SQL,
			// wrapped in no function.
			if (fnameU.equalsIgnoreCase("AS_SQL")) //$NON-NLS-1$ 
				return Utils.stripApostrophe(arg1);
		}
		else if (args.size() == 2) {
			Iterator iter = args.iterator();
			arg1 = (String) iter.next();
			arg2 = (String) iter.next();

			if (fnameU.equalsIgnoreCase("YEAR_DIFFERENCE")) //$NON-NLS-1$ 
				return new StringBuilder("ABS((EXTRACT (YEAR FROM ").append(arg1) //$NON-NLS-1$
					.append(")) - (EXTRACT (YEAR FROM ").append(arg2).append(")))").toString(); //$NON-NLS-1$ 
			// Adds arg2 straight to the date expression, so arg2 counts in days under the
			// database's date arithmetic.
			if (fnameU.equalsIgnoreCase("DATE_ADD")) //$NON-NLS-1$ 
				return new StringBuilder("(").append(arg1).append("+").append(arg2).append(")").toString(); //$NON-NLS-1$
			if (fnameU.equalsIgnoreCase("MONTH_ADD")) //$NON-NLS-1$ 
				return new StringBuilder("ADD_MONTHS(").append(arg1).append(",").append(arg2).append(")").toString(); //$NON-NLS-1$
			// Dividing by 24 makes arg2 count in hours, so adding 6 adds 0.25 of a day.
			if (fnameU.equalsIgnoreCase("TIME_ADD")) //$NON-NLS-1$ 
				return new StringBuilder("(").append(arg1).append("+").append(arg2).append("/24)").toString(); //$NON-NLS-1$
			if (fnameU.equalsIgnoreCase("MONTH_DIFFERENCE")) //$NON-NLS-1$ 
				return new StringBuilder("MONTHS_BETWEEN(").append(arg1).append(",").append(arg2).append(")").toString(); //$NON-NLS-1$
			// Counts calendar months from the year and month fields alone, ignoring days. For
			// example, a year difference of 1 with months 2 and 11 gives ABS(1*12 + (2-11)) = 3.
			// The ABS makes the argument order irrelevant.
			if (fnameU.equalsIgnoreCase("MONTH_DIFFERENCE2")) { //$NON-NLS-1$ 
				String yearDiff = new StringBuilder("((EXTRACT (YEAR FROM ").append(arg1) //$NON-NLS-1$
					.append("))-(EXTRACT (YEAR FROM ").append(arg2).append(")))").toString(); //$NON-NLS-1$ 
				String monthDiff = new StringBuilder("((EXTRACT (MONTH FROM ").append(arg1) //$NON-NLS-1$
					.append("))- (EXTRACT (MONTH FROM ").append(arg2).append(")))").toString(); //$NON-NLS-1$ 
				return new StringBuilder("ABS((").append(yearDiff).append(")*12+").append(monthDiff).append(")").toString(); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-4$ 
			}
			// Subtracts the two expressions directly and drops the sign with ABS.
			if (fnameU.equalsIgnoreCase("DAY_DIFFERENCE")) //$NON-NLS-1$ 
				return new StringBuilder("ABS(").append(arg1).append("-").append(arg2).append(")").toString(); //$NON-NLS-1$
			if (fnameU.equalsIgnoreCase("POWER")) //$NON-NLS-1$ 
				return new StringBuilder("POWER(").append(arg1).append(",").append(arg2).append(")").toString(); //$NON-NLS-1$
			if (fnameU.equalsIgnoreCase("ROUND")) //$NON-NLS-1$ 
				return new StringBuilder("ROUND(").append(arg1).append(",").append(arg2).append(")").toString(); //$NON-NLS-1$
			if (fnameU.equalsIgnoreCase("MOD")) //$NON-NLS-1$ 
				return new StringBuilder("MOD(").append(arg1).append(",").append(arg2).append(")").toString(); //$NON-NLS-1$
			if (fnameU.equalsIgnoreCase("CHARS_FROM_LEFT")) //$NON-NLS-1$ 
				return new StringBuilder("SUBSTR(").append(arg1).append(",1,").append(arg2).append(")").toString(); //$NON-NLS-1$
			// The start position is LENGTH - n + 1. For a 10-character value and n = 3 that is 8,
			// so characters 8 to 10 are taken.
			if (fnameU.equalsIgnoreCase("CHARS_FROM_RIGHT")) //$NON-NLS-1$ 
				return new StringBuilder("SUBSTR(").append(arg1).append(",LENGTH(") //$NON-NLS-1$ 
					.append(arg1).append(") - ").append(arg2).append(" + 1,").append(arg2).append(")").toString(); //$NON-NLS-1$ 
			// Arguments are swapped for INSTR. arg2 is the text searched and arg1 the text looked
			// for, starting at position 1 and taking the first occurrence.
			if (fnameU.equalsIgnoreCase("INDEX_OF")) //$NON-NLS-1$ 
				return new StringBuilder("INSTR(").append(arg2).append(",").append(arg1).append(",1,1)").toString(); //$NON-NLS-1$
		}
		else if (args.size() == 3) {
			Iterator iter = args.iterator();
			arg1 = (String) iter.next();
			arg2 = (String) iter.next();
			arg3 = (String) iter.next();

			// Day and month are padded to two digits to fit the DD-MM-YYYY mask, so "5" becomes
			// "05". The year in arg3 is used as given.
			if (fnameU.equalsIgnoreCase("DATE")) { //$NON-NLS-1$ 
				if (arg1.length() == 1)
					arg1 = new StringBuilder("0").append(arg1).toString(); //$NON-NLS-1$
				if (arg2.length() == 1)
					arg2 = new StringBuilder("0").append(arg2).toString(); //$NON-NLS-1$
				return new StringBuilder("TO_DATE('").append(arg1).append("-").append(arg2) //$NON-NLS-1$ //$NON-NLS-2$ 
					.append("-").append(arg3).append("','DD-MM-YYYY')").toString(); //$NON-NLS-1$ //$NON-NLS-2$ 
			}
			if (fnameU.equalsIgnoreCase("REPLACE_PATTERN")) { //$NON-NLS-1$ 
				return new StringBuilder("REPLACE(").append(arg1).append(",").append(arg2) //$NON-NLS-1$
					.append(",").append(arg3).append(")").toString(); //$NON-NLS-1$ //$NON-NLS-2$ 
			}
		}
		else if (args.size() == 5) {
			Iterator iter = args.iterator();
			arg1 = (String) iter.next();
			arg2 = (String) iter.next();
			arg3 = (String) iter.next();
			arg4 = (String) iter.next();
			arg5 = (String) iter.next();

			// Pads day, month, hour and minute to two digits, as for DATE, and leaves the year
			// unpadded. The hour is read with HH24, so it runs from 0 to 23 with no AM/PM marker.
			if (fnameU.equalsIgnoreCase("TIMESTAMP")) { //$NON-NLS-1$ 
				if (arg1.length() == 1)
					arg1 = new StringBuilder("0").append(arg1).toString(); //$NON-NLS-1$
				if (arg2.length() == 1)
					arg2 = new StringBuilder("0").append(arg2).toString(); //$NON-NLS-1$
				if (arg4.length() == 1)
					arg4 = new StringBuilder("0").append(arg4).toString(); //$NON-NLS-1$
				if (arg5.length() == 1)
					arg5 = new StringBuilder("0").append(arg5).toString(); //$NON-NLS-1$
				return new StringBuilder("TO_DATE('").append(arg1).append("-").append(arg2) //$NON-NLS-1$ //$NON-NLS-2$
					.append("-").append(arg3).append(" ")
					.append(arg4).append(":").append(arg5).append("','DD-MM-YYYY HH24:MI')").toString(); //$NON-NLS-1$ //$NON-NLS-2$
			}
		}
		return null;
	}

	public boolean supportsSubqueries()
	{
		return true;
	}
	
	/**
	 * Both name limits are 30 characters. Callers can use them to shorten generated column and
	 * table names.
	 */
	public int getMaxColumnNameLength()
	{
		return 30;
	}

	public int getMaxTableNameLength()
	{
		return 30;
	}

	/**
	 * Case-insensitive match against a fixed word list. name must be non-null, since
	 * equalsIgnoreCase is called on it.
	 */
	public boolean isReservedName(String name)
	{
		if (name.equalsIgnoreCase("ADD") || name.equalsIgnoreCase("ACCESS") || name.equalsIgnoreCase("ALL")
				|| name.equalsIgnoreCase("ALTER") || name.equalsIgnoreCase("AND") || name.equalsIgnoreCase("ANY")
				|| name.equalsIgnoreCase("AS") || name.equalsIgnoreCase("ASC") || name.equalsIgnoreCase("AUDIT")
				|| name.equalsIgnoreCase("BETWEEN") || name.equalsIgnoreCase("BY") || name.equalsIgnoreCase("CHAR")
				|| name.equalsIgnoreCase("CHECK") || name.equalsIgnoreCase("CLUSTER") || name.equalsIgnoreCase("COLUMN")
				|| name.equalsIgnoreCase("COMMENT") || name.equalsIgnoreCase("COMPRESS")
				|| name.equalsIgnoreCase("CONNECT") || name.equalsIgnoreCase("CREATE") || name.equalsIgnoreCase("CURRENT")
				|| name.equalsIgnoreCase("DATE") || name.equalsIgnoreCase("DECIMAL") || name.equalsIgnoreCase("DEFAULT")
				|| name.equalsIgnoreCase("DELETE") || name.equalsIgnoreCase("DESC") || name.equalsIgnoreCase("DISTINCT")
				|| name.equalsIgnoreCase("DROP") || name.equalsIgnoreCase("ELSE") || name.equalsIgnoreCase("EXCLUSIVE")
				|| name.equalsIgnoreCase("EXISTS") || name.equalsIgnoreCase("FILE") || name.equalsIgnoreCase("FLOAT")
				|| name.equalsIgnoreCase("FOR") || name.equalsIgnoreCase("FROM") || name.equalsIgnoreCase("GRANT")
				|| name.equalsIgnoreCase("GROUP") || name.equalsIgnoreCase("HAVING") || name.equalsIgnoreCase("IDENTIFIED")
				|| name.equalsIgnoreCase("IMMEDIATE") || name.equalsIgnoreCase("IN") || name.equalsIgnoreCase("INCREMENT")
				|| name.equalsIgnoreCase("INDEX") || name.equalsIgnoreCase("INITIAL") || name.equalsIgnoreCase("INSERT")
				|| name.equalsIgnoreCase("INTEGER") || name.equalsIgnoreCase("INTERSECT") || name.equalsIgnoreCase("INTO")
				|| name.equalsIgnoreCase("IS") || name.equalsIgnoreCase("LEVEL") || name.equalsIgnoreCase("LIKE")
				|| name.equalsIgnoreCase("LOCK") || name.equalsIgnoreCase("LONG") || name.equalsIgnoreCase("MAXEXTENTS")
				|| name.equalsIgnoreCase("MINUS") || name.equalsIgnoreCase("MLSLABEL") || name.equalsIgnoreCase("MODE")
				|| name.equalsIgnoreCase("MODIFY") || name.equalsIgnoreCase("NOAUDIT") || name.equalsIgnoreCase("NOCOMPRESS")
				|| name.equalsIgnoreCase("NOT") || name.equalsIgnoreCase("NOWAIT") || name.equalsIgnoreCase("NULL")
				|| name.equalsIgnoreCase("NUMBER") || name.equalsIgnoreCase("OF") || name.equalsIgnoreCase("OFFLINE")
				|| name.equalsIgnoreCase("ON") || name.equalsIgnoreCase("ONLINE") || name.equalsIgnoreCase("OPTION")
				|| name.equalsIgnoreCase("OR") || name.equalsIgnoreCase("ORDER") || name.equalsIgnoreCase("PCTFREE")
				|| name.equalsIgnoreCase("PRIOR") || name.equalsIgnoreCase("PRIVILEGES") || name.equalsIgnoreCase("PUBLIC")
				|| name.equalsIgnoreCase("RAW") || name.equalsIgnoreCase("RENAME") || name.equalsIgnoreCase("RESOURCE")
				|| name.equalsIgnoreCase("REVOKE") || name.equalsIgnoreCase("ROW") || name.equalsIgnoreCase("ROWID")
				|| name.equalsIgnoreCase("ROWNUM") || name.equalsIgnoreCase("ROWS") || name.equalsIgnoreCase("SELECT")
				|| name.equalsIgnoreCase("SESSION") || name.equalsIgnoreCase("SET") || name.equalsIgnoreCase("SHARE")
				|| name.equalsIgnoreCase("SIZE") || name.equalsIgnoreCase("SMALLINT") || name.equalsIgnoreCase("START")
				|| name.equalsIgnoreCase("SUCCESSFUL") || name.equalsIgnoreCase("SYNONYM") || name.equalsIgnoreCase("SYSDATE")
				|| name.equalsIgnoreCase("TABLE") || name.equalsIgnoreCase("THEN") || name.equalsIgnoreCase("TO")
				|| name.equalsIgnoreCase("TRIGGER") || name.equalsIgnoreCase("UID") || name.equalsIgnoreCase("UNION")
				|| name.equalsIgnoreCase("UNIQUE") || name.equalsIgnoreCase("UPDATE") || name.equalsIgnoreCase("USER")
				|| name.equalsIgnoreCase("VALIDATE") || name.equalsIgnoreCase("VALUES") || name.equalsIgnoreCase("VARCHAR")
				|| name.equalsIgnoreCase("VARCHAR2") || name.equalsIgnoreCase("VIEW") || name.equalsIgnoreCase("WHENEVER")
				|| name.equalsIgnoreCase("WHERE") || name.equalsIgnoreCase("WITH"))
			return true;
		return false;
	}

	/**
	 * Uses the two-argument CONCAT, so each call joins exactly two SQL fragments.
	 */
	public String concatenateStrings(String leftSql, String rightSql)
	{
		return new StringBuilder("CONCAT(").append(leftSql).append(",").append(rightSql).append(")").toString(); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * Maps an attribute to a column type by its type name, then by isDurationType. It returns null
	 * when nothing matches.
	 */
	public String getDefaultSQLType(EntityAttribute eAttr)
	{
		String attrName = eAttr.getType().getName();

		// Binary data with length 0 is sized at 100. Lengths of 2000 or more become BLOB, so 0
		// gives RAW(100), 1999 gives RAW(1999) and 2500 gives BLOB.
		if (attrName.equals(SDOType.OPAQUE.getName())) {
			int length = eAttr.getLength();
			if (length == 0)
				length = 100;
			
			if (isLongBinary(length)) {
				return "BLOB"; //$NON-NLS-1$
			} 
			
			StringBuffer buffer = new StringBuffer();
			buffer.append("RAW("); //$NON-NLS-1$
			buffer.append(length);
			buffer.append(")"); //$NON-NLS-1$
			return buffer.toString();
		}

		if (attrName.equals(SDOType.BOOLEAN.getName())) {
			return "NUMBER(1)"; //$NON-NLS-1$
		}
		if (attrName.equals(SDOType.DATE.getName())) {
			return "DATE"; //$NON-NLS-1$
		}
		if (attrName.equals(SDOType.DATETIME.getName())) {
			return "TIMESTAMP"; //$NON-NLS-1$
		}
		if (attrName.equals(SDOType.DOUBLE.getName()) || 
				attrName.equals(SDOType.FLOAT.getName())) {
			return "NUMBER"; //$NON-NLS-1$
		}
		if (attrName.equals(SDOType.INT32.getName())) {
			return "NUMBER(38)"; //$NON-NLS-1$
		}
		// INT32 and INT64 both map to NUMBER(38).
		if (attrName.equals(SDOType.INT64.getName())) {
			return "NUMBER(38)"; //$NON-NLS-1$
		}
		// The CLOB test runs on the raw length before the 0-to-100 default. So 0 gives
		// varchar2(100), 3999 gives varchar2(3999) and 4000 gives CLOB.
		if (attrName.equals(SDOType.STRING.getName())) {
			if (isLongText(eAttr.getLength())) {
				return "CLOB";
			}
			int length = eAttr.getLength();
			StringBuffer buffer = new StringBuffer();
			buffer.append("varchar2(");
			if (length == 0)
				length = 100;
			buffer.append(length);
			buffer.append(")");
			return buffer.toString();
		}
		// Checked only after every type-name branch, so an attribute whose type name matched an
		// earlier branch is mapped there instead.
		if (eAttr.isDurationType()) {
			return "NUMBER(38)"; //$NON-NLS-1$
		}
		return null;
	}

	/**
	 * The SQL type is trimmed and upper-cased, then mostly matched by prefix, so "varchar2(50)"
	 * passes for Plain Text through "VARCHAR". The attribute kind comes from
	 * BaseTypeConverter.getName, and any kind not listed returns false.
	 */
	public boolean validateSQLType(String sqlType, EntityAttribute ea)
	{
		String sqlTypeU = sqlType.toUpperCase().trim();
		String attrTypeName = BaseTypeConverter.getName(ea);

		if (attrTypeName.equals("Plain Text")) { //$NON-NLS-1$
			if (sqlTypeU.startsWith("CHAR") || sqlTypeU.startsWith("VARCHAR") || sqlTypeU.startsWith("CLOB") //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ 
					|| sqlTypeU.startsWith("NCLOB") || sqlTypeU.startsWith("NCHAR") || sqlTypeU.startsWith("NVARCHAR")) //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ 
				return true;
			return false;
		}
		// Date needs the exact word DATE, while Timestamp below accepts any type starting with
		// DATE or TIMESTAMP.
		if (attrTypeName.equals("Date")) { //$NON-NLS-1$
			if (sqlTypeU.equals("DATE")) //$NON-NLS-1$
				return true;
			return false;
		}
		if (attrTypeName.equals("Timestamp")) //$NON-NLS-1$
		{
			if (sqlTypeU.startsWith("DATE") || sqlTypeU.startsWith("TIMESTAMP")) //$NON-NLS-1$ //$NON-NLS-2$
				return true;
			return false;
		}
		if (attrTypeName.equals("Document") || attrTypeName.equals("Picture") || attrTypeName.equals("Binary Data")) { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ 
			if (sqlTypeU.startsWith("BLOB") || sqlTypeU.startsWith("BFILE") || sqlTypeU.startsWith("RAW") //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ 
					|| sqlTypeU.startsWith("LONG RAW")) //$NON-NLS-1$
				return true;
			return false;
		}
		if (attrTypeName.equals("Duration")) { //$NON-NLS-1$
			if (sqlTypeU.startsWith("NUMBER") || sqlTypeU.startsWith("BIGINT")) //$NON-NLS-1$ //$NON-NLS-2$
				return true;
			return false;
		}
		// A Number with no format is always rejected. A format with a dot after its first
		// character, such as "0.00", also admits BINARY_FLOAT and BINARY_DOUBLE. Any other format,
		// including one starting with the dot, admits only NUMBER types.
		if (attrTypeName.equals("Number")) { //$NON-NLS-1$
			String format = ea.getFormat();
			if (format == null)
				return false;
			if (format.indexOf(".") > 0) //$NON-NLS-1$
			{
				if (sqlTypeU.startsWith("NUMBER") //$NON-NLS-1$
						|| sqlTypeU.startsWith("BINARY_FLOAT") || sqlTypeU.startsWith("BINARY_DOUBLE")) //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
					return true;
				return false;
			}

			return sqlTypeU.startsWith("NUMBER"); //$NON-NLS-1$

		}
		if (attrTypeName.equals("Yes/No")) //$NON-NLS-1$
			return sqlTypeU.startsWith("NUMBER"); //$NON-NLS-1$
		return false;
	}

	/**
	 * Inclusive bound used by getDefaultSQLType: 4000 characters or more counts as long text and
	 * is mapped to CLOB.
	 */
	public static boolean isLongText(int length)
	{
		if (length >= 4000)
			return true;
		return false;
	}
	
	/**
	 * Inclusive bound used by getDefaultSQLType: 2000 bytes or more counts as long binary and is
	 * mapped to BLOB instead of RAW.
	 */
	public static boolean isLongBinary(int length)
	{
		if (length >= 2000)
			return true;
		return false;
	}
}
