/*
 * Converts between a SchedulingInfo and a Rule whose text is a chain of AND-ed tests on the
 * CURRENT_* reserved words followed by one action. SchedulingInfo holds a pattern code from 0 to 4
 * (once, daily, weekly, monthly, yearly), start and end dates, a day of month, a month, week days,
 * and either a process name or a provider and service. fromSchedulingInfo picks a builder by the
 * pattern code, and that builder assembles the rule text from small pattern helpers.
 * toSchedulingInfo goes the other way: it builds or reuses the rule's ReteRules and checks their
 * actions with analyseActions. It then classifies each condition with checkNodeType, decides the
 * pattern from which kinds were found, and fills the fields through convertNode; any shape it does
 * not recognise makes it return null.
 */
package com.quarevan.shared.domain.configuration.misc;

import com.quarevan.shared.domain.configuration.elements.IDomainVersion;
import com.quarevan.shared.domain.configuration.elements.Rule;
import com.quarevan.shared.rete.ObjectFactParamKey;
import com.quarevan.shared.ruleengine.IActionStatement;
import com.quarevan.shared.ruleengine.ReteConditionNode;
import com.quarevan.shared.ruleengine.ReteRule;
import com.quarevan.shared.ruleengine.SemanticRuleAnalysis;
import com.quarevan.shared.ruleengine.ServiceActionStatement;
import com.quarevan.shared.ruleparser.ASTLiteral;
import com.quarevan.shared.ruleparser.ASTOPNode;
import com.quarevan.shared.ruleparser.ASTReservedWord;
import com.quarevan.shared.ruleparser.IArithmeticNode;
import com.quarevan.shared.ruleparser.IPredicateNode;
import com.quarevan.shared.utils.TypeUtils;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.Vector;

import org.openadaptor.util.DateHolder;
import org.openadaptor.util.DateTimeHolder;
import org.openadaptor.util.TimeZoneUtils;

public class SchedulingAnalyser
{
    /**
     * Condition kinds returned by checkNodeType and collected by toSchedulingInfo, with -1 meaning
     * unrecognised. The LT kind is the CURRENT_DATE "<=" test, read as an end date, and the GT
     * kind is the ">=" test, read as a start date.
     */
    private static final int NODE_CURDATE_EQ = 0;
    private static final int NODE_CURDATE_LT = 1;
    private static final int NODE_CURDATE_GT = 2;
    private static final int NODE_CURTIME = 3;
    private static final int NODE_CURMONTH = 4;
    private static final int NODE_CURDAY = 5;
    private static final int NODE_DAY_OF_WEEK = 6;


    /**
     * Builds rule text for the pattern code in info. A null info or a code outside 0 to 4 gives
     * null, and each builder also returns null when a field it needs is missing.
     */
    public static Rule fromSchedulingInfo(SchedulingInfo info)
    {
        if (info == null)
        {
            return null;
        }
        
        // These codes are the same ones toSchedulingInfo assigns when it classifies a rule.
        if (info.m_pattern == 0)    // once
        {
            return patternOnce(info);
        }
        
        else if (info.m_pattern == 1)    // daily
        {
            return patternDaily(info);
        }

        else if (info.m_pattern == 2)    // weekly
        {
            return patternWeekly(info);
        }
        
        else if (info.m_pattern == 3)    // monthly
        {
            return patternMonthly(info);
        }
        
        else if (info.m_pattern == 4)    // yearly
        {
            return patternYearly(info);
        }
        
        // Unknown pattern => fail
        return null;
    }
    
    
    /**
     * Recovers scheduling fields from a rule's compiled ReteRules. It returns null whenever the
     * rule is not one of the five schedule shapes built by the pattern methods below.
     */
    public static SchedulingInfo toSchedulingInfo(Rule theRule, IDomainVersion domainVersion)
    {
        Collection reteRules = theRule.getReteRules();
        
        // ReteRules are built on demand and stored back on the rule, so later calls reuse them.
        // Any exception while building means the rule can't be analysed.
        if (reteRules == null)
        {
            try
            {
                reteRules = SemanticRuleAnalysis.buildReteRules(theRule, domainVersion, null);
                theRule.setReteRules(reteRules);
            }
            
            catch (Exception pe)
            {
                return null;    // failed to build the ReteRules
            }
        }
        
        // Actions are checked first: every ReteRule must request the same single process or
        // provider/service pair. The info returned already carries those action fields.
        SchedulingInfo info = analyseActions(reteRules);
        if (info == null)
        {
            return null; 
        }
        
        // Only the first node of each kind is kept. Later duplicates, in the same ReteRule or in
        // another, are ignored rather than rejected.
        ASTOPNode curDateEqNode = null;
        ASTOPNode curTimeNode = null;
        ASTOPNode curDateLTNode = null;
        ASTOPNode curDateGTNode = null;
        ASTOPNode curMonthNode = null;
        ASTOPNode curDayNode = null;
        
        Iterator iter = reteRules.iterator();
        while (iter.hasNext())
        {
            ReteRule reteRule = (ReteRule) iter.next();
            Collection conditions = reteRule.getConditionNodes();
            if (conditions == null)
            {
                return null;    // badly formed rule
            }
            
            // This flag is reset for each ReteRule, so each may hold one day-of-week test. Several
            // ReteRules with one test each add several days to info.m_weekDays.
            boolean hasDayOfWeekNode = false;
            Iterator cIter = conditions.iterator();
            while (cIter.hasNext())
            {
                ReteConditionNode rcn = (ReteConditionNode) cIter.next();
                
                IPredicateNode pNode = rcn.getPredicate();
                // A condition that is not a binary operator node, or one checkNodeType can't
                // classify, means the rule is not a pure schedule.
                if (!(pNode instanceof ASTOPNode))
                {
                    return null;    // not a binary node
                }
                
                ASTOPNode opNode = (ASTOPNode) pNode;   // must be a binary node of predicate type
                int nodeType = checkNodeType(opNode);
                if (nodeType == -1)
                {
                    return null;    // unrecognised node
                }
                
                if (nodeType == NODE_CURDATE_EQ)
                {
                    if (curDateEqNode == null)
                    {
                        curDateEqNode = opNode;
                    }   
                }
                
                else if (nodeType == NODE_CURTIME)
                {
                    if (curTimeNode == null)
                    {
                        curTimeNode = opNode;
                    }   
                }
                
                else if (nodeType == NODE_CURDATE_LT)
                {
                    if (curDateLTNode == null)
                    {
                        curDateLTNode = opNode;
                    }    
                }
                
                else if (nodeType == NODE_CURDATE_GT)
                {
                    if (curDateGTNode == null)
                    {
                        curDateGTNode = opNode;
                    }   
                }
                
                else if (nodeType == NODE_CURMONTH)
                {
                    if (curMonthNode == null)
                    {
                        curMonthNode = opNode;
                    }    
                }
                
                else if (nodeType == NODE_CURDAY)
                {
                    if (curDayNode == null)
                    {
                        curDayNode = opNode;
                    }    
                }
                
                else if (nodeType == NODE_DAY_OF_WEEK)
                {
                    if (!hasDayOfWeekNode)
                    {
                        hasDayOfWeekNode = true;
                        // Day-of-week nodes are converted at once, so a non-null info.m_weekDays
                        // below is what marks a rule as weekly.
                        convertNode(opNode, info);
                    }
                    
                    else
                    {
                        return null;    // can't have 2 day-of-week nodes in the same rule
                    }
                }
            }
        }
        
        // Now work out the pattern
        if ((curDateEqNode != null) && (curTimeNode != null) && (info.m_weekDays == null) && 
            (curDateLTNode == null) && (curDateGTNode == null) && (curMonthNode == null) && (curDayNode == null))
        {
            // "Once" needs both an exact date and a time and nothing else. convertNode merges the
            // date and the time in either order, so both give the same start date and time.
            info.m_pattern = 0;    // once
            convertNode(curDateEqNode, info);
            convertNode(curTimeNode, info);
        }
    
        else if ((curTimeNode != null) && (curMonthNode == null) && (info.m_weekDays == null) && (curDayNode == null) &&
                 (curDateEqNode == null))
        {
            // Daily needs a time with no day, month, weekday or exact date. The optional ">=" and
            // "<=" bounds become the start and end dates. For example, a time of 9:00 plus a ">="
            // bound on day D give an m_startDate of day D at 9:00:00.
            info.m_pattern = 1;    // daily
            convertNode(curTimeNode, info);
            if (curDateGTNode != null)
            {
                convertNode(curDateGTNode, info);
            }
            
            if (curDateLTNode != null)
            {
                convertNode(curDateLTNode, info);
            }
        }
        
        else if ((info.m_weekDays != null) && (curMonthNode == null) && (curDayNode == null) && 
                 (curDateEqNode == null))
        {
            // Weekly is tested before monthly and yearly, so any day-of-week test decides the
            // pattern. Unlike daily, a time is optional here.
            info.m_pattern = 2;    // weekly
            if (curTimeNode != null)
            {
                convertNode(curTimeNode, info);
            }
            
            if (curDateGTNode != null)
            {
                convertNode(curDateGTNode, info);
            }
            
            if (curDateLTNode != null)
            {
                convertNode(curDateLTNode, info);
            }
        }

        
        else if ((curDayNode != null) && (info.m_weekDays == null) && (curMonthNode == null) && 
                 (curDateEqNode == null))
        {
            // Monthly needs a day of month and no month. Because this branch requires curMonthNode
            // to be null, a rule with both a day and a month falls through to yearly.
            info.m_pattern = 3;    // monthly
            convertNode(curDayNode, info);
            if (curTimeNode != null)
            {
                convertNode(curTimeNode, info);
            }
            
            if (curDateGTNode != null)
            {
                convertNode(curDateGTNode, info);
            }
            
            if (curDateLTNode != null)
            {
                convertNode(curDateLTNode, info);
            }
        }

        
        else if ((curMonthNode != null) && (curDayNode != null) && (info.m_weekDays == null) &&
                 (curDateEqNode == null))
        {
            // Yearly needs both a day and a month. A month without a day matches no branch and
            // ends in null.
            info.m_pattern = 4;    // yearly
            convertNode(curDayNode, info);
            convertNode(curMonthNode, info);
            if (curTimeNode != null)
            {
                convertNode(curTimeNode, info);
            }
            
            if (curDateGTNode != null)
            {
                convertNode(curDateGTNode, info);
            }
            
            if (curDateLTNode != null)
            {
                convertNode(curDateLTNode, info);
            }
        }
        
        else
        {
            // If no test above matched, the rule is not a schedule and null is returned.
            return null;
        }
        
        // The returned info holds both the action fields from analyseActions and the condition
        // fields written by convertNode.
        return info;
    }


    /**
     * Produces "if CURRENT_DATE=<date> AND CURRENT_TIME='<time>' then ...". Both the date and the
     * time come from m_startDate, and any missing part makes the result null.
     */
    private static Rule patternOnce(SchedulingInfo info)
    {
        String curDatePattern = getCurrentDatePattern(info.m_startDate);
        String curTimePattern = getCurrentTimePattern(info.m_startDate);
        String actions = getActions(info);
        
        if ((curDatePattern == null) || (curTimePattern == null) || (actions == null))
        {
            return null;
        }
        
        String ruleStr = "if " + curDatePattern + " AND " + curTimePattern + actions;
        return new Rule(ruleStr);
    }
    
    
    /**
     * The time is mandatory, and the date bounds are added only when present. The time and the
     * ">=" bound are both read from m_startDate, so the start clause appears whenever the time
     * does, unless formatting it throws.
     */
    private static Rule patternDaily(SchedulingInfo info)
    {
        String curTimePattern = getCurrentTimePattern(info.m_startDate);
        String actions = getActions(info);
        
        if ((curTimePattern == null) || (actions == null))
        {
            return null;
        }
        
        String startDatePattern = getStartDatePattern(info.m_startDate);
        String endDatePattern = getEndDatePattern(info.m_endDate);
        
        StringBuffer buffer = new StringBuffer();
        buffer.append("if ");
        buffer.append(curTimePattern);
        if (startDatePattern != null)
        {
            buffer.append(" AND ");
            buffer.append(startDatePattern);
        }
        
        if (endDatePattern != null)
        {
            buffer.append(" AND ");
            buffer.append(endDatePattern);
        }
        
        buffer.append(actions);

        String ruleStr = buffer.toString();
        return new Rule(ruleStr);
    }

    
    /**
     * The week-day list and the action are required. The time, start and end clauses are optional
     * and are taken from the same fields as in the daily pattern.
     */
    private static Rule patternWeekly(SchedulingInfo info)
    {
        String weekPattern = getWeekPattern(info.m_weekDays);
        String actions = getActions(info);
        
        if ((weekPattern == null) || (actions == null))
        {
            return null;
        }        
        
        String curTimePattern = getCurrentTimePattern(info.m_startDate);
        String startDatePattern = getStartDatePattern(info.m_startDate);
        String endDatePattern = getEndDatePattern(info.m_endDate);
        
        StringBuffer buffer = new StringBuffer();
        buffer.append("if ");
        buffer.append(weekPattern);
        if (curTimePattern != null)
        {
            buffer.append(" AND ");
            buffer.append(curTimePattern);
        }
        
        if (startDatePattern != null)
        {
            buffer.append(" AND ");
            buffer.append(startDatePattern);
        }
        
        if (endDatePattern != null)
        {
            buffer.append(" AND ");
            buffer.append(endDatePattern);
        }
        
        buffer.append(actions);

        String ruleStr = buffer.toString();
        return new Rule(ruleStr);
    }
    
    
    /**
     * getCurrentDayPattern never returns null, so this method fails only when the action fields
     * are incomplete. The time and date clauses are optional.
     */
    private static Rule patternMonthly(SchedulingInfo info)
    {
        String curDayPattern = getCurrentDayPattern(info.m_dayOfMonth);
        String actions = getActions(info);
        
        if ((curDayPattern == null) || (actions == null))
        {
            return null;
        }
        
        String curTimePattern = getCurrentTimePattern(info.m_startDate);
        String startDatePattern = getStartDatePattern(info.m_startDate);
        String endDatePattern = getEndDatePattern(info.m_endDate);
        
        StringBuffer buffer = new StringBuffer();
        buffer.append("if ");
        buffer.append(curDayPattern);
        if (curTimePattern != null)
        {
            buffer.append(" AND ");
            buffer.append(curTimePattern);
        }
        
        if (startDatePattern != null)
        {
            buffer.append(" AND ");
            buffer.append(startDatePattern);
        }
        
        if (endDatePattern != null)
        {
            buffer.append(" AND ");
            buffer.append(endDatePattern);
        }

        buffer.append(actions);

        String ruleStr = buffer.toString();
        return new Rule(ruleStr);
    }
    
    
    /**
     * The month clause is written before the day clause. As in the monthly pattern, only missing
     * action fields make the result null.
     */
    private static Rule patternYearly(SchedulingInfo info)
    {
        String curMonthPattern = getCurrentMonthPattern(info.m_month); 
        String curDayPattern = getCurrentDayPattern(info.m_dayOfMonth); 
        String actions = getActions(info);
        
        if ((curMonthPattern == null) || (curDayPattern == null) || (actions == null))
        {
            return null;
        }
        
        String curTimePattern = getCurrentTimePattern(info.m_startDate);
        String startDatePattern = getStartDatePattern(info.m_startDate);
        String endDatePattern = getEndDatePattern(info.m_endDate);
        
        StringBuffer buffer = new StringBuffer();
        buffer.append("if ");
        buffer.append(curMonthPattern);
        buffer.append(" AND ");
        buffer.append(curDayPattern);
        if (curTimePattern != null)
        {
            buffer.append(" AND ");
            buffer.append(curTimePattern);
        }
        
        if (startDatePattern != null)
        {
            buffer.append(" AND ");
            buffer.append(startDatePattern);
        }
        
        if (endDatePattern != null)
        {
            buffer.append(" AND ");
            buffer.append(endDatePattern);
        }
        
        buffer.append(actions);

        String ruleStr = buffer.toString();
        return new Rule(ruleStr);
    }


    /**
     * The date is formatted through TypeUtils, and any exception gives null, which callers treat
     * as a missing part. The date literal is left unquoted while the time is quoted, which fits
     * checkNodeType: it accepts CURRENT_DATE only with a DateHolder literal and CURRENT_TIME only
     * with a String literal.
     */
    private static String getCurrentDatePattern(Date date)
    {
        if (date == null)
        {
            return null;
        }
        
        try
        {
            String dateStr = TypeUtils.toString(new DateHolder(date), null); 
            return "CURRENT_DATE=" + dateStr;
        }
        
        catch (Exception e)
        {
            return null;
        }
    }
    
    
    /**
     * Only the time string from TypeUtils.toTimeString is used here, wrapped in single quotes.
     */
    private static String getCurrentTimePattern(Date date)
    {
        if (date == null)
        {
            return null;
        }
        
        try
        {
            String timeStr = TypeUtils.toTimeString(new DateTimeHolder(date));
            return "CURRENT_TIME='" + timeStr + "'";
        }
        
        catch (Exception e)
        {
            return null;
        }
    }
    
    
    /**
     * A process name takes precedence. Otherwise both the provider and the service are needed:
     * service Foo of provider Bar gives " then REQUEST SERVICE Foo OF Bar". The leading space lets
     * builders append this directly after the last condition.
     */
    private static String getActions(SchedulingInfo info)
    {
        if (info.m_process == null)
        {
            if ((info.m_provider == null) || (info.m_service == null))
            {
                return null; // something missing
            }
            
            return " then REQUEST SERVICE " + info.m_service + " OF " + info.m_provider;
        }
        
        else
        {
            return " then " + info.m_process;
        }
    }
    
    
    /**
     * Inclusive lower bound, which checkNodeType reads back as the NODE_CURDATE_GT kind.
     */
    private static String getStartDatePattern(Date startDate)
    {
        if (startDate == null)
        {
            return null;
        }
        
        try
        {
            String dateStr = TypeUtils.toString(new DateHolder(startDate), null); 
            return "CURRENT_DATE>=" + dateStr;
        }
        
        catch (Exception e)
        {
            return null;
        }
    }
    

    /**
     * Inclusive upper bound, which checkNodeType reads back as the NODE_CURDATE_LT kind and
     * convertNode stores as m_endDate.
     */
    private static String getEndDatePattern(Date endDate)
    {
        if (endDate == null)
        {
            return null;
        }
        
        try
        {
            String dateStr = TypeUtils.toString(new DateHolder(endDate), null); 
            return "CURRENT_DATE<=" + dateStr;
        }
        
        catch (Exception e)
        {
            return null;
        }
    }
    
    
    /**
     * Day numbers follow java.util.Calendar's DAY_OF_WEEK numbering, 1 for Sunday through 7 for
     * Saturday. Any value outside 2 to 7 also becomes "Sunday". For example, [2, 6] gives
     * CURRENT_DAY_OF_WEEK='Monday' OR CURRENT_DAY_OF_WEEK='Friday'. Elements must be Integers or
     * the cast fails.
     */
    private static String getWeekPattern(Collection weekDays)
    {
        if ((weekDays == null) || (weekDays.size() == 0))
        {
            return null;
        }
        
        StringBuffer buffer = new StringBuffer();
        String reservedStr = "CURRENT_DAY_OF_WEEK";
        
        int i = 0;
        Iterator iter = weekDays.iterator();
        while (iter.hasNext())
        {
            if (i != 0)
            {
                buffer.append(" OR ");
            }
            
            buffer.append(reservedStr);
            buffer.append("='");
            Integer dayNo = (Integer) iter.next();
            
            String dayStr = "Sunday";
            int day = dayNo.intValue();
            if (day == 2)
            {
                dayStr = "Monday";
            }
            
            else if (day == 3)
            {
                dayStr = "Tuesday";
            }
            
            else if (day == 4)
            {
                dayStr = "Wednesday";
            }

            else if (day == 5)
            {
                dayStr = "Thursday";
            }
            
            else if (day == 6)
            {
                dayStr = "Friday";
            }
            
            else if (day == 7)
            {
                dayStr = "Saturday";
            }
            
            buffer.append(dayStr);
            buffer.append("'");
            i++;
        }
        
        return buffer.toString();
    }
    

    /**
     * No range check is made: 15 gives CURRENT_DAY_OF_MONTH=15.
     */
    private static String getCurrentDayPattern(int day)
    {
        return "CURRENT_DAY_OF_MONTH=" + day;
    }
    
    
    /**
     * The month number is written exactly as stored in m_month.
     */
    private static String getCurrentMonthPattern(int month)
    {
        return "CURRENT_MONTH=" + month;
    }
    
    
    /**
     * Accepts only a node with exactly two operands, one reserved word and one literal in either
     * order, such as CURRENT_MONTH=3 or 3=CURRENT_MONTH. It also checks the literal's type against
     * the reserved word, and returns a NODE_* code or -1.
     */
    private static int checkNodeType(ASTOPNode opNode)
    {
        IArithmeticNode[] ops = opNode.getOperands();
        if ((ops != null) && (ops.length == 2))
        {
            ASTReservedWord rNode = null;
            ASTLiteral literal = null;

            // If ops[0] is the reserved word, ops[1] must be the literal; otherwise ops[1] must be
            // the reserved word and ops[0] the literal. Two reserved words or two literals are
            // rejected.
            if (ops[0] instanceof ASTReservedWord)
            {
                rNode = (ASTReservedWord) ops[0];
                if (ops[1] instanceof ASTLiteral)
                {
                    literal = (ASTLiteral) ops[1];
                }
                
                else
                {
                    return -1; // not relevant
                }
            }
            
            else
            {
                if (ops[1] instanceof ASTReservedWord)
                {
                    rNode = (ASTReservedWord) ops[1];
                }
                
                else
                {
                    return -1; // not relevant
                }
                
                if (ops[0] instanceof ASTLiteral)
                {
                    literal = (ASTLiteral) ops[0];
                }
                
                else
                {
                    return -1; // not relevant
                }
            }
            
            // We have a binary operator with literal and reserved word
            String operator = opNode.getOperator();
            Object value = literal.getValue();
            String rw = rNode.getReservedWord();

            // CURRENT_DATE accepts "=", "<=" and ">=" with a DateHolder value. Any other operator
            // falls through to the final -1.
            if (rw.equals("CURRENT_DATE"))
            {
                if (!(value instanceof DateHolder))
                {
                    return -1;
                }
                
                if (operator.equals("="))
                {
                    return NODE_CURDATE_EQ;
                }
                
                if (operator.equals("<="))
                {
                    return NODE_CURDATE_LT;
                }
                
                if (operator.equals(">="))
                {
                    return NODE_CURDATE_GT;
                }
            }
            
            else  // must be "="
            {
                // Every other reserved word accepts only "=".
                if (!operator.equals("="))
                {
                    return -1;
                }
                
                if (rw.equals("CURRENT_TIME"))
                {
                    return (value instanceof String) ? NODE_CURTIME : -1;
                }
                
                if (rw.equals("CURRENT_DAY_OF_MONTH"))
                {
                    return (value instanceof Integer) ? NODE_CURDAY : -1;
                }
                
                if (rw.equals("CURRENT_MONTH"))
                {
                    return (value instanceof Integer) ? NODE_CURMONTH : -1;
                }
                
                if (rw.equals("CURRENT_DAY_OF_WEEK"))
                {
                    return (value instanceof String) ? NODE_DAY_OF_WEEK : -1;
                }
                
                // unrecognised reserved word => fail
                return -1;
            }
        }
            
        return -1;
    }
    
    
    /**
     * Assumes checkNodeType already accepted opNode, so the operand and value casts are not
     * checked again. Date and time tests merge into m_startDate, "<=" sets m_endDate, and the
     * other kinds fill the day, month or week-day fields.
     */
    private static void convertNode(ASTOPNode opNode, SchedulingInfo info)
    {        
        IArithmeticNode[] ops = opNode.getOperands();
        ASTReservedWord rNode = null;
        ASTLiteral literal = null;
        
        if (ops[0] instanceof ASTReservedWord)
        {
            rNode = (ASTReservedWord) ops[0];
            literal = (ASTLiteral) ops[1];
        }
        
        else
        {
            rNode = (ASTReservedWord) ops[1];
            literal = (ASTLiteral) ops[0];
        }
         
        String operator = opNode.getOperator();
        String rw = rNode.getReservedWord();
         
        if (rw.equals("CURRENT_DATE"))
        {
            DateHolder dh = (DateHolder) literal.getValue();
            // Both "=" and ">=" set the start date. If a start value is already stored,
            // combineDateTime keeps its hour, minute and second and takes the day from this date.
            if (operator.equals("=") || operator.equals(">="))
            {
                Date curDate = TypeUtils.toDate(dh);
                
                if (info.m_startDate != null)
                {
                    info.m_startDate = combineDateTime(curDate, info.m_startDate);
                }
                
                else
                {
                    info.m_startDate = curDate;
                }
            }
            
            else // must be "<="
            {
                // The end date is stored as given, with no time merged in.
                info.m_endDate = TypeUtils.toDate(dh);
            }
        }
            
        else if (rw.equals("CURRENT_TIME"))
        {
            try
            {
                String str = (String) literal.getValue();
                // If parsing throws ParseException, it is swallowed and m_startDate is left
                // unchanged.
                Date curTime = TypeUtils.toDate(str, null); 
                
                if (info.m_startDate != null)
                {
                    // Keeps the day already stored and replaces its hour, minute and second with
                    // those of the parsed time.
                    info.m_startDate = combineDateTime(info.m_startDate, curTime);
                }
                
                else
                {
                    info.m_startDate = curTime;
                }
            }
            
            catch (ParseException e)
            {
            }
        }
        
        else if (rw.equals("CURRENT_DAY_OF_MONTH"))
        {
            // The Integer is stored without a range check.
            info.m_dayOfMonth = ((Integer) literal.getValue()).intValue();
        }
        
        else if (rw.equals("CURRENT_MONTH"))
        {
            info.m_month = ((Integer) literal.getValue()).intValue();
        }
        
        else if (rw.equals("CURRENT_DAY_OF_WEEK"))
        {
            if (info.m_weekDays == null)
            {
                // Created on first use. toSchedulingInfo treats a non-null list as the sign of a
                // weekly rule.
                info.m_weekDays = new Vector<Integer>();
            }
            
            String value = (String) literal.getValue();
            // Names are compared ignoring case. Any name other than Monday to Saturday, including
            // Sunday, becomes 1, which getWeekPattern turns back into Sunday.
            Integer dayNmb = new Integer(1);
            
            if (value.equalsIgnoreCase("Monday"))
            {
                dayNmb = new Integer(2);
            }
            
            else if (value.equalsIgnoreCase("Tuesday"))
            {
                dayNmb = new Integer(3);
            }
            
            else if (value.equalsIgnoreCase("Wednesday"))
            {
                dayNmb = new Integer(4);
            }
            
            else if (value.equalsIgnoreCase("Thursday"))
            {
                dayNmb = new Integer(5);
            }
            
            else if (value.equalsIgnoreCase("Friday"))
            {
                dayNmb = new Integer(6);
            }
            
            else if (value.equalsIgnoreCase("Saturday"))
            {
                dayNmb = new Integer(7);
            }
            
            // A day that appears in several ReteRules is stored only once.
            if (!info.m_weekDays.contains(dayNmb))
            {
                info.m_weekDays.add(dayNmb);
            }
        }
    }
    
    
    /**
     * Takes year, month and day from date, and hour, minute and second from time; milliseconds are
     * dropped. For example, a date on day D at 08:00 and a time of 14:30:05 give day D at
     * 14:30:05. Both calendars come from TimeZoneUtils.getCalendarInstance. Any exception gives
     * null, which callers store as m_startDate.
     */
    private static Date combineDateTime(Date date, Date time)
    {
        Calendar calDate = TimeZoneUtils.getCalendarInstance();
        calDate.setTime(date);

        Calendar calTime = TimeZoneUtils.getCalendarInstance();
        calTime.setTime(time);
        
        try
        {
            int year = calDate.get(Calendar.YEAR);
            int month = calDate.get(Calendar.MONTH);
            int day = calDate.get(Calendar.DATE);
            int hour = calTime.get(Calendar.HOUR_OF_DAY);
            int min = calTime.get(Calendar.MINUTE);
            int sec = calTime.get(Calendar.SECOND);
            
            DateTimeHolder dth = new DateTimeHolder(year, month, day, hour, min, sec, null);
            return TypeUtils.toDate(dth);
        }
        
        catch (Exception e)
        {
            return null;
        }
    }
    
    
    // Returns SchedulingInfo object for a list of ReteRules, or NULL on failure
    private static SchedulingInfo analyseActions(Collection reteRules)
    {
        // Each ReteRule must carry exactly one action, and that action must be a
        // ServiceActionStatement.
        SchedulingInfo info = new SchedulingInfo();
        
        Iterator iter = reteRules.iterator();
        while (iter.hasNext())
        {
            ReteRule reteRule = (ReteRule) iter.next();
            Collection actionStmts = reteRule.getActionStatements();
            if ((actionStmts == null) || (actionStmts.size() != 1))
            {
                return null; 
            }
            
            Iterator aIter = actionStmts.iterator();
            IActionStatement stmt = (IActionStatement) aIter.next();
            if (!(stmt instanceof ServiceActionStatement))
            {
                return null; 
            }
            
            ServiceActionStatement sas = (ServiceActionStatement) stmt;
            String name = sas.getServiceName();
            ObjectFactParamKey pKey = sas.getServiceProvider();
            if (pKey == null)
            {
                // The first ReteRule fixes the process name. A later ReteRule naming a different
                // process fails the analysis.
                if (info.m_process == null)
                {
                    info.m_process = name;
                }
                
                else if (!info.m_process.equals(name))
                {
                    return null; 
                }
            }
            
            else
            {
                // The provider is the first element of the key's path names.
                String spName = (String) pKey.getPathNames().firstElement();
                if (info.m_provider == null)
                {
                    info.m_provider = spName;
                    info.m_service = name;
                }
                
                else if (!spName.equals(info.m_provider) || !name.equals(info.m_service))
                {
                    return null;
                }
            }
        }
        
        // An empty collection gives an info with no action fields. toSchedulingInfo then finds no
        // conditions and returns null.
        return info;
    }
}
