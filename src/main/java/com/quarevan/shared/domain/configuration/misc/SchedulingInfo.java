package com.quarevan.shared.domain.configuration.misc;

import java.util.Date;
import java.util.Vector;

/**
 * A schedule that SchedulingAnalyser turns into a rule and reads back from one.
 */
public class SchedulingInfo
{
    /**
     * 0 once, 1 daily, 2 weekly, 3 monthly, 4 yearly; -1 while no pattern is known.
     */
    public int m_pattern = -1;

    /** The first date, with the time of day the schedule runs at */
    public Date m_startDate;
    public Date m_endDate;

    /** Days of the week (1 Sunday ... 7 Saturday) of a weekly schedule, otherwise null */
    public Vector<Integer> m_weekDays;

    public int m_dayOfMonth;
    public int m_month;

    /** The process to start, or else the service of the provider to request */
    public String m_process;
    public String m_provider;
    public String m_service;
}
