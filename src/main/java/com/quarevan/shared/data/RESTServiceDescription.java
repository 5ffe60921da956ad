/*
 * Holds the settings for one REST call (URL, verb, character encoding, URL parameters, input and
 * output headers, request body parts, response parts and the names used for the status code and
 * error message) and converts them between public fields, an openadaptor DataObject and an XML
 * element. asDataObject and initialiseFromDataObject are inverses, and deepCopy chains them, so a
 * copy only carries what survives that round trip. Reading a DataObject also converts the older
 * single input/output attributes into parameters, a request body part and a response part through
 * readOldFormat. The nested MultipartContent describes one body or response part in the same three
 * forms, and the two XMLParser classes rebuild both from XML, with the outer parser handing each
 * multipart_content element to the inner one. The static DataObject types are built by the first
 * outer constructor call, and MultipartContent registers its name mapping with the outer key/value
 * entry type.
 */
package com.quarevan.shared.data;

import com.quarevan.shared.domain.configuration.elements.IServiceDefinition;
import com.quarevan.shared.utils.Utils;
import com.quarevan.shared.xml.AbstractXMLParser;
import com.quarevan.shared.xml.IXMLParser;
import com.quarevan.shared.xml.ParserUtils;

import java.io.Serializable;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import org.openadaptor.dataobjects.DOType;
import org.openadaptor.dataobjects.DataObject;
import org.openadaptor.dataobjects.DataObjectException;
import org.openadaptor.dataobjects.InvalidParameterException;
import org.openadaptor.dataobjects.SDOType;
import org.openadaptor.dataobjects.SimpleDataObject;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Fields are public and are read and written directly; the DataObject and XML forms below are how
 * the settings are stored and copied.
 */
public class RESTServiceDescription implements IServiceParameter, Serializable
{
   /**
    * Verb codes 0 to 7 held in m_httpVerb, written to the DataObject as INT32 and to XML as a
    * plain decimal number; GET is the default and the only verb readOldFormat treats differently.
    */
   public static final int VERB_GET = 0;
   public static final int VERB_POST = 1;
   public static final int VERB_DELETE = 2;
   public static final int VERB_PUT = 3;
   public static final int VERB_PATCH = 4;
   public static final int VERB_OPTIONS = 5;
   public static final int VERB_HEAD = 6;
   public static final int VERB_TRACE = 7;

   /**
    * Output type codes of the older format, read from OTYPE in readOldFormat; a missing OTYPE
    * counts as NONE, which yields no response part.
    */
   private static final int OUTPUT_TYPE_NONE = 0;
   private static final int OUTPUT_TYPE_TEXT = 1;
   private static final int OUTPUT_TYPE_XML = 2;
   private static final int OUTPUT_TYPE_JSON = 3;

   /**
    * Attribute names of s_type; renaming any of them stops initialiseFromDataObject from finding
    * values in DataObjects stored under the old name.
    */
   private static final String ATTR_URL_STR = "URL";
   private static final String ATTR_HTTP_VERB = "VERB";
   private static final String ATTR_ENCODING = "ENC";
   private static final String ATTR_URL_ENCODED_PARAMS = "UEP";

   private static final String ATTR_REQUEST_BODY = "RB";
   private static final String ATTR_INPUT_HEADERS = "HEADERS";
   private static final String ATTR_RESPONSE = "RESP";
   private static final String ATTR_OUTPUT_HEADERS = "OHEADERS";

   private static final String ATTR_SC_OBJ = "SCOBJ";
   private static final String ATTR_SC_ATTR = "SCATTR";
   private static final String ATTR_ERROR_ATTR = "EATTR";


   /**
    * Key/value attribute names of s_tableEntry; MultipartContent's encoding-mapping type also
    * reuses ATTR_KEY.
    */
   private static final String ATTR_KEY = "KEY";
   private static final String ATTR_VALUE = "VALUE";

   /**
    * Older-format attribute names, which initType does not register in s_type; they are only ever
    * read, by initialiseFromDataObject and readOldFormat, never written.
    */
   private static final String ATTR_INPUT_STR = "ISTR";
   private static final String ATTR_INPUT_OBJ = "IOBJ";
   private static final String ATTR_INPUT_ATTR = "IATR";
   
   private static final String ATTR_OUTPUT_TYPE = "OTYPE";
   private static final String ATTR_OUTPUT_OBJ = "OOBJ";

   private static final String ATTR_OUTPUT_ATTR = "OATTR";
   /**
    * Older-format name mapping, moved by readOldFormat onto the JSON or XML response part it
    * creates.
    */
   private static final String ATTR_NAME_MAPPING = "MAP";
  
   public String m_urlStr;
   public int m_httpVerb = VERB_GET;
   public String m_encoding;
   /**
    * Query parameter string; readOldFormat may fill it with a literal input string or with a
    * reference of the form <<object.attribute>>.
    */
   public String m_urlEncodedParams;
   /**
    * Ordered body parts; null means no body, and an empty list is stored as an empty array that
    * initialiseFromDataObject reads back as null.
    */
   public Vector<MultipartContent> m_requestBody;
   /**
    * Raw table whose keys and values toXML and initialiseFromDataObject treat as Strings.
    */
   public Hashtable m_inputHeaders;
   public Vector<MultipartContent> m_response;
   public Hashtable m_outputHeaders;
   
   /**
    * Names of the object and attribute that receive the status code, and of the attribute for the
    * error message, kept as plain strings.
    */
   public String m_statusCodeObjName;
   public String m_statusCodeAttrName;

   public String m_errorMsgAttrName;


   /**
    * Shared by all instances and created by the first constructor call, so getSDOType returns the
    * same object from every instance.
    */
   private static SDOType s_type;

   /**
    * Key/value pair type used for both header tables and for MultipartContent's name mapping.
    */
   private static SDOType s_tableEntry;
   
   public RESTServiceDescription()
   {
      if (s_type == null) initType();
   }

   /**
    * s must be non-null; leading whitespace is ignored, so "  <a/>" counts as XML and "a<b" does
    * not.
    */
   public static boolean isXMLString(String s)
   {
      return s.trim().startsWith("<");
   }
   
   /**
    * s must be non-null; after trimming, a leading '{' or '[' counts as JSON, so "  [1,2]" is true
    * and "x={}" is false.
    */
   public static boolean isJSONString(String s)
   {
      String trimmed = s.trim();
      if (trimmed.startsWith("{") || trimmed.startsWith("["))
         return true;
      return false;
   }


   /**
    * Copies by converting to a DataObject and reading it back, so any exception is swallowed and
    * leaves the copy partly filled, and empty header tables or part lists come back as null.
    */
   public RESTServiceDescription deepCopy()
   {
      RESTServiceDescription copy = new RESTServiceDescription();
      try
      {
         copy.initialiseFromDataObject(this.asDataObject());
      }
      catch (Exception e) { }
      return copy;
   }

   /**
    * Builds a DataObject of s_type from the fields; lists and tables become arrays of nested
    * DataObjects.
    */
   public DataObject asDataObject()
   {
      DataObject dob = new SimpleDataObject(s_type);
      // One try covers every set, so the first exception skips all later attributes and the partly
      // filled object is still returned.
      try
      {
         dob.setAttributeValue(ATTR_URL_STR, m_urlStr);
         dob.setAttributeValue(ATTR_URL_ENCODED_PARAMS, m_urlEncodedParams);
         dob.setAttributeValue(ATTR_HTTP_VERB, new Integer(m_httpVerb));
         dob.setAttributeValue(ATTR_ENCODING, m_encoding);
         dob.setAttributeValue(ATTR_SC_OBJ, m_statusCodeObjName);
         dob.setAttributeValue(ATTR_SC_ATTR, m_statusCodeAttrName);
         dob.setAttributeValue(ATTR_ERROR_ATTR, m_errorMsgAttrName);
         
         // Each part becomes its own nested DataObject through MultipartContent.asDataObject, kept
         // in list order.
         if (m_requestBody != null)
         {
            DataObject[] d = new DataObject[m_requestBody.size()];
            int i = 0;
            for (MultipartContent mc: m_requestBody)
                d[i++] = mc.asDataObject(); 
            
            dob.setAttributeValue(ATTR_REQUEST_BODY,  d);
         }
         else
            dob.setAttributeValue(ATTR_REQUEST_BODY, null);
 

         DataObject[] hDobs;
         int i;
         Map.Entry entry;
         // Each header entry becomes one s_tableEntry object, so {Accept=text/xml} yields a
         // one-element array; an empty table is stored as null, the same as a missing one.
         if ((m_inputHeaders != null) && (m_inputHeaders.size() != 0))
         {
            SimpleDataObject sd;
            hDobs = new DataObject[m_inputHeaders.size()];
            i = 0;
            for (Iterator iter = m_inputHeaders.entrySet().iterator(); iter.hasNext();)
            {
               entry = (Map.Entry) iter.next();
               sd = new SimpleDataObject(s_tableEntry);
               sd.setAttributeValue(ATTR_KEY, entry.getKey());
               sd.setAttributeValue(ATTR_VALUE, entry.getValue());
               hDobs[i] = sd;
               i++;
            }
            dob.setAttributeValue(ATTR_INPUT_HEADERS, hDobs);
         }
         else
            dob.setAttributeValue(ATTR_INPUT_HEADERS, null);


         if (m_response != null)
         {
            DataObject[] d = new DataObject[m_response.size()];
            i = 0;
            for (MultipartContent mc: m_response)
                d[i++] = mc.asDataObject(); 
            
            dob.setAttributeValue(ATTR_RESPONSE,  d);
         }
         else
            dob.setAttributeValue(ATTR_RESPONSE, null);
 

         // Output headers use the same key/value encoding as the input headers.
         if ((m_outputHeaders != null) && (m_outputHeaders.size() != 0))
         {
            SimpleDataObject sd;
            hDobs = new DataObject[m_outputHeaders.size()];
            i = 0;
            for (Iterator iter = m_outputHeaders.entrySet().iterator(); iter.hasNext();)
            {
               entry = (Map.Entry) iter.next();
               sd = new SimpleDataObject(s_tableEntry);
               sd.setAttributeValue(ATTR_KEY, entry.getKey());
               sd.setAttributeValue(ATTR_VALUE, entry.getValue());
               hDobs[i] = sd;
               i++;
            }
            dob.setAttributeValue(ATTR_OUTPUT_HEADERS, hDobs);
         }
         else
            dob.setAttributeValue(ATTR_OUTPUT_HEADERS, null);
      }
      catch (Exception e) { }
      return dob;
   }

   /**
    * Each scalar is read in its own try, so an attribute the DataObject lacks
    * (InvalidParameterException) leaves that field unchanged, except the verb, which falls back to
    * GET. Collections are reset to null when absent or empty, and a DataObjectException from a
    * nested part is passed on to the caller.
    */
   public void initialiseFromDataObject(DataObject dob) throws DataObjectException
   {
      try { m_urlStr = (String) dob.getAttributeValue(ATTR_URL_STR); } catch (InvalidParameterException e) { }
      try { m_urlEncodedParams = (String) dob.getAttributeValue(ATTR_URL_ENCODED_PARAMS); } catch (InvalidParameterException e) { }
      
      try { m_statusCodeObjName = (String) dob.getAttributeValue(ATTR_SC_OBJ); } catch (InvalidParameterException e) { }
      try { m_statusCodeAttrName = (String) dob.getAttributeValue(ATTR_SC_ATTR); } catch (InvalidParameterException e) { }
      try { m_errorMsgAttrName = (String) dob.getAttributeValue(ATTR_ERROR_ATTR); } catch (InvalidParameterException e) { }
      
      try { m_encoding = (String) dob.getAttributeValue(ATTR_ENCODING); } catch (InvalidParameterException e) { }

      // The stored value is cast to Integer; a missing attribute resets the verb to GET rather
      // than keeping the current one.
      try { m_httpVerb = ((Integer) dob.getAttributeValue(ATTR_HTTP_VERB)).intValue(); }
      catch (InvalidParameterException ipe) { m_httpVerb = VERB_GET; }
      

      DataObject[] hDobs = null;
      try { hDobs = (DataObject[]) dob.getAttributeValue(ATTR_INPUT_HEADERS); } catch (InvalidParameterException e) { }
      // A failure on any single entry discards the whole table rather than keeping the entries
      // read so far.
      if ((hDobs == null) || (hDobs.length == 0)) 
         m_inputHeaders = null;
      else
      {
         try
         {
            m_inputHeaders = new Hashtable();
            for (int i = 0; i < hDobs.length; i++)
            {
               String key = (String) hDobs[i].getAttributeValue(ATTR_KEY);
               String value = (String) hDobs[i].getAttributeValue(ATTR_VALUE);
               m_inputHeaders.put(key, value);
            }
         }
         catch (Exception e) { m_inputHeaders = null; }
      }
      
      // Unlike the input headers, the outer try also turns a missing attribute into a null table.
      try
      {
         hDobs = (DataObject[]) dob.getAttributeValue(ATTR_OUTPUT_HEADERS);
         if ((hDobs == null) || (hDobs.length == 0)) 
            m_outputHeaders = null;
         else
         {
            try
            {
               m_outputHeaders = new Hashtable();
               for (int i = 0; i < hDobs.length; i++)
               {
                  String key = (String) hDobs[i].getAttributeValue(ATTR_KEY);
                  String value = (String) hDobs[i].getAttributeValue(ATTR_VALUE);
                  m_outputHeaders.put(key, value);
               }
            }
            catch (Exception e) { m_outputHeaders = null; }
         }
      }
      catch (InvalidParameterException ipe) { m_outputHeaders = null; }

      // Each element is rebuilt through MultipartContent.initialiseFromDataObject in array order.
      try
      {
          DataObject[] d = (DataObject[]) dob.getAttributeValue(ATTR_REQUEST_BODY);
          if (d == null || d.length == 0)
              m_requestBody = null;
          else
          {
              m_requestBody = new Vector<MultipartContent>();
              for (int i = 0; i < d.length; i++)
              {
                  MultipartContent mc = new MultipartContent();
                  mc.initialiseFromDataObject(d[i]);
                  m_requestBody.add(mc);
              }
          }
      }
      catch (InvalidParameterException ipe) { m_requestBody = null; }
      
      try
      {
          DataObject[] d = (DataObject[]) dob.getAttributeValue(ATTR_RESPONSE);
          if (d == null || d.length == 0)
              m_response = null;
          else
          {
              m_response = new Vector<MultipartContent>();
              for (int i = 0; i < d.length; i++)
              {
                  MultipartContent mc = new MultipartContent();
                  mc.initialiseFromDataObject(d[i]);
                  m_response.add(mc);
              }
          }
      }
      catch (InvalidParameterException ipe) { m_response = null; }
      
      // readOldFormat runs whenever reading ISTR does not raise InvalidParameterException, even
      // when its value is null, so an object and attribute pair or an output setting can still be
      // converted.
      try
      {
          String inputStr = (String) dob.getAttributeValue(ATTR_INPUT_STR);
          readOldFormat(inputStr, dob);
      }
      catch (InvalidParameterException e) { }

   }
  
   // Converts the older single input/output settings into params, request body and response parts
   private void readOldFormat(String inputStr, DataObject dob)
   {
       // Each older attribute is read separately; any one that cannot be read stays null.
       String inputObjName = null;
       try { inputObjName = (String) dob.getAttributeValue(ATTR_INPUT_OBJ); } catch (InvalidParameterException e) { }

       String inputAttrName = null;
       try { inputAttrName = (String) dob.getAttributeValue(ATTR_INPUT_ATTR); } catch (InvalidParameterException e) { }
       
       String outputObjName = null;
       try { outputObjName = (String) dob.getAttributeValue(ATTR_OUTPUT_OBJ); } catch (InvalidParameterException e) { }

       String outputAttrName = null;
       try { outputAttrName = (String) dob.getAttributeValue(ATTR_OUTPUT_ATTR); } catch (InvalidParameterException e) { }

       // A missing OTYPE becomes NONE through autoboxing, so no response part is created later.
       Integer outputType = null;
       try { outputType = (Integer) dob.getAttributeValue(ATTR_OUTPUT_TYPE); }
       catch (InvalidParameterException ipe) {  outputType = OUTPUT_TYPE_NONE; }
       
       DataObject[] nDobs;
       // Rebuilt like the header tables: an absent or empty array gives null, and one bad entry
       // discards the whole mapping.
       Hashtable nameMapping = null;
       int i;
       nDobs = null;
       try { nDobs = (DataObject[]) dob.getAttributeValue(ATTR_NAME_MAPPING); } catch (InvalidParameterException e) { }
       if ((nDobs == null) || (nDobs.length == 0)) 
           nameMapping = null;
       else
       {
           try
           {
               nameMapping = new Hashtable();
               for (i = 0; i < nDobs.length; i++)
               {
                   String key = (String) nDobs[i].getAttributeValue(ATTR_KEY);
                   String value = (String) nDobs[i].getAttributeValue(ATTR_VALUE);
                   nameMapping.put(key, value);
               }
           }
           catch (Exception e) { nameMapping = null; }
       }
       
       // A literal input string takes precedence over an object/attribute pair. With GET it
       // becomes the URL parameters; with any other verb it becomes a single body part whose type
       // is sniffed, so POST with "<order/>" gives text/xml, "{...}" gives application/json and
       // "a=1" gives text/plain.
       if (inputStr != null)
       {
           if (m_httpVerb == VERB_GET)
              m_urlEncodedParams = inputStr;
           else
           {
              MultipartContent mc = new MultipartContent();
              if (isXMLString(inputStr))
                  mc.m_contentType = MultipartContent.CONTENT_TYPE_XML;
              else if (isJSONString(inputStr))
                  mc.m_contentType = MultipartContent.CONTENT_TYPE_JSON;
              else
                  mc.m_contentType = MultipartContent.CONTENT_TYPE_TEXT;
              mc.m_str = inputStr;
              // Replaces any request body read earlier from the newer attributes.
              m_requestBody = new Vector<MultipartContent>();
              m_requestBody.add(mc);
           }
       }
       else if ((inputObjName != null) && (inputAttrName != null))
       {
           // Used only when there is no literal string and both names are set. With GET, object
           // "Order" and attribute "Id" give the parameter string "<<Order.Id>>"; with other verbs
           // they give a JSON body part that refers to that object and attribute.
           if (m_httpVerb == VERB_GET)
           {
               StringBuilder sb = new StringBuilder();
               sb.append("<<").append(inputObjName).append(".").append(inputAttrName).append(">>");
               m_urlEncodedParams = sb.toString();
           }
           else
           {
               MultipartContent mc = new MultipartContent();
               mc.m_contentType = MultipartContent.CONTENT_TYPE_JSON;
               mc.m_objName = inputObjName;
               mc.m_attrName = inputAttrName;
               m_requestBody = new Vector<MultipartContent>();
               m_requestBody.add(mc);
           }
       }
       
       // TEXT needs both output names, while JSON and XML need only the object name and also carry
       // the name mapping; for example OTYPE 3 with object "Reply" gives one application/json
       // response part for "Reply".
       if (outputType == OUTPUT_TYPE_TEXT)
       {
           if ((outputObjName != null) && (outputAttrName != null))
           {
              MultipartContent mc = new MultipartContent();
              mc.m_contentType = MultipartContent.CONTENT_TYPE_TEXT;
              mc.m_objName = outputObjName;
              mc.m_attrName = outputAttrName;
              m_response = new Vector<MultipartContent>();
              m_response.add(mc);
           }
       }
       else if ((outputType == OUTPUT_TYPE_JSON) || (outputType == OUTPUT_TYPE_XML))
       {
           if (outputObjName != null)
           {
              MultipartContent mc = new MultipartContent();
              mc.m_contentType = (outputType == OUTPUT_TYPE_JSON) ? MultipartContent.CONTENT_TYPE_JSON : MultipartContent.CONTENT_TYPE_XML;
              mc.m_objName = outputObjName;
              mc.m_nameMapping = nameMapping;
              m_response = new Vector<MultipartContent>();
              m_response.add(mc);
           }
       }
   }

   public DOType getSDOType() { return s_type; }
   
   /**
    * Writes a rest_settings element whose attribute and child names match what XMLParser reads.
    * ident indents only the opening line; the verb is always written, other attributes only when
    * non-null, and child sections only when their collection is non-null, with CRLF line endings.
    */
   public String toXML(int ident)
   {
      StringBuffer buffer = new StringBuffer();
      Utils.identLine(ident, buffer);
      buffer.append("<").append(XMLParser.ELEMENT_TAG);
      if (m_urlStr != null)
         buffer.append(" url=\"").append(ParserUtils.toXMLString(m_urlStr)).append("\"");
      if (m_urlEncodedParams != null)
         buffer.append(" params_str=\"").append(ParserUtils.toXMLString(m_urlEncodedParams)).append("\"");
      if (m_encoding != null)
         buffer.append(" encoding=\"").append(m_encoding).append("\"");
      buffer.append(" verb=\"").append(m_httpVerb).append("\"");
      if (m_statusCodeObjName != null)
         buffer.append(" status_code_obj=\"").append(m_statusCodeObjName).append("\"");
      if (m_statusCodeAttrName != null)
         buffer.append(" status_code_attr=\"").append(m_statusCodeAttrName).append("\"");
      if (m_errorMsgAttrName != null)
         buffer.append(" error_msg_attr=\"").append(m_errorMsgAttrName).append("\"");
      buffer.append(" >\r\n");
         
      // Keys and values are cast to String and escaped through ParserUtils.toXMLString.
      if (m_inputHeaders != null)
      {
         buffer.append("<input_headers>\r\n");
         for(Iterator iter = m_inputHeaders.entrySet().iterator(); iter.hasNext();)
         {
            Map.Entry entry = (Map.Entry) iter.next();
            buffer.append("<header key=\"").append(ParserUtils.toXMLString((String) entry.getKey())).append("\" value=\"").append(ParserUtils.toXMLString((String) entry.getValue())).append("\" />\r\n");
         }
         buffer.append("</input_headers>\r\n");
      }
      if (m_outputHeaders != null)
      {
         buffer.append("<output_headers>\r\n");
         for(Iterator iter = m_outputHeaders.entrySet().iterator(); iter.hasNext();)
         {
            Map.Entry entry = (Map.Entry) iter.next();
            buffer.append("<header key=\"").append(ParserUtils.toXMLString((String) entry.getKey())).append("\" value=\"").append(ParserUtils.toXMLString((String) entry.getValue())).append("\" />\r\n");
         }
         buffer.append("</output_headers>\r\n");
      }
      // Each part writes its own multipart_content element, at the same ident, inside the section.
      if (m_requestBody != null)
      {
          buffer.append("<request_body>\r\n");
          for (MultipartContent mc: m_requestBody)
              buffer.append(mc.toXML(ident)); 
          buffer.append("</request_body>\r\n");
      }
      if (m_response != null)
      {
          buffer.append("<response>\r\n");
          for (MultipartContent mc: m_response)
              buffer.append(mc.toXML(ident)); 
          buffer.append("</response>\r\n");
      }
      buffer.append("</").append(XMLParser.ELEMENT_TAG).append(">");
      return buffer.toString();
   }

   /**
    * s_tableEntry is created before the MultipartContent instances at the end, because their type
    * setup registers it as the type of their name mapping. Any exception is swallowed and leaves
    * the types with only the attributes added before it.
    */
   private void initType()
   {
      s_type = new SDOType("RESTServiceDescription");
      
      s_tableEntry = new SDOType("RESTServiceDescriptionEntry");
 
      try
      {
         s_tableEntry.addAttribute(ATTR_KEY, SDOType.STRING);
         s_tableEntry.addAttribute(ATTR_VALUE, SDOType.STRING);
         
         s_type.addAttribute(ATTR_URL_STR, SDOType.STRING);
         s_type.addAttribute(ATTR_URL_ENCODED_PARAMS, SDOType.STRING);
         s_type.addAttribute(ATTR_ENCODING, SDOType.STRING);
         s_type.addAttribute(ATTR_HTTP_VERB, SDOType.INT32);
         
         // Both header attributes take arrays of s_tableEntry objects, matching what asDataObject
         // stores.
         s_type.addAttribute(ATTR_INPUT_HEADERS, s_tableEntry);
         s_type.addAttribute(ATTR_OUTPUT_HEADERS, s_tableEntry);
         
         s_type.addAttribute(ATTR_SC_OBJ, SDOType.STRING);
         s_type.addAttribute(ATTR_SC_ATTR, SDOType.STRING);
         s_type.addAttribute(ATTR_ERROR_ATTR, SDOType.STRING);
         
         // A MultipartContent is built only to obtain its type; its type fields belong to the
         // instance, so each of these two attributes gets a separate type object.
         s_type.addAttribute(ATTR_REQUEST_BODY, new MultipartContent().getSDOType());
         s_type.addAttribute(ATTR_RESPONSE, new MultipartContent().getSDOType());
      }
      catch (Exception e) { }
   }
   
   /**
    * SAX-driven reader for a rest_settings element: startElement takes the element's attributes,
    * startChild handles header rows and section starts, endElement clears the section flags, and
    * multipart_content elements go to a sub-parser whose result handleEndChild attaches to the
    * open section.
    */
   public static class XMLParser extends AbstractXMLParser
   {
       public static final String ELEMENT_TAG = "rest_settings";

      /**
       * Filled in as elements arrive; callers read it once parsing of the element has finished.
       */
      public RESTServiceDescription m_descr = new RESTServiceDescription();
      
      /**
       * Track which section is open, so a header or part can be assigned to the input or output
       * side.
       */
      private boolean m_inInputHeaders;
      private boolean m_inOutputHeaders;
      private boolean m_inRequestBody;
      private boolean m_inResponse;

      /**
       * A missing verb attribute keeps the default GET; a non-numeric one makes Integer.parseInt
       * throw NumberFormatException.
       */
      public int startElement(Attributes attrs) throws SAXException
      {
         m_descr.m_urlStr = attrs.getValue("url");
         m_descr.m_urlEncodedParams = attrs.getValue("params_str");
         m_descr.m_encoding = attrs.getValue("encoding");
         String s = attrs.getValue("verb");
         if (s != null)
            m_descr.m_httpVerb = Integer.parseInt(s);
         
         m_descr.m_statusCodeObjName = attrs.getValue("status_code_obj");
         m_descr.m_statusCodeAttrName = attrs.getValue("status_code_attr");
         m_descr.m_errorMsgAttrName = attrs.getValue("error_msg_attr");
         return IXMLParser.CONTINUE_REQUEST;
      }

      /**
       * Section names are compared ignoring case, and header rows are read from their key and
       * value attributes.
       */
      public int startChild(String qName, Attributes attrs) throws SAXException
      {
         if (qName.equalsIgnoreCase("input_headers"))
            m_inInputHeaders = true;
         else if (qName.equalsIgnoreCase("output_headers"))
            m_inOutputHeaders = true;
         else if (qName.equalsIgnoreCase("header"))
         {
            // Added to whichever section is open, with the input side checked first; a header
            // outside both sections is ignored. Tables are created on the first header, so a
            // section with no header rows leaves the table null.
            String key = attrs.getValue("key");
            String value = attrs.getValue("value");
            if (m_inInputHeaders)
            {
               if (m_descr.m_inputHeaders == null)
                  m_descr.m_inputHeaders = new Hashtable();
               m_descr.m_inputHeaders.put(key, value);
            }
            else
            if (m_inOutputHeaders)
            {
               if (m_descr.m_outputHeaders == null)
                  m_descr.m_outputHeaders = new Hashtable();
               m_descr.m_outputHeaders.put(key, value);
            }
         }
         else
             if (qName.equalsIgnoreCase("request_body"))
                 m_inRequestBody = true;
             else
                 if (qName.equalsIgnoreCase("response"))
                     m_inResponse = true;
         return IXMLParser.CONTINUE_REQUEST;
      }
      
      /**
       * Clears the flag of a closing section and then leaves the rest of the end handling to
       * AbstractXMLParser.
       */
      public int endElement(String qName) throws SAXException
      {
         if (qName.equalsIgnoreCase("input_headers"))
            m_inInputHeaders = false;
         else if (qName.equalsIgnoreCase("output_headers"))
            m_inOutputHeaders = false;
         else if (qName.equalsIgnoreCase("request_body"))
             m_inRequestBody = false;
         else if (qName.equalsIgnoreCase("response"))
             m_inResponse = false;
        return super.endElement(qName);
     }

      
      /**
       * Only multipart_content gets a sub-parser; null is returned for every other tag.
       */
      protected IXMLParser createSubParser(String tag, Attributes attrs)
      {
          if (tag.equals(MultipartContent.XMLParser.ELEMENT_TAG))
              return new MultipartContent.XMLParser();
          else
              return null;
      }

      /**
       * Casts m_subParser to MultipartContent.XMLParser, the only kind createSubParser creates,
       * and adds its part to the request body or the response; a part outside both sections is not
       * attached.
       */
      protected void handleEndChild()
      {
          if (m_subParser != null)
          {
              MultipartContent mc = ((MultipartContent.XMLParser) m_subParser).m_content;
              if (m_inRequestBody)
              {
                  if (m_descr.m_requestBody == null)
                      m_descr.m_requestBody = new Vector<MultipartContent>();
                  m_descr.m_requestBody.add(mc);
              }
              else
                  if (m_inResponse)
                  {
                      if (m_descr.m_response == null)
                          m_descr.m_response = new Vector<MultipartContent>();
                      m_descr.m_response.add(mc);
                  }
          }
      }
      
      /**
       * Marks rest_settings as the element that ends this parser.
       */
      protected String getEndElement() { return ELEMENT_TAG; }
   }

   /**
    * One body or response part: either a literal string in m_str or a reference to an object and
    * attribute, with a content type, a base64 flag, an optional name mapping, encoding mapping and
    * default option, in the same three forms as the outer class.
    */
   public static class MultipartContent
   {
       /**
        * MIME type strings for m_contentType; isBinary treats the octet-stream type and the five
        * image types as binary.
        */
       public static final String CONTENT_TYPE_BINARY = "application/octet-stream";
       public static final String CONTENT_TYPE_TEXT = "text/plain";
       public static final String CONTENT_TYPE_JSON = "application/json";
       public static final String CONTENT_TYPE_XML = "text/xml";
       public static final String CONTENT_TYPE_HTML = "text/html";
       public static final String CONTENT_TYPE_IMAGE_GIF = "image/gif";
       public static final String CONTENT_TYPE_IMAGE_JPEG = "image/jpeg";
       public static final String CONTENT_TYPE_IMAGE_TIFF = "image/tiff";
       public static final String CONTENT_TYPE_IMAGE_BMP = "image/bmp";
       public static final String CONTENT_TYPE_IMAGE_PNG = "image/png";

       /**
        * Attribute names of this part's DataObject type, with prefixes that keep them apart from
        * the outer names.
        */
       private static final String ATTR_STR = "MC_ISTR";
       private static final String ATTR_OBJ = "MC_OBJ";
       private static final String ATTR_ATTR = "MC_ATR";
       private static final String ATTR_CONTENT_TYPE = "MC_TYPE";
       private static final String ATTR_MC_NAME_MAPPING = "MC_MAP";
       private static final String ATTR_BASE64 = "MC_B64";
       
       private static final String ATTR_ENCODING_MAPPING = "MC_EMAP";
       private static final String ATTR_DUO_OPTION = "MC_DUOO";
       private static final String ATTR_DUO_STRING = "MC_DUOS";

       /**
        * Attribute names inside one encoding-mapping entry, next to the shared ATTR_KEY.
        */
       private static final String ATTR_ENCOPTION_OPTION = "EO_OPT";
       private static final String ATTR_ENCOPTION_STRING = "EO_STR";
       
       
       public String m_contentType;
       public String m_str;
       public String m_objName;
       public String m_attrName;
       public boolean m_isBase64;

       /**
        * m_nameMapping maps String to String; m_encodingMapping maps String keys to
        * RESTEncodingOption values.
        */
       public Hashtable m_nameMapping;
       public Hashtable m_encodingMapping;
       public IServiceDefinition.RESTEncodingOption m_defaultUndefinedOption;
       
       /**
        * Instance fields, so the constructor's null check always finds them unset and every
        * MultipartContent builds its own pair of types.
        */
       private SDOType s_mcType;
       private SDOType s_encMappingType;
       
       public MultipartContent()
       {
           if (s_mcType == null) 
               initType();
       }
       
       /**
        * m_contentType must be non-null; the comparison ignores case, so "IMAGE/PNG" is binary
        * while "text/html" and "application/json" are not.
        */
       public boolean isBinary()
       {
           if (m_contentType.equalsIgnoreCase(CONTENT_TYPE_BINARY) ||
               m_contentType.equalsIgnoreCase(CONTENT_TYPE_IMAGE_BMP) ||
               m_contentType.equalsIgnoreCase(CONTENT_TYPE_IMAGE_GIF) ||
               m_contentType.equalsIgnoreCase(CONTENT_TYPE_IMAGE_JPEG) ||
               m_contentType.equalsIgnoreCase(CONTENT_TYPE_IMAGE_PNG) ||
               m_contentType.equalsIgnoreCase(CONTENT_TYPE_IMAGE_TIFF))
               return true;
           else
               return false;
       }
       
       /**
        * Copies through asDataObject and initialiseFromDataObject, swallowing any exception, so
        * the copy may be only partly filled.
        */
       public MultipartContent deepCopy()
       {
           MultipartContent clone = new MultipartContent();
           try
           {
               clone.initialiseFromDataObject(this.asDataObject());
           }
           catch (Exception e) { }
           return clone;
       }
       
       /**
        * Builds a DataObject of s_mcType from the fields; any exception stops the filling and the
        * partly filled object is still returned.
        */
       public DataObject asDataObject()
       {
           DataObject dob = new SimpleDataObject(s_mcType);
           try
           {
               dob.setAttributeValue(ATTR_CONTENT_TYPE, m_contentType);
               dob.setAttributeValue(ATTR_STR, m_str);
               dob.setAttributeValue(ATTR_OBJ, m_objName);
               dob.setAttributeValue(ATTR_ATTR, m_attrName);
               dob.setAttributeValue(ATTR_BASE64, new Boolean(m_isBase64));
               // The default option is split into an INT32 and a string; when it is null both
               // attributes are set to null.
               if (m_defaultUndefinedOption != null)
               {
                   dob.setAttributeValue(ATTR_DUO_OPTION, new Integer(m_defaultUndefinedOption.m_option));
                   dob.setAttributeValue(ATTR_DUO_STRING, m_defaultUndefinedOption.m_str);
               }
               else
               {
                   dob.setAttributeValue(ATTR_DUO_OPTION, null);
                   dob.setAttributeValue(ATTR_DUO_STRING, null);
               }
               
               DataObject[] nDobs;
               int i;
               Map.Entry entry;
               // Name mapping entries use the outer s_tableEntry type, so the outer class must
               // already have set it up.
               if ((m_nameMapping != null) && (m_nameMapping.size() != 0))
               {
                  SimpleDataObject sd;
                  nDobs = new DataObject[m_nameMapping.size()];
                  i = 0;
                  for (Iterator iter = m_nameMapping.entrySet().iterator(); iter.hasNext();)
                  {
                     entry = (Map.Entry) iter.next();
                     sd = new SimpleDataObject(s_tableEntry);
                     sd.setAttributeValue(ATTR_KEY, entry.getKey());
                     sd.setAttributeValue(ATTR_VALUE, entry.getValue());
                     nDobs[i] = sd;
                     i++;
                  }
                  dob.setAttributeValue(ATTR_MC_NAME_MAPPING, nDobs);
               }
               else
                  dob.setAttributeValue(ATTR_MC_NAME_MAPPING, null);

               
               // Each value is cast to RESTEncodingOption and stored as key, option number and
               // string in one s_encMappingType object.
               if ((m_encodingMapping != null) && (m_encodingMapping.size() != 0))
               {
                  SimpleDataObject sd;
                  nDobs = new DataObject[m_encodingMapping.size()];
                  i = 0;
                  for (Iterator iter = m_encodingMapping.entrySet().iterator(); iter.hasNext();)
                  {
                     entry = (Map.Entry) iter.next();
                     sd = new SimpleDataObject(s_encMappingType);
                     sd.setAttributeValue(ATTR_KEY, entry.getKey());
                     IServiceDefinition.RESTEncodingOption option = (IServiceDefinition.RESTEncodingOption) entry.getValue();
                     sd.setAttributeValue(ATTR_ENCOPTION_OPTION, new Integer(option.m_option));
                     sd.setAttributeValue(ATTR_ENCOPTION_STRING, option.m_str);
                     nDobs[i] = sd;
                     i++;
                  }
                  dob.setAttributeValue(ATTR_ENCODING_MAPPING, nDobs);
               }
               else
                  dob.setAttributeValue(ATTR_ENCODING_MAPPING, null);

               
           }
           catch (Exception e) { }
           return dob;
       }

       /**
        * A missing attribute (InvalidParameterException) leaves the matching field unchanged; the
        * mappings are reset to null when absent or empty.
        */
       public void initialiseFromDataObject(DataObject dob) throws DataObjectException
       {
           try { m_contentType = (String) dob.getAttributeValue(ATTR_CONTENT_TYPE); } catch (InvalidParameterException e) { }
           try { m_str = (String) dob.getAttributeValue(ATTR_STR); } catch (InvalidParameterException e) { }
           try { m_objName = (String) dob.getAttributeValue(ATTR_OBJ); } catch (InvalidParameterException e) { }
           try { m_attrName = (String) dob.getAttributeValue(ATTR_ATTR); } catch (InvalidParameterException e) { }
           
           String duoString = null;
           Integer duoOption = null;
           try { duoOption = (Integer) dob.getAttributeValue(ATTR_DUO_OPTION); } catch (InvalidParameterException e) { }
           // A default option is rebuilt only when its number is present; its string may still be
           // null.
           if (duoOption != null)
           {
               m_defaultUndefinedOption = new IServiceDefinition.RESTEncodingOption();
               m_defaultUndefinedOption.m_option = duoOption.intValue();
               try { duoString = (String) dob.getAttributeValue(ATTR_DUO_STRING); } catch (InvalidParameterException e) { }
               m_defaultUndefinedOption.m_str = duoString;
           }
           
           // A stored null reads as false, while a missing attribute leaves the current flag
           // unchanged.
           try 
           { 
               Boolean b = (Boolean) dob.getAttributeValue(ATTR_BASE64); 
               m_isBase64 = (b == null) ? false : b.booleanValue();
           } 
           catch (InvalidParameterException e) { }
           

           DataObject[] nDobs = null;
           try { nDobs = (DataObject[]) dob.getAttributeValue(ATTR_MC_NAME_MAPPING); } catch (InvalidParameterException e) { }
           // Any failing entry discards the whole name mapping.
           if ((nDobs == null) || (nDobs.length == 0)) 
               m_nameMapping = null;
           else
           {
               try
               {
                   String key;
                   String value;
                   m_nameMapping = new Hashtable();
                   for (int i = 0; i < nDobs.length; i++)
                   {
                      key = (String) nDobs[i].getAttributeValue(ATTR_KEY);
                      value = (String) nDobs[i].getAttributeValue(ATTR_VALUE);
                      m_nameMapping.put(key, value);
                   }
               }
               catch (Exception e) { m_nameMapping = null; }
           }

           // A null option number makes intValue throw, and the catch below then drops the whole
           // encoding mapping.
           try { nDobs = (DataObject[]) dob.getAttributeValue(ATTR_ENCODING_MAPPING); } catch (InvalidParameterException e) { }
           if ((nDobs == null) || (nDobs.length == 0)) 
               m_encodingMapping = null;
           else
           {
               try
               {
                   String key;
                   IServiceDefinition.RESTEncodingOption value;
                   m_encodingMapping = new Hashtable();
                   for (int i = 0; i < nDobs.length; i++)
                   {
                      key = (String) nDobs[i].getAttributeValue(ATTR_KEY);
                      value = new IServiceDefinition.RESTEncodingOption();
                      value.m_option = ((Integer) nDobs[i].getAttributeValue(ATTR_ENCOPTION_OPTION)).intValue();
                      value.m_str = (String) nDobs[i].getAttributeValue(ATTR_ENCOPTION_STRING);
                      m_encodingMapping.put(key, value);
                   }
               }
               catch (Exception e) { m_encodingMapping = null; }
           }
           
       }
       
       public DOType getSDOType() { return s_mcType; }
       
       /**
        * Writes a multipart_content element; ident indents only the opening line, and the
        * attribute and child names match what MultipartContent.XMLParser reads.
        */
       public String toXML(int ident)
       {
          StringBuffer buffer = new StringBuffer();
          Utils.identLine(ident, buffer);
          buffer.append("<").append(XMLParser.ELEMENT_TAG);
          if (m_contentType != null)
             buffer.append(" content_type=\"").append(m_contentType).append("\"");
          if (m_str != null)
             buffer.append(" str=\"").append(ParserUtils.toXMLString(m_str)).append("\"");
          if (m_objName != null)
             buffer.append(" obj=\"").append(m_objName).append("\"");
          if (m_attrName != null)
             buffer.append(" attr=\"").append(m_attrName).append("\"");
          if (m_isBase64)
             buffer.append(" base64=\"true\"");
          // The default option is written as its number, plus its string when that is non-null.
          if (m_defaultUndefinedOption != null)
          {
             buffer.append(" default_undefined_option=\"").append(m_defaultUndefinedOption.m_option).append("\"");
             if (m_defaultUndefinedOption.m_str != null)
                 buffer.append(" default_undefined_string=\"").append(ParserUtils.toXMLString(m_defaultUndefinedOption.m_str)).append("\"");
          }
         
          buffer.append(" >\r\n");
          // One self-closing name_mapping child per entry, in the table's iteration order.
          if (m_nameMapping != null)
          {
             for(Iterator iter = m_nameMapping.entrySet().iterator(); iter.hasNext();)
             {
                Map.Entry entry = (Map.Entry) iter.next();
                buffer.append("<name_mapping key=\"").append(entry.getKey()).append("\" value=\"").append(entry.getValue()).append("\" />\r\n");
             }
          }
          // One self-closing encoding_mapping child per entry, with the string attribute only when
          // the option has one.
          if (m_encodingMapping != null)
          {
             for(Iterator iter = m_encodingMapping.entrySet().iterator(); iter.hasNext();)
             {
                Map.Entry entry = (Map.Entry) iter.next();
                buffer.append("<encoding_mapping key=\"").append(entry.getKey()).append("\"");
                IServiceDefinition.RESTEncodingOption option = (IServiceDefinition.RESTEncodingOption) entry.getValue();
                buffer.append(" option=\"").append(option).append("\"");
                if (option.m_str != null)
                   buffer.append(" string=\"").append(ParserUtils.toXMLString(option.m_str)).append("\"");
                buffer.append(" />\r\n");
             }
          }
          buffer.append("</").append(XMLParser.ELEMENT_TAG).append(">");
          return buffer.toString();
       }

       /**
        * Reads RESTServiceDescription.s_tableEntry, which the outer initType creates before it
        * builds any MultipartContent.
        */
       private void initType()
       {
           s_mcType = new SDOType("RESTServiceDescriptionMPContent");
           s_encMappingType = new SDOType("RESTServiceDescriptionEncMapping");
           
           try
           {
               // An entry type of key, option number and string, matching asDataObject and
               // initialiseFromDataObject.
               s_encMappingType.addAttribute(RESTServiceDescription.ATTR_KEY, SDOType.STRING);
               s_encMappingType.addAttribute(ATTR_ENCOPTION_OPTION, SDOType.INT32);
               s_encMappingType.addAttribute(ATTR_ENCOPTION_STRING, SDOType.STRING);
               
               s_mcType.addAttribute(ATTR_CONTENT_TYPE, SDOType.STRING);
               s_mcType.addAttribute(ATTR_STR, SDOType.STRING);
               s_mcType.addAttribute(ATTR_OBJ, SDOType.STRING);
               s_mcType.addAttribute(ATTR_ATTR, SDOType.STRING);
               
               s_mcType.addAttribute(ATTR_BASE64, SDOType.BOOLEAN);
               s_mcType.addAttribute(ATTR_MC_NAME_MAPPING, RESTServiceDescription.s_tableEntry);
               s_mcType.addAttribute(ATTR_ENCODING_MAPPING, s_encMappingType);

               s_mcType.addAttribute(ATTR_DUO_OPTION, SDOType.INT32);
               s_mcType.addAttribute(ATTR_DUO_STRING, SDOType.STRING);

           }
           catch (Exception e) { }
       }

       /**
        * SAX-driven reader for one multipart_content element, used as the sub-parser of the outer
        * XMLParser.
        */
       public static class XMLParser extends AbstractXMLParser
       {
          public static final String ELEMENT_TAG = "multipart_content";

         /**
          * Filled in as the element and its children are read; the outer parser picks it up in
          * handleEndChild.
          */
         public MultipartContent m_content = new MultipartContent();
          
         
         public int startElement(Attributes attrs) throws SAXException
         {
            m_content.m_contentType = attrs.getValue("content_type");
            m_content.m_str = attrs.getValue("str");
            m_content.m_objName = attrs.getValue("obj");
            m_content.m_attrName = attrs.getValue("attr");
            String s = attrs.getValue("base64");
            // Only the value "true", in any case, sets the flag; a missing attribute or any other
            // value clears it.
            m_content.m_isBase64 = (s!= null)  && (s.equalsIgnoreCase("true"));
            // A default option exists only when default_undefined_option is present, and a
            // non-numeric value makes Integer.parseInt throw NumberFormatException.
            s = attrs.getValue("default_undefined_option");
            if (s != null)
            {
               m_content.m_defaultUndefinedOption = new IServiceDefinition.RESTEncodingOption();
               m_content.m_defaultUndefinedOption.m_option = Integer.parseInt(s);
               m_content.m_defaultUndefinedOption.m_str = attrs.getValue("default_undefined_string");
            }
            return IXMLParser.CONTINUE_REQUEST;
         }

         /**
          * Each mapping child adds one entry, creating its table on first use; other child names
          * are ignored.
          */
         public int startChild(String qName, Attributes attrs) throws SAXException
         {
            if (qName.equalsIgnoreCase("name_mapping"))
            {
               if (m_content.m_nameMapping == null)
                  m_content.m_nameMapping = new Hashtable();
               String key = attrs.getValue("key");
               String value = attrs.getValue("value");
               m_content.m_nameMapping.put(key, value);
            }
            else 
               if (qName.equalsIgnoreCase("encoding_mapping"))
               {
                   if (m_content.m_encodingMapping == null)
                       m_content.m_encodingMapping = new Hashtable();
                   String key = attrs.getValue("key");
                   IServiceDefinition.RESTEncodingOption value = new IServiceDefinition.RESTEncodingOption();
                   String s = attrs.getValue("option");
                   // A missing or non-numeric option attribute makes Integer.parseInt throw
                   // NumberFormatException, which ends this child's handling.
                   value.m_option = Integer.parseInt(s);
                   value.m_str = attrs.getValue("string");
                   m_content.m_encodingMapping.put(key, value);
               }
            return IXMLParser.CONTINUE_REQUEST;
         }
       
         /**
          * Marks multipart_content as the element that ends this sub-parser.
          */
         protected String getEndElement() { return ELEMENT_TAG; }
       }
   }
}
