/*
 * Drives Microsoft Word through the JACOB COM bridge to treat Word documents as templates whose
 * placeholders are written as <<...>>. initialiseTemplate and elementsRenamed write the template
 * bytes to a temp file, start a hidden Word instance and call getTagsContents, which records every
 * tag with its location in the main body, endnotes, footnotes, text frames and section headers and
 * footers. replaceTagValues then takes WordTagValue objects in that same order and fills each tag
 * at its recorded location with text, clipboard-pasted HTML, pictures, tables or subdocuments,
 * optionally prints, and saves the file in place. Each caller brackets Word use with
 * ComThread.InitMTA and, in a finally block, a Word Quit followed by ComThread.Release. Clipboard
 * copy-and-paste steps share the class monitor so two threads in this JVM cannot overwrite each
 * other's clipboard contents between copy and paste.
 */
package com.quarevan.shared.docengines;

import com.quarevan.shared.data.BinaryResource;
import com.quarevan.shared.data.ReportResult;
import com.quarevan.shared.domain.configuration.elements.DataPresentationTemplate;
import com.quarevan.shared.domain.configuration.elements.EntityAttributeType;
import com.quarevan.shared.domain.configuration.elements.IDomainVersion;
import com.quarevan.shared.domain.configuration.misc.RenamedElements;
import com.quarevan.shared.ruleparser.INodeChangeHelper;
import com.quarevan.shared.utils.FileUtils;
import com.quarevan.shared.utils.Utils;
import com.jacob.activeX.ActiveXComponent;
import com.jacob.com.ComThread;
import com.jacob.com.Dispatch;
import com.jacob.com.Variant;

import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringBufferInputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Vector;

import org.openadaptor.dataobjects.DOType;
import org.openadaptor.dataobjects.DataObject;

/**
 * This is the client-side handler for MS Word documents.
 * It has to use jacob library and therefore should only be
 * used on Windows paltforms
 * This class processes Word document as a template.
 */
public class MSWordEngineClient implements IDocEngineClient
{

	/**
	 * Type label of templates handled by this engine; createDynamicTemplate stamps the same string
	 * onto each template it builds.
	 */
	public String getTemplateType()
	{
		return "MS Word document";
	}

	/**
	 * On Windows the path is wrapped in double quotes so a path with spaces stays one argument to
	 * cmd.exe; on other platforms the command is empty and the path is passed unquoted.
	 */
	public FileToEdit getEditCommand(String templateFilePath)
	{
		if (Utils.isWindows())
			return new FileToEdit ("cmd.exe /k", "\"" + templateFilePath + "\"");
		return new FileToEdit ("", templateFilePath);
	}

	public String getTemplateFileType()
	{
		return "doc";
	}

	public boolean canHaveExternalResources()
	{
		return false;
	}

	/**
	 * Initialisation method called for document targets.
	 * The tag parameter names are parsed out of the document here and plugged in the DataPresentationTemplate.
	 * @param tdef The data presentation template for this target
	 * @param domainVersion The domain version in effect
	 * @throws Exception error unpacking representative document for design time attribute setup
	 */
	public void initialiseTemplate (DataPresentationTemplate tdef,
		IDomainVersion	domainVersion) throws Exception
	{
		// The COM apartment must be set up on this thread before the Word component is created,
		// and it is released only after Word has been told to quit in the finally block.
		ComThread.InitMTA();
		ActiveXComponent wordApplication = new ActiveXComponent("Word.Application");
		File templateFile = null;
		try
		{
			BinaryResource templData = tdef.getTemplate();
			if (templData == null)
				throw new Exception("Template file is not provided");
			// A null suffix makes File.createTempFile use ".tmp"; the file lives only until the
			// finally block deletes it.
			templateFile = File.createTempFile("rep", null);
			String filePath = templateFile.getCanonicalPath();
			FileUtils.writeFile(templData.getData(), filePath);
			// Keeps the Word instance hidden so the open, search and close calls run without any
			// visible window.
			wordApplication.setProperty("Visible", new Variant(false));
			Vector tagInfos = getTagsContents(filePath, wordApplication);
			// With no tags found the template's attribute paths are left as they were.
			if (tagInfos != null && tagInfos.size() > 0)
			{
				// Only the stripped tag texts are passed on, in document order; the location data
				// in each WordTagInfo is not needed here.
				Vector tagContents = new Vector(tagInfos.size());
				for (Iterator iter = tagInfos.iterator(); iter.hasNext();)
				{
					WordTagInfo info = (WordTagInfo) iter.next();
					tagContents.add(info.m_tagContents);
				}
				DocumentEngineUtils.setAttributePaths(tagContents, tdef);
			}
		}
		finally
		{
			// Runs even when the template is missing and the exception above is thrown, so no
			// hidden Word process is left behind.
			wordApplication.invoke("Quit", new Variant[] {});
			ComThread.Release();
			if (templateFile != null)
				templateFile.delete();
		}
	}

	public DataPresentationTemplate createDynamicTemplate
		(String templateName, String fileName, byte[] fileData, String dirPath)
				throws Exception
	{
		// The file is written only if fileName resolves inside dirPath; otherwise
		// resolveInDirectory throws an IOException and no template is created.
		FileUtils.writeFile(fileData, resolveInDirectory(dirPath, fileName).getPath());
		DataPresentationTemplate templ = new DataPresentationTemplate();
		templ.setName(templateName);
		templ.setType(getTemplateType());
		// The returned template carries the same bytes that were written to disk, under the
		// caller's file name.
		templ.setTemplate(new BinaryResource(fileName, fileData));
		return (templ);
	}

	/**
	 * Rewrites every tag in the template to reflect renamed domain elements and returns a deep
	 * copy holding the rewritten document, or null when there is no template data, no tag, a size
	 * mismatch or any failure.
	 */
	public DataPresentationTemplate elementsRenamed
		(DataPresentationTemplate oldTemplate,
		 RenamedElements renamedElements, INodeChangeHelper helper,
		 IDomainVersion domainVersion)
	{
		File templateFile = null;
		String filePath = null;
		String resourceName = null;
		try
		{
			BinaryResource templResource = oldTemplate.getTemplate();
			if (templResource == null)
				return(null);
			byte[] data = templResource.getData();
			if (data == null)
				return(null);
			resourceName = templResource.getName();
			// The temp file gets a ".doc" suffix; any failure while preparing it deletes it and
			// returns null before Word is started.
			templateFile = File.createTempFile("doc", ".doc");
			filePath = templateFile.getCanonicalPath();
			FileUtils.writeFile(data, filePath);
		}
		catch(Exception e)
		{
			if (templateFile != null)
				templateFile.delete();
			return(null);
		}

		// Word is started only after the temp file exists, so the early returns above never leave
		// a COM thread or Word instance open.
		ComThread.InitMTA();
		ActiveXComponent wordApplication = new ActiveXComponent("Word.Application");
		try
		{
			wordApplication.setProperty("Visible", new Variant(false));
			Vector tagInfos = getTagsContents(filePath, wordApplication);
			// A document with no tags has nothing to rename, so the caller gets null rather than
			// an unchanged copy.
			if (tagInfos == null || tagInfos.size() == 0)
				return(null);

			int sz = tagInfos.size();
			Vector taggedParams = new Vector(sz);
			for (Iterator iter = tagInfos.iterator(); iter.hasNext();)
			{
				WordTagInfo info = (WordTagInfo) iter.next();
				taggedParams.add(info.m_tagContents);
			}

			// Produces the renamed tag texts; appendTags then wraps each entry in "<<" and ">>" so
			// the results can be written straight back into the document.
			Vector modified = DocumentEngineUtils.getModifiedParameters
				(taggedParams, renamedElements, helper);
			Vector withTags = DocumentEngineUtils.appendTags(modified, "<<", ">>");
			// Replacement is positional, entry j of withTags goes to tag j, so a list of a
			// different length cannot be matched to the tags and the method gives up.
			if (withTags.size() != sz)
				return(null);

			// Each new value keeps the story, range, section and header/footer coordinates of the
			// tag it replaces, which is what lets replaceTagValues find that tag again.
			Vector tagValues = new Vector(sz);
			for (int j = 0; j < sz; j++)
			{
				WordTagInfo info = (WordTagInfo) tagInfos.get(j);
				String valueStr = (String) withTags.get(j);
				// replaceTagValues is called with null print options, so it only replaces, saves
				// and closes the temp document.
				tagValues.add(new WordTagValue(valueStr, info.m_storyType, info.m_nextRangeNmb, info.m_sectionNmb,
						info.m_isHeader, info.m_isFooter));
			}

			// Substitute all elements in document
			replaceTagValues(filePath, tagValues, null, wordApplication);

			// Now we need to construct the corresponding data presentation
			// template
			DataPresentationTemplate newTemplate =
				(DataPresentationTemplate) oldTemplate.deepCopy();
			// The new template receives the unwrapped names as attribute paths and the rewritten
			// file bytes under the original resource name; any failure here yields null.
			try
			{
				DocumentEngineUtils.setAttributePaths
					(modified, newTemplate);
				byte[] fileData = FileUtils.readFile(filePath);
				newTemplate.setTemplate
					(new BinaryResource(resourceName, fileData));
				return(newTemplate);
			}
			catch(Exception e)
			{
				return(null);
			}
		}
		catch(Throwable e)
		{
			// Any Throwable from the Word calls is logged and turned into a null result; the
			// finally block still shuts Word down.
			System.err.println("Error renaming elements in the document " +
				oldTemplate.getName() + " " + e.getMessage());
			return(null);
		}
		finally
		{
			// Quit happens before Release because the COM calls need the apartment that Release
			// tears down.
			wordApplication.invoke("Quit", new Variant[] {});
			ComThread.Release();
			if (templateFile != null)
				templateFile.delete();
		}
	}

	// This method returns a vector which contains string values (tag
	// contents) of all tags in the document.
	// If the vector size is equal zero it means the tags have not been found.
	public static Vector getTagsContents(String filePath, ActiveXComponent wordApplication)
	{
		// Tags are collected in a fixed order: main body first, then endnotes, footnotes, text
		// frames, and finally headers and footers section by section; replaceTagValues expects
		// values in exactly this order.
		Dispatch documents = wordApplication.getProperty("Documents").toDispatch();

		// "filePath" is path to the document
		Object[] op = { filePath };

		// Open the document
		Dispatch.invoke(documents, "Open", Dispatch.Method, op, new int[1]);

		// Get a reference to the Selection property
		Dispatch selection = wordApplication.getProperty("Selection").toDispatch();

		// Get the "Find" object
		Dispatch find = Dispatch.get(selection, "Find").toDispatch();

		// The wildcard search is reused on each Execute, so every loop pass moves the selection to
		// the next tag.
		initialiseFind(find);

		Vector tagNames = new Vector();
		// Stops when Execute reports no further match; Wrap is set to stop at the end of the
		// document, so the loop cannot cycle back to the start.
		while (Dispatch.call(find, "Execute").getBoolean() == true)
		{
			// Get the "Text" property of the selection
			String tagText = Dispatch.get(selection, "Text").getString();
			// Main body tags use story type 1 with -1 for range and section, which sends them
			// through processMainBody during replacement.
			tagNames.add(new WordTagInfo(stripTags(tagText), 1, -1, -1, false, false));
		}

		// There is a few places where data can be stored in MS Word,
		// so we need to go over all of them.
		Dispatch activeDocument =
			wordApplication.getProperty("ActiveDocument").toDispatch();

		// StoryRanges gives access to the text stored outside the main body; each story is fetched
		// by its number below.
		Dispatch storyRanges =
			Dispatch.get(activeDocument, "StoryRanges").toDispatch();

		// end notes
		try
		{
			// Each story lookup sits in its own try block so a failure for one story does not stop
			// the scan of the others.
			Dispatch endNotes =
				Dispatch.invoke(storyRanges, "Item", Dispatch.Method, new Object[]{new Variant(3)}, new int[1]).toDispatch();
			if (endNotes != null)
				processStoryRanges(endNotes, 3, tagNames);
		}
		catch (Exception e)
		{
		}

		// footnotes
		try
		{
			Dispatch footnotes =
				Dispatch.invoke(storyRanges, "Item", Dispatch.Method, new Object[]{new Variant(2)}, new int[1]).toDispatch();
			if (footnotes != null)
				processStoryRanges(footnotes, 2, tagNames);
		}
		catch (Exception e)
		{
		}

		// Text frames
		try
		{
			Dispatch textFrame =
				Dispatch.invoke(storyRanges, "Item", Dispatch.Method, new Object[]{new Variant(5)}, new int[1]).toDispatch();
			if (textFrame != null)
				processStoryRanges(textFrame, 5, tagNames);
		}
		catch (Exception e)
		{
		}

		// Headers and footers. They can be in multiple sections
		processHeadersFooters(activeDocument, tagNames);

		// Close the document
		Dispatch document =	wordApplication.getProperty("ActiveDocument").toDispatch();
		// The document is closed right after reading, leaving Word with no document open for the
		// next caller.
		Dispatch.invoke(document, "Close", Dispatch.Method, new Object[] { new Variant(0) }, new int[1]);

		return(tagNames);
	}

	// Parameter tagValues should contain WordTagValue objects
	public static void replaceTagValues
		(String canonicalFilePath, Vector tagValues, PrintOptions printOptions, ActiveXComponent wordApplication)
	{
		// Open the document
		Dispatch documents = wordApplication.getProperty("Documents").toDispatch();
		Object[] op1 = { canonicalFilePath };
		// Opening makes this file the active document, which the ActiveDocument and Selection
		// lookups below depend on.
		Dispatch.invoke(documents, "Open", Dispatch.Method, op1, new int[1]);

		// Get references to the document parts and the Selection property
		Dispatch activeDocument =
			wordApplication.getProperty("ActiveDocument").toDispatch();
		Dispatch storyRanges =
			Dispatch.get(activeDocument, "StoryRanges").toDispatch();
		Dispatch sections =
			Dispatch.get(activeDocument, "Sections").toDispatch();
		Dispatch selection = wordApplication.getProperty("Selection").toDispatch();

		// One Find object on the selection serves all main body tags; each processMainBody call
		// advances it to the next tag in document order.
		Dispatch find = Dispatch.get(selection, "Find").toDispatch();
		initialiseFind(find);

		// -1 means no skip marker is pending; otherwise it holds the selection position recorded
		// at the last SKIP_NEXT_SECTION marker.
		int skipStart = -1; // helper variable to process pagebreak markers

		// Marked table state: the rows from getTableValues, the 1-based column index recorded for
		// each first-row tag, and an iterator over the first row's values; all three are reset
		// once the table is finished.
		Vector markedTableValues = null;
		Vector markedTableColumns = null;
		Iterator markedTableIter = null;

		int sz = tagValues.size();
		for (int i = 0; i < sz; i++)
		{
			WordTagValue tv = (WordTagValue) tagValues.get(i);
			String replaceValue = null;
			DocEngineInstruction dis = null;

			// dob is non-null when getDataObjectResult yields a data object for this value; such
			// tags are blanked and the picture or document is inserted in their place.
			DataObject dob = Utils.getDataObjectResult(tv.m_tagValue);
			if (tv.m_tagValue instanceof DocEngineInstruction)
			{
				dis = (DocEngineInstruction) tv.m_tagValue;
				// start of a marked table
				if (dis.m_type == DocEngineInstruction.START_TABLE)
				{
					// The table values are looked up from position i onward in the tag list; when
					// there are none the tags that follow are treated as ordinary values.
					markedTableValues =
						DocumentEngineUtils.getTableValues(tagValues, i);
					if (markedTableValues != null)
					{
						markedTableColumns = new Vector();
						// The first row fills the tags that follow the start marker one by one;
						// the remaining rows are added later by insertMarkedTable.
						Vector firstRow = (Vector) markedTableValues.firstElement();
						markedTableIter = firstRow.iterator();
					}
				}
				replaceValue = "";
			}
			else if (dob != null)
			{
				replaceValue = "";
			}
			else if (tv.m_tagValue instanceof Vector)
			{
				replaceValue = "";
			}
			else if (markedTableIter != null)
			{
				// Once the first row runs out, further tags inside the table are blanked.
				Object o = null;
				if (markedTableIter.hasNext())
					o = markedTableIter.next();
				if (o instanceof DocEngineInstruction)
				{
					dis = (DocEngineInstruction) o;
					replaceValue = "";				
				}
				else
				{
					// Example: a first row of [Smith, 42] turns the next two tags into "Smith" and
					// "42".
					replaceValue = (o == null ? "" : o.toString());
				}
			}
			else
			{
				// Plain values are written using their toString form.
				replaceValue = tv.m_tagValue.toString();
			}

			// Header and footer entries carry story type -1, so they take the else branch and are
			// found through their section and header/footer index.
			if (tv.m_storyType == 1)
			{
			skipStart = processMainBody
				(dis, find, selection, dob, skipStart, replaceValue, wordApplication); 
			}
			else
			{
				if (tv.m_isHeader || tv.m_isFooter)
				{
					// For header/footer entries the next-range number holds the header/footer item
					// index (1, 2 or 3), which is why it is passed as the index here.
					replaceTagInHeaderFooter
						(sections, tv.m_sectionNmb, tv.m_nextRangeNmb, tv.m_isHeader, tv.m_isFooter, replaceValue);
				}
				else
				{
					replaceTagInStory(storyRanges, tv.m_storyType, tv.m_nextRangeNmb, replaceValue);
				}
			}
			// A Vector value closes the marked table: rows 1 onward are inserted below the first
			// row using the column indexes gathered so far, then the table state is cleared.
			if (tv.m_tagValue instanceof Vector && markedTableValues != null)
			{
				insertMarkedTable(markedTableValues,
					markedTableColumns, selection);
				markedTableIter = null;
				markedTableValues = null;
				markedTableColumns = null;
			}
			else if (markedTableIter != null && (dis == null ||
				dis.m_type == DocEngineInstruction.HTML_TEXT))
			{
				// Records which column the just-filled tag sits in, so insertMarkedTable can put
				// each later row value under the matching first-row cell.
				addMarkedTableColumn(markedTableColumns, selection);
			}
		}

		Dispatch document = wordApplication.getProperty("ActiveDocument").toDispatch();
		// Printing happens before the save, while the document is still open.
		if (printOptions != null)
		{
			print(document, wordApplication, printOptions);
		}

		// The file is saved in place, so callers read the filled document back from the same path.
		Dispatch.call(document, "Save");
		Dispatch.invoke(document, "Close", Dispatch.Method, new Object[] { new Variant(0) }, new int[1]);
	}
	
	/**
	 * Handles one main body tag: finds the next tag, writes its text or HTML, then acts on any
	 * data object or instruction at the collapsed selection; returns the skip start position
	 * carried on to the next call.
	 */
	private static int processMainBody
		(DocEngineInstruction dis, Dispatch find, Dispatch selection,
		 DataObject dob, int skipStart, String replaceValue, ActiveXComponent wordApplication)
	{
		// If no further tag is found nothing is written, but the data object or instruction below
		// is still handled at the current selection.
		if (Dispatch.call(find, "Execute").getBoolean() == true)
		{
			// rich text (HTML) value
			if (dis != null &&
				dis.m_type == DocEngineInstruction.HTML_TEXT)
			{
				insertHtml(selection, (String) dis.m_params);
			}
			else
			{
				// Now insert the value
				Dispatch.put(selection, "Text", new Variant(replaceValue));
			}
			// Collapsing the selection leaves a point rather than the replaced text, so later
			// inserts do not overwrite the value just written.
			Dispatch.invoke(selection, "Collapse", Dispatch.Method, new Object[] { new Variant(0)}, new int[1]);
		}

		if (dob != null)
		{
			// A data object takes precedence over an instruction.
			insertDocumentOrPicture(selection, dob);
		}
		else if (dis != null)
		{
			// Now see if we should handle the page break
			if (dis.m_type == DocEngineInstruction.SKIP_NEXT_SECTION)
			{
				// Remembers where the skipped content begins; nothing is deleted until a
				// SECTION_END marker arrives.
				skipStart = Dispatch.get(selection, "Start").getInt();
			}
			else if (dis.m_type == DocEngineInstruction.SECTION_END)
			{
				// Found end of page break. Now see if we an page break start
				if (skipStart != -1)
					deleteSection(skipStart, selection);
				// Example: a skip marker recorded at 120 and an end marker reached at 480 delete
				// positions 120 to 480; the start is then cleared so a later end marker without a
				// new skip marker deletes nothing.
				skipStart = -1;
			}
			else if (dis.m_type == DocEngineInstruction.PRINT_TABLE)
			{
				// Tables are inserted only when the instruction carries a TableToPrint; any other
				// parameter is ignored.
				if (dis.m_params instanceof DocEngineInstruction.TableToPrint)
				insertTable((DocEngineInstruction.TableToPrint) dis.m_params,
						wordApplication, selection);
			}
			else if (dis.m_type == DocEngineInstruction.PRINT_SUBDOCUMENTS)
			{
				// Report result is attached
				if (dis.m_params instanceof ReportResult)
				{
					ReportResult rr = (ReportResult) dis.m_params;

					// subdocuments are attached directly
					BinaryResource first = rr.getFirstReport();
					// An attached first report is used on its own; the server path is consulted
					// only when there is none.
					if (first != null)
					{
						insertSubdocument
							(first, wordApplication);
					}
					else
					{
						String serverPath = rr.getServerPath();
						if (serverPath != null)
						{
							// insert subdocuments from server path directly
							File[] files = (new File(serverPath)).listFiles();
							// listFiles returns null when the path is not a readable directory, in
							// which case no subdocument is inserted but the purge below still
							// runs.
							if (files != null)
							{
								for (int fk = 0; fk < files.length; fk++)
								{
									try
									{
										insertSubdocument
											(new BinaryResource(files[fk].getName(),
													FileUtils.readFile(files[fk].getPath())), wordApplication);
									}
									catch(Exception e)
									{
										// A file that cannot be read or inserted is logged and
										// skipped so the remaining files are still inserted.
										System.err.println("Unable to insert subdocument due to exception "
											+ e.getClass().getName() + " " + e.getMessage());
									}
								}
							}
							// remove directory as we don't need it anymore
							FileUtils.purgeDirectory(new File(serverPath), true);
						}
					}
				}

			}
		}
		// Callers must store this value and pass it back on the next call, since a skip can span
		// several tags.
		return(skipStart);
	}

	/**
	 * Prints once, then repeats PrintOut for extra copies: m_numCopies of 3 gives one print plus
	 * two loop passes; 0 or 1 gives one print.
	 */
	public static void print(Dispatch document, ActiveXComponent wordApplication, PrintOptions options)
	{
		if (options != null && options.m_printerName != null)
		{
			// The printer is chosen through the WordBasic object only when a printer name is
			// given; otherwise Word's current printer is used.
			Dispatch wordBasic = wordApplication.getProperty("WordBasic").toDispatch();
			Dispatch.invoke
				(wordBasic, "FilePrintSetup", Dispatch.Method, new Object[]{new Variant(options.m_printerName), new Variant(0), new Variant(0), new Variant(1)}, new int[1]);
		}

		Dispatch.invoke
			(document, "PrintOut", Dispatch.Method, new Object[]{new Variant(0)}, new int[1]);
		if (options != null && options.m_numCopies > 1)
		{
			for (int i = 1; i < options.m_numCopies; i++)
				Dispatch.invoke
					(document, "PrintOut", Dispatch.Method, new Object[]{new Variant(0)}, new int[1]);			
		}
	}

	//-------------------------------------------------------------------------
	// Internal helper functions
	//-------------------------------------------------------------------------
	public static void initialiseFind(Dispatch find)
	{
		// Resets formatting constraints so the search matches the tag text whatever its
		// formatting.
		Dispatch.call(find, "ClearFormatting");
		// In Word wildcard mode "<" and ">" are special characters, so they are escaped; the
		// pattern matches "<<", any text, then ">>".
		Dispatch.put(find, "" +
				"Text", "\\<\\<*\\>\\>");
		Dispatch.put(find, "MatchWildcards", new Variant(true));
		Dispatch.put(find, "Forward", new Variant(true));
		// 0 - stop at the end of the document
		Dispatch.put(find,"Wrap", new Variant(0));
	}
	
	/**
	 * Returns the text between the first "<<" and the next ">>": "<<Order.Date>>" gives
	 * "Order.Date"; input without both markers is returned unchanged.
	 */
	public static String stripTags(String srcStr)
	{
		int startIdx = srcStr.indexOf("<<");
		if (startIdx >= 0)
		{	
			int endIdx = srcStr.indexOf(">>", startIdx);
			if (endIdx > 0)
				return(new String(srcStr.substring(startIdx + 2, endIdx)));
		}
		return(srcStr);
	}

	/**
	 * Deletes from the recorded start to the current selection start, which is where the
	 * SECTION_END marker was just replaced, then collapses the selection.
	 */
	private static void deleteSection(long start, Dispatch selection)
	{
		int end = Dispatch.get(selection, "Start").getInt();
		Dispatch.put(selection, "Start", new Variant(start));
		Dispatch.put(selection, "End", new Variant(end));
		Dispatch.invoke(selection, "Delete", Dispatch.Method, new Object[] { new Variant(1), new Variant(1)}, new int[1]);		
		Dispatch.invoke(selection, "Collapse", Dispatch.Method, new Object[] { new Variant(0)}, new int[1]);		
	}

	/**
	 * Insert data object representing a picture or a document in the selection
	 * @param selection The selection in document
	 * @param dob The data object
	 */
	private static void insertDocumentOrPicture(Dispatch selection, DataObject dob)
	{
		// Types that are neither picture nor document types are ignored, and a failed save inserts
		// nothing.
		DOType type = dob.getType();
		if (EntityAttributeType.isPictureType(type))
		{
			// First save the file
			String filePath = saveDobFile(dob);
			if (filePath == null)
				return;

			Dispatch inlineShapes = Dispatch.get(selection, "InlineShapes").toDispatch();
			Dispatch.invoke(inlineShapes, "AddPicture", Dispatch.Method, new Object[] { new Variant(filePath), new Variant(false), new Variant(true) }, new int[1]);
		}
		else if (EntityAttributeType.isDocumentType(type))
		{
			// First save the file
			String filePath = saveDobFile(dob);
			if (filePath == null)
				return;

			// Files ending in ".doc", in any letter case, have their content inserted into the
			// text; other document files are embedded as OLE objects.
			if (filePath.toLowerCase().endsWith(".doc"))
			{
				Dispatch.invoke
					(selection, "InsertFile", Dispatch.Method,
					 new Object[] { new Variant(filePath), new Variant(""), new Variant(false), new Variant(false),  new Variant(false) }, new int[1]);
			}
			else
			{
				Dispatch inlineShapes = Dispatch.get(selection, "InlineShapes").toDispatch();
				Dispatch.invoke(inlineShapes, "AddOLEObject", Dispatch.Method, new Object[] { new Variant("Word.Document.8"), new Variant(filePath), new Variant(false), new Variant(false)}, new int[1]);
			}
		}
	}

	/**
	 * Static synchronized, so it shares the class monitor with the copy-and-paste block in
	 * insertSubdocument; two threads cannot replace each other's clipboard content between copy
	 * and paste.
	 */
	private static synchronized void insertHtml(Dispatch selection, String html)
	{
		// Null or empty HTML leaves the selection untouched.
		if (html == null || html.length() <= 0)
			return;

		copyHtmlToClipboard(html);	
		Dispatch.invoke(selection, "PasteAndFormat", Dispatch.Method, new Object[] {new Variant(0)}, new int[1]);
	}
	
	/**
	 * Puts the HTML on the system clipboard with HTML flavors only; no clipboard owner is
	 * registered.
	 */
	private static void copyHtmlToClipboard(String html)
	{
		Transferable t = new HtmlSelection(html);
		Toolkit.getDefaultToolkit().getSystemClipboard().setContents(t, null);
	}
	
	/** 
	 * Save file stored in the DOCDATA attribute of the data object
	 * to disk. The file name is obtained from the DOCTYPE attribute
	 * and the file is saved in the temp directory of the OS being used
	 * It returns the canonical path of the file .
	 * @param dob Data object containing the document/picture to be saved to disk
	 * @return Full path to the document/picture file or null in case of error.
	 */
	private static String saveDobFile(DataObject dob)
	{
		try
		{
			String fileName = (String) dob.getAttributeValue("DOCTYPE");
			if (fileName == null)
				return(null);
			byte[] data = (byte[]) dob.getAttributeValue("DOCDATA");
			if (data == null)
				return(null);
			String tempDir = FileUtils.getTempDirectory();
			// DOCTYPE is used as a file name, and resolveInDirectory rejects names that would land
			// outside the temp directory; the resulting IOException is logged and null is
			// returned.
			File file = resolveInDirectory(tempDir, fileName);
			FileUtils.writeFile(data, file.getPath());
			return(file.getPath());
		}
		catch(Exception e)
		{
			System.err.println("Exception saving document or picture data " +
				e.getClass().getName() + " " + e.getMessage());
		}
		return(null);
	}

	/**
	 * Both paths are made canonical so "." and ".." segments are resolved before the prefix check.
	 */
	private static File resolveInDirectory(String dirPath, String fileName) throws IOException
	{
		File base = new File(dirPath + "/").getCanonicalFile();
		File target = new File(dirPath + "/" + fileName).getCanonicalFile();
		String basePath = base.getPath();
		// The trailing separator keeps a sibling such as "/tmp/outx/a" from matching base
		// "/tmp/out".
		if (!basePath.endsWith(File.separator))
			basePath += File.separator;
		// Example: dirPath "/tmp/out" and fileName "../x.doc" resolve to "/tmp/x.doc", which lacks
		// the prefix "/tmp/out/" and is rejected; a name resolving to the directory itself is
		// rejected too.
		if (!target.getPath().startsWith(basePath))
			throw new IOException("File name " + fileName + " does not resolve inside directory " + dirPath);
		return(target);
	}

	/**
	 * Inserts a table of rowNmb by colNmb cells at the selection, writes bold column names into
	 * the first cells, then fills the data cell by cell.
	 */
	private static void insertTable(DocEngineInstruction.TableToPrint table, ActiveXComponent wordApplication, Dispatch selection)
	{
		int colNmb = table.m_colNames.size();
		int rowNmb = table.m_data.size();
		if (colNmb <= 0 || rowNmb <= 0)
			return;

		// Every row is checked before anything is inserted, so a ragged table is logged and leaves
		// the document unchanged.
		for (int i = 0; i < rowNmb; i++)
		{
			Vector row = (Vector) table.m_data.get(i);
			if (row.size() != colNmb)
			{
				System.err.println("The size of data not equal to number of columns in a table");
				return;
			}
		}

		Dispatch document = wordApplication.getProperty("ActiveDocument").toDispatch();
		Dispatch tables = Dispatch.get(document, "Tables").toDispatch();
		Dispatch range = Dispatch.get(selection, "Range").toDispatch();
		// The new table is anchored at the selection's range in the active document.
		Dispatch.invoke(tables, "Add", Dispatch.Method, new Object[]{range, new Variant(rowNmb), new Variant(colNmb), new Variant(1), new Variant(0)}, new int[1]);

		tables = Dispatch.get(selection, "Tables").toDispatch();

		// The table is taken from the selection, not from the document's table list, so the lookup
		// gets the table containing the selection.
		Dispatch selTable = Dispatch.invoke(tables, "Item", Dispatch.Method, new Object[]{new Variant(1)}, new int[1]).toDispatch();
		Dispatch.call(selTable, "Select");

		// Now insert table header (alignment 1 - centered)
		Dispatch paragraphFormat = Dispatch.get(selection, "ParagraphFormat").toDispatch();
		Dispatch.put(paragraphFormat, "Alignment", new Variant(1));
		Dispatch.invoke(selection, "HomeKey", Dispatch.Method, new Object[] {new Variant(5)}, new int[1]);
		Dispatch font = Dispatch.get(selection, "Font").toDispatch();
		// The selection's bold state is saved here and put back after filling, so text typed after
		// the table keeps its original formatting.
		Variant oldState = Dispatch.get(font, "Bold");

		// unit 12 - move by table cell
		for (int i = 0; i < colNmb; i++)
		{
			String columnText = (String) table.m_colNames.get(i);
			// The first column name is written without moving, so the loop relies on the selection
			// sitting in the first cell when it starts.
			if (i != 0)
				Dispatch.invoke(selection, "MoveRight", Dispatch.Method, new Object[] {new Variant(12)}, new int[1]);
			Dispatch.put(font, "Bold", new Variant(true));
			Dispatch.put(selection, "Text", new Variant(columnText));
		}

		// Now insert the inside data
		for (int i = 0; i < rowNmb; i++)
		{
			Vector row = (Vector) table.m_data.get(i);
			for (int j = 0; j < colNmb; j++)
			{
				String data = (String) row.get(j);
				// Every data cell is reached by moving one cell to the right from the previous
				// cell written.
				Dispatch.invoke(selection, "MoveRight", Dispatch.Method, new Object[] {new Variant(12)}, new int[1]);
				Dispatch.put(font, "Bold", new Variant(false));
				Dispatch.put(selection, "Text", new Variant(data));
			}
		}

		Dispatch.put(font, "Bold", oldState);
		Dispatch.invoke(selection, "Collapse", Dispatch.Method, new Object[] { new Variant(0)}, new int[1]);		
	}

	/**
	 * Row 0 was already written through the tags in the document, so only rows 1 onward are added,
	 * each inserted below the previous one.
	 */
	private static void insertMarkedTable
		(Vector tableValues, Vector columnNumbers, Dispatch selection)
	{
		int sz = tableValues.size();
		for (int i = 1; i < sz; i++)
		{
			Vector row = (Vector) tableValues.get(i);
			insertTableRow(row, columnNumbers, selection);
		}
		Dispatch.invoke(selection, "Collapse", Dispatch.Method, new Object[] { new Variant(0)}, new int[1]);
	}

	/**
	 * Adds one row below the selection and writes each value into the column recorded for the
	 * matching first-row tag.
	 */
	private static void insertTableRow
		(Vector row, Vector columnNumbers, Dispatch selection)
	{
		Dispatch.invoke(selection, "InsertRowsBelow", Dispatch.Method, new Object[] {new Variant(1)}, new int[1]);
		int curColNmb = 1;
		Dispatch.invoke(selection, "MoveRight", Dispatch.Method, new Object[] {new Variant(12)}, new int[1]);
		int sz = row.size();
		for (int i = 0; i < sz; i++)
		{
			Object o = row.get(i);
			// columnNumbers must hold an entry for each value in the row; a shorter list makes
			// Vector.get throw.
			Integer colNmb = (Integer) columnNumbers.get(i);
			if (colNmb.intValue() != 1)
			{
				// Moves by the gap between the target column and the current one: with recorded
				// columns [1, 3] the first value stays in column 1 and the second moves two cells
				// right.
				Dispatch.invoke(selection, "MoveRight", Dispatch.Method, new Object[] {new Variant(12), new Variant(colNmb.intValue() - curColNmb)}, new int[1]);
				curColNmb = colNmb.intValue();
			}

			// Instruction values are written only when they carry HTML; other instruction types
			// leave the cell empty.
			if (o instanceof DocEngineInstruction)
			{
				DocEngineInstruction dis = (DocEngineInstruction) o;
				if (dis.m_type == DocEngineInstruction.HTML_TEXT)
				{
					insertHtml(selection, (String) dis.m_params);
				}				
			}
			else
			{
				Dispatch.put(selection, "Text", new Variant(o == null ? "" : o.toString()));
			}
		}
	}

	// Records the column index of the cell at the current selection
	private static void addMarkedTableColumn(Vector columns, Dispatch selection)
	{
		Dispatch cells = Dispatch.get(selection, "Cells").toDispatch();
		Dispatch cell = Dispatch.invoke(cells, "Item", Dispatch.Method, new Object[]{new Variant(1)}, new int[1]).toDispatch();
		// Cells.Item(1) is the cell holding the selection, and its ColumnIndex is 1-based.
		int colNmb = Dispatch.get(cell, "ColumnIndex").getInt();
		columns.add(new Integer(colNmb));
	}

	/**
	 * Writes the resource to a temp ".doc" file, inserts it, then deletes the file; any failure is
	 * logged so the rest of the report still runs.
	 */
	private static void insertSubdocument
		(BinaryResource subdoc, ActiveXComponent wordApplication)
	{
		try
		{
			File tempFile = File.createTempFile("subdoc", ".doc");
			byte[] data = subdoc.getData();
			if (data == null)
				return;
			FileUtils.writeFile(data, tempFile.getPath());
			insertSubdocument(tempFile, wordApplication);
			tempFile.delete();
		}
		catch(Exception e)
		{
			System.err.println("Exception inserting document " +
				e.getClass().getName() + " " + e.getMessage());
			e.printStackTrace();
		}
	}

	/**
	 * Opens the file as a second document, copies its whole content and pastes it at the selection
	 * of the document that becomes active once the subdocument closes.
	 */
	public static void insertSubdocument
		(File file, ActiveXComponent wordApplication) throws Exception
	{
		Dispatch documents = wordApplication.getProperty("Documents").toDispatch();
		Object[] op1 = { file.getCanonicalPath() };
		// Opening makes the subdocument active, so the Selection read next belongs to it.
		Dispatch.invoke(documents, "Open", Dispatch.Method, op1, new int[1]);
		Dispatch tempSelection = wordApplication.getProperty("Selection").toDispatch();
		Dispatch.call(tempSelection, "WholeStory");
		Dispatch selRange = Dispatch.get(tempSelection, "Range").toDispatch();
		// A range of one character or less is treated as empty: a range from 0 to 1 fails the test
		// and the file is closed without inserting.
		if (Dispatch.get(selRange, "Start").getInt() + 1 < Dispatch.get(selRange, "End").getInt())
		{
			// Document is not empty
			// Check if we need to shrink the selection
			Dispatch paragraphs = Dispatch.get(tempSelection, "Paragraphs").toDispatch();
			Dispatch lastParagraph = Dispatch.get(paragraphs, "Last").toDispatch();
			Dispatch lastRange = Dispatch.get(lastParagraph, "Range").toDispatch();
			// When the last paragraph holds only its paragraph mark, the selection is shrunk by
			// one unit to the left before copying.
			if (Dispatch.get(lastRange, "Start").getInt() == Dispatch.get(lastRange, "End").getInt() - 1)
				Dispatch.invoke(tempSelection, "MoveLeft", Dispatch.Method, new Object[] { new Variant(1), new Variant(1), new Variant(1) }, new int[1]);

			// Uses the same monitor as insertHtml, so the clipboard keeps this content from copy
			// until paste.
			synchronized (MSWordEngineClient.class)
			{
				Dispatch.call(tempSelection, "Copy");
				Dispatch document =	wordApplication.getProperty("ActiveDocument").toDispatch();
				Dispatch.invoke(document, "Close", Dispatch.Method, new Object[] { new Variant(0) }, new int[1]);
				// After closing the subdocument, Word's active document is taken as the one being
				// filled, which is where the paste lands.
				document =	wordApplication.getProperty("ActiveDocument").toDispatch();
				Dispatch selection = wordApplication.getProperty("Selection").toDispatch();
				Dispatch.call(selection, "Paste");
				Dispatch.invoke(selection, "Collapse", Dispatch.Method, new Object[] { new Variant(0)}, new int[1]);		
			}
		}
		else
		{
			Dispatch document =	wordApplication.getProperty("ActiveDocument").toDispatch();
			Dispatch.invoke(document, "Close", Dispatch.Method, new Object[] { new Variant(0) }, new int[1]);
		}
	}

	/**
	 * Sections are numbered from 1; each section's headers are scanned before its footers.
	 */
	private static void processHeadersFooters(Dispatch activeDocument, Vector tagNames)
	{
		Dispatch sections = Dispatch.get(activeDocument, "Sections").toDispatch();
		int count = Dispatch.get(sections, "Count").getInt();
		// Lookup failures for a section's headers or footers are swallowed, so the other sections
		// are still scanned.
		for (int i = 1; i <= count; i++)
		{
			Dispatch section = Dispatch.invoke(sections, "Item", Dispatch.Method, new Object[]{new Variant(i)}, new int[1]).toDispatch();

			// Headers
			Dispatch headers = null, footers = null;
			try
			{
				headers = Dispatch.get(section, "Headers").toDispatch();
			}
			catch (Exception e)
			{
			}

			if (headers != null)
				processHeadersOrFooters(headers, i, true, false, tagNames);

			try
			{
				footers = Dispatch.get(section, "Footers").toDispatch();
			}
			catch (Exception e)
			{
			}

			if (footers != null)
				processHeadersOrFooters(footers, i, false, true, tagNames);
		}
	}

	/**
	 * Scans items 1, 2 and 3 of a header or footer collection; each one found is recorded with
	 * story type -1 and its item number in the next-range field.
	 */
	private static void processHeadersOrFooters
		(Dispatch headersFooters, int sectionNmb, boolean isHeader, boolean isFooter, Vector tagNames)
	{
		// Primary header/footer
		try
		{
			Dispatch primaryHF = Dispatch.invoke(headersFooters, "Item", Dispatch.Method, new Object[]{new Variant(1)}, new int[1]).toDispatch();
			if (primaryHF != null)
			{
				// A failure on one item does not stop the scan of the other two.
				processRange(Dispatch.get(primaryHF, "Range").toDispatch(), -1, 1, sectionNmb, isHeader, isFooter, tagNames);
			}
		}
		catch (Exception e)
		{
		}

		// First page header/footer
		try
		{
			Dispatch firstPageHF = Dispatch.invoke(headersFooters, "Item", Dispatch.Method, new Object[]{new Variant(2)}, new int[1]).toDispatch();
			if (firstPageHF != null)
			{
				processRange(Dispatch.get(firstPageHF, "Range").toDispatch(), -1, 2, sectionNmb, isHeader, isFooter, tagNames);
			}
		}
		catch (Exception e)
		{
		}

		// Even page header/footer
		try
		{
			Dispatch evenPageHF = Dispatch.invoke(headersFooters, "Item", Dispatch.Method, new Object[]{new Variant(3)}, new int[1]).toDispatch();
			if (evenPageHF != null)
			{
				processRange(Dispatch.get(evenPageHF, "Range").toDispatch(), -1, 3, sectionNmb, isHeader, isFooter, tagNames);
			}
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * The first range of a story is recorded with range number -1 and each following linked range
	 * with 0, 1, 2 and so on; replaceTagInStory walks the same links using these numbers.
	 */
	private static void processStoryRanges
		(Dispatch storyRange, int storyType, Vector tagNames)
	{
		processRange(storyRange, storyType, -1, -1, false, false, tagNames);

		// Follow the next story ranges one by one until there is no next range
		// or processing a range fails. Each range gets its serial number.
		int i = 0;
		while (true)
		{
			storyRange = Dispatch.get(storyRange, "NextStoryRange").toDispatch();
			if (storyRange == null)
				return;
			try
			{
				// A failure while scanning a linked range ends the walk for this story without
				// error.
				processRange(storyRange, storyType, i++, -1, false, false, tagNames);
			}
			catch (Exception e)
			{
				return;
			}
		}
	}

	/**
	 * Adds a WordTagInfo for each tag found in the range; after each successful Execute the range
	 * covers just the match, so its Text is the tag.
	 */
	private static void processRange
		(Dispatch range, int storyType, int nextRangeNmb, int sectionNmb, boolean isHeader, boolean isFooter, Vector tagNames)
	{
		// Get the "Find" object
		Dispatch rangeFind = Dispatch.get(range, "Find").toDispatch();

		initialiseFind(rangeFind);

		while (Dispatch.call(rangeFind, "Execute").getBoolean() == true)
		{
			// Get the "Text" property of the range object
			String tagText = Dispatch.get(range, "Text").getString();
			tagNames.add(new WordTagInfo(stripTags(tagText), storyType, nextRangeNmb, sectionNmb, isHeader, isFooter));
		}
	}
	
	/**
	 * Replaces a tag in one header or footer, identified by 1-based section number and item index;
	 * errors are logged rather than thrown, so one bad entry does not stop the other replacements.
	 */
	private static void replaceTagInHeaderFooter
		(Dispatch sections, int sectionNmb, int hfNmb, boolean isHeader, boolean isFooter, String replaceValue)
	{
		int count = Dispatch.get(sections, "Count").getInt();
		// A section number outside 0 to Count is logged and skipped.
		if (sectionNmb >= 0 && sectionNmb <= count)
		{
			try
			{
				Dispatch section = Dispatch.invoke(sections, "Item", Dispatch.Method, new Object[]{new Variant(sectionNmb)}, new int[1]).toDispatch();
				Dispatch headersFooters = null;
				if (isHeader)
					headersFooters = Dispatch.get(section, "Headers").toDispatch();
				else
					headersFooters = Dispatch.get(section, "Footers").toDispatch();
				if (headersFooters != null)
				{
					Dispatch headerFooter = Dispatch.invoke(headersFooters, "Item", Dispatch.Method, new Object[]{new Variant(hfNmb)}, new int[1]).toDispatch();
					replaceInRange(Dispatch.get(headerFooter, "Range").toDispatch(), replaceValue);
				}
			}
			catch(Exception e)
			{
				System.err.println("Exception replacing in section " +
					e.getMessage());
			}
		}
		else
			System.err.println("Invalid section number " + sectionNmb);
	}
	
	/**
	 * Locates the story range by type and link number and replaces a tag in it; failures are
	 * logged and the value is dropped.
	 */
	private static void replaceTagInStory
		(Dispatch storyRanges, int storyType, int nextRangeNmb, String replaceValue)
	{
		try
		{
			Dispatch storyRange =
				Dispatch.invoke(storyRanges, "Item", Dispatch.Method, new Object[]{new Variant(storyType)}, new int[1]).toDispatch();
			if (storyRange == null)
				return;
			if (nextRangeNmb != -1)
			{
				// Follows nextRangeNmb + 1 links: number 0 reaches the second range, matching the
				// numbering used by processStoryRanges; -1 stays on the first range.
				for (int i = 0; i <= nextRangeNmb; i++)
				{
					try
					{
						storyRange = Dispatch.get(storyRange, "NextStoryRange").toDispatch();
						if (storyRange == null)
							return;
					}
					catch(Exception e)
					{
						System.err.println("Unable to find story range to replace tag value " +
							e.getMessage());
						return;
					}
				}
			}
			replaceInRange(storyRange, replaceValue);
		}
		catch(Exception e)
		{
			System.err.println("Exception replacing in story " +
				e.getMessage());
		}
	}

	/**
	 * Uses the same escaped wildcard pattern as initialiseFind, passed positionally to
	 * Find.Execute together with replaceValue as the replacement text.
	 */
	private static void replaceInRange(Dispatch range, String replaceValue)
	{
		Dispatch find = Dispatch.get(range, "Find").toDispatch();
		Dispatch replacement = Dispatch.get(find, "Replacement").toDispatch();
		Dispatch.call(find, "ClearFormatting");
		Dispatch.call(replacement, "ClearFormatting");
		Dispatch.invoke(find, "Execute", Dispatch.Method,
				new Object[]{
				new Variant("\\<\\<*\\>\\>"),
				new Variant(false),
				new Variant(false),
				new Variant(true),
				new Variant(false),
				new Variant(false),
				new Variant(true),
				new Variant(0),
				new Variant(false),
				new Variant(replaceValue),
				new Variant(1),
				new Variant(false),
				new Variant(false),
				new Variant(false),
				new Variant(false)}, new int[1]);
	}

	// Helper class used to store information about tags found in mail merge document
	public static class WordTagInfo
	{
		/**
		 * Tag text with the "<<" and ">>" markers removed by stripTags.
		 */
		public String m_tagContents;
		// 1 - Main story
		// 2 - Footnotes
		// 3 - Endnotes
		// 5 - text frames
		public int m_storyType; 

		/**
		 * For header and footer entries this holds the header/footer item index (1 to 3) and the
		 * story type is -1; for other stories -1 marks the first range and 0 upward marks each
		 * following linked range.
		 */
		public int m_nextRangeNmb; // used with all storyTypes except main story
		/**
		 * 1-based section number for header and footer entries, -1 for all other stories.
		 */
		public int m_sectionNmb; // used with all headers and footers
		public boolean m_isHeader; // used with all headers and footers
		public boolean m_isFooter; // used with all headers and footers

		public WordTagInfo(String contents, int storyType, int nextRangeNmb,
			int sectionNmb, boolean isHeader, boolean isFooter)
		{
			m_tagContents = contents;
			m_storyType = storyType;
			m_nextRangeNmb = nextRangeNmb;
			m_sectionNmb = sectionNmb;
			m_isHeader = isHeader;
			m_isFooter = isFooter;
		}
	}

	// Helper class used to store information about tag values in mail merge document
	public static class WordTagValue
	{
		/**
		 * Value that replaces the tag: plain values are written as text, while
		 * DocEngineInstruction, DataObject and Vector values are blanked and handled by
		 * replaceTagValues and processMainBody.
		 */
		public Object m_tagValue;
		// 1 - Main story
		// 2 - Footnotes
		// 3 - Endnotes
		// 5 - text frames
		public int m_storyType; 

		public int m_nextRangeNmb;
		public int m_sectionNmb; // used with all headers and footers
		public boolean m_isHeader; // used with all headers and footers
		public boolean m_isFooter; // used with all headers and footers

		public WordTagValue(Object value, int storyType, int nextRangeNmb,
			int sectionNmb, boolean isHeader, boolean isFooter)
		{
			m_tagValue = value;
			m_storyType = storyType;
			m_nextRangeNmb = nextRangeNmb;
			m_sectionNmb = sectionNmb;
			m_isHeader = isHeader;
			m_isFooter = isFooter;
		}
	}
	
	/**
	 * Clipboard content that offers one HTML string as a String, a Reader or an InputStream, so
	 * Word can paste it as formatted text.
	 */
	private static class HtmlSelection implements Transferable
	{
		/**
		 * Built once per class load; a flavor whose representation class cannot be loaded is
		 * reported and left out of the list.
		 */
		private static ArrayList s_htmlFlavors = new ArrayList();
		static
		{
			try
			{
				s_htmlFlavors.add(new DataFlavor("text/html;class=java.lang.String"));
				s_htmlFlavors.add(new DataFlavor("text/html;class=java.io.Reader"));
				s_htmlFlavors.add(new DataFlavor("text/html;charset=unicode;class=java.io.InputStream"));
			}
			catch (ClassNotFoundException ex)
			{
				ex.printStackTrace();
			}
		}

		private String html;

		public HtmlSelection(String html)
		{
			this.html = html;
		}

		public DataFlavor[] getTransferDataFlavors()
		{
			return (DataFlavor[]) s_htmlFlavors.toArray
				(new DataFlavor[s_htmlFlavors.size()]); 
		}

		public boolean isDataFlavorSupported(DataFlavor flavor)
		{
			return(s_htmlFlavors.contains(flavor));
		}

		public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException
		{
			// The choice depends only on the flavor's representation class, so any requested
			// flavor that is a String, Reader or InputStream gets the same HTML text.
			if (String.class.equals(flavor.getRepresentationClass()))
			{
				return html;
			}
			else if (Reader.class.equals(flavor.getRepresentationClass()))
			{
				return new StringReader(html);
			}
			else if (InputStream.class.equals(flavor.getRepresentationClass()))
			{
				return new StringBufferInputStream(html);
			}
			throw new UnsupportedFlavorException(flavor);
		}
	}
}
