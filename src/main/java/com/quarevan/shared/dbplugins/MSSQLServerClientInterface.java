/*
 * Translates generic requests of the shared database client interface into MS SQL Server syntax.
 * It covers column expressions, national string literals, TOP and WITH(SERIALIZABLE) hints spliced
 * into finished SELECT text, function names rewritten as T-SQL expressions, default and
 * user-chosen column types, and bracketed reserved names. Schema-change code asks checkCompatible
 * and canAlterTextOrBinary whether an attribute can change in place, and several methods share the
 * length thresholds of isLongText and isLongBinary. The nested EncryptionParameters class packs
 * key settings into one delimited string, which getEncryptionString parses back before wrapping a
 * value in EncryptByKey. The class declares no instance fields, so its own methods depend on no
 * call order.
 */
package com.quarevan.shared.dbplugins;

import com.quarevan.shared.domain.configuration.elements.EntityAttribute;
import com.quarevan.shared.domain.configuration.elements.IDomainVersion;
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
 * Client interface for MS SQL Server databases.
 */
public class MSSQLServerClientInterface extends AbstractClientInterface
{

   /**
    * This dialect has no initialisation settings, so null is returned; initialise below is the
    * counterpart and ignores what it is given.
    */
   public String getInitialisationString()
   {
      return null;
   }

   /**
    * Accepts any string, null included, and stores nothing, because this class has no fields to
    * fill.
    */
   public void initialise(String initialisationString)
   {
   }

   /**
    * Override default column representation with CONVERT if column is string and is long text.
    * 
    * @return the string representation of the column to be used in WHERE and/or ORDER BY clauses
    *         in SELECT statements; never null
    */
   public String getAttributeRepresentation(EntityAttribute attribute, String attributeTableQualifier, IDomainVersion dv)
   {
      // The base class builds the plain column text, including any table qualifier, so only the
      // long-text wrapping below is specific to SQL Server.
      String attr = super.getAttributeRepresentation(attribute, attributeTableQualifier, dv);
      // Both tests must hold: the length must reach the long-text bound of 8000 and the type must
      // be STRING. A STRING of length 8000 whose base form is t.notes becomes
      // CONVERT(VARCHAR(MAX),t.notes). A STRING of length 7999, or an OPAQUE attribute of any
      // length, keeps its base form.
      if(isLongText(attribute.getLength()) && attribute.getType().getName().equals(SDOType.STRING.getName()))
      {
         attr = new StringBuilder("CONVERT(VARCHAR(MAX),").append(attr).append(")").toString(); //$NON-NLS-2$ //$NON-NLS-1$
      }
      
      return attr;
   }

   /**
    * String literals are prefixed with the letter N (N for national).
    */
   public String toSQLString(String str)
   {
      // The N is placed directly in front of the given text, so the quotes must already be part of
      // str: 'abc' becomes N'abc', while an unquoted abc becomes Nabc.
      return new StringBuilder("N").append(str).toString(); //$NON-NLS-1$
   }

   /**
    * Decides whether an attribute can change type in place. A matching type name always passes,
    * and an indexed old attribute with a different type always fails. After that, a change to
    * STRING passes from anything but OPAQUE. For every other target, the old type selects a list
    * of refused new types, and a pair not ruled out falls through to true. For example, INT32 to
    * INT64 passes, INT64 to INT32 fails, and DATE to DATETIME passes.
    */
   public boolean checkCompatible(EntityAttribute oldAttr, EntityAttribute newAttr, EntityChangeAnalyser.AnalysisReport report)
   {
      DOType newType = newAttr.getType();
      DOType oldType = oldAttr.getType();
      String newName = newType.getName();
      String oldName = oldType.getName();

      // Types are compared by name, not by object, so two distinct DOType instances with the same
      // name count as the same type and are accepted at once.
      if(newName.equals(oldName))
         return true;

      // This test runs before any type pairing, so an indexed column never changes type here, even
      // for a pair such as INT32 to INT64 that passes when the column is not indexed.
      if(oldAttr.isIndexed())
         return false;

      // Any old type except OPAQUE can become STRING, so BOOLEAN, DATE or DOUBLE to STRING returns
      // true and OPAQUE to STRING returns false. The rest of the chain runs only when the new type
      // is not STRING.
      if(newName.equals(SDOType.STRING.getName()))
         return !oldName.equals(SDOType.OPAQUE.getName());
      else
         if(oldName.equals(SDOType.BOOLEAN.getName()))
         {
            // From BOOLEAN, only the date, datetime and Java-object targets are refused; BOOLEAN
            // to INT32 or DOUBLE falls through to the final true.
            if(newName.equals(SDOType.DATE.getName()) || newName.equals(SDOType.DATETIME.getName()) || newName.equals(SDOType.JAVAOBJECT.getName()))
               return false;
         }
         else
            if(oldName.equals(SDOType.DATE.getName()))
            {
               // DATE converts only into DATETIME, so DATE to DATETIME falls through to true and
               // DATE to INT32 returns false. The DATETIME branch below mirrors this with DATE as
               // its one allowed target.
               if(!newName.equals(SDOType.DATETIME.getName()))
                  return false;
            }
            else
               if(oldName.equals(SDOType.DATETIME.getName()))
               {
                  // DATETIME to DATE is the one allowed move from DATETIME; DATETIME to INT64 or
                  // BOOLEAN returns false.
                  if(!newName.equals(SDOType.DATE.getName()))
                     return false;
               }
               else
                  if(oldName.equals(SDOType.DOUBLE.getName()))
                  {
                     // Every listed target is refused for DOUBLE, including FLOAT and both integer
                     // types, so DOUBLE to FLOAT or INT64 returns false.
                     if(newName.equals(SDOType.FLOAT.getName()) || newName.equals(SDOType.INT32.getName()) || newName.equals(SDOType.INT64.getName())
                           || newName.equals(SDOType.BOOLEAN.getName()) || newName.equals(SDOType.OPAQUE.getName())
                           || newName.equals(SDOType.JAVAOBJECT.getName()) || newName.equals(SDOType.DATE.getName())
                           || newName.equals(SDOType.DATETIME.getName()))
                        return false;
                  }
                  else
                     if(oldName.equals(SDOType.FLOAT.getName()))
                     {
                        // FLOAT refuses the integer, boolean, binary, Java-object and date
                        // targets. FLOAT to DOUBLE is not in the list and falls through to true.
                        if(newName.equals(SDOType.INT32.getName()) || newName.equals(SDOType.INT64.getName()) || newName.equals(SDOType.BOOLEAN.getName())
                              || newName.equals(SDOType.OPAQUE.getName()) || newName.equals(SDOType.JAVAOBJECT.getName())
                              || newName.equals(SDOType.DATE.getName()) || newName.equals(SDOType.DATETIME.getName()))
                           return false;
                     }
                     else
                        if(oldName.equals(SDOType.INT32.getName()))
                        {
                           // INT32 may widen: INT32 to INT64, FLOAT, DOUBLE or JAVAOBJECT falls
                           // through to true, while BOOLEAN, OPAQUE and both date types are
                           // refused.
                           if(newName.equals(SDOType.BOOLEAN.getName()) || newName.equals(SDOType.OPAQUE.getName()) || newName.equals(SDOType.DATE.getName())
                                 || newName.equals(SDOType.DATETIME.getName()))
                              return false;
                        }
                        else
                           if(oldName.equals(SDOType.INT64.getName()))
                           {
                              // INT64 differs from INT32 by also refusing INT32, so the narrowing
                              // INT64 to INT32 returns false while INT64 to DOUBLE passes.
                              if(newName.equals(SDOType.INT32.getName()) || newName.equals(SDOType.BOOLEAN.getName()) || newName.equals(SDOType.OPAQUE.getName())
                                    || newName.equals(SDOType.DATE.getName()) || newName.equals(SDOType.DATETIME.getName()))
                                 return false;
                           }
                           else
                              if(oldName.equals(SDOType.JAVAOBJECT.getName()))
                              {
                                 // JAVAOBJECT uses the same refusal list as INT64, including
                                 // INT32; JAVAOBJECT to INT64 or to the floating types falls
                                 // through to true.
                                 if(newName.equals(SDOType.INT32.getName()) || newName.equals(SDOType.BOOLEAN.getName()) || newName.equals(SDOType.OPAQUE.getName())
                                       || newName.equals(SDOType.DATE.getName()) || newName.equals(SDOType.DATETIME.getName()))
                                    return false;
                              }
                              else
                                 if(oldName.equals(SDOType.OPAQUE.getName()) || oldName.equals(SDOType.STRING.getName()))
                                    return false;
      // Reached when the old type's list did not refuse the new one. It is also reached when the
      // old type matched none of the branches, and such pairs are accepted.
      return true;
   }

   /**
    * Override of AbstractClientInterface method - MSSQ Server supports DROP COLUMN statement.
    * 
    * @return true always as DROP COLUMN is supported
    */
   public boolean dropColumnsSupported()
   {
      return true;
   }

   /**
    * Override of AbstractClientInterface method - MSSQ Server supports ALTER COLUMN statement.
    * 
    * @return true always as ALTER COLUMN is supported
    */
   public boolean alterColumnsSupported()
   {
      return true;
   }

   /**
    * Override of AbstractClientInterface method - MSSQ Server supports RENAME (sp_rename) statement.
    * 
    * @return true always as RENAME is supported
    */
   public boolean renameTableSupported()
   {
      return true;
   }

   /**
    * Override of AbstractClientInterface method - MSSQ Server supports RENAME (sp_rename) statement.
    * 
    * @return true always as RENAME is supported
    */
   public boolean renameColumnsSupported()
   {
      return true;
   }

   /**
    * Override of AbstractClientInterface method - MSSQ Server cannot alter long text or long binary
    * columns, nor shrink indexed columns.
    */
   public boolean canAlterTextOrBinary(EntityAttribute oldAttr, EntityAttribute newAttr)
   {
      // An indexed column may not shrink, even when both lengths are short: indexed 50 to 40
      // returns false, while 40 to 50 goes on to the type checks.
      if(newAttr.isIndexed() && newAttr.getLength() < oldAttr.getLength())
         return false;

      // The old attribute's type picks the rule, so a change that also switches type is judged by
      // the old type's length limits.
      String attrTypeName = oldAttr.getType().getName();
      // For text, either side reaching 8000 refuses the change, so 4000 to 8000 and 9000 to 100
      // both return false, while 4000 to 7999 passes. The OPAQUE test after it works the same way
      // with the binary bound of 3000, so 2000 to 3000 returns false.
      if(attrTypeName.equals(SDOType.STRING.getName()) && (isLongText(oldAttr.getLength()) || isLongText(newAttr.getLength())))
         return false;
      else
         if(attrTypeName.equals(SDOType.OPAQUE.getName()) && (isLongBinary(oldAttr.getLength()) || isLongBinary(newAttr.getLength())))
            return false;

      // Other types, and text or binary whose lengths stay below both bounds, can be altered.
      return true;
   }

   /**
    * Override of AbstractClientInterface method.
    * MSSQL does not have LIMIT option for SELECT query type but this piece of functionality
    * is supported through 'SELECT TOP n ..' directive. Additionaly, if concurrent access to
    * entities is requested we need to lock them for write during read operation. This is done
    * by adding 'WITH(SERIALIZABLE)' directive after the table alias.
    */
   public String adjustQueryString(String queryStr, Query query, boolean lockAttributes)
   {
      // The original text comes back unchanged when there is neither a row limit nor locking.
      String newQueryStr = queryStr;
      // A value of -1 skips the limit; any other value, 0 included, is inserted as TOP n.
      int bestNr = query.getBestNumber();
      if(bestNr != -1)
      {
         // The search runs on an upper-cased copy, so select or Select are found too, and the
         // index is then applied to the original text; for ASCII text upper-casing keeps every
         // position. Only the leftmost SELECT gets the limit, so in a query with nested selects
         // only the first one is changed.
         int selectIndex = queryStr.toUpperCase().indexOf("SELECT "); //$NON-NLS-1$
         if(selectIndex != -1)
         {
            // The 7 is the length of "SELECT " with its trailing space. For SELECT a FROM T AS t
            // WHERE x and a best number of 10, the result is SELECT TOP 10 a FROM T AS t WHERE x.
            newQueryStr = new StringBuilder(queryStr.substring(0, selectIndex + 7)).append(
                  "TOP ").append(bestNr).append(" ").append(queryStr.substring(selectIndex + 7)).toString(); //$NON-NLS-2$ //$NON-NLS-1$ //$NON-NLS-3$ //$NON-NLS-4$
         }
      }

      if(lockAttributes)
      {
         // Both spaces around FROM are required, so a FROM followed by a line break is not found
         // and no lock hint is added. The 6 below is the length of " FROM ".
         int fromIndex = newQueryStr.toUpperCase().indexOf(" FROM "); //$NON-NLS-1$
         if(fromIndex != -1)
         {
            String remainder = newQueryStr.substring(fromIndex + 6);
            // Only an alias written with AS is recognised, so a table named without " AS " after
            // FROM gets no hint.
            int aliasIndex = remainder.indexOf(" AS "); //$NON-NLS-1$
            if(aliasIndex != -1)
            {
               // The alias text starts just after the four characters of " AS " and runs to the
               // end of the query; its first space marks the end of the alias name.
               String alias = remainder.substring(aliasIndex + 4);
               int firstSpace = alias.indexOf(" "); //$NON-NLS-1$
               // Without a space after the alias, as when the query ends with it, the text is left
               // without a lock hint. Continuing the example above, the result is SELECT TOP 10 a
               // FROM T AS t WITH(SERIALIZABLE) WHERE x. The space after the alias is consumed,
               // and the inserted hint brings its own spaces on both sides.
               if(firstSpace != -1)
                  newQueryStr = new StringBuilder(newQueryStr.substring(0, fromIndex + 6)).append(
                        remainder.substring(0, aliasIndex + 4)).append(alias.substring(0, firstSpace)).append(
                        " WITH(SERIALIZABLE) ").append(alias.substring(firstSpace + 1)).toString(); //$NON-NLS-2$ //$NON-NLS-1$ //$NON-NLS-3$
            }
         }

      }
      // The limit is inserted before the lock is added, so the FROM search works on text that
      // already contains TOP n.
      return newQueryStr;
   }

   /**
    * Returns default format for text representation of Date values.
    * 
    * @return default format for text representation of Date values
    */
   public SimpleDateFormat getDefaultDateFormat()
   {
      // A new formatter is built on each call because SimpleDateFormat is not thread-safe, so
      // callers can use or reconfigure the instance they get without affecting one another.
      return new SimpleDateFormat("yyyy-MM-dd"); //$NON-NLS-1$
   }

   /**
    * Returns default format for text representation of DateTime values.
    * 
    * 
    * @return default format for text representation of DateTime values
    */
   public SimpleDateFormat getDefaultDateTimeFormat()
   {
      // Same pattern as the date format, plus time to the millisecond: a time of 14:25:30 and a
      // half second is written after the date part as 14:25:30.500.
      return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS"); //$NON-NLS-1$
   }

   /**
    * @param length the length to check
    * @return true, if length is long text
    */
   public static boolean isLongText(int length)
   {
      // The 8000 bound is inclusive: 7999 is short text and 8000 is long.
      // getAttributeRepresentation, canAlterTextOrBinary and the varchar(max) choice in
      // getDefaultSQLType all use this bound.
      return (length >= 8000) ? true : false;
   }

   /**
    * @param length the length to check
    * @return true, if length is long binary
    */
   public static boolean isLongBinary(int length)
   {
      // In this class only canAlterTextOrBinary uses this bound. getDefaultSQLType switches to
      // image at 8000 instead, so an OPAQUE of length 5000 gets varbinary(5000) yet counts as long
      // binary when altered.
      return (length >= 3000) ? true : false;
   }

   /**
    * Builds MS SQL Server specific string representation of function call.
    * 
    * @param name the function name.
    * @param parameters the collection of string representations of expressions used as function parameters.  
    */
   public String functionToSQL(String name, Collection parameters)
   {
      // The parameter count chooses which names are searched. A null collection means a call
      // without arguments, such as CURRENT_DATE. An empty collection matches none of the sizes 1,
      // 2, 3 or 5, so it ends in null. Any unmatched name or count also returns null, and the
      // caller must handle that.
      if(parameters == null)
      {
         // CURRENT_DATE and CURRENT_TIMESTAMP both map to GETDATE(), so CURRENT_DATE carries the
         // time of day as well. Names are compared here and below without regard to case, so
         // current_date matches too.
         if(name.equalsIgnoreCase("CURRENT_DATE") || name.equalsIgnoreCase("CURRENT_TIMESTAMP")) //$NON-NLS-2$ //$NON-NLS-1$
            return "GETDATE()"; //$NON-NLS-1$
         else
            if(name.equalsIgnoreCase("CURRENT_DAY_OF_MONTH")) //$NON-NLS-1$
               return "DATEPART (dd, GETDATE())";  //$NON-NLS-1$
            else
               if(name.equalsIgnoreCase("CURRENT_DAY_OF_WEEK")) //$NON-NLS-1$
                  return "DATENAME (dw, GETDATE())";  //$NON-NLS-1$
               else
                  if(name.equalsIgnoreCase("CURRENT_DAY_OF_YEAR")) //$NON-NLS-1$
                     return "DATEPART (dy, GETDATE())";  //$NON-NLS-1$
                  else
                     if(name.equalsIgnoreCase("CURRENT_YEAR")) //$NON-NLS-1$
                        return "DATEPART (yy, GETDATE())";  //$NON-NLS-1$
                     else
                        if(name.equalsIgnoreCase("CURRENT_MONTH")) //$NON-NLS-1$
                           return "DATEPART (mm, GETDATE())";  //$NON-NLS-1$
                        else
                           if(name.equalsIgnoreCase("CURRENT_HOUR")) //$NON-NLS-1$
                              return "DATEPART (hh, GETDATE())";  //$NON-NLS-1$
                           else
                              if(name.equalsIgnoreCase("CURRENT_MINUTE")) //$NON-NLS-1$
                                 return "DATEPART (mi, GETDATE())";  //$NON-NLS-1$
                              else
                                 if(name.equalsIgnoreCase("CURRENT_WEEK")) //$NON-NLS-1$
                                    return "DATEPART (wk, GETDATE())";  //$NON-NLS-1$
                                 else
                                    if(name.equalsIgnoreCase("RANDOM")) //$NON-NLS-1$
                                       return "RAND()"; //$NON-NLS-1$
      }
      else
         if(parameters.size() == 1)
         {
            // Elements are cast to String, so each parameter must already be SQL text; any other
            // element type throws ClassCastException.
            String arg = (String)parameters.iterator().next();
            // The duration names divide a millisecond count and round down. 86400000 is 24 × 3600
            // × 1000, and 604800000 is seven times that. So DAYS of 172800000 gives
            // FLOOR(172800000/86400000), which is 2, and 129600000 gives 1.
            if(name.equalsIgnoreCase("WEEKS")) //$NON-NLS-1$
               return new StringBuilder("FLOOR(").append(arg).append("/604800000)").toString(); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            else
               if(name.equalsIgnoreCase("DAYS")) //$NON-NLS-1$
                  return new StringBuilder("FLOOR(").append(arg).append("/86400000)").toString(); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
               else
                  if(name.equalsIgnoreCase("HOURS")) //$NON-NLS-1$
                     return new StringBuilder("FLOOR(").append(arg).append("/3600000)").toString(); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                  else
                     if(name.equalsIgnoreCase("MINUTES")) //$NON-NLS-1$
                        return new StringBuilder("FLOOR(").append(arg).append("/60000)").toString(); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                     else
                        if(name.equalsIgnoreCase("SECONDS")) //$NON-NLS-1$
                           return new StringBuilder("FLOOR(").append(arg).append("/1000)").toString(); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                        else
                        {
                           // The first day of the month is built once here for the month-boundary
                           // names below. It adds 1 minus the day number, counted in days, so day
                           // 17 moves back 16 days to day 1 and the time of day is kept. It is
                           // built for every one-argument name past SECONDS, whether it is used or
                           // not.
                           String firstDayOfMonth = new StringBuilder("DATEADD(dd,1-DAY(").append(arg).append("),").append(arg).append(")").toString(); //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
                           // DATENAME(dw) gives the weekday as text. DAY_NUMBER_IN_WEEK uses
                           // DATEPART(dw) instead, whose number depends on the server's DATEFIRST
                           // setting.
                           if(name.equalsIgnoreCase("DAY_OF_WEEK")) //$NON-NLS-1$
                              return new StringBuilder("DATENAME(dw,").append(arg).append(")").toString(); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                           else
                              if(name.equalsIgnoreCase("DAY_NUMBER_IN_WEEK")) //$NON-NLS-1$
                                 return new StringBuilder("DATEPART(dw,").append(arg).append(")").toString(); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                              else
                                 if(name.equalsIgnoreCase("DAY_OF_MONTH")) //$NON-NLS-1$
                                    return new StringBuilder("DAY(").append(arg).append(")").toString(); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                                 else
                                    if(name.equalsIgnoreCase("DAY_OF_YEAR")) //$NON-NLS-1$
                                       return new StringBuilder("DATEPART(dy,").append(arg).append(")").toString(); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                                    else
                                       if(name.equalsIgnoreCase("MONTH")) //$NON-NLS-1$
                                          return new StringBuilder("MONTH(").append(arg).append(")").toString(); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                                       else
                                          if(name.equalsIgnoreCase("YEAR")) //$NON-NLS-1$
                                             return new StringBuilder("YEAR(").append(arg).append(")").toString(); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                                          else
                                             if(name.equalsIgnoreCase("WEEK")) //$NON-NLS-1$
                                                return new StringBuilder("DATEPART(wk,").append(arg).append(")").toString(); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                                             // DATEPART with hh and mi returns the hour from 0 to
                                             // 23 and the minute from 0 to 59.
                                             if(name.equalsIgnoreCase("HOUR")) //$NON-NLS-1$
                                                return new StringBuilder("DATEPART(hh,").append(arg).append(")").toString(); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                                             else
                                                if(name.equalsIgnoreCase("MINUTE")) //$NON-NLS-1$
                                                   return new StringBuilder("DATEPART(mi,").append(arg).append(")").toString(); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                                                else
                                                   if(name.equalsIgnoreCase("FIRST_DAY_OF_MONTH")) //$NON-NLS-1$
                                                      return firstDayOfMonth;
                                                   else
                                                      if(name.equalsIgnoreCase("LAST_DAY_OF_MONTH")) //$NON-NLS-1$
                                                      {
                                                         // The last day is one day before the first day of
                                                         // the next month, which holds for months of 28 to 31
                                                         // days. From day 17 of a 30-day month: day 1, plus
                                                         // one month, minus one day gives day 30.
                                                         String firstDayOfNextMonth = new StringBuilder("DATEADD(mm,1,").append(firstDayOfMonth).append(")").toString(); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                                                         return new StringBuilder("DATEADD(dd,-1,").append(firstDayOfNextMonth).append(")").toString(); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                                                      }
                                                      else
                                                         if(name.equalsIgnoreCase("FIRST_DAY_OF_NEXT_MONTH")) //$NON-NLS-1$
                                                            return new StringBuilder("DATEADD(mm,1,").append(firstDayOfMonth).append(")").toString(); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                                                         else
                                                            if(name.equalsIgnoreCase("LAST_DAY_OF_NEXT_MONTH")) //$NON-NLS-1$
                                                            {
                                                               // Two months past the first day, minus one day,
                                                               // gives the last day of next month.
                                                               // LAST_DAY_OF_PREV_MONTH below needs only the first
                                                               // day of this month minus one day, and
                                                               // FIRST_DAY_OF_PREV_MONTH moves back one month from
                                                               // it.
                                                               String firstDayOfMonthAfterNext = new StringBuilder("DATEADD(mm,2,").append(firstDayOfMonth).append(")").toString(); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                                                               return new StringBuilder("DATEADD(dd,-1,").append(firstDayOfMonthAfterNext).append(")").toString(); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                                                            }
                                                            else
                                                               if(name.equalsIgnoreCase("FIRST_DAY_OF_PREV_MONTH")) //$NON-NLS-1$
                                                                  return new StringBuilder("DATEADD(mm,-1,").append(firstDayOfMonth).append(")").toString(); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                                                               else
                                                                  if(name.equalsIgnoreCase("LAST_DAY_OF_PREV_MONTH")) //$NON-NLS-1$
                                                                     return new StringBuilder("DATEADD(dd,-1,").append(firstDayOfMonth).append(")").toString(); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                                                                  else
                                                                     if(name.equalsIgnoreCase("START_OF_DAY")) //$NON-NLS-1$
                                                                     {
                                                                        // Each step subtracts one time part read from the
                                                                        // original arg, not from the partly cleared value.
                                                                        // For 14:25:30.500 the steps give 00:25:30.500, then
                                                                        // 00:00:30.500, then 00:00:00.500, and finally
                                                                        // 00:00:00.000. The hour step is innermost and the
                                                                        // millisecond step outermost.
                                                                        String hourStart = new StringBuilder("DATEADD(hh, -DATEPART(hh,").append(arg).append("),").append(arg).append(")").toString(); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
                                                                        String minuteStart = new StringBuilder("DATEADD(mi, -DATEPART(mi,").append(arg).append("),").append(hourStart).append(")").toString(); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
                                                                        String secondStart = new StringBuilder("DATEADD(ss, -DATEPART(ss,").append(arg).append("),").append(minuteStart).append(")").toString(); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
                                                                        return new StringBuilder("DATEADD(ms, -DATEPART(ms,").append(arg).append("),").append(secondStart).append(")").toString(); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
                                                                     }
                                                                     else
                                                                        if(name.equalsIgnoreCase("END_OF_DAY")) //$NON-NLS-1$
                                                                        {
                                                                           // The hour, minute and second are raised to 23, 59
                                                                           // and 59 by adding their distance from the original
                                                                           // value: 14:25:30 becomes 23:25:30, then 23:59:30,
                                                                           // then 23:59:59. The outermost step then subtracts
                                                                           // the original millisecond part, as in START_OF_DAY.
                                                                           String hourEnd = new StringBuilder("DATEADD(hh, 23-DATEPART(hh,").append(arg).append("),").append(arg).append(")").toString(); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
                                                                           String minuteEnd = new StringBuilder("DATEADD(mi, 59-DATEPART(mi,").append(arg).append("),").append(hourEnd).append(")").toString(); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
                                                                           String secondEnd = new StringBuilder("DATEADD(ss, 59-DATEPART(ss,").append(arg).append("),").append(minuteEnd).append(")").toString(); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
                                                                           return new StringBuilder("DATEADD(ms, -DATEPART(ms,").append(arg).append("),").append(secondEnd).append(")").toString(); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
                                                                        }
                                                                        else
                                                                           if(name.equalsIgnoreCase("AGE")) //$NON-NLS-1$
                                                                           {
                                                                              // A person's age is the difference in calendar
                                                                              // years, less 1 when the birthday has not yet come
                                                                              // this year. For example, born on day 200 with
                                                                              // today at day 100, one year is taken off. Born on
                                                                              // day 50 or on day 100, nothing is taken off, so a
                                                                              // birthday today counts as reached.
                                                                              String yearFragment = new StringBuilder("DATEPART(dy,").append(arg).append(")").toString(); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                                                                              // Adding 1 to today's day of year turns the >= test
                                                                              // below into a strict greater-than on the day of
                                                                              // year.
                                                                              String yearLength = "(DATEPART(dy, GETDATE()) + 1)"; //$NON-NLS-1$
                                                                              // DATEDIFF(yy) counts calendar-year boundaries
                                                                              // crossed, which is why the day-of-year correction
                                                                              // is needed; ABS keeps the count positive whichever
                                                                              // side of today arg falls on.
                                                                              return new StringBuilder("(ABS(DATEDIFF(yy,").append(arg).append(",GETDATE())) - CASE WHEN ").append(yearFragment).append(" >= ").append( //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                                                                                    yearLength).append(" THEN 1 ELSE 0 END)").toString(); //$NON-NLS-1$
                                                                           }
                                                                           else
                                                                              if(name.equalsIgnoreCase("DATE_PART")) //$NON-NLS-1$
                                                                                 return new StringBuilder("CAST(").append(arg).append(" AS DATE)").toString(); //$NON-NLS-1$  //$NON-NLS-2$
                                                                              else
                                                                                 if(name.equalsIgnoreCase("ABS")) //$NON-NLS-1$
                                                                                    return new StringBuilder("ABS(").append(arg).append(")").toString(); //$NON-NLS-1$  //$NON-NLS-2$
                                                                                 else
                                                                                    if(name.equalsIgnoreCase("SIGN")) //$NON-NLS-1$
                                                                                       return new StringBuilder("SIGN(").append(arg).append(")").toString(); //$NON-NLS-1$  //$NON-NLS-2$
                                                                                    else
                                                                                       if(name.equalsIgnoreCase("FLOOR")) //$NON-NLS-1$
                                                                                          return new StringBuilder("FLOOR(").append(arg).append(")").toString(); //$NON-NLS-1$  //$NON-NLS-2$
                                                                                       else
                                                                                          if(name.equalsIgnoreCase("CEILING")) //$NON-NLS-1$
                                                                                             return new StringBuilder("CEILING(").append(arg).append(")").toString(); //$NON-NLS-1$  //$NON-NLS-2$
                                                                                          else
                                                                                             if(name.equalsIgnoreCase("EXP")) //$NON-NLS-1$
                                                                                                return new StringBuilder("EXP(").append(arg).append(")").toString(); //$NON-NLS-1$  //$NON-NLS-2$
                                                                                             else
                                                                                                if(name.equalsIgnoreCase("NEG")) //$NON-NLS-1$
                                                                                                   return new StringBuilder("(-1*(").append(arg).append("))").toString(); //$NON-NLS-1$  //$NON-NLS-2$
                                                                                                else
                                                                                                   if(name.equalsIgnoreCase("SQRT")) //$NON-NLS-1$
                                                                                                      return new StringBuilder("SQRT(").append(arg).append(")").toString(); //$NON-NLS-1$  //$NON-NLS-2$
                                                                                                   // The names from here on map one to one onto SQL
                                                                                                   // Server functions or casts, and LEN ignores
                                                                                                   // trailing spaces. AS_STRING casts to varchar(3000),
                                                                                                   // so longer text is cut to 3000 characters. AS_SQL
                                                                                                   // returns the argument as processed by
                                                                                                   // Utils.stripApostrophe, with no function around it.
                                                                                                   if(name.equalsIgnoreCase("LENGTH")) //$NON-NLS-1$
                                                                                                      return new StringBuilder("LEN(").append(arg).append(")").toString(); //$NON-NLS-1$  //$NON-NLS-2$
                                                                                                   else
                                                                                                      if(name.equalsIgnoreCase("TO_LOWER_CASE")) //$NON-NLS-1$
                                                                                                         return new StringBuilder("LOWER(").append(arg).append(")").toString(); //$NON-NLS-1$  //$NON-NLS-2$
                                                                                                      else
                                                                                                         if(name.equalsIgnoreCase("TO_UPPER_CASE")) //$NON-NLS-1$
                                                                                                            return new StringBuilder("UPPER(").append(arg).append(")").toString(); //$NON-NLS-1$  //$NON-NLS-2$
                                                                                                         else
                                                                                                            if(name.equalsIgnoreCase("AS_NUMBER")) //$NON-NLS-1$
                                                                                                               return new StringBuilder("CAST(").append(arg).append(" AS int)").toString(); //$NON-NLS-1$  //$NON-NLS-2$
                                                                                                            else
                                                                                                               if(name.equalsIgnoreCase("AS_STRING")) //$NON-NLS-1$
                                                                                                                  return new StringBuilder("CAST(").append(arg).append(" AS varchar(3000))").toString(); //$NON-NLS-1$  //$NON-NLS-2$
                                                                                                               else
                                                                                                                  if(name.equalsIgnoreCase("AS_SQL")) //$NON-NLS-1$
                                                                                                                     return Utils.stripApostrophe(arg);
                        }
         }
         else
            if(parameters.size() == 2)
            {
               // The collection's iterator order decides which value is arg1 and which is arg2, so
               // a collection without a stable order, such as a HashSet, could swap them.
               Iterator iter = parameters.iterator();
               String arg1 = (String)iter.next();
               String arg2 = (String)iter.next();

               // DATEDIFF counts boundaries from its second argument to its third, and ABS removes
               // the sign, so swapping arg1 and arg2 gives the same difference. The add names that
               // follow take arg1 as the date and arg2 as the amount, as in DATEADD(dd,arg2,arg1),
               // and TIME_ADD adds hours.
               if(name.equalsIgnoreCase("YEAR_DIFFERENCE")) //$NON-NLS-1$
                  return new StringBuilder("ABS(DATEDIFF(yy,").append(arg2).append(",").append(arg1).append("))").toString(); //$NON-NLS-1$  //$NON-NLS-2$  //$NON-NLS-3$
               else
                  if(name.equalsIgnoreCase("DATE_ADD")) //$NON-NLS-1$
                     return new StringBuilder("DATEADD(dd,").append(arg2).append(",").append(arg1).append(")").toString(); //$NON-NLS-1$  //$NON-NLS-2$  //$NON-NLS-3$
                  else
                     if(name.equalsIgnoreCase("MONTH_ADD")) //$NON-NLS-1$
                        return new StringBuilder("DATEADD(mm,").append(arg2).append(",").append(arg1).append(")").toString(); //$NON-NLS-1$  //$NON-NLS-2$  //$NON-NLS-3$
                     else
                        if(name.equalsIgnoreCase("TIME_ADD")) //$NON-NLS-1$
                           return new StringBuilder("DATEADD(hh,").append(arg2).append(",").append(arg1).append(")").toString(); //$NON-NLS-1$  //$NON-NLS-2$  //$NON-NLS-3$ 
                        else
                           if(name.equalsIgnoreCase("MONTH_DIFFERENCE")) //$NON-NLS-1$
                              return new StringBuilder("ABS(DATEDIFF(mm,").append(arg2).append(",").append(arg1).append("))").toString(); //$NON-NLS-1$  //$NON-NLS-2$  //$NON-NLS-3$
                           else
                              if(name.equalsIgnoreCase("MONTH_DIFFERENCE2")) //$NON-NLS-1$
                              {
                                 // Gives a month difference from month numbers alone; when arg1
                                 // lies later in its year than arg2, judged by day of year, the
                                 // count wraps through the year end.
                                 String arg1dy = new StringBuilder("DATEPART(dy,").append(arg1).append(")").toString(); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                                 String arg2dy = new StringBuilder("DATEPART(dy,").append(arg2).append(")").toString(); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                                 String arg1m = new StringBuilder("MONTH(").append(arg1).append(")").toString(); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                                 String arg2m = new StringBuilder("MONTH(").append(arg2).append(")").toString(); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                                 // With arg1 in month 11 at day 320 and arg2 in month 2 at day 40,
                                 // the result is 12 - 11 + 2 = 3. With arg1 in month 2 and arg2
                                 // later in month 5, the result is 5 - 2 = 3. The years themselves
                                 // are not compared.
                                 return new StringBuilder("CASE WHEN ").append(arg1dy).append(" > ").append(arg2dy).append(" THEN 12 - ").append(arg1m).append(" + ").append(arg2m).append(" ELSE ").append(arg2m).append(" - ").append(arg1m).append(" END").toString(); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$
                              }
                              else
                                 if(name.equalsIgnoreCase("WEEK_DIFFERENCE")) //$NON-NLS-1$
                                 {
                                    // DATEDIFF(wk) counts week boundaries crossed, not full
                                    // seven-day spans, so two days on either side of a week
                                    // boundary count as 1.
                                    return new StringBuilder("ABS(DATEDIFF(wk,").append(arg2).append(",").append(arg1).append("))").toString(); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                                 }
                                 else
                                    if(name.equalsIgnoreCase("DAY_DIFFERENCE")) //$NON-NLS-1$
                                       return new StringBuilder("ABS(DATEDIFF(dd,").append(arg2).append(",").append(arg1).append("))").toString(); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                                    else
                                       if(name.equalsIgnoreCase("DAY_DIFFERENCE2")) //$NON-NLS-1$
                                       {
                                          // Same wrap as MONTH_DIFFERENCE2, but with days of the
                                          // year and 366 as the year length.
                                          String arg1dy = new StringBuilder("DATEPART(dy,").append(arg1).append(")").toString(); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                                          String arg2dy = new StringBuilder("DATEPART(dy,").append(arg2).append(")").toString(); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                                          // Day of year 360 for arg1 and 5 for arg2 give 366 - 360
                                          // + 5 = 11; 5 and 40 give 40 - 5 = 35.
                                          return new StringBuilder("CASE WHEN ").append(arg1dy).append(" > ").append(arg2dy).append(" THEN 366 - ").append(arg1dy).append(" + ").append(arg2dy).append(" ELSE ").append(arg2dy).append(" - ").append(arg1dy).append(" END").toString(); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$
                                       }
                                       else
                                          if(name.equalsIgnoreCase("FULL_YEARS")) //$NON-NLS-1$
                                          {
                                             // Works like AGE with arg2 in place of today: whole
                                             // years from arg1 to arg2, less one when arg1's day
                                             // of year is later than arg2's.
                                             String yearFragment = new StringBuilder("DATEPART(dy,").append(arg1).append(")").toString(); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                                             String yearLength = new StringBuilder("(DATEPART(dy, ").append(arg2).append(") + 1)").toString(); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                                             // With arg1 at day 150 and arg2 at day 149, the test
                                             // 150 >= 150 holds and 1 is taken off. With arg1 at
                                             // day 149, nothing is taken off. MIN2 and MAX2 below
                                             // repeat their arguments inside CASE, so each
                                             // argument expression appears twice in the SQL.
                                             return new StringBuilder("(ABS(DATEDIFF(yy,").append(arg1).append(",").append(arg2).append(")) - CASE WHEN ").append(yearFragment).append(" >= ").append( //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
                                                   yearLength).append(" THEN 1 ELSE 0 END)").toString(); //$NON-NLS-1$
                                          }
                                          else
                                             if(name.equalsIgnoreCase("POWER")) //$NON-NLS-1$
                                                return new StringBuilder("POWER(").append(arg1).append(",").append(arg2).append(")").toString(); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                                             else
                                                if(name.equalsIgnoreCase("ROUND")) //$NON-NLS-1$
                                                   return new StringBuilder("ROUND(").append(arg1).append(",").append(arg2).append(")").toString(); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
                                                else
                                                   if(name.equalsIgnoreCase("MIN2")) //$NON-NLS-1$
                                                      return new StringBuilder("CASE WHEN ").append(arg1).append(" < ").append(arg2).append(" THEN ").append(arg1).append(" ELSE ").append(arg2).append(" END").toString(); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
                                                   else
                                                      if(name.equalsIgnoreCase("MAX2")) //$NON-NLS-1$
                                                         return new StringBuilder("CASE WHEN ").append(arg1).append(" > ").append(arg2).append(" THEN ").append(arg1).append(" ELSE ").append(arg2).append(" END").toString(); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
                                                      else
                                                         if(name.equalsIgnoreCase("MOD")) //$NON-NLS-1$
                                                            return new StringBuilder("(").append(arg1).append(" % ").append(arg2).append(")").toString(); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                                                         else
                                                            if(name.equalsIgnoreCase("CHARS_FROM_LEFT")) //$NON-NLS-1$
                                                               return new StringBuilder("LEFT(").append(arg1).append(",").append(arg2).append(")").toString(); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                                                            else
                                                               if(name.equalsIgnoreCase("CHARS_FROM_RIGHT")) //$NON-NLS-1$
                                                                  return new StringBuilder("RIGHT(").append(arg1).append(",").append(arg2).append(")").toString(); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                                                               else
                                                                  if(name.equalsIgnoreCase("INDEX_OF")) //$NON-NLS-1$
                                                                     return new StringBuilder("CHARINDEX(").append(arg1).append(",").append(arg2).append(")").toString(); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            }
            else
               if(parameters.size() == 3)
               {
                  // The three values are read as month, day and year for DATE. REPLACE_PATTERN
                  // reuses the same three variables as the source text, search text and
                  // replacement, in that order.
                  Iterator iter = parameters.iterator();
                  String month = (String)iter.next();
                  String day = (String)iter.next();
                  String year = (String)iter.next();
                  if(name.equalsIgnoreCase("DATE")) //$NON-NLS-1$
                  {
                     // Only one-character values get a leading zero: month 3 becomes 03, 12 stays
                     // 12, and an already padded 07 is left as is.
                     if(month.length() == 1)
                        month = new StringBuilder("0").append(month).toString(); //$NON-NLS-1$
                     if(day.length() == 1)
                        day = new StringBuilder("0").append(day).toString(); //$NON-NLS-1$
                     // The literal puts the day first: month 3, day 7 and year y give '07/03/y'.
                     // The values are placed inside the quotes as given, so an expression passed
                     // in would end up as text rather than being evaluated.
                     return new StringBuilder("'").append(day).append("/").append(month).append("/").append(year).append("'").toString(); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
                  }
                  else
                     if(name.equalsIgnoreCase("REPLACE_PATTERN")) //$NON-NLS-1$
                        return new StringBuilder("REPLACE(").append(month).append(",").append(day).append(",").append(year).append(")").toString(); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
               }
               else
                  if(parameters.size() == 5)
                  {
                     // Five values in the order month, day, year, hour and minute; only TIMESTAMP
                     // uses this count, and seconds are not part of it.
                     Iterator iter = parameters.iterator();
                     String month = (String)iter.next();
                     String day = (String)iter.next();
                     String year = (String)iter.next();
                     String hour = (String)iter.next();
                     String minute = (String)iter.next();
                     if(name.equalsIgnoreCase("TIMESTAMP")) //$NON-NLS-1$
                     {
                        // Month, day, hour and minute are padded by the same one-character rule as
                        // in DATE; the year is used as given.
                        if(month.length() == 1)
                           month = new StringBuilder("0").append(month).toString(); //$NON-NLS-1$
                        if(day.length() == 1)
                           day = new StringBuilder("0").append(day).toString(); //$NON-NLS-1$
                        if(hour.length() == 1)
                           hour = new StringBuilder("0").append(hour).toString(); //$NON-NLS-1$
                        if(minute.length() == 1)
                           minute = new StringBuilder("0").append(minute).toString(); //$NON-NLS-1$
                        // Month 3, day 7, year y, hour 9 and minute 5 give '07/03/y 09:05'.
                        return new StringBuilder("'").append(day).append("/").append(month).append("/").append(year).append(" ").append(hour).append(":").append(minute).append("'").toString(); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$ //$NON-NLS-9$
                     }
                  }

      // Reached for any unknown name, for any count other than 1, 2, 3 or 5, and for a known name
      // given the wrong count, such as POWER with one parameter.
      return null;
   }

   /**
    * This method returns true for MS SQL Server.
    * @return true.
    */
   public boolean supportsSubqueries()
   {
      return true;
   }

   public int getMaxColumnNameLength()
   {
      // No column or table name length limit is declared here; -1 is returned for both instead of
      // a count.
      return -1;
   }

   public int getMaxTableNameLength()
   {
      return -1;
   }

   /**
    * Returns true if a column or table name <code>name</code> is reserved in MS SQL Server.
    */
   public boolean isReservedName(String name)
   {
      // Compares the name, ignoring case, with a fixed word list that also holds type and function
      // words such as VARCHAR, COUNT and MAX. A null name throws NullPointerException because
      // equalsIgnoreCase is called on it. toColumnIdentifier uses the result to decide on
      // brackets.
      return name.equalsIgnoreCase("ADD") || //$NON-NLS-1$
            name.equalsIgnoreCase("ALL") || //$NON-NLS-1$
            name.equalsIgnoreCase("ALTER") || //$NON-NLS-1$
            name.equalsIgnoreCase("AND") || //$NON-NLS-1$
            name.equalsIgnoreCase("ANY") || //$NON-NLS-1$
            name.equalsIgnoreCase("AS") || //$NON-NLS-1$
            name.equalsIgnoreCase("ASC") || //$NON-NLS-1$
            name.equalsIgnoreCase("AUTHORIZATION") || //$NON-NLS-1$
            name.equalsIgnoreCase("AVG") || //$NON-NLS-1$
            name.equalsIgnoreCase("BACKUP") || //$NON-NLS-1$
            name.equalsIgnoreCase("BETWEEN") || //$NON-NLS-1$
            name.equalsIgnoreCase("BEGIN") || //$NON-NLS-1$
            name.equalsIgnoreCase("BLOB") || //$NON-NLS-1$
            name.equalsIgnoreCase("BREAK") || //$NON-NLS-1$
            name.equalsIgnoreCase("BROWSE") || //$NON-NLS-1$
            name.equalsIgnoreCase("BULK") || //$NON-NLS-1$
            name.equalsIgnoreCase("BY") || //$NON-NLS-1$
            name.equalsIgnoreCase("CASCADE") || //$NON-NLS-1$
            name.equalsIgnoreCase("CASE") || //$NON-NLS-1$
            name.equalsIgnoreCase("CHAR") || //$NON-NLS-1$
            name.equalsIgnoreCase("CHARACTER") || //$NON-NLS-1$
            name.equalsIgnoreCase("CHECK") || //$NON-NLS-1$
            name.equalsIgnoreCase("CHECKPOINT") || //$NON-NLS-1$
            name.equalsIgnoreCase("CLOSE") || //$NON-NLS-1$
            name.equalsIgnoreCase("CLUSTERED") || //$NON-NLS-1$
            name.equalsIgnoreCase("COALESCE") || //$NON-NLS-1$
            name.equalsIgnoreCase("COLUMN") || //$NON-NLS-1$
            name.equalsIgnoreCase("COMMIT") || //$NON-NLS-1$
            name.equalsIgnoreCase("COMMITTED") || //$NON-NLS-1$
            name.equalsIgnoreCase("COMPUTE") || //$NON-NLS-1$
            name.equalsIgnoreCase("CONFIRM") || //$NON-NLS-1$
            name.equalsIgnoreCase("CONSTRAINT") || //$NON-NLS-1$
            name.equalsIgnoreCase("CONTAINS") || //$NON-NLS-1$
            name.equalsIgnoreCase("CONTAINSTABLE") || //$NON-NLS-1$
            name.equalsIgnoreCase("CONTINUE") || //$NON-NLS-1$
            name.equalsIgnoreCase("CONTROLROW") || //$NON-NLS-1$
            name.equalsIgnoreCase("CONVERT") || //$NON-NLS-1$
            name.equalsIgnoreCase("COUNT") || //$NON-NLS-1$
            name.equalsIgnoreCase("CREATE") || //$NON-NLS-1$
            name.equalsIgnoreCase("CROSS") || //$NON-NLS-1$
            name.equalsIgnoreCase("CURRENT") || //$NON-NLS-1$
            name.equalsIgnoreCase("CURRENT_DATE") || //$NON-NLS-1$
            name.equalsIgnoreCase("CURRENT_TIME") || //$NON-NLS-1$
            name.equalsIgnoreCase("CURRENT_TIMESTAMP") || //$NON-NLS-1$
            name.equalsIgnoreCase("CURRENT_USER") || //$NON-NLS-1$
            name.equalsIgnoreCase("CURSOR") || //$NON-NLS-1$
            name.equalsIgnoreCase("DATABASE") || //$NON-NLS-1$
            name.equalsIgnoreCase("DBCC") || //$NON-NLS-1$
            name.equalsIgnoreCase("DEALLOCATE") || //$NON-NLS-1$
            name.equalsIgnoreCase("DECLARE") || //$NON-NLS-1$
            name.equalsIgnoreCase("DEFAULT") || //$NON-NLS-1$
            name.equalsIgnoreCase("DELETE") || //$NON-NLS-1$
            name.equalsIgnoreCase("DENY") || //$NON-NLS-1$
            name.equalsIgnoreCase("DESC") || //$NON-NLS-1$
            name.equalsIgnoreCase("DISK") || //$NON-NLS-1$
            name.equalsIgnoreCase("DISTINCT") || //$NON-NLS-1$
            name.equalsIgnoreCase("DISTRIBUTED") || //$NON-NLS-1$
            name.equalsIgnoreCase("DOUBLE") || //$NON-NLS-1$
            name.equalsIgnoreCase("DROP") || //$NON-NLS-1$
            name.equalsIgnoreCase("DUMMY") || //$NON-NLS-1$
            name.equalsIgnoreCase("DUMP") || //$NON-NLS-1$
            name.equalsIgnoreCase("ELSE") || //$NON-NLS-1$
            name.equalsIgnoreCase("END") || //$NON-NLS-1$
            name.equalsIgnoreCase("ERRLVL") || //$NON-NLS-1$
            name.equalsIgnoreCase("ERROREXIT") || //$NON-NLS-1$
            name.equalsIgnoreCase("ESCAPE") || //$NON-NLS-1$
            name.equalsIgnoreCase("EXCEPT") || //$NON-NLS-1$
            name.equalsIgnoreCase("EXEC") || //$NON-NLS-1$
            name.equalsIgnoreCase("EXECUTE") || //$NON-NLS-1$
            name.equalsIgnoreCase("EXISTS") || //$NON-NLS-1$
            name.equalsIgnoreCase("EXIT") || //$NON-NLS-1$
            name.equalsIgnoreCase("FETCH") || //$NON-NLS-1$
            name.equalsIgnoreCase("FILE") || //$NON-NLS-1$
            name.equalsIgnoreCase("FILLFACTOR") || //$NON-NLS-1$
            name.equalsIgnoreCase("FLOPPY") || //$NON-NLS-1$
            name.equalsIgnoreCase("FOR") || //$NON-NLS-1$
            name.equalsIgnoreCase("FOREIGN") || //$NON-NLS-1$
            name.equalsIgnoreCase("FREETEXT") || //$NON-NLS-1$
            name.equalsIgnoreCase("FREETEXTTABLE") || //$NON-NLS-1$
            name.equalsIgnoreCase("FROM") || //$NON-NLS-1$
            name.equalsIgnoreCase("FULL") || //$NON-NLS-1$
            name.equalsIgnoreCase("GOTO") || //$NON-NLS-1$
            name.equalsIgnoreCase("GRANT") || //$NON-NLS-1$
            name.equalsIgnoreCase("GROUP") || //$NON-NLS-1$
            name.equalsIgnoreCase("HAVING") || //$NON-NLS-1$
            name.equalsIgnoreCase("HOLDLOCK") || //$NON-NLS-1$
            name.equalsIgnoreCase("IDENTITY") || //$NON-NLS-1$
            name.equalsIgnoreCase("IDENTITY_INSERT") || //$NON-NLS-1$
            name.equalsIgnoreCase("IDENTITYCOL") || //$NON-NLS-1$
            name.equalsIgnoreCase("IF") || //$NON-NLS-1$
            name.equalsIgnoreCase("IN") || //$NON-NLS-1$
            name.equalsIgnoreCase("INDEX") || //$NON-NLS-1$
            name.equalsIgnoreCase("INNER") || //$NON-NLS-1$
            name.equalsIgnoreCase("INSERT") || //$NON-NLS-1$
            name.equalsIgnoreCase("INT") || //$NON-NLS-1$
            name.equalsIgnoreCase("INTEGER") || //$NON-NLS-1$
            name.equalsIgnoreCase("INTERSECT") || //$NON-NLS-1$
            name.equalsIgnoreCase("INTO") || //$NON-NLS-1$
            name.equalsIgnoreCase("IS") || //$NON-NLS-1$
            name.equalsIgnoreCase("ISOLATION") || //$NON-NLS-1$
            name.equalsIgnoreCase("JOIN") || //$NON-NLS-1$
            name.equalsIgnoreCase("KEY") || //$NON-NLS-1$
            name.equalsIgnoreCase("KILL") || //$NON-NLS-1$
            name.equalsIgnoreCase("LEFT") || //$NON-NLS-1$
            name.equalsIgnoreCase("LEVEL") || //$NON-NLS-1$
            name.equalsIgnoreCase("LIKE") || //$NON-NLS-1$
            name.equalsIgnoreCase("LINENO") || //$NON-NLS-1$
            name.equalsIgnoreCase("MAX") || //$NON-NLS-1$
            name.equalsIgnoreCase("MIN") || //$NON-NLS-1$
            name.equalsIgnoreCase("MIRROREXIT") || //$NON-NLS-1$
            name.equalsIgnoreCase("NATIONAL") || //$NON-NLS-1$
            name.equalsIgnoreCase("NOCHECK") || //$NON-NLS-1$
            name.equalsIgnoreCase("NONCLUSTERED") || //$NON-NLS-1$
            name.equalsIgnoreCase("NOT") || //$NON-NLS-1$
            name.equalsIgnoreCase("NULL") || //$NON-NLS-1$
            name.equalsIgnoreCase("NULLIF") || //$NON-NLS-1$
            name.equalsIgnoreCase("OF") || //$NON-NLS-1$
            name.equalsIgnoreCase("OFF") || //$NON-NLS-1$
            name.equalsIgnoreCase("OFFSETS") || //$NON-NLS-1$
            name.equalsIgnoreCase("ON") || //$NON-NLS-1$
            name.equalsIgnoreCase("ONCE") || //$NON-NLS-1$
            name.equalsIgnoreCase("ONLY") || //$NON-NLS-1$
            name.equalsIgnoreCase("OPEN") || //$NON-NLS-1$
            name.equalsIgnoreCase("OPENDATASOURCE") || //$NON-NLS-1$
            name.equalsIgnoreCase("OPENQUERY") || //$NON-NLS-1$
            name.equalsIgnoreCase("OPENROWSET") || //$NON-NLS-1$
            name.equalsIgnoreCase("OPTION") || //$NON-NLS-1$
            name.equalsIgnoreCase("OR") || //$NON-NLS-1$
            name.equalsIgnoreCase("ORDER") || //$NON-NLS-1$
            name.equalsIgnoreCase("OUTER") || //$NON-NLS-1$
            name.equalsIgnoreCase("OVER") || //$NON-NLS-1$
            name.equalsIgnoreCase("PERCENT") || //$NON-NLS-1$
            name.equalsIgnoreCase("PERM") || //$NON-NLS-1$
            name.equalsIgnoreCase("PERMANENT") || //$NON-NLS-1$
            name.equalsIgnoreCase("PIPE") || //$NON-NLS-1$
            name.equalsIgnoreCase("PLAN") || //$NON-NLS-1$
            name.equalsIgnoreCase("PRECISION") || //$NON-NLS-1$
            name.equalsIgnoreCase("PREPARE") || //$NON-NLS-1$
            name.equalsIgnoreCase("PRIMARY") || //$NON-NLS-1$
            name.equalsIgnoreCase("PRINT") || //$NON-NLS-1$
            name.equalsIgnoreCase("PRIVILEGES") || //$NON-NLS-1$
            name.equalsIgnoreCase("PROC") || //$NON-NLS-1$
            name.equalsIgnoreCase("PROCEDURE") || //$NON-NLS-1$
            name.equalsIgnoreCase("PROCESSEXIT") || //$NON-NLS-1$
            name.equalsIgnoreCase("PUBLIC") || //$NON-NLS-1$
            name.equalsIgnoreCase("RAISERROR") || //$NON-NLS-1$
            name.equalsIgnoreCase("READ") || //$NON-NLS-1$
            name.equalsIgnoreCase("READTEXT") || //$NON-NLS-1$
            name.equalsIgnoreCase("REAL") || //$NON-NLS-1$
            name.equalsIgnoreCase("RECONFIGURE") || //$NON-NLS-1$
            name.equalsIgnoreCase("REFERENCES") || //$NON-NLS-1$
            name.equalsIgnoreCase("REPEATABLE") || //$NON-NLS-1$
            name.equalsIgnoreCase("REPLICATION") || //$NON-NLS-1$
            name.equalsIgnoreCase("RESTORE") || //$NON-NLS-1$
            name.equalsIgnoreCase("RESTRICT") || //$NON-NLS-1$
            name.equalsIgnoreCase("RETURN") || //$NON-NLS-1$
            name.equalsIgnoreCase("REVOKE") || //$NON-NLS-1$
            name.equalsIgnoreCase("RIGHT") || //$NON-NLS-1$
            name.equalsIgnoreCase("ROLLBACK") || //$NON-NLS-1$
            name.equalsIgnoreCase("ROWCOUNT") || //$NON-NLS-1$
            name.equalsIgnoreCase("ROWGUIDCOL") || //$NON-NLS-1$
            name.equalsIgnoreCase("RULE") || //$NON-NLS-1$
            name.equalsIgnoreCase("SAVE") || //$NON-NLS-1$
            name.equalsIgnoreCase("SCHEMA") || //$NON-NLS-1$
            name.equalsIgnoreCase("SELECT") || //$NON-NLS-1$
            name.equalsIgnoreCase("SERIALIZABLE") || //$NON-NLS-1$
            name.equalsIgnoreCase("SESSION_USER") || //$NON-NLS-1$
            name.equalsIgnoreCase("SET") || //$NON-NLS-1$
            name.equalsIgnoreCase("SETUSER") || //$NON-NLS-1$
            name.equalsIgnoreCase("SHUTDOWN") || //$NON-NLS-1$
            name.equalsIgnoreCase("SOME") || //$NON-NLS-1$
            name.equalsIgnoreCase("STATISTICS") || //$NON-NLS-1$
            name.equalsIgnoreCase("SUM") || //$NON-NLS-1$
            name.equalsIgnoreCase("SYSTEM_USER") || //$NON-NLS-1$
            name.equalsIgnoreCase("TABLE") || //$NON-NLS-1$
            name.equalsIgnoreCase("TAPE") || //$NON-NLS-1$
            name.equalsIgnoreCase("TEMP") || //$NON-NLS-1$
            name.equalsIgnoreCase("TEMPORARY") || //$NON-NLS-1$
            name.equalsIgnoreCase("TEXTSIZE") || //$NON-NLS-1$
            name.equalsIgnoreCase("THEN") || //$NON-NLS-1$
            name.equalsIgnoreCase("TO") || //$NON-NLS-1$
            name.equalsIgnoreCase("TOP") || //$NON-NLS-1$
            name.equalsIgnoreCase("TRAN") || //$NON-NLS-1$
            name.equalsIgnoreCase("TRANSACTION") || //$NON-NLS-1$
            name.equalsIgnoreCase("TRIGGER") || //$NON-NLS-1$
            name.equalsIgnoreCase("TRUNCATE") || //$NON-NLS-1$
            name.equalsIgnoreCase("TSEQUAL") || //$NON-NLS-1$
            name.equalsIgnoreCase("UNCOMMITTED") || //$NON-NLS-1$
            name.equalsIgnoreCase("UNION") || //$NON-NLS-1$
            name.equalsIgnoreCase("UNIQUE") || //$NON-NLS-1$
            name.equalsIgnoreCase("UPDATE") || //$NON-NLS-1$
            name.equalsIgnoreCase("UPDATETEXT") || //$NON-NLS-1$
            name.equalsIgnoreCase("USE") || //$NON-NLS-1$
            name.equalsIgnoreCase("USER") || //$NON-NLS-1$
            name.equalsIgnoreCase("VALUES") || //$NON-NLS-1$
            name.equalsIgnoreCase("VARBINARY") || //$NON-NLS-1$
            name.equalsIgnoreCase("VARCHAR") || //$NON-NLS-1$
            name.equalsIgnoreCase("VARCHARACTER") || //$NON-NLS-1$
            name.equalsIgnoreCase("VARYING") || //$NON-NLS-1$
            name.equalsIgnoreCase("VIEW") || //$NON-NLS-1$
            name.equalsIgnoreCase("WAITFOR") || //$NON-NLS-1$
            name.equalsIgnoreCase("WHEN") || //$NON-NLS-1$
            name.equalsIgnoreCase("WHERE") || //$NON-NLS-1$
            name.equalsIgnoreCase("WHILE")||  //$NON-NLS-1$
            name.equalsIgnoreCase("WITH") || //$NON-NLS-1$
            name.equalsIgnoreCase("WORK") || //$NON-NLS-1$ 
            name.equalsIgnoreCase("WRITETEXT"); //$NON-NLS-1$
   }
   
   /**
    * Holds one encryption setup as a key name, a mechanism number and a second key name, and
    * converts it to and from a single string joined by DELIMITER. toString and fromString undo
    * each other when no field contains the delimiter and the last field is not empty.
    */
   public static class EncryptionParameters
   {
      /**
       * Public and mutable; getEncryptionString places it inside Key_GUID.
       */
      public String m_keyName;
      /**
       * Expected to be one of the ENCRYPTION_ codes below, though fromString accepts any
       * non-negative number.
       */
      public int m_mechanism;
      /**
       * Carried through toString and fromString; getEncryptionString does not read it.
       */
      public String m_mechanismKeyName;

      /**
       * Mechanism codes run from 0 to 3; fromString rejects negative numbers but not values above
       * 3.
       */
      public static final int ENCRYPTION_CERTIFICATE = 0;
      public static final int ENCRYPTION_PASSWORD = 1;
      public static final int ENCRYPTION_SYMMETRIC = 2;
      public static final int ENCRYPTION_ASYMMETRIC = 3;

      /**
       * String.split treats the delimiter as a regular expression, and @ has no special meaning
       * there, so strings are split on the literal text.
       */
      private static final String DELIMITER = "@@@@@"; //$NON-NLS-1$

      public EncryptionParameters(String keyName, int mechanism, String mechanismKeyName)
      {
         m_keyName = keyName;
         m_mechanism = mechanism;
         m_mechanismKeyName = mechanismKeyName;
      }

      public static EncryptionParameters fromString(String str)
      {
         // A null str throws NullPointerException. split drops trailing empty strings, so a string
         // with an empty last field yields two parts and fails below. For example, k@@@@@2@@@@@m
         // splits into k, 2 and m.
         String[] parts = str.split(DELIMITER);
         // Exactly three parts are required, so a key name that contains the delimiter produces
         // four parts and the string is rejected.
         if(parts == null || parts.length != 3)
            return null;

         // -1 stays in place when parsing fails, so a non-numeric middle part such as x is
         // rejected by the check below, just like a negative number.
         int mech = -1;
         try
         {
            mech = Integer.parseInt(parts[1]);
         }
         catch(Exception e)
         {
         }
         if(mech < 0)
            return null;

         // A leading empty field is kept by split, so @@@@@2@@@@@m gives an empty key name rather
         // than null.
         return new EncryptionParameters(parts[0], mech, parts[2]);
      }

      public String toString()
      {
         // String.valueOf writes a null key name as the text null, and StringBuilder does the same
         // for a null second key name, so fromString of the result yields the string null instead
         // of a null field.
         return new StringBuilder(String.valueOf(m_keyName)).append(DELIMITER).append(m_mechanism).append(DELIMITER).append(m_mechanismKeyName).toString();
      }
   }


   public String getEncryptionString(String sqlStr, String algorithmParams, String attrVersionKey)
   {
      // Without parameters, or with parameters that fromString rejects, the SQL text is returned
      // unencrypted.
      if(algorithmParams == null)
         return sqlStr;
      EncryptionParameters parameters = EncryptionParameters.fromString(algorithmParams);
      if(parameters == null)
         return sqlStr;

      // Only the key name is used: key name k and value ? give EncryptByKey(Key_GUID('k'),?). The
      // mechanism and second key name play no part in the SQL.
      return new StringBuilder("EncryptByKey(Key_GUID('").append(parameters.m_keyName).append("')").append(",").append( //$NON-NLS-2$ //$NON-NLS-1$ //$NON-NLS-3$
            sqlStr).append(")").toString(); //$NON-NLS-1$
   }

   public String getDecryptionString(String sqlStr, String algorithmParams, String attrVersionKey)
   {
      // Wraps the value unconditionally, even when algorithmParams is null, unlike
      // getEncryptionString; DecryptByKey takes no key name because SQL Server finds the key from
      // the encrypted value.
      return new StringBuilder("DecryptByKey(").append(sqlStr).append(")").toString(); //$NON-NLS-1$  //$NON-NLS-2$
   }

   public String concatenateStrings(String leftExpr, String rightExpr)
   {
      // SQL Server joins strings with +. The outer parentheses keep the join as one operand when
      // nested, so a and b give (a + b).
      return new StringBuilder("(").append(leftExpr).append(" + ").append(rightExpr).append(")").toString(); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
   }

   public String getDefaultSQLType(EntityAttribute ea)
   {
      // Every attribute with an encryption key id gets varbinary(8000), whatever its type, because
      // EncryptByKey returns binary data. This test comes first, so the type rules below never see
      // encrypted attributes.
      if(ea.getEncryptionKeyId() != null)
         return "varbinary(8000)"; //$NON-NLS-1$

      // Type names are checked in a fixed order. The duration test at the end is reached only when
      // none of the listed base types matched, and anything still unmatched returns null, which
      // callers must handle.
      String attrTypeName = ea.getType().getName();
      if(attrTypeName.equals(SDOType.OPAQUE.getName()))
      {
         int length = ea.getLength();
         // A length of 0 is replaced by 100, giving varbinary(100).
         if(length == 0)
            length = 100;
         StringBuffer sqlType = new StringBuffer();
         // Below 8000 a sized varbinary is used, and from 8000 up image: 7999 gives
         // varbinary(7999) and 8000 gives image.
         if(length < 8000)
            sqlType.append("varbinary(").append(length).append(")"); //$NON-NLS-1$ //$NON-NLS-2$
         else
            sqlType.append("image"); //$NON-NLS-1$
         return sqlType.toString();
      }
      else
         if(attrTypeName.equals(SDOType.BOOLEAN.getName()))
            return "bit"; //$NON-NLS-1$
         else
            if(attrTypeName.equals(SDOType.DATE.getName()))
               return "smalldatetime";  //$NON-NLS-1$
            else
               if(attrTypeName.equals(SDOType.DATETIME.getName()))
               {
                  // DATETIME gets datetime only when the format contains :ss after its first
                  // character. yyyy-MM-dd HH:mm:ss gives datetime, while HH:mm or a null format
                  // gives smalldatetime, which holds only minutes. DATE above always gets
                  // smalldatetime.
                  String format = ea.getFormat();
                  if(format != null && format.indexOf(":ss") > 0) //$NON-NLS-1$
                     return "datetime";  //$NON-NLS-1$
                  else
                     return "smalldatetime"; //$NON-NLS-1$
               }
               else
                  if(attrTypeName.equals(SDOType.DOUBLE.getName()) || attrTypeName.equals(SDOType.FLOAT.getName()))
                     return "float"; //$NON-NLS-1$
                  else
                     if(attrTypeName.equals(SDOType.INT32.getName()))
                        return "int"; //$NON-NLS-1$
                     else
                        if(attrTypeName.equals(SDOType.INT64.getName()))
                           return "bigint"; //$NON-NLS-1$
                        else
                           if(attrTypeName.equals(SDOType.STRING.getName()))
                           {
                              // Long text, 8000 characters or more by isLongText, becomes
                              // varchar(max) and is never given a size.
                              if(isLongText(ea.getLength()))
                                 return "varchar(max)"; //$NON-NLS-1$
                              else
                              {
                                 int length = ea.getLength();
                                 StringBuffer sqlType = new StringBuffer();
                                 sqlType.append("varchar("); //$NON-NLS-1$
                                 // A length of 0 is replaced by 100, so it gives varchar(100); 255
                                 // gives varchar(255).
                                 if(length == 0)
                                    length = 100;
                                 sqlType.append(length).append(")"); //$NON-NLS-1$
                                 return sqlType.toString();
                              }
                           }
                           else
                              if(ea.isDurationType())
                                 return "bigint"; //$NON-NLS-1$
                              else
                                 return null;
   }

   public boolean validateSQLType(String sqlType, EntityAttribute ea)
   {
      // The type is upper-cased and trimmed once, so every test below ignores case and surrounding
      // spaces; " varchar(50) " passes as Plain Text.
      String sqlTypeU = sqlType.toUpperCase().trim();
      // Checks go by the display name from BaseTypeConverter rather than the SDO type. A name
      // matching none of the branches falls through to false at the end.
      String attrTypeName = BaseTypeConverter.getName(ea);
      if(attrTypeName.equals("Plain Text")) //$NON-NLS-1$
      {
         // Prefix tests accept sized forms such as VARCHAR(200) and NVARCHAR(MAX).
         if(sqlTypeU.startsWith("CHAR") || sqlTypeU.startsWith("VARCHAR") || sqlTypeU.startsWith("TEXT") //$NON-NLS-4$ //$NON-NLS-3$ //$NON-NLS-2$ //$NON-NLS-1$
               || sqlTypeU.startsWith("NCHAR") || sqlTypeU.startsWith("NVARCHAR") || sqlTypeU.startsWith("NTEXT")) //$NON-NLS-3$ //$NON-NLS-2$ //$NON-NLS-1$
            return true;
         else
            return false;
      }
      else if(attrTypeName.equals("Date")) //$NON-NLS-1$
      {
         // Date needs exactly DATE, unlike the prefix tests elsewhere, so DATE followed by
         // anything else fails.
         return sqlTypeU.equals("DATE"); //$NON-NLS-1$
      }
      else if(attrTypeName.equals("Timestamp")) //$NON-NLS-1$
      {
         // Prefix matching also lets in types that merely start with DATETIME, such as DATETIME2.
         if(sqlTypeU.startsWith("DATETIME") || sqlTypeU.startsWith("SMALLDATETIME")) //$NON-NLS-2$ //$NON-NLS-1$
            return true;
         else
            return false;
      }
      else if(attrTypeName.equals("Document") || attrTypeName.equals("Picture") || attrTypeName.equals("Binary Data")) //$NON-NLS-4$ //$NON-NLS-3$ //$NON-NLS-2$ //$NON-NLS-1$
      {
         // The accepted prefixes cover the varbinary and image types that getDefaultSQLType
         // produces for OPAQUE attributes.
         if(sqlTypeU.startsWith("BINARY") || sqlTypeU.startsWith("IMAGE") || sqlTypeU.startsWith("VARBINARY")) //$NON-NLS-3$ //$NON-NLS-2$ //$NON-NLS-1$
            return true;
         else
            return false;
      }
      else if(attrTypeName.equals("Duration")) //$NON-NLS-1$
      {
         // Duration accepts only BIGINT forms, matching the bigint that getDefaultSQLType gives
         // duration attributes.
         return sqlTypeU.startsWith("BIGINT"); //$NON-NLS-1$
      }
      else if(attrTypeName.equals("Number")) //$NON-NLS-1$
      {
         // A Number is judged by its format, so without a format every SQL type is rejected.
         String format = ea.getFormat();
         if(format == null)
            return false;

         // A point after the first character marks decimal places. So #.## needs DECIMAL, NUMERIC,
         // REAL or FLOAT, while # or a format that starts with the point takes the integer list.
         if(format.indexOf(".") > 0) //$NON-NLS-1$
         {
            if(sqlTypeU.startsWith("DECIMAL") || sqlTypeU.startsWith("NUMERIC") || sqlTypeU.startsWith("REAL") || sqlTypeU.startsWith("FLOAT")) //$NON-NLS-3$ //$NON-NLS-2$ //$NON-NLS-1$
               return true;
            else
               return false;
         }
         else
         {
            // The INT prefix also admits INTEGER, so both spellings pass for whole-number formats.
            if(sqlTypeU.startsWith("INT") || sqlTypeU.startsWith("TINYINT") || sqlTypeU.startsWith("SMALLINT") //$NON-NLS-4$ //$NON-NLS-3$ //$NON-NLS-2$ //$NON-NLS-1$
                  || sqlTypeU.startsWith("BIGINT")) //$NON-NLS-1$
               return true;
            else
               return false;
         }
      }
      else if(attrTypeName.equals("Yes/No")) //$NON-NLS-1$
      {
         // Yes/No values are stored as 0 or 1, so BIT or any type starting with INT, INTEGER
         // included, is accepted.
         if(sqlTypeU.startsWith("BIT") || sqlTypeU.startsWith("INT")) //$NON-NLS-2$ //$NON-NLS-1$
            return true;
         else
            return false;
      }
      // Reached for any display name that none of the branches above handle.
      return false;
   }
   
   public String toColumnIdentifier(String logicalName) {
      // Reserved names are put in square brackets: ORDER becomes [ORDER] and Order becomes
      // [Order], while customer is returned unchanged.
      return isReservedName(logicalName)?("[" + logicalName + "]"): logicalName; //$NON-NLS-2$ //$NON-NLS-1$
   }
}
