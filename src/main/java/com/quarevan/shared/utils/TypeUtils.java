package com.quarevan.shared.utils;

import com.quarevan.shared.docengines.DocEngineInstruction;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.sql.Blob;
import java.sql.Clob;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.openadaptor.dataobjects.DOType;
import org.openadaptor.dataobjects.DataObject;
import org.openadaptor.dataobjects.SDOType;
import org.openadaptor.dataobjects.SimpleDataObject;
import org.openadaptor.util.DateHolder;
import org.openadaptor.util.DateTimeHolder;
import org.openadaptor.util.TimeZoneUtils;

/**
 * Utility functions for working with types
 *
 */
public class TypeUtils {

	/**
	 * Convert the hours and minutes from one timezone into a new DateTimeHolder
	 * @param dth The existing timestamp
	 * @param timezone The id of the timezone to convert to
	 * @return The converted timestamp, or the input timestamp if it cannot be converted
	 */
	public static DateTimeHolder convertTime(DateTimeHolder dth, String timezone) {

		// A null or blank id returns the input unchanged. Otherwise the input's instant is set
		// into a calendar for the target zone, and a new holder is built from that calendar. If
		// building fails, the input is returned.
		if (timezone == null || timezone.trim().length() == 0)
			return dth;
		
		// Convert the date time holder to a date associated with the timezone
		TimeZone tz = TimeZone.getTimeZone(timezone);
		if (tz == null || (tz.getID().equals("GMT") && !timezone.equals("GMT"))) {
			System.err
					.println("Invalid timezone id "
							+ timezone);
			return dth;
		}

		// Only the zone of this calendar matters. The zone is replaced before the time is set.
		Calendar cal = Calendar.getInstance();
		cal.setTimeZone(tz);
		cal.setTime(toDate(dth));
		try {
			return new DateTimeHolder(cal);
		} catch (Exception e) {
			return dth;
		}

	}
	
	/**
	 * Convert a timestamp in a given timezone to a timestamp that is the equivalent in the current timezone
	 * @param dth The input timestamp
	 * @param timezone the timezone of the input timestamp
	 * @return The converted timestamp
	 */
	public static DateTimeHolder convertTimeToCurrent(DateTimeHolder dth, String timezone) {

		// Convert the date time holder to a date associated with the timezone
		TimeZone tz = TimeZone.getTimeZone(timezone);
		if (tz == null || (tz.getID().equals("GMT") && !timezone.equals("GMT"))) {
			System.err
					.println("Invalid timezone id "
							+ timezone);
			return dth;
		}

		// The holder's fields are taken as wall-clock time in the given zone. The same instant is
		// then loaded into the calendar from TimeZoneUtils. Unlike convertTime, a blank id is not
		// handled separately.
		Calendar cal = Calendar.getInstance();
		cal.setTimeZone(tz);
		setIntoCalendar(dth,cal);
		Calendar curCal = TimeZoneUtils.getCalendarInstance();
		curCal.setTime(cal.getTime());
		try {
			return new DateTimeHolder(curCal);
		} catch (Exception e) {
			return dth;
		}

	}
	
	/**
	 * Convert a value to a given type
	 * @param inputValue The value to convert
	 * @param requiredClass The class to convert to
	 * @param format A String describing how to convert the input value to a String (if necessary)
	 * 			     Format strings for non-strings are; for dates, a SimpleDateFormat string, for numbers a String of # and 0's
	 *                that describes how the output should be formatted e.g. "0.00" means format as a number with two decimal places 
	 * @return The converted object
	 */
	public static Object convertValue(Object inputValue, Class requiredClass, String format) {
		// This passes forPresentation as false, so number patterns are not applied when formatting
		// to String. They are still used when parsing a String into a number.
		return convertValue(inputValue, requiredClass, format, false);
	}

	
	/**
	 * Convert a value to a given type
	 * @param inputValue The value to convert
	 * @param requiredClass The class to convert to
	 * @param format A String describing how to convert the input value to a String (if necessary)
	 * 			     Format strings for non-strings are; for dates, a SimpleDateFormat string, for numbers a String of # and 0's
	 *               that describes how the output should be formatted e.g. "0.00" means format as a number with two decimal places 
	 * @param forPresentation true if the value is for presentation, false if the format string should not be applied.
	 * @return The converted object
	 */
	public static Object convertValue(Object inputValue, Class requiredClass, String format, boolean forPresentation) {
		
		
		// A null target class means no conversion is done.
		if (requiredClass == null)
			return inputValue;
		
		// The value is unwrapped before any type test. A null result falls through every
		// instanceof test and ends in the final null.
		Object value = UndefinedValue.getValue(inputValue);

		// A value that already has the target class is returned unchanged. Because of this, an
		// Integer never reaches the conversions below with Integer as the target, but a Short
		// does, so the Short branch needs its own Integer case.
		if (value != null && value.getClass().equals(requiredClass))
			return value;

		
		if ((value instanceof Integer) || (value instanceof Short)) {
			
			int intValue = -1;
			if (value instanceof Integer)
				intValue = ((Integer) value).intValue();
			else 
			{
				intValue = ((Short) value).intValue();
				if (requiredClass.equals(Integer.class))
					return new Integer(intValue);
			}
			// Only values above zero become true, so -1 and 0 both give false. With a number
			// pattern and forPresentation, "0.00" turns 7 into "7.00". A target type not listed
			// here falls out of the branch and ends in the final null.
			if (requiredClass.equals(Long.class))
				return new Long(intValue);
			else if (requiredClass.equals(Float.class))
				return new Float(intValue);
			else if (requiredClass.equals(Double.class))
				return new Double(intValue);
			else if (requiredClass.equals(Boolean.class))
				return new Boolean(intValue > 0);
			else if (requiredClass.equals(String.class))
				if(isDecimalFormat(format) && forPresentation)
					return getDecimalFormat(format).format(intValue);
				else
					return value.toString();
			else if (requiredClass.equals(Duration.class))
				return new Duration(intValue);

		} 

		else if (value instanceof Long) {
			
			long longValue = ((Long) value).longValue();
			// (int) keeps only the low 32 bits, so 4294967297L gives 1.
			if (requiredClass.equals(Integer.class))
				return new Integer((int) longValue);
			if (requiredClass.equals(Float.class))
				return new Float(longValue);
			else if (requiredClass.equals(Double.class))
				return new Double(longValue);
			else if (requiredClass.equals(Boolean.class))
				return new Boolean(longValue > 0);
			else if (requiredClass.equals(String.class))
				if(isDecimalFormat(format) && forPresentation)
					return getDecimalFormat(format).format(longValue);
				else
					return value.toString();
			else if (requiredClass.equals(Duration.class))
				return new Duration(longValue);

		} 
		else if (value instanceof Float) {
			
			float fValue = ((Float) value).floatValue();
			if (requiredClass.equals(Integer.class))
				return new Integer((int) fValue);
			if (requiredClass.equals(Long.class))
				return new Long((long) fValue);
			// Going through Float.toString keeps the short decimal form. 0.1f becomes 0.1 rather
			// than 0.10000000149011612.
			if (requiredClass.equals(Double.class))
				return new Double(new Float(fValue).toString());
			else if (requiredClass.equals(Boolean.class))
				return new Boolean(fValue > 0);
			else if (requiredClass.equals(String.class))
				if(isDecimalFormat(format) && forPresentation)
					return getDecimalFormat(format).format(fValue);
				else
					return value.toString();
			else if (requiredClass.equals(Duration.class))
				return new Duration((long) fValue);

		} 
		else if ((value instanceof Double) || (value instanceof BigDecimal)) {
			
			double dValue = -1;
			if (value instanceof Double)
			dValue = ((Double) value).doubleValue();
			else
				dValue = ((BigDecimal) value).doubleValue();
			// Casts truncate toward zero, so 2.9 gives 2 and -2.9 gives -2. A double beyond the
			// int or long range saturates at that type's limit. BigDecimal is read through
			// doubleValue, so digits beyond double precision are lost first.
			if (requiredClass.equals(Integer.class))
				return new Integer((int) dValue);
			if (requiredClass.equals(Long.class))
				return new Long((long) dValue);
			if (requiredClass.equals(Float.class))
				return new Float(dValue);
			else if (requiredClass.equals(Double.class))
				return new Double(dValue);
			else if (requiredClass.equals(Boolean.class))
				return new Boolean(dValue > 0);
			else if (requiredClass.equals(String.class))
				if(isDecimalFormat(format) && forPresentation)
					return getDecimalFormat(format).format(dValue);		
				else
					return value.toString();
			else if (requiredClass.equals(Duration.class))
				return new Duration((long) dValue);

		} 
		else if (value instanceof Boolean) {
			
			// true becomes 1 and false becomes 0. Converted to String it gives "Yes" or "No",
			// which isTrueValueString and isFalseValueString accept again.
			boolean bValue = ((Boolean) value).booleanValue();
			if (requiredClass.equals(Integer.class))
				return new Integer((bValue)?1:0);
			if (requiredClass.equals(Long.class))
				return new Long((bValue)?1:0);
			if (requiredClass.equals(Float.class))
				return new Float((bValue)?1:0);
			if (requiredClass.equals(Double.class))
				return new Double((bValue)?1:0);
			else if (requiredClass.equals(String.class))
				return (bValue) ? "Yes" : "No";

		} else if (value instanceof String) {

			String strValue = (String) value;

			try {
				// Without a number pattern, the text goes through Double.parseDouble and is then
				// truncated, so "12.9" gives 12 and "1e3" gives 1000. With a pattern,
				// DecimalFormat.parseObject returns a Long or a Double, and the convertTo helpers
				// narrow it.
				if (requiredClass.equals(Integer.class))
					if (isDecimalFormat(format))
						return convertToInt(getDecimalFormat(format).parseObject(strValue));
					else
						return new Integer((int) Double.parseDouble(strValue));
				else if (requiredClass.equals(Long.class))
					if (isDecimalFormat(format))
						return convertToLong(getDecimalFormat(format).parseObject(strValue));
					else
						return new Long((long) Double.parseDouble(strValue));
				else if (requiredClass.equals(Double.class))
					if (isDecimalFormat(format))
						return convertToDouble(getDecimalFormat(format).parseObject(strValue));
					else
						return new Double(Double.parseDouble(strValue));
				else if (requiredClass.equals(Float.class))
					if (isDecimalFormat(format))
						return convertToFloat(getDecimalFormat(format).parseObject(strValue));
					else
						return new Float(Float.parseFloat(strValue));
				else if (requiredClass.equals(Boolean.class))
					return new Boolean(isTrueValueString(strValue));
				else if (requiredClass.equals(DateTimeHolder.class))
					return toDateTimeHolder(strValue, (format == null) ? null : new SimpleDateFormat(format), true);
				else if (requiredClass.equals(DateHolder.class))
					return toDateHolder(strValue, (format == null) ? null : new SimpleDateFormat(format), true);
				else if (requiredClass.equals(Duration.class))
					return new Duration.DurationFormat(format).parseObject(strValue);
				else 
					return null;
			} catch (NumberFormatException ne) {
				// Any other exception, such as a ParseException from a date or number format, is
				// swallowed by the next catch. It also ends in the final null.
				return null;
			} catch (Exception e) {
			}
		} 

		else if ((value instanceof DateTimeHolder) || (value instanceof DateHolder)) {
			
			// DateTimeHolder is a DateHolder, so this cast covers both. With no format, a
			// DateTimeHolder gets the default date-time pattern.
			if (requiredClass.equals(String.class))
				return toString(
					(DateHolder) value,
					(format == null) ? null : new SimpleDateFormat(format));
			else if (requiredClass.equals(DateTimeHolder.class)) {
				// This is reached only with a plain DateHolder, because a DateTimeHolder has
				// already returned at the same-class check. The time becomes midnight, and the
				// holder's timezone is kept.
				DateHolder dh = (DateHolder) value;
				try {
					return new DateTimeHolder(
						dh.getYear(),
						dh.getMonth(),
						dh.getDate(),
						0,
						0,
						0,
						dh.getTimezone());
				} catch (Exception e) {
					System.err.println("Error converting date into timestamp " + e.getMessage());
					return null;
				}
			}

			else if (requiredClass.equals(DateHolder.class)) {
				// This is reached only with a DateTimeHolder, for the same reason. The time of day
				// is dropped.
				DateTimeHolder dth = (DateTimeHolder) value;
				try {
					return new DateHolder(
						dth.getYear(),
						dth.getMonth(),
						dth.getDate());
				} catch (Exception e) {
					System.err.println("Error converting date into timestamp " + e.getMessage());
					return null;
				}
			}
		} 

		else if (value instanceof Byte) {
			
			int v = ((Byte) value).intValue();
			if (requiredClass.equals(Boolean.class))
				return new Boolean(v != 0);
			if (requiredClass.equals(Integer.class))
				return new Integer(v);
			else if (requiredClass.equals(Long.class))
				return new Long(v);
			else if (requiredClass.equals(Double.class))
				return new Double(v);
			else if (requiredClass.equals(Float.class))
				return new Float(v);
			else if (requiredClass.equals(String.class))
				return ((Byte) value).toString();
		} 
		
		else if (value instanceof Duration) {
			
			Duration d = ((Duration) value);
			if (requiredClass.equals(Long.class)) {
				return new Long(d.getElapsedTime());
			}
			else if (requiredClass.equals(String.class)) {
				// The given format is used as the duration pattern.
				return new Duration.DurationFormat((format == null) ? null : format).format(d);
			}else if (requiredClass.equals(Float.class)) {
				return new Float( (float) d.getElapsedTime());
			}else if (requiredClass.equals(Double.class)) {
				return new Double( (double) d.getElapsedTime());
			}
			else if (requiredClass.equals(DateTimeHolder.class)) {
				// The only thing we can convert a duration to is a DateTimeHolder (and DateHolder through DateTime Holder)
				// Get the hour part of the duration and use it as the hour + minutes as the minutes from a Date
				long hours = d.getPureHours();
				// Only a duration under one day is mapped onto a time of day today. A longer
				// duration, or a failing constructor, ends in null.
				if (hours < 24) {
					Calendar cal = TimeZoneUtils.getCalendarInstance();
					cal.setTime(new Date());
					cal.set(Calendar.HOUR_OF_DAY,  (int) hours);
					cal.set(Calendar.MINUTE, (int) d.getMinutes());
					cal.set(Calendar.SECOND, (int) d.getSeconds());
					try {
						return new DateTimeHolder(cal);
					} catch (Exception e) {
					}
				}
			}
		}
		
		else if (value instanceof Date) {
			
			try {
				if (requiredClass.equals(DateTimeHolder.class)) {
					return new DateTimeHolder((Date) value);
				} else if (requiredClass.equals(DateHolder.class)) {
					return new DateHolder((Date) value);
				}
			} catch (Exception e) {
			}
		} 

		else if (value instanceof Clob) {
			
			if (requiredClass.equals(String.class)) {
				Clob clob = (Clob) value;
				try {
					// Clob positions start at 1. The length is cast to int, and the whole content
					// is read in one call.
					return new String(clob.getSubString(1, (int) clob.length()));
				} catch (Exception e) {
					System.err.println("Cannot convert CLOB into String " + e.getMessage());
				}

			}
		} 

		else if (value instanceof Blob) {
			
			if (requiredClass.equals(byte[].class)) {
				Blob b = (Blob) value;
				try {
					// Blob positions start at 1. The length is cast to int, and the whole content
					// is read in one call.
					return b.getBytes(1, (int)b.length());
				} catch (Exception e) {
					System.err.println("Cannot convert BLOB into String " + e.getMessage());
				}

			}
		} 

	    
		else if (value instanceof DocEngineInstruction) {
			if (requiredClass.equals(String.class)) {
				DocEngineInstruction dis = (DocEngineInstruction) value;
				// Instruction type 2 carries a table to print
				if (dis.m_type == DocEngineInstruction.PRINT_TABLE) {
					if (dis.m_params instanceof DocEngineInstruction.TableToPrint) {
						return DocEngineInstruction.insertTable((DocEngineInstruction.TableToPrint) dis.m_params);
					}
				}
			}
		} 
		
		return null;

	}

	/**
	 * Get the DecimalFormat for the string, but if the first character is c or n
	 * remove it from the string and apply the rest (but still use the locale so no currency stuff)
	 * @param format
	 * @return
	 */
	private static DecimalFormat getDecimalFormat(String format) {
		
		// Get first character, strip off if its a special c or n character otherwise ignore it
		char c = format.charAt(0);
		// The format must not be empty, since its first character is read. A first character
		// outside the DecimalFormat pattern set is treated as a prefix and dropped, so "n#,##0"
		// becomes "#,##0".
		if (!decimalFormatCharacter(c))
			format = format.substring(1);
			
		// The symbols are fixed to en_US. The decimal separator is therefore '.' and the grouping
		// separator ',' whatever the default locale is.
		return new DecimalFormat(format, new DecimalFormatSymbols(new Locale("en", "US"))); 
	}
	
	/**
	 * Checks to see if the string is a decimal format (more than a c or n)
	 * @param format
	 * @return
	 */
	private static boolean isDecimalFormat(String format) {
		// A format that is only c or n does not count as a number pattern. Callers then fall back
		// to toString when formatting, or to Double.parseDouble when parsing.
		if (format == null) return false;
		if (format.equals("c")) return false;
		if (format.equals("n")) return false;
		return true;
	}

	/**
	 * Compare leftInputValue to rightInputValue using a specified operator.
	 * @param leftInputValue Left side of comparison
	 * @param rightInputValue Right side of side of comparison
	 * @param oper Operator on which to base comparison (=. <>, etc)
	 * @return
	 */
	public static boolean compare(
		Object leftInputValue,
		Object rightInputValue,
		String oper) {

		// Arrays are handled before undefined values are unwrapped. For byte and data object
		// arrays only "=" and "<>" can be true, and any other operator gives false. A right side
		// of another type counts as unequal.
		if (leftInputValue instanceof byte[]) {
			if (rightInputValue instanceof byte[]) {
				if (compareBinary(
					(byte[]) leftInputValue,
					(byte[]) rightInputValue))
					return oper.equals("=");
			}

			return oper.equals("<>");
		}

		else if ((leftInputValue instanceof DataObject[])
			|| (leftInputValue instanceof SimpleDataObject[])) {

			if ((rightInputValue instanceof DataObject[])
				|| (rightInputValue instanceof SimpleDataObject[])) {
				if (compareDataObjects(leftInputValue, rightInputValue))
					return oper.equals("=");
			}
			return oper.equals("<>");
		}

		// After unwrapping, an undefined value equals only another undefined value. Against any
		// other value only "<>" is true.
		Object leftValue = UndefinedValue.isUndefined(leftInputValue);
		Object rightValue = UndefinedValue.isUndefined(rightInputValue);

		
		if (leftValue instanceof UndefinedValue) {
			if (rightValue instanceof UndefinedValue) {
				return oper.equals("=");
			}
			return oper.equals("<>");
		}
		
		else if (rightValue instanceof UndefinedValue) {
			if (leftValue instanceof UndefinedValue) {
				return oper.equals("=");
			}
			return oper.equals("<>");
		}
		
		// A type pair with no branch below leaves this false for every operator, "<>" included.
		boolean result = false;



		// Java overload choice sets the precision. Pairs of int and long go to the exact long
		// compare. Any float or double operand, including a cast, goes to the double compare with
		// its 0.0001 tolerance.
		if (leftValue instanceof Integer) {
			int lv = ((Integer) leftValue).intValue();
			if (rightValue instanceof Integer) {
				result = compare(lv, ((Integer) rightValue).intValue(), oper);
			}else if (rightValue instanceof Long) {
				result = compare(lv, ((Long) rightValue).longValue(), oper);
			}else if (rightValue instanceof Float) {
				result = compare((float) lv, ((Float) rightValue).floatValue(), oper);
			}else if (rightValue instanceof Double) {
				result = compare(lv, ((Double) rightValue).doubleValue(), oper);
			}
			else if (rightValue instanceof BigDecimal) {
				result = compare(lv, ((BigDecimal) rightValue).doubleValue(), oper);
			}
			else if (rightValue instanceof Duration) {
				result = compare(lv, ((Duration) rightValue).getElapsedTime(), oper);
			}
			else if (rightValue instanceof String) {
				try { 
					// The parsed string is truncated toward zero before comparing, so 5 "=" "5.7"
					// is true. A string that is not a number is compared as text instead, so 10
					// "<" "9" is true.
					double d = Double.parseDouble((String)rightValue);
					result = compare(lv, (int)d, oper);
				}
				catch (Exception e) {	// LeftValue integer >< String Comparision
					result = compare(((Integer)leftValue).toString(), (String)rightValue, oper);
				}
			}
			else if (rightValue instanceof Duration) {
				result = compare(lv, ((Duration)rightValue).getElapsedTime() , oper);
			}

		} 

		else if (leftValue instanceof Long) {
			long lv = ((Long) leftValue).longValue();
			if (rightValue instanceof Integer) {
				result = compare(lv, ((Integer) rightValue).intValue(), oper);
			}else if (rightValue instanceof Long) {
				result = compare(lv, ((Long) rightValue).longValue(), oper);
			}else if (rightValue instanceof Float) {
				result = compare((float) lv, ((Float) rightValue).floatValue(), oper);
			}else if (rightValue instanceof Double) {
				result = compare(lv, ((Double) rightValue).doubleValue(), oper);
			}
			else if (rightValue instanceof BigDecimal) {
				result = compare(lv, ((BigDecimal) rightValue).doubleValue(), oper);
			}
			else if (rightValue instanceof Duration) {
				result = compare(lv, ((Duration) rightValue).getElapsedTime(), oper);
			}
			else if (rightValue instanceof String) {
				try { 
					// The same truncation as in the Integer case applies here, so 5L "=" "5.9" is
					// true.
					double d = Double.parseDouble((String)rightValue);
					result = compare(lv, (long)d, oper);
				}
				catch (Exception e) {	// LeftValue Long >< String Comparision
					result = compare(((Long)leftValue).toString(), (String)rightValue, oper);
				}
			}

		} 
		else if (leftValue instanceof Float) {
			float lv = ((Float) leftValue).floatValue();
			if (rightValue instanceof Integer) {
				result = compare(lv, (float) ((Integer) rightValue).intValue(), oper);
			}else if (rightValue instanceof Long) {
				result = compare(lv, (float) ((Long) rightValue).longValue(), oper);
			}else if (rightValue instanceof Float) {
				result = compare(lv, ((Float) rightValue).floatValue(), oper);
			}else if (rightValue instanceof Double) {
				result = compare(lv, ((Double) rightValue).doubleValue(), oper);
			}
			else if (rightValue instanceof BigDecimal) {
				result = compare(lv, ((BigDecimal) rightValue).doubleValue(), oper);
			}
			else if (rightValue instanceof Duration) {
				result = compare(lv, ((Duration) rightValue).getElapsedTime(), oper);
			}
			else if (rightValue instanceof String) {
				// The string keeps its fraction here, and the tolerant double compare applies.
				try { 
					double d = Double.parseDouble((String)rightValue);
					result = compare(lv, d, oper);
				}
				catch (Exception e) {	// LeftValue Float >< String Comparision
					result = compare(((Float)leftValue).toString(), (String)rightValue, oper);
				}
			}
		} 
		else if ((leftValue instanceof Double) ||
				 (leftValue instanceof BigDecimal)) {
			double lv = -1;
			if (leftValue instanceof Double)
				lv = ((Double) leftValue).doubleValue();
			else
				lv = ((BigDecimal) leftValue).doubleValue();
			if (rightValue instanceof Integer) {
				result = compare(lv, ((Integer) rightValue).intValue(), oper);
			}else if (rightValue instanceof Long) {
				result = compare(lv, ((Long) rightValue).longValue(), oper);
			}else if (rightValue instanceof Float) {
				result = compare(lv, ((Float) rightValue).floatValue(), oper);
			}else if (rightValue instanceof Double) {
				result = compare(lv, ((Double) rightValue).doubleValue(), oper);
			}
			else if (rightValue instanceof BigDecimal) {
				result = compare(lv, ((BigDecimal) rightValue).doubleValue(), oper);
			}
			else if (rightValue instanceof Duration) {
				result = compare(lv, ((Duration) rightValue).getElapsedTime(), oper);
			}
			else if (rightValue instanceof String) {
				try { 
					double d = Double.parseDouble((String)rightValue);
					result = compare(lv, d, oper);
				}
				catch (Exception e) {	// LeftValue Double >< String Comparision
					result = compare(leftValue.toString(), (String)rightValue, oper);
				}
				
			}
		} else if (leftValue instanceof Boolean) {
			// A Boolean is compared with a string through the true and false word lists. A string
			// in neither list, such as "maybe", makes both "=" and "<>" false. Right sides that
			// are neither String nor Boolean give false.
			boolean bv = ((Boolean) leftValue).booleanValue();
			if (rightValue instanceof String)
				result = compare((String) rightValue, bv, oper);
			else if (rightValue instanceof Boolean)
				result = compare(bv, ((Boolean)rightValue).booleanValue(), oper);
		} 
		else if (leftValue instanceof String) {
			try {
				String lv = (String) leftValue;
				Double d = null;
				// d stays null when the left string is not a number. Numeric right sides are then
				// compared as text against the right value's toString.
				try { d = new Double(Double.parseDouble(lv)); } catch (Exception e) {}
				
				if (rightValue instanceof Integer) {
					// Against an Integer or Long, the parsed value is truncated first, so "5.9"
					// "=" 5 is true.
					if (d != null)
						result = compare(d.intValue(), ((Integer) rightValue).intValue(), oper);
					else
						result = compare(lv, ((Integer) rightValue).toString(), oper);
				}else if (rightValue instanceof Long) {
					if (d != null)
						result = compare(d.longValue(), ((Long) rightValue).longValue(), oper);
					else
						result = compare(lv, ((Long) rightValue).toString(), oper);
				} else if (rightValue instanceof Float) {
					if (d != null)
						result = compare(d.doubleValue(), ((Float) rightValue).floatValue(), oper);
					else
						result = compare(lv, ((Float) rightValue).toString(), oper);
				} else if (rightValue instanceof Double) {
					if (d != null)
						result = compare(d.doubleValue(), ((Double) rightValue).doubleValue(), oper);
					else
						result = compare(lv, ((Double) rightValue).toString(), oper);
				}
				else if (rightValue instanceof BigDecimal) {
					if (d != null)
						result = compare(d.doubleValue(), ((BigDecimal) rightValue).doubleValue(), oper);
					else
						result = compare(lv, ((BigDecimal) rightValue).toString(), oper);
				}else if (rightValue instanceof Boolean)
					result = compare(lv, ((Boolean)rightValue).booleanValue(), oper);
				else if (rightValue instanceof String) 
					result = compare(lv, (String) rightValue, oper);
				else if (rightValue instanceof DateTimeHolder) {
					// The string is parsed with toDate's list of fallback patterns. A
					// ParseException makes the whole comparison false.
					Date ld = toDate(lv, null);
					Date rd = toDate((DateTimeHolder) rightValue);
					result = compare(ld, rd, oper);
				}
				else if (rightValue instanceof DateHolder) {
					Date ld = toDate(lv, null);
					Date rd = toDate((DateHolder) rightValue);
					result = compare(ld, rd, oper);
				}
				else if (rightValue instanceof Duration) {
					Duration ld = toDuration(lv);
					if (ld != null)
						result = compare(ld.getElapsedTime(), ((Duration) rightValue).getElapsedTime(), oper);
					else
						return false;
				}
				
			} catch (ParseException pe) {
				return false;
			}

		} else if (leftValue instanceof DateTimeHolder) {
			try {
				if (rightValue instanceof DateTimeHolder) {
					Date ld = toDate((DateTimeHolder) leftValue);
					Date rd = toDate((DateTimeHolder) rightValue);
					result = compare(ld, rd, oper);
				} else if (rightValue instanceof DateHolder) {
					// A date-time compared with a date loses its time of day, and both sides are
					// compared at midnight. If the DateHolder constructor fails, result stays
					// false.
					Date rd = toDate((DateHolder) rightValue);
					DateTimeHolder dth = (DateTimeHolder) leftValue;
					try {
						Date ld =
							toDate(
								new DateHolder(
									dth.getYear(),
									dth.getMonth(),
									dth.getDate()));
						result = compare(ld, rd, oper);
					} catch (Exception e) {
						// Dates are out of calendar range
					}
				} else if (rightValue instanceof String) {
					Date ld = toDate((DateTimeHolder) leftValue);
					Date rd = toDate((String) rightValue, null);
					result = compare(ld, rd, oper);
				}
			} catch (ParseException pe) {
				return false;
			}
		} else if (leftValue instanceof DateHolder) {
			Date ld = toDate((DateHolder) leftValue);

			// Here too the time of day of the date-time side is dropped before comparing. A
			// constructor failure leaves result false.
			if (rightValue instanceof DateTimeHolder) {
				DateTimeHolder dth = (DateTimeHolder) rightValue;
				try {
					Date rd =
						toDate(
							new DateHolder(
								dth.getYear(),
								dth.getMonth(),
								dth.getDate()));
					result = compare(ld, rd, oper);
				} catch (Exception e) {
					// Date out side Calendar range
				}
			} else if (rightValue instanceof DateHolder) {
				Date rd = toDate((DateHolder) rightValue);
				result = compare(ld, rd, oper);
			} else if (rightValue instanceof String) {
				try {
					Date rd = toDate((String) rightValue, null);
					result = compare(ld, rd, oper);
				} catch (ParseException pe) {
					return false;
				}
			}
		} else if (leftValue instanceof Duration) {
			// Elapsed time is a long. Integer and Long right sides therefore use the exact compare
			// against the raw elapsed value.
			long lv = ((Duration) leftValue).getElapsedTime();

			if (rightValue instanceof Integer) {
				result = compare(lv, ((Integer) rightValue).intValue(), oper);
			} else if (rightValue instanceof Long) {
				result = compare(lv, ((Long) rightValue).longValue(), oper);
			} else if (rightValue instanceof Float) {
				result = compare(lv, ((Float) rightValue).floatValue(), oper);
			} else if (rightValue instanceof Double) {
				result = compare(lv, ((Double) rightValue).doubleValue(), oper);
			}
			else if (rightValue instanceof BigDecimal) {
				result = compare(lv, ((BigDecimal) rightValue).doubleValue(), oper);
			}
			else if (rightValue instanceof Duration) { 
				result = compare(lv, ((Duration) rightValue).getElapsedTime(), oper);
			} else if (rightValue instanceof String) { 
				Duration rv = toDuration((String) rightValue);
				if (rv != null)
					result = compare(lv, rv.getElapsedTime(), oper);
				else
					return false;
			}

		}

		return result;

	}

	/**
	 * Add two values.
	 * @param leftInputValue Left side of the Add
	 * @param rightInputValue Right sided of the Add
	 * @return An object which is the result of the Add, e.g. and Integer or Double.
	 */
	public static Object add(Object leftInputValue, Object rightInputValue) {

		Object result = null;

		Object leftValue = UndefinedValue.isUndefined(leftInputValue);
		Object rightValue = UndefinedValue.isUndefined(rightInputValue);
		
		// An undefined operand on either side hands the whole operation to UndefinedValue.add.
		if ((leftValue instanceof UndefinedValue) || (rightValue instanceof UndefinedValue))
			return UndefinedValue.add(leftValue, rightValue);
		
		// Any exception inside leaves result null, including a failed date or duration conversion.
		// A type pair with no branch also gives null.
		try {
			
			if (leftValue instanceof Integer) {
				int lv = ((Integer) leftValue).intValue();
				// Integer plus Integer stays an int and wraps on overflow: Integer.MAX_VALUE + 1
				// gives Integer.MIN_VALUE.
				if (rightValue instanceof Integer) {
					result = new Integer(lv + ((Integer) rightValue).intValue());
				} 
				else if  (rightValue instanceof Long) {
					result = new Long(lv + ((Long) rightValue).longValue());
				} 
				else if (rightValue instanceof Float) {
					result = new Float(lv + ((Float) rightValue).floatValue());
				} 
				else if (rightValue instanceof Double) {
					result = new Double(lv + ((Double) rightValue).doubleValue());
				}
				else if (rightValue instanceof BigDecimal) {
					result = new Double(lv + ((BigDecimal) rightValue).doubleValue());
				}
				else if (rightValue instanceof String) {
					// A number added to a string is appended after the string, so 5 + "abc" gives
					// "abc5".
					result = ((String) rightValue) + lv;
				} 
				else if (rightValue instanceof DateTimeHolder) {
					// Against a DateTimeHolder a whole number counts as hours. Against a
					// DateHolder it counts as days.
					Calendar cal = TimeZoneUtils.getCalendarInstance();
					cal.setTime(toDate((DateTimeHolder) rightValue));
					cal.add(Calendar.HOUR_OF_DAY, lv);
					result = new DateTimeHolder(cal.getTime());
				}
				else if (rightValue instanceof DateHolder) {

					Calendar cal = TimeZoneUtils.getCalendarInstance();
					cal.setTime(toDate((DateHolder) rightValue));
					cal.add(Calendar.DATE, lv);
					result = new DateHolder(cal.getTime());
				}
				else if (rightValue instanceof Duration) {
					result = new Duration(lv + ((Duration)rightValue).getElapsedTime());
				}

			} 

			else if (leftValue instanceof Long) {
				long lv = ((Long) leftValue).longValue();
				if (rightValue instanceof Integer) {
					result = new Long(lv + ((Integer) rightValue).intValue());
				} 
				else if (rightValue instanceof Long) {
					result = new Long(lv + ((Long) rightValue).longValue());
				} 
				else if (rightValue instanceof Float) {
					result = new Float(lv + ((Float) rightValue).floatValue());
				} 
				else if (rightValue instanceof Double) {
					result = new Double(lv + ((Double) rightValue).doubleValue());
				}
				else if (rightValue instanceof BigDecimal) {
					result = new Double(lv + ((BigDecimal) rightValue).doubleValue());
				}
				else if (rightValue instanceof String) {
					result = ((String) rightValue) + lv;
				} 

				else if (rightValue instanceof DateTimeHolder) {
					Calendar cal = TimeZoneUtils.getCalendarInstance();
					cal.setTime(toDate((DateTimeHolder) rightValue));
					cal.add(Calendar.HOUR_OF_DAY, (int)lv);
					result = new DateTimeHolder(cal.getTime());
				}
				else if (rightValue instanceof DateHolder) {
					Calendar cal = TimeZoneUtils.getCalendarInstance();
					cal.setTime(toDate((DateHolder) rightValue));
					cal.add(Calendar.DATE, (int)lv);
					result = new DateHolder(cal.getTime());
				}
				else if (rightValue instanceof Duration) {
					result = new Duration(lv + ((Duration)rightValue).getElapsedTime());
				}

			} 

			else if (leftValue instanceof Float) {
				float lv = ((Float) leftValue).floatValue();
				if (rightValue instanceof Integer) {
					result = new Float(lv + ((Integer) rightValue).intValue());
				} 
				else if (rightValue instanceof Long) {
					result = new Float(lv + ((Long) rightValue).longValue());
				} 
				else if (rightValue instanceof Float) {
					result = new Float(lv + ((Float) rightValue).floatValue());
				} 
				else if (rightValue instanceof Double) {
					result = new Double(lv + ((Double) rightValue).doubleValue());
				}
				else if (rightValue instanceof BigDecimal) {
					result = new Double(lv + ((BigDecimal) rightValue).doubleValue());
				}
				else if (rightValue instanceof String) {
					result = ((String) rightValue) + lv;
				}
				else if (rightValue instanceof DateTimeHolder) {
					Calendar cal = TimeZoneUtils.getCalendarInstance();
					cal.setTime(toDate((DateTimeHolder) rightValue));
					// A fractional number of hours is split into hours and minutes. 1.5 adds 1
					// hour and 30 minutes, and -1.25 subtracts 1 hour and 15 minutes. A fraction
					// within 0.001 of a whole hour adds no minutes.
					int hoursToAdd = (int) lv;
					float minutesToAdd = lv - hoursToAdd;
					cal.add(Calendar.HOUR_OF_DAY, hoursToAdd);
					if (Math.abs(minutesToAdd) > 0.001)
						cal.add(Calendar.MINUTE, (int)(minutesToAdd * (float) 60.0));
					result = new DateTimeHolder(cal.getTime());
				}
				else if (rightValue instanceof DateHolder) {
					Calendar cal = TimeZoneUtils.getCalendarInstance();
					cal.setTime(toDate((DateHolder) rightValue));
					// Against a DateHolder the fraction is dropped, so 2.7 adds 2 days.
					cal.add(Calendar.DATE, (int)lv);
					result = new DateHolder(cal.getTime());
				}
				else if (rightValue instanceof Duration) {
					result = new Duration((long) lv + + ((Duration)rightValue).getElapsedTime());
				}

			} 
			else if ((leftValue instanceof Double) ||
					(leftValue instanceof BigDecimal)) {
				double lv = -1;
				if (leftValue instanceof Double)
					lv = ((Double) leftValue).doubleValue();
				else
					lv = ((BigDecimal) leftValue).doubleValue();
				if (rightValue instanceof Integer) {
					result = new Double(lv + ((Integer) rightValue).intValue());
				} 
				else if (rightValue instanceof Long) {
					result = new Double(lv + ((Long) rightValue).longValue());
				} 
				else if (rightValue instanceof Float) {
					result = new Double(lv + ((Float) rightValue).floatValue());
				} 
				else if (rightValue instanceof Double) {
					result = new Double(lv + ((Double) rightValue).doubleValue());
				}
				else if (rightValue instanceof BigDecimal) {
					result = new Double(lv + ((BigDecimal) rightValue).doubleValue());
				}
				else if (rightValue instanceof Duration) {
					result = new Duration((long)lv + ((Duration) rightValue).getElapsedTime());
				}
				else if (rightValue instanceof String) {
					result = ((String) rightValue) + lv;
				}
				else if (rightValue instanceof DateTimeHolder) {

					Calendar cal = TimeZoneUtils.getCalendarInstance();
					cal.setTime(toDate((DateTimeHolder) rightValue));
					int hoursToAdd = (int) lv;
					double minutesToAdd = lv - hoursToAdd;

					cal.add(Calendar.HOUR_OF_DAY, hoursToAdd);
					if (Math.abs(minutesToAdd) > 0.001)
						cal.add(Calendar.MINUTE, (int)(minutesToAdd * 60.0));
					result = new DateTimeHolder(cal.getTime());
				}
				else if (rightValue instanceof DateHolder) {
					Calendar cal = TimeZoneUtils.getCalendarInstance();
					cal.setTime(toDate((DateHolder) rightValue));
					cal.add(Calendar.DAY_OF_MONTH, (int)lv);
					result = new DateHolder(cal.getTime());
				}

			} else if (leftValue instanceof String) {

				String lv = (String) leftValue;

				if (rightValue instanceof Integer) {
					result = lv + rightValue.toString();
				} 
				else if (rightValue instanceof Long) {
					result = lv + rightValue.toString();
				} 
				else if (rightValue instanceof Float) {
					result = lv + rightValue.toString();
				} 
				else if (rightValue instanceof Double) {
					result = lv + rightValue.toString();
				} 
				else if (rightValue instanceof BigDecimal) {
					result = lv + rightValue.toString();
				} 
				else if (rightValue instanceof String) {
					result = lv + ((String) rightValue);
				}
				else if (rightValue instanceof Duration) {
					// The string is read as a duration in the default "WWwDDdHH:MM" format. Text
					// that does not parse leaves the result null.
					Duration dl = toDuration(lv);
					Duration dr = (Duration) rightValue;
					if (dl != null)
						result = new Duration(dl.getElapsedTime() + dr.getElapsedTime());
				}
				else if (rightValue instanceof DateHolder) {
					// A string placed before a date is read as a duration. The result keeps the
					// right side's holder type.
					Duration dl = toDuration(lv);
					if (dl != null) {
					 	Date d = toDate((DateHolder) rightValue);
						if (rightValue  instanceof DateTimeHolder)
							result = new DateTimeHolder(new Date(d.getTime() + dl.getElapsedTime()));
						else
							result = new DateHolder(new Date(d.getTime() + dl.getElapsedTime()));
					}
					
				}

			}

			else if (leftValue instanceof DateTimeHolder) {
				// Integer and Long move the left date-time by whole hours. Float, Double and
				// BigDecimal use the same hour-and-minute split as above.
				Calendar cal = TimeZoneUtils.getCalendarInstance();
				cal.setTime(toDate((DateTimeHolder) leftValue));
				if (rightValue instanceof Integer) {
					cal.add(Calendar.HOUR_OF_DAY, ((Integer) rightValue).intValue());
					result = new DateTimeHolder(cal.getTime());
				}else if (rightValue instanceof Long) {
					cal.add(Calendar.HOUR_OF_DAY, (int) ((Long) rightValue).longValue());
					result = new DateTimeHolder(cal.getTime());
				}else if (rightValue instanceof Float) {
					float fv = ((Float) rightValue).floatValue();
					int hoursToAdd = (int) fv;
					float minutesToAdd = fv - hoursToAdd;
					cal.add(Calendar.HOUR_OF_DAY, hoursToAdd);
					if (Math.abs(minutesToAdd) > 0.001)
						cal.add(Calendar.MINUTE, (int)(minutesToAdd * (float) 60.0));
					result = new DateTimeHolder(cal.getTime());
				}else if ((rightValue instanceof Double) ||
						 (rightValue instanceof BigDecimal)) {
					double fv = -1;
					if (rightValue instanceof Double)
						fv = ((Double) rightValue).doubleValue();
					else
						fv = ((BigDecimal) rightValue).doubleValue();


					int hoursToAdd = (int) fv;
					double minutesToAdd = fv - hoursToAdd;

					cal.add(Calendar.HOUR_OF_DAY, hoursToAdd);
					if (Math.abs(minutesToAdd) > 0.001)
						cal.add(Calendar.MINUTE, (int)(minutesToAdd * 60.0));
					result = new DateTimeHolder(cal.getTime());
				}
				else if (rightValue instanceof String) {

					String rv = (String) rightValue;
					Duration dr = toDuration(rv);
					if (dr != null) {
						// The elapsed time is added straight to the epoch milliseconds of the left
						// value.
						result = new DateTimeHolder(new Date(cal.getTime().getTime() + dr.getElapsedTime()));
					}
				}
				else if (rightValue instanceof Duration) {
					Date d = new Date(cal.getTime().getTime() + ((Duration)rightValue).getElapsedTime());
					result = new DateTimeHolder(d);
				}

			}

			else if (leftValue instanceof DateHolder) {

				Calendar cal = TimeZoneUtils.getCalendarInstance();
				cal.setTime(toDate((DateHolder) leftValue));

				// These tests are not one else-if chain. A value has only one type, so at most one
				// of them applies. The String and Duration branches belong to the else of the
				// BigDecimal test.
				if (rightValue instanceof Integer) {
					cal.add(Calendar.DATE, (Integer) rightValue);
					result = new DateHolder(cal.getTime());
				}else if (rightValue instanceof Long) {
					cal.add(Calendar.DATE, (int) ((Long) rightValue).longValue());
					result = new DateHolder(cal.getTime());
				}
				if (rightValue instanceof Float) {
					float fv = ((Float) rightValue).floatValue();
					cal.add(Calendar.DATE, (int) fv);
					result = new DateHolder(cal.getTime());
				}
				if (rightValue instanceof Double) {
					double fv = ((Double) rightValue).doubleValue();
					cal.add(Calendar.DATE, (int) fv);
					result = new DateHolder(cal.getTime());
				}
				if (rightValue instanceof BigDecimal) {
					double fv = ((BigDecimal) rightValue).doubleValue();
					cal.add(Calendar.DATE, (int) fv);
					result = new DateHolder(cal.getTime());
				}
				else if (rightValue instanceof String) {
					String rv = (String) rightValue;
					Duration dr = toDuration(rv);
					if (dr != null) {
						result = new DateHolder(new Date(cal.getTime().getTime() + dr.getElapsedTime()));
					}
				}
				else if (rightValue instanceof Duration) {
					Date d = new Date(cal.getTime().getTime() + ((Duration)rightValue).getElapsedTime());
					result = new DateHolder(d);
				}

			} 

			else if (leftValue instanceof Duration) {
				long lv = ((Duration) leftValue).getElapsedTime();
				if (rightValue instanceof Integer) {
					result = new Duration(lv + ((Integer) rightValue).intValue());
				}
				else if (rightValue instanceof Long) {
					result = new Duration(lv + ((Long) rightValue).longValue());
				}
				else if (rightValue instanceof Float) {
					result = new Duration(lv + (long) ((Float) rightValue).floatValue());
				}
				else if (rightValue instanceof Double) {
					result = new Duration(lv + (long) ((Double) rightValue).doubleValue());
				}
				else if (rightValue instanceof BigDecimal) {
					result = new Duration(lv + (long) ((BigDecimal) rightValue).doubleValue());
				}
				else if (rightValue instanceof Duration) {
					result = new Duration(lv + ((Duration) rightValue).getElapsedTime());
				}
				else if (rightValue instanceof String) {
					Duration dr = toDuration((String)rightValue);
					if (dr != null)
						result = new Duration(lv + dr.getElapsedTime());
				}
				
				else if (rightValue instanceof DateTimeHolder) {
					Date d = toDate((DateTimeHolder) rightValue);
					result = new DateTimeHolder(new Date(d.getTime()+lv));
				}
				else if (rightValue instanceof DateHolder) {
					Date d = toDate((DateHolder) rightValue);
					result = new DateHolder(new Date(d.getTime()+lv));
				}
				

			}
		} catch (NumberFormatException e) {

		} catch (Exception e) {

		}
		return result;
	}

	/**
		Divide two values. 
		@param leftInputValue Left side of the divide
		@param rightInputValue Right hand sde of the divide
		@return An object which is the result of the divide, either a Double or String
	*/
	public static Object divide(Object leftInputValue,
			Object rightInputValue) {

		Object result = null;
		Object leftValue = UndefinedValue.isUndefined(leftInputValue);
		Object rightValue = UndefinedValue.isUndefined(rightInputValue);
		
		// Unlike add and subtract, an undefined operand is returned as it is. When both are
		// undefined, the left one is returned.
		if (leftValue instanceof UndefinedValue)
			return leftValue;
		if (rightValue instanceof UndefinedValue)
			return rightValue;
			
		try {

			if (leftValue instanceof Integer) {
				int lv = ((Integer) leftValue).intValue();
				// Integer and Long dividends are divided as doubles, so 7 / 2 gives 3.5. A zero
				// divisor gives Infinity or NaN, not an ArithmeticException.
				if (rightValue instanceof Integer) {
					result = new Double(lv / (double)((Integer) rightValue).intValue());
				} 
				else if (rightValue instanceof Long) {
					result = new Double(lv / (double)((Long) rightValue).longValue());
				} 
				else if (rightValue instanceof Float) {
					result = new Double(lv / (double)((Float) rightValue).floatValue());
				} 
				else if (rightValue instanceof Double) {
					result = new Double(lv / ((Double) rightValue).doubleValue());
				}
				else if (rightValue instanceof BigDecimal) {
					result = new Double(lv / ((BigDecimal) rightValue).doubleValue());
				}
				else if (rightValue instanceof String) {
					result = new Double(lv / Double.parseDouble(((String) rightValue)));
				}
				else if (rightValue instanceof Duration) {
					result = new Double(lv / (double)((Duration) rightValue).getElapsedTime());
				}

			}
			else if (leftValue instanceof Long) {
				long lv = ((Long) leftValue).longValue();
				if (rightValue instanceof Integer) {
					result = new Double(lv / (double)((Integer) rightValue).intValue());
				} 
				else if (rightValue instanceof Long) {
					result = new Double(lv / (double)((Long) rightValue).longValue());
				} 
				else if (rightValue instanceof Float) {
					result = new Double(lv / (double)((Float) rightValue).floatValue());
				} 
				else if (rightValue instanceof Double) {
					result = new Double(lv / ((Double) rightValue).doubleValue());
				}
				else if (rightValue instanceof BigDecimal) {
					result = new Double(lv / ((BigDecimal) rightValue).doubleValue());
				}
				else if (rightValue instanceof String) {
					result = new Double(lv / Double.parseDouble(((String) rightValue)));
				}
				else if (rightValue instanceof Duration) {
					result = new Double(lv / (double)((Duration) rightValue).getElapsedTime());
				}

			}

			else if (leftValue instanceof Float) {
				float lv = ((Float) leftValue).floatValue();
				if (rightValue instanceof Integer) {
					// Float divided by an Integer, Long or Float stays a Float. A zero divisor
					// gives Infinity or NaN.
					result = new Float(lv / ((Integer) rightValue).intValue());
				} 
				else if (rightValue instanceof Long) {
					result = new Float(lv / ((Long) rightValue).longValue());
				} 
				else if (rightValue instanceof Float) {
					result = new Float(lv / ((Float) rightValue).floatValue());
				} 
				else if (rightValue instanceof Double) {
					result = new Double(lv / ((Double) rightValue).doubleValue());
				}
				else if (rightValue instanceof BigDecimal) {
					result = new Double(lv / ((BigDecimal) rightValue).doubleValue());
				}
				else if (rightValue instanceof String) {
					result = new Double(lv / Double.parseDouble(((String) rightValue)));
				}
				else if (rightValue instanceof Duration) {
					result = new Double(lv / ((Duration) rightValue).getElapsedTime());
				}

			}


			else if ((leftValue instanceof Double) ||
					(leftValue instanceof BigDecimal)) {
				double lv = -1;
				if (leftValue instanceof Double)
					lv = ((Double) leftValue).doubleValue();
				else
					lv = ((BigDecimal) leftValue).doubleValue();
				if (rightValue instanceof Integer) {
					result = new Double(lv / ((Integer) rightValue).intValue());
				} 
				else if (rightValue instanceof Long) {
					result = new Double(lv / ((Long) rightValue).longValue());
				} 
				else if (rightValue instanceof Float) {
					result = new Double(lv / ((Float) rightValue).floatValue());
				} 
				else if (rightValue instanceof Double) {
					result = new Double(lv / ((Double) rightValue).doubleValue());
				}
				else if (rightValue instanceof BigDecimal) {
					result = new Double(lv / ((BigDecimal) rightValue).doubleValue());
				}
				else if (rightValue instanceof String) {
					result = new Double(lv / Double.parseDouble(((String) rightValue)));
				}
				else if (rightValue instanceof Duration) {
					result = new Double(lv / ((Duration) rightValue).getElapsedTime());
				}

			} 

			else if (leftValue instanceof String) {
				// A left string that is not a number throws NumberFormatException. The catch below
				// then leaves result null.
				String lv = (String) leftValue;
				if (rightValue instanceof Integer) {
					result = new Double(Double.parseDouble(lv) / ((Integer) rightValue).intValue());
				} 
				else if (rightValue instanceof Long) {
					result = new Double(Double.parseDouble(lv) / ((Long) rightValue).longValue());
				} 
				else if (rightValue instanceof Float) {
					result = new Double(Double.parseDouble(lv) / ((Float) rightValue).floatValue());
				} 
				else if (rightValue instanceof Double) {
					result = new Double(Double.parseDouble(lv) / ((Double) rightValue).doubleValue());
				}
				else if (rightValue instanceof BigDecimal) {
					result = new Double(Double.parseDouble(lv) / ((BigDecimal) rightValue).doubleValue());
				}
				else if (rightValue instanceof String) {
					// Two strings can be divided only when the right one is empty, and that
					// returns the left unchanged.
					if (((String)rightValue).length() == 0)
						result = lv;
					// Cant do division of two strings if the right is not empty
				}

			}
			else if (leftValue instanceof Duration) {
				// The elapsed value is widened to double before dividing.
				double lv = ((Duration) leftValue).getElapsedTime();
				if (rightValue instanceof Integer) {
					result = new Double(lv / ((Integer) rightValue).intValue());
				} 
				else if (rightValue instanceof Long) {
					result = new Double(lv / ((Long) rightValue).longValue());
				} 
				else if (rightValue instanceof Float) {
					result = new Double(lv / ((Float) rightValue).floatValue());
				} 
				else if (rightValue instanceof Double) {
					result = new Double(lv / ((Double) rightValue).doubleValue());
				}
				else if (rightValue instanceof BigDecimal) {
					result = new Double(lv / ((BigDecimal) rightValue).doubleValue());
				}
				else if (rightValue instanceof Duration) {
					result = new Double(lv / ((Duration) rightValue).getElapsedTime());
				}
			}

		} catch (NumberFormatException e) {

		} catch (Exception e) {

		}
		return result;

	}

	/**
		Multiply two values. 
		@param leftInputValue Left side of the multiplication
		@param rightInputValue Right hand sde of the multiplication
		@return An object which is the result of the multiplication, e.g. integer or double
	*/
	public static Object multiply(Object leftInputValue, Object rightInputValue) {

		Object result = null;


		Object leftValue = UndefinedValue.isUndefined(leftInputValue);
		Object rightValue = UndefinedValue.isUndefined(rightInputValue);
		
		// As in divide, an undefined operand is returned as it is, the left one first.
		if (leftValue instanceof UndefinedValue)
			return leftValue;
		if (rightValue instanceof UndefinedValue)
			return rightValue;
			
		try {

			if (leftValue instanceof Integer) {
				int lv = ((Integer) leftValue).intValue();
				// Integer and Long pairs give a Long. A float, double, BigDecimal or numeric
				// string operand gives a Double.
				if (rightValue instanceof Integer) {
					result = new Long((long) lv * ((Integer) rightValue).intValue());
				} 
				else if (rightValue instanceof Long) {
					result = new Long(lv * ((Long) rightValue).longValue());
				} 
				else if (rightValue instanceof Float) {
					result = new Double(lv * ((Float) rightValue).floatValue());
				} 
				else if (rightValue instanceof Double) {
					result = new Double(lv * ((Double) rightValue).doubleValue());
				}
				else if (rightValue instanceof BigDecimal) {
					result = new Double(lv * ((BigDecimal) rightValue).doubleValue());
				}
				else if (rightValue instanceof String) {
					result = new Double(lv * Double.parseDouble(((String) rightValue)));
				}
				else if (rightValue instanceof Duration) {
					result = new Long(lv * ((Duration) rightValue).getElapsedTime());
				}
			}
			else if (leftValue instanceof Long) {
				long lv = ((Long) leftValue).longValue();
				if (rightValue instanceof Integer) {
					result = new Long(lv * ((Integer) rightValue).intValue());
				} 
				else if (rightValue instanceof Long) {
					result = new Long(lv * ((Long) rightValue).longValue());
				} 
				else if (rightValue instanceof Float) {
					result = new Double(lv * ((Float) rightValue).floatValue());
				} 
				else if (rightValue instanceof Double) {
					result = new Double(lv * ((Double) rightValue).doubleValue());
				}
				else if (rightValue instanceof BigDecimal) {
					result = new Double(lv * ((BigDecimal) rightValue).doubleValue());
				}
				else if (rightValue instanceof String) {
					result = new Double(lv * Double.parseDouble(((String) rightValue)));
				}
				else if (rightValue instanceof Duration) {
					result = new Long(lv * ((Duration) rightValue).getElapsedTime());
				}
			}

			else if (leftValue instanceof Float) {
				float lv = ((Float) leftValue).floatValue();
				if (rightValue instanceof Integer) {
					result = new Double(lv * ((Integer) rightValue).intValue());
				} 
				else if (rightValue instanceof Long) {
					result = new Double(lv * ((Long) rightValue).longValue());
				} 
				else if (rightValue instanceof Float) {
					result = new Double(lv * ((Float) rightValue).floatValue());
				} 
				else if (rightValue instanceof Double) {
					result = new Double(lv * ((Double) rightValue).doubleValue());
				}
				else if (rightValue instanceof BigDecimal) {
					result = new Double(lv * ((BigDecimal) rightValue).doubleValue());
				}
				else if (rightValue instanceof String) {
					result = new Double(lv * Double.parseDouble(((String) rightValue)));
				}
				else if (rightValue instanceof Duration) {
					result = new Double(lv * ((Duration) rightValue).getElapsedTime());
				}
				
			}

			else if ((leftValue instanceof Double) ||
					(leftValue instanceof BigDecimal)) {
				double lv = -1;
				if (leftValue instanceof Double)
					lv = ((Double) leftValue).doubleValue();
				else
					lv = ((BigDecimal) leftValue).doubleValue();
				if (rightValue instanceof Integer) {
					result = new Double(lv * ((Integer) rightValue).intValue());
				} 
				else if (rightValue instanceof Long) {
					result = new Double(lv * ((Long) rightValue).longValue());
				} 
				else if (rightValue instanceof Float) {
					result = new Double(lv * ((Float) rightValue).floatValue());
				} 
				else if (rightValue instanceof Double) {
					result = new Double(lv * ((Double) rightValue).doubleValue());
				}
				else if (rightValue instanceof BigDecimal) {
					result = new Double(lv * ((BigDecimal) rightValue).doubleValue());
				}
				else if (rightValue instanceof String) {
					result = new Double(lv * Double.parseDouble(((String) rightValue)));
				}
				else if (rightValue instanceof Duration) {
					result = new Double(lv * ((Duration) rightValue).getElapsedTime());
				}
			}

			else if (leftValue instanceof String) {
				String lv = (String) leftValue;
				if (rightValue instanceof Integer) {
					result = new Double(Double.parseDouble(lv) * ((Integer) rightValue).intValue());
				} 
				else if (rightValue instanceof Long) {
					result = new Double(Double.parseDouble(lv) * ((Long) rightValue).longValue());
				} 
				else if (rightValue instanceof Float) {
					result = new Double(Double.parseDouble(lv) * ((Float) rightValue).floatValue());
				} 
				else if (rightValue instanceof Double) {
					result = new Double(Double.parseDouble(lv) * ((Double) rightValue).doubleValue());
				}
				else if (rightValue instanceof BigDecimal) {
					result = new Double(Double.parseDouble(lv) * ((BigDecimal) rightValue).doubleValue());
				}
				else if (rightValue instanceof String) {
					// As in divide, two strings give the left string only when the right one is
					// empty.
					if (((String)rightValue).length() == 0)
						result = lv;
					// Cant do multiplication of two strings if the right is not empty
				}
			}

			else if (leftValue instanceof Duration) {
				long lv = ((Duration) leftValue).getElapsedTime();
				if (rightValue instanceof Integer) {
					result = new Long(lv * ((Integer) rightValue).intValue());
				} 
				else if (rightValue instanceof Long) {
					result = new Long(lv * ((Long) rightValue).longValue());
				} 
				else if (rightValue instanceof Float) {
					result = new Double( (double)lv * ((Float) rightValue).floatValue());
				} 
				else if (rightValue instanceof Double) {
					result = new Double( (double)lv * ((Double) rightValue).doubleValue());
				}
				else if (rightValue instanceof BigDecimal) {
					result = new Double( (double)lv * ((BigDecimal) rightValue).doubleValue());
				}
				else if (rightValue instanceof Duration) {
					result = new Long(lv * ((Duration) rightValue).getElapsedTime());
				}
			}

		} catch (NumberFormatException e) {

		} catch (Exception e) {

		}
		return result;

	}

	/**
		Subtract two values. 
		@param leftInputValue Left side of the subtraction
		@param rightInputValue Right hand side of the subtraction
		@return An object which is the result of the subtraction, e.g. integer or double
	*/
	public static Object subtract(Object leftInputValue, Object rightInputValue) {

		Object leftValue = UndefinedValue.isUndefined(leftInputValue);
		Object rightValue = UndefinedValue.isUndefined(rightInputValue);
		
		// Undefined operands go to UndefinedValue.subtract.
		if ((leftValue instanceof UndefinedValue) || (rightValue instanceof UndefinedValue))
			return UndefinedValue.subtract(leftValue, rightValue);
			
		Object result = null;

		// A string operand that is not a number throws NumberFormatException. The catches below
		// turn that into a null result.
		try {

			if (leftValue instanceof Integer) {
				int lv = ((Integer) leftValue).intValue();
				if (rightValue instanceof Integer) {
					result = new Integer(lv - ((Integer) rightValue).intValue());
				} 
				else if (rightValue instanceof Long) {
					result = new Long(lv - ((Long) rightValue).longValue());
				} 
				else if (rightValue instanceof Float) {
					result = new Float(lv - ((Float) rightValue).floatValue());
				} 
				else if (rightValue instanceof Double) {
					result = new Double(lv - ((Double) rightValue).doubleValue());
				}
				else if (rightValue instanceof BigDecimal) {
					result = new Double(lv - ((BigDecimal) rightValue).doubleValue());
				}
				else if (rightValue instanceof Duration) {
					// A number minus a Duration gives a Duration of the absolute difference, so it
					// is never negative. 5 minus elapsed 8 gives elapsed 3.
					result = new Duration(Math.abs(lv - ((Duration)rightValue).getElapsedTime()));
				}
				else if (rightValue instanceof String) {
					// may not be a number - used in validation at present -
					// this can cause problems
					double rv = Double.parseDouble((String) rightValue);
					result = new Double(lv - rv);
				}

			}
			else if (leftValue instanceof Long) {
				long lv = ((Long) leftValue).longValue();
				if (rightValue instanceof Integer) {
					result = new Long(lv - ((Integer) rightValue).intValue());
				} 
				else if (rightValue instanceof Long) {
					result = new Long(lv - ((Long) rightValue).longValue());
				} 
				else if (rightValue instanceof Float) {
					result = new Float(lv - ((Float) rightValue).floatValue());
				} 
				else if (rightValue instanceof Double) {
					result = new Double(lv - ((Double) rightValue).doubleValue());
				}
				else if (rightValue instanceof BigDecimal) {
					result = new Double(lv - ((BigDecimal) rightValue).doubleValue());
				}
				else if (rightValue instanceof Duration) {
					result = new Duration(Math.abs(lv - ((Duration)rightValue).getElapsedTime()));
				}
				else if (rightValue instanceof String) {
					// may not be a number - used in validation at present -
					// this can cause problems
					double rv = Double.parseDouble((String) rightValue);
					result = new Double(lv - rv);
				}
			}
			else if (leftValue instanceof Float) {
				float lv = ((Float) leftValue).floatValue();
				if (rightValue instanceof Integer) {
					result = new Float (lv - ((Integer) rightValue).intValue());
				} 
				else if (rightValue instanceof Long) {
					result = new Float (lv - ((Long) rightValue).longValue());
				} 
				else if (rightValue instanceof Float) {
					result = new Float (lv - ((Float) rightValue).floatValue());
				} 
				else if (rightValue instanceof Double) {
					result = new Double(lv - ((Double) rightValue).doubleValue());
				}
				else if (rightValue instanceof BigDecimal) {
					result = new Double(lv - ((BigDecimal) rightValue).doubleValue());
				}
				else if (rightValue instanceof Duration) {
					result = new Duration(Math.abs((long)lv - ((Duration)rightValue).getElapsedTime()));
				}
				else if (rightValue instanceof String) {
					// may not be a number - used in validation at present -
					// this can cause problems
					double rv = Double.parseDouble((String) rightValue);
					result = new Double(lv - rv);
				}
			}
			else if ((leftValue instanceof Double) ||
					(leftValue instanceof BigDecimal)) {
				double lv = -1;
				if (leftValue instanceof Double)
					lv = ((Double) leftValue).doubleValue();
				else
					lv = ((BigDecimal) leftValue).doubleValue();
				if (rightValue instanceof Integer) {
					result = new Double(lv - ((Integer) rightValue).intValue());
				} 
				else if (rightValue instanceof Long) {
					result = new Double(lv - ((Long) rightValue).longValue());
				} 
				else if (rightValue instanceof Float) {
					result = new Double(lv - ((Float) rightValue).floatValue());
				} 
				else if (rightValue instanceof Double) {
					result = new Double(lv - ((Double) rightValue).doubleValue());
				}
				else if (rightValue instanceof BigDecimal) {
					result = new Double(lv - ((BigDecimal) rightValue).doubleValue());
				}
				else if (rightValue instanceof Duration) {
					result = new Duration(Math.abs((long)lv - ((Duration)rightValue).getElapsedTime()));
				}
				else if (rightValue instanceof String) {
					// may not be a number - used in validation at present -
					// this can cause problems
					double rv = Double.parseDouble((String) rightValue);
					result = new Double(lv - rv);
				}
			}
			else if (leftValue instanceof String) {
				String lv = (String) leftValue;


				if (rightValue instanceof Integer) {
					double v = Double.parseDouble(lv);
					result =
						new Double(v - ((Integer) rightValue).intValue());
				} 
				else if (rightValue instanceof Long) {
					double v = Double.parseDouble(lv);
					result =
						new Double(v - ((Long) rightValue).longValue());
				} 
				else if (rightValue instanceof Float) {
					double v = Double.parseDouble(lv);
					result =
						new Double (v - ((Float) rightValue).floatValue());
				} 
				else if (rightValue instanceof Double) {
					double v = Double.parseDouble(lv);
					result =
						new Double (v - ((Double) rightValue).doubleValue());
				}
				else if (rightValue instanceof BigDecimal) {
					double v = Double.parseDouble(lv);
					result =
						new Double (v - ((BigDecimal) rightValue).doubleValue());
				}
				else if (rightValue instanceof Duration) {
					// Value is a duration. String Should represent a duration
					Duration dl = toDuration(lv);
					if (dl != null) {
						Duration dr = (Duration) rightValue;
						result = new Duration(Math.abs(dl.getElapsedTime() - dr.getElapsedTime()));
					}
				}
				else if (rightValue instanceof DateHolder) {
					Duration dl = toDuration(lv);
					if (dl != null) {
					 	Date d = toDate((DateHolder) rightValue);
						if (rightValue instanceof DateTimeHolder)
							result = new DateTimeHolder(new Date(d.getTime() - dl.getElapsedTime()));
						else
							result = new DateHolder(new Date(d.getTime() - dl.getElapsedTime()));
					}
				}
			}


			else if (leftValue instanceof DateTimeHolder) {
				Calendar cal = TimeZoneUtils.getCalendarInstance();
				cal.setTime(toDate((DateTimeHolder) leftValue));
				if (rightValue instanceof Integer) {
					// A whole number moves the date-time back by that many hours.
					cal.add(Calendar.HOUR_OF_DAY, -((Integer) rightValue).intValue());
					result = new DateTimeHolder(cal.getTime());
				}
				else if (rightValue instanceof Long) {
					cal.add(Calendar.HOUR_OF_DAY, -((Long) rightValue).intValue());
					result = new DateTimeHolder(cal.getTime());
				}
				else if (rightValue instanceof Float) {
					float fv = ((Float) rightValue).floatValue();
					// A fractional number is split as in add, so 1.5 moves the date-time back 1
					// hour and 30 minutes.
					int hoursToAdd = (int) fv;
					float minutesToAdd = fv - hoursToAdd;

					cal.add(Calendar.HOUR_OF_DAY, -hoursToAdd);
					if (Math.abs(minutesToAdd) > 0.001)
						cal.add(Calendar.MINUTE, (int)(-60 * minutesToAdd));
					result = new DateTimeHolder(cal.getTime());
				}
				else if ((rightValue instanceof Double) ||
						 (rightValue instanceof BigDecimal)) {
					double fv = -1;
					if (rightValue instanceof Double)
						fv = ((Double) rightValue).doubleValue();
					else
						fv = ((BigDecimal) rightValue).doubleValue();

					int hoursToAdd = (int) fv;
					double minutesToAdd = fv - hoursToAdd;

					cal.add(Calendar.HOUR_OF_DAY, -hoursToAdd);
					if (Math.abs(minutesToAdd) > 0.001)
						cal.add(Calendar.MINUTE, (int)(-60 * minutesToAdd));
					result = new DateTimeHolder(cal.getTime());
				}
				else if (rightValue instanceof DateHolder) {
					// Two dates subtract to a Duration of the absolute millisecond gap, whichever
					// one is later.
					Date rv = toDate((DateHolder) rightValue);
					result =
						new Duration(Math.abs(cal.getTime().getTime() - rv.getTime()));
				}
				else if (rightValue instanceof Duration) {
					Date d = new Date(cal.getTime().getTime() - ((Duration)rightValue).getElapsedTime());
					result = new DateTimeHolder(d);
				}
				else if (rightValue instanceof String) {

					Duration dr = toDuration((String)rightValue);
					if (dr != null)
						result = new DateTimeHolder(new Date (cal.getTime().getTime() - dr.getElapsedTime()));
				}

			}

			else if (leftValue instanceof DateHolder) {
				Calendar cal = Calendar.getInstance();
				cal.setTime(toDate((DateHolder) leftValue));
				if (rightValue instanceof Integer) {
					// A number moves the date back by whole days, so 2.7 moves it back 2.
					cal.add(Calendar.DATE, -((Integer) rightValue).intValue());
					result = new DateHolder(cal.getTime());
				}else if (rightValue instanceof Long) {
					cal.add(Calendar.DATE, -((Long) rightValue).intValue());
					result = new DateHolder(cal.getTime());
				}
				else if (rightValue instanceof Float) {
					float fv = ((Float) rightValue).floatValue();
					cal.add(Calendar.DATE, -((int) fv));
					result = new DateHolder(cal.getTime());
				}
				else if (rightValue instanceof Double) {
					double fv = ((Double) rightValue).doubleValue();
					cal.add(Calendar.DATE, -((int) fv));
					result = new DateHolder(cal.getTime());
				}
				else if (rightValue instanceof BigDecimal) {
					double fv = ((BigDecimal) rightValue).doubleValue();
					cal.add(Calendar.DATE, -((int) fv));
					result = new DateHolder(cal.getTime());
				}
				else if (rightValue instanceof DateHolder) {
					// As above, the result is the absolute millisecond gap as a Duration.
					Date rv = toDate((DateHolder) rightValue);
					result =
						new Duration(Math.abs(cal.getTime().getTime() - rv.getTime()));
				}
				else if (rightValue instanceof Duration) {
					Date d = new Date(cal.getTime().getTime() - ((Duration)rightValue).getElapsedTime());
					result = new DateHolder(d);
				}
				else if (rightValue instanceof String) {

					Duration dr = toDuration((String)rightValue);
					if (dr != null)
						result = new DateHolder(new Date (cal.getTime().getTime() - dr.getElapsedTime()));
				}
			}
			
			else if (leftValue instanceof Duration) {
				// A Duration on the left always gives the absolute difference.
				long lv = ((Duration) leftValue).getElapsedTime();
				if (rightValue instanceof Integer) {
					result = new Duration(Math.abs(lv - ((Integer) rightValue).intValue()));
				}
				else if (rightValue instanceof Long) {
					result = new Duration(Math.abs(lv - ((Long) rightValue).longValue()));
				}
				else if (rightValue instanceof Float) {
					result = new Duration(Math.abs(lv - (long) ((Float) rightValue).floatValue()) );
				}
				else if (rightValue instanceof Double) {
					result = new Duration(Math.abs(lv - (long) ((Double) rightValue).doubleValue()) );
				}
				else if (rightValue instanceof BigDecimal) {
					result = new Duration(Math.abs(lv - (long) ((BigDecimal) rightValue).doubleValue()) );
				}
				else if (rightValue instanceof Duration) {
					result = new Duration(Math.abs(lv - ((Duration) rightValue).getElapsedTime()));
				}
				else if (rightValue instanceof String) {
					Duration dr = toDuration((String)rightValue);
					if (dr != null)
						result = new Duration(Math.abs(lv - dr.getElapsedTime()));
				}
			}

		} catch (NumberFormatException e) {

		} catch (Exception e) {

		}
		return result;

	}

// ---------------- Data Type Utils ----------------------------------------------	
	
	/**
	 * Convert a String to a Date
	 * First try to pass with the given date format, if not try using the BAS input date formats
	 * @param str The input date time string
	 * @param preferredFormat If not null this is tried first, before the default date formats
	 * @return The converted date
	 * @throws ParseException Thrown if the string cannot be converted
	 */
	public static Date toDate(String str, DateFormat preferredFormat) throws ParseException {

		// Try the preferred format first
		if (preferredFormat != null) {
			try {
				// A failure here is not reported. The default patterns are tried next.
				return preferredFormat.parse(str);
			} catch (ParseException e) {
				// Move on
			}
		}

		// Try to parse it according to the default date/time string

		DateFormat dtf = new SimpleDateFormat(getDefaultDateTimeFormatString());
		// The date-time pattern is tried before the date-only one on purpose.
		// SimpleDateFormat.parse(String) stops at the end of its pattern and ignores any text
		// after it, so "dd/MM/yyyy" would accept a date-time string and silently drop its time.
		try {
			return dtf.parse(str);
		} catch (ParseException e) {
			// Try just the date with no time
			dtf = new SimpleDateFormat(getDefaultDateFormatString(str));
			// The year width follows the input, so a two-character part after the last slash
			// selects "yy".
			try {
				return dtf.parse(str);
			} catch (ParseException e1) {
				// Try time only
				dtf = new SimpleDateFormat(getDefaultTimeFormatString());
				try {
					// A time-only string gives a Date whose date fields come from the formatter's
					// defaults, not from today.
					return dtf.parse(str);
				} catch (ParseException e2) {
					// The remaining patterns cover timestamps with fractional seconds, separated
					// by a space or by dots.
					try {
						SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.S");
						return sdf.parse(str);
					} catch (ParseException e3) {
						try {
							SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd.hh.mm.ss.S");
							return sdf.parse(str);
						} catch (ParseException e4) {
							// Throw date parse exception
							SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd hh.mm.ss.S");
							// This is the last attempt, and its ParseException reaches the caller.
							// "hh" here is the 12-hour field, unlike "HH" in the pattern with a
							// space.
							return sdf.parse(str);
						}
					}
				}
			}
		}
	}

	/**
	 * Convert a String into a Date Holder
	 * @param str The input date time string
	 * @param preferredFormat the preferrad format for conversion, may be null
	 * @param lenient If true the preferred format and then the default date formats are tried.
	 * If false only the preferred format, or the default date format if none is given, is used
	 * @return A new Date Holder
	 * @throws ParseException Thrown if the string cannot be converted to a Date Holder
	 */
	public static DateHolder toDateHolder(String str, DateFormat preferredFormat, boolean lenient) throws ParseException {

		Date date = null;
		// Lenient parsing uses toDate's fallback list. Strict parsing uses only the preferred
		// format, or "dd/MM/yyyy" when none is given.
		if (lenient) {
			date = toDate(str, preferredFormat);
		} else {
			DateFormat pf = preferredFormat;
			if (pf == null) {
				// Get the default date (not date/tiem) format
				pf = new SimpleDateFormat(getDefaultDateFormatString(null));
			}
			date = pf.parse(str);
		}

		// Create the date holder
		try {
			// Any DateHolder constructor failure is reported as a ParseException at offset 0.
			return (date == null) ? null : new DateHolder(date);
		} catch (Exception e) {
			throw new ParseException("Date Holder exception", 0);
		}
	}

	/**
	 * Convert a String into a DateTime Holder
	 * @param str The input date time string
	 * @param preferredFormat the preferred format for conversion, may be null
	 * @param lenient If true the preferred format and then the default date formats are tried.
	 * If false only the preferred format, or the default date/time format if none is given, is used
	 * @return A new DateTime Holder
	 * @throws ParseException Thrown if the string cannot be converted to a DateTime Holder
	 */
	public static DateTimeHolder toDateTimeHolder(String str, DateFormat preferredFormat, boolean lenient) throws ParseException {

		Date date = null;
		// Strict parsing with no preferred format uses "dd/MM/yyyy HH:mm", so a date without a
		// time fails.
		if (lenient) {
			date = toDate(str, preferredFormat);
		} else {
			DateFormat pf = preferredFormat;
			if (pf == null) {
				// Get the default date time format
				pf = new SimpleDateFormat(getDefaultDateTimeFormatString());
			}
			date = pf.parse(str);
		}

		// Create the date holder
		try {
			// Any DateTimeHolder constructor failure is reported as a ParseException at offset 0.
			return (date == null) ? null : new DateTimeHolder(date);
		} catch (Exception e) {
			throw new ParseException("Date Time Holder exception", 0);
		}
	}

	/**
	 * Convert a date into a String using the default date format
	 * @param date The date to convert
	 * @return A date string
	 */
	public static String toString(Date date) {

		return new SimpleDateFormat(getDefaultDateFormatString(null)).format(date);

	}

	/**
	 * Convert a date holder into a Date
	 * @param dh The Date Holder to convert
	 * @return The new Date
	 */
	public static Date toDate(DateHolder dh) {

		Calendar cal = TimeZoneUtils.getCalendarInstance();
		// After clear(), a plain date lands at exactly midnight with zero milliseconds.
		cal.clear();
		if (dh instanceof DateTimeHolder) {
			setIntoCalendar((DateTimeHolder)dh,cal);
		} else {
			cal.set(dh.getTrueYear(), dh.getMonth(), dh.getDate(), 0, 0, 0);
		}
		return cal.getTime();

	}

	/**
	 * Convert a date holder into a String
	 * @param dh The DateHolder to convert
	 * @param preferredFormat A preferred date format, may be null
	 * @return A String showing the date in a given format or a default date or date/time format
	 */
	public static String toString(DateHolder dh, DateFormat preferredFormat) {

		Date date = toDate(dh);

		if (preferredFormat != null) {
			return preferredFormat.format(date);
		} else {
			DateFormat df = null;
			// The instanceof test works because DateTimeHolder is a DateHolder. A date-time gets
			// "dd/MM/yyyy HH:mm" and a plain date gets "dd/MM/yyyy".
			if (dh instanceof DateTimeHolder) {
				df = new SimpleDateFormat(getDefaultDateTimeFormatString());
			} else {
				df = new SimpleDateFormat(getDefaultDateFormatString(null));
			} 
			return df.format(date);
		}


	}
	
	/**
	 * Convert a DateTimeHolder into a String showing just the time of day
	 * @param dth
	 * @return
	 */
	public static String toTimeString(DateTimeHolder dth) {

		Date date = toDate(dth);
		// Only hours and minutes are written. Seconds are dropped.
		return new SimpleDateFormat(getDefaultTimeFormatString()).format(date);
		
	}
	
	
	
	/**
	 * Convert a String into a Duration
	 * @param str the String to convert
	 * @return the duration, or null if the string cannot be converted
	 */
	public static Duration toDuration(String str) {
		// Every failure gives null instead of an exception.
		try {
			Duration.DurationFormat df = new Duration.DurationFormat(getDefaultDurationFormatString());
			return (Duration) df.parseObject(str);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Convert a Duration into a String
	 * @param value the value to convert
	 * @return a String representing the duration
	 */
	public static String fromDuration(Duration value) {
		return new Duration.DurationFormat(getDefaultDurationFormatString()).format(value);
	}
	/**
		Converts binary data into a Hex string.
		@param bytes The binary data to convert
		@return String of Hex characters representing the binary data.
	*/
	public static String fromBinary(byte[] bytes) {
		StringBuffer results = new StringBuffer();
		for (int i = 0; i < bytes.length; i++) {
			// Each byte becomes two lower-case hex digits. -1 becomes 256 - 1 = 255, written "ff".
			// 10 becomes "a", padded to "0a". An empty array gives "".
			int b = (int)bytes[i];
			if (b < 0) {
				// Change it from being a signed byte to an unsigned byte
				b = 256 - Math.abs(b);
			} 
			String str = Integer.toHexString(b);
			if (str.length() == 1)
				str = "0" + str;
			results.append(str);
		}
		return results.toString();
	}

	/**
		Convert a Hex string, as creates by fromBinary, to binary data.
		@param dataStr Hex string containing byte values.
		@throws NumberFormatException If the dataStr contains non Hex data
		@return Byte array containing binary data.
	*/
	public static byte[] toBinary(String dataStr) throws NumberFormatException {
		int l = dataStr.length();
		// There are two hex digits per byte. An odd length is rejected with a NullPointerException
		// before any parsing.
		if ((l/2) * 2 != l)
			throw new NullPointerException("Length of the string to convert to binary must be even");
			
		byte[] results = new byte[ l/2 ];
		char[] c = new char[2];
		for (int i = 0; i < l ; i+=2) {
			c[0] = dataStr.charAt(i);
			c[1] = dataStr.charAt(i+1);
			int v = Integer.parseInt(new String(c), 16);
			// Values above 127 wrap to negative bytes. "ff" parses to 255 and is stored as -1,
			// which fromBinary writes back as "ff".
			results[i/2] = (new Integer(v)).byteValue();
		}
		return results;
	}

	/** Returns true if the string represents a True value **/
	public static boolean isTrueValueString(String str) {

		// Matching ignores case but not surrounding spaces, so " yes" is not true. A string in
		// neither list, such as "maybe", is neither true nor false.
		if (str.equalsIgnoreCase("on")
			|| str.equalsIgnoreCase("true")
			|| str.equalsIgnoreCase("yes")
			|| str.equalsIgnoreCase("y")
			|| str.equalsIgnoreCase("1"))
			return true;
		else
			return false;

	}

	/** Returns true if the string represents a False value **/
	public static boolean isFalseValueString(String str) {

		if (str.equalsIgnoreCase("off")
			|| str.equalsIgnoreCase("false")
			|| str.equalsIgnoreCase("no")
			|| str.equalsIgnoreCase("n")
			|| str.equalsIgnoreCase("0"))
			return true;
		else
			return false;

	}

	/**
	 * Gets the default date format string. Use standard java date format specification
	 * @param value A value in the input format, optional used to work out the format
	 * @return The default bas date format string - dd/MM/yyyy
	 */
	public static String getDefaultDateFormatString(String value) {
		String str = "dd/MM/yyyy";
		// The year pattern follows the text after the last slash. Two characters select "yy".
		// Anything else, or no slash at all, keeps "yyyy".
		if (value != null) {
			int idx = value.lastIndexOf("/");
			if (idx != -1) {
				if (value.substring(idx+1).length() == 2) {
					str = "dd/MM/yy";
				}
			}
		}
		return str;
	}

	/**
	 * Gets the default date/time format string. Use standard java date format specification
	 * @return The default bas date/time format string - dd/MM/yyyy HH:mm
	 */
	public static String getDefaultDateTimeFormatString() {
		return "dd/MM/yyyy HH:mm";
	}
	
	/**
	 * Gets the default time format string. Use standard java date format specification
	 * @return The default bas date/time format string - HH:mm
	 */
	public static String getDefaultTimeFormatString() {
		return "HH:mm";
	}
	
	/**
	 * Gets the default duration format string
	 * @return The default bas duration format string - WWwDDdHH:MM
	 */
	public static String getDefaultDurationFormatString() {
		return "WWwDDdHH:MM";
	}

	/**
	 * Check to see if a string is a standard date string in a dd/MM/yyyy format
	 * @param dateStr the string to check
	 * @return true if the string is a correctly formatted date
	 */
	public static boolean isStandardDateString(String dateStr) {
		// Only the shape is checked: ten characters, slashes at index 2 and 5, and numeric parts.
		// Ranges are not checked, so "99/99/0000" passes.
		if ((dateStr.length() == 10)
			&& (dateStr.charAt(2) == '/')
			&& (dateStr.charAt(5) == '/')) {
			try {
				Integer.parseInt(dateStr.substring(0, 2));
				Integer.parseInt(dateStr.substring(3, 5));
				Integer.parseInt(dateStr.substring(6, 10));
				return true;
			} catch (NumberFormatException ne) {
				return false;
			}
		} else {
			return false;
		}
	}
	
	
	

// ------------------------------------------------------------------------

	/**
	 * Converts Object to Integer if it is a numeric data type
	 */
	public static Integer convertToInt(Object o) {
		// A non-numeric or null input gives null. Narrowing follows each wrapper's intValue, so
		// 3.9 gives 3.
		if (o instanceof Integer) {
			return (Integer) o;
		} else if (o instanceof Long) {
			return new Integer(((Long) o).intValue());
		} else if (o instanceof Short) {
			return new Integer(((Short) o).intValue());
		} else if (o instanceof Float) {
			return new Integer(((Float) o).intValue());
		} else if (o instanceof Double) {
			return new Integer(((Double) o).intValue());
		} else if (o instanceof BigDecimal) {
			return new Integer(((BigDecimal) o).intValue());
		}
		return null;
	}

	/**
	 * Converts Object to Long if it is a numeric data type
	 */
	public static Long convertToLong(Object o) {
		// A non-numeric or null input gives null. Fractions are truncated, so 3.9 gives 3.
		if (o instanceof Integer) {
			return new Long(((Integer) o).longValue());
		} else if (o instanceof Short) {
			return new Long(((Short) o).intValue());
		} else if (o instanceof Long) {
			return (Long) o;
		} else if (o instanceof Float) {
			return new Long(((Float) o).longValue());
		} else if (o instanceof Double) {
			return new Long(((Double) o).longValue());
		} else if (o instanceof BigDecimal) {
			return new Long(((BigDecimal) o).longValue());
		}
		return null;
	}

	/**
	 * Converts Object to Float if it is a numeric data type
	 */
	public static Float convertToFloat(Object o) {
		if (o instanceof Integer) {
			return new Float(((Integer) o).floatValue());
		} else if (o instanceof Short) {
			return new Float(((Short) o).floatValue());
		} else if (o instanceof Long) {
			return new Float(((Long) o).floatValue());
		} else if (o instanceof Float) {
			return (Float) o;
		} else if (o instanceof Double) {
			return new Float(((Double) o).floatValue());
		} else if (o instanceof BigDecimal) {
			return new Float(((BigDecimal) o).floatValue());
		}
		return null;
	}

	/**
	 * Converts Object to Double if it is a numeric data type
	 */
	public static Double convertToDouble(Object o) {
		if (o instanceof Integer) {
			return new Double(((Integer) o).doubleValue());
		} else if (o instanceof Short) {
			return new Double(((Short) o).doubleValue());
		} else if (o instanceof Long) {
			return new Double(((Long) o).doubleValue());
		} else if (o instanceof Float) {
			return new Double(((Float) o).doubleValue());
		} else if (o instanceof Double) {
			return (Double) o;
		} else if (o instanceof BigDecimal) {
			return new Double(((BigDecimal) o).doubleValue());
		}
		return null;
	}	

	
	/**
	 * Convert a String value into an data type. The format string is used with date and number conversions
	 * @param stringValue The string value to convert
	 * @param typeName Name of the data type to use in the conversion
	 * @param format The date format used in the data field conversion if appropriate
	 * @return The converted value or null if the operation fails
	 */
	public static Object convert(String stringValue, String typeName, String format) {
		try {
			// Boolean ignores the format. DATETIME and DATE parse strictly here, while
			// convertValue parses dates leniently. A type name not listed gives null, and any
			// exception is printed and gives null.
			if (typeName.equals(SDOType.STRING.getName())) {
				return stringValue;
			} else if (typeName.equals(SDOType.INT32.getName())) {
				return convertValue(stringValue, Integer.class, format);
			} else if (typeName.equals(SDOType.INT64.getName())) {
				return convertValue(stringValue, Long.class, format);
			} else if (typeName.equals(SDOType.DOUBLE.getName())) {
				return convertValue(stringValue, Double.class, format);
			} else if (typeName.equals(SDOType.BOOLEAN.getName())) {
				return convertValue(stringValue, Boolean.class, null);
			} else if (typeName.equals(SDOType.DATETIME.getName())) {
				return toDateTimeHolder(stringValue, (format == null) ? null : new SimpleDateFormat(format), false);
			} else if (typeName.equals(SDOType.DATE.getName())) {
				return toDateHolder(stringValue, (format == null) ? null : new SimpleDateFormat(format), false);
			} else {
				return null;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Given a DOType return the Java Class that represents that class. 
	 * @param type The type to turn into a Java Class
	 * @return The Java class, e.g. String.class, Integer.class, null if no class is known for the type
	 */
	public static Class classForType(DOType type) {
		// Non-primitive types and primitive names not listed here give null.
		if (type.isPrimitive()) {
			if (type.getName().equals(SDOType.STRING.getName()))
				return String.class;
			else if (type.getName().equals(SDOType.INT32.getName()))
				return Integer.class;
			else if (type.getName().equals(SDOType.INT64.getName()))
				return Long.class;
			else if (type.getName().equals(SDOType.BOOLEAN.getName()))
				return Boolean.class;
			else if (type.getName().equals(SDOType.FLOAT.getName()))
				return Float.class;
			else if (type.getName().equals(SDOType.DOUBLE.getName()))
				return Double.class;
			else if (type.getName().equals(SDOType.OPAQUE.getName()))
				return byte[].class;
			else if (type.getName().equals(SDOType.DATETIME.getName()))
				return DateTimeHolder.class;
			else if (type.getName().equals(SDOType.DATE.getName()))
				return DateHolder.class;
		} 
		return null;
		
	}

// - Private Utils ---------------------------------------------------------------------------------	
	
	/**
	 * Set the values from the DateTimeHolder into the Calendar
	 * @param dth
	 * @param cal
	 */
	private static void setIntoCalendar(DateTimeHolder dth, Calendar cal) {
		// clear() runs first so that any field not set below starts undefined instead of carrying
		// the current clock's value. Milliseconds are the main such field.
		cal.clear();
		cal.set(dth.getTrueYear(), dth.getMonth(), dth.getDate(), dth.getHours(), dth.getMinutes(), dth.getSeconds());
		// Need to set milli seconds as well
		float fracSeconds = dth.getFractionalSeconds();
		// Only the fraction of the seconds value is kept, as milliseconds. For example, 12.345
		// seconds leaves 0.345, which gives 345 ms.
		cal.set(Calendar.MILLISECOND, (int)((fracSeconds-(int)fracSeconds)*1000f));
	}
	

	/**
		Compares two integers based on a given operator.
		@param lv Left side of the comparison
		@param rv Right side of the comparison
		@oper Operator on which to compare, "=", "<>", ">", etc
		@return True if the comparison is true.
	*/
	private static boolean compare(long lv, long rv, String oper) {

		// An unknown operator gives false.
		if (oper.equals("=")) {
			if (lv == rv)
				return true;
			else
				return false;
		} 
		else if (oper.equals("<>")) {
			if (lv != rv)
				return true;
			else
				return false;
		} 
		else if (oper.equals("<")) {
			if (lv < rv)
				return true;
			else
				return false;
		} 
		else if (oper.equals(">")) {
			if (lv > rv)
				return true;
			else
				return false;
		} 
		else if (oper.equals("<=")) {
			if (lv <= rv)
				return true;
			else
				return false;
		} 
		else if (oper.equals(">=")) {
			if (lv >= rv)
				return true;
			else
				return false;
		}
		
		return false;

	}

	/**
	 * Compares the left value to the right, allowing a small difference as data changes to double/float values and then back again
	 * @param lv Left side of the comparison
	 * @param rv Right side of the comparison
	 * @oper Operator on which to compare, "=", "<>", ">", etc
	 * @return True if the comparison is true
	 */
	private static boolean compare(double lv, double rv, String oper) {

		if (oper.equals("=")) {
			// Equality allows an absolute tolerance of 0.0001, so 1.00005 "=" 1.0 is true. Inside
			// that band "<" and ">" are false, while "<=" and ">=" are true. The tolerance does
			// not scale with the size of the numbers.
			if (Math.abs(lv - rv) < 0.0001)
				return true;
			else
				return false;
		} 
		else if (oper.equals("<>")) {
			if (Math.abs(lv - rv) >= 0.0001)
				return true;
			else
				return false;
		} 
		else if (oper.equals("<")) {
			if (Math.abs(lv - rv) < 0.0001 ? false : lv < rv )
				return true;
			else
				return false;
		} 
		else if (oper.equals(">")) {
			if (Math.abs(lv - rv) < 0.0001 ? false : lv > rv)
				return true;
			else
				return false;
		} 
		else if (oper.equals("<=")) {
			if (Math.abs(lv - rv) < 0.0001 ? true : lv <= rv)
				return true;
			else
				return false;
		} 
		else if (oper.equals(">=")) {
			if (Math.abs(lv - rv) < 0.0001 ? true : lv >= rv)
				return true;
			else
				return false;
		}

		return false;

	}

	/**
	 * Compares that left value to the right using the given operator
	 * @param lv Left side of the comparison
	 * @param rv right of the comparison
	 * @param oper The comparison operator, '=', '<>', '>', etc
	 * 
	 */
	private static boolean compare(String lv, String rv, String oper) {

		if (oper.equals("=")) {
			return (lv.equals(rv));
		} 
		else if (oper.equals("<>")) {
			return (!lv.equals(rv));
		} 
		else if (oper.equals("<")) {
			// Text compares lexicographically by UTF-16 code unit and is case-sensitive, so "10"
			// "<" "9" and "Z" "<" "a" are both true.
			if (lv.compareTo(rv) < 0)
				return true;
			else
				return false;
		} 
		else if (oper.equals(">")) {
			if (lv.compareTo(rv) > 0)
				return true;
			else
				return false;
		} 
		else if (oper.equals(">=")) {
			if (lv.compareTo(rv) >= 0)
				return true;
			else
				return false;
		} 
		else if (oper.equals("<=")) {
			if (lv.compareTo(rv) <= 0)
				return true;
			else
				return false;
		} else
			return false;

	}

	/**
	 * Compare a string value to a boolean value using '=' '<>' operators
	 * @param lv The left value, the string
	 * @param rv The right value, the boolean
	 * @param oper the comparison operator, '=' or '<>'
	 */
	private static boolean compare(String lv, boolean rv, String oper) {

		// Only "=" and "<>" apply. Both are false when the string is in neither word list.
		if (!oper.equals("=") && !oper.equals("<>"))
			return false;

		if (oper.equals("="))
			return rv ? isTrueValueString(lv) : isFalseValueString(lv);
		else
			return rv ? isFalseValueString(lv) : isTrueValueString(lv);

	}

	/**
	 * Compare two boolean values
	 * @param lv The left value
	 * @param rv the right value
	 * @param oper the comparison operator, '=', '>=', '<=' means left and right must be the same
	 * all other operators means the left and right must be different.
	 * @return
	 */
	private static boolean compare(boolean lv, boolean rv, String oper) {

		// "<=" and ">=" mean the two values are equal. Every other operator, including "<", ">"
		// and unknown ones, means they differ.
		if (oper.equals("=")
			|| oper.equals("<=")
			|| oper.equals(">=")) {
			if (lv == rv)
				return true;
			else
				return false;
		} else {
			return (lv ^ rv);
		}

	}

	/**
	 * Compare two dates
	 * @param ld The left hand date
	 * @param rd The right hand date
	 * @param oper the comparison operator, '=', '<>', etc
	 * @return
	 */
	private static boolean compare(Date ld, Date rd, String oper) {

		// Dates compare by their millisecond instant.
		int res = ld.compareTo(rd);
		if (oper.equals("=")) {
			if (res == 0)
				return true;
			else
				return false;
		} else if (oper.equals("<>")) {
			if (res != 0)
				return true;
			else
				return false;
		} else if (oper.equals("<")) {
			if (res < 0)
				return true;
			else
				return false;
		} else if (oper.equals(">")) {
			if (res > 0)
				return true;
			else
				return false;
		} else if (oper.equals("<=")) {
			if (res <= 0)
				return true;
			else
				return false;
		} else if (oper.equals(">=")) {
			if (res >= 0)
				return true;
			else
				return false;
		} else
			return false;

	}

	/**
		Compares two binary data in the form of byte arrays. Length must be the same and
		all the bytes must be equal to match.
		@param data1 Left side of comparison
		@param data2 Right side of comparison
		@return True if the two data arrays match
	*/	
	private static boolean compareBinary(byte[] data1, byte[] data2) {
		// Arrays of different length are unequal before any byte is read.
		if (data1.length != data2.length) {
			return false;
		} else {
			for (int i = 0; i < data1.length; i++) {
				if (data1[i] != data2[i])
					return false;
			}
		}
		return true;
	}


	/**
		Compares two data object arrays. The two arrays must be the same size and all of the data object must have equal value.
		@param a1 Left side of array to compare
		@param a2 Right side of array to compare
		@return True if the data objects values are equal.
	*/
	private static boolean compareDataObjects(Object a1, Object a2) {
		// Both arrays must have the same length, and every element must be a DataObject equal to
		// its partner. A null element makes them unequal. Array.getLength lets DataObject[] and
		// SimpleDataObject[] share this code.
		if (Array.getLength(a1) != Array.getLength(a2))
			return false;

		for (int i = 0; i < Array.getLength(a1); i++) {
			Object o1 = Array.get(a1, i);
			Object o2 = Array.get(a2, i);
			if (!((o1 instanceof DataObject) && (o2 instanceof DataObject))) {
				return false;
			}
			if (!(((DataObject) o1).equals((DataObject) o2))) return false;
		}
		return true;
	}

	/**
	 * Is the given character part of a decimal format string
	 * @param c the character to check
	 * @return true if the character is part of a decimal format string
	 */
	private static boolean decimalFormatCharacter(char c) {
	    // A leading character outside this set is treated as a prefix by getDecimalFormat and
	    // removed.
	    if ((c == '0') || (c == '#') || (c== '%') || (c==',') || (c=='E') || (c==';') ||(c=='-') || (c=='.') || (c=='\'') || (c=='\u00A4'))
	    	return true;
		return false;
	
	}

}
