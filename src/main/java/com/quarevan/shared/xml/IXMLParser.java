package com.quarevan.shared.xml;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

//-----------------------------------------------------------------------------
/**
 * Base parser interface for parsing any type of BAS xml information.
 */
//-----------------------------------------------------------------------------
public interface IXMLParser
{
	/** Requests for processing element. */
	public static final int FINISH_REQUEST = 0;
	/**
	 * Parsers return FINISH_REQUEST when their element is complete. The owning parser then runs
	 * handleEndChild and drops them. CONTINUE_REQUEST keeps them receiving events. Results are
	 * compared with ==, so the two values must stay distinct.
	 */
	public static final int CONTINUE_REQUEST = 1;
	
	/** XML attribute identifiers */
	public static final String OBJECT_IDENTIFIER = "object_identifier";
	/**
	 * These XML names are implicitly public static final. Implementing parsers can use them
	 * unqualified when matching element or attribute names.
	 */
	public static final String ATTRIBUTE = "attribute";
	public static final String REFERENCE_VALUE = "reference_value";
	public static final String ATTRIBUTE_VALUE = "attribute_value";
	public static final String BUSINESS_OBJECT = "business_object";
	public static final String OBJECT_TEMPLATE = "business_object_template";
	public static final String QUERY_DEFINITION = "query_definition";
	public static final String SORT_EXPRESSION = "sort_expression";
	public static final String BINARY_DATA = "binary_data";
	public static final String BINARY_FILE = "binary_file";
	public static final String ELEMENT_DESCRIPTION = "element_description";
	public static final String NESTED_TEMPLATES = "nested_templates";
	public static final String NESTED_OBJECTS = "nested_objects";
	public static final String CONTEXT = "context";
	public static final String CONTEXT_ELEMENT = "context_element";
	public static final String PROCESS_ID = "process_id";
	public static final String PROMPTED_VALUE = "prompted_value";
	public static final String EXPORT_OPTIONS = "export_options";
	public static final String EXPORT_ATTRIBUTE = "export_attribute";
	public static final String REPLY_DATA = "reply_data";
	
	/**
	 * A SAX Element has been found
	 * @param attrs		the attributes in effect for the start element
	 * @return 			the request after processing the 'start element'
	 */
	public int startElement(Attributes attrs) 
		throws SAXException;
	
	/**
	 * The value of an element has been located
	 * @param ch 		the character string
	 * @param start  	the start index of the relevant part of the character string
	 * @param len 		the length of the text
	 */
	public void characters(char[] ch, int start, int len) 
		throws SAXException;
	
	/**
	 * An element contained by the current element has been located
	 * @param	localName the generated local name of the start child
	 * @param attrs		the attributes in effect for the start child
	 * @return 			the request after processing the 'start child'
	 */
	public int startChild(String localName, Attributes attrs)
		throws SAXException;
	
	/**
	 * An END ELEMENT tag has been located in the input stream
	 * @param	elementName the name of the end element that has been found
	 * @return	the request after processing the object
	 */
	public int endElement(String elementName)
		throws SAXException;    
}
