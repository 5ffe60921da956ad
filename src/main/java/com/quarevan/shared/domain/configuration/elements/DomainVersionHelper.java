/*
 * Answers structural questions about one business space version's configuration: which entities,
 * groups and notifications exist, which attributes they share, and which presentations, forms,
 * processes and menu items an access level may use. It also checks whether that configuration is
 * consistent. Every instance method reads through the single IDomainVersion given to the
 * constructor, and several cast it to DomainVersionImpl. analysePath and getObjectDescription turn
 * dotted attribute paths into ObjectDescription records, following renames when RenamedElements
 * are supplied; findAttribute, validateQuery and getShortcutAttribute consume those records.
 * getContentsInfo walks presentations, queries, entities and rules to fill a DVContentsInfo of
 * feature flags, which generatePreviewString and replaceTheme turn into hidden form fields and
 * stylesheet links.
 */
package com.quarevan.shared.domain.configuration.elements;

import com.quarevan.shared.data.AttributeDisplayOptions;
import com.quarevan.shared.data.CommonConstants;
import com.quarevan.shared.data.DataTemplate;
import com.quarevan.shared.data.LoginInfo;
import com.quarevan.shared.data.OAuthOptions;
import com.quarevan.shared.data.PanelOperation;
import com.quarevan.shared.data.ResizingOptions;
import com.quarevan.shared.data.ServiceDescription;
import com.quarevan.shared.data.ThemeInfo;
import com.quarevan.shared.dbplugins.IDatabaseClientInterface;
import com.quarevan.shared.domain.configuration.ConfigurationModelUtils;
import com.quarevan.shared.domain.configuration.DomainException;
import com.quarevan.shared.domain.configuration.IConfigurationElement;
import com.quarevan.shared.domain.configuration.IElementContainer;
import com.quarevan.shared.domain.configuration.IntegrityException;
import com.quarevan.shared.domain.configuration.IntegrityProblem;
import com.quarevan.shared.domain.configuration.ResourceUnavailableException;
import com.quarevan.shared.domain.configuration.elements.attrpres.AbstractPresentationInfoHandler;
import com.quarevan.shared.domain.configuration.elements.attrpres.DocPresentationInfoHandler;
import com.quarevan.shared.domain.configuration.elements.attrpres.GeneralPresentationInfoHandler;
import com.quarevan.shared.domain.configuration.elements.attrpres.PicturePresentationInfoHandler;
import com.quarevan.shared.domain.configuration.elements.attrpres.ReferencePresentationInfoHandler;
import com.quarevan.shared.domain.configuration.elements.attrpres.TextPresentationInfoHandler;
import com.quarevan.shared.domain.configuration.elements.attrpres.YNPresentationInfoHandler;
import com.quarevan.shared.domain.configuration.elements.persistence.PersistenceInfo;
import com.quarevan.shared.domain.configuration.misc.BaseTypeConverter;
import com.quarevan.shared.domain.configuration.misc.RenamedElements;
import com.quarevan.shared.domain.configuration.modelcontrollers.AbstractModelController;
import com.quarevan.shared.domain.configuration.modelcontrollers.IElementModelController;
import com.quarevan.shared.domain.configuration.modelcontrollers.ModelControllerUtils;
import com.quarevan.shared.domain.operation.EntityImpl;
import com.quarevan.shared.domain.operation.RuleUtils;
import com.quarevan.shared.domain.operation.SQLQueryStringBuilder;
import com.quarevan.shared.rete.ObjectFactParamKey;
import com.quarevan.shared.rete.WSContextInfo;
import com.quarevan.shared.ruleparser.ASTAttributeIdentifier;
import com.quarevan.shared.ruleparser.ASTLiteral;
import com.quarevan.shared.ruleparser.ASTOPNode;
import com.quarevan.shared.utils.TypeUtils;
import com.quarevan.shared.utils.UndefinedValue;
import com.quarevan.shared.utils.Utils;
import com.quarevan.shared.xml.ParserUtils;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.StringReader;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.TreeMap;
import java.util.Vector;

import org.openadaptor.dataobjects.DOAttribute;
import org.openadaptor.dataobjects.DOType;
import org.openadaptor.dataobjects.DataObject;
import org.openadaptor.dataobjects.InvalidParameterException;

public class DomainVersionHelper {
	/**
	 * Preview kinds written as the hidden "type" field by generatePreviewString; the two
	 * custom-form kinds also switch the post target to the /Custom path.
	 */
	public static final int PREVIEW_TYPE_FORM = 0;
	public static final int PREVIEW_TYPE_QUERY = 2;
	public static final int PREVIEW_TYPE_VP = 4;
	public static final int PREVIEW_TYPE_CUSTOM_FORM = 5;
	public static final int PREVIEW_TYPE_CUSTOM_FORM_DESIGN = 6;

    /**
     * Result of resolving a name or dotted path. getObjectDescription sets exactly one of
     * m_entityDef, m_group or m_notDef, the one that matched. m_objType is the prototype type of
     * that object, which for a group is the first valid member's type. analysePath fills the
     * path-related fields afterwards.
     */
    public static class ObjectDescription {
        public IEntityDefinition  m_entityDef;
        public INotificationDefinition  m_notDef;
        public EntityGroup        m_group;
        public DOType             m_objType;       //type of the object
        public Vector			  m_refAttrNames;  //set of names of attributes in the path that reference other entities (could be empty Vector, but not null pointer)
        public Vector             m_objectNames;   //set of all object names encountered while analysing the path (String or Collection)
        public String             m_attrName;      //complex attribute (could contain non-reference attributes) or primitive attribute. Could be null if the path is toplevel object
        public boolean            m_wasReplaced;   //was any of the object elements replaced using multi-part rename

        /**
         * Groups count as entities here, so a description holding only a notification, or nothing,
         * is the only case that returns false.
         */
        public boolean isEntity() {
            if(m_entityDef == null && m_group == null)
                return false;
            return true;
        }

        /**
         * Uses the same precedence as getObjectDescription: entity, then group, then notification.
         * analysePath uses this name to describe the owner in MissingElement problems and in
         * attribute-rename lookups.
         */
        public String getObjectName() {
            if(m_entityDef != null) {
                return m_entityDef.getName();
            } else if(m_group != null) {
                return m_group.getName();
            } else if(m_notDef != null) {
                return m_notDef.getName();
            }
            return null;
        }

        /**
         * Gives the interface or class that MissingElement problems use to describe the kind of
         * owner; null when nothing was resolved.
         */
        public Class getObjectClass() {
            if(m_entityDef != null) {
                return IEntityDefinition.class;
            } else if(m_group != null) {
                return EntityGroup.class;
            } else if(m_notDef != null) {
                return INotificationDefinition.class;
            }
            return null;
        }

    }

    /**
     * One grid column built by getEntityColumnDescrsToDisplay from AttributeDisplayOptions.
     * m_columnType holds a BaseTypeConverter type name such as "Number" or "Plain Text", and that
     * name drives alignment, sorting, searching and editing.
     */
    public static class ColumnDescription {
        public String  m_columnName;
        public String  m_columnType;
        public String  m_columnWidth;
        public String  m_attrName;
        public String  m_imageName;  //image to show in the header
        public boolean m_displayImage;
        public boolean m_displayText;
        public boolean m_expandable;
        public boolean m_useAttrStyles;
        public boolean m_hidden;
        public String  m_groupName;
        public boolean m_locked;
        public String  m_hiddenCondition;
        public String  m_displayFormat;
        public String  m_elemId;
        public Vector  m_responsiveConds;
        public boolean m_hasSummary;        //show summary row under it?
        public String  m_headerStyle;
        public boolean m_headerVertical;
        /**
         * -1 for ordinary attribute columns. Calculated columns carry the calculation type from
         * AttributeDisplayOptions, which makes isSortable return false.
         */
        public int     m_calcType;
        public boolean m_displayBlanksForZeroes;
        public int     m_alignment;

        /**
         * Kept private so callers go through isEditable, which also requires the column type
         * itself to be editable.
         */
        private boolean m_editable = true;

        public ColumnDescription(String attrName, String columnName, String columnType, String width, String imageName,
        						boolean displayImage, boolean displayText, boolean editable, boolean expandable, boolean useAttrStyles,
        						boolean hidden, String groupName, boolean locked, String hiddenCondition, String displayFormat,
        						String elemId, Vector responsiveConds, boolean hasSummary, String headerStyle, boolean headerVertical, int calcType, boolean displayBlanks, int alignment) {
            m_columnName = columnName;
            m_columnType = columnType;
            m_columnWidth = width;
            m_attrName = attrName;
            m_imageName = imageName;
            m_displayImage = displayImage;
            m_displayText = displayText;
            m_editable = editable;
            m_expandable = expandable;
            m_useAttrStyles = useAttrStyles;
            m_hidden = hidden;
            m_groupName = groupName;
            m_locked = locked;
            m_hiddenCondition = hiddenCondition;
            m_displayFormat = displayFormat;
            m_elemId = elemId;
            m_responsiveConds = responsiveConds;
            m_hasSummary = hasSummary;
            m_headerStyle = headerStyle;
            m_headerVertical = headerVertical;
            m_calcType = calcType;
            m_displayBlanksForZeroes = displayBlanks;
            m_alignment = alignment;
        }

        /**
         * Maps m_alignment to an alignment word. With ALIGNMENT_DEFAULT the type decides: "Plain
         * Text" and "Document" give left, "Number" gives right, and any other type gives center.
         * Explicit left and right are honored, and any other value falls back to center. Example:
         * a default-aligned Number column yields "right".
         */
        public String getAlignment() {
            String alignment = "center";
            if(m_alignment == AttributeDisplayOptions.ALIGNMENT_DEFAULT) { //this is automatic - take it from type
                if(m_columnType.equals("Plain Text") || m_columnType.equals("Document")) {
                    alignment = "left";
                } else if(m_columnType.equals("Number")) {
                    alignment = "right";
                }
            } else if(m_alignment == AttributeDisplayOptions.ALIGNMENT_LEFT) {
                alignment = "left";
            } else if(m_alignment == AttributeDisplayOptions.ALIGNMENT_RIGHT) {
                alignment = "right";
            }
            return alignment;
        }

        /**
         * A column sorts only if its type is sortable and it is not calculated (m_calcType -1), so
         * a calculated Number column is not sortable.
         */
        public boolean isSortable() {
            if(BaseTypeConverter.isSortable(m_columnType) && m_calcType == -1)
                return true;
            return false;
        }

        public boolean isSearchable() {
            return BaseTypeConverter.isSearchable(m_columnType);
        }

        public boolean isEditable() {
            if(m_editable && BaseTypeConverter.isEditable(m_columnType))
                return true;
            return false;
        }


        /**
         * Linear search that returns the first description whose m_attrName equals attrName; null
         * for a null collection or when nothing matches.
         */
        public static ColumnDescription find(Collection colDescrs, String attrName) {
            if(colDescrs != null) {
                Iterator it = colDescrs.iterator();
                while(it.hasNext()) {
                    ColumnDescription cat = (ColumnDescription)it.next();
                    if(cat.m_attrName.equals(attrName)) {
                        return cat;
                    }
                }
            }
            return null;
        }

    }

    /**
     * Feature flags collected by getContentsInfo. All start false and are only ever set to true,
     * so the order in which things are scanned never changes the result.
     */
    public static class DVContentsInfo {
        public boolean m_hasUserPrefs;    //panel visibility control, reorderable sections, resizing, column choosers, tours
        public boolean m_hasCalendar;
        public boolean m_hasLightbox;
        public boolean m_hasTrees;
        public boolean m_hasTours;
        public boolean m_hasGantt;
        public boolean m_hasSignature;
        public boolean m_hasCharts;
        public boolean m_hasGauges;
        public boolean m_hasResize;       //resizing options are present
        public boolean m_hasMobile;       //anything mobile
        public boolean m_hasCustomQueries;
        public boolean m_hasCustomMobileQueries;
        public boolean m_hasEmbeddedSpreadsheets;
        public boolean m_hasOfficeOnline;
        public boolean m_hasCustomForms;
        public boolean m_hasKanban;
    }
	
	/**
	 * The configuration every lookup reads. Some methods cast it to DomainVersionImpl, so any
	 * other implementation would throw ClassCastException in those methods.
	 */
	private IDomainVersion m_domainVersion;
	
	public DomainVersionHelper(IDomainVersion dv) {
		m_domainVersion = dv;
	}
	
	public IDomainVersion getDomainVersion() {
		return m_domainVersion;
	}

    //pdt parameter could be null
	public Collection checkIntegrity(Hashtable pdt, IDatabaseClientInterface dbci) {
        // Collects IntegrityProblem objects rather than stopping at the first one. It runs
        // recursive per-element checks through model controllers, then the presentation count, a
        // desktop presentation for each access level, then incoming e-mail, LDAP login and OAuth
        // settings. Keys 113, 115 and 123 of pdt gate features. A null pdt rejects more than one
        // presentation and rejects incoming e-mail, yet still allows LDAP login with its detailed
        // check.
        Vector problems = new Vector();

        try {
            Collection children = m_domainVersion.getAllElements();
            Iterator iter = children.iterator();
            while(iter.hasNext()) {
                IConfigurationElement child = (IConfigurationElement)iter.next();
                checkIntegrityRec(child, pdt, problems, dbci);
            }
        } catch(ResourceUnavailableException rae) {
            // A load failure is recorded as a single problem, and the remaining top-level checks
            // still run.
            problems.add(new IntegrityProblem(null, null, "Configuration elements of the business space version could not be loaded; their integrity was not checked"));
        }

        Map presentations = m_domainVersion.getApplicationPresentations();
        if(presentations == null || presentations.size() == 0) {
            problems.add(new IntegrityProblem(null, null, "There must be at least one visual perspective defined for the business space version"));
        }
        // Example: two presentations with pdt null, or with pdt lacking key 113, add this problem;
        // when key 113 is present, any number of presentations is accepted.
        if(presentations != null && presentations.size() > 1 && (pdt == null || pdt.get(new Integer(113)) == null) ) {
            problems.add(new IntegrityProblem(null, null, "There must be only one visual perspective defined for the business space version in the current product configuration"));
        }

        Map accessLevels = m_domainVersion.getAccessLevels();
        Iterator iter = accessLevels.keySet().iterator();
        while(iter.hasNext()) {
            String acl = (String)iter.next();
            // Each access level must have a startup presentation usable on desktop;
            // getPresentationForAccessLevel does the platform and access-level matching.
            IApplicationPresentation pres = getPresentationForAccessLevel(acl, CommonConstants.MOBILE_PLATFORM_DESKTOP);
            if(pres == null) {
                problems.add(new IntegrityProblem(null, null, "Visual perspective for access level " + acl + " is not defined"));
            }
        }

        if(m_domainVersion.getIncomingEmailInfo() != null) {
            if(pdt == null || pdt.get(new Integer(115)) == null) {
                problems.add(new IntegrityProblem(null, null, "Business space version has incoming e-mails handling enabled. Incoming e-mails are not supported in the current product configuration"));
            }
        }

        LoginInfo li = m_domainVersion.getLoginInfo();
        if(li != null && li.isLoginViaLDAP()) {
            // The test runs the other way from the checks above. A null pdt or a present key 123
            // leads to the detailed login check; only a pdt lacking that key reports the feature
            // as unsupported.
            if(pdt == null || pdt.get(new Integer(123)) != null) {
                ModelControllerUtils.checkLoginInfoIntegrity(li, m_domainVersion, problems);
            } else {
                problems.add(new IntegrityProblem(null, null, "Business space version has non-standard login enabled. Non-standard login is not " +
                                                                                    "supported in the current product configuration"));
            }
        }

        // The OAuth table is read from DomainVersionImpl, so this step needs that implementation.
        DomainVersionImpl dvi = (DomainVersionImpl)m_domainVersion;
        Hashtable oauthOptions = dvi.getAllOauthOptions();
        if(oauthOptions != null) {
            iter = oauthOptions.entrySet().iterator();
            while(iter.hasNext()) {
                Map.Entry entry = (Map.Entry)iter.next();
                // Map keys are OAuth type constants. The label only feeds problem messages and
                // stays empty for a type that is none of the three known ones.
                int type = ((Integer)entry.getKey()).intValue();
                String typeStr = "";
                if(type == IDomainVersion.OAUTH_TYPE_FB) {
                    typeStr = "Facebook";
                } else if(type == IDomainVersion.OAUTH_TYPE_GOOGLE) {
                    typeStr = "Google";
                }
                if(type == IDomainVersion.OAUTH_TYPE_TW) {
                    typeStr = "Twitter";
                }
                ModelControllerUtils.checkOAuthOptionsIntegrity((OAuthOptions)entry.getValue(), typeStr, m_domainVersion, problems);
            }
        }

        return problems;
    }

    /**
     * Depth-first walk in which an element's own controller check runs before its children, so a
     * parent's problems come before its children's. An element without a controller adds nothing
     * itself, but its children are still visited.
     */
    private void checkIntegrityRec(IConfigurationElement element, Hashtable pdt,
                                   Vector problems, IDatabaseClientInterface dbci) {
        IElementModelController ctrlr = AbstractModelController.createModelController(element, null);
        if(ctrlr != null) {
            Collection elementProblems = ctrlr.checkIntegrity(pdt, dbci, m_domainVersion);
            if(elementProblems != null && elementProblems.size() > 0) {
                problems.addAll(elementProblems);
            }
        }

        if(element instanceof IElementContainer) {
            try {
                // A container whose children cannot be loaded is skipped silently, unlike the
                // top-level load failure in checkIntegrity, which is reported.
                Collection children = ((IElementContainer)element).getAllElements();
                if(children == null || children.size() == 0)
                    return;
                Iterator iter = children.iterator();
                while(iter.hasNext()) {
                    IConfigurationElement child = (IConfigurationElement)iter.next();
                    checkIntegrityRec(child, pdt, problems, dbci);
                }
            } catch(ResourceUnavailableException rae) {}
        }
    }

    //return sorted Vector of UI strings collected from all configuration elements
    public Vector getLocaleStrings() {
        // A HashSet drops strings repeated across elements, and the result is sorted in natural
        // String order. A top-level load failure yields an empty Vector.
        HashSet strings = new HashSet();
        try {
            Collection children = m_domainVersion.getAllElements();
            Iterator iter = children.iterator();
            while(iter.hasNext()) {
                IConfigurationElement child = (IConfigurationElement)iter.next();
                getLocaleStringsRec(child, strings);
            }
        } catch(ResourceUnavailableException rae) {}

        Vector result = new Vector(strings);
        Collections.sort(result);
        return result;
    }

    /**
     * Import failures are only printed. importedStrings then stays null, so the result holds just
     * the configuration strings.
     */
    public Vector getCombinedLocaleStrings(String filePath) {
        Vector configStrings = getLocaleStrings();
        Vector importedStrings = null;
        try {
            importedStrings = BASLocale.importFromFile(filePath);
        } catch(Exception e) {
            e.printStackTrace();
        }
        return combineLocaleStrings(configStrings, importedStrings);
    }

    public Vector getCombinedLocaleStrings(InputStream fis) {
        Vector configStrings = getLocaleStrings();
        Vector importedStrings = null;
        try {
            importedStrings = BASLocale.importFromFile(fis);
        } catch(Exception e) {
            e.printStackTrace();
        }
        return combineLocaleStrings(configStrings, importedStrings);
    }

    /**
     * Output order: configuration strings missing from the import come first, in the sorted order
     * of configStrings, each wrapped as a new LocaleString; every imported entry follows
     * unchanged. An imported entry counts as a match only when its raw key is null and its string
     * equals the configuration string, so keyed entries never suppress a configuration string.
     * Example: config [A, B] with imported [B, null key] gives [new A, imported B].
     */
    private Vector combineLocaleStrings(Vector configStrings, Vector importedStrings) {
        Vector results = new Vector();
        if(configStrings != null && configStrings.size() > 0) {
            Iterator iter = configStrings.iterator();
            while(iter.hasNext()) {
                String s = (String)iter.next();
                boolean found = false;
                if(importedStrings != null) {
                    Iterator it = importedStrings.iterator();
                    while(it.hasNext()) {
                        BASLocale.LocaleString ls = (BASLocale.LocaleString)it.next();
                        String imported = ls.getString();
                        if(ls.getRawKey() == null && imported != null && imported.equals(s)) {//the same string is already in the imported file
                            found = true;
                            break;
                        }
                    }

                }
                if(!found) {
                    results.add(new BASLocale.LocaleString(null, s, "@", "Configuration"));
                }
            }
        }

        if(importedStrings != null)
            results.addAll(importedStrings);

        return results;
    }


    private void getLocaleStringsRec(IConfigurationElement element, HashSet strings) {
        IElementModelController ctrlr = AbstractModelController.createModelController(element, null);
        if(ctrlr != null) {
            ctrlr.addLocaleStrings(strings);
        }

        if(element instanceof IElementContainer) {
            try {
                Collection children = ((IElementContainer)element).getAllElements();
                if(children == null || children.size() == 0)
                    return;
                Iterator iter = children.iterator();
                while(iter.hasNext()) {
                    IConfigurationElement child = (IConfigurationElement)iter.next();
                    getLocaleStringsRec(child, strings);
                }
            } catch(ResourceUnavailableException rae) {}
        }
    }

    /*
    * Given a path analyse it assuming that the first part of the path is toplevel element (group, entity or notification)
    * Throw IntegrityException if some part of the path is invalid
    */

    public ObjectDescription analysePath(String path, IConfigurationElement pathOwner, RenamedElements renamedElements) throws IntegrityException {
        // Resolves a path such as Order.Customer.Address.City, where Customer references entity
        // Customer, Address is complex and City is primitive. Traced: refAttrNames becomes [Order,
        // Customer], objectNames [Order, Customer], and attrPath collects Address.City as
        // m_attrName. The returned description is the first object's (Order) with its path fields
        // overwritten. Renames are tried only after a lookup fails, and a null renamedElements
        // disables them. InvalidParameterException from type lookups is rethrown as
        // IntegrityException.
        ObjectDescription curDescr = null;
        boolean wasReplaced = false;

        try {
            int idx = path.indexOf(".");
            // A single name: m_refAttrNames holds just that name, m_objectNames has one entry, and
            // m_attrName is null because no attribute was named.
            if(idx == -1) { //path refers just to one item
                ObjectDescription od = getObjectDescription(path);
                if(od == null) {
                    String replacement = findEntityReplacement(path, renamedElements);
                    if(replacement != null) {
                        wasReplaced = true;
                        path = replacement;
                        od = getObjectDescription(path);
                    }
                }

                if(od == null) { //entity not found
                    throw new IntegrityException(new IntegrityProblem.MissingElement(path, IEntityDefinition.class), pathOwner);
                }

                Vector v = new Vector(1);
                // After a rename this holds the replacement name, not the name as written in the
                // path that was passed in.
                v.add(path);
                od.m_refAttrNames = v;
                Vector vo = new Vector(1);
                vo.add(getObjectNames(od));
                od.m_objectNames = vo;
                od.m_attrName = null;
                od.m_wasReplaced = wasReplaced;
                return od;
            }
            String objectName = path.substring(0, idx);
            ObjectDescription od = getObjectDescription(objectName);
            if(od == null) {
                String replacement = findEntityReplacement(objectName, renamedElements);
                if(replacement != null) {
                    wasReplaced = true;
                    objectName = replacement;
                    od = getObjectDescription(objectName);
                }
            }

            if(od == null) { //toplevel object not found
                throw new IntegrityException(new IntegrityProblem.MissingElement(objectName, IEntityDefinition.class), pathOwner);
            }

            curDescr = od;
            // refListEncountered forbids any reference after an array reference. inComplexAttr
            // means tokens are being appended to attrPath as parts of a complex attribute.
            boolean refListEncountered = false;
            boolean inComplexAttr = false;
            Vector refAttrNames = new Vector();
            refAttrNames.add(objectName);
            Vector objectNames = new Vector();
            objectNames.add(getObjectNames(curDescr));
            StringBuffer attrPath = new StringBuffer();
            DOType curType = curDescr.m_objType;
            // Delimiters come back as tokens so that, inside a complex attribute, the dots are
            // copied into attrPath; outside one they are skipped.
            StringTokenizer tokenizer = new StringTokenizer(path.substring(idx + 1, path.length()), ".", true);
            while(tokenizer.hasMoreTokens()) {
                String token = tokenizer.nextToken();
                if(inComplexAttr) {
                    attrPath.append(token);
                }
                if(token.charAt(0) == '.') //token is delimiter
                    continue;

                DOAttribute attr = null;
                try {
                    // Lookups use curType, which switches to the referred object's type after a
                    // reference and to the attribute's own type after a complex attribute.
                    attr = curType.getAttribute(token);
                } catch(InvalidParameterException ipe) {}

                if(attr == null) {//try to replace
                    // Attribute renames are matched against the current owner's name, so a rename
                    // only applies to the object the path has reached at that point.
                    String replacement = findAttributeReplacement(token, curDescr.getObjectName(), renamedElements);
                    if(replacement != null) {
                        wasReplaced = true;
                        token = replacement;
                        try {
                            attr = curType.getAttribute(token);
                        } catch(InvalidParameterException ipe) {}
                    }
                }

                if(attr == null) { //attribute not found
                    throw new IntegrityException(new IntegrityProblem.MissingElement(token, EntityAttribute.class,
                                                                                     curDescr.getObjectName(), curDescr.getObjectClass()), pathOwner);
                }
                DOType attrType = attr.getType();
                boolean isReference = false;
                if(attr instanceof EntityAttribute) { //could be reference attribute
                    EntityAttribute eAttr = (EntityAttribute)attr;
                    if(eAttr.isReference()) {
                        isReference = true;
                        // Example: in Order.Lines.Product, where Lines is an array reference,
                        // reaching the reference Product throws. Order.Lines.Quantity, with
                        // Quantity a plain attribute, is accepted.
                        if(refListEncountered) {
                            throw new IntegrityException("Attribute path " + path + " is not valid because attribute " +
                                                         eAttr.getName() + " has 'multiple allowed' flag on.");
                        }
                        if(eAttr.isArray()) {
                            refListEncountered = true;
                        }
                        String referredName = eAttr.getReferredName();
                        curDescr = getObjectDescription(referredName);
                        if(curDescr == null) {
                            String replacement = findEntityReplacement(referredName, renamedElements);
                            if(replacement != null) {
                                wasReplaced = true;
                                curDescr = getObjectDescription(replacement);
                            }
                            if(curDescr == null) { //the object was not found
                                throw new IntegrityException(new IntegrityProblem.MissingElement(eAttr.getReferredName(), IEntityDefinition.class), pathOwner);
                            }
                        }
                        curType = curDescr.m_objType;
                        // A reference reached through a complex attribute is recorded with its
                        // whole dotted route, for example Address.Owner, rather than just its last
                        // token.
                        if(inComplexAttr) {
                            inComplexAttr = false;
                            refAttrNames.add(attrPath.toString());
                        } else {
                            refAttrNames.add(token);
                        }
                        // attrPath restarts here, so m_attrName only describes what follows the
                        // last reference. A path that ends at a reference therefore returns
                        // m_attrName null.
                        attrPath = new StringBuffer();
                        objectNames.add(getObjectNames(curDescr));
                    }
                }

                if(isReference)
                    continue;

                // A non-primitive, non-reference attribute: descend into its type and start
                // collecting the complex attribute's path.
                if(attrType.isPrimitive() == false) {
                    curType = attrType;
                    inComplexAttr = true;
                    attrPath = new StringBuffer(token);
                    continue;
                }
                //primitive type found
                if(tokenizer.hasMoreTokens()) //this is invalid path - no token can follow primitive attribute
                    throw new IntegrityException("Error analysing path " + path + " Primitive attribute found in the middle of a complex attribute path");
                // Outside a complex attribute, attrPath was reset or is empty, so it becomes the
                // primitive name alone.
                if(inComplexAttr == false)
                    attrPath = new StringBuffer(token);
                break;
            }

            od.m_refAttrNames = refAttrNames;
            od.m_objectNames = objectNames;
            od.m_attrName = attrPath.length() == 0 ? null : attrPath.toString();
            od.m_wasReplaced = wasReplaced;
            return od;
        } catch(InvalidParameterException ipe) {
            throw new IntegrityException(ipe.getMessage());
        }
    }

    //returns null if entity, notification or group with objName is not found
    public Collection getAttributeNames(String objName, boolean includeRefs, boolean includeRefLists, boolean includeSecondLevel, boolean includeComplexAttrs) {
        // ID is prepended unless the object is a notification. Example: attributes Name, Customer
        // (reference to an entity with Name and Phone) and Lines (reference array). includeRefs
        // true, includeRefLists false and includeSecondLevel true give [ID, Name, Customer.ID,
        // Customer.Name, Customer.Phone]. With includeSecondLevel false, the reference itself,
        // Customer, is listed instead. With includeRefs false, references are never listed.
        Collection attrs = getAttributes(objName);
        if(attrs == null)
            return null;
        Vector attrNames = new Vector(attrs.size());
        if(m_domainVersion.getNotificationDefinition(objName) == null) {
            attrNames.add("ID");
        }

        Iterator iter = attrs.iterator();
        while(iter.hasNext()) {
            EntityAttribute eAttr = (EntityAttribute)iter.next();
            if(eAttr.isReference()) {
                if(includeRefs) {
                    if(!includeRefLists) {
                        if(eAttr.isArray()) //reference array
                            continue;
                    }
                    if(includeSecondLevel) {
                        String referredName = eAttr.getReferredName();
                        String prefix = eAttr.getName() + ".";
                        IEntityDefinition refDef = m_domainVersion.getEntityDefinition(referredName);
                        // A reference to a group lists the group's common non-reference attributes
                        // under the prefix, and that list already starts with ID. A reference to
                        // something that is neither an entity nor a group adds nothing.
                        if(refDef == null) {
                            if(m_domainVersion.getEntityGroup(referredName) != null) { //a group
                                Collection commonAttrNames = getCommonAttributeNames(referredName, false, false, false, includeComplexAttrs);
                                if(commonAttrNames != null && commonAttrNames.size() > 0) {
                                    Iterator cIter = commonAttrNames.iterator();
                                    while(cIter.hasNext()) {
                                        String rn = (String)cIter.next();
                                        attrNames.add(prefix + rn);
                                    }
                                }
                            }
                            continue;
                        }
                        attrNames.add(prefix + "ID");
                        Collection refAttrs = refDef.getAttributes();
                        Iterator rIter = refAttrs.iterator();
                        while(rIter.hasNext()) {
                            EntityAttribute refAttr = (EntityAttribute)rIter.next();
                            // The second level never goes deeper: references of the referred
                            // entity are left out, and its complex attributes appear only with
                            // includeComplexAttrs.
                            if(refAttr.isReference() == false) {
                                if(refAttr.getType().isPrimitive() || includeComplexAttrs) {
                                    attrNames.add(prefix + refAttr.getName());
                                }
                            }
                        }
                    } else {
                        attrNames.add(eAttr.getName());
                    }
                }
                continue;
            }//end of reference attribute process
            if(includeComplexAttrs || eAttr.getType().isPrimitive()) {
                attrNames.add(eAttr.getName());
            }
        }
        return attrNames;
    }

    /**
     * Looks up an entity, then a notification, then a group. A group answers with its first listed
     * member's attributes, and with null when that member has no entity definition; unlike
     * getFirstValidMember, it does not skip such members.
     */
    public Collection getAttributes(String attrOwner) {
        Collection attrs = null;
        IEntityDefinition def = m_domainVersion.getEntityDefinition(attrOwner);
        if(def == null) {
            INotificationDefinition ndef = m_domainVersion.getNotificationDefinition(attrOwner);
            if(ndef == null) {
                EntityGroup group = m_domainVersion.getEntityGroup(attrOwner);
                if(group != null) {
                    Collection members = group.getMembers();
                    if(members != null && members.size() > 0) {
                        String first = (String)members.iterator().next();
                        IEntityDefinition fd = m_domainVersion.getEntityDefinition(first);
                        if(fd != null)
                            attrs = fd.getAttributes();
                    }
                }
            } else {
                attrs = ndef.getAttributes();
            }
        } else {
            attrs = def.getAttributes();
        }

        return attrs;
    }

    //given subgroup, returns list of common attributes. First attribute is ID.
    //includeRefs - include reference attributes
    //includeRefLists - include references to arrays
    //includeRefAttr - include attributes of a reference (one level dive into reference)
    //include complex attrs
    public Vector getCommonAttributeNames(String groupName, boolean includeRefs, boolean includeRefLists, boolean includeRefAttr, boolean includeComplexAttrs) {
        // Candidates come from the first member's attributes, in that member's order. A candidate
        // is kept only if every other member has an attribute of that name of the same kind: any
        // reference matches a reference, otherwise the BaseTypeConverter type names must be equal.
        // Returns null when the group is missing or empty, or when a member compared has no entity
        // definition. Example: A{Name:Text, Age:Number} and B{Name:Text, Age:Text} give [ID,
        // Name].
        EntityGroup group = m_domainVersion.getEntityGroup(groupName);
        if(group == null)
            return null;
        Collection members = group.getMembers();
        if(members == null || members.size() == 0)
            return null;
        String firstMember = (String)members.iterator().next();
        IEntityDefinition def = m_domainVersion.getEntityDefinition(firstMember);
        if(def == null) { //notification?
            return null;
        }
        Vector results = new Vector();
        results.add("ID");
        Collection attrs = def.getAttributes();
        if(attrs == null || attrs.size() == 0)
            return results;
        Iterator iter = attrs.iterator();
        while(iter.hasNext()) {
            EntityAttribute ea = (EntityAttribute)iter.next();
            String attrName = ea.getName();
            String prefix = attrName + ".";
            String typeName = BaseTypeConverter.getName(ea);
            if(ea.isReference()) {
                if(includeRefs == false)
                    continue;
                if(includeRefLists == false && ea.isArray()) { //reference array
                    continue;
                }
            }
            boolean found = true;
            Iterator mIter = members.iterator();
            // Skips the first member, which supplied the candidate.
            mIter.next();
            while(mIter.hasNext()) {
                String entityName = (String)mIter.next();
                def = m_domainVersion.getEntityDefinition(entityName);
                if(def == null) { //notification
                    return null;
                }
                EntityAttribute memberAttr = (EntityAttribute)ConfigurationModelUtils.findElementByName(def.getAttributes(), attrName);
                if(memberAttr == null) {//attribute is not common
                    found = false;
                    break;
                }
                // Reference targets are not compared, so two references to different objects still
                // count as common.
                if(ea.isReference() && memberAttr.isReference() == false) {//type is different
                    found = false;
                    break;
                }
                if(ea.isReference() == false && typeName.equals(BaseTypeConverter.getName(memberAttr)) == false) {
                    found = false;
                    break;
                }
            }

            if(found) {
                if(ea.isReference()) {
                    // Unlike getAttributeNames, the second level here keeps only the referred
                    // entity's primitive non-reference attributes, whatever includeComplexAttrs
                    // says.
                    if(includeRefAttr) {
                        //second-level attributes
                        String referredName = ea.getReferredName();
                        IEntityDefinition refDef = m_domainVersion.getEntityDefinition(referredName);
                        if(refDef == null) {
                            if(m_domainVersion.getEntityGroup(referredName) != null) { //a group
                                Collection commonAttrNames = getCommonAttributeNames(referredName, false, false, false, includeComplexAttrs);
                                if(commonAttrNames != null && commonAttrNames.size() > 0) {
                                    Iterator cIter = commonAttrNames.iterator();
                                    while(cIter.hasNext()) {
                                        String rn = (String)cIter.next();
                                        results.add(prefix + rn);
                                    }
                                }
                            }
                            continue;
                        }
                        results.add(prefix + "ID");
                        Collection refAttrs = refDef.getAttributes();
                        Iterator rIter = refAttrs.iterator();
                        while(rIter.hasNext()) {
                            EntityAttribute refAttr = (EntityAttribute)rIter.next();
                            if(refAttr.isReference() == false && refAttr.getType().isPrimitive()) { //only first-level attributes
                                results.add(prefix + refAttr.getName());
                            }
                        }

                    } else {
                        results.add(attrName);
                    }
                } else {
                    if(includeComplexAttrs || ea.getType().isPrimitive())
                        results.add(attrName);
                }
            }
        } //end of main loop

        return results;
    }

    /**
     * True only if every named entity exists and has the attribute. Types are not compared, and an
     * empty collection gives true.
     */
    public boolean isCommonAttribute(String attrName, Collection entityNames) {
        Iterator iter = entityNames.iterator();
        while(iter.hasNext()) {
            String entityName = (String)iter.next();
            IEntityDefinition def = m_domainVersion.getEntityDefinition(entityName);
            if(def == null)
                return false;
            EntityAttribute ea = (EntityAttribute)ConfigurationModelUtils.findElementByName(def.getAttributes(), attrName);
            if(ea == null)
                return false;
        }
        return true;

    }

    /**
     * Returns an empty Vector, never null, when the object is unknown; otherwise the names are
     * filtered by access level and sorted.
     */
    public Collection collectAttributes(String entityName, boolean includeRefs, boolean includeRefLists,
                                        boolean includeSecondLevel, boolean includeDocAndPictures, AccessLevel acl) {
        Collection results = getAttributeNames(entityName, includeRefs, includeRefLists, includeSecondLevel, includeDocAndPictures);
        if(results == null)
            return new Vector();
        return filterAttributeNames(entityName, results, acl);
    }

    public Collection collectGroupAttributes(String groupName, boolean includeRefs, boolean includeRefLists, AccessLevel acl) {
        // The group variant always includes second-level reference attributes and never complex
        // ones.
        Collection results = getCommonAttributeNames(groupName, includeRefs, includeRefLists, true, false);
        if(results == null)
            return new Vector();
        return filterAttributeNames(groupName, results, acl);
    }

    /**
     * Group: a name is kept only if every member allows access to it. Entity: names are filtered
     * only when the access level holds a per-attribute table for it; otherwise all pass unchanged.
     * In the filtering branches, names go through Utils.getObjectName and the converted names are
     * kept. The result is sorted. A group whose member list is null returns the input collection
     * itself, unsorted.
     */
    public Collection filterAttributeNames(String objName, Collection attrNames, AccessLevel acl) {
        Vector results = new Vector();
        EntityGroup group = m_domainVersion.getEntityGroup(objName);
        if(group != null) {
            Collection members = group.getMembers();
            if(members == null)
                return attrNames;
            Iterator it = attrNames.iterator();
            for(; it.hasNext(); ) {
                String attrName = Utils.getObjectName((String)it.next());
                boolean include = true;
                Iterator iter = members.iterator();
                while(iter.hasNext()) {
                    String memberName = (String)iter.next();
                    if(acl.isAttributeAccessible(memberName, attrName) == false) {
                        include = false;
                        break;
                    }
                }
                if(include) {
                    results.add(attrName);
                }
            }
        } else {
            Hashtable attrAcls = acl.getAttributeAccessLevels(objName);
            if(attrAcls != null) {
                Iterator iter = attrNames.iterator();
                while(iter.hasNext()) {
                    String attrName = Utils.getObjectName((String)iter.next()); //find attribute without embedded entity name
                    if(acl.isAttributeAccessible(objName, attrName))
                        results.add(attrName);
                }
            } else {
                results.addAll(attrNames);
            }
        }
        Collections.sort(results);
        return results;
    }

    //returns null if group contains no valid members
    public IEntityDefinition getFirstValidMember(EntityGroup group) {
        // Returns the first listed member that has an entity definition, skipping names without
        // one.
        Collection members = group.getMembers();
        if(members == null || members.size() == 0)
            return null;
        Iterator iter = members.iterator();
        while(iter.hasNext()) {
            String member = (String)iter.next();
            IEntityDefinition def = m_domainVersion.getEntityDefinition(member);
            if(def != null)
                return def;
        }
        return null;
    }

    /**
     * Finds a group by its member set. Sizes must be equal and each given name must be a member,
     * so order is ignored. Example: [B, A] matches a group listing A, B. The first such group in
     * the map's iteration order is returned.
     */
    public EntityGroup getEntityGroup(Collection groupMembers) {
        Map groups = m_domainVersion.getEntityGroups();
        Iterator iter = groups.values().iterator();
        while(iter.hasNext()) {
            EntityGroup group = (EntityGroup)iter.next();
            Collection members = group.getMembers();
            if(members != null && members.size() == groupMembers.size()) {
                boolean allMatch = true;
                Iterator gIter = groupMembers.iterator();
                while(gIter.hasNext()) {
                    String name = (String)gIter.next();
                    if(members.contains(name) == false) {
                        allMatch = false;
                        break;
                    }
                }
                if(allMatch)
                    return group;
            }
        }
        return null;
    }

    public boolean isGroupMember(String groupName, String entityName) {
        EntityGroup group = m_domainVersion.getEntityGroup(groupName);
        if(group != null && group.hasMember(entityName)) {
            return true;
        }
        return false;
    }

    /**
     * For a group, its first listed member stands in for it. Any other name is returned unchanged,
     * without checking that an entity of that name exists.
     */
    public String getEntityName(String objName) {
        String entityName = null;
        EntityGroup group = m_domainVersion.getEntityGroup(objName);
        if(group != null) {
            Collection members = group.getMembers();
            if(members == null || members.size() == 0)
                return null;
            entityName = (String)members.iterator().next();
        } else {
            entityName = objName;
        }
        return entityName;
    }

    //'last' element in key could be either string --- object name or a group of objects represented by their names
    public String getOwnerName(ObjectFactParamKey pKey) {
        // Uses the key's last object name. When that is a member list, the group with exactly
        // those members is looked up, and the result is null if none matches.
        Object lastName = pKey.getObjectNames().lastElement();
        if(lastName instanceof String) {
            return (String)lastName;
        }
        EntityGroup group = getEntityGroup((Vector)lastName);
        return (group == null ? null : group.getName());
    }

    /**
     * Process-start rules are stored under a key made of EVENT_BEFORE_PROCESS_STARTED and the
     * process name. This gathers the rules of every process into one collection.
     */
    public Collection getProcessRules() {
        Vector procRules = new Vector();
        Map procDefs = m_domainVersion.getProcessDefinitions();
        Iterator iter = procDefs.keySet().iterator();
        while(iter.hasNext()) {
            String procName = (String)iter.next();
            BusinessRuleKey brk = new BusinessRuleKey(EventType.EVENT_BEFORE_PROCESS_STARTED, procName);
            RuleCollection rc = m_domainVersion.getRuleCollection(brk);
            if(rc != null)
                procRules.addAll(rc.getAllElements());
        }
        return procRules;
    }
    /**
     * Complement of getProcessRules: every rule-collection key except the process-start ones.
     */
    public Collection getAllRuleCollectionKeys() {
        Map ruleCollections = m_domainVersion.getRuleCollections();
        Vector keysCol = new Vector();
        Iterator iter = ruleCollections.keySet().iterator();
        while(iter.hasNext()) {
            BusinessRuleKey brk = (BusinessRuleKey)iter.next();
            if(brk.getEventType() != EventType.EVENT_BEFORE_PROCESS_STARTED) { //only non-process rules
                keysCol.add(brk);
            }
        }
        return keysCol;
    }

    /**
     * True as soon as one process-start rule of the process contains a UI action according to
     * RuleUtils.hasUIAction.
     */
    public boolean hasUIActions(String processName) {
        RuleCollection rc = m_domainVersion.getRuleCollection(new BusinessRuleKey(EventType.EVENT_BEFORE_PROCESS_STARTED, processName));
        if(rc == null)
            return false;
        Iterator iter = rc.getAllElements().iterator();
        while(iter.hasNext()) {
            Rule rule = (Rule)iter.next();
            if(RuleUtils.hasUIAction(rule, m_domainVersion))
                return true;
        }
        return false;
    }

    /**
     * Picks the attribute owner from a description made by analysePath. With one object name, the
     * owner is the object itself, or the first valid member for a group. With a longer path ending
     * at an attribute, it is the last object reached. With a path ending at a reference
     * (m_attrName null), it is the second-to-last object, searched for the last reference name.
     * Group entries on a path use their first member. If nothing is found, reserved attributes are
     * searched by m_attrName.
     */
    public EntityAttribute findAttribute(ObjectDescription od) {
        Collection attrs = null;
        String attrName = od.m_attrName;
        if(od.m_objectNames.size() == 1) { //single object or group
            if(od.m_entityDef != null) {
                attrs = od.m_entityDef.getAttributes();
            } else if(od.m_group != null) {
                IEntityDefinition firstMember = getFirstValidMember(od.m_group);
                attrs = firstMember.getAttributes();
            } else if(od.m_notDef != null) {
                attrs = od.m_notDef.getAttributes();
            }
        } else { //path
            Object lastName = null;
            // Example: Order.Customer yields m_attrName null and objectNames [Order, Customer], so
            // Customer is searched among Order's attributes.
            if(od.m_attrName == null) {
                lastName = od.m_objectNames.get(od.m_objectNames.size()-2);
                attrName = (String)od.m_refAttrNames.lastElement();
            } else {
                lastName = od.m_objectNames.lastElement();
            }
            String entityName = null;
            if(lastName instanceof String) {
                entityName = (String)lastName;
            } else {
                entityName = (String)((Vector)lastName).firstElement();
            }
            IEntityDefinition def = m_domainVersion.getEntityDefinition(entityName);
            if(def != null)
                attrs = def.getAttributes();
        }
        EntityAttribute ea = null;
        if(attrs != null && attrName != null) {
            ea = (EntityAttribute)ConfigurationModelUtils.findElementByName(attrs, attrName);
            if(ea == null) {
                ea = (EntityAttribute)ConfigurationModelUtils.findElementByName(EntityImpl.getReservedAttributes().values(), od.m_attrName);
            }
        }

        return ea;
    }

    /**
     * A group query is only checked for mixing external and native members, and is then accepted;
     * a query on an external entity is accepted as is. For a native entity, every attribute path
     * that goes beyond the object name is analysed. The query is rejected if any object on such a
     * path, including group members, is external. analysePath errors propagate to the caller.
     */
    public void validateQuery(Query query) throws Exception {
        //1. cannot mix external and all other objects
        String queryOnName = query.getQueryOnName();
        EntityGroup group = m_domainVersion.getEntityGroup(queryOnName);
        if(group != null) {
            Collection members = group.getMembers();
            if(members == null)
                return;
            boolean hasNative = false;
            boolean hasExternal = false;
            Iterator iter = members.iterator();
            // Example: members [Native1, Ext1] throw when Ext1 is reached, while [Ext1, Ext2]
            // pass.
            while(iter.hasNext()) {
                String member = (String)iter.next();
                if(isExternalEntity(member)) {
                    if(hasNative) {
                        throw new Exception("Query cannot use a group that has both objects persisted externally and natively");
                    }
                    hasExternal = true;
                } else { //native
                    if(hasExternal) {
                        throw new Exception("Query cannot use a group that has both objects persisted externally and natively");
                    }
                    hasNative = true;
                }
            }
            return;
        }
        if(isExternalEntity(queryOnName)) {
            return;
        }
        HashSet attrPaths = query.getAttributePaths();
        if(attrPaths == null)
            return;
        Iterator iter = attrPaths.iterator();
        while(iter.hasNext()) {
            String attrPath = (String)iter.next();
            // Paths that name only the queried object leave no remainder and need no check.
            String remainder = SQLQueryStringBuilder.stripEntityOrGroupName(attrPath, queryOnName, m_domainVersion);
            if(remainder == null || remainder.length() == 0)
                continue;
            // Renames are not consulted here, so a path using a stale name fails analysis.
            ObjectDescription od = analysePath(attrPath, null, null);
            if(od == null || od.m_objectNames == null)
                continue;
            Iterator it = od.m_objectNames.iterator();
            while(it.hasNext()) {
                Object o = it.next();
                if(o instanceof String) {
                    if(isExternalEntity((String)o)) {
                        throw new Exception("Query may not contain references to objects stored in non-Aware IM databases");
                    }
                } else if(o instanceof Collection) {
                    Collection c = (Collection)o;
                    Iterator cit = c.iterator();
                    while(cit.hasNext()) {
                        String name = (String)cit.next();
                        if(isExternalEntity(name)) {
                            throw new Exception("Query may not contain references to objects stored in non-Aware IM databases");
                        }
                    }
                }
            }
        }
    }

    /**
     * Group names resolve to their first member's attributes.
     */
    public EntityAttribute findAttribute(String objName, String attrName) {
        String entName = getEntityName(objName);
        IEntityDefinition refDef = m_domainVersion.getEntityDefinition(entName);
        if(refDef == null)
            return null;
        return (EntityAttribute)ConfigurationModelUtils.findElementByName(refDef.getAttributes(), attrName);
    }

    /**
     * Names come from getAttributeNames for an entity or getCommonAttributeNames for a group, both
     * without references. The attribute objects are looked up in the owner entity, which is the
     * first member for a group, and names not found there are skipped. retSize -1 means no limit.
     * Returns null rather than an empty Vector.
     */
    public Vector getAttributesToShowInQueryResults(String objName, AccessLevel acl, int retSize) {
        Collection attrNames = null;
        String attrOwnerName = null;
        IEntityDefinition def = m_domainVersion.getEntityDefinition(objName);
        if(def != null) {
            attrOwnerName = objName;
            attrNames = getAttributeNames(objName, false, false, false, true);
        } else {
            EntityGroup group = m_domainVersion.getEntityGroup(objName);
            if(group == null)
                return null;
            Collection members = group.getMembers();
            if(members == null || members.size() == 0)
                return null;
            attrNames = getCommonAttributeNames(objName, false, false, false, true);
            attrOwnerName = (String)members.iterator().next();
            def = m_domainVersion.getEntityDefinition(attrOwnerName);
        }
        if(attrNames == null)
            return null;
        Collection attrs = def.getAttributes();
        Vector results = new Vector();
        int i = 0;
        Iterator iter = attrNames.iterator();
        while(iter.hasNext()) {
            String attrName = (String)iter.next();
            EntityAttribute ea = (EntityAttribute)ConfigurationModelUtils.findElementByName(attrs, attrName);
            if(ea == null)
                continue;
            if(canShowAttributeInQueryResults(ea, attrOwnerName, acl) == false)
                continue;
            // Because of the short-circuit, i counts only when a limit is set. With retSize 10,
            // the first ten attributes that pass the filters are kept and later ones are skipped.
            if(retSize == -1 || i++ < retSize)
                results.add(ea);
        }
        return results.size() > 0 ? results : null;
    }

    /**
     * Excluded: references, attributes the access level hides (when acl is given), complex types
     * other than documents and pictures, and password-encrypted attributes.
     */
    public boolean canShowAttributeInQueryResults(EntityAttribute ea, String entityName, AccessLevel acl) {
        DOType type = ea.getType();
        String attrName = ea.getName();
        if(ea.isReference() || (acl != null && acl.isAttributeAccessible(entityName, attrName) == false) ||
           (type.isPrimitive() == false) && EntityAttributeType.isDocumentOrPictureType(type) == false) {
            return false;
        }
        if(ea.isPwdEncrypted())
            return false;
        return true;
    }

    /**
     * Builds one ColumnDescription per display option, in option order. With no options, up to ten
     * attributes from getAttributesToShowInQueryResults are used with default options. Options
     * naming unknown attributes are dropped, and so are Picture and Document columns in tree
     * display, so the result can be shorter than the options array. groupName only affects labels.
     */
    public Vector getEntityColumnDescrsToDisplay(AttributeDisplayOptions[] ad, String entityName, String groupName, boolean treeDisplay, AccessLevel acl) {
        IEntityDefinition def = m_domainVersion.getEntityDefinition(entityName);
        Collection attrs = null;
        if(def == null || (attrs = def.getAttributes()) == null)
            return null;

        AttributeDisplayOptions[] attrsToDisplay = ad;
        if(ad == null || ad.length == 0) {  //first 10 attributes
            Collection randomAttrs = getAttributesToShowInQueryResults(entityName, acl, 10);
            if(randomAttrs != null && randomAttrs.size() > 0) {
                attrsToDisplay = new AttributeDisplayOptions[randomAttrs.size()];
                int i = 0;
                Iterator iter = randomAttrs.iterator();
                while(iter.hasNext()) {
                    EntityAttribute ea = (EntityAttribute)iter.next();
                    attrsToDisplay[i] = new AttributeDisplayOptions(ea.getName());
                    i++;
                }
            }
        }
        if(attrsToDisplay == null)
            return null;


        Collection groupMembers = null;
        if(groupName != null) {
            EntityGroup group = m_domainVersion.getEntityGroup(groupName);
            if(group != null) {
                groupMembers = group.getMembers();
            }
        }
        Vector colNamesAndTypes = new Vector(attrsToDisplay.length);
        for(int i = 0; i < attrsToDisplay.length; i++) {
            // ID gets a fixed, non-editable Number column with default alignment and no
            // calculation.
            if(attrsToDisplay[i].m_attrName.equals("ID")) { //ID
                colNamesAndTypes.add(new ColumnDescription(attrsToDisplay[i].m_attrName, attrsToDisplay[i].m_attrName, "Number",
                                                           attrsToDisplay[i].m_width, null, false, true, false, false, false, false, null, false,
                                                           null, null, null, null, false, null, false, -1, false, AttributeDisplayOptions.ALIGNMENT_DEFAULT));
            } else if(attrsToDisplay[i].m_calculation != null) { //calculated column
                // Calculated columns take their type from the calculation and keep the calculation
                // type, which makes isSortable false.
                colNamesAndTypes.add(new ColumnDescription(attrsToDisplay[i].m_attrName, attrsToDisplay[i].m_columnLabel != null? attrsToDisplay[i].m_columnLabel :
                                                                                                    attrsToDisplay[i].m_attrName, attrsToDisplay[i].getCalculationBaseConverterType(), attrsToDisplay[i].m_width, null,
                                                                                                    attrsToDisplay[i].m_displayImage, attrsToDisplay[i].m_displayText, attrsToDisplay[i].m_editable, attrsToDisplay[i].m_expandable, attrsToDisplay[i].m_useAttrStyles,
                                                                                                    attrsToDisplay[i].m_hidden, attrsToDisplay[i].m_groupName, attrsToDisplay[i].m_locked,
                                                                                                    attrsToDisplay[i].m_hiddenCondition, attrsToDisplay[i].m_displayFormat, attrsToDisplay[i].m_elemId, attrsToDisplay[i].m_responsiveConditions,
                                                                                                    attrsToDisplay[i].m_summary != null, attrsToDisplay[i].m_headerStyle, attrsToDisplay[i].m_colHeaderVertical,
                                                                                                    attrsToDisplay[i].m_calculationType, attrsToDisplay[i].m_displayBlanksForZeroes, attrsToDisplay[i].m_alignment));
            } else {
                EntityAttribute ea = (EntityAttribute)ConfigurationModelUtils.findElementByName(attrs, attrsToDisplay[i].m_attrName);
                if(ea != null) {
                    GeneralPresentationInfoHandler ph = (GeneralPresentationInfoHandler)ea.getPresentationHandler();
                    String typeName = BaseTypeConverter.getName(ea);
                    // Shortcut attributes are shown with the type name of their underlying type,
                    // obtained through a throwaway attribute.
                    if(typeName.equals("Shortcut")) {
                        try {
                            typeName = BaseTypeConverter.getName(new EntityAttribute("dummy", ea.getType()));
                        } catch(InvalidParameterException ipe) {}
                    } else if(treeDisplay) {
                        if(typeName.equals("Picture") || typeName.equals("Document"))
                            continue;
                    }
                    String label = "";
                    String imageName = null;
                    if(attrsToDisplay[i].m_colNameDisplayImage && ph.m_labelImage != null) {
                        imageName = ph.m_labelImage;
                    }
                    // Label choice: the explicit column label, else the attribute's presentation
                    // label. For a group without an explicit label, the first member whose label
                    // differs switches the title to the attribute name passed through
                    // Utils.insertSpacesBeforeCapitals.
                    if(attrsToDisplay[i].m_colNameDisplayText) {
                        label = attrsToDisplay[i].m_columnLabel != null ? attrsToDisplay[i].m_columnLabel : ph.m_label;
                        if(groupMembers != null && attrsToDisplay[i].m_columnLabel == null) { //get from members
                            Iterator mIter = groupMembers.iterator();
                            while(mIter.hasNext()) {
                                String memberName = (String)mIter.next();
                                IEntityDefinition member = m_domainVersion.getEntityDefinition(memberName);
                                if(member != null) {
                                    EntityAttribute memberAttr = (EntityAttribute)ConfigurationModelUtils.findElementByName(member.getAttributes(), attrsToDisplay[i].m_attrName);
                                    if(memberAttr != null) {
                                        String l = ((GeneralPresentationInfoHandler)memberAttr.getPresentationHandler()).m_label;
                                        if(!label.equals(l)) {
                                            label = Utils.insertSpacesBeforeCapitals(attrsToDisplay[i].m_attrName, true);
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    colNamesAndTypes.add(new ColumnDescription(attrsToDisplay[i].m_attrName, label, typeName, attrsToDisplay[i].m_width, imageName,
                                                               attrsToDisplay[i].m_displayImage, attrsToDisplay[i].m_displayText, attrsToDisplay[i].m_editable, attrsToDisplay[i].m_expandable, attrsToDisplay[i].m_useAttrStyles,
                                                               attrsToDisplay[i].m_hidden, attrsToDisplay[i].m_groupName, attrsToDisplay[i].m_locked,
                                                               attrsToDisplay[i].m_hiddenCondition, attrsToDisplay[i].m_displayFormat, attrsToDisplay[i].m_elemId, attrsToDisplay[i].m_responsiveConditions,
                                                               attrsToDisplay[i].m_summary != null, attrsToDisplay[i].m_headerStyle, attrsToDisplay[i].m_colHeaderVertical, -1, attrsToDisplay[i].m_displayBlanksForZeroes, attrsToDisplay[i].m_alignment));
                }
            }
        }
        return colNamesAndTypes;
    }

    /**
     * Returns null when the path cannot be analysed, since any exception is swallowed, or when it
     * ends at an object rather than an attribute.
     */
    public EntityAttribute getShortcutAttribute(String entityName, String shortcutPath) {
        ObjectDescription od;
        try {
            od = analysePath(entityName + "." + shortcutPath, null, null);
            if(od.m_attrName == null) //path leads to object, not attribute
                return null;
            return findAttribute(od);
        } catch(Exception e) {
        }
        return null;
    }

    /**
     * Returns the first startup presentation, in map iteration order, that is open to the access
     * level (a null or empty list means open to all) and supports the requested platform. Tablet
     * accepts desktop-and-tablets, tablets-only, phones-and-tablets and all. Phone accepts
     * phones-and-tablets, phones-only and all. Any other value is treated as desktop and accepts
     * desktop-and-tablets, desktop-only and all. Each call prints the platform and chosen
     * presentation to standard output.
     */
    public IApplicationPresentation getPresentationForAccessLevel(String aclName, int mobilePlatform) {
        System.out.println("Determining presentation for mobile platform=" + mobilePlatform);
        Map presentations = m_domainVersion.getApplicationPresentations();
        if(presentations == null || presentations.size() == 0)
            return null;
        Iterator iter = presentations.values().iterator();
        while(iter.hasNext()) {
            IApplicationPresentation pres = (IApplicationPresentation)iter.next();
            if(pres.isStartupPresentation()) {
                int presPlatform = pres.getPlatformSupport();
                Collection aclNames = pres.getAccessLevels();
                if(aclNames == null || aclNames.size() == 0 || aclNames.contains(aclName)) {
                    if(mobilePlatform == CommonConstants.MOBILE_PLATFORM_TABLET) {
                        if(presPlatform == IApplicationPresentation.PLATFORM_DESKTOP_AND_TABLETS || presPlatform == IApplicationPresentation.PLATFORM_TABLETS_ONLY
                                || presPlatform == IApplicationPresentation.PLATFORM_ALL || presPlatform == IApplicationPresentation.PLATFORM_PHONES_AND_TABLETS) {
                            System.out.println("1. Picked presentation " + pres.getName());
                            return pres;
                        }
                    } else if(mobilePlatform == CommonConstants.MOBILE_PLATFORM_PHONE) {
                        if(presPlatform == IApplicationPresentation.PLATFORM_PHONES_AND_TABLETS || presPlatform == IApplicationPresentation.PLATFORM_ALL || presPlatform == IApplicationPresentation.PLATFORM_PHONES_ONLY) {
                            System.out.println("2. Picked presentation " + pres.getName());
                            return pres;
                        }
                    } else {
                        if(presPlatform == IApplicationPresentation.PLATFORM_DESKTOP_AND_TABLETS || presPlatform == IApplicationPresentation.PLATFORM_DESKTOP_ONLY
                                || presPlatform == IApplicationPresentation.PLATFORM_ALL) {
                            System.out.println("4. Picked presentation " + pres.getName());
                            return pres;
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Related means equal names, an entity belonging to the other name's group, or two groups
     * sharing at least one member. Two different entity names are never related.
     */
    public boolean areRelated(String objName1, String objName2) {
        if(objName1.equals(objName2))
            return true;
        EntityGroup objGroup1 = m_domainVersion.getEntityGroup(objName1);
        EntityGroup objGroup2 = m_domainVersion.getEntityGroup(objName2);
        if(objGroup1 != null && objGroup2 == null) { //group 1 must contain objName2 entity
            return objGroup1.hasMember(objName2);
        } else if(objGroup1 == null && objGroup2 != null) { //group 2 must contain objName1 entity
            return objGroup2.hasMember(objName1);
        } else if(objGroup1 != null && objGroup2 != null) {
            Collection members = objGroup1.getMembers();
            Iterator iter = members.iterator();
            while(iter.hasNext()) {
                String member = (String)iter.next();
                if(objGroup2.hasMember(member))
                    return true;
            }
            return false;
        }
        return false; //two different names that are not groups
    }

    //first element in key could be either string --- object name or a group of objects represented by their names
    public IEntityServiceDefinition getEntityServiceDefinition(ObjectFactParamKey serviceProviderKey, String serviceName) {
        // For a group key, the first member provides the service definition; a missing entity
        // gives null.
        Object firstName = serviceProviderKey.getObjectName();
        String spName = null;
        if(firstName instanceof String) {
            spName = (String)firstName;
        } else {
            spName = (String)((Vector)firstName).firstElement();
        }
        IEntityDefinition def = m_domainVersion.getEntityDefinition(spName);
        if(def == null)
            return null;
        return def.getServiceDefinition(serviceName);
    }

    /**
     * Parameter type names are resolved to entity definitions in order, and any missing one aborts
     * with DomainException. Discovered services also carry an entity reply, return attribute, URL
     * and nested entities, and never a notification reply. Other services may carry a notification
     * reply.
     */
    public ServiceDescription toServiceDescription(IEntityServiceDefinition sdef) throws DomainException {
        String serviceName = sdef.getName();
        IEntityDefinition[] params = null;
        Collection paramTypes = sdef.getParameterTypes();
        if(paramTypes != null && paramTypes.size() > 0) {
            params = new IEntityDefinition[paramTypes.size()];
            int i = 0;
            Iterator iter = paramTypes.iterator();
            while(iter.hasNext()) {
                String entityName = (String)iter.next();
                IEntityDefinition def = m_domainVersion.getEntityDefinition(entityName);
                if(def == null) { //must be present at this point
                    throw new DomainException("Business object " + entityName + " is not found in business space version");
                }
                params[i] =  def;
                i++;
            }
        }

        if(sdef.wasDiscovered()) {
            ServiceDescription sd = new ServiceDescription(serviceName, sdef.getDescription(), params, null, sdef.getRESTSettings());
            String replyName = sdef.getEntityReplyName();
            if(replyName != null) {
                IEntityDefinition def = m_domainVersion.getEntityDefinition(replyName);
                if(def == null) { //must be present at this point
                    throw new DomainException("Object " + replyName + " is not found in business space version");
                }
                sd.setEntityReply(def);
            }
            // Discovered services are cast to EntityServiceDefinitionImpl; any other
            // implementation throws ClassCastException here.
            EntityServiceDefinitionImpl esdi = (EntityServiceDefinitionImpl)sdef;
            sd.setReturnAttrName(esdi.getReturnAttrName());
            sd.setURL(esdi.getURL());
            Collection nested = esdi.getNestedEntityNames();
            if(nested != null && nested.size() > 0) {
                IEntityDefinition[] nestedDefs = new IEntityDefinition[nested.size()];
                int i = 0;
                Iterator iter = nested.iterator();
                while(iter.hasNext()) {
                    String name = (String)iter.next();
                    IEntityDefinition def = m_domainVersion.getEntityDefinition(name);
                    if(def == null) { //must be present at this point
                        throw new DomainException("Object " + name + " is not found in business space version");
                    }
                    nestedDefs[i] = def;
                    i++;
                }
                sd.setNestedEntities(nestedDefs);
            }
            return sd;
        }

        INotificationDefinition reply = null;
        String replyName = sdef.getServiceReplyName();
        if(replyName != null) {
            reply = m_domainVersion.getNotificationDefinition(replyName);
            if(reply == null) { //must be present at this point
                throw new DomainException("Notification " + replyName + " is not found in business space version");
            }
        }

        return new ServiceDescription(serviceName, sdef.getDescription(), params, reply, sdef.getRESTSettings());
    }

    /**
     * Entity presentations, else group presentations; null when the name is neither.
     */
    public Collection getPresentations(String objName) {
        Collection presentations = null;
        IEntityDefinition def = m_domainVersion.getEntityDefinition(objName);
        if(def != null) {
            presentations = def.getPresentations();
        } else {
            EntityGroup group = m_domainVersion.getEntityGroup(objName);
            if(group != null)
                presentations = group.getPresentations();
        }
        return presentations;
    }

    //return entity or group name on which this presentation can be found
    public String hasPresentation(String entityName, String presName) {
        // Looks on the entity first, then on each group containing it in group map order, and
        // returns the name of the owner where presName was found. Only entity names are accepted:
        // a group name as entityName gives null.
        if(entityName == null)
            return null;
        IEntityDefinition def = m_domainVersion.getEntityDefinition(entityName);
        if(def == null)
            return null;
        if(ConfigurationModelUtils.findElementByName(def.getPresentations(), presName) != null) { //local presentation
            return entityName;
        }
        Collection groupNames = new DomainVersionHelper(m_domainVersion).getGroupNames(entityName);
        if(groupNames == null)
            return null;
        Iterator iter = groupNames.iterator();
        while(iter.hasNext()) {
            String groupName = (String)iter.next();
            EntityGroup group = m_domainVersion.getEntityGroup(groupName);
            if(group != null) {
                if(ConfigurationModelUtils.findElementByName(group.getPresentations(), presName) != null)
                    return groupName;
            }
        }
        return null;
    }

    /**
     * Returns null when neither an entity nor a group matches, or when the presentation name is
     * absent.
     */
    public DataPresentationTemplate getPresentation(String entityOrGroupName, String presName) {
        IEntityDefinition def = m_domainVersion.getEntityDefinition(entityOrGroupName);
        if(def == null) {
            EntityGroup group = m_domainVersion.getEntityGroup(entityOrGroupName);
            if(group == null)
                return null;
            return (DataPresentationTemplate)ConfigurationModelUtils.findElementByName(group.getPresentations(), presName);
        }
        return (DataPresentationTemplate)ConfigurationModelUtils.findElementByName(def.getPresentations(), presName);
    }

    /**
     * For a group, a form of the first member is kept when every member with an entity definition
     * has a form of the same name; undefined members do not veto. The returned objects are the
     * first member's forms. Example: members A{Edit, View} and B{Edit} give [A's Edit].
     */
    public Collection getForms(String objName) {
        IEntityDefinition def = m_domainVersion.getEntityDefinition(objName);
        if(def == null) {
            EntityGroup group = m_domainVersion.getEntityGroup(objName);
            if(group == null)
                return null;
            Collection members = group.getMembers();
            if(members == null || members.size() == 0)
                return null;
            String firstMember = (String)members.iterator().next();
            IEntityDefinition firstMemberDef = m_domainVersion.getEntityDefinition(firstMember);
            if(firstMemberDef == null)
                return null;
            Collection firstMemberForms = firstMemberDef.getForms();
            if(firstMemberForms == null)
                return null;
            Vector results = new Vector();
            for(Iterator it = firstMemberForms.iterator(); it.hasNext(); ) {
                EntityForm form = (EntityForm)it.next();
                String formName = form.getName();
                boolean allHaveIt = true;
                for(Iterator iter = members.iterator(); iter.hasNext(); ) {
                    String member = (String)iter.next();
                    IEntityDefinition memberDef = m_domainVersion.getEntityDefinition(member);
                    if(memberDef != null) {
                        if(ConfigurationModelUtils.findElementByName(memberDef.getForms(), formName) == null) {
                            allHaveIt = false;
                            break;
                        }
                    }
                }
                if(allHaveIt)
                    results.add(form);
            }
            return results;

        } else {
            return def.getForms();
        }
    }

    /**
     * Looks only at entity forms, so group names return null.
     */
    public EntityFormSection getFormSection(String entityName, String formName, String sectionName) {
        IEntityDefinition def = m_domainVersion.getEntityDefinition(entityName);
        if(def == null)
            return null;

        EntityForm form = (EntityForm)ConfigurationModelUtils.findElementByName(def.getForms(), formName);
        if(form == null)
            return null;

        return (EntityFormSection)ConfigurationModelUtils.findElementByName(form.getFormSections(), sectionName);
    }

    public AbstractPresentationInfoHandler getPresentationHandler(String entityName, String attrName, String formName, String sectionName) {
        IEntityDefinition def = m_domainVersion.getEntityDefinition(entityName);
        if(def == null)
            return null;
        EntityAttribute attr = (EntityAttribute)ConfigurationModelUtils.findElementByName(def.getAttributes(), attrName);
        if(attr == null)
            return null;
        return getPresentationHandler(def, attr, formName, sectionName);
    }

    public AbstractPresentationInfoHandler getPresentationHandler(String entityName, EntityAttribute attr, String formName, String sectionName) {
        IEntityDefinition def = m_domainVersion.getEntityDefinition(entityName);
        if(def == null)
            return null;
        return getPresentationHandler(def, attr, formName, sectionName);
    }

    /**
     * Form sections can override an attribute's presentation. When the section cell holds one, it
     * is swapped into the attribute, the handler is built, and the old string is restored in
     * finally, so the attribute is left as it was even if building fails. Without an override, the
     * attribute's own handler is returned.
     */
    public AbstractPresentationInfoHandler getPresentationHandler(IEntityDefinition def, EntityAttribute attr, String formName, String sectionName) {
        FormSectionLayout.AttributeAndPresentation ap = getAttributeAndPresentation(def, attr, formName, sectionName);
        AbstractPresentationInfoHandler result = null;
        if(ap != null && ap.m_presentation != null) {
            String oldPres = attr.getPresentationString();
            try {
                attr.setPresentationInfo(ap.m_presentation);
                result = attr.getPresentationHandler();
            } finally {
                attr.setPresentationInfo(oldPres);
            }
        } else {
            result = attr.getPresentationHandler();
        }
        return result;
    }

    /**
     * No form name gives null. A null section name picks the form's first section.
     */
    public FormSectionLayout.AttributeAndPresentation getAttributeAndPresentation(IEntityDefinition def, EntityAttribute attr, String formName, String sectionName) {
        FormSectionLayout.AttributeAndPresentation ap = null;
        String attrName = attr.getName();
        if(formName != null) {
            EntityForm form = (EntityForm)ConfigurationModelUtils.findElementByName(def.getForms(), formName);
            if(form != null) {
                EntityFormSection efs = (sectionName == null ? form.getSection(0) : form.getSection(sectionName));
                if(efs != null)
                    ap = efs.getAttributeCell(attrName);
            }
        }
        return ap;
    }

    /**
     * Decides by operation type. Query and process runs need the operand to be accessible;
     * documents need it unless the operand is empty. Edit and view on a group need every member to
     * be accessible, and create checks the operand entity. Delete with operand null or "true"
     * needs delete rights on the object, or on every group member; any other operand value allows
     * it. Types not listed are unrestricted.
     */
    public boolean isOperationAllowed(PanelOperation efo, String objName, AccessLevel accessLevel) {
        EntityGroup group = m_domainVersion.getEntityGroup(objName);
        Collection members = (group == null ? null : group.getMembers());
        int type = efo.getType();
        String operand = efo.getOperand();
        if(type == PanelOperation.RUN_QUERY) {
            if(operand != null && accessLevel.isQueryAccessible(operand))
                return true;
        } else if(type == PanelOperation.START_PROCESS) {
            if(operand != null && accessLevel.isProcessAccessible(operand))
                return true;
        } else if(type == PanelOperation.CREATE_DOCUMENT) {
            if(operand == null || operand.length() == 0 || accessLevel.isDocumentAccessible(operand))
                return true;
        } else if(type == PanelOperation.EDIT_OBJECT || type == PanelOperation.VIEW_OBJECT
                    || type == PanelOperation.CREATE_OBJECT) {
            String entityName = (type == PanelOperation.CREATE_OBJECT ? operand : objName);
            if(members != null && type != PanelOperation.CREATE_OBJECT) {
                Iterator mIter = members.iterator();
                while(mIter.hasNext()) {
                    String member = (String)mIter.next();
                    if(accessLevel.isEntityAccessible(member) == false)
                        return false;
                }
                return true;
            } else {
                if(accessLevel.isEntityAccessible(entityName))
                    return true;
            }
        } else if(type == PanelOperation.DELETE_OBJECT) {
            if(operand == null || operand.equalsIgnoreCase("true")) {
               if(members != null) {
                   Iterator mIter = members.iterator();
                   while(mIter.hasNext()) {
                       String member = (String)mIter.next();
                       if(accessLevel.isEntityDeletable(member) == false)
                           return false;
                   }
                   return true;
               } else {
                   if(accessLevel.isEntityDeletable(objName))
                       return true;
               }
            } else
                return true;
        } else
            return true; //no restriction
        return false;
    }

    public DataPresentationTemplate findPresentationTemplate(String templateName, String templateOwner) {
        Collection presentations = getPresentations(templateOwner);
        if(presentations == null)
            return null;
        Iterator iter = presentations.iterator();
        while(iter.hasNext()) {
            DataPresentationTemplate template = (DataPresentationTemplate)iter.next();
            if(template.getName().equals(templateName))
                return template;
        }
        return null;
    }

    public boolean nameExists(String objName, boolean includeNotifs) {
        if(m_domainVersion.getEntityDefinition(objName) != null) {
            return true;
        }
        if(m_domainVersion.getEntityGroup(objName) != null) {
            return true;
        }
        if(includeNotifs && m_domainVersion.getNotificationDefinition(objName) != null) {
            return true;
        }
        return false;
    }

    public Collection getGroupNames(String entityName) {
        Vector results = new Vector();
        Map groups = m_domainVersion.getEntityGroups();
        Iterator iter = groups.values().iterator();
        while(iter.hasNext()) {
            EntityGroup group = (EntityGroup)iter.next();
            if(group.hasMember(entityName))
                results.add(group.getName());
        }
        return results.size() > 0 ? results : null;
    }

    //given entity or group returns all processes that accept this object as their parameter (sorted by name)
    public Collection getApplicableProcesses(String objName) {
        // Only processes with exactly one parameter are considered. For an entity, processes
        // taking that entity or a group containing it match. For a group, processes taking the
        // group itself or any of its members match. Example: group G{A, B} and processes P1(A),
        // P2(G), P3(B): A gives P1, P2, and G gives P1, P2, P3. Names are returned sorted.
        Vector names = new Vector();
        boolean groupName = false;
        EntityGroup group = m_domainVersion.getEntityGroup(objName);
        if(group != null) {
            groupName = true;
            Collection members = group.getMembers();
            if(members != null) {
                Iterator mIter = members.iterator();
                while(mIter.hasNext()) {
                    String member = (String)mIter.next();
                    names.add(member);
                }
            }
        } else
            names.add(objName);

        TreeMap procNames = new TreeMap(); //removed duplicates and ordered names
        Map processes = m_domainVersion.getProcessDefinitions();
        if(processes == null || processes.size() <= 0)
            return procNames.values();
        Iterator iter = processes.values().iterator();
        while(iter.hasNext()) {
            IProcessDefinition procDef = (IProcessDefinition)iter.next();
            String procName = procDef.getName();
            Collection paramTypes = procDef.getParameterTypes();
            if(paramTypes != null && paramTypes.size() == 1) { //only one parameter
                String param = (String)paramTypes.iterator().next();
                EntityGroup g = m_domainVersion.getEntityGroup(param);
                if(g != null) { //a group
                    if(groupName) { //we are looking for a process accepting the same group
                        if(objName.equals(param))
                            procNames.put(procName, procName);
                    } else { //a process accepting a group that contains this entity is added too
                        Collection members = g.getMembers();
                        if(members != null) {
                            Iterator mIter = members.iterator();
                            while(mIter.hasNext()) {
                                String member = (String)mIter.next();
                                if(member.equals(objName)) {
                                    procNames.put(procName, procName);
                                    break;
                                }
                            }
                        }
                    }
                } else { //an entity
                    if(names.contains(param))
                        procNames.put(procName, procName);
                }
            }
        } //end of main loop

        return procNames.values();
    }

    //filter menu - remove items that are not accessible and empty submenus
    public static BASMenu filterMenu(BASMenu menu, AccessLevel acl) {
        // Works on a deep copy, so the caller's menu is unchanged. Pass one removes items that
        // have parameters, none of which the access level permits; items without parameters are
        // kept. Pass two removes folders left with no children.
        BASMenu resultingMenu = menu.deepCopy();
        Collection items = resultingMenu.getAllItems();
        Iterator iter = items.iterator();
        while(iter.hasNext()) {
            BASMenu.BASMenuItem item = (BASMenu.BASMenuItem)iter.next();
            int type = item.getType();
            String[] params = item.getParams();
            if(params != null && params.length > 0) {
                boolean allNotAccessible = true;
                for(int i = 0; i < params.length; i++) {
                    if(type == BASMenu.MENU_ITEM_TYPE_CREATE_ENTITY) { //the first parameters may be true/false flags rather than object names
                        // Example: params [true, false, Order] use the flag format, so only Order
                        // (index 2 onward) is checked for creation rights; in [Order, Customer],
                        // every parameter is an entity name.
                        boolean newFormat = (params[0].equals("true") || params[0].equals("false"));
                        if(!newFormat || i > 1) {
                            if(acl.canCreateEntity(params[i])) {
                                allNotAccessible = false;
                                break;
                            }
                        }
                    } else if(type != BASMenu.MENU_ITEM_TYPE_EXPORT && type != BASMenu.MENU_ITEM_TYPE_IMPORT) {
                        // Export and import items fall to the final else and are kept if any
                        // parameter entity is accessible. Item types not handled here are always
                        // kept.
                        if(type == BASMenu.MENU_ITEM_TYPE_RUN_QUERY) {
                            if(acl.isQueryAccessible(params[i])) {
                                allNotAccessible = false;
                                break;
                            }
                        } else if(type == BASMenu.MENU_ITEM_TYPE_START_PROCESS) {
                            if(acl.isProcessAccessible(params[i])) {
                                allNotAccessible = false;
                                break;
                            }
                        } else if(type == BASMenu.MENU_ITEM_TYPE_SHOW_ALL_OBJECTS) {
                            if(acl.isEntityAccessible(params[i])) {
                                allNotAccessible = false;
                                break;
                            }
                        } else {
                            allNotAccessible = false;
                            break;
                        }
                    } else {
                        if(acl.isEntityAccessible(params[i])) {
                            allNotAccessible = false;
                            break;
                        }
                    }
                }
                if(allNotAccessible) {
                    resultingMenu.removeItem(item);
                }
            }
        }
        
        // The items are fetched again after the removals, so folders emptied by pass one are seen
        // with their current children.
        items = resultingMenu.getAllItems(); //rebuild menu in case some item had children
        Iterator iter1 = items.iterator();
        while(iter1.hasNext()) {
            BASMenu.BASMenuItem item = (BASMenu.BASMenuItem)iter1.next();
            if(item.getType() == BASMenu.MENU_ITEM_TYPE_FOLDER && item.getChildren().size() == 0) {
                resultingMenu.removeItem(item);
            }
        }
        return resultingMenu;
    }

    /**
     * Builds the key for a reference from its owner. Path names are [owner, attribute]. Object
     * names are [owner, referred name], where a referred group appears as its member collection,
     * which is the String-or-Collection form that getOwnerName expects.
     */
    public ObjectFactParamKey createReferenceKey(String refOwnerName, EntityAttribute refAttr) {
        Vector pathNames = new Vector(2);
        pathNames.add(refOwnerName);
        pathNames.add(refAttr.getName());


        Vector objNames = new Vector(2);
        objNames.add(refOwnerName);
        String refName = refAttr.getReferredName();
        EntityGroup group = m_domainVersion.getEntityGroup(refName);
        if(group != null) {
            objNames.add(group.getMembers());
        } else {
            objNames.add(refName);
        }

        return new ObjectFactParamKey(pathNames, objNames, WSContextInfo.CONTEXT_NONE);
    }

    //sorted names of non-temporary entities that can be picked or created at the given access level
    public Collection getEntityNames(boolean forCreation, AccessLevel acl) {
        // A TreeMap keyed by name sorts the result and drops duplicates. Temporary entities are
        // left out, and forCreation selects the creation check instead of the accessibility check.
        Map entitiesMap = m_domainVersion.getEntityDefinitions();
        TreeMap namesCol = new TreeMap();
        Iterator iter = entitiesMap.values().iterator();
        while(iter.hasNext()) {
            IEntityDefinition def = (IEntityDefinition)iter.next();
            String entityName = def.getName();
            if(isTemporaryEntity(def))
                continue;
            if(forCreation == false && acl.isEntityAccessible(entityName) == false) { //check access for picking
                continue;
            }
            if(forCreation && acl.canCreateEntity(entityName) == false) { //check creation permission
                continue;
            }
            namesCol.put(entityName, entityName);
        }
        return namesCol.values(); //sort by values
    }

    /**
     * A group qualifies when at least one member is among the entity names getEntityNames allows
     * in the same mode; groups keep map order.
     */
    public Collection getGroupNames(boolean forCreation, AccessLevel acl) {
        Collection entityNames = getEntityNames(forCreation, acl);
        Map groups = m_domainVersion.getEntityGroups();
        Vector results = new Vector();
        if(groups != null) {
            Iterator iter = groups.values().iterator();
            while(iter.hasNext()) {
               EntityGroup group = (EntityGroup)iter.next();
               Collection members = group.getMembers();
               boolean hasAvailable = false;
               if(members != null) {
                   Iterator mIter = members.iterator();
                   while(mIter.hasNext()) {
                       String member = (String)mIter.next();
                       if(entityNames.contains(member)) {
                           hasAvailable = true;
                           break;
                       }
                   }
               }
               if(hasAvailable) {
                   results.add(group.getName());
               }
            }
            return results;
        }
        return results;
    }

    //return names of forms that can be queried
    public Collection getFormsForSearch(String entityName, AccessLevel acl) {
        // Excludes forms with wizard navigation and forms whose access-level list does not include
        // this level; a form with no list is open to all. Returns sorted names, or null when the
        // entity or its form list is missing.
        IEntityDefinition def = m_domainVersion.getEntityDefinition(entityName);
        if(def == null)
            return null;
        String aclName = acl.getName();
        Collection forms = def.getForms();
        if(forms != null) {
            Vector names = new Vector(forms.size());
            Iterator iter = forms.iterator();
            while(iter.hasNext()) {
                EntityForm form = (EntityForm)iter.next();
                if(form.getWizardStyleNavigation()) //no wizards
                    continue;
                Vector acls = form.getAccessLevels();
                if(acls != null && acls.contains(aclName) == false)
                    continue;
                names.add(form.getName());
            }
            Collections.sort(names);
            return names;
        }
        return null;
    }


    /**
     * Scans presentations (frames, page tabs, menus, tours), default query presentations, entity
     * attributes, forms and presentations, and the text of process-start rules, setting flags on
     * one DVContentsInfo. Every call repeats the full scan.
     */
    public DVContentsInfo getContentsInfo() {
        DVContentsInfo info = new DVContentsInfo();

        Map vps = m_domainVersion.getApplicationPresentations();
        if(vps != null) {
            for(Iterator iter = vps.values().iterator(); iter.hasNext(); ) {
                IApplicationPresentation vp = (IApplicationPresentation)iter.next();
                Collection frames = vp.getFrames();
                if(frames != null) {
                    for(Iterator fIter = frames.iterator(); fIter.hasNext(); ) {
                        ApplicationPresentationImpl.VPFrame frame = (ApplicationPresentationImpl.VPFrame)fIter.next();
                        if(frame.showOnlineModeSwitch()) {
                            info.m_hasMobile = true;
                        }
                        BASPage page = frame.getPage();
                        if(page != null) {
                            Vector tabs = page.getTabs();
                            if(tabs != null) {
                                for(Iterator tIter = tabs.iterator(); tIter.hasNext(); ) {
                                    BASPage.PageTab tab = (BASPage.PageTab)tIter.next();
                                    if(tab.panelVisibilityControl())
                                        info.m_hasUserPrefs = true;
                                    if(tab.getTour() != null)
                                        info.m_hasTours = true;
                                }
                            }
                        }
                        BASMenu menu = frame.getMenu();
                        if(menu != null) {
                            checkMenu(menu, info);
                        }
                    }
                }
                if(vp.getTour() != null)
                    info.m_hasTours = true;
            }
        }

        Map queries = m_domainVersion.getQueries();
        if(queries != null) {
            for(Iterator iter = queries.values().iterator(); iter.hasNext(); ) {
                Query q = (Query)iter.next();
                QueryPresentationInfo qpi = q.getDefaultPresentation();
                if(qpi != null)
                    checkQueryPresentationInfo(qpi, info);
            }
        }

        Map entities = m_domainVersion.getEntityDefinitions();
        if(entities != null) {
            for(Iterator iter = entities.values().iterator(); iter.hasNext(); ) {
                IEntityDefinition ent = (IEntityDefinition)iter.next();
                String entityName = ent.getName();
                Collection attrs = ent.getAttributes();
                // The attribute scan is skipped once both the signature and embedded-spreadsheet
                // flags are set, since it can set nothing else.
                if(!info.m_hasSignature || !info.m_hasEmbeddedSpreadsheets) {
                    for(Iterator ait = attrs.iterator(); ait.hasNext(); ) {
                        EntityAttribute ea = (EntityAttribute)ait.next();
                        if(ea.isSignature()) {
                            info.m_hasSignature = true;
                            continue;
                        }
                        if(EntityAttributeType.isDocumentType(ea.getType())) {
                            String format = ea.getFormat();
                            if(format != null && format.equalsIgnoreCase("EMBS")) {
                                info.m_hasEmbeddedSpreadsheets = true;
                            }
                        }
                    }
                }

                Collection forms = ent.getForms();
                // An entity without a form list also skips the presentation check below, so its
                // presentations do not set m_hasCustomQueries.
                if(forms == null)
                    continue;

                checkForms(forms, info, entityName);

                Collection presentations = ent.getPresentations();
                if(presentations != null && presentations.size() > 0) {
                    info.m_hasCustomQueries = true;
                }
            }
        }

        //check process rules to see if we have OO
        Map rcs = m_domainVersion.getRuleCollections();
        if(rcs != null) {
            // The loop stops once m_hasOfficeOnline is set, which a form scanned earlier may
            // already have done.
            for(Iterator iter = rcs.entrySet().iterator(); iter.hasNext() && info.m_hasOfficeOnline == false; ) {
                Map.Entry entry = (Map.Entry)iter.next();
                BusinessRuleKey brk = (BusinessRuleKey)entry.getKey();
                if(brk.getEventType() == EventType.EVENT_BEFORE_PROCESS_STARTED) {
                    RuleCollection rc = (RuleCollection)entry.getValue();
                    for(Iterator rit = rc.getAllElements().iterator(); rit.hasNext(); ) {
                        Rule rule = (Rule)rit.next();
                        String ruleStr = rule.getRuleString();
                        // Matches the upper-cased text " IN OO ". A match at position 0 is not
                        // counted, because the test is > 0.
                        if(ruleStr.toUpperCase().indexOf(" IN OO ") > 0) {
                            info.m_hasOfficeOnline = true;
                            break;
                        }
                    }
                }
            }
        }

        // Any tour also marks user preferences, as the m_hasUserPrefs field note lists tours among
        // them.
        if(info.m_hasTours) //has tours, so has user preferences
            info.m_hasUserPrefs = true;

        return info;
    }

    /**
     * A list-widget menu counts as mobile outright. Otherwise, the first item that shows a side
     * frame, or a content-panel item with more than two parameters, marks mobile and ends the
     * scan.
     */
    private void checkMenu(BASMenu menu, DVContentsInfo info) {
        if(menu.getWidgetType() == BASMenu.WIDGET_TYPE_LIST) {
            info.m_hasMobile = true;
        } else {
            Collection items = menu.getAllItems();
            if(items != null) {
                for(Iterator mit = items.iterator(); mit.hasNext(); ) {
                    BASMenu.BASMenuItem item = (BASMenu.BASMenuItem)mit.next();
                    int type = item.getType();
                    if(type == BASMenu.MENU_ITEM_TYPE_SHOW_LEFT_FRAME || type == BASMenu.MENU_ITEM_TYPE_SHOW_RIGHT_FRAME) {
                        info.m_hasMobile = true;
                        break;
                    }
                    if(type == BASMenu.MENU_ITEM_TYPE_SHOW_CONTENT_PANEL) {
                        String[] params = item.getParams();
                        if(params != null && params.length > 2) { //more than two parameters are present
                            info.m_hasMobile = true;
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * For each form, resizing options or reorderable sections mark user preferences, and tours and
     * panel operations are checked. Forms without sections are handled as custom HTML forms. For
     * sectioned forms, every attribute placed in the layout has its effective presentation handler
     * inspected.
     */
    private void checkForms(Collection forms, DVContentsInfo info, String entityName) {
        for(Iterator fit = forms.iterator(); fit.hasNext(); ) {
            EntityForm form = (EntityForm)fit.next();
            ResizingOptions ro = form.getResizingOptions();
            boolean reorderable = form.sectionsReorderable();
            if(ro != null || reorderable)
                info.m_hasUserPrefs = true;
            if(ro != null)
                info.m_hasResize = true;
            if(form.getTour() != null)
                info.m_hasTours = true;
            String formName = form.getName();
            checkPanelOperations(form.getPanelOperations(), info);

            Collection sections = form.getFormSections();
            // A form without sections counts as custom only when it has custom HTML; either way,
            // no layout scan follows.
            if(sections == null) {
                if(form.getCustomHTML() != null) {
                    info.m_hasCustomForms = true;
                    checkCustomForm(form, info);
                }
                continue;
            }
            for(Iterator sit = sections.iterator(); sit.hasNext();) {
                EntityFormSection efs = (EntityFormSection)sit.next();
                if(efs.getTour() != null)
                    info.m_hasTours = true;
                FormSectionLayout fsl = efs.getLayout();
                if(fsl == null)
                    continue;
                //collect all attributes on the layout
                Vector attrNames = new Vector();
                // The layout is rows of cells, and each cell can hold several attributes; they are
                // collected here with duplicates allowed.
                Vector rows = fsl.getCells();
                for(Iterator rowIter = rows.iterator(); rowIter.hasNext(); ) {
                    Vector row = (Vector)rowIter.next();
                    for(Iterator cit = row.iterator(); cit.hasNext(); ) {
                        FormSectionLayout.LayoutCell lc = (FormSectionLayout.LayoutCell)cit.next();
                        Vector attrInfo = lc.getAttributesInfo();
                        if(attrInfo != null) {
                            for(Iterator ait = attrInfo.iterator(); ait.hasNext();  ) {
                                FormSectionLayout.AttributeAndPresentation ap = (FormSectionLayout.AttributeAndPresentation)ait.next();
                                attrNames.add(ap.m_attrName);
                            }
                        }
                        if(lc.getType() == FormSectionLayout.LayoutCell.GAUGE_CELL)
                            info.m_hasGauges = true;

                    }
                }

                //check attribute presentations for trees, lightbox, mobile, office online
                String sectionName = efs.getName();
                for(Iterator ait = attrNames.iterator(); ait.hasNext(); ) {
                    String attrName = (String)ait.next();
                    // Uses the form-section override when there is one, so a tree set only on this
                    // form still counts.
                    AbstractPresentationInfoHandler aph = getPresentationHandler(entityName, attrName, formName, sectionName);
                    if(aph instanceof ReferencePresentationInfoHandler) {
                        ReferencePresentationInfoHandler rph = (ReferencePresentationInfoHandler)aph;
                        QueryPresentationInfo qpi = rph.m_embeddedPresentation;
                        if(qpi != null)
                            checkQueryPresentationInfo(qpi, info);
                        if(rph.m_type == ReferencePresentationInfoHandler.TYPE_TREE)
                            info.m_hasTrees = true;
                        if(rph.m_mobilePopup)
                            info.m_hasMobile = true;
                    } else if(aph instanceof PicturePresentationInfoHandler) {
                        PicturePresentationInfoHandler pph = (PicturePresentationInfoHandler)aph;
                        if(pph.m_showLargeOnClick)
                            info.m_hasLightbox = true;
                    } else if(aph instanceof TextPresentationInfoHandler) {
                        TextPresentationInfoHandler tph = (TextPresentationInfoHandler)aph;
                        if(tph.m_mobilePopup)
                            info.m_hasMobile = true;
                    } else if(aph instanceof YNPresentationInfoHandler) {
                        YNPresentationInfoHandler ynph = (YNPresentationInfoHandler)aph;
                        if(ynph.m_isSwitch)
                            info.m_hasMobile = true;
                    } else if(aph instanceof DocPresentationInfoHandler) {
                        DocPresentationInfoHandler dnph = (DocPresentationInfoHandler)aph;
                        if(dnph.m_officeOnlineSupport)
                            info.m_hasOfficeOnline = true;
                    }
                }
            } //end of sections
        }
    }

    /**
     * Custom forms have no layout, so the attributes and operations recorded on the form itself
     * are inspected instead.
     */
    private void checkCustomForm(EntityForm form, DVContentsInfo info) {
        Hashtable attrUsed = form.getAttributesUsed();
        if(attrUsed != null) {
            for(Iterator iter = attrUsed.values().iterator(); iter.hasNext(); ) {
                EntityForm.CustomAttributeProperties cap = (EntityForm.CustomAttributeProperties)iter.next();
                if(cap.m_rpih != null) {
                    QueryPresentationInfo qpi = cap.m_rpih.m_embeddedPresentation;
                    if(qpi != null)
                        checkQueryPresentationInfo(qpi, info);
                }
                if(cap.m_isSwitch)
                    info.m_hasMobile = true;
            }
        }
        Hashtable operUsed = form.getPanelOperationsUsed();
        if(operUsed != null) {
            checkPanelOperations(operUsed.values(), info);
        }
    }

    /**
     * Takes the mobile and data-visualisation flags from DomainVersionImpl, where charts and
     * gauges both count as data visualisation.
     */
    public String replaceTheme(String htmlText, ThemeInfo theme, boolean rtl) {
        DomainVersionImpl dvi = (DomainVersionImpl)m_domainVersion;
        return replaceTheme(htmlText, theme, dvi.hasMobile(), dvi.hasCharts() || dvi.hasGauges(), rtl);
    }

    /**
     * Rewrites stylesheet links in a page template. The line containing kendo.common.min.css is
     * replaced by the theme's common sheet, plus an RTL sheet when rtl is set. The line with
     * kendo.default.min.css is replaced by the main sheet, optionally followed by
     * data-visualisation and mobile sheets. The aware sheet is inserted after the line containing
     * aware.css. A missing common or default marker returns the text as changed so far and skips
     * the later steps; a missing aware.css marker is only reported.
     */
    public static String replaceTheme(String htmlText, ThemeInfo theme, boolean hasMobile, boolean hasDataViz, boolean rtl) {
        String commonPath = theme.getCommonStylePath();
        if(commonPath != null) {
            int idx = htmlText.indexOf("kendo.common.min.css");
            if(idx == -1) {
                System.out.println("Unable to find kendo.common.min.css. Theme will be ignored");
                return htmlText;
            }

            String newLine = "<link rel=\"stylesheet\" href=\"" + commonPath + "\">";
            if(rtl) {
                newLine += "\r\n";
                newLine += "<link rel=\"stylesheet\" href=\"KendoUI/styles/kendo.rtl.min.css\">";
            }
            htmlText = replaceLine(htmlText, idx, newLine);
        }

        String mainPath = theme.getMainStylePath();
        if(mainPath != null) {
            int idx = htmlText.indexOf("kendo.default.min.css");
            if(idx == -1) {
                System.out.println("Unable to find kendo.default.min.css. Theme will be ignored");
                return htmlText;
            }

            String newLine = "<link rel=\"stylesheet\" href=\"" +mainPath + "\">";
            if(hasDataViz) {
                newLine += "\r\n";
                newLine += "<link rel=\"stylesheet\" href=\"KendoUI/styles/kendo.dataviz.min.css\">\r\n";
                String dataVizPath = theme.getDataVizStylePath();
                if(dataVizPath != null) {
                    newLine += "<link rel=\"stylesheet\" href=\"" + dataVizPath + "\">";
                } else {
                    newLine += "<link rel=\"stylesheet\" href=\"KendoUI/styles/kendo.dataviz.default.min.css\">";
                }
            }

            if(hasMobile) {
                // The theme name is the text between "kendo." and the next dot. Example: mainPath
                // KendoUI/styles/kendo.silver.min.css gives silver and adds
                // kendo.silver.mobile.min.css. The prefix must not start at index 0, since kid > 0
                // is required.
                int kid = mainPath.indexOf("kendo.");
                if(kid > 0) {
                    int dotIdx = mainPath.indexOf(".", kid + 6);
                    if(dotIdx > 0) {
                        String themeName = mainPath.substring(kid+6, dotIdx);
                        newLine += "\r\n";
                        newLine += "<link rel=\"stylesheet\" href=\"KendoUI/styles/kendo." + themeName + ".mobile.min.css\">";
                    }
                }
            }

            htmlText = replaceLine(htmlText, idx, newLine);
        }

        String awarePath = theme.getAwareStylePath();
        if(awarePath != null) {
            int idx = htmlText.indexOf("aware.css");
            if(idx == -1) {
                System.out.println("Unable to find aware.css.");
            } else {
                String newLine = "<link rel=\"stylesheet\" href=\"" + awarePath + "\">\r\n";
                // The insertion point is just after the newline that ends the aware.css line. If
                // no newline follows, idx is -1 and the link lands at the very start of the text.
                idx = htmlText.indexOf("\n", idx);
                htmlText = htmlText.substring(0, idx + 1) + newLine + htmlText.substring(idx + 1);
            }
        }

        return htmlText;
    }

    /**
     * Replaces the whole line that contains position idx. The line start is found by scanning back
     * to the previous newline, and the end is the next newline, which is kept. Example: "a\nX
     * kendo\nb" with idx inside the second line gives "a\n" + newLine + "\nb". A carriage return
     * before that newline goes with the old line. If the line is the first in the text, or has no
     * following newline, the text is returned unchanged.
     */
    private static String replaceLine(String htmlText, int idx, String newLine) {
        int lineFirstCharIdx = -1;
        char[] c = htmlText.toCharArray();
        for(int i = idx - 1; i >= 0; i--) {
            if(c[i] == '\n') {
                lineFirstCharIdx = i+1;
                break;
            }
        }
        if(lineFirstCharIdx < 0)
            return htmlText;
        int endIdx = htmlText.indexOf("\n", idx);
        if(endIdx < 0)
            return htmlText;
        return htmlText.substring(0, lineFirstCharIdx) + newLine + htmlText.substring(endIdx);
    }

    /**
     * Only the first matching display kind is flagged: calendar, chart, Gantt, kanban, or a data
     * template. The resizing, tour and operation checks apply in every case. A mobile or
     * scroll-view data template sets both mobile flags; any other data template marks custom
     * queries.
     */
    private void checkQueryPresentationInfo(QueryPresentationInfo qpi, DVContentsInfo info) {
        if(qpi.isCalendar())
            info.m_hasCalendar = true;
        else if(qpi.getChartData() != null)
            info.m_hasCharts = true;
        else if(qpi.getGanttData() != null)
            info.m_hasGantt = true;
        else if(qpi.getKanbanData() != null)
            info.m_hasKanban = true;
        else {
            DataTemplate dt = qpi.getDataTemplate();
            if(dt != null) {
                if(dt.isMobile() || dt.isScrollView()) {
                    info.m_hasCustomMobileQueries = true;
                    info.m_hasMobile = true;
                } else {
                    info.m_hasCustomQueries = true;
                }
            }
        }
        if(qpi.getResizingOptions() != null)
            info.m_hasResize = true;
        if(qpi.getTour() != null)
            info.m_hasTours = true;
        Collection ops = qpi.getItemOperations();
        if(ops != null)
            checkPanelOperations(ops, info);
        ops = qpi.getPanelOperations();
        if(ops != null)
            checkPanelOperations(ops, info);
    }

    /**
     * Image-gallery operations imply the lightbox, and save or restore settings imply user
     * preferences; other types are ignored.
     */
    private void checkPanelOperations(Collection operations, DVContentsInfo info) {
        if(operations != null) {
            Iterator iter = operations.iterator();
            while(iter.hasNext()) {
                PanelOperation oper = (PanelOperation)iter.next();
                int operType = oper.getType();
                if(operType == PanelOperation.IMAGE_GALLERY) {
                    info.m_hasLightbox = true;
                } else if(operType == PanelOperation.SAVE_SETTINGS || operType == PanelOperation.RESTORE_SETTINGS) {
                    info.m_hasUserPrefs = true;
                }
            }
        }
    }

    /**
     * The template's query is either a Query object or the name of a configured query; anything
     * else gives null.
     */
    public Query getTemplateQuery(IDocTemplateDefinition templateDef) {
        Object o = templateDef.getQuery();
        Query query = null;
        if(o instanceof Query) {
            query = (Query)o;
        } else if(o instanceof String) {
            query = m_domainVersion.getQuery((String)o);
        }
        return query;
    }

    //udp name (not config name)
    public IProcessDefinition findUDPByUserName(String udpName) {
        // Matches the user-given name of user-defined processes only, and the first match in map
        // order wins.
        Map procs = m_domainVersion.getProcessDefinitions();
        if(procs != null) {
            Iterator iter = procs.values().iterator();
            while(iter.hasNext()) {
                IProcessDefinition pdef = (IProcessDefinition)iter.next();
                if(pdef.isUserDefined()) {
                    String userName = pdef.getUserName();
                    if(userName != null && userName.equals(udpName))
                        return pdef;
                }
            }
        }
        return null;
    }

    //udn - user defined notification - not config name
    public INotificationDefinition findEmailTemplateByUserName(String udnName) {
        // Same lookup as findUDPByUserName, but over notifications.
        Map notifs = m_domainVersion.getNotifications();
        if(notifs != null) {
            Iterator iter = notifs.values().iterator();
            while(iter.hasNext()) {
                INotificationDefinition ndef = (INotificationDefinition)iter.next();
                if(ndef.isUserDefined()) {
                    String userName = ndef.getUserName();
                    if(userName != null && userName.equals(udnName))
                        return ndef;
                }
            }
        }
        return null;
    }

    /**
     * Parses attribute assignments into converted values keyed by attribute name, returning null
     * when nothing was parsed. Text containing a newline is read line by line; otherwise it is one
     * run of alternating names and values. An unknown entity, or one with no attribute list,
     * throws.
     */
    public Hashtable getAttributeValues(String entityName, String importStr, String delimeter) throws Exception {
        IEntityDefinition def = m_domainVersion.getEntityDefinition(entityName);
        if(def == null)
            throw new Exception("Business object " + entityName + " is not found");
        Collection attrs = def.getAttributes();
        if(attrs == null)
            throw new Exception("Business object " + entityName + " has no attributes");
        Hashtable results = new Hashtable();

        String str = importStr.trim();
        // Multi-line mode: each line splits at the first delimiter (space when delimeter is null),
        // falling back to #. Example with a null delimiter: "Name John Smith" gives Name = "John
        // Smith". A line with no separator sets its attribute to an undefined value. A line that
        // fails is reported to standard error with its number and skipped.
        if(str.indexOf("\n") != -1) {
            //file lines, each attribute on separate line
            //an invalid line is ignored
            BufferedReader br = new BufferedReader(new StringReader(str));
            String line = br.readLine();
            int i = 1; //line number
            while(line != null) {
                line = line.trim();
                int idx = -1;
                if(delimeter == null) {
                    idx = line.indexOf(" "); //space is default delimeter
                } else {
                    idx = line.indexOf(delimeter);
                }
                String attrName = null;
                String valueStr = null;
                int sepLen = (delimeter == null ? 1 : delimeter.length());
                if(idx == -1) {
                    idx = line.indexOf("#"); //fall back to # as separator
                    sepLen = 1;
                }
                if(idx == -1) { //empty value?
                    attrName = line;
                } else {
                    attrName = line.substring(0, idx);
                    valueStr = line.substring(idx + sepLen).trim();
                }
                try {
                    getAttributeValue(attrName, valueStr, entityName, attrs, results);
                } catch(Exception e) { //attribute is not found or value cannot be converted - the line is skipped, results are kept
                    System.err.println("SET action: line " + i + " is invalid. Ignoring the line");
                }
                line = br.readLine();
                i++;
            }
        } else {
            String curAttrName = null;
            StringTokenizer tokenizer = null;
            // Single-line mode without a delimiter prefers # when present, else space. Tokens
            // alternate name and value: "Name#John#Age#42" sets Name and Age, and a trailing name
            // without a value is ignored. Here a failing pair throws instead of being skipped.
            // StringTokenizer collapses consecutive delimiters, which shifts the pairing, so
            // "Name##Age" sets Name to "Age".
            if(delimeter == null) {

                if(str.indexOf("#") != -1) {
                    tokenizer = new StringTokenizer(str, "#", false);
                } else {
                    tokenizer = new StringTokenizer(str, " ", false); //space is default delimeter
                }
            } else {
                tokenizer = new StringTokenizer(str, delimeter, false);
            }

            int i = 0;
            while(tokenizer.hasMoreTokens()) {
                String token = tokenizer.nextToken();
                if(i % 2 == 0) {//attribute name
                    curAttrName = token;
                } else {
                    getAttributeValue(curAttrName, token, entityName, attrs, results);
                }
                i++;
            }
        }

        return results.size() > 0 ? results : null;
    }


    /**
     * Builds a query for the single object with the given ID, shown with the named presentation.
     * The id is cast to int, so values outside the int range wrap.
     */
    public static Query prepareQueryForEntityPresentation(String entityName, long id, String presentation) {
        Query query = new Query(entityName);
        query.setSearchCondition(new ASTOPNode(0,
                                                new ASTAttributeIdentifier(0, entityName + "." + "ID"),
                                                new ASTLiteral(0, (int)id), "="));
        query.setDefaultPresentation(new QueryPresentationInfo(presentation));
        return query;
    }

    //prepare query for "add to list" operation
    public Query prepareQueryToAddReferences(EntityAttribute refAttr, boolean forSelectRefs, ReferencePresentationInfoHandler rpih) {
        // When choosing objects for a reference, forSelectRefs uses the reference filter;
        // otherwise the add-items filter is used, with the reference filter as fallback. The
        // filter is first parsed as an inline query and otherwise treated as a configured query
        // name. Without a usable filter, all objects of the referred type are queried. The
        // reference's sort list always applies.
        Query query = null;
        String filter = null;
        if(forSelectRefs)
            filter = rpih.m_filter;
        else {
            filter = rpih.getFilterAddItems();
            if(filter == null)
                filter = rpih.m_filter;
        }
        boolean queryFilter = false;
        if(filter != null) {
            query = ReferencePresentationInfoHandler.getFilterQuery(filter);
            if(query == null) {
                query = m_domainVersion.getQuery(filter); //query name
                queryFilter = true;
            }
        }
        if(query == null)
            query = new Query(refAttr.getReferredName());
        query.setSortList(rpih.m_sortList);
        // The embedded presentation is applied only when the filter was not a query name, so a
        // named query keeps its own presentation, even when that name resolved to nothing. A
        // single reference shown one item per page gets a copy with the default item count,
        // leaving the shared presentation untouched.
        if(rpih.m_embeddedPresentation != null && queryFilter == false) {
            if(refAttr.isArray() == false && rpih.m_embeddedPresentation.getItemsPerPage() == 1) { //single reference shown one item per page - show 20 items instead
                QueryPresentationInfo qpi = rpih.m_embeddedPresentation.deepCopy();
                qpi.setItemsPerPage(QueryPresentationInfo.DEFAULT_ITEMS);
                query.setDefaultPresentation(qpi);
            } else {
                query.setDefaultPresentation(rpih.m_embeddedPresentation);
            }
        }
        return query;
    }

    /**
     * allInstances queries every referred object; otherwise the query is scoped to the owner's
     * reference. A filter that runs a stored procedure or SQL replaces the query outright, and any
     * other filter adds its condition. When columns are given, attrNamesToPopulate is null and
     * inline editing is off, the query returns only the column attributes.
     */
    public Query prepareQueryToGetReferences(String refOwnerName, EntityAttribute refAttr, ReferencePresentationInfoHandler rpih,
                                              Vector colDescrsToDisplay, Collection attrNamesToPopulate, boolean allInstances) {
        Query refQuery = null;
        if(allInstances) {
            refQuery = new Query(refAttr.getReferredName());
        } else {
            refQuery = new Query(refAttr.getReferredName(), refOwnerName, refAttr.getName());
        }
        if(rpih.m_filter != null) {
            Query filterQuery = ReferencePresentationInfoHandler.getFilterQuery(rpih.m_filter);
            if(filterQuery == null)
                filterQuery = m_domainVersion.getQuery(rpih.m_filter);
            if(filterQuery != null) {
                if(filterQuery.executesStoredProcedure() || filterQuery.executesSQL()) {
                    // The sort list set below still applies to this replacing filter query.
                    refQuery = filterQuery;
                } else {
                    refQuery.addSearchCondition(filterQuery.getSearchCondition(), true);
                }
            }
        }
        if(rpih.m_sortList != null)
            refQuery.setSortList(rpih.m_sortList);
        if(colDescrsToDisplay != null && colDescrsToDisplay.size() > 0 && attrNamesToPopulate == null && rpih.getInlineEditing() == false) {
            AttributeDisplayOptions[] an = new AttributeDisplayOptions[colDescrsToDisplay.size()];
            int i = 0;
            Iterator iter = colDescrsToDisplay.iterator();
            while(iter.hasNext()) {
                ColumnDescription cat = (ColumnDescription)iter.next();
                an[i] = new AttributeDisplayOptions(cat.m_attrName);
                i++;
            }
            QueryPresentationInfo info = new QueryPresentationInfo((String)null);
            info.setAttrsToReturn(an);
            refQuery.setDefaultPresentation(info);
            return refQuery;
        }

        return refQuery;
    }

    /* Tells if all attributes used in the form section are common to all members of the group
    */
    public boolean usesCommonAttributesOnly(EntityFormSection efs, EntityGroup group) {
        // Checks the section's attribute names against common names that include references,
        // reference lists and complex attributes, but not second-level names. An empty section is
        // always true; a group yielding no common names is false.
        Collection attrsUsed = efs.getAttributeNames();
        if(attrsUsed == null || attrsUsed.size() == 0)
            return true;
        Collection commonAttrs = getCommonAttributeNames(group.getName(), true, true, false, true);
        if(commonAttrs == null)
            return false;
        Iterator iter = attrsUsed.iterator();
        while(iter.hasNext()) {
            String attrName = (String)iter.next();
            if(commonAttrs.contains(attrName) == false)
                return false;
        }
        return true;
    }

    public boolean isTemporaryEntity(String entityName) {
        IEntityDefinition def = m_domainVersion.getEntityDefinition(entityName);
        if(def == null)
            return false;
        return isTemporaryEntity(def);
    }

    /**
     * Temporary means persisted with storage name TempMemory.
     */
    public static boolean isTemporaryEntity(IEntityDefinition def) {
        PersistenceInfo info = def.getPersistenceInfo();
        if(info != null && info.m_storageName.equals("TempMemory")) {
            return true;
        }
        return false;
    }

    public boolean isExternalEntity(String entityName) {
        IEntityDefinition def = m_domainVersion.getEntityDefinition(entityName);
        if(def == null)
            return false;
        return isExternalEntity(def);
    }

    /**
     * External means storage DatabaseForeign or LDAP; no persistence info counts as native.
     */
    public static boolean isExternalEntity(IEntityDefinition def) {
        PersistenceInfo info = def.getPersistenceInfo();
        if(info == null) {
            return false;
        } else if(info.m_storageName.equals("DatabaseForeign")) {
            return true;
        } else if(info.m_storageName.equals("LDAP")) {
            return true;
        }
        return false;
    }

    //tells if all members are LDAP entities
    public boolean isLDAPGroup(EntityGroup group) {
        // Every member needs an entity definition with LDAP info. A null member list gives false,
        // while an empty one gives true.
        Collection members = group.getMembers();
        if(members == null)
            return false;
        Iterator iter = members.iterator();
        while(iter.hasNext()) {
            String member = (String)iter.next();
            IEntityDefinition def = m_domainVersion.getEntityDefinition(member);
            if(def == null)
                return false;
            PersistenceInfo info = def.getPersistenceInfo();
            if(info == null || info.m_ldapInfo == null) {
                return false;
            }
        }
        return true;
    }

    /**
     * Create needs a non-calculated reference that the access level may modify, plus creation
     * rights on the referred type. The add and inline-edit variants below drop the creation check,
     * and inline edit also needs the handler's inline-editing flag.
     */
    public static boolean canGenerateCreateButtonForReferenceList(String entityName, EntityAttribute refAttr, AccessLevel acl) {
        if(refAttr.isCalculatedReference() == false && acl.isAttributeModifiable(entityName, refAttr.getName())) {   //access level check
            if(acl.canCreateEntity(refAttr.getReferredName())) {
                return true;
            }
        }
        return false;
    }

    public static boolean canGenerateAddButtonForReferenceList(String entityName, EntityAttribute refAttr, AccessLevel acl) {
        if(refAttr.isCalculatedReference() == false && acl.isAttributeModifiable(entityName, refAttr.getName())) { //access level
            return true;
        }
        return false;

    }

    public static boolean canInlineEdit(String entityName, EntityAttribute refAttr, ReferencePresentationInfoHandler rih, AccessLevel acl) {
        if(rih.getInlineEditing() && refAttr.isCalculatedReference() == false && acl.isAttributeModifiable(entityName, refAttr.getName())) { //access level
            return true;
        }
        return false;
    }

    //return query for UDD with name = template name
    public Query getUDDQuery(String templateName) {
        // Builds a rule-language FIND on the user-defined document entity, matching UDD_Name to
        // templateName; any parse failure leaves the result null.
        String uddName = getUserDefinedEntityName();
        Query q = null;
        try {
            q = Query.createFromRuleLanguageString("FIND " + uddName + " WHERE " + uddName + "." + "UDD_Name" + "='" + templateName + "'");
        } catch(Exception e) {}
        return q;
    }

    /**
     * Uses BAS_UserDefinedDocument when it is defined, else the name UserDefDoc, without checking
     * that it exists.
     */
    public String getUserDefinedEntityName() {
        return (m_domainVersion.getEntityDefinition("BAS_UserDefinedDocument") != null ? "BAS_UserDefinedDocument" : "UserDefDoc");
    }

    /**
     * Returns the first locale flagged default, in map order; null when there are no locales.
     */
    public BASLocale getDefaultLocale() {
        Map locales = m_domainVersion.getLocales();
        if(locales == null)
            return null;
        Iterator iter = locales.values().iterator();
        while(iter.hasNext()) {
            BASLocale l = (BASLocale)iter.next();
            if(l.isDefault())
                return l;
        }
        return null;
    }

    //return list of strings (choices for attribute as values to pick)
    public Collection getEnforcedChoices(String entityName, EntityAttribute eAttr) {
        // Looks at the entity's after-modification rules. The first rule from which
        // RuleUtils.getChoiceList derives choices for this attribute supplies the result, as the
        // display forms of its values. Null when no rule yields a list.
        BusinessRuleKey key = new BusinessRuleKey(EventType.EVENT_AFTER_ENTITY_MODIFIED, entityName);
        RuleCollection rc = m_domainVersion.getRuleCollection(key);
        if(rc != null) {
            String format = eAttr.getFormat();
            String attrPath = entityName + "." + eAttr.getName();
            Iterator iter = rc.getAllElements().iterator();
            while(iter.hasNext()) {
                Rule rule = (Rule)iter.next();
                RuleUtils.ChoiceListResult cResult = RuleUtils.getChoiceList(rule, attrPath, format, m_domainVersion);
                if(cResult != null) {
                    // generate results
                    Vector choiceList = new Vector(cResult.m_choices.size());
                    for(RuleUtils.RuleValue rv: cResult.m_choices) {
                        choiceList.add(rv.displayForm);
                    }
                    return choiceList;
                }
            }
        }
        return null;
    }

    /**
     * First treats tableName as an entity name. Otherwise it returns the first foreign-persisted
     * entity whose database definition equals dbeDef and whose table name matches; a null
     * tableName matches any table.
     */
    public String getEntityForTable(String tableName, String dbeDef) {
        IEntityDefinition def = m_domainVersion.getEntityDefinition(tableName);
        if(def == null) {
            Map defs = m_domainVersion.getEntityDefinitions();
            Iterator iter = defs.values().iterator();
            while(iter.hasNext()) {
                IEntityDefinition d = (IEntityDefinition)iter.next();
                PersistenceInfo pInfo = d.getPersistenceInfo();
                if(pInfo != null && pInfo.m_foreignInfo != null) {
                    if(pInfo.m_foreignInfo.m_dbeDef.equals(dbeDef) && (tableName == null ? true : pInfo.m_foreignInfo.m_tableName.equals(tableName))) {
                        def = d;
                        break;
                    }
                }
            }
        }

        return (def == null ? null : def.getName());
    }

    /**
     * Produces an HTML page whose body-load script posts a hidden form to webUrl. The form carries
     * the preview XML, the type, an optional font size, the domain name, theme paths, and the
     * mobile and data-viz flags from getContentsInfo. The XML and paths pass through
     * ParserUtils.toXMLString before going into attribute values. The form name cheatForm must
     * match the name used in the script.
     */
    public String generatePreviewString(String xmlStr, String webUrl, ThemeInfo theme, int fontSize, int previewType) {
        DVContentsInfo info = getContentsInfo();
        StringBuffer b = new StringBuffer();
        b.append ("<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.0 Strict//EN\" \"http://www.w3.org/TR/xhtml1/DTD/xhtml1-strict.dtd\"> \r\n");
        b.append ("<html> \r\n");
        b.append ("<head> \r\n");
        b.append ("<meta HTTP-EQUIV=\"Content-Type\" CONTENT=\"text/html; charset=UTF-8\"> \r\n");
        b.append ("</head> \r\n");
        b.append ("<body onload=\"submitForm();\"> \r\n");
        b.append ("<form action=\"");
        b.append (webUrl);
        if(previewType == PREVIEW_TYPE_CUSTOM_FORM || previewType == PREVIEW_TYPE_CUSTOM_FORM_DESIGN)
            b.append ("/Custom/req.awprvw");
        else
            b.append ("/req.awprvw");
        b.append ("\" method=\"post\" name=\"cheatForm\" > \r\n");
        b.append ("<input type=\"hidden\" name=\"xml\" value=\"");
        b.append (ParserUtils.toXMLString(xmlStr));
        b.append ("\"> \r\n");
        b.append ("<input type=\"hidden\" name=\"type\" value=\"");
        b.append (previewType);
        b.append ("\"> \r\n");
        // Font size is sent only when it is positive.
        if(fontSize > 0) {
            b.append ("<input type=\"hidden\" name=\"font_size\" value=\"");
            b.append (fontSize);
            b.append ("\"> \r\n");
        }
        b.append ("<input type=\"hidden\" name=\"domain\" value=\"");
        b.append (m_domainVersion.getDomainName());
        b.append ("\"> \r\n");
        if(theme != null) {
            b.append ("<input type=\"hidden\" name=\"theme_common_path\" value=\"");
            b.append (ParserUtils.toXMLString(theme.getCommonStylePath()));
            b.append ("\"> \r\n");
            b.append ("<input type=\"hidden\" name=\"theme_main_path\" value=\"");
            b.append (ParserUtils.toXMLString(theme.getMainStylePath()));
            b.append ("\"> \r\n");
            b.append ("<input type=\"hidden\" name=\"theme_data_viz_path\" value=\"");
            b.append (ParserUtils.toXMLString(theme.getDataVizStylePath()));
            b.append ("\"> \r\n");
            b.append ("<input type=\"hidden\" name=\"theme_aware_path\" value=\"");
            b.append (ParserUtils.toXMLString(theme.getAwareStylePath()));
            b.append ("\"> \r\n");
        }
        if(info.m_hasMobile) {
            b.append("<input type=\"hidden\" name=\"has_mobile\" value=\"true\" >\r\n");
        }
        if(info.m_hasCharts || info.m_hasGauges) {
            b.append("<input type=\"hidden\" name=\"has_data_viz\" value=\"true\" >\r\n");
        }
        b.append ("</form> \r\n");
        b.append ("</body> \r\n");
        b.append ("<script type=\"text/javascript\"> \r\n");
        b.append ("function submitForm () \r\n");
        b.append ("{ \r\n");
        b.append ("document.cheatForm.submit (); \r\n");
        b.append ("} \r\n");
        b.append ("</script> \r\n");
        b.append ("</html> \r\n");

        return b.toString();
    }

    //puts converted value of the attribute into results if the attribute is present in the entity, throws exception otherwise
	private void getAttributeValue(String attrName, String valueStr, String entityName, Collection attrs, Hashtable results) throws Exception {
        // A null value string means the attribute was named without a value, and it becomes an
        // UndefinedValue of the attribute's type. Otherwise Utils.stripApostrophe is applied and
        // the text is converted with the attribute's class and format; conversion errors propagate
        // to the caller.
        EntityAttribute ea = (EntityAttribute)ConfigurationModelUtils.findElementByName(attrs, attrName);
        if(ea == null) {
            throw new Exception("Attribute " + attrName + " is not found in business object " + entityName);
        }
        Object v = valueStr;
        if(valueStr == null) {
            v = new UndefinedValue(ea.getType());
        } else {
            v = Utils.stripApostrophe(valueStr);
        }
        Object value = TypeUtils.convertValue(v, ea.classForType(), ea.getFormat());
        results.put(attrName, value);
	}

    /**
     * Lookup precedence is entity, group, notification, so a name used by several kinds resolves
     * to the entity. m_objType comes from the prototype data object; for a group it comes from the
     * first valid member, and a group without one gives null.
     */
    private ObjectDescription getObjectDescription(String objName) throws InvalidParameterException {
        ObjectDescription od = new ObjectDescription();
        od.m_entityDef = m_domainVersion.getEntityDefinition(objName);
        if(od.m_entityDef == null) { //try getting group
            od.m_group = m_domainVersion.getEntityGroup(objName);
            if(od.m_group == null) { //try notification
                od.m_notDef = m_domainVersion.getNotificationDefinition(objName);
                if(od.m_notDef == null)
                    return null;
            }
        }
        DataObject prototype = null;
        if(od.m_entityDef != null) {
            prototype = ((EntityDefinitionImpl)od.m_entityDef).getPrototype();
        } else if(od.m_group != null) {
            IEntityDefinition def = getFirstValidMember(od.m_group);
            if(def == null)  //all members are invalid - can't create type
                return null;
            prototype = ((EntityDefinitionImpl)def).getPrototype();
        } else {
            prototype = ((NotificationDefinitionImpl)od.m_notDef).getPrototype();
        }
        od.m_objType = prototype.getType();
        return od;
    }

    /**
     * An entity or notification contributes its name and a group its member collection, the
     * String-or-Collection form stored in m_objectNames.
     */
    private static Object getObjectNames(ObjectDescription od) {
        if(od.m_group == null) {
            return (od.m_entityDef != null ? od.m_entityDef.getName() : od.m_notDef.getName());
        }
        return od.m_group.getMembers();
    }

    /**
     * Entity, group and notification renames are searched in that order, and the first matching
     * old name wins. A null renamedElements means no replacement.
     */
    public String findEntityReplacement(String oldName, RenamedElements renamedElements) {
        if(renamedElements != null) {
            Vector v = new Vector(renamedElements.m_entities);
            v.addAll(renamedElements.m_groups);
            v.addAll(renamedElements.m_notifications);
            Iterator iter = v.iterator();
            while(iter.hasNext()) {
                RenamedElements.RenamedElement re = (RenamedElements.RenamedElement)iter.next();
                if(re.m_oldName.equals(oldName)) {
                    return re.m_newName;
                }
            }
        }
        return null;
    }

    /**
     * An attribute rename applies when its old name matches and its new parent is the owner itself
     * or, for a group owner, one of the group's members. Renames without a new parent are ignored.
     */
    public String findAttributeReplacement(String oldName, String ownerName, RenamedElements renamedElements) {
        EntityGroup group = m_domainVersion.getEntityGroup(ownerName);
        if(renamedElements != null) {
            Iterator iter = renamedElements.m_entityAttrs.iterator();
            while(iter.hasNext()) {
                RenamedElements.RenamedElement re = (RenamedElements.RenamedElement)iter.next();
                if(re.m_newParent != null && re.m_oldName.equals(oldName) && (re.m_newParent.equals(ownerName) ||
                                                (group != null && group.hasMember(re.m_newParent)))) {
                    return re.m_newName;
                }
            }
        }
        return null;
    }

}
