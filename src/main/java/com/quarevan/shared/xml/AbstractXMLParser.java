package com.quarevan.shared.xml;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Base class for internal parsers of any BAS XML
 */
public abstract class AbstractXMLParser extends Object implements IXMLParser
{
	/**
	 * While this is non-null, every SAX event goes to this sub-parser instead of this parser. It
	 * is cleared when the sub-parser returns FINISH_REQUEST.
	 */
	protected transient IXMLParser m_subParser;
	protected transient StringBuffer m_charBuffer;
	
	/**
	 * The start of a sub-child has been found
	 * @param qName	the name of the element following the start of the child
	 * @param attrs	the attributes in effect for the start child
	 * @return		the request after processing the 'start child'
	 */
	public int startChild(String qName, Attributes attrs) 
		throws SAXException
	{
  	    // A nested start tag goes to the active sub-parser, and its return value is ignored. This
  	    // parser reports CONTINUE_REQUEST on every path.
  	    if (m_subParser != null)
	    {
		    m_subParser.startChild(qName, attrs);
	    }
	    else
	    {
		    m_subParser = createSubParser(qName, attrs);
		    if (m_subParser != null)
		    {
			    // A sub-parser may finish at its own start tag. Its child is then complete at
			    // once, so the end tag that follows reaches this parser's own end handling.
			    int rc = m_subParser.startElement(attrs);
			    if (rc == FINISH_REQUEST)
			    {
				    try
					{
						// handleEndChild runs before m_subParser is cleared, so subclasses can
						// still read the finished sub-parser here.
						handleEndChild();
					}
					catch (Exception e)
					{
						throw new SAXException(e);
					}
				    m_subParser = null;
			    }
		    }
		    else if (supportsCharBuffer(qName))
		    {
			    // A buffer is only opened when no sub-parser claims the element. Text under any
			    // other element is dropped.
			    m_charBuffer = new StringBuffer();
		    }
	    }
	    return CONTINUE_REQUEST;
	}
	
	/**
	 * The value of an element has been located
	 * @param ch 		the character string
	 * @param start  	the start index of the relevant part of the character string
	 * @param len 		the length of the text
	 */
	public void characters(char[] ch, int start, int len)
		throws SAXException
	{
		if (m_subParser != null)
		{
			m_subParser.characters(ch, start, len);
		}
		else if (m_charBuffer != null)
		{
			// SAX may split one text node across several calls, so text is appended. Only
			// ch[start] up to ch[start + len - 1] is used.
			for (int i = start; i < start + len; i++)
				m_charBuffer.append(ch[i]);
		}
	}
	
	/**
	 * An END ELEMENT tag has been located in the input stream
	 * @param	elementName the name of the end element that has been found
	 * @return	the request after processing the 'end of element'
	 */
	public int endElement(String elementName)
		throws SAXException
    {
    	if (m_subParser != null)
    	{
    		int rc = m_subParser.endElement(elementName);
    		if (rc == FINISH_REQUEST)
    		{
				try
				{
					handleEndChild();
				}
				catch (Exception e)
				{
					throw new SAXException(e);
				}
    			m_subParser = null;
    		}
    	}
    	else
    	{
    		// The end tag is matched ignoring case. FINISH_REQUEST tells the owner to run its
    		// handleEndChild and drop this parser.
    		if (elementName.equalsIgnoreCase(getEndElement()))
    		{
				try
				{
					handleEndElement();
				}
				catch (Exception e)
				{
					throw new SAXException(e);
				}
				return FINISH_REQUEST;
    		}
			else if (supportsCharBuffer(elementName))
			{
				if (m_charBuffer != null)
				{
					try
					{
						handleCharBuffer(elementName);
					}
					catch (Exception e)
					{
						throw new SAXException(e);
					}
					// The buffer is reset after handling, so the next element starts with no
					// buffer.
					m_charBuffer = null;
				}
			}
    	}
    	return CONTINUE_REQUEST;
    }
    
    /**
     * Get the name of the element that will finish this element
     * @return			the end element
     */
    protected abstract String getEndElement();
    
    /**
     * Handle the end of this element
     */
    protected void handleEndElement() throws Exception
    {
    }

	/**
	 * Handle the end of a child
	 */
	protected void handleEndChild() throws Exception
	{
	}
	
    /**
     * Get the contents of the character buffer
     */
	protected void handleCharBuffer(String qname) throws Exception
	{
	}
    
    /**
     * Does the parser support character buffers
     * @param qname		the name of the element
     * @return 			is the character buffer supported for this element
     */
    protected boolean supportsCharBuffer(String qname)
    {
	    return false;
    }


    /**
     * Create sub parser to handle child elements
     */
    protected IXMLParser createSubParser(String qname, Attributes attrs)
    {
	    return null;
    }
}
