/*
 * Builds the XML description of a query-results panel for the client. The panel is normally a
 * grid, but it becomes a calendar, Gantt, Kanban, chart or template-driven custom layout when the
 * query's default presentation asks for one. A constructor records the request context and calls
 * init, which resolves the presentation info, the entity definition, the reference presentation
 * handler and the after-modify rule collection. encode then picks the layout, writes the root
 * element's attributes and child elements in a fixed order, and reads state that init and its own
 * earlier steps set up. The class also implements the calendar and Kanban helper callbacks, so
 * CalendarData and KanbanData call back into this instance while they serialize. Protected no-op
 * hooks let subclasses add markup: postEncode, postAttributeColumnAttributes and
 * encodeSelectRefForShortcut.
 */
package com.quarevan.shared.xml;

import com.quarevan.shared.data.AttributeDisplayOptions;
import com.quarevan.shared.data.CalendarData;
import com.quarevan.shared.data.ChartData;
import com.quarevan.shared.data.DataTemplate;
import com.quarevan.shared.data.FilterAttributes;
import com.quarevan.shared.data.FormResponsiveCondition;
import com.quarevan.shared.data.GanttData;
import com.quarevan.shared.data.IKanbanColumnXMLHelper;
import com.quarevan.shared.data.KanbanData;
import com.quarevan.shared.data.ObjectReference;
import com.quarevan.shared.data.PanelHeader;
import com.quarevan.shared.data.PanelOperation;
import com.quarevan.shared.data.PanelToolbar;
import com.quarevan.shared.data.ResizingOptions;
import com.quarevan.shared.domain.configuration.ConfigurationModelUtils;
import com.quarevan.shared.domain.configuration.elements.AccessLevel;
import com.quarevan.shared.domain.configuration.elements.BusinessRuleKey;
import com.quarevan.shared.domain.configuration.elements.DomainVersionHelper;
import com.quarevan.shared.domain.configuration.elements.EntityAttribute;
import com.quarevan.shared.domain.configuration.elements.EntityAttributeType;
import com.quarevan.shared.domain.configuration.elements.EntityGroup;
import com.quarevan.shared.domain.configuration.elements.EventType;
import com.quarevan.shared.domain.configuration.elements.IDomainVersion;
import com.quarevan.shared.domain.configuration.elements.IEntityDefinition;
import com.quarevan.shared.domain.configuration.elements.Query;
import com.quarevan.shared.domain.configuration.elements.QueryPresentationInfo;
import com.quarevan.shared.domain.configuration.elements.RuleCollection;
import com.quarevan.shared.domain.configuration.elements.Tour;
import com.quarevan.shared.domain.configuration.elements.attrpres.AbstractPresentationInfoHandler;
import com.quarevan.shared.domain.configuration.elements.attrpres.GeneralPresentationInfoHandler;
import com.quarevan.shared.domain.configuration.elements.attrpres.PicturePresentationInfoHandler;
import com.quarevan.shared.domain.configuration.elements.attrpres.ReferencePresentationInfoHandler;
import com.quarevan.shared.domain.configuration.misc.BaseTypeConverter;
import com.quarevan.shared.domain.operation.RuleUtils;
import com.quarevan.shared.ruleparser.ASTAttributeIdentifier;
import com.quarevan.shared.ruleparser.ASTLiteral;
import com.quarevan.shared.ruleparser.ASTOPNode;
import com.quarevan.shared.ruleparser.ASTOrderByExpression;
import com.quarevan.shared.utils.TypeUtils;
import com.quarevan.shared.utils.Utils;

import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Vector;

import org.openadaptor.dataobjects.SDOType;
import org.openadaptor.util.DateHolder;
import org.openadaptor.util.DateTimeHolder;

/**
 * Passed as `this` into CalendarData.toXML and KanbanData.toXML, which call
 * encodeResourceAdditionalInfo, encodeEditAttribute and encodeKanbanQueryString back while they
 * serialize. encode changes m_selection and m_inlineEditing, so a second encode on the same
 * instance starts from the values the first one left.
 */
public class BaseGridLayoutEncoder implements IStringEncoder, CalendarData.ICalendarXMLHelper, IKanbanColumnXMLHelper {

    /**
     * Selection modes held in m_selection. The grid writes SINGLE as "single", MULTI as "multi"
     * and nothing for NONE. Custom layouts write the raw number 0, 1 or 2 as selection_type.
     */
    public static final int SELECTION_NONE = 0;
    public static final int SELECTION_SINGLE = 1;
    public static final int SELECTION_MULTI = 2;

    protected Query                m_query;
    /**
     * Set by init to the query's default presentation, or to a new empty QueryPresentationInfo
     * when there is none, so it is non-null once init has run.
     */
    protected QueryPresentationInfo m_info;
    /**
     * The reference context fields m_refOwnerName through m_sectionName are set only by the
     * reference-list constructor; a non-null m_refAttr is what marks the panel as a reference list
     * on an owner object's form.
     */
    protected String                m_refOwnerName;
    protected EntityAttribute       m_refAttr;
    /**
     * A negative owner id outside preview mode makes the grid hide its paging bar.
     */
    protected long                  m_refOwnerId;
    protected String                m_formName;
    protected String                m_sectionName;
    /**
     * Resolved in init only when m_refAttr is set; it can still be null afterwards, so every use
     * checks it first.
     */
    protected ReferencePresentationInfoHandler m_rih;
    protected IDomainVersion        m_domainVersion;
    protected AccessLevel   m_acl;
    protected boolean               m_refAttrIsReadOnly;
    protected int                   m_selection;
    protected boolean               m_excludeOperations;
    /**
     * Set only by the first constructor; encodeContext writes one object_reference element per
     * entry.
     */
    protected Vector                m_objectRefs;
    protected boolean               m_previewMode;
    protected RuleCollection        m_ruleCol;
    /**
     * Stays false for document panels, because init reads the rule collection's dynamic-rule flag
     * only when m_docName is null; hasDependants then returns false at once.
     */
    protected boolean               m_hasDynamicRules;
    /**
     * True for the dialog that picks objects to add to a reference; encode then derives the
     * selection mode from whether the reference is an array.
     */
    protected boolean               m_forAddReferences;
    /**
     * Set only by the document constructor. When non-null it skips the special layouts, disables
     * inline editing and replaces the item operations with a single create-document operation.
     */
    protected String                m_docName;
    protected ILocaleProvider       m_localeProvider;
    
    /**
     * Set to true during encode before the columns are written; encodeAttributeColumn reads it to
     * decide whether to emit inline-editor markup.
     */
    protected transient boolean m_inlineEditing;
    protected transient String  m_entityName;
    protected transient IEntityDefinition m_def;

    /**
     * Plain query panel with no reference context; the reference fields keep their defaults (null,
     * 0 and false), so the non-reference branches are taken everywhere.
     */
    public BaseGridLayoutEncoder(Query query, int selection, boolean excludeOperations, boolean previewMode,
            Vector objectRefs, IDomainVersion domainVersion, AccessLevel acl, ILocaleProvider localeProvider) throws Exception {
        m_query = query;
        m_selection = selection;
        m_excludeOperations = excludeOperations;
        m_objectRefs = objectRefs;
        m_domainVersion = domainVersion;
        m_acl = acl;
        m_previewMode = previewMode;
        m_localeProvider = localeProvider;
        init();
    }

    /**
     * Reference-list panel on an owner's form. When no query is given, one is built from the
     * referred entity name, the owner name and the attribute name, so refAttr must be non-null in
     * that case.
     */
    public BaseGridLayoutEncoder(Query query, int selection, String refOwnerName, EntityAttribute refAttr,
            long refOwnerId, String formName, String sectionName, boolean forAddReferences, boolean refAttrIsReadOnly,
            boolean excludeOperations, boolean previewMode, IDomainVersion domainVersion, AccessLevel acl, 
            ILocaleProvider localeProvider) throws Exception {
        m_query = query;
        if (m_query == null) {
            m_query = new Query(refAttr.getReferredName(), refOwnerName, refAttr.getName());
        }
        m_refOwnerName = refOwnerName;
        m_refAttr = refAttr;
        m_refOwnerId = refOwnerId;
        m_formName = formName;
        m_sectionName = sectionName;
        m_refAttrIsReadOnly = refAttrIsReadOnly;
        m_selection = selection;
        m_excludeOperations = excludeOperations;
        m_domainVersion = domainVersion;
        m_acl = acl;
        m_previewMode = previewMode;
        m_forAddReferences = forAddReferences;
        m_localeProvider = localeProvider;
        init();
    }
    
    /**
     * Document results panel. Selection is fixed to MULTI, operations are not excluded, and
     * preview mode stays off.
     */
    public BaseGridLayoutEncoder(Query query, String docName, IDomainVersion domainVersion, AccessLevel acl, 
            ILocaleProvider localeProvider) throws Exception {
        m_query = query;
        m_docName = docName;
        m_selection = SELECTION_MULTI;
        m_domainVersion = domainVersion;
        m_acl = acl;
        m_localeProvider = localeProvider;
         init();
    }

    /**
     * The order matters: m_info must exist before encode reads it, and m_def must resolve or the
     * exception stops construction. The presentation handler and the rule collection are looked up
     * only after the entity name is known.
     */
    protected void init() throws Exception {
        m_info = m_query.getDefaultPresentation();
        if (m_info == null) {
            m_info = new QueryPresentationInfo();
        }
        DomainVersionHelper dvh = new DomainVersionHelper(m_domainVersion);
        // The queried name goes through the helper's name resolution first, and the entity
        // definition is then fetched by the resolved name.
        m_entityName = dvh.getEntityName(m_query.getQueryOnName());
        m_def = m_domainVersion.getEntityDefinition(m_entityName);
        if (m_def == null) {
            throw new Exception("Business object " + m_entityName + " not found in business space version");
        }
        if (m_refAttr != null) {
            // The cast assumes that the handler for a reference attribute in this form and section
            // is a ReferencePresentationInfoHandler; any other type would throw ClassCastException
            // here.
            m_rih = (ReferencePresentationInfoHandler)dvh.getPresentationHandler(m_refOwnerName, m_refAttr,
                    m_formName, m_sectionName);
        }
        // Rules keyed on the after-entity-modified event of the queried entity; hasDependants uses
        // them to find attributes whose edits trigger further changes.
        m_ruleCol = m_domainVersion.getRuleCollection(new BusinessRuleKey(EventType.EVENT_AFTER_ENTITY_MODIFIED, m_entityName));
        if (m_docName == null && m_ruleCol != null) {
            m_hasDynamicRules = m_ruleCol.hasDynamicRules();
        }
    }

    public void encode(StringBuffer buffer) throws Exception {
        boolean hasApplicableToMultiple = false;

        // Panel operations are inspected only when operations are included; otherwise a NONE
        // selection can never be raised to MULTI.
        if (!m_excludeOperations) {
            hasApplicableToMultiple = hasApplicableToMultiple();
        }

        // Selection rules, for example: in the add-references dialog an array reference gives
        // MULTI and a single reference gives SINGLE, whatever was passed in. Otherwise an explicit
        // NONE becomes MULTI when some panel operation applies to several items, and an explicit
        // SINGLE or MULTI is kept.
        if (m_forAddReferences) {
            if (m_refAttr != null) {
                m_selection = m_refAttr.isArray() ? SELECTION_MULTI : SELECTION_SINGLE;
            }
        } else {
            if (m_selection == SELECTION_NONE && hasApplicableToMultiple) {
                m_selection = SELECTION_MULTI;
            }
        }
        
        // The special layouts are tried in a fixed order (calendar, Gantt, Kanban, chart, custom)
        // and the first match returns, so presentation info carrying both Gantt and chart data
        // renders as Gantt. Document panels fall through to the grid every time.
        if (m_info.isCalendar() && m_docName == null) {
            encodeCalendarLayout(buffer);
            return;
        }
        if (m_info.getGanttData() != null && m_docName == null) {
            encodeGanttLayout(m_info.getGanttData(), buffer);
            return;
        }
        if (m_info.getKanbanData() != null && m_docName == null) {
            encodeKanbanLayout(m_info.getKanbanData(), buffer);
            return;
        }
        if (m_info.getChartData() != null && m_docName == null) {
            encodeChartLayout(m_info.getChartData(), buffer);
            return;
        }
        String customPres = m_info.getPresentationTemplateName();
        DataTemplate dt = m_info.getDataTemplate();
        // A custom layout is chosen when either a named presentation template or an inline data
        // template is present.
        if ((customPres != null || dt != null) && m_docName == null) {
            encodeCustomLayout(customPres, dt, buffer);
            return;
        }

        String queryOnName = m_query.getQueryOnName();

        // From here on the grid's root element is written. The opening tag collects attributes
        // until the "> " appended further down, so every attribute step has to run before that
        // line.
        buffer.append("<grid_layout");
        buffer.append(" query_on_name=\"");
        buffer.append(ParserUtils.toXMLString(queryOnName));
        buffer.append("\"");
        // Marks queries whose target name is an entity group rather than a single entity.
        if (m_domainVersion.getEntityGroup(queryOnName) != null) {
            buffer.append(" is_group_name=\"true\"");
        }
        String queryName = m_query.getName();
        if (queryName != null) {
            buffer.append(" query_name=\"");
            buffer.append(ParserUtils.toXMLString(queryName));
            buffer.append("\"");
        }
        if (m_previewMode) {
            buffer.append(" preview_mode=\"true\"");
        }
        if (m_docName != null) {
            buffer.append(" doc_name=\"");
            buffer.append(ParserUtils.toXMLString(m_docName));
            buffer.append("\"");
        }
        DomainVersionHelper dvh = new DomainVersionHelper(m_domainVersion);
        // Computed once, before the branch, because the checkbox-list state also decides paging,
        // the delete-all button and whether items_per_page is written.
        boolean isCheckboxList = isCheckboxList();
        // Reference-list branch. The add-references dialog is excluded and takes the else branch
        // even though m_refAttr is set.
        if (m_refAttr != null && !m_forAddReferences) {
            if (!m_refAttr.isArray()) {
                buffer.append(" single_ref=\"true\"");
            }
            // Because && binds tighter than ||, the third clause reads (m_refOwnerId < 0 &&
            // !m_previewMode). Paging is hidden if the presentation disables the bar, the
            // reference is single-valued, the owner has a negative id outside preview, or the list
            // is a checkbox list. Example: an array reference with owner id -1 and preview off
            // gets show_paging="false".
            if (!m_info.showPagingBar() ||
                    !m_refAttr.isArray() ||
                    m_refOwnerId < 0 && !m_previewMode || isCheckboxList) {
                buffer.append(" show_paging=\"false\"");
            }
            encodeRefInfo(buffer);
            // A read-only reference gets neither the delete-all button nor inline editing.
            if (!m_refAttrIsReadOnly) {
                // The delete-all button needs the handler to allow deleting items, a
                // non-calculated array reference, and a list that is not shown as checkboxes.
                if (m_rih != null && m_rih.m_canDeleteItems &&
                        !m_refAttr.isCalculatedReference() &&
                        m_refAttr.isArray() && !isCheckboxList) {
                    buffer.append(" delete_allref_button=\"true\"");
                }
                // The helper decides from the owner, the attribute, the handler and the ACL.
                // Setting m_inlineEditing here is what makes encodeLayout, called later, add
                // inline-editor data to each column.
                if (DomainVersionHelper.canInlineEdit(m_refOwnerName, m_refAttr, m_rih, m_acl)) {
                    buffer.append(" inline_editing=\"true\"");
                    if (m_info.rowEditor()) {
                        buffer.append(" row_editor=\"true\"");
                    }
                    m_inlineEditing = true;
                }
            }
        } else {
            // Plain queries, document panels and the add-references dialog use the presentation's
            // own inline-editing flag, which isInlineEditing turns off for document panels.
            if (isInlineEditing()) {
                buffer.append(" inline_editing=\"true\"");
                if (m_info.rowEditor()) {
                    buffer.append(" row_editor=\"true\"");
                }
                m_inlineEditing = true;
            }
            if (!m_info.showPagingBar()) {
                buffer.append(" show_paging=\"false\"");
            }
            if (m_info.noBorders()) {
                buffer.append(" no_borders=\"true\"");
            }
            // The add-references dialog writes its reference context only when an owner name is
            // known.
            if (m_forAddReferences) {
                if (m_refOwnerName != null) {
                    buffer.append(" for_add_references=\"true\"");
                    encodeRefInfo(buffer);
                }
            }
        }
        
        // Width and height are appended exactly as the presentation stores them, for example "400"
        // or "50%".
        String width = m_info.getWidth();
        if (width != null) {
            buffer.append(" panel_width=\"");
            buffer.append(width);
            buffer.append("\"");
        }
        String height = m_info.getHeight();
        if (height != null) {
            buffer.append(" panel_height=\"");
            buffer.append(height);
            buffer.append("\"");
        }
        
        // Each boolean attribute below is written in only one direction: flags such as
        // item_numbering appear only as "true", while others such as paging_numeric appear only as
        // "false". Readers of the XML therefore treat a missing attribute as the opposite value.
        if (m_info.noColumnHeaders()) {
        	buffer.append(" no_column_headers=\"true\"");
        }
        
        if (m_info.itemNumbering()) {
        	buffer.append(" item_numbering=\"true\"");
        }
        
        if (m_info.pagingInput()) {
        	buffer.append(" paging_input=\"true\"");
        }
        
        if (!m_info.pagingNumeric()) {
        	buffer.append(" paging_numeric=\"false\"");
        }
        
        if (m_info.pagingSizes()) {
        	buffer.append(" paging_sizes=\"true\"");
        }
        
        if (!m_info.pagingPrevNext()) {
        	buffer.append(" paging_prev_next=\"false\"");
        }
        
        if (m_info.pagingOnClient()) {
        	buffer.append(" paging_on_client=\"true\"");
        }
        
        if (!m_info.dynamicPager()) {
        	buffer.append(" dynamic_pager=\"false\"");
        }
        
        if (!m_info.showColumnMenu()) {
        	buffer.append(" column_menu=\"false\"");
        }
        
        if (m_info.selectFirst()) {
        	buffer.append(" select_first=\"true\"");
        }
        
        if (m_info.mobileRendering()) {
        	buffer.append(" mobile_rendering=\"true\"");
        }
        
        // The presentation's doNotHighlightSelected flag is inverted here into
        // highlight_selected="false".
        if (m_info.doNotHighlightSelected()) {
            buffer.append(" highlight_selected=\"false\"");
        }
        
        if (m_info.navigatable()) {
            buffer.append(" navigatable=\"true\"");
        }
        
        if (!m_info.showLoadingMask()) {
            buffer.append(" loading_mask=\"false\"");
        }
        
        // Zero or a negative value means no explicit header height, and no attribute is written.
        int colHeaderHeight = m_info.getColumnHeaderHeight();
        if (colHeaderHeight > 0) {
            buffer.append(" col_header_height=\"");
            buffer.append(colHeaderHeight);
            buffer.append("\"");
        }

        // NONE writes no selection attribute at all.
        if (m_selection == SELECTION_MULTI) {
        	buffer.append(" selection=\"multi\"");
        } else if (m_selection == SELECTION_SINGLE) {
        	buffer.append(" selection=\"single\"");
        }
       
        int items = m_info.getItemsPerPage();
        // Checkbox lists never get a page size, and neither do values of zero or less.
        if (items > 0 && !isCheckboxList) {
            encodeItemsPerPage(items, buffer);
        }
        // These helpers also append attributes to the still-open grid tag, which is why they run
        // before the tag is closed.
        encodeDisplayMsg(buffer);
        encodeRefresh(buffer);
        encodeStyling(m_info, buffer);
        encodeItemOperationsMenuButton(buffer);
        buffer.append("> \r\n");
        // Grouping goes first among the child elements, ahead of the column descriptions.
        QueryPresentationInfo.GroupingInfo gi = m_info.getGroupInfo();
        if (gi != null) {
            encodeGroupingInfo(gi, buffer);
        }
        // With column markup on, each item operation is wrapped in its own column_description, so
        // operations appear as grid columns.
        encodeLayout(true, buffer);

        encodeToolbars(buffer);
        encodeQueryString(buffer);
        encodeContext(buffer);
        encodeResizing(buffer);
        encodeHover(buffer);
        encodeDragDrop(buffer);
        encodeExpandInfo(buffer);
        encodeFilterAttributes(buffer);
        // When the reference handler carries an embedded presentation, its scripts take the place
        // of the query presentation's scripts; the same choice is repeated in every layout method.
        encodeScripts(m_rih != null && m_rih.m_embeddedPresentation != null ? m_rih.m_embeddedPresentation : m_info, buffer);
        encodeTour(buffer);
        encodePanelOperations(buffer);
        encodePanelHeader(buffer);
        
        // Preview mode adds three sample rows built from the columns that would be displayed, so a
        // designer sees filled cells without a real query.
        if (m_previewMode) {
            Vector colDescrs = dvh.getEntityColumnDescrsToDisplay(m_info.getAttrsToReturn(), m_entityName,
                    m_query.getQueryOnName(), false, m_acl);
            encodePreviewData(colDescrs, buffer);
        }
            
        // Subclass hook, run after every standard child element and just before the closing tag.
        postEncode(buffer);
        buffer.append("</grid_layout> \r\n");
    }

    /**
     * Writes the panel-level operations (those not bound to a single item), filtered through
     * operationAllowed with itemOper false. Nothing is written when operations are excluded.
     */
    protected void encodePanelOperations(StringBuffer buffer) {
        if (!m_excludeOperations) {
            IXMLHelper helper = createXMLHelper();

            String queryOnName = m_query.getQueryOnName();
            DomainVersionHelper dvh = new DomainVersionHelper(m_domainVersion);

            Vector opers = m_info.getPanelOperations();
            Vector ops = opers;
            // Configured panel operations win; the presentation's default operations are used only
            // when none are configured. A non-null but empty vector still produces an empty
            // panel_operations element.
            if (ops == null) {
                ops = m_info.getDefaultOperations();
            }

            if (ops != null) {
                buffer.append("<panel_operations>\r\n");
                for (Iterator iter = ops.iterator(); iter.hasNext(); ) {
                    PanelOperation oper = (PanelOperation)iter.next();
                    if (operationAllowed(oper, dvh, false)) {
                        encodeOperation(oper, queryOnName, helper, m_domainVersion, buffer);
                    }
                }
                buffer.append("</panel_operations>\r\n");
            }
        }
    }
    
    /**
     * Serializes the panel header. It reuses the configured header object, fills in a default
     * caption if the header has none, and puts the caption back afterwards so the shared
     * presentation info is not left changed.
     */
    protected void encodePanelHeader(StringBuffer buffer) {
        String oldCaption = null;
        PanelHeader oldHeader = null;
        PanelHeader header = m_info.getPanelHeader();
        if (header != null) {
            oldHeader = header;
            oldCaption = header.getCaption();
        } else {
            header = new PanelHeader();
        }
        if (oldCaption == null) {
            header.setCaption(getDefaultCaption());
        }
        // A reference list with no configured header gets a bare default header: no caption, no
        // icon, not collapsible.
        if (m_refAttr != null && oldHeader == null) {
            header.setShowCaptionInDefaultHeader(false);
            header.setShowIconInDefaultHeader(false);
            header.setCollapsible(false);
        }
        buffer.append(header.toXML(0, createXMLHelper()));
        // Restores the original caption, null when it was defaulted, so the next encode again
        // computes the default instead of reusing a stale one.
        header.setCaption(oldCaption);
    }
    
    /**
     * Caption priority: a document panel gives the localized "Results for" followed by the
     * document name. Otherwise a named presentation template wins. Failing that, plain queries get
     * the localized "Search Results" and reference lists get their localized label, or an empty
     * string when there is no handler or label.
     */
    protected String getDefaultCaption() {
        if (m_docName != null) {
            return m_localeProvider.getString("S_QCapt", "Results for") + " " + m_docName;
        } else {
            String presName = m_info.getPresentationTemplateName();
            if (presName != null) {
                return presName;
            }
            if (m_refAttr == null) {
                String name = m_query.getName();
                if (name == null) {
                    name = m_query.getQueryOnName();
                }                
                return m_localeProvider.getString("S_QCapt", "Search Results");
            } else {
                return m_rih != null && m_rih.m_label != null ? m_localeProvider.getString(null, m_rih.m_label) : "";
            }
        }
    }
    
    protected void postEncode(StringBuffer buffer) {}

    /**
     * Writes the group_info element. The group attribute comes from the presentation, and the
     * direction comes from the query's first sort entry, which only adds group_dir when that entry
     * is descending.
     */
    protected void encodeGroupingInfo(QueryPresentationInfo.GroupingInfo gi, StringBuffer buffer) {
        buffer.append("<group_info");
        buffer.append(" group_attr=\"");
        buffer.append(gi.m_groupAttr);
        buffer.append("\"");
        
        ASTOrderByExpression[] sortList = m_query.getSortList();
        if (sortList != null && sortList.length > 0) {
            if (sortList[0].m_descendingOrder) {
                buffer.append(" group_dir=\"DESC\"");
            }
        }
        // Unconditional single selection per group takes precedence; the conditional variant is
        // flagged only when the unconditional one is off and a condition exists.
        if (gi.m_singleSelectionInGroup) {
            buffer.append(" single_selection_in_group=\"true\"");
        } else if (gi.m_singleSelConditionInGroup != null) {
            buffer.append(" single_selection_cond_in_group=\"true\"");
        }
        if (gi.m_collapsedInitially) {
            buffer.append(" collapsed=\"true\"");
        }
        buffer.append("> \r\n");
        
        // Each summary maps its calculation constant to a client name (average, count, max, min or
        // sum). An unrecognized constant leaves type empty.
        if (gi.m_summaryInfos != null && gi.m_summaryInfos.size() > 0) {
            for (Iterator iter = gi.m_summaryInfos.iterator(); iter.hasNext(); ) {
                QueryPresentationInfo.GroupingSummaryInfo gsi = (QueryPresentationInfo.GroupingSummaryInfo)iter.next();
                buffer.append("<summary type=\"");
                if (gsi.m_calcType == QueryPresentationInfo.GroupingSummaryInfo.CALC_AVG) {
                    buffer.append("average");
                } else if (gsi.m_calcType == QueryPresentationInfo.GroupingSummaryInfo.CALC_COUNT) {
                    buffer.append("count");
                } else if (gsi.m_calcType == QueryPresentationInfo.GroupingSummaryInfo.CALC_MAX) {
                    buffer.append("max");
                } else if (gsi.m_calcType == QueryPresentationInfo.GroupingSummaryInfo.CALC_MIN) {
                    buffer.append("min");
                } else if (gsi.m_calcType == QueryPresentationInfo.GroupingSummaryInfo.CALC_SUM) {
                    buffer.append("sum");
                }
                buffer.append("\" attr_name=\"");
                buffer.append(gsi.m_attrName);
                buffer.append("\"");
                if (gsi.m_presentation != null) {
                    buffer.append(" pres=\"");
                    buffer.append(ParserUtils.toXMLString(gsi.m_presentation));
                    buffer.append("\"");
                }
                
                // The summary's attribute is looked up on the entity to find its display format. A
                // shortcut attribute is replaced by the attribute its path points to, so the
                // format follows the target; if no attribute is found, no format is written.
                EntityAttribute ea = (EntityAttribute)ConfigurationModelUtils.findElementByName(
                        m_def.getAttributes(), gsi.m_attrName);
                if (ea != null) {
                    String shortcutPath = ea.getShortcutPath();
                    if (shortcutPath != null) {
                        ea = new DomainVersionHelper(m_domainVersion).getShortcutAttribute(m_entityName, shortcutPath);
                    }
                    String format = m_localeProvider.getAttributeFormat(ea);
                    if (format != null) {
                        buffer.append(" format=\"");
                        buffer.append(format);
                        buffer.append("\"");
                        // The duration flag is written only together with a format, since it sits
                        // inside the format check.
                        if (ea.isDurationType()) {
                            buffer.append(" duration_format=\"true\"");
                        }
                    }
                }
                buffer.append(" /> \r\n");
            }              
        }
        
        buffer.append("</group_info> \r\n");
    }
  
    /**
     * Writes the filter bar. Nothing is written when the presentation has no filter attributes,
     * but an object with an empty or null list still yields an empty filter_attributes element.
     */
    protected void encodeFilterAttributes(StringBuffer buffer) {
        FilterAttributes fas = m_info.getFilterAttributes();
        if (fas == null) {
            return;
        }
        
        Vector filterAttrs = fas.getFilterAttributes();
        
        buffer.append("<filter_attributes");
        buffer.append(" location=\"");
        // Location precedence: bottom beats header, and anything else is top.
        if (fas.atBottom()) {
            buffer.append("bottom");
        } else if (fas.inHeader()) {
            buffer.append("header");
        } else {
            buffer.append("top");
        }
        buffer.append("\"");
        if (fas.gridTwoConditions()) {
            buffer.append(" two_conditions=\"true\"");
        }
        
        // Grid mode mapping: GRID_MODE_ROW gives "row", GRID_MODE_BOTH gives "menu,row", and any
        // other value falls back to "menu".
        int mode = fas.getGridMode();
        buffer.append(" grid_mode=\"");
        if (mode == FilterAttributes.GRID_MODE_ROW) {
            buffer.append("row");
        } else if (mode == FilterAttributes.GRID_MODE_BOTH)  {
            buffer.append("menu,row");
        } else {
            buffer.append("menu");
        }
        buffer.append("\"");
        
        buffer.append("> \r\n");

        if (filterAttrs != null) {
            for (Iterator iter = filterAttrs.iterator(); iter.hasNext(); ) {
                FilterAttributes.FilterAttribute fa = (FilterAttributes.FilterAttribute)iter.next();
                buffer.append("<filter_attribute");
                buffer.append(" name=\"");
                buffer.append(fa.m_attrName);
                buffer.append("\"");
                
                // Titles are localized and then XML-escaped; the attribute name itself is appended
                // as stored.
                if (fa.m_title != null) {
                    buffer.append(" title=\"");
                    encodeString(m_localeProvider.getString(null, fa.m_title), buffer);
                    buffer.append("\"");
                }
                
                if (fa.m_width > 0) {
                    buffer.append(" width=\"");
                    buffer.append(fa.m_width);
                    buffer.append("\"");
                }
                
                if (fa.m_elemId != null) {
                    buffer.append(" elem_id=\"");
                    buffer.append(ParserUtils.toXMLString(fa.m_elemId));
                    buffer.append("\"");
                }
                if (fa.m_useTitleAsEmptyText) {
                    buffer.append(" empty_text=\"true\"");
                }
                if (fa.m_gridDefaultOperator != null) {
                    buffer.append(" default_operator=\"");
                    buffer.append(fa.m_gridDefaultOperator);
                    buffer.append("\"");
                }
                if (fa.m_gridShowOperators) {
                    buffer.append(" show_operators=\"true\"");
                }
                
                buffer.append("> \r\n");
                
                // A fresh XML helper writes the attribute's choice list as child markup of this
                // filter attribute.
                if (fa.m_displayChoices) {
                    IXMLHelper helper = createXMLHelper();
                    helper.encodeChoices(m_entityName, fa.m_attrName, true, buffer);
                }
                if (fa.m_initScript != null) {
                    buffer.append("<init_script>");
                    encodeString(fa.m_initScript, buffer);
                    buffer.append("</init_script> \r\n");
                }
                if (fa.m_renderScript != null) {
                    buffer.append("<render_script>");
                    encodeString(fa.m_renderScript, buffer);
                    buffer.append("</render_script> \r\n");
                }
                buffer.append("</filter_attribute>\r\n");
            }
        }
        buffer.append("</filter_attributes> \r\n");
    }

    /**
     * A new helper is built on every call from the domain version and locale provider; subclasses
     * can override this to change how nested parts are serialized.
     */
    protected IXMLHelper createXMLHelper() {
        return new XMLHelperImpl(m_domainVersion, false, false, false, m_localeProvider);
    }

    /**
     * Takes the presentation as a parameter so callers can pass a reference's embedded
     * presentation instead of m_info. Both scripts are XML-escaped.
     */
    protected void encodeScripts(QueryPresentationInfo info, StringBuffer buffer) {
        String initScript = info.getInitScript();
        if (initScript != null) {
            buffer.append("<init_script>");
            encodeString(initScript, buffer);
            buffer.append("</init_script> \r\n");
        }
        String renderScript = info.getRenderScript();
        if (renderScript != null) {
            buffer.append("<render_script>");
            encodeString(renderScript, buffer);
            buffer.append("</render_script> \r\n");
        }
    }

    /**
     * Appends attributes, not elements, so every caller invokes it while its opening tag is still
     * open.
     */
    protected void encodeStyling(QueryPresentationInfo info, StringBuffer buffer) {
        String css = info.getCSSClass();
        if (css != null) {
            buffer.append(" css_class=\"");
            buffer.append(css);
            buffer.append("\"");
        }
        String style = info.getCSSStyle();
        if (style != null) {
            buffer.append(" css_style=\"");
            buffer.append(style);
            buffer.append("\"");
        }
    }
    
    /**
     * Every text value that goes through here is escaped by ParserUtils.toXMLString.
     */
    public void encodeString(String s, StringBuffer buffer) {
        buffer.append(ParserUtils.toXMLString(s));
    }

    /**
     * Separate method so subclasses can change how hidden columns are marked.
     */
    protected void encodeHidden(DomainVersionHelper.ColumnDescription colDescr, StringBuffer buffer) {
        if (colDescr.m_hidden) {
            buffer.append(" hidden=\"true\"");
        }
    }
    
    /**
     * When the presentation is flagged as a calendar but holds no CalendarData, nothing is
     * appended, and encode still returns right after this call.
     */
    protected void encodeCalendarLayout(StringBuffer buffer) {
        CalendarData calData = m_info.getCalendarData();
        if (calData == null) {
            return;
        }
        encodeStandardCalendar(calData, buffer);
    }
    
    /**
     * Attributes shared by calendar layouts. Unlike the grid, query_on_name is appended without
     * escaping here. Reference lists take their size only from the reference handler, not from
     * m_info.
     */
    protected void encodeStandardCalendarAttributes(StringBuffer buffer) {
        String name = m_query.getName();
        if (name != null) {
            buffer.append(" query_name=\"");
            buffer.append(ParserUtils.toXMLString(name));
            buffer.append("\"");
        }
        String queryOnName = m_query.getQueryOnName();
        buffer.append(" query_on_name=\"");
        buffer.append(queryOnName);
        buffer.append("\"");
        if (m_domainVersion.getEntityGroup(queryOnName) != null) {
            buffer.append(" is_group_name=\"true\"");
        }
        if (m_info.noBorders()) {
            buffer.append(" no_borders=\"true\"");
        }
        if (m_info.mobileRendering()) {
            buffer.append(" mobile_rendering=\"true\"");
        }
        encodeRefresh(buffer);
        if (m_refAttr != null) {
            encodeRefInfo(buffer);
            if (m_rih != null && m_rih.m_width != null) {
                //override panel width from ref info
                buffer.append(" panel_width=\"");
                buffer.append(m_rih.m_width);
                buffer.append("\"");
            }
            if (m_rih != null && m_rih.m_height != null) {
                //override panel height from ref info
                buffer.append(" panel_height=\"");
                buffer.append(m_rih.m_height);
                buffer.append("\"");
            }
        } else {
            String width = m_info.getWidth();
            if (width != null) {
                buffer.append(" panel_width=\"");
                buffer.append(width);
                buffer.append("\"");
            }
            String height = m_info.getHeight();
            if (height != null) {
                buffer.append(" panel_height=\"");
                buffer.append(height);
                buffer.append("\"");
            }                
        }
        if (m_previewMode) {
            buffer.append(" preview_mode=\"true\"");
        }
    }
    
    
    /**
     * Calendar root element. Its date and time formats come from the entity's "StartTime"
     * attribute, when that attribute exists and has a format.
     */
    protected void encodeStandardCalendar(CalendarData calData, StringBuffer buffer) {
        buffer.append("<calendar_layout");
        encodeStandardCalendarAttributes(buffer);
        
        EntityAttribute startDateAttr = (EntityAttribute)ConfigurationModelUtils.findElementByName(
                m_def.getAttributes(), "StartTime");
        if (startDateAttr != null) {
            String dateTimeFormat = m_localeProvider.getAttributeFormat(startDateAttr);
            if (dateTimeFormat != null) {
                buffer.append(" date_time_format=\"");
                buffer.append(dateTimeFormat);
                buffer.append("\"");
                // The combined date-time format is split so the client also gets separate date and
                // time patterns; either part is written only when the split produced it.
                Utils.DateTimeFormat dtf = Utils.splitDateTimeFormat(dateTimeFormat);
                if (dtf.m_dateFormat != null) {
                    buffer.append(" date_format=\"");
                    buffer.append(dtf.m_dateFormat);
                    buffer.append("\"");
                }
                if (dtf.m_timeFormat != null) {
                    buffer.append(" time_format=\"");
                    buffer.append(dtf.m_timeFormat);
                    buffer.append("\"");
                }
            }
        }
        
        encodeStyling(m_info, buffer);
        
        buffer.append(">");
        // Passes this instance to the calendar data, which calls encodeResourceAdditionalInfo and
        // encodeEditAttribute back while it serializes.
        buffer.append(calData.toXML(0, this));
        encodeQueryString(buffer);                
        encodeContext(buffer);
        // Calendars list item operations in a plain item_operations element, not as columns.
        encodeOperationsOnItems(false, buffer);
        encodeToolbars(buffer);
        encodeResizing(buffer);
        encodeDragDrop(buffer);
        encodeScripts(m_rih != null && m_rih.m_embeddedPresentation != null ? m_rih.m_embeddedPresentation : m_info, buffer);
        encodeTour(buffer);
        encodePanelOperations(buffer);
        encodePanelHeader(buffer);
        buffer.append("</calendar_layout> \r\n");
    }

    /**
     * Calendar callback for a resource attribute: flags array attributes as multiple and adds the
     * reference label as the title, unescaped. An unknown attribute name appends nothing.
     */
    public void encodeResourceAdditionalInfo(String refAttrName, StringBuffer buffer) {
        EntityAttribute refAttr = (EntityAttribute)ConfigurationModelUtils.findElementByName(m_def.getAttributes(), refAttrName);
        if (refAttr != null) {
            if (refAttr.isArray()) {
                buffer.append(" multiple = \"true\"");
            }
            if (m_rih != null && m_rih.m_label != null) {
                buffer.append(" title=\"");
                buffer.append(m_rih.m_label);
                buffer.append("\"");
            }
        }
    }

    /**
     * Calendar callback that writes an editor element for one attribute of the queried entity.
     * Nothing is written if the attribute does not exist.
     */
    public void encodeEditAttribute(String attrName, StringBuffer buffer) {
        EntityAttribute attr = (EntityAttribute)ConfigurationModelUtils.findElementByName(m_def.getAttributes(), attrName);
        if (attr == null) {
            return;
        }
        buffer.append("<edit_attribute name=\"");
        buffer.append(attrName);
        buffer.append("\"");
        String title = null;
        // The cast assumes a general presentation handler. Without a label, the title is built
        // from the attribute name with spaces inserted before capital letters.
        GeneralPresentationInfoHandler gph = (GeneralPresentationInfoHandler)attr.getPresentationHandler();
        if (gph.m_label != null) {
            title = gph.m_label;
        } else {
            title = Utils.insertSpacesBeforeCapitals(attrName, true);
        }
        buffer.append(" title=\"");
        encodeString(title, buffer);
        buffer.append("\"");
          
        boolean isShortcut = false;
        String shortcutPath = attr.getShortcutPath();
        // A single-hop shortcut such as "Customer.Name" splits into the reference "Customer" and
        // the target attribute "Name", and is encoded as a reference selector through the hook. A
        // deeper path like "A.B.C", or one starting with a dot, is treated as a normal field.
        if (shortcutPath != null) {
            int idx = shortcutPath.indexOf(".");
            if (idx > 0) {
                String shortcutAttrName = shortcutPath.substring(idx + 1);
                if (shortcutAttrName.indexOf(".") < 0) {
                    isShortcut = true;
                    // The shortcut case closes the tag before the hook writes child markup; the
                    // normal case writes field attributes into the open tag first and then closes
                    // it.
                    buffer.append("> \r\n");
                    encodeSelectRefForShortcut(shortcutAttrName, shortcutPath.substring(0, idx), buffer);
                }
            }
        }
        
        if (!isShortcut) {
            encodeFieldAttributes(attr, true, false, buffer);
            buffer.append("> \r\n");
            encodeAttributeChoicesForInlineEditing(attr, gph, m_entityName, buffer);
        }
        buffer.append("</edit_attribute>\r\n");
    }

    /**
     * Grid text never carries markup tags, so this is plain escaping.
     */
    public void encodeStringWithTags(String s, StringBuffer buffer) {
        encodeString(s, buffer); //no tags in grid
    }
    
    /**
     * Writes data_type, format and optionally required into an open tag. For a shortcut that is
     * not inline-editable, type and format come from the attribute the path points to, for
     * display; inline-editable columns keep the shortcut attribute itself.
     */
    protected void encodeFieldAttributes(EntityAttribute attr, boolean checkRules, boolean isInlineEditable,
            StringBuffer buffer) {
        EntityAttribute ea = attr;
        String shortcutPath = attr.getShortcutPath();
        if (shortcutPath != null && !isInlineEditable) {
            ea = new DomainVersionHelper(m_domainVersion).getShortcutAttribute(m_entityName, shortcutPath);
        }
        buffer.append(" data_type=\"");
        // The data type is the base type name, mapped by FormSectionEncoder to the client's
        // attribute type name.
        buffer.append(FormSectionEncoder.toAttributeType(BaseTypeConverter.getName(ea)));
        buffer.append("\"");
        String format = m_localeProvider.getAttributeFormat(ea);
        if (format != null) {
            buffer.append(" format=\"");
            buffer.append(ParserUtils.toXMLString(format));
            buffer.append("\"");
        }
        // Whether the attribute is required is checked against the entity's business rules only
        // when checkRules is set; grid columns pass false.
        if (checkRules) {
	        if (RuleUtils.isRequired(m_def.getName(), attr.getName(), m_domainVersion)) {
	            buffer.append(" required=\"true\"");
	        }
        }
    }
    
    /**
     * With columnMarkup on, each operation gets its own column_description and there is no
     * wrapper; with it off, all operations go into one item_operations element. When operations
     * are excluded the list stays empty, giving an empty wrapper or nothing.
     */
    protected void encodeOperationsOnItems(boolean columnMarkup, StringBuffer buffer) {
        Vector opsOnItem = new Vector();
        if (!m_excludeOperations) {
            getOperationsOnItems(opsOnItem);
        }
        IXMLHelper helper = createXMLHelper();
        if (!columnMarkup) {
            buffer.append("<item_operations>\r\n");
        }

        String queryOnName = m_query.getQueryOnName();
        for (Iterator iter = opsOnItem.iterator(); iter.hasNext();) {
            PanelOperation oper = (PanelOperation)iter.next();
            if (columnMarkup) {
                buffer.append("<column_description> \r\n");
            }

            encodeOperation(oper, queryOnName, helper, m_domainVersion, buffer);
            if (columnMarkup) {
                buffer.append("</column_description> \r\n");
            }
        }
        if (!columnMarkup) {
            buffer.append("</item_operations>\r\n");
        }
    }

    /**
     * Each configured toolbar serializes itself with a fresh XML helper; nothing is written when
     * there are none.
     */
    protected void encodeToolbars(StringBuffer buffer) {
        IXMLHelper helper = createXMLHelper();
        Vector toolbars = m_info.getPanelToolbars();
        if (toolbars != null) {
            for (Iterator iter = toolbars.iterator(); iter.hasNext(); ) {
                PanelToolbar tb = (PanelToolbar)iter.next();
                buffer.append(tb.toXML(0, helper));
            }
        }
    }

    /**
     * Gantt layout. It needs a named query and throws otherwise. Its date_format is the StartTime
     * attribute's full format, not split into parts as the calendar does.
     */
    protected void encodeGanttLayout(GanttData gd, StringBuffer buffer) throws Exception {
        buffer.append("<gantt_layout");
        String queryName = m_query.getName();
        if (queryName == null) {
            throw new Exception("Gantt chart is only supported for named queries");
        }
        buffer.append(" query_name=\"");
        buffer.append(ParserUtils.toXMLString(queryName));
        buffer.append("\"");        
        String queryOnName = m_query.getQueryOnName();
        buffer.append(" query_on_name=\"");
        buffer.append(queryOnName);
        buffer.append("\"");
        EntityGroup group = m_domainVersion.getEntityGroup(queryOnName);
        if (group != null) {
            buffer.append(" is_group_name=\"true\"");
        }
        if (m_previewMode) {
            buffer.append(" preview_mode=\"true\"");
        }
        
        String width = m_info.getWidth();
        if (width != null) {
            buffer.append(" panel_width=\"");
            buffer.append(width);
            buffer.append("\"");
        }
        String height = m_info.getHeight();
        if (height != null) {
            buffer.append(" panel_height=\"");
            buffer.append(height);
            buffer.append("\"");
        }                        
        
        encodeRefresh(buffer);
        
        //pick up the date format of the start time
        EntityAttribute sta = (EntityAttribute)ConfigurationModelUtils.findElementByName(
                m_def.getAttributes(), "StartTime");
        if (sta != null) {
            String dateFormat = m_localeProvider.getAttributeFormat(sta);
            if (dateFormat != null) {
                buffer.append(" date_format=\"");
                buffer.append(dateFormat);
                buffer.append("\"");
            }
        }
        encodeStyling(m_info, buffer);
        
        buffer.append("> \r\n");
        
        // Gantt data first, then the display columns without column markup, so item operations do
        // not become columns here.
        buffer.append(gd.toXML(0, true));
        encodeLayout(false, buffer);
        if (gd.m_tipTpl != null) {
            encodeGanttTipAttributes(gd, buffer);
        }
        encodeQueryString(buffer);
        encodeContext(buffer);
        encodeToolbars(buffer);
        
        // For a group query, each member entity name is listed so the client knows which entity
        // types the chart may contain.
        if (group != null) {
            Collection members = group.getMembers();
            if (members != null) {
                for (Iterator iter = members.iterator(); iter.hasNext();) {
                    String member = (String)iter.next();
                    buffer.append("<group_member name=\"");
                    buffer.append(member);
                    buffer.append("\" /> \r\n");
                }
            }
        }
        encodeResizing(buffer);
        encodeDragDrop(buffer);
        encodeScripts(m_rih != null && m_rih.m_embeddedPresentation != null ? m_rih.m_embeddedPresentation : m_info, buffer);
        encodeTour(buffer);
        encodePanelOperations(buffer);
        encodePanelHeader(buffer);
        buffer.append("</gantt_layout> \r\n");
    }

    
    
    /**
     * Lists the attributes that the Gantt tooltip template uses but that are not already among the
     * displayed columns, so the client also loads them. Example: the template uses Owner and
     * Status and Status is already a column, which gives attrNames="Owner".
     */
    private void encodeGanttTipAttributes(GanttData gd, StringBuffer buffer) {
        DataTemplate dt = new DataTemplate(gd.m_tipTpl, false);
        Vector attrUsed = dt.getAttributesUsed();
        if (attrUsed == null) {
            return;
        }
        
        HashSet alreadyUsed = new HashSet();
        Vector colDescrs = new DomainVersionHelper(m_domainVersion).getEntityColumnDescrsToDisplay(m_info.getAttrsToReturn(), m_entityName,
                m_query.getQueryOnName(), false, m_acl); 
        if (colDescrs != null) {
            for (Iterator iter = colDescrs.iterator(); iter.hasNext(); ) {
                DomainVersionHelper.ColumnDescription cat = (DomainVersionHelper.ColumnDescription)iter.next();
                alreadyUsed.add(cat.m_attrName);
            }
        }
        Vector extraAttrs = new Vector();
        for (Iterator iter = attrUsed.iterator(); iter.hasNext(); ) {
            String attrName = (String)iter.next();
            if (!alreadyUsed.contains(attrName)) {
                extraAttrs.add(attrName);
            }            
        }
        // Names are joined with commas and no spaces; the element is left out when every template
        // attribute is already displayed.
        if (extraAttrs.size() > 0) {
            buffer.append("<tip_attributes attrNames=\"");
            int i = 0;
            for (Iterator iter = extraAttrs.iterator(); iter.hasNext(); ) {
                String attrName = (String)iter.next();
                if (i != 0) {
                    buffer.append(",");
                }
                buffer.append(attrName);
                ++i;
            }            
            buffer.append("\" />\r\n");
        }
    }

    
    
    
    /**
     * Kanban layout. Reference lists take their size only from the embedded presentation, so a
     * reference without one gets no panel size even if m_info sets one.
     */
    protected void encodeKanbanLayout(KanbanData kd, StringBuffer buffer) throws Exception {
        buffer.append("<kanban_layout");
        String queryName = m_query.getName();
        if (queryName != null) {
            buffer.append(" query_name=\"");
            buffer.append(ParserUtils.toXMLString(queryName));
            buffer.append("\"");
        }
        String queryOnName = m_query.getQueryOnName();
        buffer.append(" query_on_name=\"");
        buffer.append(ParserUtils.toXMLString(queryOnName));
        buffer.append("\"");
        
        if (m_refAttr != null) {
            encodeRefInfo(buffer);
            if (m_rih != null && m_rih.m_embeddedPresentation != null) {
                String w = m_rih.m_embeddedPresentation.getWidth();
                if (w != null) {
                    buffer.append(" panel_width=\"");
                    buffer.append(w);
                    buffer.append("\"");
                }
                String h = m_rih.m_embeddedPresentation.getHeight();
                if (h != null) {
                    buffer.append(" panel_height=\"");
                    buffer.append(h);
                    buffer.append("\"");
                }
            }
        } else {
            String width = m_info.getWidth();
            if (width != null) {
                buffer.append(" panel_width=\"");
                buffer.append(width);
                buffer.append("\"");
            }
            String height = m_info.getHeight();
            if (height != null) {
                buffer.append(" panel_height=\"");
                buffer.append(height);
                buffer.append("\"");
            }            
        }
        if (m_info.noBorders()) {
            buffer.append(" no_borders=\"true\"");
        }
        DomainVersionHelper dvh = new DomainVersionHelper(m_domainVersion);
        
        if (m_previewMode) {
            buffer.append(" preview_mode=\"true\"");
        }
        encodeRefresh(buffer);
        encodeStyling(m_info, buffer);
        buffer.append("> \r\n");
        
        // Passes both a helper and this instance; the Kanban data calls encodeKanbanQueryString
        // back to build each column's query.
        buffer.append(kd.toXML(0, createXMLHelper(), this));
        encodeQueryString(buffer);
        encodeContext(buffer);
        encodeResizing(buffer);
        encodeScripts(m_rih != null && m_rih.m_embeddedPresentation != null ? m_rih.m_embeddedPresentation : m_info, buffer);
        encodeTour(buffer);
        encodePanelOperations(buffer);
        encodePanelHeader(buffer);
        encodeOperationsOnItems(false, buffer);
        encodeToolbars(buffer);
        if (m_previewMode) {
            Vector colDescrs = dvh.getEntityColumnDescrsToDisplay(m_info.getAttrsToReturn(), m_entityName,
                    m_query.getQueryOnName(), false, m_acl);
            encodePreviewData(colDescrs, buffer);
        }
        buffer.append("</kanban_layout> \r\n");
    }
    
    /**
     * Callback that builds the query for one Kanban column. The query is deep-copied so m_query
     * stays unchanged for later columns and for encodeQueryString. The copy gets an equality
     * condition on the column attribute, so for attribute "Status" and value "Open" the condition
     * reads Status of the queried name = Open.
     */
    public void encodeKanbanQueryString(String attrName, String attrValue, StringBuffer buffer) {
        Query copy = (Query)m_query.deepCopy();
        String entityName = new DomainVersionHelper(m_domainVersion).getEntityName(copy.getQueryOnName());
        // Each failure prints a message to standard output and appends nothing, so that column
        // gets no query_string element.
        if (entityName == null) {
            System.out.println("Cannot create Kanban query");
            return;
        }
        IEntityDefinition def = m_domainVersion.getEntityDefinition(entityName);
        if (def == null) {
            System.out.println("Unable to find business object " + entityName + " for Kanban query");
            return;
        }
        
        EntityAttribute ea = (EntityAttribute)ConfigurationModelUtils.findElementByName(
                def.getAttributes(), attrName);
        if (ea == null) {
            System.out.println("Cannot create Kanban query for attribute name " + attrName);
            return;
        }
        
        // The column value arrives as text and is converted to the attribute's Java class, so
        // numbers and dates compare by type. A value that converts to null stops here.
        Object converted = TypeUtils.convertValue(attrValue, ea.classForType(), null);
        if (converted == null) {
            System.out.println("Cannot create Kanban query for attribute value " + attrValue);
            return;
        }
 
        
        ASTLiteral lit = new ASTLiteral(0);
        lit.setValue(converted);
        ASTAttributeIdentifier left = new ASTAttributeIdentifier(0, copy.getQueryOnName() + "." + attrName);
        copy.addSearchCondition(new ASTOPNode(0, left, lit, "="), true);
        buffer.append("<query_string>");
        buffer.append(ParserUtils.toXMLString(copy.toRuleLanguageString()));
        buffer.append("</query_string> \r\n");
    }

    /**
     * Chart layout. Unlike the calendar and Kanban layouts, it takes its size from m_info even for
     * reference lists, and it includes the filter bar.
     */
    protected void encodeChartLayout(ChartData cd, StringBuffer buffer) throws Exception {
        buffer.append("<chart_layout");
        String queryName = m_query.getName();
        if (queryName != null) {
            buffer.append(" query_name=\"");
            buffer.append(ParserUtils.toXMLString(queryName));
            buffer.append("\"");
        }
        String queryOnName = m_query.getQueryOnName();
        buffer.append(" query_on_name=\"");
        buffer.append(ParserUtils.toXMLString(queryOnName));
        buffer.append("\"");
        
        String width = m_info.getWidth();
        if (width != null) {
            buffer.append(" panel_width=\"");
            buffer.append(width);
            buffer.append("\"");
        }
        String height = m_info.getHeight();
        if (height != null) {
            buffer.append(" panel_height=\"");
            buffer.append(height);
            buffer.append("\"");
        }  
        if (m_info.noBorders()) {
            buffer.append(" no_borders=\"true\"");
        }
        DomainVersionHelper dvh = new DomainVersionHelper(m_domainVersion);
        
        if (m_refAttr != null) {
            encodeRefInfo(buffer);
        }
        if (m_previewMode) {
            buffer.append(" preview_mode=\"true\"");
        }
        encodeRefresh(buffer);
        encodeStyling(m_info, buffer);
        buffer.append("> \r\n");
        
        encodeChartData(buffer, cd);
        
        encodeFilterAttributes(buffer);
        encodeQueryString(buffer);
        encodeContext(buffer);
        encodeResizing(buffer);
        encodeScripts(m_rih != null && m_rih.m_embeddedPresentation != null ? m_rih.m_embeddedPresentation : m_info, buffer);
        encodeTour(buffer);
        encodePanelOperations(buffer);
        encodePanelHeader(buffer);
        encodeOperationsOnItems(false, buffer);
        encodeToolbars(buffer);
        if (m_previewMode) {
            Vector colDescrs = dvh.getEntityColumnDescrsToDisplay(m_info.getAttrsToReturn(), m_entityName,
                    m_query.getQueryOnName(), false, m_acl);
            encodePreviewData(colDescrs, buffer);
        }
        buffer.append("</chart_layout> \r\n");
    }

    /**
     * Overridable hook for the chart body; the chart data serializes itself without an XML helper.
     */
    protected void encodeChartData(StringBuffer buffer, ChartData cd) {
        buffer.append(cd.toXML(0, null));
    }
    
    /**
     * Template-driven layout. It differs from the grid in writing selection_type as a raw number,
     * always writing show_paging as true or false, and writing execute_default only alongside
     * select_first.
     */
    protected void encodeCustomLayout(String presentationName, DataTemplate dt, StringBuffer buffer) {
        String tagName = "custom_layout";
        // Tag choice: a named presentation always gives custom_layout. With only a data template,
        // a mobile template gives custom_mobile_layout, a scroll-view template gives
        // scroll_view_layout, and any other gives custom_layout.
        if (presentationName == null && dt != null) {
            if (dt.isMobile()) {
                tagName = "custom_mobile_layout";
            } else if (dt.isScrollView()) {
                tagName = "scroll_view_layout";
            }
        }
        buffer.append("<");
        buffer.append(tagName);
        
        if (presentationName != null) {
            buffer.append(" presentation_name=\"");
            buffer.append(presentationName);
            buffer.append("\"");
        }
        String name = m_query.getName();
        if (name != null) {
            buffer.append(" query_name=\"");
            buffer.append(ParserUtils.toXMLString(name));
            buffer.append("\"");
        }
        if (m_refAttr != null) {
            encodeRefInfo(buffer);
            if (m_rih != null && m_rih.m_embeddedPresentation != null) {
                String w = m_rih.m_embeddedPresentation.getWidth();
                if (w != null) {
                    buffer.append(" panel_width=\"");
                    buffer.append(w);
                    buffer.append("\"");
                }
                String h = m_rih.m_embeddedPresentation.getHeight();
                if (h != null) {
                    buffer.append(" panel_height=\"");
                    buffer.append(h);
                    buffer.append("\"");
                }
            }
        } else {
            String width = m_info.getWidth();
            if (width != null) {
                buffer.append(" panel_width=\"");
                buffer.append(width);
                buffer.append("\"");
            }
            String height = m_info.getHeight();
            if (height != null) {
                buffer.append(" panel_height=\"");
                buffer.append(height);
                buffer.append("\"");
            }            
        }
        if (m_previewMode) {
            buffer.append(" preview_mode=\"true\"");
        }
        buffer.append(" selection_type=\"");
        buffer.append(m_selection);
        buffer.append("\"");
        int items = m_info.getItemsPerPage();
        // Unlike the grid, checkbox lists are not excluded here; any positive page size is
        // written.
        if (items > 0) {
            encodeItemsPerPage(items, buffer);
        }
        buffer.append(" show_paging=\"");
        buffer.append(m_info.showPagingBar());
        buffer.append("\"");
        if (m_info.selectFirst()) {
        	buffer.append(" select_first=\"true\"");
        	if (!m_info.executeDefault()) {
        		buffer.append(" execute_default=\"false\"");
        	}
        }
        if (m_info.noBorders()) {
            buffer.append(" no_borders=\"true\"");
        }
        if (!m_info.showLoadingMask()) {
            buffer.append(" loading_mask=\"false\"");
        }
        encodeDisplayMsg(buffer);
        encodeItemOperationsMenuButton(buffer);
        encodeRefresh(buffer);
        encodeStyling(m_info, buffer);
        buffer.append(" > \r\n");      

        encodeQueryString(buffer);
        encodeContext(buffer);
        encodeResizing(buffer);
        encodeDragDrop(buffer);
        encodeFilterAttributes(buffer);
        encodeOperationsOnItems(false, buffer);
        encodeToolbars(buffer);
        encodeScripts(m_rih != null && m_rih.m_embeddedPresentation != null ? m_rih.m_embeddedPresentation : m_info, buffer);
        encodeTour(buffer);
        encodePanelOperations(buffer);
        encodePanelHeader(buffer);
        
        
        // Preview rows for templates are built from the placeholder names taken from the template
        // body between "{" and "}", not from the column descriptions.
        if (dt != null) {
            encodeQueryDataTemplate(dt, buffer);
            if (m_previewMode) {
                Vector attrUsed = Utils.extractParameters(dt.getBody(), "{", "}");
                encodePreviewData(attrUsed, buffer);
            }
        }
        buffer.append("</");
        buffer.append(tagName);
        buffer.append("> \r\n");
    }

    /**
     * Writes attributes for the item-operations menu button. The image goes through the helper
     * with the "iomb_" prefix, and the text is localized and escaped.
     */
    protected void encodeItemOperationsMenuButton(StringBuffer buffer) {
        IXMLHelper helper = createXMLHelper();
        String buttonImageName = m_info.getItemOperationsMenuButtonImageName();
        if (buttonImageName != null) {
            helper.encodeImage(buttonImageName, "iomb_", buffer);
        }
        String buttonText = m_info.getItemOperationsMenuButtonText();
        if (buttonText != null) {
            buffer.append(" iomb_text=\"");
            encodeString(m_localeProvider.getString(null, buttonText), buffer);
            buffer.append("\"");
        }
    }
    
    protected void encodeQueryDataTemplate(DataTemplate dt, StringBuffer buffer) {
        buffer.append("<data_template> \r\n");
        encodeDataTemplate(dt, buffer);
        buffer.append("</data_template> \r\n");
    }
    
    /**
     * The template's attributes go into the open tag first, then its body, then one column element
     * per attribute the template uses, so the client knows which fields to fetch.
     */
    public void encodeDataTemplate(DataTemplate dt, StringBuffer buffer) {
        buffer.append("<template_def");
        dt.encodeAttributes(buffer);
        buffer.append(">");
        encodeDataTemplateBody(dt.getBody(), buffer);
        Vector attrUsed = dt.getAttributesUsed();
        if (attrUsed != null) {
            for (Iterator iter = attrUsed.iterator(); iter.hasNext(); ) {
                String attrName = (String)iter.next();
                buffer.append("<column name=\"");
                buffer.append(attrName);
                    buffer.append("\" /> \r\n");
            }
        }
        buffer.append("</template_def> \r\n");
    }

    protected void encodeDataTemplateBody(String body, StringBuffer buffer) {
        // The body is converted by FormSectionEncoder into the client's template syntax before it
        // is escaped.
        body = FormSectionEncoder.convertTemplateBodyToKendo(body);
        buffer.append("<body>");
        buffer.append(ParserUtils.toXMLString(body));
        buffer.append("</body> \r\n");
    }

    /**
     * Refresh settings are copied as stored. The auto-refresh interval is written only when
     * positive, so zero turns auto-refresh off.
     */
    protected void encodeRefresh(StringBuffer buffer) {
        String refreshProcs = m_info.getRefreshProcesses();
        if (refreshProcs != null) {        
            buffer.append(" refresh_procs=\"");
            buffer.append(refreshProcs);
            buffer.append("\"");
        }
        
        String refreshObjs = m_info.getRefreshObjects();
        if (refreshObjs != null) {        
            buffer.append(" refresh_objs=\"");
            buffer.append(refreshObjs);
            buffer.append("\"");
        }
        
        long interval = m_info.getAutoRefreshInterval();
        if (interval > 0) {
            buffer.append(" refresh_interval=\"");
            buffer.append(interval);
            buffer.append("\"");
        }
        
        String procName = m_info.getRefreshImplementationProcess();
        if (procName != null) {
            buffer.append(" refresh_impl_proc=\"");
            buffer.append(procName);
            buffer.append("\"");
        }
    }
    
    /**
     * A missing message becomes the empty string, which still differs from the default pattern, so
     * a display_msg attribute is written. Only the exact text "{0} - {1} of {2}" is left out.
     */
    protected void encodeDisplayMsg(StringBuffer buffer) {
        String displayMsg = m_info.getDisplayMsg();
        if (displayMsg == null) {
            displayMsg = "";
        }
        if (!displayMsg.equals("{0} - {1} of {2}")) {
            buffer.append(" display_msg=\"");
            encodeString(m_localeProvider.getString(null, displayMsg), buffer);
            buffer.append("\"");
        }
    }

    /**
     * Always writes the query in rule-language form. Reference lists shown as plain or custom
     * checkbox lists also get the owner-scoped reference query, built the same way as the
     * reference constructor's default.
     */
    protected void encodeQueryString(StringBuffer buffer) {
        buffer.append("<query_string>");
        buffer.append(ParserUtils.toXMLString(m_query.toRuleLanguageString()));
        buffer.append("</query_string> \r\n");
        if (m_refAttr != null && !m_forAddReferences && m_rih != null && (m_rih.m_type == ReferencePresentationInfoHandler.TYPE_CHECKBOX_LIST || m_rih.m_type == ReferencePresentationInfoHandler.TYPE_CUSTOM_CHECKBOX_LIST)) {
            Query q = new Query(m_refAttr.getReferredName(), m_refOwnerName, m_refAttr.getName());
            buffer.append("<checkboxlist_query_string>");
            buffer.append(ParserUtils.toXMLString(q.toRuleLanguageString()));
            buffer.append("</checkboxlist_query_string> \r\n");
        }
    }

    /**
     * UNLIMITED_ITEMS becomes a separate flag instead of a page size; any other value is written
     * as items_per_page.
     */
    protected void encodeItemsPerPage(int items, StringBuffer buffer) {
        if (items == QueryPresentationInfo.UNLIMITED_ITEMS) {
            buffer.append(" unlimited_items=\"true\"");
        } else {
            buffer.append(" items_per_page=\"");
            buffer.append(items);
            buffer.append("\"");
        }
    }

    /**
     * True only for the plain checkbox-list type inside a reference list. Custom checkbox lists,
     * plain queries and the add-references dialog all return false.
     */
    private boolean isCheckboxList() {
        if (m_refAttr != null && !m_forAddReferences) {
            if (m_rih != null && m_rih.m_type == ReferencePresentationInfoHandler.TYPE_CHECKBOX_LIST) {
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * The helper selects the columns to display from the presentation's return attributes,
     * honoring the ACL. When it returns null, encodeColumns is skipped, so the item operations are
     * not written either.
     */
    protected void encodeLayout(boolean columnMarkup, StringBuffer buffer) {
        Vector colDescrs = new DomainVersionHelper(m_domainVersion).getEntityColumnDescrsToDisplay(m_info.getAttrsToReturn(), m_entityName,
                m_query.getQueryOnName(), false, m_acl); 
        if (colDescrs == null) {
            return;
        }
        encodeColumns(colDescrs, columnMarkup, buffer);
    }
    
    /**
     * Item operations go before or after the attribute columns, as the presentation asks. Columns
     * whose attribute the ACL marks inaccessible are skipped.
     */
    protected void encodeColumns(Vector colDescrs, boolean columnMarkup, StringBuffer buffer) {
        boolean onLeft = m_info.itemOperationsOnLeft();
        
        if (onLeft) {
            encodeOperationsOnItems(columnMarkup, buffer);
        }
        
        for (Iterator iter = colDescrs.iterator(); iter.hasNext(); ) {
            DomainVersionHelper.ColumnDescription colDescr = (DomainVersionHelper.ColumnDescription)iter.next();
            if (!m_acl.isAttributeAccessible(m_entityName, colDescr.m_attrName)) {
                continue;
            }
            encodeAttributeColumn(colDescr, buffer);
        }  
        
        if (!onLeft) {
            encodeOperationsOnItems(columnMarkup, buffer);
        }
    }
    
    /**
     * Writes one element per context object reference; an empty or missing list writes nothing.
     */
    protected void encodeContext(StringBuffer buffer) {
        if (m_objectRefs == null || m_objectRefs.size() == 0) {
            return;
        }
        for (Iterator iter = m_objectRefs.iterator(); iter.hasNext(); ) {
            ObjectReference or = (ObjectReference)iter.next();
            buffer.append("<object_reference");
            buffer.append(" object_name=\"");
            buffer.append(or.m_objectName);
            buffer.append("\" object_id=\"");
            buffer.append(or.m_objectId);
            buffer.append("\" /> \r\n");  
        }
    }

    protected void encodeResizing(StringBuffer buffer) {
        ResizingOptions ro = m_info.getResizingOptions();
        if (ro != null) {
            buffer.append(ro.toXML(0));
        }        
    }

    protected void encodeHover(StringBuffer buffer) {
        QueryPresentationInfo.HoverOptions ho = m_info.getHoverOptions();
        if (ho != null) {
            buffer.append(ho.toXML(0));
        }        
    }

    /**
     * Rebuilds the drag-and-drop settings so that only processes the ACL allows remain, leaving
     * the presentation's own objects unchanged. Example: copy process P1 allowed and move process
     * P2 denied keeps the handler with a copy process only; a handler with both denied is dropped.
     */
    protected void encodeDragDrop(StringBuffer buffer) {
        QueryPresentationInfo.DragDropSupport dd = m_info.getDragDropSupport();        
        if (dd != null) {
            Vector handlers = dd.getDropHandlers();
            if (handlers != null) {
                Vector newHandlers = new Vector();
                for (Iterator iter = handlers.iterator(); iter.hasNext(); ) {
                    QueryPresentationInfo.DropHandler dh = (QueryPresentationInfo.DropHandler)iter.next();
                    String copyProc = dh.getCopyProcess();
                    if (copyProc != null && !m_acl.isProcessAccessible(copyProc)) {
                        copyProc = null;
                    }
                    String moveProc = dh.getMoveProcess();
                    if (moveProc != null && !m_acl.isProcessAccessible(moveProc)) {
                        moveProc = null;
                    }
                    if (copyProc != null || moveProc != null) {
                        newHandlers.add(new QueryPresentationInfo.DropHandler(dh.getObjectName(), moveProc, copyProc));
                    }
                }
                // When every handler is dropped and dragging is not allowed either, the element is
                // left out entirely.
                if (newHandlers.size() == 0 && !dd.isDragAllowed()) {
                    return;
                }
                // A null handler list skips the rebuild, and the original settings are serialized
                // as they are.
                dd = new QueryPresentationInfo.DragDropSupport(dd.isDragAllowed(), newHandlers);
            }
            buffer.append(dd.toXML(0));
        }
    }

    /**
     * Writes the expand template and then the attributes it uses, so the client fetches them along
     * with the row data.
     */
    protected void encodeExpandInfo(StringBuffer buffer) {
        QueryPresentationInfo.ExpandInfo ei = m_info.getExpandInfo();
        if (ei != null) {
            buffer.append(ei.toXML(0, createXMLHelper()));
            
            Vector attrUsed = ei.getAttributesUsed();
            if (attrUsed != null) {
                if (attrUsed != null && attrUsed.size() > 0) {
                    buffer.append("<expand_attributes>");
                    for (Iterator iter = attrUsed.iterator(); iter.hasNext(); ) {
                        String attrName = (String)iter.next();
                        buffer.append("<attribute name=\"");
                        buffer.append(attrName);
                        buffer.append("\" /> \r\n");
                    }
                    buffer.append("</expand_attributes>\r\n");
                }
            }
        }
    }

    protected void encodeTour(StringBuffer buffer) {
        Tour t = m_info.getTour();
        if (t != null) {
            buffer.append(t.toXML(0));
        }
    }

    /**
     * Writes one grid column for a display column. Expandable columns are skipped because
     * encodeExpandInfo writes them separately. The attribute lookup can fail for computed columns;
     * those get their type from the calculation type, where -1 means none.
     */
    protected void encodeAttributeColumn(DomainVersionHelper.ColumnDescription colDescr, StringBuffer buffer) {
        if (colDescr.m_expandable) { //handled as expand_info separately
            return;
        }
        EntityAttribute ea = (EntityAttribute)ConfigurationModelUtils.findElementByName(m_def.getAttributes(), colDescr.m_attrName);
        buffer.append("<column_description> \r\n");
        buffer.append("<attribute_column_description title=\"");
        encodeString(m_localeProvider.getString(null, colDescr.m_columnName), buffer);
        buffer.append("\" dataIndex=\"");
        buffer.append(colDescr.m_attrName);
        buffer.append("\"");
        if (ea != null) {
            encodeFieldAttributes(ea, false, colDescr.isEditable(), buffer);
        } else if (colDescr.m_calcType != -1) {
            buffer.append(" data_type=\"");
            buffer.append(FormSectionEncoder.toAttributeType(colDescr.m_calcType));
            buffer.append("\"");
        }
        String shortcutPath = ea == null ? null : ea.getShortcutPath();
        buffer.append(" align=\"");
        buffer.append(colDescr.getAlignment());
        buffer.append("\"");
        DomainVersionHelper dvh = new DomainVersionHelper(m_domainVersion);
        buffer.append(" sortable=\"");
        // Sorting is switched off for shortcuts whose path ends in an external entity, and for
        // shortcuts in a query on an entity group.
        buffer.append(colDescr.isSortable() && !isShortcutToExternalEntity(shortcutPath, dvh) && !isShortcutToGroup(shortcutPath));
        buffer.append("\"");
        if (colDescr.m_columnWidth != null) {
            buffer.append(" width=\"");
            buffer.append(colDescr.m_columnWidth);
            buffer.append("\"");
        }
        
        if (colDescr.m_hasSummary) {
            buffer.append(" has_summary=\"true\"");
        }
        
        encodeHidden(colDescr, buffer);

        if (colDescr.m_locked) {
            buffer.append(" locked=\"true\"");
        }
        
        if (colDescr.m_displayBlanksForZeroes) {
            buffer.append(" blanks_for_zeroes=\"true\"");
        }
        
        if (colDescr.m_groupName != null) {
            buffer.append(" group=\"");
            encodeString(m_localeProvider.getString(null, colDescr.m_groupName), buffer);
            buffer.append("\"");            
        }
        
        if (colDescr.m_elemId != null) {
            buffer.append(" elem_id=\"");
            buffer.append(ParserUtils.toXMLString(colDescr.m_elemId));
            buffer.append("\"");            
        }
        
        String displayFormat = getAttributeDisplayFormat(colDescr, ea);
        if (displayFormat != null) {
            buffer.append(" display_format=\"");
            buffer.append(ParserUtils.toXMLString(displayFormat));
            buffer.append("\"");            
        }
        
        if (colDescr.m_headerStyle != null) {
            buffer.append(" header_style=\"");
            buffer.append(ParserUtils.toXMLString(colDescr.m_headerStyle));
            buffer.append("\"");            
        }
        
        if (colDescr.m_headerVertical) {
            buffer.append(" vertical=\"true\"");
        }
        
        postAttributeColumnAttributes(colDescr, buffer);
        // Inline-editor markup goes into a separate buffer because has_dependants must be written
        // into the still-open tag before that markup is appended as child content.
        StringBuffer inlineAttrBuffer = new StringBuffer();
        
        boolean hasDependants = false;
        String entityName = m_def.getName();
        // Inline editors are written only when encode turned inline editing on, the ACL allows
        // changing the attribute, no rule calculates it, and the column is editable.
        if (ea != null && m_inlineEditing && m_acl.isAttributeModifiable(entityName, colDescr.m_attrName) && 
        		!RuleUtils.isCalculated(entityName, ea, m_domainVersion) && colDescr.isEditable()) {
            // A single-hop shortcut becomes a reference selector and is always marked as having
            // dependants. A direct attribute gets standard editor data plus its choices, with
            // dependants decided from the rules.
            if (shortcutPath != null) {
                int idx = shortcutPath.indexOf(".");
                if (idx > 0) {
                    String shortcutAttrName = shortcutPath.substring(idx + 1);
                    if (shortcutAttrName.indexOf(".") < 0) {
                        hasDependants = true;
                        encodeSelectRefForShortcut(shortcutAttrName, shortcutPath.substring(0, idx), inlineAttrBuffer);
                    }
                }
            } else {
                hasDependants = hasDependants(ea);
                inlineAttrBuffer.append("<standard_attribute_data");
                AbstractPresentationInfoHandler apih = ea.getPresentationHandler();
                FormSectionEncoder.encodeAttributesOfStandardAttribute(entityName, ea, apih, null, true, null,
                        false, m_localeProvider, null, m_domainVersion, inlineAttrBuffer);
                inlineAttrBuffer.append("> \r\n");
                encodeAttributeChoicesForInlineEditing(ea, apih, entityName, inlineAttrBuffer);
                inlineAttrBuffer.append("</standard_attribute_data> \r\n");
            }
        }
        if (hasDependants) {
            buffer.append(" has_dependants=\"true\"");
        }

        // Picture columns may add their link attribute; this must come before the tag is closed on
        // the next line.
        handlePicture(ea, shortcutPath, entityName, dvh, buffer);
        
        buffer.append(" > \r\n");
        if (inlineAttrBuffer.length() > 0) {
            buffer.append(inlineAttrBuffer);
        }
        buffer.append("</attribute_column_description> \r\n");
        
        // Responsive conditions sit inside column_description, after the attribute description.
        if (colDescr.m_responsiveConds != null && colDescr.m_responsiveConds.size() > 0) {
            encodeColumnResponsiveConditions(colDescr.m_responsiveConds, colDescr.m_columnWidth, !colDescr.m_hidden, buffer);
        }
        
        buffer.append("</column_description> \r\n");
    }

    /**
     * A plain-text column over a colour-typed text attribute without an explicit display format is
     * shown as "Color Box"; otherwise the column's own format, possibly null, is used.
     */
    protected String getAttributeDisplayFormat(DomainVersionHelper.ColumnDescription colDescr, EntityAttribute ea) {
        if (colDescr.m_columnType != null && colDescr.m_columnType.equals("Plain Text") && 
                ea != null && ea.getTextType() == EntityAttribute.TEXT_TYPE_COLOR && colDescr.m_displayFormat == null) {
            return "Color Box";
        }
        return colDescr.m_displayFormat;
    }

    /**
     * Each condition is converted from rule-language form and written, and the converted strings
     * are collected. A final default condition is then derived from all of them and carries the
     * column's own visibility and width.
     */
    protected void encodeColumnResponsiveConditions(Vector conditions, String defaultWidth, boolean defaultVisible, StringBuffer buffer) {
        if (conditions == null) {
            return;
        }
        Vector conditionStrings = new Vector();
        for (Iterator iter = conditions.iterator(); iter.hasNext(); ) {
            AttributeDisplayOptions.ColumnResponsiveCondition crc = (AttributeDisplayOptions.ColumnResponsiveCondition)iter.next();
            String conditionRL = crc.getCondition();
            String condition = FormResponsiveCondition.fromRuleLanguageFormat(conditionRL);
            conditionStrings.add(condition);
            AttributeDisplayOptions.ColumnResponsiveCondition crc2 = new AttributeDisplayOptions.ColumnResponsiveCondition(condition, crc.isVisible(), crc.getWidth());
            buffer.append(crc2.toXML(0));
        }
        // The default width must be an integer; a value such as "20%" fails to parse and leaves
        // -1.
        int width = -1;
        if (defaultWidth != null) {
            try {
                width = Integer.parseInt(defaultWidth);
            } catch (Exception ignored) {
            }
        }
        AttributeDisplayOptions.ColumnResponsiveCondition defaultCondition = new AttributeDisplayOptions.ColumnResponsiveCondition(FormResponsiveCondition.getDefaultCondition(conditionStrings),
                defaultVisible, width);
        buffer.append(defaultCondition.toXML(0));
    }

    /**
     * Overridable wrapper that writes an attribute's choice list for inline editing through
     * FormSectionEncoder.
     */
    protected void encodeAttributeChoicesForInlineEditing(EntityAttribute ea, AbstractPresentationInfoHandler apih,
            String entityName, StringBuffer inlineAttrBuffer) {
        FormSectionEncoder.encodeAttributeChoices(ea, apih, entityName, m_domainVersion, createXMLHelper(), m_localeProvider, inlineAttrBuffer);
    }

    protected void postAttributeColumnAttributes(DomainVersionHelper.ColumnDescription colDescr, StringBuffer buffer) {}

    /**
     * Document panels get one synthetic create-document operation placed on the top toolbar; all
     * other panels use the presentation's item operations that pass operationAllowed.
     */
    protected void getOperationsOnItems(Vector opsOnItem) {
        if (m_docName != null) {
            PanelOperation oper = new PanelOperation(m_localeProvider.getString("S_CreateDoc", "Create document"), PanelOperation.CREATE_DOCUMENT, PanelOperation.LOCATION_TOP_TOOLBAR,
                    m_docName, null, null, true, false);
            oper.setDescription(m_localeProvider.getString("S_UplDoc", "Upload document"));
            opsOnItem.add(oper);
        } else {
	        Vector operations = m_info.getItemOperations();
	        if (operations != null) {
	            DomainVersionHelper dvh = new DomainVersionHelper(m_domainVersion);
	            for (Iterator iter = operations.iterator(); iter.hasNext(); ) {
	                PanelOperation oper = (PanelOperation)iter.next();
	                if (operationAllowed(oper, dvh, true)) {
	                    opsOnItem.add(oper);         
	                }
	            }
	        }
        }  
    }

    /**
     * Looks only at panel operations, and checks them before any ACL filtering; item operations
     * never raise the selection mode.
     */
    protected boolean hasApplicableToMultiple() {
        Vector opers = m_info.getPanelOperations();
        if (opers != null) {
            for (Iterator iter = opers.iterator(); iter.hasNext(); ) {
                PanelOperation oper = (PanelOperation)iter.next();
                if (oper.isApplicableToMultiple()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Operations must first pass the helper's general check. Inside a reference list, delete
     * operations also need a non-calculated reference the ACL lets the user change. The add
     * operations need a writable, non-calculated reference and either permission for their button
     * or a checkbox list. Example: a checkbox list that is not read-only keeps ADD_NEW_REF even
     * when the create button is not allowed.
     */
    protected boolean operationAllowed(PanelOperation oper, DomainVersionHelper dvh, boolean itemOper) {
        if (!dvh.isOperationAllowed(oper, m_query.getQueryOnName(), m_acl)) {
            return false;
        }
        
        int operType = oper.getType();
        if (m_refAttr != null) {
            if (operType == PanelOperation.DELETE_OBJECT ||
                operType == PanelOperation.DELETE_ALL_REFS) {
	            if (m_refAttr.isCalculatedReference() || !m_acl.isAttributeModifiable(
	                m_entityName, m_refAttr.getName())) {
	                return false;
	            }
            } else if (operType == PanelOperation.ADD_NEW_REF) {
                if (m_refAttrIsReadOnly || m_refAttr.isCalculatedReference() || 
                        (!DomainVersionHelper.canGenerateCreateButtonForReferenceList(m_refOwnerName, m_refAttr, m_acl) && !isCheckboxList())) {
                    return false;
                }
            } else if (operType == PanelOperation.ADD_REF) {
                if (m_refAttrIsReadOnly || m_refAttr.isCalculatedReference() || 
                        (!DomainVersionHelper.canGenerateAddButtonForReferenceList(m_refOwnerName, m_refAttr, m_acl) && !isCheckboxList())) {
                    return false;
                }                
            }
        }        
        return true;
    }

    /**
     * Empty here; subclasses can write a selector for choosing the referenced object behind a
     * single-hop shortcut.
     */
    protected void encodeSelectRefForShortcut(String shortcutAttrName, String refAttrName, StringBuffer buffer) {}

    /**
     * A VIEW_OBJECT operation whose operand names a presentation of the queried object is
     * serialized as VIEW_PRESENTATION. The type is changed on the shared operation object and
     * restored right after toXML, so the stored configuration keeps VIEW_OBJECT.
     */
    public static void encodeOperation(PanelOperation oper, String queryOnName, IXMLHelper helper,
         IDomainVersion domainVersion, StringBuffer buffer) {
        String operand = oper.getOperand();
        int operType = oper.getType();
        if (operType == PanelOperation.VIEW_OBJECT) {
            if (operand != null && queryOnName != null) {
                // for report operations, if the report (for the same domain object) with this name 
                // exists, then mark it as a query report
                DomainVersionHelper dvh = new DomainVersionHelper(domainVersion);
                if (dvh.getPresentation(queryOnName, operand) != null) {
                    oper.setType(PanelOperation.VIEW_PRESENTATION);
                }
            }
        }
        buffer.append(oper.toXML(0, helper));
        oper.setType(operType); //restore the original type
    }

    /**
     * Writes the reference context into an open tag; it needs m_refAttr to be non-null. Form and
     * section names are added only when known.
     */
    protected void encodeRefInfo(StringBuffer buffer) {
        buffer.append(" ref_owner_name=\"");
        buffer.append(m_refOwnerName);
        buffer.append("\"");
        buffer.append(" ref_attr_name=\"");
        buffer.append(m_refAttr.getName());
        buffer.append("\"");
        buffer.append(" ref_owner_id=\"");
        buffer.append(m_refOwnerId);
        buffer.append("\"");
        if (m_formName != null) {
            buffer.append(" form_name=\"");
            buffer.append(m_formName);
            buffer.append("\"");
        }
        if (m_sectionName != null) {
            buffer.append(" section_name=\"");
            buffer.append(m_sectionName);
            buffer.append("\"");
        }
    }

    protected void encodeChartImage(String imageName, StringBuffer buffer) {}

    /**
     * Returns false at once when there are no rules, no dynamic rules, or no attributes. Otherwise
     * the attribute counts as having dependants if its own change triggers dynamic actions, or if
     * any other attribute's modify actions depend on a change to it.
     */
    protected boolean hasDependants(EntityAttribute curAttr) {
        if (m_ruleCol == null || m_ruleCol.getAllElements().size() == 0 || !m_hasDynamicRules) {
           return false; 
        }
        
        Collection attrs = m_def.getAttributes();
        if (attrs == null) {
            return false;
        }
        
        if (RuleUtils.hasDynamicChangeActions(m_entityName, curAttr, m_ruleCol, m_domainVersion) != null) {
            return true;
        }
        
        String curAttrName = curAttr.getName();
        for (Iterator iter = attrs.iterator(); iter.hasNext();) {
            EntityAttribute ea = (EntityAttribute)iter.next();
            if (ea.getName().equals(curAttrName)) {
                continue;
            }
            if (RuleUtils.hasModifyActionsThatChangeAttributeAndDependOnChangesOf(m_entityName, ea.getName(), curAttr, 
                m_ruleCol, m_domainVersion) != null) {
                return true;
            }
        }
        return false;
    }

    /**
     * Document panels never edit inline, whatever the presentation says.
     */
    protected boolean isInlineEditing() {
        if (m_info.getInlineEditing() && m_docName == null) {
            return true;
        }
        return false;
    }

    /**
     * Resolves a shortcut to its target before checking the type. A picture attribute whose
     * handler enables showing it large on click gets create_picture_link.
     */
    private void handlePicture(EntityAttribute ea, String shortcutPath, String entityName, DomainVersionHelper dvh,
            StringBuffer buffer) {
        EntityAttribute attrToCheck = ea;
        if (shortcutPath != null) {
            attrToCheck = dvh.getShortcutAttribute(entityName,  shortcutPath);
        }
        if (attrToCheck == null) {
            return;
        }
        if (EntityAttributeType.isPictureType(attrToCheck.getType())) {
            PicturePresentationInfoHandler pph = (PicturePresentationInfoHandler)attrToCheck.getPresentationHandler();
            if (pph.m_showLargeOnClick) {
                buffer.append(" create_picture_link=\"true\"");
            }
        } 
    }

    /**
     * Walks the full path starting at the queried entity and tests whether the last object name is
     * an external entity. A null description, a non-string last element, or any exception
     * (including an empty name list) gives false.
     */
    private boolean isShortcutToExternalEntity(String shortcutPath, DomainVersionHelper dvh) {
        if (shortcutPath == null) {
            return false;
        }
        try {
            DomainVersionHelper.ObjectDescription od = dvh.analysePath(m_entityName + "." + shortcutPath, null, null);
            if (od == null || od.m_objectNames == null) {
                return false;
            }
            Object o = od.m_objectNames.lastElement();
            if (!(o instanceof String)) {
                return false;
            }
            return dvh.isExternalEntity((String)o);
        } catch (Exception ignored) {}
        return false;
    }
    
    /**
     * Returns true whenever a shortcut path is given and the query's target name is an entity
     * group; the path itself is not inspected.
     */
    private boolean isShortcutToGroup(String shortcutPath) {
        if (shortcutPath == null) {
            return false;
        }   
        if (m_domainVersion.getEntityGroup(m_query.getQueryOnName()) != null) {
            return true;
        }
        return false;
    }

    
    /**
     * Preview datasets always hold three sample rows, or report a total of 0 with no rows when
     * there is no attribute list.
     */
    private void encodePreviewData(Vector attrNamesOrColDescr, StringBuffer buffer) {
        Collection attrs = m_def.getAttributes();
        buffer.append("<preview_data> \r\n");
        buffer.append("<dataset> \r\n");
        buffer.append("<total>");
        buffer.append(attrNamesOrColDescr == null ? "0" : "3");
        buffer.append("</total> \r\n");
        if (attrNamesOrColDescr != null) {
            for (int i = 0; i < 3; i++) {
                encodePreviewRow(attrNamesOrColDescr, i, attrs, buffer);
            }
        }
        buffer.append("</dataset> \r\n");
        buffer.append("</preview_data> \r\n");
    }
    
    /**
     * Each sample row carries its index as id and a reference value of the entity name, a colon
     * and the index (for example "Task:1"), followed by the attribute values and empty protection
     * and applicability fields.
     */
    private void encodePreviewRow(Vector attrNamesOrColDescr, int idx,
            Collection attrs, StringBuffer buffer) {
        buffer.append("<row>\r\n");
        buffer.append("<id>");
        buffer.append(idx);
        buffer.append("</id>\r\n");
        buffer.append("<BAS_REF_VALUE>");
        buffer.append(m_entityName);
        buffer.append(":");
        buffer.append(idx);
        buffer.append("</BAS_REF_VALUE>\r\n");
        for (Iterator iter = attrNamesOrColDescr.iterator(); iter.hasNext(); ) {
            Object o = iter.next();
            String attrName = null;
            // Accepts both plain attribute names, from templates, and column descriptions, from
            // grids, Kanban and chart layouts.
            if (o instanceof String) { //in case when fetched from template
                attrName = (String)o;
            } else if (o instanceof DomainVersionHelper.ColumnDescription) {
                attrName = ((DomainVersionHelper.ColumnDescription)o).m_attrName; 
            } 
            encodePreviewAttribute(attrName, idx, attrs, buffer);
        }
        buffer.append("<BAS_PROTECTED></BAS_PROTECTED>\r\n");
        buffer.append("<BAS_OPER_APPLICABILITY></BAS_OPER_APPLICABILITY>\r\n");
        buffer.append("</row>\r\n");
    }
    
    /**
     * Builds one sample cell. "ID" gets a synthetic 64-bit integer attribute; other names must
     * exist on the entity, and unknown names write no element at all.
     */
    private void encodePreviewAttribute(String attrName, int idx, Collection attrs, StringBuffer buffer) {
        EntityAttribute ea = null;
        if (attrName.equals("ID")) {
            try {
                ea = new EntityAttribute("ID", SDOType.INT64);
            } catch (Exception ignored) {}
        } else {
            ea = (EntityAttribute)ConfigurationModelUtils.findElementByName(attrs, attrName);
        }
        if (ea == null) {
            return;
        }
        buffer.append("<");
        buffer.append(attrName);
        buffer.append(">");
        // Sample values by type: Number gives 10, 20 and 30 for rows 0 to 2; Plain Text gives the
        // name plus the index, such as "Name0"; Yes/No alternates Yes, No, Yes. Date and Timestamp
        // use the current time, Duration is 0, Picture is a sample image tag, and any other type
        // stays the empty string.
        Object value = "";
        try {
            String typeName = BaseTypeConverter.getName(ea);
            if (typeName.equals("Date")) {
                value = new DateHolder(new Date());
            } else if (typeName.equals("Timestamp")) {
                value = new DateTimeHolder(new Date());
            } else if (typeName.equals("Duration")) {
                value = new Long(0);
            } else if (typeName.equals("Number")) {
                value = new Integer(10 * (idx + 1));
            } else if (typeName.equals("Plain Text")) {
                value = attrName + idx;
            } else if (typeName.equals("Yes/No")) {
                value = idx % 2 == 0 ? "Yes" : "No";
            } else if (typeName.equals("Picture")) {
                value = "<img src=\"images/Sample.png\" border=\"0\" vspace=\"0\" align=\"absmiddle\" " +
                        "width=\"100%\" height=\"100%\" >";
            }
        } catch (Exception ignored) {}
        // The value is formatted with the attribute's own format and then escaped, so the picture
        // sample's markup arrives as escaped text.
        String strValue = (String)TypeUtils.convertValue(value, String.class, ea.getFormat()); 
        buffer.append(ParserUtils.toXMLString(strValue));
        buffer.append("</");
        buffer.append(attrName);
        buffer.append("> \r\n");
    }
}
