/*
 * Defines the shared string keys the rest of the system uses to name server components, reserved
 * entities and their attributes, notification payload fields, channel and settings properties,
 * login identifiers, isolation levels and document template types, plus a few int codes, limits
 * and default ports. Five static predicates test a name against fixed lists: whether it is a
 * reserved object name, an object always present in the context, a name reserved for the new
 * directive, a reserved attribute name, or a built-in document engine. encryptAttribute picks one
 * of two EncryptUtils ciphers from the attribute name. Every field is a static final constant and
 * every method is static, so there is no shared mutable state and no call order to respect.
 * Several predicates compare against string literals rather than these constants, so changing a
 * constant's value does not change what the predicates accept.
 */
package com.quarevan.shared.data;

import com.quarevan.shared.utils.EncryptUtils;

/**
 * Common constants and reserved-name helpers. 
 */
public class CommonConstants {

	/**
	 * Display labels of the server components; three of them use the abbreviation Mgr, so any code
	 * comparing against these labels should use the constants rather than retyped text.
	 */
	public static final String DOMAIN_MANAGER = "Domain Manager";
	public static final String EXECUTION_ENGINE = "Execution Engine";
	public static final String PERSISTENCE_MANAGER = "Pers Mgr";
	public static final String CHANNEL_MANAGER = "Channel Mgr";
	public static final String SESSION_MANAGER = "Session Mgr";
	
	/**
	 * Integer codes separating a service request (0) from a notification (1); the two values must
	 * stay distinct for any code that branches on them.
	 */
	public static final int TYPE_SERVICE_REQUEST = 0;
	public static final int TYPE_NOTIFICATION = 1;


	// Storage classes for attribute values
	public static final String DATABASE_STORAGE="Database";
	/**
	 * Together with DATABASE_STORAGE these are the four storage class names an attribute value can
	 * carry.
	 */
	public static final String TEMPORARY_MEMORY_STORAGE="TempMemory";
	public static final String DATABASE_FOREIGN="DatabaseForeign";
	public static final String DATABASE_LDAP="LDAP";
	
	// Function Libraries registered with a system
	public static final String SYSTEM_FUNCTION_LIBRARY="SystemFunctions";
	/**
	 * With SYSTEM_FUNCTION_LIBRARY these name six function libraries.
	 */
	public static final String DATE_FUNCTION_LIBRARY="DateFunctions";
	public static final String MATHS_FUNCTION_LIBRARY="MathsFunctions";
	public static final String TEXT_FUNCTION_LIBRARY="TextFunctions";
	public static final String FINANCIAL_FUNCTION_LIBRARY="FinancialFunctions";
	public static final String FILE_FUNCTION_LIBRARY="FileFunctions";
 	
	// Reserved User attributes
	public static final String USER_GROUP = "SystemUser";
	/**
	 * USER_DEFINITION_NAME and USER_GROUP both make isReservedAsNewObjectName return true, and
	 * that check compares them case-sensitively; isReservedObjectName does not test either.
	 */
	public static final String USER_DEFINITION_NAME = "RegularUser";
	/**
	 * Seven of these user attribute names, all but the SessionTimeout one, are the names
	 * isReservedAttributeName rejects, and it compares them case-sensitively, so LoginName is
	 * reserved but loginname is not.
	 */
	public static final String USER_LOGIN_NAME = "LoginName";
	public static final String USER_PASSWORD = "Password";
	public static final String USER_ACCESS_LEVEL = "AccessLevel";
	public static final String USER_LOCALE = "Locale";
	public static final String USER_TIMEZONE = "TimeZone";
	public static final String USER_THEME = "Theme";
	public static final String USER_RTL = "RTL";
	/**
	 * SessionTimeout is the same text as SESSION_TIMEOUT_PROP, one a user attribute and the other
	 * a settings key; isReservedAttributeName does not include this one.
	 */
	public static final String USER_TIMEOUT = "SessionTimeout";
	
	// Question
	public static final String QUESTION_ENTITY = "Question";
	/**
	 * The Question object is matched ignoring case by both isReservedObjectName and
	 * alwaysInContext, which test the literal text rather than QUESTION_ENTITY, so changing this
	 * constant alone leaves those checks on the old name.
	 */
	public static final String QUESTION_ENTITY_REPLY = "Reply";
	
	/**
	 * FileItem is likewise tested as a literal by isReservedObjectName and alwaysInContext; its
	 * Doc attribute name is the same text as UDCE_TYPE_DOC.
	 */
	public static final String FILE_ITEM_ENTITY = "FileItem";
	public static final String FILE_ITEM_DOC_ATTR = "Doc";
	
	// Screen
	public static final String SCREEN_ENTITY = "Screen";
	/**
	 * Width, height and orientation attributes of the Screen object, which isReservedObjectName
	 * matches ignoring case but alwaysInContext does not include.
	 */
	public static final String SCREEN_WIDTH_ATTR = "Width";
	public static final String SCREEN_HEIGHT_ATTR = "Height";
	public static final String SCREEN_ORIENTATION_ATTR = "Orientation";
	/**
	 * The two orientation values are lower-case, unlike the mixed-case attribute names around
	 * them.
	 */
	public static final String SCREEN_ORIENTATION_LANDSCAPE = "landscape";
	public static final String SCREEN_ORIENTATION_PORTRAIT = "portrait";
	
	
	// Notifications
    public static final String OUTGOING_EMAIL_NOTIFICATION = "OutgoingEmail";
    
    /**
     * Keys of the login notification payload: client address, session id, guest flag, referring
     * URL, device platform and native-mobile flag.
     */
    public static final String LOGIN_NOTIFICATION = "LoginNotification";
    public static final String LOGIN_NOTIFICATION_ADDRESS = "RemoteAddress";
    public static final String LOGIN_NOTIFICATION_SESSION_ID = "SessionId";
    public static final String LOGIN_NOTIFICATION_IS_GUEST = "IsGuest";
    public static final String LOGIN_NOTIFICATION_REFERER = "ReferringURL";
    public static final String LOGIN_NOTIFICATION_PLATFORM = "DevicePlatform";
    public static final String LOGIN_NOTIFICATION_IS_NATIVE = "IsNativeMobile";
    
    public static final String LOGOUT_NOTIFICATION = "LogoutNotification";
    public static final String LOGOUT_NOTIFICATION_TIMEOUT = "IsTimeout";
    /**
     * This key has the same text as LOGIN_NOTIFICATION_IS_GUEST, so one key name reads the guest
     * flag from both the login and the logout payload.
     */
    public static final String LOGOUT_NOTIFICATION_IS_GUEST = "IsGuest";
    
    public static final String LOGIN_ATTEMPT_NOTIFICATION = "LoginAttemptNotification";

    
	// processing error data
	public static final String PROC_ERROR_ENTITY = "ProcessError";
	/**
	 * ProcessError attributes come in pairs for the rule that was running and the rule that
	 * failed, each as a name and as rule text, plus the current and failed objects; the entity
	 * name is matched ignoring case by isReservedObjectName and alwaysInContext.
	 */
	public static final String PROC_ERROR_ENTITY_MSG = "Message";
	public static final String PROC_ERROR_ENTITY_CURRULE_NAME = "CurrentRuleName";
    public static final String PROC_ERROR_ENTITY_CURRULE_TEXT = "CurrentRule";
	public static final String PROC_ERROR_ENTITY_FAILED_RULE_NAME = "FailedRuleName";
    public static final String PROC_ERROR_ENTITY_FAILED_RULE_TEXT = "FailedRule";
	public static final String PROC_ERROR_ENTITY_FAILED_OBJECT = "FailedObject";
	public static final String PROC_ERROR_ENTITY_CURRENT_OBJECT = "CurrentObject";
	
	// system settings
	public static final String SYSTEM_SETTINGS_ENTITY = "SystemSettings";
	/**
	 * Incoming and outgoing mail settings mirror each other: host, user, password, port, TLS and
	 * SSL exist for both, while protocol is incoming-only and from-address outgoing-only. The
	 * SystemSettings entity that holds them is accepted by alwaysInContext but not listed by
	 * isReservedObjectName.
	 */
	public static final String SYSTEM_SETTINGS_IM_HOST = "IncomingEmailHost";
	public static final String SYSTEM_SETTINGS_IM_USER = "IncomingEmailUserName";
	/**
	 * This name and SYSTEM_SETTINGS_OM_PASSWORD are the only two attribute names for which
	 * encryptAttribute uses EncryptUtils.encryptSimple instead of EncryptUtils.encrypt.
	 */
	public static final String SYSTEM_SETTINGS_IM_PASSWORD = "IncomingEmailPassword";
	public static final String SYSTEM_SETTINGS_IM_PROTOCOL = "IncomingEmailProtocol";
	public static final String SYSTEM_SETTINGS_IM_PORT = "IncomingEmailPort";
	public static final String SYSTEM_SETTINGS_IM_TLS = "IncomingEmailTLS";
	public static final String SYSTEM_SETTINGS_IM_SSL = "IncomingEmailSSL";
	public static final String SYSTEM_SETTINGS_OM_HOST = "OutgoingEmailHost";
	public static final String SYSTEM_SETTINGS_OM_USER = "OutgoingEmailUserName";
	/**
	 * Renaming this value would move outgoing mail passwords from encryptSimple to encrypt in
	 * encryptAttribute, since that method tests the attribute name through this constant.
	 */
	public static final String SYSTEM_SETTINGS_OM_PASSWORD = "OutgoingEmailPassword";
	public static final String SYSTEM_SETTINGS_OM_FROM_ADDRESS = "OutgoingEmailFromAddress";
	public static final String SYSTEM_SETTINGS_OM_PORT = "OutgoingEmailPort";
	public static final String SYSTEM_SETTINGS_OM_TLS = "OutgoingEmailTLS";
	public static final String SYSTEM_SETTINGS_OM_SSL = "OutgoingEmailSSL";

	
	public static final String SYSTEM_SETTINGS_GM_KEY  = "GoogleMapsKey";
	
	public static final String SYSTEM_SETTINGS_UDP_ACLS  = "UDPAcls";
	
	// import results data
	public static final String IMPORT_RESULTS_ENTITY = "ImportResults";
	/**
	 * ImportResults is matched ignoring case by both isReservedObjectName and alwaysInContext.
	 */
	public static final String IMPORT_RESULTS_ENTITY_LOG = "Log";
	public static final String IMPORT_RESULTS_ENTITY_ERRORS = "ErrorsDetected";
 
	
	// user defined document/query/choice definition
	
	public static final String UDD_ENTITY = "BAS_UserDefinedDocument";
	/**
	 * UserDefDoc is a separate name from UDD_ENTITY: only isReservedAsNewObjectName lists it,
	 * while BAS_UserDefinedDocument appears in both reserved-name checks, matched ignoring case.
	 */
	public static final String UDD_ENTITY_NEW = "UserDefDoc";
	public static final String UDD_NAME = "UDD_Name";
	public static final String UDD_TEMPLATE = "UDD_Template";
	public static final String UDD_ACCESS_LEVELS = "UDD_AccessLevels";
	public static final String UDD_QUERY_STRING = "UDD_QueryString";
	public static final String UDD_ACTIVATION_OBJECT = "UDD_ObjName";
	public static final String UDD_TYPE = "UDD_Type";

	/**
	 * Given without a leading dot.
	 */
	public static final String SPREADSHEET_EXTENSION = "EMBS";
	
	/**
	 * Like the document and choices entities, this query entity is in both reserved-name checks
	 * and matched ignoring case there.
	 */
	public static final String UDQ_ENTITY = "BAS_UserDefinedQuery";
	public static final String UDQ_NAME = "UDQ_Name";
	public static final String UDQ_QUERY = "UDQ_Query";
	public static final String UDQ_ACCESS_LEVELS = "UDQ_AccessLevels";

	public static final String UDC_ENTITY = "BAS_UserDefinedChoices";
	public static final String UDC_CHOICES = "UDC_CHOICES";
	public static final String UDC_OTHERS_ALLOWED = "UDC_OthersAllowed";
	public static final String UDC_OBJ_NAME = "UDC_ObjName";
	public static final String UDC_ATTR_NAME = "UDC_AttrName";
	public static final String UDC_FORM_NAME = "UDC_FormName";
	public static final String UDC_SECTION_NAME = "UDC_SectionName";
	
	// User Defined Processes
	public static final String UDP_ENTITY = "BAS_UDP";
    /**
     * Several UDP keys (Name, Status, Rules, CreatedBy and the other audit fields) reuse text that
     * UDPE, UDET, UDCE and UDIT keys also use, so the string alone does not tell which entity a
     * key belongs to.
     */
    public static final String UDP_NAME = "Name";
    public static final String UDP_DESCR = "Descr";
    public static final String UDP_CONDITION = "UCond";
    public static final String UDP_TRIGGER = "UTrigger";
    public static final String UDP_CATEGORY = "UCat";	
    public static final String UDP_STATUS = "Status";
    public static final String UDP_LOCKED = "ULock";
    public static final String UDP_RULES = "Rules";
    public static final String UDP_FAILURE_RULES = "FRules";
    public static final String UDP_SCHED_INFO = "SInfo";
    public static final String UDP_CREATED_BY = "CreatedBy";
    public static final String UDP_CREATED_ON = "CreatedOn";
    /**
     * UDIT_MODIFIED_BY repeats this exact value, just as the created-by, created-on and
     * modified-on keys are repeated for UDIT.
     */
    public static final String UDP_MODIFIED_BY = "ModifedBy";
    public static final String UDP_MODIFIED_ON = "ModifiedOn";
    
    /**
     * Trigger values are upper-case with underscores, unlike the mixed-case attribute keys; OBJECT
     * and MENU_OBJECT are separate values from plain MENU.
     */
    public static final String UDP_TRIGGER_OBJECT = "OBJECT";
    public static final String UDP_TRIGGER_OBJECT_MENU = "MENU_OBJECT";
    public static final String UDP_TRIGGER_SCHEDULING = "SCHEDULING";
    public static final String UDP_TRIGGER_INCOMING = "INCOMING_EMAIL";
    public static final String UDP_TRIGGER_LOGIN = "LOGIN";
    public static final String UDP_TRIGGER_LOGOUT = "LOGOUT";
    public static final String UDP_TRIGGER_MENU = "MENU";
    
    /**
     * The same text as UDIT_STATUS_ACTIVE and UDIT_STATUS_INACTIVE.
     */
    public static final String UDP_STATUS_ACTIVE = "Active";
    public static final String UDP_STATUS_INACTIVE = "Inactive";
    
    // User Defined Processes Execution
	public static final String UDPE_ENTITY = "BAS_UDPE";
    /**
     * A UDP execution record holds start and finish times, a status and, on failure, a message, a
     * log and a stack trace.
     */
    public static final String UDPE_TIME_STARTED = "TimeStarted";
    public static final String UDPE_TIME_FINISHED = "TimeFinished";
    public static final String UDPE_STATUS = "Status";
    public static final String UDPE_NAME = "Name";
    public static final String UDPE_ERROR_MSG = "ErrorMsg";
    public static final String UDPE_ERROR_LOG = "Log";
    public static final String UDPE_ERROR_STACK_TRACE = "StackTrace";

    // UDPE Task Data
	public static final String UDET_ENTITY = "BAS_UDET";
    /**
     * Only the last two keys carry the NOTIF prefix; they hold a UDET id and an attachment name.
     */
    public static final String UDET_NAME = "Name";
    public static final String UDET_DESCRIPTION = "Description";
    public static final String UDET_SUBJECT = "Subject";
    public static final String UDET_MESSAGE = "Message";
    public static final String UDET_FROM_ADDRESS = "FromAddr";
    public static final String UDET_ATTACHMENT = "Attachm";
    public static final String UDET_CC = "CC";
    public static final String UDET_BCC = "BCC";
    public static final String UDET_NOTIF_UDET_ID = "UID";
    public static final String UDET_NOTIF_ATTACHMENT_NAME = "AName";
    
    // UDP Component Explorer
    
	public static final String UDCE_ENTITY = "BAS_UDCE";
    /**
     * A UDCE record holds a name, a type taken from the UDCE_TYPE_ values below, extra info, and a
     * user name, description and ACL.
     */
    public static final String UDCE_NAME = "Name";
	public static final String UDCE_TYPE = "Type";
	public static final String UDCE_ADDITIONAL_INFO = "Additional";
	public static final String UDCE_USER_NAME = "UserName";
	public static final String UDCE_USER_DESCR = "UserDescr";
	public static final String UDCE_USER_ACLS = "UserAcl";
	
	/**
	 * The ten type codes stored under UDCE_TYPE; UDCE_TYPE_DOC shares its text with
	 * FILE_ITEM_DOC_ATTR and UDCE_TYPE_BO with UDIT_BUSINESS_OBJECT.
	 */
	public static final String UDCE_TYPE_BO = "BO";
	public static final String UDCE_TYPE_PROCESS = "Process";
	public static final String UDCE_TYPE_QUERY = "Query";
	public static final String UDCE_TYPE_DOC = "Doc";
	public static final String UDCE_TYPE_EMAIL_TEMPLATE = "Email";
	public static final String UDCE_TYPE_ATTRIBUTE = "Attr";
	public static final String UDCE_TYPE_ACTION = "Action";
	public static final String UDCE_TYPE_ACTION_PARAM = "ActionParam";
	public static final String UDCE_TYPE_FUNCTION = "Function";
	public static final String UDCE_TYPE_UDIT = "UDIT";
	
	public static final String UDCE_ACL_NONE = "(NONE)";
    
	
	
	// User Defined Import/Exports (UDIT)
	
	public static final String UDIT_ENTITY="BAS_UDIT";
	/**
	 * UDIT keys reuse generic text such as Name, Status and Rules, the same strings used by the
	 * UDP keys.
	 */
	public static final String UDIT_NAME = "Name";
	public static final String UDIT_DESCR="Descr";
	public static final String UDIT_STATUS = "Status";
	public static final String UDIT_STATUS_ACTIVE = "Active";
    public static final String UDIT_STATUS_INACTIVE = "Inactive";
    public static final String UDIT_CREATED_BY = "CreatedBy";
    public static final String UDIT_CREATED_ON = "CreatedOn";
    public static final String UDIT_MODIFIED_BY = "ModifedBy";
    public static final String UDIT_MODIFIED_ON = "ModifiedOn";
    
    /**
     * The business object an import or export works on, plus how many times it has run and when it
     * last ran.
     */
    public static final String UDIT_BUSINESS_OBJECT="BO";
    public static final String UDIT_NMB_TIMES_RUN="NmbRun";
    public static final String UDIT_LAST_RUN_ON="LastRunOn";
    
    public static final String UDIT_TYPE="Type";
	/**
	 * UDIT_TYPE holds one of these two values.
	 */
	public static final String UDIT_TYPE_EXPORT = "Export";
    public static final String UDIT_TYPE_IMPORT = "Import";
	
	public static final String UDIT_DATA_STARTS_AT="DataStartsAt";
	
    public static final String UDIT_RULES="Rules";

    public static final String UDIT_COLUMN_TABLE="ColTable";

    public static final String UDIT_LOG_ID_ATTRS="LogIds";


    public static final String UDIT_HEADER="Header";
    public static final String UDIT_DELIMITER="Delim";
    

	
    // User Defined Import/Exports (UDIT) - Execution
    public static final String UDIE_ENTITY="BAS_UDIE";
	/**
	 * A UDIT execution record holds the template name, status, log, the original file, the
	 * success, failure, error and processed counts, the start and finish times, and who started
	 * it.
	 */
	public static final String UDIE_TEMPLATE_NAME ="TemplName";
	public static final String UDIE_STATUS="Status";
	public static final String UDIE_LOG = "Log";
	public static final String UDIE_ORG_FILE = "OrgFile";
	public static final String UDIE_SUCCESS_NMB = "SucNmb";
	public static final String UDIE_FAILURE_NMB = "FailNmb";
	public static final String UDIE_ERROR_NMB = "ErrNmb";
	public static final String UDIE_PROCESSED_NMB = "ProcessedNmb";
	public static final String UDIE_STARTED_ON = "StartedOn";
	public static final String UDIE_FINISHED_ON = "FinishedOn";
	public static final String UDIE_STARTED_BY = "StartedBy";

	
	
	/**
	 * BAS_User_Prefs is in both reserved-name checks, matched ignoring case; each preference is
	 * stored as a user id, a key and a value.
	 */
	public static final String USER_PREFS_ENITY ="BAS_User_Prefs";
	public static final String USER_PREFS_USER_ID = "UserID";
	public static final String USER_PREFS_KEY = "PrefKey";
	public static final String USER_PREFS_VALUE = "PrefValue";
	
	// Appointments and Gantt Reserved Names
	
	public static final String APPOINTMENTS_GROUP = "Appointments";
	/**
	 * Appointments itself is matched case-sensitively, and only by isReservedAsNewObjectName.
	 * ApptRecurr, listed in both reserved-name checks, appears only as a literal in those methods.
	 */
	public static final String APPOINTMENT_START_TIME = "StartTime";
	public static final String APPOINTMENT_END_TIME = "EndTime";
	public static final String APPOINTMENT_SUBJECT = "Subject";
	public static final String APPOINTMENT_DESCR = "Description";
	public static final String APPOINTMENT_ALL_DAY = "AllDayEvent";
	public static final String APPOINTMENT_PRIORITY = "Priority";
	public static final String APPOINTMENT_ISDOWNTIME = "IsDowntime";
	public static final String APPOINTMENT_RECURR_PATTERN_REF = "RecRef";
	public static final String APPOINTMENT_RECURR_RULE = "RecRule";
	public static final String APPOINTMENT_RECURR_EXCEPTION = "RecExc";
	public static final String APPOINTMENT_RECURR_ID = "RecID";

	
	/**
	 * Task keys include baseline copies of start, end and percent done alongside the live values,
	 * and links to parent, child, dependent and depended-on tasks.
	 */
	public static final String GANTT_TASK_GROUP = "GtTask";
	public static final String GANTT_TASK_PERCENT_DONE = "PercentDone";
	public static final String GANTT_TASK_BSL_START_DATE = "BaselineStart";
	public static final String GANTT_TASK_BSL_END_DATE = "BaselineEnd";
	public static final String GANTT_TASK_BSL_PERC_DONE = "BaselinePercDone";
	public static final String GANTT_TASK_EFFORT = "Effort";
	public static final String GANTT_TASK_CHILD_TASKS = "ChildTasks";
	public static final String GANTT_TASK_PARENT_TASK = "ParentTask";
	public static final String GANTT_TASK_DEPENDENT_TASKS = "Dependants";
	public static final String GANTT_TASK_DEPENDS_OF_TASKS = "DependsOn";
	public static final String GANTT_TASK_ASSIGNED_RESOURCES = "Assigned";
	
	
	/**
	 * A dependency joins a from-task and a to-task; its Type holds one of the four
	 * GANTT_DEPENDENCY_ values below.
	 */
	public static final String GANTT_DEPENDENCY_ENTITY = "GtDependency";
	public static final String GANTT_DEPENDENCY_FROM_TASK = "FromTask";
	public static final String GANTT_DEPENDENCY_TO_TASK = "ToTask";
	public static final String GANTT_DEPENDENCY_TYPE = "Type";
	
	/**
	 * Each dependency type pairs the start or end of one task with the start or end of the other,
	 * written as hyphenated readable text.
	 */
	public static final String GANTT_DEPENDENCY_SS = "Start-to-start";
	public static final String GANTT_DEPENDENCY_SE = "Start-to-end";
	public static final String GANTT_DEPENDENCY_ES = "End-to-start";
	public static final String GANTT_DEPENDENCY_EE = "End-to-end";

	
	public static final String GANTT_RESOURCE_GROUP = "GtResource";
	public static final String GANTT_RESOURCE_NAME = "Name";
	
	
	/**
	 * An assignment joins a resource to a task with a number of units.
	 */
	public static final String GANTT_ASSIGNMENT_ENTITY = "GtAssignment";
	public static final String GANTT_ASSIGNMENT_RESOURCE = "AssignedTo";
	public static final String GANTT_ASSIGNMENT_TASK = "Task";
	public static final String GANTT_ASSIGNMENT_UNITS = "Units";
	
	// Incoming Email
	public static final String INCOMING_EMAIL_NOTIFICATION = "IncomingEmail";
	
	/**
	 * MailHost and UserName here are the same text as MAIL_HOST and CHANNEL_SETTINGS_USER_NAME.
	 */
	public static final String INCOMING_EMAIL_MAIL_HOST = "MailHost";
	public static final String INCOMING_EMAIL_USER_NAME = "UserName";

	
	public static final String INCOMING_EMAIL_NUMBER = "Number";
    
	public static final String INCOMING_EMAIL_SUBJECT = "Subject";
    public static final String INCOMING_EMAIL_MESSAGE = "Message";
    public static final String INCOMING_EMAIL_SENT_DATE = "SentDate";
    public static final String INCOMING_EMAIL_FROM = "FromAddress";
    public static final String INCOMING_EMAIL_TO = "ToAddress";
    public static final String INCOMING_EMAIL_CC = "CC";
    public static final String INCOMING_EMAIL_BCC = "BCC";
    /**
     * Incoming email has three fixed attachment keys, numbered 1 to 3.
     */
    public static final String INCOMING_EMAIL_ATTACHMENT1 = "Attachment1";
    public static final String INCOMING_EMAIL_ATTACHMENT2 = "Attachment2";
    public static final String INCOMING_EMAIL_ATTACHMENT3 = "Attachment3";

    
	// outgoing and incoming email common properties
	public static final String EMAIL_MESSAGE_ATTR = "Message";
	/**
	 * Message, Subject, FromAddress, CC and BCC have the same text as the matching INCOMING_EMAIL_
	 * keys, so one set of names reads both outgoing and incoming messages.
	 */
	public static final String EMAIL_SUBJECT_ATTR = "Subject";
	public static final String EMAIL_HTML_MSG_ATTR = "HTMLMessage";
	public static final String EMAIL_FROM_ADDRESS_ATTR = "FromAddress";
	public static final String EMAIL_CC = "CC";
	public static final String EMAIL_BCC = "BCC";
	public static final String EMAIL_REPLY_TO = "ReplyTo";
	public static final String EMAIL_HEADERS = "EHeaders";
	
	// reserved objects in the database
	public static final String EMAIL_SENDER = "EmailSender";
	/**
	 * EmailSender and ReceivedEmail, like IncomingEmail, are matched case-sensitively by
	 * isReservedAsNewObjectName, and isReservedObjectName does not list them.
	 */
	public static final String EMAIL_SAVER = "ReceivedEmail";
	
	public static final String EMAIL_ADDRESS_ATTR = "EmailAddress";
	  
	
	// default User login name and password values
	public static final String DEFAULT_LOGIN_NAME = "admin";
	public static final String DEFAULT_PASSWORD = "password";
	
	// internal attribute names
	public static final String TIMER_ATTR = "Time";
	public static final String LDAP_DN_ATTR_NAME = "LDAP_DistinguishedName";
    
	// product file name
	public static final String PRODUCT_FILE_NAME = "bas.pvi";
	    
	// built-in channels
	public static final String SOCKET_CHANNEL_TYPE = "Sockets";
	/**
	 * Channel type names are not uniform in style: E-mail has a hyphen, and the web service type
	 * is named SOAP.
	 */
	public static final String EMAIL_CHANNEL_TYPE = "E-mail";
	public static final String TIMER_CHANNEL_TYPE = "Timer";
	public static final String MQ_CHANNEL_TYPE = "MQ";
	public static final String WS_CHANNEL_TYPE = "SOAP";
	public static final String REST_CHANNEL_TYPE = "REST";
	public static final String URL_CHANNEL_TYPE = "URL";
	
	
	// Build channel type attributes
	public static final String CHANNEL_SETTINGS_BUILD_NOTIF_CHANNEL = "NotifChannel";
	public static final String CHANNEL_SETTINGS_BUILD_ACK_CHANNEL = "AckChannel";
	public static final String CHANNEL_SETTINGS_USER_NAME = "UserName";
	public static final String CHANNEL_SETTINGS_PASSWORD = "Password";
	public static final String CHANNEL_SETTINGS_DOMAIN = "Domain";
	
	
	// Socket channel properties
	public static final String SOCKET_CHANNEL_TYPE_HOST_NAME = "HostName";
	public static final String SOCKET_CHANNEL_TYPE_REQUEST_PORT = "RequestPort";
	public static final String SOCKET_CHANNEL_TYPE_REPLY_PORT = "ReplyPort";
	
	// email channel properties
	public static final String MAIL_HOST = "MailHost";
	/**
	 * FromAddress is the same text as EMAIL_FROM_ADDRESS_ATTR and INCOMING_EMAIL_FROM.
	 */
	public static final String MAIL_FROM_ADDRESS ="FromAddress";
	public static final String MAIL_USER = "MailUser";
	public static final String MAIL_PASSWORD = "MailPassword";
	public static final String MAIL_PROTOCOL = "MailProtocol";
	public static final String MAIL_PORT ="MailPort";
	public static final String MAIL_CHECK_INTERVAL = "MailCheck";
	public static final String MAIL_TLS = "MailTLS";
	public static final String MAIL_SSL = "MailSSL"; 
	public static final String MAIL_ACCOUNT_NAME = "AccountName";
	public static final String MAIL_DELETE_FROM_SERVER = "DeleteFromServer";
	
	// WS channel properties
	public static final String WS_CHANNEL_TYPE_PROVIDER_URL = "ProviderURL";
	public static final String WS_CHANNEL_TYPE_URL_ATTR = "URLAttr";
	public static final String WS_CHANNEL_TYPE_BAS_HOST = "BASHost";
	public static final String WS_CHANNEL_TYPE_BAS_PORT = "BASPort";

	// URL channel properties
	
	public static final String URL_CHANNEL_URL="ProviderURL";
	/**
	 * URL_CHANNEL_URL has the same text as WS_CHANNEL_TYPE_PROVIDER_URL.
	 */
	public static final String URL_CHANNEL_SUCCESS_URL_NAME="SuccessURLName";
	public static final String URL_CHANNEL_FAILURE_URL_NAME="FailureURLName";
	public static final String URL_CHANNEL_REPLY_ATTR_NAME="ReplyString";
	
	
	// REST Provider
	public static final String REST_CHANNEL_TYPE_PROVIDER="RESTProvider";
	
	// Standard setting properties keys
	
	public final static String SYSTEM_PORT_PROP="SystemPort";
	public final static String STATUS_PORT_PROP="StatusPort";
	public final static String HOST_SERVER_PROP="HostServer";
	public final static String DIRECTORY_SERVICE_PROP="DirectoryService";
	public final static String DIRECTORY_SERVICE_PROVIDER_PROP = "DirectoryServiceProvider";
	public final static String JMS_BROKER_PROP="JMS_BROKER_CONNECTOR";
	public final static String JMS_FACTORY_PROP="JMSFactory";
	public final static String DATA_SOURCE_PROP="DataSource";
	public final static String DATA_SOURCE_TEST_PROP="DataSourceTest";
	public final static String DRIVER_CLASSNAME_PROP="DriverClassName";
	public final static String DRIVER_URL_PROP="DriverURL";
	public final static String DRIVER_BOOTSTRAP_URL_PROP="BootstrapURL";
	public final static String DRIVER_TEST_URL_PROP="DriverTestURL";
	public final static String BUSINESS_NAME_PROP="BusinessName";
	public final static String PASSWORD_PROP="Password";
	public final static String HUB_PROP="Hub";
	public final static String UIPROCESS_TIMEOUT_PROP="UIProcessTimeout";
	public final static String LOCAL_QUEUE_PROP="LocalQueue";
	public final static String LOCAL_TOPIC_PROP="LocalTopic";
	public final static String REQUEST_QUEUE_PROP="RequestQueue";
	public final static String REPLY_TOPIC_PROP="ReplyTopic";
	public final static String NOTIF_IN_QUEUE_PROP="NotificationInQueue";
	public final static String NOTIF_OUT_TOPIC_PROP="NotificationOutTopic";
	public final static String CHANNEL_TYPE_PROP="ChannelType";
	public final static String FUNCTION_LIBRARY_PROP = "FunctionLibrary";
	public final static String DB_PLUGIN_PROP = "DatabaseComponent";
	public final static String DB_PLUGIN_INIT_PROP = "DatabaseComponentInit";
	public final static String XA_SUPPORT_PROP = "XASupport";
	public final static String DATABASE_DIR_PROP = "DatabaseDirectory";
	public final static String DATABASE_TEST_DIR_PROP = "DatabaseTestDirectory";
	public final static String DATABASE_NAME_PROP = "DatabaseName";
	public final static String DATABASE_NAME_TEST_PROP = "DatabaseNameTest";
	/**
	 * The same text as USER_TIMEOUT, used here as a settings key rather than a user attribute.
	 */
	public final static String SESSION_TIMEOUT_PROP = "SessionTimeout";
	public final static String ISOLATION_LEVEL_PROP = "IsolationLevel";
	public final static String REMOTE_TIMEOUT_PROP = "RemoteTimeout";
	public final static String START_RANGE_PROP = "StartRange";
	public final static String END_RANGE_PROP = "EndRange";
	public final static String MAX_NUMBER_OF_REPEATS_PROP = "MaxNmbOfRepeats";
	public final static String MAX_NUMBER_OF_REPEATS_WITHOUT_CHANGE_PROP = "MaxNmbOfRepeatsWithoutChange";
	public final static String SERVER_STARTUP_TIMEOUT_PROP = "StartupTimeout";
	public final static String AWARESOFT_HOST_PROP = "AwaresoftHost";
	public final static String AWARESOFT_PORT_PROP = "AwaresoftPort";
	public final static String PERSISTER_SYSTEM_PROP = "PersisterSystem";
	public final static String PERSISTER_EXEC_CONTEXTS_PROP = "PersisterExecutionContexts";
	public final static String PERSISTER_DOMAINS_PROP = "PersisterDomains";
	public final static String PERSISTER_RESOURCES_PROP = "PersisterResources";
	
	/**
	 * The two default ports, 9000 and 9005, must differ, because two listeners cannot bind the
	 * same port on one host.
	 */
	public final static int DEFAULT_SYSTEM_PORT = 9000;
	public final static int DEFAULT_STATUS_PORT = 9005;

	
	
	// login IDs
	public static final String LOGIN_CONFIGURATION = "Configuration Login";
	/**
	 * Test variants of the operation logins add Test or _T to the base text, so each has its own
	 * distinct key.
	 */
	public static final String LOGIN_OPERATION = "Operation Login";
	public static final String LOGIN_EMBEDDED_TESTING = "EmbTest";
	
	public static final String LOGIN_OPERATION_TESTING = "Operation Login Test";
	public static final String LOGIN_OPERATION_SYSTEM = "Operation Login System";
	public static final String LOGIN_OPERATION_SYSTEM_TESTING = "Operation Login System Test";
	
	public static final String LOGIN_OPERATION_FP = "Operation FP";
	
	public static final String LOGIN_USER_ID = "Operation User ID";
	public static final String LOGIN_USER_ID_TESTING = "Operation User ID_T";
	
	
	// isolation level constants
	public final static String 	ISOLATION_LEVEL_SERIALIZABLE = "Serializable";
	/**
	 * The four ANSI SQL transaction isolation levels, written as single camel-case words.
	 */
	public final static String 	ISOLATION_LEVEL_READ_COMMITTED = "ReadCommitted";
	public final static String	ISOLATION_LEVEL_READ_UNCOMMITTED = "ReadUncommitted";
	public final static String	ISOLATION_LEVEL_REPEATABLE_READ = "RepeatableRead";
		
	// standard attributes
	public static final String ATTR_FULLY_QUALIFIED_NAME = "IServParam_FQN";
	
	// standard context attributes
	public static final String ENTITIES = "Entities";
	/**
	 * Context attribute keys; SERVICES and ENTITY_SERVICES are different strings (DVServices and
	 * Services), so they need to be kept apart.
	 */
	public static final String NOTIFICATIONS = "Notifications";
	public static final String APPLICATION_PRESENTATIONS = "Presentation";
	public static final String PROCESSES = "Processes";
	public static final String QUERIES = "Queries";
	public static final String ATTRIBUTE_TYPES = "AttrTypes";
	public static final String ENTITY_GROUPS = "Groups";
	public static final String BUSINESS_RULES = "BRules";
	public static final String DOC_TEMPLATES = "DocTemplates";
	public static final String ATTRIBUTES = "Attributes";
	public static final String ENTITY_SERVICES = "Services";
	public static final String SERVICES = "DVServices";
	
	public static final String ACCESS_LEVELS = "AccessLevels";
	public static final String ENTITY_FORM_SECTIONS = "EFormSections";
	public static final String ENTITY_FORMS = "EForms";
	public static final String ENTITY_PRESENTATIONS = "EPresentations";
	public static final String IMAGES = "Images";
	public static final String DBE = "DBE";
	public static final String PAGES = "Pages";
	public static final String LOCALES = "Locales";
	
	
	// supported document templates
	public static final String TEMPLATE_REPORT="Report";
	
	/**
	 * isStandardDocEngine accepts five of these template names, including TEMPLATE_REPORT above;
	 * TEMPLATE_MSWORD_XML is not one of them.
	 */
	public static final String TEMPLATE_MSWORD="MS Word document";
	public static final String TEMPLATE_MSEXCEL="MS Excel document";
	public static final String TEMPLATE_TEXT="Text document";
	public static final String TEMPLATE_HTML="HTML document";
	public static final String TEMPLATE_MSWORD_XML="MS Word document (XML format)";
	
	
	// number of properties that can be associated 
	// with an incoming or outgoing reference during marshalling/unmarshalling
	public final static int REF_PROP_NMB = 50; 
		
	// maximum number of attachments supported
	public final static int FILE_PROP_NMB = 20;
		
	// maximum number of other properties supported
	public final static int PROP_NMB=200;
	
	public final static String ENCRYPTED_REPRESENTATION="@@BAS_PASSWORD@@";
	
    /**
     * SESSION_TIMEOUT_MSG is a code-like token, while the other two are readable sentences ending
     * in a period.
     */
    public final static String SESSION_TIMEOUT_MSG="BAS_SESSION_TIMEOUT";
    public final static String OPERATION_ERROR_MSG="Operation error.";
    public final static String INTERNAL_ERROR_MSG="Internal error.";
	
    /**
	 * Returns true if it is a reserved object name 
	 */
	public static boolean isReservedObjectName(String objectName) {
		// Matches ignoring case against sixteen literals, so screen or SCREEN is reserved as well
		// as Screen. File and Day appear only as literals here, and SystemSettings is not in this
		// list although alwaysInContext accepts it. A null objectName throws NullPointerException
		// on the first equalsIgnoreCase call.
		if(objectName.equalsIgnoreCase("File") || 
				objectName.equalsIgnoreCase("Day") || 
		        objectName.equalsIgnoreCase("Question") ||
		        objectName.equalsIgnoreCase("FileItem") ||
		        objectName.equalsIgnoreCase("ImportResults") ||
		        objectName.equalsIgnoreCase("Screen") ||
		        objectName.equalsIgnoreCase("BAS_UserDefinedDocument") ||
		        objectName.equalsIgnoreCase("BAS_UserDefinedQuery") ||
		        objectName.equalsIgnoreCase("BAS_UserDefinedChoices") || 
		        objectName.equalsIgnoreCase("BAS_UDP") ||
		        objectName.equalsIgnoreCase("BAS_UDPE") ||
		        objectName.equalsIgnoreCase("BAS_UDET") ||
		        objectName.equalsIgnoreCase("BAS_UDCE") ||
		        objectName.equalsIgnoreCase("BAS_User_Prefs") || 
		        objectName.equalsIgnoreCase("ApptRecurr") ||
		        objectName.equalsIgnoreCase("ProcessError")) 
			return true;
		else
			return false;
	}
	
	/**
	 * Returns true if it is a special object that is always part of the context
	 */
	public static boolean alwaysInContext(String objectName) {
		// Five names are compared ignoring case, and every one except SystemSettings is also
		// accepted by isReservedObjectName. A null argument throws NullPointerException.
		if(objectName.equalsIgnoreCase("Question")  
				|| objectName.equalsIgnoreCase("ProcessError")  
				|| objectName.equalsIgnoreCase("FileItem") 
				|| objectName.equalsIgnoreCase("ImportResults")
				|| objectName.equalsIgnoreCase("SystemSettings")) {
			return true;
		}
		return false;
	}
	
	/**
	 * Returns true if it is a reserved object name as new directive in Op. language
	 */
	public static boolean isReservedAsNewObjectName(String objectName) {
		// Mixes two kinds of comparison across eighteen names. IncomingEmail, EmailSender,
		// ReceivedEmail, Appointments, USER_DEFINITION_NAME and USER_GROUP use equals, so
		// incomingemail returns false. The other twelve use equalsIgnoreCase, so bas_udp returns
		// true. MGeoLocation and MobilePhone appear only as literals. A null argument throws
		// NullPointerException.
		if(objectName.equals("IncomingEmail") || 
				objectName.equals("EmailSender") ||
				objectName.equals("ReceivedEmail") ||
				objectName.equalsIgnoreCase("BAS_UserDefinedDocument") ||
		        objectName.equalsIgnoreCase("BAS_UserDefinedQuery") ||
		        objectName.equalsIgnoreCase("UserDefDoc") ||
		        objectName.equalsIgnoreCase("MGeoLocation") ||
		        objectName.equalsIgnoreCase("MobilePhone") ||
		        objectName.equalsIgnoreCase("BAS_UserDefinedChoices") ||
		        objectName.equalsIgnoreCase("BAS_UDP") ||
		        objectName.equalsIgnoreCase("BAS_UDPE") ||
		        objectName.equalsIgnoreCase("BAS_UDET") ||
		        objectName.equalsIgnoreCase("BAS_UDCE") ||
		        objectName.equalsIgnoreCase("BAS_User_Prefs") || 
		        objectName.equalsIgnoreCase("ApptRecurr") || 
		        objectName.equals("Appointments") || 
		        objectName.equals(CommonConstants.USER_DEFINITION_NAME) ||
		        objectName.equals(CommonConstants.USER_GROUP)) 
			return true;
		else
			return false;
	}
	
	/**
	 * Returns true if user-defined attributes cannot have these names
	 */
	public static boolean isReservedAttributeName(String attrName) {
		// Compares with equals, so case must match exactly: Password is reserved but password is
		// not. Seven names are checked, and a null attrName throws NullPointerException.
		if(attrName.equals(CommonConstants.USER_ACCESS_LEVEL) ||
				attrName.equals(CommonConstants.USER_LOGIN_NAME) ||
				attrName.equals(CommonConstants.USER_LOCALE) ||
				attrName.equals(CommonConstants.USER_TIMEZONE) ||
				attrName.equals(CommonConstants.USER_THEME) ||
				attrName.equals(CommonConstants.USER_RTL) ||
				attrName.equals(CommonConstants.USER_PASSWORD)) {
			return true;
		}
		return false;			
	}
	
	/**
	 * Returns true if the name is one of the built-in document engines
	 */
	public static boolean isStandardDocEngine(String docEngineName) {
		// Exact-case match against five template constants. MS Word document (XML format) returns
		// false, and a null name throws NullPointerException.
		if(docEngineName.equals(CommonConstants.TEMPLATE_HTML) ||
			  docEngineName.equals(CommonConstants.TEMPLATE_MSEXCEL) ||
			  docEngineName.equals(CommonConstants.TEMPLATE_MSWORD) ||
			  docEngineName.equals(CommonConstants.TEMPLATE_REPORT) ||
			  docEngineName.equals(CommonConstants.TEMPLATE_TEXT)) 
			return true;
	    else return false;
	}

	/**
	 * Int codes 0, 1 and 2 for phone, tablet and desktop, each paired with the display string
	 * below at the same position.
	 */
	public static final int MOBILE_PLATFORM_PHONE = 0;
	public static final int MOBILE_PLATFORM_TABLET = 1;
	public static final int MOBILE_PLATFORM_DESKTOP = 2;
	
	public static final String MOBILE_PLATFORM_PHONE_STR = "Phone";
	public static final String MOBILE_PLATFORM_TABLET_STR = "Tablet";
	public static final String MOBILE_PLATFORM_DESKTOP_STR = "Desktop";
	
	
	// mail passwords use the simple cipher, everything else the standard one
	public static String encryptAttribute(String attrName, String value) {
		// Only the two mail password names from the system settings take the first branch; a null
		// attrName skips it and falls through to EncryptUtils.encrypt. For example,
		// encryptAttribute with IncomingEmailPassword and abc encrypts the bytes of abc with
		// encryptSimple and wraps the result in a new String, while any other name, such as
		// Password, passes the value to encrypt unchanged.
		if(attrName != null && 
				(attrName.equals(CommonConstants.SYSTEM_SETTINGS_IM_PASSWORD) || 
				attrName.equals(CommonConstants.SYSTEM_SETTINGS_OM_PASSWORD))) {
			// Returning null before getBytes keeps a null mail password from throwing here; the
			// other branch hands a null value straight to encrypt.
			if(value == null) return null;
			// getBytes uses the platform default charset, so the same password can give different
			// input bytes, and so different cipher output, on machines with different default
			// encodings.
			return new String(EncryptUtils.encryptSimple(value.getBytes()));
		}
		else return EncryptUtils.encrypt(value);
	}

	
}
