/*
 * Converts a report designer document into a JasperReports design and gathers the side data that
 * code running the report needs to feed it. toJasperDesign resets all per-conversion state, builds
 * the groups first and then each band. While a band is built, its cells call back into this helper
 * to register expressions, aggregate variables, subreports, tables, charts, styles and named
 * resources. Each expression is registered once in m_expressions, keyed by its text, evaluation
 * time and value class, and becomes a Jasper field ($F) or variable ($V) with a generated name. At
 * the end, the non-variable expressions and the collected sets are copied into an RDJasperDesign,
 * and the report's fields, variables and parameters are mirrored into the shared table dataset.
 */
package com.quarevan.shared.reportdesigner;

import com.quarevan.shared.domain.configuration.ConfigurationModelUtils;
import com.quarevan.shared.domain.configuration.elements.DataPresentationTemplate;
import com.quarevan.shared.domain.configuration.elements.DomainVersionHelper;
import com.quarevan.shared.domain.configuration.elements.EntityAttribute;
import com.quarevan.shared.domain.configuration.elements.EntityAttributeType;
import com.quarevan.shared.domain.configuration.elements.EntityGroup;
import com.quarevan.shared.domain.configuration.elements.IDocTemplateDefinition;
import com.quarevan.shared.domain.configuration.elements.IDomainVersion;
import com.quarevan.shared.domain.configuration.elements.IEntityDefinition;
import com.quarevan.shared.domain.configuration.elements.ITemplateContainer;
import com.quarevan.shared.domain.configuration.elements.Query;
import com.quarevan.shared.domain.configuration.elements.Rule;
import com.quarevan.shared.domain.operation.RuleUtils;
import com.quarevan.shared.reportdesigner.chart.ChartInfo;
import com.quarevan.shared.ruleparser.ASTAttributeIdentifier;
import com.quarevan.shared.ruleparser.ASTListFunction;
import com.quarevan.shared.ruleparser.ASTReservedWord;
import com.quarevan.shared.ruleparser.ASTSystemFunction;
import com.quarevan.shared.ruleparser.ASTTagStatement;
import com.quarevan.shared.ruleparser.IArithmeticNode;
import com.quarevan.shared.ruleparser.INode;
import com.quarevan.shared.ruleparser.IPredicateNode;
import com.quarevan.shared.utils.Duration;
import com.quarevan.shared.utils.Utils;
import com.quarevan.shared.xml.ILocaleProvider;

import java.awt.Image;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import net.sf.jasperreports.engine.JRBand;
import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRField;
import net.sf.jasperreports.engine.JRParameter;
import net.sf.jasperreports.engine.JRStyle;
import net.sf.jasperreports.engine.JRVariable;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.design.JRDesignBand;
import net.sf.jasperreports.engine.design.JRDesignDataset;
import net.sf.jasperreports.engine.design.JRDesignElement;
import net.sf.jasperreports.engine.design.JRDesignExpression;
import net.sf.jasperreports.engine.design.JRDesignField;
import net.sf.jasperreports.engine.design.JRDesignGroup;
import net.sf.jasperreports.engine.design.JRDesignParameter;
import net.sf.jasperreports.engine.design.JRDesignSection;
import net.sf.jasperreports.engine.design.JRDesignVariable;
import net.sf.jasperreports.engine.design.JasperDesign;
import net.sf.jasperreports.engine.type.CalculationEnum;
import net.sf.jasperreports.engine.type.OrientationEnum;
import net.sf.jasperreports.engine.type.PrintOrderEnum;
import net.sf.jasperreports.engine.type.ResetTypeEnum;
import net.sf.jasperreports.engine.type.WhenNoDataTypeEnum;

import org.openadaptor.util.DateHolder;
import org.openadaptor.util.DateTimeHolder;

/**
 * This class contains service methods that convert input RDDocument definition
 * into Jasper Report definition. Each call of toJasperDesign creates a new
 * JasperDesign object.
 */
public class JasperConverter implements IJasperBuilderHelper {
  /**
   * Names made by generateName always contain this postfix, and validateElementName rejects any
   * user name containing it, so a generated name never equals a user name that passed validation.
   */
  public static final String RESERVED_POSTFIX = "_BAS";
  /**
   * Chart variables are named with this prefix plus the chart number, e.g. BAS_CHART_FIELD0 for
   * the first chart of a conversion.
   */
  public static final String CHART_PREFIX = "BAS_CHART_FIELD";
  /**
   * Joined with a subreport's number to name the Object-typed field that carries that subreport's
   * parameter map, e.g. BAS_SUBREPORT_MAP_2.
   */
  public static final String SUBREPORT_MAP_FIELD = "BAS_SUBREPORT_MAP_";
  /**
   * Fixed rather than generated, so every NESTING_LEVEL reference in a document maps to one and
   * the same Jasper field.
   */
  public static final String NESTING_LEVEL_FIELD_NAME = "BAS_NESTING_LEVEL";

  // expressions registered with the current JasperDesign object
  // key is RDJasperExpressionKey
  private transient Hashtable m_expressions;
  // key is document group name
  private transient Hashtable m_groups;
  // collection of sub report infos - see SubreportInfo class
  private transient Vector m_subreportInfos;
  // vector of elements contained in tables
  private transient Vector<TableElementContainer> m_tables;
  // data set for data source for all tables
  private transient JRDesignDataset m_tableDataSet;

  // information that has been collected for the complete document
  // params that come from the objects operating with ASTReservedWord class
  // (parsed not as report object but as a special parameter)
  private transient HashSet m_params;
  // list of scriptlet - based system calculations
  // (complete information for the description in Jasper model)
  private transient HashSet m_scriptletInfos;
  // registered attribute paths
  private transient HashSet m_extraAttrPaths;
  // registered process names
  private transient HashSet m_procNames;
  // registered query names
  private transient HashSet m_queryNames;
  // registered document names
  private transient HashSet m_docNames;
  // registered presentation names
  private transient HashSet m_presNames;
  // charts, key is integer with chart number
  private transient Hashtable m_charts;
  // default values of locale strings used in the report
  private transient HashSet m_localeStrings;

  /**
   * Document of the current conversion; the helper methods read its domain version, bands, groups
   * and fonts.
   */
  private transient RDDocument m_doc;
  /**
   * Shared counter for the numeric suffix of generated names; it only grows while a name needs a
   * suffix.
   */
  private transient int m_exprCount;
  /**
   * Number given to the next chart; it is used both as the chart id and as the suffix of its
   * variable name.
   */
  private transient int m_chartCount;
  private transient JasperDesign m_design;
  /**
   * Name of the band that toJasperBand is converting at the moment.
   */
  private transient String m_curBand;
  /**
   * Template whose enclosing container decides which object or group the report iterates over (see
   * getIteratedObjectOrGroup).
   */
  private transient DataPresentationTemplate m_template;
  /**
   * May be null, in which case getLocaleString returns the default text unchanged.
   */
  private transient ILocaleProvider m_localeProvider;

  /**
   * Creates an instance of conversion utility
   * 
   * @param localeProvider
   *        (may be null) provider that converts locale string into locale
   *        value
   */
  public JasperConverter(ILocaleProvider localeProvider) {
    m_localeProvider = localeProvider;
  }

  /**
   * Each call replaces every piece of state below, so the helper methods always act on the most
   * recent conversion. Groups are converted before the bands because toJasperGroup fills m_groups,
   * and aggregate expressions in the bands look their evaluation group up there; an unknown group
   * name throws. A missing band name also throws, from toJasperBand.
   */
  public RDJasperDesign toJasperDesign(RDDocument doc, DataPresentationTemplate template)
      throws Exception {
    m_doc = doc;
    m_template = template;

    m_design = new JasperDesign();

    m_expressions = new Hashtable();
    m_groups = new Hashtable();
    m_subreportInfos = new Vector();
    m_tables = new Vector();
    m_tableDataSet = null;
    m_params = new HashSet();
    m_scriptletInfos = new HashSet();
    m_extraAttrPaths = new HashSet();
    m_procNames = new HashSet();
    m_queryNames = new HashSet();
    m_docNames = new HashSet();
    m_presNames = new HashSet();
    m_charts = new Hashtable();
    m_localeStrings = new HashSet();

    // Counters restart, so generated names such as Expr_BAS1 and chart ids such as 0 are numbered
    // again from the start in every conversion.
    m_exprCount = 0;
    m_chartCount = 0;

    // groups
    String[] groupNames = doc.getGroupNames();
    if (groupNames != null && groupNames.length > 0) {
      // The index is passed along so that toJasperGroup keys m_groups by the document's group
      // name, not by the Jasper name, in which spaces become underscores.
      for (int i = 0; i < groupNames.length; i++) {
        RDGroup rdGroup = doc.getGroup(groupNames[i]);
        if (rdGroup != null) {
          JRDesignGroup jrGroup = toJasperGroup(doc, rdGroup, i, m_expressions);
          m_design.addGroup(jrGroup);
        }
      }
    }
    // bands
    // title band
    JRBand titleBand = toJasperBand(doc, "Title", m_groups);
    m_design.setTitle(titleBand);

    // page header band
    JRBand pageHeaderBand = toJasperBand(doc, "Page header", m_groups);
    m_design.setPageHeader(pageHeaderBand);

    // column header band
    JRBand columnHeaderBand = toJasperBand(doc, "Column header", m_groups);
    m_design.setColumnHeader(columnHeaderBand);

    // details band
    JRBand detailsBand = toJasperBand(doc, "Details", m_groups);
    // A new design's detail section may already hold bands; they are removed so the section ends
    // up with just the converted detail band. Removing from the last index down keeps the
    // remaining indices valid.
    JRDesignSection section = (JRDesignSection) (m_design.getDetailSection());
    JRBand[] db = section.getBands();
    if (db != null) {
      for (int i = db.length - 1; i >= 0; i--)
        section.removeBand(i);
    }
    section.addBand(detailsBand);

    // page footer band
    JRBand pageFooterBand = toJasperBand(doc, "Page footer", m_groups);
    m_design.setPageFooter(pageFooterBand);

    // column footer band
    JRBand columnFooterBand = toJasperBand(doc, "Column footer", m_groups);
    m_design.setColumnFooter(columnFooterBand);

    // summary band
    JRBand summaryBand = toJasperBand(doc, "Summary", m_groups);
    m_design.setSummary(summaryBand);

    // page parameters
    m_design.setBottomMargin(doc.getBottomMargin());
    m_design.setTopMargin(doc.getTopMargin());
    m_design.setLeftMargin(doc.getLeftMargin());
    m_design.setRightMargin(doc.getRightMargin());
    m_design.setColumnCount(doc.getColumnNmb());
    m_design.setColumnSpacing(doc.getColumnSpacing());
    m_design.setColumnWidth(doc.getColumnWidth());
    // Any print order other than the document's horizontal constant becomes vertical.
    m_design.setPrintOrder(toJasperPrintOrder(doc.getPrintOrder()));
    m_design.setPageHeight(doc.getPageHeight());
    m_design.setPageWidth(doc.getPageWidth());
    m_design.setSummaryNewPage(doc.getSummaryBand().getPrintOnSeparatePage());
    m_design.setTitleNewPage(doc.getTitleBand().getPrintOnSeparatePage());
    m_design.setName("Report");
    m_design.setOrientation(OrientationEnum.PORTRAIT);
    // With an empty data source, Jasper still prints every section except detail, so headers,
    // footers and the summary appear.
    m_design.setWhenNoDataType(WhenNoDataTypeEnum.ALL_SECTIONS_NO_DETAIL);
    RDJasperDesign result = new RDJasperDesign(m_design);

    // Only expressions that Jasper fields stand for are handed on, because code outside Jasper
    // must supply their values. Variables are computed by Jasper itself and are left out; this is
    // the m_isVariable flag.
    Iterator iter = m_expressions.entrySet().iterator();
    while (iter.hasNext()) {
      Map.Entry entry = (Map.Entry) iter.next();
      RDJasperExpression value = (RDJasperExpression) entry.getValue();
      // only non-variable expressions are put into hashtable
      if (!value.m_isVariable) {
        RDJasperExpressionKey key = (RDJasperExpressionKey) entry.getKey();
        // Each entry keeps the source text, whether it is a predicate and whether it was
        // registered with an explicit value class.
        result.m_expressions.put(value.m_name, new DataPresentationTemplate.ReportExpression(
            key.m_exprText, value.m_isPredicate, value.m_forCalcs));
      }
    }

    // Empty collections are turned into null, so consumers only need a null check to see that
    // nothing was registered.
    result.m_subreportInfos = m_subreportInfos.size() > 0 ? m_subreportInfos : null;
    result.m_params = m_params.size() > 0 ? m_params : null;
    result.m_scriptletInfos = m_scriptletInfos.size() > 0 ? m_scriptletInfos : null;
    result.m_extraAttrPaths = m_extraAttrPaths.size() > 0 ? m_extraAttrPaths : null;
    result.m_procNames = m_procNames.size() > 0 ? m_procNames : null;
    result.m_queryNames = m_queryNames.size() > 0 ? m_queryNames : null;
    result.m_docNames = m_docNames.size() > 0 ? m_docNames : null;
    result.m_presNames = m_presNames.size() > 0 ? m_presNames : null;
    result.m_charts = m_charts.size() > 0 ? m_charts : null;
    result.m_localeStrings = m_localeStrings.size() > 0 ? m_localeStrings : null;
    result.m_tables = m_tables.size() > 0 ? m_tables : null;

    // pass report expressions to the table containers
    if (result.m_tables != null) {
      for (TableElementContainer tec : result.m_tables) {
        tec.setReportExpressions(result.m_expressions);
      }
    }

    // put all fields,variables, etc to the data set that serves a data source
    // for all tables
    if (m_tableDataSet != null) {
      JRField[] fields = m_design.getFields();
      if (fields != null) {
        for (int i = 0; i < fields.length; i++) {
          try {
            m_tableDataSet.addField(fields[i]);
          } catch (Exception ex) {
          }
        }
      }
      JRVariable[] variables = m_design.getVariables();
      if (variables != null) {
        for (int i = 0; i < variables.length; i++) {
          // the data set has none of the report's groups, so variables reset by one stay out
          if (variables[i].getResetTypeValue() == ResetTypeEnum.GROUP)
            continue;
          try {
            m_tableDataSet.addVariable((JRDesignVariable) variables[i]);
          } catch (Exception ex) {
          }
        }
      }
      JRParameter[] params = m_design.getParameters();
      if (params != null) {
        for (int i = 0; i < params.length; i++) {
          try {
            m_tableDataSet.addParameter(params[i]);
          } catch (Exception ex) {
          }
        }
      }
    }

    return result;
  }

  /**
   * Returns the design of the most recent conversion, or null if toJasperDesign has never run.
   */
  public JasperDesign getJasperDesign() {
    return m_design;
  }

  /**
   * Public entry point with no explicit value class: plain fields default to String, while
   * aggregates take the class of their variable.
   */
  public RDFormattedExpression getDesignExpression(String exprText,
                                                   EvaluationTime et,
                                                   String name,
                                                   boolean checkIfPicture) throws Exception {
    return getDesignExpression(exprText, et, null, name, checkIfPicture);
  }

  /**
   * Each call adds a new container numbered by its position and a JRDataSource parameter named
   * after it; e.g. the second table gets number 1 and parameter TABLE_DATASOURCE_1. All tables
   * share the one dataset named TABLESET.
   */
  public TableElementInfo registerTableElement(RDTableCell cell) throws Exception {
    TableElementInfo info = new TableElementInfo();

    TableElementContainer table = new TableElementContainer(cell.getQuery(), m_tables.size());
    m_tables.add(table);

    // create datasource parameter
    JRDesignParameter dataSourceParam = new JRDesignParameter();
    dataSourceParam.setName(getTableDataSourceParamName(table));
    dataSourceParam.setValueClass(JRDataSource.class);
    m_design.addParameter(dataSourceParam);

    // dependent artefacts
    // data source expression
    info.m_dataSourceExpression = new JRDesignExpression();
    info.m_dataSourceExpression.setText("$P{" + dataSourceParam.getName() + "}");

    // data set
    info.m_dataSetName = "TABLESET";
    // The dataset is created once per conversion. It stays empty here and gets its fields,
    // variables and parameters at the end of toJasperDesign, after every band has registered its
    // expressions.
    if (m_tableDataSet == null) {
      m_tableDataSet = new JRDesignDataset(false);
      m_tableDataSet.setName(info.m_dataSetName);
      m_design.addDataset(m_tableDataSet);
    }

    return info;
  }

  /**
   * A style that cannot be added, for instance because its name is already in the design, only
   * produces a stack trace, and conversion goes on.
   */
  public void registerStyle(JRStyle style) {
    try {
      m_design.addStyle(style);
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  /**
   * Parses the expression and classifies it by its variable node. With no such node it becomes a
   * field. An aggregate becomes a Jasper variable, unless it aggregates over the database, in
   * which case it becomes a field. A reserved word becomes either a direct reference to a built-in
   * variable, a counting variable or the nesting-level field. Equal keys reuse the earlier
   * expression; otherwise a new named field or variable is added to the design. getAttribute asks
   * for the entity attribute to be resolved so that picture types can be detected.
   */
  private RDFormattedExpression getDesignExpression(String exprText,
                                                    EvaluationTime et,
                                                    Class valueClass,
                                                    String elementName,
                                                    boolean getAttribute) throws Exception {
    ExpressionInfo exprInfo = validateReportArithmeticExpression(exprText);
    RDJasperExpressionKey rdExprKey = null;
    RDFormattedVariable variable = null;
    String name = null;

    // Special reserved-word parameters are collected for the whole document and passed on in
    // RDJasperDesign.m_params.
    if (exprInfo.m_params != null)
      m_params.addAll(exprInfo.m_params);

    if (exprInfo.m_varNode == null) {
      // non-variable expression
      rdExprKey = new RDJasperExpressionKey(exprText, null, valueClass == null ? String.class
          : valueClass);
    } else if (exprInfo.m_varNode instanceof ASTListFunction) {
      ASTListFunction lf = (ASTListFunction) exprInfo.m_varNode;
      // Without an evaluation time, the choice is made by iterateOverDatabase. A database
      // aggregate is keyed with no evaluation time and becomes a plain field whose value is
      // supplied from outside Jasper.
      boolean database = et == null ? iterateOverDatabase(lf) : et.m_databaseAggregation;

      if (!database) {
        // The variable is built before the reuse check below, so its attribute field and any
        // filter predicate are registered even when an equal key already exists.
        variable = toJasperVariable(lf,
            et,
            m_expressions,
            m_groups,
            m_doc.getDomainVersion(),
            exprInfo.m_presentationFormat);
        // Evaluation time is part of the key, so the same aggregate text evaluated per group and
        // per report yields two separate variables.
        rdExprKey = new RDJasperExpressionKey(exprText, et,
            valueClass == null ? variable.m_variable.getValueClass() : valueClass);
      } else {
        rdExprKey = new RDJasperExpressionKey(exprText, null, valueClass == null ? String.class
            : valueClass);
      }
    } else if (exprInfo.m_varNode instanceof ASTReservedWord) {
      ASTReservedWord rw = (ASTReservedWord) exprInfo.m_varNode;
      String varName = rw.getReservedWord();
      boolean isNumberOfPages = varName.equalsIgnoreCase("NUMBER_OF_PAGES");

      if (isNumberOfPages) {
        // NUMBER_OF_PAGES is mapped to Jasper's PAGE_NUMBER built-in and returned below without
        // registration; the caller's evaluation time decides whether it shows the current page or
        // the page count.
        varName = "PAGE_NUMBER";
      } else if (varName.equalsIgnoreCase("ELEMENT_COUNT")
          || varName.equalsIgnoreCase("ELEMENT_COUNTER")) {
        // Element counters become a COUNT variable with its own reset rules, keyed with the
        // evaluation time, so each distinct reset yields its own variable.
        variable = toJasperReportCountVariable(varName, et, m_groups);
        rdExprKey = new RDJasperExpressionKey(exprText, et, variable.m_variable.getValueClass());
      } else if (varName.equalsIgnoreCase("NESTING_LEVEL")) {
        // Clearing varName skips the built-in branch below, and the fixed name makes every
        // nesting-level use share a single Integer field.
        varName = null;
        name = NESTING_LEVEL_FIELD_NAME;
        valueClass = Integer.class;
        rdExprKey = new RDJasperExpressionKey(exprText, null, Integer.class);
      }

      // Reached for NUMBER_OF_PAGES and for any reserved word other than the three handled above;
      // those return a direct $V reference to the Jasper built-in variable of that name, and
      // nothing is added to the design.
      if (isNumberOfPages || variable == null) {
        // one of built-in variables
        if (varName != null) {
          JRDesignExpression expr = new JRDesignExpression();
          expr.setText("$V{" + varName + "}");
          return new RDFormattedExpression(expr, null, null);
        }
      }
    } else {
      // validateReportArithmeticExpression itself sets m_varNode only to an aggregate or a
      // reserved word, so this is reached only with an ExpressionInfo holding some other kind of
      // node.
      throw new Exception("Unrecognized expression for variable "
          + exprInfo.m_varNode.toFullForm());
    }

    // Reuse: an equal key (same text, evaluation time and class) returns the expression object
    // made the first time.
    RDJasperExpression rdExpr = (RDJasperExpression) m_expressions.get(rdExprKey);
    if (rdExpr != null)
      return rdExpr.m_jrExpression;

    // need to create new
    if (name == null)
      name = generateName(elementName);

    RDFormattedExpression expr = new RDFormattedExpression(new JRDesignExpression(), null, name);

    if (variable != null) {
      // Marked as a variable, so the expression is left out of result.m_expressions. forCalcs is
      // true only when the caller passed an explicit value class.
      rdExpr = new RDJasperExpression(name, false, true, valueClass != null, expr);
      variable.m_variable.setName(name);
      m_design.addVariable(variable.m_variable);
      expr.m_jrExpression.setText("$V{" + name + "}");
      expr.m_presentationFormat = variable.m_presentationFormat;
    } else {
      rdExpr = new RDJasperExpression(name, false, false, valueClass != null, expr);
      // The resolved attribute is kept on the returned expression, so callers can use it as well
      // as the picture check below.
      if (getAttribute)
        expr.m_attr = RuleUtils.getEntityAttribute(exprInfo.m_node, m_doc.getDomainVersion());

      JRDesignField jrField = new JRDesignField();
      jrField.setName(name);

      // A field is typed Image when the attribute has a picture type, the expression is a
      // SCALE_IMAGE call, or an HTML text attribute is shown with the html format.
      if ((expr.m_attr != null && EntityAttributeType.isPictureType(expr.m_attr.getType()))
          || isImage(exprInfo, expr.m_attr)) {
        jrField.setValueClass(Image.class);
        expr.m_isImage = true;
      } else {
        jrField.setValueClass(valueClass == null ? String.class : valueClass);
      }
      m_design.addField(jrField);
      expr.m_jrExpression.setText("$F{" + name + "}");
    }

    m_expressions.put(rdExprKey, rdExpr);

    return expr;
  }

  /**
   * Returns null when the rule has no condition, so callers must treat null as "no condition".
   */
  public RDFormattedExpression getDesignExpression(Rule rule) throws Exception {
    // If there is no condition, no expression is created
    IPredicateNode condition = RuleUtils.getCondition(rule, m_doc.getDomainVersion(), null);
    if (condition == null)
      return null;

    return getDesignExpression(condition);
  }

  /**
   * Predicates always become Boolean fields, keyed with no evaluation time, so the same condition
   * text used in several places shares one field. They never become variables, and their
   * m_isPredicate flag is set.
   */
  public RDFormattedExpression getDesignExpression(IPredicateNode pNode) throws Exception {
    String exprText = pNode.toFullForm();
    ExpressionInfo exprInfo = validateReportPredicateExpression(pNode);
    if (exprInfo.m_params != null)
      m_params.addAll(exprInfo.m_params);

    RDJasperExpressionKey rdExprKey = new RDJasperExpressionKey(exprText, null, Boolean.class);
    RDJasperExpression rdExpr = (RDJasperExpression) m_expressions.get(rdExprKey);
    if (rdExpr != null)
      return rdExpr.m_jrExpression;

    // need to create new
    String name = generateName(null);
    RDFormattedExpression expr = new RDFormattedExpression(new JRDesignExpression(), null, name);
    rdExpr = new RDJasperExpression(name, true, false, false, expr);

    JRDesignField jrField = new JRDesignField();
    jrField.setName(name);
    jrField.setValueClass(Boolean.class);
    m_design.addField(jrField);
    expr.m_jrExpression.setText("$F{" + name + "}");

    m_expressions.put(rdExprKey, rdExpr);

    return expr;
  }

  /**
   * Each call adds a new report-level variable with SYSTEM calculation, so Jasper does not compute
   * it and its value must be assigned from outside, guided by the recorded info. Calls are not
   * merged: two calls make two variables, even though an equal info is stored only once in the
   * set.
   */
  public JRDesignExpression getScriptletExpression(SystemCalculationInfo info,
                                                   String elemName,
                                                   Class valueClass) throws Exception {
    m_scriptletInfos.add(info);

    JRDesignVariable var = new JRDesignVariable();
    String varName = generateName(elemName);
    var.setName(varName);
    var.setCalculation(CalculationEnum.SYSTEM);
    var.setValueClass(valueClass);

    var.setResetType(ResetTypeEnum.REPORT);
    m_design.addVariable(var);

    JRDesignExpression expr = new JRDesignExpression();
    expr.setText("$V{" + varName + "}");

    return expr;
  }

  /**
   * The chart is numbered from m_chartCount and filed under that number. The aggregate expressions
   * of its axes and attribute series are registered as Jasper variables, and their names are
   * written back into the chart info. It then returns a reference to a new SYSTEM Image variable
   * whose value is not computed by Jasper; e.g. the first chart gets id 0 and variable
   * BAS_CHART_FIELD0.
   */
  public JRDesignExpression getChartExpression(ChartInfo chart) throws Exception {
    // mapping chart id to chart info
    chart.setId(m_chartCount);
    m_charts.put(new Integer(m_chartCount), chart);

    // data source expressions for axis
    ChartInfo.ChartDataSourceInfo xcds = chart.getXDataSourceInfo();
    if (xcds != null) {
      String varName = registerChartDataSourceExpression(xcds.m_tagExpression, xcds.m_evTime);
      if (varName != null)
        xcds.m_variableName = varName;
    }
    ChartInfo.ChartDataSourceInfo ycds = chart.getYDataSourceInfo();
    if (ycds != null) {
      String varName = registerChartDataSourceExpression(ycds.m_tagExpression, ycds.m_evTime);
      if (varName != null)
        ycds.m_variableName = varName;
    }
    // data source exressions for series
    ChartInfo.SeriesInfo info = chart.getSeriesInfo();
    if (info != null) {
      if (info.m_attrSeries != null) {
        Iterator iter = info.m_attrSeries.iterator();
        while (iter.hasNext()) {
          ChartInfo.AttributeSeries as = (ChartInfo.AttributeSeries) iter.next();
          String varName = registerChartDataSourceExpression(as.m_expr, as.m_evTime);
          if (varName != null)
            as.m_variableName = varName;
        }
      }
    }

    // creating data source variable expression
    String name = CHART_PREFIX + m_chartCount++;
    JRDesignVariable chartVar = new JRDesignVariable();
    chartVar.setName(name);
    chartVar.setCalculation(CalculationEnum.SYSTEM);
    chartVar.setValueClass(Image.class);
    // Reset type NONE: the variable is not reset to an initial value at any group, page or report
    // boundary.
    chartVar.setResetType(ResetTypeEnum.NONE);
    m_design.addVariable(chartVar);

    JRDesignExpression expr = new JRDesignExpression();
    expr.setText("$V{" + name + "}");

    return expr;
  }

  /**
   * Returns null for a null text or for any expression that is not an aggregate, leaving the
   * info's variable name as it was. Unlike getDesignExpression it never consults
   * iterateOverDatabase, so an aggregate here always becomes a Jasper variable. An equal key
   * already registered returns the existing name; a new one gets a generated Expr_BAS name.
   */
  private String registerChartDataSourceExpression(String tagExpression, EvaluationTime evTime)
      throws Exception {
    if (tagExpression == null)
      return null;
    String variableName = null;

    ExpressionInfo exprInfo = validateReportArithmeticExpression(tagExpression);
    if (exprInfo.m_varNode instanceof ASTListFunction) {
      ASTListFunction lf = (ASTListFunction) exprInfo.m_varNode;
      RDFormattedVariable variable = toJasperVariable(lf,
          evTime,
          m_expressions,
          m_groups,
          m_doc.getDomainVersion(),
          exprInfo.m_presentationFormat);
      RDJasperExpressionKey rdExprKey = new RDJasperExpressionKey(tagExpression,
          evTime,
          variable.m_variable.getValueClass());

      RDJasperExpression rdExpr = (RDJasperExpression) m_expressions.get(rdExprKey);
      if (rdExpr != null)
        return rdExpr.m_name;

      // need to create new
      variableName = generateName(null);
      RDFormattedExpression expr = new RDFormattedExpression(new JRDesignExpression(),
          null,
          variableName);
      rdExpr = new RDJasperExpression(variableName, false, true, false, expr);

      variable.m_variable.setName(variableName);
      m_design.addVariable(variable.m_variable);
      expr.m_jrExpression.setText("$V{" + variableName + "}");
      expr.m_presentationFormat = variable.m_presentationFormat;
      m_expressions.put(rdExprKey, rdExpr);
    }

    return variableName;
  }

  /**
   * The key is the group name as it appears in the document, not the Jasper name with spaces
   * replaced by underscores; returns null if no such group was converted.
   */
  public JRDesignGroup getGroup(String groupName) {
    return (JRDesignGroup) m_groups.get(groupName);
  }

  /**
   * Returns null when the document maps the band name to something other than a group, such as an
   * ordinary band.
   */
  public JRDesignGroup getGroupByBandName(String bandName) {
    Object o = m_doc.getBandOrGroup(bandName);

    if (o instanceof RDGroup)
      return getGroup(((RDGroup) o).getName());

    return null;
  }

  /**
   * Linear search through the document's available fonts by exact name; returns null when none
   * matches.
   */
  public RDFont getDocumentFont(String fontName) {
    HashSet availableFonts = m_doc.getAvailableFonts();
    Iterator iter = availableFonts.iterator();
    while (iter.hasNext()) {
      RDFont rdFont = (RDFont) iter.next();
      if (rdFont.m_fontName.equals(fontName))
        return rdFont;
    }

    return null;
  }

  /**
   * Works on a deep copy numbered by the count of subreports registered so far. It adds a data
   * source parameter, a report parameter and a map field to the design, and returns expressions
   * referring to them. E.g. the third subreport gets SUBREPORT_DATASOURCE_2, SUBREPORT_REPORT_2
   * and field BAS_SUBREPORT_MAP_2.
   */
  public SubreportExpressions getSubreportExpressions(DataPresentationTemplate.SubreportInfo info)
      throws Exception {
    SubreportExpressions se = new SubreportExpressions();
    DataPresentationTemplate.SubreportInfo copy = info.deepCopy();
    // The number is set before the copy is added, so it always equals the copy's index in
    // m_subreportInfos.
    copy.m_nmb = m_subreportInfos.size();

    // create datasource parameter
    JRDesignParameter dataSourceParam = new JRDesignParameter();
    dataSourceParam.setName(getSubreportDataSourceParamName(copy));
    dataSourceParam.setValueClass(JRDataSource.class);
    m_design.addParameter(dataSourceParam);

    // create report parameter
    JRDesignParameter reportParam = new JRDesignParameter();
    reportParam.setName(getSubreportReportParamName(copy));
    reportParam.setValueClass(JasperReport.class);
    m_design.addParameter(reportParam);

    // create return data for: data source expression
    se.m_dataSourceExpression = new JRDesignExpression();
    se.m_dataSourceExpression.setText("$P{" + dataSourceParam.getName() + "}");

    // report expression
    se.m_reportExpression = new JRDesignExpression();
    se.m_reportExpression.setText("$P{" + reportParam.getName() + "}");

    // parameters expression
    se.m_mapExpression = new JRDesignExpression();
    String mapExprName = getSubreportParamsMapFieldName(copy);
    se.m_mapExpression.setText("$F{" + mapExprName + "}");
    JRDesignField jrField = new JRDesignField();
    jrField.setName(mapExprName);
    jrField.setValueClass(Object.class);
    m_design.addField(jrField);

    // parameters for subreport
    // parameters need to be converted to expressions
    HashMap paramExprs = null;
    if (info.m_params != null) {
      paramExprs = new HashMap();
      Iterator iter = info.m_params.entrySet().iterator();
      while (iter.hasNext()) {
        Map.Entry entry = (Map.Entry) iter.next();
        // Each parameter value is report expression text and is registered like any other
        // expression, with no evaluation time. The copy then maps each parameter name to the
        // generated field or variable name rather than to the text.
        RDFormattedExpression expr = getDesignExpression((String) entry.getValue(), null, null,
            false);
        paramExprs.put(entry.getKey(), expr.m_name);
      }
    }
    // Stays null when the source info had no parameters.
    copy.m_params = paramExprs;

    // subreport info
    m_subreportInfos.add(copy);

    return se;
  }

  public void registerPresentationName(String presName) {
    m_presNames.add(presName);
  }

  public void registerAttributePath(String path) {
    m_extraAttrPaths.add(path);
  }

  public void registerProcessName(String procName) {
    m_procNames.add(procName);
  }

  public void registerQueryName(String queryName) {
    m_queryNames.add(queryName);
  }

  public void registerDocumentName(String docName) {
    m_docNames.add(docName);
  }

  public int getLocation(String bandName) {
    return m_doc.getLocation(bandName);
  }

  /**
   * Records the default text, so the full set of locale strings used by the report is passed on,
   * and returns it translated with a null first argument to the provider when one exists.
   */
  public String getLocaleString(String defaultValue) {
    m_localeStrings.add(defaultValue);
    return (m_localeProvider == null ? defaultValue : m_localeProvider.getString(null, defaultValue));
  }

  public static String getSubreportDataSourceParamName(DataPresentationTemplate.SubreportInfo info) {
    return "SUBREPORT_DATASOURCE_" + info.m_nmb;
  }

  public static String getSubreportReportParamName(DataPresentationTemplate.SubreportInfo info) {
    return "SUBREPORT_REPORT_" + info.m_nmb;
  }

  public static String getSubreportParamsMapFieldName(DataPresentationTemplate.SubreportInfo info) {
    return SUBREPORT_MAP_FIELD + info.m_nmb;
  }

  public static String getTableDataSourceParamName(TableElementContainer table) {
    return "TABLE_DATASOURCE_" + table.getNumber();
  }

  /**
   * True only when the report iterates over some object or group and the aggregated attribute's
   * object is not related to it, meaning the aggregate cannot run over the report's own rows. E.g.
   * a template over an entity A aggregating an attribute of an unrelated entity B returns true.
   * With no iterated object, or with related objects, it returns false.
   */
  public boolean iterateOverDatabase(ASTListFunction expression) {
    ASTAttributeIdentifier attrId = expression.getAttributeIdentifier();
    String objName = Utils.getObjectName(attrId.getAttributePath());
    String iterated = getIteratedObjectOrGroup();
    if (iterated != null
        && !new DomainVersionHelper(m_doc.getDomainVersion()).areRelated(objName, iterated))
      return true;
    else
      return false;
  }

  /**
   * Looks for the nearest ITemplateContainer above the template. An entity group or entity
   * definition yields its own name, a document template yields the object its template query runs
   * on, and anything else, or a template without a query, yields null.
   */
  public String getIteratedObjectOrGroup() {
    ITemplateContainer container = (ITemplateContainer) ConfigurationModelUtils.getParentByClass(
        m_template,
        ITemplateContainer.class);

    if (container instanceof EntityGroup || container instanceof IEntityDefinition) {
      return container.getName();
    } else if (container instanceof IDocTemplateDefinition) {
      IDocTemplateDefinition tdef = (IDocTemplateDefinition) container;
      Query q = new DomainVersionHelper(m_doc.getDomainVersion()).getTemplateQuery(tdef);
      if (q != null) {
        return q.getQueryOnName();
      }
    }

    return null;
  }

  /**
   * Throws when the text does not parse to a tag statement or has no arithmetic part. An aggregate
   * or a reserved word that is a report expression at the top level returns at once with that node
   * as the variable node and no parameters. Otherwise the root node and the nodes returned by
   * getChildArithmeticNodes are checked for special reserved words. The parameter collection is
   * null when none are found.
   */
  public static ExpressionInfo validateReportArithmeticExpression(String exprText)
      throws Exception {
    ASTTagStatement tagStmt = RuleUtils.getTagStatement(exprText);
    if (tagStmt == null)
      throw new Exception("Invalid format of the expression " + exprText);

    IArithmeticNode arNode = tagStmt.getArithmeticNode();
    if (arNode == null)
      throw new Exception("Invalid format of the expression " + exprText);

    Vector params = new Vector();

    if (arNode instanceof ASTListFunction) {
      return new ExpressionInfo(arNode, (ASTListFunction) arNode, null, tagStmt.getFormat());
    } else if (arNode instanceof ASTReservedWord && ((ASTReservedWord) arNode).isReportExpression()) {
      return new ExpressionInfo(arNode, arNode, null, tagStmt.getFormat());
    }

    // non-variable expression
    // find special parameters
    checkNode(arNode, params, exprText);
    Collection children = arNode.getChildArithmeticNodes();
    if (children != null) {
      Iterator iter = children.iterator();
      while (iter.hasNext()) {
        IArithmeticNode an = (IArithmeticNode) iter.next();
        checkNode(an, params, exprText);
      }
    }

    return new ExpressionInfo(arNode, null, params.size() == 0 ? null : params, tagStmt.getFormat());
  }

  /**
   * Like the arithmetic check, but for conditions: there is never a variable node or format, and
   * only the nodes returned by getChildArithmeticNodes are checked for special parameters.
   */
  public static ExpressionInfo validateReportPredicateExpression(IPredicateNode pNode)
      throws Exception {
    Vector params = new Vector();
    String exprText = pNode.toFullForm();

    // find special parameters
    Collection children = pNode.getChildArithmeticNodes();
    if (children != null) {
      Iterator iter = children.iterator();
      while (iter.hasNext()) {
        IArithmeticNode an = (IArithmeticNode) iter.next();
        checkNode(an, params, exprText);
      }
    }

    return new ExpressionInfo(pNode, null, params.size() == 0 ? null : params, null);
  }

  /**
   * Validates if element's name corresponds to naming rules of the report.
   * Names cannot include _BAS postfix (as it is reserved for system use) and
   * cannot include blank space.
   */
  public static void validateElementName(String name) throws Exception {
    if (name.indexOf(RESERVED_POSTFIX) >= 0)
      throw new Exception("This name is reserved for system use. Please enter different name");

    if (name.trim().indexOf(" ") >= 0)
      throw new Exception("Name of the element should not contain space symbols");
  }

  private static void checkNode(IArithmeticNode an, Vector params, String exprText)
      throws Exception {
    // The same word may be added more than once; callers add the collection to a HashSet, which
    // removes duplicates.
    if (an instanceof ASTReservedWord) {
      ASTReservedWord rw = (ASTReservedWord) an;
      String w = rw.getReservedWord();

      // special reserved words that are not report expressions
      // (or the nesting level) are collected as parameters
      if ((!rw.isReportExpression() || w.equals("NESTING_LEVEL")) && rw.m_isSpecial) {
        params.add(w);
      }
    }
  }

  /**
   * True for a top-level SCALE_IMAGE system function, or for an HTML text attribute shown with the
   * "html" format, compared without regard to case.
   */
  private static boolean isImage(ExpressionInfo exprInfo, EntityAttribute ea) {
    // special service function returning image
    if (exprInfo.m_node instanceof ASTSystemFunction) {
      ASTSystemFunction asf = (ASTSystemFunction) exprInfo.m_node;
      return asf.getFunctionName().equalsIgnoreCase("SCALE_IMAGE");
    } else if (ea != null && ea.getTextType() == EntityAttribute.TEXT_TYPE_HTML
        && exprInfo.m_presentationFormat != null && exprInfo.m_presentationFormat.equalsIgnoreCase("html")) {
      return true;
    }

    return false;
  }

  /**
   * Maps the aggregate function to a Jasper calculation; a name that is not one of the five
   * handled becomes NOTHING. COUNT is always Integer; any other function takes its type from the
   * attribute, which must exist, be primitive and not a reference, and be one of the listed
   * classes, or it throws. Date holders become Date and Duration becomes Long. Reset type, reset
   * group and initial value are set only when an evaluation time is given.
   */
  private RDFormattedVariable toJasperVariable(ASTListFunction aggregate,
                                               EvaluationTime et,
                                               Hashtable expressions,
                                               Hashtable groups,
                                               IDomainVersion domainVersion,
                                               String presentationFormat) throws Exception {
    JRDesignVariable jrVariable = new JRDesignVariable();
    String functionName = aggregate.getAggregateFunction();
    Class clazz = null;
    CalculationEnum calc = CalculationEnum.NOTHING;

    if (functionName.equals("AVG")) {
      calc = CalculationEnum.AVERAGE;
    } else if (functionName.equals("COUNT")) {
      calc = CalculationEnum.COUNT;
      clazz = Integer.class;
    } else if (functionName.equals("MAX")) {
      calc = CalculationEnum.HIGHEST;
    } else if (functionName.equals("MIN")) {
      calc = CalculationEnum.LOWEST;
    } else if (functionName.equals("SUM")) {
      calc = CalculationEnum.SUM;
    }

    jrVariable.setCalculation(calc);

    ASTAttributeIdentifier attrId = aggregate.getAttributeIdentifier();
    EntityAttribute ea = null;

    // Only COUNT has its class set at this point, so every other function has to resolve the
    // attribute to find one.
    if (clazz == null) {
      ea = RuleUtils.getEntityAttribute(attrId, domainVersion);

      if (ea != null && !ea.isReference() && ea.getType().isPrimitive()) {
        clazz = ea.classForType();
      } else {
        throw new Exception("Attribute " + attrId.getAttributePath()
            + " is of the type that cannot be used in aggregate expression");
      }
    }

    if (clazz == null
        || (!clazz.equals(Double.class)
            && !clazz.equals(Long.class)
            && !clazz.equals(Integer.class)
            && !clazz.equals(Float.class)
            && !clazz.equals(Duration.class)
            && !clazz.equals(DateHolder.class)
            && !clazz.equals(DateTimeHolder.class) && !clazz.equals(String.class))) {
      throw new Exception("Attribute " + (ea == null ? "" : ea.getName())
          + " is of the type that cannot be used in aggregate expression");
    }

    // An explicit format in the expression wins; otherwise the attribute's own format is used, and
    // COUNT, which has no attribute, gets none.
    String formatStr = presentationFormat == null ? (ea == null ? null : ea.getFormat())
        : presentationFormat;

    if (clazz.equals(DateHolder.class) || clazz.equals(DateTimeHolder.class)) {
      clazz = Date.class;
    } else if (clazz.equals(Duration.class)) {
      clazz = Long.class;
    }

    JRDesignExpression filterExpr = null;
    IPredicateNode condition = aggregate.getPredicate();
    if (condition != null) {
      // The filter predicate becomes a Boolean field of its own, registered like any other
      // predicate.
      filterExpr = getDesignExpression(condition).m_jrExpression;
    }

    if (calc == CalculationEnum.COUNT) {
      JRDesignExpression expr = new JRDesignExpression();
      if (filterExpr == null) {
        // For COUNT only whether the value is null matters, so a constant is enough; with a
        // filter, the expression gives null wherever the predicate is false.
        expr.setText("new Integer (0)");
      } else {
        expr.setText(filterExpr.getText() + "== false ? null : new Integer (0)");
      }
      jrVariable.setExpression(expr);
    } else {
      // The aggregated attribute is registered as its own field with the variable's class, so that
      // field is flagged forCalcs. The filtered form gives null wherever the predicate is false.
      RDFormattedExpression varExpression = getDesignExpression(attrId.toFullForm(),
          null,
          clazz,
          null,
          false);
      if (filterExpr == null) {
        jrVariable.setExpression(varExpression.m_jrExpression);
      } else {
        JRDesignExpression expr = new JRDesignExpression();
        expr.setText(filterExpr.getText() + "== false ? null : " + varExpression.m_jrExpression.getText());
        jrVariable.setExpression(expr);
      }
    }

    if (et != null) {
      // reset according to evaluation time
      jrVariable.setResetType(et.toJasperVariableResetTime());

      if (et.m_evaluationGroup != null) {
        JRDesignGroup group = (JRDesignGroup) groups.get(et.m_evaluationGroup);

        if (group != null) {
          jrVariable.setResetGroup(group);
        } else {
          throw new Exception("Invalid group name " + et.m_evaluationGroup
              + " in aggregate expression " + aggregate.toFullForm());
        }
      }

      // getInitialisationExpression has no text for Date, so a date MIN or MAX with an evaluation
      // time throws here, while the same aggregate without an evaluation time does not.
      JRDesignExpression initExpression = new JRDesignExpression();
      String initExprText = getInitialisationExpression(clazz);
      if (initExprText != null) {
        initExpression.setText(initExprText);
      } else {
        throw new Exception("Invalid attribute type in aggregate expression "
            + aggregate.toFullForm());
      }
      jrVariable.setInitialValueExpression(initExpression);
    }

    jrVariable.setSystemDefined(false);
    jrVariable.setValueClass(clazz);

    return new RDFormattedVariable(jrVariable, formatStr);
  }

  /**
   * Counts rows: the expression is a constant 1 and the initial value is 0. The reset follows the
   * evaluation time and its group, which must exist in m_groups or it throws; without an
   * evaluation time the count runs over the whole report.
   */
  private RDFormattedVariable toJasperReportCountVariable(String varName,
                                                   EvaluationTime et,
                                                   Hashtable groups) throws Exception {
    JRDesignVariable jrVariable = new JRDesignVariable();

    jrVariable.setCalculation(CalculationEnum.COUNT);
    jrVariable.setValueClass(Integer.class);

    JRDesignExpression expression = new JRDesignExpression();
    expression.setText("new Integer(1)");
    jrVariable.setExpression(expression);

    expression = new JRDesignExpression();
    expression.setText("new Integer(0)");
    jrVariable.setInitialValueExpression(expression);

    if (et != null) {
      jrVariable.setResetType(et.toJasperVariableResetTime());
      if (et.m_evaluationGroup != null) {
        JRDesignGroup group = (JRDesignGroup) groups.get(et.m_evaluationGroup);
        if (group != null) {
          jrVariable.setResetGroup(group);
        } else {
          throw new Exception("Invalid group name " + et.m_evaluationGroup + " in expression "
              + varName);
        }
      }
    } else {
      // default calculation
      jrVariable.setResetType(ResetTypeEnum.REPORT);
    }
    jrVariable.setSystemDefined(false);

    return new RDFormattedVariable(jrVariable, null);
  }

  /**
   * Returns null for any class not listed, such as Date; String gets empty expression text.
   */
  private static String getInitialisationExpression(Class valueClass) {
    String initExpr = null;

    if (valueClass.equals(Double.class)) {
      initExpr = "new Double(0)";
    } else if (valueClass.equals(Float.class)) {
      initExpr = "new Float(0)";
    } else if (valueClass.equals(Integer.class)) {
      initExpr = "new Integer(0)";
    } else if (valueClass.equals(Long.class)) {
      initExpr = "new Long(0)";
    } else if (valueClass.equals(String.class)) {
      initExpr = "";
    }

    return initExpr;
  }

  /**
   * Scans all root objects of the document and lets each RDCell assigned to this band turn itself
   * into Jasper elements through this helper. Those calls are what register expressions, tables,
   * charts and subreports. Throws when the document has no band by that name.
   */
  private JRBand toJasperBand(RDDocument doc, String bandName, Hashtable groups) throws Exception {
    // groups is null for the bands of groups themselves
    m_curBand = bandName;
    RDBand rdBand = doc.getBand(bandName);

    if (rdBand == null)
      throw new Exception("Invalid band name " + bandName);

    JRDesignBand jrBand = new JRDesignBand();
    jrBand.setHeight(rdBand.getHeight());

    // elements
    int sz = doc.getRootCount();
    for (int i = 0; i < sz; i++) {
      Object root = doc.getRootAt(i);
      if (root instanceof RDCell) {
        RDCell rdCell = (RDCell) root;
        if (rdCell.getBandName().equals(bandName)) {
          Collection jrElements = rdCell.toJasperElements(this);
          if (jrElements != null) {
            Iterator iter = jrElements.iterator();
            while (iter.hasNext()) {
              JRDesignElement elem = (JRDesignElement) iter.next();
              jrBand.addElement(elem);
            }
          }
        }
      }
    }
    return jrBand;
  }

  /**
   * The group goes into m_groups before its header and footer are converted, so expressions in
   * those bands can use this group as their evaluation group. The Jasper name replaces spaces with
   * underscores, e.g. "By region" becomes "By_region".
   */
  private JRDesignGroup toJasperGroup(RDDocument doc,
                                      RDGroup rdGroup,
                                      int groupIdx,
                                      Hashtable expressions) throws Exception {
    JRDesignGroup jrGroup = new JRDesignGroup();
    String groupName = rdGroup.getName();
    jrGroup.setName(Utils.replaceString(groupName, " ", "_"));

    String[] groupNames = doc.getGroupNames();
    m_groups.put(groupNames[groupIdx], jrGroup);

    JRBand header = toJasperBand(doc, rdGroup.getHeader().getName(), null);
    // As with the detail section, any bands already in the section are removed, so header and
    // footer each hold exactly one converted band.
    JRDesignSection hsection = (JRDesignSection) (jrGroup.getGroupHeaderSection());
    JRBand[] dbh = hsection.getBands();
    if (dbh != null) {
      for (int i = dbh.length - 1; i >= 0; i--)
        hsection.removeBand(i);
    }
    hsection.addBand(header);

    JRBand footer = toJasperBand(doc, rdGroup.getFooter().getName(), null);
    JRDesignSection fsection = (JRDesignSection) (jrGroup.getGroupFooterSection());
    JRBand[] dbf = fsection.getBands();
    if (dbf != null) {
      for (int i = dbf.length - 1; i >= 0; i--)
        fsection.removeBand(i);
    }
    fsection.addBand(footer);

    jrGroup.setMinHeightToStartNewPage(rdGroup.getMinHeightToStartNewPage());
    jrGroup.setReprintHeaderOnEachPage(rdGroup.getPrintHeaderOnEachPage());
    jrGroup.setResetPageNumber(rdGroup.getResetPageNmb());

    jrGroup.setStartNewColumn(rdGroup.getStartNewColumn());
    // A new page per group follows the header band's print-on-separate-page setting.
    jrGroup.setStartNewPage(rdGroup.getHeader().getPrintOnSeparatePage());

    // print condition
    INode condition = rdGroup.getPrintCondition();
    // The condition is set as the group expression, whose changes of value mark group breaks in
    // Jasper. A predicate becomes a Boolean field; any other node is registered as an arithmetic
    // expression evaluated per this group, so an aggregate in it resets per group.
    if (condition != null) {
      RDFormattedExpression expr = null;
      if (condition instanceof IPredicateNode) {
        expr = getDesignExpression((IPredicateNode) condition);
      } else {
        expr = getDesignExpression(condition.toFullForm(),
            new EvaluationTime(EvaluationTime.EVALUATION_GROUP,
                rdGroup.getName(),
                false),
            null,
            false);
      }

      jrGroup.setExpression(expr.m_jrExpression);
    }
    return jrGroup;
  }

  /**
   * A null or empty name gives Expr_BAS plus the next counter value, e.g. Expr_BAS1 for the first.
   * A name not yet used by a registered expression is returned as it is; a taken name gets the
   * postfix and counter, e.g. Total_BAS2. Only names in m_expressions are compared.
   */
  private String generateName(String elementName) {
    if (elementName == null || elementName.length() == 0)
      return "Expr" + RESERVED_POSTFIX + (++m_exprCount);

    Iterator iter = m_expressions.values().iterator();
    while (iter.hasNext()) {
      RDJasperExpression rdExpr = (RDJasperExpression) iter.next();
      if (rdExpr.m_name.equals(elementName))
        return elementName + RESERVED_POSTFIX + (++m_exprCount);
    }

    return elementName;
  }

  private static PrintOrderEnum toJasperPrintOrder(byte printOrder) {
    if (printOrder == RDDocument.ReportProperties.PRINT_ORDER_HORIZONTAL) {
      return PrintOrderEnum.HORIZONTAL;
    }

    return PrintOrderEnum.VERTICAL;
  }

  /**
   * Equal when the texts and value classes are equal and the evaluation times are either both null
   * or equal. hashCode uses only the text, which is consistent with equals because equal keys have
   * equal texts. Text and value class must be non-null for equals to work.
   */
  public static class RDJasperExpressionKey {
    public EvaluationTime m_evaluationTime;
    public String m_exprText;
    public Class m_valueClass;

    public RDJasperExpressionKey(String exprText, EvaluationTime et, Class valueClass) {
      m_exprText = exprText;
      m_evaluationTime = et;
      m_valueClass = valueClass;
    }

    public boolean equals(Object o) {
      if (!(o instanceof RDJasperExpressionKey))
        return false;
      RDJasperExpressionKey that = (RDJasperExpressionKey) o;

      if ((m_evaluationTime == null && that.m_evaluationTime != null)
          || (m_evaluationTime != null && that.m_evaluationTime == null)
          || (m_evaluationTime != null && !m_evaluationTime.equals(that.m_evaluationTime)))
        return false;
      if (m_exprText.equals(that.m_exprText) && m_valueClass.equals(that.m_valueClass))
        return true;
      else
        return false;
    }

    public int hashCode() {
      return m_exprText.hashCode();
    }
  }

  /**
   * Conversion result: the design plus what code filling the report needs. m_expressions maps
   * field names to their source expressions, and the other collections are null when nothing was
   * registered.
   */
  public static class RDJasperDesign {
    public JasperDesign m_design;
    public Hashtable m_expressions;
    public Collection m_subreportInfos;
    public Collection m_params;
    public Collection m_scriptletInfos;
    public Collection m_extraAttrPaths;
    public Collection m_procNames;
    public Collection m_queryNames;
    public Collection m_docNames;
    public Collection m_presNames;
    public Hashtable m_charts;
    public HashSet m_localeStrings;
    public Vector<TableElementContainer> m_tables;

    public RDJasperDesign(JasperDesign design) {
      m_design = design;
      m_expressions = new Hashtable();
    }
  }

  /**
   * Registry entry for one expression: its Jasper name, whether it is a predicate or a variable,
   * whether it was registered with an explicit value class, and the expression object handed back
   * on reuse.
   */
  public static class RDJasperExpression {
    public boolean m_isPredicate;
    public boolean m_isVariable;
    public boolean m_forCalcs;
    public String m_name;
    public RDFormattedExpression m_jrExpression;

    public RDJasperExpression(String name,
                              boolean isPredicate,
                              boolean isVariable,
                              boolean forCalcs,
                              RDFormattedExpression expr) {
      m_isPredicate = isPredicate;
      m_isVariable = isVariable;
      m_forCalcs = forCalcs;
      m_name = name;
      m_jrExpression = expr;
    }
  }

  /**
   * A built aggregate variable together with the format to show its value in, taken from the
   * expression or from the attribute.
   */
  private static class RDFormattedVariable {
    public JRDesignVariable m_variable;
    public String m_presentationFormat;

    public RDFormattedVariable(JRDesignVariable v, String format) {
      m_variable = v;
      m_presentationFormat = format;
    }
  }

  /**
   * Result of parsing: the whole node, the aggregate or reserved-word node when there is one, any
   * special parameters (null when none) and the format from the tag statement.
   */
  public static class ExpressionInfo {
    public IArithmeticNode m_varNode;
    public Collection m_params;
    public INode m_node;
    public String m_presentationFormat;

    public ExpressionInfo(INode node,
                          IArithmeticNode varNode,
                          Collection params,
                          String format) {
      m_node = node;
      m_varNode = varNode;
      m_params = params;
      m_presentationFormat = format;
    }
  }
}
