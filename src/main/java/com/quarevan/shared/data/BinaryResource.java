package com.quarevan.shared.data;

import com.quarevan.shared.utils.FileUtils;
import com.quarevan.shared.utils.Utils;
import com.quarevan.shared.xml.AbstractXMLParser;
import com.quarevan.shared.xml.IXMLParser;
import com.quarevan.shared.xml.ParserUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.Collection;
import java.util.Iterator;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.apache.axis.encoding.Base64;
import org.openadaptor.dataobjects.DOType;
import org.openadaptor.dataobjects.DataObject;
import org.openadaptor.dataobjects.DataObjectException;
import org.openadaptor.dataobjects.InvalidParameterException;
import org.openadaptor.dataobjects.SDOType;
import org.openadaptor.dataobjects.SimpleDataObject;
import org.openadaptor.util.compression.ZipUncompress;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Represents a binary resource. This object can also be used to represent a
 * file.
 */
public class BinaryResource implements IServiceParameter, Serializable
{
  /**
   * Constructor.
   */
  public BinaryResource()
  {
    // The type is static and shared, so only the first constructor call builds it.
    if (m_type == null)
      initType();
  }

  /**
   * Constructor.
   * 
   * @param name
   *          The resource name (or file name).
   * @param data
   *          The actual data to be associated with the resource.
   */
  public BinaryResource(String name, byte[] data)
  {
    if (m_type == null)
      initType();
    m_name = name;
    m_data = data;
  }

  /**
   * @return The resource name (file name).
   */
  public String getName()
  {
    return m_name;
  }

  /**
   * Set the resource name.
   * @param name The resource name (file name).
   */
  public void setName(String name)
  {
    m_name = name;
  }
  
  /**
   * @return The data associated with this resource.
   */
  public byte[] getData()
  {
    return m_data;
  }

  /**
   * Set the data associated with this resource. It is assumed that the data
   * is not zipped.
   * @param data Associated data.
   */
  public void setData(byte[] data)
  {
    m_data = data;
    // The flag only records the state of the bytes given. Nothing in this class compresses or
    // expands m_data.
    m_zipped = false;
  }

  /**
   * Set the data associated with this resource. It is assumed that the data
   * is already zipped.
   * @param data Associated (zipped) data.
   */
  public void setZippedData(byte[] data)
  {
    m_data = data;
    m_zipped = true;
  }
  
  /**
   * @return true if the data is already zipped.
   */
  public boolean isZipped()
  {
    return m_zipped;
  }
  
  /**
   * Create a DataObject representation
   * 
   * @return The DataObject representation of the resource.
   */
  public DataObject asDataObject()
  {
    DataObject dob = new SimpleDataObject(m_type);
    try
    {
      dob.setAttributeValue("IServParam_FQN", getClass().getName());
      dob.setAttributeValue(ATTR_NAME, m_name);
      dob.setAttributeValue(ATTR_DATA, m_data);
      dob.setAttributeValue(ATTR_ZIPPED, new Boolean(m_zipped));
    }
    catch (InvalidParameterException e)
    {
    }
    return dob;
  }

  /**
   * Fills the resource with data from the provided DataObject.
   */
  public void initialiseFromDataObject(DataObject dob) throws DataObjectException
  {
    m_name = (String) dob.getAttributeValue(ATTR_NAME);
    m_data = (byte[]) dob.getAttributeValue(ATTR_DATA);
    try
    {
      Boolean b = (Boolean) dob.getAttributeValue(ATTR_ZIPPED);
      // A missing zipped value is read as false.
      m_zipped = (b == null) ? false : b.booleanValue(); 
    }
    catch (InvalidParameterException ipe)
    {
      m_zipped = false;
    }
  }

  /**
   * @return The DataObject type used to represent instances of the resource.
   */
  public DOType getSDOType()
  {
    return m_type;
  }

  /**
   * Return an XML representation
   * 
   * @return The XML representation of the binary resource.
   */
  public String toXML(int ident)
  {
    String tag = XMLParser.ELEMENT_TAG;
    String dataTag = "binary_data";
    StringBuffer buffer = new StringBuffer();
    Utils.identLine(ident, buffer);
    buffer.append("<");
    buffer.append(tag);
    if (m_name != null)
    {
      buffer.append(" " + XMLParser.ATTR_NAME + "=\"");
      buffer.append(ParserUtils.toXMLString(m_name));
      buffer.append("\"");
    }
    // Only true is written. The parser leaves m_zipped false when the attribute is absent.
    if (m_zipped)
    {
      buffer.append(" zipped=\"true\"");
    }
    buffer.append("> \r\n");
    // With null data the element has no binary_data child. Otherwise the bytes are written as
    // Base64 text.
    if (m_data != null)
    {
      Utils.identLine(ident + 2, buffer);
      buffer.append("<" + dataTag + "> \r\n");
      Utils.identLine(ident + 4, buffer);
      String s = Base64.encode(m_data);
      buffer.append(s);
      buffer.append("\r\n");
      Utils.identLine(ident + 2, buffer);
      buffer.append("</" + dataTag + "> \r\n");
    }
    Utils.identLine(ident, buffer);
    buffer.append("</");
    buffer.append(tag);
    buffer.append(">");
    return buffer.toString();
  }

  /**
   * Return the data corresponding to several binary resources as zipped
   * data.
   * 
   * @param resources
   *          The list of resources.
   * @return The zipped data.
   * @throws IOException
   */
  public static byte[] zipResources(BinaryResource resources[]) throws IOException
  {
    // Each resource becomes one entry named by getName(). A null name or null data throws
    // NullPointerException, and a repeated name makes putNextEntry throw a ZipException. An empty
    // array yields an empty archive.
    ByteArrayOutputStream baos = null;
    ZipOutputStream zos = null;
    try
    {
      baos = new ByteArrayOutputStream();
      zos = new ZipOutputStream(baos);
      for (int i = 0; i < resources.length; i++)
      {
        // Name the file inside the zip file
        ZipEntry entry = new ZipEntry(resources[i].getName());
        zos.putNextEntry(entry);
        
        // Copy the data to the zip output
        zos.write(resources[i].getData());
        zos.closeEntry();
      }
      
      // Flush the data
      zos.finish();
      
      // And return the data
      return baos.toByteArray();
    }
    finally
    {
      // Closing after toByteArray does not alter the returned copy.
      if (zos != null)
      {
        zos.close();
      }
      if (baos != null)
      {
        baos.close();
      }
    }
  }

  /**
   * Return the data from a zipped input stream.
   * @param zippedData The zipped stream data
   * @return The list of resources.
   * @throws IOException
   */
  public static Vector unzipResources(byte[] zippedData) throws IOException
  {
    ByteArrayInputStream bais = null;
    ZipInputStream zis = null;
    try
    {
      bais = new ByteArrayInputStream(zippedData);
      zis = new ZipInputStream(bais);
      
      Vector resources = new Vector();
      ZipEntry entry = null;
      while ((entry = zis.getNextEntry()) != null)
      {
        BinaryResource r = new BinaryResource();
        r.setName(entry.getName());
        // ZipInputStream reports end of stream at each entry boundary, so a read to the end
        // returns only this entry's bytes.
        byte[] data = FileUtils.readStream(zis);
        
        try
        {
          // Try to uncompress the data, and if it works, use the
          // uncompressed data.
          data = new ZipUncompress().uncompress(data);

        }
        catch(Throwable t)
        {
          // Ignore.
        }
        // Add data
        r.setData(data);
        
        resources.add(r);
        zis.closeEntry();
      }
      return resources;
    }
    finally
    {
      if (zis != null)
      {
        zis.close();
      }
      if (bais != null)
      {
        bais.close();
      }
    }    
  }
  
  /**
   * Utility function that returns the resource (if any) with the specified
   * name. 
   * @param resources The list of resources to check.
   * @param name The file/resource name to match.
   * @return The matching resource, or null.
   */
  public static BinaryResource hasName(Collection resources, String name)
  {
    for(Iterator iter = resources.iterator(); iter.hasNext();)
    {
      BinaryResource br = (BinaryResource) iter.next();
      // name must not be null. The first match wins, and resources with a null name never match.
      if (name.equals(br.getName()))
      {
        return br;
      }
    }
    return null;
  }
  
  /**
   * Initialise the type object used to reprensent the object as a DataObject.
   */
  private void initType()
  {
    SDOType type = new SDOType("BinaryResource");
    try
    {
      type.addAttribute("IServParam_FQN",
          SDOType.STRING);
      type.addAttribute(ATTR_NAME, SDOType.STRING);
      type.addAttribute(ATTR_DATA, SDOType.OPAQUE);
      type.addAttribute(ATTR_ZIPPED, SDOType.BOOLEAN);
    }
    catch (Exception e)
    {
    }
    m_type = type;
  }

  /**
   * XML parser for BinaryResource.
   */
  public static class XMLParser extends AbstractXMLParser
  {
    public BinaryResource m_br;

    public static final String ELEMENT_TAG = "binary_file";
    public static final String ATTR_NAME = "file_name";
    public static final String ATTR_ZIPPED = "zipped";
    
    public XMLParser()
    {
      m_br = new BinaryResource();
    }
    
    /**
     * Handle binary data.
     */
    protected void handleCharBuffer(String qName)
    {
      if (qName.equalsIgnoreCase("binary_data"))
      {
        // The text collected for binary_data is Base64-decoded into the raw bytes.
        m_br.m_data = Base64.decode(m_charBuffer.toString());
      }
    }

    protected String getEndElement()
    {
      return ELEMENT_TAG;
    }

    protected boolean supportsCharBuffer(String qName)
    {
      return qName.equalsIgnoreCase("binary_data");
    }

    public int startElement(Attributes attrs) throws SAXException
    {
      m_br.m_name = attrs.getValue(ATTR_NAME);
      String zipped = attrs.getValue(ATTR_ZIPPED);
      if ((zipped != null) && (zipped.equalsIgnoreCase("true")))
      {
        // The flag is only ever set to true here, so it stays false unless the attribute says
        // "true".
        m_br.m_zipped = true;
      }
      return IXMLParser.CONTINUE_REQUEST;
    }
  }

  // Members
  private String m_name; // Resource name
  private byte[] m_data; // Actual data.
  private boolean m_zipped; // Indicates whether the data is zipped
  
  // type object.
  private transient static volatile SDOType m_type = null;

  // Attributes
  private static final String ATTR_NAME = "Name";
  private static final String ATTR_DATA = "Data";
  private static final String ATTR_ZIPPED = "Zip";
}
