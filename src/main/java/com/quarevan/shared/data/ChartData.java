package com.quarevan.shared.data;

import com.quarevan.shared.domain.configuration.elements.EntityAttribute;
import com.quarevan.shared.domain.configuration.misc.BaseTypeConverter;
import com.quarevan.shared.utils.Utils;
import com.quarevan.shared.xml.AbstractXMLParser;
import com.quarevan.shared.xml.IXMLHelper;
import com.quarevan.shared.xml.IXMLParser;
import com.quarevan.shared.xml.ParserUtils;

import java.io.Serializable;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.Vector;

import org.openadaptor.dataobjects.DataObject;
import org.openadaptor.dataobjects.SDOType;
import org.openadaptor.dataobjects.SimpleDataObject;
import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;

/**
 * Data object which contains information needed to render a chart. The
 * information is categorised into the following:
 * <ul>
 * <li>Entity attributes that are to be plotted</li>
 * <li>Chart layout and formatting</li>
 * <li>Chart text</li>
 * </ul>
 */
public class ChartData implements Serializable
{
    /**
     * Chart type codes are stored as plain ints in data objects and delimited strings, so existing
     * values must keep their numbers. A series loaded from a data object with TYPE_STACKED_COLUMN
     * becomes TYPE_COLUMN with its stacked flag set.
     */
    public static final int TYPE_COLUMN = 0;
    public static final int TYPE_PIE = 1;
    public static final int TYPE_LINE = 2;
    public static final int TYPE_STACKED_COLUMN = 3;
    public static final int TYPE_AREA = 4;
    public static final int TYPE_GAUGE = 5;
    public static final int TYPE_RADAR = 6;
    public static final int TYPE_SCATTER = 7;
    public static final int TYPE_DONUT = 8;
    
    /**
     * These codes match the values kept in m_titleAlign: 0 is left, 1 is center, 2 is right.
     */
    public static final int ALIGN_LEFT=0;
    public static final int ALIGN_CENTER=1;
    public static final int ALIGN_RIGHT=2;
    
    /**
     * Column is the default. It is also used when a data object has no type or a type that cannot
     * be read.
     */
    private int m_chartType = TYPE_COLUMN;

    /**
     * Null when there are no series. Loading from a data object turns an empty series array into
     * null, never an empty vector.
     */
    private Vector/*<ChartSeries>*/ m_series;
    private String m_xAttrName;
    /**
     * 5 is the default for every side. toXML leaves out a side that equals 5, and loading from a
     * data object replaces null or negative padding with 5.
     */
    private int m_paddingTop=5;
    private int m_paddingBot=5;
    private int m_paddingLeft=5;
    private int m_paddingRight=5;
    private boolean m_panZoomSupport;//whether the chart should have zooming and panning enabled
    
    private String m_bgndColor;
    private String m_bgndImage;
    /**
     * -1 means the opacity is not set. toXML writes the opacity only when it is zero or more.
     */
    private float m_bgndOpacity = -1; ///0 to 100
    
    private String m_chartTitle; // The title to be shown for the chart 
    private int m_titlePos = 0; // position of title; 0= top, 1 = bottom 
    private int m_titleAlign = ALIGN_CENTER;//the alignment of the title 0=left, 1 = center, 2 =right
    private FontInfo m_titleFont;//the font of the chart title
    private String m_borderColor; //border color
    /**
     * Null when there are no texts. fromDelimitedString creates the list only when the text count
     * is above zero.
     */
    private Vector/*<TextInfo>*/ m_textInfos; // list of string text to appear on the chart 
    
    private String m_seriesGroupAttrName; //attribute name which is used to group a data chart to multiple chart based on the data.
    
    /**
     * The axis, legend and tip objects are null when unset. asDataObject then stores null and
     * toXML leaves out the child element.
     */
    private AxisFormat m_xAxisInfo;  
    private AxisFormat m_yAxisInfo;  
    private LegendInfo m_legendInfo; // legend rendering information
    private TipInfo m_tipInfo; //formatting used when a point is hovered over
    
    /**
     * Width and height are kept as strings and written to XML as given. No number parsing is done
     * on them here.
     */
    private String m_width; //chart width
    private String m_height;
    private String m_elemId; // user defined element id for the chart
    
    //attribute name for the x axis information
    private static String ATTR_XATTR_NAME = "XAN";
    //attribute name for the padding components
    private static String ATTR_PADDING_TOP = "PT";
    private static String ATTR_PADDING_BOT = "PB";
    private static String ATTR_PADDING_LEFT = "PL";
    private static String ATTR_PADDING_RIGHT = "PR";
    //attribute name for the background color
    private static String ATTR_BGND_COLOR = "B_COL";
    //attribute name for the background image
    private static String ATTR_BGND_IMAGE = "B_IM";
    //attribute name for the pan & zoom support
    private static String ATTR_PAN_ZOOM = "PZ";
    //attribute name for the chart series
    private static String ATTR_SERIES = "SER";
    //attribute name for the xaxis properties
    private static String ATTR_X_AXIS = "XAX";
    //attribute name for the yaxis properties
    private static String ATTR_Y_AXIS = "YAX";
    //attribute name for the legend properties
    private static String ATTR_LEGEND = "LEG";
    //attribute name for the tip properties
    private static String ATTR_TIP = "TIP";
    //attribute name for the type of chart
    private static String ATTR_CHART_TYPE = "CT";
    //attribute name for the chart width
    private static String ATTR_WIDTH = "W";
    //attribute name for the chart height
    private static String ATTR_HEIGHT = "H";
    //attribute name for the html element id
    private static String ATTR_ELEM_ID = "EID";
    //attribute for the texts to be rendered on top of the chart
    private static String ATTR_TEXT_INFOS = "TIS";
    //the title to be shown on the chart
    private static String ATTR_CHART_TITLE = "CTT";
    //the position of the chart title
    private static String ATTR_CHART_TITLE_POS = "CTP";
    //the font of the chart title
    private static String ATTR_CHART_TITLE_FONT = "CTF";
    //the alignment of the title
    private static String ATTR_CHART_TITLE_ALIGN = "CTA";
    //the opacity of background color
    private static String ATTR_BGND_OPACITY = "B_OP";
    //the border color
    private static String ATTR_BORDER_COLOR = "BCL";
    //the name of the attribute which should be used to group a chart to multiple series
    private static String ATTR_SERIES_GROUP_ATTR = "SGA";

    /**
     * Built once, on the first construction, and shared by every ChartData. The ATTR_ keys above
     * name its attributes, so a renamed key no longer matches data objects written under the old
     * name.
     */
    private static SDOType s_type;
    
    public ChartData()
    {
        // The shared type is set up lazily. initType constructs the nested helper classes, and
        // each of them builds its own shared type the same way.
        if (s_type == null)
            initType();
    }
    
    /**
     * 
     * @return The type of the chart <i>(one of TYPE_COLUMN, TYPE_AREA,
     *         TYPE_LINE, TYPE_PIE or TYPE_SCATTER)</i>
     */
    public int getChartType() 
    {
        return m_chartType;
    }
    
    /**
     * Sets the type of char 
     * 
     * @param type Should be one of TYPE_COLUMN, TYPE_AREA, TYPE_LINE, TYPE_PIE
     *            or TYPE_SCATTER.
     */
   public void setChartType(int type) 
    {
        m_chartType = type;
   }
    
    /**
     * 
     * @return The data series for the chart
     */
   public Vector/*<ChartSeries>*/ getSeries() 
    {
        // Returns the field itself, not a copy, so changes to the vector change this chart. The
        // result may be null.
        return m_series;
    }
    
    /**
     * Sets the data series to be plotted
     * 
     * @param series The data that is to be plotted
     */
   public void setSeries(Vector/*<ChartSeries>*/ series) 
    {
        // Stores the vector as given, so the caller and this chart share it. Its elements must be
        // ChartSeries, because asDataObject, toXML and getAttributeNames cast them.
        m_series = series;
    }
    
    /**
     * 
     * @return The name of the X axis entity attribute
     */
   public String getXAttributeName() 
    {
        return m_xAttrName;
    }
    
    /**
     * Sets the name of the X axis attribute
     * 
     * @param s The name of the X axis attribute
     */
   public void setXAttributeName(String s) 
    {
        m_xAttrName = s;
    }
    
    public int getPaddingTop()
    {
        return m_paddingTop; //5 is default
    }
    
    public void setPaddingTop(int p)
    {
        m_paddingTop = p;
    }
    
    public int getPaddingBottom()
    {
        return m_paddingBot;//5 is default
    }
    
    public void setPaddingBottom(int p)
    {
        m_paddingBot = p;
    }
    
    public int getPaddingLeft()
    {
        return m_paddingLeft;//5 is default
    }
    
    public void setPaddingLeft(int p)
    {
        m_paddingLeft = p;
    }
    
    public int getPaddingRight()
    {
        return m_paddingRight; //5 is default
    }
    
    public void setPaddingRight(int p)
    {
        m_paddingRight = p;
    }
    
    /**
     * @return the attribute name which should be used to group a chart to multiple series
     */
    public String getSeriesGroupAttrName()
    {
        return m_seriesGroupAttrName;
    }
    
    /**
     * sets the attribute name which should be used to group a chart to multiple series
     */
    public void setSeriesGroupAttrName(String attrName)
    {
        m_seriesGroupAttrName = attrName;
    }
    
   public String getBgndColor()
    {
        return m_bgndColor;
    }
    
    public void setBgndColor(String s)
    {
        m_bgndColor = s;
    }
    
   public String getBorderColor()
    {
        return m_borderColor;
    }
    
    public void setBorderColor(String s)
    {
        m_borderColor = s;
    }
    
    public String getBgndImage()
    {
        return m_bgndImage;
    }
    
    public void setBgndImage(String s)
    {
        m_bgndImage = s;
    }
    
    
    /**
     * 
     * @return opacity percentage 0..100 <br>
     *         -1 is default.
     */
    public float getBgndOpacity()
    {
        return m_bgndOpacity;
    }
    
    /**
     * 
     * @param o opacity percentage <i>(0-100)<i>
     */
    public void setBgndOpacity(float o)
    {
       // No range check is made. A negative value makes toXML leave the opacity out.
       m_bgndOpacity = o;
    }
    
    
    /**
     * 
     * @return The chart title
     */
    public String getChartTitle()
    {
        return m_chartTitle;
    }
    
    /**
     * Sets the title for the chart
     * 
     * @param s The chart title
     */
   public void setChartTitle(String s)
    {
        m_chartTitle = s;
    }
    
    /**
     * 
     * @return the position of the the chart tite <br>
     *  0 - top (default)<br>
     *  1 - bottom <br>
     */
    public int getTitlePosition()
    {
        return m_titlePos;
    }

    public void setTitlePosition(int p)
    {
        // toXML only distinguishes 0 from non-zero, and it writes any non-zero value as "bottom".
        m_titlePos = p;
    }
    
    public int getTitleAlignment()
    {
        return m_titleAlign;//1 is default 
    }
    public void setTitleAlignment(int p)
    {
        // toXML writes nothing for 1, "left" for 0, and "right" for every other value.
        m_titleAlign = p;
    }
    /**
     * 
     * @return The font info for the chart title
     */
    public FontInfo getChartTitleFont()
    {
        return m_titleFont;
    }
    
    /**
     * Sets the font info for the chart title
     * 
     * @param fi Font info to be used for the chart title
     */
    public void setChartTitleFont(FontInfo fi)
    {
       m_titleFont = fi;
    }
    
    /**
     * determines whether the chart should have pan and zoom enabled
     * 
     * @return true if the chart should have pan and zoom enabled
     */
    public boolean panZoomSupport()
    {
        return m_panZoomSupport;
    }
    
    /**
     * sets whether the chart should have pan and zoom enabled
     * 
     * @param v indicating whether the chart should have pan and zoom enabled
     */
    public void setPanZoomSupport(boolean v)
    {
        m_panZoomSupport = v;
    }
    /**
     * Gets the formatting info for the x axis
     * 
     * @return x axis information
     */
   public AxisFormat getXAxisInfo()
    {
        return m_xAxisInfo;
    }
    
    /**
     * Sets the formatting info for the x axis
     * 
     * @param af x axis info
     */
   public void setXAxisInfo(AxisFormat af)
    {
        m_xAxisInfo = af;
    }
    
    /**
     * 
     * @return y axis formatting info
     */
    public AxisFormat getYAxisInfo()
    {
        return m_yAxisInfo;
    }
    
    /**
     * Sets the formatting info for the y axis
     * 
     * @param af y axis formatting info
     */
   public void setYAxisInfo(AxisFormat af)
    {
        m_yAxisInfo = af;
    }
    
    /**
     * 
     * @return The formatting info for the legend
     */
    public LegendInfo getLegendInfo()
    {
        return m_legendInfo;
    }
    
    /**
     * Sets the formatting info for the legend
     * 
     * @param li Legend formatting info
     */
   public void setLegendInfo(LegendInfo li)
    {
        m_legendInfo = li;
    }
    
    /**
     * 
     * @return The formatting info for a point tip
     */
    public TipInfo getTipInfo()
    {
        return m_tipInfo;
    }
    
    /**
     * Sets the formatting info for a point tip
     * 
     * @param ti Tip info
     */
   public void setTipInfo(TipInfo ti)
    {
        m_tipInfo = ti;
    }
    
    public String getWidth()
    {
        return m_width;
    }
    public void setWidth(String s)
    {
        m_width = s;
    }
    public String getHeight()
    {
        return m_height;
    }
    public void setHeight(String s)
    {
        m_height = s;
    }
    
    /**
     * 
     * @return html element id
     */
    public String getElementId()
    {
        return m_elemId;
    }
    public void setElementId(String id)
    {
        m_elemId = id;
    }
    
    public Vector/*<TextInfo>*/ getTextInfos()
    {
       // Returns the field itself, which may be null.
       return m_textInfos;
    }
    
    public void setTextInfos(Vector v)
    {
        // Stores the vector as given. Its elements must be TextInfo, because asDataObject and
        // toXML cast them.
        m_textInfos = v;    
    }
    
    /**
     * Unions all the entity attributes referenced by this chart
     * 
     * @return The entity attributes referenced by this chart
     */
   public Vector getAttributeNames()
    {
        // The x attribute name is always first, even when it is null; a gauge chart may have no x
        // attribute.
        Vector results = new Vector();
        results.add(m_xAttrName);
        if (m_series == null)
           return results;

        // Example: x attribute "X" with two series whose y attributes are "A" and "B". A column
        // chart gives [X, A, B]. A pie or gauge chart gives [X, A], because the loop returns after
        // the first series.
        int i = 0;
        Iterator iter = m_series.iterator();
        while (iter.hasNext())
        {
            ChartSeries cs = (ChartSeries) iter.next();
            // Names are not de-duplicated, so a series that reuses the x attribute appears twice.
            results.add(cs.m_yAttrName);

            //for pie and gauge charts
            //only add the first attribute to the returned list.
            if (i == 0 && (m_chartType == TYPE_PIE || m_chartType == TYPE_GAUGE)) 
                return results;
            i++;
        }
        return results;
    }

    /**
     * Sets the newAttrName in place of oldAttrName.
     * @param oldAttrName
     * @param newAttrName
     */
   public void setAttributeName(String oldAttrName, String newAttrName)
    {
        // oldAttrName must not be null. When it matches the x attribute, only the x name changes,
        // even if a series uses the same name.
        if (!oldAttrName.equals(m_xAttrName)) //not x atr
        {
            // m_series must be non-null in this branch, because it is used without a check.
            Iterator iter = m_series.iterator();
            while (iter.hasNext())
            {
                ChartSeries cs = (ChartSeries) iter.next();
                // Every series checked before the match needs a non-null y attribute name, since
                // equals is called on it.
                if (cs.m_yAttrName.equals(oldAttrName))//found it
                {
                    cs.m_yAttrName = newAttrName;
                    // Only the first matching series is renamed. Later series with the same y
                    // attribute keep the old name.
                    return;
                }//if
            }//while        
        }//if
        else
            m_xAttrName = newAttrName;
    }
    
    /**
     * This function creates a deep copy of a chart data object.
     * 
     * @return a new clone of this chart data object.
     */
   public ChartData deepCopy()
    {
        // The copy is made by a round trip through a data object, so it holds only what
        // asDataObject writes and follows the loading rules. Negative padding comes back as 5.
        // Empty series or text lists come back as null. Stacked-column series come back as column
        // series with the stacked flag set.
        ChartData copy = new ChartData();
        copy.initialiseFromDataObject(this.asDataObject());
        return copy;
    }
    
    /**
     * A method that reads the properties of a chart from a string.
     * 
     * @param str Tokenised string that contains values of the chart properties
     * @return An instance of ChartData with the properties set as read from the
     *         tokenised string
     */
   public static ChartData fromDelimitedString(String str, String delimiter)
    {
        // Fields are found by position. StringTokenizer skips empty tokens, so every field must be
        // present and non-empty, and nested objects use the literal "null" as a placeholder.
        ChartData cd = new ChartData();
        StringTokenizer tokenizer = new StringTokenizer(str, delimiter, false);

        int seriesLength = 0;
        int txtInfoLength = 0;

        // Layout: 0 x attribute, 1 background color, 2 background image, 3 to 5 read and ignored,
        // 6 x axis, 7 y axis, 8 legend, 9 tip, 10 chart type, 11 series count n. Then come n
        // series, then width, height, element id, the four paddings, the pan/zoom flag, a text
        // count m and m texts.
        int i = 0;
        while (tokenizer.hasMoreTokens()) {
            String token = tokenizer.nextToken();
            if (i == 0)
                cd.m_xAttrName = Utils.fromTokenString(token);

            else if (i == 1)
                cd.m_bgndColor = Utils.fromTokenString(token);

            else if (i == 2)
                cd.m_bgndImage = Utils.fromTokenString(token);

            else if (i == 3) {

            } else if (i == 4) {

            } else if (i == 5) {

            } else if (i == 6) {
                // The nested axis string must not contain the outer delimiter, or it is split
                // across several positions and every later field shifts.
                if (!token.equalsIgnoreCase("null"))
                    cd.m_xAxisInfo = AxisFormat.fromDelimitedString(token);
            } else if (i == 7) {
                if (!token.equalsIgnoreCase("null"))
                    cd.m_yAxisInfo = AxisFormat.fromDelimitedString(token);
            } else if (i == 8) {
                if (!token.equalsIgnoreCase("null"))
                    cd.m_legendInfo = LegendInfo.fromDelimitedString(token);
            } else if (i == 9) {
                if (!token.equalsIgnoreCase("null"))
                    cd.m_tipInfo = TipInfo.fromDelimitedString(token);
            } else if (i == 10) {
                // Integer.parseInt throws NumberFormatException on a non-numeric token, and
                // nothing here catches it.
                cd.m_chartType = Integer.parseInt(token);
            }
            //read chart series
            else if (i == 11) {
                // The series count fixes where every later field sits. A count that does not match
                // the tokens that follow moves width, height and the rest onto the wrong tokens.
                seriesLength = Integer.parseInt(token);
                cd.m_series = new Vector(seriesLength);
            } else if (i > 11 && i <= seriesLength + 11) {
                // Each series token is split again with ChartSeries' own delimiter "?".
                ChartSeries cs = ChartSeries.fromDelimitedString(token);
                cd.m_series.add(cs);
            }
            //read rest of the elements
            else if (i == seriesLength + 12) {
                cd.m_width = Utils.fromTokenString(token);
            } else if (i == seriesLength + 13) {
                cd.m_height = Utils.fromTokenString(token);
            } else if (i == seriesLength + 14) {
                cd.m_elemId = Utils.fromTokenString(token);
            } else if (i == seriesLength + 15) {
                cd.m_paddingTop = Integer.parseInt(token);
            } else if (i == seriesLength + 16) {
                cd.m_paddingBot = Integer.parseInt(token);
            } else if (i == seriesLength + 17) {
                cd.m_paddingLeft = Integer.parseInt(token);
            } else if (i == seriesLength + 18) {
                cd.m_paddingRight = Integer.parseInt(token);
            } else if (i == seriesLength + 19) {
                // Only "y", in any case, enables pan and zoom; any other token disables it.
                cd.m_panZoomSupport = (token.equalsIgnoreCase("y"));
            } else if (i == seriesLength + 20) {
                txtInfoLength = Integer.parseInt(token);
                // With a count of 0 the list stays null. A positive count creates the list before
                // the text tokens that follow are added to it.
                if(txtInfoLength > 0)
                    cd.m_textInfos = new Vector(txtInfoLength);
            } else if (i > (seriesLength + 20)
                    && i <= (seriesLength + 20 + txtInfoLength)) {
                TextInfo ti = TextInfo.fromDelimitedString(token);
                cd.m_textInfos.add(ti);
            }
            i++;
        }

        // Title, title position, alignment and font, border color, opacity and series group
        // attribute are not part of this format, so they keep their defaults.
        return cd;
    }

    /**
     * Creates a data object that wraps the chart data.
     * 
     * @return A data object that wraps the chart data.
     */
   public DataObject asDataObject()
    {
        // The data object always has type s_type. Nested objects are stored as one-element
        // DataObject arrays, which initialiseFromDataObject reads back from index 0.
        DataObject dob = new SimpleDataObject(s_type);
        try {
            // Primitive fields are boxed because attribute values are objects. Opacity is widened
            // from float to Double to match the DOUBLE attribute in s_type.
            dob.setAttributeValue(ATTR_CHART_TYPE, new Integer(m_chartType));
            dob.setAttributeValue(ATTR_XATTR_NAME, m_xAttrName);
            dob.setAttributeValue(ATTR_BGND_COLOR, m_bgndColor);
            dob.setAttributeValue(ATTR_BGND_IMAGE, m_bgndImage);
            dob.setAttributeValue(ATTR_PADDING_TOP, new Integer(m_paddingTop));
            dob.setAttributeValue(ATTR_PADDING_BOT, new Integer(m_paddingBot));
            dob.setAttributeValue(ATTR_PADDING_LEFT, new Integer(m_paddingLeft));
            dob.setAttributeValue(ATTR_PADDING_RIGHT, new Integer(m_paddingRight));
            dob.setAttributeValue(ATTR_SERIES_GROUP_ATTR, m_seriesGroupAttrName);
            dob.setAttributeValue(ATTR_PAN_ZOOM, new Boolean(m_panZoomSupport));
            dob.setAttributeValue(ATTR_WIDTH, m_width);
            dob.setAttributeValue(ATTR_HEIGHT, m_height);
            dob.setAttributeValue(ATTR_ELEM_ID, m_elemId);
            dob.setAttributeValue(ATTR_CHART_TITLE, m_chartTitle);
            dob.setAttributeValue(ATTR_CHART_TITLE_POS, new Integer(m_titlePos));
            dob.setAttributeValue(ATTR_CHART_TITLE_ALIGN, new Integer(m_titleAlign));
            dob.setAttributeValue(ATTR_BORDER_COLOR, m_borderColor);
            dob.setAttributeValue(ATTR_BGND_OPACITY, new Double(m_bgndOpacity));
            
            // A null list is stored as null. An empty list is stored as an empty array, which also
            // reads back as null.
            if (m_series != null) {
                int sz = m_series.size();
                DataObject[] dobs = new DataObject[sz];
                for(int i = 0; i < sz; i++)
                    dobs[i] = ((ChartSeries)m_series.get(i)).asDataObject();
                dob.setAttributeValue(ATTR_SERIES, dobs);
            } else {
                dob.setAttributeValue(ATTR_SERIES, null);
            }
            
            if (m_textInfos != null) {
                int sz = m_textInfos.size();
                DataObject[] dobs = new DataObject[sz];
                for(int i = 0; i < sz; i++)
                    dobs[i] = ((TextInfo)m_textInfos.get(i)).asDataObject();
                dob.setAttributeValue(ATTR_TEXT_INFOS, dobs);
            } else {
                dob.setAttributeValue(ATTR_TEXT_INFOS, null);
            }
            
            // An absent nested object is stored as null rather than as an empty array.
            if (m_xAxisInfo == null) {
                dob.setAttributeValue(ATTR_X_AXIS, null);
            } else {
                DataObject d = m_xAxisInfo.asDataObject();
                dob.setAttributeValue(ATTR_X_AXIS, new DataObject[] {d});
            }
            if (m_yAxisInfo == null) {
                dob.setAttributeValue(ATTR_Y_AXIS, null);
            } else {
                DataObject d = m_yAxisInfo.asDataObject();
                dob.setAttributeValue(ATTR_Y_AXIS, new DataObject[] {d});
            }
            if (m_legendInfo == null) {
                dob.setAttributeValue(ATTR_LEGEND, null);
            } else {
                DataObject d = m_legendInfo.asDataObject();
                dob.setAttributeValue(ATTR_LEGEND, new DataObject[] {d});
            }
            if (m_tipInfo == null) {
                dob.setAttributeValue(ATTR_TIP, null);
            } else {
                DataObject d = m_tipInfo.asDataObject();
                dob.setAttributeValue(ATTR_TIP, new DataObject[] {d});
            }
            if (m_titleFont == null) {
                dob.setAttributeValue(ATTR_CHART_TITLE_FONT, null);
            } else {
                DataObject d = m_titleFont.asDataObject();
                dob.setAttributeValue(ATTR_CHART_TITLE_FONT, new DataObject[] {d});
            }
        } catch (Exception e) {/* Nothing con be done */
        }
        // The object is returned even when setting an attribute threw. In that case every
        // attribute after the one that threw is missing.
        return dob;
    }

    /**
     * Creates the chart data object from a data object.
     * 
     * @param dob The data object that wraps the chart data info
     */
    public void initialiseFromDataObject(DataObject dob)
    {
      
        //chart type
        try {
            // Each field is read in its own try block, so one bad or missing attribute does not
            // stop the rest. Most fields fall back to their default on null or on a failed read.
            Integer i = (Integer)dob.getAttributeValue(ATTR_CHART_TYPE);
            m_chartType = (i == null ? TYPE_COLUMN : i.intValue());
        } catch (Exception ipe) {
            m_chartType = TYPE_COLUMN;
        }
        //x attr name 
        try {
            // Unlike most fields, the x attribute name keeps its current value if reading it
            // fails.
            m_xAttrName = (String)dob.getAttributeValue(ATTR_XATTR_NAME);
        } catch (Exception e) {/* Nothing con be done */
        }
        //bgnd color
        try {
            m_bgndColor = (String)dob.getAttributeValue(ATTR_BGND_COLOR);
        } catch (Exception ipe) {
            m_bgndColor = null;
        }
        //border color
        try {
            m_borderColor = (String)dob.getAttributeValue(ATTR_BORDER_COLOR);
        } catch (Exception ipe) {
            m_borderColor = null;
        }
        
        //bgnd opacity
        try {
            Double d = (Double) dob.getAttributeValue(ATTR_BGND_OPACITY);
            // Stored as a Double and narrowed back to float. Null gives -1, meaning not set.
            m_bgndOpacity = (d == null ? -1 : d.floatValue());
        } catch (Exception ipe) {
            m_bgndOpacity = -1;
        }
        
        //bgnd image
        try {
            m_bgndImage = (String)dob.getAttributeValue(ATTR_BGND_IMAGE);
        } catch (Exception ipe) {
            m_bgndImage = null;
        }
        //zoom and pan support
        try {
            Boolean i = (Boolean)dob.getAttributeValue(ATTR_PAN_ZOOM);
            m_panZoomSupport = (i == null ? false : i.booleanValue());
        } catch (Exception ipe) {
            m_panZoomSupport = false;
        }
        //padding components
        try {
            Integer p = (Integer)dob.getAttributeValue(ATTR_PADDING_TOP);
            // Negative values are treated as missing and replaced with the default 5.
            m_paddingTop = (p == null || p.intValue() < 0 ? 5 : p.intValue());
        } catch (Exception ipe) {
            m_paddingTop = 5;
        }
        try {
            Integer p = (Integer)dob.getAttributeValue(ATTR_PADDING_BOT);
            m_paddingBot = (p == null || p.intValue() < 0 ? 5 : p.intValue());
        } catch (Exception ipe) {
            m_paddingBot = 5;
        }
        try {
            Integer p = (Integer)dob.getAttributeValue(ATTR_PADDING_LEFT);
            m_paddingLeft = (p == null || p.intValue() < 0 ? 5 : p.intValue());
        } catch (Exception ipe) {
            m_paddingLeft = 5;
        }
        try {
            Integer p = (Integer)dob.getAttributeValue(ATTR_PADDING_RIGHT);
            m_paddingRight = (p == null || p.intValue() < 0 ? 5 : p.intValue());
        } catch (Exception ipe) {
            m_paddingRight = 5;
        }
        //series group attribute name
        try {
            m_seriesGroupAttrName = (String)dob.getAttributeValue(ATTR_SERIES_GROUP_ATTR);                
        } catch (Exception ipe) {
            m_seriesGroupAttrName = null;
        }
        //series info
        try {
            DataObject[] dobs = (DataObject[])dob.getAttributeValue(ATTR_SERIES);
            // Both an empty array and null leave m_series null.
            if (dobs != null && dobs.length > 0) {
                m_series = new Vector(dobs.length);
                for(int i = 0; i < dobs.length; i++) {
                    ChartSeries cd = new ChartSeries();
                    // Each series applies its own loading rules, including the conversion of
                    // stacked-column series.
                    cd.initialiseFromDataObject(dobs[i]);
                    m_series.add(cd);
                }
            } else {
                m_series = null;
            }
        } catch (Exception e) {
            m_series = null;
        }
        //texts to be rendered on top of the chart
        try {
            DataObject[] dobs = (DataObject[])dob.getAttributeValue(ATTR_TEXT_INFOS);
            if (dobs != null && dobs.length > 0) {
                m_textInfos = new Vector(dobs.length);
                for(int i = 0; i < dobs.length; i++) {
                    TextInfo ti = new TextInfo();
                    ti.initialiseFromDataObject(dobs[i]);
                    m_textInfos.add(ti);
                }
            } else {
                m_textInfos = null;
            }
        } catch (Exception e) {
            m_textInfos = null;
        }
        //x axis props
        try {
            DataObject[] dobs = (DataObject[])dob.getAttributeValue(ATTR_X_AXIS);
            // Only the first element of the array is used.
            if (dobs != null && dobs.length > 0) {
                m_xAxisInfo = new AxisFormat();
                m_xAxisInfo.initialiseFromDataObject(dobs[0]);
            } else {
                m_xAxisInfo = null;
            }
        } catch (Exception e) {
            m_xAxisInfo = null;
        }
        //y Axis Props
        try {
            DataObject[] dobs = (DataObject[])dob.getAttributeValue(ATTR_Y_AXIS);
            if (dobs != null && dobs.length > 0) {
                m_yAxisInfo = new AxisFormat();
                m_yAxisInfo.initialiseFromDataObject(dobs[0]);
            } else {
                m_yAxisInfo = null;
            }
        } catch (Exception e) {
            m_yAxisInfo = null;
        }
        //Legend
        try {
            DataObject[] dobs = (DataObject[])dob.getAttributeValue(ATTR_LEGEND);
            if (dobs != null && dobs.length > 0) {
                m_legendInfo = new LegendInfo();
                m_legendInfo.initialiseFromDataObject(dobs[0]);
            } else {
                m_legendInfo = null;
            }
        } catch (Exception e) {
            m_legendInfo = null;
        }
        //Data Tip
        try {
            DataObject[] dobs = (DataObject[])dob.getAttributeValue(ATTR_TIP);
            if (dobs != null && dobs.length > 0) {
                m_tipInfo = new TipInfo();
                m_tipInfo.initialiseFromDataObject(dobs[0]);
            } else {
                m_tipInfo = null;
            }
        } catch (Exception e) {
            m_tipInfo = null;
        }
       
        
        try {
            // Width, height and element id keep their current values if reading fails.
            m_width = (String)dob.getAttributeValue(ATTR_WIDTH);
        } catch (Exception e) {/* Nothing con be done */
        }
        try {
            m_height = (String)dob.getAttributeValue(ATTR_HEIGHT);
        } catch (Exception e) {/* Nothing con be done */
        }
        try {
            m_elemId = (String)dob.getAttributeValue(ATTR_ELEM_ID);
        } catch (Exception e) {/* Nothing con be done */
        }
        //chart title
        try {
            m_chartTitle = (String)dob.getAttributeValue(ATTR_CHART_TITLE);
        } catch (Exception ipe) {
            m_chartTitle = null;
        }
        //chart title position
        try {
            Integer p = (Integer)dob.getAttributeValue(ATTR_CHART_TITLE_POS);
            // A missing title position means 0, top.
            m_titlePos = (p == null ? 0 : p.intValue());
        } catch (Exception ipe) {
            m_titlePos = 0;
        }
        //chart title alignment
        try {
            Integer p = (Integer)dob.getAttributeValue(ATTR_CHART_TITLE_ALIGN);
            // A missing alignment means 1, center.
            m_titleAlign = (p == null ? ALIGN_CENTER : p.intValue());
        } catch (Exception ipe) {
            m_titleAlign = ALIGN_CENTER;
        }
        
        //chart title font
        try {
            DataObject[] dobs = (DataObject[])dob.getAttributeValue(ATTR_CHART_TITLE_FONT);
            if (dobs != null && dobs.length > 0) {
                m_titleFont = new FontInfo();
                m_titleFont.initialiseFromDataObject(dobs[0]);
            } else {
                m_titleFont = null;
            }
        } catch (Exception e) {
            m_titleFont = null;
        }
    }
    
    /**
     * Gets the type of the data object that is returned from asDataObject().
     * 
     * @return The type of the data object returned from asDataObject().
     */
    public SDOType getSDOType() {
        // Every instance returns the same shared type.
        return s_type;
    }
    
    /**
     * Returns the xml representation of a chart data object.
     * <pre><code>
     * return format: 
     * <chart_data type="(column | pie | donut | area | line | gauge | radar | scatter)" 
     *             [x_attr_name="attr name"]
     *             [width="width"] 
     *             [height="height"] 
     *             [elem_id="xxx"]
     *             [bgnd_color="xxx"] 
     *             [border_color="xxx"] 
     *             [bgnd_image="xxx"] 
     *             [bgnd_opacity="xxx"]
     *             [chart_title="xxx"]
     *             [title_position="bottom"]
     *             [title_alignment="left | right"]
     *             [padding_top="xxx"]
     *             [padding_bottom="xxx"]
     *             [padding_left="xxx"]
     *             [padding_right="xxx"]
     *             [pan_zoom="true"]
     *             [series_group_attr_name="xxx"]
     *             >
     *     (<chart_series > </chart_series>)*
     *     (<text_info > </text_info>)*
     *     (<x_axis> </x_axis>)? 
     *     (<y_axis></y_axis>)? 
     *     (<legend > </legend>)?
     *     (<data_tip > </data_tip>)?
     *     (<chart_title_font> </chart_title_font>)?
     * </chart_data>
     * </code></pre> 
     * 
     * @param ident spaces to be prepended for the element.
     * @return The xml representation of the chart data.
     */
   public String toXML(int ident, IXMLHelper helper)
    {
        // Attributes that equal their defaults are left out. The parser fills a freshly
        // constructed ChartData, so its field defaults must stay the same as the defaults assumed
        // here.
        StringBuffer buffer = new StringBuffer();

        Utils.identLine(ident, buffer);
        
        //start tag
        buffer.append("<");
        // The tag name is taken from XMLParser so the writer and the parser agree.
        buffer.append(XMLParser.ELEMENT_TAG);
        
        //type
        buffer.append(" type=\"");
        if (m_chartType == TYPE_COLUMN) {
            buffer.append("column");
        } else if (m_chartType == TYPE_LINE) {
            buffer.append("line");
        } else if (m_chartType == TYPE_PIE) {
            buffer.append("pie");
        } else if (m_chartType == TYPE_DONUT) {
            buffer.append("donut");
        } else if (m_chartType == TYPE_AREA) {
            buffer.append("area");
        } else if (m_chartType == TYPE_GAUGE) {
            buffer.append("gauge");
        } else if (m_chartType == TYPE_RADAR) {
            buffer.append("radar");
        } else if (m_chartType == TYPE_SCATTER) {
            buffer.append("scatter");
        }
        buffer.append("\"");
        
        //x attr name
        if (m_xAttrName != null) {
            buffer.append(" x_attr_name=\"");
            buffer.append(m_xAttrName);
            buffer.append("\"");
        }
        
       
        //background color
        if (m_bgndColor != null) {
            buffer.append(" bgnd_color=\"");
            buffer.append(m_bgndColor);
            buffer.append("\"");
        }
        
        //border color
        if (m_borderColor != null) {
            buffer.append(" border_color=\"");
            buffer.append(m_borderColor);
            buffer.append("\"");
        }
        
        //background opacity, if not negative
        if (m_bgndOpacity >= 0) {
            buffer.append(" bgnd_opacity=\"");
            buffer.append(m_bgndOpacity);
            buffer.append("\"");
        }
        
        //background image 
        if (m_bgndImage != null) {
            buffer.append(" bgnd_image=\"");
            buffer.append(m_bgndImage);
            buffer.append("\"");
        }
        
        //chart title
        if (m_chartTitle != null) {
            buffer.append(" chart_title=\"");
            buffer.append(ParserUtils.toXMLString(m_chartTitle));
            buffer.append("\"");
        }
        
        //title position
        if (m_titlePos != 0) {
            buffer.append(" title_position=\"bottom\"");
        }
        
        //title alignment
        if (m_titleAlign != ALIGN_CENTER) {
            buffer.append(" title_alignment=\"");
            if (m_titleAlign == ALIGN_LEFT) {
                buffer.append("left");
            } else {
                buffer.append("right");
            }
            buffer.append("\"");
        }
       
        //width
        if (m_width != null) {
            buffer.append(" width=\"");
            buffer.append(m_width);
            buffer.append("\"");
        }
        //height
        if (m_height != null) {
            buffer.append(" height=\"");
            buffer.append(m_height);
            buffer.append("\"");
        }
        //element id
        if (m_elemId != null) {
            buffer.append(" elem_id=\"");
            buffer.append(m_elemId);
            buffer.append("\"");
        }
        //padding 
        if (m_paddingTop != 5 && m_paddingTop >= 0) {//padding top
            buffer.append(" padding_top=\"");
            buffer.append(m_paddingTop);
            buffer.append("\"");
        }
        if (m_paddingBot != 5 && m_paddingBot >= 0) {//padding bottom
            buffer.append(" padding_bottom=\"");
            buffer.append(m_paddingBot);
            buffer.append("\"");
        }
        if (m_paddingLeft != 5 && m_paddingLeft >= 0) {//padding left
            buffer.append(" padding_left=\"");
            buffer.append(m_paddingLeft);
            buffer.append("\"");
        }
        if (m_paddingRight != 5 && m_paddingRight >= 0) {//padding right
            buffer.append(" padding_right=\"");
            buffer.append(m_paddingRight);
            buffer.append("\"");
        }
        // Written only when enabled; absence means disabled.
        if (m_panZoomSupport)
            buffer.append(" pan_zoom=\"true\"");
        if(m_seriesGroupAttrName != null) {//attribute name which should be used to group a chart to multiple charts
            buffer.append(" series_group_attr_name=\"");
            buffer.append(m_seriesGroupAttrName);
            buffer.append("\"");
        }
        
        buffer.append(">");
        
        //series
        if (m_series != null) {
            Iterator iter = m_series.iterator();
            while(iter.hasNext()) {
                ChartSeries cs = (ChartSeries)iter.next();
                //determine if the series should be displayed or not
                boolean shouldDisplay = true;
                // A series is skipped only when it has a condition, a helper is given, the output
                // is not for export and the condition evaluates true. Without a helper, or when
                // exporting, every series is written.
                if(cs.m_invisibilityCondition !=null && helper != null)//if there is a condition
                {
                    //if the condition evalautes to true, then we should not display it.
                    if(!helper.forExport() && helper.evaluateCondition(cs.m_invisibilityCondition))
                        shouldDisplay = false;
                }
                if(shouldDisplay)
                {
                    // Series are indented two more than the chart element.
                    buffer.append(cs.toXML(ident + 2, helper));
                    buffer.append("\r\n");
                }//if
            }//while
        }//if
        
        //textbox info
        if (m_textInfos != null) {
            Iterator iter = m_textInfos.iterator();
            while (iter.hasNext()) {
                TextInfo ti = (TextInfo)iter.next();
                // The helper is passed on so a text can be looked up and encoded through it when
                // not exporting.
                buffer.append(ti.toXML(helper));
                buffer.append("\r\n");
            }
        }
        
        //axis
        if (m_xAxisInfo != null) {
            // true selects the x_axis tag. The parser tells the two axes apart only by that tag
            // name.
            buffer.append(m_xAxisInfo.toXML(true));
            buffer.append("\r\n");
        }
        if (m_yAxisInfo != null) {
            buffer.append(m_yAxisInfo.toXML(false));
            buffer.append("\r\n");
        }
        
        //legend and data tip
        if (m_legendInfo != null) {
            buffer.append(m_legendInfo.toXML());
            buffer.append("\r\n");
        }
        if (m_tipInfo != null) {
            buffer.append(m_tipInfo.toXML());
            buffer.append("\r\n");
        }
        
        //chart title font
        if (m_titleFont != null) {
            // The font is wrapped in chart_title_font. The parser accepts a font_info here only
            // after that wrapper has started.
            buffer.append("<chart_title_font>");
            buffer.append(m_titleFont.toXML());
            buffer.append("</chart_title_font>\r\n");
        }
        
        Utils.identLine(ident, buffer);
        //end tag
        buffer.append("</");
        buffer.append(XMLParser.ELEMENT_TAG);
        buffer.append(">");
        
        return buffer.toString();
    }

    /**
     * Initialises the elements of the type information to be used when a chart
     * data object is exposed as a data object to other components like
     * TargetGateways.
     */
    private void initType()
    {
        // Called from the constructor on first use. An exception while adding attributes is
        // absorbed, leaving the type with only the attributes added before it.
        s_type = new SDOType("ChartData");
        try {
            s_type.addAttribute(ATTR_CHART_TYPE, SDOType.INT32);
            s_type.addAttribute(ATTR_XATTR_NAME, SDOType.STRING);
            s_type.addAttribute(ATTR_BGND_COLOR, SDOType.STRING);
            s_type.addAttribute(ATTR_BGND_IMAGE, SDOType.STRING);
            s_type.addAttribute(ATTR_PAN_ZOOM, SDOType.BOOLEAN);
            s_type.addAttribute(ATTR_PADDING_TOP, SDOType.INT32);
            s_type.addAttribute(ATTR_PADDING_BOT, SDOType.INT32);
            s_type.addAttribute(ATTR_PADDING_LEFT, SDOType.INT32);
            s_type.addAttribute(ATTR_PADDING_RIGHT, SDOType.INT32);
            s_type.addAttribute(ATTR_SERIES_GROUP_ATTR, SDOType.STRING);
            // Nested attributes use the nested class's shared type, which constructing an instance
            // sets up.
            s_type.addAttribute(ATTR_SERIES, new ChartSeries().getSDOType());
            s_type.addAttribute(ATTR_TEXT_INFOS, new TextInfo().getSDOType());
            s_type.addAttribute(ATTR_X_AXIS, new AxisFormat().getSDOType());
            s_type.addAttribute(ATTR_Y_AXIS, new AxisFormat().getSDOType());
            s_type.addAttribute(ATTR_LEGEND, new LegendInfo().getSDOType());
            s_type.addAttribute(ATTR_TIP, new TipInfo().getSDOType());
            s_type.addAttribute(ATTR_WIDTH, SDOType.STRING);
            s_type.addAttribute(ATTR_HEIGHT, SDOType.STRING);
            s_type.addAttribute(ATTR_ELEM_ID, SDOType.STRING);
            s_type.addAttribute(ATTR_CHART_TITLE, SDOType.STRING);
            s_type.addAttribute(ATTR_CHART_TITLE_FONT, new FontInfo().getSDOType());
            s_type.addAttribute(ATTR_BORDER_COLOR, SDOType.STRING);
            s_type.addAttribute(ATTR_CHART_TITLE_POS, SDOType.INT32);
            s_type.addAttribute(ATTR_CHART_TITLE_ALIGN, SDOType.INT32);
            s_type.addAttribute(ATTR_BGND_OPACITY, SDOType.DOUBLE);
        } catch(Exception e) {/*Nothing can be done if it fails */}
    }
    
    /**
     * XMLParser is an IXMLParser implementation that can be used to parse the 
     * xml representation of a chart data element. 
     */
    public static class XMLParser extends AbstractXMLParser {
         
        /**The chart data that is being currently parsed*/
        public ChartData m_cd = new ChartData();  
        //used to store all relevant info as we parse the chart data element
        private transient Vector m_series;
        /**
         * Series and texts are collected in this parser's own vectors. They are copied into m_cd
         * only when the chart_data end tag is handled, so until then m_cd has neither.
         */
        private transient Vector m_textInfos;
        /**
         * Set when an axis sub-parser is created and cleared when that axis ends, so
         * handleEndChild knows which axis the finished AxisFormat belongs to.
         */
        private transient boolean m_inXAxis;
        private transient boolean m_inYAxis;
        /**
         * Set in startChild when chart_title_font starts. A font_info outside that wrapper gets no
         * sub-parser.
         */
        private transient boolean m_inTitleFont;
        
        public static final String ELEMENT_TAG = "chart_data";
        
       /**
        * The type attribute is required and must be one of the names listed, in any case.
        * Otherwise parsing fails with a SAXException.
        */
       public  int startElement(Attributes attrs) throws SAXException
        {
            String s = attrs.getValue("type");
            if ( s == null)
                throw new SAXException("Type of chart not specified");
            else if (s.equalsIgnoreCase("column"))
                m_cd.m_chartType = TYPE_COLUMN;
            else if (s.equalsIgnoreCase("line"))
                m_cd.m_chartType = TYPE_LINE;
            else if (s.equalsIgnoreCase("pie"))
                m_cd.m_chartType = TYPE_PIE;
            else if (s.equalsIgnoreCase("donut"))
                m_cd.m_chartType = TYPE_DONUT;
            else if (s.equalsIgnoreCase("area"))
                m_cd.m_chartType = TYPE_AREA;
            else if (s.equalsIgnoreCase("gauge"))
                m_cd.m_chartType = TYPE_GAUGE;
            else if (s.equalsIgnoreCase("radar"))
                m_cd.m_chartType = TYPE_RADAR;
            else if (s.equalsIgnoreCase("scatter"))
                m_cd.m_chartType = TYPE_SCATTER;
            else
                throw new SAXException("Invalid chart type");

            m_cd.m_xAttrName = attrs.getValue("x_attr_name");
            // x_attr_name is required for every chart type except gauge.
            if (m_cd.m_xAttrName == null && m_cd.m_chartType != TYPE_GAUGE)
                 throw new SAXException("x attribute name not specified in " +
                     "chart data element");
                
            
            //border color
            m_cd.m_borderColor = attrs.getValue("border_color");
            
            //background color
            m_cd.m_bgndColor = attrs.getValue("bgnd_color");
            //background image
            m_cd.m_bgndImage = attrs.getValue("bgnd_image");
            
            //width
            m_cd.m_width = attrs.getValue("width");
            //height
            m_cd.m_height = attrs.getValue("height");
            //element id
            m_cd.m_elemId = attrs.getValue("elem_id");
            
            //chart title
            m_cd.m_chartTitle = attrs.getValue("chart_title");
            
            //background opacity
            s = attrs.getValue("bgnd_opacity");
            // Float.parseFloat throws NumberFormatException, not SAXException, on malformed input;
            // the padding fields below behave the same with Integer.parseInt.
            if(s != null)
                m_cd.m_bgndOpacity = Float.parseFloat(s);
            
            //title position
            s = attrs.getValue("title_position");
            // Only "bottom" changes the position. Any other value keeps the default 0, top.
            if (s != null && s.equalsIgnoreCase("bottom"))
                m_cd.m_titlePos = 1;
            
            //title alignment
            s = attrs.getValue("title_alignment");
            if (s != null) {
                if (s.equalsIgnoreCase("left"))
                    m_cd.m_titleAlign = ALIGN_LEFT;
                else
                    m_cd.m_titleAlign = ALIGN_RIGHT;
            }
            
            //padding
            s = attrs.getValue("padding_top");
            if (s != null) {
                // Parsed padding is not range-checked here, so negative values are kept.
                m_cd.m_paddingTop = Integer.parseInt(s);
            }
            s = attrs.getValue("padding_bottom");
            if (s != null) {
                m_cd.m_paddingBot = Integer.parseInt(s);
            }
            s = attrs.getValue("padding_left");
            if (s != null) {
                m_cd.m_paddingLeft = Integer.parseInt(s);
            }
            s = attrs.getValue("padding_right");
            if(s != null) {
               m_cd.m_paddingRight = Integer.parseInt(s);
            }
            s = attrs.getValue("pan_zoom");
            if(s != null) {
               // Only "true", in any case, enables pan and zoom.
               m_cd.m_panZoomSupport = (s.equalsIgnoreCase("true"));
            }
            //series group attr name
            m_cd.m_seriesGroupAttrName = attrs.getValue("series_group_attr_name");
            
            return IXMLParser.CONTINUE_REQUEST;
        }
        
        public int startChild(String elementName, Attributes attrs)
                throws SAXException {
            // The flag is set before handing on to super.startChild, because createSubParser
            // accepts font_info only while it is set.
            if(elementName.equalsIgnoreCase("chart_title_font"))
                m_inTitleFont = true;
            
            return super.startChild(elementName, attrs);
        }

       protected IXMLParser createSubParser(String elementName, Attributes attrs)
        {
            // Unrecognised child elements get no sub-parser (null).
            if (elementName.equalsIgnoreCase("chart_series"))
                return new ChartSeries.XMLParser();
            else if (elementName.equalsIgnoreCase("text_info"))
                return new TextInfo.XMLParser();
            else if (elementName.equalsIgnoreCase(AxisFormat.XMLParser.ELEMENT_TAG_X)) {
                m_inXAxis = true;
                return new AxisFormat.XMLParser(true);
            }
            else if (elementName.equalsIgnoreCase(AxisFormat.XMLParser.ELEMENT_TAG_Y)) {
                m_inYAxis = true;
                return new AxisFormat.XMLParser(false);
            }
            else if (elementName.equalsIgnoreCase(LegendInfo.XMLParser.ELEMENT_TAG))
                return new LegendInfo.XMLParser();
            else if (elementName.equalsIgnoreCase("data_tip"))
                return new TipInfo.XMLParser();
            else if(elementName.equalsIgnoreCase(FontInfo.XMLParser.ELEMENT_TAG) && m_inTitleFont)
                return new FontInfo.XMLParser();
            else
                return null;
        }
        
       protected String getEndElement()
        {
            return ELEMENT_TAG;
        }
        
       protected void handleEndChild()
        {
            // Series and texts are appended in document order.
            if (m_subParser instanceof ChartSeries.XMLParser) {
                if (m_series == null)
                    m_series = new Vector();
                m_series.add(((ChartSeries.XMLParser) m_subParser).m_cs);
            }
            else if (m_subParser instanceof TextInfo.XMLParser) {
                if (m_textInfos == null)
                    m_textInfos = new Vector();
                m_textInfos.add(((TextInfo.XMLParser) m_subParser).m_info);
            }
            else if (m_subParser instanceof AxisFormat.XMLParser) {
                // The x flag is checked before the y flag. The flag for the finished axis is
                // cleared so the next axis element is routed by its own flag.
                if (m_inXAxis) {
                    m_cd.m_xAxisInfo = ((AxisFormat.XMLParser) m_subParser).m_info;
                    m_inXAxis = false;
                }
                else if (m_inYAxis) {
                    m_cd.m_yAxisInfo = ((AxisFormat.XMLParser) m_subParser).m_info;
                    m_inYAxis = false;
                }
            }
            else if (m_subParser instanceof LegendInfo.XMLParser) {
               m_cd.m_legendInfo =((LegendInfo.XMLParser) m_subParser).m_info;
            }
            else if (m_subParser instanceof TipInfo.XMLParser) {
                m_cd.m_tipInfo =((TipInfo.XMLParser) m_subParser).m_info;
            }
            else if (m_subParser instanceof FontInfo.XMLParser) {
                m_cd.m_titleFont =((FontInfo.XMLParser) m_subParser).m_info;
            }
        }
        
       protected void handleEndElement()
        {
            // Replaces whatever series and texts m_cd held. If none were parsed, both become null.
            m_cd.m_series = m_series;
            m_cd.m_textInfos = m_textInfos;
        }
        
    }
    
    /**
     * ChartDataParser is an implementation of the SAX content handler 
     * that uses ChartData.XMLParser to parse a chart_data xml element.
     */
    public static class ChartDataParser implements ContentHandler {
        /**
         * The parser, and the ChartData it fills, are created once with this handler, so a second
         * document parsed with the same handler writes into the same object.
         */
        public XMLParser m_subParser = new XMLParser();
        
       public void characters(char[] arg0, int arg1, int arg2)
                throws SAXException {
            m_subParser.characters(arg0, arg1, arg2);
        }
            
       public void endDocument() throws SAXException {
        }
        
       /**
        * Only the qualified name is passed on; namespace and local name are ignored.
        */
       public void endElement(String arg0, String arg1, String qName)
                throws SAXException {
            m_subParser.endElement(qName);    
        }
        
       public void endPrefixMapping(String prefix) throws SAXException {
        }
        
       /**
        * Ignorable whitespace is dropped, while ordinary characters are passed to the parser.
        */
       public void ignorableWhitespace(char[] ch, int start, int length)
                throws SAXException {
        }
        
       public void processingInstruction(String target, String data)
                throws SAXException {
        }
        
       public void setDocumentLocator(Locator locator) {
        }
        
       public void skippedEntity(String name) throws SAXException {
        }
        
       public void startDocument() throws SAXException {
        }
        
       public void startElement(String namespace, String localName, String qName,
                Attributes attrs) throws SAXException {
            // The root tag is matched on the qualified name, ignoring case. Every other element is
            // treated as a child.
            if (qName.equalsIgnoreCase(XMLParser.ELEMENT_TAG))
                m_subParser.startElement(attrs);
            else
                m_subParser.startChild(qName, attrs);
        }
        
       public void startPrefixMapping(String prefix, String uri)
                throws SAXException {
        }
       
    }
    
    /**
     * A data series of a chart.
     */
    public static class ChartSeries  {
        
        /**
         * calculate the mimimum of all the values represented by aggregated data points
         */
        public static final int AGGREGATE_MIN = 0;
        /**
         * calculate the maximum of all the values represented by aggregated data points
         */
        public static final int AGGREGATE_MAX = 1;
        /**
         * count all data points that are represented by a single aggregated data point
         */
        public static final int AGGREGATE_COUNT = 2;
        /**
         * get the sum of all the values represented by aggregated data points
         */
        public static final int AGGREGATE_SUM = 3;
        /**
         * find the average of all the values represented by aggregated data points
         */
        public static final int AGGREGATE_AVG = 4;
        /**
         * get the first value represented by aggregated data points
         */
        public static final int AGGREGATE_FIRST = 5;
        
        public String m_name;
        /**
         * One of the ChartData TYPE_ codes. TYPE_STACKED_COLUMN is turned into TYPE_COLUMN plus
         * m_stacked when loaded from a data object.
         */
        public int m_type;
        public String m_yAttrName;
        public String m_color;
        public String m_invisibilityCondition;//condition for determining if the series shoule be drawn or not
        public String m_displayFormat; //the display format for the y values
        public LabelInfo m_labelInfo;
        public int m_aggregateFunc = -1; //default is no aggregation
        public boolean m_is3D;
        /**
         * Min and max are kept as strings. toXML leaves out null or empty values.
         */
        public String m_minValue;
        public String m_maxValue;
        /**
         * Default 10. toXML writes steps whenever it is not -1, so the default is written too.
         */
        public int m_steps = 10;
        public boolean m_isLinear;
        public boolean m_vertical;
        public boolean m_fillArea;
        /**
         * Defaults to true, and only the false state is written to XML.
         */
        public boolean m_showMarkers = true;
        public boolean m_isSmooth;
        /**
         * -1 means not set. toXML writes the width only when it is zero or more.
         */
        public double m_lineWidth = -1; //have a default
        public boolean m_isDash;
        public boolean m_flipXY;
        public boolean m_rounded;
        /**
         * -1 means not set, as for the line width.
         */
        public float m_opacity = -1;// opacity value
        public boolean m_stacked; //stacked
        /**
         * Set by both constructors, so a new series writes an empty highlight_info element. It
         * becomes null only when a loaded source says so.
         */
        public HighlightInfo m_hightlightInfo; // highlight info for a series
        
        //some constants which are used for serialising the object
        private static final String s_delimiter = "?";

        private static String ATTR_SERIES_NAME = "SN";
        private static String ATTR_CHART_TYPE = "CT";
        private static String ATTR_YATTR_NAME = "YN";
        private static String ATTR_CS_COLOR = "SC";
        private static String ATTR_FILL_AREA = "FA";
        private static String ATTR_LABEL_INFO = "LI";
        private static String ATTR_MIN_VALUE = "MIN";
        private static String ATTR_MAX_VALUE = "MAX";
        private static String ATTR_STEPS = "STP";
        private static String ATTR_INV_COND = "IC";
        private static String ATTR_HIGHLIGHT = "HI";
        private static String ATTR_IS_3D = "3D";
        private static String ATTR_SHOW_MARKERS = "SM";
        private static String ATTR_SMOOTH = "SMTH";
        private static String ATTR_LINE_WIDTH = "LW";
        private static String ATTR_LINE_DASH = "LD";
        private static String ATTR_ROUNDED = "RD";
        private static String ATTR_OPACITY = "OP";
        private static String ATTR_FLIP_XY = "FXY";
        private static String ATTR_STACKED = "STCK";
        private static String ATTR_LINEAR_GAUGE = "LG";
        private static String ATTR_VERTICAL_GAUGE = "VG";
        private static String ATTR_AGGREGATE_FUNC = "AF";
        private static String ATTR_DISPLAY_FORMAT = "DF";
        /**
         * Shared type built on first construction, in the same way as ChartData's.
         */
        private static SDOType s_serType;
        
        public ChartSeries() {
            if (s_serType == null)
                initSerType();
            
            m_hightlightInfo = new HighlightInfo();
        }

        public ChartSeries(int type) {
            if (s_serType == null)
                initSerType();

            m_type = type;
            m_hightlightInfo = new HighlightInfo();
        }
        
       public SDOType getSDOType()
        {
            return s_serType;
        }

       public String toXML(int ident, IXMLHelper helper)
        {
            StringBuffer buffer = new StringBuffer();

            Utils.identLine(ident, buffer);
            buffer.append("<");
            buffer.append("chart_series");

            //y attr name
            buffer.append(" y_attr_name=\"");
            buffer.append(m_yAttrName);
            buffer.append("\"");
            
            //type
            buffer.append(" type=\"");
            if (m_type == ChartData.TYPE_COLUMN) {
                buffer.append("column");
            } else if (m_type == ChartData.TYPE_LINE) {
                buffer.append("line");
            } else if (m_type == ChartData.TYPE_PIE) {
                buffer.append("pie");
            } else if (m_type == ChartData.TYPE_DONUT) {
                buffer.append("donut");
            } else if (m_type == ChartData.TYPE_AREA) {
                buffer.append("area");
            } else if (m_type == ChartData.TYPE_GAUGE) {
                buffer.append("gauge");
            } else if (m_type == ChartData.TYPE_RADAR) {
                buffer.append("radar");
            } else if (m_type == ChartData.TYPE_SCATTER) {
                buffer.append("scatter");
            }
            buffer.append("\"");
            
            // An explicit display format wins. Otherwise the attribute's own format is used, but
            // only when a helper finds the attribute and its base type is "Number".
            String format = m_displayFormat;
            if(format == null)
            { //format of the attribute
                EntityAttribute ea = (helper == null ? null : helper.getAttribute(m_yAttrName));
                if(ea != null)
                {
                    if(BaseTypeConverter.getName(ea).equals("Number"))
                        format = (m_displayFormat == null ? ea.getFormat() : m_displayFormat);
                }
            }
            if (format != null) {
                buffer.append(" y_attr_format=\"");
                buffer.append(format);
                buffer.append("\"");
            }
            
            //color
            if (m_color != null && m_color.trim().length() > 0) {
                buffer.append(" color=\"");
                buffer.append(m_color);
                buffer.append("\"");
            }
            
            //name
            if (m_name != null) {
                buffer.append(" name=\"");
                // The name is escaped with ParserUtils.toXMLString before it goes into the
                // attribute.
                buffer.append(ParserUtils.toXMLString(m_name));
                buffer.append("\"");
            }
            //variable has to be output only when it is true
            if (m_fillArea)
                buffer.append(" fill_area=\"true\"");
            if (m_is3D)
                buffer.append(" three_dim=\"true\"");
            // Markers are on by default, so only the off state is written. The parser treats any
            // show_markers attribute as off.
            if (!m_showMarkers)
                buffer.append(" show_markers=\"false\"");
            if (m_rounded)
                buffer.append(" rounded=\"true\"");
            if (m_isDash)
                buffer.append(" dash=\"true\"");
            if (m_isSmooth)
                buffer.append(" smooth=\"true\"");
            if (m_flipXY)
                buffer.append(" flip_xy=\"true\"");
            if (m_stacked)
                buffer.append(" stacked=\"true\"");
            // vertical_gauge is written only for linear gauges, as "true" or "false".
            if (m_isLinear) {
                buffer.append(" linear_gauge=\"true\"");
                buffer.append(" vertical_gauge=\"");
                buffer.append(m_vertical);
                buffer.append("\"");
            }
            
            //min value 
            if (m_minValue != null && m_minValue.length() > 0) {
                buffer.append(" min_value=\"");
                buffer.append(m_minValue);
                buffer.append("\"");
            }
            //max value 
            if (m_maxValue !=null && m_maxValue.length() > 0) {
                buffer.append(" max_value=\"");
                buffer.append(m_maxValue);
                buffer.append("\"");
            }
            //steps
            if ( m_steps != -1){//default is 10
                buffer.append(" steps=\"");
                buffer.append(m_steps);
                buffer.append("\"");
            }
            
            //line width
            if (m_lineWidth >= 0) {
                buffer.append(" line_width=\"");
                buffer.append(m_lineWidth);
                buffer.append("\"");
            }
            if (m_opacity >= 0) {
                buffer.append(" opacity=\"");
                buffer.append(m_opacity);
                buffer.append("\"");
            }

            // -1 means no aggregation and is left out.
            if (m_aggregateFunc != -1) {
                buffer.append(" aggregate=\"");
                buffer.append(encodeAggregate(m_aggregateFunc));
                buffer.append("\"");
            }

            buffer.append(">");

            //label_info
            if (m_labelInfo != null)
                buffer.append(m_labelInfo.toXML());
            
            //highlight info
            if(m_hightlightInfo != null)
                buffer.append(m_hightlightInfo.toXML());
            
            // The condition goes in a child element. XMLParser reads it back through its
            // character-buffer handling.
            if(m_invisibilityCondition !=null)
            {
                buffer.append("<invisibility_condition>");
                buffer.append(ParserUtils.toXMLString(m_invisibilityCondition));
                buffer.append("</invisibility_condition>");
            }
            
            buffer.append("</chart_series>");
            return buffer.toString();
        }
        
        /**
         * Any code not listed, including AGGREGATE_MAX, is written as "max".
         */
        public static String encodeAggregate(int aggregate) {
            if (aggregate == ChartData.ChartSeries.AGGREGATE_AVG)
                return "avg";
            if (aggregate == ChartData.ChartSeries.AGGREGATE_COUNT)
                return "count";
            if (aggregate == ChartData.ChartSeries.AGGREGATE_MIN)
                return "min";
            if (aggregate == ChartData.ChartSeries.AGGREGATE_SUM)
                return "sum";
            if (aggregate == ChartData.ChartSeries.AGGREGATE_FIRST)
                return "first";

            return "max";
        }
        
        /**
         * Unknown names, and "max", decode to AGGREGATE_MAX. s must not be null.
         */
        public static int decodeAggregate(String s) {
            if (s.equalsIgnoreCase("avg"))
                return ChartData.ChartSeries.AGGREGATE_AVG;
            if (s.equalsIgnoreCase("count"))
                return ChartData.ChartSeries.AGGREGATE_COUNT;
            if (s.equalsIgnoreCase("min"))
                return ChartData.ChartSeries.AGGREGATE_MIN;
            if (s.equalsIgnoreCase("sum"))
                return ChartData.ChartSeries.AGGREGATE_SUM;
            if (s.equalsIgnoreCase("first"))
                return ChartData.ChartSeries.AGGREGATE_FIRST;

            return ChartData.ChartSeries.AGGREGATE_MAX;
        }

        
       /**
        * Delimiter "?". Positions: 0 y attribute, 1 type, 2 name, 3 color, 4 ignored, 5 fill, 6
        * min, 7 max, 8 steps, 9 label info or "null", 10 condition, 11 3D, 12 markers, 13 and 14
        * ignored, 15 smooth, 16 line width, 17 dash, 18 rounded, 19 opacity, 20 flip, 21 highlight
        * or "null". Stacked, linear, vertical, aggregate and display format are not read.
        */
       public static ChartSeries fromDelimitedString(String str)
        {
            ChartSeries cs = new ChartSeries();
            // Empty fields collapse under StringTokenizer and shift every later position, so each
            // field must be non-empty.
            StringTokenizer tokenizer = new StringTokenizer(str, s_delimiter, false);

            int i = 0;
            while (tokenizer.hasMoreTokens()) {
                String token = tokenizer.nextToken();
                if (i == 0)
                    cs.m_yAttrName = Utils.fromTokenString(token);

                else if (i == 1)
                    cs.m_type = Integer.parseInt(token);

                else if (i == 2)
                    cs.m_name = Utils.fromTokenString(token);

                else if (i == 3)
                    cs.m_color = Utils.fromTokenString(token);
                else if (i == 4) {
                	
                } 
                else if (i == 5)
                    cs.m_fillArea = token.equalsIgnoreCase("y");
                else if(i == 6)
                    cs.m_minValue = Utils.fromTokenString(token);
                else if(i == 7)
                    cs.m_maxValue = Utils.fromTokenString(token);
                else if(i==8)
                	cs.m_steps = Integer.parseInt(token);
                else if (i == 9) {
                    if (token.equalsIgnoreCase("null") )
                        cs.m_labelInfo = null;
                    else
                        cs.m_labelInfo = LabelInfo.fromDelimitedString(token);
                }
                else if(i==10) {// invisibility condition
                    cs.m_invisibilityCondition = Utils.fromTokenString(token);
                }else if(i==11) { //3D
                    cs.m_is3D = token.equalsIgnoreCase("y");
                }else if(i==12) {// show markers
                    // Any token other than "y" turns markers off, even though the field default is
                    // true.
                    cs.m_showMarkers = token.equalsIgnoreCase("y");
                }else if(i==13) {//ignored
                } else if(i == 14) {//ignored
                } else if(i == 15) { //smooth
                    cs.m_isSmooth = token.equalsIgnoreCase("y");
                } else if(i == 16) {//line width
                    cs.m_lineWidth = Double.parseDouble(token);
                }  else if(i == 17) {//dash
                    cs.m_isDash = token.equalsIgnoreCase("y");
                }else if(i == 18) { //rounded
                    cs.m_rounded = token.equalsIgnoreCase("y");
                }else if(i == 19) { //opacity
                    cs.m_opacity = Float.parseFloat(token);
                }else if(i == 20) { //flip xy
                    cs.m_flipXY = token.equalsIgnoreCase("y");
                }else if(i == 21) {
                    // A "null" token removes the highlight object the constructor created.
                    if((token.equalsIgnoreCase("null")))
                        cs.m_hightlightInfo = null;
                    else
                        cs.m_hightlightInfo = HighlightInfo.fromDelimitedString(token);
                }
                i++;
            }
                
            return cs;
        }
        
       /**
        * Nested objects are stored as one-element arrays, as in ChartData.asDataObject.
        */
       public DataObject asDataObject()
        {
            DataObject dob = new SimpleDataObject(s_serType);
            try {
                dob.setAttributeValue(ATTR_YATTR_NAME, m_yAttrName);
                dob.setAttributeValue(ATTR_CHART_TYPE, new Integer(m_type));
                dob.setAttributeValue(ATTR_SERIES_NAME, m_name);
                dob.setAttributeValue(ATTR_CS_COLOR, m_color);
                dob.setAttributeValue(ATTR_FILL_AREA, new Boolean(m_fillArea));
                dob.setAttributeValue(ATTR_MIN_VALUE, m_minValue);
                dob.setAttributeValue(ATTR_MAX_VALUE, m_maxValue);
                dob.setAttributeValue(ATTR_DISPLAY_FORMAT, m_displayFormat);
                dob.setAttributeValue(ATTR_STEPS, new Integer(m_steps));
                dob.setAttributeValue(ATTR_INV_COND, m_invisibilityCondition);
                dob.setAttributeValue(ATTR_IS_3D, new Boolean(m_is3D));
                dob.setAttributeValue(ATTR_SHOW_MARKERS, new Boolean(m_showMarkers));
                dob.setAttributeValue(ATTR_SMOOTH, new Boolean(m_isSmooth));
                dob.setAttributeValue(ATTR_LINE_WIDTH, new Double(m_lineWidth));
                dob.setAttributeValue(ATTR_LINE_DASH, new Boolean(m_isDash));
                dob.setAttributeValue(ATTR_ROUNDED, new Boolean(m_rounded));
                // The float opacity is stored as a Double to match the DOUBLE attribute.
                dob.setAttributeValue(ATTR_OPACITY, new Double(m_opacity));
                dob.setAttributeValue(ATTR_FLIP_XY, new Boolean(m_flipXY));
                dob.setAttributeValue(ATTR_STACKED, new Boolean(m_stacked));
                dob.setAttributeValue(ATTR_LINEAR_GAUGE, new Boolean(m_isLinear));
                dob.setAttributeValue(ATTR_VERTICAL_GAUGE, new Boolean(m_vertical));
                dob.setAttributeValue(ATTR_AGGREGATE_FUNC, new Integer(m_aggregateFunc));
            
                if (m_labelInfo == null) {
                    dob.setAttributeValue(ATTR_LABEL_INFO, null);
                } else {
                    DataObject[] d = { m_labelInfo.asDataObject() };
                    dob.setAttributeValue(ATTR_LABEL_INFO, d);
                }
                if (m_hightlightInfo == null) {
                    dob.setAttributeValue(ATTR_HIGHLIGHT, null);
                } else {
                    DataObject[] d = { m_hightlightInfo.asDataObject() };
                    dob.setAttributeValue(ATTR_HIGHLIGHT, d);
                }
            } catch (Exception e) {/*Nothing can be done*/}
            return dob;
        }
        
       public void initialiseFromDataObject(DataObject dob)
        {
            //y attribute name
            try {                
                // The y attribute name keeps its current value if reading it fails.
                m_yAttrName = (String)dob.getAttributeValue(ATTR_YATTR_NAME);
            } catch (Exception e) {/*Nothing can be done*/}
            //series name
            try {
                m_name = (String)dob.getAttributeValue(ATTR_SERIES_NAME);
            } catch (Exception ipe) {
                m_name = null;
            }
            //series color
            try {
                m_color = (String)dob.getAttributeValue(ATTR_CS_COLOR);
            } catch (Exception ipe) {
                m_color = null;
            }
            //series y attribute format
            try {
                m_displayFormat = (String)dob.getAttributeValue(ATTR_DISPLAY_FORMAT);
            } catch (Exception ipe) {
                m_displayFormat = null;
            }
            //series type
            try {
                Integer i = (Integer)dob.getAttributeValue(ATTR_CHART_TYPE);
                m_type = (i == null ? ChartData.TYPE_COLUMN : i.intValue());
            } catch (Exception ipe) {
                m_type = ChartData.TYPE_COLUMN;
            }
            // series fill area
            try {
                Boolean b = (Boolean)dob.getAttributeValue(ATTR_FILL_AREA);
                m_fillArea = (b == null ? false : b.booleanValue());
            } catch (Exception ipe) {
                m_fillArea = false;
            }
            // series min value
            try {
                m_minValue = (String)dob.getAttributeValue(ATTR_MIN_VALUE);
            } catch (Exception ipe) {
                m_minValue = null;
            }
            // series MAx Value
            try {
                m_maxValue = (String)dob.getAttributeValue(ATTR_MAX_VALUE);
            } catch (Exception ipe) {
                m_maxValue = null;
            }
            // series steps
            try {
                Integer i = (Integer)dob.getAttributeValue(ATTR_STEPS);
                // A missing steps value means the default 10.
                m_steps = (i == null ? 10 : i.intValue());
            } catch (Exception ipe) {
                m_steps = 10;
            }
            // opacity
            try {
                Double i = (Double)dob.getAttributeValue(ATTR_OPACITY);
                m_opacity = (i == null ? -1 : i.floatValue());
            } catch (Exception ipe) {
                m_opacity = -1;
            }
            // label info
            try {
                DataObject[] d  = (DataObject [])dob.getAttributeValue(ATTR_LABEL_INFO);
                if ( d == null || d.length == 0)
                    m_labelInfo = null;
                else {    
                    m_labelInfo = new LabelInfo();
                    m_labelInfo.initialiseFromDataObject(d[0]);
                }
            } catch (Exception e) {
                m_labelInfo = null;
            }
            //invisibility condition
            try {
                m_invisibilityCondition = (String)dob.getAttributeValue(ATTR_INV_COND);
            } catch (Exception ipe) {
                m_invisibilityCondition = null;
            }
            //3d
            try {
                Boolean b = (Boolean)dob.getAttributeValue(ATTR_IS_3D);
                m_is3D = (b == null ? false : b.booleanValue());
            } catch (Exception ipe) {
                m_is3D = false;
            }
            //m_show markers
            try {
                Boolean b = (Boolean)dob.getAttributeValue(ATTR_SHOW_MARKERS);
                m_showMarkers = (b == null ? true : b.booleanValue());
            } catch (Exception ipe) {
                m_showMarkers = true;
            }
            //m_line width
            try {
                Double d = (Double)dob.getAttributeValue(ATTR_LINE_WIDTH);
                m_lineWidth = (d == null ? -1 : d.doubleValue());
            } catch (Exception ipe) {
                m_lineWidth = -1;
            }
            //m_smooth
            try {
                Boolean b = (Boolean)dob.getAttributeValue(ATTR_SMOOTH);
                m_isSmooth = (b == null ? false : b.booleanValue());
            } catch (Exception ipe) {
                m_isSmooth = false;
            }

            //m_line dash
            try {
                Boolean b = (Boolean)dob.getAttributeValue(ATTR_LINE_DASH);
                m_isDash = (b == null ? false : b.booleanValue());
            } catch (Exception ipe) {
                m_isDash = false;
            }
            //m_rounded
            try {
                Boolean b = (Boolean)dob.getAttributeValue(ATTR_ROUNDED);
                m_rounded = (b == null ? false : b.booleanValue());
            } catch (Exception ipe) {
                m_rounded = false;
            }
            //m_hightlight info
            try {
                DataObject[] d  = (DataObject [])dob.getAttributeValue(ATTR_HIGHLIGHT);
                // A missing highlight gives null, but a failed read gives a fresh, empty
                // HighlightInfo.
                if ( d == null || d.length == 0)
                    m_hightlightInfo = null;
                else {    
                    m_hightlightInfo = new HighlightInfo();
                    m_hightlightInfo.initialiseFromDataObject(d[0]);
                }
            } catch (Exception e) {
                m_hightlightInfo = new HighlightInfo();
            }

            //m_flipXY
            try {
                Boolean b = (Boolean)dob.getAttributeValue(ATTR_FLIP_XY);
                m_flipXY = (b == null ? false : b.booleanValue());
            } catch (Exception ipe) {
                m_flipXY = false;
            }

            //m_stacked
            try {
                Boolean b = (Boolean)dob.getAttributeValue(ATTR_STACKED);
                m_stacked = (b == null ? false : b.booleanValue());
            } catch (Exception ipe) {
                m_stacked = false;
            }
            //m_isLinear
            try {
                Boolean b = (Boolean)dob.getAttributeValue(ATTR_LINEAR_GAUGE);
                m_isLinear = (b == null ? false : b.booleanValue());
            } catch (Exception ipe) {
                m_isLinear = false;
            }
            
            //m_vertical
            try {
                Boolean b = (Boolean)dob.getAttributeValue(ATTR_VERTICAL_GAUGE);
                m_vertical = (b == null ? false : b.booleanValue());
            } catch (Exception ipe) {
                m_vertical = false;
            }
            
            //m_aggregateFunc
            try {
                Integer i = (Integer)dob.getAttributeValue(ATTR_AGGREGATE_FUNC);
                m_aggregateFunc = (i == null ? -1 : i.intValue());
            } catch (Exception ipe) {
                m_aggregateFunc = -1;
            }

            //stacked column series are stored as column series with the stacked flag
            if (m_type == ChartData.TYPE_STACKED_COLUMN) {
                m_stacked = true;
                m_type = ChartData.TYPE_COLUMN;
            }
        }
        
        /**
         * An exception while adding attributes is absorbed, leaving the type with only the
         * attributes added before it.
         */
        private  void initSerType()
        {
            s_serType = new SDOType("ChartSeriesData");
            try {
                s_serType.addAttribute(ATTR_YATTR_NAME, SDOType.STRING);
                s_serType.addAttribute(ATTR_SERIES_NAME, SDOType.STRING);
                s_serType.addAttribute(ATTR_CHART_TYPE, SDOType.INT32);
                s_serType.addAttribute(ATTR_CS_COLOR, SDOType.STRING);
                s_serType.addAttribute(ATTR_FILL_AREA, SDOType.BOOLEAN);
                s_serType.addAttribute(ATTR_LABEL_INFO, new LabelInfo().getSDOType());
                s_serType.addAttribute(ATTR_MIN_VALUE, SDOType.STRING);
                s_serType.addAttribute(ATTR_MAX_VALUE, SDOType.STRING);
                s_serType.addAttribute(ATTR_STEPS, SDOType.INT32);
                s_serType.addAttribute(ATTR_INV_COND, SDOType.STRING);
                s_serType.addAttribute(ATTR_IS_3D, SDOType.BOOLEAN);
                s_serType.addAttribute(ATTR_SHOW_MARKERS, SDOType.BOOLEAN);
                s_serType.addAttribute(ATTR_SMOOTH, SDOType.BOOLEAN);
                s_serType.addAttribute(ATTR_LINE_WIDTH, SDOType.DOUBLE);
                s_serType.addAttribute(ATTR_LINE_DASH, SDOType.BOOLEAN);
                s_serType.addAttribute(ATTR_OPACITY, SDOType.DOUBLE);
                s_serType.addAttribute(ATTR_ROUNDED, SDOType.BOOLEAN);
                s_serType.addAttribute(ATTR_FLIP_XY, SDOType.BOOLEAN);
                s_serType.addAttribute(ATTR_STACKED, SDOType.BOOLEAN);
                s_serType.addAttribute(ATTR_LINEAR_GAUGE, SDOType.BOOLEAN);
                s_serType.addAttribute(ATTR_VERTICAL_GAUGE, SDOType.BOOLEAN);
                s_serType.addAttribute(ATTR_HIGHLIGHT, new HighlightInfo().getSDOType());
                s_serType.addAttribute(ATTR_AGGREGATE_FUNC, SDOType.INT32);
                s_serType.addAttribute(ATTR_DISPLAY_FORMAT, SDOType.STRING);
            } catch(Exception e) {/*Nothing can be done if it fails */}
        }
        
        /**
         * XMLParser is an IXMLParser implementation that can be used to parse the 
         * xml representation of a chart series element. 
         */
        public static class XMLParser extends AbstractXMLParser {
            /**The chart series info that is being parsed*/
            public ChartSeries m_cs = new ChartSeries();

            /**
             * Every attribute is optional. Missing booleans become false (markers become true),
             * and missing numbers keep the field defaults.
             */
            public int startElement(Attributes attrs) throws SAXException {
                m_cs.m_yAttrName = attrs.getValue("y_attr_name");
                //attribute format
                m_cs.m_displayFormat = attrs.getValue("y_attr_format");
    
                String s = attrs.getValue("type");
                // Unknown type names leave m_type unchanged, which on a new series is 0,
                // TYPE_COLUMN.
                if (s != null) {
                    if (s.equalsIgnoreCase("column"))
                        m_cs.m_type = ChartData.TYPE_COLUMN;
                    else if (s.equalsIgnoreCase("line"))
                        m_cs.m_type = ChartData.TYPE_LINE;
                    else if (s.equalsIgnoreCase("pie"))
                        m_cs.m_type = ChartData.TYPE_PIE;
                    else if (s.equalsIgnoreCase("donut"))
                        m_cs.m_type = ChartData.TYPE_DONUT;
                    else if (s.equalsIgnoreCase("area"))
                        m_cs.m_type = ChartData.TYPE_AREA;
                    else if (s.equalsIgnoreCase("gauge"))
                        m_cs.m_type = ChartData.TYPE_GAUGE;
                    else if (s.equalsIgnoreCase("radar"))
                        m_cs.m_type = ChartData.TYPE_RADAR;
                    else if (s.equalsIgnoreCase("scatter"))
                        m_cs.m_type = ChartData.TYPE_SCATTER;
                }
                m_cs.m_color = attrs.getValue("color");
                m_cs.m_name = attrs.getValue("name");

                s = attrs.getValue("fill_area");
                m_cs.m_fillArea = (s == null ? false
                        : s.equalsIgnoreCase("true"));

                m_cs.m_minValue = attrs.getValue("min_value");
                m_cs.m_maxValue = attrs.getValue("max_value");
                
                s = attrs.getValue("steps");
                if(s != null)
                    m_cs.m_steps = Integer.parseInt(s);
                // opacity
                s = attrs.getValue("opacity");
                if(s != null)
                    m_cs.m_opacity = Float.parseFloat(s);

                //three dimensional 
                s = attrs.getValue("three_dim");
                m_cs.m_is3D = (s == null ? false : s.equalsIgnoreCase("true"));

                //flip xy
                s = attrs.getValue("flip_xy");
                m_cs.m_flipXY = (s == null ? false : s.equalsIgnoreCase("true"));

                //whether to show points; markers are only written when hidden
                s = attrs.getValue("show_markers");
                // Presence alone turns markers off; the attribute's value is not examined.
                m_cs.m_showMarkers = (s == null ? true : false);
                
                //rounded
                s = attrs.getValue("rounded");
                m_cs.m_rounded = (s == null ? false : s.equalsIgnoreCase("true"));

                //stacked
                s = attrs.getValue("stacked");
                m_cs.m_stacked = (s == null ? false : s.equalsIgnoreCase("true"));

                //is linear
                s = attrs.getValue("linear_gauge");
                m_cs.m_isLinear = (s == null ? false : s.equalsIgnoreCase("true"));

                //vertical
                s = attrs.getValue("vertical_gauge");
                m_cs.m_vertical = (s == null ? false : s.equalsIgnoreCase("true"));
                
                //is dash
                s = attrs.getValue("dash");
                m_cs.m_isDash = (s == null ? false : s.equalsIgnoreCase("true"));
                
                // is smooth
                s = attrs.getValue("smooth");
                m_cs.m_isSmooth = (s == null ? false : s.equalsIgnoreCase("true"));

                //line width
                s = attrs.getValue("line_width");
                if(s != null)
                    m_cs.m_lineWidth = Double.parseDouble(s);
                
                //aggregate
                s = attrs.getValue("aggregate");
                // decodeAggregate maps unknown names to max.
                if (s != null)
                    m_cs.m_aggregateFunc = decodeAggregate(s);
                return IXMLParser.CONTINUE_REQUEST;
            }

            protected IXMLParser createSubParser(String elementName,
                    Attributes attrs) {
                if (elementName
                        .equalsIgnoreCase("highlight_info"))
                    return new HighlightInfo.XMLParser();
                else if (elementName
                        .equalsIgnoreCase("label_info"))
                    return new LabelInfo.XMLParser();
                else
                    return null;
            }

            protected String getEndElement() {
                return "chart_series";
            }

            protected void handleEndChild() {
                if (m_subParser instanceof ChartData.LabelInfo.XMLParser) {
                    m_cs.m_labelInfo = ((ChartData.LabelInfo.XMLParser) m_subParser).m_info;
                }
                else if (m_subParser instanceof ChartData.HighlightInfo.XMLParser) {
                    m_cs.m_hightlightInfo= ((ChartData.HighlightInfo.XMLParser) m_subParser).m_info;
                }
            }
            
            /**
             * Only invisibility_condition text is buffered, and handleCharBuffer stores it as the
             * condition.
             */
            protected boolean supportsCharBuffer(String elementName){
                return elementName.equalsIgnoreCase("invisibility_condition");
            }

            protected void handleCharBuffer(String elementName) throws Exception {
                if(elementName.equalsIgnoreCase("invisibility_condition"))
                    m_cs.m_invisibilityCondition = m_charBuffer.toString();
            }
        }
    }
    
    /**
     * FontInfo represents a font.
     */
    public static class FontInfo {
        
        /**
         * Defaults for a font built without XML. toXML always writes the name and size.
         */
        public String m_font = "Arial";
        public int m_size = 12; 
        public String m_color = "000000"; 
        public String m_bgColor;
        public boolean m_bold;
        public boolean m_italic;
        public boolean m_underline;
        
        //variables used encoding/decoding to string
        private static String s_delimiter = "|";
        private static SDOType s_type;
        private static final String ATTR_FONT = "Font";
        private static final String ATTR_SIZE = "Size";
        private static final String ATTR_COLOR = "Color";
        private static final String ATTR_BGND = "BGND";
        private static final String ATTR_BOLD = "BOLD";
        private static final String ATTR_ITALIC = "ITAL";
        private static final String ATTR_UNDERLINE = "UNDER";
        
        public FontInfo()
        {
            if (s_type == null) 
                initType();
        }
        
        /**
         * @return the data type of the data object returned from asDataObject.
         */
       public SDOType getSDOType()
        {
            return s_type;
        }
        
        /**
         * <pre><code>
         * Returns the xml representation of a chart font info object.
         * return format:  
         * <font_info 
         *          name="font name"
         *          size="font size"
         *          [color="font color"]
         *          [bgcolor="background color"]
         *          [bold="true"]
         *          [italic="true"]
         *          [underline="true"]
         *          />
         * </code></pre>
         * 
         * @return The xml representation of a chart font info object.
         */
       public String toXML()
        {
            StringBuffer buffer = new StringBuffer();
            buffer.append("<");
            buffer.append(XMLParser.ELEMENT_TAG);

            //font
            buffer.append(" name=\"");
            // Name and size are always written, even at their defaults.
            buffer.append(m_font);
            buffer.append("\"");

            //font size
            buffer.append(" size=\"");
            buffer.append(m_size);
            buffer.append("\"");
            
            // color of font
            if(m_color != null)
            {
                buffer.append(" color=\"");
                buffer.append(m_color);
                buffer.append("\"");
            }
            
            // color of background
            if(m_bgColor != null)
            {
                buffer.append(" bgcolor=\"");
                buffer.append(m_bgColor);
                buffer.append("\"");
            }
            
            //bold
            if (m_bold)
                buffer.append(" bold=\"true\"");
            
            //italic
            if (m_italic)
                buffer.append(" italic=\"true\"");
            
            //underline
            if (m_underline)
                buffer.append(" underline=\"true\"");
            
            // font_info is written as an empty element with no children.
            buffer.append(" />");
            return buffer.toString();
        }
        
        /**
         * Creates a font info object from a tokenised string.
         * 
         * @param str The tokenised string equivalent of the font info object.
         * @return The font info object represented by the tokenised string.
         */
       public static FontInfo fromDelimitedString(String str)
        {
            // Delimiter "|". Positions: 0 name, 1 size, 2 color, 3 background, 4 bold, 5 italic, 6
            // underline. The flags are true only for "y". Missing trailing fields keep the
            // defaults.
            FontInfo fi = new FontInfo();
            // This string is nested inside the strings of other classes, so their own delimiters
            // must differ from "|".
            StringTokenizer tokenizer = new StringTokenizer(str, s_delimiter, false);

            int i = 0;
            while (tokenizer.hasMoreTokens()) {
                String token = tokenizer.nextToken();
                if (i == 0)
                    fi.m_font =  Utils.fromTokenString(token);
                else if (i == 1)
                    fi.m_size = Integer.parseInt(token);
                else if (i == 2)
                    fi.m_color = Utils.fromTokenString(token);
                else if (i == 3)
                    fi.m_bgColor = Utils.fromTokenString(token);
                else if (i == 4) 
                    fi.m_bold = (token.equalsIgnoreCase("y") ? true : false);
                else if (i == 5) 
                    fi.m_italic = (token.equalsIgnoreCase("y") ? true : false);
                else if (i == 6) 
                    fi.m_underline = (token.equalsIgnoreCase("y") ? true : false);
                    
                i++;
            }
            
            return fi;
        }
        
        /**
         * Gets the data object wrapping the font info.
         */
       public DataObject asDataObject()
        {
            DataObject dob = new SimpleDataObject(s_type);
            try {
                dob.setAttributeValue(ATTR_FONT, m_font);
                dob.setAttributeValue(ATTR_COLOR, m_color);
                dob.setAttributeValue(ATTR_BGND, m_bgColor);
                dob.setAttributeValue(ATTR_SIZE, new Integer(m_size));
                dob.setAttributeValue(ATTR_BOLD, new Boolean(m_bold));
                dob.setAttributeValue(ATTR_ITALIC, new Boolean(m_italic));
                dob.setAttributeValue(ATTR_UNDERLINE, new Boolean(m_underline));
            } catch (Exception e) {/*Nothing can be done*/}
            return dob;
        }
        
        /**
         * Creates a font info object from a data object.
         * 
         * @param dob The data object containing the font info.
         */
       public void initialiseFromDataObject(DataObject dob)
        {
            try {                
                // A missing name reads as null. Only a failed read falls back to "Arial".
                m_font = (String)dob.getAttributeValue(ATTR_FONT);
            } catch (Exception e) {/*Nothing can be done*/ m_font = "Arial";}
            try {
                // A missing color reads as null, and a failed read sets "#000000".
                m_color = (String)dob.getAttributeValue(ATTR_COLOR);
            } catch (Exception e) {/*Nothing can be done*/ m_color = "#000000";}
            try {
                m_bgColor = (String)dob.getAttributeValue(ATTR_BGND);
            } catch (Exception e) {/*Nothing can be done*/ m_bgColor = null;}
            try {
                Integer i = (Integer)dob.getAttributeValue(ATTR_SIZE);
                m_size = (i == null ? 12 : i.intValue());
            } catch (Exception e) {/*Nothing can be done*/ m_size = 12;}
            try {
                Boolean b = (Boolean)dob.getAttributeValue(ATTR_BOLD);
                m_bold = (b == null ? false : b.booleanValue()); 
            } catch (Exception e) {/*Nothing can be done*/ m_bold = false;}
            try {
                Boolean b = (Boolean)dob.getAttributeValue(ATTR_UNDERLINE);
                m_underline = (b == null ? false : b.booleanValue()); 
            } catch (Exception e) {/*Nothing can be done*/ m_underline = false;}
            try {
                Boolean b = (Boolean)dob.getAttributeValue(ATTR_ITALIC);
                m_italic = (b == null ? false : b.booleanValue()); 
            } catch (Exception e) {/*Nothing can be done*/ m_italic = false;}
            
        }
        
        /**
         * Initialises the data type that is returned from asDataObject().
         *
         */
        private void initType()
        {
            s_type = new SDOType("ChartInfoFontInfo");
            try {
                s_type.addAttribute(ATTR_FONT, SDOType.STRING);
                s_type.addAttribute(ATTR_COLOR, SDOType.STRING);
                s_type.addAttribute(ATTR_BGND, SDOType.STRING);
                s_type.addAttribute(ATTR_SIZE, SDOType.INT32);
                s_type.addAttribute(ATTR_BOLD, SDOType.BOOLEAN);
                s_type.addAttribute(ATTR_ITALIC, SDOType.BOOLEAN);
                s_type.addAttribute(ATTR_UNDERLINE, SDOType.BOOLEAN);
            } catch(Exception e) {/*Nothing can be done if it fails */}
        }
        
        /**
         * XMLParser is an IXMLParser implementation that can be used to parse the 
         * xml representation of a FontInfo element. 
         */
        public static class XMLParser implements IXMLParser {
            
            /** string for the element <b>font_info</b> */
            public static final String ELEMENT_TAG = "font_info";
            /** the font info object that is currently being parsed*/
            public FontInfo m_info = new FontInfo();
            
           public int startElement(Attributes attrs) throws SAXException
            {
                // Name and colors are taken as given, so a missing attribute leaves the field
                // null. The flags below are only ever set to true here.
                m_info.m_font = attrs.getValue("name");

                String s = attrs.getValue("size");
                if (s != null)
                    m_info.m_size = Integer.parseInt(s);

                m_info.m_color = attrs.getValue("color");
                m_info.m_bgColor = attrs.getValue("bgcolor");
                s = attrs.getValue("bold");
                if (s != null && s.equalsIgnoreCase("true"))
                    m_info.m_bold = true;
                s = attrs.getValue("italic");
                if (s != null && s.equalsIgnoreCase("true"))
                    m_info.m_italic = true;
                s = attrs.getValue("underline");
                if (s != null && s.equalsIgnoreCase("true"))
                    m_info.m_underline = true;
                
                return IXMLParser.FINISH_REQUEST;
            }
            
           public int startChild(String elementName, Attributes attrs)
                    throws SAXException {
                return IXMLParser.CONTINUE_REQUEST;
            }
            
           /**
            * Text content inside font_info is ignored.
            */
           public void characters(char[] ch, int start, int length)
                    throws SAXException {
                //Nothing can be done
            }
            
           public int endElement(String elementName) throws SAXException {
                return IXMLParser.FINISH_REQUEST;
            }
        
        }
    }

    /**
     * LegendInfo represents the layout of a legend of a chart.
     */
    public static class LegendInfo {
        /**
         * Position codes are stored as ints in data objects and delimited strings.
         */
        public static final int TOP = 0;
        public static final int BOTTOM = 1;
        public static final int LEFT = 2;
        public static final int RIGHT = 3;
        
        public FontInfo m_font;//font of the text shown in legend;  
        /**
         * BOTTOM for a new legend. A data object without a position loads as TOP.
         */
        public int m_position = BOTTOM; //position of the legend;
        //the horizontal or vertical padding depending on whether the legend is shown
        //at top/bottom or left/right
        public int m_padding = -1; 
        
        private static SDOType s_type;
        private static final String s_delimiter = "?";
        
        private static final String ATTR_POS = "Pos";
        private static final String ATTR_FONT = "Font";
        private static final String ATTR_PADDING = "Pad";
        
        public LegendInfo()
        {
            if (s_type == null)
                initType();
        }
        
        /**
         * @return type of the data object that would be returned when you call 
         *         asDataObject().
         */
       public SDOType getSDOType()
        {
            return s_type;
        }
        
        /**
         * <pre><code>
         * Returns the xml representation of a chart legend info object.
         * return format:  
         * <legend position="top | bottom | left | right" [padding="xxx"]> 
         *        <font_info> </font_info>
         * </legend>
         * </code></pre>
         * 
         * @return The xml representation of a chart legend info object.
         */
       public String toXML()
        {
            StringBuffer buffer = new StringBuffer();
            buffer.append("<");
            buffer.append(XMLParser.ELEMENT_TAG);

            //position
            buffer.append(" position=\"");
            if (m_position == TOP)
                buffer.append("top");
            else if (m_position == BOTTOM)
                buffer.append("bottom");
            else if (m_position == LEFT)
                buffer.append("left");
            else if (m_position == RIGHT)
                buffer.append("right");
            buffer.append("\"");
            
            //padding
            if(m_padding != -1) {
                buffer.append(" padding=\"");
                buffer.append(m_padding);
                buffer.append("\"");
            }
            buffer.append(" > \r\n");
            
            //formatting info
            if (m_font != null)
                buffer.append(m_font.toXML());

            buffer.append("</");
            buffer.append(XMLParser.ELEMENT_TAG);
            buffer.append(">");
            return buffer.toString();
        }
        
        /**
         * Creates an instance of a legend info object from a tokenised string.
         * 
         * @param str Tokenised string equivalent of the chart legend info
         *            object.
         * @return The instance of the chart legend info object.
         */
       public static LegendInfo fromDelimitedString(String str)
        {
            // Delimiter "?". Positions: 0 position code, 1 padding, 2 font or "null". The font
            // uses "|", so it stays one token.
            LegendInfo li = new LegendInfo();
            StringTokenizer tokenizer = new StringTokenizer(str, s_delimiter, false);

            int i = 0;
            while (tokenizer.hasMoreTokens()) {
                String token = tokenizer.nextToken();
                if (i == 0)
                    li.m_position = Integer.parseInt(token);
                else if(i == 1)
                    li.m_padding = Integer.parseInt(token);
                else if (i == 2) {
                    if (!token.equalsIgnoreCase("null"))
                        li.m_font = FontInfo.fromDelimitedString(token);
                }
                i++;
            }
            return li;
        }
        
        /**
         * Creates a data object that wraps the legend info.
         */
       public DataObject asDataObject()
        {
            DataObject dob = new SimpleDataObject(s_type);
            try {
                dob.setAttributeValue(ATTR_POS, new Integer(m_position));
                dob.setAttributeValue(ATTR_PADDING, new Integer(m_padding));
                if (m_font == null) {
                    dob.setAttributeValue(ATTR_FONT, null);
                } else {
                    DataObject[] d = { m_font.asDataObject() };
                    dob.setAttributeValue(ATTR_FONT, d);
                }
            } catch (Exception e) {/*Nothing can be done*/}
            return dob;
        }
        
        /**
         * Creates an instance of the legend info from a data object.
         * 
         * @param dob The data object with the legend info.
         */
       public void initialiseFromDataObject(DataObject dob)
        {
            try {
                Integer i = (Integer)dob.getAttributeValue(ATTR_POS);
                // A missing position means TOP.
                m_position = (i == null ? LegendInfo.TOP : i.intValue());
            } catch (Exception e) {/*Nothing can be done*/m_position = LegendInfo.TOP;}
            try {
                Integer i = (Integer)dob.getAttributeValue(ATTR_PADDING);
                // -1 means padding is not set.
                m_padding = (i == null ? -1 : i.intValue());
            } catch (Exception e) {/*Nothing can be done*/ m_padding = -1; }
            try {
                DataObject[] d = (DataObject[])dob.getAttributeValue(ATTR_FONT);
                if (d == null || d.length == 0)
                    m_font = null;
                else {
                    m_font = new FontInfo();
                    m_font.initialiseFromDataObject(d[0]);
                }
            } catch (Exception e) {m_font = null; /*Nothing can be done*/ }
        }
        
        /**
         * Initialises the type of the data object that would be returned when you
         * call asDataObject().
         */
        private void initType()
        {
            s_type = new SDOType("ChartInfoLegendInfo");
            try {
                s_type.addAttribute(ATTR_FONT, new FontInfo().getSDOType());
                s_type.addAttribute(ATTR_POS, SDOType.INT32);
                s_type.addAttribute(ATTR_PADDING, SDOType.INT32);
            } catch(Exception e) {/*Nothing can be done if it fails */}
        }
        
        /**
         * XMLParser is an IXMLParser implementation that can be used to parse the 
         * xml representation of a LegendInfo element. 
         */
        public static class XMLParser extends AbstractXMLParser {
            public static final String ELEMENT_TAG = "legend";
            public LegendInfo m_info = new LegendInfo();
            
           /**
            * position is optional. When present it must be top, bottom, left or right, in any
            * case; anything else fails with a SAXException.
            */
           public int startElement(Attributes attrs) throws SAXException
            {
                String s = attrs.getValue("position");
                if (s != null) {
                    if (s.equalsIgnoreCase("top")) 
                        m_info.m_position = LegendInfo.TOP;
                    else if (s.equalsIgnoreCase("bottom"))
                        m_info.m_position = LegendInfo.BOTTOM;
                    else if (s.equalsIgnoreCase("left"))
                        m_info.m_position = LegendInfo.LEFT;
                    else if (s.equalsIgnoreCase("right"))
                        m_info.m_position = LegendInfo.RIGHT;
                    else
                        throw new SAXException(
                                "Invalid position of the legend info element");
                }
                s = attrs.getValue("padding");
                if(s != null)
                    m_info.m_padding = Integer.parseInt(s);
                
                return IXMLParser.CONTINUE_REQUEST;
            }
            
            protected IXMLParser createSubParser(String elementName,
                    Attributes attrs) {
                if (elementName.equalsIgnoreCase(FontInfo.XMLParser.ELEMENT_TAG))
                    return new FontInfo.XMLParser();
                else
                    return null;
            }
            
            protected String getEndElement() {
                return ELEMENT_TAG;
            }
            
            protected void handleEndChild() {
                if (m_subParser instanceof FontInfo.XMLParser)
                    m_info.m_font = ((FontInfo.XMLParser)m_subParser).m_info;
            }
        }
    }
    
    /**
     * AxisFormat represents the formatting information of an axis on a chart.
     */
    public static class AxisFormat {
        
        /**
         * Data type codes. Codes not listed here are written to XML as "text".
         */
        public static final int TYPE_DATE = 0;
        public static final int TYPE_NUMBER = 1;
        public static final int TYPE_TEXT_OTHER = 2;
        public static final int TYPE_DATE_TIME = 3;
        
        /**
         * Base unit codes. m_baseUnit uses -1 for not set.
         */
        public static final int BASE_UNIT_SECONDS = 0;
        public static final int BASE_UNIT_MINUTES = 1;
        public static final int BASE_UNIT_HOURS = 2;
        public static final int BASE_UNIT_DAYS = 3;
        public static final int BASE_UNIT_WEEKS = 4;
        public static final int BASE_UNIT_MONTHS = 5;
        public static final int BASE_UNIT_YEARS = 6;
        
        public String m_label; // axis label 
        public FontInfo m_labelFont; // font of the axis label 
        public FontInfo m_tickOrTitleFont; // font of the axis ticks or title
        public double m_rotationAngle = 0; // the angle at which the axis label should be rotated
        /**
         * 2 for a new axis. A data object without an offset loads as 0.
         */
        public double m_offset = 2;// the space between label and the axis
        public String m_color = "000000";// axis label color
        public int m_size = 1; //the weight of the axis
        public boolean m_showLabels = true; // whether labels should be shown along the axis
        public boolean m_showGridLines = true;// whether grid lines should be shown for the axis or not
        public String m_gridLinesColor;// the grid lines color
        public String m_minValue;// min value of the axis
        public String m_maxValue;// max value of the axis
        public int m_dataType = TYPE_TEXT_OTHER;// date, number, text/other 
        public String m_format;// the format of the axis values 
        /**
         * -1 means no tick count. toXML writes ticks only when the count is positive.
         */
        public int m_nmbTicks = -1; // number of axis ticks
        public int m_baseUnit = -1; // sub unit (valid for date axis) 
        /**
         * Only the hidden state is written to XML.
         */
        public boolean m_isVisible = true;
        
        private static String s_delimiter = "~";
        private static SDOType s_type;
        private static final String ATTR_LABEL = "Lbl";
        private static final String ATTR_LABEL_FONT = "LblFont";
        private static final String ATTR_TICK_FONT = "TFont";
        private static final String ATTR_ANGLE = "Angle";
        private static final String ATTR_OFFSET = "Offset";
        private static final String ATTR_COLOR = "Color";
        private static final String ATTR_SIZE = "Size";
        private static final String ATTR_SHOW_LABELS = "ShowLbl";
        private static final String ATTR_SHOW_GRIDLINES = "Grid";
        private static final String ATTR_GRIDLINES_COLOR = "GridC";
        private static final String ATTR_MIN_VALUE = "Min";
        private static final String ATTR_MAX_VALUE = "Max";
        private static final String ATTR_FORMAT = "Fmt";
        private static final String ATTR_DATA_TYPE = "DType";
        private static final String ATTR_NMB_TICKS = "Ticks";
        private static final String ATTR_BASE_UNIT = "BU";
        private static final String ATTR_VISIBLE = "VS";
        
        public AxisFormat()
        {
            if (s_type == null)
                initType();
        }
        
       public SDOType getSDOType()
        {
            return s_type;
        }
        
        /**
         * Creates the axis format object from a tokenised string.
         * 
         * @param str The tokenised string representation of the chart axis
         *            format.
         * @return The axis format equivalent of the string.
         */
       public static AxisFormat fromDelimitedString(String str)
        {
            // Delimiter "~". Positions: 0 label, 1 label font, 2 tick font, 3 angle, 4 offset, 5
            // color, 6 size, 7 show labels, 8 ignored, 9 grid lines, 10 grid color, 11 to 16
            // ignored, 17 data type, 18 format, 19 min, 20 max, 21 tick count. Base unit and
            // visibility are not read.
            AxisFormat af = new AxisFormat();
            // Fonts inside use "|", so each font stays one "~" token. An empty field still shifts
            // every later position.
            StringTokenizer tokenizer = new StringTokenizer(str, s_delimiter, false);

            int i = 0;
            while (tokenizer.hasMoreTokens()) {
                String token = tokenizer.nextToken();
                if (i == 0)
                    af.m_label =  Utils.fromTokenString(token);
                else if (i == 1){
                    if(!token.equalsIgnoreCase("null"))
                        af.m_labelFont = FontInfo.fromDelimitedString(token);
                }
                else if (i == 2){
                    if(!token.equalsIgnoreCase("null"))
                        af.m_tickOrTitleFont = FontInfo.fromDelimitedString(token);
                }
                else if (i == 3) 
                    af.m_rotationAngle = Double.parseDouble(token);
                else if (i == 4) 
                    af.m_offset = Double.parseDouble(token);
                else if (i == 5) 
                    af.m_color = Utils.fromTokenString(token);
                else if (i == 6) 
                    af.m_size = Integer.parseInt(token);
                else if (i == 7) 
                    af.m_showLabels = (token.equalsIgnoreCase("y") ? true : false);
                else if(i == 8) { //ignored
                }
                else if (i == 9) 
                    af.m_showGridLines = (token.equalsIgnoreCase("y") ? true : false);
                else if (i == 10) 
                    af.m_gridLinesColor = Utils.fromTokenString(token);
                else if(i == 11) { //ignored
                } else if(i == 12) {
                } else if(i == 13) {
                } else if(i == 14) {
                } else if(i == 15) {
                } else if(i == 16){
                } else if (i == 17) 
                    af.m_dataType = Integer.parseInt(token);
                else if(i == 18)
                    af.m_format = Utils.fromTokenString(token);
                else if (i == 19) 
                    af.m_minValue = Utils.fromTokenString(token);
                else if (i == 20) 
                    af.m_maxValue = Utils.fromTokenString(token);
                else if (i == 21)//update nmb ticks
                    af.m_nmbTicks = Integer.parseInt(token);
                i++;
            }
            
            return af;
        }
        
        /**
         * <pre><code>
         * Returns the xml representation of a chart axis format object.
         * return format:  
         * <(x_axis | y_axis) 
         *          data_type="date | date_time | number | text"
         *          [format="axis format string"]
         *          label_angle="angle of the label from the horizontal"
         *          label_offset="offset of label from its line"
         *          [color="color of axis labels"]
         *          size="size of the axis"
         *          [show_labels="false"]
         *          [show_gridlines="false"]
         *          [grid_color="color of the gridlines" ]
         *          [label="label string"]
         *          [minimum="minimum value of axis"]
         *          [maximum="maximum value of axis"]
         *          [ticks="integer"]
         *          [base_unit="seconds | minutes | hours | days | weeks | months | years"]
         *          [visible="false"]
         *          > 
         *     [<label_font> </label_font> ]
         *     [<tick_font> </tick_font> ]
         * </(x_axis | y_axis)>
         * </code></pre> 
         * 
         * @param isXAxis should be true if the format is for x axis
         * @return xml representation of a chart axis format object.
         */
       public String toXML(boolean isXAxis)
        {
            StringBuffer buffer = new StringBuffer();
            buffer.append("<");
            // The tag is chosen by isXAxis. The parser must be built with the same flag so
            // getEndElement matches it.
            buffer.append((isXAxis ? XMLParser.ELEMENT_TAG_X : XMLParser.ELEMENT_TAG_Y));

            //data type
            buffer.append(" data_type=\"");
            if (m_dataType == TYPE_DATE)
                buffer.append("date");
            else if (m_dataType == TYPE_DATE_TIME)
                buffer.append("date_time");
            else if (m_dataType == TYPE_NUMBER)
                buffer.append("number");
            else
                buffer.append("text");
            buffer.append("\"");
            
            //format 
            if (m_format != null) {
                buffer.append(" format=\"");
                buffer.append(m_format);
                buffer.append("\"");
            }
            
            //label angle
            buffer.append(" label_angle=\"");
            // Angle, offset and size are always written, even at their defaults.
            buffer.append(m_rotationAngle);
            buffer.append("\"");
            
            //label offset
            buffer.append(" label_offset=\"");
            buffer.append(m_offset);
            buffer.append("\"");
            
            //color
            if (m_color != null) {
                buffer.append(" color=\"");
                buffer.append(m_color);
                buffer.append("\"");
            }
            
            //weight
            buffer.append(" size=\"");
            buffer.append(m_size);
            buffer.append("\"");
            
            //show labels
            if (!m_showLabels)
                buffer.append(" show_labels=\"false\"");
            
            //show grid lines
            if (!m_showGridLines)
                buffer.append(" show_gridlines=\"false\"");
            
            //grid lines color
            if (m_gridLinesColor != null) {
                buffer.append(" grid_color=\"");
                buffer.append(m_gridLinesColor);
                buffer.append("\"");
            }
            
            //label
            if(m_label != null) {
                buffer.append(" label=\"");
                buffer.append(m_label);
                buffer.append("\"");
            }
           
            //min value
            if (m_minValue != null) {
                buffer.append(" minimum=\"");
                buffer.append(m_minValue);
                buffer.append("\"");
            }
            
            //max value
            if (m_maxValue != null) {
                buffer.append(" maximum=\"");
                buffer.append(m_maxValue);
                buffer.append("\"");
            }
            
            //ticks
            if (m_nmbTicks > 0) { 
                buffer.append(" ticks=\"");
                buffer.append(m_nmbTicks);
                buffer.append("\"");
            }

            //base unit
            if (m_baseUnit != -1) { 
                buffer.append(" base_unit=\"");
                buffer.append(encodeBaseUnit(m_baseUnit));
                buffer.append("\"");
            }

            //visible
            if (!m_isVisible)
                buffer.append(" visible=\"false\"");


            buffer.append("> \r\n");
 
            //formatting info
            if (m_labelFont != null)
                buffer.append("<label_font> \r\n" + m_labelFont.toXML() + "</label_font> \r\n");
            if (m_tickOrTitleFont != null)
                buffer.append("<tick_font> \r\n" + m_tickOrTitleFont.toXML() + "</tick_font> \r\n");

            //end tag
            buffer.append("</");
            buffer.append(isXAxis ? XMLParser.ELEMENT_TAG_X : XMLParser.ELEMENT_TAG_Y);
            buffer.append("> \r\n");

            return buffer.toString();
        }
        /**
         * Any code not listed, including BASE_UNIT_DAYS, encodes as "days".
         */
        public static String encodeBaseUnit(int bu) {
            if (bu == BASE_UNIT_SECONDS)
                return "seconds";
            if (bu == BASE_UNIT_MINUTES)
                return "minutes";
            if (bu == BASE_UNIT_HOURS)
                return "hours";
            if (bu == BASE_UNIT_MONTHS)
                return "months";
            if (bu == BASE_UNIT_WEEKS)
                return "weeks";
            if (bu == BASE_UNIT_YEARS)
                return "years";
            
            return "days";
        }
        /**
         * Unknown names, and "days", decode to BASE_UNIT_DAYS. s must not be null.
         */
        public static int decodeBaseUnit(String s) {
            if (s.equalsIgnoreCase("seconds"))
                return BASE_UNIT_SECONDS;
            if (s.equalsIgnoreCase("minutes"))
                return BASE_UNIT_MINUTES;
            if (s.equalsIgnoreCase("hours"))
                return BASE_UNIT_HOURS;
            if (s.equalsIgnoreCase("months"))
                return BASE_UNIT_MONTHS;
            if (s.equalsIgnoreCase("weeks"))
                return BASE_UNIT_WEEKS;
            if (s.equalsIgnoreCase("years"))
                return BASE_UNIT_YEARS;
            
            return BASE_UNIT_DAYS;
        }
        
        /**
         * Creates a data object from the axis format object.
         */
       public DataObject asDataObject()
        {
            // Fonts are stored as one-element arrays and read back from index 0.
            DataObject dob = new SimpleDataObject(s_type);
            try {
                dob.setAttributeValue(ATTR_ANGLE, new Double(m_rotationAngle));
                dob.setAttributeValue(ATTR_LABEL, m_label);
                dob.setAttributeValue(ATTR_OFFSET, new Double(m_offset));
                dob.setAttributeValue(ATTR_COLOR, m_color);
                dob.setAttributeValue(ATTR_SIZE, new Integer(m_size));
                dob.setAttributeValue(ATTR_SHOW_LABELS, new Boolean(m_showLabels));
                dob.setAttributeValue(ATTR_SHOW_GRIDLINES, new Boolean(m_showGridLines));
                dob.setAttributeValue(ATTR_GRIDLINES_COLOR, m_gridLinesColor);
                dob.setAttributeValue(ATTR_MIN_VALUE, m_minValue);
                dob.setAttributeValue(ATTR_MAX_VALUE, m_maxValue);
                dob.setAttributeValue(ATTR_DATA_TYPE, new Integer(m_dataType));
                dob.setAttributeValue(ATTR_FORMAT, m_format);
                dob.setAttributeValue(ATTR_NMB_TICKS, new Integer(m_nmbTicks));
                dob.setAttributeValue(ATTR_BASE_UNIT, new Integer(m_baseUnit));
                dob.setAttributeValue(ATTR_VISIBLE, new Boolean(m_isVisible));
                
                if (m_labelFont == null) {
                    dob.setAttributeValue(ATTR_LABEL_FONT, null);
                } else {
                    DataObject[] d = { m_labelFont.asDataObject() };
                    dob.setAttributeValue(ATTR_LABEL_FONT, d);
                }
                if (m_tickOrTitleFont == null) {
                    dob.setAttributeValue(ATTR_TICK_FONT, null);
                } else {
                    DataObject[] d = { m_tickOrTitleFont.asDataObject() };
                    dob.setAttributeValue(ATTR_TICK_FONT, d);
                }
            } catch (Exception e) {/*Nothing can be done*/}
            return dob;
        }
        
        /**
         * Creates an axis format object from the data object.
         * 
         * @param dob The data object containing the chart axis information.
         */
       public void initialiseFromDataObject(DataObject dob)
        {
            try {                
                m_label = (String)dob.getAttributeValue(ATTR_LABEL);
            } catch (Exception e) {/*Nothing can be done*/ m_label = null; }//default
            try {
                // A missing color reads as null. Only a failed read restores "000000".
                m_color = (String)dob.getAttributeValue(ATTR_COLOR);
            } catch (Exception e) {/*Nothing can be done*/ m_color = "000000"; }//default
            try {
                m_format = (String)dob.getAttributeValue(ATTR_FORMAT);
            } catch (Exception e) {/*Nothing can be done*/m_format = null; }//just have null format
            try {
                Double d = (Double)dob.getAttributeValue(ATTR_ANGLE);
                m_rotationAngle = (d == null ? 0 : d.doubleValue());
            } catch (Exception e) {/*Nothing can be done*/m_rotationAngle = 0; }//default
            try {
                Double d = (Double)dob.getAttributeValue(ATTR_OFFSET);
                // A missing offset reads as 0, not the field default 2.
                m_offset = (d == null ? 0 : d.doubleValue());
            } catch (Exception e) {/*Nothing can be done*/ m_offset = 0; }//default
            try {
                DataObject[] d = (DataObject[])dob.getAttributeValue(ATTR_LABEL_FONT);
                if (d == null || d.length == 0)
                    m_labelFont = null;
                else {
                    m_labelFont = new FontInfo();
                    m_labelFont.initialiseFromDataObject(d[0]);
                }
            } catch (Exception e) {m_labelFont = null; /*Nothing can be done*/ }//default
        
           try {
                DataObject[] d = (DataObject[])dob.getAttributeValue(ATTR_TICK_FONT);
                if (d == null || d.length == 0)
                    m_tickOrTitleFont = null;
                else {
                    m_tickOrTitleFont = new FontInfo();
                    m_tickOrTitleFont.initialiseFromDataObject(d[0]);
                }
            } catch (Exception e) {m_tickOrTitleFont = null; /*Nothing can be done*/ }//default
           try {                
               Integer i = (Integer)dob.getAttributeValue(ATTR_DATA_TYPE);
               m_dataType = (i == null ? TYPE_TEXT_OTHER : i.intValue());
           } catch (Exception e) {/*Nothing can be done*/m_dataType = TYPE_TEXT_OTHER; }//default
           try {                
               Integer i = (Integer)dob.getAttributeValue(ATTR_SIZE);
               m_size =  (i == null ? 1 :  i.intValue());
           } catch (Exception e) {/*Nothing can be done*/m_size = 1; }//default
           try {                
               Integer i = (Integer)dob.getAttributeValue(ATTR_NMB_TICKS);
               m_nmbTicks =  (i == null ? -1 : i.intValue());
           } catch (Exception e) {/*Nothing can be done*/ m_nmbTicks = -1; }//default
           try {                
               Integer i = (Integer)dob.getAttributeValue(ATTR_BASE_UNIT);
               m_baseUnit =  (i == null ? -1 : i.intValue());
           } catch (Exception e) {/*Nothing can be done*/ m_baseUnit = -1; }//default
           try {                
               Boolean b =  (Boolean)dob.getAttributeValue(ATTR_SHOW_LABELS);
               m_showLabels = ( b == null ? true : b.booleanValue());
           } catch (Exception e) {/*Nothing can be done*/m_showLabels = true;}//default
           try {
               Boolean b =  (Boolean)dob.getAttributeValue(ATTR_SHOW_GRIDLINES);
               m_showGridLines = ( b == null ? true : b.booleanValue());
           } catch (Exception e) {/*Nothing can be done*/ m_showGridLines = true;}//default
           try {
               m_gridLinesColor = (String)dob.getAttributeValue(ATTR_GRIDLINES_COLOR);
           } catch (Exception e) {/*Nothing can be done*/m_gridLinesColor = null; }//default
          
           try {
               m_minValue  = (String)dob.getAttributeValue(ATTR_MIN_VALUE);
           } catch (Exception e) {/*Nothing can be done*/m_minValue = null; }//default
           try {
               m_maxValue  = (String)dob.getAttributeValue(ATTR_MAX_VALUE);
           } catch (Exception e) {/*Nothing can be done*/m_maxValue = null; }//default
           try {
               Boolean b =  (Boolean)dob.getAttributeValue(ATTR_VISIBLE);
               m_isVisible = ( b == null ? true : b.booleanValue());
           } catch (Exception e) {/*Nothing can be done*/m_isVisible = true;}//default
        }
        
        /**
         * Initialises the type of data object that will be returned from
         * asDataObject().
         *  
         */
        private void initType()
        {
            s_type = new SDOType("ChartInfoAxisFormat");
            try {
                // One font type object serves both font attributes.
                SDOType fontType = new FontInfo().getSDOType();
                s_type.addAttribute(ATTR_LABEL_FONT, fontType);
                s_type.addAttribute(ATTR_TICK_FONT, fontType);
                s_type.addAttribute(ATTR_ANGLE, SDOType.DOUBLE);
                s_type.addAttribute(ATTR_LABEL, SDOType.STRING);
                s_type.addAttribute(ATTR_OFFSET, SDOType.DOUBLE);
                s_type.addAttribute(ATTR_COLOR, SDOType.STRING);
                s_type.addAttribute(ATTR_SIZE, SDOType.INT32);
                s_type.addAttribute(ATTR_SHOW_LABELS, SDOType.BOOLEAN);
                s_type.addAttribute(ATTR_SHOW_GRIDLINES, SDOType.BOOLEAN);
                s_type.addAttribute(ATTR_GRIDLINES_COLOR, SDOType.STRING);
                s_type.addAttribute(ATTR_MIN_VALUE, SDOType.STRING);
                s_type.addAttribute(ATTR_MAX_VALUE, SDOType.STRING);
                s_type.addAttribute(ATTR_DATA_TYPE, SDOType.INT32);
                s_type.addAttribute(ATTR_FORMAT, SDOType.STRING);
                s_type.addAttribute(ATTR_NMB_TICKS, SDOType.INT32);
                s_type.addAttribute(ATTR_BASE_UNIT, SDOType.INT32);
                s_type.addAttribute(ATTR_VISIBLE , SDOType.BOOLEAN);
            } catch(Exception e) {/*Nothing can be done if it fails */}
        }

        /**
         * XMLParser is an IXMLParser implementation that can be used to parse the 
         * xml representation of a AxisFormat element. 
         */
        public static class XMLParser extends AbstractXMLParser {

            /** string for the element <b>x_axis</b> */
            public static final String ELEMENT_TAG_X = "x_axis";
            /** string for the element <b>y_axis</b> */
            public static final String ELEMENT_TAG_Y = "y_axis";

            public AxisFormat m_info = new AxisFormat();
            /**
             * Fixed at construction. It selects which end tag closes this parser.
             */
            private boolean m_xAxis;//if this is xaxis
            
            //temp vars
            private transient boolean m_inLabelFont;
            private transient boolean m_inTickFont;
            
            public XMLParser(boolean xAxis) {
                m_xAxis = xAxis;
            }
            
           public int startElement(Attributes attrs) throws SAXException
            {
                String s = attrs.getValue("data_type");
                // data_type is optional. When present it must be date, date_time, number or text,
                // in any case; otherwise a SAXException is thrown.
                if (s != null) {
                    if (s.equalsIgnoreCase("date"))
                        m_info.m_dataType = AxisFormat.TYPE_DATE;
                    else if (s.equalsIgnoreCase("date_time"))
                        m_info.m_dataType = AxisFormat.TYPE_DATE_TIME;
                    else if (s.equalsIgnoreCase("number"))
                        m_info.m_dataType = AxisFormat.TYPE_NUMBER;
                    else if (s.equalsIgnoreCase("text"))
                        m_info.m_dataType = AxisFormat.TYPE_TEXT_OTHER;
                    else
                        throw new SAXException(
                                "Invalid data type for AxisFormat element");
                }
                //format
                m_info.m_format = attrs.getValue("format");
                //label angle
                s = attrs.getValue("label_angle");
                if (s != null)
                    m_info.m_rotationAngle = Double.parseDouble(s);
                //label offset
                s = attrs.getValue("label_offset");
                if(s != null)
                    m_info.m_offset = Double.parseDouble(s);
                //size
                s = attrs.getValue("size");
                if(s != null)
                    m_info.m_size = Integer.parseInt(s);
                //ticks
                s = attrs.getValue("ticks");
                if(s != null)
                    m_info.m_nmbTicks = Integer.parseInt(s);
                //color
                m_info.m_color = attrs.getValue("color");

                //show labels
                s = attrs.getValue("show_labels");
                // Only "false" changes these flags; any other value keeps the default true.
                if (s != null && s.equalsIgnoreCase("false"))
                    m_info.m_showLabels = false;

                //show gridlines
                s = attrs.getValue("show_gridlines");
                if (s != null && s.equalsIgnoreCase("false"))
                    m_info.m_showGridLines = false;
                
                //visible
                s = attrs.getValue("visible");
                if (s != null && s.equalsIgnoreCase("false"))
                    m_info.m_isVisible = false;
                
                //gridlines color
                m_info.m_gridLinesColor = attrs.getValue("grid_color");
                //axis label
                m_info.m_label = attrs.getValue("label");
                //min value
                m_info.m_minValue = attrs.getValue("minimum");
                //max value
                m_info.m_maxValue = attrs.getValue("maximum");
                //base unit
                s = attrs.getValue("base_unit");
                // Unknown base unit names become days.
                if(s != null)
                    m_info.m_baseUnit = AxisFormat.decodeBaseUnit(s);
                return IXMLParser.CONTINUE_REQUEST;
            }
            
            public int startChild(String elementName, Attributes attrs)
                    throws SAXException {
                 // The flags are set before handing on to super.startChild, because
                 // createSubParser accepts font_info only while one of them is set.
                 if(elementName.equalsIgnoreCase("label_font"))
                     m_inLabelFont = true;
                 else if(elementName.equalsIgnoreCase("tick_font"))
                     m_inTickFont = true;
                     
                return super.startChild(elementName, attrs);
            }
            
            protected IXMLParser createSubParser(String elementName,
                    Attributes attrs) {
                if (elementName.equalsIgnoreCase(FontInfo.XMLParser.ELEMENT_TAG)
                        && (m_inLabelFont || m_inTickFont)) { 
                    return new FontInfo.XMLParser();
                }
                
                else
                    return null;
            }
            
            protected String getEndElement() {
                return (m_xAxis ?  ELEMENT_TAG_X :  ELEMENT_TAG_Y);
            }
            
            protected void handleEndChild() {
                if (m_subParser instanceof FontInfo.XMLParser)
                {
                    // The label font is checked first. Any other font_info that finishes here is
                    // taken as the tick font.
                    if(m_inLabelFont)
                    {
                        m_info.m_labelFont = ((FontInfo.XMLParser)m_subParser).m_info;
                        m_inLabelFont =false;
                    }
                    else
                    {
                        m_info.m_tickOrTitleFont = ((FontInfo.XMLParser)m_subParser).m_info;
                        m_inTickFont = false;
                    }    
                }
            }
        }
    }
    
    /**
     * TipInfo represents the formatting info for a tool tip shown to the user 
     * when he hover over one of the items on a chart.
     */
    public static class TipInfo {
        public FontInfo m_font;
        public String m_bgndColor;
        public String m_msgTemplate;//message formatting template
        
        private static SDOType s_type;
        
        //used for encoding/decoding the tip info
        private static final String s_delimiter = "?";
        private static final String ATTR_TIP_COLOR = "Col";
        private static final String ATTR_TIP_FONT = "Font";
        private static final String ATTR_TIP_MSG = "Msg";
        
        public TipInfo()
        {
            if (s_type == null)
                initType();
        }
        
       public SDOType getSDOType()
        {
            return s_type;
        }
        
        /**
         * <pre><code>
         * Returns the xml representation of a chart tip info object.
         * return format:  
         * <data_tip 
         *          [bgnd_color="color of the tip background"]
         *          [msg="message template for the tip"]
         *          > 
         *     <font_info> </font_info>
         * </data_tip>
         * </code></pre> 
         * 
         * @return xml representation of a chart tip info object.
         */
       public String toXML()
        {
            StringBuffer buffer = new StringBuffer();
            buffer.append("<");
            buffer.append("data_tip");

            //bgnd color
            if (m_bgndColor != null) {
                buffer.append(" bgnd_color=\"");
                buffer.append(m_bgndColor);
                buffer.append("\"");
            }

            //message template
            if (m_msgTemplate != null) {
                buffer.append(" msg=\"");
                // The message template is escaped with ParserUtils.toXMLString.
                buffer.append(ParserUtils.toXMLString(m_msgTemplate));
                buffer.append("\"");
            }
            buffer.append(" > \r\n");

            //formatting info
            if (m_font != null)
                buffer.append(m_font.toXML());
            //end tag
            buffer.append("</");
            buffer.append("data_tip");
            buffer.append(">");

            return buffer.toString();
        }
        
        /**
         * Creates an instance from the data in a tokenised string.
         * 
         * @param str The tokenised string containing the data needed to create
         *            an instance of this class.
         * @return an instance of TipInfo reconstructed from the passed tokenised
         *         string.
         */
       public static TipInfo fromDelimitedString(String str)
        {
            // Delimiter "?". Positions: 0 background color, 1 message template, 2 font or "null".
            TipInfo ti = new TipInfo();
            StringTokenizer tokenizer = new StringTokenizer(str, s_delimiter, false);

            int i = 0;
            while (tokenizer.hasMoreTokens()) {
                String token = tokenizer.nextToken();
                if (i == 0)
                    ti.m_bgndColor = Utils.fromTokenString(token);
                else if (i == 1)
                    ti.m_msgTemplate = Utils.fromTokenString(token);
                else if (i == 2){
                    if(!token.equalsIgnoreCase("null"))
                        ti.m_font = FontInfo.fromDelimitedString(token);
                }
                i++;
            }
            
            return ti;
        }
        
        /**
         * Creates a data object with info of the tip.
         */
       public DataObject asDataObject()
        {
            DataObject dob = new SimpleDataObject(s_type);
            try {
                dob.setAttributeValue(ATTR_TIP_COLOR, m_bgndColor);
                dob.setAttributeValue(ATTR_TIP_MSG, m_msgTemplate);
                if (m_font == null) {
                    dob.setAttributeValue(ATTR_TIP_FONT, null);
                } else {
                    DataObject[] d = { m_font.asDataObject() };
                    dob.setAttributeValue(ATTR_TIP_FONT, d);
                }
            } catch (Exception e) {/*Nothing can be done*/}
            return dob;
        }
        
        /**
         * Creates a tip inf object from a data object containing data about a tooltip.
         * 
         * @param dob The data object containing info about a tip to be shown for a
         *                chart.
         */
       public void initialiseFromDataObject(DataObject dob)
        {
            try {                
                m_bgndColor = (String)dob.getAttributeValue(ATTR_TIP_COLOR);
            } catch (Exception e) {/*Nothing can be done*/ m_bgndColor = null; }//default
            try {
                m_msgTemplate = (String)dob.getAttributeValue(ATTR_TIP_MSG);
            } catch (Exception e) {/*Nothing can be done*/m_msgTemplate = null; }//default
            try {
                DataObject[] d = (DataObject[])dob.getAttributeValue(ATTR_TIP_FONT);
                if (d == null || d.length == 0)
                    m_font = null;
                else {
                    m_font = new FontInfo();
                    m_font.initialiseFromDataObject(d[0]);
                }
            } catch (Exception e) {m_font = null; /*Nothing can be done*/ }//default
        }
        
        /**
         * Initialises the data type of the data object that will be returned 
         * when you asDataObject().
         */
        private void initType()
        {
            s_type = new SDOType("ChartDataTipInfo");
            try {
                s_type.addAttribute(ATTR_TIP_FONT, new FontInfo().getSDOType());
                s_type.addAttribute(ATTR_TIP_COLOR, SDOType.STRING);
                s_type.addAttribute(ATTR_TIP_MSG, SDOType.STRING);
            } catch(Exception e) {/*Nothing can be done if it fails */}
        }
        
        /**
         * XMLParser is an IXMLParser implementation that can be used to parse the 
         * xml representation of a TipInfo element. 
         */
        public static class XMLParser extends AbstractXMLParser {
            public TipInfo m_info = new TipInfo();
            
            public int startElement(Attributes attrs) throws SAXException
            {
                // Both attributes are optional; missing ones stay null.
                m_info.m_bgndColor = attrs.getValue("bgnd_color");
                m_info.m_msgTemplate = attrs.getValue("msg");
                
                return IXMLParser.CONTINUE_REQUEST;
            }
            
            protected IXMLParser createSubParser(String elementName,
                    Attributes attrs) {
                if (elementName
                        .equalsIgnoreCase(FontInfo.XMLParser.ELEMENT_TAG))
                    return new FontInfo.XMLParser();
                
                else
                    return null;
            }
            
            protected String getEndElement() {
                return "data_tip";
            }
            
            protected void handleEndChild() {
                if (m_subParser instanceof FontInfo.XMLParser)
                    m_info.m_font = ((FontInfo.XMLParser)m_subParser).m_info;
            }
        }
    }
    
    /**
     * LabelInfo represents the formatting info for the labels shown near each
     * data point on the chart.
     */
    public static class LabelInfo {
        /**
         * Label position codes are stored as ints, and no constant here uses 1 or 2.
         */
        public static final int POSITION_NONE = 0;
        public static final int POSITION_INSIDE_START = 3;
        public static final int POSITION_INSIDE_END = 4;
        public static final int POSITION_OUTSIDE = 5;
        
        public static final int POSITION_ABOVE = 6;
        public static final int POSITION_BELOW = 7;
        public static final int POSITION_CENTER = 8;
        public static final int POSITION_LEFT = 9;
        public static final int POSITION_RIGHT = 10;

        public int m_position = POSITION_NONE;
        public FontInfo m_font;
        public boolean m_isVertical;
        
        private static SDOType s_type;
        
        //used when encoding decoding to tokenised string
        private static final String s_delimiter = "!";
        
        private static final String ATTR_FONT = "Font";
        private static final String ATTR_POS = "Pos";
        private static final String ATTR_VERTICAL = "Vert";
        
        public LabelInfo()
        {
            if (s_type == null)
                initType();
        }
        
        /**
         * @return the type of the data object that is returned when you call asDataObject().
         */
        public SDOType getSDOType()
        {
            return s_type;
        }
        
        /**
         * <pre><code>
         * Returns the xml representation of a chart label info object.
         * return format:
         * <label_info 
         *          [position="none | insideBase | insideEnd | outsideEnd | above | center | below | left | right"]
         *          [is_vertical="true"]
         *          > 
         *     [<font_info> </font_info> ]
         * </label_info>
         * </code></pre>
         * 
         *      
         * @return xml representation of a chart label info object.
         */
        public String toXML()
        {
            StringBuffer buffer = new StringBuffer();
            buffer.append("<");
            buffer.append("label_info");

            //position
            buffer.append(" position=\"");
            // Each code maps to the XML name the parser accepts. An unknown code gives an empty
            // position, which the parser reads as none.
            if (m_position == POSITION_INSIDE_END)
                buffer.append("insideEnd");
            else if (m_position == POSITION_INSIDE_START)
                buffer.append("insideBase");
            else if (m_position == POSITION_NONE)
                buffer.append("none");
            else if (m_position == POSITION_OUTSIDE)
                buffer.append("outsideEnd");
            else if (m_position == POSITION_ABOVE)
                buffer.append("above");
            else if (m_position == POSITION_CENTER)
                buffer.append("center");
            else if (m_position == POSITION_BELOW)
                buffer.append("below");
            else if (m_position == POSITION_LEFT)
                buffer.append("left");
            else if (m_position == POSITION_RIGHT)
                buffer.append("right");
            buffer.append("\"");

            //vertical
            if (m_isVertical)
                buffer.append(" is_vertical=\"true\"");
            buffer.append(" > \r\n");

            //formatting info
            if (m_font != null)
                buffer.append(m_font.toXML());

            buffer.append("</");
            buffer.append("label_info");
            buffer.append(">");

            return buffer.toString();
        }
        
        /**
         * Creates an instance of label info from a string of tokens.
         * 
         * @param str The tokenised string
         * @return The instance representing the label info.
         */
        public static LabelInfo fromDelimitedString(String str)
        {
            // Delimiter "!". Positions: 0 position code, 1 vertical flag, 2 font or "null".
            LabelInfo li = new LabelInfo();
            StringTokenizer tokenizer = new StringTokenizer(str, s_delimiter, false);

            int i = 0;
            while (tokenizer.hasMoreTokens()) {
                String token = tokenizer.nextToken();
                if (i == 0)
                    li.m_position = Integer.parseInt(token);
                else if(i == 1)
                    li.m_isVertical = (token.equalsIgnoreCase("true"));
                else if (i == 2){
                    if(!token.equalsIgnoreCase("null"))
                        li.m_font = FontInfo.fromDelimitedString(token);
                }
                i++;
            }
                
            return li;
        }
        
        /**
         * Creates a data object with info about the label.
         */
        public DataObject asDataObject()
        {
            DataObject dob = new SimpleDataObject(s_type);
            try {
                dob.setAttributeValue(ATTR_POS, new Integer(m_position));
                dob.setAttributeValue(ATTR_VERTICAL, new Boolean(m_isVertical));
                if (m_font == null) {
                    dob.setAttributeValue(ATTR_FONT, null);
                } else {
                    DataObject[] d = { m_font.asDataObject() };
                    dob.setAttributeValue(ATTR_FONT, d);
                }
            } catch (Exception e) {/*Nothing can be done*/}
            return dob;
        }

        
        /**
         * Creates a label info object from a data object.
         * 
         * @param dob The data object containing info about the label.
         */
        public void initialiseFromDataObject(DataObject dob)
        {
            try {                
                Integer i = (Integer)dob.getAttributeValue(ATTR_POS);
                m_position = (i == null ? POSITION_NONE : i.intValue());
            } catch (Exception e) {/*Nothing can be done*/ m_position = POSITION_NONE;}//default
            try {
                Boolean b = (Boolean)dob.getAttributeValue(ATTR_VERTICAL);
                m_isVertical = (b == null ? false : b.booleanValue());
            } catch (Exception e) {/*Nothing can be done*/m_isVertical = false;}
            try {
                DataObject[] d = (DataObject[])dob.getAttributeValue(ATTR_FONT);
                if (d == null || d.length == 0)
                    m_font = null;
                else {
                    m_font = new FontInfo();
                    m_font.initialiseFromDataObject(d[0]);
                }
            } catch (Exception e) {m_font = null; /*Nothing can be done*/ }//default
        }
        
        /**
         * Initialises the type of the data object that is returned when you call
         * asDataObject().
         */
        private void initType()
        {
            s_type = new SDOType("ChartLabelInfo");
            try {
                s_type.addAttribute(ATTR_FONT, new FontInfo().getSDOType());
                s_type.addAttribute(ATTR_POS, SDOType.INT32);
                s_type.addAttribute(ATTR_VERTICAL, SDOType.BOOLEAN);
            } catch(Exception e) {/*Nothing can be done if it fails */}
        }
        
        /**
         * XMLParser is an IXMLParser implementation that can be used to parse the 
         * xml representation of a LabelInfo element. 
         */
        public static class XMLParser extends AbstractXMLParser {
            public LabelInfo m_info = new LabelInfo();
            
            public int startElement(Attributes attrs) throws SAXException {
                // Unknown position names are ignored, leaving POSITION_NONE.
                String s = attrs.getValue("position");
                if (s != null) {
                    if (s.equalsIgnoreCase("none")) 
                        m_info.m_position = LabelInfo.POSITION_NONE;
                    else if (s.equalsIgnoreCase("insideEnd"))
                        m_info.m_position = LabelInfo.POSITION_INSIDE_END;
                    else if (s.equalsIgnoreCase("insideBase"))
                        m_info.m_position = LabelInfo.POSITION_INSIDE_START;
                    else if (s.equalsIgnoreCase("outsideEnd"))
                        m_info.m_position = LabelInfo.POSITION_OUTSIDE;
                    else if (s.equalsIgnoreCase("above"))
                        m_info.m_position = LabelInfo.POSITION_ABOVE;
                    else if (s.equalsIgnoreCase("center"))
                        m_info.m_position = LabelInfo.POSITION_CENTER;
                    else if (s.equalsIgnoreCase("below"))
                        m_info.m_position = LabelInfo.POSITION_BELOW;
                    else if (s.equalsIgnoreCase("left"))
                        m_info.m_position = LabelInfo.POSITION_LEFT;
                    else if (s.equalsIgnoreCase("right"))
                        m_info.m_position = LabelInfo.POSITION_RIGHT;
                }
                
                s = attrs.getValue("is_vertical");
                if(s != null && s.equalsIgnoreCase("true"))
                    m_info.m_isVertical = true;
                
                return IXMLParser.CONTINUE_REQUEST;
            }
            
            protected IXMLParser createSubParser(String elementName,
                    Attributes attrs) {
                if (elementName
                        .equalsIgnoreCase(FontInfo.XMLParser.ELEMENT_TAG))
                    return new FontInfo.XMLParser();
                
                else
                    return null;
            }
            
            protected String getEndElement() {
                return "label_info";
            }
            
            protected void handleEndChild() {
                if (m_subParser instanceof FontInfo.XMLParser)
                    m_info.m_font = ((FontInfo.XMLParser)m_subParser).m_info;
            }
        }
    }
    
    /**
     * HighlightInfo represents the color attributes of a highlighted point.
     */
    public static class HighlightInfo
    {
        /**
         * Both colors are optional, and a null color is left out of the XML.
         */
        public String m_fillColor;
        public String m_borderColor;
        
        private static SDOType s_type;
        
        //used when encoding decoding to tokenised string
        private static final String s_delimiter = "!";
        
        private static final String ATTR_FILL_COLOR = "FC";
        private static final String ATTR_BORDER_COLOR = "BC";
        
        public HighlightInfo() {
            if(s_type == null)
                initType();
        }
        
        public SDOType getSDOType() {
            return s_type;
        }
        
        /**
         * <pre><code>
         * Returns the xml representation of a chart highlight info object.
         * return format:
         * <highlight_info 
         *          [fill_color="color"]
         *          [border_color="color"]
         *          />
         * 
         * </code></pre>
         * 
         *      
         * @return xml representation of a chart highlight info object.
         */
        public String toXML()
        {
            StringBuffer buffer = new StringBuffer();
            buffer.append("<");
            buffer.append("highlight_info");

            if (m_fillColor !=null) {
                buffer.append(" fill_color=\"");
                buffer.append(m_fillColor);
                buffer.append("\"");
            }
            if (m_borderColor !=null) {
                buffer.append(" border_color=\"");
                buffer.append(m_borderColor);
                buffer.append("\"");
            }
            buffer.append(" /> \r\n");

            return buffer.toString();
        }
        
        
        /**
         * Two fields joined by "!", in the order fromDelimitedString reads them. Inside a
         * ChartSeries string this sits at position 21, so it must not contain "?".
         */
        public String toDelimitedString() {
            StringBuffer buffer = new StringBuffer();
            buffer.append(Utils.toTokenString(m_fillColor));
            buffer.append(s_delimiter);
            buffer.append(Utils.toTokenString(m_borderColor));
            return buffer.toString();
        }
        

        /**
         * Creates an instance of highlight info from a string of tokens.
         * 
         * @param str The tokenised string
         * @return The instance representing the highlight info.
         */
        public static HighlightInfo fromDelimitedString(String str)
        {
            HighlightInfo hi = new HighlightInfo();
            StringTokenizer tokenizer = new StringTokenizer(str, s_delimiter, false);

            int i = 0;
            while (tokenizer.hasMoreTokens()) {
                String token = tokenizer.nextToken();
                if (i == 0)
                    hi.m_fillColor = Utils.fromTokenString(token);
                else if(i == 1)
                    hi.m_borderColor = Utils.fromTokenString(token);

                i++;
            }
                
            return hi;
        }
        
        /**
         * Creates a data object with info about the highlight.
         */
        public DataObject asDataObject()
        {
            DataObject dob = new SimpleDataObject(s_type);
            try {
                dob.setAttributeValue(ATTR_FILL_COLOR, m_fillColor);
                dob.setAttributeValue(ATTR_BORDER_COLOR, m_borderColor);
            } catch (Exception e) {/*Nothing can be done*/}
            return dob;
        }

        
        /**
         * Creates a highlight info object from a data object.
         * 
         * @param dob The data object containing info about the highlight.
         */
        public void initialiseFromDataObject(DataObject dob)
        {
            try {                
                m_fillColor =(String)dob.getAttributeValue(ATTR_FILL_COLOR);
            } catch (Exception e) {m_fillColor = null;}//default
            try {
                m_borderColor =(String)dob.getAttributeValue(ATTR_BORDER_COLOR);
            } catch (Exception e) {m_borderColor = null;}//default
        }
        
        /**
         * Initialises the type of the data object that is returned when you call
         * asDataObject().
         */
        private void initType()
        {
            s_type = new SDOType("ChartHighlightInfo");
            try {
                s_type.addAttribute(ATTR_FILL_COLOR, SDOType.STRING);
                s_type.addAttribute(ATTR_BORDER_COLOR, SDOType.STRING);
            } catch(Exception e) {/*Nothing can be done if it fails */}
        }

        /**
         * XMLParser is an IXMLParser implementation that can be used to parse the 
         * xml representation of a HighlightInfo element. 
         */
        public static class XMLParser extends AbstractXMLParser {
            
            public HighlightInfo m_info = new HighlightInfo();
            
            public int startElement(Attributes attrs) throws SAXException
            {
                m_info.m_fillColor = attrs.getValue("fill_color");
                m_info.m_borderColor = attrs.getValue("border_color");
                return IXMLParser.FINISH_REQUEST;
            }
            
            protected String getEndElement() {
                return "highlight_info";
            }
            
        }
    }

    
    /**
     * TextInfo represents the formatting information about a string to appear in the chart.
     */
    public static class TextInfo {
        public FontInfo m_font;
        public String m_text;
        /**
         * Integer coordinates, 0 by default.
         */
        public int m_x;
        public int m_y;
        
        private static SDOType s_type;
        
        //used when encoding decoding to tokenised string
        private static final String s_delimiter = "!";
        
        private static final String ATTR_FONT = "Font";
        private static final String ATTR_TEXT = "Txt";
        private static final String ATTR_X = "X";
        private static final String ATTR_Y = "Y";
        
        public TextInfo() {
            if(s_type == null)
                initType();
        }
        
        public SDOType getSDOType() {
            return s_type;
        }
        
        public String toXML(IXMLHelper helper)
        {
            StringBuffer buffer = new StringBuffer();
            buffer.append("<");
            buffer.append("text_info");

            buffer.append(" x=\"");
            buffer.append(m_x);
            buffer.append("\"");
            buffer.append(" y=\"");
            buffer.append(m_y);
            buffer.append("\"");
            buffer.append(" text=\"");
            // Without a helper, the stored text is written. With a helper, an export also writes
            // the stored text; otherwise the text is looked up with helper.getString and passed
            // through encodeStringWithTags before escaping.
            if (helper == null) {
                buffer.append(ParserUtils.toXMLString(m_text));
            } else {
                buffer.append(ParserUtils.toXMLString(helper.forExport() ? m_text :
                    helper.encodeStringWithTags(helper.getString(null, m_text))));
            }
            buffer.append("\" > \r\n");

            //formatting info
            if (m_font != null)
                buffer.append(m_font.toXML());

            buffer.append("</");
            buffer.append("text_info");
            buffer.append(">");

            return buffer.toString();
        }

        /**
         * Creates an instance of text info from a string of tokens.
         * 
         * @param str The tokenised string
         * @return The instance representing the text info.
         */
        public static TextInfo fromDelimitedString(String str)
        {
            // Delimiter "!". Positions: 0 x, 1 y, 2 text (ignored), 3 font or "null". The text is
            // never read from this format, so m_text stays null.
            TextInfo ti = new TextInfo();
            StringTokenizer tokenizer = new StringTokenizer(str, s_delimiter, false);

            int i = 0;
            while (tokenizer.hasMoreTokens()) {
                String token = tokenizer.nextToken();
                if (i == 0)
                    ti.m_x = Integer.parseInt(token);
                else if(i == 1)
                    ti.m_y = Integer.parseInt(token);
                else if(i == 2) {
                //nothing can be done with texts
                }
                else if (i == 3){
                    // A font string uses "|", so it stays one "!" token.
                    if(!token.equalsIgnoreCase("null"))
                        ti.m_font = FontInfo.fromDelimitedString(token);
                }
                i++;
            }
                
            return ti;
        }
        
        /**
         * Creates a data object with info about the text.
         */
        public DataObject asDataObject()
        {
            DataObject dob = new SimpleDataObject(s_type);
            try {
                dob.setAttributeValue(ATTR_X, new Integer(m_x));
                dob.setAttributeValue(ATTR_Y, new Integer(m_y));
                dob.setAttributeValue(ATTR_TEXT, m_text);
                if (m_font == null) {
                    dob.setAttributeValue(ATTR_FONT, null);
                } else {
                    DataObject[] d = { m_font.asDataObject() };
                    dob.setAttributeValue(ATTR_FONT, d);
                }
            } catch (Exception e) {/*Nothing can be done*/}
            return dob;
        }

        
        /**
         * Creates a text info object from a data object.
         * 
         * @param dob The data object containing info about the text.
         */
        public void initialiseFromDataObject(DataObject dob)
        {
            try {                
                Integer i = (Integer)dob.getAttributeValue(ATTR_X);
                m_x = (i == null ? 0 : i.intValue());
            } catch (Exception e) { m_x = 0;}//default
            try {                
                Integer i = (Integer)dob.getAttributeValue(ATTR_Y);
                m_y = (i == null ? 0 : i.intValue());
            } catch (Exception e) { m_y = 0;}//default
            try {
                m_text =(String)dob.getAttributeValue(ATTR_TEXT);
            } catch (Exception e) {m_text = "";}//default
            try {
                DataObject[] d = (DataObject[])dob.getAttributeValue(ATTR_FONT);
                if (d == null || d.length == 0)
                    m_font = null;
                else {
                    m_font = new FontInfo();
                    m_font.initialiseFromDataObject(d[0]);
                }
            } catch (Exception e) {m_font = null; /*Nothing can be done*/ }//default
        }
        
        /**
         * Initialises the type of the data object that is returned when you call
         * asDataObject().
         */
        private void initType()
        {
            s_type = new SDOType("ChartTextInfo");
            try {
                s_type.addAttribute(ATTR_FONT, new FontInfo().getSDOType());
                s_type.addAttribute(ATTR_X, SDOType.INT32);
                s_type.addAttribute(ATTR_Y, SDOType.INT32);
                s_type.addAttribute(ATTR_TEXT, SDOType.STRING);
            } catch(Exception e) {/*Nothing can be done if it fails */}
        }
        
        /**
         * XMLParser is an IXMLParser implementation that can be used to parse the 
         * xml representation of a TextInfo element. 
         */
        public static class XMLParser extends AbstractXMLParser {
            public TextInfo m_info = new TextInfo();
            
            public int startElement(Attributes attrs) throws SAXException {
                String s = attrs.getValue("x");
                if(s != null)
                    m_info.m_x = Integer.parseInt(s);
                s = attrs.getValue("y");
                if(s != null)
                    m_info.m_y = Integer.parseInt(s);
                // text is optional; a missing attribute leaves it null.
                m_info.m_text = attrs.getValue("text");
                return IXMLParser.CONTINUE_REQUEST;
            }
            
            protected IXMLParser createSubParser(String elementName,
                    Attributes attrs) {
                if (elementName
                        .equalsIgnoreCase(FontInfo.XMLParser.ELEMENT_TAG))
                    return new FontInfo.XMLParser();
                
                else
                    return null;
            }
            
            protected String getEndElement() {
                return "text_info";
            }
            
            protected void handleEndChild() {
                if (m_subParser instanceof FontInfo.XMLParser)
                    m_info.m_font = ((FontInfo.XMLParser)m_subParser).m_info;
            }
        }

    }
}
