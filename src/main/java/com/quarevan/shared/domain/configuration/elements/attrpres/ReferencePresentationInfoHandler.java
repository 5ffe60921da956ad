/*
 * Holds how a reference attribute is displayed (table, listbox, tree, calendar, swap select,
 * checkbox lists, tag field or kanban) and converts those settings between stored text and fields.
 * initFromString sends '@'-delimited text to positional token parsers and anything else to a SAX
 * parse by the nested XMLParser, which writes straight into this object. Both paths fold add,
 * add-new and delete settings into PanelOperation objects kept in m_embeddedPresentation, the
 * QueryPresentationInfo through which most list-related getters and setters work. Output is always
 * XML via toXML, so delimited text read once is saved back in XML form.
 */
package com.quarevan.shared.domain.configuration.elements.attrpres;

import com.quarevan.shared.data.AttributeDisplayOptions;
import com.quarevan.shared.data.PanelOperation;
import com.quarevan.shared.domain.configuration.elements.EntityAttribute;
import com.quarevan.shared.domain.configuration.elements.Query;
import com.quarevan.shared.domain.configuration.elements.QueryPresentationInfo;
import com.quarevan.shared.domain.configuration.styles.FormStyle;
import com.quarevan.shared.domain.configuration.styles.GridStyle;
import com.quarevan.shared.ruleparser.ASTOrderByExpression;
import com.quarevan.shared.utils.Utils;
import com.quarevan.shared.xml.IXMLHelper;
import com.quarevan.shared.xml.IXMLParser;
import com.quarevan.shared.xml.ParserUtils;

import java.io.StringReader;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * Extends GeneralPresentationInfoHandler, whose fields such as m_label, m_descr, m_descrLocation
 * and m_initScript are filled by the same parsers through the base-class helpers for rules, styles
 * and description location; the public fields here are set directly by the nested XMLParser.
 */
public class ReferencePresentationInfoHandler extends GeneralPresentationInfoHandler {
    //
    //  Different types of the presentation
    //
    public static final int TYPE_TABLE = 0;
    /**
     * Type codes stored in m_type; toXML writes each one as a lower-case name and
     * XMLParser.startElement maps the same names back case-insensitively, so a new type needs an
     * entry in both chains. The delimited parser can also put any integer here from field 19.
     */
    public static final int TYPE_LISTBOX = 1;
    public static final int TYPE_TREE = 2;
    public static final int TYPE_CALENDAR = 3;
    public static final int TYPE_SWAP_SELECT = 4;
    public static final int TYPE_CHECKBOX_LIST = 5;
    public static final int TYPE_TAG_FIELD = 6;
    public static final int TYPE_KANBAN = 7;
    public static final int TYPE_CUSTOM_CHECKBOX_LIST = 8;

    /**
     * Modes for m_fetchFilter; the XML form writes the number itself in fetch_filter, while the
     * delimited form can express only STARTS_WITH or CONTAINS through a y/n flag in field 27.
     */
    public static final int FF_NONE = 0;
    public static final int FF_STARTS_WITH = 1;
    public static final int FF_CONTAINS = 2;

    /**
     * Nested list settings: paging, item and panel operations, toolbars, inline editing and item
     * rules. It is non-null after initDefault and after either delimited parser returns, but an
     * XML parse can leave it null, and the delegating getters below return null in that case.
     */
    public QueryPresentationInfo m_embeddedPresentation;

    /**
     * Width and height are kept as text and written unchanged into the XML attributes; setStyle
     * stores a positive pixel width as its decimal digits, e.g. 240 becomes "240".
     */
    public String m_height;
    public String m_width;
    /**
     * One of the TYPE_ constants in normal use; the delimited parser uses -1 while reading to mean
     * not yet chosen and replaces it before returning.
     */
    public int m_type;
    /**
     * Written as can_delete_items; on reading XML the same attribute also makes readOldVersion add
     * a Delete All panel operation, so the flag and that operation arrive together.
     */
    public boolean m_canDeleteItems;

    /**
     * Built by the delimited parsers from '^'-separated name~order pairs, where order D means
     * descending and any other text ascending, or from sort_expression child elements in XML.
     */
    public ASTOrderByExpression[] m_sortList;  //  can be NULL

    /**
     * Written escaped into filter_query; getFilterQuery can turn such text into a Query.
     */
    public String m_filter;                       //  the filter that defines the list of possible items
    public int m_fetchFilter = FF_STARTS_WITH; //  0 - no filter, 1 - starts with value, 2 - contains value
    public boolean m_includeUndefined;         //  should there be an “undefined” value in the beginning of the list
    /**
     * Null when not given; written escaped as undefined_text.
     */
    public String m_undefinedText;
    /**
     * Written as save_on_select only when true; the XML reader never resets it, so an absent
     * attribute keeps the current value.
     */
    public boolean m_saveOnSelect;
    /**
     * Comes from FormStyle.mobileChoices in setStyle and travels through XML as mobile_popup; the
     * delimited form has no field for it.
     */
    public boolean m_mobilePopup;
    // for swap select segregated locations from where to and from
    public String m_ssLabels;
    // if displayed as a tree - description of the nodes: can be null
    public TreePathInfo[] m_treeObjects;
    //  in the tree mode, should we expand all nodes
    public boolean m_expandTree;

    //  if this reference attribute is shown as a form -- additional ListFormInfo
    public ListFormInfo m_formInfo;

    /**
     * Set true at the start of every delimited parse and overridden by field 22; in XML only an
     * explicit true sets it.
     */
    public boolean m_fetchAllRecords; //  if this flag is set, we fetch all records
    /**
     * Stays -1 after initDefault and after an XML element without page_size; with the String
     * constructor and a delimited string lacking field 23 it keeps the Java default 0 instead,
     * which toXML then writes as page_size="0".
     */
    public int m_pageSize;  // -1 if not set

    // tag field settings, used when displayed as a tag field
    public TagFieldInfo m_tagInfo;

    /**
     * Leaves every field at its Java default without calling initDefault; XMLParser's no-argument
     * constructor uses it so that the parsed element alone decides the values.
     */
    ReferencePresentationInfoHandler() {
    }

    /**
     * With null, defaults are built as for a non-array sibling reference with no attribute;
     * otherwise the string alone sets the fields, starting from Java defaults plus m_fetchFilter =
     * FF_STARTS_WITH.
     */
    public ReferencePresentationInfoHandler(String presentationStr) {
        if (presentationStr == null) {
            initDefault(null);
        } else {
            initFromString(presentationStr);
        }
    }

    /**
     * Order matters: initDefault first derives defaults from the attribute's relationship,
     * persistence and array flags, then a stored presentation string, when present, overwrites
     * whatever it specifies. Fields that a parser only ever sets to true, such as
     * fetch_all_records in XML, therefore keep the default when absent.
     */
    public ReferencePresentationInfoHandler(EntityAttribute ea) {
        m_label = generateLabel(ea.getName());
        initDefault(ea);
        String presStr = ea.getPresentationString();
        if (presStr != null) {
            initFromString(presStr);
        }
    }

    /**
     * For arrays only the embedded presentation changes, taken from the style's multi-reference
     * grid style when it has one; for single references only the fetch and popup flags and the
     * width change. A width of 0 or less leaves m_width as it was.
     */
    public void setStyle(FormStyle style, boolean isArray) {
        if (isArray) {
            GridStyle refStyle = style.getMultRefStyle();
            if (refStyle != null) {
                QueryPresentationInfo info = refStyle.toQueryInfo();
                m_embeddedPresentation = info;
            }
        } else {
            m_fetchAllRecords = style.fetchAllRecords();
            m_fetchFilter = style.getFetchFilter();
            m_includeUndefined = style.includeUndefined();
            m_mobilePopup = style.mobileChoices();
            int w = style.getWidthPx();
            if (w > 0) {
                m_width = new Integer(w).toString();
            }
        }
    }

    /**
     * This and the following getters and setters reach the embedded QueryPresentationInfo; with
     * none, getters return null and setters do nothing, so none of them creates it.
     */
    public Vector getItemOperations() {
        return (m_embeddedPresentation == null) ? null : m_embeddedPresentation.getItemOperations();
    }

    public void setItemOperations(Vector operations) {
        if (m_embeddedPresentation != null) {
            m_embeddedPresentation.setItemOperations(operations);
        }
    }

    public Vector getToolbars() {
        return (m_embeddedPresentation == null) ? null : m_embeddedPresentation.getPanelToolbars();
    }

    public void setToolbars(Vector toolbars) {
        if (m_embeddedPresentation != null) {
            m_embeddedPresentation.setPanelToolbars(toolbars);
        }
    }

    public Vector getPanelOperations() {
        return (m_embeddedPresentation == null) ? null : m_embeddedPresentation.getPanelOperations();
    }

    public void setPanelOperations(Vector operations) {
        if (m_embeddedPresentation != null) {
            m_embeddedPresentation.setPanelOperations(operations);
        }
    }

    /**
     * True only when the panel operations hold an ADD_NEW_REF operation, as found by
     * PanelOperation.findOperation; hasAddRef below does the same for ADD_REF.
     */
    public boolean hasAddNew() {
        if (m_embeddedPresentation == null) {
            return false;
        }
        if (PanelOperation.findOperation(m_embeddedPresentation.getPanelOperations(), PanelOperation.ADD_NEW_REF) != null) {
            return true;
        }
        return false;
    }

    public boolean hasAddRef() {
        if (m_embeddedPresentation == null) {
            return false;
        }
        if (PanelOperation.findOperation(m_embeddedPresentation.getPanelOperations(), PanelOperation.ADD_REF) != null) {
            return true;
        }
        return false;
    }

    /**
     * Returns the parameter text of the ADD_REF panel operation, or null when there is no embedded
     * presentation or no such operation; the two methods that follow read the operand of
     * ADD_NEW_REF and ADD_REF the same way.
     */
    public String getFilterAddItems() {
        if (m_embeddedPresentation == null) {
            return null;
        }
        PanelOperation oper = PanelOperation.findOperation(m_embeddedPresentation.getPanelOperations(), PanelOperation.ADD_REF);
        return (oper == null) ? null : oper.getParams();
    }

    public String getCustomAddNewProcess() {
        if (m_embeddedPresentation == null) {
            return null;
        }
        PanelOperation oper = PanelOperation.findOperation(m_embeddedPresentation.getPanelOperations(), PanelOperation.ADD_NEW_REF);
        return (oper == null) ? null : oper.getOperand();
    }

    public String getCustomAddProcess() {
        if (m_embeddedPresentation == null) {
            return null;
        }
        PanelOperation oper = PanelOperation.findOperation(m_embeddedPresentation.getPanelOperations(), PanelOperation.ADD_REF);
        return (oper == null) ? null : oper.getOperand();
    }

    /**
     * Any non-null array counts, including the empty one produced by a delimited tree field of
     * "0".
     */
    public boolean showTree() {
        if (m_treeObjects != null) {
            return true;
        }
        return false;
    }

    public boolean getInlineEditing() {
        return (m_embeddedPresentation == null) ? false : m_embeddedPresentation.getInlineEditing();
    }

    /**
     * Counts displayed paths and stops at the second one: for paths flagged displayed, hidden,
     * displayed it returns false at the third entry, while null, an empty array or a single
     * displayed path give true.
     */
    public static boolean treeInOneColumnOnly(TreePathInfo[] treeObjects) {
        if (treeObjects == null || treeObjects.length == 0) {
            return true;
        }
        int count = 0;
        for (int i=0; i < treeObjects.length; i++) {
            if (treeObjects[i].m_displayed) {
                count++;
            }
            if (count > 1) {
                return false;
            }
        }
        return true;
    }

    /**
     * Any exception from building the query or from parsing the rule text yields null, so callers
     * must treat null as an unusable filter rather than expect an exception.
     */
    public static Query getFilterQuery(String filter) {
        Query q = null;
        try {
            q = new Query();
            q.setRuleLanguageString(filter);
        } catch (Exception e) {
            // ignore exception at this point
            q = null;
        }
        return q;
    }

    /**
     * Both delimited layouts start with '@'; everything else is taken as XML. A string starting
     * with '@' whose first non-empty token is an integer is passed on to initFromOldFormatString
     * from inside initFromDelimitedString.
     */
    @Override
    protected void initFromString(String str) {
        if (str.startsWith("@")) {
            initFromDelimitedString(str);
        } else {
            fromXML(str);
        }
    }

    /**
     * Reads up to 44 '@'-separated fields by position, where the text null marks an absent value
     * and y marks true; fields past index 43 are ignored. StringTokenizer skips empty tokens, so
     * an empty field would shift every later field down by one. Add, add-new and delete settings
     * are gathered in locals during the loop and turned into PanelOperation objects only after it,
     * because their names, processes, locations and descriptions arrive in separate fields.
     */
    protected void initFromDelimitedString(String str) {
        boolean hasAddItems = false;
        boolean hasAddNewItems = false;
        boolean canDeleteItem = false;
        String customAddProc = null;
        String customAddNewProc = null;
        String filterAdd = null;
        String addDescr = null;
        String addNewDescr = null;
        String addNewDocAttr = null;
        String addButtonName = null;
        String addNewButtonName = null;
        String addElemId = null;
        String addNewElemId = null;
        String addImageName = null;
        String addNewImageName = null;
        int addButtonLoc = 0;
        int addNewButtonLoc = 0;

        StringTokenizer tokenizer = new StringTokenizer(str, "@");
        int i = 0;
        // -1 means no type seen yet; it is resolved after the loop from the tree and calendar
        // settings unless field 0 or field 19 sets it.
        m_type = -1;
        // Default for strings too short to hold field 22.
        m_fetchAllRecords = true;
        while (tokenizer.hasMoreTokens()) {
            String token = tokenizer.nextToken();
            if (i == 0) { //  type of the presentation
                //  call old code if we have an old string
                try {
                    // A numeric first field marks the old layout, whose first field is the
                    // items-per-page count; the whole string is reparsed there and nothing more
                    // happens here, e.g. "@5@null@y" gives 5 items per page shown as a listbox.
                    Integer.parseInt(token);
                    initFromOldFormatString(str);
                    return;
                } catch (NumberFormatException e) {
                }
                //  if type = "y" -- listbox
                if (token.equals("y")) {
                    m_type = TYPE_LISTBOX;
                }
            } else if (i == 1) {
                if (token.equals("y")) {
                    hasAddItems = true;
                }
            } else if (i == 2) {
                if (token.equals("y")) {
                    hasAddNewItems = true;
                }
            } else if (i == 3) {
                // Field 3 sets the plain flag, while field 4 below asks for an item-level Delete
                // operation; the two are independent.
                m_canDeleteItems = token.equals("y");
            } else if (i == 4) {
                canDeleteItem = token.equals("y");
            } else if (i == 5) {
                m_label = Utils.fromTokenString(token);
            } else if (i == 6) {
                if (token.equals("null")) {
                    m_embeddedPresentation = null;
                } else {
                    m_embeddedPresentation = QueryPresentationInfo.fromString(token);
                }
            } else if (i == 7) {
                // ignored
            } else if (i == 8) {
                // additional sort list
                if (token.equals("null")) {
                    m_sortList = null;
                } else {
                    // Each '^'-separated entry must contain '~'; entries without one are dropped,
                    // and if none remain m_sortList keeps its previous value. For example
                    // "name~A^date~D" gives two expressions, name ascending and date descending.
                    Vector ol = new Vector();
                    StringTokenizer stk = new StringTokenizer(token,"^");
                    while (stk.hasMoreTokens()) {
                        String t = stk.nextToken();
                        int idx = t.indexOf("~");
                        if (idx != -1) {
                            String attrName = t.substring(0, idx);
                            String order    = t.substring(idx + 1, t.length());
                            ol.add(new ASTOrderByExpression(0, attrName, order.equals("D")));
                        }
                    }
                    if (ol.size() > 0) {
                        m_sortList = new ASTOrderByExpression[ol.size()];
                        for (int k=0; k < ol.size(); k++) {
                            m_sortList[k] = (ASTOrderByExpression)ol.get(k);
                        }
                    }
                }
            } else if (i == 9) {
                m_width = token.equals("null") ? null : token;
            } else if (i == 10) {
                initRulesFromString(token);
            } else if (i == 11) {
                if (token.indexOf("#") == -1)
                    m_filter = (token.equals("null")) ? null : token;
                // a filter containing '#' is left empty
            } else if (i == 12) {
                filterAdd = (token.equals("null")) ? null : token;
            } else if (i == 13) {
                // skip it now
            } else if (i == 14) {
                // inline editing
                if (token.equals("y") || token.equals("n")) {
                    // Field 14 is acted on only for y or n; an empty embedded presentation is
                    // created when field 6 was null so the inline editing choice is still
                    // recorded, and since field 6 is read earlier this edits whatever that field
                    // produced.
                    if (m_embeddedPresentation == null) {
                        m_embeddedPresentation = new QueryPresentationInfo((String)null);
                    }
                    m_embeddedPresentation.setInlineEditing(token.equals("y"));
                    if (m_embeddedPresentation.getInlineEditing()) {
                        // make all query presentation attributes editable
                        m_embeddedPresentation.setAllEditable();
                    }
                }
            } else if (i == 15) {
                if (token.equals("null")) {
                    m_treeObjects = null;
                } else if (token.equals("0")) {
                    // "0" gives an empty but non-null array, which still makes the type default to
                    // tree after the loop; "null" clears the paths.
                    m_treeObjects = new TreePathInfo[0];
                } else {
                    // For example "a^b" gives two TreePathInfo entries built from "a" and "b".
                    Vector ol = new Vector();
                    StringTokenizer stk = new StringTokenizer(token,"^");
                    while (stk.hasMoreTokens()) {
                        String t = stk.nextToken();
                        ol.add(t);
                    }
                    if (ol.size() > 0) {
                        m_treeObjects = new TreePathInfo[ol.size()];
                        for (int k=0; k < ol.size(); k++) {
                            m_treeObjects[k] = TreePathInfo.fromString((String)ol.get(k));
                        }
                    }
                }
            } else if (i == 16) {
                if (token.equals("null")) {
                    m_formInfo = null;
                } else {
                    m_formInfo = ListFormInfo.fromString(token);
                }
            } else if (i == 17) {
                if (!token.equals("null")) {
                    customAddProc = token;
                }
            } else if (i == 18) {
                if (!token.equals("null")) {
                    customAddNewProc = token;
                }
            } else if (i == 19) {
                try {
                    // Non-numeric text leaves the type from field 0 (or -1) in place; a number
                    // overrides field 0 and can be any integer, not only a TYPE_ constant.
                    m_type = Integer.parseInt(token);
                } catch (NumberFormatException e) {
                }
            } else if (i == 20) {
                m_descr = (token.equals("null")) ? null : token;
            } else if (i == 21) {
                initDescrLocation(token);
            } else if (i == 22) {
                m_fetchAllRecords = token.equals("y");
            } else if (i == 23) {
                try {
                    // Unparsable text becomes -1, the not-set marker.
                    m_pageSize = Integer.parseInt(token);
                } catch (NumberFormatException ne) {
                    m_pageSize = -1;
                }
            } else if (i == 24) {
                m_height = (token.equals("null")) ? null : token;
            } else if (i == 25) {
                if (!token.equals("null")) {
                    addDescr = token;
                }
            } else if (i == 26) {
                if (!token.equals("null")) {
                    addNewDescr = token;
                }
            } else if (i == 27) {
                // Only two of the three fetch modes can be expressed here: y gives FF_CONTAINS and
                // anything else FF_STARTS_WITH, never FF_NONE.
                boolean containsForFetch = token.equals("y");
                m_fetchFilter = (containsForFetch) ? FF_CONTAINS : FF_STARTS_WITH;
            } else if (i == 28) {
                m_expandTree = token.equals("y");
            } else if (i == 29) {
                m_includeUndefined = token.equals("y");
            } else if (i == 30) {
                m_undefinedText = (token.equals("null")) ? null : token;
            } else if (i == 31) {
                m_saveOnSelect = token.equals("y");
            } else if (i == 32) {
                initStylesFromString(token);
            } else if (i == 33) {
                // The document attribute for add-new is later passed to the ADD_NEW_REF operation
                // in the same argument position that the ADD_REF operation uses for its filter.
                addNewDocAttr = Utils.fromTokenString(token);
            } else if (i == 34) {
                try {
                    // Raw location codes, mapped by fromOldLocation after the loop; non-numeric
                    // text leaves 0, which maps to the top toolbar.
                    addButtonLoc = Integer.parseInt(token);
                } catch (NumberFormatException e) {
                }
            } else if (i == 35) {
                try {
                    addNewButtonLoc = Integer.parseInt(token);
                } catch (NumberFormatException e) {
                }
            } else if (i == 36) {
                if (!token.equals("null")) {
                    addButtonName = token;
                }
            } else if (i == 37) {
                if (!token.equals("null")) {
                    addNewButtonName = token;
                }
            } else if (i == 38) {
                if (!token.equals("null")) {
                    addElemId = token;
                }
            } else if (i == 39) {
                if (!token.equals("null")) {
                    addNewElemId = token;
                }
            } else if (i == 40) {
                m_initScript = Utils.fromTokenString(token);
            } else if (i == 41) {
                if (token.equals("null")) {
                    m_tagInfo = null;
                } else {
                    m_tagInfo = TagFieldInfo.fromString(token);
                }
            } else if (i == 42) {
                if (!token.equals("null")) {
                    addNewImageName = token;
                }
            } else if (i == 43) {
                if (!token.equals("null")) {
                    addImageName = token;
                }
            }
            i++;
        }

        // Adds the item-level Delete operation requested by field 4, creating an embedded
        // presentation first if field 6 was null; it appends to the vector returned by
        // getItemOperations and sets that vector back.
        if (canDeleteItem) {
            if (m_embeddedPresentation == null) {
                m_embeddedPresentation = new QueryPresentationInfo();
            }
            Vector operations = m_embeddedPresentation.getItemOperations();
            operations.add(new PanelOperation("Delete", PanelOperation.DELETE_OBJECT, true, true));
            m_embeddedPresentation.setItemOperations(operations);
        }

        // Resolution order when no type was given: any tree paths win, then a calendar-style
        // embedded presentation, else a table. Example: fields 0 and 19 absent and field 15 equal
        // to "0" gives TYPE_TREE.
        if (m_type == -1) {
            if (m_treeObjects != null) {
                m_type = TYPE_TREE;
            } else if (m_embeddedPresentation != null && m_embeddedPresentation.isCalendar()) {
                m_type = TYPE_CALENDAR;
            } else {
                m_type = TYPE_TABLE;
            }
        }
        // Ensures the embedded presentation is non-null whenever this parser returns normally, so
        // the operation accessors have something to work on.
        if (m_embeddedPresentation == null) {
            m_embeddedPresentation = new QueryPresentationInfo();
        }
        // Each operation is appended to any panel operations already parsed from field 6 and also
        // collected into a separate list passed to checkToolbarOperations before the panel list is
        // set back. Button names default to Add and Add New when fields 36 and 37 are null.
        if (hasAddItems || hasAddNewItems) {
            Vector panelOpers = m_embeddedPresentation.getPanelOperations();
            if (panelOpers == null) {
                panelOpers = new Vector();
            }
            Vector toolbarOperations = new Vector();
            if (hasAddItems) {
                PanelOperation addOper = new PanelOperation(
                    (addButtonName != null) ? addButtonName : "Add",
                    PanelOperation.ADD_REF, fromOldLocation(addButtonLoc), customAddProc, filterAdd, addImageName, true, true);
                addOper.setDescription(addDescr);
                addOper.setElementId(addElemId);
                panelOpers.add(addOper);
                toolbarOperations.add(addOper);
            }
            if (hasAddNewItems) {
                PanelOperation addNewOper = new PanelOperation(
                    (addNewButtonName != null) ? addNewButtonName : "Add New",
                    PanelOperation.ADD_NEW_REF, fromOldLocation(addNewButtonLoc), customAddNewProc, addNewDocAttr, addNewImageName, true, true);
                addNewOper.setDescription(addNewDescr);
                addNewOper.setElementId(addNewElemId);
                panelOpers.add(addNewOper);
                toolbarOperations.add(addNewOper);
            }
            m_embeddedPresentation.checkToolbarOperations(toolbarOperations);
            m_embeddedPresentation.setPanelOperations(panelOpers);
        }
    }

    // maps a location code of the old string format to a panel operation location
    private static int fromOldLocation(int loc) {
        // Code 1 gives the toolbox and 3 the bottom toolbar; 0, 2 and any other value fall to the
        // top toolbar, so an absent field, left at 0, lands there. The XML reader in
        // readOldVersion instead maps absent and unknown codes to the toolbox.
        if (loc == 1) {
            return PanelOperation.LOCATION_TOOLBOX;
        } else if (loc == 3) {
            return PanelOperation.LOCATION_BOTTOM_TOOLBAR;
        } else {
            return PanelOperation.LOCATION_TOP_TOOLBAR;
        }
    }

    @Override
    public String buildPresentationString() {
        // Produces the XML form at indent 0 with no helper, which initFromString routes to fromXML
        // as long as it does not begin with '@'.
        return toXML(0, null);
    }

    /**
     * For an array, persistable, non-child attribute this gives m_canDeleteItems true, 3 items per
     * page, a Delete item operation and fetch-all on; a child or non-persistable attribute gets no
     * Delete operation. With no attribute the relationship defaults to sibling and the Delete
     * operation is added, but as a non-array it gets 1 item per page, m_canDeleteItems false and
     * fetch-all off.
     */
    private void initDefault(EntityAttribute ea) {
        int relType = (ea == null) ? EntityAttribute.SIBLING_RELATIONSHIP : ea.getRelationshipType();
        boolean showRefButtons = (ea == null) ?
            true :
            (relType != EntityAttribute.CHILD_RELATIONSHIP && ea.isPersistable());
        boolean isArray = (ea == null) ? false : ea.isArray();

        m_canDeleteItems = showRefButtons && isArray;

        //  References by default are presented as queries.
        m_embeddedPresentation = new QueryPresentationInfo((String)null);
        m_embeddedPresentation.setItemsPerPage((isArray) ? 3 : 1);
        m_width = null;
        m_height = null;

        m_type = TYPE_TABLE;

        if (showRefButtons) {
            Vector operations = m_embeddedPresentation.getItemOperations();
            operations.add(new PanelOperation("Delete", PanelOperation.DELETE_OBJECT, true, true));
            m_embeddedPresentation.setItemOperations(operations);
        }

        m_pageSize = -1;

        m_fetchAllRecords = ((ea != null) && ea.isArray());
    }

    private void initFromOldFormatString(String str) {
        m_embeddedPresentation = new QueryPresentationInfo((String)null);
        AttributeDisplayOptions attrsToReturn[] = null;
        boolean canDeleteItem = false;
        m_type = TYPE_TABLE;

        StringTokenizer tokenizer = new StringTokenizer(str, "@");
        int i = 0;

        while (tokenizer.hasMoreTokens()) {
            String token = tokenizer.nextToken();
            // A NumberFormatException on a token only skips that token; a bad count at position 6
            // leaves attrsToReturn null, so the Delete flag is then read at position 7.
            try {
                if (i == 0) { // Number of items to display
                    m_embeddedPresentation.setItemsPerPage(Integer.parseInt(token));
                } else if (i == 1) {
                    // additional sort list
                    if (token.equals("null")) {
                        m_sortList = null;
                    } else {
                        Vector ol = new Vector();
                        StringTokenizer stk = new StringTokenizer(token,"^");
                        while (stk.hasMoreTokens()) {
                            String t = stk.nextToken();
                            int idx = t.indexOf("~");
                            if (idx != -1) {
                                String attrName = t.substring(0, idx);
                                String order    = t.substring(idx + 1, t.length());
                                ol.add(new ASTOrderByExpression(0, attrName, order.equals("D")));
                            }
                        }
                        if (ol.size() > 0) {
                            m_sortList = new ASTOrderByExpression[ol.size()];
                            for (int k=0; k < ol.size(); k++) {
                                m_sortList[k] = (ASTOrderByExpression)ol.get(k);
                            }
                        }
                    }
                } else if (i == 2) { // Display as a listbox
                    if (token.equals("y")) {
                        m_type = TYPE_LISTBOX;
                    }
                } else if (i == 3) {
                    // skip it now
                } else if (i == 4) {
                    // skip it now
                } else if (i == 5) {
                    m_canDeleteItems = token.equals("y");
                } else if (i == 6) {
                    int l = Integer.parseInt(token);
                    if (l > 0) {
                        attrsToReturn = new AttributeDisplayOptions[l];
                    } else {
                        attrsToReturn = null;
                    }
                } else { // attrs to display
                    // When the count is zero or unusable, length is treated as 0 so the Delete
                    // flag and the base-class token sit at positions 7 and 8; tokens after that
                    // are ignored.
                    if (i > 6) {
                        int length = -1;
                        if (attrsToReturn != null) {
                            length = attrsToReturn.length;
                            if (i < length + 7) {
                                attrsToReturn[i-7] = new AttributeDisplayOptions(token);
                            }
                        } else {
                            length = 0;
                        }
                        if (i == length + 7) {
                            canDeleteItem = token.equals("y");
                        } else if (i == length + 8) {
                            super.initFromString(token);
                        }
                    }
                }
            } catch (NumberFormatException e) {
            }
            i++;
        }

        // Set even when null, so a count of 0 leaves the embedded presentation with no attributes
        // to return.
        m_embeddedPresentation.setAttrsToReturn(attrsToReturn);

        if (canDeleteItem) {
            Vector operations = m_embeddedPresentation.getItemOperations();
            operations.add(new PanelOperation("Delete", PanelOperation.DELETE_OBJECT, true, true));
            m_embeddedPresentation.setItemOperations(operations);
        }
    }

    /**
     * Builds one element whose attributes carry the scalar settings and whose children appear in a
     * fixed order: sort expressions, query presentation, inline editing form, tree paths, then
     * rules and script from the base class. Children are indented by ident + 2, and the helper is
     * passed only to the embedded presentation.
     */
    @Override
    public String toXML(int ident, IXMLHelper helper) {
        StringBuffer buffer = new StringBuffer();
        Utils.identLine(ident, buffer);
        buffer.append("<");
        buffer.append(XMLParser.ELEMENT_TAG);
        appendGeneralXML(buffer);

        // Any m_type outside the TYPE_ constants writes type="", which XMLParser.startElement
        // rejects with a SAXException, so such output does not read back.
        String type = "";
        if (m_type == TYPE_CALENDAR) {
            type = "calendar";
        } else if (m_type == TYPE_LISTBOX) {
            type = "listbox";
        } else if (m_type == TYPE_SWAP_SELECT) {
            type = "swap_select";
        } else if (m_type == TYPE_TABLE) {
            type = "table";
        } else if (m_type == TYPE_TREE) {
            type = "tree";
        } else if (m_type == TYPE_CHECKBOX_LIST) {
            type = "checkbox_list";
        } else if (m_type == TYPE_TAG_FIELD) {
            type = "tag_field";
        } else if (m_type == TYPE_KANBAN) {
            type = "kanban";
        } else if (m_type == TYPE_CUSTOM_CHECKBOX_LIST) {
            type = "custom_checkbox_list";
        }
        buffer.append(" type=\"");
        buffer.append(type);
        buffer.append("\"");

        // Boolean flags are written only when true; the reader treats a missing attribute as false
        // for can_delete_items but as no change for the later flags.
        if (m_canDeleteItems) {
            buffer.append(" can_delete_items=\"true\"");
        }
        if (m_width != null) {
            buffer.append(" width=\"");
            buffer.append(m_width);
            buffer.append("\"");
        }
        if (m_height != null) {
            buffer.append(" height=\"");
            buffer.append(m_height);
            buffer.append("\"");
        }
        if (m_filter != null) {
            buffer.append(" filter_query=\"");
            buffer.append(ParserUtils.toXMLString(m_filter));
            buffer.append("\"");
        }

        // fetch_filter is always written, as a plain number, so output from this method never
        // needs the reader's contains_for_fetch fallback.
        buffer.append(" fetch_filter=\"");
        buffer.append(m_fetchFilter);
        buffer.append("\"");
        if (m_fetchAllRecords) {
            buffer.append(" fetch_all_records=\"true\"");
        }
        if (m_expandTree) {
            buffer.append(" expand_tree=\"true\"");
        }
        if (m_includeUndefined) {
            buffer.append(" include_undefined=\"true\"");
        }
        if (m_saveOnSelect) {
            buffer.append(" save_on_select=\"true\"");
        }
        if (m_mobilePopup) {
            buffer.append(" mobile_popup=\"true\"");
        }
        if (m_pageSize != -1) {
            buffer.append(" page_size=\"");
            buffer.append(m_pageSize);
            buffer.append("\"");
        }
        if (m_undefinedText != null) {
            buffer.append(" undefined_text=\"");
            buffer.append(ParserUtils.toXMLString(m_undefinedText));
            buffer.append("\"");
        }
        // Tag field settings exist only as these two flags; the reader recreates m_tagInfo for a
        // tag_field type or when either flag is true.
        if (m_tagInfo != null) {
            if (m_tagInfo.m_stacked) {
                buffer.append(" tag_field_stacked=\"true\"");
            }
            if (m_tagInfo.m_filterPickList) {
                buffer.append(" tag_field_filter_list=\"true\"");
            }
        }

        if (m_ssLabels != null) {
            buffer.append(" swap_select_from_to=\"");
            buffer.append(ParserUtils.toXMLString(m_ssLabels));
            buffer.append("\"");
        }

        buffer.append("> \r\n");

        if (m_sortList != null && m_sortList.length > 0) {
            for (int i=0; i < m_sortList.length; i++) {
                buffer.append(m_sortList[i].toXML(ident + 2));
                buffer.append("\r\n");
            }
        }

        if (m_embeddedPresentation != null) {
            buffer.append(m_embeddedPresentation.toXML(ident + 2, helper));
            buffer.append("\r\n");
        }

        if (m_formInfo != null) {
            buffer.append(m_formInfo.toXML(ident + 2));
            buffer.append(" \r\n");
        }

        if (m_treeObjects != null && m_treeObjects.length > 0) {
            for (int i=0; i < m_treeObjects.length; i++) {
                buffer.append(m_treeObjects[i].toXML(ident + 2));
                buffer.append("\r\n");
            }
        }

        appendRulesXML(ident, buffer);
        appendScriptXML(buffer);

        Utils.identLine(ident, buffer);

        buffer.append("</");
        buffer.append(XMLParser.ELEMENT_TAG);

        buffer.append(">");
        return buffer.toString();
    }

    /**
     * The parser is given this object, so settings are written straight into it as SAX events
     * arrive. Any failure, including an unknown type or a non-numeric number attribute, is
     * swallowed and leaves whatever fields were set before it; flags that the XML leaves out keep
     * their previous values. The reader is closed in every case.
     */
    public void fromXML(String xml) {
        SAXParserFactory saxParserFactory = SAXParserFactory.newInstance();
        XMLParser parser = new XMLParser(this);
        StringReader reader = null;
        try {
            SAXParser saxParser = saxParserFactory.newSAXParser();
            XMLReader xmlReader = saxParser.getXMLReader();
            // do not resolve external entities
            try {
                xmlReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
                xmlReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (Exception e) {
            }

            xmlReader.setContentHandler(parser);
            reader = new StringReader(xml);
            xmlReader.parse(new InputSource(reader));
        } catch (Exception e) {
            // invalid presentation XML is ignored
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (Exception e) {
                }
            }
        }
   }

    /**
     * SAX handler for one reference_attribute_presentation element. Nested elements go to
     * sub-parsers chosen by createSubParser; their results are collected in the transient vectors
     * below and copied into the handler only in handleEndElement, after all children have been
     * seen.
     */
    public static class XMLParser extends GeneralPresentationInfoHandler.XMLParser implements ContentHandler {
        private transient Vector m_sortList;
        private transient Vector m_treeObjects;
        /**
         * Set on the first reference_attribute_presentation start tag, so a nested element of the
         * same name is handled as a child instead of restarting this one.
         */
        private transient boolean m_inParent;

        // old version handling
        private transient Vector m_oldOpers;
        /**
         * Panel operations built by readOldVersion from add and delete attributes, and item rules
         * from rule text elements; both are merged into the embedded presentation at the end of
         * the element.
         */
        private transient Vector<PresentationRule> m_oldItemRules;

        public static final String ELEMENT_TAG = "reference_attribute_presentation";

        /**
         * Parses into a fresh handler whose fields all start at Java defaults.
         */
        public XMLParser() {
            m_gph = new ReferencePresentationInfoHandler();
        }

        public XMLParser(ReferencePresentationInfoHandler rpih) {
            m_gph = rpih;
        }

        /**
         * Maps the root element's attributes onto the handler: a missing or unknown type throws
         * SAXException, a tag_field type creates a TagFieldInfo with both flags off, and width,
         * height, filter_query, undefined_text and swap_select_from_to are assigned even when
         * absent, becoming null. fetch_filter and page_size go through Integer.parseInt, whose
         * exception on bad text ends the parse.
         */
        @Override
        public int startElement(Attributes attrs) throws SAXException {
            ReferencePresentationInfoHandler rph = (ReferencePresentationInfoHandler)m_gph;

            // general attributes parsing
            GeneralPresentationInfoHandler.XMLParser.parseGeneralAttrs(rph, attrs);

            rph.m_descr = attrs.getValue("description");
            // Any value other than right or under, or no attribute at all, gives DESCR_POPUP.
            String s = attrs.getValue("description_loc");
            if (s != null) {
                if (s.equalsIgnoreCase("right")) {
                    rph.m_descrLocation = GeneralPresentationInfoHandler.DESCR_RIGHT;
                } else if (s.equalsIgnoreCase("under")) {
                    rph.m_descrLocation = GeneralPresentationInfoHandler.DESCR_UNDERNEATH;
                } else {
                    rph.m_descrLocation = GeneralPresentationInfoHandler.DESCR_POPUP;
                }
            } else {
                rph.m_descrLocation = GeneralPresentationInfoHandler.DESCR_POPUP;
            }
            s = attrs.getValue("type");
            if (s == null) {
                throw new SAXException("Type of the reference attribute presentation not specified");
            }
            if (s.equalsIgnoreCase("calendar")) {
                rph.m_type = TYPE_CALENDAR;
            } else if (s.equalsIgnoreCase("listbox")) {
                rph.m_type = TYPE_LISTBOX;
            } else if (s.equalsIgnoreCase("swap_select")) {
                rph.m_type = TYPE_SWAP_SELECT;
            } else if (s.equalsIgnoreCase("kanban")) {
                rph.m_type = TYPE_KANBAN;
            } else if (s.equalsIgnoreCase("table")) {
                rph.m_type = TYPE_TABLE;
            } else if (s.equalsIgnoreCase("tree")) {
                rph.m_type = TYPE_TREE;
            } else if (s.equalsIgnoreCase("checkbox_list")) {
                rph.m_type = TYPE_CHECKBOX_LIST;
            } else if (s.equalsIgnoreCase("custom_checkbox_list")) {
                rph.m_type = TYPE_CUSTOM_CHECKBOX_LIST;
            } else if (s.equalsIgnoreCase("tag_field")) {
                rph.m_type = TYPE_TAG_FIELD;
                // create info object in case we find new structure
                // otherwise assume false
                rph.m_tagInfo = new TagFieldInfo(false, false);
            } else {
                throw new SAXException("Unknown type of reference presentation");
            }
            s = attrs.getValue("can_delete_items");
            rph.m_canDeleteItems = (s != null && s.equalsIgnoreCase("true"));

            // This and the following boolean flags are only ever set to true here, so an absent
            // attribute keeps the value the handler already had.
            s = attrs.getValue("fetch_all_records");
            if (s != null && s.equalsIgnoreCase("true")) {
                rph.m_fetchAllRecords = true;
            }
            s = attrs.getValue("fetch_filter");
            if (s != null) {
                rph.m_fetchFilter = Integer.parseInt(s);
            } else {
                // When fetch_filter is missing, the contains_for_fetch flag chooses only between
                // CONTAINS and STARTS_WITH.
                s = attrs.getValue("contains_for_fetch"); // old attribute
                rph.m_fetchFilter = (s != null && s.equalsIgnoreCase("true")) ? FF_CONTAINS : FF_STARTS_WITH;
            }
            s = attrs.getValue("expand_tree");
            if (s != null && s.equalsIgnoreCase("true")) {
                rph.m_expandTree = true;
            }
            s = attrs.getValue("include_undefined");
            if (s != null && s.equalsIgnoreCase("true")) {
                rph.m_includeUndefined = true;
            }
            s = attrs.getValue("save_on_select");
            if (s != null && s.equalsIgnoreCase("true")) {
                rph.m_saveOnSelect = true;
            }
            s = attrs.getValue("mobile_popup");
            if (s != null && s.equalsIgnoreCase("true")) {
                rph.m_mobilePopup = true;
            }

            rph.m_width = attrs.getValue("width");
            rph.m_height = attrs.getValue("height");
            rph.m_filter = attrs.getValue("filter_query");
            rph.m_undefinedText = attrs.getValue("undefined_text");
            rph.m_ssLabels = attrs.getValue("swap_select_from_to");

            s = attrs.getValue("page_size");
            if (s != null) {
                rph.m_pageSize = Integer.parseInt(s);
            } else {
                rph.m_pageSize = -1;
            }

            // The tag flags may appear without a tag_field type; TagFieldInfo is created on demand
            // so that either flag alone is kept.
            s = attrs.getValue("tag_field_stacked");
            if (s != null && s.equalsIgnoreCase("true")) {
                if (rph.m_tagInfo == null) {
                    rph.m_tagInfo = new TagFieldInfo(false, false);
                }
                rph.m_tagInfo.m_stacked = true;
            }
            s = attrs.getValue("tag_field_filter_list");
            if (s != null && s.equalsIgnoreCase("true")) {
                if (rph.m_tagInfo == null) {
                    rph.m_tagInfo = new TagFieldInfo(false, false);
                }
                rph.m_tagInfo.m_filterPickList = true;
            }

            // Runs after the other attributes; any operations it builds are held until
            // handleEndElement.
            readOldVersion(attrs);
            return IXMLParser.CONTINUE_REQUEST;
        }

        @Override
        protected boolean supportsCharBuffer(String qName) {
            return qName.equalsIgnoreCase("rule");
        }

        @Override
        protected void handleCharBuffer(String qName) {
            // Each rule's text is converted with QueryPresentationInfo.fromOldItemRuleString; a
            // null result is dropped, and the list is created on the first rule.
            if (qName.equalsIgnoreCase("rule")) {
                if (m_oldItemRules == null) {
                    m_oldItemRules = new Vector<PresentationRule>();
                }
                PresentationRule pr = QueryPresentationInfo.fromOldItemRuleString(m_charBuffer.toString());
                if (pr != null) {
                    m_oldItemRules.add(pr);
                }
            }
        }

        @Override
        protected IXMLParser createSubParser(String qName, Attributes attrs) {
            if (qName.equalsIgnoreCase("sort_expression")) {
                return new ASTOrderByExpression.XMLParser();
            } else if (qName.equalsIgnoreCase("query_presentation")) {
                return new QueryPresentationInfo.XMLParser();
            } else if (qName.equalsIgnoreCase("inline_editing_form")) {
                return new ListFormInfo.XMLParser();
            } else if (qName.equalsIgnoreCase("tree_path")) {
                return new TreePathInfo.XMLParser();
            }else {
                return super.createSubParser(qName, attrs);
            }
        }

        @Override
        protected String getEndElement() {
            return ELEMENT_TAG;
        }

        @Override
        protected void handleEndChild() {
            if (m_subParser instanceof ASTOrderByExpression.XMLParser) {
                if (m_sortList == null) {
                    m_sortList = new Vector();
                }
                m_sortList.add(((ASTOrderByExpression.XMLParser)m_subParser).m_expression);
            } else if (m_subParser instanceof QueryPresentationInfo.XMLParser) {
                ((ReferencePresentationInfoHandler)m_gph).m_embeddedPresentation =
                    ((QueryPresentationInfo.XMLParser)m_subParser).m_info;
            } else if (m_subParser instanceof ListFormInfo.XMLParser) {
                ((ReferencePresentationInfoHandler)m_gph).m_formInfo =
                    ((ListFormInfo.XMLParser)m_subParser).m_info;
            } else if (m_subParser instanceof TreePathInfo.XMLParser) {
                if (m_treeObjects == null) {
                    m_treeObjects = new Vector();
                }
                m_treeObjects.add(((TreePathInfo.XMLParser)m_subParser).m_info);
            } else {
                super.handleEndChild();
            }
        }

        @Override
        protected void handleEndElement() throws Exception {
            super.handleEndElement();

            if (m_sortList != null) {
                ReferencePresentationInfoHandler rph = (ReferencePresentationInfoHandler)m_gph;
                int sz = m_sortList.size();
                rph.m_sortList = new ASTOrderByExpression[sz];
                for (int i = 0; i < sz; i++) {
                    rph.m_sortList[i] = (ASTOrderByExpression)m_sortList.get(i);
                }
            }
            if (m_treeObjects != null) {
                ReferencePresentationInfoHandler rph = (ReferencePresentationInfoHandler)m_gph;
                int sz = m_treeObjects.size();
                rph.m_treeObjects = new TreePathInfo[sz];
                for (int i = 0; i < sz; i++) {
                    rph.m_treeObjects[i] = (TreePathInfo)m_treeObjects.get(i);
                }
            }
            // operations read from the old format
            if (m_oldOpers != null) {
                ReferencePresentationInfoHandler rph = (ReferencePresentationInfoHandler)m_gph;
                if (rph.m_embeddedPresentation == null) {
                    rph.m_embeddedPresentation = new QueryPresentationInfo();
                }
                Vector existing = rph.m_embeddedPresentation.getPanelOperations();
                if (existing == null) {
                    rph.m_embeddedPresentation.setPanelOperations(m_oldOpers);
                } else {
                    existing.addAll(m_oldOpers);
                    rph.m_embeddedPresentation.setPanelOperations(existing);
                }
            }
            // item rules read from the old format
            if (m_oldItemRules != null) {
                ReferencePresentationInfoHandler rph = (ReferencePresentationInfoHandler)m_gph;
                if (rph.m_embeddedPresentation == null) {
                    rph.m_embeddedPresentation = new QueryPresentationInfo();
                }
                rph.m_embeddedPresentation.setItemRules(m_oldItemRules);
            }
        }


        @Override
        public void startElement(String namespaceURI, String localName,
            String qName, Attributes attrs)
            throws SAXException {
            // qName is compared case-insensitively; every other element, including a second
            // element with this tag, goes to startChild.
            if (qName.equalsIgnoreCase(ELEMENT_TAG)) {
                if (!m_inParent) {
                    m_inParent = true;
                    startElement(attrs);
                } else {
                    startChild(qName, attrs);
                }
            } else {
                startChild(qName, attrs);
            }
        }

        @Override
        public void endElement(String namespace, String localName, String qName)
            throws SAXException {
            // Only the qualified name is passed on; namespace and local name are not used.
            endElement(qName);
        }

        // unused ContentHandler callbacks
        @Override
        public void endDocument() throws SAXException {
        }

        @Override
        public void endPrefixMapping(String prefix) throws SAXException {
        }

        @Override
        public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException {
        }

        @Override
        public void processingInstruction(String target, String data) throws SAXException {
        }

        @Override
        public void setDocumentLocator(Locator locator) {
        }

        @Override
        public void skippedEntity(String name) throws SAXException {
        }

        @Override
        public void startDocument() throws SAXException {
        }

        @Override
        public void startPrefixMapping(String prefix, String uri) throws SAXException {
        }

        /**
         * Turns old-style add, add-new and delete attributes into panel operations held in
         * m_oldOpers. Location codes map 2 to the top toolbar, 3 to the bottom toolbar and
         * anything else, or no attribute, to the toolbox; a non-numeric code throws
         * NumberFormatException, which ends the whole parse. Missing names and descriptions get
         * fixed English defaults.
         */
        private void readOldVersion(Attributes attrs) {
            String s = attrs.getValue("can_add_items");
            if (s != null && s.equalsIgnoreCase("true")) {
                String filterAddItems = attrs.getValue("filter_query_add_items");
                String customProc = attrs.getValue("custom_add_process");

                String descr = attrs.getValue("add_items_descr");
                if (descr == null) {
                    descr = "Add one or more of the existing items to the list";
                }
                int location = PanelOperation.LOCATION_TOOLBOX;
                s = attrs.getValue("add_location");
                if (s != null) {
                    int loc = Integer.parseInt(s);
                    if (loc == 2) {
                        location = PanelOperation.LOCATION_TOP_TOOLBAR;
                    } else if (loc == 3) {
                        location = PanelOperation.LOCATION_BOTTOM_TOOLBAR;
                    }

                }
                String name = attrs.getValue("add_button_name");
                if (name == null) {
                    name = "Add";
                }
                String imageName = attrs.getValue("add_image_name");
                String elemId = attrs.getValue("add_elem_id");

                // The filter attribute goes in the same argument position that the add-new
                // operation below fills with add_new_doc_attr.
                PanelOperation oper = new PanelOperation(name, PanelOperation.ADD_REF,
                    location, customProc, filterAddItems, imageName, true, true);
                oper.setDescription(descr);
                oper.setElementId(elemId);
                if (m_oldOpers == null) {
                    m_oldOpers = new Vector();
                }
                m_oldOpers.add(oper);
            }
            s = attrs.getValue("can_add_new_items");
            if (s != null && s.equalsIgnoreCase("true")) {
                String customProc = attrs.getValue("custom_add_new_process");

                String descr = attrs.getValue("add_new_descr");
                if (descr == null) {
                    descr = "Create new item and add it to the list";
                }
                int location = PanelOperation.LOCATION_TOOLBOX;
                s = attrs.getValue("add_new_location");
                if (s != null) {
                    int loc = Integer.parseInt(s);
                    if (loc == 2) {
                        location = PanelOperation.LOCATION_TOP_TOOLBAR;
                    } else if (loc == 3) {
                        location = PanelOperation.LOCATION_BOTTOM_TOOLBAR;
                    }
                }
                String name = attrs.getValue("add_new_button_name");
                if (name == null) {
                    name = "Add New";
                }
                String imageName = attrs.getValue("add_new_image_name");
                String elemId = attrs.getValue("add_new_elem_id");
                String docAttr = attrs.getValue("add_new_doc_attr");

                PanelOperation oper = new PanelOperation(name, PanelOperation.ADD_NEW_REF,
                    location, customProc, docAttr, imageName, true, true);
                oper.setDescription(descr);
                oper.setElementId(elemId);
                if (m_oldOpers == null) {
                    m_oldOpers = new Vector();
                }
                m_oldOpers.add(oper);
            }
            // can_delete_items has already set m_canDeleteItems in startElement; here it also adds
            // a Delete All operation on the top toolbar.
            s = attrs.getValue("can_delete_items");
            if (s != null && s.equalsIgnoreCase("true")) {
                if (m_oldOpers == null) {
                    m_oldOpers = new Vector();
                }
                PanelOperation oper = new PanelOperation("Delete All", PanelOperation.DELETE_ALL_REFS,
                    PanelOperation.LOCATION_TOP_TOOLBAR, null, null, null, true, true);
                oper.setDescription("Delete all items from the list");
                m_oldOpers.add(oper);
            }
        }
    }
}
