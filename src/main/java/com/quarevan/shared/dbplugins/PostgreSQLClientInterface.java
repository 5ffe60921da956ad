/*
 * Supplies the PostgreSQL-specific SQL dialect rules for the shared client interface. It judges
 * whether a column can change from one attribute type to another, appends LIMIT and FOR UPDATE to
 * generated queries, and turns abstract function names into PostgreSQL expressions. It also
 * recognises reserved words, picks a default column type for each attribute type, and checks
 * user-given column types against attribute types. The class holds no state, since initialise
 * ignores its argument, so every method can be called on its own in any order.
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

/**
 * Client Interface implementation for Postgres databases.
 */
public class PostgreSQLClientInterface extends AbstractClientInterface {

    /**
     * Returns null because this dialect keeps no settings to save; initialise accepts whatever
     * string is passed and ignores it.
     */
    @Override
    public String getInitialisationString() {
        return null;
    }

    @Override
    public void initialise(String initialisationString) {
    }

    /**
     * Decides whether an existing column may change from the old attribute type to the new one by
     * comparing SDOType names in a fixed order. Equal names pass, then indexed columns are
     * refused, then a new STRING type is checked, and only then the per-old-type refusal lists.
     * For example, INT32 to INT64 is absent from the INT32 list and returns true, while INT64 to
     * INT32 returns false. The report argument is not read.
     */
    @Override
    public boolean checkCompatible(EntityAttribute oldAttr, EntityAttribute newAttr,
                                   EntityChangeAnalyser.AnalysisReport report) {
        DOType oldType = oldAttr.getType();
        DOType newType = newAttr.getType();
        String newName = newType.getName();
        String oldName = oldType.getName();
        if (newName.equals(oldName)) {
            return true;
        }

        // This runs before any per-type rule, so an indexed column refuses even a widening change
        // such as INT32 to INT64.
        if (oldAttr.isIndexed()) {
            return false;
        }

        // Any old type may become STRING except OPAQUE. Because this branch comes first, the
        // old-STRING branch further down only sees targets other than STRING.
        if (newName.equals(SDOType.STRING.getName())) {
            return !oldName.equals(SDOType.OPAQUE.getName());
        } else if (oldName.equals(SDOType.BOOLEAN.getName())) {
            if (newName.equals(SDOType.DATE.getName())
                || newName.equals(SDOType.DATETIME.getName())
                || newName.equals(SDOType.JAVAOBJECT.getName())) {
                return false;
            }
        } else if (oldName.equals(SDOType.DATE.getName())) {
            if (!newName.equals(SDOType.DATETIME.getName())) {
                return false;
            }
        } else if (oldName.equals(SDOType.DATETIME.getName())) {
            if (!newName.equals(SDOType.DATE.getName())) {
                return false;
            }
        } else if (oldName.equals(SDOType.DOUBLE.getName())) {
            if (newName.equals(SDOType.FLOAT.getName()) || newName.equals(SDOType.INT32.getName())
                || newName.equals(SDOType.INT64.getName()) || newName.equals(SDOType.BOOLEAN.getName())
                || newName.equals(SDOType.OPAQUE.getName())
                || newName.equals(SDOType.JAVAOBJECT.getName())
                || newName.equals(SDOType.DATE.getName())
                || newName.equals(SDOType.DATETIME.getName())) {
                return false;
            }
        } else if (oldName.equals(SDOType.FLOAT.getName())) {
            if (newName.equals(SDOType.INT32.getName()) || newName.equals(SDOType.INT64.getName())
                || newName.equals(SDOType.BOOLEAN.getName())
                || newName.equals(SDOType.OPAQUE.getName())
                || newName.equals(SDOType.JAVAOBJECT.getName())
                || newName.equals(SDOType.DATE.getName())
                || newName.equals(SDOType.DATETIME.getName())) {
                return false;
            }
        } else if (oldName.equals(SDOType.INT32.getName())) {
            if (newName.equals(SDOType.BOOLEAN.getName()) || newName.equals(SDOType.OPAQUE.getName())
                || newName.equals(SDOType.DATE.getName())
                || newName.equals(SDOType.DATETIME.getName())) {
                return false;
            }
        } else if (oldName.equals(SDOType.INT64.getName())) {
            if (newName.equals(SDOType.INT32.getName()) || newName.equals(SDOType.BOOLEAN.getName())
                || newName.equals(SDOType.OPAQUE.getName())
                || newName.equals(SDOType.DATE.getName())
                || newName.equals(SDOType.DATETIME.getName())) {
                return false;
            }
        } else if (oldName.equals(SDOType.JAVAOBJECT.getName())) {
            if (newName.equals(SDOType.INT32.getName()) || newName.equals(SDOType.BOOLEAN.getName())
                || newName.equals(SDOType.OPAQUE.getName())
                || newName.equals(SDOType.DATE.getName())
                || newName.equals(SDOType.DATETIME.getName())) {
                return false;
            }
        } else if (oldName.equals(SDOType.OPAQUE.getName())) {
            return false;
        } else if (oldName.equals(SDOType.STRING.getName())) {
            return false;
        }
        // An old type matched by no branch above, or one whose list does not name the target, is
        // accepted.
        return true;
    }

    /**
     * These capability flags tell callers that PostgreSQL can drop, alter and rename columns and
     * rename tables.
     */
    @Override
    public boolean dropColumnsSupported() {
        return true;
    }

    @Override
    public boolean alterColumnsSupported() {
        return true;
    }

    @Override
    public boolean renameTableSupported() {
        return true;
    }

    @Override
    public boolean renameColumnsSupported() {
        return true;
    }

    /**
     * Returns true whatever the two attributes are.
     */
    @Override
    public boolean canAlterTextOrBinary(EntityAttribute oldAttr, EntityAttribute newAttr) {
        return true;
    }

    /**
     * Appends dialect clauses to a finished query string. For example, "SELECT * FROM t" with best
     * number 10, a negative best span and locking on becomes "SELECT * FROM t LIMIT 10 FOR
     * UPDATE".
     */
    @Override
    public String adjustQueryString(String queryStr, Query query, boolean lockEntities) {
        String newStr = queryStr;
        int bestNmb = query.getBestNumber();
        // A best number of -1 means no row cap, and a best span of zero or more also suppresses
        // LIMIT here.
        if (bestNmb != -1 && (query.getBestSpan() < 0)) {
            newStr = newStr + " LIMIT " + bestNmb;
        }
        if (lockEntities) {
            newStr = newStr + " FOR UPDATE";
        }
        return newStr;
    }

    /**
     * A new SimpleDateFormat is built on every call because that class is not thread-safe, so
     * callers never share one instance.
     */
    @Override
    public SimpleDateFormat getDefaultDateFormat() {
        return new SimpleDateFormat("yyyy-MM-dd");
    }

    @Override
    public SimpleDateFormat getDefaultDateTimeFormat() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    }

    /**
     * Translates an abstract function into PostgreSQL SQL by first branching on the number of
     * parameters and then matching the name case-insensitively. Parameters are already-rendered
     * SQL fragments, read in the collection's iteration order and cast to String, so a non-String
     * element throws ClassCastException. An empty collection is not null and matches no branch, so
     * it yields null, as does any unknown name.
     */
    @Override
    public String functionToSQL(String functionName, Collection params) {
        // A null collection marks the no-argument functions, which read the current date or time.
        if (params == null) {
            if (functionName.equalsIgnoreCase("CURRENT_DATE")) {
                return "CURRENT_DATE";
            } else if (functionName.equalsIgnoreCase("CURRENT_TIMESTAMP")) {
                return "CURRENT_TIMESTAMP";
            } else if (functionName.equalsIgnoreCase("CURRENT_DAY_OF_MONTH")) {
                return "EXTRACT (DAY FROM CURRENT_DATE)";
            } else if (functionName.equalsIgnoreCase("CURRENT_DAY_OF_WEEK")) {
                return "EXTRACT (DOW FROM CURRENT_DATE)";
            } else if (functionName.equalsIgnoreCase("CURRENT_DAY_OF_YEAR")) {
                return "EXTRACT (DOY FROM CURRENT_DATE)";
            } else if (functionName.equalsIgnoreCase("CURRENT_YEAR")) {
                return "EXTRACT (YEAR FROM CURRENT_DATE)";
            } else if (functionName.equalsIgnoreCase("CURRENT_MONTH")) {
                return "EXTRACT (MONTH FROM CURRENT_DATE)";
            } else if (functionName.equalsIgnoreCase("CURRENT_HOUR")) {
                return "EXTRACT (HOUR FROM CURRENT_TIMESTAMP)";
            } else if (functionName.equalsIgnoreCase("CURRENT_MINUTE")) {
                return "EXTRACT (MINUTE FROM CURRENT_TIMESTAMP)";
            } else if (functionName.equalsIgnoreCase("CURRENT_WEEK")) {
                return "EXTRACT (WEEK FROM CURRENT_DATE)";
            } else if (functionName.equalsIgnoreCase("RANDOM")) {
                return "RANDOM()";
            }
        } else if (params.size() == 1) {
            String arg1 = (String) params.iterator().next();
            if (functionName.equalsIgnoreCase("WEEKS")) {
                // The divisors are milliseconds per unit, so the argument is taken as a
                // millisecond count. For example, DAYS of 172800000 gives
                // FLOOR(172800000/86400000) = 2, and 604800000 is 7 × 86400000 for WEEKS.
                return "FLOOR(" + arg1 + "/604800000)";
            } else if (functionName.equalsIgnoreCase("DAYS")) {
                return "FLOOR(" + arg1 + "/86400000)";
            } else if (functionName.equalsIgnoreCase("HOURS")) {
                return "FLOOR(" + arg1 + "/3600000)";
            } else if (functionName.equalsIgnoreCase("MINUTES")) {
                return "FLOOR(" + arg1 + "/60000)";
            } else if (functionName.equalsIgnoreCase("SECONDS")) {
                return "FLOOR(" + arg1 + "/1000)";
            } else if (functionName.equalsIgnoreCase("DAY_OF_WEEK")) {
                return "EXTRACT (DOW FROM " + arg1 + ")";
            } else if (functionName.equalsIgnoreCase("DAY_OF_MONTH")) {
                return "EXTRACT (DAY FROM " + arg1 + ")";
            } else if (functionName.equalsIgnoreCase("DAY_OF_YEAR")) {
                return "EXTRACT (DOY FROM " + arg1 + ")";
            } else if (functionName.equalsIgnoreCase("MONTH")) {
                return "EXTRACT (MONTH FROM " + arg1 + ")";
            } else if (functionName.equalsIgnoreCase("YEAR")) {
                return "EXTRACT (YEAR FROM " + arg1 + ")";
            } else if (functionName.equalsIgnoreCase("WEEK")) {
                return "EXTRACT (WEEK FROM " + arg1 + ")";
            } else if (functionName.equalsIgnoreCase("HOUR")) {
                return "EXTRACT (HOUR FROM " + arg1 + ")";
            } else if (functionName.equalsIgnoreCase("MINUTE")) {
                return "EXTRACT (MINUTE FROM " + arg1 + ")";
            } else if (functionName.equalsIgnoreCase("FIRST_DAY_OF_MONTH")) {
                // Subtracts (day of month − 1) days, for example the 15th minus 14 days gives the
                // 1st. The day count is cast to VARCHAR, joined with ' days' and cast to INTERVAL,
                // because PostgreSQL has no direct number-to-interval cast.
                return arg1 + " - CAST (CAST(EXTRACT (DAY FROM " + arg1 + ") - 1 AS VARCHAR) || ' days' AS INTERVAL)";
            } else if (functionName.equalsIgnoreCase("LAST_DAY_OF_MONTH")) {
                // Steps back to day 1, adds a month and then steps back one day. For example, the
                // 15th of a 31-day month becomes the 1st, then the 1st of the next month, and
                // minus 1 day gives the 31st.
                return arg1
                       + " - CAST (CAST(EXTRACT (DAY FROM " + arg1
                       + ") - 1 AS VARCHAR) || ' days' AS INTERVAL) + INTERVAL '1 month' - INTERVAL '1 day'";
            } else if (functionName.equalsIgnoreCase("FIRST_DAY_OF_NEXT_MONTH")) {
                // Adds one month first, then subtracts (day − 1) days taken from the original
                // date. For example, the 15th becomes the 15th of the next month, and minus 14
                // days gives its 1st.
                return arg1
                       + " + INTERVAL '1 month' - CAST (CAST(EXTRACT (DAY FROM " + arg1
                       + ") - 1 AS VARCHAR) || ' days' AS INTERVAL)";
            } else if (functionName.equalsIgnoreCase("LAST_DAY_OF_NEXT_MONTH")) {
                // Adds two months, then subtracts the whole original day number. For example, the
                // 15th moves two months on, and minus 15 days lands on the last day of the month
                // in between.
                return arg1
                       + " + INTERVAL '2 months' - CAST (CAST(EXTRACT (DAY FROM " + arg1
                       + ") AS VARCHAR) || ' days' AS INTERVAL)";
            } else if (functionName.equalsIgnoreCase("FIRST_DAY_OF_PREV_MONTH")) {
                // Goes back one month, then subtracts (day − 1) days, so the 15th becomes the 1st
                // of the previous month.
                return arg1
                       + " - INTERVAL '1 month' - CAST (CAST(EXTRACT (DAY FROM " + arg1
                       + ") - 1 AS VARCHAR) || ' days' AS INTERVAL)";
            } else if (functionName.equalsIgnoreCase("LAST_DAY_OF_PREV_MONTH")) {
                // Subtracting the full day number steps past day 1 to the previous month's last
                // day, so the 15th minus 15 days lands there.
                return arg1 + " - CAST (CAST(EXTRACT (DAY FROM " + arg1 + ") AS VARCHAR) || ' days' AS INTERVAL)";
            } else if (functionName.equalsIgnoreCase("START_OF_DAY")) {
                // Only the hour field is subtracted, so minutes and seconds remain. For example,
                // 14:30 becomes 00:30.
                return arg1
                       + " - CAST (CAST(EXTRACT (HOUR FROM " + arg1
                       + ") AS VARCHAR) || ' hours' AS INTERVAL)";
            } else if (functionName.equalsIgnoreCase("END_OF_DAY")) {
                // Adds (24 − hour) hours, so 14:30 plus 10 hours gives 00:30 on the following day.
                return arg1
                       + " + CAST (CAST(24 - EXTRACT (HOUR FROM " + arg1
                       + ") AS VARCHAR) || ' hours' AS INTERVAL)";
            } else if (functionName.equalsIgnoreCase("AGE")) {
                // PostgreSQL AGE measures the interval from the argument to now, and the YEAR
                // field of that interval gives whole years.
                return "EXTRACT (YEAR FROM AGE (" + arg1 + "))";
            } else if (functionName.equalsIgnoreCase("DATE_PART")) {
                // Casting to DATE drops the time of day.
                return "CAST(" + arg1 + " AS DATE)";
            } else if (functionName.equalsIgnoreCase("ABS")) {
                return "ABS(" + arg1 + ")";
            } else if (functionName.equalsIgnoreCase("SIGN")) {
                return "SIGN(" + arg1 + ")";
            } else if (functionName.equalsIgnoreCase("FLOOR")) {
                return "FLOOR(" + arg1 + ")";
            } else if (functionName.equalsIgnoreCase("CEILING")) {
                return "CEILING(" + arg1 + ")";
            } else if (functionName.equalsIgnoreCase("EXP")) {
                return "EXP(" + arg1 + ")";
            } else if (functionName.equalsIgnoreCase("NEG")) {
                return "-1*" + arg1;
            } else if (functionName.equalsIgnoreCase("SQRT")) {
                return "SQRT(" + arg1 + ")";
            } else if (functionName.equalsIgnoreCase("LENGTH")) {
                // CHAR_LENGTH counts characters rather than bytes.
                return "CHAR_LENGTH(" + arg1 + ")";
            } else if (functionName.equalsIgnoreCase("TO_LOWER_CASE")) {
                return "LOWER(" + arg1 + ")";
            } else if (functionName.equalsIgnoreCase("TO_UPPER_CASE")) {
                return "UPPER(" + arg1 + ")";
            } else if (functionName.equalsIgnoreCase("AS_NUMBER")) {
                return "CAST(" + arg1 + " AS int)";
            } else if (functionName.equalsIgnoreCase("AS_STRING")) {
                return "CAST(" + arg1 + " AS varchar)";
            } else if (functionName.equalsIgnoreCase("AS_SQL")) {
                // The argument is passed through Utils.stripApostrophe, and that result is used as
                // raw SQL.
                return Utils.stripApostrophe(arg1);
            }
        } else if (params.size() == 2) {
            // Argument order matters for the non-symmetric functions, so the collection must
            // iterate in the order the arguments were written.
            Iterator iter = params.iterator();
            String arg1 = (String) iter.next();
            String arg2 = (String) iter.next();
            if (functionName.equalsIgnoreCase("YEAR_DIFFERENCE")) {
                // The difference is made absolute and then divided by a fixed day count, 365 here
                // and 30 or 7 below. For example, two dates 730 days apart give 2.
                return "ABS(" + arg2 + " - " + arg1 + ")/365";
            } else if (functionName.equalsIgnoreCase("DATE_ADD")) {
                // The second argument is a count that is turned into a days, months or hours
                // interval through the same VARCHAR-to-INTERVAL cast.
                return arg1 + " + CAST (CAST(" + arg2 + " AS VARCHAR) || ' days' AS INTERVAL)";
            } else if (functionName.equalsIgnoreCase("MONTH_ADD")) {
                return arg1 + " + CAST (CAST(" + arg2 + " AS VARCHAR) || ' months' AS INTERVAL)";
            } else if (functionName.equalsIgnoreCase("TIME_ADD")) {
                return arg1 + " + CAST (CAST(" + arg2 + " AS VARCHAR) || ' hours' AS INTERVAL)";
            } else if (functionName.equalsIgnoreCase("MONTH_DIFFERENCE")) {
                return "ABS(" + arg2 + " - " + arg1 + ")/30";
            } else if (functionName.equalsIgnoreCase("WEEK_DIFFERENCE")) {
                return "ABS(" + arg2 + " - " + arg1 + ")/7";
            } else if (functionName.equalsIgnoreCase("DAY_DIFFERENCE")) {
                return "ABS(" + arg2 + " - " + arg1 + ")";
            } else if (functionName.equalsIgnoreCase("POWER")) {
                return "POWER(" + arg1 + "," + arg2 + ")";
            } else if (functionName.equalsIgnoreCase("ROUND")) {
                return "ROUND(" + arg1 + "," + arg2 + ")";
            } else if (functionName.equalsIgnoreCase("MIN2")) {
                return "LEAST(" + arg1 + "," + arg2 + ")";
            } else if (functionName.equalsIgnoreCase("MAX2")) {
                return "GREATEST(" + arg1 + "," + arg2 + ")";
            } else if (functionName.equalsIgnoreCase("MOD")) {
                return "MOD(" + arg1 + "," + arg2 + ")";
            } else if (functionName.equalsIgnoreCase("CHARS_FROM_LEFT")) {
                return "LEFT(" + arg1 + "," + arg2 + ")";
            } else if (functionName.equalsIgnoreCase("CHARS_FROM_RIGHT")) {
                return "RIGHT(" + arg1 + "," + arg2 + ")";
            } else if (functionName.equalsIgnoreCase("INDEX_OF")) {
                // The first argument is searched for inside the second, and PostgreSQL POSITION
                // returns a 1-based index, or 0 when it is not found.
                return "POSITION(" + arg1 + " IN " + arg2 + ")";
            }
        } else if (params.size() == 3) {
            Iterator iter = params.iterator();
            String arg1 = (String) iter.next();
            String arg2 = (String) iter.next();
            String arg3 = (String) iter.next();
            // Arguments arrive as day, month, year and are reordered for MAKE_DATE, which takes
            // year, month, day.
            if (functionName.equalsIgnoreCase("DATE")) {
                return "MAKE_DATE(" + arg3 + "," + arg2 + "," + arg1 + ")";
            } else if (functionName.equalsIgnoreCase("REPLACE_PATTERN")) {
                return "REPLACE(" + arg1 + "," + arg2 + "," + arg3 + ")";
            }
        } else if (params.size() == 5) {
            Iterator iter = params.iterator();
            String arg1 = (String) iter.next();
            String arg2 = (String) iter.next();
            String arg3 = (String) iter.next();
            String arg4 = (String) iter.next();
            String arg5 = (String) iter.next();
            // Arguments arrive as day, month, year, hour, minute and are reordered for
            // MAKE_TIMESTAMP, with seconds fixed at 0.
            if (functionName.equalsIgnoreCase("TIMESTAMP")) {
                return "MAKE_TIMESTAMP("
                       + arg3
                       + ","
                       + arg2
                       + ","
                       + arg1
                       + ","
                       + arg4
                       + ","
                       + arg5
                       + ", 0)";
            }
        }
        // Reached for an unknown name within a matched count, or for counts of 0, 4 or more than
        // 5.
        return null;
    }

    @Override
    public boolean supportsSubqueries() {
        return true;
    }

    /**
     * 63 is PostgreSQL's default maximum identifier length; a longer name is truncated by the
     * server.
     */
    @Override
    public int getMaxColumnNameLength() {
        return 63;
    }

    @Override
    public int getMaxTableNameLength() {
        return 63;
    }

    /**
     * Compares the name case-insensitively against a fixed list of keywords, so "select" and
     * "Select" both match. A null name throws NullPointerException.
     */
    @Override
    public boolean isReservedName(String name) {
        if (name.equalsIgnoreCase("ALL") || name.equalsIgnoreCase("ANALYSE")
            || name.equalsIgnoreCase("ANALYZE") || name.equalsIgnoreCase("AND")
            || name.equalsIgnoreCase("ANY") || name.equalsIgnoreCase("AS")
            || name.equalsIgnoreCase("ASC") || name.equalsIgnoreCase("AUTHORIZATION")
            || name.equalsIgnoreCase("BETWEEN") || name.equalsIgnoreCase("BINARY")
            || name.equalsIgnoreCase("BOTH") || name.equalsIgnoreCase("CASE") || name.equalsIgnoreCase("CAST")
            || name.equalsIgnoreCase("CHECK") || name.equalsIgnoreCase("COLLATE")
            || name.equalsIgnoreCase("COLUMN") || name.equalsIgnoreCase("CONSTRAINT")
            || name.equalsIgnoreCase("CREATE") || name.equalsIgnoreCase("CROSS")
            || name.equalsIgnoreCase("CURRENT_DATE") || name.equalsIgnoreCase("CURRENT_TIME")
            || name.equalsIgnoreCase("CURRENT_TIMESTAMP") || name.equalsIgnoreCase("CURRENT_USER")
            || name.equalsIgnoreCase("DEFAULT") || name.equalsIgnoreCase("DEFERRABLE")
            || name.equalsIgnoreCase("DESC") || name.equalsIgnoreCase("DISTINCT") || name.equalsIgnoreCase("DO")
            || name.equalsIgnoreCase("ELSE") || name.equalsIgnoreCase("END") || name.equalsIgnoreCase("EXCEPT")
            || name.equalsIgnoreCase("FALSE") || name.equalsIgnoreCase("FOR") || name.equalsIgnoreCase("FOREIGN")
            || name.equalsIgnoreCase("FREEZE") || name.equalsIgnoreCase("FROM") || name.equalsIgnoreCase("FULL")
            || name.equalsIgnoreCase("GRANT") || name.equalsIgnoreCase("GROUP") || name.equalsIgnoreCase("HAVING")
            || name.equalsIgnoreCase("ILIKE") || name.equalsIgnoreCase("IN") || name.equalsIgnoreCase("INITIALLY")
            || name.equalsIgnoreCase("INNER") || name.equalsIgnoreCase("INTERSECT") || name.equalsIgnoreCase("INTO")
            || name.equalsIgnoreCase("IS") || name.equalsIgnoreCase("ISNULL") || name.equalsIgnoreCase("JOIN")
            || name.equalsIgnoreCase("LEADING") || name.equalsIgnoreCase("LEFT") || name.equalsIgnoreCase("LIKE")
            || name.equalsIgnoreCase("LIMIT") || name.equalsIgnoreCase("LOCALTIME")
            || name.equalsIgnoreCase("LOCALTIMESTAMP") || name.equalsIgnoreCase("NATURAL")
            || name.equalsIgnoreCase("NEW") || name.equalsIgnoreCase("NOT") || name.equalsIgnoreCase("NULL")
            || name.equalsIgnoreCase("OFF") || name.equalsIgnoreCase("OFFSET") || name.equalsIgnoreCase("OLD")
            || name.equalsIgnoreCase("ON") || name.equalsIgnoreCase("ONLY") || name.equalsIgnoreCase("OR")
            || name.equalsIgnoreCase("ORDER") || name.equalsIgnoreCase("OUTER") || name.equalsIgnoreCase("OVERLAPS")
            || name.equalsIgnoreCase("PLACING") || name.equalsIgnoreCase("PRIMARY")
            || name.equalsIgnoreCase("REFERENCES") || name.equalsIgnoreCase("RIGHT") || name.equalsIgnoreCase("SELECT")
            || name.equalsIgnoreCase("SESSION_USER") || name.equalsIgnoreCase("SIMILAR")
            || name.equalsIgnoreCase("SOME") || name.equalsIgnoreCase("TABLE") || name.equalsIgnoreCase("THEN")
            || name.equalsIgnoreCase("TO") || name.equalsIgnoreCase("TRAILING") || name.equalsIgnoreCase("TRUE")
            || name.equalsIgnoreCase("UNION") || name.equalsIgnoreCase("UNIQUE") || name.equalsIgnoreCase("USER")
            || name.equalsIgnoreCase("USING") || name.equalsIgnoreCase("VERBOSE") || name.equalsIgnoreCase("WHEN")
            || name.equalsIgnoreCase("WHERE")) {
            return true;
        }
        return false;
    }

    /**
     * CONCAT is used instead of ||; in PostgreSQL, CONCAT treats a NULL argument as an empty
     * string, while || makes the whole result NULL.
     */
    @Override
    public String concatenateStrings(String leftSql, String rightSql) {
        return "CONCAT(" + leftSql + "," + rightSql + ")";
    }

    /**
     * Maps the attribute's SDOType name to a PostgreSQL column type. The duration check runs only
     * after every base type name has failed to match, so a duration whose type name matches an
     * earlier branch gets that branch's column type.
     */
    @Override
    public String getDefaultSQLType(EntityAttribute eAttr) {

        String attrName = eAttr.getType().getName();
        if (attrName.equals(SDOType.OPAQUE.getName())) {
            return "bytea";
        } else if (attrName.equals(SDOType.BOOLEAN.getName())) {
            return "boolean";
        } else if (attrName.equals(SDOType.DATE.getName())) {
            return "date";
        } else if (attrName.equals(SDOType.DATETIME.getName())) {
            return "timestamp";
        } else if (attrName.equals(SDOType.DOUBLE.getName())) {
            return "double precision";
        } else if (attrName.equals(SDOType.FLOAT.getName())) {
            return "real";
        } else if (attrName.equals(SDOType.INT32.getName())) {
            return "integer";
        } else if (attrName.equals(SDOType.INT64.getName())) {
            return "bigint";
        } else if (attrName.equals(SDOType.STRING.getName())) {
            int length = eAttr.getLength();
            StringBuffer buffer = new StringBuffer();
            buffer.append("varchar(");
            // A length of 0 means none was set and falls back to 100. For example, length 40 gives
            // varchar(40) and length 0 gives varchar(100).
            if (length == 0) {
                length = 100;
            }
            buffer.append(length);
            buffer.append(")");
            return buffer.toString();
        } else if (eAttr.isDurationType()) {
            return "bigint";
        } else {
            // Returns null when no column type is known for the attribute.
            return null;
        }
    }

    /**
     * Checks a user-given column type against the attribute's display type name. The type is
     * upper-cased and trimmed, and most checks are prefix matches, so "varchar(50)" passes for
     * Plain Text, while Date requires exactly DATE. An unknown type name returns false.
     */
    @Override
    public boolean validateSQLType(String sqlType, EntityAttribute ea) {
        String sqlTypeU = sqlType.toUpperCase().trim();
        String attrTypeName = BaseTypeConverter.getName(ea);
        if (attrTypeName.equals("Plain Text")) {
            if (sqlTypeU.startsWith("CHAR") || sqlTypeU.startsWith("VARCHAR")
                || sqlTypeU.startsWith("TEXT")) {
                return true;
            } else {
                return false;
            }
        } else if (attrTypeName.equals("Date")) {
            return sqlTypeU.equals("DATE");
        } else if (attrTypeName.equals("Timestamp")) {
            return sqlTypeU.startsWith("TIMESTAMP");
        } else if (attrTypeName.equals("Document") || attrTypeName.equals("Picture")
                   || attrTypeName.equals("Binary Data")) {
            return sqlTypeU.startsWith("BYTEA");
        } else if (attrTypeName.equals("Duration")) {
            return sqlTypeU.startsWith("BIGINT");
        } else if (attrTypeName.equals("Number")) {
            String format = ea.getFormat();
            if (format == null) {
                return false;
            }
            // A format containing "." after its first character selects decimal column types, for
            // example "#.##". A format such as "#,###", or one starting with ".", selects integer
            // types.
            if (format.indexOf(".") > 0) {
                if (sqlTypeU.startsWith("DECIMAL") || sqlTypeU.startsWith("NUMERIC")
                    || sqlTypeU.startsWith("REAL") || sqlTypeU.startsWith("DOUBLE")) {
                    return true;
                } else {
                    return false;
                }
            } else {
                if (sqlTypeU.startsWith("INTEGER") || sqlTypeU.startsWith("SMALLINT")
                    || sqlTypeU.startsWith("BIGINT")) {
                    return true;
                } else {
                    return false;
                }
            }
        } else if (attrTypeName.equals("Yes/No")) {
            // Yes/No also accepts INTEGER, so a 0/1 integer column can hold the flag.
            if (sqlTypeU.startsWith("BOOLEAN") || sqlTypeU.startsWith("INTEGER")) {
                return true;
            } else {
                return false;
            }
        }
        return false;
    }
}
