/*
 * Turns a report chart definition and its evaluated data into a rendered image using JFreeChart.
 * generateChart dispatches on the chart type to a builder for bar, line, area or pie charts. Each
 * builder fills a dataset from the data Vector, creates the chart through ChartFactory and then
 * applies the shared customization steps in a fixed order. generateChart then styles the
 * backgrounds, titles and legend, and draws the image. The datasets read their points through
 * DataSetIterator, which takes x and y values either from literal arrays in the definition or from
 * Vectors stored in each data Hashtable under an ExpressionKey. Element 0 of the data Vector feeds
 * the main chart, and element i+1 feeds attribute series i on its own range axis.
 */
package com.quarevan.shared.reportdesigner.chart;

import com.quarevan.shared.data.ChartData;
import com.quarevan.shared.domain.operation.RuleUtils;
import com.quarevan.shared.reportdesigner.EvaluationTime;
import com.quarevan.shared.utils.TypeUtils;
import com.quarevan.shared.utils.Utils;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Image;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Vector;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.Axis;
import org.jfree.chart.axis.CategoryAxis;
import org.jfree.chart.axis.CategoryLabelPositions;
import org.jfree.chart.axis.DateAxis;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.axis.NumberAxis3D;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.labels.StandardCategoryItemLabelGenerator;
import org.jfree.chart.labels.StandardPieSectionLabelGenerator;
import org.jfree.chart.labels.StandardXYItemLabelGenerator;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.PiePlot;
import org.jfree.chart.plot.PiePlot3D;
import org.jfree.chart.plot.Plot;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.category.BarRenderer;
import org.jfree.chart.renderer.category.CategoryItemRenderer;
import org.jfree.chart.renderer.category.LineAndShapeRenderer;
import org.jfree.chart.renderer.xy.StandardXYItemRenderer;
import org.jfree.chart.renderer.xy.XYBarRenderer;
import org.jfree.chart.renderer.xy.XYItemRenderer;
import org.jfree.chart.renderer.xy.XYLineAndShapeRenderer;
import org.jfree.chart.title.LegendTitle;
import org.jfree.chart.title.TextTitle;
import org.jfree.data.category.DefaultCategoryDataset;
import org.jfree.data.general.DefaultPieDataset;
import org.jfree.data.time.Day;
import org.jfree.data.time.Minute;
import org.jfree.data.time.TimeSeries;
import org.jfree.data.time.TimeSeriesCollection;
import org.jfree.data.xy.IntervalXYDataset;
import org.jfree.data.xy.XYDataset;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;
import org.jfree.ui.RectangleEdge;
import org.jfree.ui.RectangleInsets;
import org.openadaptor.util.DateHolder;

/**
 * Holds only static members, so it keeps no state between calls; every chart is rebuilt from the
 * ChartInfo and data passed in.
 */
public class ChartGenerator {
  /**
   * Returns null when the chart type is not one of the four handled types, so callers must check
   * the result before using the image.
   */
  public static Image generateChart(ChartInfo chart, Vector data, IChartGenerationHelper helper) {
    JFreeChart jChart = null;
    // Pie charts ignore the helper; only the axis-based types ask it for the x and y data types
    // and formats.
    int chartType = chart.getChartType();
  
    // 1 = bar, 2 = line, 3 = area, 0 = pie
    if(chartType == ChartInfo.TYPE_BAR) {
      jChart = generateBarChart(chart, data, helper);
    }
    else if(chartType == ChartInfo.TYPE_LINE) {
      jChart = generateLineChart(chart, data, helper);
    }
    else if(chartType == ChartInfo.TYPE_AREA) {
      jChart = generateAreaChart(chart, data, helper);
    }
    else if(chartType == ChartInfo.TYPE_PIE) {
      if(chart.is3D()) {
        // The 3D flag picks a different factory only for pies here; the bar and line builders
        // check it themselves, and the area builder never uses it.
        jChart = generatePie3DChart(chart, data);
      }
      else {
        jChart = generatePieChart(chart, data);
      }
    }
  
    // Reached when the type matched none of the branches; nothing is drawn in that case.
    if(jChart == null) {
      return null;
    }
  
    Plot plot = jChart.getPlot();
  
    // JFreeChart shows this text inside the plot area when the dataset has no values, for example
    // when the data Vector is empty.
    plot.setNoDataMessage("No data available");
  
    // plot background
    String bgColor = chart.getPlotBackgroundColor();
    if(bgColor != null) {
      // Colours are kept as strings in the definition and converted with Utils.toColor each time
      // they are applied.
      plot.setBackgroundPaint(Utils.toColor(bgColor));
    }
  
    // chart background
    String chartBgColor = chart.getChartBackgroundColor();
    if(chartBgColor != null) {
      jChart.setBackgroundPaint(Utils.toColor(chartBgColor));
    }
  
    // title
    ChartInfo.TitleInfo ti = chart.getTitle();
    if(ti != null) {
      // The factory creates a title only when a non-null title string was passed, so a TitleInfo
      // whose m_title is null is skipped here.
      TextTitle title = jChart.getTitle();
      if(title != null) {
        setTitleInfo(ti, title);
        jChart.setTitle(title);
      }
    }
  
    // subtitles
    Vector subtitles = chart.getSubTitles();
    if(subtitles != null && subtitles.size() > 0) {
      int sz = subtitles.size();
      for(int i = 0; i < sz; i++) {
        ChartInfo.TitleInfo titleInfo = (ChartInfo.TitleInfo)subtitles.get(i);
        // Each subtitle gets a new TextTitle whose text is set before the shared title styling, so
        // position, font and colours apply the same way as for the main title.
        TextTitle subtitle = new TextTitle();
        subtitle.setText(titleInfo.m_title);
        setTitleInfo(titleInfo, subtitle);
        jChart.addSubtitle(subtitle);
      }
    }
  
    // legend
    ChartData.LegendInfo legend = chart.getLegend();
    if(legend != null) {
      // The builders ask the factory for a legend only when chart.getLegend() is non-null, so
      // lTitle is present whenever this branch runs.
      LegendTitle lTitle = jChart.getLegend();
      if(lTitle != null) {
        lTitle.setPosition(translatePosition(legend.m_position));
        if(legend.m_font != null) {
          if(legend.m_font.m_bgColor != null) {
            lTitle.setBackgroundPaint(Utils.toColor(legend.m_font.m_bgColor));
          }
          // Every font is created in the plain style; the definition carries only the font name
          // and size.
          lTitle.setItemFont(new Font(legend.m_font.m_font, Font.PLAIN, legend.m_font.m_size));
          if(legend.m_font.m_color != null) {
            lTitle.setItemPaint(Utils.toColor(legend.m_font.m_color));
          }
        }
      }
    }
  
    // Draws the finished chart into a new image of the configured width and height; all styling
    // must already be applied at this point.
    return jChart.createBufferedImage(chart.getWidth(), chart.getHeight());
  }
  
  // ====== creation methods ======
  
  private static JFreeChart generateBarChart(ChartInfo chart, Vector data, IChartGenerationHelper helper) {
    // Builds either a category bar chart or an XY bar chart, depending on the x data type the
    // helper reports, then runs the shared customization steps.
    ChartInfo.TitleInfo ti = chart.getTitle();
    ChartData.AxisFormat xAxis = chart.getXAxisFormat();
    ChartData.AxisFormat yAxis = chart.getYAxisFormat();
  
    // The helper supplies the data type and format of each axis; these choose the dataset class
    // and drive the later tick, label and date formatting.
    IChartGenerationHelper.AxisTypesInfo axesInfo = helper.getAxisTypesInfo(chart);
    boolean isDate = isDateType(axesInfo.m_xType);
  
    JFreeChart jChart = null;
  
    // A null x type, or any type other than Date, Timestamp or Number, is treated as a category;
    // for example "String" takes the category branch.
    if(isCategoryType(axesInfo.m_xType)) {
      RDCategoryDataset dataset = getCategoryDataset(chart, data);
      if(chart.is3D()) {
        jChart = ChartFactory.createBarChart3D(ti == null ? null : ti.m_title, xAxis == null ? "" : xAxis.m_label, yAxis == null ? "" : yAxis.m_label, dataset, chart.isHorizontal() ? PlotOrientation.HORIZONTAL : PlotOrientation.VERTICAL, chart.getLegend() != null, false, false);
      }
      else {
        jChart = ChartFactory.createBarChart(ti == null ? null : ti.m_title, xAxis == null ? "" : xAxis.m_label, yAxis == null ? "" : yAxis.m_label, dataset, chart.isHorizontal() ? PlotOrientation.HORIZONTAL : PlotOrientation.VERTICAL, chart.getLegend() != null, false, false);
      }
  
      // no border
      CategoryPlot cPlot = jChart.getCategoryPlot();
      // The factory installs a BarRenderer on bar charts, which is why the cast is expected to
      // hold; turning the outline off draws the bars without a border.
      BarRenderer renderer = (BarRenderer)cPlot.getRenderer();
      renderer.setDrawBarOutline(false);
    }
    else {
      // The third factory argument asks JFreeChart for a date domain axis when the x type is Date
      // or Timestamp.
      jChart = ChartFactory.createXYBarChart(ti == null ? null : ti.m_title, 
                                             xAxis == null ? "" : xAxis.m_label, 
                                             isDate, 
                                             yAxis == null ? "" : yAxis.m_label, 
                                             getXYDataset(chart, data, isDate, axesInfo.m_xType, axesInfo.m_xFormat), 
                                             chart.isHorizontal() ? PlotOrientation.HORIZONTAL : PlotOrientation.VERTICAL, 
                                             chart.getLegend() != null, 
                                             false, 
                                             false);
  
      // no border
      XYPlot plot = (XYPlot)jChart.getPlot();
      XYBarRenderer renderer = (XYBarRenderer)plot.getRenderer();
      renderer.setDrawBarOutline(false);
    }
  
    // The order matters: the date axis must be in place before handleAxis so that handleAxis can
    // apply the date format to it, and the attribute series run last so they add their extra axes
    // and datasets to a plot whose main series is already styled.
    if(jChart != null) {
      // date axis
      if(isDate) {
        handleDateAxis(jChart);
      }
  
      handleMainSeriesColor(chart, jChart);
  
      // axes
      handleAxis(chart, jChart, axesInfo);
  
      // data labels
      handleDataLabels(chart, jChart, axesInfo);
  
      // gridlines
      handleGridlines(chart, jChart);
  
      // attributed series
      handleAttributeSeries(chart, jChart, data, axesInfo, helper);
    }
  
    return jChart;
  }
  
  /**
   * Builds a category or XY line chart, applies the marker and line settings from LineInfo, then
   * runs the same customization steps as the bar chart.
   */
  private static JFreeChart generateLineChart(ChartInfo chart, Vector data, IChartGenerationHelper helper) {
    ChartInfo.TitleInfo ti = chart.getTitle();
    ChartData.AxisFormat xAxis = chart.getXAxisFormat();
    ChartData.AxisFormat yAxis = chart.getYAxisFormat();
  
    IChartGenerationHelper.AxisTypesInfo axesInfo = helper.getAxisTypesInfo(chart);
    boolean isDate = isDateType(axesInfo.m_xType);
  
    JFreeChart jChart = null;
    if(isCategoryType(axesInfo.m_xType)) {
      RDCategoryDataset dataset = getCategoryDataset(chart, data);
      if(chart.is3D()) {
        jChart = ChartFactory.createLineChart3D(ti == null ? null : ti.m_title, xAxis == null ? "" : xAxis.m_label, yAxis == null ? "" : yAxis.m_label, dataset, chart.isHorizontal() ? PlotOrientation.HORIZONTAL : PlotOrientation.VERTICAL, chart.getLegend() != null, false, false);
      }
      else {
        jChart = ChartFactory.createLineChart(ti == null ? null : ti.m_title, xAxis == null ? "" : xAxis.m_label, yAxis == null ? "" : yAxis.m_label, dataset, chart.isHorizontal() ? PlotOrientation.HORIZONTAL : PlotOrientation.VERTICAL, chart.getLegend() != null, false, false);
      }
  
      // line info
      CategoryPlot cPlot = jChart.getCategoryPlot();
      // Without LineInfo the renderer keeps JFreeChart's defaults for shapes and lines.
      ChartInfo.LineInfo info = chart.getLineInfo();
      if(info != null) {
        LineAndShapeRenderer renderer = (LineAndShapeRenderer)cPlot.getRenderer();
        renderer.setShapesVisible(info.m_drawMarkers);
        // Line visibility is set only for series 0, so other series in the main dataset keep the
        // renderer's default.
        renderer.setSeriesLinesVisible(0, info.m_drawLines);
        if(info.m_drawMarkers) {
          renderer.setDrawOutlines(true);
          // With fill paint enabled, the markers are filled with the renderer's fill paint and
          // outlined; the marker colour, when given, becomes that fill.
          renderer.setUseFillPaint(true);
          if(info.m_markerColor != null) {
            renderer.setFillPaint(Utils.toColor(info.m_markerColor));
          }
        }
      }
    }
    else {
      jChart = ChartFactory.createXYLineChart(ti == null ? null : ti.m_title, 
                                              xAxis == null ? "" : xAxis.m_label, 
                                              yAxis == null ? "" : yAxis.m_label, 
                                              getXYDataset(chart, data, isDate, axesInfo.m_xType, axesInfo.m_xFormat), 
                                              chart.isHorizontal() ? PlotOrientation.HORIZONTAL : PlotOrientation.VERTICAL, 
                                              chart.getLegend() != null, 
                                              false, 
                                              false);
  
      // line info
      ChartInfo.LineInfo info = chart.getLineInfo();
      if(info != null) {
        XYPlot plot = (XYPlot)jChart.getPlot();
        XYLineAndShapeRenderer renderer = (XYLineAndShapeRenderer)plot.getRenderer();
        renderer.setShapesVisible(info.m_drawMarkers);
        renderer.setSeriesLinesVisible(0, info.m_drawLines);
        if(info.m_drawMarkers) {
          renderer.setDrawOutlines(true);
          renderer.setUseFillPaint(true);
  
          if(info.m_markerColor != null) {
            renderer.setFillPaint(Utils.toColor(info.m_markerColor));
          }
        }
      }
    }
  
  
    if(jChart != null) {
      // date axis
      if(isDate) {
        handleDateAxis(jChart);
      }
  
      handleMainSeriesColor(chart, jChart);
  
      // axes
      handleAxis(chart, jChart, axesInfo);
  
      // data labels
      handleDataLabels(chart, jChart, axesInfo);
  
      // gridlines
      handleGridlines(chart, jChart);
  
      // attributed series
      handleAttributeSeries(chart, jChart, data, axesInfo, helper);
    }
  
    return jChart;
  }
  
  /**
   * Builds a category or XY area chart; unlike the bar and line builders there is no 3D variant
   * and no renderer tuning before the shared steps.
   */
  private static JFreeChart generateAreaChart(ChartInfo chart, Vector data, IChartGenerationHelper helper) {
    ChartInfo.TitleInfo ti = chart.getTitle();
    ChartData.AxisFormat xAxis = chart.getXAxisFormat();
    ChartData.AxisFormat yAxis = chart.getYAxisFormat();
  
    IChartGenerationHelper.AxisTypesInfo axesInfo = helper.getAxisTypesInfo(chart);
    boolean isDate = isDateType(axesInfo.m_xType);
  
    JFreeChart jChart = null;
    if(isCategoryType(axesInfo.m_xType)) {
      // The category dataset is built inline here, but it is the same one getCategoryDataset gives
      // the other builders.
      jChart = ChartFactory.createAreaChart(ti == null ? null : ti.m_title, xAxis == null ? "" : xAxis.m_label, yAxis == null ? "" : yAxis.m_label, getCategoryDataset(chart, data), chart.isHorizontal() ? PlotOrientation.HORIZONTAL : PlotOrientation.VERTICAL, chart.getLegend() != null, false, false);
    }
    else {
      jChart = ChartFactory.createXYAreaChart(ti == null ? null : ti.m_title, 
                                              xAxis == null ? "" : xAxis.m_label, 
                                              yAxis == null ? "" : yAxis.m_label, 
                                              getXYDataset(chart, data, isDate, axesInfo.m_xType, axesInfo.m_xFormat), 
                                              chart.isHorizontal() ? PlotOrientation.HORIZONTAL : PlotOrientation.VERTICAL, 
                                              chart.getLegend() != null, 
                                              false, 
                                              false);
    }
  
    if(jChart != null) {
      // date axis
      if(isDate) {
        handleDateAxis(jChart);
      }
  
      handleMainSeriesColor(chart, jChart);
  
      // axes
      handleAxis(chart, jChart, axesInfo);
  
      // data labels
      handleDataLabels(chart, jChart, axesInfo);
  
      // gridlines
      handleGridlines(chart, jChart);
  
      // attributed series
      handleAttributeSeries(chart, jChart, data, axesInfo, helper);
    }
    return jChart;
  }
  
  /**
   * Pie charts read only the first Hashtable of the data Vector and use no axis information.
   */
  private static JFreeChart generatePieChart(ChartInfo chart, Vector data) {
    ChartInfo.TitleInfo ti = chart.getTitle();
    // The legend flag follows the same rule as the other chart types: a legend is created only
    // when legend info is defined.
    JFreeChart jfreechart = ChartFactory.createPieChart(ti == null ? null : ti.m_title, new RDPieDataSet(chart, data), chart.getLegend() != null, false, false);
    setStandardPieProperties(jfreechart, chart);
    return jfreechart;
  }
  
  // ====== create dataset methods ======
  
  private static RDCategoryDataset getCategoryDataset(ChartInfo chart, Vector dataCol) {
    // When attribute series are defined, the main dataset is limited to data element 0, because
    // elements 1 and up belong to the attribute series that handleAttributeSeries adds.
    ChartInfo.SeriesInfo info = chart.getSeriesInfo();
    if(info != null && info.m_attrSeries != null && info.m_attrSeries.size() != 0 && 
          dataCol != null && dataCol.size() != 0) {
      // use only first data element
      Object first = dataCol.firstElement();
      // A one-element Vector keeps the dataset constructor's loop unchanged; it then builds a
      // single series.
      Vector firstSeries = new Vector(1);
      firstSeries.add(first);
      return new RDCategoryDataset(chart, firstSeries, null);
    }
  
    // standard
    return new RDCategoryDataset(chart, dataCol, null);
  }
  
  /**
   * Chooses a time series dataset for date x values and a numeric XY dataset otherwise; the data
   * type and format are passed on so the time dataset can choose per-minute or per-day periods.
   */
  private static IntervalXYDataset getXYDataset(ChartInfo chart, Vector dataCol, boolean isDate, String dataType, String dataFormat) {
    ChartInfo.SeriesInfo info = chart.getSeriesInfo();
    if(info != null && info.m_attrSeries != null && info.m_attrSeries.size() != 0 &&
          dataCol != null && dataCol.size() != 0) {
      // use only first data element
      Object first = dataCol.firstElement();
      Vector firstSeries = new Vector(1);
      firstSeries.add(first);
      // As in getCategoryDataset, only the first data element feeds the main dataset when
      // attribute series exist.
      return isDate ? (IntervalXYDataset)new RDTimeSeriesDataset(chart, firstSeries, null, dataType, dataFormat) : 
                      (IntervalXYDataset)new RDIntervalDataset(chart, firstSeries, null);
    }
  
    // standard
    return isDate ? (IntervalXYDataset)new RDTimeSeriesDataset(chart, dataCol, null, dataType, dataFormat) : 
                    (IntervalXYDataset)new RDIntervalDataset(chart, dataCol, null);
  }
  
  
  // ====== JFreeChart customization methods ======
  
  private static void handleDateAxis(JFreeChart jChart) {
    // customize X domain axis
    Plot plot = jChart.getPlot();
    // Category plots are left as they are, because they have no value-based domain axis to
    // replace.
    if(plot instanceof XYPlot) {
      XYPlot xyPlot = (XYPlot)plot;
      ValueAxis axis = xyPlot.getDomainAxis();
      if(!(axis instanceof DateAxis)) {
        // The axis label is carried over to the new DateAxis, so the x axis title set by the
        // factory is kept.
        xyPlot.setDomainAxis(new DateAxis(axis.getLabel()));
      }
    }
  }
  
  /**
   * Styles the primary x and y axes from their formats and, when both formats exist, applies the
   * axis offsets.
   */
  private static void handleAxis(ChartInfo chart, JFreeChart jChart, IChartGenerationHelper.AxisTypesInfo typesInfo) {
    ChartData.AxisFormat xAxis = chart.getXAxisFormat();
    if(xAxis != null) {
      handleAxis(xAxis, jChart, typesInfo.m_xType, typesInfo.m_xFormat, true);
    }
  
    ChartData.AxisFormat yAxis = chart.getYAxisFormat();
    if(yAxis != null) {
      handleAxis(yAxis, jChart, typesInfo.m_yType, typesInfo.m_yFormat, false);
    }
  
    // Offsets are applied only when both axis formats exist and at least one offset is non-zero.
    if(xAxis != null && yAxis != null) {
      if(xAxis.m_offset != 0 || yAxis.m_offset != 0) {
        Plot plot = jChart.getPlot();
        if(plot instanceof CategoryPlot) {
          ((CategoryPlot)plot).setAxisOffset(new RectangleInsets(yAxis.m_offset, yAxis.m_offset, xAxis.m_offset, xAxis.m_offset));
        }
        else if(plot instanceof XYPlot) {
          ((XYPlot)plot).setAxisOffset(new RectangleInsets(yAxis.m_offset, yAxis.m_offset, xAxis.m_offset, xAxis.m_offset));
        }
      }
    }
  }
  
  /**
   * Finds the domain axis (xAxis true) or the primary range axis of the plot, then applies colour,
   * fonts and number or date formatting to it.
   */
  private static void handleAxis(ChartData.AxisFormat axisFormat, JFreeChart jChart, String dataType, String dataFormat, boolean xAxis) {
    Plot plot = jChart.getPlot();
  
    Object axis = null;
  
    if(plot instanceof CategoryPlot) {
      CategoryPlot cPlot = (CategoryPlot)plot;
  
      if(xAxis) {
        CategoryAxis cAxis = cPlot.getDomainAxis();
  
        if(axisFormat.m_rotationAngle != 0) {
          // The angle is handed to JFreeChart as stored, and the category labels are tilted upward
          // by that much; a zero angle keeps the default horizontal labels.
          cAxis.setCategoryLabelPositions(CategoryLabelPositions.createUpRotationLabelPositions(axisFormat.m_rotationAngle));
        }
  
        axis = cAxis;
      }
      else {
        axis = cPlot.getRangeAxis();
      }
    }	
    else if(plot instanceof XYPlot) {
      XYPlot xyPlot = (XYPlot)plot;
  
      if(xAxis) {
        axis = xyPlot.getDomainAxis();
      }
      else {
        axis = xyPlot.getRangeAxis();
      
        // On XY plots the value axis fits the data range instead of always stretching to include
        // zero.
        if(axis instanceof NumberAxis) {
          ((NumberAxis)axis).setAutoRangeIncludesZero(false);
        }
      }
    }
  
    if(axisFormat.m_color != null) {
      ((Axis)axis).setAxisLinePaint(Utils.toColor(axisFormat.m_color));
    }
  
    // The label font is the axis title; the tick font configured below applies to the tick labels.
    if(axisFormat.m_labelFont != null) {
      if(axisFormat.m_labelFont.m_color != null) {
        ((Axis)axis).setLabelPaint(Utils.toColor(axisFormat.m_labelFont.m_color));
      }
      ((Axis)axis).setLabelFont(new Font(axisFormat.m_labelFont.m_font, Font.PLAIN, axisFormat.m_labelFont.m_size));
    }
  
    if(axisFormat.m_tickOrTitleFont != null) {
      if(axisFormat.m_tickOrTitleFont.m_color != null) {
        ((Axis)axis).setTickLabelPaint(Utils.toColor(axisFormat.m_tickOrTitleFont.m_color));
      }
      ((Axis)axis).setTickLabelFont(new Font(axisFormat.m_tickOrTitleFont.m_font, Font.PLAIN, axisFormat.m_tickOrTitleFont.m_size));
    }
  
    // A Number format without a decimal point, for example "#,##0", gives integer-only tick units;
    // a format such as "0.00", or a null format, keeps the default units.
    if(dataType != null && dataType.equals("Number")) {
      if(dataFormat != null && dataFormat.indexOf(".") == -1) {
        if(axis instanceof NumberAxis) {
          ((NumberAxis)axis).setStandardTickUnits(NumberAxis.createIntegerTickUnits());
        }
        else if(axis instanceof NumberAxis3D) {
          ((NumberAxis3D)axis).setStandardTickUnits(NumberAxis3D.createIntegerTickUnits());
        }
      }
    }
    else if(dataType != null && isDateType(dataType)) {
      if(axis instanceof DateAxis) {
        // With a format such as "dd/MM/yyyy", the date tick labels use that pattern instead of the
        // axis's automatic format.
        if(dataFormat != null) {
          ((DateAxis)axis).setDateFormatOverride(new SimpleDateFormat(dataFormat));
        }
      }
    }
  }
  
  /**
   * Turns on item labels for the main renderer when DataLabelInfo exists and builds their text
   * from the key and value flags.
   */
  private static void handleDataLabels(ChartInfo chart, JFreeChart jChart, IChartGenerationHelper.AxisTypesInfo axesInfo) {
    ChartInfo.DataLabelInfo dli = chart.getDataLabelInfo();
    if(dli == null) {
      return;
    }
    // With both flags set the pattern is "{1}: {2}", meaning the category or x value, then the y
    // value; with only the value it is "{2}"; with neither flag the pattern is empty and the
    // labels are blank.
    String s = "";
    if(dli.m_showKey) { s += "{1}"; }
    if(dli.m_showValue) {
      if(dli.m_showKey) { s += ": "; }
      s += "{2}";
    }
    // Values are formatted with the y format pattern when one is given, otherwise with the default
    // number format of the current locale.
    NumberFormat nf = (axesInfo.m_yFormat == null) ? NumberFormat.getInstance() : new DecimalFormat(axesInfo.m_yFormat);
  
    Plot plot = jChart.getPlot();
    if(plot instanceof CategoryPlot) {
      CategoryItemRenderer renderer = ((CategoryPlot)plot).getRenderer();
      renderer.setItemLabelsVisible(true);
      renderer.setItemLabelGenerator(new StandardCategoryItemLabelGenerator(s, nf));
  
      if(dli.m_font != null) {
        if(dli.m_font.m_color != null) {
          renderer.setItemLabelPaint(Utils.toColor(dli.m_font.m_color));
        }
        renderer.setItemLabelFont(new Font(dli.m_font.m_font, Font.PLAIN, dli.m_font.m_size));
      }
    }
    else if(plot instanceof XYPlot) {
      XYItemRenderer renderer = ((XYPlot)plot).getRenderer();
      renderer.setItemLabelsVisible(true);
      // For date x values with a known format, the {1} part is printed as a date using that
      // pattern; otherwise the x value goes through the same number format as y.
      if(isDateType(axesInfo.m_xType) && axesInfo.m_xFormat != null) {
        renderer.setItemLabelGenerator(new StandardXYItemLabelGenerator(s, new SimpleDateFormat(axesInfo.m_xFormat), nf));
      }
      else {
        renderer.setItemLabelGenerator(new StandardXYItemLabelGenerator(s, nf, nf));
      }
  
      if(dli.m_font != null) {
        if(dli.m_font.m_color != null) {
          renderer.setItemLabelPaint(Utils.toColor(dli.m_font.m_color));
        }
        renderer.setItemLabelFont(new Font(dli.m_font.m_font, Font.PLAIN, dli.m_font.m_size));
      }
    }
  }
  
  /**
   * Sets up the x gridlines from the x grid info and the y gridlines from the y grid info; a
   * missing GridlineInfo hides that set of gridlines.
   */
  private static void handleGridlines(ChartInfo chart, JFreeChart jChart) {
    ChartInfo.GridlineInfo grid = chart.getXGrid();
    handleGridlines(grid, jChart, true);
    grid = chart.getYGrid();
    handleGridlines(grid, jChart, false);
  }
  
  /**
   * The xAxis flag picks domain gridlines (true) or range gridlines (false) on either plot kind;
   * plots of other kinds, such as pie plots, are left untouched.
   */
  private static void handleGridlines(ChartInfo.GridlineInfo grid, JFreeChart jChart, boolean xAxis) {
    Plot plot = jChart.getPlot();
    if(plot instanceof CategoryPlot) {
      CategoryPlot cPlot = (CategoryPlot)plot;
      if(xAxis) {
        if(grid != null) {
          cPlot.setDomainGridlinesVisible(true);
          if(grid.m_color != null) {
            cPlot.setDomainGridlinePaint(Utils.toColor(grid.m_color));
          }
          // style 0 = solid line
          if(grid.m_style == ChartInfo.GridlineInfo.SOLID) {
            // A solid style replaces the plot's default gridline stroke with a plain 1.0 stroke;
            // other styles keep the default stroke and only change colour.
            cPlot.setDomainGridlineStroke(new BasicStroke(1.0f));
          }
        }
        else {
          // Missing grid info hides the gridlines outright instead of keeping the factory default.
          cPlot.setDomainGridlinesVisible(false);
        }
      }
      else {
        if(grid != null) {
          cPlot.setRangeGridlinesVisible(true);
          if(grid.m_color != null) {
            cPlot.setRangeGridlinePaint(Utils.toColor(grid.m_color));
          }
          if(grid.m_style == ChartInfo.GridlineInfo.SOLID) {
            cPlot.setRangeGridlineStroke(new BasicStroke(1.0f));
          }
        }
        else {
          cPlot.setRangeGridlinesVisible(false);
        }
      }
    }
    else if(plot instanceof XYPlot) {
      XYPlot xyPlot = (XYPlot)plot;
      if(xAxis) {
        if(grid != null) {
          xyPlot.setDomainGridlinesVisible(true);
          if(grid.m_color != null) {
            xyPlot.setDomainGridlinePaint(Utils.toColor(grid.m_color));
          }
          if(grid.m_style == ChartInfo.GridlineInfo.SOLID) {
            xyPlot.setDomainGridlineStroke(new BasicStroke(1.0f));
          }
        }
        else {
          xyPlot.setDomainGridlinesVisible(false);
        }
      }
      else {
        if(grid != null) {
          xyPlot.setRangeGridlinesVisible(true);
          if(grid.m_color != null) {
            xyPlot.setRangeGridlinePaint(Utils.toColor(grid.m_color));
          }
          if(grid.m_style == ChartInfo.GridlineInfo.SOLID) {
            xyPlot.setRangeGridlineStroke(new BasicStroke(1.0f));
          }
        }
        else {
          xyPlot.setRangeGridlinesVisible(false);
        }
      }
    }
  }
  
  /**
   * Runs when the chart has no SeriesInfo or its attribute-series list is set, even if that list
   * is empty; otherwise series 0 keeps its default paint.
   */
  private static void handleMainSeriesColor(ChartInfo chart, JFreeChart jChart) {
    // main series color
    ChartInfo.SeriesInfo info = chart.getSeriesInfo();
    if(info == null || info.m_attrSeries != null) {
      String color1 = chart.getMainSeriesColor1();
      if(color1 != null) {
        Plot plot = jChart.getPlot();
        if(plot instanceof CategoryPlot) {
          CategoryItemRenderer renderer = ((CategoryPlot)plot).getRenderer();
          String color2 = chart.getMainSeriesColor2();
          if(color2 != null) {
            // With a second colour, category series 0 gets a gradient between the two colours;
            // with only the first colour it gets a plain colour.
            renderer.setSeriesPaint(0, new GradientPaint(0, 0, Utils.toColor(color1), 0, 0, Utils.toColor(color2)));
          }
          else {
            renderer.setSeriesPaint(0, Utils.toColor(color1));
          }
        }
        else if(plot instanceof XYPlot) {
          XYItemRenderer renderer = ((XYPlot)plot).getRenderer();	
          // XY plots use only the first colour; the second colour is ignored there.
          renderer.setSeriesPaint(0, Utils.toColor(color1));
        }
      }
    }
  }
  
  /**
   * Gives every attribute series its own range axis, and its own dataset and renderer when data
   * exists, so that it can be drawn against a separate scale next to the main series.
   */
  private static void handleAttributeSeries(ChartInfo chart, JFreeChart jChart, Vector data, IChartGenerationHelper.AxisTypesInfo mainAxisInfo, IChartGenerationHelper helper) {
    ChartInfo.SeriesInfo info = chart.getSeriesInfo();
    if(info == null || info.m_attrSeries == null || info.m_attrSeries.size() == 0) {
      return;
    }
  
    Plot plot = jChart.getPlot();
    CategoryPlot cPlot = null;
    XYPlot xyPlot = null;
    if(plot instanceof CategoryPlot) {
      cPlot = (CategoryPlot)plot;
    }
    else if(plot instanceof XYPlot) {
      xyPlot = (XYPlot)plot;
    }
  
    // Decided from the main x type, so attribute series use the same kind of dataset (time or
    // numeric) as the main chart.
    boolean isDateType = isDateType(mainAxisInfo.m_xType);
  
    // attr series
    int sz = info.m_attrSeries.size();
    // Attribute series i lives at plot index i+1, because index 0 belongs to the main dataset,
    // axis and renderer.
    for(int i=0; i<sz; i++) {
      ChartInfo.AttributeSeries as = (ChartInfo.AttributeSeries)info.m_attrSeries.get(i);
      // A series without an expression is skipped, but the indexes of the later series still
      // follow their position in the list, so the plot indexes can have gaps.
      if(as.m_expr == null) {
        continue;
      }
  
      // range axis definition
      NumberAxis newAxis = new NumberAxis(as.m_axisCaption == null ? "" : as.m_axisCaption);
      if(as.m_color != null) {
        Color c = Utils.toColor(as.m_color);
        newAxis.setLabelPaint(c);
        newAxis.setTickLabelPaint(c);
  
        // special renderer (set the color)
        if(xyPlot != null) {
          // The renderer is replaced on XY plots only when a colour is set; line charts get a
          // line-and-shape renderer with visible markers, and other chart types get a standard XY
          // renderer.
          if(chart.getChartType() == ChartInfo.TYPE_LINE) {
            XYLineAndShapeRenderer renderer = new XYLineAndShapeRenderer();
            renderer.setShapesVisible(true);
            renderer.setSeriesLinesVisible(0, true);
            renderer.setSeriesPaint(0, c);
            xyPlot.setRenderer(i + 1, renderer);
          }
          else {
            StandardXYItemRenderer renderer = new StandardXYItemRenderer();
            renderer.setSeriesPaint(0, c);
            xyPlot.setRenderer(i + 1, renderer);
          }
        }
      }
  
      // integer ticks for number formats without decimals
      RuleUtils.ExpressionFormat ef = helper.getExpressionTypeAndFormat(as.m_expr);
      if(ef != null && ef.m_type != null && ef.m_type.equals("Number") && ef.m_format != null) {
        if(ef.m_format.indexOf(".") == -1) {
          newAxis.setStandardTickUnits(NumberAxis.createIntegerTickUnits());
        }
      }
  
      if(cPlot != null) {
        // The axis is added even when no data exists for this series, so it can appear with no
        // values drawn against it.
        cPlot.setRangeAxis(i + 1, newAxis);
      }
      else if(xyPlot != null) {
        xyPlot.setRangeAxis(i + 1, newAxis);
      }
  
      Vector seriesData = null;
      if(data != null) {
        // series #0 is in main chart
        if(i+1 < data.size()) {
          // The series reads element i+1 of the data Vector; when the Vector is shorter, for
          // example two elements and i = 1, no dataset is added for that series.
          seriesData = new Vector(1);
          seriesData.add(data.get(i+ 1));
        }
      }
      if(seriesData != null) {
        if(cPlot != null) {
          cPlot.setDataset(i+1, new RDCategoryDataset(chart, seriesData, as));
          // The category renderer is chosen from the chart type: line charts draw the series as
          // lines with shapes, and every other type draws bars.
          CategoryItemRenderer asRenderer = chart.getChartType() == ChartInfo.TYPE_LINE ? (CategoryItemRenderer)new LineAndShapeRenderer() : (CategoryItemRenderer)new BarRenderer();
          if(as.m_color != null) {
            asRenderer.setSeriesPaint(0, Utils.toColor(as.m_color));
          }
          cPlot.setRenderer(i+1, asRenderer);
          // Binding dataset i+1 to range axis i+1 makes the series scale against its own axis
          // instead of the main one.
          cPlot.mapDatasetToRangeAxis(i+1, i+1);
        }
        else if(xyPlot != null) {
          // The AttributeSeries is passed so the dataset reads its y values through that series'
          // own expression, while the x values still come from the chart's x source.
          xyPlot.setDataset(i+1, isDateType ? (XYDataset)new RDTimeSeriesDataset(chart, seriesData, as, mainAxisInfo.m_xType, mainAxisInfo.m_xFormat) : 
                                              (XYDataset)new RDIntervalDataset(chart, seriesData, as));
          xyPlot.mapDatasetToRangeAxis(i+1, i+1);
        }
      }
    }// for all attr series
  }
  
  
  /**
   * Applies the pie layout, fixed colours for the first sections and the label format; without
   * DataLabelInfo the labels keep JFreeChart's default generator.
   */
  private static void setStandardPieProperties(JFreeChart jfreechart, ChartInfo chart) {
    PiePlot pieplot = (PiePlot)jfreechart.getPlot();
    // A non-circular pie stretches to the shape of the plot area instead of staying round.
    pieplot.setCircular(false);
    pieplot.setLabelGap(0.02D);
  
    // Only the first four sections get fixed colours; any further section takes the plot's
    // automatic paint.
    pieplot.setSectionPaint(0, Color.GREEN);
    pieplot.setSectionPaint(1, Color.RED);
    pieplot.setSectionPaint(2, Color.YELLOW);
    pieplot.setSectionPaint(3, Color.BLUE);
  
    ChartInfo.DataLabelInfo dli = chart.getDataLabelInfo();
    if(dli == null) {
      return;
    }
  
    // Pie patterns use {0} for the key, {1} for the value and {2} for the percentage; with all
    // three flags set the result is "{0}: {1} ({2})", and with only the percent flag it is "{2}".
    String labelStr = "";
    if(dli.m_showKey) { 
      labelStr += "{0}"; 
    }
    if(dli.m_showValue) {
      if(dli.m_showKey) { labelStr += ": "; }
      labelStr += "{1}";
    }
    if(dli.m_showPercent) {
       if(dli.m_showKey || dli.m_showValue) {
          labelStr += " (";
       }
       labelStr += "{2}"; 
       if(dli.m_showKey || dli.m_showValue) {
          labelStr += ")";
       }
    }
    // When no flag is set the pattern is an empty string, which leaves the section labels blank.
    if(labelStr != null) {
      pieplot.setLabelGenerator(new StandardPieSectionLabelGenerator(labelStr));
    }
    if(dli.m_font != null) {
      pieplot.setLabelFont( new Font(dli.m_font.m_font, Font.PLAIN, dli.m_font.m_size));
      if(dli.m_font.m_color != null) {
        pieplot.setLabelPaint(Utils.toColor(dli.m_font.m_color));
      }
      if(dli.m_font.m_bgColor != null) {
        pieplot.setLabelBackgroundPaint(Utils.toColor(dli.m_font.m_bgColor));
      }
    }
   
  }
  
  /**
   * Uses the same pie setup as the flat pie, then sets transparency, which only the 3D plot
   * supports here.
   */
  private static JFreeChart generatePie3DChart(ChartInfo chart, Vector data) {
    ChartInfo.TitleInfo ti = chart.getTitle();
    JFreeChart jfreechart = ChartFactory.createPieChart3D(ti == null ? null : ti.m_title, new RDPieDataSet(chart, data), chart.getLegend() != null, false, false);
    setStandardPieProperties(jfreechart, chart);
    PiePlot3D pieplot = (PiePlot3D)jfreechart.getPlot();
    // The alpha is taken from the definition as given; JFreeChart expects a value between 0.0
    // (transparent) and 1.0 (opaque).
    pieplot.setForegroundAlpha(chart.getForegroundAlpha());
    return jfreechart;
  }
  
  
  // ====== helpers ======
  
  private static void setTitleInfo(ChartInfo.TitleInfo info, TextTitle title) {
    // Shared by the main title and the subtitles; the position is always set, while font and
    // colours are applied only when a font is defined.
    if(title != null) {
      title.setPosition(translatePosition(info.m_position));
      if(info.m_font != null) {
        if(info.m_font.m_bgColor != null) {
          title.setBackgroundPaint(Utils.toColor(info.m_font.m_bgColor));
        }
        title.setFont(new Font(info.m_font.m_font, Font.PLAIN, info.m_font.m_size));
        if(info.m_font.m_color != null) {
          title.setPaint(Utils.toColor(info.m_font.m_color));
        }
      }
    }
  }
  
  /**
   * Returns true for a null type and for anything except Date, Timestamp and Number, so an unknown
   * type falls back to a category axis.
   */
  private static boolean isCategoryType(String dataType) {
    if(dataType == null) {
      return true;
    }
    if(dataType.equals("Date") || dataType.equals("Timestamp") || dataType.equals("Number")) {
      return false;
    }
    return true;
  }
  
  /**
   * Only the exact strings Date and Timestamp count; the check is case-sensitive, so "date"
   * returns false.
   */
  private static boolean isDateType(String dataType) {
    if(dataType == null) {
      return false;
    }
    if(dataType.equals("Date") || dataType.equals("Timestamp")) {
      return true;
    }
    return false;
  }
  
  // 1 = bottom, 2 = left, 3 = right, otherwise top
  private static RectangleEdge translatePosition(int position) {
    if(position == 1) {
      return RectangleEdge.BOTTOM;
    }
    else if(position == 2) {
      return RectangleEdge.LEFT;
    }
    else if(position == 3) {
      return RectangleEdge.RIGHT;
    }
    else {
      return RectangleEdge.TOP;
    }
  }
  
  /**
   * An attribute series uses its own name when it has one; otherwise the per-element name list is
   * used, but only when a group name exists and the list has exactly one name per data element,
   * else the y axis label is the name.
   */
  private static String getSeriesName(String defaultSeriesName, ChartInfo.SeriesInfo seriesInfo, 
                                                                int idx, Vector dataCol, ChartInfo.AttributeSeries as) {
    String seriesName = defaultSeriesName;
    if(as != null) {
      if(as.m_name != null) {
        seriesName = as.m_name;
      }
    }
    else if(seriesInfo != null && dataCol != null && seriesInfo.m_groupName != null && seriesInfo.m_names != null && dataCol.size() == seriesInfo.m_names.size()) {
      // Assumes idx is below the data count, which the equal-size check above ties to the size of
      // the name list.
      seriesName = (String)seriesInfo.m_names.get(idx);
    }
    return seriesName;
  }
  
  // ====== create datasets classes ======
  
  private static class RDPieDataSet extends DefaultPieDataset {
    /**
     * Reads only the first Hashtable; a null or empty data Vector passes null, so only literal x
     * and y values from the definition can produce sections.
     */
    public RDPieDataSet(ChartInfo chart, Vector dataCol) {
      // The cast assumes every data element is a Hashtable keyed by ExpressionKey.
      Hashtable data = dataCol != null && dataCol.size() != 0 ? (Hashtable)dataCol.firstElement() : null;
      DataSetIterator iter = new DataSetIterator(chart, data, null);
      while(iter.hasNext()) {
        Object xData = iter.getXData();
        Object yData = iter.getYData();
        // A missing y value counts as zero, so an x value with no matching y still produces a
        // section or point.
        if(yData == null) {
          yData = new Double(0.0d);
        }
        // Non-number x keys are turned into strings, which makes any key object comparable as
        // JFreeChart requires.
        if(xData != null && yData instanceof Number) {
          Comparable c = null;
          if(xData instanceof Number) {
            c = (Comparable)xData;
          }
          else {
            c = xData.toString();
          }
          // Setting a key that already exists replaces its value, so repeated x values keep only
          // the last y.
          setValue(c, (Number)yData);
        }
        iter.next();
      }
    }
  }
  
  private static class RDCategoryDataset extends DefaultCategoryDataset {
    /**
     * Builds one category series per data element, with the category key taken from x and the
     * value from y.
     */
    public RDCategoryDataset(ChartInfo chart, Vector dataCol, ChartInfo.AttributeSeries as) {
      ChartData.AxisFormat yFormat = chart.getYAxisFormat();
      String defaultSeriesName = "";
      if(yFormat != null) {
        if(yFormat.m_label != null) {
          defaultSeriesName = yFormat.m_label;
        }
      }
  
      ChartInfo.SeriesInfo seriesInfo = chart.getSeriesInfo();
  
      // A null or empty data Vector still gives one pass, which reads only literal values from the
      // definition; in that pass the Hashtable is null.
      int sz = (dataCol != null && dataCol.size() != 0) ? dataCol.size() : 1;
      for(int i=0;i<sz; i++) {
        Hashtable data = dataCol == null ? null : (Hashtable)dataCol.get(i);
        // series iterator
        DataSetIterator iter = new DataSetIterator(chart, data, as);
        while(iter.hasNext()) {
          Object xData = iter.getXData();
          Object yData = iter.getYData();
          if(yData == null) {
            yData = new Double(0.0d);
          }
          if(xData != null && yData instanceof Number) {
            Comparable c = null;
            if(xData instanceof Number) {
              c = (Comparable)xData;
            }
            else {
              c = xData.toString();
            }
  
            // All points of one data element share a series name, so they form one row of the
            // dataset.
            String seriesName = getSeriesName(defaultSeriesName, seriesInfo, i, dataCol, as);
  
            // A second value for the same series and category replaces the first one.
            addValue((Number)yData, seriesName, c);
          }
          iter.next();
        }
      }
    }
  }
  
  /**
   * Builds one numeric XY series per data element; points whose x or y is not a Number are
   * dropped.
   */
  private static class RDIntervalDataset extends XYSeriesCollection {
    public RDIntervalDataset(ChartInfo chart, Vector dataCol, ChartInfo.AttributeSeries as) {
      ChartData.AxisFormat yFormat = chart.getYAxisFormat();
      String defaultSeriesName = "";
      if(yFormat != null) {
        if(yFormat.m_label != null) {
          defaultSeriesName = yFormat.m_label;
        }
      }
  
      ChartInfo.SeriesInfo seriesInfo = chart.getSeriesInfo();
  
      // As in the category dataset, a null or empty Vector still yields one series built from
      // literal values only.
      int sz = (dataCol != null && dataCol.size() != 0) ? dataCol.size() : 1;
      for(int i=0;i<sz; i++) {
        Hashtable data = dataCol == null ? null : (Hashtable)dataCol.get(i);
  
        String seriesName = getSeriesName(defaultSeriesName, seriesInfo, i, dataCol, as);
        // The series is created before reading the points, so it is added even when it ends up
        // empty.
        XYSeries series = new XYSeries(seriesName);
        
        // series iterator
        DataSetIterator iter = new DataSetIterator(chart, data, as);
        while(iter.hasNext()) {
          Object xData = iter.getXData();
          Object yData = iter.getYData();
          if(yData == null) {
            yData = new Double(0.0d);
          }
          if(xData instanceof Number && yData instanceof Number) {
            series.add((Number)xData, (Number)yData);
          }
          iter.next();
        }
        addSeries(series);
      }
    }
  }
  
  private static class RDTimeSeriesDataset extends TimeSeriesCollection {
    /**
     * Builds one time series per data element from DateHolder x values, grouped into minutes or
     * days.
     */
    public RDTimeSeriesDataset(ChartInfo chart, Vector dataCol, ChartInfo.AttributeSeries as, String dataType, String dataFormat) {
      ChartData.AxisFormat yFormat = chart.getYAxisFormat();
      String defaultSeriesName = "";
      if(yFormat != null) {
        if(yFormat.m_label != null) {
          defaultSeriesName = yFormat.m_label;
        }
      }
  
      ChartInfo.SeriesInfo seriesInfo = chart.getSeriesInfo();
  
      // An empty non-null Vector gives no series at all here, while a null Vector gives one series
      // read without a Hashtable.
      int sz = dataCol == null ? 1 : dataCol.size();
      for(int i=0; i<sz; i++) {
        Hashtable data = dataCol == null ? null : (Hashtable)dataCol.get(i);
  
        String seriesName = getSeriesName(defaultSeriesName, seriesInfo, i, dataCol, as);
  
        // Timestamp data is grouped per minute and any other date type per day. TimeSeries rejects
        // a second value for a period it already holds, so a later point in the same day (or
        // minute) replaces the earlier one.
        boolean isTime = dataType.equals("Timestamp");
        TimeSeries series = new TimeSeries(seriesName, isTime ? Minute.class : Day.class);
  
        // series iterator
        DataSetIterator iter = new DataSetIterator(chart, data, as);
        while(iter.hasNext()) {
          Object xData = iter.getXData();
          Object yData = iter.getYData();
          if(yData == null) {
            yData = new Double(0.0d);
          }
          // Only DateHolder x values are plotted; they are converted to java.util.Date before the
          // period is created.
          if(xData instanceof DateHolder && yData instanceof Number) {
            if(isTime) {
              series.addOrUpdate(new Minute(TypeUtils.toDate((DateHolder)xData)), (Number)yData);
            }
            else {
              series.addOrUpdate(new Day(TypeUtils.toDate((DateHolder)xData)), (Number)yData);
            }
          }
          iter.next();
        }
        addSeries(series);
      }
    }
  }
  
  // data set iterator
  private static class DataSetIterator {
    /**
     * Picks the x source and the y source once, at construction; for each axis, literal values
     * from the definition win over an expression lookup in the data Hashtable.
     */
    public DataSetIterator(ChartInfo chart, Hashtable data, ChartInfo.AttributeSeries as) {
      m_data = data;
      m_curIdx = 0;
      ChartInfo.ChartDataSourceInfo xds = chart.getXDataSourceInfo();
      if(xds != null) {
        // Without x source info no source is set, so hasNext returns false at once and the dataset
        // stays empty.
        if(xds.m_values != null) {
          m_xDataArray = xds.m_values;
        }
        else if(xds.m_tagExpression != null && data != null) {
          m_xDataVector = (Vector)data.get(new ExpressionKey(xds.m_tagExpression, xds.m_variableName, xds.m_evTime));
        }
  
        // An attribute series replaces the chart's y source with its own expression, read from the
        // same Hashtable.
        if(as != null && as.m_expr != null && data != null) {
          m_yDataVector = (Vector)data.get(new ExpressionKey(as.m_expr, as.m_variableName, as.m_evTime));
        }
        else {
          ChartInfo.ChartDataSourceInfo yds = chart.getYDataSourceInfo();
          if(yds.m_values != null) {
            m_yDataArray = yds.m_values;
          }
          else if(yds.m_tagExpression != null && data != null) {
            m_yDataVector = (Vector)data.get(new ExpressionKey(yds.m_tagExpression, yds.m_variableName, yds.m_evTime));
          }
        }
      }
    }
  
    /**
     * Only the x source sets the length: with three x values and two y values the loop runs three
     * times, and the third y is null.
     */
    public boolean hasNext() {
      if(m_xDataArray != null) {
        if(m_curIdx < m_xDataArray.length) {
          return true;
        }
        return false;
      }
      if(m_xDataVector != null) {
        if(m_curIdx < m_xDataVector.size()) {
          return true;
        }
        return false;
      }
      return false;
    }
  
    public void next() {
      m_curIdx++;
    }
  
    /**
     * Must be called only while hasNext is true; the index is not checked against the x source.
     */
    public Object getXData() {
      if(m_xDataArray != null) {
        return checkExpression(m_xDataArray[m_curIdx]);
      }
      else if(m_xDataVector != null) {
        return m_xDataVector.get(m_curIdx);
      }
      return null;
    }
  
    /**
     * Returns null past the end of a shorter y source, which the datasets then count as 0.0.
     */
    public Object getYData() {
      if(m_yDataArray != null) {
        return m_curIdx >= m_yDataArray.length ? null : checkExpression(m_yDataArray[m_curIdx]);
      }
      else if(m_yDataVector != null) {
        return m_curIdx >= m_yDataVector.size() ? null : m_yDataVector.get(m_curIdx);
      }
      return null;
    }
  
    /**
     * A literal string that ChartDataSourceInfo recognizes as an expression is replaced by the
     * first value computed for that expression; otherwise the literal is returned as is.
     */
    private Object checkExpression(Object value) {
      if(value instanceof String) {
        String s = (String)value;
        String expr = ChartInfo.ChartDataSourceInfo.getExpression(s);
        if(expr != null && m_data != null) {
          // try key for the expression with data
          Vector v = (Vector)m_data.get(new ExpressionKey(expr, null, null));
          if(v != null && v.size() > 0) {
             return v.get(0);
          }
        }
      }
      return value;
    }
  
    /**
     * Position of the current point in whichever x and y sources are set; it starts at 0 and only
     * next() moves it.
     */
    private int m_curIdx;
    private Object[] m_xDataArray;
    private Vector m_xDataVector;
    private Object[] m_yDataArray;
    private Vector m_yDataVector;
    private Hashtable m_data;
  };

  /**
   * Key for the value Vectors in a data Hashtable; equality uses the expression text without
   * regard to case plus the evaluation time.
   */
  public static class ExpressionKey {
    public ExpressionKey(String exprText, String varName, EvaluationTime et) {
      m_exprText = exprText;
      m_variableName = varName;
      m_evalTime = et;
    }

    /**
     * Two keys are equal when their texts match ignoring case and their evaluation times are both
     * null or equal; a null text in this key makes the comparison throw.
     */
    @Override
    public boolean equals(Object o) {
      if(!(o instanceof ExpressionKey)) {
         return false;
      }
      ExpressionKey that = (ExpressionKey)o;
      
      // the variable name is not part of the key
      if(!m_exprText.equalsIgnoreCase(that.m_exprText)) {
         return false;
      }
      // A null evaluation time matches only another null, so a key with a time never finds a value
      // stored without one.
      if(m_evalTime == null) {
         if(that.m_evalTime == null) {
            return true;
         }
         return false;
      }
      if(that.m_evalTime == null) {
         return false;
      }
      if(!m_evalTime.equals(that.m_evalTime)) {
         return false;
      }
      return true;
    }
    
    @Override
    public int hashCode() {
      // Folding the text to upper case and then to lower case, with a fixed locale, gives texts
      // that differ only in case the same hash, which keeps hashCode consistent with the
      // case-insensitive equals.
      return (m_exprText.toUpperCase(Locale.ENGLISH).toLowerCase(Locale.ENGLISH).hashCode() + (m_evalTime == null ? 0 : m_evalTime.hashCode()));
    }

    public String m_exprText;
    public String m_variableName;
    public EvaluationTime m_evalTime;
  };
}
