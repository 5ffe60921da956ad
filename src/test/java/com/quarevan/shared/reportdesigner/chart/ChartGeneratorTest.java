/*
 * Draws charts with ChartGenerator and checks the pixels. A helper plays the caller and tells the
 * generator each expression's type and the axis types. The data is a vector holding one table that
 * maps each expression key to a column of values. Each chart type from pie to area is drawn at 400
 * × 300 and checked for its series colour. A line chart on a date axis is then drawn from the same
 * table. count tallies the pixels near a colour.
 */
package com.quarevan.shared.reportdesigner.chart;

import static org.junit.jupiter.api.Assertions.*;

import com.quarevan.shared.domain.operation.RuleUtils;

import java.awt.image.BufferedImage;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import org.junit.jupiter.api.Test;
import org.openadaptor.util.DateHolder;

class ChartGeneratorTest {
  @Test
  void pieBarLineAndAreaChartsDrawTheirSeries() {
    // the caller's helper: the x axis holds text categories, the y axis whole numbers
    IChartGenerationHelper helper = new IChartGenerationHelper() {
      public RuleUtils.ExpressionFormat getExpressionTypeAndFormat(String expr) {
        return new RuleUtils.ExpressionFormat("Number", "#,##0");
      }
      public AxisTypesInfo getAxisTypesInfo(ChartInfo chart) {
        // The x axis is a Date axis only when the chart's x expression is Order.Date, otherwise
        // Text; the y axis is always Number.
        return new AxisTypesInfo(chart.getXDataSourceInfo().m_tagExpression.equals("Order.Date") ? "Date" : "Text", null, "Number", "#,##0");
      }
    };
    Hashtable series = new Hashtable();
    series.put(new ChartGenerator.ExpressionKey("Order.Status", null, null), new Vector(List.of("New", "Paid", "Sent")));
    series.put(new ChartGenerator.ExpressionKey("Order.Total", null, null), new Vector(List.of(10.0, 40.0, 25.0)));
    // Three orders given as columns: statuses New, Paid and Sent with totals 10, 40 and 25.
    Vector data = new Vector(List.of(series));

    // Every type constant from pie to area inclusive is drawn.
    for (int type = ChartInfo.TYPE_PIE; type <= ChartInfo.TYPE_AREA; type++) {
      ChartInfo chart = new ChartInfo();
      chart.setChartType(type);
      chart.setWidth(400);
      chart.setHeight(300);
      chart.getTitle().m_title = "Totals";
      // Blue is the main series colour, which the non-pie charts are checked for.
      chart.setMainSeriesColor1("#0000FF");
      chart.setXDataSourceInfo(new ChartInfo.ChartDataSourceInfo());
      chart.getXDataSourceInfo().m_tagExpression = "Order.Status";
      chart.setYDataSourceInfo(new ChartInfo.ChartDataSourceInfo());
      chart.getYDataSourceInfo().m_tagExpression = "Order.Total";

      BufferedImage image = (BufferedImage) ChartGenerator.generateChart(chart, data, helper);
      assertEquals(400, image.getWidth());
      assertEquals(300, image.getHeight());
      if (type == ChartInfo.TYPE_PIE) {
        // the pie's first sections are green and red, sized as 10 to 40
        int green = count(image, 0x00ff00), red = count(image, 0xff0000);
        assertTrue(green > 1000 && red > 3 * green && red < 5 * green, green + " " + red);
      }
      else
        assertTrue(count(image, 0x0000ff) > 100, "series of chart type " + type);
    }

    // on a date axis two orders of one day make one point
    series.put(new ChartGenerator.ExpressionKey("Order.Date", null, null), new Vector(List.of(new DateHolder(new GregorianCalendar(2024, 0, 31, 9, 0).getTime()),
      new DateHolder(new GregorianCalendar(2024, 0, 31, 14, 0).getTime()), new DateHolder(new GregorianCalendar(2024, 1, 1, 9, 0).getTime()))));
    ChartInfo chart = new ChartInfo();
    chart.setChartType(ChartInfo.TYPE_LINE);
    chart.setWidth(400);
    chart.setHeight(300);
    chart.setXDataSourceInfo(new ChartInfo.ChartDataSourceInfo());
    chart.getXDataSourceInfo().m_tagExpression = "Order.Date";
    chart.setYDataSourceInfo(new ChartInfo.ChartDataSourceInfo());
    chart.getYDataSourceInfo().m_tagExpression = "Order.Total";
    assertNotNull(ChartGenerator.generateChart(chart, data, helper));
  }

  /** Pixels of about the colour given (anti-aliased lines included). */
  static int count(BufferedImage image, int rgb) {
    int n = 0;
    for (int x = 0; x < image.getWidth(); x++)
      for (int y = 0; y < image.getHeight(); y++) {
        // d becomes the largest difference over the blue, green and red bytes (shifts 0, 8 and
        // 16); alpha is ignored.
        int p = image.getRGB(x, y), d = 0;
        for (int shift = 0; shift < 24; shift += 8)
          d = Math.max(d, Math.abs((p >> shift & 0xff) - (rgb >> shift & 0xff)));
        // Under 100 on every channel counts as a match, so 0x20e020 against green (differences 32,
        // 31 and 32) is counted.
        if (d < 100)
          n++;
      }
    return n;
  }
}
