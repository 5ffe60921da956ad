/*
 * Adapts a generic client-interface contract to one SQL dialect: it answers fixed capability
 * questions about schema changes, supplies default date formats and name-length limits, and turns
 * logical functions and attribute types into SQL text. functionToSQL is the main path: a caller
 * passes a logical function name and argument fragments that are already SQL, the number of
 * arguments picks a branch, and the name picks a template that calls either a built-in SQL
 * function or one of the FUNC_* names. getDefaultSQLType and validateSQLType both link attribute
 * types to column types; one produces a default, the other checks a type the user supplied. The
 * class declares no instance fields, initialise ignores its input, and so its methods need no
 * particular call order.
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

import org.openadaptor.dataobjects.SDOType;

/**
 * Every method here either returns a fixed answer or builds a new string or object from its
 * arguments; nothing declared in this class changes after construction.
 */
public class CloudscapeClientInterface extends AbstractClientInterface {

    /**
     * The FUNC_* constants are the exact function names written into SQL by functionToSQL, so
     * changing a value changes the generated SQL text, and the database must know a function of
     * that name for the statement to run.
     */
    public static final String FUNC_CURRENT_DAY_OF_WEEK = "CDayOfWeek";
    public static final String FUNC_CURRENT_DAY_OF_YEAR = "CDayOfYear";
    public static final String FUNC_CURRENT_WEEK = "CurWeek";
    /**
     * Emitted with empty parentheses, so the called function takes no arguments.
     */
    public static final String FUNC_RANDOM = "Random";
    public static final String FUNC_WEEKS = "Weeks";
    public static final String FUNC_DAYS = "NmbOfDays";
    /**
     * This and the other NmbOf* names receive their single argument uncast, unlike most date
     * functions below, which get CAST(... AS DATE).
     */
    public static final String FUNC_HOURS = "NmbOfHours";
    public static final String FUNC_MINUTES = "NmbOfMinutes";
    public static final String FUNC_SECONDS = "NmbOfSeconds";
    public static final String FUNC_DAY_OF_WEEK = "DayOfWeek";
    public static final String FUNC_DAY_NMB_IN_WEEK = "DayNmbInWeek";
    public static final String FUNC_DAY_OF_YEAR = "DayOfYear";
    public static final String FUNC_WEEK_NMB = "WeekNmb";
    public static final String FUNC_FIRST_DAY_OF_MONTH = "FtDayOfMonth";
    public static final String FUNC_LAST_DAY_OF_MONTH = "LtDayOfMonth";
    public static final String FUNC_FIRST_DAY_OF_NEXT_MONTH = "FtDayOfNxtMonth";
    public static final String FUNC_LAST_DAY_OF_NEXT_MONTH = "LtDayOfNxtMonth";
    public static final String FUNC_FIRST_DAY_OF_PREV_MONTH = "FtDayOfPrevMonth";
    public static final String FUNC_LAST_DAY_OF_PREV_MONTH = "LtDayOfPrevMonth";
    public static final String FUNC_BUSINESS_DAY_FORWARD = "BizDayForward";
    public static final String FUNC_BUSINESS_DAY_BACKWARD = "BizDayBackward";
    public static final String FUNC_START_OF_DAY = "StartOfDay";
    public static final String FUNC_END_OF_DAY = "EndOfDay";
    public static final String FUNC_AGE = "Age";
    public static final String FUNC_FULL_YEARS = "FullYears";
    public static final String FUNC_SIGN = "Sign";
    public static final String FUNC_FLOOR = "Floor";
    public static final String FUNC_CEIL = "Ceil";
    public static final String FUNC_EXP = "Exp";
    public static final String FUNC_WEEK_DIFFERENCE = "WeekDifference";
    public static final String FUNC_DAY_DIFFERENCE = "DayDifference";
    /**
     * Used for the logical name DAY_DIFFERENCE2, separate from DayDifference; both receive two
     * DATE casts.
     */
    public static final String FUNC_DAY_DIFFERENCE2 = "DayDifference2";
    public static final String FUNC_MONTH_DIFFERENCE2 = "MonthDifference2";
    public static final String FUNC_POWER = "Power";
    public static final String FUNC_ROUND = "Round";
    /**
     * The value differs from the constant name: the logical names MIN2 and MAX2 map to these two
     * functions, each called with two DOUBLE casts.
     */
    public static final String FUNC_MIN = "Min2";
    public static final String FUNC_MAX = "Max2";
    public static final String FUNC_CHARS_LEFT = "CharsLeft";
    public static final String FUNC_CHARS_RIGHT = "CharsRight";
    public static final String FUNC_WORDS_LEFT = "WordsLeft";
    public static final String FUNC_WORDS_RIGHT = "WordsRight";
    public static final String FUNC_WORD_NUMBER = "WordNumber";
    public static final String FUNC_INDEXOF = "IndexOf";
    public static final String FUNC_LAST_INDEXOF = "LastIndexOf";
    public static final String FUNC_REPLACE = "Replace";
    /**
     * PV, FV, NPER and PMT are always emitted with five arguments; functionToSQL pads missing
     * trailing ones with literal zeros.
     */
    public static final String FUNC_PV = "PV";
    public static final String FUNC_FV = "FV";
    public static final String FUNC_NPER = "NPER";
    public static final String FUNC_PMT = "PMT";
    public static final String FUNC_DATE_PART = "DatePart";
    public static final String FUNC_DATE_ADD = "DateAdd";
    public static final String FUNC_MONTH_ADD = "MonthAdd";
    public static final String FUNC_TIME_ADD = "TimeAdd";
    /**
     * Receives both fragments uncast, in the order the caller supplied them.
     */
    public static final String FUNC_MATCHES = "MatchesRegExp";

    /**
     * Returns null, and initialise discards whatever it is given, so there is no configuration to
     * carry between the two.
     */
    public String getInitialisationString() {
        return null;
    }

    /**
     * Empty body: any string, null included, is accepted and ignored.
     */
    public void initialise(String initialisationString) {
    }

    /**
     * Compatibility depends only on equal type names. STRING 50 to STRING 20 counts as compatible
     * here, while INT32 to INT64 does not. getType() must be non-null on both attributes, or
     * getName() throws NullPointerException.
     */
    public boolean checkCompatible(EntityAttribute oldAttr, EntityAttribute newAttr, EntityChangeAnalyser.AnalysisReport report) {
        return oldAttr.getType().getName().equals(newAttr.getType().getName());
    }

    /**
     * True only when both attributes are STRING and the new length is strictly larger: 50 to 80
     * gives true, while 80 to 80, 80 to 50 or any non-string pair gives false.
     */
    public boolean canAlterTextOrBinary(EntityAttribute oldAttr, EntityAttribute newAttr) {
        // Cloudscape only enables string-to-string increasing
        if (oldAttr.getType().getName().equals(SDOType.STRING.getName()) &&
                newAttr.getType().getName().equals(SDOType.STRING.getName()) &&
                oldAttr.getLength() < newAttr.getLength())
            return true;
        else
            return false;
    }

    /**
     * Fixed capability answers that depend on no argument or state: dropping columns, renaming
     * tables and renaming columns report true, and altering columns reports false.
     */
    public boolean dropColumnsSupported() {
        return true;
    }

    public boolean alterColumnsSupported() {
        return false;
    }

    public boolean renameTableSupported() {
        return true;
    }

    public boolean renameColumnsSupported() {
        return true;
    }

    /**
     * The query text is returned unchanged whatever the query and lockEntities are, so no locking
     * clause or other dialect-specific text is added.
     */
    public String adjustQueryString(String queryStr, Query query, boolean lockEntities) {
        return queryStr;
    }

    /**
     * A new SimpleDateFormat is built on every call. SimpleDateFormat instances are not
     * thread-safe, so fresh objects keep separate callers from sharing one formatter. The pattern
     * gives a four-digit year, then two-digit month and day, joined by hyphens.
     */
    public SimpleDateFormat getDefaultDateFormat() {
        return new SimpleDateFormat("yyyy-MM-dd");
    }

    /**
     * Built per call for the same reason. HH is the 24-hour clock, so 3 pm renders as 15, and
     * seconds are included.
     */
    public SimpleDateFormat getDefaultDateTimeFormat() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    }

    /**
     * Chooses first by argument count and then by a case-insensitive name. Each argument is an SQL
     * fragment that is spliced in as given, without quoting. A null result means the name is
     * unknown at that arity: ("DAYS", one argument) gives NmbOfDays(x), but ("DAYS", two
     * arguments) gives null.
     */
    public String functionToSQL(String functionName, Collection params) {
        // Every branch assigns sql exactly once, and it is returned at the end.
        String sql;

        // A null collection is treated like an empty one, so zero-argument functions work with
        // either.
        if (params == null || params.size() == 0) {
            // Zero-argument names read the current clock. Hour, minute, day of month, year and
            // month use the built-in CURRENT_TIMESTAMP or CURRENT_DATE with HOUR, MINUTE, DAY,
            // YEAR or MONTH; day of week, day of year, week and random call FUNC_* functions with
            // empty parentheses.
            if (functionName.equalsIgnoreCase("CURRENT_HOUR"))
                sql = "HOUR(CURRENT_TIMESTAMP)";
            else if (functionName.equalsIgnoreCase("CURRENT_MINUTE"))
                sql = "MINUTE(CURRENT_TIMESTAMP)";
            else if (functionName.equalsIgnoreCase("CURRENT_DAY_OF_MONTH"))
                sql = "DAY(CURRENT_DATE)";
            else if (functionName.equalsIgnoreCase("CURRENT_DAY_OF_WEEK"))
                sql = FUNC_CURRENT_DAY_OF_WEEK + "()";
            else if (functionName.equalsIgnoreCase("CURRENT_DAY_OF_YEAR"))
                sql = FUNC_CURRENT_DAY_OF_YEAR + "()";
            else if (functionName.equalsIgnoreCase("CURRENT_YEAR"))
                sql = "YEAR(CURRENT_DATE)";
            else if (functionName.equalsIgnoreCase("CURRENT_MONTH"))
                sql = "MONTH(CURRENT_DATE)";
            else if (functionName.equalsIgnoreCase("CURRENT_WEEK"))
                sql = FUNC_CURRENT_WEEK + "()";
            else if (functionName.equalsIgnoreCase("CURRENT_DATE"))
                sql = "CURRENT_DATE";
            else if (functionName.equalsIgnoreCase("CURRENT_TIMESTAMP"))
                sql = "CURRENT_TIMESTAMP";
            else if (functionName.equalsIgnoreCase("RANDOM"))
                sql = FUNC_RANDOM + "()";
            else
                sql = null;
        }
        else if (params.size() == 1) {
            // The element must be a String. Any other type fails here with ClassCastException
            // before the name is checked.
            String arg1 = (String)params.iterator().next();
            // Date functions get CAST(arg AS DATE), DATE_PART and start or end of day get CAST(arg
            // AS TIMESTAMP), and SIGN, FLOOR, CEILING and EXP get CAST(arg AS DOUBLE). The called
            // function therefore sees one fixed type whatever column type the fragment has.
            // Built-ins such as DAY, MONTH, HOUR, ABS, SQRT, LENGTH, LOWER and UPPER take the
            // fragment uncast. Example: ("WEEK", ["d"]) gives WeekNmb(CAST(d AS DATE)), and
            // ("NEG", ["x"]) gives -1*(x).
            if (functionName.equalsIgnoreCase("WEEKS"))
                sql = FUNC_WEEKS + "(" + arg1 + ")";
            else if (functionName.equalsIgnoreCase("DAYS"))
                sql = FUNC_DAYS + "(" + arg1 + ")";
            else if (functionName.equalsIgnoreCase("HOURS"))
                sql = FUNC_HOURS + "(" + arg1 + ")";
            else if (functionName.equalsIgnoreCase("MINUTES"))
                sql = FUNC_MINUTES + "(" + arg1 + ")";
            else if (functionName.equalsIgnoreCase("SECONDS"))
                sql = FUNC_SECONDS + "(" + arg1 + ")";
            else if (functionName.equalsIgnoreCase("DAY_OF_WEEK"))
                sql = FUNC_DAY_OF_WEEK + "(CAST(" + arg1 + " AS DATE))";
            else if (functionName.equalsIgnoreCase("DAY_NUMBER_IN_WEEK"))
                sql = FUNC_DAY_NMB_IN_WEEK + "(CAST(" + arg1 + " AS DATE))";
            else if (functionName.equalsIgnoreCase("DAY_OF_MONTH"))
                sql = "DAY(" + arg1 + ")";
            else if (functionName.equalsIgnoreCase("DAY_OF_YEAR"))
                sql = FUNC_DAY_OF_YEAR + "(CAST(" + arg1 + " AS DATE))";
            else if (functionName.equalsIgnoreCase("MONTH"))
                sql = "MONTH(" + arg1 + ")";
            else if (functionName.equalsIgnoreCase("YEAR"))
                sql = "YEAR(" + arg1 + ")";
            else if (functionName.equalsIgnoreCase("WEEK"))
                sql = FUNC_WEEK_NMB + "(CAST(" + arg1 + " AS DATE))";
            else if (functionName.equalsIgnoreCase("HOUR"))
                sql = "HOUR(" + arg1 + ")";
            else if (functionName.equalsIgnoreCase("MINUTE"))
                sql = "MINUTE(" + arg1 + ")";
            else if (functionName.equalsIgnoreCase("AGE"))
                sql = FUNC_AGE + "(CAST(" + arg1 + " AS DATE))";
            else if (functionName.equalsIgnoreCase("FIRST_DAY_OF_MONTH"))
                sql = FUNC_FIRST_DAY_OF_MONTH + "(CAST(" + arg1 + " AS DATE))";
            else if (functionName.equalsIgnoreCase("LAST_DAY_OF_MONTH"))
                sql = FUNC_LAST_DAY_OF_MONTH + "(CAST(" + arg1 + " AS DATE))";
            else if (functionName.equalsIgnoreCase("FIRST_DAY_OF_NEXT_MONTH"))
                sql = FUNC_FIRST_DAY_OF_NEXT_MONTH + "(CAST(" + arg1 + " AS DATE))";
            else if (functionName.equalsIgnoreCase("LAST_DAY_OF_NEXT_MONTH"))
                sql = FUNC_LAST_DAY_OF_NEXT_MONTH + "(CAST(" + arg1 + " AS DATE))";
            else if (functionName.equalsIgnoreCase("FIRST_DAY_OF_PREV_MONTH"))
                sql = FUNC_FIRST_DAY_OF_PREV_MONTH + "(CAST(" + arg1 + " AS DATE))";
            else if (functionName.equalsIgnoreCase("LAST_DAY_OF_PREV_MONTH"))
                sql = FUNC_LAST_DAY_OF_PREV_MONTH + "(CAST(" + arg1 + " AS DATE))";
            else if (functionName.equalsIgnoreCase("BUSINESS_DAY_FORWARD"))
                sql = FUNC_BUSINESS_DAY_FORWARD + "(CAST(" + arg1 + " AS DATE))";
            else if (functionName.equalsIgnoreCase("BUSINESS_DAY_BACK"))
                sql = FUNC_BUSINESS_DAY_BACKWARD + "(CAST(" + arg1 + " AS DATE))";
            else if (functionName.equalsIgnoreCase("DATE_PART"))
                sql = FUNC_DATE_PART + "(CAST(" + arg1 + " AS TIMESTAMP))";
            else if (functionName.equalsIgnoreCase("START_OF_DAY"))
                sql = FUNC_START_OF_DAY + "(CAST(" + arg1 + " AS TIMESTAMP))";
            else if (functionName.equalsIgnoreCase("END_OF_DAY"))
                sql = FUNC_END_OF_DAY + "(CAST(" + arg1 + " AS TIMESTAMP))";
            else if (functionName.equalsIgnoreCase("ABS"))
                sql = "ABS(" + arg1 + ")";
            else if (functionName.equalsIgnoreCase("SIGN"))
                sql = FUNC_SIGN + "(CAST(" + arg1 + " AS DOUBLE))";
            else if (functionName.equalsIgnoreCase("FLOOR"))
                sql = FUNC_FLOOR + "(CAST(" + arg1 + " AS DOUBLE))";
            else if (functionName.equalsIgnoreCase("CEILING"))
                sql = FUNC_CEIL + "(CAST(" + arg1 + " AS DOUBLE))";
            else if (functionName.equalsIgnoreCase("EXP"))
                sql = FUNC_EXP + "(CAST(" + arg1 + " AS DOUBLE))";
            else if (functionName.equalsIgnoreCase("NEG"))
                sql = "-1*(" + arg1 + ")";
            else if (functionName.equalsIgnoreCase("SQRT"))
                sql = "SQRT(" + arg1 + ")";
            else if (functionName.equalsIgnoreCase("LENGTH"))
                sql = "LENGTH(" + arg1 + ")";
            else if (functionName.equalsIgnoreCase("TO_LOWER_CASE"))
                sql = "LOWER(" + arg1 + ")";
            else if (functionName.equalsIgnoreCase("TO_UPPER_CASE"))
                sql = "UPPER(" + arg1 + ")";
            else if (functionName.equalsIgnoreCase("WORD_NUMBER"))
                sql = FUNC_WORD_NUMBER + "(" + arg1 + ")";
            else if (functionName.equalsIgnoreCase("AS_NUMBER"))
                sql = "CAST(" + arg1 + " AS INT)";
            else if (functionName.equalsIgnoreCase("AS_STRING"))
                sql = "CAST(" + arg1 + " AS VARCHAR(3000))";
            else if (functionName.equalsIgnoreCase("AS_SQL"))
                sql = Utils.stripApostrophe(arg1);
            else
                sql = null;
        }
        else if (params.size() == 2) {
            // Iteration order decides which fragment becomes arg1 and which becomes arg2. An
            // ordered collection such as a List keeps that order stable; with an unordered set the
            // two could swap.
            Iterator iter = params.iterator();
            String arg1 = (String)iter.next();
            // DATE_ADD, MONTH_ADD and TIME_ADD cast the amount in arg2 to DOUBLE, so a fractional
            // amount reaches the function. MOD, the CHARS_ and WORDS_ functions and MATCHES
            // receive both fragments uncast. INDEX_OF and LAST_INDEX_OF cast both to
            // VARCHAR(30000).
            String arg2 = (String)iter.next();

            // ABS makes argument order irrelevant: year parts 7 and 10 give 3 whichever comes
            // first.
            if (functionName.equalsIgnoreCase("YEAR_DIFFERENCE"))
                sql = "ABS(YEAR(" + arg1 + ")-YEAR(" + arg2 + "))";
            else if (functionName.equalsIgnoreCase("MONTH_DIFFERENCE")) {
                // Counts whole calendar-month steps and ignores the day. With year parts 5 and 4
                // and month parts 3 and 11, (5-4)*12+(3-11) = 12-8 = 4, and ABS keeps the answer
                // at 4 when the arguments are swapped.
                String yearDiff = "YEAR(" + arg1 + ")-YEAR(" + arg2 + ")";
                String monthDiff = "MONTH(" + arg1 + ")-MONTH(" + arg2 + ")";
                // The parentheses around yearDiff are needed; without them the multiplication by
                // 12 would bind only to the second YEAR(...) term and give a wrong count.
                sql = "ABS((" + yearDiff + ")*12+" + monthDiff + ")";
            }
            else if (functionName.equalsIgnoreCase("DATE_ADD"))
                sql = FUNC_DATE_ADD + "(CAST(" + arg1 + " AS DATE)," + "CAST(" + arg2 + " AS DOUBLE))";
            else if (functionName.equalsIgnoreCase("MONTH_ADD"))
                sql = FUNC_MONTH_ADD + "(CAST(" + arg1 + " AS DATE)," + "CAST(" + arg2 + " AS DOUBLE))";
            else if (functionName.equalsIgnoreCase("TIME_ADD"))
                sql = FUNC_TIME_ADD + "(CAST(" + arg1 + " AS TIMESTAMP)," + "CAST(" + arg2 + " AS DOUBLE))";
            else if (functionName.equalsIgnoreCase("MONTH_DIFFERENCE2"))
                sql = FUNC_MONTH_DIFFERENCE2 + "(CAST(" + arg1 + " AS DATE)," + "CAST(" + arg2 + " AS DATE))";
            else if (functionName.equalsIgnoreCase("WEEK_DIFFERENCE"))
                sql = FUNC_WEEK_DIFFERENCE + "(CAST(" + arg1 + " AS DATE)," + "CAST(" + arg2 + " AS DATE))";
            else if (functionName.equalsIgnoreCase("DAY_DIFFERENCE"))
                sql = FUNC_DAY_DIFFERENCE + "(CAST(" + arg1 + " AS DATE)," + "CAST(" + arg2 + " AS DATE))";
            else if (functionName.equalsIgnoreCase("DAY_DIFFERENCE2"))
                sql = FUNC_DAY_DIFFERENCE2 + "(CAST(" + arg1 + " AS DATE)," + "CAST(" + arg2 + " AS DATE))";
            else if (functionName.equalsIgnoreCase("FULL_YEARS"))
                sql = FUNC_FULL_YEARS + "(CAST(" + arg1 + " AS DATE)," + "CAST(" + arg2 + " AS DATE))";
            else if (functionName.equalsIgnoreCase("POWER"))
                sql = FUNC_POWER + "(CAST(" + arg1 + " AS DOUBLE)," + "CAST(" + arg2 + " AS DOUBLE))";
            else if (functionName.equalsIgnoreCase("ROUND"))
                sql = FUNC_ROUND + "(CAST(" + arg1 + " AS DOUBLE)," + "CAST(" + arg2 + " AS DOUBLE))";
            else if (functionName.equalsIgnoreCase("MIN2"))
                sql = FUNC_MIN + "(CAST(" + arg1 + " AS DOUBLE)," + "CAST(" + arg2 + " AS DOUBLE))";
            else if (functionName.equalsIgnoreCase("MAX2"))
                sql = FUNC_MAX + "(CAST(" + arg1 + " AS DOUBLE)," + "CAST(" + arg2 + " AS DOUBLE))";
            else if (functionName.equalsIgnoreCase("MOD"))
                sql = "MOD(" + arg1 + "," + arg2 + ")";
            else if (functionName.equalsIgnoreCase("CHARS_FROM_LEFT"))
                sql = FUNC_CHARS_LEFT + "(" + arg1 + "," + arg2 + ")";
            else if (functionName.equalsIgnoreCase("CHARS_FROM_RIGHT"))
                sql = FUNC_CHARS_RIGHT + "(" + arg1 + "," + arg2 + ")";
            else if (functionName.equalsIgnoreCase("WORDS_FROM_LEFT"))
                sql = FUNC_WORDS_LEFT + "(" + arg1 + "," + arg2 + ")";
            else if (functionName.equalsIgnoreCase("WORDS_FROM_RIGHT"))
                sql = FUNC_WORDS_RIGHT + "(" + arg1 + "," + arg2 + ")";
            else if (functionName.equalsIgnoreCase("INDEX_OF"))
                sql = FUNC_INDEXOF + "(CAST(" + arg1 + " AS VARCHAR(30000)),CAST(" + arg2 + " AS VARCHAR(30000)))";
            else if (functionName.equalsIgnoreCase("LAST_INDEX_OF"))
                sql = FUNC_LAST_INDEXOF + "(CAST(" + arg1 + " AS VARCHAR(30000)),CAST(" + arg2 + " AS VARCHAR(30000)))";
            else if (functionName.equalsIgnoreCase("MATCHES"))
                sql = FUNC_MATCHES + "(" + arg1 + "," + arg2 + ")";
            else
                sql = null;
        }
        else if (params.size() == 3) {
            // Same ordering rule. For DATE, the output layout shows that arg1 is the day, arg2 the
            // month and arg3 the year.
            Iterator iter = params.iterator();
            String arg1 = (String)iter.next();
            String arg2 = (String)iter.next();
            // With three arguments, FV, PV, NPER and PMT get two literal zeros appended; the
            // four-argument branch appends one zero and the five-argument branch none. Every
            // emitted call therefore has five arguments.
            String arg3 = (String)iter.next();

            // DATE produces a quoted literal in the same year-month-day layout as
            // getDefaultDateFormat, not a function call. The fragments are used as text, so their
            // lengths decide the padding below.
            if (functionName.equalsIgnoreCase("DATE")) {
                // Zero pad fields if needed
                if (arg1.length() == 1)
                    arg1 = "0" + arg1;
                // A one-character month gets a leading zero, so "3" becomes "03"; longer values
                // are left as they are.
                if (arg2.length() == 1)
                    arg2 = "0" + arg2;
                // Only a two-character year is widened. A four-digit year passes unchanged, and
                // one- or three-character years are written as given.
                if (arg3.length() == 2) {
                    // The century depends on the first digit: "05" and "19" become 2005 and 2019,
                    // while "20" through "99" become 1920 through 1999, so "20" maps to 1920.
                    if (arg3.startsWith("0") || arg3.startsWith("1")) {
                        arg3 = "20" + arg3;
                    }
                    else {
                        arg3 = "19" + arg3;
                    }
                }
                // The padded fields are joined year first and day last inside single quotes, so
                // the result is a string literal, not a date expression.
                sql = "'" + arg3 + "-" + arg2 + "-" + arg1 + "'";
            }
            else if (functionName.equalsIgnoreCase("REPLACE_PATTERN"))
                sql = FUNC_REPLACE + "(" + arg1 + "," + arg2 + "," + arg3 + ")";
            else if (functionName.equalsIgnoreCase("FV"))
                sql = FUNC_FV + "(" + arg1 + "," + arg2 + "," + arg3 + ", 0, 0)";
            else if (functionName.equalsIgnoreCase("PV"))
                sql = FUNC_PV + "(" + arg1 + "," + arg2 + "," + arg3 + ", 0, 0)";
            else if (functionName.equalsIgnoreCase("NPER"))
                sql = FUNC_NPER + "(" + arg1 + "," + arg2 + "," + arg3 + ", 0, 0)";
            else if (functionName.equalsIgnoreCase("PMT"))
                sql = FUNC_PMT + "(" + arg1 + "," + arg2 + "," + arg3 + ", 0, 0)";
            else
                sql = null;
        }
        else if (params.size() == 4) {
            // Four arguments serve only the financial functions; DATE with four arguments falls
            // through and returns null.
            Iterator iter = params.iterator();
            String arg1 = (String)iter.next();
            String arg2 = (String)iter.next();
            String arg3 = (String)iter.next();
            String arg4 = (String)iter.next();

            // The fifth argument is fixed at 0 here; only the five-argument branch lets a caller
            // set it.
            if (functionName.equalsIgnoreCase("FV"))
                sql = FUNC_FV + "(" + arg1 + "," + arg2 + "," + arg3 + "," + arg4 + ", " +
                        "0)";
            else if (functionName.equalsIgnoreCase("PV"))
                sql = FUNC_PV + "(" + arg1 + "," + arg2 + "," + arg3 + "," + arg4 + ", " +
                        "0)";
            else if (functionName.equalsIgnoreCase("NPER"))
                sql = FUNC_NPER + "(" + arg1 + "," + arg2 + "," + arg3 + "," + arg4 + ", " +
                        "0)";
            else if (functionName.equalsIgnoreCase("PMT"))
                sql = FUNC_PMT + "(" + arg1 + "," + arg2 + "," + arg3 + "," + arg4 + ", " +
                        "0)";
            else
                sql = null;
        }
        else if (params.size() == 5) {
            // Five arguments either complete a financial call as given or extend DATE with an hour
            // and a minute.
            Iterator iter = params.iterator();
            String arg1 = (String)iter.next();
            String arg2 = (String)iter.next();
            String arg3 = (String)iter.next();
            String arg4 = (String)iter.next();
            String arg5 = (String)iter.next();

            // All five fragments are passed in order, with nothing padded or cast.
            if (functionName.equalsIgnoreCase("FV"))
                sql = FUNC_FV + "(" + arg1 + "," + arg2 + "," + arg3 + "," + arg4 + "," +
                        arg5 + ")";
            else if (functionName.equalsIgnoreCase("PV"))
                sql = FUNC_PV + "(" + arg1 + "," + arg2 + "," + arg3 + "," + arg4 + "," +
                        arg5 + ")";
            else if (functionName.equalsIgnoreCase("NPER"))
                sql = FUNC_NPER + "(" + arg1 + "," + arg2 + "," + arg3 + "," + arg4 + "," +
                        arg5 + ")";
            else if (functionName.equalsIgnoreCase("PMT"))
                sql = FUNC_PMT + "(" + arg1 + "," + arg2 + "," + arg3 + "," + arg4 + "," +
                        arg5 + ")";
            else if (functionName.equalsIgnoreCase("DATE")) {
                // Zero pad fields if needed
                if (arg1.length() == 1)
                    arg1 = "0" + arg1;
                // The month is padded as in the three-argument DATE branch.
                if (arg2.length() == 1)
                    arg2 = "0" + arg2;
                // The same two-digit century rule as the three-argument branch: "0x" and "1x" go
                // to 20xx, and every other two-character year goes to 19xx.
                if (arg3.length() == 2) {
                    if (arg3.startsWith("0") || arg3.startsWith("1")) {
                        arg3 = "20" + arg3;
                    }
                    else {
                        arg3 = "19" + arg3;
                    }
                }
                // The hour and minute are zero-padded like the day and month, so "9" becomes "09".
                if (arg4.length() == 1)
                    arg4 = "0" + arg4;
                if (arg5.length() == 1)
                    arg5 = "0" + arg5;
                // The time follows the date after one space, matching the start of
                // getDefaultDateTimeFormat's layout. No seconds are written, so the literal ends
                // at minutes.
                sql = "'" + arg3 + "-" + arg2 + "-" + arg1 + " " + arg4 + ":" + arg5 + "'";
            }
            else
                sql = null;
        }
        else
            sql = null;

        // null reaches the caller for an unrecognised name or for more than five arguments.
        return sql;
    }

    /**
     * A fixed answer that does not depend on any argument.
     */
    public boolean supportsSubqueries() {
        return true;
    }

    /**
     * A fixed limit of 30 characters for column names, whatever the connection or table.
     */
    public int getMaxColumnNameLength() {
        return 30;
    }

    /**
     * A fixed limit of 128 characters for table names, separate from the column limit above.
     */
    public int getMaxTableNameLength() {
        return 128;
    }

    /**
     * A case-insensitive membership test: "select", "Select" and "SELECT" all return true, and
     * "Customer" returns false. The comparisons run in order until one matches, so a miss checks
     * every entry. There is no trim, so " SELECT" with a leading space does not match, and a null
     * name throws NullPointerException at the first comparison.
     */
    public boolean isReservedName(String name) {
        if (name.equalsIgnoreCase("ADD") ||
                name.equalsIgnoreCase("ALL") ||
                name.equalsIgnoreCase("ALLOCATE") ||
                name.equalsIgnoreCase("ALTER") ||
                name.equalsIgnoreCase("ANY") ||
                name.equalsIgnoreCase("AND") ||
                name.equalsIgnoreCase("ARE") ||
                name.equalsIgnoreCase("AS") ||
                name.equalsIgnoreCase("ASC") ||
                name.equalsIgnoreCase("ASSERTION") ||
                name.equalsIgnoreCase("AT") ||
                name.equalsIgnoreCase("AUTHORIZATION") ||
                name.equalsIgnoreCase("AVG") ||
                name.equalsIgnoreCase("BEGIN") ||
                name.equalsIgnoreCase("BETWEEN") ||
                name.equalsIgnoreCase("BIT") ||
                name.equalsIgnoreCase("BIT_LENGTH") ||
                name.equalsIgnoreCase("BLOB") ||
                name.equalsIgnoreCase("BOOLEAN") ||
                name.equalsIgnoreCase("BOTH") ||
                name.equalsIgnoreCase("BY") ||
                name.equalsIgnoreCase("CALL") ||
                name.equalsIgnoreCase("CASCADE") ||
                name.equalsIgnoreCase("CASCADED") ||
                name.equalsIgnoreCase("CASE") ||
                name.equalsIgnoreCase("CHAR") ||
                name.equalsIgnoreCase("CHARACTER") ||
                name.equalsIgnoreCase("CHARACTER_LENGTH") ||
                name.equalsIgnoreCase("CHAR_LENGTH") ||
                name.equalsIgnoreCase("CHECK") ||
                name.equalsIgnoreCase("CLOSE") ||
                name.equalsIgnoreCase("COLLATE") ||
                name.equalsIgnoreCase("COLLATION") ||
                name.equalsIgnoreCase("COLUMN") ||
                name.equalsIgnoreCase("COMMIT") ||
                name.equalsIgnoreCase("CONNECT") ||
                name.equalsIgnoreCase("CONNECTION") ||
                name.equalsIgnoreCase("CONSTRAINT") ||
                name.equalsIgnoreCase("CONSTRAINTS") ||
                name.equalsIgnoreCase("CONTINUE") ||
                name.equalsIgnoreCase("CONVERT") ||
                name.equalsIgnoreCase("CORRESPONDING") ||
                name.equalsIgnoreCase("COUNT") ||
                name.equalsIgnoreCase("CREATE") ||
                name.equalsIgnoreCase("CROSS") ||
                name.equalsIgnoreCase("CURRENT") ||
                name.equalsIgnoreCase("CURRENT_DATE") ||
                name.equalsIgnoreCase("CURRENT_TIME") ||
                name.equalsIgnoreCase("CURRENT_TIMESTAMP") ||
                name.equalsIgnoreCase("CURRENT_USER") ||
                name.equalsIgnoreCase("CURSOR") ||
                name.equalsIgnoreCase("DEALLOCATE") ||
                name.equalsIgnoreCase("DEC") ||
                name.equalsIgnoreCase("DECIMAL") ||
                name.equalsIgnoreCase("DECLARE") ||
                name.equalsIgnoreCase("DEFERRABLE") ||
                name.equalsIgnoreCase("DEFERRED") ||
                name.equalsIgnoreCase("DELETE") ||
                name.equalsIgnoreCase("DESC") ||
                name.equalsIgnoreCase("DESCRIBE") ||
                name.equalsIgnoreCase("DIAGNOSTICS") ||
                name.equalsIgnoreCase("DISCONNECT") ||
                name.equalsIgnoreCase("DISTINCT") ||
                name.equalsIgnoreCase("DOUBLE") ||
                name.equalsIgnoreCase("DROP") ||
                name.equalsIgnoreCase("ELSE") ||
                name.equalsIgnoreCase("END") ||
                name.equalsIgnoreCase("ENDEXEC") ||
                name.equalsIgnoreCase("ESCAPE") ||
                name.equalsIgnoreCase("EXCEPT") ||
                name.equalsIgnoreCase("EXCEPTION") ||
                name.equalsIgnoreCase("EXEC") ||
                name.equalsIgnoreCase("EXECUTE") ||
                name.equalsIgnoreCase("EXISTS") ||
                name.equalsIgnoreCase("EXPLAIN") ||
                name.equalsIgnoreCase("EXTERNAL") ||
                name.equalsIgnoreCase("EXTRACT") ||
                name.equalsIgnoreCase("FALSE") ||
                name.equalsIgnoreCase("FETCH") ||
                name.equalsIgnoreCase("FIRST") ||
                name.equalsIgnoreCase("FLOAT") ||
                name.equalsIgnoreCase("FOR") ||
                name.equalsIgnoreCase("FOREIGN") ||
                name.equalsIgnoreCase("FOUND") ||
                name.equalsIgnoreCase("FROM") ||
                name.equalsIgnoreCase("FULL") ||
                name.equalsIgnoreCase("FUNCTION") ||
                name.equalsIgnoreCase("GET") ||
                name.equalsIgnoreCase("GET_CURRENT_CONNECTION") ||
                name.equalsIgnoreCase("GLOBAL") ||
                name.equalsIgnoreCase("GO") ||
                name.equalsIgnoreCase("GOTO") ||
                name.equalsIgnoreCase("GRANT") ||
                name.equalsIgnoreCase("GROUP") ||
                name.equalsIgnoreCase("HAVING") ||
                name.equalsIgnoreCase("HOUR") ||
                name.equalsIgnoreCase("IDENTITY") ||
                name.equalsIgnoreCase("IMMEDIATE") ||
                name.equalsIgnoreCase("IN") ||
                name.equalsIgnoreCase("INDICATOR") ||
                name.equalsIgnoreCase("INITIALLY") ||
                name.equalsIgnoreCase("INNER") ||
                name.equalsIgnoreCase("INOUT") ||
                name.equalsIgnoreCase("INPUT") ||
                name.equalsIgnoreCase("INSENSITIVE") ||
                name.equalsIgnoreCase("INSERT") ||
                name.equalsIgnoreCase("INT") ||
                name.equalsIgnoreCase("INTEGER") ||
                name.equalsIgnoreCase("INTERSECT") ||
                name.equalsIgnoreCase("INTO") ||
                name.equalsIgnoreCase("IS") ||
                name.equalsIgnoreCase("ISOLATION") ||
                name.equalsIgnoreCase("JOIN") ||
                name.equalsIgnoreCase("KEY") ||
                name.equalsIgnoreCase("LAST") ||
                name.equalsIgnoreCase("LEADING") ||
                name.equalsIgnoreCase("LEFT") ||
                name.equalsIgnoreCase("LIKE") ||
                name.equalsIgnoreCase("LOCAL") ||
                name.equalsIgnoreCase("LONGINT") ||
                name.equalsIgnoreCase("LOWER") ||
                name.equalsIgnoreCase("LTRIM") ||
                name.equalsIgnoreCase("MATCH") ||
                name.equalsIgnoreCase("MAX") ||
                name.equalsIgnoreCase("MIN") ||
                name.equalsIgnoreCase("MINUTE") ||
                name.equalsIgnoreCase("NATIONAL") ||
                name.equalsIgnoreCase("NATURAL") ||
                name.equalsIgnoreCase("NCHAR") ||
                name.equalsIgnoreCase("NVARCHAR") ||
                name.equalsIgnoreCase("NEXT") ||
                name.equalsIgnoreCase("NO") ||
                name.equalsIgnoreCase("NOT") ||
                name.equalsIgnoreCase("NULL") ||
                name.equalsIgnoreCase("NULLIF") ||
                name.equalsIgnoreCase("NUMERIC") ||
                name.equalsIgnoreCase("OCTET_LENGTH") ||
                name.equalsIgnoreCase("OF") ||
                name.equalsIgnoreCase("ON") ||
                name.equalsIgnoreCase("ONLY") ||
                name.equalsIgnoreCase("OPEN") ||
                name.equalsIgnoreCase("OPTION") ||
                name.equalsIgnoreCase("OR") ||
                name.equalsIgnoreCase("ORDER") ||
                name.equalsIgnoreCase("OUT") ||
                name.equalsIgnoreCase("OUTER") ||
                name.equalsIgnoreCase("OUTPUT") ||
                name.equalsIgnoreCase("OVERLAPS") ||
                name.equalsIgnoreCase("PAD") ||
                name.equalsIgnoreCase("PARTIAL") ||
                name.equalsIgnoreCase("PREPARE") ||
                name.equalsIgnoreCase("PRESERVE") ||
                name.equalsIgnoreCase("PRIMARY") ||
                name.equalsIgnoreCase("PRIOR") ||
                name.equalsIgnoreCase("PRIVILEGES") ||
                name.equalsIgnoreCase("PROCEDURE") ||
                name.equalsIgnoreCase("PUBLIC") ||
                name.equalsIgnoreCase("READ") ||
                name.equalsIgnoreCase("REAL") ||
                name.equalsIgnoreCase("REFERENCES") ||
                name.equalsIgnoreCase("RELATIVE") ||
                name.equalsIgnoreCase("RESTRICT") ||
                name.equalsIgnoreCase("REVOKE") ||
                name.equalsIgnoreCase("RIGHT") ||
                name.equalsIgnoreCase("ROLLBACK") ||
                name.equalsIgnoreCase("ROWS") ||
                name.equalsIgnoreCase("RTRIM") ||
                name.equalsIgnoreCase("RUNTIMESTATISTICS") ||
                name.equalsIgnoreCase("SCHEMA") ||
                name.equalsIgnoreCase("SCROLL") ||
                name.equalsIgnoreCase("SECOND") ||
                name.equalsIgnoreCase("SELECT") ||
                name.equalsIgnoreCase("SESSION_USER") ||
                name.equalsIgnoreCase("SET") ||
                name.equalsIgnoreCase("SMALLINT") ||
                name.equalsIgnoreCase("SOME") ||
                name.equalsIgnoreCase("SPACE") ||
                name.equalsIgnoreCase("SQL") ||
                name.equalsIgnoreCase("SQLCODE") ||
                name.equalsIgnoreCase("SQLERROR") ||
                name.equalsIgnoreCase("SQLSTATE") ||
                name.equalsIgnoreCase("SUBSTR") ||
                name.equalsIgnoreCase("SUBSTRING") ||
                name.equalsIgnoreCase("SUM") ||
                name.equalsIgnoreCase("SYSTEM_USER") ||
                name.equalsIgnoreCase("TABLE") ||
                name.equalsIgnoreCase("TEMPORARY") ||
                name.equalsIgnoreCase("TIMEZONE_HOUR") ||
                name.equalsIgnoreCase("TIMEZONE_MINUTE") ||
                name.equalsIgnoreCase("TINYINT") ||
                name.equalsIgnoreCase("TO") ||
                name.equalsIgnoreCase("TRAILING") ||
                name.equalsIgnoreCase("TRANSACTION") ||
                name.equalsIgnoreCase("TRANSLATE") ||
                name.equalsIgnoreCase("TRANSLATION") ||
                name.equalsIgnoreCase("TRIM") ||
                name.equalsIgnoreCase("TRUE") ||
                name.equalsIgnoreCase("UNION") ||
                name.equalsIgnoreCase("UNIQUE") ||
                name.equalsIgnoreCase("UNKNOWN") ||
                name.equalsIgnoreCase("UPDATE") ||
                name.equalsIgnoreCase("UPPER") ||
                name.equalsIgnoreCase("USER") ||
                name.equalsIgnoreCase("USING") ||
                name.equalsIgnoreCase("VALUES") ||
                name.equalsIgnoreCase("VARCHAR") ||
                name.equalsIgnoreCase("VARYING") ||
                name.equalsIgnoreCase("VIEW") ||
                name.equalsIgnoreCase("WHENEVER") ||
                name.equalsIgnoreCase("WHERE") ||
                name.equalsIgnoreCase("WITH") ||
                name.equalsIgnoreCase("WORK") ||
                name.equalsIgnoreCase("WRITE") ||
                name.equalsIgnoreCase("YEAR"))
            return true;
        else
            return false;
    }

    /**
     * The outer parentheses keep the result a single operand when it is nested or placed next to
     * other operators: "a" and "b" give (a || b), and joining that with "c" gives ((a || b) || c).
     */
    public String concatenateStrings(String leftSql, String rightSql) {
        return "(" + leftSql + " || " + rightSql + ")";
    }

    /**
     * Chooses a default column type from the attribute's type name; the first matching branch
     * wins. isDurationType is consulted only when the name matches none of the listed base types.
     * FLOAT and DOUBLE both become DOUBLE, and BOOLEAN is stored as SMALLINT, which
     * validateSQLType also accepts for Yes/No.
     */
    public String getDefaultSQLType(EntityAttribute eAttr) {
        String sqlType;

        // getType() must be non-null here, or getName() throws NullPointerException.
        String attrName = eAttr.getType().getName();
        if (attrName.equals(SDOType.OPAQUE.getName()))
            sqlType = "BLOB(16M)";
        else if (attrName.equals(SDOType.BOOLEAN.getName()))
            sqlType = "SMALLINT";
        else if (attrName.equals(SDOType.DATETIME.getName()))
            sqlType = "TIMESTAMP";
        else if (attrName.equals(SDOType.DATE.getName()))
            sqlType = "DATE";
        else if (attrName.equals(SDOType.DOUBLE.getName()) || attrName.equals(SDOType.FLOAT.getName()))
            sqlType = "DOUBLE";
        else if (attrName.equals(SDOType.INT32.getName()))
            sqlType = "INT";
        else if (attrName.equals(SDOType.INT64.getName()))
            sqlType = "BIGINT";
        else if (attrName.equals(SDOType.STRING.getName())) {
            // For strings, the length alone chooses between a bounded VARCHAR and CLOB(16M): 255
            // gives VARCHAR(255), and 40000 gives CLOB(16M).
            int length = eAttr.getLength();
            // The long-text test sees the raw length before any default is applied; 0 is never
            // long text, so an unset length falls through to VARCHAR.
            if (isLongText(length))
                sqlType = "CLOB(16M)";
            else {
                StringBuffer sqlBuilder = new StringBuffer();
                sqlBuilder.append("VARCHAR(");
                // Only exactly zero is replaced, giving VARCHAR(100); every other length is
                // appended as given.
                if (length == 0)
                    length = 100;
                sqlBuilder.append(length);
                sqlBuilder.append(")");
                sqlType = sqlBuilder.toString();
            }
        }
        else if (eAttr.isDurationType())
            sqlType = "BIGINT";
        else
            sqlType = null;

        // null for any type that matches no branch, so callers must handle a missing default.
        return sqlType;
    }

    /**
     * Static, so other code can apply the same threshold without an instance. The test is strictly
     * greater: a length of 32672 still yields VARCHAR(32672), while 32673 yields CLOB(16M).
     */
    public static boolean isLongText(int length) {
        if (length > 32672)
            return true;
        else
            return false;
    }

    /**
     * Checks a user-supplied column type against the attribute's logical type name from
     * BaseTypeConverter.getName. Matching is mostly by prefix, so anything after an accepted
     * prefix, such as a length in parentheses, is never examined. Logical names not listed here
     * always return false.
     */
    public boolean validateSQLType(String sqlType, EntityAttribute ea) {
        // Upper-casing and trimming let "varchar(50) " pass as VARCHAR. sqlType must be non-null,
        // or this line throws NullPointerException.
        String sqlTypeU = sqlType.toUpperCase().trim();
        String attrTypeName = BaseTypeConverter.getName(ea);

        // The CHAR prefix also admits CHARACTER, and LONG VARCHAR is tested separately because it
        // does not start with VARCHAR.
        if (attrTypeName.equals("Plain Text")) {
            if (sqlTypeU.startsWith("CHAR") || sqlTypeU.startsWith("VARCHAR") || sqlTypeU.startsWith("CLOB") || sqlTypeU.startsWith("LONG VARCHAR"))
                return true;
            else
                return false;
        }
        else if (attrTypeName.equals("Date"))
            return sqlTypeU.equals("DATE");
        else if (attrTypeName.equals("Timestamp"))
            return sqlTypeU.startsWith("TIMESTAMP");
        else if (attrTypeName.equals("Document") || attrTypeName.equals("Picture") || attrTypeName.equals("Binary Data"))
            return sqlTypeU.startsWith("BLOB");
        else if (attrTypeName.equals("Duration"))
            return sqlTypeU.startsWith("BIGINT");
        else if (attrTypeName.equals("Number")) {
            // The display format decides between decimal and integer types. A format with a dot
            // after its first character, such as "0.00", needs DECIMAL, NUMERIC, REAL, DOUBLE or
            // FLOAT. A format without a dot, such as "0", needs an integer type. A format that
            // starts with the dot, such as ".00", has indexOf 0 and so takes the integer branch.
            String format = ea.getFormat();
            // Without a format no SQL type is accepted for a Number, whatever is passed in.
            if (format == null)
                return false;
            else if (format.indexOf(".") > 0) {
                // FLOAT is accepted here, although getDefaultSQLType maps FLOAT attributes to
                // DOUBLE.
                if (sqlTypeU.startsWith("DECIMAL") || sqlTypeU.startsWith("NUMERIC") || sqlTypeU.startsWith("REAL") || sqlTypeU.startsWith("DOUBLE") ||
                    sqlTypeU.startsWith("FLOAT"))
                    return true;
                else
                    return false;
            }
            else {
                // The "INT" prefix also accepts INTEGER, so INT, INTEGER, SMALLINT and BIGINT pass.
                if (sqlTypeU.startsWith("INT") || sqlTypeU.startsWith("SMALLINT") || sqlTypeU.startsWith("BIGINT"))
                    return true;
                else
                    return false;
            }
        }
        else if (attrTypeName.equals("Yes/No")) {
            // Accepts SMALLINT, which getDefaultSQLType emits for BOOLEAN, and any type starting
            // with INT, INTEGER included.
            if (sqlTypeU.startsWith("SMALLINT") || sqlTypeU.startsWith("INT"))
                return true;
            else
                return false;
        }
        else
            return false;
    }
}
