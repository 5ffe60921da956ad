/*
 * Represents one parsed engine service action of the rule language, such as FIND, CREATE, EXPORT
 * or SEND, and answers most questions about it by branching on the keyword in m_serviceName,
 * compared ignoring case. Once the children are attached, jjtClose derives helper state from them:
 * a Query for query actions, owner identifiers split off attribute paths, and camera options.
 * validate, getAttributeIdentifiers, getServiceParams, elementsRenamed and the name collectors
 * read that state, so jjtClose has to run after the keyword and children are in place. Child
 * positions are mostly fixed per keyword, so methods read children by index and cast them to the
 * expected node type. toFullForm rebuilds the statement text from children and flags, equals
 * compares that text, and elementsRenamed rewrites names in children and fields in place.
 */
package com.quarevan.shared.ruleparser;

import com.quarevan.shared.domain.configuration.ConfigurationModelUtils;
import com.quarevan.shared.domain.configuration.IntegrityException;
import com.quarevan.shared.domain.configuration.elements.DomainVersionHelper;
import com.quarevan.shared.domain.configuration.elements.IDomainVersion;
import com.quarevan.shared.domain.configuration.elements.IEntityDefinition;
import com.quarevan.shared.domain.configuration.elements.Query;
import com.quarevan.shared.domain.configuration.misc.RenamedElements;
import com.quarevan.shared.rete.AttributeFactPattern;
import com.quarevan.shared.rete.ObjectFactParamKey;
import com.quarevan.shared.utils.Utils;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

/**
 * Most methods call equalsIgnoreCase on m_serviceName without a null check; only jjtClose guards
 * against a missing keyword. Keyword tests ignore case, but toFullForm writes the keyword back
 * exactly as stored. Fields without a private modifier are assigned from outside this class.
 * Inside it they are only read, copied by deepCopy, derived in jjtClose, filled by addSPParameter
 * or rewritten by elementsRenamed.
 */
public class ASTEngineServiceActionStatement extends ASTServiceActionStatement {
    /**
     * Batch size that getServiceParams passes for IMPORT and IMPORT RELATIONSHIPS OF when
     * m_importBatch is null or empty. toFullForm omits the IN BATCHES OF clause only when
     * m_importBatch is null.
     */
    private static final int DEFAULT_BATCH_SIZE = 1000;
    
    /**
     * Values for m_dispURLOption. toFullForm writes IN NEW WINDOW, IN MAIN WINDOW, IN CURRENT TAB,
     * or NEW TAB followed by the optional tab name for options 0, 1, 3 and 4. It writes FULL
     * SCREEN for option 2 and for any other value.
     */
    public static final int DISPLAY_URL_OPTION_NEW = 0;
    public static final int DISPLAY_URL_OPTION_MAIN = 1;
    public static final int DISPLAY_URL_OPTION_FULL_SCREEN = 2;
    public static final int DISPLAY_URL_OPTION_IN_TAB = 3;
    public static final int DISPLAY_URL_OPTION_NEW_TAB = 4;
    
    /**
     * Values for m_asyncLocation, which starts at ASYNC_BOTTOM_RIGHT. For DISPLAY MESSAGE,
     * toFullForm adds a location word only when the value differs from that default, taking the
     * word from toAsyncLocationString.
     */
    public static final int ASYNC_TOP = 0;
    public static final int ASYNC_BOTTOM = 1;
    public static final int ASYNC_LEFT = 2;
    public static final int ASYNC_RIGHT = 3;
    public static final int ASYNC_BOTTOM_LEFT = 4;
    public static final int ASYNC_BOTTOM_RIGHT = 5;
    public static final int ASYNC_TOP_LEFT = 6;
    public static final int ASYNC_TOP_RIGHT = 7;
    
    public static final int ISOLATION_READ_COMMITTED = 0;
    public static final int ISOLATION_READ_UNCOMMITTED = 1;
    public static final int ISOLATION_READ_REPEATABLE = 2;
    public static final int ISOLATION_SERIALIZABLE = 3;
    
    /**
     * Keyword that selects the branch in almost every method, e.g. "FIND", "CREATE" or "MOBILE
     * PUSH". Multi-word keywords are matched as one string with single spaces between the words.
     */
    String m_serviceName;
    /**
     * Bounds-loop flags for CREATE. Any one of them makes isBoundsLoop true, which puts the loop
     * bounds in children 1 and 2. toFullForm names the loop after the first set flag in the order
     * month, week, week day, weekend day, quarter, year, number. It writes DAY when only
     * m_dateLoop is set.
     */
    public boolean m_dateLoop;
    public boolean m_weekLoop;
    public boolean m_weekDayLoop;
    public boolean m_weekEndDayLoop;
    public boolean m_monthLoop;
    public boolean m_quaterLoop;
    public boolean m_yearLoop;
    public boolean m_numberLoop;
    /**
     * File loop for CREATE: child 1 is the file source. m_deleteFile switches the text from FOR
     * EACH FILE IN to FOR EACH NEW FILE IN.
     */
    public boolean m_fileLoop;
    /**
     * Suffix flags that CREATE's toFullForm writes as NO VALIDATION and NO RULES; DUPLICATE also
     * writes NO RULES.
     */
    public boolean m_noValidation;
    public boolean m_noRules;
    boolean m_deleteFile;
    /**
     * Raw TAKE BEST count text. jjtClose parses it into the Query and ignores text that
     * Integer.parseInt rejects, so the Query keeps its own best number in that case.
     */
    String m_bestNmb;
    /**
     * Raw batch count for query actions. toFullForm writes it as IN BATCHES OF, and getQuerySpan
     * parses it, returning -1 when it is not a number.
     */
    String m_findGroups;
    /**
     * Stored query name. For query actions jjtClose strips its apostrophes, for DISPLAY DOCUMENT
     * jjtClose reads it from child 1, and elementsRenamed applies query renames to it whatever the
     * keyword.
     */
    String m_queryName;
    /**
     * Query built by jjtClose only for FIND, DISPLAY, CLEAN and PICK whose child 0 is an
     * identifier naming what is queried. It stays null when the statement refers to a named query
     * instead.
     */
    Query m_query;
    /**
     * m_multipleSelect makes PICK write PICK ONE OR MORE FROM. m_noConfirmationForOne adds NO
     * CONFIRMATION FOR ONE to the text of any query action.
     */
    boolean m_multipleSelect;
    boolean m_noConfirmationForOne;
    /**
     * Owner path and last segment of an attribute path that jjtClose splits at its last dot; for
     * example "Order.Lines" gives owner "Order" and name "Lines". The path is child 1 for INSERT,
     * REMOVE, REPLACE and DUPLICATE, and child 0 for SAVE SCREEN and the camera actions. A path
     * without a dot leaves both fields null.
     */
    private ASTAttributeIdentifier m_attrOwner;
    private String m_attrName;
    /**
     * Applies to PROTECT and READ PROTECT. When false, toFullForm writes FROM ALL EXCEPT before
     * the listed access levels; when true, it writes the levels alone after FROM.
     */
    public boolean m_protectFromList;
    /**
     * EXPORT options. Relationships and binary start true, so toFullForm writes EXCLUDE
     * RELATIONSHIPS or EXCLUDE BINARY only after they are cleared. getServiceParams passes all
     * three as boolean literals in a fixed position.
     */
    public boolean m_exportForUpdate;
    public boolean m_exportRelationships = true;
    public boolean m_exportBinary = true;
    public boolean m_exportAppend;
    /**
     * Raw IMPORT batch size. getServiceParams passes DEFAULT_BATCH_SIZE when it is null or empty
     * and parses any other text, letting NumberFormatException propagate.
     */
    public String m_importBatch;
    /**
     * IMPORT-only options. getServiceParams passes them as boolean literals after the batch size,
     * and toFullForm writes them as WITH VALIDATION, KEEP RESULTS, CREATE IF NOT FOUND and RETAIN
     * FILE.
     */
    public boolean m_importValidate;
    public boolean m_importKeepResults;
    public boolean m_createIfNotFound;
    public boolean m_retainImportFile;
    /**
     * ENCODING and USING-template clauses of IMPORT and EXPORT. They only count when there are
     * more than two children. The encoding is child 2. The template is child 2 when there are
     * three children and child 3 when there are four, so with both present the encoding comes
     * first.
     */
    boolean m_hasEncoding;
    boolean m_hasTemplate;
    /**
     * Target kind for EXPORT DOCUMENT: TO FILE when true, TO FOLDER otherwise.
     */
    public boolean m_exportFile;
    /**
     * Raw copy count for PRINT DOCUMENT. toFullForm writes it as is, while getServiceParams adds
     * it only when it parses to more than 1, so "1" and unparsable text add nothing.
     */
    public String m_numCopies;
    /**
     * Form and section names kept as written, possibly in apostrophes; getFormName and
     * getSectionName return them stripped.
     */
    public String m_formName;
    public String m_sectionName;
    /**
     * Suffixes for ENTER NEW. When both are true only AND VIEW is written, because m_andView is
     * tested first.
     */
    public boolean m_andView;
    public boolean m_andViewInTab;
    /**
     * NOEDIT suffix, which toFullForm writes for VIEW only; EDIT ignores it.
     */
    boolean m_noEdit;
    /**
     * For IMPORT, adds XML before the source in the FROM clause and is also passed as a boolean
     * parameter. IMPORT RELATIONSHIPS OF ignores it in both places.
     */
    boolean m_xmlImport;
    /**
     * DISPLAY DOCUMENT options written as suffixes by toFullForm. m_asMessage and m_mergeInOne are
     * also appended to the service parameters, but only when they are true.
     */
    boolean m_asMessage;
    boolean m_mergeInOne;
    boolean m_asXLS;
    boolean m_inZoho;
    boolean m_inOfficeOnline;
    boolean m_inWindow;
    /**
     * Owner of the path in DISPLAY DOCUMENT's child 0, cut at the last dot when that dot sits past
     * index 0. It is added to the attribute identifiers, and to the service parameters when child
     * 0 is not an identifier.
     */
    ASTAttributeIdentifier m_docOwner;
    int m_dispURLOption = DISPLAY_URL_OPTION_NEW;
    String m_tabName;
    /**
     * Async options for DISPLAY MESSAGE. ASYNCH is written when m_asyncMsg is set, then DELAY with
     * m_asyncDelay if present, otherwise the closable word if m_asyncClosable is set.
     */
    boolean m_asyncMsg;
    String m_asyncDelay;
    boolean m_asyncClosable;
    int m_asyncLocation = ASYNC_BOTTOM_RIGHT;
    /**
     * SPParam entries kept in the order addSPParameter first saw them, one per stripped name.
     * execSPtoFullForm pairs entry i with the i-th arithmetic child.
     */
    Vector m_spParamTable;
    /**
     * Stored procedure name and environment; jjtClose strips apostrophes from the name. EXEC_SP
     * writes the name back in quotes, and both EXEC_SP and EXEC_SQL write the environment after
     * OF.
     */
    String m_spName;
    String m_spEnvName;
    /**
     * EXECUTE PROGRAM writes NO WAIT when this is set; shouldWait returns its negation.
     */
    boolean m_noWait;
    /**
     * Name for SEND_UDN. jjtClose strips its apostrophes and toFullForm puts quotes back.
     */
    String m_udnName;
    /**
     * Screen element for SAVE SCREEN and CLOSE TAB, kept raw; getScreenElementId returns it
     * stripped.
     */
    String m_elemId;
    boolean m_asPDF;
    /**
     * Camera options from the string-literal key/value pairs after child 0. Because this is a
     * Hashtable, toFullForm writes the pairs in the table's iteration order, which need not match
     * source order, and a repeated key keeps its last value.
     */
    Hashtable m_cameraProps;
    /**
     * Parameter directions. SPParam tests them ignoring case, while execSPtoFullForm writes INOUT
     * or OUT only for exact matches and writes nothing for in.
     */
    public static final String IN_PARAM = "in";
    public static final String INOUT_PARAM = "inout";
    public static final String OUT_PARAM = "out";
    /**
     * Identifiers for the attributes DUPLICATE excludes, each built from child 0's path plus a
     * name. Child 0 "Order" with excluded Notes and Code gives "Order.Notes" and "Order.Code".
     * Entry i matches the identifier child that elementsRenamed rewrites for it.
     */
    Vector m_attrExclList;
    /**
     * DUPLICATE source in child 0, split at its last dot like m_attrOwner; hasFromList reports
     * whether the split happened.
     */
    private ASTAttributeIdentifier m_fromListOwner;
    private String m_fromListAttrName;
    /**
     * Title written after MTITLE by DISPLAY QUESTION and DISPLAY MESSAGE; getTitle returns it
     * stripped.
     */
    String m_title;
    
    public ASTEngineServiceActionStatement(int id) {
        super(id);
    }

    public ASTEngineServiceActionStatement(RuleParser p, int id) {
        super(p, id);
    }

    /** Copy itself. */
    public Node deepCopy() {
        // Creates a node with the same parser and id, lets copyMembers handle what the base class
        // copies, then assigns the fields below. Assignment copies references, so the copy shares
        // m_query, the owner identifiers, m_spParamTable, m_attrExclList and m_cameraProps with
        // this node. A rename applied to the shared Query through one node is therefore seen by
        // the other. A field added to the class must be assigned here too, or copies lose it.
        ASTEngineServiceActionStatement copyNode = new ASTEngineServiceActionStatement(parser, id);
        copyMembers(copyNode);

        // m_asynchronous and m_channelType are not declared in this class, so they come from the
        // base class.
        copyNode.m_asynchronous = m_asynchronous;
        copyNode.m_bestNmb = m_bestNmb;
        copyNode.m_channelType = m_channelType;
        copyNode.m_dateLoop = m_dateLoop;
        copyNode.m_weekLoop = m_weekLoop;
        copyNode.m_weekDayLoop = m_weekDayLoop;
        copyNode.m_weekEndDayLoop = m_weekEndDayLoop;
        copyNode.m_monthLoop = m_monthLoop;
        copyNode.m_quaterLoop = m_quaterLoop;
        copyNode.m_yearLoop = m_yearLoop;
        copyNode.m_numberLoop = m_numberLoop;
        copyNode.m_deleteFile = m_deleteFile;
        copyNode.m_exportBinary = m_exportBinary;
        copyNode.m_exportForUpdate = m_exportForUpdate;
        copyNode.m_exportRelationships = m_exportRelationships;
        copyNode.m_exportAppend = m_exportAppend;
        copyNode.m_exportFile = m_exportFile;
        copyNode.m_fileLoop = m_fileLoop;
        copyNode.m_noValidation = m_noValidation;
        copyNode.m_noRules = m_noRules;
        copyNode.m_findGroups = m_findGroups;
        copyNode.m_formName = m_formName;
        copyNode.m_sectionName = m_sectionName;
        copyNode.m_importBatch = m_importBatch;
        copyNode.m_importValidate = m_importValidate;
        copyNode.m_importKeepResults = m_importKeepResults;
        copyNode.m_createIfNotFound = m_createIfNotFound;
        copyNode.m_hasEncoding = m_hasEncoding;
        copyNode.m_hasTemplate = m_hasTemplate;
        copyNode.m_attrName = m_attrName;
        copyNode.m_attrOwner = m_attrOwner;
        copyNode.m_multipleSelect = m_multipleSelect;
        copyNode.m_noConfirmationForOne = m_noConfirmationForOne;
        copyNode.m_protectFromList = m_protectFromList;
        copyNode.m_query = m_query;
        copyNode.m_queryName = m_queryName;
        copyNode.m_serviceName = m_serviceName;
        copyNode.m_asMessage = m_asMessage;
        copyNode.m_asXLS = m_asXLS;
        copyNode.m_inZoho = m_inZoho;
        copyNode.m_inOfficeOnline = m_inOfficeOnline;
        copyNode.m_inWindow = m_inWindow;
        copyNode.m_docOwner = m_docOwner;
        copyNode.m_mergeInOne = m_mergeInOne;
        copyNode.m_dispURLOption = m_dispURLOption;
        copyNode.m_asyncMsg = m_asyncMsg;
        copyNode.m_asyncDelay = m_asyncDelay;
        copyNode.m_asyncClosable = m_asyncClosable;
        copyNode.m_asyncLocation = m_asyncLocation;
        copyNode.m_spName = m_spName;
        copyNode.m_spEnvName = m_spEnvName;
        copyNode.m_spParamTable = m_spParamTable;
        copyNode.m_attrExclList = m_attrExclList;
        copyNode.m_fromListAttrName = m_fromListAttrName;
        copyNode.m_fromListOwner = m_fromListOwner;
        copyNode.m_udnName = m_udnName;
        copyNode.m_noWait = m_noWait;
        copyNode.m_tabName = m_tabName;
        copyNode.m_retainImportFile = m_retainImportFile;
        copyNode.m_elemId = m_elemId;
        copyNode.m_asPDF = m_asPDF;
        copyNode.m_numCopies = m_numCopies;
        copyNode.m_xmlImport = m_xmlImport;
        copyNode.m_noEdit = m_noEdit;
        copyNode.m_title = m_title;
        copyNode.m_cameraProps = m_cameraProps;
        return copyNode;        
    }

    /** Performs equality comparisson. */
    public boolean equals(Object o) {
        // Two nodes are equal when their toFullForm text matches. Any flag that toFullForm does
        // not write for the keyword is ignored, and "view" and "VIEW" nodes differ because the
        // keyword is written as stored. A null or foreign object fails the instanceof test and is
        // unequal.
        if (!(o instanceof ASTEngineServiceActionStatement))
            return false;
        
        ASTEngineServiceActionStatement that = (ASTEngineServiceActionStatement)o;
        return toFullForm().equals(that.toFullForm());
    }
    
    /** Returns the name of the service action. */
    public String getServiceName() {return m_serviceName;}
    
    /** Engine service actions have no service provider parameter key. */
    public ObjectFactParamKey getServiceProviderParamKey() {return null;}
    
    /** Validates this statement versus domain model. */
    public void validate(IDomainVersion domainVersion) throws IntegrityException {
        // INSERT, REMOVE and REPLACE keep the list path in child 1. A null m_attrOwner means
        // jjtClose found no dot in it, e.g. "Lines" instead of "Order.Lines", and that is rejected
        // before the path is analysed against the domain version. The result of analysePath is not
        // used here.
        if (isReferenceAction()) {
            String attrPath = ((ASTAttributeIdentifier)jjtGetChild(1)).getAttributePath();
            if (m_attrOwner == null)
                throw new IntegrityException("Invalid list owner " + attrPath + " in " + m_serviceName + " action.");

            DomainVersionHelper dvh = new DomainVersionHelper(domainVersion);
            dvh.analysePath(attrPath, null, null);
        }
        else if (isProtectAction()) {
            // PROTECT and READ PROTECT need the fact pattern from earlier semantic analysis. With
            // sz objects in the parameter key, one object passes, two objects pass only without an
            // attribute name, and three or more fail.
            ASTAttributeIdentifier attrId = (ASTAttributeIdentifier)jjtGetChild(0);
            AttributeFactPattern afp = attrId.getAttributeFactPattern();
            if (afp == null)
                throw new IntegrityException("Semantic analysis of the attribute " + attrId.getAttributePath() + " has not been performed.");

            int sz = afp.getParameterKey().getObjectNames().size();
            if (sz > 2 || (sz == 2 && afp.getAttributeName() != null)) {
                throw new IntegrityException("Invalid attribute path " + attrId.getAttributePath() + " in " + m_serviceName + " action.");
            }
        }
        else if (queryTypeAction() && m_query != null) {
            IPredicateNode searchCondition = m_query.getSearchCondition();
            if (searchCondition != null)
                searchCondition.validate(domainVersion);
        }
        else if (m_serviceName.equalsIgnoreCase("DUPLICATE")) {
            ASTAttributeIdentifier attrId = (ASTAttributeIdentifier)jjtGetChild(0);
            AttributeFactPattern afp = attrId.getAttributeFactPattern();
            if (afp != null) {
                int sz = afp.getParameterKey().getObjectNames().size();
                if (sz > 1 && afp.getAttributeName() != null) {
                    throw new IntegrityException("Invalid attribute path " + attrId.getAttributePath() + " in " + m_serviceName + " action.");
                }
            }
            
            if (jjtGetNumChildren() > 1) {
                Node n = jjtGetChild(1);
                if (n instanceof ASTAttributeIdentifier) {
                    ASTAttributeIdentifier attrIdTo = (ASTAttributeIdentifier)n;
                    AttributeFactPattern afpTo = attrIdTo.getAttributeFactPattern();
                    if (afpTo != null && afpTo.getParameterKey().getObjectNames().size() == 1) {
                        throw new IntegrityException("Invalid attribute path " + attrIdTo.getAttributePath() + " in " + m_serviceName + " action.");
                    }
                }
            }
        }
        else if (m_serviceName.equalsIgnoreCase("SEND")) {
            ASTEmailAccount account = getEmailAccount();
            if (account != null) {
                ASTAttributeIdentifier attrId = account.getAttributeIdentifier();
                AttributeFactPattern afp = attrId.getAttributeFactPattern();
                if (afp != null && afp.getAttributeName() != null) {
                    throw new IntegrityException("Invalid attribute path " + attrId.getAttributePath() + " in " + m_serviceName + " action.");
                }
            }
        }
        else if (m_serviceName.equalsIgnoreCase("CONNECT TO EMAIL") || m_serviceName.equalsIgnoreCase("DISCONNECT FROM EMAIL")) {
            validateEmailAction(domainVersion);
        }
        else if (m_serviceName.equalsIgnoreCase("SAVE SCREEN") || m_serviceName.equalsIgnoreCase("MOBILE CAMERA SNAP INTO") || m_serviceName.equalsIgnoreCase("MOBILE CAMERA GET INTO")) {
            String attrPath = ((ASTAttributeIdentifier)jjtGetChild(0)).getAttributePath();
            if (m_attrOwner == null)
                throw new IntegrityException("Invalid path " + attrPath + " in " + m_serviceName + " action.");
        } 
        else if (m_serviceName.equalsIgnoreCase("MOBILE GET LOCATION INTO") || m_serviceName.equalsIgnoreCase("MOBILE START LOCATION WATCH INTO") || m_serviceName.equalsIgnoreCase("MOBILE STOP LOCATION WATCH FROM")) {
            String attrPath = ((ASTAttributeIdentifier)jjtGetChild(0)).getAttributePath();
            DomainVersionHelper dvh = new DomainVersionHelper(domainVersion);
            DomainVersionHelper.ObjectDescription od = dvh.analysePath(attrPath, null, null);
            Object objName = od.m_objectNames.lastElement();
            if (!(objName instanceof String && ((String)objName).equals("MGeoLocation")))
                throw new IntegrityException(m_serviceName + " must use " + "MGeoLocation" + " object.");
        }   
        else if (m_serviceName.equalsIgnoreCase("MOBILE PUSH")) {
            // MOBILE PUSH needs push notification info on the domain version. Child 1 must be the
            // bare path "MobilePhone", compared case-sensitively.
            if (domainVersion.getPushNotificationsInfo() == null)
                throw new IntegrityException("Push notifications must be enabled for the business space version in order to run " + m_serviceName);

            ASTAttributeIdentifier attrId = (ASTAttributeIdentifier)jjtGetChild(1);
            if (!attrId.getAttributePath().equals("MobilePhone"))
                throw new IntegrityException("Push notifications can only be sent to MobilePhone object");
        }   
        else if (m_serviceName.equalsIgnoreCase("MOBILE SUBSCRIBE")) {
            // MOBILE SUBSCRIBE only needs push support. Any keyword not matched in this chain
            // passes without checks.
            if (domainVersion.getPushNotificationsInfo() == null)
                throw new IntegrityException("Push notifications must be enabled for the business space version in order to run " + m_serviceName);
        }               
    }

    /** Collects parse tree information once the node is closed. */
    public void jjtClose() {
        // Runs the base close first, then derives helper state from the finished children. A null
        // keyword skips the keyword-specific work, but the apostrophe stripping of m_spName and
        // m_udnName at the end still runs.
        super.jjtClose();
        
        if (m_serviceName != null) {
            // For query actions, child 0 names what is queried when it is an identifier. The first
            // predicate child after it becomes the search condition, and the break leaves any
            // later predicate child unused.
            if (queryTypeAction()) {
                Node child = null;
                int numChildren = jjtGetNumChildren();
                if (numChildren > 0 && (child = jjtGetChild(0)) instanceof ASTId) {
                    m_query = new Query(((ASTId)child).name);
                    
                    for (int i = 1; i < numChildren; i++) {
                        Node c = jjtGetChild(i);
                        if (c instanceof IPredicateNode) {
                            m_query.setSearchCondition((IPredicateNode)c);
                            break;
                        }
                    }
                    
                    // Order-by children are copied into the array in child order, which keeps the
                    // sort priority as written.
                    Collection orderNodes = getOrderByExpressions();
                    if (orderNodes != null && orderNodes.size() > 0) {
                        ASTOrderByExpression[] array = new ASTOrderByExpression[orderNodes.size()];
                        int i = 0;
                        for (Iterator iter = orderNodes.iterator(); iter.hasNext();)
                            array[i++] = (ASTOrderByExpression)iter.next();
                        m_query.setSortList(array);
                    }
                    
                    // A non-numeric best count is dropped, so the Query keeps whatever best number
                    // it already had.
                    if (m_bestNmb != null) {
                        try {
                            m_query.setBestNumber(Integer.parseInt(m_bestNmb));                        
                        } catch(NumberFormatException nfe) {}
                    }
                }
                
                // Runs whether or not a Query was built, so a named query is stored without
                // apostrophes. toFullForm re-quotes it only when it contains a space.
                if (m_queryName != null)
                    m_queryName = Utils.stripApostrophe(m_queryName);
            }
            else if (isReferenceAction() || m_serviceName.equalsIgnoreCase("DUPLICATE")) {
                if (jjtGetNumChildren() > 1) {
                    Node n = jjtGetChild(1);
                    if (n instanceof ASTAttributeIdentifier) {
                        String attrPath = ((ASTAttributeIdentifier)n).getAttributePathWithPrefix();
                        int idx = attrPath.lastIndexOf(".");
                        if (idx != -1) {
                            m_attrOwner = new ASTAttributeIdentifier(0, attrPath.substring(0, idx));
                            m_attrOwner.parent = this;
                            m_attrName = attrPath.substring(idx + 1);
                        }
                    }
                }
                
                // DUPLICATE also splits its source in child 0 the same way. It then turns the
                // identifier children into full attribute identifiers rooted at child 0's path.
                if (m_serviceName.equalsIgnoreCase("DUPLICATE")) {
                    Node n = jjtGetChild(0);
                    if (n instanceof ASTAttributeIdentifier) {
                        String attrPath = ((ASTAttributeIdentifier)n).getAttributePathWithPrefix();
                        int idx = attrPath.lastIndexOf(".");
                        if (idx != -1) {
                            m_fromListOwner = new ASTAttributeIdentifier(0, attrPath.substring(0, idx));
                            m_fromListOwner.parent = this;
                            m_fromListAttrName = attrPath.substring(idx + 1);
                        }
                    }

                    // The owner prefix here comes from getAttributePath, not from the prefixed
                    // path used for the splits above. The identifiers are built in the order the
                    // names appear in the comma-joined list.
                    String attrExclList = getDuplicateExclusionList();
                    if (attrExclList != null) {
                        String[] attrNames = attrExclList.split(",");
                        if (attrNames != null) {
                            String ownerPath = ((ASTAttributeIdentifier)jjtGetChild(0)).getAttributePath();
                            m_attrExclList = new Vector(attrNames.length);
                            for (int i = 0; i < attrNames.length; ++i) {
                                m_attrExclList.add(new ASTAttributeIdentifier(0, ownerPath + "." + attrNames[i]));
                            }
                        }
                    }
                }
            }
            else if (m_serviceName.equalsIgnoreCase("DISPLAY DOCUMENT")) {
                if (jjtGetNumChildren() == 2) {
                    Node n = jjtGetChild(1);
                    if (n instanceof ASTStringLiteral)
                        m_queryName = ((ASTStringLiteral)jjtGetChild(1)).getValue().toString();
                    else if (n instanceof ASTId)
                        m_queryName = ((ASTId)n).name;
                }
                
                // Child 0's owner is taken only when the last dot sits past index 0, so a path
                // starting with a dot yields no owner.
                Node n = jjtGetChild(0);
                if (n instanceof ASTAttributeIdentifier) {
                    ASTAttributeIdentifier attrId = (ASTAttributeIdentifier)n;
                    String path = attrId.getAttributePathWithPrefix();
                    int idx = path.lastIndexOf(".");
                    if (idx > 0) {
                        m_docOwner = new ASTAttributeIdentifier(0, path.substring(0, idx));
                        m_docOwner.parent = this;
                    }
                }
            }
            else if (m_serviceName.equalsIgnoreCase("SAVE SCREEN") || m_serviceName.equalsIgnoreCase("MOBILE CAMERA SNAP INTO") || m_serviceName.equalsIgnoreCase("MOBILE CAMERA GET INTO")) {
                ASTAttributeIdentifier attrId = (ASTAttributeIdentifier)jjtGetChild(0);
                String attrPath = attrId.getAttributePathWithPrefix();
                int idx = attrPath.lastIndexOf(".");
                if (idx != -1) {
                    m_attrOwner = new ASTAttributeIdentifier(0, attrPath.substring(0, idx));
                    m_attrOwner.parent = this;
                    m_attrName = attrPath.substring(idx + 1);
                }
                
                // Children after 0 are read as key/value string-literal pairs. With four children
                // (target, 'a', '1', 'b'), i=1 stores a=1, and at i=3 the missing value stops the
                // loop, dropping the unpaired key b.
                if (m_serviceName.equalsIgnoreCase("MOBILE CAMERA SNAP INTO") || m_serviceName.equalsIgnoreCase("MOBILE CAMERA GET INTO")) {
                    int sz = jjtGetNumChildren();
                    if (sz > 1) {
                        m_cameraProps = new Hashtable();
                        for (int i = 1; i < sz; i+= 2) {
                            ASTStringLiteral key = (ASTStringLiteral)jjtGetChild(i);
                            if (i + 1 >= sz)
                                break;
                            
                            ASTStringLiteral value = (ASTStringLiteral)jjtGetChild(i + 1);
                            m_cameraProps.put(key.getValue(), value.getValue());
                        }
                    }
                }
            }
        }
        
        // These run for every keyword, including when m_serviceName is null.
        if (m_spName != null)
            m_spName = Utils.stripApostrophe(m_spName);
        
        if (m_udnName != null)
            m_udnName = Utils.stripApostrophe(m_udnName);
    }
    
    /** Returns the collection of all attribute identifiers mentioned in this statement. */
    public Collection getAttributeIdentifiers() {
        // Reference actions skip the base class collection. They report child 0, the list owner
        // from jjtClose when present, and for REPLACE the replacement in child 2.
        if (isReferenceAction()) {
            Vector r = new Vector(2);
            r.add(jjtGetChild(0));
            if (m_attrOwner != null)
                r.add(m_attrOwner);
            if (m_serviceName.equalsIgnoreCase("REPLACE"))
                r.add(jjtGetChild(2));
            
            return r;
        }
        
        // DUPLICATE reports the source owner when child 0 could be split, otherwise child 0
        // itself, followed by the target owner when present.
        if (m_serviceName.equalsIgnoreCase("DUPLICATE")) {
            Vector r = new Vector(2);
            if (m_fromListOwner != null)
                r.add(m_fromListOwner);
            else
                r.add(jjtGetChild(0));

            if (m_attrOwner != null)
                r.add(m_attrOwner);
            return r;
        }
        
        // These actions report only the owner that jjtClose split from child 0.
        if (m_serviceName.equalsIgnoreCase("SAVE SCREEN") || m_serviceName.equalsIgnoreCase("MOBILE CAMERA SNAP INTO") || m_serviceName.equalsIgnoreCase("MOBILE CAMERA GET INTO")) {
            Vector r = new Vector(1);
            r.add(m_attrOwner);
            return r;
        }
        
        // Other keywords start from the base class collection and extend it. Query actions add the
        // search condition's identifiers, one attribute per order-by expression and the limit
        // expression's identifiers, creating a Vector when nothing came before.
        Collection results = super.getAttributeIdentifiers();
        if (queryTypeAction()) {
            if (m_query != null) {
                IPredicateNode pNode = m_query.getSearchCondition();
                if (pNode != null) {
                    Collection attrIds = pNode.getAttributeIdentifiers();
                    if (attrIds != null) {
                        if (results == null)
                            results = attrIds;
                        else
                            results.addAll(attrIds);
                    }
                }
            }
            
            Collection obe = getOrderByExpressions();
            if (obe != null) {
                if (results == null)
                    results = new Vector();
                for (Iterator iter = obe.iterator(); iter.hasNext();) {
                    ASTOrderByExpression oe = (ASTOrderByExpression)iter.next();
                    results.add(oe.getAttribute());
                }
            }
            
            ASTLimitExpression le = getLimitExpression();
            if (le != null) {
                Collection ar = le.getAttributeIdentifiers();
                if (ar != null) {
                    if (results == null)
                        results = new Vector();

                    results.addAll(ar);
                }
            }
        }
        else if (m_serviceName.equalsIgnoreCase("DISPLAY DOCUMENT")) {
            // DISPLAY DOCUMENT adds its document owner, and SEND adds the identifier of its email
            // account.
            if (m_docOwner != null)
                results.add(m_docOwner);
        }
        else if (m_serviceName.equalsIgnoreCase("SEND")) {
            ASTEmailAccount account = getEmailAccount();
            if (account != null)
                results.add(account.getAttributeIdentifier());
        }
        
        return results;
    }
    
    /** Collects the service parameters of this statement. */
    public Collection getServiceParams() {
        // RESUME, ENTER NEW and CREATE pass the first child, with an identifier turned into a
        // string literal of its name, followed by the initial values without their attributes.
        // CREATE Order WITH A=1,B=2 has children (Order, A, 1, B, 2) and yields ('Order', 1, 2).
        if (m_serviceName.equalsIgnoreCase("RESUME") || m_serviceName.equalsIgnoreCase("ENTER NEW") || m_serviceName.equalsIgnoreCase("CREATE")) {
            Vector results = new Vector();
            Node child = jjtGetChild(0);
            if (child instanceof ASTId)
                results.add(new ASTStringLiteral(0, ((ASTId)child).name));
            else
                results.add(child);
            
            Collection initialisationExpressions = getInitialisationExpressions();
            if (initialisationExpressions != null && initialisationExpressions.size() > 0) {
                results.addAll(initialisationExpressions);
            }
            
            return results;
        }
        
        if (m_serviceName.equalsIgnoreCase("EXPORT")) {
            // EXPORT parameters are positional: name or query, target, FOR UPDATE, relationships,
            // binary, template, encoding. A missing template or encoding is passed as the string
            // literal "null" so that later positions do not move. With four children the encoding
            // is child 2 and the template child 3.
            Vector results = new Vector(1);
            Node child = jjtGetChild(0);
            if (child instanceof ASTId)
                results.add(new ASTStringLiteral(0, ((ASTId)child).name));
            else
                results.add((ASTStringLiteral)child);
            results.add(jjtGetChild(1));
            
            results.add(new ASTLiteral(0, m_exportForUpdate));
            results.add(new ASTLiteral(0, m_exportRelationships));
            results.add(new ASTLiteral(0, m_exportBinary));
            
            int childSize = jjtGetNumChildren();
            
            if (m_hasTemplate && childSize > 2)
                results.add(childSize == 3 ? jjtGetChild(2) : jjtGetChild(3));
            else
                results.add(new ASTStringLiteral(0, "null"));
            
            if (m_hasEncoding && childSize > 2)
                results.add(jjtGetChild(2));
            else
                results.add(new ASTStringLiteral(0, "null"));

            return results;
        } else if (m_serviceName.equalsIgnoreCase("IMPORT") || m_serviceName.equalsIgnoreCase("IMPORT RELATIONSHIPS OF")) {
            Vector results = new Vector(1);
            Node child = jjtGetChild(0);
            results.add(new ASTStringLiteral(0, ((ASTId)child).name));
            results.add(jjtGetChild(1));
            
            int childSize = jjtGetNumChildren();
            
            if (m_hasTemplate && childSize > 2)
                results.add(childSize == 3 ? jjtGetChild(2) : jjtGetChild(3));
            else
                results.add(new ASTStringLiteral(0, "null"));
            
            if (m_hasEncoding && childSize > 2)
                results.add(jjtGetChild(2));
            else
                results.add(new ASTStringLiteral(0, "null"));
            
            // Empty or null batch text gives 1000. Other text goes through Integer.parseInt, and
            // its NumberFormatException is not caught here.
            int batchSize = (m_importBatch == null || m_importBatch.length() == 0) ? DEFAULT_BATCH_SIZE : Integer.parseInt(m_importBatch);
            results.add(new ASTLiteral(0, batchSize));
            
            // Only IMPORT adds its five flags, so IMPORT yields ten parameters and IMPORT
            // RELATIONSHIPS OF yields five.
            boolean isImport = m_serviceName.equalsIgnoreCase("IMPORT");
            if (isImport) {
                results.add(new ASTLiteral(0, m_importValidate));
                results.add(new ASTLiteral(0, m_importKeepResults));
                results.add(new ASTLiteral(0, m_createIfNotFound));
                results.add(new ASTLiteral(0, m_xmlImport));
                results.add(new ASTLiteral(0, m_retainImportFile));
            }

            return results;
        } else if (m_serviceName.equalsIgnoreCase("DISPLAY DOCUMENT") || m_serviceName.equalsIgnoreCase("PRINT DOCUMENT") || m_serviceName.equalsIgnoreCase("DOWNLOAD DOCUMENT") || m_serviceName.equalsIgnoreCase("DISPLAY PERSPECTIVE") || 
                m_serviceName.equalsIgnoreCase("EXPORT DOCUMENT")) {
            // When child 0 is an identifier, document actions pass the template name. EXPORT
            // DOCUMENT adds child 1 as its target, and PRINT DOCUMENT adds child 1 as an optional
            // destination. Otherwise the base class parameters are used, and DISPLAY DOCUMENT
            // appends its owner.
            Collection results = new Vector();
            Node child = jjtGetChild(0);
            if (child instanceof ASTId) {
                results.add(new ASTStringLiteral(0, ((ASTId)child).name));
                if (m_serviceName.equalsIgnoreCase("EXPORT DOCUMENT"))
                    results.add(jjtGetChild(1));
                if (m_serviceName.equalsIgnoreCase("PRINT DOCUMENT") && jjtGetNumChildren() > 1)
                    results.add(jjtGetChild(1));
            }
            else {
                results = super.getServiceParams();
                if (m_serviceName.equalsIgnoreCase("DISPLAY DOCUMENT") && m_docOwner != null)
                    results.add(m_docOwner);
            }
         
            // PRINT DOCUMENT adds the copy count only above 1: "3" adds 3, while "1" or "x" add
            // nothing. DISPLAY DOCUMENT appends each of its two flags only when that flag is true.
            if (m_serviceName.equalsIgnoreCase("PRINT DOCUMENT") && m_numCopies != null) {
                int nc = 1;
                try {
                    nc = Integer.parseInt(m_numCopies);                        
                }
                catch (NumberFormatException nfe) {}                
                if (nc > 1)
                    results.add(new ASTLiteral(0, nc));
            } else if (m_serviceName.equalsIgnoreCase("DISPLAY DOCUMENT")) {
                if (m_asMessage)
                    results.add(new ASTLiteral(0, m_asMessage));
                if (m_mergeInOne)
                    results.add(new ASTLiteral(0, m_mergeInOne));
            }
            
            return results;            
        }
        else if (m_serviceName.equalsIgnoreCase("DISPLAY LAYOUT")) {
            // DISPLAY LAYOUT passes both of its names, turning identifiers into string literals.
            Collection results = new Vector();
            Node child = jjtGetChild(0);
            if (child instanceof ASTId)
                results.add(new ASTStringLiteral(0, ((ASTId)child).name));
            else
                results.add(child);
            
            child = jjtGetChild(1);
            if (child instanceof ASTId)
                results.add(new ASTStringLiteral(0, ((ASTId)child).name));
            else
                results.add(child);
            return results;
        }
        else if (m_serviceName.equalsIgnoreCase("PRINT FORM")) {
            // PRINT FORM passes the entity in child 1 before the form in child 0, the reverse of
            // the child order.
            Collection results = new Vector(2);
            results.add(jjtGetChild(1));
            Node child = jjtGetChild(0);
            if (child instanceof ASTId)
                results.add(new ASTStringLiteral(0, ((ASTId)child).name));
            else
                results.add(child);
            
            return results;
        } 
        else if (isProtectAction()) {
            // Protect actions pass the target and every access level, with identifiers turned into
            // string literals.
            int numChildren = jjtGetNumChildren();
            Vector results = new Vector(numChildren);
            for (int i = 0; i < numChildren; i++) {
                Node child = jjtGetChild(i);
                if (child instanceof ASTId)
                    results.add(new ASTStringLiteral(0, ((ASTId)child).name));
                else
                    results.add(child);
            }
            return results;            
        }
        else if (m_serviceName.equalsIgnoreCase("SET")) {
            // SET passes the entity name as a string literal, then the source, then the optional
            // third child.
            Vector results = new Vector(2);
            Node child = jjtGetChild(0);
            results.add(new ASTStringLiteral(0, ((ASTId)child).name));
            results.add(jjtGetChild(1));
            if (jjtGetNumChildren() > 2)
                results.add(jjtGetChild(2));
            return results;
        }
        else if (m_serviceName.equalsIgnoreCase("SAVE SCREEN") || m_serviceName.equalsIgnoreCase("MOBILE CAMERA SNAP INTO") || m_serviceName.equalsIgnoreCase("MOBILE CAMERA GET INTO")) {
            // Passes the owner identifier and then the attribute name, both as jjtClose derived
            // them.
            Vector results = new Vector(2);
            results.add(m_attrOwner);
            results.add(new ASTStringLiteral(0, m_attrName));
            return results;            
        }
        else if (isReferenceAction()) {
            // Reference actions pass the element in child 0, then owner and attribute name only
            // when the list path could be split, then REPLACE's replacement. The parameter count
            // therefore ranges from one to four.
            Vector results = new Vector(3);
            results.add(jjtGetChild(0));
            if (m_attrOwner != null) {
                results.add(m_attrOwner);
                results.add(new ASTStringLiteral(0, m_attrName));
            }
            if (m_serviceName.equalsIgnoreCase("REPLACE"))
                results.add(jjtGetChild(2));
            
            return results;
        }
        else if (m_serviceName.equalsIgnoreCase("DUPLICATE")) {
            // DUPLICATE passes the source as owner plus name when it was split, otherwise child 0,
            // followed by the target owner and name when split.
            Vector results = new Vector(3);
            if (m_fromListOwner != null) {
                results.add(m_fromListOwner);
                results.add(new ASTStringLiteral(0, m_fromListAttrName));
            }
            else
                results.add(jjtGetChild(0));

            if (m_attrOwner != null) {
                results.add(m_attrOwner);
                results.add(new ASTStringLiteral(0, m_attrName));
            }
            
            return results;
        }
        else if (queryTypeAction()) {
            // Query actions with a limit pass its two bounds. Without a limit they fall through to
            // the base class parameters.
            ASTLimitExpression le = getLimitExpression();
            if (le != null) {
                Vector results = new Vector(2);
                results.add(le.getFirstLimit());
                results.add(le.getSecondLimit());
                return results;   
            }
        }

        return super.getServiceParams();
    }
    
    /** Returns the collection of all fact pattern templates on which this statement depends. */
    public HashSet getDependentFactPatterns(INodeHelper helper) {
        // Dependencies are the same fact patterns needed for the calculations.
        return getFactPatternsForCalcs(helper);
    }
    
    /** Returns the set of all fact pattern templates required to perform calculations. */
    public HashSet getFactPatternsForCalcs(INodeHelper helper) {
        // Collects patterns per keyword and returns null rather than an empty set, so callers test
        // for null. Query actions use the query's foreign attributes plus TAKE BEST, or the limit
        // when there is no TAKE BEST.
        HashSet patterns = new HashSet();
        
        if (queryTypeAction() && m_query != null) {
            Collection foreignAttrs = m_query.getForeignAttributes();
            if (foreignAttrs != null) {
                for (Iterator iter = foreignAttrs.iterator(); iter.hasNext();) {
                    ASTAttributeIdentifier attrId = (ASTAttributeIdentifier)iter.next();
                    HashSet set = attrId.getRequiredFactPatterns(helper);
                    if (set != null)
                        patterns.addAll(set);
                }
            }
            
            ASTTakeBestExpression tbe = getTakeBestExpression();
            if (tbe != null) {
                HashSet set = tbe.getRequiredFactPatterns(helper);
                if (set != null)
                    patterns.addAll(set);
            }
            else {
                ASTLimitExpression le = getLimitExpression();
                if (le != null) {
                    HashSet set = le.getRequiredFactPatterns(helper);
                    if (set != null)
                        patterns.addAll(set);
                }
            }
        }
        else if (m_serviceName.equalsIgnoreCase("CREATE")) {
            // CREATE adds the patterns of its loop source, matched on the shape getLoopContext
            // returns. A Collection means an object loop, whose patterns come from the attribute
            // in child 1 rather than from the collection. An array holds the two bounds, and a
            // single arithmetic node is a file source.
            Object loopContext = getLoopContext();
            if (loopContext != null) {
                if (loopContext instanceof Collection) {
                    ASTAttributeIdentifier attrId = (ASTAttributeIdentifier)jjtGetChild(1);
                    HashSet set = attrId.getRequiredFactPatterns(helper);
                    if (set != null)
                        patterns.addAll(set);
                }
                else if (loopContext instanceof IArithmeticNode[]) {
                    IArithmeticNode[] bounds = (IArithmeticNode[])loopContext;
                    for (int i = 0; i < bounds.length; ++i) {
                        HashSet set = bounds[i].getRequiredFactPatterns(helper);
                        if (set != null)
                            patterns.addAll(set);
                    }
                }
                else if (loopContext instanceof IArithmeticNode) {
                    HashSet set = ((IArithmeticNode)loopContext).getRequiredFactPatterns(helper);
                    if (set != null)
                        patterns.addAll(set);
                }
            }
            
            // CREATE and ENTER NEW also need the patterns of every initial value; ENTER NEW has no
            // loop to add.
            Collection initialisationExpressions = getInitialisationExpressions();
            if (initialisationExpressions != null && initialisationExpressions.size() > 0) {
                for (Iterator iter = initialisationExpressions.iterator(); iter.hasNext();) {
                    IArithmeticNode arNode = (IArithmeticNode)iter.next();
                    HashSet set = arNode.getRequiredFactPatterns(helper);
                    if (set != null)
                        patterns.addAll(set);
                }
            }
        }
        else if (m_serviceName.equalsIgnoreCase("ENTER NEW")) {
            Collection initialisationExpressions = getInitialisationExpressions();
            if (initialisationExpressions != null && initialisationExpressions.size() > 0) {
                for (Iterator iter = initialisationExpressions.iterator(); iter.hasNext();) {
                    IArithmeticNode arNode = (IArithmeticNode)iter.next();
                    HashSet set = arNode.getRequiredFactPatterns(helper);
                    if (set != null)
                        patterns.addAll(set);
                }
            }
        }
        else {
            // Any other keyword uses the patterns of each identifier from getAttributeIdentifiers,
            // so the owners created in jjtClose count as dependencies.
            Collection attrIds = getAttributeIdentifiers();
            if (attrIds != null && attrIds.size() > 0) {
                for (Iterator iter = attrIds.iterator(); iter.hasNext();) {
                    ASTAttributeIdentifier attrId = (ASTAttributeIdentifier)iter.next();
                    HashSet set = attrId.getRequiredFactPatterns(helper);
                    if (set != null)
                        patterns.addAll(set);
                }
            }
        }
        return patterns.size() == 0 ? null : patterns;
    }
    
    /** Collects order by expressions for processing. */
    public Collection getOrderByExpressions() {
        // Scans every child in order and returns null instead of an empty collection.
        int numChildren = jjtGetNumChildren();
        Vector results = new Vector();
        for (int i = 0; i < numChildren; ++i) {
            Node c = jjtGetChild(i);
            if (c instanceof ASTOrderByExpression)
                results.add(c);
        }
        return results.size() > 0 ? results : null;
    }
    
    /** Returns the collection names of all entities required to process this statement. */
    public Collection getEntityNames() {
        // IMPORT, SET and IMPORT RELATIONSHIPS OF name their entity in child 0. EXPORT does so
        // only when child 0 is an identifier rather than a string literal. EXEC_SP and EXEC_SQL
        // use the first identifier child as the return entity. The result holds one name or is
        // null.
        String entityName = null;
        if (m_serviceName.equalsIgnoreCase("IMPORT") || m_serviceName.equalsIgnoreCase("SET") || m_serviceName.equalsIgnoreCase("IMPORT RELATIONSHIPS OF"))
            entityName = ((ASTId)jjtGetChild(0)).name;
        else if (m_serviceName.equalsIgnoreCase("EXPORT")) {
            Node child = jjtGetChild(0);
            if (child instanceof ASTId)
                entityName = ((ASTId)child).name;
        }
        else if (m_serviceName.equalsIgnoreCase("EXEC_SP") || m_serviceName.equalsIgnoreCase("EXEC_SQL")) {
            ASTId child = getReturnEntityName();
            if (child != null)
                entityName = child.name;
        }
        
        if (entityName != null) {
            Vector results = new Vector(1);
            results.add(entityName);
            return results;
        }
        return null;
    }
    
    /** Returns the name of the object or notification created by a CREATE statement. */
    public Collection getEntityOrNotificationNames() {
        // Only CREATE with an identifier in child 0 names an object or notification; a computed
        // name yields null.
        if (m_serviceName.equalsIgnoreCase("CREATE")) {
            Node child = jjtGetChild(0);
            if (child instanceof ASTId) {
                Vector results = new Vector(1);
                results.add(((ASTId)child).name);
                return results;                
            }
        }
        return null;
    }

    /** Returns the collection names of all entities and groups required to process this statement. */    
    public Collection getEntityOrGroupNames() {
        // A built query takes precedence over the keyword and gives the entity or group it
        // queries. ENTER NEW names child 0, and DELETE gives the object part of its path as
        // Utils.getObjectName extracts it.
        if (m_query != null) {
            Vector results = new Vector(1);
            results.add(m_query.getQueryOnName());
            return results;
        }
        else if (m_serviceName.equalsIgnoreCase("ENTER NEW")) {
            Vector results = new Vector(1);
            results.add(((ASTId)jjtGetChild(0)).name);
            return results;
        }
        else if (m_serviceName.equalsIgnoreCase("DELETE")) {
            Vector results = new Vector(1);
            results.add(Utils.getObjectName(((ASTAttributeIdentifier)jjtGetChild(0)).getAttributePath()));
            return results;
        }
        return null;
    }
    
    /** Returns collections of names of notifications required for this statement to run. */
    public Collection getNotificationNames() {
        // SEND and MOBILE PUSH take the notification from child 0, which is cast to an identifier.
        if (m_serviceName.equalsIgnoreCase("SEND") || m_serviceName.equalsIgnoreCase("MOBILE PUSH")) {
            Vector results = new Vector();
            Node child = jjtGetChild(0);
            results.add(((ASTId)child).name);
            return results;
        }
        return null;        
    }
    
    /** Returns collections of names of processes required for this statement to run. */
    public Collection getProcessNames() {
        // RESUME returns an empty collection, not null, when child 0 is neither an identifier nor
        // a string literal.
        if (m_serviceName.equalsIgnoreCase("RESUME")) {
            Vector results = new Vector();
            Node child = jjtGetChild(0);
            if (child instanceof ASTId)
                results.add(((ASTId)child).name);
            else if (child instanceof ASTStringLiteral) {
                results.add(((ASTStringLiteral)child).getValue());
            }
            return results;
        }
        return null;
    }
    
    /** Returns collections of names of document templates required for this statement to run. */
    public Collection getTemplateNames() {
        // A template given as an identifier or string literal is reported; any other child 0, such
        // as an attribute, yields null.
        if (m_serviceName.equalsIgnoreCase("DISPLAY DOCUMENT") || m_serviceName.equalsIgnoreCase("PRINT DOCUMENT") || m_serviceName.equalsIgnoreCase("DOWNLOAD DOCUMENT") || 
                m_serviceName.equalsIgnoreCase("EXPORT DOCUMENT")) {
            Node child = jjtGetChild(0);
            if (child instanceof ASTId || child instanceof ASTStringLiteral) {
                Vector results = new Vector(1);
                if (child instanceof ASTId)
                    results.add(((ASTId)child).name);
                else
                    results.add(((ASTStringLiteral)child).getValue());
                return results;
            }
        }
        return null;
    }    

    /** Returns a collection of presentation names associated with this statement. */
    public Collection getVisualPerspectiveNames() {
        // DISPLAY PERSPECTIVE names its presentation in child 0 and DISPLAY LAYOUT in child 1;
        // other child types yield null.
        if (m_serviceName.equalsIgnoreCase("DISPLAY PERSPECTIVE")) {
            Node child = jjtGetChild(0);
            if (child instanceof ASTId || child instanceof ASTStringLiteral) {
                Vector results = new Vector(1);
                if (child instanceof ASTId)
                    results.add(((ASTId)child).name);
                else
                    results.add(((ASTStringLiteral)child).getValue());
                return results;
            }
        } else if (m_serviceName.equalsIgnoreCase("DISPLAY LAYOUT")) {
            Node child = jjtGetChild(1);
            if (child instanceof ASTId || child instanceof ASTStringLiteral) {
                Vector results = new Vector(1);
                if (child instanceof ASTId)
                    results.add(((ASTId)child).name);
                else
                    results.add(((ASTStringLiteral)child).getValue());
                return results;
            }
        }
        return null;
    }
    
    /** Collects query names for this statement. */
    public Collection getQueryNames() {
        // Returns the single query name, whether it came from a query action or from DISPLAY
        // DOCUMENT's USING clause.
        if (m_queryName != null) {
            Vector v = new Vector(1);
            v.add(m_queryName);
            return v;
        }
        return null;
    }
    
    /** Collects access level names used by protect actions. */
    public Collection getAccessLevelNames() {
        // Children 1 onward are access-level identifiers. A protect action with only its target,
        // written FROM ALL, returns null.
        if (isProtectAction()) {
            int numChildren = jjtGetNumChildren();
            if (numChildren <= 1)
                return null;
            
            Vector results = new Vector(numChildren - 1);
            for (int i = 1; i < numChildren; ++i) {
                ASTId id = (ASTId)jjtGetChild(i);
                results.add(id.name);
            }
            return results;
        }
        return null;
    }
    
    /** Returns the collection of object names and presentation names for this statement. */
    public Collection getEntityOrGroupPresentationOrFormNames() {
        // VIEW with a presentation in child 1 is reported only for an unqualified target:
        // "Customer" qualifies, "Order.Customer" does not. The presentation name comes from an
        // identifier's name or a string literal's value.
        if (m_serviceName.equalsIgnoreCase("VIEW") && jjtGetNumChildren() > 1) {
            String entityPath = ((ASTAttributeIdentifier)jjtGetChild(0)).getAttributePath();
            if (entityPath.indexOf(".") == -1) {
                Vector results = new Vector(1);
                EntityPresentation ep = new EntityPresentation();
                ep.m_entityOrGroupName = entityPath;
                Node child = jjtGetChild(1);
                if (child instanceof ASTId)
                    ep.m_presentationName = ((ASTId)child).name;
                else
                    ep.m_presentationName = (String)((ASTStringLiteral)child).getValue();
                results.add(ep);
                return results;
            }
        }
        
        return null;
    }
    
    /** Returns the collection of object names and form names for this statement. */
    public Collection getEntityOrGroupFormNames() {
        // Reported only when a form was given, with the form name stripped of apostrophes. VIEW
        // and EDIT also need an unqualified target path, as in the method above.
        if (m_formName != null) {            
            if (m_serviceName.equalsIgnoreCase("ENTER NEW")) {
                String objName = ((ASTId)jjtGetChild(0)).name;
                Vector results = new Vector(1);
                EntityFormInfo efi = new EntityFormInfo();
                efi.m_entityOrGroupName = objName;
                efi.m_formName = getFormName();
                results.add(efi);
                return results;
            } else if (m_serviceName.equalsIgnoreCase("EDIT") || m_serviceName.equalsIgnoreCase("VIEW")) {
                String entityPath = ((ASTAttributeIdentifier)jjtGetChild(0)).getAttributePath();
                if (entityPath.indexOf(".") == -1) {
                    Vector results = new Vector(1);
                    EntityFormInfo efi = new EntityFormInfo();
                    efi.m_entityOrGroupName = entityPath;
                    efi.m_formName = getFormName();
                    results.add(efi);
                    return results;
                }
            }
        }
        
        return null;
    }
    
    /** 
     * Called to change the names of all syntax elements used in this 
     * statement once one of the elements is changed to a different name.
     */
    public boolean elementsRenamed(RenamedElements renamedElements, INodeChangeHelper helper) {
        // Applies renames in place and reports whether anything changed. One keyword-specific
        // branch runs first, then the query name, access levels, VIEW and EDIT forms, reference
        // and DUPLICATE identifiers, literal children, every identifier from
        // getAttributeIdentifiers and the search condition. Loops without a break compare against
        // the already updated name, so renames A to B and then B to C, listed in that order, turn
        // A into C.
        boolean changed = false;
        if (m_serviceName.equalsIgnoreCase("EXPORT") || m_serviceName.equalsIgnoreCase("IMPORT") || m_serviceName.equalsIgnoreCase("SET") || 
            m_serviceName.equalsIgnoreCase("EXEC_SP") || m_serviceName.equalsIgnoreCase("EXEC_SQL") || m_serviceName.equalsIgnoreCase("CREATE") ||
            m_serviceName.equalsIgnoreCase("IMPORT RELATIONSHIPS OF")) {
            // For EXEC_SP and EXEC_SQL the renamed identifier is the return entity, taken only
            // when child 0 is an identifier; the other keywords rename child 0 itself.
            Node childNode = jjtGetChild(0);
            ASTId child = null;
            if (childNode instanceof ASTId)
                child = (m_serviceName.equalsIgnoreCase("EXEC_SP") || m_serviceName.equalsIgnoreCase("EXEC_SQL")) ? 
                        getReturnEntityName() : (ASTId)childNode;
                
            if (child != null) {
                Vector renames = new Vector(renamedElements.m_entities);
                // CREATE may name a notification instead of an object, so notification renames are
                // checked as well.
                if (m_serviceName.equalsIgnoreCase("CREATE"))
                    renames.addAll(renamedElements.m_notifications);
                for (Iterator iter = renames.iterator(); iter.hasNext();) {
                    RenamedElements.RenamedElement re = (RenamedElements.RenamedElement)iter.next();
                    if (re.m_oldName.equals(child.name)) {
                        child.name = re.m_newName;
                        changed = true;
                    }
                }
            }
        }
        else if (m_serviceName.equalsIgnoreCase("CREATE")) {
            ASTId child = (ASTId)jjtGetChild(0);
            for (Iterator iter = renamedElements.m_notifications.iterator(); iter.hasNext();) {
                RenamedElements.RenamedElement re = (RenamedElements.RenamedElement)iter.next();
                if (re.m_oldName.equals(child.name)) {
                    child.name = re.m_newName;
                    changed = true;
                }
            }
        }
        else if (m_query != null) {
            // A built query renames the entity or group it queries, stopping at the first match.
            String name = m_query.getQueryOnName();
            Vector v = new Vector(renamedElements.m_entities);
            v.addAll(renamedElements.m_groups);
            for (Iterator iter = v.iterator(); iter.hasNext();) {
                RenamedElements.RenamedElement re = (RenamedElements.RenamedElement)iter.next();
                if (name.equals(re.m_oldName)) {
                    m_query.setQueryOnName(re.m_newName);
                    changed = true;
                    break;
                }
            }
        }
        else if (m_serviceName.equalsIgnoreCase("ENTER NEW")) {
            ASTId child = (ASTId)jjtGetChild(0);
            // The form is matched against renames whose old parent equals the object name, read
            // before the entity loop below can change it. A form and its object renamed together
            // therefore both match.
            if (m_formName != null) {
                String objName = ((ASTId)jjtGetChild(0)).name;
                String formName = getFormName();
                for (Iterator iter = renamedElements.m_entityForms.iterator(); iter.hasNext();) {
                    RenamedElements.RenamedElement re = (RenamedElements.RenamedElement)iter.next();
                    if (re.m_oldName.equals(formName) && re.m_oldParent != null && re.m_oldParent.equals(objName)) {
                        m_formName = re.m_newName;
                        changed = true;
                    }
                }
            }
            
            Vector v = new Vector(renamedElements.m_entities);
            v.addAll(renamedElements.m_groups);
            for (Iterator iter = v.iterator(); iter.hasNext();) {
                RenamedElements.RenamedElement re = (RenamedElements.RenamedElement)iter.next();
                if (re.m_oldName.equals(child.name)) {
                    child.name = re.m_newName;
                    changed = true;
                }
            }
        }
        else if (m_serviceName.equalsIgnoreCase("DELETE")) {
            // The whole path must equal the old entity name, so only an unqualified path like
            // "Customer" is renamed here.
            ASTAttributeIdentifier child = (ASTAttributeIdentifier)jjtGetChild(0);
            String path = child.getAttributePath();
            
            for (Iterator iter = renamedElements.m_entities.iterator(); iter.hasNext();) {
                RenamedElements.RenamedElement re = (RenamedElements.RenamedElement)iter.next();
                if (re.m_oldName.equals(path)) {
                    child.setAttributePath(re.m_newName);
                    changed = true;
                }
            }
        }
        else if (m_serviceName.equalsIgnoreCase("SEND") || m_serviceName.equalsIgnoreCase("MOBILE PUSH")) {
            // The notification identifier in child 0 follows notification renames.
            ASTId child = (ASTId)jjtGetChild(0);
            for (Iterator iter = renamedElements.m_notifications.iterator(); iter.hasNext();) {
                RenamedElements.RenamedElement re = (RenamedElements.RenamedElement)iter.next();
                if (re.m_oldName.equals(child.name)) {
                    child.name = re.m_newName;
                    changed = true;
                }
            }
        }
        else if (m_serviceName.equalsIgnoreCase("RESUME")) {
            // RESUME may name the process with an identifier or a string literal, and the new name
            // is written back in the same form.
            Node child = jjtGetChild(0);
            String name = null;
            if (child instanceof ASTId) {
                name = ((ASTId)child).name;
            }
            else if (child instanceof ASTStringLiteral) {
                name = (String)((ASTStringLiteral)child).getValue();
            }
            for (Iterator iter = renamedElements.m_processes.iterator(); iter.hasNext();) {
                RenamedElements.RenamedElement re = (RenamedElements.RenamedElement)iter.next();
                if (re.m_oldName.equals(name)) {
                    if (child instanceof ASTId)
                        ((ASTId)child).name = re.m_newName;
                    else
                        ((ASTStringLiteral)child).setValue(re.m_newName);
                    changed = true;
                }
            }
        }
        else if (m_serviceName.equalsIgnoreCase("DISPLAY DOCUMENT") || m_serviceName.equalsIgnoreCase("PRINT DOCUMENT") || m_serviceName.equalsIgnoreCase("DOWNLOAD DOCUMENT") ||
                m_serviceName.equalsIgnoreCase("EXPORT DOCUMENT")) {
            // Document templates are renamed in whichever form child 0 uses; an attribute child is
            // left alone.
            Node child = jjtGetChild(0);
            String name = null;
            if (child instanceof ASTId || child instanceof ASTStringLiteral) {
                if (child instanceof ASTId)
                    name = ((ASTId)child).name;
                else
                    name = (String)((ASTStringLiteral)child).getValue();
            }
            if (name != null) {
                for (Iterator iter = renamedElements.m_docTemplates.iterator(); iter.hasNext();) {
                    RenamedElements.RenamedElement re = (RenamedElements.RenamedElement)iter.next();
                    if (re.m_oldName.equals(name)) {
                        if (child instanceof ASTId)
                            ((ASTId)child).name = re.m_newName;
                        else
                            ((ASTStringLiteral)child).setValue(re.m_newName);
                        changed = true;
                    }
                }                
            }
        }
        else if (m_serviceName.equalsIgnoreCase("DISPLAY PERSPECTIVE")) {
            // Perspective and layout names both follow presentation renames, read from child 0 and
            // child 1 respectively.
            Node child = jjtGetChild(0);
            String name = null;
            if (child instanceof ASTId || child instanceof ASTStringLiteral) {
                if (child instanceof ASTId)
                    name = ((ASTId)child).name;
                else
                    name = (String)((ASTStringLiteral)child).getValue();
            }
            if (name != null) {
	            for (Iterator iter = renamedElements.m_appPresentations.iterator(); iter.hasNext();) {
	                RenamedElements.RenamedElement re = (RenamedElements.RenamedElement)iter.next();
	                if (re.m_oldName.equals(name)) {
	                    if (child instanceof ASTId)
	                        ((ASTId)child).name = re.m_newName;
	                    else
	                        ((ASTStringLiteral)child).setValue(re.m_newName);
	                    changed = true;
	                }
	            }
            }
        } else if (m_serviceName.equalsIgnoreCase("DISPLAY LAYOUT")) {
            Node child = jjtGetChild(1);
            String name = null;
            if (child instanceof ASTId || child instanceof ASTStringLiteral) {
                if (child instanceof ASTId)
                    name = ((ASTId)child).name;
                else
                    name = (String)((ASTStringLiteral)child).getValue();
            }
            if (name != null) {
                for (Iterator iter = renamedElements.m_appPresentations.iterator(); iter.hasNext();) {
                    RenamedElements.RenamedElement re = (RenamedElements.RenamedElement)iter.next();
                    if (re.m_oldName.equals(name)) {
                        if (child instanceof ASTId)
                            ((ASTId)child).name = re.m_newName;
                        else
                            ((ASTStringLiteral)child).setValue(re.m_newName);
                        changed = true;
                    }
                }
            }
        }
        else if (m_serviceName.equalsIgnoreCase("PRINT FORM")) {
            // The form is matched against renames under the entity name, read before the entity
            // loop below renames child 1, so a form and its entity renamed together both match.
            Node child = jjtGetChild(0);
            String formName = null;
            if (child instanceof ASTId || child instanceof ASTStringLiteral) {
                if (child instanceof ASTId)
                    formName = ((ASTId)child).name;
                else
                    formName = (String)((ASTStringLiteral)child).getValue();
            }
            
            ASTAttributeIdentifier entityNode = (ASTAttributeIdentifier)jjtGetChild(1);
            String entityName = entityNode.getAttributePath();
            if (formName != null) {
                for (Iterator iter = renamedElements.m_entityForms.iterator(); iter.hasNext();) {
                    RenamedElements.RenamedElement re = (RenamedElements.RenamedElement)iter.next();
                    if (re.m_oldName.equals(formName) && re.m_oldParent != null && re.m_oldParent.equals(entityName)) {
                        if (child instanceof ASTId)
                            ((ASTId)child).name = re.m_newName;
                        else
                            ((ASTStringLiteral)child).setValue(re.m_newName);
                        changed = true;
                    }
                }
            }                
                        
            for (Iterator iter = renamedElements.m_entities.iterator(); iter.hasNext();) {
                RenamedElements.RenamedElement re = (RenamedElements.RenamedElement)iter.next();
                if (re.m_oldName.equals(entityName)) {
                    entityNode.setAttributePath(re.m_newName);
                    changed = true;
                }
            }
        }
        
        // Runs for any keyword that holds a query name.
        if (m_queryName != null) {
            for (Iterator iter = renamedElements.m_queries.iterator(); iter.hasNext();) {
                RenamedElements.RenamedElement re = (RenamedElements.RenamedElement)iter.next();
                if (re.m_oldName.equals(m_queryName)) {
                    m_queryName = re.m_newName;
                    changed = true;
                }
            }
        }
        
        // Each access level in children 1 onward follows access-level renames.
        if (isProtectAction()) {
            int numChildren = jjtGetNumChildren();
            if (numChildren > 1) {
                for (int i = 1; i < numChildren; ++i) {
                    ASTId id = (ASTId)jjtGetChild(i);
                    for (Iterator iter = renamedElements.m_accessLevels.iterator(); iter.hasNext();) {
                        RenamedElements.RenamedElement re = (RenamedElements.RenamedElement)iter.next();
                        if (re.m_oldName.equals(id.name)) {
                            id.name = re.m_newName;
                            changed = true;
                        }
                    }                    
                }
            }
        }
        
        // A VIEW form name may refer to an entity presentation, a group presentation or an entity
        // form, so all three rename lists are searched. Each match requires the old parent to
        // equal the unqualified target.
        if (m_serviceName.equalsIgnoreCase("VIEW")) {
            String entityPath = ((ASTAttributeIdentifier)jjtGetChild(0)).getAttributePath();
            if (entityPath.indexOf(".") == -1) {
                if (m_formName != null) {
                    String entityOrGroupName = entityPath;
                    
                    Vector v = new Vector(renamedElements.m_entityPresentations);
                    v.addAll(renamedElements.m_groupPresentations);
                    v.addAll(renamedElements.m_entityForms);
                    
                    for (Iterator iter = v.iterator(); iter.hasNext();) {
                        RenamedElements.RenamedElement re = (RenamedElements.RenamedElement)iter.next();
                        if (re.m_oldName.equals(m_formName) && re.m_oldParent != null && re.m_oldParent.equals(entityOrGroupName)) {
                            m_formName = re.m_newName;
                            changed = true;
                        }
                    }
                }
            }
        }
        
        // EDIT forms follow only entity form renames, again scoped by the unqualified target.
        if (m_serviceName.equalsIgnoreCase("EDIT")) {
            String entityPath = ((ASTAttributeIdentifier)jjtGetChild(0)).getAttributePath();
            if (entityPath.indexOf(".") == -1) {
                if (m_formName != null) {
                    for (Iterator iter = renamedElements.m_entityForms.iterator(); iter.hasNext();) {
                        RenamedElements.RenamedElement re = (RenamedElements.RenamedElement)iter.next();
                        if (re.m_oldName.equals(m_formName) && re.m_oldParent != null && re.m_oldParent.equals(entityPath)) {
                            m_formName = re.m_newName;
                            changed = true;
                        }
                    }
                }
            }
        }
        
        // Renames reach the identifiers in child 0 and child 1 directly. startIdx marks where the
        // exclusion identifiers begin: DUPLICATE Order TO Customer.Orders EXCEPT Notes,Code has
        // children (Order, Customer.Orders, Notes, Code), so startIdx is 2 and m_attrExclList
        // entry i maps to child 2+i.
        if (isReferenceAction() || m_serviceName.equalsIgnoreCase("DUPLICATE")) {
            ASTAttributeIdentifier id1 = (ASTAttributeIdentifier)jjtGetChild(0);
            if (id1.elementsRenamed(renamedElements, helper))
                changed = true;

            int startIdx = 1;
            if (jjtGetNumChildren() > 1) {
                Node n = jjtGetChild(1);
                if (n instanceof ASTAttributeIdentifier) {
                    ++startIdx;
                    ASTAttributeIdentifier id2 = (ASTAttributeIdentifier)n;
                    if (id2.elementsRenamed(renamedElements, helper))
                        changed = true;
                }
                
                // When an excluded attribute is renamed, the matching identifier child takes the
                // attribute part of the new path. The EXCEPT list that toFullForm builds from
                // those children then shows the new name.
                if (m_serviceName.equalsIgnoreCase("DUPLICATE") && m_attrExclList != null) {
                    for (int sz = m_attrExclList.size(), i = 0; i < sz; ++i) {
                        ASTAttributeIdentifier attrId = (ASTAttributeIdentifier)m_attrExclList.get(i);
                        if (attrId.elementsRenamed(renamedElements, helper)) {
                            changed = true;
                            ASTId id = (ASTId)jjtGetChild(startIdx + i);
                            id.name = Utils.getAttributeName(attrId.getAttributePath());
                        }
                        
                    }
                }
            }
        }
        
        // Literal children get their own chance to apply renames.
        int numChildren = jjtGetNumChildren();
        for (int i = 0; i < numChildren; ++i) {
            Node child = jjtGetChild(i);
            if (child instanceof ASTLiteral && ((INode)child).elementsRenamed(renamedElements, helper))
                changed = true;
        }
                
        // Includes the owners created in jjtClose, which are not children and would otherwise keep
        // their old names.
        Collection attrIds = getAttributeIdentifiers();
        if (attrIds != null) {
            for (Iterator iter = attrIds.iterator(); iter.hasNext();) {
                ASTAttributeIdentifier attrId = (ASTAttributeIdentifier)iter.next();
                if (attrId.elementsRenamed(renamedElements, helper))
                    changed = true;
            }
        }
                
        // The condition is set back on the query after it reports a change.
        if (m_query != null) {
            IPredicateNode condition = m_query.getSearchCondition();
            if (condition != null && condition.elementsRenamed(renamedElements, helper)) {
                m_query.setSearchCondition(condition);
                changed = true;
            }         
        }
        
        return changed;
    }
    
    /** Returns full language form of the statement. */
    public String toFullForm() {
        // Each branch rebuilds the statement text for its keyword from children and flags, and a
        // keyword without a branch returns the keyword alone. DELETE and the location actions
        // write the keyword followed by the path in child 0.
        if (m_serviceName.equalsIgnoreCase("DELETE") || m_serviceName.equalsIgnoreCase("MOBILE GET LOCATION INTO") || m_serviceName.equalsIgnoreCase("MOBILE START LOCATION WATCH INTO") || m_serviceName.equalsIgnoreCase("MOBILE STOP LOCATION WATCH FROM")) {
            Node child = jjtGetChild(0);
            return m_serviceName + " " + ((ASTAttributeIdentifier)child).toFullForm();
        }  
        
        if (m_serviceName.equalsIgnoreCase("DISPLAY DOCUMENT") || m_serviceName.equalsIgnoreCase("PRINT DOCUMENT") || m_serviceName.equalsIgnoreCase("DOWNLOAD DOCUMENT") || 
                m_serviceName.equalsIgnoreCase("DISPLAY PERSPECTIVE") || m_serviceName.equalsIgnoreCase("EXPORT DOCUMENT")) {
            // Child 0 may be an identifier, a string literal whose raw characters are written, or
            // an attribute identifier.
            Node child = jjtGetChild(0);
            String firstName = null;
            if (child instanceof ASTId)
                firstName = ((ASTId)child).name;
            else if (child instanceof ASTStringLiteral)
                firstName = ((ASTStringLiteral)child).m_chars;
            else
                firstName = ((ASTAttributeIdentifier)child).toFullForm();
            
            if (m_serviceName.equalsIgnoreCase("EXPORT DOCUMENT")) {
                IArithmeticNode arNode = (IArithmeticNode)jjtGetChild(1);
                // For example EXPORT DOCUMENT Invoice TO FOLDER 'out' AS XLS APPEND, with FILE in
                // place of FOLDER when m_exportFile is set.
                return m_serviceName + " " + firstName + " TO " + (m_exportFile ? "FILE " : "FOLDER ") + arNode.toFullForm() + (m_asXLS ? " AS XLS" : "") + (m_exportAppend ? " APPEND" : "");
            } else if (m_serviceName.equalsIgnoreCase("PRINT DOCUMENT")) {
                IArithmeticNode arNode = null;
                if (jjtGetNumChildren() > 1)
                    arNode = (IArithmeticNode)jjtGetChild(1);
                // The TO destination appears only when there is a second child, and the copy count
                // is written as stored, e.g. PRINT DOCUMENT Invoice TO 'p1' 2 COPIES.
                return m_serviceName + " " + firstName + (arNode == null ? "" : " TO " + arNode.toFullForm()) + (m_numCopies == null ? "" : " " + m_numCopies + " COPIES");
            } else if (m_serviceName.equalsIgnoreCase("DISPLAY DOCUMENT")) {
                // The optional clauses follow in a fixed order, and a query name read from child 1
                // appears after USING. An attribute in child 1 instead adds MERGE WITH and its
                // path.
                String s = m_serviceName + " " + firstName + (m_asMessage ? " AS MESSAGE" : "") + (m_queryName != null ? " USING '" + m_queryName + "'" : "") + 
                        (m_mergeInOne ? " MERGE INTO ONE" : "") + (m_inZoho ? " IN ZOHO" : "") + (m_inOfficeOnline ? " IN OO" : "") + (m_inWindow ? " IN WINDOW" : "") + (m_asXLS ? " AS XLS" : "");
                if (jjtGetNumChildren() > 1) {
                    Node n = jjtGetChild(1);
                    if (n instanceof ASTAttributeIdentifier) {
                        s += " MERGE WITH ";
                        s += ((ASTAttributeIdentifier)n).toFullForm();
                    }
                }
                return s;
            } else {
                return m_serviceName + " " + firstName;
            }
        } 
        
        if (m_serviceName.equalsIgnoreCase("DISPLAY LAYOUT")) {
            // DISPLAY LAYOUT writes both names around FROM_VP.
            final String FROM_VP = " FROM_VP ";
            
            Node child = jjtGetChild(0);
            String firstName = null;
            if (child instanceof ASTId)
                firstName = ((ASTId)child).name;
            else if (child instanceof ASTStringLiteral)
                firstName = ((ASTStringLiteral)child).m_chars;
            
            child = jjtGetChild(1);
            String secondName = null;
            if (child instanceof ASTId)
                secondName = ((ASTId)child).name;
            else if (child instanceof ASTStringLiteral)
                secondName = ((ASTStringLiteral)child).m_chars;
            
            return m_serviceName + " " + firstName +  FROM_VP + secondName;
        } 
        else if (m_serviceName.equalsIgnoreCase("PRINT FORM")) {
            // PRINT FORM writes the form, then OF and the entity path from child 1.
            Node child = jjtGetChild(0);
            String firstName = null;
            if (child instanceof ASTId)
                firstName = ((ASTId)child).name;
            else if (child instanceof ASTStringLiteral)
                firstName = ((ASTStringLiteral)child).m_chars;
            
            child = jjtGetChild(1);
            String secondName = ((ASTAttributeIdentifier)child).getAttributePath();
            return m_serviceName + " " + firstName +  " OF " + secondName;
        }
        
        if (m_serviceName.equalsIgnoreCase("RESUME")) {
            Node child = jjtGetChild(0);
            if (child instanceof ASTId)
                return m_serviceName + " " + ((ASTId)child).name;
            else
                return m_serviceName + ((ASTStringLiteral)child).getChars();
        } 

        if (m_serviceName.equalsIgnoreCase("ENTER NEW")) {
            Node child = jjtGetChild(0);
            String initAttrs = initialisationAttributesToFullForm();
                
            // For example ENTER NEW Order WITH Status='new' USING f AND VIEW; the WITH part comes
            // from initialisationAttributesToFullForm.
            return m_serviceName + " " + ((ASTId)child).name + (initAttrs == null ? "" : initAttrs) + (m_formName == null ? "" : " USING " + m_formName) + 
                   (m_sectionName == null ? "" : " FORM_SECTION " + m_sectionName) + (m_andView ? " AND VIEW" : m_andViewInTab ? " AND VIEW IN TAB" : "");
        }
        
        if (m_serviceName.equalsIgnoreCase("CREATE")) {
            Node child = jjtGetChild(0);
            String objName = child instanceof ASTId ? ((ASTId)child).name : ((IArithmeticNode)child).toFullForm();
            // Three loop clauses are prepared separately, and only one is written: the object loop
            // if found, else the bounds loop, else the file loop.
            String fileLoop = null;
            if (m_fileLoop)
                fileLoop = (m_deleteFile ? " FOR EACH NEW FILE IN " : " FOR EACH FILE IN ") + ((IArithmeticNode)jjtGetChild(1)).toFullForm();
            String objLoop = null;
            // CREATE children are the name, then an optional loop node, then attribute/value
            // pairs. An even count therefore means child 1 is a loop source. A bounds loop has
            // name, low and high plus pairs, which is always an odd count. A file loop's source
            // may be an attribute too; as in getLoopContext it stays a file loop.
            if (!m_fileLoop && jjtGetNumChildren() % 2 == 0) {
                Node secondChild = jjtGetChild(1);
                if (secondChild instanceof ASTAttributeIdentifier)
                    objLoop = " FOR EACH " + ((ASTAttributeIdentifier)secondChild).toFullForm();
            }
            
            String boundsLoop = null;
            if (isBoundsLoop()) {
                String loop = "DAY";
                if (m_monthLoop)
                    loop = "MONTH";
                else if (m_weekLoop)
                    loop = "WEEK";
                else if (m_weekDayLoop)
                    loop = "WEEK_DAY";
                else if (m_weekEndDayLoop)
                    loop = "WEEKEND_DAY";
                else if (m_quaterLoop)
                    loop = "QUARTER";
                else if (m_yearLoop)
                    loop = "YEAR";
                else if (m_numberLoop)
                    loop = "NUMBER";
                // For example CREATE Day FOR EACH MONTH BETWEEN a AND b, where the bounds are
                // children 1 and 2.
                boundsLoop = " FOR EACH " + loop + " BETWEEN " + ((IArithmeticNode)jjtGetChild(1)).toFullForm() + " AND " + ((IArithmeticNode)jjtGetChild(2)).toFullForm();
            }
            
            // Initial values, then NO VALIDATION and NO RULES, follow the loop clause.
            String fullForm = m_serviceName + " " + objName + (objLoop != null ? objLoop : boundsLoop != null ? boundsLoop : fileLoop != null ? fileLoop : "");
            String initAttrs = initialisationAttributesToFullForm();
            if (initAttrs != null)
                fullForm += initAttrs;

            if (m_noValidation)
                fullForm += " NO VALIDATION";
            if (m_noRules)
                fullForm += " NO RULES";
             
            return fullForm;
        }
        
        // USING and FORM_SECTION follow the target for both VIEW and EDIT; NOEDIT is written for
        // VIEW only.
        if (m_serviceName.equalsIgnoreCase("VIEW") || m_serviceName.equalsIgnoreCase("EDIT")) {
            Node child = jjtGetChild(0);
            String tail = "";
            if (m_formName != null)
                tail = " USING " + m_formName;
            if (m_sectionName != null)
                tail += " FORM_SECTION " + m_sectionName;    
            if (m_serviceName.equalsIgnoreCase("VIEW") && m_noEdit)
                tail += " NOEDIT";
            return m_serviceName + " " + ((ASTAttributeIdentifier)child).toFullForm() + tail;
        } 

        // Children after 0 are sorted by type: an attribute is the recipient, an identifier the
        // channel and an email account the sender, with the last of each kind winning. The text
        // reads like SEND Reminder TO Customer.Contact VIA SMS USING Account.
        if (m_serviceName.equalsIgnoreCase("SEND")) {
            Node child1 = jjtGetChild(0);
            int sz = jjtGetNumChildren();
            String s = m_serviceName + " " + ((ASTId)child1).name;
            if (sz > 1) {
                ASTAttributeIdentifier recipient = null;
                ASTAttributeIdentifier account = null;
                ASTId channelType = null;
                for (int i = 1; i < sz; ++i) {
                    Node child = jjtGetChild(i);
                    if (child instanceof ASTAttributeIdentifier)
                        recipient = (ASTAttributeIdentifier)child;
                    else if (child instanceof ASTId) 
                        channelType = (ASTId)child;
                    else if (child instanceof ASTEmailAccount)
                        account = ((ASTEmailAccount)child).getAttributeIdentifier();
                }
                
                if (recipient != null)
                    s += " TO " + recipient.toFullForm();
                if (channelType != null)
                    s += " VIA " + channelType.name;
                if (account != null)
                    s += " USING " + account.toFullForm();
                return s;
            }
            return s;
        }   
        
        if (m_serviceName.equalsIgnoreCase("MOBILE PUSH")) {
            Node child1 = jjtGetChild(0);
            Node child2 = jjtGetChild(1);
            return m_serviceName + " " + ((ASTId)child1).name + " TO " + ((ASTAttributeIdentifier)child2).toFullForm();
        }
        
        // INSERT, REMOVE and REPLACE join their identifiers with IN, with FROM, or with IN and
        // WITH respectively.
        if (m_serviceName.equalsIgnoreCase("INSERT")) {
            Node child1 = jjtGetChild(0);
            Node child2 = jjtGetChild(1);
            return m_serviceName + " " + ((ASTAttributeIdentifier)child1).toFullForm() + " IN " + ((ASTAttributeIdentifier)child2).toFullForm();
        }
        
        if (m_serviceName.equalsIgnoreCase("REMOVE")) {
            Node child1 = jjtGetChild(0);
            Node child2 = jjtGetChild(1);
            return m_serviceName + " " + ((ASTAttributeIdentifier)child1).toFullForm() + " FROM " + ((ASTAttributeIdentifier)child2).toFullForm();
        }
        
        if (m_serviceName.equalsIgnoreCase("REPLACE")) {
            Node child1 = jjtGetChild(0);
            Node child2 = jjtGetChild(1);
            Node child3 = jjtGetChild(2);
            return m_serviceName + " " + ((ASTAttributeIdentifier)child1).toFullForm() + " IN " + ((ASTAttributeIdentifier)child2).toFullForm() + 
                   " WITH " + ((ASTAttributeIdentifier)child3).toFullForm();
        } 
        
        // The EXCEPT list is the comma-joined names of the identifier children, written only when
        // there is more than one child.
        if (m_serviceName.equalsIgnoreCase("DUPLICATE")) {
            Node child1 = jjtGetChild(0);
            String s = m_serviceName + " " + ((ASTAttributeIdentifier)child1).toFullForm();
            if (jjtGetNumChildren() > 1) {
                Node n = jjtGetChild(1);
                if (n instanceof ASTAttributeIdentifier)
                    s += " TO " + ((ASTAttributeIdentifier)n).toFullForm();
                
                String exclList = getDuplicateExclusionList();
                if (exclList != null)
                    s += " EXCEPT " + exclList;
            }
            
            if (m_noRules)
                s += " NO RULES";
            
            return s;
        }
        
        // With children (target, Admin, Manager) and m_protectFromList false, the text ends FROM
        // ALL EXCEPT Admin AND Manager. With only the target, it ends FROM ALL.
        if (isProtectAction()) {
            ASTAttributeIdentifier attrId = (ASTAttributeIdentifier)jjtGetChild(0);
            StringBuffer buffer = new StringBuffer(m_serviceName + " " + attrId.toFullForm() + " FROM ");
            int numChildren = jjtGetNumChildren();
            if (numChildren > 1) {
                if (!m_protectFromList)
                    buffer.append("ALL EXCEPT ");
                for (int i = 1; i < numChildren; i++) { 
                    if (i > 1)
                        buffer.append(" AND ");
                    ASTId child = (ASTId)jjtGetChild(i);
                    buffer.append(child.name);
                }
            }
            else
                buffer.append("ALL");

            return buffer.toString();
        }
        
        // PICK becomes PICK FROM or PICK ONE OR MORE FROM before the query text. A built query
        // renders itself, while a query name gets apostrophes when it contains a space. TAKE BEST
        // takes precedence over a limit clause.
        if (queryTypeAction()) {
            String serviceName = m_serviceName;
            if (m_serviceName.equalsIgnoreCase("PICK")) {
                serviceName = m_serviceName + (m_multipleSelect ? " ONE OR MORE" : "") + " FROM";
            }
            
            String str = null;
            if (m_query != null)
                str = m_query.toRuleLanguageString(serviceName);
            else if (m_queryName != null) {
                str = m_queryName.trim();
                if (str.indexOf(" ") != -1)
                    str = Utils.addApostrophe(str, true, false);
                str = serviceName + " " + str;
            }
            
            ASTTakeBestExpression tbe = getTakeBestExpression();
            if (tbe != null)
                str += " TAKE BEST " + tbe.toFullForm();
            else {
                ASTLimitExpression le = getLimitExpression();
                if (le != null)
                    str += " " + le.toFullForm();
            }
            
            // The batch and confirmation suffixes are added only when some query text was
            // produced.
            if (str != null) {
                if (m_findGroups != null)
                    str += " IN BATCHES OF " + m_findGroups;
                if (m_noConfirmationForOne)
                    str += " NO CONFIRMATION FOR ONE";
            }
            return str;
        }
        
        // These keywords take a single operand in child 0, written after the keyword.
        if (m_serviceName.equalsIgnoreCase("REPORT ERROR") || m_serviceName.equalsIgnoreCase("DELETE FILE") || m_serviceName.equalsIgnoreCase("START PROCESS") || 
            m_serviceName.equalsIgnoreCase("MAKE DIRECTORY") || m_serviceName.equalsIgnoreCase("EXEC_SCRIPT") || m_serviceName.equalsIgnoreCase("EXEC_STRING") || 
            m_serviceName.equalsIgnoreCase("LOG2") || m_serviceName.equalsIgnoreCase("DISPLAY QUESTION") || m_serviceName.equalsIgnoreCase("UPDATE") ||
            m_serviceName.equalsIgnoreCase("CONNECT TO EMAIL") || m_serviceName.equalsIgnoreCase("DISCONNECT FROM EMAIL") || 
            m_serviceName.equalsIgnoreCase("MOBILE CAMERA SNAP INTO") || m_serviceName.equalsIgnoreCase("MOBILE CAMERA GET INTO") || m_serviceName.equalsIgnoreCase("LOGOUT")) {
            Node child = jjtGetChild(0);
            String s = m_serviceName + " " + ((IArithmeticNode)child).toFullForm();
            
            // Camera options follow as WITH 'k'='v' pairs separated by commas.
            if (m_serviceName.equalsIgnoreCase("MOBILE CAMERA SNAP INTO") || m_serviceName.equalsIgnoreCase("MOBILE CAMERA GET INTO")) {
                if (m_cameraProps != null) {
                    s += " WITH ";
	                int i = 0;
	                for (Iterator iter = m_cameraProps.entrySet().iterator(); iter.hasNext();) {
	                    Map.Entry entry = (Map.Entry)iter.next();
	                    String key = (String)entry.getKey();
	                    String value = (String)entry.getValue();
	                    if (i != 0)
	                        s += ",";
	                    
	                    s += "'";
	                    s += key;
	                    s += "'='";
	                    s += value;
	                    s += "'";
	                    
	                    ++i;
	                }                
                }
            }
            
            if (m_serviceName.equalsIgnoreCase("DISPLAY QUESTION")) {
                if (m_title != null) {
                    s += " MTITLE " + m_title;
                }
            }
            return s;
        }  
        
        if (m_serviceName.equalsIgnoreCase("COPY FILE")) {
            Node child1 = jjtGetChild(0);
            Node child2 = jjtGetChild(1);
            return m_serviceName + " " + ((IArithmeticNode)child1).toFullForm() + " TO " + ((IArithmeticNode)child2).toFullForm();
        }
        
        if (m_serviceName.equalsIgnoreCase("DISPLAY MESSAGE")) {
            Node child = jjtGetChild(0);
            String s = m_serviceName;
            // For example DISPLAY MESSAGE ASYNCH DELAY 5 TOP 'Hi' for an async message with a
            // delay at ASYNC_TOP. A delay suppresses the closable word, and the default location
            // adds nothing.
            if (m_asyncMsg) {
                s += " ASYNCH";
                if (m_asyncDelay != null)
                    s += " DELAY " + m_asyncDelay;
                else if (m_asyncClosable) {
                    s += " ClOSABLE";
                }
            }
            
            if (m_asyncLocation != ASYNC_BOTTOM_RIGHT)
                s += " " + toAsyncLocationString();

            s += " " + ((IArithmeticNode)child).toFullForm() + (m_title == null ? "" : " MTITLE " + m_title);
            return s;
        }
        
        if (m_serviceName.equalsIgnoreCase("DISPLAY URL")) {
            Node child = jjtGetChild(0);
            return m_serviceName + " " + ((IArithmeticNode)child).toFullForm() + 
                   (m_dispURLOption == DISPLAY_URL_OPTION_NEW ? " IN NEW WINDOW" : 
                    m_dispURLOption == DISPLAY_URL_OPTION_MAIN ? " IN MAIN WINDOW" : 
                    m_dispURLOption == DISPLAY_URL_OPTION_IN_TAB ? " IN CURRENT TAB" : 
                    m_dispURLOption == DISPLAY_URL_OPTION_NEW_TAB ? " NEW TAB" + (m_tabName == null ? "" : " " + m_tabName) : " FULL SCREEN");
        }

        // Clauses follow in a fixed order: WITH VALIDATION, IN BATCHES OF, KEEP RESULTS, CREATE IF
        // NOT FOUND, RETAIN FILE, ENCODING, USING. The child indexes for encoding and template
        // follow the rule given at m_hasEncoding.
        if (m_serviceName.equalsIgnoreCase("IMPORT") || m_serviceName.equalsIgnoreCase("IMPORT RELATIONSHIPS OF")) {
            boolean isImport = m_serviceName.equalsIgnoreCase("IMPORT");
            Node child1 = jjtGetChild(0);
            Node child2 = jjtGetChild(1);
            String s = m_serviceName + " " + ((ASTId)child1).name + " FROM " + (isImport && m_xmlImport ? "XML " : "") + ((IArithmeticNode)child2).toFullForm();
            int childSize = jjtGetNumChildren();
            s += (m_importValidate ? " WITH VALIDATION" : "") + (m_importBatch == null ? "" : " IN BATCHES OF " + m_importBatch) + 
                    (m_importKeepResults ? " KEEP RESULTS" : "") + (m_createIfNotFound ? " CREATE IF NOT FOUND" : "") + (m_retainImportFile ? " RETAIN FILE" : "") + 
                    (m_hasEncoding && childSize > 2 ? " ENCODING " + ((IArithmeticNode)jjtGetChild(2)).toFullForm() : "") +
                    (m_hasTemplate && childSize > 2 ? " USING " + (childSize == 3 ? ((IArithmeticNode)jjtGetChild(2)).toFullForm() : ((IArithmeticNode)jjtGetChild(3)).toFullForm()) : "");
            return s;
        }
        
        // EXPORT names an entity identifier or a string literal in child 0. The encoding and
        // template clauses use the same child-index rule as IMPORT.
        if (m_serviceName.equalsIgnoreCase("EXPORT")) {
            Node child1 = jjtGetChild(0);
            Node child2 = jjtGetChild(1);
            String name = child1 instanceof ASTId ? ((ASTId)child1).name : ((ASTStringLiteral)child1).toFullForm();
            int childSize = jjtGetNumChildren();
            return m_serviceName + " " + name + " TO " + ((IArithmeticNode)child2).toFullForm() + (m_exportForUpdate ? " FOR UPDATE" : "") + 
                    (m_exportRelationships ?  "" : " EXCLUDE RELATIONSHIPS") + (m_exportBinary ? "" : " EXCLUDE BINARY") +
                    (m_hasEncoding && childSize > 2 ? " ENCODING " + ((IArithmeticNode)jjtGetChild(2)).toFullForm() : "") +                    
                    (m_hasTemplate && childSize > 2 ? " USING " + (childSize == 3 ? ((IArithmeticNode)jjtGetChild(2)).toFullForm() : ((IArithmeticNode)jjtGetChild(3)).toFullForm()) : "");                    
        }
        
        // SET writes the entity, FROM and its source, and USING with the third child when there is
        // one.
        if (m_serviceName.equalsIgnoreCase("SET")) {
            Node child1 = jjtGetChild(0);
            Node child2 = jjtGetChild(1);
            return m_serviceName + " " + ((ASTId)child1).name + " FROM " + ((IArithmeticNode)child2).toFullForm() + (jjtGetNumChildren() > 2 ? (" USING " + ((ASTStringLiteral)jjtGetChild(2)).toFullForm()) : "");
        }
        
        if (m_serviceName.equalsIgnoreCase("EXEC_SP")) {
            return execSPtoFullForm();
        }
        
        // EXEC_SQL writes its SQL operand, OF with the environment, and RETURN with the first
        // identifier child.
        if (m_serviceName.equalsIgnoreCase("EXEC_SQL")) {
            Node child = jjtGetChild(0);
            ASTId returnEntityName = getReturnEntityName();
            
            return m_serviceName + " " + ((IArithmeticNode)child).toFullForm() + (m_spEnvName == null ? "" : (" OF " + m_spEnvName)) + 
                   (returnEntityName == null ? "" : " RETURN " + returnEntityName.name);  
        }
        
        if (m_serviceName.equalsIgnoreCase("EXECUTE PROGRAM")) {
            Node child = jjtGetChild(0);
            return m_serviceName + " " + ((IArithmeticNode)child).toFullForm() + (m_noWait ? " NO WAIT" : "");
        }
        
        if (m_serviceName.equalsIgnoreCase("RUN_UDP")) {
            Node child = jjtGetChild(0);
            return m_serviceName + " " + ((IArithmeticNode)child).toFullForm();   
        }
        
        if (m_serviceName.equalsIgnoreCase("SEND_UDN")) {
            // The name is re-quoted after jjtClose stripped it, and the TO recipient is optional.
            String s = m_serviceName + " '" + m_udnName + "'";
            if (jjtGetNumChildren() > 0) {
                Node child1 = jjtGetChild(0);
                s += (" TO " + ((ASTAttributeIdentifier)child1).toFullForm());   
            }
            return s;
        }
        
        if (m_serviceName.equalsIgnoreCase("SAVE SCREEN")) {
            Node child = jjtGetChild(0);
            return m_serviceName + " " + (m_elemId != null ? (m_elemId + " ") : "") + "TO " + ((IArithmeticNode)child).toFullForm() + (m_asPDF ? " AS PDF" : "");   
        }
        
        if (m_serviceName.equalsIgnoreCase("CLOSE TAB")) {
            return m_serviceName + " " + (m_elemId != null ? (m_elemId + " ") : "");   
        }
        
        if (m_serviceName.equalsIgnoreCase("MOBILE SUBSCRIBE")) {
            return m_serviceName;   
        }
        
        if (m_serviceName.equalsIgnoreCase("LOG2 CONTEXT")) {
            return m_serviceName;   
        }
        
        if (m_serviceName.equalsIgnoreCase("LOGOUT2")) {
            return m_serviceName;   
        }
        
        if (m_serviceName.equalsIgnoreCase("COMMIT TRANSACTION")) {
            return m_serviceName;   
        }
        
        return m_serviceName;
    }
    
    /** Returns the query of this statement, or the query name if no query was built. */
    public Object getQuery() {
        // Returns the Query when one was built and the query name String otherwise, or null when
        // neither is set, so callers have to check the type.
        return m_query != null ? (Object)m_query : (Object)m_queryName;
    }
    
    /** Returns the batch size of a query action, or -1 if none is set or it is not a number. */
    public int getQuerySpan() {
        // Only query actions have a span: "50" gives 50, while a missing or non-numeric value
        // gives -1.
        if (queryTypeAction() && m_findGroups != null) {
            try {
                return Integer.parseInt(m_findGroups);                        
            }
            catch (NumberFormatException nfe) {}                
        }
        
        return -1;
    }
    
    /**
     * Returns true if this statement is a CREATE that loops over bounds,
     * files or objects.
     */
    public boolean isCreateEntityLoop() {
        // An even child count means child 1 is an object-loop source, as in toFullForm.
        if (m_serviceName.equalsIgnoreCase("CREATE")) {
            if ((isBoundsLoop() || m_fileLoop || jjtGetNumChildren() % 2 == 0))
                return true;
        }

        return false;
    }
    
    public boolean noValidation() {return m_noValidation;}
    public boolean noRules() {return m_noRules;}
    
    /**
     * Returns the loop context of a CREATE statement: the two bound nodes for a bounds loop,
     * the file node for a file loop, or a collection with the parameter key of the looped object.
     */
    public Object getLoopContext() {
        // Requires at least two children. For an object loop, the identifier in child 1 must carry
        // a fact pattern, as after semantic analysis, and its parameter key is wrapped in a
        // one-element Vector. getFactPatternsForCalcs relies on these three return shapes.
        int numChildren = jjtGetNumChildren();
        if (m_serviceName.equalsIgnoreCase("CREATE") && numChildren > 1) {
            if (isBoundsLoop()) {
                IArithmeticNode[] nodes = new IArithmeticNode[2];
                nodes[0] = (IArithmeticNode)jjtGetChild(1);
                nodes[1] = (IArithmeticNode)jjtGetChild(2);
                return nodes;
            } else if (m_fileLoop) {
                return jjtGetChild(1);
            } else if (numChildren % 2 == 0) {
                ASTAttributeIdentifier attrId = (ASTAttributeIdentifier)jjtGetChild(1);
                AttributeFactPattern afp = attrId.getAttributeFactPattern();
                Vector results = new Vector(1);
                results.add(afp.getParameterKey());
                return results; 
            }
        }
        
        return null;
    }
    
    /** Returns the collection of attributes for which the initial values set for this statement. */
    public Vector getInitialisationAttributes() {
        // CREATE and ENTER NEW children are the name, an optional loop, then attribute/value
        // pairs. Attributes therefore start at 3 for a bounds loop, at 2 when the count is even,
        // and at 1 otherwise; (Order, A, 1, B, 2) gives attributes at 1 and 3. Two or fewer
        // children, or a bounds loop with only its bounds, yield null.
        int numChildren = jjtGetNumChildren();
        if ((!m_serviceName.equalsIgnoreCase("CREATE") && !m_serviceName.equalsIgnoreCase("ENTER NEW")) || numChildren <= 2 || (isBoundsLoop() && numChildren == 3))
            return null;
        
        Vector results = new Vector();
        int firstIdx = (isBoundsLoop() ? 3 : (numChildren % 2 == 0 ? 2 : 1));
        for (int i = firstIdx; i < numChildren; i+= 2) {
            results.add(jjtGetChild(i));
        }
                
        return results.size() > 0 ? results : null;
    }
    
    /** Returns the collection of initial values for this statement. */
    public Vector getInitialisationExpressions() {
        // Values sit one index after their attributes, starting at 4, 3 or 2; for (Order, A, 1, B,
        // 2) they are children 2 and 4.
        int numChildren = jjtGetNumChildren();
        if ((!m_serviceName.equalsIgnoreCase("CREATE") && !m_serviceName.equalsIgnoreCase("ENTER NEW")) || numChildren <= 2 || (isBoundsLoop() && numChildren == 3))
            return null;
        
        Vector results = new Vector();
        int firstIdx = (isBoundsLoop() ? 4 : (numChildren % 2 == 0 ? 3 : 2));
        for (int i = firstIdx; i < numChildren; i+= 2) {
            results.add(jjtGetChild(i));
        }
                
        return results.size() > 0 ? results : null;
    }
    
    public boolean isProtectInclusionList() {return m_protectFromList;}
    
    /** Returns true if this action is any of the protect service actions. */
    public boolean isProtectAction() {
        // Matches PROTECT and READ PROTECT only.
        if (m_serviceName.equalsIgnoreCase("READ PROTECT") || m_serviceName.equalsIgnoreCase("PROTECT"))
            return true;
        return false;
    }
    
    public String getFormName() {
        return m_formName == null ? null : Utils.stripApostrophe(m_formName);
    }
    
    public String getSectionName() {
        return m_sectionName == null ? null : Utils.stripApostrophe(m_sectionName);
    }
    
    public boolean isDeleteFile() {return m_deleteFile;}
    public boolean isMultipleSelect() {return m_multipleSelect;}
    public boolean isNoConfirmationForOne() {return m_noConfirmationForOne;}
    public boolean isNoEdit() {return m_noEdit;}
    
    /** Returns the name of the first child if it is an identifier, otherwise null. */
    public String getNotificationName() {
        // Reads child 0, so the node needs at least one child.
        Node child = jjtGetChild(0);
        if (!(child instanceof ASTId))
            return null;
        
        return ((ASTId)child).name;
    }
    
    public ASTEmailAccount getEmailAccount() {
        // Returns the first email-account child at any position, or null.
        for (int i = 0, sz = jjtGetNumChildren(); i < sz; ++i) {
            Node n = jjtGetChild(i);
            if (n instanceof ASTEmailAccount) {
                return (ASTEmailAccount)n;
            }
        }
        return null;
    }
    
    public boolean displayAsMessage() {return m_asMessage;}
    public boolean mergeIntoOne() {return m_mergeInOne;}
    public boolean displayAsXLS() {return m_asXLS;}
    public boolean inZoho() {return m_inZoho;}
    public boolean inOfficeOnline() {return m_inOfficeOnline;}
    public boolean inNewWindow() {return m_inWindow;}
    public int getDisplayURLOption() {return m_dispURLOption;}
    public String getTabName() {return m_tabName;}
    public boolean isXMLImport() {return m_xmlImport;}
    
    public boolean isAsyncMesssage() {return m_asyncMsg;}
    public boolean isclosable() {return m_asyncClosable;}
    public int getAsyncLocation() {return m_asyncLocation;}
    /**
     * Returns -1 when no delay was given. Other text goes through Long.parseLong, which throws
     * NumberFormatException for non-numeric input.
     */
    public long getAsyncDelay() {return m_asyncDelay == null ? -1 : Long.parseLong(m_asyncDelay);}
    public ASTId getReturnEntityName() {
        // Returns the first identifier child at any position; for EXEC_SP and EXEC_SQL that is the
        // RETURN entity.
        for (int i = 0, numChildren = jjtGetNumChildren(); i < numChildren; ++i) {
            Node node = jjtGetChild(i);
            if (node instanceof ASTId) {
                return (ASTId)node;
            }
        }
        
        return null;
    }
    
    public Vector getSPValues() {
        // Collects every arithmetic child in order; execSPtoFullForm pairs them by position with
        // m_spParamTable.
        Vector results = new Vector();
        for (int i = 0, numChildren = jjtGetNumChildren(); i < numChildren; ++i) {
            Node node = jjtGetChild(i);
            if (node instanceof IArithmeticNode) {
                results.add(node);
            }
        }
        
        return results;
    }
    
    public Vector getSPParameters() {return m_spParamTable;}
    public String getSPName() {return m_spName;}
    public String getSPEnvironment() {return m_spEnvName;}
    
    public String getDuplicateExclusionList() {
        // Joins the names of all identifier children with commas and no spaces, e.g. "Notes,Code",
        // or returns null when there are none.
        StringBuffer buffer = new StringBuffer();
        for (int i = 0, sz = jjtGetNumChildren(); i < sz; ++i) {
            Node n = jjtGetChild(i);
            if (n instanceof ASTId) {
                if (buffer.length() > 0)
                    buffer.append(",");
                buffer.append(((ASTId)n).name);
            }
        }
        return buffer.length() == 0 ? null : buffer.toString();
    }
    
    public boolean hasFromList() {
        if (m_fromListOwner != null)
            return true;
        return false;
    }
    
    public boolean exportsQuery() {
        // True when child 0 is a string literal rather than an identifier; getEntityNames reports
        // an EXPORT entity only in the identifier case.
        Node child = jjtGetChild(0);
        return child instanceof ASTStringLiteral;
    }
    
    public boolean exportAppend() {return m_exportAppend;}
    public boolean shouldWait() {return !m_noWait;}
    public String getUDNName() {return m_udnName;}
    public Hashtable getCameraOptions() {return m_cameraProps;}
    
    public String getChannelType() {
        // Looks for an identifier in child 1 and, failing that, in child 2. SEND with children
        // (Reminder, Customer.Contact, SMS) finds the recipient in child 1 and returns "SMS" from
        // child 2.
        int sz = jjtGetNumChildren();
        if (sz > 1) {
            Node child = jjtGetChild(1);
            if (child instanceof ASTId) 
                return ((ASTId)child).name;
            else if (sz > 2) {
                child = jjtGetChild(2);
                if (child instanceof ASTId)
                    return ((ASTId)child).name;
            }
        }
        return null;
    }
    
    /**
     * Parameters are keyed by the name after SPParam strips apostrophes, so "'p1'" and "p1" count
     * as the same. Adding p1 as in and then as out leaves one entry, typed out, at the first
     * entry's position.
     */
    void addSPParameter(String paramName, String paramType) {
        SPParam newOne = new SPParam(paramName, paramType);
        SPParam existing = null;
        
        if (m_spParamTable != null) {
            for (Iterator iter = m_spParamTable.iterator(); iter.hasNext();) {
                SPParam param = (SPParam)iter.next();
                if (param.m_paramName.equals(newOne.m_paramName)) {
                    existing = param;
                    break;
                }
            }            
        }
        else
            m_spParamTable  = new Vector();

        if (existing != null) {
            existing.m_paramType = paramType;
        }
        else
            m_spParamTable.add(newOne);
    }
    
    /**
     * Builds text like " WITH A=1,B=2" from the parallel attribute and value lists. It returns
     * null when either list is missing or their sizes differ.
     */
    private String initialisationAttributesToFullForm() {
        Vector initialisationAttrs = getInitialisationAttributes();
        if (initialisationAttrs == null)
            return null;
        
        int sz = initialisationAttrs.size();
        Vector initialisationExpr = getInitialisationExpressions();
        if (initialisationExpr == null || initialisationExpr.size() != sz)
            return null;
        
        StringBuffer buffer = new StringBuffer();
        buffer.append(" WITH ");
        for (int i = 0; i < sz; ++i) {
            if (i != 0)
                buffer.append(",");
            
            ASTAttributeIdentifier attrId = (ASTAttributeIdentifier)initialisationAttrs.get(i);
            IArithmeticNode expr = (IArithmeticNode)initialisationExpr.get(i);
            buffer.append(attrId.toFullForm());
            buffer.append("=");
            buffer.append(expr.toFullForm());
        }
        
        return buffer.toString();
    }

    private boolean queryTypeAction() {
        // FIND, DISPLAY, CLEAN and PICK are the query actions.
        if (m_serviceName.equalsIgnoreCase("FIND") || m_serviceName.equalsIgnoreCase("DISPLAY") || m_serviceName.equalsIgnoreCase("CLEAN") || m_serviceName.equalsIgnoreCase("PICK"))
            return true;
        return false;
    }

    private boolean isReferenceAction() {
        // INSERT, REMOVE and REPLACE are the reference actions.
        if (m_serviceName.equalsIgnoreCase("INSERT") || m_serviceName.equalsIgnoreCase("REMOVE") || m_serviceName.equalsIgnoreCase("REPLACE"))
            return true;
        return false;
    }
    
    /** Returns true if this action represents a loop through a range of items. */
    private boolean isBoundsLoop() {
        // True when any of the eight bounds-loop flags is set.
        if (m_dateLoop || m_weekLoop || m_weekDayLoop || m_weekEndDayLoop || m_monthLoop || m_quaterLoop || m_yearLoop || m_numberLoop)
            return true;
        return false;
    }

    private void validateEmailAction(IDomainVersion dv) throws IntegrityException {
        // The account object is the last object on child 0's path; when that entry is a
        // collection, its first element is used.
        ASTAttributeIdentifier attrId = (ASTAttributeIdentifier)jjtGetChild(0);
        DomainVersionHelper dvh = new DomainVersionHelper(dv);
        DomainVersionHelper.ObjectDescription od = dvh.analysePath(attrId.getAttributePath(), null, null);
        Object o = od.m_objectNames.lastElement();
        String entityName = null;
        if (o instanceof String)
            entityName = (String)o;
        else
            entityName = (String)((Collection)o).iterator().next();

        IEntityDefinition def = dv.getEntityDefinition(entityName);
        if (def == null)
            throw new IntegrityException("Unable to find object " + entityName);
        
        Collection attrs = def.getAttributes();
        
        // CONNECT TO EMAIL requires MailHost, MailUser and MailPassword, checked in that order,
        // and both email actions require AccountName. The first missing attribute decides the
        // message.
        if (m_serviceName.equalsIgnoreCase("CONNECT TO EMAIL")) {
            if (ConfigurationModelUtils.findElementByName(attrs, "MailHost") == null)
                throw new IntegrityException("Business object " + entityName + " must have " + "MailHost" + " attribute defined.");
            if (ConfigurationModelUtils.findElementByName(attrs, "MailUser") == null)
                throw new IntegrityException("Business object " + entityName + " must have " + "MailUser" + " attribute defined.");
            if (ConfigurationModelUtils.findElementByName(attrs, "MailPassword") == null)
                throw new IntegrityException("Business object " + entityName + " must have " + "MailPassword" + " attribute defined.");
        }
        
        if (ConfigurationModelUtils.findElementByName(attrs, "AccountName") == null)
            throw new IntegrityException("Business object " + entityName + " must have " + "AccountName" + " attribute defined.");
    }
    
    private String execSPtoFullForm() {
        // For example EXEC_SP 'proc' OF env WITH 'p1'=x,'p2'=y OUT RETURN Order. The WITH part is
        // written only when the argument count equals the parameter count, and RETURN only when a
        // parameter table exists.
        StringBuffer buffer = new StringBuffer();
        buffer.append(m_serviceName + " '" + m_spName + "'");
        if (m_spEnvName != null)
            buffer.append(" OF " + m_spEnvName);
        
        if (m_spParamTable != null) {
            Vector spValues = getSPValues();
            int sz = spValues.size();
            if (sz == m_spParamTable.size()) {
                buffer.append(" WITH ");
                for (int i = 0; i < sz; ++i) {
                    IArithmeticNode value = (IArithmeticNode)spValues.get(i);
                    SPParam param = (SPParam)m_spParamTable.get(i);
                    if (i != 0)
                        buffer.append(",");
                    buffer.append("'");
                    buffer.append(param.m_paramName);
                    buffer.append("'");
                    buffer.append("=");
                    buffer.append(value.toFullForm());
                    if (param.m_paramType.equals(INOUT_PARAM))
                        buffer.append(" INOUT");
                    else if (param.m_paramType.equals(OUT_PARAM))
                        buffer.append(" OUT");
                }
            }
            
            ASTId returnName = getReturnEntityName();
            if (returnName != null) {
                buffer.append(" RETURN ");
                buffer.append(returnName.name);
            }
        }
        
        return buffer.toString();
    }
    
    private ASTTakeBestExpression getTakeBestExpression() {
        int numChildren = jjtGetNumChildren();
        // The search starts at child 1, past child 0.
        for (int i = 1; i < numChildren; i++) {
            Node child = jjtGetChild(i);
            if (child instanceof ASTTakeBestExpression)
                return (ASTTakeBestExpression)child;
        }
        
        return null;
    }
    
    private String toAsyncLocationString() {
        // Maps each location constant to its keyword; unknown values fall back to BOTTOM RIGHT.
        if (m_asyncLocation == ASYNC_BOTTOM)
            return "BOTTOM";
        if (m_asyncLocation == ASYNC_BOTTOM_LEFT)
            return "BOTTOM_LEFT";
        if (m_asyncLocation == ASYNC_BOTTOM_RIGHT)
            return "BOTTOM RIGHT";
        if (m_asyncLocation == ASYNC_LEFT)
            return "LEFT";
        if (m_asyncLocation == ASYNC_RIGHT)
            return "RIGHT";
        if (m_asyncLocation == ASYNC_TOP)
            return "TOP";
        if (m_asyncLocation == ASYNC_TOP_LEFT)
            return "TOP_LEFT";
        if (m_asyncLocation == ASYNC_TOP_RIGHT)
            return "TOP_RIGHT";
        
        return "BOTTOM RIGHT";
    }
    
    public ASTLimitExpression getLimitExpression() {
        int numChildren = jjtGetNumChildren();
        // Starts at child 1 and returns the first limit expression found.
        for (int i = 1; i < numChildren; i++) {
            Node child = jjtGetChild(i);
            if (child instanceof ASTLimitExpression)
                return (ASTLimitExpression)child;
        }
        
        return null;
    }
    
    public String getScreenElementId() {return Utils.stripApostrophe(m_elemId);}
    public boolean asPDF() {return m_asPDF;}
    public String getTitle() {return m_title == null ? null : Utils.stripApostrophe(m_title);}
    
    /**
     * An entity or group and the presentation named in a VIEW statement, as returned by
     * getEntityOrGroupPresentationOrFormNames.
     */
    public static class EntityPresentation {
        public String m_entityOrGroupName;
        public String m_presentationName;
    }
    
    /**
     * An entity or group and the stripped form name used by ENTER NEW, EDIT or VIEW.
     */
    public static class EntityFormInfo {
        public String m_entityOrGroupName;
        public String m_formName;        
    }
    
    /**
     * One stored-procedure parameter. The name is stripped of apostrophes, the type is kept as
     * given, and the is methods compare the type ignoring case.
     */
    public static class SPParam implements Serializable {
        public String m_paramName;
        public String m_paramType;
        
        public SPParam(String name, String type) {
            m_paramName = Utils.stripApostrophe(name);
            m_paramType = type;
        }
        
        public boolean isIn() {return m_paramType.equalsIgnoreCase(IN_PARAM);}
        public boolean isInOut() {return m_paramType.equalsIgnoreCase(INOUT_PARAM);}
        public boolean isOut() {return m_paramType.equalsIgnoreCase(OUT_PARAM);}
    }
}
