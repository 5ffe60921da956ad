// A small replacement for outside code that no registry serves: the graph library's attribute
// helpers, written from the report designer's calls. A cell's attributes are a Map; each helper
// reads or writes one entry. Setting null removes the entry, and a getter of an absent entry gives
// null, 0, 0f or false, except the font style, which is -1 when unset.
package com.jgraph.graph;

import java.awt.Color;
import java.awt.Rectangle;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

public class GraphConstants {

   // The report designer removes the background and border colours by these two keys itself.
   static final String BACKGROUND = "backgroundColor";
   static final String BORDER_COLOR = "bordercolor";
   static final String FOREGROUND = "foregroundColor";
   static final String BOUNDS = "bounds";
   static final String VALUE = "value";
   static final String OPAQUE = "opaque";
   static final String DASH_PATTERN = "dashPattern";
   static final String LINE_WIDTH = "linewidth";
   static final String FONT_NAME = "fontName";
   static final String FONT_SIZE = "fontSize";
   static final String FONT_STYLE = "fontStyle";
   static final String HORIZONTAL_ALIGNMENT = "horizontalAlignment";
   static final String VERTICAL_ALIGNMENT = "verticalAlignment";
   static final String POINTS = "points";
   static final String REMOVE_ATTRIBUTES = "removeAttributes";

   public static Map createMap() {
      return new Hashtable();
   }

   /**
    * The copy has its own bounds rectangle, as callers change bounds in place.
    */
   public static Map cloneMap(Map map) {
      Map copy = new Hashtable(map);
      Rectangle bounds = getBounds(map);
      if (bounds != null)
         copy.put(BOUNDS, bounds.clone());
      return copy;
   }

   private static void put(Map map, String key, Object value) {
      if (value == null)
         map.remove(key);
      else
         map.put(key, value);
   }

   private static Number getNumber(Map map, String key) {
      return (Number) map.get(key);
   }

   public static Rectangle getBounds(Map map) {
      return (Rectangle) map.get(BOUNDS);
   }

   public static void setBounds(Map map, Rectangle bounds) {
      put(map, BOUNDS, bounds);
   }

   public static Object getValue(Map map) {
      return map.get(VALUE);
   }

   public static void setValue(Map map, Object value) {
      put(map, VALUE, value);
   }

   public static boolean isOpaque(Map map) {
      Boolean opaque = (Boolean) map.get(OPAQUE);
      return opaque != null && opaque.booleanValue();
   }

   public static void setOpaque(Map map, boolean opaque) {
      map.put(OPAQUE, Boolean.valueOf(opaque));
   }

   public static Color getBackground(Map map) {
      return (Color) map.get(BACKGROUND);
   }

   public static void setBackground(Map map, Color color) {
      put(map, BACKGROUND, color);
   }

   public static Color getForeground(Map map) {
      return (Color) map.get(FOREGROUND);
   }

   public static void setForeground(Map map, Color color) {
      put(map, FOREGROUND, color);
   }

   public static Color getBorderColor(Map map) {
      return (Color) map.get(BORDER_COLOR);
   }

   public static void setBorderColor(Map map, Color color) {
      put(map, BORDER_COLOR, color);
   }

   public static float[] getDashPattern(Map map) {
      return (float[]) map.get(DASH_PATTERN);
   }

   public static void setDashPattern(Map map, float[] pattern) {
      put(map, DASH_PATTERN, pattern);
   }

   public static float getLineWidth(Map map) {
      Number width = getNumber(map, LINE_WIDTH);
      return width == null ? 0f : width.floatValue();
   }

   public static void setLineWidth(Map map, float width) {
      map.put(LINE_WIDTH, Float.valueOf(width));
   }

   public static String getFontName(Map map) {
      return (String) map.get(FONT_NAME);
   }

   public static void setFontName(Map map, String name) {
      put(map, FONT_NAME, name);
   }

   public static float getFontSize(Map map) {
      Number size = getNumber(map, FONT_SIZE);
      return size == null ? 0f : size.floatValue();
   }

   public static void setFontSize(Map map, float size) {
      map.put(FONT_SIZE, Float.valueOf(size));
   }

   /**
    * Returns the java.awt.Font style bits, or -1 when no style is set (RDDocument reads -1 as
    * "no style yet" when it turns bold or italic on or off).
    */
   public static int getFontStyle(Map map) {
      Number style = getNumber(map, FONT_STYLE);
      return style == null ? -1 : style.intValue();
   }

   public static void setFontStyle(Map map, int style) {
      map.put(FONT_STYLE, Integer.valueOf(style));
   }

   public static int getHorizontalAlignment(Map map) {
      Number alignment = getNumber(map, HORIZONTAL_ALIGNMENT);
      return alignment == null ? 0 : alignment.intValue();
   }

   public static void setHorizontalAlignment(Map map, int alignment) {
      map.put(HORIZONTAL_ALIGNMENT, Integer.valueOf(alignment));
   }

   public static int getVerticalAlignment(Map map) {
      Number alignment = getNumber(map, VERTICAL_ALIGNMENT);
      return alignment == null ? 0 : alignment.intValue();
   }

   public static void setVerticalAlignment(Map map, int alignment) {
      map.put(VERTICAL_ALIGNMENT, Integer.valueOf(alignment));
   }

   public static List getPoints(Map map) {
      return (List) map.get(POINTS);
   }

   public static void setPoints(Map map, List points) {
      put(map, POINTS, points);
   }

   /**
    * Marks the keys that a change map removes from the cell it is applied to.
    */
   public static void setRemoveAttributes(Map map, Object[] keys) {
      put(map, REMOVE_ATTRIBUTES, keys);
   }

   static Object[] getRemoveAttributes(Map map) {
      return (Object[]) map.get(REMOVE_ATTRIBUTES);
   }
}
