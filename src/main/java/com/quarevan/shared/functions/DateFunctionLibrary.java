package com.quarevan.shared.functions;

import com.quarevan.shared.data.FunctionDescription;
import com.quarevan.shared.ruleparser.INodeHelper;
import com.quarevan.shared.utils.Duration;
import com.quarevan.shared.utils.TypeUtils;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

import org.openadaptor.util.DateHolder;
import org.openadaptor.util.DateTimeHolder;
import org.openadaptor.util.TimeZoneUtils;

/**
 * The functions defined in this library operate on Dates and Times.
 */
public class DateFunctionLibrary extends AbstractFunctionLibrary implements IFunctionLibrary {

  public static final String DAY_OF_WEEK_FUNCTION = "DAY_OF_WEEK"; // day of week
                                                                   // of a
                                                                   // provided
                                                                   // date as
                                                                   // text
  public static final String DAY_NUMBER_IN_WEEK_FUNCTION = "DAY_NUMBER_IN_WEEK"; // returns
                                                                                  // day
                                                                                  // of
                                                                                  // week
                                                                                  // as
                                                                                  // Number
                                                                                  // (1
                                                                                  // for
                                                                                  // Sunday,
                                                                                  // 2
                                                                                  // Monday
                                                                                  // etc)
  public static final String DAY_OF_MONTH_FUNCTION = "DAY_OF_MONTH"; // day of
                                                                     // month of
                                                                     // a
                                                                     // provided
                                                                     // date
  public static final String DAY_OF_YEAR_FUNCTION = "DAY_OF_YEAR"; // day of
                                                                   // year of a
                                                                   // provided
                                                                   // date
  public static final String MONTH_FUNCTION = "MONTH"; // month of a provided
                                                       // date
  public static final String MONTH_TEXT_FUNCTION = "MONTH_TEXT"; // text
                                                                  // description
                                                                  // of a month
                                                                  // based on
                                                                  // its num
  public static final String YEAR_FUNCTION = "YEAR"; // year of a provided date
  public static final String WEEK_FUNCTION = "WEEK"; // week of year in which
                                                     // provided date falls
  public static final String HOUR_FUNCTION = "HOUR"; // hour of a provided date
  public static final String MINUTE_FUNCTION = "MINUTE"; // minutes of a
                                                         // provided date
  public static final String WEEKS_FUNCTION = "WEEKS"; // number of elapsed
                                                       // weeks in a duration
  public static final String DAYS_FUNCTION = "DAYS"; // number of elapsed days
                                                     // in a duration
  public static final String HOURS_FUNCTION = "HOURS"; // number of elapsed
                                                       // hours in a duration
  public static final String MINUTES_FUNCTION = "MINUTES"; // number of elapsed
                                                           // minutes in a
                                                           // duration
  public static final String SECONDS_FUNCTION = "SECONDS"; // number of elapsed
                                                           // seconds in a
                                                           // duration
  public static final String BUSINESS_DAY_FORWARD_FUNCTION = "BUSINESS_DAY_FORWARD"; // next
                                                                                     // closest
                                                                                     // business
                                                                                     // day
  public static final String BUSINESS_DAY_BACK_FUNCTION = "BUSINESS_DAY_BACK"; // prior
                                                                               // closest
                                                                               // business
                                                                               // day
  public static final String FIRST_DAY_OF_MONTH_FUNCTION = "FIRST_DAY_OF_MONTH"; // first
                                                                                 // day
                                                                                 // of
                                                                                 // month
                                                                                 // for
                                                                                 // a
                                                                                 // provided
                                                                                 // date
  public static final String LAST_DAY_OF_MONTH_FUNCTION = "LAST_DAY_OF_MONTH"; // last
                                                                               // day
                                                                               // of
                                                                               // month
                                                                               // for
                                                                               // a
                                                                               // provided
                                                                               // date
  public static final String FIRST_DAY_OF_PREV_MONTH_FUNCTION = "FIRST_DAY_OF_PREV_MONTH"; // first
                                                                                           // day
                                                                                           // of
                                                                                           // month
                                                                                           // previous
                                                                                           // to
                                                                                           // the
                                                                                           // month
                                                                                           // a
                                                                                           // provided
                                                                                           // date
                                                                                           // is
                                                                                           // in
  public static final String LAST_DAY_OF_PREV_MONTH_FUNCTION = "LAST_DAY_OF_PREV_MONTH"; // last
                                                                                         // day
                                                                                         // of
                                                                                         // month
                                                                                         // previous
                                                                                         // to
                                                                                         // the
                                                                                         // month
                                                                                         // a
                                                                                         // provided
                                                                                         // date
                                                                                         // is
                                                                                         // in
  public static final String FIRST_DAY_OF_NEXT_MONTH_FUNCTION = "FIRST_DAY_OF_NEXT_MONTH"; // first
                                                                                           // day
                                                                                           // of
                                                                                           // next
                                                                                           // month
                                                                                           // for
                                                                                           // a
                                                                                           // provided
                                                                                           // date
  public static final String LAST_DAY_OF_NEXT_MONTH_FUNCTION = "LAST_DAY_OF_NEXT_MONTH";
  public static final String FIRST_DAY_OF_QUARTER_FUNCTION = "FIRST_DAY_OF_QUARTER"; // first
                                                                                     // day
                                                                                     // of
                                                                                     // quarter(3
                                                                                     // months
                                                                                     // period)
                                                                                     // for
                                                                                     // a
                                                                                     // provided
                                                                                     // date
  public static final String LAST_DAY_OF_QUARTER_FUNCTION = "LAST_DAY_OF_QUARTER";
  public static final String DATE_FUNCTION = "DATE"; // produces Date from three
                                                     // numbers: day, month and
                                                     // year
  public static final String AGE_FUNCTION = "AGE"; // number of years by today
                                                   // for a provided date
  public static final String YEAR_DIFFERENCE_FUNCTION = "YEAR_DIFFERENCE"; // abs
                                                                           // difference
                                                                           // in
                                                                           // years
  public static final String FULL_YEARS_FUNCTION = "FULL_YEARS"; // abs
                                                                 // difference
                                                                 // in years
                                                                 // with rounding
                                                                 // down of
                                                                 // incomplete
                                                                 // year
  public static final String MONTH_DIFFERENCE_FUNCTION = "MONTH_DIFFERENCE"; // months
                                                                             // between
                                                                             // two
                                                                             // dates
  public static final String MONTH_DIFFERENCE2_FUNCTION = "MONTH_DIFFERENCE2"; // months
                                                                               // between
                                                                               // two
                                                                               // dates
                                                                               // ignoring
                                                                               // years
  public static final String WEEK_DIFFERENCE_FUNCTION = "WEEK_DIFFERENCE"; // weeks
                                                                           // between
                                                                           // two
                                                                           // dates
  public static final String DAY_DIFFERENCE_FUNCTION = "DAY_DIFFERENCE"; // days
                                                                         // between
                                                                         // the
                                                                         // days
  public static final String DAY_DIFFERENCE2_FUNCTION = "DAY_DIFFERENCE2"; // days
                                                                           // between
                                                                           // the
                                                                           // days
                                                                           // ignoring
                                                                           // years
  public static final String START_OF_DAY_FUNCTION = "START_OF_DAY"; // start
                                                                     // time of
                                                                     // day
  public static final String END_OF_DAY_FUNCTION = "END_OF_DAY"; // end time of
                                                                 // day
  public static final String START_OF_WEEK_FUNCTION = "START_OF_WEEK"; // Monday
  public static final String END_OF_WEEK_FUNCTION = "END_OF_WEEK"; // Sunday

  public static final String DATE_PART_FUNCTION = "DATE_PART"; // returns date
                                                               // part only of
                                                               // Timestamp,
                                                               // i.e. time
                                                               // part is
                                                               // cleared
  public static final String TIMESTAMP_FUNCTION = "TIMESTAMP";
  public static final String DATE_ADD_FUNCTION = "DATE_ADD";
  public static final String MONTH_ADD_FUNCTION = "MONTH_ADD";
  public static final String TIME_ADD_FUNCTION = "TIME_ADD";

  public static final String NEXT_DAY_OF_WEEK_FUNCTION = "NEXT_DAY_OF_WEEK";
  public static final String PREV_DAY_OF_WEEK_FUNCTION = "PREV_DAY_OF_WEEK";

  /**
   * Static, so one holiday list serves every instance and every static getBusinessDay call.
   * Constructing with Properties replaces it for all instances; the default constructor leaves
   * whatever was loaded before. It stays null until a load finds the property.
   */
  private static Vector s_publicHolidays; // list of public holidays as Date
                                          // objects

  /**
   * Default constructor, loads no public holiday data.
   */
  public DateFunctionLibrary() {
  }

  /**
   * Constructor which loads public holidays from a properties list. Looks for a
   * property called "PublicHolidays" which should contain a list of holiday
   * dates in the format "dd/MM/yyyy", separated by a comma: "24/12/2003,
   * 25/12/2003".
   * 
   * @param props properties list to read from.
   */
  public DateFunctionLibrary(Properties props) {
    // load the public holiday list
    loadPublicHolidays(props);
  }

  /**
   * Returns the name of this function library.
   * 
   * @return the name of this function library.
   */
  @Override
  public String getName() {
    return "DateFunctions";
  }

  /**
   * Function which returns true if the function with the specified name and
   * number of parameters is available from this library.
   * 
   * @param functionName
   *          name of the function to look for.
   * @param paramNmb
   *          number of parameters function needs.
   * @return true if the function is located in this library.
   */
  @Override
  public boolean hasFunction(String functionName, int paramNmb) {
    // Names match case-insensitively, and the argument count picks the list. BUSINESS_DAY_FORWARD
    // and BUSINESS_DAY_BACK are found with one or two arguments; only DATE takes three and only
    // TIMESTAMP five; any other count is rejected. These lists must stay in step with the dispatch
    // in calculate.
    if (paramNmb == 0) {
      if (!functionName.equalsIgnoreCase("CURRENT_TIME")
          && !functionName.equalsIgnoreCase("CURRENT_HOUR") && !functionName.equalsIgnoreCase("CURRENT_MINUTE")
          && !functionName.equalsIgnoreCase("CURRENT_DATE") && !functionName.equalsIgnoreCase("CURRENT_DAY_OF_MONTH")
          && !functionName.equalsIgnoreCase("CURRENT_DAY_OF_WEEK") && !functionName.equalsIgnoreCase("CURRENT_DAY_OF_YEAR")
          && !functionName.equalsIgnoreCase("CURRENT_MONTH") && !functionName.equalsIgnoreCase("CURRENT_YEAR")
          && !functionName.equalsIgnoreCase("CURRENT_TIMESTAMP") && !functionName.equalsIgnoreCase("CURRENT_WEEK")) {
        return false;
      } else {
        return true;
      }
    } else if (paramNmb == 1) {
      if (!functionName.equalsIgnoreCase(DAY_OF_WEEK_FUNCTION)
          && !functionName.equalsIgnoreCase(DAY_NUMBER_IN_WEEK_FUNCTION)
          && !functionName.equalsIgnoreCase(DAY_OF_MONTH_FUNCTION) && !functionName.equalsIgnoreCase(DAY_OF_YEAR_FUNCTION)
          && !functionName.equalsIgnoreCase(MONTH_FUNCTION) && !functionName.equalsIgnoreCase(MONTH_TEXT_FUNCTION)
          && !functionName.equalsIgnoreCase(YEAR_FUNCTION) && !functionName.equalsIgnoreCase(WEEK_FUNCTION)
          && !functionName.equalsIgnoreCase(HOUR_FUNCTION) && !functionName.equalsIgnoreCase(MINUTE_FUNCTION)
          && !functionName.equalsIgnoreCase(WEEKS_FUNCTION) && !functionName.equalsIgnoreCase(DAYS_FUNCTION)
          && !functionName.equalsIgnoreCase(HOURS_FUNCTION) && !functionName.equalsIgnoreCase(MINUTES_FUNCTION)
          && !functionName.equalsIgnoreCase(SECONDS_FUNCTION) && !functionName.equalsIgnoreCase(AGE_FUNCTION)
          && !functionName.equalsIgnoreCase(BUSINESS_DAY_FORWARD_FUNCTION)
          && !functionName.equalsIgnoreCase(BUSINESS_DAY_BACK_FUNCTION)
          && !functionName.equalsIgnoreCase(FIRST_DAY_OF_MONTH_FUNCTION)
          && !functionName.equalsIgnoreCase(LAST_DAY_OF_MONTH_FUNCTION)
          && !functionName.equalsIgnoreCase(FIRST_DAY_OF_PREV_MONTH_FUNCTION)
          && !functionName.equalsIgnoreCase(LAST_DAY_OF_PREV_MONTH_FUNCTION)
          && !functionName.equalsIgnoreCase(FIRST_DAY_OF_NEXT_MONTH_FUNCTION)
          && !functionName.equalsIgnoreCase(LAST_DAY_OF_NEXT_MONTH_FUNCTION)
          && !functionName.equalsIgnoreCase(FIRST_DAY_OF_QUARTER_FUNCTION)
          && !functionName.equalsIgnoreCase(LAST_DAY_OF_QUARTER_FUNCTION)
          && !functionName.equalsIgnoreCase(DATE_PART_FUNCTION)
          && !functionName.equalsIgnoreCase(START_OF_DAY_FUNCTION)
          && !functionName.equalsIgnoreCase(END_OF_DAY_FUNCTION)
          && !functionName.equalsIgnoreCase(START_OF_WEEK_FUNCTION)
          && !functionName.equalsIgnoreCase(END_OF_WEEK_FUNCTION)) {
        return false;
      } else {
        return true;
      }
    } else if (paramNmb == 2) {
      if (!functionName.equalsIgnoreCase(YEAR_DIFFERENCE_FUNCTION)
          && !functionName.equalsIgnoreCase(MONTH_DIFFERENCE_FUNCTION)
          && !functionName.equalsIgnoreCase(MONTH_DIFFERENCE2_FUNCTION)
          && !functionName.equalsIgnoreCase(BUSINESS_DAY_FORWARD_FUNCTION)
          && !functionName.equalsIgnoreCase(BUSINESS_DAY_BACK_FUNCTION)
          && !functionName.equalsIgnoreCase(WEEK_DIFFERENCE_FUNCTION)
          && !functionName.equalsIgnoreCase(FULL_YEARS_FUNCTION) && !functionName.equalsIgnoreCase(DATE_ADD_FUNCTION)
          && !functionName.equalsIgnoreCase(MONTH_ADD_FUNCTION) && !functionName.equalsIgnoreCase(TIME_ADD_FUNCTION)
          && !functionName.equalsIgnoreCase(DAY_DIFFERENCE_FUNCTION)
          && !functionName.equalsIgnoreCase(NEXT_DAY_OF_WEEK_FUNCTION)
          && !functionName.equalsIgnoreCase(PREV_DAY_OF_WEEK_FUNCTION)
          && !functionName.equalsIgnoreCase(DAY_DIFFERENCE2_FUNCTION)) {
        return false;
      } else {
        return true;
      }
    } else if (paramNmb == 3) {
      if (functionName.equalsIgnoreCase(DATE_FUNCTION)) {
        return true;
      } else {
        return false;
      }
    } else if (paramNmb == 5) {
      if (functionName.equalsIgnoreCase(TIMESTAMP_FUNCTION)) {
        return true;
      } else {
        return false;
      }
    }
    return false;
  }

  /**
   * Returns list of functions available from this library.
   * 
   * @return a list of available functions.
   */
  @Override
  public FunctionDescription[] getAvailableFunctions() {
    final FunctionDescription[] results = new FunctionDescription[] {
        new FunctionDescription("CURRENT_TIME", "Parameters: none\nReturn:     current time as string in the format HH:mm"),
        new FunctionDescription("CURRENT_HOUR", "Parameters: none\nReturn:     current hour as Number (0-23)"),
        new FunctionDescription("CURRENT_MINUTE", "Parameters: none\nReturn:     current minute as Number"),
        new FunctionDescription("CURRENT_DATE", "Parameters: none\nReturn:     current date as Date"),
        new FunctionDescription("CURRENT_DAY_OF_MONTH", "Parameters: none\nReturn:     current day of month as Number (1-31)"),
        new FunctionDescription("CURRENT_DAY_OF_WEEK",
            "Parameters: none\nReturn:     current day of week as Plain Text " + "('Monday', 'Tuesday' etc)"),
        new FunctionDescription("CURRENT_DAY_OF_YEAR", "Parameters: none\nReturn:     current day of year as Number (1-366)"),
        new FunctionDescription("CURRENT_MONTH", "Parameters: none\nReturn:     current month as Number (1-12)"),
        new FunctionDescription("CURRENT_YEAR", "Parameters: none\nReturn:     current year as 4 digit Number"),
        new FunctionDescription("CURRENT_TIMESTAMP", "Parameters: none\nReturn:     current time as Timestamp"),
        new FunctionDescription("CURRENT_WEEK", "Parameters: none\nReturn:     current week as Number (1-52)"),
        new FunctionDescription(DAY_OF_WEEK_FUNCTION,
            "Parameters: attribute of Date type or expression producing Date" + "\nReturn:     day of week of the provided "
                + "date as Plain Text ('Monday', 'Tuesday' etc)"),
        new FunctionDescription(DAY_NUMBER_IN_WEEK_FUNCTION,
            "Parameters: attribute of Date type or expression producing Date" + "\nReturn:     day of week of the provided "
                + "date as Number (0 for Sunday, 1 for Monday etc)"),
        new FunctionDescription(DAY_OF_MONTH_FUNCTION,
            "Parameters: attribute of Date type or expression producing Date" + "\nReturn:     day of month of the "
                + "provided date as Number (1-31)"),

        new FunctionDescription(DAY_OF_YEAR_FUNCTION, "Parameters: attribute of Date type or expression producing Date"
            + "\nReturn:     day of year of the provided " + "date as Number (1-366)"),
        new FunctionDescription(MONTH_FUNCTION,
            "Parameters: attribute of Date type or expression producing Date" + "\nReturn:     month of the provided "
                + "date as Number (1-12)"),
        new FunctionDescription(MONTH_TEXT_FUNCTION,
            "Parameters: month number as returned by the " + MONTH_FUNCTION + " function(1-12)\nReturn:     month name as text (January, Februrary...)"),
        new FunctionDescription(YEAR_FUNCTION,
            "Parameters: attribute of Date type or expression producing Date" + "\nReturn:     year of the provided "
                + "date as 4-digit Number"),

        new FunctionDescription(WEEK_FUNCTION, "Parameters: attribute of Date type or expression producing Date"
            + "\nReturn:     week of the provided date as" + " Number (1-52)"),
        new FunctionDescription(HOUR_FUNCTION, "Parameters: attribute of Date type or expression producing Date"
            + "\nReturn:     hour of the provided date as Number (0-23)"),
        new FunctionDescription(MINUTE_FUNCTION, "Parameters: attribute of Date type or expression producing Date"
            + "\nReturn:     minute the provided date as Number"),

        new FunctionDescription(WEEKS_FUNCTION,
            "Parameters: attribute of Duration type or expression producing Duration" + "\nReturn:     elapsed weeks in the "
                + "provided duration as Number"),
        new FunctionDescription(DAYS_FUNCTION, "Parameters: attribute of Duration type or expression producing Duration"
            + "\nReturn:     elapsed days in the provided " + "duration as Number"),
        new FunctionDescription(HOURS_FUNCTION, "Parameters: attribute of Duration type or expression producing Duration"
            + "\nReturn:     elapsed hours in the provided " + "duration as Number"),
        new FunctionDescription(MINUTES_FUNCTION,
            "Parameters: attribute of Duration type or expression producing Duration"
                + "\nReturn:     elapsed minutes in the provided duration as Number"),
        new FunctionDescription(SECONDS_FUNCTION,
            "Parameters: attribute of Duration type or expression producing Duration"
                + "\nReturn:     elapsed seconds in the provided duration as Number"),

        new FunctionDescription(DATE_PART_FUNCTION,
            "Parameters: attribute of Timestamp type or expression producing Timestamp" + "\nReturn:     date part of the timestamp as Date"),
        new FunctionDescription(AGE_FUNCTION, "Parameters: attribute of Date type or expression producing date" +
            "\nReturn:     age as Number"),
        new FunctionDescription(BUSINESS_DAY_FORWARD_FUNCTION,
            "Parameters: attribute of Date type or expression producing Date"
                + "\nOptional parameter: number of days. If not specified 1 is assumed"
                + "\nReturn:     the first business day that follows the provided date as Date. Business days do not include weekends and public holidays"),
        new FunctionDescription(BUSINESS_DAY_BACK_FUNCTION,
            "Parameters: attribute of Date type or expression producing Date"
                + "\nOptional parameter: number of days. If not specified 1 is assumed"
                + "\nReturn:     the first business day that precedes the provided date as Date. Business days do not include weekends and public holidays"),
        new FunctionDescription(FIRST_DAY_OF_MONTH_FUNCTION,
            "Parameters: attribute of Date type or expression producing Date" + "\nReturn:     the date, that corresponds to the first day of month of the provided date, as Date"),
        new FunctionDescription(LAST_DAY_OF_MONTH_FUNCTION,
            "Parameters: attribute of Date type or expression producing Date" + "\nReturn:     the date, that corresponds to the last day of month of the provided date, as Date"),
        new FunctionDescription(FIRST_DAY_OF_PREV_MONTH_FUNCTION,
            "Parameters: attribute of Date type or expression producing Date" + "\nReturn:     the date, that "
                + "corresponds to the first day of previous month of the provided date, as Date"),
        new FunctionDescription(LAST_DAY_OF_PREV_MONTH_FUNCTION,
            "Parameters: attribute of Date type or expression producing Date" + "\nReturn:     the date, that "
                + "corresponds to the last day of previous month of the provided date, as Date"),
        new FunctionDescription(FIRST_DAY_OF_NEXT_MONTH_FUNCTION,
            "Parameters: attribute of Date type or expression producing Date" + "\nReturn:     the date, that "
                + "corresponds to the first day of next month of the provided date, as Date"),
        new FunctionDescription(LAST_DAY_OF_NEXT_MONTH_FUNCTION,
            "Parameters: attribute of Date type or expression producing Date" + "\nReturn:     the date, that "
                + "corresponds to the last day of next month of the provided date, as Date"),
        new FunctionDescription(FIRST_DAY_OF_QUARTER_FUNCTION,
            "Parameters: attribute of Date type or expression producing Date" + "\nReturn:     the date, that "
                + "corresponds to the first day of the quarter(3 months) of the provided date, as Date"),
        new FunctionDescription(LAST_DAY_OF_QUARTER_FUNCTION,
            "Parameters: attribute of Date type or expression producing Date" + "\nReturn:     the date, that "
                + "corresponds to the last day of the quarter (3 months) of the provided date, as Date"),
        new FunctionDescription(START_OF_DAY_FUNCTION, "Parameters: attribute of Date type or expression producing Date"
            + "\nReturn:     the time, that corresponds to the start of day of the provided date, as Timestamp"),
        new FunctionDescription(END_OF_DAY_FUNCTION, "Parameters: attribute of Date type or expression producing Date"
            + "\nReturn:     the time, that corresponds to the end of day of the provided date, as Timestamp"),
        new FunctionDescription(START_OF_WEEK_FUNCTION, "Parameters: attribute of Date type or expression producing Date"
            + "\nReturn:     the date corresponding to Monday of the week that the date parameter represents"),
        new FunctionDescription(END_OF_WEEK_FUNCTION, "Parameters: attribute of Date type or expression producing Date"
            + "\nReturn:     the date corresponding to Sunday of the week that the date parameter represents"),

        new FunctionDescription(YEAR_DIFFERENCE_FUNCTION,
            "Parameters: two attributes of Date type or two expressions producing Dates" + "\nReturn:     number of "
                + "calendar years elapsed between two provided dates as Number"),
        new FunctionDescription(FULL_YEARS_FUNCTION,
            "Parameters: two attributes of Date type or two expressions producing Dates" + "\nReturn:     number of "
                + "full years elapsed between two provided dates as Number"),
        new FunctionDescription(MONTH_DIFFERENCE_FUNCTION,
            "Parameters: two attributes of Date type or two expressions producing Dates" + "\nReturn:     number of "
                + "months elapsed between two provided dates as Number"),
        new FunctionDescription(MONTH_DIFFERENCE2_FUNCTION,
            "Parameters: two attributes of Date type or two expressions producing Dates" + "\nReturn:     number of "
                + "months elapsed between the first date and the second date ignoring years of the dates"),
        new FunctionDescription(WEEK_DIFFERENCE_FUNCTION,
            "Parameters: two attributes of Date type or two expressions producing Dates" + "\nReturn:     number of "
                + "weeks elapsed between two provided dates as Number"),
        new FunctionDescription(DAY_DIFFERENCE_FUNCTION,
            "Parameters: two attributes of Date type or two expressions producing Dates" + "\nReturn:     number of "
                + "days elapsed between two provided dates as Number"),
        new FunctionDescription(DAY_DIFFERENCE2_FUNCTION,
            "Parameters: two attributes of Date type or two expressions producing Dates" + "\nReturn:     number of "
                + "days elapsed between the first date and the second date ignoring years of the dates"),
        new FunctionDescription(DATE_FUNCTION, "Parameters: three numbers indicating day, month and year respectively"
            + "\nReturn:     the resulting date as Date"),
        new FunctionDescription(TIMESTAMP_FUNCTION,
            "Parameters: 5 numbers indicating day, month, year, hours and minutes " + "respectively" + "\nReturn:     the resulting timestamp as Timestamp"),
        new FunctionDescription(DATE_ADD_FUNCTION, "Parameters: an attributes of the Date type and an arithmetic expression"
            + "\nReturn:     date resulting in adding/subtracting the specified " + "number of days to the specified date"),
        new FunctionDescription(MONTH_ADD_FUNCTION, "Parameters: an attributes of the Date type and an arithmetic expression"
            + "\nReturn:     date resulting in adding/subtracting the specified " + "number of months to the specified date"),
        new FunctionDescription(TIME_ADD_FUNCTION, "Parameters: an attributes of the Timestamp type and an arithmetic expression"
            + "\nReturn:     timestamp resulting in adding/subtracting the specified " + "number of hours to the specified timestamp"),
        new FunctionDescription(NEXT_DAY_OF_WEEK_FUNCTION, "Parameters: an expression producing a date and a string "
            + "identifying the day of the week, for example 'Monday' or 'Tuesday'"
            + "\nReturn:     the next day of the week closest to the specified date, for example NEXT_DAY_OF_WEEK(CURRENT_DATE, 'Monday')"),
        new FunctionDescription(PREV_DAY_OF_WEEK_FUNCTION,
            "Parameters: an expression producing a date and a string " + "identifying the day of the week, for example 'Monday' or 'Tuesday'"
                + "\nReturn:     the previous day of the week closest to the specified date, for example PREV_DAY_OF_WEEK(CURRENT_DATE, 'Monday')") };
    return results;
  }

  /**
   * Function which performs calculation on the provided parameters and returns
   * the result of the calculation.
   * 
   * @param functionName
   *          name of the function to calculate.
   * @param params
   *          parameters to the function which could be static or placeholders
   *          for statically un-known values, e.g. Attribute.
   * @param helper
   *          helper object providing the current date.
   * @return the result of the calculation.
   */
  @Override
  public Object calculate(String functionName, Object[] params, INodeHelper helper) {
    // first deal with the functions that don't need parameters
    if (params == null || params.length == 0) {
      // These read the current moment from helper, so its clock decides what "now" is for every
      // CURRENT_* function.
      if (functionName.equalsIgnoreCase("CURRENT_TIME")) {
        try {
          SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
          // SimpleDateFormat formats in the JVM default time zone, while CURRENT_HOUR and
          // CURRENT_MINUTE read a TimeZoneUtils calendar.
          return sdf.format(helper.getCurrentDate());
        } catch (Exception ex) {
          return null;
        }
      } else if (functionName.equalsIgnoreCase("CURRENT_HOUR")) {
        Calendar cal = TimeZoneUtils.getCalendarInstance();
        cal.setTime(helper.getCurrentDate());
        return new Integer(cal.get(Calendar.HOUR_OF_DAY));
      } else if (functionName.equalsIgnoreCase("CURRENT_MINUTE")) {
        Calendar cal = TimeZoneUtils.getCalendarInstance();
        cal.setTime(helper.getCurrentDate());
        return new Integer(cal.get(Calendar.MINUTE));
      } else if (functionName.equalsIgnoreCase("CURRENT_DATE")) {
        try {
          return new DateHolder(helper.getCurrentDate());
        } catch (Exception e) {
          return null;
        }
      } else if (functionName.equalsIgnoreCase("CURRENT_TIMESTAMP")) {
        try {
          return new DateTimeHolder(helper.getCurrentDate());
        } catch (Exception e) {
          return null;
        }
      } else if (functionName.equalsIgnoreCase("CURRENT_DAY_OF_WEEK")) {
        return getDayOfWeek(helper.getCurrentDate());
      } else if (functionName.equalsIgnoreCase("CURRENT_DAY_OF_MONTH")) {
        return getDayOfMonth(helper.getCurrentDate());
      } else if (functionName.equalsIgnoreCase("CURRENT_DAY_OF_YEAR")) {
        return getDayOfYear(helper.getCurrentDate());
      } else if (functionName.equalsIgnoreCase("CURRENT_MONTH")) {
        return getMonth(helper.getCurrentDate());
      } else if (functionName.equalsIgnoreCase("CURRENT_YEAR")) {
        return getYear(helper.getCurrentDate());
      } else if (functionName.equalsIgnoreCase("CURRENT_WEEK")) {
        return getWeekOfYear(helper.getCurrentDate());
      } else {
        return null;
      }
    } else if (params != null && params.length == 1) {
      // Duration results are Long, in line with the Long class getTypeClass reports for these
      // names.
      if (params[0] instanceof Duration) {
        Duration d = (Duration) params[0];
        if (functionName.equalsIgnoreCase(WEEKS_FUNCTION)) {
          return new Long((d).getWeeks());
        } else if (functionName.equalsIgnoreCase(DAYS_FUNCTION)) {
          return new Long((d).getPureDays());
        } else if (functionName.equalsIgnoreCase(HOURS_FUNCTION)) {
          return new Long((d).getPureHours());
        } else if (functionName.equalsIgnoreCase(MINUTES_FUNCTION)) {
          return new Long((d).getPureMinutes());
        } else if (functionName.equalsIgnoreCase(SECONDS_FUNCTION)) {
          return new Long((d).getPureSeconds());
        }
      } else {
        // Numbers outside 1 to 12 come back from getMonthText as an empty string.
        Integer i = TypeUtils.convertToInt(params[0]);
        if (i != null) {
          if (functionName.equalsIgnoreCase(MONTH_TEXT_FUNCTION)) {
            return getMonthText(i.intValue());
          }
        }
      }
      // An argument that was not handled above and is not a DateHolder yields an empty string
      // rather than null. This covers a Duration passed with a date function name and a number
      // passed with any name other than MONTH_TEXT.
      if (!(params[0] instanceof DateHolder)) {
        return "";
      }

      // cal is shared by all branches below and several of them change it, so each branch returns
      // before any other could see those changes.
      Date date = TypeUtils.toDate((DateHolder) params[0]);
      Calendar cal = TimeZoneUtils.getCalendarInstance();
      cal.setTime(date);
      if (functionName.equalsIgnoreCase(DAY_OF_WEEK_FUNCTION)) {
        return getDayOfWeek(date);
      } else if (functionName.equalsIgnoreCase(DAY_NUMBER_IN_WEEK_FUNCTION)) {
        // Raw Calendar.DAY_OF_WEEK value, range 1 to 7, with Saturday as 7.
        return new Integer(cal.get(Calendar.DAY_OF_WEEK));
      } else if (functionName.equalsIgnoreCase(DAY_OF_MONTH_FUNCTION)) {
        return getDayOfMonth(date);
      } else if (functionName.equalsIgnoreCase(DAY_OF_YEAR_FUNCTION)) {
        return getDayOfYear(date);
      } else if (functionName.equalsIgnoreCase(MONTH_FUNCTION)) {
        return getMonth(date);
      } else if (functionName.equalsIgnoreCase(YEAR_FUNCTION)) {
        return getYear(date);
      } else if (functionName.equalsIgnoreCase(WEEK_FUNCTION)) {
        return getWeekOfYear(date);
      } else if (functionName.equalsIgnoreCase(HOUR_FUNCTION)) {
        return new Integer(cal.get(Calendar.HOUR_OF_DAY));
      } else if (functionName.equalsIgnoreCase(MINUTE_FUNCTION)) {
        return new Integer(cal.get(Calendar.MINUTE));
      } else if (functionName.equalsIgnoreCase(DATE_PART_FUNCTION)) {
        try {
          return new DateHolder(cal);
        } catch (Exception e) {
          return null;
        }
      } else if (functionName.equalsIgnoreCase(AGE_FUNCTION)) {
        return new Integer(getFullYears(helper.getCurrentDate(), date));
      } else if (functionName.equalsIgnoreCase(FIRST_DAY_OF_MONTH_FUNCTION)) {
        cal.set(Calendar.DAY_OF_MONTH, 1);
        return getDateHolder(cal.getTime());
      } else if (functionName.equalsIgnoreCase(LAST_DAY_OF_MONTH_FUNCTION)) {
        // The day is set to 1 before adding the month so that Calendar.add cannot clamp. From 31
        // January, adding a month directly would land on 28 or 29 February and the step back would
        // give 27 or 28 February; from 1 January it is 1 February, less a day, 31 January.
        cal.set(Calendar.DAY_OF_MONTH, 1);
        cal.add(Calendar.MONTH, 1);
        cal.add(Calendar.DAY_OF_MONTH, -1); // subtract one day to get the last
                                            // day of this month
        return getDateHolder(cal.getTime());
      } else if (functionName.equalsIgnoreCase(FIRST_DAY_OF_NEXT_MONTH_FUNCTION)) {
        // Day 1 first for the same reason: 31 January becomes 1 January, then 1 February, with no
        // clamping.
        cal.set(Calendar.DAY_OF_MONTH, 1);
        cal.add(Calendar.MONTH, 1);
        return getDateHolder(cal.getTime());
      } else if (functionName.equalsIgnoreCase(LAST_DAY_OF_NEXT_MONTH_FUNCTION)) {
        // Two months past the first of this month, less a day: 15 January becomes 1 March, then 28
        // or 29 February.
        cal.set(Calendar.DAY_OF_MONTH, 1);
        cal.add(Calendar.MONTH, 2);
        cal.add(Calendar.DAY_OF_MONTH, -1); // subtract one day to get the last
                                            // day of the next month
        return getDateHolder(cal.getTime());
      } else if (functionName.equalsIgnoreCase(FIRST_DAY_OF_PREV_MONTH_FUNCTION)) {
        // 31 March becomes 1 March, then 1 February.
        cal.set(Calendar.DAY_OF_MONTH, 1);
        cal.add(Calendar.MONTH, -1);
        return getDateHolder(cal.getTime());
      } else if (functionName.equalsIgnoreCase(LAST_DAY_OF_PREV_MONTH_FUNCTION)) {
        cal.set(Calendar.DAY_OF_MONTH, 1);
        cal.add(Calendar.DAY_OF_MONTH, -1); // subtract one day to get the last
                                            // day of the previous month
        return getDateHolder(cal.getTime());
      } else if (functionName.equalsIgnoreCase(FIRST_DAY_OF_QUARTER_FUNCTION)) {
        // Quarter starts are 1 January, 1 April, 1 July and 1 October of the date's year, in
        // ascending order. Scanning from the last one backwards picks the latest start at or
        // before the date; c stays null only if none qualifies.
        Calendar[] qd = getQuarterDays(cal);
        Calendar c = null;
        for (int i = qd.length - 1; i >= 0; i--) {
          if (cal.after(qd[i]) || cal.equals(qd[i])) {
            c = qd[i];
            break;
          }
        }
        return c == null ? null : getDateHolder(c.getTime());
      } else if (functionName.equalsIgnoreCase(LAST_DAY_OF_QUARTER_FUNCTION)) {
        // Picks the first quarter start after the date and steps back a day: 15 May gives 1
        // July, then 30 June. The array is built fresh for this call, so changing qd[i] affects
        // nothing else.
        Calendar[] qd = getQuarterDays(cal);
        Calendar c = null;
        for (int i = 0; i < qd.length; i++) {
          if (qd[i].after(cal)) {
            c = qd[i];
            c.add(Calendar.DAY_OF_MONTH, -1);
            break;
          }
        }
        // Dates from 1 October on have no later start in the same year, so the year end is written
        // straight into cal: month 11 is December, day 31.
        if (c == null) {
          c = cal;
          c.set(Calendar.MONTH, 11);
          c.set(Calendar.DAY_OF_MONTH, 31);
        }
        return getDateHolder(c.getTime());
      } else if (functionName.equalsIgnoreCase(BUSINESS_DAY_FORWARD_FUNCTION)) {
        return getBusinessDay(date, 1);
      } else if (functionName.equalsIgnoreCase(BUSINESS_DAY_BACK_FUNCTION)) {
        return getBusinessDay(date, -1);
      } else if (functionName.equalsIgnoreCase(START_OF_DAY_FUNCTION)) {
        // Only the clock fields are reset; the calendar day of the input stays.
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return getDateTimeHolder(cal.getTime());
      } else if (functionName.equalsIgnoreCase(END_OF_DAY_FUNCTION)) {
        // End of day is 23:59:59.000, not .999; the date keeps its own calendar day.
        cal.set(Calendar.HOUR_OF_DAY, 23);
        cal.set(Calendar.MINUTE, 59);
        cal.set(Calendar.SECOND, 59);
        cal.set(Calendar.MILLISECOND, 0);
        return getDateTimeHolder(cal.getTime());
      } else if (functionName.equalsIgnoreCase(START_OF_WEEK_FUNCTION)) {
        // A Monday is returned as it is; from a Sunday this walks back six days, so the week runs
        // Monday to Sunday whatever the calendar's first day of week. Time of day is kept.
        while (cal.get(Calendar.DAY_OF_WEEK) != Calendar.MONDAY) {
          cal.add(Calendar.DAY_OF_MONTH, -1);
        }
        return getDateHolder(cal.getTime());
      } else if (functionName.equalsIgnoreCase(END_OF_WEEK_FUNCTION)) {
        // A Sunday is returned as it is; from a Monday this walks forward six days.
        while (cal.get(Calendar.DAY_OF_WEEK) != Calendar.SUNDAY) {
          cal.add(Calendar.DAY_OF_MONTH, 1);
        }
        return getDateHolder(cal.getTime());
      }
    } else if (params != null && params.length == 2) {
      // all functions here accept two parameters
      if (functionName.equalsIgnoreCase(DATE_ADD_FUNCTION) || (functionName.equalsIgnoreCase(TIME_ADD_FUNCTION))) {
        // DATE_ADD and TIME_ADD go to TypeUtils.add with no type checks here; the unit the second
        // argument counts in is decided there.
        return TypeUtils.add(params[0], params[1]);
      } else if (functionName.equalsIgnoreCase(MONTH_ADD_FUNCTION)) {
        if (!(params[0] instanceof DateHolder)) {
          return "";
        }
        Integer months = TypeUtils.convertToInt(params[1]);
        if (months == null) {
          return "";
        }
        Date date = TypeUtils.toDate((DateHolder) params[0]);
        Calendar cal = TimeZoneUtils.getCalendarInstance();
        cal.setTime(date);
        // Calendar.add clamps to the target month's length: 31 January plus 1 gives 28 or 29
        // February. Negative counts move back.
        cal.add(Calendar.MONTH, months.intValue());
        return getDateHolder(cal.getTime());
      } else if (functionName.equalsIgnoreCase(BUSINESS_DAY_BACK_FUNCTION)
          || functionName.equalsIgnoreCase(BUSINESS_DAY_FORWARD_FUNCTION)) {
        if (!(params[0] instanceof DateHolder)) {
          return "";
        }
        Date date = TypeUtils.toDate((DateHolder) params[0]);
        Integer days = TypeUtils.convertToInt(params[1]);
        if (days == null) {
          return "";
        }

        if (functionName.equalsIgnoreCase(BUSINESS_DAY_BACK_FUNCTION)) {
          // The count is negated for BACK, so BUSINESS_DAY_BACK with -2 moves two business days
          // forward.
          return getBusinessDay(date, -days.intValue());
        } else {
          return getBusinessDay(date, days.intValue());
        }
      } else if(functionName.equalsIgnoreCase(NEXT_DAY_OF_WEEK_FUNCTION)
          || functionName.equalsIgnoreCase(PREV_DAY_OF_WEEK_FUNCTION)) {
    	  // Wrong argument types give an empty string, while an unrecognised day name gives null
    	  // from getDayOfWeek.
    	  if (!(params[0] instanceof DateHolder)) {
              return "";
          }
    	  if (!(params[1] instanceof String)) {
              return "";
          }
    	  return getDayOfWeek((DateHolder)params[0], (String)params[1], 
    	      functionName.equalsIgnoreCase(NEXT_DAY_OF_WEEK_FUNCTION) ? 1 : -1);
      }

      // Every remaining two-argument function compares two dates. A name not matched below falls
      // through to the null at the end.
      if (!(params[0] instanceof DateHolder) || !(params[1] instanceof DateHolder)) {
        return "";
      }

      // both params must be dates
      Date date1 = TypeUtils.toDate((DateHolder) params[0]);
      Date date2 = TypeUtils.toDate((DateHolder) params[1]);

      if (functionName.equalsIgnoreCase(YEAR_DIFFERENCE_FUNCTION)) {
        return new Integer(getYearDifference(date1, date2));
      }
      if (functionName.equalsIgnoreCase(MONTH_DIFFERENCE_FUNCTION)) {
        return new Integer(getMonthDifference(date1, date2));
      }
      if (functionName.equalsIgnoreCase(MONTH_DIFFERENCE2_FUNCTION)) {
        return new Integer(getMonthDifference2(date1, date2));
      } else if (functionName.equalsIgnoreCase(WEEK_DIFFERENCE_FUNCTION)) {
        return new Integer(getWeekDifference(date1, date2));
      } else if (functionName.equalsIgnoreCase(DAY_DIFFERENCE_FUNCTION)) {
        return new Integer(getDayDifference(date1, date2));
      } else if (functionName.equalsIgnoreCase(DAY_DIFFERENCE2_FUNCTION)) {
        return new Integer(getDayDifference2(date1, date2));
      } else if (functionName.equalsIgnoreCase(FULL_YEARS_FUNCTION)) {
        return new Integer(getFullYears(date1, date2));
      }

    } else if (params != null && params.length == 3) { // only creation of Date
                                                       // from three numbers is
                                                       // supported
      if (!functionName.equalsIgnoreCase(DATE_FUNCTION)) {
        return null;
      }

      // -1 marks an argument that did not convert. The month is moved to Calendar's zero base
      // before the check below, so a month argument of 0 is rejected too, as is a day or year of
      // exactly -1; other out-of-range values reach the calendar unchecked.
      int day = -1, month = -1, year = -1;

      Integer d, m, y;
      d = TypeUtils.convertToInt(params[0]);
      if (d != null) {
        day = d.intValue();
      }
      m = TypeUtils.convertToInt(params[1]);
      if (m != null) {
        month = m.intValue() - 1; // month in Calendar is zero based!
      }
      y = TypeUtils.convertToInt(params[2]);
      if (y != null) {
        year = y.intValue();
      }

      if (day == -1 || year == -1 || month == -1) {
        System.err.println("Invalid parameters to DATE function");
        return null;
      }

      Calendar cal = TimeZoneUtils.getCalendarInstance();
      // clear() first so that unset fields are zero, giving midnight with no time or milliseconds
      // left over from the instance.
      cal.clear();
      cal.set(year, month, day);

      return getDateHolder(cal.getTime());
    } else if (params != null && params.length == 5) { // only creation of
                                                       // Timestamp from 5
                                                       // numbers is supported
      if (!functionName.equalsIgnoreCase(TIMESTAMP_FUNCTION)) {
        return null;
      }

      int day = -1, month = -1, year = -1, hours = -1, minutes = -1;

      Integer d, m, y, h, min;
      d = TypeUtils.convertToInt(params[0]);
      if (d != null) {
        day = d.intValue();
      }
      m = TypeUtils.convertToInt(params[1]);
      if (m != null) {
        month = m.intValue() - 1; // month in Calendar is zero based!
      }
      y = TypeUtils.convertToInt(params[2]);
      if (y != null) {
        year = y.intValue();
      }
      h = TypeUtils.convertToInt(params[3]);
      if (h != null) {
        hours = h.intValue();
      }
      min = TypeUtils.convertToInt(params[4]);
      if (min != null) {
        minutes = min.intValue();
      }

      if (day == -1 || year == -1 || month == -1 || hours == -1 || minutes == -1) {
        System.err.println("Invalid parameters to TIMESTAMP function");
        return null;
      }

      Calendar cal = TimeZoneUtils.getCalendarInstance();
      cal.clear();
      // After clear() seconds and milliseconds stay zero, so a timestamp built here has minute
      // precision.
      cal.set(year, month, day, hours, minutes);

      return getDateTimeHolder(cal.getTime());
    }
    return null;
  }

  /**
   * Function which returns the class of the result produced by calculating the
   * specified function with the provided list of parameters.
   * 
   * @param functionName
   *          name of the function.
   * @param params
   *          list of actual parameters to the function.
   * @return the class of the result; String if the function is not known.
   */
  @Override
  public Class getTypeClass(String functionName, Collection params) {
    // Names not listed in any branch, unknown names included, fall through to String.
    if (functionName.equalsIgnoreCase(START_OF_DAY_FUNCTION) || functionName.equalsIgnoreCase(END_OF_DAY_FUNCTION)
        || functionName.equalsIgnoreCase(TIMESTAMP_FUNCTION) || functionName.equalsIgnoreCase(TIME_ADD_FUNCTION)
        || functionName.equalsIgnoreCase("CURRENT_TIMESTAMP")) {
      return DateTimeHolder.class;
    } else if (functionName.equalsIgnoreCase("CURRENT_HOUR") || functionName.equalsIgnoreCase("CURRENT_MINUTE")
        || functionName.equalsIgnoreCase(DAY_NUMBER_IN_WEEK_FUNCTION) || functionName.equalsIgnoreCase(DAY_OF_MONTH_FUNCTION)
        || functionName.equalsIgnoreCase(DAY_OF_YEAR_FUNCTION) || functionName.equalsIgnoreCase(MONTH_FUNCTION)
        || functionName.equalsIgnoreCase(YEAR_FUNCTION) || functionName.equalsIgnoreCase(WEEK_FUNCTION)
        || functionName.equalsIgnoreCase(HOUR_FUNCTION) || functionName.equalsIgnoreCase(YEAR_DIFFERENCE_FUNCTION)
        || functionName.equalsIgnoreCase(MONTH_DIFFERENCE_FUNCTION)
        || functionName.equalsIgnoreCase(MONTH_DIFFERENCE2_FUNCTION)
        || functionName.equalsIgnoreCase(WEEK_DIFFERENCE_FUNCTION)
        || functionName.equalsIgnoreCase(DAY_DIFFERENCE_FUNCTION)
        || functionName.equalsIgnoreCase(DAY_DIFFERENCE2_FUNCTION) || functionName.equalsIgnoreCase(MINUTE_FUNCTION)
        || functionName.equalsIgnoreCase(AGE_FUNCTION) || functionName.equalsIgnoreCase("CURRENT_DAY_OF_MONTH")
        || functionName.equalsIgnoreCase("CURRENT_DAY_OF_YEAR")
        || functionName.equalsIgnoreCase("CURRENT_MONTH") || functionName.equalsIgnoreCase("CURRENT_YEAR")
        || functionName.equalsIgnoreCase("CURRENT_WEEK")) {
      return Integer.class;
    } else if (functionName.equalsIgnoreCase(DAYS_FUNCTION) || functionName.equalsIgnoreCase(HOURS_FUNCTION)
        || functionName.equalsIgnoreCase(WEEKS_FUNCTION) || functionName.equalsIgnoreCase(MINUTES_FUNCTION)
        || functionName.equalsIgnoreCase(SECONDS_FUNCTION)) {
      return Long.class;
    } else if (functionName.equalsIgnoreCase(BUSINESS_DAY_FORWARD_FUNCTION)
        || functionName.equalsIgnoreCase(BUSINESS_DAY_BACK_FUNCTION)
        || functionName.equalsIgnoreCase(FIRST_DAY_OF_MONTH_FUNCTION)
        || functionName.equalsIgnoreCase(LAST_DAY_OF_MONTH_FUNCTION)
        || functionName.equalsIgnoreCase(FIRST_DAY_OF_PREV_MONTH_FUNCTION)
        || functionName.equalsIgnoreCase(LAST_DAY_OF_PREV_MONTH_FUNCTION)
        || functionName.equalsIgnoreCase(FIRST_DAY_OF_NEXT_MONTH_FUNCTION)
        || functionName.equalsIgnoreCase(LAST_DAY_OF_NEXT_MONTH_FUNCTION)
        || functionName.equalsIgnoreCase(START_OF_WEEK_FUNCTION)
        || functionName.equalsIgnoreCase(FIRST_DAY_OF_QUARTER_FUNCTION) || functionName.equalsIgnoreCase(LAST_DAY_OF_QUARTER_FUNCTION)
        || functionName.equalsIgnoreCase(END_OF_WEEK_FUNCTION) || functionName.equalsIgnoreCase(DATE_FUNCTION)
        || functionName.equalsIgnoreCase(DATE_PART_FUNCTION) || functionName.equalsIgnoreCase(DATE_ADD_FUNCTION)
        || functionName.equalsIgnoreCase(MONTH_ADD_FUNCTION) || functionName.equalsIgnoreCase("CURRENT_DATE")) {
      return DateHolder.class;
    }
    return String.class;
  }

  /**
   * Helper function which return a string describing the day of week of the
   * provided date.
   * 
   * @param date
   *          date to check.
   * @return day of week.
   */
  public static String getDayOfWeek(Date date) {
    // "EEEE" gives the full day name in the JVM default locale and time zone; getCalendarDayOfWeek
    // accepts English names only.
    SimpleDateFormat sdf = new SimpleDateFormat("EEEE");
    return sdf.format(date);
  }

  /**
   * Helper function which return an integer as a day of month of the provided
   * date.
   * 
   * @param date
   *          date to check.
   * @return day of month.
   */
  public static Integer getDayOfMonth(Date date) {
    Calendar cal = TimeZoneUtils.getCalendarInstance();
    cal.setTime(date);
    return new Integer(cal.get(Calendar.DAY_OF_MONTH));
  }

  /**
   * Helper function which return an integer for the day of year of the provided
   * date.
   * 
   * @param date
   *          date to check.
   * @return day of year.
   */
  public static Integer getDayOfYear(Date date) {
    Calendar cal = TimeZoneUtils.getCalendarInstance();
    cal.setTime(date);
    return new Integer(cal.get(Calendar.DAY_OF_YEAR));
  }

  /**
   * Helper function which return an integer for a month of the provided date.
   * 
   * @param date
   *          date to check.
   * @return month number starting with January.
   */
  public static Integer getMonth(Date date) {
    Calendar cal = TimeZoneUtils.getCalendarInstance();
    cal.setTime(date);

    // Calendar months are zero-based; adding 1 gives 1 for January, the numbering MONTH_TEXT
    // expects.
    return new Integer(cal.get(Calendar.MONTH) + 1);
  }

  /**
   * Returns the text description of a month number such as 1=January,
   * 12=December etc. Returns empty string if month is out of range.
   */
  public static String getMonthText(int month) {
    if (month == 1) {
      return "January";
    } else if (month == 2) {
      return "February";
    } else if (month == 3) {
      return "March";
    } else if (month == 4) {
      return "April";
    } else if (month == 5) {
      return "May";
    } else if (month == 6) {
      return "June";
    } else if (month == 7) {
      return "July";
    } else if (month == 8) {
      return "August";
    } else if (month == 9) {
      return "September";
    } else if (month == 10) {
      return "October";
    } else if (month == 11) {
      return "November";
    } else if (month == 12) {
      return "December";
    } else {
      return "";
    }
  }

  /**
   * Helper function which return an integer for a year of the provided date.
   * 
   * @param date
   *          date to check.
   * @return 4 digit year.
   */
  public static Integer getYear(Date date) {
    Calendar cal = TimeZoneUtils.getCalendarInstance();
    cal.setTime(date);
    return new Integer(cal.get(Calendar.YEAR));
  }

  /**
   * Helper function which return a week of year in which the provided date
   * falls.
   * 
   * @param date
   *          date to check.
   * @return the week of year.
   */
  public static Integer getWeekOfYear(Date date) {
    Calendar cal = TimeZoneUtils.getCalendarInstance();
    cal.setTime(date);
    // WEEK_OF_YEAR follows the calendar's first-day-of-week and minimal-days settings, so it can
    // reach 53, or be 1 for late December days.
    return new Integer(cal.get(Calendar.WEEK_OF_YEAR));
  }

  // /////////////////////////////////////////////////////////////
  // Date Calculation functions
  // /////////////////////////////////////////////////////////////
  /**
   * Return number of full years between today and the specified date, that is
   * the age of a person with this date of birth.
   * 
   * @param date
   *          date of birth.
   * @return age at todays date
   */
  public static int getAge(Date date) {
    // Uses the system clock; the AGE function measures against helper.getCurrentDate() instead.
    return getFullYears(new Date(), date);
  }

  /**
   * Return number of full calendar years between two specified dates.
   * 
   * @param date1
   *          first date.
   * @param date2
   *          second date.
   * @return number of years with an incomplete year rounded down
   */
  public static int getFullYears(Date date1, Date date2) {
    long t1 = date1.getTime();
    long t2 = date2.getTime();

    int dy1 = getDayOfYear(date1);
    int dy2 = getDayOfYear(date2);

    int remainder = 0;
    // One year comes off when the later date has not yet reached the earlier date's day of year.
    // 10 March 2020 and 1 May 2000 are 20 calendar years apart, but day 70 is less than day 122,
    // so the result is 19. Equal days of year count as a full year, and equal instants give 0. Day
    // of year is compared directly, so from March on a leap year sits one day ahead of a common
    // year.
    if ((t1 > t2 && dy1 < dy2) || (t2 > t1 && dy2 < dy1)) {
      remainder = 1;
    }

    // getYearDifference returns an absolute value, so argument order does not matter here; the
    // direction is handled by the t1/t2 test above.
    return getYearDifference(date2, date1) - remainder;
  }

  /**
   * Helper function which adds a number of business days to the provided date.
   * For example, if the provided date is a Friday and there are not Public
   * Holidays on Thursday and Friday, then adding 2 days would return Tuesday.
   * Adding one day would return Monday. Starts with tomorrow date and moves
   * forward by increment business days. To move backwards specify negative
   * increment.
   * 
   * @param date
   *          Date to add days
   * @param increment
   *          Number of business days to add or substract.
   * @return correct Date after adding that number of business days.
   */
  public static DateHolder getBusinessDay(Date date, int increment) {
    Calendar calendar = TimeZoneUtils.getCalendarInstance();
    calendar.setTime(date);
    Date busDay = calendar.getTime();

    // Only the magnitude counts steps; the sign only picks the direction. The start date itself is
    // never tested, so a Friday with 1 gives Monday and a Saturday with -1 gives Friday. An
    // increment of 0 skips the loop and returns the start date, even if it is a weekend or
    // holiday.
    int limit = Math.abs(increment);
    int counter = 0;
    while (counter < limit) {
      // Weekend and holiday days are stepped over without being counted: a Friday with 2 and a
      // holiday on Monday gives Wednesday.
      calendar.add(Calendar.DATE, increment > 0 ? 1 : -1);
      busDay = calendar.getTime();
      if (isBusinessDay(busDay)) {
        counter++;
      }
    }
    return getDateHolder(busDay);
  }
  
  /**
   * Returns the date corresponding to the day of week that follows or preceeds the 
   * specified date. For example, if the specified date is Wednesday and dayOfWeek is
   * 'Monday' then the resulting date will be corresponding to the next Monday. Valid
   * values for the dayOfWeek parameter are 'Monday', 'Tuesday', 'Wednesday', 'Thursday', 
   * 'Friday', 'Saturday' and 'Sunday'.
   */
  public static DateHolder getDayOfWeek(DateHolder date, String dayOfWeek, int increment) {		
    Date d = TypeUtils.toDate(date);
    Calendar calendar = TimeZoneUtils.getCalendarInstance();
    calendar.setTime(d);
    int calDay = getCalendarDayOfWeek(dayOfWeek);
    // -1 never equals a DAY_OF_WEEK value (1 to 7), so returning here keeps the loop below from
    // running forever on an unknown name.
    if (calDay == -1) return null;
    // If the date already falls on the requested day it is returned unchanged, so NEXT_DAY_OF_WEEK
    // of a Monday for 'Monday' is that same Monday. From a Wednesday, 'Monday' with 1 gives five
    // days later and with -1 two days earlier. increment must be non-zero or the loop never ends;
    // calculate only passes 1 or -1.
    while (calendar.get(Calendar.DAY_OF_WEEK) != calDay) {
      calendar.add(Calendar.DATE, increment);
    }
    
    return getDateHolder(calendar.getTime());  	
  }

  /**
   * Returns the list of fact patterns this calculated query is dependant upon.
   * 
   * @param functionName
   *          name of the function to get fact patterns for.
   * @param parameters
   *          list of actual parameters to the function.
   * @return always null, as date functions depend on no fact patterns.
   */
  @Override
  public HashSet getRequiredFactPatterns(String functionName, Collection parameters) {
    return null;
  }

  private static int getCalendarDayOfWeek(String dayOfWeek) {
	  // Only the seven full English day names match, in any letter case; abbreviations such as
	  // 'Mon' give -1.
	  if (dayOfWeek.equalsIgnoreCase("Monday")) {
	      return Calendar.MONDAY;
	  }
	  else if (dayOfWeek.equalsIgnoreCase("Tuesday")) {
	      return Calendar.TUESDAY;
	  }
	  else if (dayOfWeek.equalsIgnoreCase("Wednesday")) {
	      return Calendar.WEDNESDAY;
	  }
	  else if (dayOfWeek.equalsIgnoreCase("Thursday")) {
	      return Calendar.THURSDAY;
	  }
	  else if (dayOfWeek.equalsIgnoreCase("Friday")) {
	      return Calendar.FRIDAY;
	  }
	  else if (dayOfWeek.equalsIgnoreCase("Saturday")) {
	      return Calendar.SATURDAY;
	  }
	  else if (dayOfWeek.equalsIgnoreCase("Sunday")) {
	      return Calendar.SUNDAY;
    }
    
    return -1;
  }

  /**
   * A business day is any day other than Saturday, Sunday or a loaded public holiday.
   */
  private static boolean isBusinessDay(Date date) {
    Calendar calendar = TimeZoneUtils.getCalendarInstance();
    calendar.setTime(date);
    int day = calendar.get(Calendar.DAY_OF_WEEK);
    if ((day == Calendar.SATURDAY) || (day == Calendar.SUNDAY)) {
      return false;
    }

    // With no holiday list loaded only weekends are excluded. Each candidate is compared by year,
    // month and day against every holiday, so time of day is ignored and the cost grows with the
    // list.
    if ((s_publicHolidays != null) && (s_publicHolidays.size() > 0)) {
      // now check public holidays
      for (Iterator iter = s_publicHolidays.iterator(); iter.hasNext();) {
        Date holiday = (Date) iter.next();
        Calendar hCalendar = TimeZoneUtils.getCalendarInstance();
        hCalendar.setTime(holiday);

        // compare year, month and date
        if ((calendar.get(Calendar.YEAR) == hCalendar.get(Calendar.YEAR))
            && (calendar.get(Calendar.MONTH) == hCalendar.get(Calendar.MONTH))
            && (calendar.get(Calendar.DATE) == hCalendar.get(Calendar.DATE))) {
          return false;
        }
      }
    }
    return true;
  }

  /**
   * Load the list of public holidays from the properties file.
   */
  private static void loadPublicHolidays(Properties props) {
    Date holiday;

    // A missing property is logged and the method returns, leaving any earlier list in place.
    String holidays = props.getProperty("PublicHolidays");
    if (holidays == null) {
      System.err.println("'PublicHolidays' property not found in property file");
    }
    if (holidays == null) {
      return;
    }

    // The list is replaced before any token is parsed, so a property whose dates all fail leaves
    // an empty list and only weekends count as non-business days.
    s_publicHolidays = new Vector();
    // Day comes first: "05/04/2003" is 5 April 2003.
    DateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy");

    // parse the list of dates into individual tokens
    StringTokenizer tokenizer = new StringTokenizer(holidays, ",");
    // Tokens are split on commas only. A token that fails to parse is logged and skipped, and the
    // rest still load. DateFormat.parse reads from the start and ignores trailing text, and a
    // default SimpleDateFormat is lenient, so "32/12/2003" loads as 1 January 2004.
    while (tokenizer.hasMoreTokens()) {
      String holidayStr = tokenizer.nextToken();
      holiday = null;

      // try to parse the date
      try {
        holiday = dateFormat.parse(holidayStr);
      } catch (ParseException pe) {
        System.err.println("Invalid public holiday date: " + pe.getMessage());
      }

      // add the date to the holiday list
      if (holiday != null) {
        s_publicHolidays.add(holiday);
      }
    }
  }

  /**
   * Returns difference between two days in days. Hours, minutes and seconds are
   * ignored.
   * 
   * @param date1
   *          first date.
   * @param date2
   *          second date.
   * @return number of days between two dates.
   */
  public static int getDayDifference(Date date1, Date date2) {
    Calendar cal1 = TimeZoneUtils.getCalendarInstance();
    cal1.setTime(date1);
    Calendar cal2 = TimeZoneUtils.getCalendarInstance();
    cal2.setTime(date2);

    // clear out the time part
    cal1.set(Calendar.HOUR_OF_DAY, 0);
    cal1.set(Calendar.MINUTE, 0);
    cal1.set(Calendar.SECOND, 0);
    cal1.set(Calendar.MILLISECOND, 0);
    cal2.set(Calendar.HOUR_OF_DAY, 0);
    cal2.set(Calendar.MINUTE, 0);
    cal2.set(Calendar.SECOND, 0);
    cal2.set(Calendar.MILLISECOND, 0);

    // Both times are midnight, so the difference is in whole days, give or take the hour of a
    // daylight-saving change; rounding takes the nearest day and abs makes the order irrelevant:
    // 10 March 18:00 and 7 March 09:00 give 3.
    long milliSecDiff = cal1.getTime().getTime() - cal2.getTime().getTime();
    // 1000 * 60 * 60 * 24 is 86,400,000 ms per day, which fits in an int.
    Long dayDiff = new Long(Math.abs(Math.round(milliSecDiff / (1000 * 60 * 60 * 24.0))));
    return dayDiff.intValue();
  }

  /**
   * Returns difference between two days in days ignoring year part. This means
   * that in fact the function returns number of days by which second day is
   * apart from the first one within a year.
   * 
   * @param date1
   *          first date.
   * @param date2
   *          second date.
   * @return number of days between two dates.
   */
  public static int getDayDifference2(Date date1, Date date2) {
    Calendar cal1 = TimeZoneUtils.getCalendarInstance();
    cal1.setTime(date1);
    Calendar cal2 = TimeZoneUtils.getCalendarInstance();
    cal2.setTime(date2);

    // set both to be in the same year
    cal1.set(Calendar.YEAR, 1980); // the year itself is not important
    cal2.set(Calendar.YEAR, 1980);
    if (cal2.get(Calendar.DAY_OF_YEAR) < cal1.get(Calendar.DAY_OF_YEAR)) {
      cal2.set(Calendar.YEAR, 1981);
    }

    long milliSecDiff = cal1.getTime().getTime() - cal2.getTime().getTime();
    Long dayDiff = new Long(Math.abs(Math.round(milliSecDiff / (1000 * 60 * 60 * 24.0))));
    return dayDiff.intValue();
  }

  /**
   * Returns difference between two days in years.
   * 
   * @param date1
   *          first date.
   * @param date2
   *          second date.
   * @return number of years between two dates.
   */
  public static int getYearDifference(Date date1, Date date2) {
    Calendar cal1 = TimeZoneUtils.getCalendarInstance();
    cal1.setTime(date1);
    Calendar cal2 = TimeZoneUtils.getCalendarInstance();
    cal2.setTime(date2);

    // Calendar years only, with day and month ignored: 31 December 2019 and 1 January 2020 give 1.
    return java.lang.Math.abs(cal1.get(Calendar.YEAR) - cal2.get(Calendar.YEAR));
  }

  /**
   * Returns difference between two days in months.
   * 
   * @param date1
   *          first date.
   * @param date2
   *          second date.
   * @return number of months between two dates.
   */
  public static int getMonthDifference(Date date1, Date date2) {
    Calendar cal1 = TimeZoneUtils.getCalendarInstance();
    cal1.setTime(date1);
    Calendar cal2 = TimeZoneUtils.getCalendarInstance();
    cal2.setTime(date2);

    int yearDiff = cal1.get(Calendar.YEAR) - cal2.get(Calendar.YEAR);
    int monthDiff = cal1.get(Calendar.MONTH) - cal2.get(Calendar.MONTH);

    // Months as years * 12 + months, with days ignored. 31 January and 1 February give 1; 15 March
    // 2021 and 10 November 2020 give 12 + (2 - 10) = 4.
    return java.lang.Math.abs(yearDiff * 12 + monthDiff);
  }

  /**
   * Returns difference between two months ignoring years.
   * 
   * @param date1
   *          first date.
   * @param date2
   *          second date.
   * @return number of months between two dates ignoring years of the dates.
   */
  public static int getMonthDifference2(Date date1, Date date2) {
    Calendar cal1 = TimeZoneUtils.getCalendarInstance();
    cal1.setTime(date1);
    Calendar cal2 = TimeZoneUtils.getCalendarInstance();
    cal2.setTime(date2);

    // set both to be in the same year
    cal1.set(Calendar.YEAR, 1980); // the year itself is not important
    cal2.set(Calendar.YEAR, 1980);
    if (cal2.get(Calendar.DAY_OF_YEAR) < cal1.get(Calendar.DAY_OF_YEAR)) {
      cal2.set(Calendar.YEAR, 1981);
    }

    int yearDiff = cal1.get(Calendar.YEAR) - cal2.get(Calendar.YEAR);
    int monthDiff = cal1.get(Calendar.MONTH) - cal2.get(Calendar.MONTH);

    return java.lang.Math.abs(yearDiff * 12 + monthDiff);
  }

  /**
   * Returns difference between two days in weeks.
   * 
   * @param date1
   *          first date.
   * @param date2
   *          second date.
   * @return number of weeks between two dates.
   */
  public static int getWeekDifference(Date date1, Date date2) {
    Calendar cal1 = TimeZoneUtils.getCalendarInstance();
    cal1.setTime(date1);
    Calendar cal2 = TimeZoneUtils.getCalendarInstance();
    cal2.setTime(date2);

    // Each date is moved to Monday of its own week before counting, so only the weeks differ;
    // which week a Sunday belongs to depends on the calendar's first day of week. Two Mondays 14
    // days apart give 2; a Monday and the following Friday give 0.
    cal1.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
    cal2.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);

    return getDayDifference(cal1.getTime(), cal2.getTime()) / 7;
  }

  /**
   * Construction failures are swallowed and null is returned, and calculate passes that null on as
   * the function result.
   */
  private static DateHolder getDateHolder(Date date) {
    DateHolder holder = null;
    try {
      holder = new DateHolder(date);
    } catch (Exception e) {
    }
    return holder;
  }

  /**
   * Same as getDateHolder: any failure gives null.
   */
  private DateTimeHolder getDateTimeHolder(Date date) {
    DateTimeHolder holder = null;
    try {
      holder = new DateTimeHolder(date);
    } catch (Exception e) {
    }
    return holder;
  }

  /**
   * Each entry is cleared to midnight before year, month and day are set. Callers compare these
   * entries with after and equals against the full input calendar.
   */
  private Calendar[] getQuarterDays(Calendar date) {
    int year = date.get(Calendar.YEAR);
    Calendar first = TimeZoneUtils.getCalendarInstance();
    first.clear();
    first.set(Calendar.DAY_OF_MONTH, 1);
    first.set(Calendar.MONTH, Calendar.JANUARY);
    first.set(Calendar.YEAR, year);
    Calendar second = TimeZoneUtils.getCalendarInstance();
    second.clear();
    second.set(Calendar.DAY_OF_MONTH, 1);
    second.set(Calendar.MONTH, Calendar.APRIL);
    second.set(Calendar.YEAR, year);
    Calendar third = TimeZoneUtils.getCalendarInstance();
    third.clear();
    third.set(Calendar.DAY_OF_MONTH, 1);
    third.set(Calendar.MONTH, Calendar.JULY);
    third.set(Calendar.YEAR, year);
    Calendar fourth = TimeZoneUtils.getCalendarInstance();
    fourth.clear();
    fourth.set(Calendar.DAY_OF_MONTH, 1);
    fourth.set(Calendar.MONTH, Calendar.OCTOBER);
    fourth.set(Calendar.YEAR, year);

    return new Calendar[] { first, second, third, fourth };
  }

}
