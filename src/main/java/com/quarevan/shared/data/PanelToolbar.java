/*
 * Holds one panel toolbar's settings: location, CSS class and style, button size, icon position
 * and an ordered list of ToolbarItem entries. It converts that state to and from openadaptor
 * DataObjects, which use the shared "PanelMenu" SDO type, and to and from "panel_menu" XML. It
 * also reads an operation-based layout in both DataObject and XML form. In that layout, each
 * PanelOperation found becomes an OPERATION item that refers to it by name and type, and the
 * operation itself is collected separately for the caller. A group is flattened into a GROUP_START
 * item, one OPERATION item per member, then a GROUP_END item.
 */
package com.quarevan.shared.data;

import com.quarevan.shared.domain.configuration.elements.EntityForm;
import com.quarevan.shared.utils.Utils;
import com.quarevan.shared.xml.AbstractXMLParser;
import com.quarevan.shared.xml.IXMLHelper;
import com.quarevan.shared.xml.IXMLParser;
import com.quarevan.shared.xml.ParserUtils;

import java.io.Serializable;
import java.io.StringReader;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.openadaptor.dataobjects.DataObject;
import org.openadaptor.dataobjects.DataObjectException;
import org.openadaptor.dataobjects.InvalidParameterException;
import org.openadaptor.dataobjects.SDOType;
import org.openadaptor.dataobjects.SimpleDataObject;
import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * Toolbar model; the first construction builds the static s_type that asDataObject and getSDOType
 * depend on.
 */
public class PanelToolbar implements Serializable{

    /**
     * An EntityForm position constant; initialiseFromBaseDataObject falls back to POS_TOP when the
     * attribute is missing.
     */
    private int m_location;
    private String m_cssClass;
    private String m_cssStyle;
    /**
     * toXML writes button_size only for 1 and 2, so 0 and any other value produce no attribute and
     * are read back as 0.
     */
    private int m_buttonSize=0; //0=small, 1=medium, 2=large
    /**
     * Written with EntityForm.encodePosition; XMLParser maps the names back and turns unknown
     * names into POS_LEFT.
     */
    private int m_iconPos=EntityForm.POS_LEFT; //0=top, 1=bottom, 2=left, 3=right
    /**
     * Ordered ToolbarItem entries, null until addItem or setToolbarItems runs; a group is a
     * GROUP_START, its member items, then a GROUP_END.
     */
    private Vector m_items;
    /**
     * Short attribute keys registered in initType; initialiseFromBaseDataObject looks attributes
     * up by these keys, so renaming one stops stored objects from being read.
     */
    private static final String ATTR_LOCATION = "LC";
    private static final String ATTR_CSS_CLASS = "CSSC";
    private static final String ATTR_CSS_STYLE = "CSSS";
    private static final String ATTR_TB_ITEMS="TBI";
    private static final String ATTR_BUTTONS_SIZE="BSZ";
    private static final String ATTR_BUTTONS_ICON_POS="BIP";
    /**
     * Not registered by initType; only read, by isVersion6Format and initialiseFromVersion6Format,
     * where it holds an array of PanelOperation data objects.
     */
    private static final String ATTR_ITEMS = "IT";
    /**
     * Shared by every instance and created by whichever constructor runs first.
     */
    private static SDOType s_type;

    /**
     * Builds the shared SDO type if it doesn't exist yet; all other fields keep their declared
     * defaults.
     */
    public PanelToolbar(){
        if (s_type==null)
            initType();
    }

    /**
     * location is an EntityForm position constant, later mapped by toOperationLocation for the
     * operations shown here.
     */
    public PanelToolbar(int location){
        m_location = location;
        if (s_type==null)
            initType();
    }

    public int getLocation(){
        return m_location;
    }

    public void setLocation(int loc){
        m_location = loc;
    }

    public int getButtonSize(){
        return m_buttonSize;
    }

    public void setButtonSize(int sz){
        m_buttonSize = sz;
    }

    public int getIconPosition(){
        return m_iconPos;
    }

    public void setIconPosition(int pos){
        m_iconPos = pos;
    }

    public String getCSSClass(){
        return m_cssClass;
    }

    public void setCSSClass(String s){
        m_cssClass = s;
    }

    public String getCSSStyle(){
        return m_cssStyle;
    }

    public void setCSSStyle(String s){
        m_cssStyle = s;
    }

    public Vector getToolbarItems(){
        return m_items;
    }

    public void setToolbarItems(Vector items){
        m_items = items;
    }

    /**
     * Creates the vector on first use, so callers can add items without calling setToolbarItems
     * first.
     */
    public void addItem(ToolbarItem item){
        if (m_items==null)
            m_items = new Vector();
        m_items.add(item);
    }

    /**
     * Removes at most the first OPERATION item that matches both name and type; a null list or no
     * match leaves the toolbar unchanged.
     */
    public void removeOperationItem(String operName, int operType){
        if (m_items==null)
            return;
        for (Iterator iter = m_items.iterator(); iter.hasNext(); ){
            ToolbarItem item = (ToolbarItem)iter.next();
            // The item-type test runs first, and && stops there, so equals is never called on the
            // null operation name of a separator, text or group item.
            if ((item.m_itemType==ToolbarItem.OPERATION) &&
               (item.m_operName.equals(operName)) && (item.m_operType==operType)){
                iter.remove();
                // Stops after one removal, so a duplicate entry for the same operation stays in
                // the list.
                break;
            }
        }
    }

    public SDOType getSDOType(){
        return s_type;
    }

    /**
     * Copies the toolbar by round-tripping it through asDataObject and initialiseFromDataObject;
     * items that fail to rebuild are dropped, and any exception makes the result null.
     */
    public PanelToolbar deepCopy(){
        try{
            return initialiseFromDataObject(asDataObject());
        }
        catch(Exception e){
            return null;
        }
    }

    /**
     * Writes each scalar field as one attribute and each item as a nested DataObject in the TBI
     * array; for example, three items give a DataObject[3]. A null or empty list is stored as
     * null, so reading it back leaves m_items null.
     */
    public org.openadaptor.dataobjects.DataObject asDataObject(){
        DataObject dob = new SimpleDataObject(s_type);
        try{
            dob.setAttributeValue(ATTR_LOCATION, new Integer(m_location));
            dob.setAttributeValue(ATTR_CSS_CLASS, m_cssClass);
            dob.setAttributeValue(ATTR_CSS_STYLE, m_cssStyle);
            dob.setAttributeValue(ATTR_BUTTONS_SIZE, new Integer(m_buttonSize));
            dob.setAttributeValue(ATTR_BUTTONS_ICON_POS, new Integer(m_iconPos));
            if ((m_items==null) || (m_items.size()==0))
                dob.setAttributeValue(ATTR_TB_ITEMS, null);
            else{
                int sz = m_items.size();
                DataObject[] d = new DataObject[sz];
                for(int i=0; i<sz; i++){
                    ToolbarItem item = (ToolbarItem)m_items.get(i);
                    d[i] = item.asDataObject();
                }
                dob.setAttributeValue(ATTR_TB_ITEMS, d);
            }
        }
        catch(InvalidParameterException e){} //Should never happen
        return dob;
    }

    /**
     * Returns true if reading the IT attribute doesn't throw and false if it throws anything; the
     * attribute's value is ignored.
     */
    public static boolean isVersion6Format(DataObject dob){
        try{
            dob.getAttributeValue(ATTR_ITEMS);
            return true;
        }
        catch(Exception e){
            return false;
        }
    }

    /**
     * Reads the scalar fields leniently, then rebuilds each nested item. An entry whose rebuild
     * throws or returns null is skipped, so the list can be shorter than the array. Reading TBI
     * itself isn't guarded, so a failure there propagates.
     */
    public static PanelToolbar initialiseFromDataObject(DataObject dob) throws
    DataObjectException{
        PanelToolbar tb = initialiseFromBaseDataObject(dob);
        DataObject[] d = (DataObject[])dob.getAttributeValue(ATTR_TB_ITEMS);
        if ((d==null) || (d.length<=0))
            return tb;
        Vector items = new Vector(d.length);
        for (int i=0; i<d.length; i++){
            ToolbarItem item = null;
            try{
                item = ToolbarItem.initialiseFromDataObject(d[i]);
            }
            catch(Exception e){
                item = null;
            }
            if (item!=null)
                items.add(item);
        }
        tb.setToolbarItems(items);
        return tb;
    }

    //Need to handle old items, and split groups
    public static PanelToolbar initialiseFromVersion6Format(DataObject dob,
                                                            Vector operations)
    throws DataObjectException{

        // Reads the operation-based layout. Each decoded PanelOperation is moved to the toolbar's
        // operation location. Groups, aligners, separators and text become layout items. Every
        // other operation becomes an OPERATION item and is appended to operations, which must be
        // non-null if such an entry exists. For example, [A, separator, group "B^^C"] gives
        // OPERATION A, SEPARATOR, GROUP_START, OPERATION B, OPERATION C, GROUP_END, with
        // operations A, B, C.
        PanelToolbar tb = initialiseFromBaseDataObject(dob);
        // Computed once from the toolbar location; every top-level operation on this toolbar gets
        // the same value.
        int operLocation = toOperationLocation(tb.getLocation());
        DataObject[] d = (DataObject[])dob.getAttributeValue(ATTR_ITEMS);
        if ((d==null) || (d.length<=0))
            return tb;
        // Set as soon as the array is non-empty, so the toolbar ends up with an empty list, not
        // null, even when every entry fails to decode.
        tb.m_items = new Vector();
        for (int i=0; i<d.length; i++){
            PanelOperation oper = null;
            try{
                oper = PanelOperation.initialiseFromDataObject(d[i]);
            }
            catch(Exception e){
                oper = null;
            }
            if (oper==null)
                continue;
            oper.setLocation(operLocation);
            int operType = oper.getType();
            // Operation types are compared directly with ToolbarItem codes, so an operation is
            // treated as a group only when its type equals GROUP_START (51).
            if (operType==ToolbarItem.GROUP_START){
                Vector members = getGroupMembers(oper);
                // A group with a null operand or no parsable members is dropped completely and
                // leaves no start or end markers.
                if ((members==null) || (members.size()<=0))
                    continue;
                ToolbarItem item = new ToolbarItem(ToolbarItem.GROUP_START);
                // The group's image name and its image and text display flags go on the
                // GROUP_START item; m_groupName isn't set here.
                item.m_groupImageName = oper.getImageName();
                item.m_showGroupImage  = oper.getDisplayImage();
                item.m_showGroupText = oper.getDisplayText();
                tb.m_items.add(item);
                for (Iterator iter = members.iterator(); iter.hasNext(); ){
                    PanelOperation member = (PanelOperation)iter.next();
                    ToolbarItem memberItem = createOperationItem(member);
                    tb.m_items.add(memberItem);
                    // Members are appended to operations in operand order, each right after its
                    // toolbar item is added.
                    operations.add(member);
                }
                // Closes the member run, so the items between GROUP_START and GROUP_END are
                // exactly the members just added.
                tb.m_items.add(new ToolbarItem(ToolbarItem.GROUP_END));
            }
            else if ((operType==ToolbarItem.RIGHT_ALIGNER) ||
                     (operType==ToolbarItem.SEPARATOR))
                tb.m_items.add(new ToolbarItem(operType));
            else if (operType==ToolbarItem.TEXT){
                ToolbarItem item = new ToolbarItem(operType);
                // For text entries, the operation's operand holds the HTML shown on the toolbar.
                item.m_html = oper.getOperand();
                tb.m_items.add(item);
            }
            else{
                // Any type not handled above is treated as a real operation.
                ToolbarItem item = createOperationItem(oper);
                tb.m_items.add(item);
                operations.add(oper);
            }
        } return tb;
    }


    /**
     * Maps POS_BOTTOM, POS_LEFT and POS_RIGHT to their toolbar operation locations; anything else,
     * including POS_TOP and unknown values, maps to LOCATION_TOP_TOOLBAR.
     */
    public static int toOperationLocation(int toolbarLocation){
        if (toolbarLocation==EntityForm.POS_BOTTOM)
            return PanelOperation.LOCATION_BOTTOM_TOOLBAR;
        if (toolbarLocation==EntityForm.POS_LEFT)
            return PanelOperation.LOCATION_LEFT_TOOLBAR;
        if (toolbarLocation==EntityForm.POS_RIGHT)
            return PanelOperation.LOCATION_RIGHT_TOOLBAR;
        else
            return PanelOperation.LOCATION_TOP_TOOLBAR;
    }

    /**
     * The inverse of toOperationLocation; an operation location that isn't a bottom, left or right
     * toolbar maps to POS_TOP.
     */
    public static int fromOperationLocation(int operLocation){
        if (operLocation==PanelOperation.LOCATION_BOTTOM_TOOLBAR)
            return EntityForm.POS_BOTTOM;
        if (operLocation==PanelOperation.LOCATION_LEFT_TOOLBAR)
            return EntityForm.POS_LEFT;
        if (operLocation==PanelOperation.LOCATION_RIGHT_TOOLBAR)
            return EntityForm.POS_RIGHT;
        else
            return EntityForm.POS_TOP;
    }

    /**
     * The item refers to the operation only by name and type; its HTML and group fields stay null
     * or false.
     */
    public static ToolbarItem createOperationItem(PanelOperation oper){
        ToolbarItem item = new ToolbarItem(ToolbarItem.OPERATION);
        item.m_operName = oper.getName();
        item.m_operType = oper.getType();
        return item;
    }


    //Find toolbar by location
    public static int findByLocation(Vector toolbars, int location){
        // Returns the index of the first toolbar at the given location, or -1 for a null vector or
        // no match; every element must be a PanelToolbar because of the cast.
        if (toolbars==null)
            return -1;
        int sz = toolbars.size();
        for (int i=0; i<sz; i++){
            PanelToolbar tb = (PanelToolbar)toolbars.get(i);
            if (tb.getLocation()==location)
                return i;
        }
        return -1;
    }

    //Splits a group operand into its member operations
    private static Vector getGroupMembers(PanelOperation groupOper){
        // StringTokenizer treats each '^' as a separate delimiter and skips empty tokens, so
        // "A^^B" and "A^B" both give A and B. A '^' inside a member's XML would split that member.
        // Tokens that fail to parse are printed and skipped, so the vector can be empty; a null
        // operand returns null.
        String operand = groupOper.getOperand();
        if (operand==null)
            return null;
        Vector members = new Vector();
        StringTokenizer t = new StringTokenizer(operand, "^^", false);
        while(t.hasMoreTokens()){
            String s = t.nextToken();
            PanelOperation oper = PanelOperation.fromXML(s);
            if (oper==null){
                System.out.println("Unable to parse folder operation "+s);
                continue;
            }
            members.add(oper);
        }
        return members;
    }

    /**
     * Each attribute is read in its own try, so a missing or wrongly typed attribute resets only
     * that field, to a null CSS value, POS_TOP, size 0 or POS_LEFT. This lets both DataObject
     * layouts share it; items are left for the caller to fill.
     */
    private static PanelToolbar initialiseFromBaseDataObject(DataObject dob){
        String cssStyle = null;
        String cssClass = null;
        int loc = EntityForm.POS_TOP;
        int buttonSize = 0;
        int iconPos = EntityForm.POS_LEFT;
        try{
            cssStyle = (String)dob.getAttributeValue(ATTR_CSS_STYLE);
        }
        catch(Exception e){}
        try{
            cssClass = (String)dob.getAttributeValue(ATTR_CSS_CLASS);
        }
        catch(Exception e){}
        try{
            Integer l = (Integer)dob.getAttributeValue(ATTR_LOCATION);
            if (l!=null)
                loc = l.intValue();
        }
        catch(Exception e){}
        try{
            Integer bs = (Integer)dob.getAttributeValue(ATTR_BUTTONS_SIZE);
            if (bs!=null)
                buttonSize = bs.intValue();
        }
        catch(Exception e){}
        try{
            Integer ip = (Integer)dob.getAttributeValue(ATTR_BUTTONS_ICON_POS);
            if (ip!=null)
                iconPos = ip.intValue();
        }
        catch(Exception e){}
        PanelToolbar tb = new PanelToolbar();
        tb.setCSSClass(cssClass);
        tb.setCSSStyle(cssStyle);
        tb.setLocation(loc);
        tb.setButtonSize(buttonSize);
        tb.setIconPosition(iconPos);
        return tb;
    }

    /**
     * Writes a panel_menu element with escaped CSS attributes, button size and positions, then
     * each item's XML at the same ident level, then the closing tag. For example, m_buttonSize 2
     * with no items gives button_size="large" and an empty body.
     */
    public String toXML(int ident, IXMLHelper helper){
        StringBuffer buffer= new StringBuffer();
        Utils.identLine(ident, buffer);
        // XMLParser here is the nested PanelToolbar.XMLParser, whose tag "panel_menu" is the same
        // as PanelMenuParser's, so both layouts share one root element name.
        buffer.append("<").append(XMLParser.ELEMENT_TAG);
        EntityForm.encodePosition(m_location, "location", buffer);
        if (m_cssClass!=null)
            buffer.append(" css_class=\"").append(ParserUtils.toXMLString(m_cssClass)).append("\"");
        if (m_cssStyle!=null)
            buffer.append(" css_style=\"").append(ParserUtils.toXMLString(m_cssStyle)).append("\"");
        if (m_buttonSize==1)
            buffer.append(" button_size=\"medium\"");
        else if (m_buttonSize==2)
            buffer.append(" button_size=\"large\"");
        EntityForm.encodePosition(m_iconPos, "icon_position", buffer);
        buffer.append(" >\r\n");
        if (m_items!=null){
            for (Iterator iter = m_items.iterator(); iter.hasNext(); ){
                ToolbarItem item = (ToolbarItem)iter.next();
                String s = item.toXML(ident, helper);
                buffer.append(s);
            }
        }
        Utils.identLine(ident, buffer);
        buffer.append("</").append(XMLParser.ELEMENT_TAG).append(">");
        return buffer.toString();
    }

    /**
     * Runs a SAX parse with XMLParser as the content handler and returns the toolbar it built.
     * Operations collected in the parser's m_oldOpers aren't returned. Any failure, including a
     * null xml string that makes StringReader throw, returns null.
     */
    public static PanelToolbar fromXML(String xml){
        SAXParserFactory saxParserFactory = SAXParserFactory.newInstance();
        StringReader reader = null;
        XMLParser parser = new XMLParser();
        try{
            SAXParser saxParser = saxParserFactory.newSAXParser();
            XMLReader xmlReader = saxParser.getXMLReader();
            xmlReader.setContentHandler(parser);
            reader = new StringReader(xml);
            xmlReader.parse(new InputSource(reader));
            return parser.m_toolbar;
        }
        catch(Exception e){
            return null;
        }
        finally{
            // Runs on both success and failure; the reader is null only if parser creation failed
            // before it was made.
            if (reader!=null){
                try{
                    reader.close();
                }
                catch(Exception e){}
            }
        }
    }

    //Parse old format
    public static PanelMenuParser fromOldXML(String xml){
        // Parses the operation-based XML and returns the parser itself, so the caller can read
        // both getToolbar and getPanelOperations; any failure returns null.
        SAXParserFactory saxParserFactory = SAXParserFactory.newInstance();
        StringReader reader = null;
        PanelMenuParser parser = new PanelMenuParser();
        try{
            SAXParser saxParser = saxParserFactory.newSAXParser();
            XMLReader xmlReader = saxParser.getXMLReader();
            xmlReader.setContentHandler(parser);
            reader = new StringReader(xml);
            xmlReader.parse(new InputSource(reader));
            return parser;
        }
        catch(Exception e){
            return null;
        }
        finally{
            if (reader!=null){
                try{
                    reader.close();
                }
                catch(Exception e){}
            }
        }
    }

    /**
     * Builds the shared type. The TBI attribute is typed with a ToolbarItem's own SDO type, so
     * item arrays nest inside the toolbar object, and creating that ToolbarItem builds the item
     * type. An exception here leaves the attributes added so far in place.
     */
    private void initType(){
        s_type = new SDOType("PanelMenu");
        try{
            s_type.addAttribute(ATTR_CSS_CLASS, SDOType.STRING);
            s_type.addAttribute(ATTR_CSS_STYLE, SDOType.STRING);
            s_type.addAttribute(ATTR_LOCATION, SDOType.INT32);
            s_type.addAttribute(ATTR_BUTTONS_ICON_POS, SDOType.INT32);
            s_type.addAttribute(ATTR_BUTTONS_SIZE, SDOType.INT32);
            s_type.addAttribute(ATTR_TB_ITEMS, new ToolbarItem().getSDOType());
        }
        catch(Exception e){} //Should never happen
    }

    /**
     * SAX handler for the operation-based panel_menu XML. Only operation elements become toolbar
     * content; every other element's attributes are checked for a location. Layout-only operations
     * are added at once, while real operations are collected when their sub parser finishes.
     */
    public static class PanelMenuParser extends AbstractXMLParser implements ContentHandler {

        public static final String ELEMENT_TAG = "panel_menu";
        private Vector m_panelOpers;
        /**
         * Kept equal to the toolbar's location whenever a location attribute is seen, so
         * operations finished in handleEndChild get the matching operation location.
         */
        private int m_location;
        private PanelToolbar m_toolbar = new PanelToolbar();

        public Vector getPanelOperations(){
            return m_panelOpers;
        }

        public PanelToolbar getToolbar(){
            return m_toolbar;
        }


        /**
         * Location names are matched ignoring case, and unknown names become POS_TOP; an element
         * without a location attribute changes nothing.
         */
        public int startElement(Attributes attrs) throws SAXException{
            String s = attrs.getValue("location");
            if (s!=null){
                if (s.equalsIgnoreCase("bottom"))
                    m_location = EntityForm.POS_BOTTOM;
                else if (s.equalsIgnoreCase("left"))
                    m_location = EntityForm.POS_LEFT;
                else if (s.equalsIgnoreCase("right"))
                    m_location = EntityForm.POS_RIGHT;
                else
                    m_location = EntityForm.POS_TOP;
                m_toolbar.setLocation(m_location);
            }
            return IXMLParser.CONTINUE_REQUEST;
        }

        /**
         * The vector is created before delegating, so group members added by handleOperation and
         * operations added later in handleEndChild end up in the same collection.
         */
        protected IXMLParser createSubParser(String qName, Attributes attrs){
            if (qName.equalsIgnoreCase("operation")){
                if (m_panelOpers==null)
                    m_panelOpers = new Vector();
                return handleOperation(m_toolbar, attrs, m_panelOpers);
            }
            else
                return null;
        }

        //Parser side helper
        public static PanelOperation.XMLParser handleOperation(PanelToolbar toolbar, Attributes attrs, Vector panelOpers){
            // Decides by the type attribute, ignoring case. Aligners, separators, text and groups
            // are added to the toolbar at once and return null, so no sub parser tracks the
            // element. Any other type returns a new PanelOperation.XMLParser whose result is added
            // later in handleEndChild. Group members use the toolbar's current location, which the
            // root element's attributes have already set.
            String type = attrs.getValue("type");
            if (type.equalsIgnoreCase("right_aligner"))
                toolbar.addItem(new ToolbarItem(ToolbarItem.RIGHT_ALIGNER));
            else if (type.equalsIgnoreCase("separator"))
                toolbar.addItem(new ToolbarItem(ToolbarItem.SEPARATOR));
            else if (type.equalsIgnoreCase("text")){
                ToolbarItem item = new ToolbarItem(ToolbarItem.TEXT);
                // Text items take their HTML from the operand attribute, not from element content.
                item.m_html = attrs.getValue("operand");
                toolbar.addItem(item);
            }
            else if (type.equalsIgnoreCase("group")){
                String operand = attrs.getValue("operand");
                // Resolves to the nested String overload, which shadows the outer method of the
                // same name; tokens that fail to parse are skipped.
                Vector members = getGroupMembers(operand);
                if (members==null)
                    return null;
                toolbar.addItem(new ToolbarItem(ToolbarItem.GROUP_START));
                for (Iterator iter = members.iterator(); iter.hasNext(); ){
                    PanelOperation oper = (PanelOperation)iter.next();
                    oper.setLocation(toOperationLocation(toolbar.getLocation()));
                    if (panelOpers!=null)
                        panelOpers.add(oper);
                    ToolbarItem item = createOperationItem(oper);
                    toolbar.addItem(item);
                }
                toolbar.addItem(new ToolbarItem(ToolbarItem.GROUP_END));
                return null;
            }
            else
                return new PanelOperation.XMLParser();    //Normal operation.
            // Reached after the aligner, separator and text branches; null tells the caller that
            // no sub parser is needed.
            return null;
        }

        protected String getEndElement(){
            return ELEMENT_TAG;
        }

        /**
         * Only a finished operation parser produces output: its operation gets this toolbar's
         * operation location, is recorded, and gets a matching OPERATION item, in element order.
         */
        protected void handleEndChild(){
            if (m_subParser instanceof PanelOperation.XMLParser){
                if (m_panelOpers==null)
                    m_panelOpers = new Vector();
                PanelOperation oper = ((PanelOperation.XMLParser)m_subParser).m_oper;
                oper.setLocation(toOperationLocation(m_location));
                m_panelOpers.add(oper);
                ToolbarItem item = createOperationItem(oper);
                m_toolbar.addItem(item);
            }
        }

        /**
         * Every operation element gets a fresh sub parser, or none for items handled directly; any
         * other element is read as panel_menu attributes.
         */
        public void startElement(String namespaceURI, String localName, String qName, Attributes attrs) throws SAXException{
            if (qName.equalsIgnoreCase("operation")){
                m_subParser = createSubParser(qName, attrs);
                if (m_subParser!=null) //no sub parser for items handled directly
                    m_subParser.startElement(attrs);
            }
            else
                startElement(attrs);
        }

        /**
         * End events are forwarded only while an operation parser is active. When it reports
         * FINISH_REQUEST, its result is collected and the slot is cleared so the next operation
         * starts fresh; any other end event is ignored.
         */
        public void endElement(String namespace, String localName, String qName) throws SAXException{
            if (m_subParser instanceof PanelOperation.XMLParser){
                int rc = m_subParser.endElement(qName);
                if (rc==IXMLParser.FINISH_REQUEST){
                    handleEndChild();
                    m_subParser = null;
                }
            }
        }

        /**
         * The remaining ContentHandler callbacks do nothing here; characters isn't declared in
         * this class, so it comes from AbstractXMLParser.
         */
        public void startPrefixMapping(String prefix, String uri) throws SAXException{}
        public void endPrefixMapping(String prefix) throws SAXException{}
        public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException{}
        public void processingInstruction(String target, String data) throws SAXException{}
        public void setDocumentLocator(Locator locator){}
        public void skippedEntity(String name) throws SAXException{}
        public void startDocument() throws SAXException{}
        public void endDocument() throws SAXException{}

        //Splits a group operand into its member operations
        private static Vector getGroupMembers(String operand){
            // Same splitting as the outer getGroupMembers: every '^' separates members, empty
            // tokens are skipped, and members that fail to parse are printed and left out.
            Vector members = new Vector();
            StringTokenizer t = new StringTokenizer(operand, "^^", false);
            while(t.hasMoreTokens()){
                String s = t.nextToken();
                PanelOperation oper = PanelOperation.fromXML(s);
                if (oper==null){
                    System.out.println("Unable to parse folder operation "+s);
                    continue;
                }
                members.add(oper);
            }
            return members;
       }
    }

    /**
     * SAX handler for the current panel_menu XML. It reads toolbar_item children and also accepts
     * operation children in the PanelMenuParser style, so a document that mixes both is rebuilt in
     * element order.
     */
    public static class XMLParser extends AbstractXMLParser implements ContentHandler {

        public static final String ELEMENT_TAG = "panel_menu";
        public PanelToolbar m_toolbar = new PanelToolbar();
        /**
         * PanelOperations taken from operation children, in order; null when there are none, and
         * public so callers can read it after a parse.
         */
        public Vector m_oldOpers; //used for upgrades

        /**
         * The CSS fields are overwritten even when their attributes are missing, which sets them
         * to null. A missing button_size resets the size to 0, while an unrecognised value keeps
         * the current one. A missing icon_position keeps the default POS_LEFT, and unknown names
         * give POS_LEFT too.
         */
        public int startElement(Attributes attrs) throws SAXException{
            m_toolbar.m_cssClass = attrs.getValue("css_class");
            m_toolbar.m_cssStyle = attrs.getValue("css_style");
            String s = attrs.getValue("location");
            if (s!=null){
                if (s.equalsIgnoreCase("bottom"))
                    m_toolbar.m_location = EntityForm.POS_BOTTOM;
                else if (s.equalsIgnoreCase("left"))
                    m_toolbar.m_location = EntityForm.POS_LEFT;
                else if (s.equalsIgnoreCase("right"))
                    m_toolbar.m_location = EntityForm.POS_RIGHT;
                else
                    m_toolbar.m_location = EntityForm.POS_TOP;
            }
            s = attrs.getValue("button_size");
            if (s==null)
                m_toolbar.m_buttonSize = 0;
            else if (s.equalsIgnoreCase("medium"))
                m_toolbar.m_buttonSize = 1;
            else if (s.equalsIgnoreCase("large"))
                m_toolbar.m_buttonSize = 2;
            s = attrs.getValue("icon_position");
            if (s!=null){
                if (s.equalsIgnoreCase("bottom"))
                    m_toolbar.m_iconPos = EntityForm.POS_BOTTOM;
                else if (s.equalsIgnoreCase("top"))
                    m_toolbar.m_iconPos = EntityForm.POS_TOP;
                else if (s.equalsIgnoreCase("right"))
                    m_toolbar.m_iconPos = EntityForm.POS_RIGHT;
                else
                    m_toolbar.m_iconPos = EntityForm.POS_LEFT;
            }
            return IXMLParser.CONTINUE_REQUEST;
        }

        /**
         * toolbar_item gets a ToolbarItem parser; operation goes through the shared
         * handleOperation, with m_oldOpers created first so group members are recorded.
         */
        protected IXMLParser createSubParser(String qName, Attributes attrs){
            if (qName.equalsIgnoreCase(ToolbarItem.XMLParser.ELEMENT_TAG))
                return new ToolbarItem.XMLParser();
            else if (qName.equalsIgnoreCase("operation")){
                if (m_oldOpers==null)
                    m_oldOpers = new Vector();
                return PanelMenuParser.handleOperation(m_toolbar, attrs, m_oldOpers);
            }
            else
                return null;
        }

        protected String getEndElement(){
            return ELEMENT_TAG;
        }

        /**
         * Appends a finished item directly, or turns a finished operation into an OPERATION item,
         * so the list follows element order across both child kinds.
         */
        protected void handleEndChild(){
            if (m_subParser instanceof ToolbarItem.XMLParser){
                if (m_toolbar.m_items==null)
                    m_toolbar.m_items = new Vector();
                m_toolbar.m_items.add(((ToolbarItem.XMLParser)m_subParser).m_item);
            }
            else if (m_subParser instanceof PanelOperation.XMLParser){
                PanelOperation oper = ((PanelOperation.XMLParser)m_subParser).m_oper;
                oper.setLocation(toOperationLocation(m_toolbar.getLocation()));
                ToolbarItem item = createOperationItem(oper);
                m_toolbar.addItem(item);
                // m_oldOpers is non-null here because createSubParser creates it before returning
                // any PanelOperation parser.
                m_oldOpers.add(oper);
            }
        }

        /**
         * While a sub parser is active, nested elements such as html inside toolbar_item go to it
         * through startChild. Otherwise an item or operation element starts a sub parser, and any
         * other element is read as panel_menu attributes.
         */
        public void startElement(String namespaceURI, String localName, String qName, Attributes attrs) throws SAXException{
            if (m_subParser!=null)
                m_subParser.startChild(qName, attrs);
            else if (qName.equalsIgnoreCase("operation") || qName.equalsIgnoreCase(ToolbarItem.XMLParser.ELEMENT_TAG)){
                m_subParser = createSubParser(qName, attrs); //work with operation subparser as with toolbar parser
                if (m_subParser!=null)
                    m_subParser.startElement(attrs);
            }
            else
                startElement(attrs);
        }

        /**
         * Only item and operation parsers receive end events. Their FINISH_REQUEST triggers
         * collection and clears the slot; events with no active sub parser, such as the root's own
         * end, are ignored.
         */
        public void endElement(String namespace, String localName, String qName) throws SAXException{
            if ((m_subParser instanceof ToolbarItem.XMLParser) || (m_subParser instanceof PanelOperation.XMLParser)){
                int rc = m_subParser.endElement(qName);
                if (rc==IXMLParser.FINISH_REQUEST){
                    handleEndChild();
                    m_subParser = null;
                }
            }
        }

        public void startPrefixMapping(String prefix, String uri) throws SAXException{}
        public void endPrefixMapping(String prefix) throws SAXException{}
        public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException{}
        public void processingInstruction(String target, String data) throws SAXException{}
        public void setDocumentLocator(Locator locator){}
        public void skippedEntity(String name) throws SAXException{}
        public void startDocument() throws SAXException{}
        public void endDocument() throws SAXException{}
    }


    /**
     * One toolbar entry; m_itemType decides which fields matter. OPERATION uses the operation name
     * and type, TEXT uses m_html, and GROUP_START uses the group image and display flags;
     * separators, aligners and GROUP_END carry no data.
     */
    public static class ToolbarItem{

        /**
         * These codes are stored by asDataObject and compared with PanelOperation types in
         * initialiseFromVersion6Format, so changing them affects both.
         */
        public static final int TEXT=50;
        public static final int GROUP_START=51;
        public static final int SEPARATOR=52;
        public static final int RIGHT_ALIGNER=53;
        public static final int OPERATION=54;
        public static final int GROUP_END=55;

        /**
         * Stays 0 when built with the no-arg constructor and nothing sets it; 0 matches none of
         * the codes above.
         */
        public int m_itemType; //only above values from new item types
        public int m_operType;
        public String m_operName;
        public String m_html;
        public String m_groupName;
        public String m_groupImageName;
        public boolean m_showGroupImage;
        public boolean m_showGroupText;

        private static final String ATTR_ITEM_TYPE = "IT";
        private static final String ATTR_OPER_TYPE = "OT";
        private static final String ATTR_OPER_NAME = "ON";
        private static final String ATTR_GROUP_NAME = "GN";
        private static final String ATTR_GROUP_IMAGE_NAME = "GIN";
        private static final String ATTR_SHOW_GROUP_IMAGE = "SGI";
        private static final String ATTR_SHOW_GROUP_TXT = "SGT";
        private static final String ATTR_HTML = "HT";

        /**
         * An instance field here, so each ToolbarItem builds its own SDOType when it is
         * constructed.
         */
        private SDOType s_type;

        public ToolbarItem(){
            if (s_type==null)
                initType();
        }

        public ToolbarItem(int type){
            m_itemType = type;
            if (s_type==null)
                initType();
        }

        public SDOType getSDOType(){
            return s_type;
        }

        /**
         * Writes every field, with null strings stored as null and the two flags as Boolean
         * objects, so initialiseFromDataObject can restore each one.
         */
        public org.openadaptor.dataobjects.DataObject asDataObject(){
            DataObject dob = new SimpleDataObject(s_type);
            try{
                dob.setAttributeValue(ATTR_ITEM_TYPE, new Integer(m_itemType));
                dob.setAttributeValue(ATTR_OPER_TYPE, new Integer(m_operType));
                dob.setAttributeValue(ATTR_GROUP_IMAGE_NAME, m_groupImageName);
                dob.setAttributeValue(ATTR_GROUP_NAME, m_groupName);
                dob.setAttributeValue(ATTR_OPER_NAME, m_operName);
                dob.setAttributeValue(ATTR_HTML, m_html);
                dob.setAttributeValue(ATTR_SHOW_GROUP_IMAGE, new Boolean(m_showGroupImage));
                dob.setAttributeValue(ATTR_SHOW_GROUP_TXT, new Boolean(m_showGroupText));
            }
            catch(InvalidParameterException e){} //Should never happen
            return dob;
        }

        /**
         * Each attribute is read in its own try, so a missing or mistyped one leaves that field at
         * its default: null for strings, 0 for the codes, false for the flags.
         */
        public static ToolbarItem initialiseFromDataObject(DataObject dob){
            ToolbarItem item = new ToolbarItem();
            try{
                item.m_groupImageName = (String)dob.getAttributeValue(ATTR_GROUP_IMAGE_NAME);
            }
            catch(Exception e){}
            try{
                item.m_groupName = (String)dob.getAttributeValue(ATTR_GROUP_NAME);
            }
            catch(Exception e){}
            try{
                item.m_operName = (String)dob.getAttributeValue(ATTR_OPER_NAME);
            }
            catch(Exception e){}
            try{
                item.m_html = (String)dob.getAttributeValue(ATTR_HTML);
            }
            catch(Exception e){}
            try{
                Integer l = (Integer)dob.getAttributeValue(ATTR_ITEM_TYPE);
                if (l!=null)
                    item.m_itemType = l.intValue();
            }
            catch(Exception e){}
            try{
                Integer l = (Integer)dob.getAttributeValue(ATTR_OPER_TYPE);
                if (l!=null)
                    item.m_operType = l.intValue();
            }
            catch(Exception e){}
            try{
                Boolean b = (Boolean)dob.getAttributeValue(ATTR_SHOW_GROUP_IMAGE);
                if (b!=null)
                    item.m_showGroupImage = b.booleanValue();
            }
            catch(Exception e){}
            try{
                Boolean b = (Boolean)dob.getAttributeValue(ATTR_SHOW_GROUP_TXT);
                if (b!=null)
                    item.m_showGroupText = b.booleanValue();
            }
            catch(Exception e){}
            return item;
        }

        /**
         * Writes a toolbar_item element with item_type, optional group, operation and flag
         * attributes, and an optional html child. Flags are written only when true, because the
         * parser's default is false. An unknown m_itemType gives item_type="", which the parser
         * leaves at 0.
         */
        public String toXML(int ident, IXMLHelper helper){
            StringBuffer buffer= new StringBuffer();
            Utils.identLine(ident, buffer);
            buffer.append("<").append(XMLParser.ELEMENT_TAG);
            String type = "";
            if (m_itemType==GROUP_START)
                type = "group_start";
            else if (m_itemType==GROUP_END)
                type = "group_end";
            else if (m_itemType==TEXT)
                type = "text";
            else if (m_itemType==SEPARATOR)
                type = "separator";
            else if (m_itemType==RIGHT_ALIGNER)
                type = "right_aligner";
            else if (m_itemType==OPERATION)
                type = "operation";
            buffer.append(" item_type=\"").append(type).append("\"");
            if (m_groupImageName!=null){
                // Without a helper, or when exporting, the image name is written as a plain
                // escaped attribute; otherwise the helper encodes it with the "group_" prefix.
                if ((helper==null) || (helper.forExport()))
                    buffer.append(" group_image_name=\"").append(ParserUtils.toXMLString(m_groupImageName)).append("\"");
                else
                    helper.encodeImage(m_groupImageName, "group_", buffer);
            }
            String s;
            if (m_groupName!=null)
                buffer.append(" group_name=\"").append(ParserUtils.toXMLString(m_groupName)).append("\"");
            if (m_operName!=null){
                buffer.append(" operation_name=\"");
                if (helper==null)
                    buffer.append(ParserUtils.toXMLString(m_operName));
                else{
                    // With a helper, the name goes through helper.getString and
                    // encodeStringWithTags even when exporting, unlike the image name and the
                    // HTML.
                    s = helper.getString(null, m_operName);
                    s = helper.encodeStringWithTags(s);
                    buffer.append(s);
                }
                buffer.append("\"");
            }
            // operation_type is written only for OPERATION items; the parser turns it back into a
            // type with PanelOperation.fromXMLType.
            if (m_itemType==OPERATION){
                type = PanelOperation.getXMLType(m_operType);
                buffer.append(" operation_type=\"").append(type).append("\"");
            }
            if (m_showGroupImage)
                buffer.append(" show_group_image=\"true\"");
            if (m_showGroupText)
                buffer.append(" show_group_text=\"true\"");
            buffer.append(" >\r\n");
            // The HTML goes in a child element, and ToolbarItem.XMLParser reads it back through
            // its char buffer when that element closes.
            if (m_html!=null){
                buffer.append("<html>");
                if ((helper==null) || (helper.forExport()))
                    buffer.append(ParserUtils.toXMLString(m_html));
                else{
                    s = helper.getString(null, m_html);
                    s = helper.encodeStringWithTags(s);
                    buffer.append(s);
                }
                buffer.append("</html>\r\n");
            }
            Utils.identLine(ident, buffer);
            buffer.append("</").append(XMLParser.ELEMENT_TAG).append(">");
            return buffer.toString();
        }

        /**
         * Returns the first item with the given type, or null; a null vector throws
         * NullPointerException because iterator is called on it.
         */
        public static ToolbarItem findItem(Vector items, int type){
            for (Iterator iter = items.iterator(); iter.hasNext(); ){
                ToolbarItem item = (ToolbarItem)iter.next();
                if (item.m_itemType==type)
                    return item;
            }
            return null;
        }

        /**
         * Uses the same matching as removeOperationItem; the type test comes first so
         * non-operation items with null names are skipped before equals is called.
         */
        public static ToolbarItem findOperationItem(Vector items, String operName, int operType){
            for (Iterator iter = items.iterator(); iter.hasNext(); ){
                ToolbarItem item = (ToolbarItem)iter.next();
                if ((item.m_itemType==OPERATION) && (item.m_operName.equals(operName)) &&
                   (item.m_operType==operType))
                    return item;
            }
            return null;
        }

        /**
         * Registers the eight item attributes; an exception leaves the ones added so far in place.
         */
        private void initType(){
             s_type = new SDOType("PanelToolbarItem");
             try{
                 s_type.addAttribute(ATTR_OPER_NAME, SDOType.STRING);
                 s_type.addAttribute(ATTR_GROUP_IMAGE_NAME, SDOType.STRING);
                 s_type.addAttribute(ATTR_GROUP_NAME, SDOType.STRING);
                 s_type.addAttribute(ATTR_ITEM_TYPE, SDOType.INT32);
                 s_type.addAttribute(ATTR_OPER_TYPE, SDOType.INT32);
                 s_type.addAttribute(ATTR_HTML, SDOType.STRING);
                 s_type.addAttribute(ATTR_SHOW_GROUP_IMAGE, SDOType.BOOLEAN);
                 s_type.addAttribute(ATTR_SHOW_GROUP_TXT, SDOType.BOOLEAN);
             }
             catch(Exception e){} //Should never happen
        }

        /**
         * Parser for one toolbar_item element: its attributes are read in startElement, and the
         * text of its html child becomes the item's HTML.
         */
        public static class XMLParser extends AbstractXMLParser {

            public static final String ELEMENT_TAG = "toolbar_item";
            public ToolbarItem m_item = new ToolbarItem();

            /**
             * item_type names are matched ignoring case, and unknown ones leave the type at 0.
             * Each flag becomes true only for "true", ignoring case; a missing flag stays false.
             */
            public int startElement(Attributes attrs) throws SAXException{
                m_item.m_operName = attrs.getValue("operation_name");
                m_item.m_groupImageName = attrs.getValue("group_image_name");
                m_item.m_groupName = attrs.getValue("group_name");
                String s = attrs.getValue("item_type");
                if (s!=null){
                    if (s.equalsIgnoreCase("group_start"))
                        m_item.m_itemType = GROUP_START;
                    else if (s.equalsIgnoreCase("group_end"))
                        m_item.m_itemType = GROUP_END;
                    else if (s.equalsIgnoreCase("text"))
                        m_item.m_itemType = TEXT;
                    else if (s.equalsIgnoreCase("separator"))
                        m_item.m_itemType = SEPARATOR;
                    else if (s.equalsIgnoreCase("right_aligner"))
                        m_item.m_itemType = RIGHT_ALIGNER;
                    else if (s.equalsIgnoreCase("operation"))
                        m_item.m_itemType = OPERATION;
                }
                s = attrs.getValue("operation_type");
                if (s!=null){
                    m_item.m_operType= PanelOperation.fromXMLType(s);
                }
                s = attrs.getValue("show_group_image");
                if (s!=null)
                    m_item.m_showGroupImage = s.equalsIgnoreCase("true");
                s = attrs.getValue("show_group_text");
                if (s!=null)
                    m_item.m_showGroupText = s.equalsIgnoreCase("true");
                return IXMLParser.CONTINUE_REQUEST;
            }

            protected String getEndElement(){
                return ELEMENT_TAG;
            }

            /**
             * When an html element closes, the text collected in m_charBuffer becomes the item's
             * HTML.
             */
            protected void handleCharBuffer(String qName){
                if (qName.equalsIgnoreCase("html"))
                    m_item.m_html = m_charBuffer.toString();
            }

            /**
             * Limits text collection to html elements, so whitespace between other elements isn't
             * stored.
             */
            protected boolean supportsCharBuffer(String qName){
                return qName.equalsIgnoreCase("html");
            }
        }
    }
}
