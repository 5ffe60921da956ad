/*
 * Holds how a query result is presented: page size, the returned columns with their display
 * options, item and panel operations, toolbars, style rules, paging, refresh and view flags, and
 * at most one alternative view object (calendar, Gantt, Kanban, chart or data template). The same
 * settings move between four forms. asDataObject and initialiseFromDataObject map them to a
 * DataObject keyed by short names under a lazily built static SDOType, and deepCopy round-trips
 * through that pair. toXML writes a query_presentation element that the nested XMLParser reads
 * back by handing each child element to its own sub-parser. fromString and readOldFormat decode a
 * comma-separated positional string, and both that string and the fallback DataObject layouts are
 * turned into the panel-operation and toolbar model on read. The nested grouping, summary, hover,
 * drag-and-drop, drop-handler and expand classes each pair a static type with DataObject mapping,
 * XML writing and an XML parser.
 */
package com.quarevan.shared.domain.configuration.elements;

import com.quarevan.shared.data.AttributeDisplayOptions;
import com.quarevan.shared.data.CalendarData;
import com.quarevan.shared.data.ChartData;
import com.quarevan.shared.data.DataTemplate;
import com.quarevan.shared.data.FilterAttributes;
import com.quarevan.shared.data.GanttData;
import com.quarevan.shared.data.KanbanData;
import com.quarevan.shared.data.PanelHeader;
import com.quarevan.shared.data.PanelOperation;
import com.quarevan.shared.data.PanelToolbar;
import com.quarevan.shared.data.ResizingOptions;
import com.quarevan.shared.data.SchedulerData;
import com.quarevan.shared.domain.configuration.IConfigurationSaveable;
import com.quarevan.shared.domain.configuration.VersionInfo;
import com.quarevan.shared.domain.configuration.elements.attrpres.PresentationRule;
import com.quarevan.shared.domain.configuration.elements.attrpres.StyleString;
import com.quarevan.shared.domain.operation.RuleUtils;
import com.quarevan.shared.ruleparser.ASTPrintActionStatement;
import com.quarevan.shared.ruleparser.IPredicateNode;
import com.quarevan.shared.utils.CSSStyleDescription;
import com.quarevan.shared.utils.Utils;
import com.quarevan.shared.xml.AbstractXMLParser;
import com.quarevan.shared.xml.IXMLHelper;
import com.quarevan.shared.xml.IXMLParser;
import com.quarevan.shared.xml.ParserUtils;

import java.io.Serializable;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.Vector;

import org.openadaptor.dataobjects.DOType;
import org.openadaptor.dataobjects.DataObject;
import org.openadaptor.dataobjects.DataObjectException;
import org.openadaptor.dataobjects.InvalidParameterException;
import org.openadaptor.dataobjects.SDOType;
import org.openadaptor.dataobjects.SimpleDataObject;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Every constructor builds the shared s_type first, because asDataObject creates its
 * SimpleDataObject from it; only the no-argument constructor and the String constructor given null
 * add the default Edit item operation.
 */
public class QueryPresentationInfo implements IConfigurationSaveable, Serializable {
  public static final int UNLIMITED_ITEMS = 999999;
  public static final int DEFAULT_ITEMS = 20;
  /**
   * Paging message used until changed; initialiseFromDataObject restores it only when the
   * DataObject has no display-message attribute at all, not when that attribute is null.
   */
  public static final String DEFAULT_DISPLAY_MSG = "{0} - {1} of {2}";
  public static final String ALIGN_TO_BOTTOM = "Align";

  /**
   * -1 stands for no page size: toXML then omits items_per_page, and initialiseFromDataObject maps
   * a missing or null value back to -1.
   */
  private int m_itemsPerPage = -1;
  /**
   * Returned columns in display order, possibly null; addSummaryToLastColumn, resetEditable,
   * setAllEditable and setDataTemplate all work on this array or replace it.
   */
  private AttributeDisplayOptions[] m_attrsToReturn;
  /**
   * PanelOperation objects shown per item; the default constructor seeds one Edit operation, and
   * convertOldOperations splits an old-style list between this field and m_panelOpers by location
   * bits.
   */
  private Vector m_itemOperations;
  private Vector m_panelToolbars;
  /**
   * Panel-level PanelOperation objects; unlike the item list, an empty list here survives
   * asDataObject and toXML as empty rather than turning into null.
   */
  private Vector m_panelOpers;
  private PanelHeader m_header;
  /**
   * Style rules applied to items; fromString, initialiseFromDataObject and the XML parser all
   * convert old rule strings into PresentationRule objects through fromOldItemRuleString.
   */
  private Vector<PresentationRule> m_itemRules;
  /**
   * True by default, but when initialiseFromDataObject finds no paging attribute and a template
   * name is set, it copies the item-numbering flag instead.
   */
  private boolean m_showPaging = true;
  private boolean m_pagingPrevNext = true;
  private boolean m_pagingNumeric = true;
  private boolean m_pagingInput;
  private boolean m_pagingPageSizes;
  private boolean m_pagingOnClient;
  /**
   * This flag starts true, yet the XML parser reads a missing dynamic_pager as false and
   * readVersion6Format always clears it, so its value depends on the path that built the object.
   */
  private boolean m_pagerDynamic = true;
  private boolean m_noBorders;
  private boolean m_noColumnHeaders;
  private boolean m_selectFirst;
  private boolean m_executeDefault = true;
  private boolean m_showLoadingMask = true;
  private boolean m_columnMenu = true;
  private boolean m_mobileRendering;
  private boolean m_doNotHightlightSelected;
  private boolean m_navigatable;

  private boolean m_inlineEditing;
  private boolean m_rowEditor;
  private String m_width;
  private String m_height;
  private String m_iombText;
  private String m_iombImageName;
  private boolean m_itemOpersOnLeft;
  /**
   * -1 stands for no header height; toXML writes col_header_height only for values above zero.
   */
  private int m_columnHeaderHeight = -1;

  private FilterAttributes m_filterAttrs;
  private GroupingInfo m_groupInfo;
  private ResizingOptions m_resizingOpts;
  private HoverOptions m_hoverOptions;
  private DragDropSupport m_dragDrop;
  private Tour m_tour;
  private ExpandInfo m_expandInfo;
  private boolean m_itemNumbering;

  private String m_refreshProcs;
  private String m_refreshObjs;
  /**
   * -1 stands for no automatic refresh interval; toXML omits the attribute in that case and both
   * readers map a missing value back to -1.
   */
  private long m_refreshInterval = -1;
  private String m_refreshImplProc;

  private String m_initScript;
  private String m_renderScript;

  private String m_cssClass;
  private String m_cssStyle;

  private String m_displayMsg = DEFAULT_DISPLAY_MSG;

  /**
   * isStandard is true only while this template name and all five view objects below are null;
   * setting any of them changes getDefaultOperations and readVersion6Format.
   */
  private String m_presentationTemplateName;
  private CalendarData m_calendarData;
  private GanttData m_ganttData;
  private ChartData m_chartData;
  private DataTemplate m_dataTemplate;
  private KanbanData m_kanbanData;

  /**
   * Separator of the positional string read by fromString; StringTokenizer merges neighbouring
   * separators, so an empty field would shift every later position, and the reader expects absent
   * values to be spelled as the word null.
   */
  private static final String VALUE_DELIM=",";
  /**
   * Keys of the DataObject attributes, from here down to ATTR_ITEM_RULES; asDataObject writes all
   * of them except ATTR_GROUP_FIELD, ATTR_SUMMARY and ATTR_COLLAPSED, which are only read on
   * fallback paths.
   */
  private static final String ATTR_RETURN_ATTRS = "QRAttrs";
  private static final String ATTR_ITEMS_PER_PAGE = "QItems";
  private static final String ATTR_TEMPLATE_NAME = "QTempl";
  private static final String ATTR_ITEM_OPERATIONS = "QOps";
  private static final String ATTR_PANEL_TOOLBARS = "QPM";
  private static final String ATTR_PANEL_OPERS = "QPO";
  private static final String ATTR_PANEL_HEADER = "QPH";
  private static final String ATTR_CALENDAR = "QCal";
  private static final String ATTR_GANTT = "QGnt";
  private static final String ATTR_KANBAN = "QKan";
  private static final String ATTR_CHART = "QChart";
  private static final String ATTR_DATA_TEMPLATE = "QDataT";
  private static final String ATTR_SHOW_PAGING = "QPag";
  private static final String ATTR_DISPLAY_MSG = "QDispMsg";

  private static final String ATTR_WIDTH = "QWidth";
  private static final String ATTR_HEIGHT = "QHeight";
  private static final String ATTR_INLINE_EDIT = "QIE";
  private static final String ATTR_GROUP_FIELD = "QGF";
  private static final String ATTR_ITEM_NUMBERING = "QIN";
  private static final String ATTR_REFRESH_PROCS = "RPROC";
  private static final String ATTR_REFRESH_OBJS = "ROBJS";
  private static final String ATTR_REFRESH_INTERVAL = "RInt";
  private static final String ATTR_REFRESH_IMPL_PROC = "RIP";
  private static final String ATTR_SUMMARY = "SUMM";
  private static final String ATTR_FILTER_ATTRS = "FAS";
  private static final String ATTR_ROW_EDITOR = "RE";
  private static final String ATTR_GROUP_INFO = "QGI";
  private static final String ATTR_COLLAPSED = "Col";
  private static final String ATTR_RESIZING = "RSZ";
  private static final String ATTR_HOVER = "HV";
  private static final String ATTR_INIT_SCRIPT = "ISCR";
  private static final String ATTR_RENDER_SCRIPT = "RSCR";
  private static final String ATTR_DRAG_DROP = "DD";
  private static final String ATTR_TOUR = "TOUR";
  private static final String ATTR_NO_BORDERS = "NB";
  private static final String ATTR_NO_COLUMN_HEADERS = "NCH";
  private static final String ATTR_SELECT_FIRST = "SELF";
  private static final String ATTR_EXEC_DEFAULT = "EXDF";
  private static final String ATTR_SHOW_LOADING = "SLM";
  private static final String ATTR_PG_PREVNEXT = "PGPN";
  private static final String ATTR_PG_NUMERIC = "PGN";
  private static final String ATTR_PG_INPUT = "PGI";
  private static final String ATTR_PG_SIZES = "PGS";
  private static final String ATTR_PG_ON_CLIENT = "PGC";
  private static final String ATTR_PG_DYNAMIC = "PGDY";
  private static final String ATTR_COLUMN_MENU = "CM";
  private static final String ATTR_EXPAND_INFO = "EXPI";
  private static final String ATTR_MOBILE_RENDER = "MRD";
  private static final String ATTR_CSS_CLASS = "CSSC";
  private static final String ATTR_CSS_STYLE = "CSSS";
  private static final String ATTR_IOMB_TEXT = "IOMBT";
  private static final String ATTR_IOMB_IMAGE = "IOMBI";
  private static final String ATTR_NO_HIGHL_SEL = "DNHS";
  private static final String ATTR_NAVIGATABLE = "NAV";
  private static final String ATTR_COL_HEADER_HEIGHT = "CHH";
  private static final String ATTR_ITEM_OPERS_ON_LEFT = "IOOL";

  private static final String ATTR_ITEM_RULES = "QIR";

  /**
   * Keys read only by the fallback paths of initialiseFromDataObject and readVersion6Format;
   * asDataObject writes none of them.
   */
  private static final String ATTR_SHOW_EXPORT = "QExport";
  private static final String ATTR_SHOW_PRINT= "QPrint";
  private static final String ATTR_IMAGE_NAME="IMG";
  private static final String ATTR_ADD_NEW = "AddNew";
  private static final String ATTR_SHOW_CAPTION = "QShowCap";
  private static final String ATTR_SHOW_SAVE = "QShowSav";
  private static final String ATTR_CAPTION = "QCapt";
  private static final String ATTR_SEARCH_FIELD = "QSF";
  private static final String ATTR_SEARCH_AT_BOTTOM = "QSFB";
  private static final String ATTR_SEARCH_FIELD_TITLE = "QSFT";
  private static final String ATTR_SCHEDULER = "QSch";

  /**
   * Fallback rule layout: an array of DataObjects, each holding one old rule string under QRule,
   * read only when ATTR_ITEM_RULES cannot be read.
   */
  private static final String ATTR_RULES = "QRules";
  private static final String ATTR_ITEM_RULE = "QRule";

  /**
   * Per-column key tried first for each element of ATTR_RETURN_ATTRS; when it cannot be read, the
   * whole element is read as full AttributeDisplayOptions instead.
   */
  private static final String ATTR_RETURN_ATTR = "QRAttr";
  /**
   * Built by the first constructor call and then shared by all instances; every asDataObject call
   * creates its object from this type.
   */
  private static SDOType s_type;

  /**
   * Plain grid: after the shared type is ready, initStandard gives it the single Edit item
   * operation.
   */
  public QueryPresentationInfo()
  {
    if(s_type == null ){
      initType();
    }

    initStandard();
  }

  /**
   * The boolean value itself is never read; this form only skips initStandard, so the object
   * starts with no item operations, which is how the XML parser creates its target.
   */
  public QueryPresentationInfo(boolean noInitStandard)
  {
    if(s_type == null ){
      initType();
    }
  }

  /**
   * A non-null template name turns on item numbering and skips the Edit operation; a null name
   * behaves like the no-argument constructor.
   */
  public QueryPresentationInfo(String presentationTemplateName)
  {
    if(s_type == null ){
      initType();
    }

    m_presentationTemplateName = presentationTemplateName;
    if(presentationTemplateName == null) {
      initStandard();
    }
    else{
      m_itemNumbering = true;
    }
  }

  /**
   * Each of these view constructors stores one view object and adds no item operations; with a
   * non-null argument isStandard returns false.
   */
  public QueryPresentationInfo(CalendarData data)
  {
    if(s_type == null ){
      initType();
    }

    m_calendarData = data;
  }

  public QueryPresentationInfo(GanttData data)
  {
    if(s_type == null ){
      initType();
    }

    m_ganttData = data;
  }

  public QueryPresentationInfo(KanbanData data) {
    if (s_type == null) {
      initType();
    }

    m_kanbanData = data;
  }

  public QueryPresentationInfo(ChartData data)
  {
    if(s_type == null ){
      initType();
    }

    m_chartData = data;
  }

  /**
   * Goes through setDataTemplate so the returned columns are derived from the attributes the
   * template uses.
   */
  public QueryPresentationInfo(DataTemplate template)
  {
    if(s_type == null ){
      initType();
    }

    setDataTemplate(template);
  }

  public String getPresentationTemplateName()
  {
    return m_presentationTemplateName;
  }

  public void setPresentationTemplateName(String name)
  {
    m_presentationTemplateName = name;
  }

  public int getItemsPerPage()
  {
    return m_itemsPerPage;
  }

  public void setItemsPerPage(int nmb)
  {
    m_itemsPerPage = nmb;
  }

  public AttributeDisplayOptions[] getAttrsToReturn()
  {
    return m_attrsToReturn;
  }

  public void setAttrsToReturn(AttributeDisplayOptions[] attrs)
  {
    m_attrsToReturn = attrs;
  }

  /**
   * Returns null for both a null and an empty column array; otherwise the names come out in
   * display order, one per column.
   */
  public String[] getAttrsToReturnNames()
  {
    if(m_attrsToReturn == null || m_attrsToReturn.length == 0) {
      return null;
    }

    String[] results = new String[m_attrsToReturn.length];
    for(int i=0; i<m_attrsToReturn.length; i++){
      results[i] = m_attrsToReturn[i].m_attrName;
    }
    return results;
  }

  public Vector getItemOperations() {
    return m_itemOperations;
  }

  public void setItemOperations(Vector operations) {
    m_itemOperations = operations;
  }

  public boolean itemOperationsOnLeft() {
    return m_itemOpersOnLeft;
  }

  public void setItemOperationsOnLeft(boolean value) {
    m_itemOpersOnLeft = value;
  }

  public Vector getPanelToolbars() {
    return m_panelToolbars;
  }

  public void setPanelToolbars(Vector toolbars) {
    m_panelToolbars = toolbars;
  }

  public Vector getPanelOperations() {
    return m_panelOpers;
  }

  public void setPanelOperations(Vector opers) {
    m_panelOpers = opers;
  }

  /**
   * Builds fresh operations on every call, so callers may change the list freely: a standard grid
   * gets HTML and CSV export in the toolbox, plus a top-toolbar Save Changes while inline editing
   * is on; calendar, chart, Gantt and Kanban views get one Refresh. A view set only by template
   * name or data template gets null.
   */
  public Vector getDefaultOperations()
  {
    if(isStandard()){
      Vector opers = new Vector();
      PanelOperation oper = new PanelOperation("Export HTML", PanelOperation.EXPORT_HTML,
          PanelOperation.LOCATION_TOOLBOX, null, null, null, true, true);
      oper.setDescription("Display in printer-friendly format");
      opers.add(oper);
      oper = new PanelOperation("Export CSV", PanelOperation.EXPORT_CSV,
          PanelOperation.LOCATION_TOOLBOX, null, null, null, true, true);
      oper.setDescription("Export query results to a CSV format");
      opers.add(oper);
      // Inline editing is read at call time, so the Save Changes entry follows the current flag.
      if(m_inlineEditing){
        oper = new PanelOperation("Save Changes", PanelOperation.SAVE_INLINE_EDITS,
            PanelOperation.LOCATION_TOP_TOOLBAR, null, null, null, true, true);
        oper.setDescription("Save changes made during inline editing. The changes are also save automatically when you move focus to another row");
        opers.add(oper);
      }
      return  opers;
    }
    else if(isCalendar() || m_chartData != null || m_ganttData != null || m_kanbanData != null){
      Vector opers = new Vector();
      PanelOperation oper = new PanelOperation("Refresh", PanelOperation.REFRESH,
          PanelOperation.LOCATION_TOOLBOX, null, null, null, true, true);
      oper.setDescription("Refresh calendar");
      opers.add(oper);
      return  opers;
    }
    return null;
  }

  public PanelHeader getPanelHeader()
  {
    return m_header;
  }

  public void setPanelHeader(PanelHeader ph)
  {
    m_header = ph;
  }

  public boolean showPagingBar()
  {
    return m_showPaging;
  }

  public void setShowPagingBar(boolean v)
  {
    m_showPaging = v;
  }

  public boolean pagingPrevNext()
  {
    return m_pagingPrevNext;
  }

  public void setPagingPrevNext(boolean v)
  {
    m_pagingPrevNext = v;
  }

  public boolean pagingNumeric()
  {
    return m_pagingNumeric;
  }

  public void setPagingNumeric(boolean v)
  {
    m_pagingNumeric = v;
  }

  public boolean pagingInput()
  {
    return m_pagingInput;
  }

  public void setPagingInput(boolean v)
  {
    m_pagingInput = v;
  }

  public boolean pagingSizes()
  {
    return m_pagingPageSizes;
  }

  public void setPagingSizes(boolean v)
  {
    m_pagingPageSizes = v;
  }

  public boolean pagingOnClient()
  {
    return m_pagingOnClient;
  }

  public void setPagingOnClient(boolean v)
  {
    m_pagingOnClient = v;
  }

  public boolean dynamicPager()
  {
    return m_pagerDynamic;
  }

  public void setDynamicPager(boolean v)
  {
    m_pagerDynamic = v;
  }

  public boolean noBorders()
  {
    return m_noBorders;
  }

  public void setNoBorders(boolean v)
  {
    m_noBorders = v;
  }

  public boolean doNotHighlightSelected()
  {
    return m_doNotHightlightSelected;
  }

  public void setDoNotHighlightSelected(boolean v)
  {
    m_doNotHightlightSelected = v;
  }

  public boolean navigatable()
  {
    return m_navigatable;
  }

  public void setNavigatable(boolean v)
  {
    m_navigatable = v;
  }

  public boolean showColumnMenu()
  {
    return m_columnMenu;
  }

  public void setShowColumnMenu(boolean v)
  {
    m_columnMenu = v;
  }

  public int getColumnHeaderHeight()
  {
    return m_columnHeaderHeight;
  }

  public void setColumnHeaderHeight(int hh)
  {
    m_columnHeaderHeight = hh;
  }

  public String getCSSClass()
  {
    return m_cssClass;
  }

  public void setCSSClass(String s)
  {
    m_cssClass = s;
  }

  public String getCSSStyle()
  {
    return m_cssStyle;
  }

  public void setCSSStyle(String s)
  {
    m_cssStyle = s;
  }

  public boolean mobileRendering()
  {
    return m_mobileRendering;
  }

  public void setMobileRendering(boolean v)
  {
    m_mobileRendering = v;
  }

  public boolean noColumnHeaders()
  {
    return m_noColumnHeaders;
  }

  public void setNoColumnHeaders(boolean v)
  {
    m_noColumnHeaders = v;
  }

  public boolean selectFirst()
  {
    return m_selectFirst;
  }

  public void setSelectFirst(boolean v)
  {
    m_selectFirst = v;
  }

  public boolean executeDefault()
  {
    return m_executeDefault;
  }

  public void setExecuteDefault(boolean v)
  {
    m_executeDefault = v;
  }

  public boolean showLoadingMask()
  {
    return m_showLoadingMask;
  }

  public void setShowLoadingMask(boolean v)
  {
    m_showLoadingMask = v;
  }

  public String getDisplayMsg()
  {
    return m_displayMsg;
  }

  public void setDisplayMsg(String msg)
  {
    m_displayMsg = msg;
  }

  public String getItemOperationsMenuButtonText()
  {
    return m_iombText;
  }

  public void setItemOperationsMenuButtonText(String s)
  {
    m_iombText = s;
  }

  public String getItemOperationsMenuButtonImageName()
  {
    return m_iombImageName;
  }

  public void setItemOperationsMenuButtonImageName(String s)
  {
    m_iombImageName = s;
  }

  public Vector<PresentationRule> getItemRules()
  {
    return m_itemRules;
  }

  public void setItemRules(Vector<PresentationRule> rules)
  {
    m_itemRules = rules;
  }

  public boolean getInlineEditing()
  {
    return m_inlineEditing;
  }

  /**
   * Turning inline editing off also clears the editable flag on every column through
   * resetEditable; turning it on leaves the flags as they are, and setAllEditable is the way to
   * mark them all.
   */
  public void setInlineEditing(boolean value)
  {
    m_inlineEditing = value;
    resetEditable();
  }

  public boolean rowEditor()
  {
    return m_rowEditor;
  }

  public void setRowEditor(boolean value)
  {
    m_rowEditor = value;
  }

  public FilterAttributes getFilterAttributes()
  {
    return m_filterAttrs;
  }

  public void setFilterAttributes(FilterAttributes fas)
  {
    m_filterAttrs = fas;
  }

  public GroupingInfo getGroupInfo()
  {
    return m_groupInfo;
  }

  public void setGroupInfo(GroupingInfo info)
  {
    m_groupInfo = info;
  }

  public ResizingOptions getResizingOptions()
  {
    return m_resizingOpts;
  }

  public void setResizingOptions(ResizingOptions info)
  {
    m_resizingOpts = info;
  }

  public HoverOptions getHoverOptions()
  {
    return m_hoverOptions;
  }

  public void setHoverOptions(HoverOptions info)
  {
    m_hoverOptions = info;
  }

  public DragDropSupport getDragDropSupport()
  {
    return m_dragDrop;
  }

  public void setDragDropSupport(DragDropSupport ds)
  {
    m_dragDrop = ds;
  }
  public Tour getTour()
  {
    return m_tour;
  }

  public void setTour(Tour t)
  {
    m_tour = t;
  }

  public String getWidth()
  {
    return m_width;
  }

  public void setWidth(String w)
  {
    m_width = w;
  }

  public String getHeight()
  {
    return m_height;
  }

  public void setHeight(String h)
  {
    m_height = h;
  }

  public boolean itemNumbering()
  {
    return m_itemNumbering;
  }

  public void setItemNumbering(boolean v)
  {
    m_itemNumbering = v;
  }

  public String getRefreshProcesses()
  {
    return m_refreshProcs;
  }

  public void setRefreshProcesses(String procs) {
    m_refreshProcs = procs;
  }

  public String getRefreshObjects()
  {
    return m_refreshObjs;
  }

  public void setRefreshObjects(String objs) {
    m_refreshObjs = objs;
  }

  public long getAutoRefreshInterval()
  {
    return m_refreshInterval;
  }

  public void setAutoRefreshInterval(long v)
  {
    m_refreshInterval = v;
  }

  public String getRefreshImplementationProcess()
  {
    return m_refreshImplProc;
  }

  public void setRefreshImplementationProcess(String proc)
  {
    m_refreshImplProc = proc;
  }

  public String getInitScript()
  {
    return m_initScript;
  }

  public void setInitScript(String script)
  {
    m_initScript = script;
  }

  public String getRenderScript()
  {
    return m_renderScript;
  }

  public void setRenderScript(String script)
  {
    m_renderScript = script;
  }

  public ExpandInfo getExpandInfo()
  {
    return m_expandInfo;
  }

  public void setExpandInfo(ExpandInfo info)
  {
    m_expandInfo = info;
  }

  /**
   * True only when the template name and the calendar, chart, Gantt, data template and Kanban
   * objects are all null.
   */
  public boolean isStandard()
  {
    if(m_presentationTemplateName == null && m_calendarData == null && m_chartData == null &&
       m_ganttData == null && m_dataTemplate == null && m_kanbanData == null) {
      return true;
    }
    return false;
  }

  public boolean isCalendar()
  {
    if(m_calendarData != null) {
      return true;
    }
    return false;
  }

  public CalendarData getCalendarData()
  {
    return m_calendarData;
  }

  public void setCalendarData(CalendarData cd)
  {
    m_calendarData = cd;
  }


  public GanttData getGanttData()
  {
    return m_ganttData;
  }

  public void setGanttData(GanttData data) {
    m_ganttData = data;
  }

  public KanbanData getKanbanData() {
    return m_kanbanData;
  }

  public void setKanbanData(KanbanData data) {
    m_kanbanData = data;
  }

  public ChartData getChartData()
  {
    return m_chartData;
  }

  public void setChartData(ChartData data) {
    m_chartData = data;
  }

  public DataTemplate getDataTemplate()
  {
    return m_dataTemplate;
  }

  /**
   * Replaces m_attrsToReturn with default AttributeDisplayOptions for each attribute the template
   * uses, so earlier column options are lost; a null template or a null attribute list leaves the
   * columns as they were.
   */
  public void setDataTemplate(DataTemplate template) {
    m_dataTemplate = template;
    if(template == null) {
      return;
    }
    Vector attrsUsed = template.getAttributesUsed();
    if(attrsUsed == null) {
      return;
    }
    int sz = attrsUsed.size();
    m_attrsToReturn = new AttributeDisplayOptions[sz];
    for(int i=0; i<sz; i++){
      // Elements of the attribute list are cast to String, so the template must report names only.
      String attrName = (String)attrsUsed.get(i);
      m_attrsToReturn[i] = new AttributeDisplayOptions(attrName);
    }
  }

  /**
   * Copies by writing this object to a DataObject and reading it into a new one with a fixed
   * version string; the Edit operation the constructor adds is overwritten by the item operations
   * read back, and a DataObjectException leaves a partly filled copy.
   */
  public QueryPresentationInfo deepCopy() {
    QueryPresentationInfo copy = new QueryPresentationInfo();
    try{
      VersionInfo vi= new VersionInfo();
      vi.fromString("0.34");
      copy.initialiseFromDataObject(this.asDataObject(vi), vi);
    } catch (DataObjectException e)
    {}
    return copy;
  }

  /**
   * Decodes the positional string: position 0 holds the column count N or null, positions 1 to N
   * the columns, then page size, template name and the item-operation count M at N+3, the M
   * operations, and from N+4+M a fixed run of fields, the last three shifted again by the
   * panel-menu count T read at N+49+M. For N=2 and M=1, columns sit at 1 and 2, page size at 3,
   * template at 4, count at 5, the operation at 6 and calendar data at 7.
   */
  public static QueryPresentationInfo fromString(String str)
  {
    QueryPresentationInfo info = new QueryPresentationInfo();
    StringTokenizer tokenizer = new StringTokenizer(str, VALUE_DELIM, false);
    int attrsLength = 0;
    int opersLength = 0;
    int toolbarNameSize = 0;
    String caption = null;
    String imageName = null;
    String summary = null;
    boolean showCaption = false;
    boolean collapsed = false;
    // Operations meant for a toolbar while decoding; checkToolbarOperations places them once all
    // tokens are read.
    Vector toolbarOperations = new Vector();

    int i=0;
    while (tokenizer.hasMoreTokens())
    {
      String token = tokenizer.nextToken();

      // A null count leaves attrsLength at 0, so the page size is read from position 1.
      if(i==0) {
        if(token.equals("null")) {
          info.m_attrsToReturn = null;
        }
        else{
          // A malformed count makes Integer.parseInt throw NumberFormatException out of
          // fromString.
          attrsLength = Integer.parseInt(token);
          info.m_attrsToReturn = new AttributeDisplayOptions[attrsLength];
        }
      }
      else if(i<attrsLength+1) {
        info.m_attrsToReturn[i-1] = AttributeDisplayOptions.fromString(token);
      }
      else if(i == attrsLength+1) {
        info.m_itemsPerPage = Integer.parseInt(token);
      }
      else if(i==attrsLength+2) {
        if(token.equals("null")) {
          info.m_presentationTemplateName = null;
        }
        else{
          info.m_presentationTemplateName = token;
        }
      }
      else if(i==attrsLength+3) {
        // A numeric token is the operation count M; a null token leaves M at 0 and no item list.
        if(token.equals("null")) {
          info.m_itemOperations = null;
        }
        else{
          info.m_itemOperations = new Vector();
          // A non-numeric token means the layout without a count: this token is the first
          // operation, and readOldFormat rescans the whole string for the rest while M stays 0 for
          // the loop here.
          try{
            opersLength = Integer.parseInt(token);
          }
          catch(NumberFormatException ne){
            String s=Utils.replaceString(token, "~", "#");
            info.m_itemOperations.add(PanelOperation.initialiseFromString(s));
            readOldFormat(str, info, attrsLength);
          }
        }
      }
      else if(i>attrsLength+3 && i<attrsLength+4+opersLength){
        // Each operation token goes through the ~ and ! substitutions of Utils.replaceString
        // before PanelOperation parses it.
        String s=Utils.replaceString(token, "~", "#");
        s=Utils.replaceString(s, "!", "@");
        info.m_itemOperations.add(PanelOperation.initialiseFromString(s));
      }
      else if(i==attrsLength+4+opersLength) {
        if(token.equals("null")) {
          info.m_calendarData = null;
        }
        else if(CalendarData.startDelimitedString(token)) {
          info.m_calendarData = CalendarData.fromDelimitedString(token, "^");
        }
      }
      else if(i==attrsLength+5+opersLength) {
        // null leaves no rules and 0 an empty list; otherwise the token holds ^-separated old rule
        // strings, each decoded by fromOldItemRuleString after the ! substitution and dropped when
        // that returns null.
        if(token.equals("null")) {
          info.m_itemRules = null;
        }
        else{
          info.m_itemRules = new Vector<PresentationRule>();
          if(!token.equals("0")) {
            StringTokenizer t = new StringTokenizer(token, "^", false);
            while(t.hasMoreTokens()){
              String s = t.nextToken();
              PresentationRule pr = fromOldItemRuleString(Utils.replaceString(s, "!", ","));
              if(pr != null) {
                info.m_itemRules.add(pr);
              }
            }
          }
        }
      }
      else if(i==attrsLength+6+opersLength) {
        // A y here adds a CSV export operation to the toolbox panel operations, creating the list
        // if needed.
        if(token.equals("y")) {
          if(info.m_panelOpers == null) {
            info.m_panelOpers = new Vector();
          }
          info.m_panelOpers.add(new PanelOperation("Export CSV", PanelOperation.EXPORT_CSV,
              PanelOperation.LOCATION_TOOLBOX, null, null, null, true, false));
        }
      }
      else if(i==attrsLength+7+opersLength) { // not used
      }
      else if(i==attrsLength+8+opersLength) { // not used
      }
      else if(i==attrsLength+9+opersLength) { // not used
      }
      else if(i==attrsLength+10+opersLength) {
        info.m_width = Utils.fromTokenString(token);
      }
      else if(i==attrsLength+11+opersLength) {
        info.m_height = Utils.fromTokenString(token);
      }
      else if(i==attrsLength+12+opersLength) {
        // Caption, image name, show-caption, summary and collapsed are kept in locals because the
        // header and the column summary are only built after the loop.
        caption = Utils.fromTokenString(token);
      }
      else if(i== attrsLength+13+opersLength) {
        // A single search attribute becomes a one-entry FilterAttributes with no title; the title
        // at the next position is set on that entry.
        String searchAttr = Utils.fromTokenString(token);
        if(searchAttr != null) {
          info.m_filterAttrs = new FilterAttributes();
          info.m_filterAttrs.addFilterAttribute(searchAttr, null, -1, null, false, false, null, null, false, null);
        }
      }
      else if(i== attrsLength+14+opersLength) {
        String title = Utils.fromTokenString(token);
        // A title arriving without a search attribute at the previous position is ignored.
        if(title != null && info.m_filterAttrs != null) {
          Vector fattrs = info.m_filterAttrs.getFilterAttributes();
          if(fattrs != null) {
            // Only the entry created at position N+13+M can exist here, so firstElement is that
            // entry.
            FilterAttributes.FilterAttribute fa = (FilterAttributes.FilterAttribute)fattrs.firstElement();
            fa.m_title = title;
          }
        }
      }
      else if(i== attrsLength+15+opersLength) {
        if(!token.equalsIgnoreCase("null")) {
          // The group attribute is stored as the raw token, without the fromTokenString decoding
          // applied to the other text fields.
          info.m_groupInfo = new GroupingInfo();
          info.m_groupInfo.m_groupAttr = token;
        }
      }
      else if(i== attrsLength+16+opersLength) { // item numbering for query presentations
        // countTokens gives the tokens still left after this one; with a template name and at most
        // N+21+M tokens remaining, this position is read as the show-paging flag, otherwise as
        // item numbering.
        if(info.m_presentationTemplateName != null && tokenizer.countTokens() <= attrsLength+21+opersLength) {
          info.m_showPaging = token.equals("y");
        }
        else{
          info.m_itemNumbering = token.equals("y");
        }
      }
      else if(i== attrsLength+17+opersLength) {
        // Inline editing also creates a top-toolbar Save Changes operation, kept in
        // toolbarOperations so checkToolbarOperations puts it on the top toolbar.
        info.m_inlineEditing = token.equals("y");
        if(token.equals("y")) {
          if(info.m_panelOpers == null) {
            info.m_panelOpers = new Vector();
          }
          PanelOperation po = new PanelOperation("Save Changes",PanelOperation.SAVE_INLINE_EDITS,
              PanelOperation.LOCATION_TOP_TOOLBAR, null, null, null, true, true);
          info.m_panelOpers.add(po);
          toolbarOperations.add(po);
        }
      }
      else if(i== attrsLength+18+opersLength) {
        if(info.m_filterAttrs != null) {
          // Bottom placement applies only to a filter already built from the search attribute.
          info.m_filterAttrs.setAtBottom(token.equals("y"));
        }
      }
      else if(i== attrsLength+19+opersLength) {
        info.m_refreshProcs = Utils.fromTokenString(token);
      }
      else if(i== attrsLength+20+opersLength) {
        info.m_refreshObjs = Utils.fromTokenString(token);
      }
      else if(i== attrsLength+21+opersLength) {
        showCaption = token.equals("y");
      }
      else if(i== attrsLength+22+opersLength) {
        // A value here replaces any show-paging value set at position N+16+M.
        info.m_showPaging = token.equals("y");
      }
      else if(i== attrsLength+23+opersLength) {
        info.m_displayMsg = Utils.fromTokenString(token);
      }
      else if(i== attrsLength+24+opersLength) {
        // A non-numeric interval is ignored and the field keeps -1.
        try
        {
          info.m_refreshInterval = Long.parseLong(token);
        }
        catch(Exception e)
        {}
      }
      else if(i== attrsLength+25+opersLength) {
        // Scheduler data is converted with toCalendar and replaces any calendar read at N+4+M.
        if(!token.equals("null")) {
          SchedulerData sd = SchedulerData.fromDelimitedString(token, "^");
          info.m_calendarData = sd.toCalendar();
        }
      }
      else if(i== attrsLength+26+opersLength) {
        // The summary goes through the !! substitution and is attached to the last visible column
        // after the loop.
        summary = Utils.fromTokenString(Utils.replaceString(token, "!!", ","));
      }
      else if(i== attrsLength+27+opersLength) { // single selection in group
        // Applies only when grouping info was created at position N+15+M.
        if(token.equalsIgnoreCase("y") && info.m_groupInfo != null) {
          info.m_groupInfo.m_singleSelectionInGroup = true;
        }
      }
      else if(i== attrsLength+28+opersLength) { // single selection condition in group
        if(!token.equalsIgnoreCase("null") && info.m_groupInfo != null) {
          info.m_groupInfo.m_singleSelConditionInGroup = token;
        }
      }
      else if(i== attrsLength+29+opersLength) {
        if(token.equals("null")) {
          info.m_chartData = null;
        }
        else{
          info.m_chartData = ChartData.fromDelimitedString(token, "^");
        }
      }
      else if(i== attrsLength+30+opersLength) {
        if(token.equals("null")) {
          info.m_dataTemplate = null;
        }
        else{
          // Data template, filter attributes and drag-and-drop use | as their inner separator; the
          // calendar, scheduler, chart, grouping and Gantt fields use ^.
          info.m_dataTemplate = DataTemplate.fromDelimitedString(token, "|");
        }
      }
      else if(i== attrsLength+31+opersLength) { // search attributes
        if(token.equals("null")) {
          info.m_filterAttrs = null;
        }
        else{
          // A full filter definition here replaces the single search attribute built at N+13+M,
          // and null removes it.
          info.m_filterAttrs = FilterAttributes.fromDelimitedString(token, "|");
        }
      }
      else if(i== attrsLength+32+opersLength) {
        info.m_rowEditor = token.equals("y");
      }
      else if(i== attrsLength+33+opersLength) {
        if(token.equals("y")) {
          if(info.m_panelOpers == null) {
            info.m_panelOpers = new Vector();
          }
          // Add New Record also goes into toolbarOperations, so it ends up on the top toolbar.
          PanelOperation po = new PanelOperation("Add New Record",PanelOperation.ADD_NEW_RECORD,
              PanelOperation.LOCATION_TOP_TOOLBAR, null, null, null, true, true);
          info.m_panelOpers.add(po);
          toolbarOperations.add(po);
        }
      }
      else if(i== attrsLength+34+opersLength) { // grouping info
        if(token.equalsIgnoreCase("null")) {
          info.m_groupInfo = null;
        }
        else{
          // Full grouping info replaces the group attribute and the single-selection settings
          // taken from positions N+15+M, N+27+M and N+28+M.
          info.m_groupInfo = GroupingInfo.fromDelimitedString(token, "^");
        }
      }
      else if(i== attrsLength+35+opersLength) { // collapsed
        collapsed = token.equals("y");
      }
      else if(i== attrsLength+36+opersLength) { // save state oper
        // The save-state flag adds both a Save Settings and a Restore Settings operation to the
        // toolbox.
        if(token.equals("y")) {
          if(info.m_panelOpers == null) {
            info.m_panelOpers = new Vector();
          }
          info.m_panelOpers.add(new PanelOperation("Save Settings",PanelOperation.SAVE_SETTINGS,
              PanelOperation.LOCATION_TOOLBOX, null, null, null, true, false));
          info.m_panelOpers.add(new PanelOperation("Restore Settings",PanelOperation.RESTORE_SETTINGS,
              PanelOperation.LOCATION_TOOLBOX, null, null, null, true, false));
        }
      }
      else if(i== attrsLength+37+opersLength) { // not used
      }
      else if(i== attrsLength+38+opersLength) { // not used
      }
      else if(i== attrsLength+39+opersLength) { // init script
        // Scripts go through the ^ substitution unless the token is null in any case.
        info.m_initScript = (token.equalsIgnoreCase("null"))? null : Utils.replaceString(token, "^", ",");
      }
      else if(i== attrsLength+40+opersLength) { // render script
        info.m_renderScript = (token.equalsIgnoreCase("null"))? null : Utils.replaceString(token, "^", ",");
      }
      else if(i== attrsLength+41+opersLength) { // drag and drop
        if(token.equalsIgnoreCase("null")) {
          info.m_dragDrop = null;
        }
        else{
          info.m_dragDrop = DragDropSupport.fromDelimitedString(token, "|");
        }
      }
      else if(i== attrsLength+42+opersLength) { // refresh implementation process
        info.m_refreshImplProc = Utils.fromTokenString(token);
      }
      else if(i== attrsLength+43+opersLength) { // gantt data
        if(token.equals("null")) {
          info.m_ganttData = null;
        }
        else{
          info.m_ganttData = GanttData.fromDelimitedString(token, "^");
        }
      }
      else if(i== attrsLength+44+opersLength) {
      }
      else if(i== attrsLength+45+opersLength) {
      }
      else if(i== attrsLength+46+opersLength) {
      }
      else if(i== attrsLength+47+opersLength) {
        info.m_noBorders = token.equals("y");
      }
      else if(i== attrsLength+48+opersLength) {
        info.m_noColumnHeaders = token.equals("y");
      }
      else if(i== attrsLength+49+opersLength) { // old panel menus
        // A non-null token starts the panel menus: T is the number of XML tokens that follow, and
        // a non-numeric value leaves T at 0. Creating m_panelToolbars here, even empty, stops the
        // conversion of item operations after the loop.
        if(!token.equals("null")) {
          if(info.m_panelOpers == null) {
            info.m_panelOpers = new Vector();
          }
          info.m_panelToolbars = new Vector();
          try
          {
            toolbarNameSize = Integer.parseInt(token);
          }
          catch (NumberFormatException e)
          {}
        }
      }
      else if(i> attrsLength+49+opersLength && i< attrsLength+50+opersLength+toolbarNameSize) { // old panel menu XML
        // Each menu token is XML after the | and ` substitutions; the parsed operations join the
        // panel operations and the parsed toolbar joins the toolbar list.
        String xml = Utils.replaceString(token, "|", ",");
        xml = Utils.replaceString(xml, "`", "@");
        PanelToolbar.PanelMenuParser parser = PanelToolbar.fromOldXML(xml);
        if(parser != null) {
          Vector ops = parser.getPanelOperations();
          if(ops != null) {
            info.m_panelOpers.addAll(ops);
          }
          PanelToolbar tb = parser.getToolbar();
          if(tb != null) {
            info.m_panelToolbars.add(tb);
          }
        }
      }
      else if(i== attrsLength+50+opersLength+toolbarNameSize) { // image name
        imageName = Utils.fromTokenString(token);
      }
      else if(i== attrsLength+51+opersLength+toolbarNameSize) { // select first
        // Select first and loading mask come after the panel menus, so their positions also shift
        // by T.
        info.m_selectFirst = token.equals("y");
      }
      else if(i== attrsLength+52+opersLength+toolbarNameSize) { // loading mask
        info.m_showLoadingMask = token.equals("y");
      }
      i++;
    }
    // Runs after the loop so toolbar operations from any position are placed together; it may
    // create m_panelToolbars, which also skips the conversion below.
    info.checkToolbarOperations(toolbarOperations);
    if(info.m_panelToolbars == null  && info.m_itemOperations != null) {
      // convertOldOperations replaces m_panelOpers with the converted list, so panel operations
      // added while decoding are dropped on this path.
      convertOldOperations(info);
    }

    // The header is always created, even with no caption or image; the second argument receives
    // the inverted show-caption flag.
    info.m_header = new PanelHeader(caption, !showCaption, imageName);
    info.m_header.setCollapsed(collapsed);

    if(summary != null) {
      info.addSummaryToLastColumn(summary);
    }
    // Columns lose their editable flag unless inline editing was decoded as on.
    info.resetEditable();
    return info;
  }

  /**
   * Sends each operation located on the bottom, left, top or right toolbar to addToToolbar, which
   * puts all of them on the top-positioned toolbar; operations at other locations are skipped.
   */
  public void checkToolbarOperations(Vector operations) {
    Iterator iter = operations.iterator();
    while(iter.hasNext()) {
      PanelOperation po = (PanelOperation)iter.next();
      int loc = po.getLocation();
      if(loc == PanelOperation.LOCATION_BOTTOM_TOOLBAR ||
         loc == PanelOperation.LOCATION_LEFT_TOOLBAR ||
         loc == PanelOperation.LOCATION_TOP_TOOLBAR ||
         loc == PanelOperation.LOCATION_RIGHT_TOOLBAR) {
        addToToolbar(po);
      }
    }
  }

  /**
   * Sorts each item operation by its old location bits: list-combo or above moves it to the top
   * toolbar, below to the bottom toolbar, and inside keeps it as an item operation. The toolbar
   * entries replace the panel operations, and the item list becomes null when nothing stays
   * inside. An operation with both the inside and above bits is kept in both lists.
   */
  public static void convertOldOperations(QueryPresentationInfo info) {
    Vector operations = info.getItemOperations();
    if(operations == null) {
      return;
    }
    Vector opers = new Vector();
    Vector newItemOpers = new Vector();
    Iterator iter = operations.iterator();
    while(iter.hasNext()) {
      PanelOperation oper = (PanelOperation)iter.next();
      int loc = oper.getOldLocation();
      if((loc & PanelOperation.LOCATION_LIST_COMBO) != 0 ||
         (loc & PanelOperation.LOCATION_ABOVE) !=0){
        oper.setLocation(PanelOperation.LOCATION_TOP_TOOLBAR);
        opers.add(oper);
      }
      if((loc & PanelOperation.LOCATION_INSIDE) != 0) {
        newItemOpers.add(oper);
      }
      if((loc & PanelOperation.LOCATION_BELOW) != 0) {
        oper.setLocation(PanelOperation.LOCATION_BOTTOM_TOOLBAR);
        opers.add(oper);
      }
    }
    info.setItemOperations(newItemOpers.size()>0? newItemOpers : null);
    info.setPanelOperations(opers);
  }

  /**
   * Rescans the whole string for the layout without an operation count: position N+4 is null,
   * calendar data or another operation, and every later token is an operation until the first
   * null, where scanning stops.
   */
  private static void readOldFormat(String str, QueryPresentationInfo info, int attrsLength){
    StringTokenizer tokenizer = new StringTokenizer(str, VALUE_DELIM, false);
    int i=0;
    while (tokenizer.hasMoreTokens())
    {
      String token = tokenizer.nextToken();

      // Earlier positions were already handled by fromString, including the first operation at
      // N+3.
      if(i==attrsLength+4){
        if(token.equals("null")){
          info.m_calendarData = null;
        }
        else if(CalendarData.startDelimitedString(token)){
          info.m_calendarData = CalendarData.fromDelimitedString(token, "^");
        }
        else{
          info.m_itemOperations.add(PanelOperation.initialiseFromString(Utils.replaceString(token, "~", "#")));
        }
      }
      else if(i>attrsLength+4){
        if(token.equals("null")){
          return;
        }
        info.m_itemOperations.add(PanelOperation.initialiseFromString(Utils.replaceString(token, "~", "#")));
      }
      i++;
    }
  }

  /**
   * Writes every field under its key: nested objects go in as one-element DataObject arrays, lists
   * as arrays, and absent values as null. Item operations, toolbars and rules write null when
   * empty, while panel operations keep an empty array. If a set raises InvalidParameterException,
   * the rest is skipped and the partly filled object is still returned.
   */
  public DataObject asDataObject(VersionInfo productVersion)
  {
    DataObject dob = new SimpleDataObject(s_type);
    try
    {
      if(m_attrsToReturn != null) {
        DataObject[] dobs = new DataObject[m_attrsToReturn.length];
        for(int i=0; i<m_attrsToReturn.length; i++) {
          dobs[i] = m_attrsToReturn[i].asDataObject();
        }
        dob.setAttributeValue(ATTR_RETURN_ATTRS, dobs);
      }
      else{
        dob.setAttributeValue(ATTR_RETURN_ATTRS, null);
      }
      // Sentinel values such as a -1 page size or interval are written unchanged.
      dob.setAttributeValue(ATTR_ITEMS_PER_PAGE, new Integer(m_itemsPerPage));
      dob.setAttributeValue(ATTR_TEMPLATE_NAME, m_presentationTemplateName);
      dob.setAttributeValue(ATTR_SHOW_PAGING, new Boolean(m_showPaging));
      dob.setAttributeValue(ATTR_NO_BORDERS, new Boolean(m_noBorders));
      dob.setAttributeValue(ATTR_NO_COLUMN_HEADERS, new Boolean(m_noColumnHeaders));
      dob.setAttributeValue(ATTR_INLINE_EDIT, new Boolean(m_inlineEditing));
      dob.setAttributeValue(ATTR_ROW_EDITOR, new Boolean(m_rowEditor));
      dob.setAttributeValue(ATTR_WIDTH, m_width);
      dob.setAttributeValue(ATTR_HEIGHT, m_height);
      dob.setAttributeValue(ATTR_ITEM_NUMBERING, new Boolean(m_itemNumbering));
      dob.setAttributeValue(ATTR_REFRESH_OBJS, m_refreshObjs);
      dob.setAttributeValue(ATTR_REFRESH_PROCS, m_refreshProcs);
      dob.setAttributeValue(ATTR_REFRESH_INTERVAL, new Long(m_refreshInterval));
      dob.setAttributeValue(ATTR_REFRESH_IMPL_PROC, m_refreshImplProc);
      dob.setAttributeValue(ATTR_DISPLAY_MSG, m_displayMsg);
      dob.setAttributeValue(ATTR_INIT_SCRIPT, m_initScript);
      dob.setAttributeValue(ATTR_RENDER_SCRIPT, m_renderScript);
      dob.setAttributeValue(ATTR_CSS_CLASS, m_cssClass);
      dob.setAttributeValue(ATTR_CSS_STYLE, m_cssStyle);
      dob.setAttributeValue(ATTR_IOMB_TEXT, m_iombText);
      dob.setAttributeValue(ATTR_IOMB_IMAGE, m_iombImageName);
      dob.setAttributeValue(ATTR_SELECT_FIRST, new Boolean(m_selectFirst));
      dob.setAttributeValue(ATTR_EXEC_DEFAULT, new Boolean(m_executeDefault));
      dob.setAttributeValue(ATTR_SHOW_LOADING, new Boolean(m_showLoadingMask));
      dob.setAttributeValue(ATTR_PG_INPUT, new Boolean(m_pagingInput));
      dob.setAttributeValue(ATTR_PG_NUMERIC, new Boolean(m_pagingNumeric));
      dob.setAttributeValue(ATTR_PG_PREVNEXT, new Boolean(m_pagingPrevNext));
      dob.setAttributeValue(ATTR_PG_SIZES, new Boolean(m_pagingPageSizes));
      dob.setAttributeValue(ATTR_PG_ON_CLIENT, new Boolean(m_pagingOnClient));
      dob.setAttributeValue(ATTR_PG_DYNAMIC, new Boolean(m_pagerDynamic));
      dob.setAttributeValue(ATTR_COLUMN_MENU, new Boolean(m_columnMenu));
      dob.setAttributeValue(ATTR_MOBILE_RENDER, new Boolean(m_mobileRendering));
      dob.setAttributeValue(ATTR_NO_HIGHL_SEL, new Boolean(m_doNotHightlightSelected));
      dob.setAttributeValue(ATTR_NAVIGATABLE, new Boolean(m_navigatable));
      dob.setAttributeValue(ATTR_ITEM_OPERS_ON_LEFT, new Boolean(m_itemOpersOnLeft));
      dob.setAttributeValue(ATTR_COL_HEADER_HEIGHT, new Integer(m_columnHeaderHeight));

      if(m_groupInfo == null) {
        dob.setAttributeValue(ATTR_GROUP_INFO, null);
      }
      else{
        // The single nested object is wrapped in a one-element array; initialiseFromDataObject
        // reads element 0.
        DataObject[] d = new DataObject[]{m_groupInfo.asDataObject()};
        dob.setAttributeValue(ATTR_GROUP_INFO, d);
      }

      if(m_resizingOpts == null) {
        dob.setAttributeValue(ATTR_RESIZING, null);
      }
      else{
        DataObject[] d = new DataObject[]{m_resizingOpts.asDataObject()};
        dob.setAttributeValue(ATTR_RESIZING, d);
      }

      if(m_hoverOptions == null) {
        dob.setAttributeValue(ATTR_HOVER, null);
      }
      else{
        DataObject[] d = new DataObject[]{m_hoverOptions.asDataObject()};
        dob.setAttributeValue(ATTR_HOVER, d);
      }

      if(m_header == null) {
        dob.setAttributeValue(ATTR_PANEL_HEADER, null);
      }
      else{
        DataObject[] d = new DataObject[]{m_header.asDataObject()};
        dob.setAttributeValue(ATTR_PANEL_HEADER, d);
      }

      if(m_tour == null) {
        dob.setAttributeValue(ATTR_TOUR, null);
      }
      else{
        // Only the tour is written with the product version.
        DataObject[] d = new DataObject[]{m_tour.asDataObject(productVersion)};
        dob.setAttributeValue(ATTR_TOUR, d);
      }

      if(m_dragDrop == null) {
        dob.setAttributeValue(ATTR_DRAG_DROP, null);
      }
      else{
        DataObject[] d = new DataObject[]{m_dragDrop.asDataObject()};
        dob.setAttributeValue(ATTR_DRAG_DROP, d);
      }

      if(m_expandInfo == null) {
        dob.setAttributeValue(ATTR_EXPAND_INFO, null);
      }
      else{
        DataObject[] d = new DataObject[]{m_expandInfo.asDataObject()};
        dob.setAttributeValue(ATTR_EXPAND_INFO, d);
      }

      if(m_calendarData == null) {
        dob.setAttributeValue(ATTR_CALENDAR, null);
      }
      else{
        DataObject[] d = new DataObject[]{m_calendarData.asDataObject()};
        dob.setAttributeValue(ATTR_CALENDAR, d);
      }

      if(m_ganttData == null) {
        dob.setAttributeValue(ATTR_GANTT, null);
      }
      else{
        DataObject[] d = new DataObject[]{m_ganttData.asDataObject()};
        dob.setAttributeValue(ATTR_GANTT, d);
      }

      if(m_kanbanData == null) {
        dob.setAttributeValue(ATTR_KANBAN, null);
      }
      else {
        DataObject[] d = new DataObject[]{m_kanbanData.asDataObject()};
        dob.setAttributeValue(ATTR_KANBAN, d);
      }

      if(m_chartData == null) {
        dob.setAttributeValue(ATTR_CHART, null);
      }
      else{
        DataObject[] d = new DataObject[]{m_chartData.asDataObject()};
        dob.setAttributeValue(ATTR_CHART, d);
      }

      if(m_dataTemplate == null) {
        dob.setAttributeValue(ATTR_DATA_TEMPLATE, null);
      }
      else{
        DataObject[] d = new DataObject[]{m_dataTemplate.asDataObject()};
        dob.setAttributeValue(ATTR_DATA_TEMPLATE, d);
      }

      if(m_filterAttrs == null) {
        dob.setAttributeValue(ATTR_FILTER_ATTRS, null);
      }
      else{
        DataObject[] d = new DataObject[]{m_filterAttrs.asDataObject()};
        dob.setAttributeValue(ATTR_FILTER_ATTRS, d);
      }

      if(m_itemOperations != null && m_itemOperations.size() != 0) {
        int sz = m_itemOperations.size();
        DataObject d[] = new DataObject[sz];
        for(int i=0; i<sz; i++) {
          d[i] = ((PanelOperation)m_itemOperations.get(i)).asDataObject();
        }
        dob.setAttributeValue(ATTR_ITEM_OPERATIONS, d);
      }
      else{
        dob.setAttributeValue(ATTR_ITEM_OPERATIONS, null);
      }

      if(m_panelToolbars != null && m_panelToolbars.size() != 0) {
        int sz = m_panelToolbars.size();
        DataObject d[] = new DataObject[sz];
        for(int i=0; i<sz; i++) {
          d[i] = ((PanelToolbar)m_panelToolbars.get(i)).asDataObject();
        }
        dob.setAttributeValue(ATTR_PANEL_TOOLBARS, d);
      }
      else{
        dob.setAttributeValue(ATTR_PANEL_TOOLBARS, null);
      }

      // An empty list is written as an empty array, which initialiseFromDataObject reads back as
      // an empty list rather than null.
      if(m_panelOpers != null){
        int sz = m_panelOpers.size();
        DataObject d[] = new DataObject[sz];
        for(int i=0; i<sz; i++){
          d[i] = ((PanelOperation)m_panelOpers.get(i)).asDataObject();
        }
        dob.setAttributeValue(ATTR_PANEL_OPERS, d);
      }
      else{
        dob.setAttributeValue(ATTR_PANEL_OPERS, null);
      }

      if(m_itemRules != null && m_itemRules.size() != 0) {
        int sz = m_itemRules.size();
        DataObject d[] = new DataObject[sz];
        for(int i=0; i<sz; i++) {
          d[i] = m_itemRules.get(i).asDataObject();
        }
        dob.setAttributeValue(ATTR_ITEM_RULES, d);
      }
      else{
        dob.setAttributeValue(ATTR_ITEM_RULES, null);
      }
    }
    catch(InvalidParameterException e)
    {
    }
    return dob;
  }

  /**
   * Rebuilds every field from a DataObject written by asDataObject or by a fallback layout. Each
   * attribute is read in its own try block, and an InvalidParameterException for a missing key
   * falls back to a default or another key. Order matters: toolbars and view objects come first,
   * then the template name and inline flag, which readVersion6Format and several later fallbacks
   * read; resetEditable runs last.
   */
  public void initialiseFromDataObject(DataObject dob, VersionInfo productVersion)
      throws DataObjectException
  {
    try
    {
      DataObject[] dobs = (DataObject[])dob.getAttributeValue(ATTR_RETURN_ATTRS);
      if(dobs != null && dobs.length > 0) {
        m_attrsToReturn = new AttributeDisplayOptions[dobs.length];
        for(int i=0; i<dobs.length; i++) {
          try{
            // A column stored as a plain name gets default options; if the name key cannot be read
            // as a String, the same element is read as full options.
            String attrName = (String)dobs[i].getAttributeValue(ATTR_RETURN_ATTR);
            m_attrsToReturn[i] = new AttributeDisplayOptions(attrName);
          }
          catch (Exception e)
          {
            m_attrsToReturn[i] = AttributeDisplayOptions.fromDataObject(dobs[i]);
          }
        }
      }
      else{
        m_attrsToReturn = null;
      }
    }
    catch (InvalidParameterException ipe)
    {
      // A missing column attribute only prints a notice and leaves m_attrsToReturn as it was.
      System.out.println("Attributes to return parameter for query is not defined in the data object");
    }

    try
    {
      Integer i = (Integer)dob.getAttributeValue(ATTR_ITEMS_PER_PAGE);
      // Both a null and a missing page size map to -1.
      m_itemsPerPage = (i==null)? -1 : i.intValue();
    }
    catch (InvalidParameterException ipe)
    {
      // Not required
      m_itemsPerPage = -1;
    }

    try
    {
      DataObject[] d = (DataObject[])dob.getAttributeValue(ATTR_PANEL_TOOLBARS);
      if(d == null || d.length == 0) {
        m_panelToolbars = null;
      }
      else{
        m_panelToolbars = new Vector(d.length);
        for (int i=0; i<d.length; i++)
        {
          PanelToolbar efo = null;
          // Toolbars in the version-6 form also yield panel operations, appended to m_panelOpers
          // while reading.
          if(PanelToolbar.isVersion6Format(d[i])){
            if(m_panelOpers == null) {
              m_panelOpers = new Vector();
            }
            efo = PanelToolbar.initialiseFromVersion6Format(d[i], m_panelOpers);
          }
          else{
            efo = PanelToolbar.initialiseFromDataObject(d[i]);
          }
          m_panelToolbars.add(efo);
        }
      }
    }
    catch (InvalidParameterException ipe)
    {
      // Without a toolbar attribute the item operations are converted, using whatever
      // m_itemOperations holds at this point, because item operations are only read further down.
      convertOldOperations(this);
    }


    try
    {
      DataObject[] d = (DataObject[])dob.getAttributeValue(ATTR_CALENDAR);
      if(d == null || d.length == 0) {
        m_calendarData = null;
      }
      else{
        m_calendarData = new CalendarData();
        // Version-6 calendar data is read from the outer object and appends its operations and
        // toolbars to the shared lists.
        if(CalendarData.isVersion6Format(d[0])){
          if(m_panelOpers == null) {
            m_panelOpers = new Vector();
          }
          if(m_panelToolbars == null) {
            m_panelToolbars = new Vector();
          }
          m_calendarData.initialiseFromVersion6Format(dob, m_panelOpers, m_panelToolbars);
        }
        else{
          m_calendarData.initialiseFromDataObject(d[0]);
        }
      }
    }
    catch (InvalidParameterException ipe)
    {
      m_calendarData = null;
    }

    try
    {
      DataObject[] d = (DataObject[])dob.getAttributeValue(ATTR_GANTT);
      if(d == null || d.length == 0) {
        m_ganttData = null;
      }
      else{
        m_ganttData = new GanttData();
        m_ganttData.initialiseFromDataObject(d[0]);
      }
    } catch (InvalidParameterException ipe) {
      m_ganttData = null;
    }

    try
    {
      DataObject[] d = (DataObject[])dob.getAttributeValue(ATTR_KANBAN);
      if (d == null || d.length == 0) {
        m_kanbanData = null;
      }
      else {
        m_kanbanData = new KanbanData();
        m_kanbanData.initialiseFromDataObject(d[0]);
      }
    } catch (InvalidParameterException ipe) {
      m_kanbanData = null;
    }

    try
    {
      DataObject[] d = (DataObject[])dob.getAttributeValue(ATTR_CHART);
      if(d == null || d.length == 0) {
        m_chartData = null;
      }
      else{
        m_chartData = new ChartData();
        m_chartData.initialiseFromDataObject(d[0]);
      }
    } catch (InvalidParameterException ipe) {
      m_chartData = null;
    }

    try
    {
      DataObject[] d = (DataObject[])dob.getAttributeValue(ATTR_DATA_TEMPLATE);
      if(d == null || d.length == 0) {
        m_dataTemplate = null;
      }
      else{
        m_dataTemplate = new DataTemplate();
        // A version-6 data template appends its operations to m_panelOpers as it is read.
        if(DataTemplate.isVersion6Format(d[0])){
          if(m_panelOpers == null) {
            m_panelOpers = new Vector();
          }
          m_dataTemplate.fromVersion6Format(d[0], m_panelOpers);
        }
        else{
          m_dataTemplate.fromDataObject(d[0]);
        }
      }
    } catch (InvalidParameterException ipe) {
      m_dataTemplate = null;
    }

    try
    {
      m_presentationTemplateName = (String)dob.getAttributeValue(ATTR_TEMPLATE_NAME);
    } catch (InvalidParameterException ipe) {
      m_presentationTemplateName = null;
    }

    try
    {
      Boolean b = (Boolean)dob.getAttributeValue(ATTR_INLINE_EDIT);
      m_inlineEditing = (b==null)? false : b.booleanValue();
    } catch (InvalidParameterException ipe) {
      m_inlineEditing = false;
    }

    try
    {
      DataObject[] d = (DataObject[])dob.getAttributeValue(ATTR_PANEL_HEADER);
      if(d == null || d.length == 0) {
        m_header = null;
      }
      else{
        m_header = new PanelHeader();
        m_header.initialiseFromDataObject(d[0]);
      }
    } catch (InvalidParameterException ipe) {
      // A missing header attribute selects the version-6 layout; readVersion6Format rebuilds the
      // header and default operations from flags and relies on the template name, view objects and
      // inline flag already read above.
      readVersion6Format(dob);
    }

    try
    {
      Boolean b = (Boolean)dob.getAttributeValue(ATTR_SELECT_FIRST);
      m_selectFirst = (b==null)? false : b.booleanValue();
    } catch (InvalidParameterException ipe) {
      m_selectFirst = false;
    }

    try
    {
      Boolean b = (Boolean)dob.getAttributeValue(ATTR_EXEC_DEFAULT);
      // Execute-default and the loading mask are true when missing or null.
      m_executeDefault = (b==null)? true : b.booleanValue();
    } catch (InvalidParameterException ipe) {
      m_executeDefault = true;
    }

    try
    {
      Boolean b = (Boolean)dob.getAttributeValue(ATTR_SHOW_LOADING);
      m_showLoadingMask = (b==null)? true : b.booleanValue();
    } catch (InvalidParameterException ipe) {
      m_showLoadingMask = true;
    }

    try
    {
      Boolean b = (Boolean)dob.getAttributeValue(ATTR_ROW_EDITOR);
      m_rowEditor = (b==null)? false : b.booleanValue();
    } catch (InvalidParameterException ipe) {
      m_rowEditor = false;
    }

    try
    {
      Boolean b = (Boolean)dob.getAttributeValue(ATTR_NO_HIGHL_SEL);
      m_doNotHightlightSelected = (b==null)? false : b.booleanValue();
    } catch (InvalidParameterException ipe) {
      m_doNotHightlightSelected = false;
    }

    try
    {
      Boolean b = (Boolean)dob.getAttributeValue(ATTR_NAVIGATABLE);
      m_navigatable = (b==null)? false : b.booleanValue();
    } catch (InvalidParameterException ipe) {
      m_navigatable = false;
    }

    try
    {
      Boolean b = (Boolean)dob.getAttributeValue(ATTR_MOBILE_RENDER);
      m_mobileRendering = (b==null)? false : b.booleanValue();
    } catch (InvalidParameterException ipe) {
      m_mobileRendering = false;
    }

    try
    {
      // Single search field from the fallback layout; if ATTR_FILTER_ATTRS can be read just below,
      // its value, even null, replaces this filter.
      String searchAttr = (String)dob.getAttributeValue(ATTR_SEARCH_FIELD);
      if(searchAttr != null) {
        m_filterAttrs = new FilterAttributes();
        String title=null;
        try{
          title = (String)dob.getAttributeValue(ATTR_SEARCH_FIELD_TITLE);
        }
        catch (InvalidParameterException e){}
        // The search field becomes a one-entry filter with its optional title, placed at the
        // bottom only when that flag is true.
        m_filterAttrs.addFilterAttribute(searchAttr, title, -1, null, false, false, null, null, false, null);
        try{
          Boolean b = (Boolean)dob.getAttributeValue(ATTR_SEARCH_AT_BOTTOM);
          if(b!=null && b.booleanValue()) {
            m_filterAttrs.setAtBottom(true);
          }
        }
        catch (InvalidParameterException e){}
      }
    }  catch (InvalidParameterException e) { }

    try
    {
      DataObject[] d = (DataObject[])dob.getAttributeValue(ATTR_FILTER_ATTRS);
      if(d == null || d.length == 0) {
        m_filterAttrs = null;
      }
      else{
        m_filterAttrs = new FilterAttributes();
        m_filterAttrs.fromDataObject(d[0]);
      }
    }  catch (InvalidParameterException e) {
    }

    try
    {
      // Single group field from the fallback layout; a readable ATTR_GROUP_INFO further down
      // replaces it.
      String groupAttr = (String)dob.getAttributeValue(ATTR_GROUP_FIELD);
      if(groupAttr != null) {
        m_groupInfo = new GroupingInfo();
        m_groupInfo.m_groupAttr = groupAttr;
      }
    }  catch (InvalidParameterException e) { }

    try
    {
      m_width = (String)dob.getAttributeValue(ATTR_WIDTH);
    } catch (InvalidParameterException ipe) {
      m_width = null;
    }

    try
    {
      m_height = (String)dob.getAttributeValue(ATTR_HEIGHT);
    } catch (InvalidParameterException ipe) {
      m_height = null;
    }

    try
    {
      Boolean b = (Boolean)dob.getAttributeValue(ATTR_ITEM_NUMBERING);
      m_itemNumbering = (b==null)? false : b.booleanValue();
    } catch (InvalidParameterException ipe) {
      m_itemNumbering = false;
    }

    try
    {
      DataObject[] d = (DataObject[])dob.getAttributeValue(ATTR_ITEM_OPERATIONS);
      if(d == null || d.length == 0) {
        m_itemOperations = null;
      }
      else{
        m_itemOperations = new Vector(d.length);
        for(int i=0; i<d.length; i++) {
          m_itemOperations.add(PanelOperation.initialiseFromDataObject(d[i]));
        }
      }
    } catch (InvalidParameterException ipe) {
      // A missing item-operation attribute gives the standard Edit operation when there is no
      // template name, and no item operations otherwise.
      if(m_presentationTemplateName == null) {
        initStandard();
      }
      else{
        m_itemOperations = null;
      }
    }

    try
    {
      // When this attribute can be read, its list replaces the panel operations the version-6
      // readers above appended; only when it is missing do those survive.
      DataObject[] d = (DataObject[])dob.getAttributeValue(ATTR_PANEL_OPERS);
      if(d == null){
        m_panelOpers = null;
      }
      else{
        m_panelOpers = new Vector();
        for(int i=0; i<d.length; i++){
          m_panelOpers.add(PanelOperation.initialiseFromDataObject(d[i]));
        }
      }
    } catch (InvalidParameterException ipe) { }

    try
    {
      DataObject[] d = (DataObject[])dob.getAttributeValue(ATTR_ITEM_RULES);
      if(d == null || d.length == 0) {
        m_itemRules = null;
      }
      else{
        m_itemRules = new Vector<PresentationRule>(d.length);
        for(int i=0; i<d.length; i++) {
          PresentationRule pr = PresentationRule.fromDataObject(d[i]);
          m_itemRules.add(pr);
        }
      }
    } catch (InvalidParameterException ipe) {
      // Fallback rule layout: each element holds one old rule string, converted by
      // fromOldItemRuleString and skipped when that returns null.
      DataObject[] d = (DataObject[])dob.getAttributeValue(ATTR_RULES);
      if(d == null || d.length == 0) {
        m_itemRules = null;
      }
      else{
        m_itemRules = new Vector<PresentationRule>(d.length);
        for(int i=0; i<d.length; i++) {
          String rule = (String)d[i].getAttributeValue(ATTR_ITEM_RULE);
          if(rule != null) {
            PresentationRule pr = fromOldItemRuleString(rule);
            if(pr != null) {
              m_itemRules.add(pr);
            }
          }
        }
      }
    }

    try
    {
      m_refreshObjs = (String)dob.getAttributeValue(ATTR_REFRESH_OBJS);
    }
    catch (InvalidParameterException ipe)
    {
      m_refreshObjs = null;
    }

    try
    {
      m_refreshProcs = (String)dob.getAttributeValue(ATTR_REFRESH_PROCS);
    }
    catch (InvalidParameterException ipe)
    {
      m_refreshProcs = null;
    }

    try
    {
      Long l = (Long)dob.getAttributeValue(ATTR_REFRESH_INTERVAL);
      // A null or missing interval maps to -1.
      m_refreshInterval = (l==null)? -1 : l.longValue();
    }
    catch (InvalidParameterException ipe)
    {
      m_refreshInterval = -1;
    }

    try
    {
      m_displayMsg = (String)dob.getAttributeValue(ATTR_DISPLAY_MSG);
    }
    catch (InvalidParameterException ipe)
    {
      m_displayMsg = DEFAULT_DISPLAY_MSG;
    }

    try
    {
      String summary = (String)dob.getAttributeValue(ATTR_SUMMARY);
      if(summary != null) {
        // Applied after the columns are read, so the summary goes to the last visible column.
        addSummaryToLastColumn(summary);
      }
    }  catch (InvalidParameterException e) {
    }

    try
    {
      Boolean b = (Boolean)dob.getAttributeValue(ATTR_SHOW_PAGING);
      m_showPaging = (b==null)? true : b.booleanValue();
    }
    catch (InvalidParameterException ipe)
    {
      // With no paging attribute, a template-based presentation copies the item-numbering flag
      // read earlier, and any other shows paging.
      if(m_presentationTemplateName != null) {
        m_showPaging = m_itemNumbering;
      }
      else{
        m_showPaging = true;
      }
    }

    try
    {
      Boolean b = (Boolean)dob.getAttributeValue(ATTR_NO_BORDERS);
      m_noBorders = (b==null)? false : b.booleanValue();
    } catch (InvalidParameterException ipe) {
      m_noBorders = false;
    }

    try
    {
      Boolean b = (Boolean)dob.getAttributeValue(ATTR_NO_COLUMN_HEADERS);
      m_noColumnHeaders = (b==null)? false : b.booleanValue();
    } catch (InvalidParameterException ipe) {
      m_noColumnHeaders = false;
    }

    try
    {
      DataObject[] d = (DataObject[])dob.getAttributeValue(ATTR_GROUP_INFO);
      if(d == null || d.length == 0) {
        m_groupInfo = null;
      }
      else{
        m_groupInfo = new GroupingInfo();
        m_groupInfo.fromDataObject(d[0]);
      }
    }  catch (InvalidParameterException e) { }

    try
    {
      DataObject[] d = (DataObject[])dob.getAttributeValue(ATTR_RESIZING);
      if(d == null || d.length == 0) {
        m_resizingOpts = null;
      }
      else{
        m_resizingOpts = new ResizingOptions();
        m_resizingOpts.initialiseFromDataObject(d[0]);
      }
    }  catch (InvalidParameterException e) { }

    try
    {
      DataObject[] d = (DataObject[])dob.getAttributeValue(ATTR_HOVER);
      if(d == null || d.length == 0) {
        m_hoverOptions = null;
      }
      else{
        m_hoverOptions = new HoverOptions();
        m_hoverOptions.fromDataObject(d[0]);
      }
    }  catch (InvalidParameterException e) { }

    try
    {
      DataObject[] d = (DataObject[])dob.getAttributeValue(ATTR_EXPAND_INFO);
      if(d == null || d.length == 0) {
        m_expandInfo = null;
      }
      else{
        m_expandInfo = new ExpandInfo();
        m_expandInfo.fromDataObject(d[0]);
      }
    }
    catch (InvalidParameterException ipe)
    {
      // Without expand info, a template is built from the columns marked expandable, one paragraph
      // each with the label, or the name passed through Utils.insertSpacesBeforeCapitals, and a
      // {name} placeholder. A column Notes labelled Notes gives <p><b>Notes:</b>{Notes}</p><br>;
      // with no expandable column m_expandInfo stays unchanged.
      if(m_attrsToReturn != null) {
        StringBuffer template = new StringBuffer();
        for(int i=0; i<m_attrsToReturn.length; i++) {
          if(m_attrsToReturn[i].m_expandable) {
            template.append("<p><b>");
            template.append(m_attrsToReturn[i].m_columnLabel == null?
              Utils.insertSpacesBeforeCapitals(m_attrsToReturn[i].m_attrName, true) : m_attrsToReturn[i].m_columnLabel);
            template.append(":</b>{");
            template.append(m_attrsToReturn[i].m_attrName);
            template.append("}</p><br>");
          }
        }
        if(template.length() > 0) {
          m_expandInfo = new ExpandInfo();
          m_expandInfo.m_template = template.toString();
        }
      }
    }

    try
    {
      DataObject[] d = (DataObject[])dob.getAttributeValue(ATTR_TOUR);
      if(d == null || d.length == 0) {
        m_tour = null;
      }
      else{
        m_tour = new Tour();
        // The tour is read with the product version passed in.
        m_tour.initialiseFromDataObject(d[0], productVersion);
      }
    }  catch (InvalidParameterException e) { }

    try
    {
      DataObject[] d = (DataObject[])dob.getAttributeValue(ATTR_DRAG_DROP);
      if(d == null || d.length == 0) {
        m_dragDrop = null;
      }
      else{
        m_dragDrop = new DragDropSupport();
        m_dragDrop.fromDataObject(d[0]);
      }
    }  catch (InvalidParameterException e) { }

    try
    {
      m_iombText = (String)dob.getAttributeValue(ATTR_IOMB_TEXT);
    } catch (InvalidParameterException ipe) {
      m_iombText = null;
    }

    try
    {
      m_iombImageName = (String)dob.getAttributeValue(ATTR_IOMB_IMAGE);
    } catch (InvalidParameterException ipe) {
      m_iombImageName = null;
    }
    try
    {
      m_initScript = (String)dob.getAttributeValue(ATTR_INIT_SCRIPT);
    } catch (InvalidParameterException ipe) {
      m_initScript = null;
    }

    try
    {
      m_renderScript = (String)dob.getAttributeValue(ATTR_RENDER_SCRIPT);
    } catch (InvalidParameterException ipe) {
      m_renderScript = null;
    }

    try
    {
      m_cssClass = (String)dob.getAttributeValue(ATTR_CSS_CLASS);
    } catch (InvalidParameterException ipe) {
      m_cssClass = null;
    }

    try
    {
      m_cssStyle = (String)dob.getAttributeValue(ATTR_CSS_STYLE);
    } catch (InvalidParameterException ipe) {
      m_cssStyle = null;
    }

    try
    {
      m_refreshImplProc = (String)dob.getAttributeValue(ATTR_REFRESH_IMPL_PROC);
    } catch (InvalidParameterException ipe) {
      m_refreshImplProc = null;
    }
    try
    {
      Boolean b = (Boolean)dob.getAttributeValue(ATTR_PG_INPUT);
      m_pagingInput = (b==null)? false : b.booleanValue();
    } catch (InvalidParameterException ipe) {
      m_pagingInput = false;
    }
    try
    {
      Boolean b = (Boolean)dob.getAttributeValue(ATTR_PG_NUMERIC);
      m_pagingNumeric = (b==null)? true : b.booleanValue();
    } catch (InvalidParameterException ipe) {
      m_pagingNumeric = true;
    }
    try
    {
      Boolean b = (Boolean)dob.getAttributeValue(ATTR_PG_PREVNEXT);
      m_pagingPrevNext = (b==null)? true : b.booleanValue();
    } catch (InvalidParameterException ipe) {
      m_pagingPrevNext = true;
    }
    try
    {
      Boolean b = (Boolean)dob.getAttributeValue(ATTR_PG_SIZES);
      m_pagingPageSizes = (b==null)? false : b.booleanValue();
    } catch (InvalidParameterException ipe) {
      m_pagingPageSizes = false;
    }
    try
    {
      Boolean b = (Boolean)dob.getAttributeValue(ATTR_PG_ON_CLIENT);
      m_pagingOnClient = (b==null)? false : b.booleanValue();
    } catch (InvalidParameterException ipe) {
      m_pagingOnClient = false;
    }

    try
    {
      Boolean b = (Boolean)dob.getAttributeValue(ATTR_PG_DYNAMIC);
      m_pagerDynamic = (b==null)? true : b.booleanValue();
    } catch (InvalidParameterException ipe) {
      m_pagerDynamic = false;
    }

    try
    {
      Boolean b = (Boolean)dob.getAttributeValue(ATTR_COLUMN_MENU);
      m_columnMenu = (b==null)? true : b.booleanValue();
    } catch (InvalidParameterException ipe) {
      m_columnMenu = true;
    }

    try
    {
      Integer h = (Integer)dob.getAttributeValue(ATTR_COL_HEADER_HEIGHT);
      m_columnHeaderHeight = (h==null)? -1 : h.intValue();
    } catch (InvalidParameterException ipe) {
      m_columnHeaderHeight = -1;
    }

    try
    {
      Boolean b = (Boolean)dob.getAttributeValue(ATTR_ITEM_OPERS_ON_LEFT);
      m_itemOpersOnLeft = (b==null)? false : b.booleanValue();
    } catch (InvalidParameterException ipe) {
      m_itemOpersOnLeft = false;
    }


    // An empty toolbar list, which the version-6 readers can leave behind, becomes null, the same
    // as asDataObject writes for an empty list.
    if(m_panelToolbars != null && m_panelToolbars.size() == 0) {
      m_panelToolbars = null;
    }
    resetEditable();
  }

  /**
   * Reads the layout where header and standard operations were plain flags on the main object: it
   * builds the panel header, and for a standard grid adds save/restore, CSV export, print, inline
   * save and add-new operations as the flags say. It also turns scheduler data into calendar data
   * and ends with the dynamic pager off.
   */
  private void readVersion6Format(DataObject dob) {
    boolean collapsed = false;
    try
    {
      Boolean b = (Boolean)dob.getAttributeValue(ATTR_COLLAPSED);
      collapsed = (b==null)? false : b.booleanValue();
    } catch (InvalidParameterException e) {}

    String imageName = null;
    try
    {
      imageName = (String)dob.getAttributeValue(ATTR_IMAGE_NAME);
    } catch (InvalidParameterException e) {}

    // The caption is shown unless the flag is present and false.
    boolean showCaption = true;
    try
    {
      Boolean b = (Boolean)dob.getAttributeValue(ATTR_SHOW_CAPTION);
      showCaption = (b==null)? true : b.booleanValue();
    } catch (InvalidParameterException e) {}

    String caption = null;
    try
    {
      caption = (String)dob.getAttributeValue(ATTR_CAPTION);
    } catch (InvalidParameterException e) {}

    // The panel header replaces any earlier one, built from the four values read above.
    m_header = new PanelHeader();
    m_header.setNoCaption(!showCaption);
    m_header.setCaption(caption);
    m_header.setImageName(imageName);
    m_header.setCollapsed(collapsed);

    if(m_panelOpers == null) {
      m_panelOpers = new Vector();
    }

    // Default operations are recreated only for a standard grid, which depends on the view objects
    // read before this call.
    if(isStandard()) {
      boolean showSaveRestore = false;
      try
      {
        Boolean b = (Boolean)dob.getAttributeValue(ATTR_SHOW_SAVE);
        showSaveRestore = (b==null)? false : b.booleanValue();
      } catch (InvalidParameterException e) {}
      if(showSaveRestore){
        PanelOperation saveOper = new PanelOperation("Save State", PanelOperation.SAVE_SETTINGS,
            PanelOperation.LOCATION_TOOLBOX, null, null, null, true, false);
        saveOper.setDescription("Save width, height and column settings of this grid");
        m_panelOpers.add(saveOper);
        PanelOperation restoreOper = new PanelOperation("Restore State", PanelOperation.RESTORE_SETTINGS,
            PanelOperation.LOCATION_TOOLBOX, null, null, null, true, false);
        restoreOper.setDescription("Restore default settings");
        m_panelOpers.add(restoreOper);
      }

      // Export and print default to on when their flags are missing or null, while save/restore
      // and add-new default to off.
      boolean showExportCSV = true;
      try
      {
        Boolean b = (Boolean)dob.getAttributeValue(ATTR_SHOW_EXPORT);
        showExportCSV = (b==null)? true : b.booleanValue();
      } catch (InvalidParameterException e) {}
      if(showExportCSV) {
        PanelOperation oper = new PanelOperation("Export CSV", PanelOperation.EXPORT_CSV,
            PanelOperation.LOCATION_TOOLBOX, null, null, null, true, false);
        oper.setDescription("Export query results to a CSV file");
        m_panelOpers.add(oper);
      }

      boolean showPrint = true;
      try
      {
        Boolean b = (Boolean)dob.getAttributeValue(ATTR_SHOW_PRINT);
        showPrint = (b==null)? true : b.booleanValue();
      } catch (InvalidParameterException e) {}
      if(showPrint) {
        PanelOperation oper = new PanelOperation("Print", PanelOperation.EXPORT_HTML,
            PanelOperation.LOCATION_TOOLBOX, null, null, null, true, false);
        oper.setDescription("Display in printer-friendly format");
        m_panelOpers.add(oper);
      }

      // Inline save and add-new also go onto the top toolbar through addToToolbar, which creates
      // the toolbar if needed.
      if(m_inlineEditing){
        PanelOperation oper = new PanelOperation("Save Changes", PanelOperation.SAVE_INLINE_EDITS,
            PanelOperation.LOCATION_TOP_TOOLBAR, null, null, null, true, true);
        oper.setDescription("Save changes made during inline editing. The changes are also save automatically when you move focus to another row");
        m_panelOpers.add(oper);
        addToToolbar(oper);
      }

      boolean addNewRow = false;
      try
      {
        Boolean b = (Boolean)dob.getAttributeValue(ATTR_ADD_NEW);
        addNewRow = (b==null)? false : b.booleanValue();
      }
      catch (InvalidParameterException ipe)
      {
        addNewRow = false;
      }
      if(addNewRow){
        PanelOperation po = new PanelOperation("Add New", PanelOperation.ADD_NEW_RECORD,
            PanelOperation.LOCATION_TOP_TOOLBAR, null, null, null, true, false);
        m_panelOpers.add(po);
        addToToolbar(po);
      }
    }
    try
    {
      // Scheduler data, when present, replaces any calendar read earlier.
      DataObject[] d = (DataObject[])dob.getAttributeValue(ATTR_SCHEDULER);
      if(d!=null && d.length>0){
        SchedulerData sd = new SchedulerData();
        sd.initialiseFromDataObject(d[0]);
        m_calendarData = sd.toCalendar();
      }
    }  catch (InvalidParameterException e) {}
    m_pagerDynamic = false;
  }

  /**
   * Finds the toolbar at EntityForm.POS_TOP, creating it, and the list, when missing, and appends
   * an item made from the operation; operations meant for the other sides land on this same
   * toolbar.
   */
  public void addToToolbar(PanelOperation po) {
    PanelToolbar tb = null;
    int idx = PanelToolbar.findByLocation(m_panelToolbars, EntityForm.POS_TOP);
    if(idx == -1) {
      if(m_panelToolbars == null) {
        m_panelToolbars = new Vector();
      }
      tb = new PanelToolbar(EntityForm.POS_TOP);
      m_panelToolbars.add(tb);
    }
    else{
      tb = (PanelToolbar)m_panelToolbars.get(idx);
    }
    PanelToolbar.ToolbarItem item = PanelToolbar.createOperationItem(po);
    tb.addItem(item);
  }

  /**
   * Puts the summary on the last column that is not hidden; for columns A, B and C with C hidden,
   * B gets it. All columns hidden, or none, leaves nothing set.
   */
  private void addSummaryToLastColumn(String summary)  {
    if(m_attrsToReturn == null || m_attrsToReturn.length <= 0) {
      return;
    }
    for(int i=m_attrsToReturn.length-1; i>=0; i--) {
      if(!m_attrsToReturn[i].m_hidden) {
        m_attrsToReturn[i].m_summary = summary;
        return;
      }
    }
  }

  /**
   * With inline editing off, every column's editable flag is cleared; with it on, or with no
   * columns, nothing changes.
   */
  private void resetEditable() {
    if(m_inlineEditing || m_attrsToReturn == null) {
      return;
    }
    for(int i=0; i<m_attrsToReturn.length; i++) {
      m_attrsToReturn[i].m_editable = false;
    }
  }

  /**
   * Marks every column editable, whatever the inline-editing flag says; no columns means no
   * change.
   */
  public void setAllEditable() {
    if(m_attrsToReturn == null) {
      return;
    }
    for(int i=0; i<m_attrsToReturn.length; i++) {
      m_attrsToReturn[i].m_editable = true;
    }
  }

  public DOType getSDOType()
  {
    return s_type;
  }

  /**
   * Writes the query_presentation element: scalar settings become attributes written only when
   * they differ from what the parser assumes for a missing attribute, then child elements for
   * columns, item operations, toolbars, the panel_operations wrapper, rules, view objects, header,
   * grouping and other options, and last the two scripts as escaped text.
   */
  public String toXML(int ident, IXMLHelper helper)
  {
    StringBuffer buffer = new StringBuffer();
    Utils.identLine(ident, buffer);
    buffer.append("<");
    buffer.append(XMLParser.ELEMENT_TAG);
    if(m_itemsPerPage != -1) {
      buffer.append(" items_per_page=\"");
      buffer.append(m_itemsPerPage);
      buffer.append("\"");
    }
    if(m_presentationTemplateName != null) {
      buffer.append(" template=\"");
      buffer.append(m_presentationTemplateName);
      buffer.append("\"");
    }
    if(!m_showPaging) {
      buffer.append(" show_paging=\"false\"");
    }
    if(m_inlineEditing) {
      buffer.append(" inline_editing=\"true\"");
    }
    if(m_rowEditor) {
      buffer.append(" row_editor=\"true\"");
    }
    if(m_itemNumbering) {
      buffer.append(" item_numbering=\"true\"");
    }
    if(m_noBorders) {
      buffer.append(" no_borders=\"true\"");
    }
    if(m_noColumnHeaders) {
      buffer.append(" no_column_headers=\"true\"");
    }
    if(m_selectFirst) {
      buffer.append(" select_first=\"true\"");
    }
    if(!m_executeDefault) {
      buffer.append(" execute_default=\"false\"");
    }
    if(!m_showLoadingMask) {
      buffer.append(" loading_mask=\"false\"");
    }
    if(m_pagingInput) {
      buffer.append(" paging_input=\"true\"");
    }
    if(!m_pagingNumeric) {
      buffer.append(" paging_numeric=\"false\"");
    }
    if(m_pagingPageSizes) {
      buffer.append(" paging_sizes=\"true\"");
    }
    if(!m_pagingPrevNext) {
      buffer.append(" paging_prev_next=\"false\"");
    }
    if(m_pagingOnClient) {
      buffer.append(" paging_on_client=\"true\"");
    }
    if(!m_columnMenu) {
      buffer.append(" column_menu=\"false\"");
    }
    if(m_mobileRendering) {
      buffer.append(" mobile_rendering=\"true\"");
    }
    if(m_doNotHightlightSelected) {
      buffer.append(" highlight_selected=\"false\"");
    }
    if(m_navigatable) {
      buffer.append(" navigatable=\"true\"");
    }
    if(m_pagerDynamic) {
      buffer.append(" dynamic_pager=\"true\"");
    }
    if(m_width != null) {
      buffer.append(" width=\"");
      buffer.append(m_width);
      buffer.append("\"");
    }
    if(m_height != null) {
      buffer.append(" height=\"");
      buffer.append(m_height);
      buffer.append("\"");
    }
    if(m_cssClass != null) {
      buffer.append(" css_class=\"");
      buffer.append(m_cssClass);
      buffer.append("\"");
    }
    if(m_cssStyle != null) {
      buffer.append(" css_style=\"");
      buffer.append(m_cssStyle);
      buffer.append("\"");
    }
    // Of the string attributes, only iomb_text and display_msg go through ParserUtils.toXMLString;
    // the others are written as stored.
    if(m_iombText != null) {
      buffer.append(" iomb_text=\"");
      buffer.append(ParserUtils.toXMLString(m_iombText));
      buffer.append("\"");
    }
    if(m_iombImageName != null) {
      buffer.append(" iomb_image=\"");
      buffer.append(m_iombImageName);
      buffer.append("\"");
    }
    if(m_refreshObjs != null){
      buffer.append(" refresh_objs=\"");
      buffer.append(m_refreshObjs);
      buffer.append("\"");
    }
    if(m_refreshProcs != null) {
      buffer.append(" refresh_procs=\"");
      buffer.append(m_refreshProcs);
      buffer.append("\"");
    }
    if(m_refreshInterval != -1) {
      buffer.append(" refresh_interval=\"");
      buffer.append(m_refreshInterval);
      buffer.append("\"");
    }
    if(m_refreshImplProc != null) {
      buffer.append(" refresh_impl_proc=\"");
      buffer.append(m_refreshImplProc);
      buffer.append("\"");
    }
    if(m_displayMsg != null) {
      buffer.append(" display_msg=\"");
      buffer.append(ParserUtils.toXMLString(m_displayMsg));
      buffer.append("\"");
    }
    if(m_columnHeaderHeight > 0) {
      buffer.append(" col_header_height=\"");
      buffer.append(m_columnHeaderHeight);
      buffer.append("\"");
    }
    if(m_itemOpersOnLeft) {
      buffer.append(" item_opers_on_left=\"true\"");
    }

    buffer.append("> \r\n");

    if(m_attrsToReturn != null) {
      for(int i=0; i<m_attrsToReturn.length; i++) {
        buffer.append(m_attrsToReturn[i].toXML(ident+2));
        buffer.append("\r\n");
      }
    }

    if(m_itemOperations != null){
      Iterator iter = m_itemOperations.iterator();
      while(iter.hasNext()) {
        PanelOperation oper = (PanelOperation)iter.next();
        buffer.append(oper.toXML(ident+2, helper));
        buffer.append("\r\n");
      }
    }

    if(m_panelToolbars != null) {
      Iterator iter = m_panelToolbars.iterator();
      while(iter.hasNext()) {
        PanelToolbar menu = (PanelToolbar)iter.next();
        buffer.append(menu.toXML(ident+2, helper));
        buffer.append("\r\n");
      }
    }

    // Panel operations are wrapped in panel_operations; the parser uses this wrapper to tell them
    // from item operations, which are written as bare operation elements.
    if(m_panelOpers != null){
      buffer.append("<panel_operations>\r\n");
      Iterator iter = m_panelOpers.iterator();
      while(iter.hasNext()) {
        PanelOperation oper = (PanelOperation)iter.next();
        buffer.append(oper.toXML(ident+2, helper));
        buffer.append("\r\n");
      }
      buffer.append("</panel_operations>\r\n");
    }

    if(m_itemRules != null) {
      for(PresentationRule pr : m_itemRules) {
        Utils.identLine(ident+2, buffer);
        buffer.append(pr.toXML(ident));
      }
    }

    if(m_calendarData != null) {
      buffer.append(m_calendarData.toXML(ident+2, null));
      buffer.append("\r\n");
    }

    if(m_header != null)  {
      buffer.append(m_header.toXML(ident+2, helper));
      buffer.append("\r\n");
    }

    if(m_groupInfo != null) {
      buffer.append(m_groupInfo.toXML(ident+2));
      buffer.append("\r\n");
    }

    if(m_expandInfo != null) {
      buffer.append(m_expandInfo.toXML(ident+2, helper));
      buffer.append("\r\n");
    }

    if(m_ganttData != null) {
      buffer.append(m_ganttData.toXML(ident+2, false));
      buffer.append("\r\n");
    }

    if(m_kanbanData != null) {
      buffer.append(m_kanbanData.toXML(ident+2, helper, null));
      buffer.append("\r\n");
    }

    if(m_chartData != null) {
      buffer.append(m_chartData.toXML(ident+2, null));
      buffer.append("\r\n");
    }

    if(m_dataTemplate != null) {
      buffer.append(m_dataTemplate.toXML(ident+2));
      buffer.append("\r\n");
    }

    if(m_filterAttrs != null) {
      buffer.append(m_filterAttrs.toXML(ident+2));
      buffer.append("\r\n");
    }

    if(m_resizingOpts != null) {
      buffer.append(m_resizingOpts.toXML(ident+2));
      buffer.append("\r\n");
    }

    if(m_hoverOptions != null) {
      buffer.append(m_hoverOptions.toXML(ident+2));
      buffer.append("\r\n");
    }

    if(m_tour != null) {
      buffer.append(m_tour.toXML(ident+2));
      buffer.append("\r\n");
    }

    if(m_dragDrop != null) {
      buffer.append(m_dragDrop.toXML(ident+2));
      buffer.append("\r\n");
    }

    if(m_initScript != null){
      buffer.append("<init_script>");
      buffer.append(ParserUtils.toXMLString(m_initScript));
      buffer.append("</init_script> \r\n");
    }

    if(m_renderScript != null){
      buffer.append("<render_script>");
      buffer.append(ParserUtils.toXMLString(m_renderScript));
      buffer.append("</render_script> \r\n");
    }

    // The closing tag uses the same element name that the parser's getEndElement returns.
    Utils.identLine(ident, buffer);
    buffer.append("</");
    buffer.append(XMLParser.ELEMENT_TAG);
    buffer.append(">");
    return buffer.toString();
  }

  /**
   * Replaces any item operation list with one holding a single Edit operation.
   */
  private void initStandard()
  {
    m_itemOperations = new Vector();
    m_itemOperations.add(new PanelOperation("Edit", PanelOperation.EDIT_OBJECT, true, true));
  }

  /**
   * Turns an old rule string into a style PresentationRule: the rule's condition in full form, or
   * null without one, and the parameters of its print action as a CSS style string applied to
   * input and label. A rule without a print action or parameters, or any failure, prints a stack
   * trace and returns null, which every caller skips.
   */
  public static PresentationRule fromOldItemRuleString(String ruleStr) {
    try {
      Rule rule = new Rule(ruleStr);
      IPredicateNode condition = RuleUtils.getCondition(rule, null, null);
      ASTPrintActionStatement stmt = RuleUtils.getPrintActionStatement(rule);
      if(stmt == null) {
        throw new Exception("Invalid format of the presentation rule " + rule.getRuleString());
      }
      Hashtable styleProp = stmt.getParams();
      if(styleProp == null) {
        throw new Exception("Empty rule");
      }
      String styleStr = CSSStyleDescription.getStyleString(styleProp);
      return new PresentationRule(condition == null? null : condition.toFullForm(), PresentationRule.ELEM_TYPE_STYLE, new StyleString(styleStr, StyleString.INPUT_AND_LABEL));
    } catch (Exception e) {
      e.printStackTrace();
      return null;
    }
  }

  /**
   * Registers every written attribute key with its type; nested types come from throwaway
   * instances, whose constructors also build their own static types.
   */
  private void initType()
  {
    s_type = new SDOType("QueryPresentationInfo");
    try
    {
      // AttributeDisplayOptions is constructed with a null name only to reach its type.
      s_type.addAttribute(ATTR_RETURN_ATTRS, (new AttributeDisplayOptions(null)).getSDOType());
      s_type.addAttribute(ATTR_ITEMS_PER_PAGE, SDOType.INT32);
      s_type.addAttribute(ATTR_SHOW_PAGING, SDOType.BOOLEAN);
      s_type.addAttribute(ATTR_INLINE_EDIT, SDOType.BOOLEAN);
      s_type.addAttribute(ATTR_ROW_EDITOR, SDOType.BOOLEAN);
      s_type.addAttribute(ATTR_NO_BORDERS, SDOType.BOOLEAN);
      s_type.addAttribute(ATTR_NO_COLUMN_HEADERS, SDOType.BOOLEAN);
      s_type.addAttribute(ATTR_CALENDAR, (new CalendarData()).getSDOType());
      s_type.addAttribute(ATTR_GANTT, (new GanttData()).getSDOType());
      s_type.addAttribute(ATTR_KANBAN, (new KanbanData()).getSDOType());
      s_type.addAttribute(ATTR_CHART, (new ChartData()).getSDOType());
      s_type.addAttribute(ATTR_DATA_TEMPLATE, (new DataTemplate()).getSDOType());
      s_type.addAttribute(ATTR_TEMPLATE_NAME, SDOType.STRING);
      s_type.addAttribute(ATTR_ITEM_OPERATIONS, (new PanelOperation()).getSDOType());
      s_type.addAttribute(ATTR_PANEL_TOOLBARS, (new PanelToolbar()).getSDOType());
      s_type.addAttribute(ATTR_PANEL_OPERS, (new PanelOperation()).getSDOType());
      s_type.addAttribute(ATTR_ITEM_RULES, (new PresentationRule(null,0,null)).getSDOType());
      s_type.addAttribute(ATTR_WIDTH, SDOType.STRING);
      s_type.addAttribute(ATTR_HEIGHT, SDOType.STRING);
      s_type.addAttribute(ATTR_CAPTION, SDOType.STRING);
      s_type.addAttribute(ATTR_FILTER_ATTRS, (new FilterAttributes()).getSDOType());
      s_type.addAttribute(ATTR_ITEM_NUMBERING, SDOType.BOOLEAN);
      s_type.addAttribute(ATTR_REFRESH_OBJS, SDOType.STRING);
      s_type.addAttribute(ATTR_REFRESH_PROCS, SDOType.STRING);
      s_type.addAttribute(ATTR_REFRESH_IMPL_PROC, SDOType.STRING);
      s_type.addAttribute(ATTR_REFRESH_INTERVAL, SDOType.INT64);
      s_type.addAttribute(ATTR_DISPLAY_MSG, SDOType.STRING);
      s_type.addAttribute(ATTR_GROUP_INFO, (new GroupingInfo()).getSDOType());
      s_type.addAttribute(ATTR_RESIZING, (new ResizingOptions()).getSDOType());
      s_type.addAttribute(ATTR_HOVER, (new HoverOptions()).getSDOType());
      s_type.addAttribute(ATTR_TOUR, (new Tour()).getSDOType());
      s_type.addAttribute(ATTR_DRAG_DROP, (new DragDropSupport()).getSDOType());
      s_type.addAttribute(ATTR_EXPAND_INFO, (new ExpandInfo()).getSDOType());
      s_type.addAttribute(ATTR_PANEL_HEADER, (new PanelHeader()).getSDOType());
      s_type.addAttribute(ATTR_INIT_SCRIPT, SDOType.STRING);
      s_type.addAttribute(ATTR_RENDER_SCRIPT, SDOType.STRING);
      s_type.addAttribute(ATTR_CSS_CLASS, SDOType.STRING);
      s_type.addAttribute(ATTR_CSS_STYLE, SDOType.STRING);
      s_type.addAttribute(ATTR_IOMB_TEXT, SDOType.STRING);
      s_type.addAttribute(ATTR_IOMB_IMAGE, SDOType.STRING);
      s_type.addAttribute(ATTR_IMAGE_NAME, SDOType.STRING);
      s_type.addAttribute(ATTR_GROUP_FIELD, SDOType.STRING);
      s_type.addAttribute(ATTR_SELECT_FIRST, SDOType.BOOLEAN);
      s_type.addAttribute(ATTR_EXEC_DEFAULT, SDOType.BOOLEAN);
      s_type.addAttribute(ATTR_SHOW_LOADING, SDOType.BOOLEAN);
      s_type.addAttribute(ATTR_PG_INPUT, SDOType.BOOLEAN);
      s_type.addAttribute(ATTR_PG_NUMERIC, SDOType.BOOLEAN);
      s_type.addAttribute(ATTR_PG_PREVNEXT, SDOType.BOOLEAN);
      s_type.addAttribute(ATTR_PG_SIZES, SDOType.BOOLEAN);
      s_type.addAttribute(ATTR_PG_ON_CLIENT, SDOType.BOOLEAN);
      s_type.addAttribute(ATTR_PG_DYNAMIC, SDOType.BOOLEAN);
      s_type.addAttribute(ATTR_COLUMN_MENU, SDOType.BOOLEAN);
      s_type.addAttribute(ATTR_MOBILE_RENDER, SDOType.BOOLEAN);
      s_type.addAttribute(ATTR_NO_HIGHL_SEL, SDOType.BOOLEAN);
      s_type.addAttribute(ATTR_NAVIGATABLE, SDOType.BOOLEAN);
      s_type.addAttribute(ATTR_COL_HEADER_HEIGHT, SDOType.INT32);
      s_type.addAttribute(ATTR_ITEM_OPERS_ON_LEFT, SDOType.BOOLEAN);
    }
    catch (Exception e)
    {
      // not possible if all attribute names are valid
    }
  }

  /*
   * HoverOptions class holds parameters used for rendering mouse hover effect.
   */

  public static class HoverOptions implements Serializable {
    public boolean m_showForm;
    public boolean m_hiddenOnly;
    private static SDOType s_type;

    private final static String ATTR_SHOW_FORM = "SF";
    private final static String ATTR_HIDDEN_ONLY = "HO";

    public HoverOptions()
    {
      if(s_type == null) {
        initType();
      }
    }

    public HoverOptions(boolean showForm, boolean hiddenOnly)
    {
      if(s_type == null) {
        initType();
      }
      m_showForm = showForm;
      m_hiddenOnly = hiddenOnly;
    }

    /**
     * Copies through asDataObject and fromDataObject; any exception leaves the new object's flags
     * false.
     */
    public HoverOptions deepCopy() {
      HoverOptions that = new HoverOptions();
      try
      {
        that.fromDataObject(this.asDataObject());
      }
      catch (Exception e){}
      return that;
    }

    public DataObject asDataObject()
    {
      DataObject dob = new SimpleDataObject(s_type);
      try {
        dob.setAttributeValue(ATTR_SHOW_FORM, new Boolean(m_showForm));
        dob.setAttributeValue(ATTR_HIDDEN_ONLY, new Boolean(m_hiddenOnly));
      } catch (Exception e) {}
      return dob;
    }

    /**
     * Each flag is false when missing or null.
     */
    public void fromDataObject(DataObject dob) throws DataObjectException
    {
      try {
        Boolean b = (Boolean)dob.getAttributeValue(ATTR_SHOW_FORM);
        m_showForm = (b==null)? false : b.booleanValue();
      } catch (InvalidParameterException ipe) {
        m_showForm = false;
      }
      try {
        Boolean b = (Boolean)dob.getAttributeValue(ATTR_HIDDEN_ONLY);
        m_hiddenOnly = (b==null)? false : b.booleanValue();
      } catch (InvalidParameterException ipe) {
        m_hiddenOnly = false;
      }
    }

    /**
     * Token 0 sets show-form and token 1 hidden-only, each true only for y in any case; further
     * tokens are ignored.
     */
    public static HoverOptions fromDelimitedString(String s, String delimiter)
    {
      StringTokenizer tokenizer = new StringTokenizer(s, delimiter, false);
      HoverOptions ho = new HoverOptions();
      int i=0;
      while (tokenizer.hasMoreTokens())
      {
        String token = tokenizer.nextToken();

        if(i==0) {
          ho.m_showForm = token.equalsIgnoreCase("y");
        }
        else if(i==1){
          ho.m_hiddenOnly = token.equalsIgnoreCase("y");
        }
        i++;
      }
      return ho;
    }

    /**
     * Writes a self-closing hover_options element with each flag only when true.
     */
    public String toXML(int ident) {
      StringBuffer buffer = new StringBuffer();
      Utils.identLine(ident, buffer);
      buffer.append("<hover_options");
      if(m_showForm) {
        buffer.append(" show_form=\"true\"");
      }
      if(m_hiddenOnly) {
        buffer.append(" hidden_only=\"true\"");
      }
      buffer.append(" />");
      return buffer.toString();

    }

    public SDOType getSDOType() {
      return s_type;
    }

    private void initType()
    {
      s_type = new SDOType("QPI_HoverOptions");
      try
      {
        s_type.addAttribute(ATTR_SHOW_FORM, SDOType.BOOLEAN);
        s_type.addAttribute(ATTR_HIDDEN_ONLY, SDOType.BOOLEAN);
      }
      catch (Exception e)
      {
        // not possible if all attribute names are valid
      }
    }

    public static class XMLParser implements IXMLParser
    {
      public HoverOptions m_ho = new HoverOptions();

      /**
       * Reads both flags, true only for the text true in any case, and finishes at once because
       * the element carries only attributes.
       */
      public int startElement(Attributes attrs) throws SAXException
      {
        String s = attrs.getValue("show_form");
        if(s!=null) {
          m_ho.m_showForm = s.equalsIgnoreCase("true");
        }
        s = attrs.getValue("hidden_only");
        if(s!=null) {
          m_ho.m_hiddenOnly = s.equalsIgnoreCase("true");
        }
        return IXMLParser.FINISH_REQUEST;
      }

      public int startChild(String qName, Attributes attrs) throws SAXException
      {
        return IXMLParser.FINISH_REQUEST;
      }

      public void characters(char[] ch, int start, int length) throws SAXException {}

      public int endElement(String qName) throws SAXException
      {
        return IXMLParser.CONTINUE_REQUEST;
      }
    }

  }

  /**
   * Fills a QueryPresentationInfo built without the default Edit operation: startElement copies
   * the element's attributes, sub-parsers handle child elements, and the collected columns and
   * rules are stored when the element ends.
   */
  public static class XMLParser extends AbstractXMLParser
  {
    public static final String ELEMENT_TAG = "query_presentation";

    public QueryPresentationInfo m_info = new QueryPresentationInfo(true);
    /**
     * Column options gathered from child elements; handleEndElement turns them into
     * m_attrsToReturn.
     */
    private transient Vector m_ados;
    /**
     * Rules from both presentation_rule children and item_rule text; handleEndElement assigns this
     * list, null when none, to m_info.
     */
    private transient Vector<PresentationRule> m_itemRules;

    /**
     * True between the opening and closing panel_operations tags, so operation children go to
     * panel operations rather than item operations.
     */
    private transient boolean m_inPanelOpers;

    /**
     * Boolean attributes are of two kinds: show_paging, execute_default, loading_mask,
     * paging_numeric, paging_prev_next and column_menu are true unless present with other text,
     * and the rest are true only for the text true in any case; highlight_selected is inverted
     * into the do-not-highlight flag.
     */
    public int startElement(Attributes attrs) throws SAXException
    {
      // read attributes
      String s = attrs.getValue("items_per_page");
      if(s!=null) {
        m_info.m_itemsPerPage = Integer.parseInt(s);
      }

      // Missing string attributes set their fields to null, replacing any earlier value.
      m_info.m_presentationTemplateName = attrs.getValue("template");

      s = attrs.getValue("show_paging");
      m_info.m_showPaging = (s==null || s.equalsIgnoreCase("true"));

      s = attrs.getValue("inline_editing");
      m_info.m_inlineEditing = (s!=null && s.equalsIgnoreCase("true"));

      s = attrs.getValue("row_editor");
      m_info.m_rowEditor = (s!=null && s.equalsIgnoreCase("true"));

      s = attrs.getValue("item_numbering");
      m_info.m_itemNumbering = (s!=null && s.equalsIgnoreCase("true"));

      s = attrs.getValue("no_borders");
      m_info.m_noBorders = (s!=null && s.equalsIgnoreCase("true"));

      s = attrs.getValue("no_column_headers");
      m_info.m_noColumnHeaders = (s!=null && s.equalsIgnoreCase("true"));

      s = attrs.getValue("select_first");
      m_info.m_selectFirst = (s!=null && s.equalsIgnoreCase("true"));

      s = attrs.getValue("execute_default");
      m_info.m_executeDefault = (s==null || s.equalsIgnoreCase("true"));

      s = attrs.getValue("loading_mask");
      m_info.m_showLoadingMask = (s==null || s.equalsIgnoreCase("true"));

      s = attrs.getValue("paging_input");
      m_info.m_pagingInput = (s!=null && s.equalsIgnoreCase("true"));

      s = attrs.getValue("paging_numeric");
      m_info.m_pagingNumeric = (s==null || s.equalsIgnoreCase("true"));

      s = attrs.getValue("paging_prev_next");
      m_info.m_pagingPrevNext = (s==null || s.equalsIgnoreCase("true"));

      s = attrs.getValue("paging_sizes");
      m_info.m_pagingPageSizes = (s!=null && s.equalsIgnoreCase("true"));

      s = attrs.getValue("paging_on_client");
      m_info.m_pagingOnClient = (s!=null && s.equalsIgnoreCase("true"));

      s = attrs.getValue("column_menu");
      m_info.m_columnMenu = (s==null || s.equalsIgnoreCase("true"));

      s = attrs.getValue("mobile_rendering");
      m_info.m_mobileRendering = (s!=null && s.equalsIgnoreCase("true"));

      s = attrs.getValue("highlight_selected");
      m_info.m_doNotHightlightSelected = (s!=null && s.equalsIgnoreCase("false"));

      s = attrs.getValue("navigatable");
      m_info.m_navigatable = (s!=null && s.equalsIgnoreCase("true"));

      s = attrs.getValue("dynamic_pager");
      m_info.m_pagerDynamic =  (s!=null && s.equalsIgnoreCase("true"));

      m_info.m_width = attrs.getValue("width");
      m_info.m_height = attrs.getValue("height");
      m_info.m_refreshObjs = attrs.getValue("refresh_objs");
      m_info.m_refreshProcs = attrs.getValue("refresh_procs");
      m_info.m_refreshImplProc = attrs.getValue("refresh_impl_proc");

      m_info.m_cssClass = attrs.getValue("css_class");
      m_info.m_cssStyle = attrs.getValue("css_style");
      m_info.m_iombText = attrs.getValue("iomb_text");
      m_info.m_iombImageName = attrs.getValue("iomb_image");
      s = attrs.getValue("refresh_interval");
      if(s != null) {
        // Parsed as an int and widened into the long interval field.
        m_info.m_refreshInterval = Integer.parseInt(s);
      }

      // An absent display_msg leaves the message null rather than DEFAULT_DISPLAY_MSG.
      m_info.m_displayMsg = attrs.getValue("display_msg");

      s = attrs.getValue("col_header_height");
      if(s != null) {
        m_info.m_columnHeaderHeight = Integer.parseInt(s);
      }

      s = attrs.getValue("item_opers_on_left");
      m_info.m_itemOpersOnLeft = (s!=null && s.equalsIgnoreCase("true"));

      return IXMLParser.CONTINUE_REQUEST;
    }

    public int startChild(String qName, Attributes attrs) throws SAXException
    {
      // The flag is raised and the list created before the base class handles the child, so an
      // empty panel_operations element still reads back as an empty list.
      if(qName.equalsIgnoreCase("panel_operations")) {
        m_inPanelOpers = true;
        if(m_info.m_panelOpers == null) {
          m_info.m_panelOpers = new Vector();
        }
      }
      return super.startChild(qName, attrs);
    }

    /**
     * Maps each child element name, in any case, to a fresh sub-parser; unknown names get null.
     */
    protected IXMLParser createSubParser(String qName, Attributes attrs)
    {
      if(qName.equalsIgnoreCase("attribute_display_options"))
      {
        return new AttributeDisplayOptions.XMLParser();
      }
      if(qName.equalsIgnoreCase("operation"))
      {
        return new PanelOperation.XMLParser();
      }
      if(qName.equalsIgnoreCase("panel_menu"))
      {
        return new PanelToolbar.XMLParser();
      }
      if(qName.equalsIgnoreCase("calendar_options"))
      {
        return new CalendarData.XMLParser();
      }
      if(qName.equalsIgnoreCase("grouping_info"))
      {
        return new GroupingInfo.XMLParser();
      }
      if(qName.equalsIgnoreCase("chart_data"))
      {
        return new ChartData.XMLParser();
      }
      if(qName.equalsIgnoreCase("gantt_data"))
      {
        return new GanttData.XMLParser();
      }
      if(qName.equalsIgnoreCase("kanban_data")) {
        return new KanbanData.XMLParser();
      }
      if(qName.equalsIgnoreCase("data_template"))
      {
        return new DataTemplate.XMLParser();
      }
      if(qName.equalsIgnoreCase("filter_attributes"))
      {
        return new FilterAttributes.XMLParser();
      }
      if(qName.equalsIgnoreCase("resizing_options"))
      {
        return new ResizingOptions.XMLParser();
      }
      if(qName.equalsIgnoreCase("hover_options"))
      {
        return new HoverOptions.XMLParser();
      }
      if(qName.equalsIgnoreCase("drag_drop"))
      {
        return new DragDropSupport.XMLParser();
      }
      if(qName.equalsIgnoreCase("tour"))
      {
        return new Tour.XMLParser();
      }
      if(qName.equalsIgnoreCase("expand_info"))
      {
        return new ExpandInfo.XMLParser();
      }
      if(qName.equalsIgnoreCase("panel_header"))
      {
        return new PanelHeader.XMLParser();
      }
      if(qName.equalsIgnoreCase("presentation_rule"))
      {
        return new PresentationRule.XMLParser();
      }
      return null;
    }

    protected String getEndElement()
    {
      return ELEMENT_TAG;
    }

    /**
     * Handles text-only children: an item_rule is an old rule string decoded through
     * fromOldItemRuleString and dropped when that returns null, and the two script elements keep
     * their text unchanged.
     */
    protected void handleCharBuffer(String qName)
    {
      if(qName.equalsIgnoreCase("item_rule")) {
        if(m_itemRules == null) {
          m_itemRules = new Vector<PresentationRule>();
        }
        PresentationRule pr = fromOldItemRuleString(m_charBuffer.toString());
        if(pr != null) {
          m_itemRules.add(pr);
        }
      }
      else if(qName.equalsIgnoreCase("init_script")){
        m_info.m_initScript = m_charBuffer.toString();
      }
      else if(qName.equalsIgnoreCase("render_script")){
        m_info.m_renderScript = m_charBuffer.toString();
      }
    }

    /**
     * Moves each finished sub-parser's result into the presentation; a toolbar's old-style
     * operations are appended to the panel operations, creating that list when needed.
     */
    protected void handleEndChild()
    {
      if(m_subParser instanceof AttributeDisplayOptions.XMLParser)
      {
        if(m_ados == null) {
          m_ados = new Vector();
        }
        m_ados.add(((AttributeDisplayOptions.XMLParser)m_subParser).m_ado);
      }
      else if(m_subParser instanceof PanelOperation.XMLParser)
      {
        if(m_inPanelOpers) {
          // Inside the wrapper the list was already created by startChild.
          m_info.m_panelOpers.add(((PanelOperation.XMLParser)m_subParser).m_oper);
        }
        else {
          if(m_info.m_itemOperations == null) {
            m_info.m_itemOperations = new Vector();
          }
          m_info.m_itemOperations.add(((PanelOperation.XMLParser)m_subParser).m_oper);
        }
      }
      else if(m_subParser instanceof PanelToolbar.XMLParser)
      {
        if(m_info.m_panelToolbars == null) {
          m_info.m_panelToolbars = new Vector();
        }
        PanelToolbar.XMLParser sp = (PanelToolbar.XMLParser)m_subParser;
        m_info.m_panelToolbars.add(sp.m_toolbar);
        if(sp.m_oldOpers != null) {
          if(m_info.m_panelOpers == null) {
            m_info.m_panelOpers = new Vector();
          }
          m_info.m_panelOpers.addAll(sp.m_oldOpers);
        }
      }
      else if(m_subParser instanceof CalendarData.XMLParser)
      {
        m_info.m_calendarData = ((CalendarData.XMLParser)m_subParser).m_cd;
      }
      else if(m_subParser instanceof GroupingInfo.XMLParser)
      {
        m_info.m_groupInfo = ((GroupingInfo.XMLParser)m_subParser).m_info;
      }
      else if(m_subParser instanceof PanelHeader.XMLParser)
      {
        m_info.m_header = ((PanelHeader.XMLParser)m_subParser).m_header;
      }
      else if(m_subParser instanceof GanttData.XMLParser)
      {
        m_info.m_ganttData = ((GanttData.XMLParser)m_subParser).m_gd;
      }
      else if(m_subParser instanceof KanbanData.XMLParser) {
        m_info.m_kanbanData = ((KanbanData.XMLParser)m_subParser).m_kd;
      }
      else if(m_subParser instanceof ChartData.XMLParser)
      {
        m_info.m_chartData = ((ChartData.XMLParser)m_subParser).m_cd;
      }
      else if(m_subParser instanceof DataTemplate.XMLParser)
      {
        m_info.m_dataTemplate = ((DataTemplate.XMLParser)m_subParser).m_template;
      }
      else if(m_subParser instanceof FilterAttributes.XMLParser)
      {
        m_info.m_filterAttrs = ((FilterAttributes.XMLParser)m_subParser).m_fas;
      }
      else if(m_subParser instanceof ResizingOptions.XMLParser)
      {
        m_info.m_resizingOpts = ((ResizingOptions.XMLParser)m_subParser).m_options;
      }
      else if(m_subParser instanceof HoverOptions.XMLParser)
      {
        m_info.m_hoverOptions = ((HoverOptions.XMLParser)m_subParser).m_ho;
      }
      else if(m_subParser instanceof Tour.XMLParser)
      {
        m_info.m_tour = ((Tour.XMLParser)m_subParser).m_tour;
      }
      else if(m_subParser instanceof DragDropSupport.XMLParser)
      {
        m_info.m_dragDrop = ((DragDropSupport.XMLParser)m_subParser).m_dragDrop;
      }
      else if(m_subParser instanceof ExpandInfo.XMLParser)
      {
        m_info.m_expandInfo = ((ExpandInfo.XMLParser)m_subParser).m_info;
      }
      else if(m_subParser instanceof PresentationRule.XMLParser) {
        if(m_itemRules == null) {
          m_itemRules = new Vector<PresentationRule>();
        }
        m_itemRules.add(((PresentationRule.XMLParser)m_subParser).m_rule);
      }
    }

    /**
     * Closing panel_operations sends later operation children back to the item operations.
     */
    public int endElement(String qName) throws SAXException
    {
      if(qName.equalsIgnoreCase("panel_operations")) {
        m_inPanelOpers = false;
      }
      return super.endElement(qName);
    }

    /**
     * Runs when query_presentation closes; columns are set only if at least one was read, but
     * rules are always assigned, so none read means null.
     */
    protected void handleEndElement()
    {
      if(m_ados != null) {
        int sz = m_ados.size();
        m_info.m_attrsToReturn = new AttributeDisplayOptions[sz];
        for(int i=0; i<sz; i++) {
          m_info.m_attrsToReturn[i] = (AttributeDisplayOptions)m_ados.get(i);
        }
      }
      m_info.m_itemRules = m_itemRules;
    }

    /**
     * Only these children have their text collected for handleCharBuffer.
     */
    protected boolean supportsCharBuffer(String qName)
    {
      if(qName.equalsIgnoreCase("item_rule") ||
        qName.equalsIgnoreCase("custom_header") ||
        qName.equalsIgnoreCase("init_script") ||
        qName.equalsIgnoreCase("render_script")) {
          return true;
      }
      return false;
    }
  }

  /*
   * GroupingInfo class holds parameters about grouping feature of the query presentation.
   */

  public static class GroupingInfo implements Serializable {
    public String m_groupAttr;
    public boolean m_singleSelectionInGroup;
    public String m_singleSelConditionInGroup;
    /**
     * GroupingSummaryInfo objects; null and empty both mean no summaries and are written to a
     * DataObject as null.
     */
    public Vector m_summaryInfos;
    public boolean m_collapsedInitially;

    private static SDOType s_gtype;
    private final static String ATTR_GROUP_ATTR = "GI_GA";
    private final static String ATTR_SINGLE_SEL = "GI_SS";
    private final static String ATTR_SINGLE_SEL_COND = "GI_SSC";
    private final static String ATTR_SUMMARY_INFOS = "GI_SI";
    private final static String ATTR_GROUP_COLLAPSED = "GI_CI";

    public GroupingInfo()
    {
      if(s_gtype == null) {
        initType();
      }
    }

    /**
     * Copies through asDataObject and fromDataObject; an exception leaves the fields at their
     * defaults.
     */
    public GroupingInfo deepCopy() {
      GroupingInfo gi = new GroupingInfo();
      try
      {
        gi.fromDataObject(this.asDataObject());
      }
      catch (Exception e){}
      return gi;
    }

    public DataObject asDataObject()
    {
      DataObject dob = new SimpleDataObject(s_gtype);
      try {
        dob.setAttributeValue(ATTR_GROUP_ATTR, m_groupAttr);
        dob.setAttributeValue(ATTR_SINGLE_SEL, new Boolean(m_singleSelectionInGroup));
        dob.setAttributeValue(ATTR_SINGLE_SEL_COND, m_singleSelConditionInGroup);
        dob.setAttributeValue(ATTR_GROUP_COLLAPSED, new Boolean(m_collapsedInitially));
        // An empty summary list is written as null and reads back as null.
        if(m_summaryInfos == null || m_summaryInfos.size() == 0) {
          dob.setAttributeValue(ATTR_SUMMARY_INFOS, null);
        }
        else {
          int sz = m_summaryInfos.size();
          DataObject[] d = new DataObject[sz];
          for(int i=0; i<sz; i++) {
            GroupingSummaryInfo gsi = (GroupingSummaryInfo)m_summaryInfos.get(i);
            d[i] = gsi.asDataObject();
          }
          dob.setAttributeValue(ATTR_SUMMARY_INFOS, d);
        }
      } catch (InvalidParameterException e) {}
      return dob;
    }

    /**
     * Each field is read in its own try block and every exception is swallowed: the two strings
     * keep their old values on failure, the flags fall back to false and the summaries to null.
     */
    public void fromDataObject(DataObject dob)
    {
      try{
        m_groupAttr = (String)dob.getAttributeValue(ATTR_GROUP_ATTR);
      } catch (Exception e) { }

      try{
        m_singleSelConditionInGroup = (String)dob.getAttributeValue(ATTR_SINGLE_SEL_COND);
      } catch (Exception e) { }

      try
      {
        Boolean b = (Boolean)dob.getAttributeValue(ATTR_SINGLE_SEL);
        m_singleSelectionInGroup = (b==null)? false : b.booleanValue();
      } catch (Exception ipe) {
        m_singleSelectionInGroup = false;
      }

      try
      {
        Boolean b = (Boolean)dob.getAttributeValue(ATTR_GROUP_COLLAPSED);
        m_collapsedInitially = (b==null)? false : b.booleanValue();
      } catch (Exception ipe) {
        m_collapsedInitially = false;
      }

      try
      {
        DataObject[] dobs = (DataObject[])dob.getAttributeValue(ATTR_SUMMARY_INFOS);
        if(dobs != null && dobs.length > 0) {
          m_summaryInfos = new Vector(dobs.length);
          for(int i=0; i<dobs.length; i++) {
            GroupingSummaryInfo gsi = new GroupingSummaryInfo();
            gsi.fromDataObject(dobs[i]);
            m_summaryInfos.add(gsi);
          }
        }
        else{
          m_summaryInfos = null;
        }
      }
      catch (Exception e)
      {
        m_summaryInfos = null;
      }
    }

    /**
     * Summaries nest as grouping_summary children; the condition is escaped while the group
     * attribute is written as stored.
     */
    public String toXML(int ident) {
      StringBuffer buffer = new StringBuffer();
      Utils.identLine(ident, buffer);
      buffer.append("<grouping_info");
      if(m_groupAttr != null) {
        buffer.append(" group_attr=\"");
        buffer.append(m_groupAttr);
        buffer.append("\"");
      }
      if(m_singleSelConditionInGroup != null) {
        buffer.append(" single_sel_condition=\"");
        buffer.append(ParserUtils.toXMLString(m_singleSelConditionInGroup));
        buffer.append("\"");
      }
      if(m_singleSelectionInGroup) {
        buffer.append(" single_selection=\"true\"");
      }
      if(m_collapsedInitially) {
        buffer.append(" collapsed=\"true\"");
      }
      buffer.append(">\r\n");
      if(m_summaryInfos != null) {
        Iterator iter = m_summaryInfos.iterator();
        while(iter.hasNext()) {
          GroupingSummaryInfo gsi = (GroupingSummaryInfo)iter.next();
          buffer.append(gsi.toXML(ident+2));
          buffer.append("\r\n");
        }
      }
      Utils.identLine(ident, buffer);
      buffer.append("</grouping_info>");
      return buffer.toString();
    }

    public SDOType getSDOType() {
      return s_gtype;
    }

    /**
     * Tokens are: 0 group attribute, 1 single selection (y), 2 selection condition, 3 summary
     * count N, then N summaries with | inside, then the collapsed flag at 4+N. For N=2 the
     * summaries are tokens 4 and 5 and collapsed is token 6; with N=0 collapsed is token 4.
     */
    public static GroupingInfo fromDelimitedString(String str, String delimiter) {
      GroupingInfo gi = new GroupingInfo();
      StringTokenizer tokenizer = new StringTokenizer(str, delimiter, false);
      int summarySz = 0;
      int i=0;
      while (tokenizer.hasMoreTokens())
      {
        String token = tokenizer.nextToken();

        if(i==0) {
          gi.m_groupAttr = Utils.fromTokenString(token);
        }
        else if(i==1) {
          gi.m_singleSelectionInGroup = token.equalsIgnoreCase("y");
        }
        else if(i==2) {
          gi.m_singleSelConditionInGroup = Utils.fromTokenString(token);
        }
        else if(i==3) {
          // A non-numeric count makes Integer.parseInt throw NumberFormatException out of this
          // method.
          summarySz = Integer.parseInt(token);
          if(summarySz > 0) {
            gi.m_summaryInfos = new Vector(summarySz);
          }
        }
        else if(i>3 && i<=3+summarySz) {
          if(gi.m_summaryInfos != null) {
            GroupingSummaryInfo gsi = GroupingSummaryInfo.fromDelimitedString(token, "|");
            gi.m_summaryInfos.add(gsi);
          }
        }
        else if(i==4+summarySz) {
          gi.m_collapsedInitially = token.equalsIgnoreCase("y");
        }
        i++;
      }
      return gi;
    }

    private void initType()
    {
      s_gtype = new SDOType("QPI_GroupingInfo");
      try
      {
        s_gtype.addAttribute(ATTR_GROUP_ATTR, SDOType.STRING);
        s_gtype.addAttribute(ATTR_SINGLE_SEL, SDOType.BOOLEAN);
        s_gtype.addAttribute(ATTR_SINGLE_SEL_COND, SDOType.STRING);
        s_gtype.addAttribute(ATTR_SUMMARY_INFOS, (new GroupingSummaryInfo()).getSDOType());
        s_gtype.addAttribute(ATTR_GROUP_COLLAPSED, SDOType.BOOLEAN);
      }
      catch (Exception e)
      {
        // not possible if all attribute names are valid
      }
    }

    /**
     * Collects grouping_summary children in its own list and assigns it, null when none, when
     * grouping_info closes.
     */
    public static class XMLParser extends AbstractXMLParser
    {
      public GroupingInfo m_info = new GroupingInfo();

      private transient Vector m_summaryInfos;

      /**
       * Flags are only ever set to true here, from the text true in any case.
       */
      public int startElement(Attributes attrs) throws SAXException
      {
        m_info.m_groupAttr = attrs.getValue("group_attr");
        m_info.m_singleSelConditionInGroup = attrs.getValue("single_sel_condition");
        String s = attrs.getValue("single_selection");
        if(s != null && s.equalsIgnoreCase("true")) {
          m_info.m_singleSelectionInGroup = true;
        }
        s = attrs.getValue("collapsed");
        if(s != null && s.equalsIgnoreCase("true")) {
          m_info.m_collapsedInitially = true;
        }
        return IXMLParser.CONTINUE_REQUEST;
      }

      protected IXMLParser createSubParser(String qName, Attributes attrs)
      {
        if(qName.equalsIgnoreCase("grouping_summary"))
        {
          return new GroupingSummaryInfo.XMLParser();
        }
        return null;
      }

      protected String getEndElement()
      {
        return "grouping_info";
      }

      /**
       * The cast relies on createSubParser returning only GroupingSummaryInfo parsers.
       */
      protected void handleEndChild()
      {
        if(m_summaryInfos == null) {
          m_summaryInfos = new Vector();
        }
        m_summaryInfos.add(((GroupingSummaryInfo.XMLParser)m_subParser).m_info);
      }

      protected void handleEndElement()
      {
        m_info.m_summaryInfos = m_summaryInfos;
      }
    }
  }

  public static class GroupingSummaryInfo implements Serializable {
    /**
     * Calculation codes 0 to 4, stored as numbers in the DataObject and the delimited string and
     * as the names sum, count, min, max and avg in XML.
     */
    public static final int CALC_SUM = 0;
    public static final int CALC_COUNT = CALC_SUM+1;
    public static final int CALC_MIN = CALC_COUNT+1;
    public static final int CALC_MAX = CALC_MIN+1;
    public static final int CALC_AVG = CALC_MAX+1;

    public int m_calcType = CALC_SUM;
    public String m_attrName;
    public String m_presentation;

    private static SDOType s_gsType;
    private final static String ATTR_CALC_TYPE = "GSI_CT";
    private final static String ATTR_ATTR_NAME = "GSI_AN";
    private final static String ATTR_PRES = "GSI_PR";

    public GroupingSummaryInfo()
    {
      if(s_gsType == null) {
        initType();
      }
    }

    /**
     * Copies the three fields directly; strings and the int code need no deeper copy.
     */
    public GroupingSummaryInfo deepCopy() {
      GroupingSummaryInfo gsi = new GroupingSummaryInfo();
      gsi.m_attrName = m_attrName;
      gsi.m_calcType = m_calcType;
      gsi.m_presentation = m_presentation;

      return gsi;
    }

    public DataObject asDataObject()
    {
      DataObject dob = new SimpleDataObject(s_gsType);
      try {
        dob.setAttributeValue(ATTR_CALC_TYPE, new Integer(m_calcType));
        dob.setAttributeValue(ATTR_ATTR_NAME, m_attrName);
        dob.setAttributeValue(ATTR_PRES, m_presentation);
      } catch (InvalidParameterException e) {}
      return dob;
    }

    /**
     * On any failure the name and presentation keep their old values and the code falls back to
     * CALC_SUM; a null code also gives CALC_SUM.
     */
    public void fromDataObject(DataObject dob)
    {
      try{
        m_attrName = (String)dob.getAttributeValue(ATTR_ATTR_NAME);
      } catch (Exception e) {}

      try{
        m_presentation = (String)dob.getAttributeValue(ATTR_PRES);
      } catch (Exception e) {}

      try{
        Integer i = (Integer)dob.getAttributeValue(ATTR_CALC_TYPE);
        m_calcType = (i==null)? CALC_SUM : i.intValue();
      } catch (Exception e) {
        m_calcType = CALC_SUM;
      }
    }

    /**
     * A code outside the five constants writes an empty calc_type value.
     */
    public String toXML(int ident) {
      StringBuffer buffer = new StringBuffer();
      Utils.identLine(ident, buffer);
      buffer.append("<grouping_summary");
      if(m_attrName != null) {
        buffer.append(" attr_name=\"");
        buffer.append(m_attrName);
        buffer.append("\"");
      }
      if(m_presentation != null) {
        buffer.append(" presentation=\"");
        buffer.append(ParserUtils.toXMLString(m_presentation));
        buffer.append("\"");
      }
      buffer.append(" calc_type=\"");
      if(m_calcType == GroupingSummaryInfo.CALC_AVG) {
        buffer.append("avg");
      }
      else if(m_calcType == GroupingSummaryInfo.CALC_COUNT) {
        buffer.append("count");
      }
      else if(m_calcType == GroupingSummaryInfo.CALC_MAX) {
        buffer.append("max");
      }
      else if(m_calcType == GroupingSummaryInfo.CALC_MIN) {
        buffer.append("min");
      }
      else if(m_calcType == GroupingSummaryInfo.CALC_SUM) {
        buffer.append("sum");
      }
      buffer.append("\"");

      buffer.append("/>");

      return buffer.toString();
    }

    public SDOType getSDOType() {
      return s_gsType;
    }

    /**
     * Tokens are attribute name, numeric code and presentation text; a non-numeric code makes
     * Integer.parseInt throw NumberFormatException.
     */
    public static GroupingSummaryInfo fromDelimitedString(String str, String delimiter) {
      GroupingSummaryInfo gsi = new GroupingSummaryInfo();
      StringTokenizer tokenizer = new StringTokenizer(str, delimiter, false);
      int i=0;
      while (tokenizer.hasMoreTokens())
      {
        String token = tokenizer.nextToken();

        if(i==0) {
          gsi.m_attrName = Utils.fromTokenString(token);
        }
        else if(i==1) {
          gsi.m_calcType = Integer.parseInt(token);
        }
        else if(i==2){
          gsi.m_presentation = Utils.fromTokenString(token);
        }
        i++;
      }
      return gsi;
    }

    private void initType()
    {
      s_gsType = new SDOType("QPI_GroupingInfo_Sum");
      try
      {
        s_gsType.addAttribute(ATTR_CALC_TYPE, SDOType.INT32);
        s_gsType.addAttribute(ATTR_ATTR_NAME, SDOType.STRING);
        s_gsType.addAttribute(ATTR_PRES, SDOType.STRING);
      }
      catch (Exception e)
      {
        // not possible if all attribute names are valid
      }
    }

    public static class XMLParser implements IXMLParser
    {
      public GroupingSummaryInfo m_info = new GroupingSummaryInfo();

      /**
       * Unknown calc_type text keeps the default CALC_SUM.
       */
      public int startElement(Attributes attrs) throws SAXException
      {
        m_info.m_attrName = attrs.getValue("attr_name");
        m_info.m_presentation = attrs.getValue("presentation");
        String s = attrs.getValue("calc_type");
        if(s != null) {
          if(s.equalsIgnoreCase("avg")) {
            m_info.m_calcType = GroupingSummaryInfo.CALC_AVG;
          }
          else if(s.equalsIgnoreCase("count")) {
            m_info.m_calcType = GroupingSummaryInfo.CALC_COUNT;
          }
          else if(s.equalsIgnoreCase("max")) {
            m_info.m_calcType = GroupingSummaryInfo.CALC_MAX;
          }
          else if(s.equalsIgnoreCase("min")) {
            m_info.m_calcType = GroupingSummaryInfo.CALC_MIN;
          }
          else if(s.equalsIgnoreCase("sum")) {
            m_info.m_calcType = GroupingSummaryInfo.CALC_SUM;
          }
        }
        // Finishes on the opening tag, as the element carries only attributes.
        return IXMLParser.FINISH_REQUEST;
      }

      public int startChild(String qName, Attributes attrs) throws SAXException
      {
        return IXMLParser.CONTINUE_REQUEST;
      }

      public void characters(char[] ch, int start, int length) throws SAXException {}

      public int endElement(String qName) throws SAXException
      {
        return IXMLParser.FINISH_REQUEST;
      }
    }
  }

  /*
   * DragDropSupport class holds parameters for a support of drag and drop feature.
   */
  public static class DragDropSupport implements Serializable {
    private boolean m_dragAllowed;
    private Vector m_dropHandlers;
    private static SDOType s_type;

    private final static String ATTR_DRAG_ALLOWED = "DA";
    private final static String ATTR_DROP_HANDLERS = "DH";

    public DragDropSupport()
    {
      if(s_type == null) {
        initType();
      }
    }

    public DragDropSupport(boolean dragAllowed, Vector dropHandlers)
    {
      if(s_type == null) {
        initType();
      }
      m_dragAllowed = dragAllowed;
      m_dropHandlers = dropHandlers;
    }

    public boolean isDragAllowed() {
      return m_dragAllowed;
    }

    public Vector getDropHandlers() {
      return m_dropHandlers;
    }

    /**
     * Copies through asDataObject and fromDataObject; any exception leaves dragging off and no
     * handlers.
     */
    public DragDropSupport deepCopy() {
      DragDropSupport ds = new DragDropSupport();
      try
      {
        ds.fromDataObject(this.asDataObject());
      }
      catch (Exception e){}
      return ds;
    }

    public DataObject asDataObject()
    {
      DataObject dob = new SimpleDataObject(s_type);
      try
      {
        dob.setAttributeValue(ATTR_DRAG_ALLOWED, new Boolean(m_dragAllowed));
        // An empty handler list is written as null and reads back as null.
        if(m_dropHandlers == null || m_dropHandlers.size() == 0) {
          dob.setAttributeValue(ATTR_DROP_HANDLERS, null);
        }
        else{
          int sz = m_dropHandlers.size();
          DataObject d[] = new DataObject[sz];
          for(int i=0; i<sz; i++) {
            DropHandler dh = (DropHandler)m_dropHandlers.get(i);
            d[i] = dh.asDataObject();
          }
          dob.setAttributeValue(ATTR_DROP_HANDLERS, d);
        }
      }
      catch(Exception e)
      {
      }
      return dob;
    }

    /**
     * A handler without an object name makes DropHandler.fromDataObject throw DataObjectException,
     * which leaves this method.
     */
    public void fromDataObject(DataObject dob) throws DataObjectException
    {
      try
      {
        Boolean b = (Boolean)dob.getAttributeValue(ATTR_DRAG_ALLOWED);
        m_dragAllowed = (b==null)? false : b.booleanValue();
      } catch (InvalidParameterException ipe) {
        m_dragAllowed = false;
      }

      try
      {
        DataObject[] d = (DataObject[])dob.getAttributeValue(ATTR_DROP_HANDLERS);
        if(d == null || d.length == 0) {
          m_dropHandlers = null;
        }
        else{
          m_dropHandlers = new Vector(d.length);
          for(int i=0; i<d.length; i++) {
            DropHandler dh = new DropHandler();
            dh.fromDataObject(d[i]);
            m_dropHandlers.add(dh);
          }
        }
      } catch (InvalidParameterException ipe) {
        m_dropHandlers = null;
      }
    }

    /**
     * Token 0 is the drag flag (y), token 1 the handler count, and every later token one handler
     * with ^ inside; the count only sizes the list, so every token after it is read as a handler.
     */
    public static DragDropSupport fromDelimitedString(String s, String delimiter) {
      StringTokenizer tokenizer = new StringTokenizer(s, delimiter, false);
      DragDropSupport ds = new DragDropSupport();
      int i=0;
      while (tokenizer.hasMoreTokens())
      {
        String token = tokenizer.nextToken();

        if(i==0) {
          ds.m_dragAllowed = token.equalsIgnoreCase("y");
        }
        else if(i==1) {
          int sz = Integer.parseInt(token);
          if(sz > 0) {
            ds.m_dropHandlers = new Vector(sz);
          }
        }
        else if(i>1) {
          DropHandler dh = DropHandler.fromDelimitedString(token, "^");
          ds.m_dropHandlers.add(dh);
        }
        i++;
      }
      return ds;
    }

    public SDOType getSDOType()
    {
      return s_type;
    }

    /**
     * Writes drag_drop, taking the tag from DragDropSupport.XMLParser, with each handler as a
     * drop_handler child.
     */
    public String toXML(int ident) {
      StringBuffer buffer = new StringBuffer();
      Utils.identLine(ident, buffer);
      buffer.append("<");
      buffer.append(XMLParser.ELEMENT_TAG);
      if(m_dragAllowed) {
        buffer.append(" drag_allowed=\"true\"");
      }
      buffer.append("> \r\n");
      if(m_dropHandlers != null) {
        Iterator iter = m_dropHandlers.iterator();
        while(iter.hasNext()) {
          DropHandler dh = (DropHandler)iter.next();
          buffer.append(dh.toXML(ident+2));
        }
      }
      Utils.identLine(ident, buffer);
      buffer.append("</");
      buffer.append(XMLParser.ELEMENT_TAG);
      buffer.append(">");
      return buffer.toString();
    }

    private void initType()
    {
      s_type = new SDOType("QPI_DragDropSupport");
      try
      {
        s_type.addAttribute(ATTR_DRAG_ALLOWED, SDOType.BOOLEAN);
        s_type.addAttribute(ATTR_DROP_HANDLERS, (new DropHandler()).getSDOType());
      }
      catch (Exception e)
      {
        // not possible if all attribute names are valid
      }
    }

    public static class XMLParser extends AbstractXMLParser
    {
      public static final String ELEMENT_TAG = "drag_drop";

      /**
       * Dragging stays off unless drag_allowed is the text true in any case.
       */
      public DragDropSupport m_dragDrop = new DragDropSupport();

      public int startElement(Attributes attrs) throws SAXException
      {
        String s = attrs.getValue("drag_allowed");
        if(s!=null && s.equalsIgnoreCase("true")) {
          m_dragDrop.m_dragAllowed = true;
        }
        return IXMLParser.CONTINUE_REQUEST;
      }

      protected IXMLParser createSubParser(String qName, Attributes attrs)
      {
        if(qName.equalsIgnoreCase("drop_handler"))
        {
          return new DropHandler.XMLParser();
        }
        return null;
      }

      protected String getEndElement()
      {
        return ELEMENT_TAG;
      }

      protected void handleEndChild()
      {
        // Handlers are appended in document order, creating the list on the first one.
        if(m_subParser instanceof DropHandler.XMLParser)
        {
          if(m_dragDrop.m_dropHandlers == null) {
            m_dragDrop.m_dropHandlers = new Vector();
          }
          m_dragDrop.m_dropHandlers.add(((DropHandler.XMLParser)m_subParser).m_dropHandler);
        }
      }
    }
  }

  public static class DropHandler implements Serializable {
    private String m_objectName;
    private String m_processMove;
    private String m_processCopy;
    private static SDOType s_type;

    private final static String ATTR_OBJ_NAME = "ON";
    private final static String ATTR_PROCESS_COPY = "PC";
    private final static String ATTR_PROCESS_MOVE = "PM";

    public DropHandler()
    {
      if(s_type == null) {
        initType();
      }
    }

    public DropHandler(String objectName)
    {
      if(s_type == null) {
        initType();
      }
      m_objectName = objectName;
    }

    public DropHandler(String objectName, String moveProcess, String copyProcess) {
      if(s_type == null) {
        initType();
      }
      m_objectName = objectName;
      m_processMove = moveProcess;
      m_processCopy = copyProcess;
    }

    public String getObjectName() {
      return m_objectName;
    }

    public String getMoveProcess() {
      return m_processMove;
    }

    public void setMoveProcess(String p) {
      m_processMove = p;
    }

    public String getCopyProcess() {
      return m_processCopy;
    }

    public void setCopyProcess(String p) {
      m_processCopy = p;
    }

    public DataObject asDataObject()
    {
      DataObject dob = new SimpleDataObject(s_type);
      try {
        dob.setAttributeValue(ATTR_OBJ_NAME, m_objectName);
        dob.setAttributeValue(ATTR_PROCESS_MOVE, this.m_processMove);
        dob.setAttributeValue(ATTR_PROCESS_COPY, this.m_processCopy);
      } catch (Exception e) {}
      return dob;
    }

    /**
     * The object name is required: a missing attribute raises DataObjectException, while both
     * process names default to null.
     */
    public void fromDataObject(DataObject dob) throws DataObjectException
    {
      try{
        m_objectName = (String)dob.getAttributeValue(ATTR_OBJ_NAME);
      } catch (InvalidParameterException ipe) {
        throw new DataObjectException("Object name not defined in DropHandler");
      }

      try{
        m_processMove = (String)dob.getAttributeValue(ATTR_PROCESS_MOVE);
      } catch (InvalidParameterException ipe) {
        m_processMove = null;
      }

      try{
        m_processCopy = (String)dob.getAttributeValue(ATTR_PROCESS_COPY);
      } catch (InvalidParameterException ipe) {
        m_processCopy = null;
      }
    }

    /**
     * Tokens in order are object name, copy process and move process.
     */
    public static DropHandler fromDelimitedString(String s, String delimiter)
    {
      DropHandler dh = new DropHandler();
      int i=0;
      StringTokenizer t = new StringTokenizer(s, delimiter, false);
      while(t.hasMoreTokens()) {
        String token = t.nextToken();
        if(i==0) {
          dh.m_objectName = Utils.fromTokenString(token);
        }
        else if(i==1){
          dh.m_processCopy = Utils.fromTokenString(token);
        }
        else if(i==2){
          dh.m_processMove = Utils.fromTokenString(token);
        }
        i++;
      }
      return dh;
    }

    /**
     * object_name is written unconditionally, the process attributes only when set.
     */
    public String toXML(int ident) {
      StringBuffer buffer = new StringBuffer();
      Utils.identLine(ident, buffer);
      buffer.append("<drop_handler object_name=\"");
      buffer.append(this.m_objectName);
      buffer.append("\"");
      if(this.m_processCopy != null) {
        buffer.append(" copy_process=\"");
        buffer.append(this.m_processCopy);
        buffer.append("\"");
      }
      if(this.m_processMove != null) {
        buffer.append(" move_process=\"");
        buffer.append(this.m_processMove);
        buffer.append("\"");
      }
      buffer.append("/> \r\n");
      return buffer.toString();
    }

    public SDOType getSDOType()
    {
      return s_type;
    }

    private void initType()
    {
      s_type = new SDOType("QPI_DropHandler");
      try
      {
        s_type.addAttribute(ATTR_OBJ_NAME, SDOType.STRING);
        s_type.addAttribute(ATTR_PROCESS_COPY, SDOType.STRING);
        s_type.addAttribute(ATTR_PROCESS_MOVE, SDOType.STRING);
      }
      catch (Exception e)
      {
        // not possible if all attribute names are valid
      }
    }

    public static class XMLParser implements IXMLParser
    {
      public DropHandler m_dropHandler = new DropHandler();

      /**
       * Reads all three attributes and finishes at once; the element has no children.
       */
      public int startElement(Attributes attrs) throws SAXException
      {
        m_dropHandler.m_objectName = attrs.getValue("object_name");
        m_dropHandler.m_processCopy = attrs.getValue("copy_process");
        m_dropHandler.m_processMove = attrs.getValue("move_process");
        return IXMLParser.FINISH_REQUEST;
      }

      public int startChild(String qName, Attributes attrs) throws SAXException
      {
        return IXMLParser.FINISH_REQUEST;
      }

      public void characters(char[] ch, int start, int length) throws SAXException {}

      public int endElement(String qName) throws SAXException
      {
        return IXMLParser.FINISH_REQUEST;
      }
    }

  }

  /**
   * Holds an optional PanelOperation and a template text with {name} placeholders, like the one
   * initialiseFromDataObject builds from expandable columns.
   */
  public static class ExpandInfo implements Serializable
  {
    public PanelOperation m_oper;
    public String m_template;
    private static SDOType s_type;

    private static final String ATTR_TEMPLATE = "AT";
    private static final String ATTR_OPER = "OP";

    public ExpandInfo()
    {
      if(s_type == null) {
        initType();
      }
    }

    public SDOType getSDOType()
    {
      return s_type;
    }

    public Vector getAttributesUsed()
    {
      // Returns the names found between braces by Utils.extractParameters, or null when there is
      // no template.
      return m_template == null? null : Utils.extractParameters(m_template, "{", "}");
    }

    public DataObject asDataObject()
    {
      DataObject dob = new SimpleDataObject(s_type);
      try {
        dob.setAttributeValue(ATTR_TEMPLATE, this.m_template);
        // A missing operation is written as null.
        if(m_oper != null){
          DataObject d = m_oper.asDataObject();
          dob.setAttributeValue(ATTR_OPER, new DataObject[]{d});
        }
        else{
          dob.setAttributeValue(ATTR_OPER, null);
        }
      } catch (Exception e) {}
      return dob;
    }

    /**
     * Attributes that cannot be read leave the fields as they were, and only the first operation
     * element is used.
     */
    public void fromDataObject(DataObject dob) throws DataObjectException
    {
      try{
        m_template = (String)dob.getAttributeValue(ATTR_TEMPLATE);
      } catch (InvalidParameterException e) {}

      try{
        DataObject[] d = (DataObject[])dob.getAttributeValue(ATTR_OPER);
        if(d != null && d.length > 0){
          m_oper = PanelOperation.initialiseFromDataObject(d[0]);
        }
      } catch (InvalidParameterException e) {}
    }

    /**
     * Copies through asDataObject and fromDataObject; an exception leaves an empty object.
     */
    public ExpandInfo deepCopy() {
      ExpandInfo ei = new ExpandInfo();
      try
      {
        ei.fromDataObject(this.asDataObject());
      }
      catch (Exception e){}
      return ei;
    }

    /**
     * Nested operation XML comes first, then the template as escaped text in a template child.
     */
    public String toXML(int ident, IXMLHelper helper) {
      StringBuffer buffer = new StringBuffer();
      Utils.identLine(ident, buffer);
      buffer.append("<");
      buffer.append(XMLParser.ELEMENT_TAG);
      buffer.append("> \r\n");
      if(m_oper != null) {
        buffer.append(m_oper.toXML(ident+2, helper));
      }
      if(m_template != null) {
        buffer.append("<template>");
        buffer.append(ParserUtils.toXMLString(m_template));
        buffer.append("</template>");
      }
      Utils.identLine(ident, buffer);
      buffer.append("</");
      buffer.append(XMLParser.ELEMENT_TAG);
      buffer.append(">");

      return buffer.toString();
    }

    private void initType()
    {
      s_type = new SDOType("QPI_ExpandInfo");
      try
      {
        s_type.addAttribute(ATTR_TEMPLATE, SDOType.STRING);
        s_type.addAttribute(ATTR_OPER, (new PanelOperation()).getSDOType());
      }
      catch (Exception e)
      {
        // not possible if all attribute names are valid
      }
    }

    public static class XMLParser extends AbstractXMLParser
    {
      public static final String ELEMENT_TAG = "expand_info";

      public ExpandInfo m_info = new ExpandInfo();

      /**
       * The expand_info element itself has no attributes to read.
       */
      public int startElement(Attributes attrs) throws SAXException
      {
        return IXMLParser.CONTINUE_REQUEST;
      }

      protected IXMLParser createSubParser(String qName, Attributes attrs)
      {
        if(qName.equalsIgnoreCase("operation"))
        {
          return new PanelOperation.XMLParser();
        }
        return null;
      }

      protected String getEndElement()
      {
        return ELEMENT_TAG;
      }

      protected void handleEndChild()
      {
        if(m_subParser instanceof PanelOperation.XMLParser) {
          m_info.m_oper = ((PanelOperation.XMLParser)m_subParser).m_oper;
        }
      }

      /**
       * Text is appended only while m_charBuffer is not null; of the children, only template is
       * declared as buffered.
       */
      public void characters(char[] ch, int start, int length) throws SAXException {
        if(m_charBuffer != null)
        {
          for(int i=start; i<start+length; i++)
          {
            m_charBuffer.append(ch[i]);
          }
        }
      }

      /**
       * The collected text becomes the template unchanged.
       */
      protected void handleCharBuffer(String qName){
        if(qName.equalsIgnoreCase("template")){
          m_info.m_template = m_charBuffer.toString();
        }
      }

      protected boolean supportsCharBuffer(String qName)
      {
        return qName.equalsIgnoreCase("template");
      }
    }

  }
}
