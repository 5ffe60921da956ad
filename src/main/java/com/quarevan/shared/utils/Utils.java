/*
 * Static helpers that split dotted attribute paths, quote and rewrite strings, walk openadaptor
 * DOType and DataObject structures, map file extensions to MIME types for base64 image data URIs,
 * serialize objects with optional zip compression, and fill or extract "<<name>>" placeholders.
 * The placeholder methods share one character-driven state machine: StringTokenizer is built with
 * the tag characters as returned delimiters, each token is fed to switchTagState together with
 * three caller-owned buffers, and when it reports TAG_READY the caller consumes the buffers and
 * resets both the buffers and the state to NEUTRAL. The remaining helpers cover backup keys, hex
 * colours, date/time format splitting, OS and Java version checks, compiling Java source, and
 * installing an HTTPS socket factory. No state is kept between calls.
 */
package com.quarevan.shared.utils;

import com.quarevan.shared.domain.configuration.elements.EntityAttribute;
import com.quarevan.shared.domain.configuration.elements.EntityAttributeType;

import java.awt.Color;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.axis.encoding.Base64;
import org.openadaptor.dataobjects.DOAttribute;
import org.openadaptor.dataobjects.DOType;
import org.openadaptor.dataobjects.DataObject;
import org.openadaptor.dataobjects.InvalidParameterException;
import org.openadaptor.dataobjects.SimpleDataObject;
import org.openadaptor.util.compression.ZipCompress;
import org.openadaptor.util.compression.ZipUncompress;

public class Utils
{
	/**
	 * Tag parser state: part of a multi-character starting tag has been read and is held in
	 * tagSequence.
	 */
	private static final	int		TAG_STARTING			= 0;
	/**
	 * Tag parser state: a full starting tag has been read and following tokens go into
	 * tagContents.
	 */
	private static final	int		TAG_OPENED				= 1;
	/**
	 * Tag parser state: part of a multi-character ending tag has been read while inside a tag.
	 */
	private static final	int		TAG_ENDING				= 2;
	/**
	 * Tag parser state returned once a full ending tag has been read; callers never pass it back
	 * in and reset to NEUTRAL instead.
	 */
	private static final	int		TAG_READY				= 3;
	/**
	 * Tag parser state for text outside any tag, which goes into nonTagContents.
	 */
	private static final	int		NEUTRAL					= 4;
	
	/**
	 * Public no-argument constructor; every member of the class is static, so an instance is never
	 * needed.
	 */
	public Utils()
	{
	}
	
	//-----------------------------------------------------
	// Name handling methods
	//-----------------------------------------------------
	public static String getObjectName(String fullPath)
	{
		// Returns the text before the first dot, e.g. "Order.addr.city" gives "Order"; a path
		// without a dot is returned whole.
		int dotIdx = fullPath.indexOf(".");
		if (dotIdx == -1)
			return fullPath;
		
		return fullPath.substring(0,dotIdx);
	}
	
	public static String getAttributeName(String fullPath)
	{
		// Returns the text after the last dot, e.g. "Order.addr.city" gives "city"; the same call
		// extracts a file extension, as in "photo.png" giving "png".
		int dotIdx = fullPath.lastIndexOf(".");
		if (dotIdx == -1)
			return fullPath;
		
		return fullPath.substring(dotIdx + 1,fullPath.length());
	}
	
	public static boolean isComplexPath(String path)
	{
		// A path counts as complex only with two or more dots: "a.b" is false, "a.b.c" is true.
		int dotIdx = path.indexOf(".");
		if (dotIdx == -1)
			return false;
		
		if (path.substring(dotIdx+1).indexOf(".") != -1)
			return true;
		else
			return false;
	}
	
	//-----------------------------------------------------
	// String handling methods
	//-----------------------------------------------------
	public static String stripApostrophe(String name)
	{
		// Null is returned as null. The trimmed text must be at least two characters long and
		// start and end with a quote or a backtick, in any mix ("'abc`" gives "abc"); otherwise
		// the original, untrimmed argument is returned.
		if (name != null)
		{
			String str = name.trim();
			if (str.length() > 1)
			{
				if ((str.startsWith("'") || str.startsWith("`")) && (str.endsWith("'") || str.endsWith("`")))
					return str.substring(1,str.length() - 1);
			}
		}

		return name;
	}
    
    /**
     * Adds apostrophs at the specified string.
     * 1) If the trimmed string is already enclosed in apostrophes, the string is returned unchanged.
     * 2) If the string contains apostropfs, it is encapsulated with `s,
     *     or duplicates apostrophs depending on 'forRules' or 'forSQL' flags.
     * 3) Otherwise, the string is encapsulated with apostrophes.
     * 
     * @param name String to apostrophe.
     * @param forRules If true, encapsulate result string with back-apostrophes.
     * @param forSQL If true, duplicate apostrofes inside result string and encapsulate result 
     * 					string with apostrophes.
     * @return the quoted string, or an empty string if it contains apostrophes and neither flag is set
     */
	public static String addApostrophe(String name, boolean forRules, boolean forSQL)
	{
	    // name must not be null, since it is trimmed before any check. The quoted-already test
	    // uses the trimmed text but returns the untrimmed argument.
	    String str = name.trim();
	    if (str.length() > 1)
	    {
	    	// If the name starts and ends with apostrophes,
	    	// assume it's a property name and return it as is!
	        if ((str.startsWith("'") || str.startsWith("`")) && (str.endsWith("'") || str.endsWith("`")))
	            return name;
	    }
	    
	    StringBuffer buffer = new StringBuffer();
	    // If the string contains apostrophes, try use '`'
	    // instead of '
	    if (str.indexOf("'") != -1)
	    {
	    	// forRules wins over forSQL when both are set. Only the straight quote counts here, so
	    	// "a`b" falls through to the plain wrapping below as "'a`b'".
	    	if ( forRules )
	    	{
		        buffer.append("`");
		        buffer.append(name);
		        buffer.append("`");
	    	}
	    	else if ( forSQL )
	    	{
	    		// Each quote is doubled and the result is wrapped, e.g. O'Neil becomes 'O''Neil'.
	    		str = replaceString(name, "'", "''");
		        buffer.append("'");
		        buffer.append(str);
		        buffer.append("'");
	    	}
	    }
	    else
	    {
	    	// The untrimmed name is wrapped, so " abc " becomes "' abc '".
	    	buffer.append("'");
	    	buffer.append(name);
	    	buffer.append("'");
	    }
	    
	    return buffer.toString();
	}
	
	public static String convertNewLinesToHtml(String s)
	{
		// Text holding both '<' and '>' is taken to be HTML already and returned unchanged.
		// Otherwise "a\r\nb" becomes "a<br>b": newlines turn into <br> and carriage returns are
		// dropped.
		if (s.indexOf("<") != -1 && s.indexOf(">") != -1)
			return s;
		
		String str = replaceString(s,"\n","<br>");
		
		return replaceString(str,"\r","");
	}
	
	public static String replaceString(String patternStr, String oldPattern, String replacePattern)
	{
	    // Literal, non-regex replacement, done left to right without overlaps, e.g. ("a'b'c", "'",
	    // "''") gives "a''b''c".
	    StringBuffer result = new StringBuffer();
	    String str = patternStr;
	    int oldPatternLength = oldPattern.length();
	
	    int idx = str.indexOf(oldPattern);
	    while (idx >= 0)
	    {
	        result.append(str.substring(0,idx));
	        result.append(replacePattern);
	        // The search continues in the text after the match, so inserted replacement text is
	        // never searched again.
	        str = str.substring(idx + oldPatternLength,str.length());
	        
	        idx = str.indexOf(oldPattern);
	    }
	    
	    if (str.length() > 0)
	        result.append(str);
	    
	    return result.toString();
	}
	
	/**
	 * <p>Inserts a space before each upper case letter.</p>
	 * 
	 * @param inputString  the string to convert, may be null
	 * @param interpretUnderscoreAsSpace  if true an underscore is converted to a space
	 * @return the modified String, <code>null</code> if null String input
	 */
	public static String insertSpacesBeforeCapitals(String inputString, boolean interpretUnderscoreAsSpace)
	{
		if (inputString == null)
		{
			return null;
		}
		 
		StringBuffer	result = new StringBuffer();
		int				sz = inputString.length();
		boolean			prevCapital = false,
						prevSpace = false;
		char			ch;
	
		// Runs of capitals stay together because a space is only added after a non-capital that is
		// not a space: "parseXMLFile" gives "parse XMLFile", and with the flag set "first_Name"
		// gives "first Name".
		for (int i = 0; i < sz; i++)
		{
		    ch = inputString.charAt(i);
		    if (ch == '_' && interpretUnderscoreAsSpace)
		    {
		    	result.append(' ');
				prevCapital = false;
		    	prevSpace = true;
		    }
		    else if (Character.isUpperCase(ch))
		    {
		    	if (i != 0 && !prevCapital && !prevSpace)
		    		result.append(' ');
		    	result.append(ch);
				prevCapital = true;
		    	prevSpace = false;
		    }
		    else
		    {
		    	result.append(ch);
				prevCapital = false;
		    	prevSpace = false;
		    }
		}
		 
		return result.toString();
	}
	
	//-----------------------------------------------------
	// DataObject handling methods
	//-----------------------------------------------------
	public static DOAttribute getAttributeForPath(DOType srcType, String path) throws InvalidParameterException
	{
		// A dotted path is resolved one token at a time through nested types. It succeeds only if
		// the first primitive attribute reached is the last token; an unknown token, tokens left
		// after a primitive, or a path ending on a complex attribute all throw
		// InvalidParameterException.
		if (path.indexOf('.') != -1)
		{
			StringTokenizer	tokenizer = new StringTokenizer(path,".");
			DOType			curType = srcType;
	
			while (tokenizer.hasMoreTokens())
			{
				String		token = tokenizer.nextToken();
				DOAttribute	attr = curType.getAttribute(token);
				if (attr == null)
					throw new InvalidParameterException("Invalid attribute " + path);
				DOType attrType = attr.getType();
				// Reaching a primitive ends the walk, since a primitive has no attributes to
				// descend into.
				if (attrType.isPrimitive())
				{
					if (tokenizer.hasMoreTokens())
						throw new InvalidParameterException("Invalid attribute " + path);
					return attr;
				}
				curType = attrType;
			}
			// Reached when every token named a complex attribute, e.g. "Order.addr" where addr is
			// itself a type.
			throw new InvalidParameterException("Invalid attribute " + path);
		}
		
		// Simple attribute
		DOAttribute attr= srcType.getAttribute(path);
		// A path without dots may name an attribute of any type, primitive or complex.
		if (attr == null)
			throw new InvalidParameterException("Invalid attribute " + path);
		
		return attr;
	}

	public static Collection getAttributePaths(DOType complexType, DOType typeToMatch)
	{
		Vector	results = new Vector();
		
		// The recursion starts with an empty prefix, so top-level paths have no leading dot.
		getAttributePathsRec(complexType,"",typeToMatch,results);
		
		return results;
	}
	
	public static DataObject getDataObjectResult(Object result)
	{
		// Returns a single DataObject, or the first element of a DataObject or SimpleDataObject
		// array; null comes back for empty arrays, null or any other type.
		DataObject dob = null;
		if (result instanceof DataObject)
			dob = (DataObject)result;
		else if (result instanceof DataObject[])
		{
			DataObject[] dobs = (DataObject[])result;
			if (dobs.length != 0)
				dob = dobs[0];
		}
		else if (result instanceof SimpleDataObject[])
		{
			SimpleDataObject[] dobs = (SimpleDataObject[])result;
			if (dobs.length != 0)
				dob = dobs[0];
		}
		
		return dob;
	}
	
	public static String convertToImage(DataObject dob)
	{
		// Wraps the data URI from toImageDataString in an img tag; an empty result is returned as
		// is, with no tag.
		String s = toImageDataString(dob);

		if (s != null && s.length() > 0)
			return "<img src=\"" + s + "\">";
		else
			return s;
	}
	
	public static String toImageDataString(DataObject dob)
	{
		try
		{
			// Reads the DOCDATA bytes and a DOCTYPE file name. Missing values and any exception,
			// including a failed cast, give "" rather than propagating.
			byte[] data = (byte[])dob.getAttributeValue("DOCDATA");
			if (data == null)
				return "";
		
			String fileName = (String)dob.getAttributeValue("DOCTYPE");
			if (fileName == null)
				return "";
			
			// The MIME type comes from the file name's extension, e.g. DOCTYPE "photo.png" gives
			// image/png and a result of "data:image/png;base64,...".
			String mime = getContentType(getAttributeName(fileName));
			if (mime == null)
				return "";

			return "data:" + mime + ";base64," + Base64.encode(data);
		}
		catch (Exception e)
		{
			return "";
		}
	}
	
	public static String convertToImage2(DataObject dob)
	{
		try
		{
			byte[] data = (byte[])dob.getAttributeValue("DOCDATA");
			if (data == null)
				return "";
			
			String name = (String)dob.getAttributeValue("DOCTYPE");
			String ext = name == null ? "tmp" : getAttributeName(name);

			// The extension after the last dot of DOCTYPE becomes the temp file suffix, or ".tmp"
			// when DOCTYPE is null. The file is removed when the JVM exits.
			File f = File.createTempFile("img",("." + ext));
			
			f.deleteOnExit();
			
			FileUtils.writeFile(data,f.getPath());

			String s = toImageDataString(dob);
				
			// The tag carries both the temp file path and the data URI from toImageDataString. Any
			// failure, including a failed file write, gives "".
			return "<img image_file_path=\"" + f.getPath() + "\" src=\"" + s + "\">";
		}
		catch (Exception e)
		{
			return "";
		}
	}
	
	private static void getAttributePathsRec(DOType type, String curPath, DOType typeToMatch, Vector results)
	{
		DOAttribute[]	attrs = type.getAttributes();
	
		for (int i = 0; i < attrs.length; i++)
		{
			DOType attrType = attrs[i].getType();
			// Paths are joined with dots; an empty prefix avoids a leading dot at the top level.
			String attrPath = curPath.length() == 0 ? attrs[i].getName() : curPath + "." + attrs[i].getName();
			// Complex attributes are always descended into and never matched themselves.
			// Primitives match by type name, not by identity.
			if (!attrType.isPrimitive())
				getAttributePathsRec(attrType,attrPath,typeToMatch,results);
			else if (attrType.getName().equals(typeToMatch.getName()))
				results.add(attrPath);
		}
	}
	
	/**
	 * Given a complex type (having a number of nested type definitions and enterprise elements)
	 * and a path that refers to this type, the aim is to return a collection of only the ultimate types
	 * (i.e. the primitive enterprise elements). The provided path is the prefix to all the attribute
	 * paths returned.
	 * 
	 * @param attrName path prefix for the returned attribute paths
	 * @param type the type to linearise
	 * @return the paths of all primitive attributes
	 */
	public static Collection lineariseComplexType(String attrName, DOType type)
	{
		Vector	results = new Vector();
		
		// The prefix is prepended to each path: for "Order" and a type with primitive id and
		// complex addr{city}, the result is "Order.id" and "Order.addr.city". If type is
		// primitive, the result is just the prefix.
		lineariseComplexTypeRec(attrName,type,results);
		
		return results;
	}

	private static void lineariseComplexTypeRec(String path, DOType type, Vector results)
	{
		if (!type.isPrimitive())
		{
			DOAttribute[]	attrs = type.getAttributes();
	
			for (int i = 0; i < attrs.length; i++)
			{
				lineariseComplexTypeRec(path + "." + attrs[i].getName(),attrs[i].getType(),results);
			}
		}
		else
		{
			results.add(path);
		}
	}
	
	public static DataObject getPrototypeForType(EntityAttributeType type)
	{
		// Builds an empty object of the type and fills each non-array complex attribute with a
		// one-element array that holds a recursively built prototype. Array and primitive
		// attributes are left unset. isBlankDataObject treats such a prototype as blank.
		DataObject dob = new SimpleDataObject(type);
		DOAttribute[] attrs = type.getAttributes();

		for (int i=0; i < attrs.length; i++)
		{
			// Every attribute of the type must be an EntityAttribute, and every nested complex
			// type an EntityAttributeType, or the casts throw ClassCastException.
			EntityAttribute eAttr = (EntityAttribute)attrs[i];
		
			if (!eAttr.isArray() && !eAttr.getType().isPrimitive())
			{
				DataObject[] dobs = new DataObject[1];
				EntityAttributeType t = (EntityAttributeType)eAttr.getType();

				dobs[0] = getPrototypeForType(t);
				
				try
				{
					// If the attribute rejects the array, the exception is ignored and the
					// attribute stays unset.
					dob.setAttributeValue(eAttr.getName(),dobs);
				}
				catch (InvalidParameterException e) {}
			}
		}
		
		return dob;
	}
	
	/**
	 * Tests to see if a data object is blank or not. 
	 * This means that all the attributes are equal to null
	 * if the attribute is not complex, has zero length,
	 * or if it consists of an array containing one test blank
	 * data object.
	 * 
	 * @param dob the data object to test
	 * @return true if the data object is blank
	 */
	public static boolean isBlankDataObject(DataObject dob)
	{
		String[]	attrNames;
		Object		value;
		
		// A type with no attribute names is blank.
		attrNames = dob.getType().getAttributeNames();
		if (attrNames == null || attrNames.length == 0)
			return true;
		
		for (int i=0; i < attrNames.length; i++)
		{
			try
			{
				value = dob.getAttributeValue(attrNames[i]);
				// An empty array is blank, more than one element is not, and exactly one element
				// is blank only if that element is recursively blank. This matches the one-element
				// arrays built by getPrototypeForType.
				if (value instanceof DataObject[])
				{
					DataObject[] d = (DataObject[])value;
					if (d.length > 1)
						return false;
					if (d.length == 1)
					{
						if (!isBlankDataObject(d[0]))
							return false;
					}
				}
				else
				{
					if (value != null)
						return false;
				}
			}
			catch (InvalidParameterException e){}
		}
		
		return true;
	}
	
	//-----------------------------------------------------
	// Mime-type handling methods
	//-----------------------------------------------------
	public static String getContentType(String fileType)
	{
		// Extensions match case-insensitively, except the HTM test, which only accepts a prefix of
		// "HTM" or "htm", so "HTML" and "htm" match but "Htm" does not. Anything unknown or null
		// gives application/octet-stream, so null is never returned.
		String contentType = "application/octet-stream";
	
		if (fileType != null)
		{
			if (fileType.equalsIgnoreCase("PDF"))
				contentType = "application/pdf";
			else if (fileType.equalsIgnoreCase("TXT"))
				contentType = "text/plain";
			else if (fileType.equalsIgnoreCase("XML"))
				contentType = "text/xml";
			else if (fileType.equalsIgnoreCase("DOC") || fileType.equalsIgnoreCase("DOCX"))
				contentType = "application/msword";
			else if (fileType.startsWith("HTM") || fileType.startsWith("htm"))
				contentType = "text/html";
			else if (fileType.equalsIgnoreCase("GIF"))
				contentType = "image/gif";
			else if (fileType.equalsIgnoreCase("JPEG") || fileType.equalsIgnoreCase("JPG"))
				contentType = "image/jpeg";
			else if (fileType.equalsIgnoreCase("TIFF"))
				contentType = "image/tiff";
			else if (fileType.equalsIgnoreCase("BMP"))
				contentType = "image/bmp";
			else if (fileType.equalsIgnoreCase("PNG"))
				contentType = "image/png";
			else if (fileType.equalsIgnoreCase("XLS") || fileType.equalsIgnoreCase("XLSX"))
				contentType = "application/vnd.ms-excel";
			else if (fileType.equalsIgnoreCase("PPT"))
				contentType = "application/vnd.ms-powerpoint";
			else if (fileType.equalsIgnoreCase("MP3"))
				contentType = "audio/mpeg";
			else if (fileType.equalsIgnoreCase("WAV"))
				contentType = "audio/vnd.wave";
			else if (fileType.equalsIgnoreCase("MPEG"))
				contentType = "video/mpeg";
			else if (fileType.equalsIgnoreCase("avi"))
				contentType = "video/avi";
			else if (fileType.equalsIgnoreCase("MP4"))
				contentType = "video/mp4";
			else if (fileType.equalsIgnoreCase("WMV"))
				contentType = "video/x-ms-wmv";
		}
	
		return contentType;
	}

	public static String getFileType(String contentType)
	{
		// Not an exact inverse of getContentType: "DOCX" maps to application/msword and back to
		// "DOC", while "png" maps to image/png and back to "BIN", because that type is not listed
		// here.
		String fileType = "BIN";
	
		if (contentType != null)
		{
			if (contentType.equalsIgnoreCase("application/pdf"))
				fileType = "PDF";
			else if (contentType.equalsIgnoreCase("text/plain"))
				fileType = "TXT";
			else if (contentType.equalsIgnoreCase("application/msword"))
				fileType = "DOC";
			else if (contentType.equalsIgnoreCase("text/html"))
				fileType = "HTML";
			else if (contentType.equalsIgnoreCase("image/gif"))
				fileType = "GIF";
			else if (contentType.equalsIgnoreCase("image/jpeg"))
				fileType = "JPEG";
			else if (contentType.equalsIgnoreCase("image/tiff"))
				fileType = "TIFF";
			else if (contentType.equalsIgnoreCase("image/bmp"))
				fileType = "BMP";
			else if (contentType.equalsIgnoreCase("application/vnd.ms-excel"))
				fileType = "XLS";
			else if (contentType.equalsIgnoreCase("application/vnd.ms-powerpoint"))
				fileType = "PPT";
			else if (contentType.equalsIgnoreCase("video/mpeg"))
				fileType = "MPEG";
			else if (contentType.equalsIgnoreCase("video/avi"))
				fileType = "AVI";
		}
	
		return fileType;
	}

	//-----------------------------------------------------
	// Reflection methods
	//-----------------------------------------------------
	public static Method findMethod(Class theClass, String methodName, int paramsSize)
	{
	    try
	    {
		    // Returns the first public method whose name matches, ignoring case, with the given
		    // parameter count. Overloads with equal counts are not told apart, and
		    // Class.getMethods returns methods in no particular order. Null comes back if none
		    // match or a SecurityException occurs.
		    Method	methods[] = theClass.getMethods();
		    Method	m;
		    
		    for (int i = 0; i < methods.length; i++)
		    {
		        m = methods[i];
		        if (m.getName().equalsIgnoreCase(methodName))
		        {
		        	if (m.getParameterTypes().length == paramsSize)
			            return m;
		        }    
		    }
		    
		    return null;
	    }
	    catch (SecurityException e)
	    {
	    }
	    
	    return null;
	}	

	//-----------------------------------------------------
	// Object stream handling methods
	//-----------------------------------------------------
	public static byte[] serializeObject(Object objToSerialize, boolean zip)
	throws IOException
	{
		// The subclass is used so the internal buffer can be taken without a copy when zipping.
		ByteArrayOutputStream2	byteStream = new ByteArrayOutputStream2();
		ObjectOutputStream		objStream = new ObjectOutputStream(byteStream);
		
		objStream.writeObject(objToSerialize);
		// Flushing first is needed so that all serialized bytes are in byteStream before they are
		// read.
		objStream.flush();
		
		// With zip set this is the internal buffer itself, which can be longer than the bytes
		// written. Without zip it is an exact-size copy.
		byte[] objBytes = byteStream.toByteArray(zip);
		objStream.close();
		
		if (zip)
		{
			ZipCompress compress = new ZipCompress();
			compress.setCompressionStrategy("best");
			// byteStream.size() is passed so the compressor gets the written length rather than
			// the buffer length. The third argument is length/100 with a floor of 5000, e.g.
			// 1,000,000 bytes gives 10000.
			objBytes = compress.compress(objBytes,byteStream.size(),Math.max(objBytes.length / 100,5000));
		}
		
		return objBytes;
	}
	
	public static Object deserializeObject(byte[] b, boolean unzip)
	throws Exception
	{
		byte[] bytes = b;
		
		// unzip must match the zip flag used in serializeObject, or the object stream cannot read
		// the bytes.
		if (unzip)
		{
			ZipUncompress uncompressor = new ZipUncompress(50000);
			bytes = uncompressor.uncompress(bytes);
		}
		
		ByteArrayInputStream	byteStream = new ByteArrayInputStream(bytes);
		ObjectInputStream		objStream = new ObjectInputStream(byteStream);
		// The class of the stored object must be loadable here; readObject throws otherwise.
		Object					obj = objStream.readObject();
	
		objStream.close();
		
		return obj;
	}
	
	//-----------------------------------------------------
	// State machine tag parsing methods
	//-----------------------------------------------------
	@SuppressWarnings("unchecked")
	public static Vector extractParameters(String paramString, String startingTag, String endingTag)
	{
		// Returns the contents of each complete tag in order, e.g. "Hi <<name>> x" gives ["name"].
		// Text outside tags and unclosed tags are dropped, and null input gives an empty Vector.
		Vector results = new Vector();
		
		if (paramString != null)
		{
			StringBuffer				tagContents = new StringBuffer();
			StringBuffer				nonTagContents = new StringBuffer();
			StringBuffer				tagSequence = new StringBuffer();
			int							state = NEUTRAL;
			
			// Returning delimiters makes each tag character arrive as its own one-character token:
			// "Hi <<name>> x" splits into "Hi ", "<", "<", "name", ">", ">", " x".
			StringTokenizer				tokenizer = new StringTokenizer(paramString,getDelimiters(startingTag,endingTag),true);
			String						token;
			
			while (tokenizer.hasMoreTokens())
			{
				token = tokenizer.nextToken();
				
				state = switchTagState
				(
					state,token,
					startingTag,endingTag,
					tagContents,
					nonTagContents,
					tagSequence
				);	
					
				// The state and tag buffers must be reset here because switchTagState does not
				// handle TAG_READY as an input state.
				if (state == TAG_READY)
				{
					state = NEUTRAL;
					results.add(tagContents.toString());
					tagContents = new StringBuffer();
					tagSequence = new StringBuffer();
				}
			}
			
			return results;
		}
		else
			return results;
	}
	
	public static Vector extractParameters(String paramString)
	{
		// The default tags are "<<" and ">>".
		return extractParameters(paramString,"<<",">>");
	}
	
	public static String replaceParameters(String paramString, Vector values, String startingTag, String endingTag)
	{
		// Counts values consumed; tags are matched to values strictly by position.
		int	paramIdx = 0;
		
		StringBuffer				result = new StringBuffer();
		StringBuffer				tagContents = new StringBuffer();
		StringBuffer				nonTagContents = new StringBuffer();
		StringBuffer				tagSequence = new StringBuffer();
		int							state = NEUTRAL;
		
		StringTokenizer				tokenizer = new StringTokenizer(paramString,getDelimiters(startingTag,endingTag),true);
		String						token;
		
		while (tokenizer.hasMoreTokens())
		{
			token = tokenizer.nextToken();
			
			state = switchTagState
			(
				state,
				token,
				startingTag,endingTag,
				tagContents,
				nonTagContents,
				tagSequence
			);
				
			if (state == TAG_READY)
			{
				state = NEUTRAL;
				// The text read since the previous tag is written before the replacement so the
				// original order is kept.
				result.append(nonTagContents);
				
				// With more tags than values, the extra tags are written back unchanged: "Dear
				// <<n>>, <<m>>" with ["Ann"] gives "Dear Ann, <<m>>". A null value is written as
				// the text "null".
				if (paramIdx >= values.size())
				{
					result.append(startingTag);
					result.append(tagContents);
					result.append(endingTag);
				}
				else
				{
					Object value = values.get(paramIdx++);
					if (value == null)
						result.append("null");
					else
						result.append(value.toString());
				}
				// All three buffers start fresh for the next segment; otherwise text would be
				// written twice.
				tagContents = new StringBuffer();
				nonTagContents = new StringBuffer();
				tagSequence = new StringBuffer();
			}
		}
		
		// The call with a null token moves any partial or unclosed tag into nonTagContents, so
		// trailing text such as "a <<b" is kept as is.
		switchTagState
		(
			state,
			null,
			startingTag,endingTag,
			tagContents,
			nonTagContents,
			tagSequence
		);
		result.append(nonTagContents);

		return result.toString();
	}
	
	public static String replaceParameters(String paramString, Vector values)
	{
		return replaceParameters(paramString,values,"<<",">>");
	}


	//-----------------------------------------------------
	// String tokenizing methods
	//-----------------------------------------------------
	public static String toTokenString(String str)
	{
		// Encodes null as "null" and "" as a single space, so the value survives tokenizing;
		// fromTokenString reverses it.
		if (str == null)
			return "null";
		
		return str.length() == 0 ? " " : str;
	}
	
	public static String fromTokenString(String str)
	{
		// A literal "null" or " " also decodes to null or "", so these two strings cannot
		// round-trip. A null argument throws NullPointerException.
		if (str.equals("null"))
			return null;
		else
			return str.equals(" ") ? "" : str;
	}
	
	//-----------------------------------------------------
	// Navigating string methods
	//-----------------------------------------------------
	public static int indexOf(String inString, String pattern)
	{
		// Returns the character offset of the first whitespace-separated token equal to pattern,
		// ignoring case. Whitespace characters are tokens too, so their lengths are counted.
		StringTokenizer	tokenizer = new StringTokenizer(inString," \r\n\t\f",true);
		String			token;
		int				idx = 0;
		
		while (tokenizer.hasMoreTokens())
		{
			token = tokenizer.nextToken();
			// Example: "select  FROM x" with "from" passes "select" (6) and two spaces (2), giving
			// 8.
			if (token.equalsIgnoreCase(pattern))
				return idx;
			else
				idx += token.length();
		}
		
		return -1;
	}
	
	//-----------------------------------------------------
	// Combination set methods
	//-----------------------------------------------------
	public static Vector getCombinations(Vector values)
	{
		// Builds the Cartesian product of the inner Vectors, e.g. [[a,b],[x,y]] gives
		// [[a,x],[a,y],[b,x],[b,y]].
		Vector results = new Vector();
		getCombinationsRec(values,0,results);
		
		return results;
	}
	
	public static String logValue(Object value, String format)
	{
		if (value == null)
			return "null";
		
		// Undefined values are logged through their own log string; anything else is converted to
		// a String with the given format.
		Object undefValue = UndefinedValue.isUndefined(value);
		if (undefValue instanceof UndefinedValue)
			return ((UndefinedValue)undefValue).toLogString();
		
		return (String)TypeUtils.convertValue(value,String.class,format);
	}
	
	public static String logAttributeValue(String attrName, Object value, String format)
	{
		// An attribute named exactly "Password" logs as an empty string, whatever its value.
		if (attrName != null && attrName.equals("Password"))
			return "";
		else
			return logValue(value,format);
	}

	private static void getCombinationsRec
	(
		Vector	values,
		int		idx,
		Vector	results
	)
	{
		// values must hold at least one Vector and each inner Vector at least one element, since
		// get(0) and firstElement throw on empty input.
		Vector	curVector = (Vector)values.get(idx);
		
		// At last level
		if (idx == values.size()-1)
		{
			// The last level seeds results with one single-element Vector per value, e.g.
			// [[x],[y]].
			for (Iterator iter = curVector.iterator(); iter.hasNext(); )
			{
				Object value = iter.next();
				Vector v = new Vector();
				v.add(value);
				results.add(v);
			}
			return;
		}
		
		// The deeper levels are built first, then extended here at the front.
		getCombinationsRec(values,idx+1,results);
		
		// The existing combinations are changed in place, so every one starts with this level's
		// first value: [[x],[y]] becomes [[a,x],[a,y]].
		Object firstValue = curVector.firstElement();
		for (Iterator iter = results.iterator(); iter.hasNext(); )
		{
			Vector token = (Vector)iter.next();
			token.insertElementAt(firstValue,0);
		}
		
		// For each other value, copies of the combinations are added with their first element
		// swapped, e.g. b gives [b,x],[b,y]. They are collected apart and appended after the loop
		// so the iterator never sees them.
		if (curVector.size() > 1)
		{
			Vector newTokens = new Vector();
			for (int i=1; i < curVector.size(); i++)
			{
				Object value = curVector.get(i);
				for (Iterator iter = results.iterator(); iter.hasNext(); )
				{
					Vector token = (Vector)iter.next();
					Vector newToken = new Vector(token);
					newToken.removeElementAt(0);
					newToken.insertElementAt(value,0);
					newTokens.add(newToken);
				}
			}
			results.addAll(newTokens);
		}
	}
	
	//-----------------------------------------------------
	// Backup key / description methods
	//-----------------------------------------------------
	public static String constructBackupKey(String dateStr, String backupDescr)
	{
		// The key is the date text and the description joined by "@@". The getters below split on
		// the first "@@", so a description may itself hold "@@".
		return dateStr + "@@" + backupDescr;
	}
	
	public static String constructBackupDateStr()
	{
		// getBackupDate parses with this same pattern, so the two must stay the same.
		DateFormat df = new SimpleDateFormat("dd-MM-yyyy H-mm-s");
		return df.format(new Date());
	}
	
	public static String getBackupDescription(String backupKey)
	{
		// Returns the text after the first "@@", or null when the key has no separator.
		int idx = backupKey.indexOf("@@");
		if (idx == -1)
			return null;
		
		return backupKey.substring(idx+2);
	}
	
	public static Date getBackupDate(String backupKey)
	{
		int idx = backupKey.indexOf("@@");
		if (idx == -1)
			return null;
		
		DateFormat df = new SimpleDateFormat("dd-MM-yyyy H-mm-s");
		
		try
		{
			// Parsing uses the text before "@@"; a date that does not parse gives null.
			return df.parse(backupKey.substring(0,idx));
		}
		catch (ParseException pe)
		{
			return null;
		}
	}
	
	public static String getBackupDateString(String backupKey)
	{
		int idx = backupKey.indexOf("@@");
		if (idx == -1)
			return null;
		
		// Returns the raw date text before "@@" without parsing it.
		return backupKey.substring(0,idx);
	}

	//-----------------------------------------------------
	// Hex color methods
	//-----------------------------------------------------
	public static String toHexColor(Color color)
	{
		// Gives six lowercase hex digits, two for each channel, with no '#' and no alpha: white is
		// "ffffff", and red 10 is "0a".
		return	pad(Integer.toHexString(color.getRed())) +
				pad(Integer.toHexString(color.getGreen())) +
				pad(Integer.toHexString(color.getBlue()));
	}
	
	public static Color toColor(String hexString)
	{
		// Null input gives white, unlike unparseable input, which gives null.
		if (hexString == null)
			return Color.white;
		
		String str = hexString;
		if (str.startsWith("#"))
			str = hexString.substring(1);
        
        try
        {
            // A leading '#' is removed, then the text is read as hex, so "100" is 0x100 = 256 and
            // gives red 0, green 1, blue 0; bits above the low 24 are dropped by the Color(int)
            // constructor.
            int c = Integer.parseInt(str,16);
            return new Color(c);
        }
        catch (NumberFormatException ne)
        {
            try
            {
                int c = Integer.parseInt(str);
                return new Color(c);
            }
            catch (NumberFormatException nee)
            {
            }
        }
        
        // Reached only when neither the hex nor the decimal parse succeeds.
        return null;
	}

	//-----------------------------------------------------
	// Split methods
	//-----------------------------------------------------
	public static String getRegExprForSplit(String delimiter)
	{
		StringBuffer	b = new StringBuffer();
		char[]			chars;
		char			c;
		
		// Backslash-escapes regex metacharacters so the delimiter is matched literally by
		// String.split: "a.b" becomes "a\.b" and "|" becomes "\|".
		chars = delimiter.toCharArray();
		for (int i = 0; i < chars.length; i++)
		{
			c = chars[i];
			if
			(
				c == '[' ||
				c == '\\' ||
				c == '^' ||
				c == '$' ||
				c == '.' ||
				c == '|' ||
				c == '?' ||
				c == '*' ||
				c == '+' ||
				c == '(' ||
				c == ')' ||
				c == '{' ||
				c == '}'
			)
			{
				b.append("\\");
			}
			
			b.append(c);
		}
		
		return b.toString();
	}
	
	//-----------------------------------------------------
	// Date/Time format methods
	//-----------------------------------------------------
	public static DateTimeFormat splitDateTimeFormat(String format)
	{
		// Splits a pattern at the first hour letter preceded by a space: "dd/MM/yyyy HH:mm" gives
		// date "dd/MM/yyyy" and time "HH:mm". A " h" found anywhere wins over " H". A part not
		// found stays null.
		format = format.trim();
		DateTimeFormat	df = new DateTimeFormat();
		int				idx = format.indexOf(" h");
		
		if (idx == -1)
			idx = format.indexOf(" H");
		if (idx > 0)
		{
			df.m_dateFormat = format.substring(0,idx).trim();
			df.m_timeFormat = format.substring(idx + 1);
		}
		else
		{
			idx = format.indexOf("h");
			if (idx == -1)
				idx = format.indexOf("H");
			// Handles a pattern that starts with an hour letter: "HH:mm dd/MM" gives time "HH:mm"
			// and date "dd/MM". With no space, the whole pattern is the time. An hour letter
			// elsewhere without a leading space, as in "yyyyMMddHH", leaves the whole pattern as
			// the date.
			if (idx == 0)
			{
				int idx2 = format.indexOf(" ");

				if (idx2 > 0)
				{
					df.m_timeFormat = format.substring(0,idx2);
					String s = format.substring(idx2 + 1).trim();
					// A lone am/pm marker after the space belongs to the time, so "hh:mm a" stays
					// a single time pattern and the date stays null.
					if (s.equalsIgnoreCase("a"))
						df.m_timeFormat = format;
					else
						df.m_dateFormat = s;
				}
				else
					df.m_timeFormat = format;
			}
			else
				df.m_dateFormat = format;
		}
		
		return df;
	}
	
	//-----------------------------------------------------
	// OS methods
	//-----------------------------------------------------
	public static boolean isWindows()
	{
	    // True when the os.name system property starts with "Windows"; a missing property gives
	    // false.
	    String osProp = System.getProperty("os.name");
	    
	    if (osProp != null && osProp.startsWith("Windows"))
	        return true;
	    else
	        return false;
	}

	public static boolean isVista()
	{
		if (!isWindows())
			return false;
		
	    // True only on Windows when os.version starts with "6".
	    String osProp = System.getProperty("os.version");
	    
	    if (osProp != null && osProp.startsWith("6"))
	        return true;
	    else
	        return false;
	}
	
	public static boolean isMac()
	{
	    String osProp = System.getProperty("os.name");
	    
	    // The os.name test ignores case, so any name beginning "mac" matches.
	    if (osProp != null && osProp.toLowerCase().startsWith("mac"))
	        return true;
	    else
	        return false;
	}
	
	//-----------------------------------------------------
	// Java methods
	//-----------------------------------------------------
	public static boolean isJava14()
	{
		// Checks the java.version system property for the "1.4" prefix.
		return System.getProperty("java.version").startsWith("1.4");
	}

	//-----------------------------------------------------
	// Compiling methods
	//-----------------------------------------------------
	public static String compileClass(File sourceFile, String classPath, boolean withDebugInfo)
	throws Exception
	{
		// The argument array holds the source path, -classpath and its value, plus -g when debug
		// info is requested; it is passed to the compile method below.
		String[] source = new String[withDebugInfo ? 4 : 3];
		source[0] = sourceFile.getPath();
		source[1] = "-classpath";
		source[2] = classPath;
		if (withDebugInfo)
			source[3] = "-g";
		
		// Try with javac compiler
		ByteArrayOutputStream baos = new ByteArrayOutputStream();

		try
		{
			// The compiler class is looked up by reflection, and its messages are captured in baos
			// through the (OutputStream, String) constructor.
			Class		javacClass = Class.forName("sun.tools.javac.Main");
			Constructor	constructor = javacClass.getConstructor(new Class[] { OutputStream.class, String.class } );
			Method		compileMethod = javacClass.getMethod("compile",new Class[] { String[].class } );
			
			Object	javac = constructor.newInstance(new Object[] {baos,source[0]});
			compileMethod.invoke(javac,new Object[] {source});
		}
		catch (Exception e)
		{
			System.out.println("Unable to compile with \"sun.tools.javac.Main\" compiler.");
			System.out.println("\t" + e.getClass().getName() + " : " + e.getMessage());
			System.out.println("Compiling with command line \"javac\" compiler.");
			
			// Any failure in lookup, construction or invocation, including an exception thrown
			// inside compile, falls back to the external javac process after printing the cause.
			return compileClassJavac(sourceFile,classPath,withDebugInfo);
		}
		
		String result = baos.toString();
		// Success is judged by whether the compiler output contains "error": the output is
		// returned if it does, null otherwise.
		if (result.indexOf("error") != -1)
			return result;
		else
			return null;
	}
	
	public static String compileClassJavac(File sourceFile, String classPath, boolean withDebugInfo)
	throws Exception
	{
		String[] source = new String[withDebugInfo ? 5 : 4];
		source[0] = "javac";
		source[1] = "-classpath";
		source[2] = classPath;
		if (withDebugInfo)
		{
			source[3] = "-g";
			source[4] = sourceFile.getPath();
		}
		else
		{
			source[3] = sourceFile.getPath();
		}
		
		// Starts javac as a child process; the method does not wait for it or check its exit code.
		Process compile = Runtime.getRuntime().exec(source);
		
		InputStream errFile = compile.getErrorStream();
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		int count = 0;
		
		// Reads the error stream until read returns -1, i.e. until the process closes it, which
		// blocks until javac is done writing.
		do
		{
			count = errFile.read(buffer);
			if (count > 0)
				baos.write(buffer,0,count);
		}
		while (count >= 0);
		
		String result = baos.toString();
		
		// As in compileClass, null means no "error" text was seen on stderr.
		if (result.indexOf("error") != -1)
			return result;
		else
			return null;
	}

	//-----------------------------------------------------
	// Certificate methods
	//-----------------------------------------------------
	public static void installAllTrustingCertificateManager()
	{
	    try
	    {
	        // Use the platform's default trust managers to validate certificate chains
	        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
	        // A null KeyStore makes the factory use the platform's default trust store.
	        tmf.init((KeyStore)null);
	        TrustManager[] trustManagers = tmf.getTrustManagers();
	        
	        SSLContext sc = SSLContext.getInstance("SSL");
	        sc.init(null,trustManagers,new SecureRandom());
	        // Every HttpsURLConnection created after this call in the JVM uses this factory.
	        // Connections that already exist keep their factory.
	        HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
	        
	        // Host names are checked by the platform's default host name verifier
	    }
	    catch (Exception e)
	    {
	        // On failure the trace is printed and the previous default factory stays in place.
	        e.printStackTrace();
	    }
	}

	//-----------------------------------------------------
	// Misc methods
	//-----------------------------------------------------
	public static void identLine(int spaces, StringBuffer buffer)
	{
		// Appends the given number of spaces; zero or a negative count appends nothing.
		for (int i = 0; i < spaces; i++)
			buffer.append(" ");
	}

	//-----------------------------------------------------
	// Private methods
	//-----------------------------------------------------
	private static String pad(String hexStr)
	{
		// Integer.toHexString gives one or two digits for 0..255, so a single digit gets a leading
		// zero, e.g. "a" becomes "0a".
		return hexStr.length() == 1 ? "0" + hexStr : hexStr;
	}
	
	/*
	 * Sequence can be in only two starting states: either NEUTRAL (non-tag contents) or TAG_OPENED (tag contents).
	 * Loop is controlled by the state TAG_READY. While tags are correctly parsed in TAG_OPENED,
	 * the automaton will not exit this state. NEUTRAL will let the automaton exit to TAG_OPENED when one ore more
	 * starting tags are correctly parsed. however, if the parsing fails for any reason (e.g wrong token in tag),
	 * NEUTRAL will be returned to the caller to signify this fact.
	 */
	private static int switchTagState
	(
		int			state,
		String		token,
		String		startingTag,
		String		endingTag,
		StringBuffer	tagContents,
		StringBuffer	nonTagContents,
		StringBuffer	tagSequence
	)
	{
		// Stays -1 when the token is null; callers ignore the return value in that flush-only
		// call.
		int		retState = -1;
		
		// A null token flushes whatever partial tag text the current state holds into
		// nonTagContents, so no input text is lost.
		if (token == null)
		{
			switch (state)
			{
				case TAG_STARTING:
					// we have consumed part of a starting tag - make it into non-tag contents
					nonTagContents.append(tagSequence);
				break;
		
				case TAG_OPENED:
					// tag is not closed so it is not a tag - so make current value into nontag contents
					nonTagContents.append(startingTag);
					nonTagContents.append(tagContents);
				break;
		
				case TAG_ENDING:
					// we have consumed an invalid tag - make everything into non-tag contents
					nonTagContents.append(startingTag);
					nonTagContents.append(tagContents);
					nonTagContents.append(tagSequence);
				break;
			}
		}
		else
		{
			int tokenLength = token.length();
			switch (state)
			{
				case TAG_STARTING:
					// Delimiter tokens are always one character, so a longer token can never be
					// part of a tag. tagSequence holds the tag characters matched so far.
					if (tokenLength == 1 && nextInTag(token,startingTag,tagSequence))
					{
						// With tag "<<", a sequence of "<" plus this "<" completes the tag, so the
						// state moves to TAG_OPENED and the sequence is cleared.
						if (tagSequence.length() == startingTag.length() - 1)
						{
							// we have consumed a valid starting tag
							retState = TAG_OPENED;
							tagSequence.delete(0,tagSequence.length());
						}
						else
						{
							retState = TAG_STARTING;
							tagSequence.append(token);
						}
					}
					else
					{
						// A mismatch turns the held characters back into plain text: "a<b" yields
						// nonTagContents "a<b", with no tag.
						retState = NEUTRAL;
						nonTagContents.append(tagSequence);
						nonTagContents.append(token);
						tagSequence.delete(0,tagSequence.length());
					}
				break;
		
				case TAG_OPENED:
					// Only the first ending-tag character is checked here; the remaining
					// characters are checked in TAG_ENDING.
					if (tokenLength == 1 && token.charAt(0) == endingTag.charAt(0))
					{
						tagSequence.delete(0,tagSequence.length());
						if (endingTag.length() == 1)
						{
							// ready to parse
							retState = TAG_READY;
						}
						else
						{
							// possible ending tag
							retState = TAG_ENDING;
							tagSequence.append(token);
						}
					}
					else
					{
						// still building tag contents, preserve state
						retState = TAG_OPENED;
						tagContents.append(token);
					}					
				break;
		
				case TAG_ENDING:
					// Each further ending character must match the next position of endingTag, as
					// tested by nextInTag.
					if (tokenLength == 1 && nextInTag(token,endingTag,tagSequence))
					{
						if (tagSequence.length() == endingTag.length() - 1)
						{
							// we have consumed a valid ending tag
							// time to parse
							retState = TAG_READY;
							tagSequence.delete(0,tagSequence.length());
						}
						else
						{
							retState = TAG_ENDING;
							tagSequence.append(token);
						}
					}
					else
					{
						// A partial ending tag that breaks off becomes part of the tag contents,
						// so "<<a>b>>" extracts "a>b".
						retState = TAG_OPENED;
						tagContents.append(tagSequence);
						tagContents.append(token);
						tagSequence.delete(0,tagSequence.length());
					}
				break;
		
				case NEUTRAL:
					// Any token that does not start a tag is copied to nonTagContents unchanged.
					if (tokenLength == 1 && token.charAt(0) == startingTag.charAt(0))
					{
						// possible starting tag found
						tagSequence.delete(0,tagSequence.length());
						if (startingTag.length() == 1)
						{
							retState = TAG_OPENED;
						}
						else
						{
							retState = TAG_STARTING;
							tagSequence.append(token);
						}
					}
					else
					{
						// normal state
						retState = NEUTRAL;
						nonTagContents.append(token);
					}
				break;
			}
		}
		
		return retState;
	}
	
	private static boolean nextInTag(String token, String tag, StringBuffer tagSequence)
	{
		// Checks that the token's character is the next one expected in tag after tagSequence. A
		// sequence that is already full, or is not a prefix of tag, gives false. Example: tag
		// "<<", sequence "<", token "<" compares against index 1 and gives true.
		char tokenChar = token.charAt(0);
		int	tagSeqLength = tagSequence.length();
		if (tagSeqLength == tag.length())
			return false;
		
		int nextCharIdx = -1;
		if (tagSeqLength == 0)
		{
			nextCharIdx = 0;
		}
		else
		{
			// indexOf must be exactly 0, so tagSequence has to be a prefix of tag.
			if (tag.indexOf(tagSequence.toString()) != 0)
				return false;
			
			nextCharIdx = tagSeqLength;
		}
		
		if (tokenChar == tag.charAt(nextCharIdx))
			return true;
		else
			return false;
	}

	private static String getDelimiters(String startingTag, String endingTag)
	{
		// Collects each distinct character of both tags once, so "<<" and ">>" give "<>"; these
		// become the tokenizer's returned delimiters.
		StringBuffer	delims = new StringBuffer();
		int				sz = startingTag.length();
		
		for (int i=0; i < sz; i++)
		{
			char c = startingTag.charAt(i);
			if (!hasCharacter(delims,c))
				delims.append(c);
		}
		
		sz = endingTag.length();
		for (int i=0; i < sz; i++)
		{
			char c = endingTag.charAt(i);
			if (!hasCharacter(delims,c))
				delims.append(c);
		}
		return delims.toString();
	}
	
	private static boolean hasCharacter(StringBuffer buffer, char c)
	{
		// Linear scan of the buffer for one character; the buffers passed in are only as long as
		// the two tags.
		int sz = buffer.length();
		for (int i=0; i < sz; i++)
		{
			if (buffer.charAt(i) == c)
				return true;
		}
		
		return false;
	}
	
	// Inner classes
	public static class DateTimeFormat
	{
		/**
		 * Filled by splitDateTimeFormat; either field may be null when that part is absent.
		 */
		public String m_dateFormat;
		public String m_timeFormat;
	}

	// Inner classes
	public static class ByteArrayOutputStream2 extends ByteArrayOutputStream
	{
		public synchronized byte[] toByteArray(boolean returnOrg)
		{
			// With returnOrg set, the protected internal buffer is returned without copying. Its
			// length is the buffer capacity, so only the first size() bytes are valid. Otherwise
			// an exact-size copy is returned.
			return returnOrg ? buf : super.toByteArray();
		}
	}
}
