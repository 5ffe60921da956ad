/*
 * Holds the tree-display settings for one named object: whether it is shown, whether it is a leaf,
 * its folder and leaf images, whether it can be dragged, and a list of TreePathRefAttr entries.
 * These settings convert to and from two forms. One is a '|'-delimited string built by toString
 * and read back by fromString. The other is a tree_path XML element written by toXML and read by
 * the nested XMLParser, which hands each ref_attr child to TreePathRefAttr.XMLParser. Both readers
 * start from the field defaults, so values missing from the input stay shown, draggable, non-leaf,
 * with null images.
 */
package com.quarevan.shared.domain.configuration.elements.attrpres;

import com.quarevan.shared.utils.Utils;
import com.quarevan.shared.xml.AbstractXMLParser;
import com.quarevan.shared.xml.IXMLParser;

import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.Vector;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/** Container for TreePath information */
public class TreePathInfo
{

    // instance
    public String m_objName;				    // object name
    public boolean m_displayed = true;		    // indicates whether object should be displayed
    /**
     * Holds TreePathRefAttr elements and is null, not empty, when there are none; both writers
     * encode that null case in their own way.
     */
    public Vector m_refAttrs;					// contains a list of object-level reference attributes
    public boolean m_isLeaf;		            // indicates whether this instance is a leaf
    public String m_imageNameFolder;	        // indicates the name of the image to use for the folder
    public String m_imageNameLeaf;	            // indicates the name of the image to use for the leaf
    public boolean m_allowDrag = true;          // indicates whether this instance is draggable
    
    /**
     * toString method - delimits this object
     * appropriately for the from string method
     * @return String representation of the object 
     */
    @Override
    public String toString()
    {
        // Writes seven '|'-separated fields in a fixed order that fromString reads by position;
        // for example an object Order with a hidden but droppable ref customer and a shown,
        // droppable ref items gives Order|y|customerny!itemsyy|n|null|null|y.
        StringBuffer buffer = new StringBuffer();
        buffer.append(m_objName);
        buffer.append("|");
        buffer.append(m_displayed ? "y" : "n");
        buffer.append("|");
        if (m_refAttrs != null)
        {
            for (int i = 0; i < m_refAttrs.size(); i++)
            {
                TreePathRefAttr refAttr = (TreePathRefAttr) m_refAttrs.get(i);
                // Entries are joined by '!' with nothing between the name and its two trailing y/n
                // letters (display, then drop), which fromString strips off by length.
                if (i != 0)
                {
                    buffer.append("!");
                }
                buffer.append(refAttr.m_refAttrName);
                buffer.append(refAttr.m_shouldDisplay ? "y" : "n");
                buffer.append(refAttr.m_allowDrop ? "y" : "n");
            }
        } else
        {
            // A null list is written as the literal null so the field is never empty, since an
            // empty field would be skipped by the tokenizer in fromString.
            buffer.append("null");
        }
        buffer.append("|");
        buffer.append(m_isLeaf ? "y" : "n");
        buffer.append("|");
        buffer.append(m_imageNameFolder == null ? "null" : m_imageNameFolder);
        buffer.append("|");
        buffer.append(m_imageNameLeaf == null ? "null" : m_imageNameLeaf);
        buffer.append("|");
        buffer.append(m_allowDrag ? "y" : "n");
        return buffer.toString();
    }

    /**
     * Returns a XML String of this object 
     * @param ident indication of how to much to indent this string
     * @return XML String
     */
    public String toXML(int ident)
    {
        String elementTag = XMLParser.ELEMENT_TAG;

        StringBuffer buffer = new StringBuffer();

        Utils.identLine(ident, buffer);

        buffer.append("<");
        buffer.append(elementTag);
        buffer.append(" object=\"");
        buffer.append(m_objName);
        buffer.append("\"");
        // Attributes are written only when they differ from the field defaults, which matches
        // XMLParser.startElement changing a default only on an explicit value.
        if (!m_displayed)
        {
            buffer.append(" displayed_in_tree=\"false\"");
        }
        if (m_isLeaf)
        {
            buffer.append(" is_leaf=\"true\"");
        }

        if (!m_allowDrag)
        {
            buffer.append(" allow_drag=\"false\"");
        }

        if (m_imageNameFolder != null)
        {
            buffer.append(" image_name_folder=\"");
            buffer.append(m_imageNameFolder);
            buffer.append("\"");
        }
        if (m_imageNameLeaf != null)
        {
            buffer.append(" image_name_leaf=\"");
            buffer.append(m_imageNameLeaf);
            buffer.append("\"");
        }

        buffer.append("> \r\n");

        // With a null list the element gets no ref_attr children, and each child is indented two
        // columns deeper than the tree_path tags.
        if (m_refAttrs != null)
        {
            // add the reference attributes
            for (int i = 0; i < m_refAttrs.size(); i++)
            {
                TreePathRefAttr refAttr = (TreePathRefAttr) m_refAttrs.get(i);
                buffer.append(refAttr.toXML(ident + 2));
                buffer.append("\r\n");
            }
        }
        Utils.identLine(ident, buffer);
        // end element
        buffer.append("</");
        buffer.append(elementTag);
        buffer.append(">");

        return buffer.toString();
    }

    /** Builds a TreePathInfo object from the
     * previously delimited string */
    public static TreePathInfo fromString(String str)
    {
        // more than 3 tokens means the newer format, in which each
        // reference attribute carries display and drop flags
        TreePathInfo info = new TreePathInfo();

        // Fields are matched by position, so each must be non-empty: StringTokenizer treats
        // adjacent '|' delimiters as one and would shift later fields into the wrong slots.
        StringTokenizer tokenizer = new StringTokenizer(str, "|");
        String token;
        int i = 0;
        // A three-field string (name, displayed, refs) is the older layout whose reference names
        // carry no flags; toString always produces seven fields, so its output is read as the new
        // format.
        boolean newFormat = (tokenizer.countTokens() > 3);

        while (tokenizer.hasMoreTokens())
        {
            token = tokenizer.nextToken();

            if (i == 0)
            {
                info.m_objName = token;
            } else if (i == 1)
            {
                info.m_displayed = token.equals("y");
            } else if (i == 2)
            {
                if (!token.equals("null"))
                {
                    info.m_refAttrs = new Vector();
                    StringTokenizer t = new StringTokenizer(token, "!");
                    while (t.hasMoreTokens())
                    {
                        String s = t.nextToken();

                        // Older-format entries default to shown and droppable.
                        boolean displayed = true;
                        boolean allowDrop = true;
                        if (newFormat)
                        {
                            // Each new-format entry needs at least two characters; e.g. customerny
                            // gives ending ny, so displayed is false, allowDrop is true and the
                            // name becomes customer.
                            String ending = s.substring(s.length() - 2);
                            displayed = ending.startsWith("y");
                            allowDrop = ending.endsWith("y");
                            s = s.substring(0, s.length() - 2);
                        }
                        TreePathRefAttr refAttr = new TreePathRefAttr(s, displayed, allowDrop);
                        info.m_refAttrs.add(refAttr);
                    }
                }
            } else if (i == 3)
            {
                info.m_isLeaf = token.equals("y");
            } else if (i == 4)
            {
                // The literal null token maps back to a null image name, reversing toString.
                info.m_imageNameFolder = (token.equals("null") ? null : token);
            } else if (i == 5)
            {
                info.m_imageNameLeaf = (token.equals("null") ? null : token);
            } else if (i == 6)
            {
                info.m_allowDrag = token.equals("y");
            }

            i++;
        }

        return info;
    }

    // convenience method to fetch the
    // object-path info pertaining to an object
    public static TreePathInfo findPathInfo(TreePathInfo[] infoArr, String objName)
    {
        // A null array yields null; a non-null array must hold no null elements or null object
        // names, or the equals call throws.
        if (infoArr == null)
        {
            return null;
        }

        for (int i = 0; i < infoArr.length; i++)
        {
            // Returns the first match by exact, case-sensitive name, so a later duplicate is never
            // reached.
            if (infoArr[i].m_objName.equals(objName))
            {
                return infoArr[i];
            }
        }

        return null;
    }

    // convenience method to fetch the
    // reference attribute with a specific name
    public static TreePathRefAttr findRefAttribute(String refAttrName,
        Vector refAttrs)
    {
        TreePathRefAttr ra;

        // refAttrs must be non-null; the first entry whose name equals refAttrName exactly is
        // returned, or null if none does.
        for (Iterator iter = refAttrs.iterator(); iter.hasNext();)
        {
            ra = (TreePathRefAttr) iter.next();
            if (ra.m_refAttrName.equals(refAttrName))
            {
                return ra;
            }
        }
        return null;
    }

    /**
     * xml parser for this object
     */
    public static class XMLParser extends AbstractXMLParser
    {

        public static final String ELEMENT_TAG = "tree_path";
        /**
         * Filled in by startElement and handleEndElement; callers read the parsed result from
         * here.
         */
        public TreePathInfo m_info = new TreePathInfo();
        /**
         * Collects the ref_attr children while parsing and is created only when the first one
         * finishes, so it stays null when there are none.
         */
        private transient Vector m_refAttrs;

        @Override
        protected IXMLParser createSubParser(String qName, Attributes attrs)
        {
            // The tag match ignores case; any other child tag gets no sub-parser.
            if (qName.equalsIgnoreCase(TreePathRefAttr.XMLParser.ELEMENT_TAG))
            {
                return new TreePathRefAttr.XMLParser();
            }
            return null;
        }

        @Override
        protected String getEndElement()
        {
            return ELEMENT_TAG;
        }

        @Override
        protected void handleEndChild()
        {
            // Takes each finished sub-parser's m_attr in turn, so child order in the XML becomes
            // list order.
            if (m_subParser instanceof TreePathRefAttr.XMLParser)
            {
                if (m_refAttrs == null)
                {
                    m_refAttrs = new Vector();
                }
                m_refAttrs.add(((TreePathRefAttr.XMLParser) m_subParser).m_attr);
            }
        }

        @Override
        public int startElement(Attributes attrs) throws SAXException
        {
            m_info.m_objName = attrs.getValue("object");

            String str = attrs.getValue("displayed_in_tree");

            // Only an explicit false turns display off; any other value or a missing attribute
            // keeps the default true.
            if ((str != null) && str.equalsIgnoreCase("false"))
            {
                m_info.m_displayed = false;
            }

            str = attrs.getValue("is_leaf");

            // Only an explicit true marks a leaf, mirroring toXML writing is_leaf solely when it
            // is true.
            if ((str != null) && str.equalsIgnoreCase("true"))
            {
                m_info.m_isLeaf = true;
            }

            str = attrs.getValue("allow_drag");
            if ((str != null) && str.equalsIgnoreCase("false"))
            {
                m_info.m_allowDrag = false;
            }

            m_info.m_imageNameFolder = attrs.getValue("image_name_folder");
            m_info.m_imageNameLeaf = attrs.getValue("image_name_leaf");

            // reference attributes follow as child elements
            return IXMLParser.CONTINUE_REQUEST;
        }

        @Override
        protected void handleEndElement()
        {
            // Hands over the collected list, which is null when no ref_attr child was seen, the
            // same null case toString and toXML handle.
            m_info.m_refAttrs = m_refAttrs;
        }
    } 
}
