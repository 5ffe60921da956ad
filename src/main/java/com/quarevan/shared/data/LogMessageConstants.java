/*
 * Integer codes naming the kinds of log message, covering rule evaluation, process lifecycle,
 * imports and SQL. The values run consecutively from 0 to 38 with no repeats, so each code maps to
 * exactly one kind.
 */
package com.quarevan.shared.data;

/**
 * Constants describing different log message types.
 */
public class LogMessageConstants {

    /**
     * Zero marks a message whose kind is not set; an int left unassigned holds 0 and so reads as
     * this code.
     */
    public static final int UNDEFINED                           = 0;
    public static final int ACTION_DEPENDS_ON_DATA              = 1;
    public static final int AGENDA_ADD                          = 2;
    public static final int AGENDA_REMOVE                       = 3;
    public static final int ASSIGN_ATTRIBUTE                    = 4;
    public static final int VALUE_NOT_CHANGED                   = 5;
    public static final int CONDITION_EVALUATION                = 6;
    public static final int CONDITION_EVALUATION_FALSE          = 7;
    public static final int CONDITION_EVALUATION_TRUE           = 8;
    public static final int CHECKING_CROSS_REF_PATH             = 9;
    public static final int CHECKING_CONDITIONS_HOLD            = 10;
    public static final int CROSS_REF_TO_PROCESS                = 11;
    public static final int CROSS_REF_NOT_TO_PROCESS            = 12;
    public static final int DELETE_OBJECT                       = 13;
    public static final int ERROR                               = 14;
    public static final int EXECUTE_ACTION                      = 15;
    public static final int FINISH                              = 16;
    public static final int SEPARATOR                           = 17;

    /**
     * Process lifecycle codes 18 to 21, listed in name order rather than in the order the events
     * occur.
     */
    public static final int PROCESS_FAIL                        = 18;
    public static final int PROCESS_RESUME                      = 19;
    public static final int PROCESS_START                       = 20;
    public static final int PROCESS_SUSPEND                     = 21;

    /**
     * Codes 22 to 33 cover rule evaluation and its triggers; 29 and 30 break name order, so the
     * value, not the position in the list, identifies a kind.
     */
    public static final int EVALUATING_RULE                     = 22;
    public static final int RULE_EVAL_CREATE_OBJECT             = 23;
    public static final int RULE_EVAL_CREATE_NOTIF              = 24;
    public static final int RULE_EVAL_DATA_CHANGED              = 25;
    public static final int RULE_EVAL_RECEIVED_NOTIF            = 26;
    public static final int RULE_EVAL_SCHEDULED                 = 27;
    public static final int RULE_EVAL_UPDATE_REFS               = 28;
    public static final int STARTED_RULE_EVALUATION             = 29;
    public static final int RULE_EVAL_UPDATE_OBJECT             = 30;
    public static final int SETTING_INITIAL_VALUES              = 31;
    public static final int SERVICE_STARTED                     = 32;
    public static final int FOUND_OBJECTS                       = 33;

    public static final int INFO                                = 34;

    public static final int PROCESS_TIMED_OUT                   = 35;

    public static final int IMPORT_COMPLETED                    = 36;
    public static final int IMPORT_RECORDS_PROCESSED            = 37;

    /**
     * Highest code in use; a new kind needs the next free value, 39, to keep the codes unique.
     */
    public static final int SQL                                 = 38;
}
