/*
 * Checks the recurrence calculations on appointment-recurrence entities. Each test builds an
 * entity with recurrence(), then asks which days from 29 January to 8 February it falls on, what
 * its next date after a given day is, whether a day is past its end, and whether two recurrences
 * overlap.
 */
package com.quarevan.shared.domain.operation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Calendar;

import org.junit.jupiter.api.Test;
import org.openadaptor.util.DateHolder;
import org.openadaptor.util.TimeZoneUtils;

import com.quarevan.shared.domain.configuration.elements.DomainFactory;
import com.quarevan.shared.domain.configuration.elements.IEntityDefinition;

/**
 * Recurrences of the system entity ApptRecurr, from Monday 29 January 2024 into February.
 */
public class RecurrenceUtilsTest
{
    private static final IEntityDefinition s_def = DomainFactory.createAppointmentRecurrenceEntity();
    /**
     * Months count from zero here: (2024, 0, 29) is 29 January, and (2024, 1, 1) below is 1
     * February, the last day the ended recurrence is present.
     */
    private static final DateHolder START = new DateHolder(2024, 0, 29);

    /**
     * Takes attribute names and values in pairs, set after the StartDate and EndOpt "n" defaults,
     * so a later pair overrides a default, as EndOpt null does below; an odd count of arguments
     * ends in an index error.
     */
    private static IEntity recurrence(Object... namesAndValues) throws Exception
    {
        IEntity rec = DomainFactory.createBlankInstance(s_def);
        rec.setAttributeValue("StartDate", START);
        rec.setAttributeValue("EndOpt", "n");
        for (int i = 0; i < namesAndValues.length; i += 2)
            rec.setAttributeValue((String)namesAndValues[i], namesAndValues[i + 1]);
        return rec;
    }

    private static Calendar day(int month, int day)
    {
        // clear() drops the current time of day, so each calendar is at midnight and before()
        // compares whole days; the 1-based month is shifted to Calendar's 0-based field.
        Calendar cal = TimeZoneUtils.getCalendarInstance();
        cal.clear();
        cal.set(2024, month - 1, day);
        return cal;
    }

    /** The days from 29 January to 8 February on which rec is present, as "M/d". */
    private static String present(IEntity rec)
    {
        StringBuffer days = new StringBuffer();
        // Steps a day at a time over eleven days, since 9 February is excluded; with no day
        // present the result is an empty string.
        for (Calendar cal = day(1, 29); cal.before(day(2, 9)); cal.add(Calendar.DAY_OF_MONTH, 1))
            if (RecurrenceUtils.shouldBePresent(cal, rec))
                days.append(" ").append(cal.get(Calendar.MONTH) + 1).append("/").append(cal.get(Calendar.DAY_OF_MONTH));
        return days.toString().trim();
    }

    private static String next(Calendar from, IEntity rec) throws Exception
    {
        Calendar cal = RecurrenceUtils.getNextRecurringDate(from, rec);
        return cal == null ? null : (cal.get(Calendar.MONTH) + 1) + "/" + cal.get(Calendar.DAY_OF_MONTH);
    }

    @Test
    public void patternsAcrossAMonth() throws Exception
    {
        IEntity daily = recurrence("Pattern", "D", "DOption", "d", "DDay", 2, "StartTime", "0900", "EndTime", "1000");
        IEntity weekly = recurrence("Pattern", "W", "WWeek", 1, "WDays", "1;3;5", "StartTime", "0930", "EndTime", "1030");
        IEntity monthly = recurrence("Pattern", "M", "MOption", "d", "MDay", 1, "MMonth", 1);
        IEntity yearly = recurrence("Pattern", "Y", "YOption", "d", "YMonth", "2", "YDay", 5);

        // The start day, 29 January, is listed for none of these patterns: 1;3;5 gives Wednesday
        // 31, Friday 2, then Monday 5 and Wednesday 7, so 1 is Monday.
        assertEquals("1/31 2/2 2/4 2/6 2/8", present(daily));
        assertEquals("1/31 2/2 2/5 2/7", present(weekly));
        assertEquals("2/1", present(monthly));
        assertEquals("2/5", present(yearly));

        assertEquals("2/2", next(day(1, 31), daily));
        assertEquals("2/5", next(day(2, 2), weekly));
        assertEquals("2/1", next(day(1, 31), monthly));
        assertEquals("3/1", next(day(2, 2), monthly));
        assertEquals("2/5", next(day(1, 31), yearly));
        // The last day of February, seen from 31 January.
        assertEquals("2/29", next(day(1, 31), recurrence("Pattern", "Y", "YOption", "p", "YMonth", "2", "Per1", "L", "Per2", "D")));

        assertFalse(RecurrenceUtils.pastEndDate(day(2, 2), daily));

        // 09:00-10:00 every other day and 09:30-10:30 on Mon/Wed/Fri meet on 31 January.
        assertTrue(RecurrenceUtils.overlaps(daily, weekly));
        // The times overlap the Monday, Wednesday and Friday slot, but no weekday is shared, so
        // there is no overlap.
        IEntity tuesdaysThursdays = recurrence("Pattern", "W", "WWeek", 1, "WDays", "2;4", "StartTime", "0900", "EndTime", "1000");
        assertFalse(RecurrenceUtils.overlaps(weekly, tuesdaysThursdays));
        // Every day, but 11:00 to 12:00 starts after the other's 10:00 end.
        IEntity later = recurrence("Pattern", "D", "DOption", "d", "DDay", 1, "StartTime", "1100", "EndTime", "1200");
        assertFalse(RecurrenceUtils.overlaps(daily, later));
    }

    @Test
    public void endDateEndsItAndAMissingEndOptionEndsAll() throws Exception
    {
        IEntity ended = recurrence("Pattern", "D", "DOption", "d", "DDay", 1, "EndOpt", "d", "EndDate", new DateHolder(2024, 1, 1));
        assertEquals("1/30 1/31 2/1", present(ended));
        // The end date is inclusive: 1 February is not past it, 2 February is, and nothing comes
        // next after it.
        assertFalse(RecurrenceUtils.pastEndDate(day(2, 1), ended));
        assertTrue(RecurrenceUtils.pastEndDate(day(2, 2), ended));
        assertEquals("2/1", next(day(1, 31), ended));
        assertNull(next(day(2, 1), ended));

        IEntity noEndOption = recurrence("Pattern", "D", "DOption", "d", "DDay", 1, "EndOpt", null);
        // With EndOpt cleared, even a day inside the span counts as past the end.
        assertTrue(RecurrenceUtils.pastEndDate(day(1, 30), noEndOption));
    }

    @Test
    public void monthlyOnADayShortMonthsLackIsNotMovedIntoTheNextMonth() throws Exception
    {
        IEntity on31st = recurrence("Pattern", "M", "MOption", "d", "MDay", 31, "MMonth", 1);
        // February has no 31st, so from 2 February and from 31 January alike the next date is 31
        // March, not 29 February or 1 March; 31 January is not returned as its own next date.
        assertEquals("3/31", next(day(2, 2), on31st));
        assertEquals("3/31", next(day(1, 31), on31st));
        assertTrue(RecurrenceUtils.shouldBePresent(day(3, 31), on31st));
        IEntity yearlyStep = recurrence("Pattern", "M", "MOption", "d", "MDay", 31, "MMonth", 12);
        // With a twelve-month step, no next date is expected from 2 April.
        assertNull(next(day(4, 2), yearlyStep));
    }
}
