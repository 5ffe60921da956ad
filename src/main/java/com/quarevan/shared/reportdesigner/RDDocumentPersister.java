package com.quarevan.shared.reportdesigner;

import com.quarevan.shared.data.BinaryResource;
import com.quarevan.shared.domain.configuration.elements.IDomainVersion;
import com.quarevan.shared.utils.FileUtils;
import com.quarevan.shared.utils.Utils;

import java.io.File;
import java.io.StreamCorruptedException;
import java.util.Vector;

import org.openadaptor.dataobjects.DataObject;

/**
 * Reads and writes report documents (.rdd files).
 * An .rdd file holds the document's DataObject form (RDDocument.asDataObject) in Java
 * serialisation, not compressed. A report can also be handed in as a zip archive holding the
 * .rdd file together with the external fonts and images it uses.
 */
public class RDDocumentPersister
{
	/**
	 * Checks whether the data is a zip archive (a report document with its resources).
	 * @param data - contents of a file
	 * @return Vector of BinaryResource objects, one per archive entry, or null if the data
	 * is not an archive (e.g. a single .rdd file)
	 */
	public static Vector checkArchive(byte[] data)
	{
		// Data that does not start with a zip entry header gives no entries.
		try
		{
			Vector entries = BinaryResource.unzipResources(data);
			return entries.size() > 0 ? entries : null;
		}
		catch (Exception e)
		{
			System.err.println("Unable to read the report archive " + e.getMessage());
			return null;
		}
	}
	
	/**
	 * Reads a report document from the file. External fonts which are not found
	 * at their saved paths are looked for in the file's directory.
	 * @param file - .rdd file
	 * @param callback - optional callback giving the report settings at runtime
	 * @param domainVersion - domain version the report is associated to
	 * @return RDDocument object
	 * @throws Exception if the file cannot be read or does not hold a report document
	 */
	public static RDDocument createFromFile(File file, IReportCallback callback, IDomainVersion domainVersion)
		throws Exception
	{
		byte[] bytes = FileUtils.readFile(file.getPath());
		Object o = null;
		try
		{
			o = Utils.deserializeObject(bytes, false);
		}
		catch (StreamCorruptedException e)
		{
			// not serialised data at all, refused below like any other non-report file
		}
		if (!(o instanceof DataObject))
			throw new Exception("File " + file.getName() + " does not hold a report document");
		
		File dir = file.getAbsoluteFile().getParentFile();
		RDDocument doc = RDDocument.fromDataObject((DataObject)o, domainVersion, 
			dir == null ? null : dir.getPath());
		doc.setReportCallback(callback);
		
		return doc;
	}
	
	/**
	 * Writes the report document to the file, replacing its contents.
	 * @param doc - report document
	 * @param file - .rdd file
	 * @throws Exception if the document cannot be converted or written
	 */
	public static void saveToFile(RDDocument doc, File file) throws Exception
	{
		DataObject dob = doc.asDataObject();
		if (dob == null)
			throw new Exception("Couldn't convert the report document into data object");
		
		FileUtils.writeFile(Utils.serializeObject(dob, false), file.getPath());
	}
}
