/*
 * Models one sort key of an order-by clause: a single attribute identifier held as child 0 plus an
 * ascending or descending flag. The same key can be written and read back in two forms. One is a
 * self-closing sort_expression XML element, read back by the nested XMLParser. The other is a
 * DataObject built on a per-instance SDOType with FP (path) and DESC (flag) attributes, read back
 * by fromDataObject. Constructors that are given a path create the child identifier themselves;
 * the parser constructors leave child 0 to be attached later.
 */
package com.quarevan.shared.ruleparser;

import com.quarevan.shared.domain.configuration.misc.RenamedElements;
import com.quarevan.shared.utils.Utils;
import com.quarevan.shared.xml.IXMLParser;

import org.openadaptor.dataobjects.DataObject;
import org.openadaptor.dataobjects.SDOType;
import org.openadaptor.dataobjects.SimpleDataObject;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class ASTOrderByExpression extends SimpleNode
{
    public boolean m_descendingOrder = false;
    private static final String ATTR_FULL_PATH = "FP";
    private static final String ATTR_IS_DESCENDING = "DESC";
    /**
     * Instance field despite its prefix: every new object starts with it null, so each constructor
     * builds a fresh type through initType.
     */
    private SDOType s_type;

    public ASTOrderByExpression(int id)
	{
		super(id);
        if (s_type == null)
        {
            initType();
        }
	}

	public ASTOrderByExpression(RuleParser p, int id)
	{
		super(p, id);
        if (s_type == null)
        {
            initType();
        }
	}

	public ASTOrderByExpression(int id, String fullAttrPath, boolean descendingOrder)
	{
		super(id);
		jjtAddChild(new ASTAttributeIdentifier(0, fullAttrPath), 0);
		m_descendingOrder = descendingOrder;
        if (s_type == null)
        {
            initType();
        }
    }

	public Node deepCopy()
	{
		// After copyMembers the descending flag is copied by hand, since the parser constructor
		// leaves it false.
		ASTOrderByExpression copyNode = new ASTOrderByExpression(parser, id);
		copyMembers(copyNode);
		copyNode.m_descendingOrder = m_descendingOrder;
		return copyNode;
	}

	public ASTAttributeIdentifier getAttribute()
	{
		return (ASTAttributeIdentifier)jjtGetChild(0);
	}

	/**
	 * Drops everything up to and including the first dot, e.g. "Bench.Status" gives "Status",
	 * "A.B.C" gives "B.C", and a path with no dot is returned unchanged.
	 */
	public String getStrippedAttributePath()
	{
		String attrPath = getAttribute().getAttributePath();
		int dotIdx = attrPath.indexOf(".");
		return dotIdx == -1 ? attrPath : attrPath.substring(dotIdx+1, attrPath.length());
	}

	public String toFullForm()
	{
		// Ascending order adds no suffix, so "Date1" and "Date1 DESC" are the two possible shapes.
		return getAttribute().toFullForm() + (m_descendingOrder == true ? " DESC" : "");
	}

	public boolean equals(Object o)
	{
		if (!(o instanceof ASTOrderByExpression))
		{
			return false;
		}
		ASTOrderByExpression that = (ASTOrderByExpression) o;
		// Equality depends only on the flag and the attribute path text, not on any other node
		// state.
		if ((m_descendingOrder == that.m_descendingOrder) &&
            (getAttribute().getAttributePath().equals(that.getAttribute().getAttributePath())))
		{
			return true;
		}
		return false;
	}

	public boolean elementsRenamed(RenamedElements renamedElements, INodeChangeHelper helper)
	{
		return getAttribute().elementsRenamed(renamedElements, helper);
	}

    public String toXML(int ident)
    {
        String path = getAttribute().getAttributePath();
        StringBuffer buffer = new StringBuffer();
        Utils.identLine(ident, buffer);
        buffer.append("<sort_expression path=\"");
        buffer.append(path);
        buffer.append("\"");
        buffer.append(" order=\"");
        buffer.append(m_descendingOrder ? "desc" : "asc");
        buffer.append("\" />");
        return buffer.toString();
    }

    public DataObject asDataObject()
    {
        DataObject dob = new SimpleDataObject(s_type);
        try
        {
            // Any exception from setting a value is swallowed, so the object is returned with
            // whatever values were set.
            dob.setAttributeValue(ATTR_FULL_PATH, getAttribute().getAttributePath());
            dob.setAttributeValue(ATTR_IS_DESCENDING, Boolean.valueOf(m_descendingOrder));
        }
        catch (Exception e)
        {
        }
        return dob;
    }

    public static ASTOrderByExpression fromDataObject(DataObject dob)
    {
        String fullPath = null;
        // A missing, null or non-Boolean DESC value leaves the key ascending; a failed FP read
        // leaves the path null.
        boolean isDescending = false;
        try
        {
            fullPath = (String)dob.getAttributeValue(ATTR_FULL_PATH);
        }
        catch (Exception e)
        {
        }
        try
        {
            Boolean b = (Boolean)dob.getAttributeValue(ATTR_IS_DESCENDING);
            if (b != null)
            {
                isDescending = b.booleanValue();
            }
        }
        catch (Exception e)
        {
        }
        return new ASTOrderByExpression(0, fullPath, isDescending);
    }

    public SDOType getSDOType()
    {
        return s_type;
    }

    private void initType()
    {
        s_type = new SDOType("ASTOrderByExpression");
        try
        {
            s_type.addAttribute(ATTR_FULL_PATH, SDOType.STRING);
            s_type.addAttribute(ATTR_IS_DESCENDING, SDOType.BOOLEAN);
        }
        catch (Exception e)
        {
        }
    }

    public static class XMLParser implements IXMLParser {
        public ASTOrderByExpression m_expression;

        public int startElement(Attributes attrs) throws SAXException {
            String path = attrs.getValue("path");
            String order = attrs.getValue("order");
            // Only an order value equal to "desc", ignoring case, gives descending; a missing or
            // any other value gives ascending.
            m_expression = new ASTOrderByExpression(0, path, (order == null || !order.equalsIgnoreCase("desc") ? false : true));
            // The element is self-closing and carries everything in its attributes, so parsing
            // finishes at its start tag.
            return IXMLParser.FINISH_REQUEST;
        }

        public int startChild(String qName, Attributes attrs) throws SAXException {
            return IXMLParser.CONTINUE_REQUEST;
        }

        public void characters(char[] ch, int start, int length) throws SAXException {

        }

        public int endElement(String qName) throws SAXException {
            return IXMLParser.FINISH_REQUEST;
        }
    }
}
