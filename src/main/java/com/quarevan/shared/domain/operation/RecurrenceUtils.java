package com.quarevan.shared.domain.operation;

import com.quarevan.shared.functions.DateFunctionLibrary;
import com.quarevan.shared.utils.TypeUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.openadaptor.util.DateHolder;
import org.openadaptor.util.TimeZoneUtils;

public class RecurrenceUtils {
	/**
	 * Returns true if the recurring event described by the given recurrence definition
	 * should be present on the given day.
	 * @param calDay
	 * @param recurrenceDef
	 * @return
	 */
	public static boolean shouldBePresent(Calendar calDay, IEntity recurrenceDef) {
		//check start date
		DateHolder sd=null;
		try {
			// Exceptions from the lookup are swallowed, so a failing lookup is handled like a
			// missing StartDate.
			sd=(DateHolder)recurrenceDef.getAttributeValue("StartDate");	
		} catch(Exception e) {}
		if (sd==null) {
			//not ok! we cannot determine the start date
			System.err.println("Unable to determine startDate of the recurrence object "+recurrenceDef.getId());
			return false;
		}
		Calendar startDate=toCalendar(sd);
		// The start day itself is never reported, only days strictly after it. Calendar.equals
		// needs the same instant and the same calendar settings, so a day with a different time of
		// day goes on to the checks below.
		if (calDay.equals(startDate)) {
			return false;
		}
		if (calDay.after(startDate)) {
			//if there are excluded days
		    try {
		    	String delDays = (String) recurrenceDef.getAttributeValue("DelDays");
		    	if (delDays!=null) {
		    		SimpleDateFormat sdf=new SimpleDateFormat("dd/MM/yy");
			    	String ourDate=sdf.format(calDay.getTime());
			    	// This is a plain substring test of the "dd/MM/yy" text, such as "05/03/24",
			    	// anywhere in DelDays. Any separator or surrounding text works, as long as the
			    	// exact text appears.
			    	if (delDays.indexOf(ourDate)>=0) {
						return false;
			    	}
		    	}
		    } catch(Exception e) {
				// A failure reading DelDays is only logged, and the day is then treated as not
				// excluded.
				System.err.println("Unable to determine deleted days of the recurrence object "+recurrenceDef.getId());
		    }
		    //if the event can be recurring that day
			if (pastEndDate(calDay, recurrenceDef)) {
				// A missing EndOpt, or a missing EndDate with EndOpt "d", also ends here, so such
				// a definition is never present on any day.
				return false;
			}
			//it is after the startDate
			//now we should check depending on what pattern type this is scheduled for
			String pattern=null;
			try {
				pattern=(String) recurrenceDef.getAttributeValue("Pattern");
			} catch(Exception e) {}
			if (pattern==null) {
				//not ok! we cannot determine the pattern
				System.err.println("Unable to determine pattern of the recurrence object "+recurrenceDef.getId());
				return false;
			}
			if (pattern.equals("D")) {
				return shouldBePresentDaily(calDay, recurrenceDef, startDate);
			} else if(pattern.equals("W")) {
				return shouldBePresentWeekly(calDay, recurrenceDef, startDate);
			} else if (pattern.equals("M")) {
				return shouldBePresentMonthly(calDay, recurrenceDef, startDate);
			} else if(pattern.equals("Y")) {
				return shouldBePresentYearly(calDay, recurrenceDef, startDate);
			} else {
				return false;
			}
		}
		return false;
	}


	/**
	 * Returns the next recurrence after the given start date, or null if there is none.
	 * @param startDate
	 * @param recDef
	 * @return
	 * @throws Exception
	 */
	public static Calendar getNextRecurringDate(Calendar startDate, IEntity recDef) throws Exception {
		Calendar nextRecurring=null;
		// Unlike shouldBePresent and overlaps, the pattern match here ignores case. A null Pattern
		// throws NullPointerException to the caller.
		String pattern=(String) recDef.getAttributeValue("Pattern");
		if (pattern.equalsIgnoreCase("D")){
			nextRecurring=getNextRecurringDaily(startDate, recDef);
		} else if (pattern.equalsIgnoreCase("W")){
			nextRecurring=getNextRecurringWeekly(startDate, recDef);
		} else if (pattern.equalsIgnoreCase("M")){
			nextRecurring=getNextRecurringMonthly(startDate, recDef);
		} else if (pattern.equalsIgnoreCase("Y")){
			nextRecurring=getNextRecurringYearly(startDate, recDef);
		}
		if (nextRecurring!=null) {
			// Only the computed occurrence is checked against the end. Per pastEndDate, a missing
			// EndOpt also yields null.
			if (pastEndDate(nextRecurring, recDef)) {
				return null;
			}
		}
		return nextRecurring;
	}

	public static boolean pastEndDate(Calendar calDay, IEntity recurrenceDef) {
		//finally we should check against EndOpt
		String endOption=null;
		try {
			endOption=(String) recurrenceDef.getAttributeValue("EndOpt");
		} catch(Exception e){}
		if (endOption==null) {
			//end date option is missing!
			System.err.println("Unable to determine end option of the recurrence object "+recurrenceDef.getId());
			// A missing or unreadable EndOpt counts as already past the end, so nothing recurs.
			return true;
		}
		// Only EndOpt "d" limits by date. Any other value never ends the recurrence here.
		if (endOption.equals("d")) {
			//we should find out if we are past end date 
			DateHolder endDate=null;
			try {
				endDate=(DateHolder) recurrenceDef.getAttributeValue("EndDate");
			} catch(Exception e){}
			if (endDate==null) {
				//cannot determine end date
				System.err.println("Unable to determine end date of the recurrence object "+recurrenceDef.getId());
				return true;
			}
			Calendar cal=toCalendar(endDate);
			// after() is strict, so a day equal to EndDate is still within the range.
			if (calDay.after(cal)) {
				return true;
			}
		} 
		return false;
	}

	/**
	 * Returns true if two recurring objects overlap at least for one day in the future!
	 * @param recDef1
	 * @param recDef2
	 * @return
	 */
	public static boolean overlaps(IEntity recDef1, IEntity recDef2) throws Exception {
		//first quickly determine if the time of the day slots do not overlap
		String st=(String) recDef1.getAttributeValue("StartTime");
		String et=(String) recDef1.getAttributeValue("EndTime");
		String sta=(String) recDef2.getAttributeValue("StartTime");
		String eta=(String) recDef2.getAttributeValue("EndTime");
		// StartTime and EndTime are read as digits: the first two give the hours and the rest
		// gives the minutes. For example, "0930" becomes 9 and 30. A null, short or non-numeric
		// value throws to the caller.
		if (!timeRangeOverlaps(Integer.parseInt(st.substring(0,2)), Integer.parseInt(st.substring(2)), 
				Integer.parseInt(et.substring(0,2)), Integer.parseInt(et.substring(2)), 
				Integer.parseInt(sta.substring(0,2)), Integer.parseInt(sta.substring(2)), 
				Integer.parseInt(eta.substring(0,2)), Integer.parseInt(eta.substring(2)))) {
			return false;
		}
		
		//now check if the date ranges do not overlap
		DateHolder startDate1=(DateHolder) recDef1.getAttributeValue("StartDate");
		DateHolder endDate1=(DateHolder) recDef1.getAttributeValue("EndDate");
		
		DateHolder startDate2=(DateHolder) recDef2.getAttributeValue("StartDate");
		DateHolder endDate2=(DateHolder) recDef2.getAttributeValue("EndDate");
		
		// A missing EndDate or StartDate leaves that side open. Only a strict end-before-start
		// rules out overlap, so equal dates go on to the pattern check.
		if(endDate1!=null && startDate2!=null) {
			//check if endDate1< startDate2
			Calendar s2=toCalendar(startDate2);
			Calendar e1=toCalendar(endDate1);
			if(e1.before(s2)) {
				return false;
			}
		}
		if(endDate2!=null && startDate1!=null) {
			//check if endDate2 < startDate1
			Calendar e2=toCalendar(endDate2);
			Calendar s1=toCalendar(startDate1);
			if(e2.before(s1)) {
				return false;
			}
		}
		//now we should determine if the patterns overlap
		String pattern1=(String) recDef1.getAttributeValue("Pattern");
		String pattern2=(String) recDef2.getAttributeValue("Pattern");
		// Missing patterns count as no overlap.
		if (pattern1==null || pattern2==null) {
			//unable to determine patterns!
			return false;
		}
		// The pair helpers take their arguments in a fixed order: daily before monthly, weekly and
		// yearly, monthly before weekly and yearly, and weekly before yearly. The arguments are
		// swapped when recDef1 is the later kind, so each pair is handled by one method.
		if (pattern1.equals("D")) {
			if (pattern2.equals("D")) {
				return overlapsDailyDaily(recDef1, recDef2);
			} else if (pattern2.equals("M")) {
				return overlapsDailyMonthly(recDef1, recDef2);
			} else if(pattern2.equals("W")) {
				return overlapsDailyWeekly(recDef1, recDef2);
			} else if(pattern2.equals("Y")) {
				return overlapsDailyYearly(recDef1, recDef2);
			} 
		} else if(pattern1.equals("M")) {
			if (pattern2.equals("D")) {
				return overlapsDailyMonthly(recDef2, recDef1);
			} else if (pattern2.equals("M")) {
				return overlapsMonthlyMonthly(recDef1, recDef2);
			} else if(pattern2.equals("W")) {
				return overlapsMonthlyWeekly(recDef1, recDef2);
			} else if(pattern2.equals("Y")) {
				return overlapsMonthlyYearly(recDef1, recDef2);
			} 
		} else if(pattern1.equals("W")) {
			if (pattern2.equals("D")) {
				return overlapsDailyWeekly(recDef2, recDef1);
			} else if (pattern2.equals("M")) {
				return overlapsMonthlyWeekly(recDef2, recDef1);
			} else if(pattern2.equals("W")) {
				return overlapsWeeklyWeekly(recDef1, recDef2);
			} else if(pattern2.equals("Y")) {
				return overlapsWeeklyYearly(recDef1, recDef2);
			} 
		} else if(pattern1.equals("Y")) {
			if (pattern2.equals("D")) {
				return overlapsDailyYearly(recDef2, recDef1);
			} else if (pattern2.equals("M")) {
				return overlapsMonthlyYearly(recDef2, recDef1);
			} else if(pattern2.equals("W")) {
				return overlapsWeeklyYearly(recDef2, recDef1);
			} else if(pattern2.equals("Y")) {
				return overlapsYearlyYearly(recDef1, recDef2);
			}
		}
		// An unknown pattern code on either side counts as no overlap.
		return false;
	}
	
	/**
	 * The stored weekday is 1 for Monday through 6 for Saturday. Every other value, including 0
	 * and 7, maps to Sunday. The Calendar constants themselves start with SUNDAY.
	 */
	public static int toCalendarFormat(int dayOfWeek) {
		if (dayOfWeek==1) {
			return Calendar.MONDAY;
		} else if (dayOfWeek==2){
			return Calendar.TUESDAY;
		} else if (dayOfWeek==3){
			return Calendar.WEDNESDAY;
		} else if (dayOfWeek==4){
			return Calendar.THURSDAY;
		} else if (dayOfWeek==5){
			return Calendar.FRIDAY;
		} else if (dayOfWeek==6){
			return Calendar.SATURDAY;
		} else {
			//anything else is sunday
			return Calendar.SUNDAY;
		}
	}
	
	/**
	 * This maps 1-based months to Calendar's 0-based months. Any value other than 1..11 becomes
	 * DECEMBER.
	 */
	public static int toCalendarMonth(int jan1Format) {
		if (jan1Format==1) {
			return Calendar.JANUARY;
		} else if (jan1Format==2){
			return Calendar.FEBRUARY;
		} else if (jan1Format==3){
			return Calendar.MARCH;
		} else if (jan1Format==4){
			return Calendar.APRIL;
		} else if (jan1Format==5){
			return Calendar.MAY;
		} else if (jan1Format==6){
			return Calendar.JUNE;
		} else if (jan1Format==7){
			return Calendar.JULY;
		} else if (jan1Format==8){
			return Calendar.AUGUST;
		} else if (jan1Format==9){
			return Calendar.SEPTEMBER;
		} else if (jan1Format==10){
			return Calendar.OCTOBER;
		} else if (jan1Format==11){
			return Calendar.NOVEMBER;
		} else {
			//else it is 12
			return Calendar.DECEMBER;
		}
	}
	
	/**
	 * Determines if the two time ranges (hh:mm) overlap. Used internally.
	 * @param hoursStart1
	 * @param minStart1
	 * @param hoursEnd1
	 * @param minEnd1
	 * @param hoursStart2
	 * @param minStart2
	 * @param hoursEnd2
	 * @param minEnd2
	 * @return
	 */
	public static boolean timeRangeOverlaps(int hoursStart1, int minStart1, int hoursEnd1, int minEnd1,
			int hoursStart2, int minStart2, int hoursEnd2, int minEnd2) {
		// Only hour and minute are set. The remaining fields, including seconds and date, come
		// from the moment the first instance is created, and the others are clones of it.
		Calendar cal1s=TimeZoneUtils.getCalendarInstance();
		cal1s.set(Calendar.HOUR_OF_DAY, hoursStart1);
		cal1s.set(Calendar.MINUTE, minStart1);
		Calendar cal1e=(Calendar)cal1s.clone();
		cal1e.set(Calendar.HOUR_OF_DAY, hoursEnd1);
		cal1e.set(Calendar.MINUTE, minEnd1);
		Calendar cal2s=(Calendar)cal1s.clone();
		cal2s.set(Calendar.HOUR_OF_DAY, hoursStart2);
		cal2s.set(Calendar.MINUTE, minStart2);
		Calendar cal2e=(Calendar)cal1s.clone();
		cal2e.set(Calendar.HOUR_OF_DAY, hoursEnd2);
		cal2e.set(Calendar.MINUTE, minEnd2);
		// Ranges that only touch still count as overlapping. For example, 09:00-10:00 and
		// 10:00-11:00 overlap, because 10:00 is neither after nor before 10:00. Both ends are
		// inclusive.
		if (cal2s.after(cal1e) || cal2e.before(cal1s)) {
			//no overlap
			return false;
		} else {
			//must be an overlap
			return true;
		}
	}

	/**
	 * Returns equivalent calendar date object for DateHolder
	 * @param dth
	 * @return
	 */
	private static Calendar toCalendar(DateHolder dth) {
		Calendar cal=TimeZoneUtils.getCalendarInstance();
		// The DateHolder is converted through TypeUtils into a calendar from TimeZoneUtils, which
		// every comparison in this class relies on.
		cal.setTime(TypeUtils.toDate(dth));
		return cal;
	}
	
	private static boolean shouldBePresentDaily(Calendar calDay, IEntity recurrenceDef,
	        Calendar startDate) {
		String dailyOption=null;
		try{
			dailyOption=(String) recurrenceDef.getAttributeValue("DOption");
		} catch(Exception e) {}
		if (dailyOption==null) {
			//not ok! we cannot determine the daily option!
			System.err.println("Unable to determine dailyOption of the recurrence object "+recurrenceDef.getId()); 
			return false;
		}
		// Any DOption other than "d" means every workday.
		if (dailyOption.equals("d")) {
			Integer day=null;
			try {
				day=(Integer) recurrenceDef.getAttributeValue("DDay");
			} catch(Exception e) {}
			if (day==null){
				//not ok
				System.err.println("Unable to determine day of the recurrence object "+recurrenceDef.getId());
				return false;
			}
			
			int dayDiff=DateFunctionLibrary.getDayDifference(calDay.getTime(), startDate.getTime());
			// DDay is a step in days. For example, with DDay 3, days 3, 6, 9... after startDate
			// are present. A DDay of 0 throws ArithmeticException to the caller.
			if (dayDiff % day.intValue() ==0) {
				//we are OK!
				return true;
			}
		}
		
		//final option dailyOption is every workday
		else {
			//let's make sure it is not Saturday or Sunday ...
			int day = calDay.get(Calendar.DAY_OF_WEEK);
			// Every weekday after startDate qualifies, whatever the distance from it.
			if (day!=Calendar.SATURDAY && day != Calendar.SUNDAY) {
				return true;
			}
		}
		return false;
	}

	
	private static boolean shouldBePresentWeekly(Calendar calDay,
	        IEntity recurrenceDef, Calendar startDate) {
		//check the week difference
		Integer week=null;
		try {
			week=(Integer) recurrenceDef.getAttributeValue("WWeek");
		} catch(Exception e) {}
		if (week==null) {
			//not ok
			System.err.println("Unable to determine week of the recurrence object "+recurrenceDef.getId());
			return false;
		}
		
		//check if it is one of events weekly days
		String days=null;
		try {
			days=(String) recurrenceDef.getAttributeValue("WDays");
		} catch(Exception e){}
		if (days==null) {
			//not ok
			System.err.println("Unable to determine WEEKLY_DAYS of the recurrenceDef object "+recurrenceDef.getId());
			return false;
		}

		int weekDiff=DateFunctionLibrary.getWeekDifference(calDay.getTime(), startDate.getTime());
		// WWeek is a step in weeks. For example, with 2, weeks 0, 2, 4... from startDate's week
		// qualify. A WWeek of 0 throws ArithmeticException to the caller.
		if (weekDiff % week.intValue() ==0 ) {
			//we are OK for the weekly occurrence, now to the daily occurrence
			String tokens[] =days.split(";");
			// split never returns null. It gives an empty array only for separator-only text such
			// as ";". An empty WDays gives one empty token, and parsing it throws
			// NumberFormatException to the caller.
			if (tokens==null || tokens.length==0) {
				return false;
			}
			int dayOfWeek=calDay.get(Calendar.DAY_OF_WEEK);
			for(int i=0;i<tokens.length; i++) {
				// WDays holds ';'-separated weekday numbers, 1 for Monday, such as "1;3;5".
				int cf=toCalendarFormat(Integer.parseInt(tokens[i]));
				if (cf==dayOfWeek) {
					return true;
				}
			}
		}
		return false;
	}


	private static boolean shouldBePresentMonthly(Calendar calDay,
	        IEntity recurrenceDef, Calendar startDate) {
		String monthlyOption=null;
		try {
			monthlyOption=(String) recurrenceDef.getAttributeValue("MOption");
		} catch(Exception e){}
		if (monthlyOption==null) {
			//not ok! we cannot determine monthly option
			System.err.println("Unable to determine monthlyOption of the recurrence object "+recurrenceDef.getId());
			return false;
		}
		
		//check month
		Integer month=null;
		try {
			month=(Integer) recurrenceDef.getAttributeValue("MMonth");
		} catch(Exception e){}
		if (month==null) {
			//not ok!
			System.err.println("Unable to determine month of the recurrence object "+recurrenceDef.getId());
			return false;
		}
		
		//now we should see does the monthly option say it is on a specific day of the month or on a specific period in one of the months
		if (monthlyOption.equals("d")) {
			Integer day=null;
			try {
				day=(Integer) recurrenceDef.getAttributeValue("MDay");
			} catch(Exception e){}
			if (day==null) {
				//not ok
				System.err.println("Unable to determine day of the recurrence object "+recurrenceDef.getId());
				return false;
			}
			//check just that event should be every day x months...
			if (day.intValue()==calDay.get(Calendar.DAY_OF_MONTH)) {
				// MDay must equal the day of month. For example, 31 never matches in a 30-day
				// month. MMonth is the step in months, and 0 throws ArithmeticException.
				int monthDiff=DateFunctionLibrary.getMonthDifference(calDay.getTime(), startDate.getTime());
				if (monthDiff % month.intValue() == 0) {
					return true;
				}
			}
		} 
		
		//monthlyOption = every period
		else {
			//we need to know what the exact period is
			String period1=null;
			try {
				period1=(String) recurrenceDef.getAttributeValue("Per1");
			} catch(Exception e){}
			if (period1==null) {
				//not ok!
				System.err.println("Unable to determine period1 of the recurrence object "+recurrenceDef.getId());
				return false;
			}
			
			String period2=null;
			//now we need to know what the exact period is
			try{
				period2=(String) recurrenceDef.getAttributeValue("Per2");
			} catch(Exception e) {}
			if (period2==null) {
				//not ok
				System.err.println("Unable to determine period2 of the recurrence object "+recurrenceDef.getId());
				return false;
			}
			//check just that event should be every x months...
			int monthDiff=DateFunctionLibrary.getMonthDifference(calDay.getTime(), startDate.getTime());
			// With the period option, only the month step is checked here. isIn then decides the
			// day within the month.
			if (monthDiff % month.intValue() == 0) {
				//now check if it has to be on the specific day
				//that depends on the period type...
				return isIn(period1, period2, calDay);
			}
		}
		return false;
	}




	private static boolean shouldBePresentYearly(Calendar calDay,
	        IEntity recurrenceDef, Calendar startDate) {
		String yearlyOption=null;
		try {
			yearlyOption=(String) recurrenceDef.getAttributeValue("YOption");
		}catch(Exception e){}
		if(yearlyOption==null) {
			//not ok!
			System.err.println("Unable to determine yearlyOption of the recurrence object "+recurrenceDef.getId());
			return false;
		}
		//check the month
		String m=null;
		try {
			m=(String) recurrenceDef.getAttributeValue("YMonth");
		} catch(Exception e){}
		if(m==null) {
			//not ok!
			System.err.println("Unable to determine month of the recurrence object "+recurrenceDef.getId());
			return false;
		}
		// YMonth is stored as a String holding a 1-based month. MMonth, by contrast, is an Integer
		// month step.
		int month=toCalendarMonth(Integer.parseInt(m));
		//now check the day
		if (yearlyOption.equals("d")) {
			Integer day=null;
			try {
				day=(Integer) recurrenceDef.getAttributeValue("YDay");
			}catch(Exception e){}
			if (day==null) {
				//cannot determine day of year
				System.err.println("Unable to determine day of the recurrence object "+recurrenceDef.getId());
				return false;
			}
			// YDay and YMonth must both match. Every year qualifies, whatever its distance from
			// startDate.
			if (day.intValue()==calDay.get(Calendar.DAY_OF_MONTH) && month == calDay.get(Calendar.MONTH)) {
				//the day and month match, no check of the year difference is done
				return true;
			} else {
				return false;
			}
		}
		
		//yearly option type is every period
		else {
			String period1=null;
			//we need to know what the exact period is
			try {
				period1=(String) recurrenceDef.getAttributeValue("Per1");
			} catch(Exception e){}
			if (period1==null) {
				//not ok!
				System.err.println("Unable to determine period1 of the recurrence object "+recurrenceDef.getId());
				return false;
			}
			
			String period2=null;
			//now we need to know what the exact period is
			try{
				period2=(String) recurrenceDef.getAttributeValue("Per2");
			} catch(Exception e) {}
			if (period2==null) {
				//not ok
				System.err.println("Unable to determine period2 of the recurrence object "+recurrenceDef.getId());
				return false;
			}
			//check if month and period is OK
			if (month==calDay.get(Calendar.MONTH) && isIn(period1, period2, calDay)) {
				//the month and period match, no check of the year difference is done
				return true;
			} else {
				return false;
			}
		}
	}
	
	/**
	 * Checks if the given date is in the specified period (period1 is the ordinal "1".."4" or last,
	 * period2 is "D" for day, "W" for weekday, "E" for weekend day or the number of a week day)
	 * @param period1
	 * @param period2
	 * @param calDay
	 * @return
	 */
	private static boolean isIn(String period1, String period2, Calendar calDay) {
		//we need to first see if the period1 is not set to last
		int nmb=-1;
		// Any Per1 other than "1".."4" leaves nmb at -1 and means "last".
		if (period1.equals("1")) {
			//it says every first so nmb=1
			nmb=1;
		} else if(period1.equals("2")) {
			//it says every second so nmb=2
			nmb=2;
		} else if(period1.equals("3")) {
			//it says every third so nmb=3
			nmb=3;
		} else if(period1.equals("4")) {
			//it says every fourth so nmb=4
			nmb=4;
		}
		
		//nmb stays -1 only for "last". If it equals 1, 2, 3 or 4 it is the nth
		if (period2.equals("D")) {
			int day=calDay.get(Calendar.DAY_OF_MONTH);
			if (nmb > 0) {
				//it means it is the nth day at the beginning. so day should be nmb
				if (day==nmb) {
					return true; 
				} else {
					return false;
				}
			}
			else {
				//it means it is the last day of a month. so if the day is the last one of that month
				//we return true
				if (day == calDay.getActualMaximum(Calendar.DAY_OF_MONTH)) {
					// getActualMaximum gives the real month length, so "last day" is 28, 29, 30 or
					// 31.
					return true;
				} else {
					return false;
				}
			}
		} else if (period2.equals("W")) {
			//it is definitely not a weekday if it is a saturday or sunday
			int weekDay=calDay.get(Calendar.DAY_OF_WEEK);
			// Weekend days are never a weekday match.
			if (weekDay==Calendar.SATURDAY || weekDay==Calendar.SUNDAY) {
				return false;
			}
			int day=calDay.get(Calendar.DAY_OF_MONTH);
			// The nth weekday for n up to 4 can never fall after day 6, since at most one weekend
			// (2 days) comes before it. For example, if the 1st is a Saturday, the 4th weekday is
			// Thursday the 6th.
			if (nmb >0) {
				//we are interested in the nth weekday of the month
				if (day >6) {
					//it could not be a nth weekday, it is too deep in the month
					return false;
				} else {
					//count the weekend days before the given day and add the nth given in the event.
					//if the result equals the given day number that day is the nth weekday
					Calendar cal=(Calendar) calDay.clone();
					cal.set(Calendar.DAY_OF_MONTH, 1);
					int weekendNmb=0;
					while(cal.before(calDay)) {
						weekDay=cal.get(Calendar.DAY_OF_WEEK);
						if (weekDay==Calendar.SATURDAY || weekDay==Calendar.SUNDAY) {
							weekendNmb++;
						}
						cal.add(Calendar.DAY_OF_MONTH, 1);
					}
					// A day is the nth weekday when n-1 weekdays and weekendNmb weekend days lie
					// before it, so day-1 = (n-1)+weekendNmb, which gives day = weekendNmb+n. For
					// example, if the 1st is a Saturday, Monday the 3rd has 2 weekend days before
					// it, and 3 = 2+1 makes it the first weekday.
					if (day==weekendNmb+nmb) {
						return true;
					} else {
						return false;
					}
				}
			} else {
				//we are interested in the last weekday
				//first get the last month day
				Calendar lastDay=(Calendar) calDay.clone();
				lastDay.set(Calendar.DAY_OF_MONTH, calDay.getActualMaximum(Calendar.DAY_OF_MONTH));
				//now we need to find the last weekday before that, which will be the last weekday of the month 
				weekDay=lastDay.get(Calendar.DAY_OF_WEEK);
				//if the last day of the month is sunday, we subtract 2 days from it to get to
				//friday before
				if (weekDay==Calendar.SUNDAY) {
					// When the month ends on a Sunday, the last weekday is the Friday two days
					// before. When it ends on a Saturday, it is the Friday one day before.
					if (day==lastDay.get(Calendar.DAY_OF_MONTH)-2) {
						return true;
					} else {
						return false;
					}
				}
				//if the last day of the month is a saturday we subtract 1 day to get to friday before
				else if(weekDay==Calendar.SATURDAY) {
					if (day==lastDay.get(Calendar.DAY_OF_MONTH)-1) {
						return true;
					} else {
						return false;
					}
				}
				//but if the last day was a weekday it returns true only
				//if that exact day is given to the method
				else {
					if (day == lastDay.get(Calendar.DAY_OF_MONTH)) {
						return true;
					} else {
						return false;
					}
				}
				
			}
		
		} else if (period2.equals("E")) {
			//it is definitely not a weekend day if it is not a saturday or sunday
			int weekDay=calDay.get(Calendar.DAY_OF_WEEK);
			// Weekdays are never a weekend-day match.
			if (weekDay!=Calendar.SATURDAY && weekDay!=Calendar.SUNDAY) {
				return false;
			}
			int day=calDay.get(Calendar.DAY_OF_MONTH);
			if (nmb >0) {
				//we are interested in the nth weekend day of the month
				Calendar cal=(Calendar) calDay.clone();
				//set the day to first in the month
				cal.set(Calendar.DAY_OF_MONTH, 1);
				//now count weekend days before the given day
				int weekendNmb=0;
				// The nth weekend day has n-1 weekend days before it. For example, if the 1st is a
				// Sunday, the 1st is the first weekend day and Saturday the 7th is the second.
				while(cal.before(calDay)) {
					weekDay=cal.get(Calendar.DAY_OF_WEEK);
					if (weekDay==Calendar.SATURDAY || weekDay==Calendar.SUNDAY) {
						weekendNmb++;
					}
					cal.add(Calendar.DAY_OF_MONTH, 1);
				}
				//the nth weekend day has n-1 weekend days before it
				if (weekendNmb==nmb-1) {
					return true;
				} else {
					return false;
				}
			} else {
				//we are interested in the last weekend day
				//first get the last month day
				Calendar lastDay=(Calendar) calDay.clone();
				lastDay.set(Calendar.DAY_OF_MONTH, calDay.getActualMaximum(Calendar.DAY_OF_MONTH));
				weekDay=lastDay.get(Calendar.DAY_OF_WEEK);
				//if the last day of the month is a weekday, there must be no weekend day between the given day and the end of the month
				if (weekDay!=Calendar.SUNDAY && weekDay!=Calendar.SATURDAY) {
					// The month ends on a weekday, so calDay is the last weekend day only if no
					// Saturday or Sunday follows it before month end. The loop stops before
					// lastDay, since that day is known to be a weekday.
					Calendar cal=(Calendar) calDay.clone();
					cal.add(Calendar.DAY_OF_MONTH, 1);
					while (cal.before(lastDay)) {
						weekDay=cal.get(Calendar.DAY_OF_WEEK);
						//a later weekend day exists
						if (weekDay==Calendar.SATURDAY || weekDay==Calendar.SUNDAY) {
							return false;
						}
						cal.add(Calendar.DAY_OF_MONTH, 1);
					}
					return true;
				}
				//otherwise the last day of the month is the last weekend day
				else {
					if (day==lastDay.get(Calendar.DAY_OF_MONTH)) {
						return true;
					} else {
						return false;
					}
				}
			}
		} else {
			//otherwise we are interested in a specific week day
			int dayOfWeek=Integer.parseInt(period2);
			//now dayOfWeek 1 will mean Calendar.MONDAY, dayOfWeek=2 will mean calendar.TUESDAY ...
			
			//select it as the format of the iteration day
			int weekDay=toCalendarFormat(dayOfWeek);
			//get the current day value for comparing
			int dw=calDay.get(Calendar.DAY_OF_WEEK);
			//is the day of week equal?
			if (dw!=weekDay) {
				//week day is not ok
				return false;
			}
			//ok so it is that day of the week if it is on a nth day
			if (nmb >0) {
				Calendar firstDay=(Calendar) calDay.clone();
				//set the day to first in the month
				firstDay.set(Calendar.DAY_OF_MONTH, 1);
				//count the same week days earlier in this month, a week at a time
				int dayNmb=0;
				Calendar cal=(Calendar) calDay.clone();
				// Stepping back a week at a time counts the same weekday earlier in the month,
				// with the 1st inclusive. For example, for Tuesday the 15th it counts the 8th and
				// the 1st, so dayNmb is 2 and the day is the third Tuesday. equals() works here
				// because both calendars are clones that share time of day and settings.
				cal.add(Calendar.DAY_OF_MONTH, -7);
				while(cal.after(firstDay) || cal.equals(firstDay)) {
					dayNmb++;
					cal.add(Calendar.DAY_OF_MONTH, -7);
				}
				//the nth occurrence has n-1 earlier ones
				if (dayNmb==nmb-1) {
					return true;
				} else {
					return false;
				}
			}
			else{
				//we are interested in the last such day of the week this month
				//it is the last one if a week later is already another month
				Calendar cal=(Calendar) calDay.clone();
				// This is the last such weekday if the same weekday a week later falls in another
				// month.
				cal.add(Calendar.DAY_OF_MONTH, 7);
				//get months
				if (cal.get(Calendar.MONTH)!=calDay.get(Calendar.MONTH)) {
					return true;
				} else {
					return false;
				}
			}
		}
	}
	
	
	/**
	 * Returns the calendar object of the first recurrence of the event starting at given day.
	 * @param startDate
	 * @param recurrenceDef
	 * @return null if none found
	 */
	private static Calendar getNextRecurringDaily(Calendar startDate,
			IEntity recurrenceDef) {
		String dailyOption=null;
		try{
			dailyOption=(String) recurrenceDef.getAttributeValue("DOption");
		} catch(Exception e){}
		if (dailyOption==null) {
			//not ok! we cannot determine the daily option
			System.err.println("Unable to determine dailyOption of the recurrence object "+recurrenceDef.getId());
			return null;
		}
		if (dailyOption.equals("d")) {
			Integer day=null;
			try {
				day=(Integer) recurrenceDef.getAttributeValue("DDay");
			} catch(Exception e){}
			if (day==null){
				//not ok
				System.err.println("Unable to determine day of the recurrence object "+recurrenceDef.getId());
				return null;
			}
			// The next date is startDate plus DDay days. It is not checked against the workday
			// option or the excluded days.
			Calendar cal=(Calendar) startDate.clone();
			cal.add(Calendar.DAY_OF_MONTH, day);
			return cal;
		}
		//else dailyOption = every_workday
		else {
			//we should construct a fake day and start to count this until we find a working day
			Calendar cal=(Calendar) startDate.clone();
			// A weekday always appears within 3 steps, from Friday to Monday, so this loop always
			// returns and the null below is never reached.
			for (int i=0; i<7; i++) {
				cal.add(Calendar.DAY_OF_MONTH, 1);
				int day = cal.get(Calendar.DAY_OF_WEEK);
				if (day!=Calendar.SATURDAY && day != Calendar.SUNDAY) {
					return cal;
				}
			}
			return null;
		}
	}


	private static Calendar getNextRecurringWeekly(Calendar startDate,
			IEntity recurrenceDef) {
		//check the week difference
		Integer week=null;
		try {
			week=(Integer) recurrenceDef.getAttributeValue("WWeek");
		} catch(Exception e) {}
		if (week==null) {
			//not ok
			System.err.println("Unable to determine week of the recurrence object "+recurrenceDef.getId());
			return null;
		}
		
		//check if it is one of events weekly days
		String days=null;
		try {
			days=(String) recurrenceDef.getAttributeValue("WDays");
		} catch(Exception e){}
		if (days==null) {
			//not ok
			System.err.println("Unable to determine WEEKLY_DAYS of the recurrenceDef object "+recurrenceDef.getId());
			return null;
		}
		//first look for one of the weekly days in the rest of the current week,
		//otherwise in the week that is the given number of weeks later
		String tokens[] =days.split(";");
		if (tokens==null || tokens.length==0) {
			return null;
		}
		//now locate 
		Calendar cal=(Calendar) startDate.clone();
		// Where the current week ends depends on the calendar's first day of week. Only the
		// remaining days of that week are scanned.
		int weekNo=cal.get(Calendar.WEEK_OF_YEAR);
		for (int i=0; i<7; i++) {
			cal.add(Calendar.DAY_OF_MONTH, 1);
			if (cal.get(Calendar.WEEK_OF_YEAR)!=weekNo) {
				//we switched to the next week
				break;
			}
			int dayOfWeek=cal.get(Calendar.DAY_OF_WEEK);
			for (int j=0; j<tokens.length;j++) {
				int cf=toCalendarFormat(Integer.parseInt(tokens[j]));
				if (cf==dayOfWeek) {
					//just return!
					return cal;
				}
			}
		}
		//no luck searching through this week...
		//now add the number of weeks to the number of week of year
		int wv=week.intValue();
		//switch to next week
		if (wv>1) {
			cal.add(Calendar.DAY_OF_MONTH, 7*(wv-1));
		}
		//subtracts one day 
		cal.add(Calendar.DAY_OF_MONTH, -1);
		// After the first scan breaks, cal is on the first day of the next week. Adding
		// 7*(WWeek-1) moves it to the first day of the week WWeek weeks after startDate's week,
		// and stepping back one day lets this loop's pre-increment check exactly those 7 days. For
		// example, with WWeek 2 and Monday-based weeks, it checks Monday to Sunday two weeks on.
		// With WWeek 1 or less, no jump is made.
		for (int i=0; i<7; i++) {
			cal.add(Calendar.DAY_OF_MONTH, 1);
			int dayOfWeek=cal.get(Calendar.DAY_OF_WEEK);
			for (int j=0; j<tokens.length;j++) {
				int cf=toCalendarFormat(Integer.parseInt(tokens[j]));
				if (cf==dayOfWeek) {
					//just return!
					return cal;
				}
			}
			
		}
		//no occurrences
		return null;
	}


	private static Calendar getNextRecurringMonthly(Calendar startDate,
			IEntity recurrenceDef) {
		String monthlyOption=null;
		try {
			monthlyOption=(String) recurrenceDef.getAttributeValue("MOption");
		} catch(Exception e){}
		if (monthlyOption==null) {
			//not ok! we cannot determine monthly option
			System.err.println("Unable to determine monthlyOption of the recurrence object "+recurrenceDef.getId());
			return null;
		}
		
		//check month
		Integer month=null;
		try {
			month=(Integer) recurrenceDef.getAttributeValue("MMonth");
		} catch(Exception e){}
		if (month==null) {
			//not ok!
			System.err.println("Unable to determine month of the recurrence object "+recurrenceDef.getId());
			return null;
		}
		
		//now we should see does the monthly option say it is on a specific day of the month or on a specific period in one of the months
		if (monthlyOption.equals("d")) {
			Integer day=null;
			try {
				day=(Integer) recurrenceDef.getAttributeValue("MDay");
			} catch(Exception e){}
			if (day==null) {
				//not ok
				System.err.println("Unable to determine day of the recurrence object "+recurrenceDef.getId());
				return null;
			}
			//else ok
			int m=month.intValue();
			Calendar cal=(Calendar)startDate.clone();
			cal.set(Calendar.DAY_OF_MONTH, 1);
			//check if it is the current month
			if (m!=1 || day.intValue()<=startDate.get(Calendar.DAY_OF_MONTH)) {
				// With a month step other than 1, the next date always jumps m months, even if
				// MDay is still ahead in the current month. With step 1, it jumps only when MDay
				// is on or before startDate. For example, start 10 March with MDay 15 gives 15 March for
				// step 1 and 15 May for step 2.
				cal.add(Calendar.MONTH, m);
			}
			// A month without MDay is skipped, as shouldBePresent skips it; none in a year gives null.
			for (int i=0; day.intValue()>cal.getActualMaximum(Calendar.DAY_OF_MONTH); i++) {
				if (i==12) {
					return null;
				}
				cal.add(Calendar.MONTH, m);
			}
			cal.set(Calendar.DAY_OF_MONTH, day);
			return cal;
		} 
		
		//monthlyOption = every period
		else {
			//we need to know what the exact period is
			String period1=null;
			try {
				period1=(String) recurrenceDef.getAttributeValue("Per1");
			} catch(Exception e){}
			if (period1==null) {
				//not ok!
				System.err.println("Unable to determine period1 of the recurrence object "+recurrenceDef.getId());
				return null;
			}
			
			String period2=null;
			//now we need to know what the exact period is
			try{
				period2=(String) recurrenceDef.getAttributeValue("Per2");
			} catch(Exception e) {}
			if (period2==null) {
				//not ok
				System.err.println("Unable to determine period2 of the recurrence object "+recurrenceDef.getId());
				return null;
			}
			//check just that event should be every x months... which means add months to the startDate
			int m=month.intValue();
			Calendar cal=(Calendar) startDate.clone();
			// Only a step of 1 lets the current month supply the next date, and only if it is
			// strictly after startDate. Otherwise the period day is taken m months later.
			if (m==1) {
				//check if we can find the date in this month
				Calendar next=getPeriodDay(period1, period2, cal);
				if (next!=null && next.after(startDate)) {
					return next;
				}
			}
			cal.add(Calendar.MONTH, m);
			return getPeriodDay(period1, period2, cal);
		}
	}


	private static Calendar getNextRecurringYearly(Calendar startDate,
			IEntity recurrenceDef) {
		String yearlyOption=null;
		try {
			yearlyOption=(String) recurrenceDef.getAttributeValue("YOption");
		}catch(Exception e){}
		if(yearlyOption==null) {
			//not ok!
			System.err.println("Unable to determine yearlyOption of the recurrence object "+recurrenceDef.getId());
			return null;
		}
		//check the month
		String m=null;
		try {
			m=(String) recurrenceDef.getAttributeValue("YMonth");
		} catch(Exception e){}
		if(m==null) {
			//not ok!
			System.err.println("Unable to determine month of the recurrence object "+recurrenceDef.getId());
			return null;
		}
		int month=toCalendarMonth(Integer.parseInt(m));
		//now check the day
		if (yearlyOption.equals("d")) {
			Integer day=null;
			try {
				day=(Integer) recurrenceDef.getAttributeValue("YDay");
			}catch(Exception e){}
			if (day==null) {
				//cannot determine day of year
				System.err.println("Unable to determine day of the recurrence object "+recurrenceDef.getId());
				return null;
			}
			// DAY_OF_MONTH is set before MONTH on a clone of startDate, so the year stays the
			// same. A date not strictly after startDate moves one year on.
			Calendar cal=(Calendar) startDate.clone();
			cal.set(Calendar.DAY_OF_MONTH, day);
			cal.set(Calendar.MONTH, month);
			if (cal.after(startDate)) {
				return cal;
			} else {
				cal.add(Calendar.YEAR, 1);
				return cal;
			}
		}
		//yearly option type is every period
		else {
			String period1=null;
			//we need to know what the exact period is
			try {
				period1=(String) recurrenceDef.getAttributeValue("Per1");
			} catch(Exception e){}
			if (period1==null) {
				//not ok!
				System.err.println("Unable to determine period1 of the recurrence object "+recurrenceDef.getId());
				return null;
			}
			
			String period2=null;
			//now we need to know what the exact period is
			try{
				period2=(String) recurrenceDef.getAttributeValue("Per2");
			} catch(Exception e) {}
			if (period2==null) {
				//not ok
				System.err.println("Unable to determine period2 of the recurrence object "+recurrenceDef.getId());
				return null;
			}
			//check if it is in month
			Calendar cal=(Calendar)startDate.clone();
			// The period day in YMonth of startDate's year is used only if it is strictly after
			// startDate. Otherwise the same month next year is used.
			cal.set(Calendar.DAY_OF_MONTH, 1);
			cal.set(Calendar.MONTH, month);
			Calendar next=getPeriodDay(period1, period2, cal);
			if (next!=null && next.after(startDate)) {
				return next;
			} else {
				cal.add(Calendar.YEAR,1);
				return getPeriodDay(period1, period2, cal);
			}
		}

	}
	
	/**
	 * Returns the calendar object of the given period day in the month of the given day.
	 * @param period1
	 * @param period2
	 * @param calDay
	 * @return null if none found
	 */
	private static Calendar getPeriodDay(String period1, String period2, Calendar calDay) {
		//we need to first see if the period1 is not set to last
		int nmb=-1;
		if (period1.equals("1")) {
			//it says every first so nmb=1
			nmb=1;
		} else if(period1.equals("2")) {
			//it says every second so nmb=2
			nmb=2;
		} else if(period1.equals("3")) {
			//it says every third so nmb=3
			nmb=3;
		} else if(period1.equals("4")) {
			//it says every fourth so nmb=4
			nmb=4;
		}
		
		//nmb stays -1 only for "last". If it equals 1, 2, 3 or 4 it is the nth
		if (period2.equals("D")) {
			Calendar cal=(Calendar)calDay.clone();
			if (nmb>0) {
				// For "D", Per1 "1".."4" is simply that day of month, and "last" is the month's
				// final day.
				cal.set(Calendar.DAY_OF_MONTH, nmb);
			} else {
				cal.set(Calendar.DAY_OF_MONTH, calDay.getActualMaximum(Calendar.DAY_OF_MONTH));
			}
			return cal;
		} else if (period2.equals("W")) {
			Calendar cal=(Calendar)calDay.clone();
			if (nmb >0) {
				//we are interested in the nth weekday of the month
				//set the iterating day to start from beginning
				cal.set(Calendar.DAY_OF_MONTH, 1);
				//step back one day so the first day of the month is counted too
				cal.add(Calendar.DAY_OF_MONTH, -1);
				int weekdayNmb=0;
				// 7 days always hold the 4th weekday, so for Per1 "1".."4" this loop returns
				// before falling through to null.
				for(int i=0; i<7; i++) {
					cal.add(Calendar.DAY_OF_MONTH, 1);
					int weekDay=cal.get(Calendar.DAY_OF_WEEK);
					if (weekDay != Calendar.SATURDAY && weekDay!=Calendar.SUNDAY){
						//workday
						weekdayNmb++;
					}
					if (weekdayNmb == nmb) {
						return cal;
					}
				}
			} else {
				//we are interested in the last weekday
				//first get the last month day
				cal.set(Calendar.DAY_OF_MONTH, calDay.getActualMaximum(Calendar.DAY_OF_MONTH));
				int weekDay=cal.get(Calendar.DAY_OF_WEEK);
				if (weekDay==Calendar.SUNDAY) {
					// This steps back from a Sunday or Saturday month end to the Friday.
					cal.add(Calendar.DAY_OF_MONTH, -2);
				} else if(weekDay==Calendar.SATURDAY) {
					cal.add(Calendar.DAY_OF_MONTH, -1);
				} 
				return cal;
			}
		} else if (period2.equals("E")) {
			Calendar cal=(Calendar)calDay.clone();
			if (nmb >0) {
				//we are interested in the nth weekend day of the month
				cal.set(Calendar.DAY_OF_MONTH, 1);
				//step back one day so the first day of the month is counted too
				cal.add(Calendar.DAY_OF_MONTH, -1);
				int weekendNmb=0;
				// 14 days always hold the 4th weekend day. The latest case is a month starting on
				// Monday, where it is Sunday the 14th.
				for(int i=0; i<14; i++) {
					cal.add(Calendar.DAY_OF_MONTH, 1);
					int weekDay=cal.get(Calendar.DAY_OF_WEEK);
					if (weekDay==Calendar.SATURDAY || weekDay==Calendar.SUNDAY) {
						weekendNmb++;
					}
					if (weekendNmb == nmb) {
						return cal;
					}
				}
			} else {
				//we are interested in the last weekend day
				//first get the last month day
				cal.set(Calendar.DAY_OF_MONTH, calDay.getActualMaximum(Calendar.DAY_OF_MONTH));
				int weekDay=cal.get(Calendar.DAY_OF_WEEK);
				if (weekDay==Calendar.SUNDAY || weekDay==Calendar.SATURDAY) {
					//the last day of the month is a weekend day itself
					return cal;
				} else {
					// From a weekday, at most 5 steps back reach a Sunday, so this loop always
					// returns and the null below is never reached.
					for (int i= 1; i<7; i++) {
						//go back one day
						cal.add(Calendar.DAY_OF_MONTH, -1);
						weekDay=cal.get(Calendar.DAY_OF_WEEK);
						//and check if it is saturday or sunday, because we want the last weekend day
						if (weekDay == Calendar.SUNDAY || weekDay==Calendar.SATURDAY) {
							return cal;
						}
					}
					//unable to find weekend?
					return null;
				}
				
			}
		}
		else {
			//period2 is simply a number which means a week day
			int weekDay=toCalendarFormat(Integer.parseInt(period2));
			Calendar cal=(Calendar)calDay.clone();
			if (nmb >0) {
				//we are interested in the nth such week day of this month
				//set the cursor at beginning of the month
				cal.set(Calendar.DAY_OF_MONTH, 1);
				//step back one day so the first day of the month is counted too
				cal.add(Calendar.DAY_OF_MONTH, -1);
				// The 4th occurrence of any weekday is at most day 28, so 30 steps always reach it
				// for Per1 "1".."4".
				int dayNmb=0;
				//search for 30 Days
				for(int i=0; i<30; i++) {
					cal.add(Calendar.DAY_OF_MONTH, 1);
					int dayOfWeek=cal.get(Calendar.DAY_OF_WEEK);
					if (dayOfWeek==weekDay) {
						dayNmb++;
					}
					if (dayNmb == nmb) {
						return cal;
					}
				}
				
			} else {
				//we are interested in the last such week day
				//first get the last month day
				cal.set(Calendar.DAY_OF_MONTH, calDay.getActualMaximum(Calendar.DAY_OF_MONTH));
				// If the last day is not the wanted weekday, at most 6 steps back always reach it.
				int weekDayGot=cal.get(Calendar.DAY_OF_WEEK);
				if (weekDay==weekDayGot) {
					//the last day of this month is the wished week day
					return cal;
				} else {
					//otherwise check the previous days (starting from the last day of month)...
					for (int i= 1; i<7; i++) {
						//go back one day
						cal.add(Calendar.DAY_OF_MONTH, -1);
						//and check again if it is on the day of the week
						if (weekDay ==cal.get(Calendar.DAY_OF_WEEK)) {
							return cal;
						}
					}
					//unable to find the week day?
					return null;
				}
				
			}
		}
		//no matching day found
		return null;
	}
	
	//the methods that follow determine if recurrences of two periods overlap 
	private static boolean overlapsDailyDaily(IEntity recDef1, IEntity recDef2) throws Exception {
		// For these pairs, passing the time and date-range checks is enough to count as
		// overlapping.
		return true;
	}
	
	private static boolean overlapsDailyMonthly(IEntity recDef1, IEntity recDef2) throws Exception {
		return true;
	}
	
	private static boolean overlapsDailyWeekly(IEntity recDef1, IEntity recDef2) throws Exception {
		String do1=(String) recDef1.getAttributeValue("DOption");
		if (do1.equals("d")) {
			//it might be every x day so it can overlap 
			return true;
		} else {
			//every working day ...
			//it might overlap if not only on weekends
			String weeklyDays=(String) recDef2.getAttributeValue("WDays");
			// Only a WDays entry that maps to Monday..Friday can coincide with a workday event.
			String tokens[] =weeklyDays.split(";");
			if(tokens==null || tokens.length==0) {
				return false;
			}
			for (int i=0; i<tokens.length; i++) {
				int cf=toCalendarFormat(Integer.parseInt(tokens[i]));
				if (cf!=Calendar.SATURDAY && cf!=Calendar.SUNDAY) {
					//one workday found
					return true;
				}
			}
			return false;
		}
	}
	
	private static boolean overlapsDailyYearly(IEntity recDef1, IEntity recDef2) throws Exception {
		return true;
	}
	
	private static boolean overlapsMonthlyMonthly(IEntity recDef1, IEntity recDef2) throws Exception {
		String mo1=(String) recDef1.getAttributeValue("MOption");
		String mo2=(String) recDef2.getAttributeValue("MOption");
		if (mo1==null || mo2==null) {
			//we cannot get them so it cannot overlap
			return false;
		}
		//may monthly be on the same day? ;)
		if (mo1.equals("d") && mo2.equals("d")) {
			Integer day1=(Integer) recDef1.getAttributeValue("MDay");
			Integer day2=(Integer) recDef2.getAttributeValue("MDay");
			if (day1!=null && day2!=null) {
				if (day1.intValue()==day2.intValue()) {
					return true;
				}
			}
		}
		// This also runs when both are day options with different MDay. It then reads Per1 and
		// Per2 of the other definition and returns false if either is null.
		if (mo1.equals("d")) {
			//check if month 2 day can be on the day from recDef1
			return overlapsDayAndOther(recDef1, recDef2, false);
		} else if (mo2.equals("d")) {
			return overlapsDayAndOther(recDef2, recDef1, false);
		} else {
			//check period determinism
			String period21=(String) recDef1.getAttributeValue("Per2");
			String period22=(String) recDef2.getAttributeValue("Per2");
			if (period21!=null && period22!=null) {
				if (period21.equals(period22)) {
					//if we know at least one of them is on the included month
					Integer m1=(Integer) recDef1.getAttributeValue("MMonth");
					if (m1==null) {
						return false;
					}
					// With a month step other than 1 in recDef1, the same Per2 counts as
					// overlapping whatever the Per1 values.
					if (m1.intValue()!=1) {
						return true;
					} else {
						//else the period1 should be the same
						String period11=(String)recDef1.getAttributeValue("Per1");
						String period12=(String)recDef2.getAttributeValue("Per1");
						if (period11==null || period12==null) {
							return false;
						}
						//else check if they are the same there to get some overlap
						if (period11.equals(period12)) {
							return true;
						} else {
							return false;
						}
					}
				} else {
					//overlap sometime?
					return true;
				}
			}
		}
		//the periods are missing
		return false;
	}
	
	/**
	 * Determines if the event recDef1 that is on a specific day of the month or year (isYearlyDay
	 * decides which) can be on the same day as the period of recDef2.
	 * @param recDef1
	 * @param recDef2
	 * @param isYearlyDay
	 * @return
	 * @throws Exception
	 */
	private static boolean overlapsDayAndOther(IEntity recDef1, IEntity recDef2, boolean isYearlyDay) throws Exception {
		Integer day1=(Integer) recDef1.getAttributeValue(isYearlyDay?"YDay": "MDay");
		String period1=(String) recDef2.getAttributeValue("Per1");
		String period2=(String) recDef2.getAttributeValue("Per2");
		if (period2==null || period1==null) {
			//hey this is not ok...
			return false;
		}
		//if period2 is the nth day of the month, it can only be on that same day
		if (period2.equals("D") && !period1.equals("5")) {
			// A Per2 of "D" with Per1 "1".."4" fixes the day of month, so only an equal day number
			// coincides. A Per1 of "5" skips this and counts as a possible overlap.
			int d1=day1.intValue();
			if ((d1==1 && period1.equals("1")) || (d1==2 && period1.equals("2")) ||
					(d1==3 && period1.equals("3")) || (d1==4 && period1.equals("4"))) {
				return true;
			} else {
				//it is not possible
				return false;
			}
		}
		//any other period might be on the given day
		return true;
	}
	
	private static boolean overlapsMonthlyWeekly(IEntity recDef1, IEntity recDef2) throws Exception {
		return true;
	}
	
	private static boolean overlapsMonthlyYearly(IEntity recDef1, IEntity recDef2) throws Exception {
		String mo1=(String) recDef1.getAttributeValue("MOption");
		String yo2=(String) recDef2.getAttributeValue("YOption");
		if (mo1==null || yo2==null) {
			//we cannot get them so it cannot overlap
			return false;
		}
		//may monthly be on the same day as yearly? ;)
		if (mo1.equals("d") && yo2.equals("d")) {
			Integer day1=(Integer) recDef1.getAttributeValue("MDay");
			Integer day2=(Integer) recDef2.getAttributeValue("YDay");
			if (day1!=null && day2!=null) {
				if (day1.intValue()==day2.intValue()) {
					//true, but does the month match?
					return true;
				}
			}
		}
		if (mo1.equals("d")) {
			//check if yearly day can be on one of monthly days
			return overlapsDayAndOther(recDef1, recDef2, false);
		} else if (yo2.equals("d")) {
			return overlapsDayAndOther(recDef2, recDef1, true);
		} else {
			//check period determinism
			String period21=(String) recDef1.getAttributeValue("Per2");
			String period22=(String) recDef2.getAttributeValue("Per2");
			if (period21!=null && period22!=null) {
				if (period21.equals(period22)) {
					//if we know at least one of them is on the included month
					Integer m1=(Integer) recDef1.getAttributeValue("MMonth");
					if (m1.intValue()!=1) {
						return true;
					} else {
						//else the period1 should be the same
						String period11=(String) recDef1.getAttributeValue("Per1");
						String period12=(String) recDef2.getAttributeValue("Per1");
						if (period11==null || period12==null) {
							return false;
						}
						//else check if they are the same there to get some overlap
						if (period11.equals(period12)) {
							return true;
						} else {
							return false;
						}
					}
				} else {
					//overlap sometime?
					return true;
				}
			}
		}
		//the periods are missing
		return false;
	}
	
	private static boolean overlapsWeeklyWeekly(IEntity recDef1, IEntity recDef2) throws Exception {
		String weeklyDays=(String) recDef1.getAttributeValue("WDays");
		String tokens1[] =weeklyDays.split(";");
		if (tokens1==null || tokens1.length==0) {
			return false;
		}
		String weeklyDays2=(String) recDef2.getAttributeValue("WDays");
		String tokens2[] =weeklyDays2.split(";");
		if (tokens2==null || tokens2.length==0) {
			return false;
		}
		//they should overlap on any day
		for (int i=0; i<tokens1.length; i++) {
			for (int j=0; j<tokens2.length; j++) {
				// Weekdays are compared as text, so "1" and "01" do not match.
				if (tokens1[i].equals(tokens2[j])) {
					//they are on the same weekday
					return true;
				}
			}
		}
		return false;
	}
	
	private static boolean overlapsWeeklyYearly(IEntity recDef1, IEntity recDef2) throws Exception {
		return true;
	}
	
	private static boolean overlapsYearlyYearly(IEntity recDef1, IEntity recDef2) throws Exception {
		String yo1=(String) recDef1.getAttributeValue("YOption");
		String yo2=(String) recDef2.getAttributeValue("YOption");
		if (yo1==null || yo2==null) {
			//we cannot get them so it cannot overlap
			return false;
		}
		//may yearly be on the same day? ;)
		if (yo1.equals("d") && yo2.equals("d")) {
			Integer day1=(Integer) recDef1.getAttributeValue("YDay");
			Integer day2=(Integer) recDef2.getAttributeValue("YDay");
			if (day1!=null && day2!=null) {
				if (day1.intValue()==day2.intValue()) {
					//true, but does the month match?
					return true;
				}
			}
		}
		if (yo1.equals("d")) {
			return overlapsDayAndOther(recDef1, recDef2, true);
		} else if (yo2.equals("d")) {
			return overlapsDayAndOther(recDef2, recDef1, true);
		} else {
			//check period determinism
			String period21=(String) recDef1.getAttributeValue("Per2");
			String period22=(String) recDef2.getAttributeValue("Per2");
			if (period21!=null && period22!=null) {
				if (period21.equals(period22)) {
					//the period1 should be the same
						String period11=(String) recDef1.getAttributeValue("Per1");
						String period12=(String) recDef2.getAttributeValue("Per1");
						if (period11==null || period12==null) {
							return false;
						}
						//else check if they are the same there to get some overlap
						if (period11.equals(period12)) {
							return true;
						} else {
							return false;
						}
				} else {
					//overlap sometime?
					return true;
				}
			}
		}
		//the periods are missing
		return false;
	}
	

}
