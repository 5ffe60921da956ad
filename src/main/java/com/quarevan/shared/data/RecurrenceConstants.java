/*
 * Names the entity and attribute keys of a recurrence record, together with the short codes stored
 * as attribute values. None of the members does any work, so values written under these names must
 * match these strings exactly.
 */
package com.quarevan.shared.data;

public class RecurrenceConstants
{
    //entity name
    public static final String ENTITY_NAME = "ApptRecurr";
    //attributes
    public static final String START_TIME = "StartTime";
    public static final String END_TIME = "EndTime";
    public static final String PROTOTYPE_APPT = "Prototype";
    public static final String PROTOTYPE_APPT_TYPE = "Type";
    public static final String DELETED_DAYS = "DelDays";
    public static final String PATTERN = "Pattern";
    public static final String DAILY_OPTION = "DOption";
    public static final String DAILY_DAY = "DDay";
    public static final String WEEKLY_WEEK = "WWeek";
    public static final String WEEKLY_DAYS = "WDays";
    public static final String MONTHLY_OPTION = "MOption";
    public static final String MONTHLY_DAY = "MDay";
    public static final String MONTHLY_MONTH = "MMonth";
    public static final String PERIOD1 = "Per1";
    public static final String PERIOD2 = "Per2";
    public static final String YEARLY_OPTION = "YOption";
    public static final String YEARLY_MONTH = "YMonth";
    public static final String YEARLY_DAY = "YDay";
    public static final String START_DATE = "StartDate";
    public static final String END_OPTION = "EndOpt";
    public static final String END_OCCURENCES = "EndOcc";
    public static final String END_DATE = "EndDate";

    //values
    //end options
    public static final String END_OPTION_NO_END = "n";
    /**
     * End option codes are single letters. The letter d here is also a daily, monthly and yearly
     * option value, so a code's meaning comes from the attribute that holds it.
     */
    public static final String END_OPTION_AFTER = "a";
    public static final String END_OPTION_DATE = "d";
    //patterns
    public static final String PATTERN_DAILY = "D";
    /**
     * Pattern codes are distinct upper-case letters, but D and W also appear among the PERIOD2
     * values.
     */
    public static final String PATTERN_WEEKLY = "W";
    public static final String PATTERN_MONTHLY = "M";
    public static final String PATTERN_YEARLY = "Y";
    //daily day choices - these determine what 'day' means to the recurrence
    public static final String DAILY_OPTION_DAY = "d";
    public static final String DAILY_OPTION_WEEKDAYS = "w";
    //monthly choices - these determine what 'day' means to the recurrence
    public static final String MONTHLY_OPTION_DAY = "d";
    /**
     * Monthly and yearly options use the same two letters, d and o.
     */
    public static final String MONTHLY_OPTION_OTHER = "o";
    //yearly choices - these determine what 'day' means to the recurrence
    public static final String YEARLY_OPTION_DAY = "d";
    public static final String YEARLY_OPTION_OTHER = "o";
    //periods
    public static final String PERIOD1_FIRST = "1";
    /**
     * PERIOD1 codes are the digit strings 1 to 5, where 5 stands for last and not for a fifth.
     */
    public static final String PERIOD1_SECOND = "2";
    public static final String PERIOD1_THIRD = "3";
    public static final String PERIOD1_FOURTH = "4";
    public static final String PERIOD1_LAST = "5";
    /**
     * PERIOD2 codes are the letters D, W and E.
     */
    public static final String PERIOD2_DAY = "D";
    public static final String PERIOD2_WEEKDAY = "W";
    public static final String PERIOD2_WEEKENDDAY = "E";
}
