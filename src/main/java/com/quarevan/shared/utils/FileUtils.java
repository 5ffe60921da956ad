package com.quarevan.shared.utils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Iterator;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Static helpers for copying, reading, writing, zipping and deleting files. Text methods without a
 * code page use the platform default charset.
 */
public class FileUtils
{
	//-----------------------------------------------------------------------------------------------------------------
	/**
	 * Copy the source file to the destinationFile
	 * 
	 * @param destFilePath
	 * @param srcFilePath
	 * @throws IOException
	 */
	public static void copyFile(String destFilePath, String srcFilePath) throws IOException
	{
		// The destination comes first and the source second. The helper closes the opened stream
		// even when the copy fails.
		copyFile (new FileInputStream (srcFilePath), destFilePath);
	}

	//-----------------------------------------------------------------------------------------------------------------
	/**
	 * Copy a file from a resource.
	 * 
	 * @param resName
	 * @param resOwner
	 * @param destDir
	 * @throws IOException
	 */
	public static void copyFileFromResource (String resName, Class resOwner, String destDir) throws IOException
	{
		if (resName == null || resName.length() == 0)
		{
			throw new IOException ("Null or zero length resource name");
		}
		// The destination name is the part after the last '/', so "templates/a.xml" is written as
		// "a.xml". A trailing '/' is rejected because that part would be empty.
		String destName = resName;
		int index = resName.lastIndexOf ("/");
		if (index >= 0)
		{
			if (index == resName.length() - 1)
			{
				throw new IOException ("Invalid resource file name: '" + resName + "'");
			}
			destName = resName.substring (index + 1);
		}

		copyFileFromResource (resName, resOwner, destDir, destName);
	}

	//-----------------------------------------------------------------------------------------------------------------
	/**
	 * Copy a resource file to a destination file.
	 * 
	 * @param resName
	 * @param resOwner
	 * @param destDir
	 * @param destName
	 * @throws IOException
	 */
	public static void copyFileFromResource (String resName, Class resOwner, String destDir, String destName)
			throws IOException
	{
        // A name without a leading '/' is looked up relative to the package of resOwner.
        InputStream is = resOwner.getResourceAsStream (resName);
		if (is == null)
		{
			throw new IOException ("Unable to get resource to copy: '" + resName + "'");
		}

		// The destination directory must already exist. Only the file itself is created or
		// overwritten.
		copyFile (is, destDir + "/" + destName);
	}


	//-----------------------------------------------------------------------------------------------------------------
	/**
	 * Delete all files in a diretory.  The purge might not be completed if there are problems deleting individual files.
	 *  
	 * @param directory - directory to delete files from
	 * @param deleteDirectory - if true, try to delete the directory after purge
	 */
	public static void purgeDirectory (File directory, boolean deleteDirectory)
	{
		// A missing directory is a no-op. Failed deletes are not reported. The final delete of the
		// directory itself only succeeds if it ended up empty.
		if (!directory.exists())
		{
			return;
		}
		
		File[] files = directory.listFiles();
		if (files != null)
		{
			for (int i = 0; i < files.length; i++)
			{
				deleteFile (files[i]);
			}
		}
		
		if (deleteDirectory)
		{
			directory.delete();
		}
	}

	//-----------------------------------------------------------------------------------------------------------------
	/**
	 * Copy the files in the source directory to the destination directory.
	 * Copy all sub-directories and files.
	 * 
	 * @param destDirPath
	 * @param srcDirPath
	 * @throws IOException
	 */
	public static void copyDirectory(String destDirPath, String srcDirPath) throws IOException
	{
		// mkdir creates only the last level, so the parent of destDirPath must already exist.
		File destDir = new File(destDirPath);
		if (!destDir.exists())
		{
			if (!destDir.mkdir())
				throw new IOException("Unable to create copy directory " + destDir);
		}
		File srcDir = new File(srcDirPath);

		// If srcDirPath is not a readable directory, listFiles returns null and nothing is copied,
		// without an exception.
		File[] srcFiles = srcDir.listFiles();
		if (srcFiles != null)
		{
			for (int i = 0; i < srcFiles.length; i++)
			{
				copyFileOrDirectory(destDirPath, srcFiles[i]);
			}
		}
	}

	//-----------------------------------------------------------------------------------------------------------------
	/**
	 * Write a file
	 * 
	 * @param data
	 * @param destinationFile
	 * @throws IOException
	 */
	public static void writeFile(byte[] data, String destinationFile) throws IOException
	{
		FileOutputStream destFileStream = null;

		try
		{
			// Any existing file is removed and recreated first. The results of delete and
			// createNewFile are not checked, and the output stream truncates the file either way.
			File file = new File(destinationFile);
			if (file.exists())
			{
				file.delete();
			}
			file.createNewFile();
			destFileStream = new FileOutputStream(destinationFile);
			
			destFileStream.write(data);
		} finally
		{
			// Errors on close are swallowed so they never hide an exception thrown by the write.
			try
			{
				if (destFileStream != null)
				{
					destFileStream.close();
				}
			} catch (Exception e)
			{
			}
		}
	}
	

	//-----------------------------------------------------------------------------------------------------------------
	/**
	 * Write a text file
	 * 
	 * @param text
	 * @param destinationFile
	 * @throws IOException
	 */
	public static void writeTextFile(String text, String destinationFile) throws IOException
	{
		writeTextFile (text, new File (destinationFile));
	}
	
	//-----------------------------------------------------------------------------------------------------------------
	/**
	 * Write a text file
	 * 
	 * @param text
	 * @param destinationFile
	 * @throws IOException
	 */
	public static void writeTextFile(String text, File destinationFile) throws IOException
	{
		FileWriter destFileStream = null;

		try
		{
			if (destinationFile.exists())
			{
				destinationFile.delete();
			}
			
			// FileWriter encodes with the platform default charset. Use the codePage overload for
			// a fixed encoding.
			destFileStream = new FileWriter (destinationFile.getPath());
			
			destFileStream.write(text);
		} finally
		{
			try
			{
				if (destFileStream != null)
				{
					destFileStream.close();
				}
			} catch (Exception e)
			{
			}
		}
	}
	

	//-----------------------------------------------------------------------------------------------------------------
	/**
	 * Write a text file
	 * 
	 * @param text
	 * @param destinationFile
	 * @param codePage
	 * @throws IOException
	 */
	public static void writeTextFile(String text, File destinationFile, String codePage) throws IOException
	{
		OutputStreamWriter destFileStream = null;
		FileOutputStream fos = null;

		try
		{
			if (destinationFile.exists())
			{
				destinationFile.delete();
			}
			
			fos = new FileOutputStream (destinationFile);
			// An unknown codePage throws UnsupportedEncodingException here, after any old file has
			// already been deleted.
			destFileStream = new OutputStreamWriter (fos, codePage);
			
			destFileStream.write(text);
		} finally
		{
			try
			{
				if (destFileStream != null)
				{
					// Closing the writer also closes fos, so the second close has no further
					// effect.
					destFileStream.close();
				}
				
				if (fos != null)
				{
					fos.close();
				}
			} catch (Exception e)
			{
			}
		}
	}

	//-----------------------------------------------------------------------------------------------------------------
	/**
	 * Read a binary file into a byte array.
	 * 
	 * @param sourceFile
	 * @return
	 * @throws IOException
	 */
	public static byte[] readFile(String sourceFile) throws IOException
	{
		FileInputStream srcFileStream = null;

		try
		{
			srcFileStream = new FileInputStream (sourceFile);
			return readStream (srcFileStream);
		} finally
		{
			try
			{
				if (srcFileStream != null)
				{
					srcFileStream.close();
				}
			} catch (Exception e)
			{
			}
		}
	}
	
	
	//-----------------------------------------------------------------------------------------------------------------
	/**
	 * Read a binary stream into a byte array.
	 * 
	 * @param stream
	 * @return
	 * @throws IOException
	 */
	public static byte[] readStream(InputStream stream) throws IOException
	{
		ByteArrayOutputStream baos = null;
		
    	try
		{
    		baos = new ByteArrayOutputStream();
    		
			// The caller's stream is read to its end but not closed here. An empty stream gives an
			// empty array.
			byte[] buffer = new byte[10000];
			int ln = 0;

    		while ((ln = stream.read (buffer)) > 0)
			{
				baos.write (buffer, 0, ln);
			}
			
			baos.flush();

			return baos.toByteArray();

		} finally
		{
			try
			{
				if (baos != null)
				{
					baos.close();
				}
			} catch (Exception e)
			{
			}
		}
	}
	

	//-----------------------------------------------------------------------------------------------------------------
	/**
	 * Read a text file into a string.
	 * 
	 * @param sourceFile
	 * @return
	 * @throws IOException
	 */
	public static String readTextFile(String sourceFile) throws IOException
	{
		FileReader srcFileStream = null;
		StringWriter writer = null;

		try
		{
			srcFileStream = new FileReader(sourceFile);
			writer = new StringWriter();
			
			char[] buffer = new char[10000];
			int ln = 0;

			while ((ln = srcFileStream.read(buffer)) > 0)
			{
				writer.write (buffer, 0, ln);
			}
			
			writer.flush();

			return writer.toString();

		} finally
		{
			try
			{
				if (srcFileStream != null)
				{
					srcFileStream.close();
				}
				
				if (writer != null)
				{
					writer.close ();
				}
			} catch (Exception e)
			{
			}
		}
	}

	//-----------------------------------------------------------------------------------------------------------------
	/**
	 * Read a text file into a string.
	 * 
	 * @param sourceFile
	 * @param codePage
	 * @return
	 * @throws IOException
	 */
	public static String readTextFile(String sourceFile, String codePage) throws IOException
	{
		InputStreamReader srcFileStream = null;
		StringWriter writer = null;

		try
		{
			FileInputStream fis = new FileInputStream (sourceFile);
			try
			{
				srcFileStream = new InputStreamReader (fis, codePage);
			} catch (IOException e)
			{
				try
				{
					fis.close();
				} catch (Exception ce)
				{
				}
				throw e;
			}
			writer = new StringWriter();
			
			char[] buffer = new char[10000];
			int ln = 0;

			while ((ln = srcFileStream.read(buffer)) > 0)
			{
				writer.write (buffer, 0, ln);
			}
			
			writer.flush();

			return writer.toString();

		} finally
		{
			try
			{
				if (srcFileStream != null)
				{
					srcFileStream.close();
				}
				
				if (writer != null)
				{
					writer.close ();
				}
			} catch (Exception e)
			{
			}
		}
	}

	//-----------------------------------------------------------------------------------------------------------------
	/**
	 * Read a text stream into a string.
	 * 
	 * @param is
	 * @return
	 * @throws IOException
	 */
	public static String readTextFile(InputStream is) throws IOException
	{
		InputStreamReader srcFileStream = null;
		StringWriter writer = null;

		try
		{
			// Decodes with the platform default charset. Closing this reader also closes the
			// caller's stream.
			srcFileStream = new InputStreamReader (is);
			writer = new StringWriter();
			
			char[] buffer = new char[10000];
			int ln = 0;

			while ((ln = srcFileStream.read(buffer)) > 0)
			{
				writer.write (buffer, 0, ln);
			}
			
			writer.flush();

			return writer.toString();

		} finally
		{
			try
			{
				if (srcFileStream != null)
				{
					srcFileStream.close();
				}
				
				if (writer != null)
				{
					writer.close ();
				}
			} catch (Exception e)
			{
			}
		}
	}

	//-----------------------------------------------------------------------------------------------------------------
	/**
	 * Get the system temporary directory
	 * 
	 * @return
	 */
	public static String getTempDirectory()
	{
		String tempDir = System.getProperty("java.io.tmpdir");

		// Fallback: create a temp file to learn the directory it lands in, then remove it. Returns
		// null if even that fails.
		if (tempDir == null)
		{
			try
			{
				File tempFile = File.createTempFile("tmp", null);
				tempDir = tempFile.getParent();
				tempFile.delete();
				return tempDir;
			} catch (Exception e)
			{
				e.printStackTrace();
				return null;
			}
		} else
		{
			return tempDir;
		}
	}

	//-----------------------------------------------------------------------------------------------------------------
	/**
	 * Add the Vector of string as a script to a text file.  
	 * 
	 * @param destinationFile
	 * @param script
	 * @throws Exception
	 */
	public static void addScriptToTextFile(File destinationFile, Vector script)
		throws Exception
	{
		BufferedReader fileReader = null;
		try
		{
			// The file must exist, otherwise FileNotFoundException is thrown before anything is
			// written.
			fileReader = new BufferedReader(new FileReader(destinationFile));
			String dataString = null;
			while ((dataString = fileReader.readLine()) != null)
			{
				// The file's lines are appended after the caller's lines, so the rewritten file
				// holds the script first and the old contents after it. The caller's Vector is
				// changed in place, and every element must be a String.
				script.add(dataString);
			}
		} finally
		{
			if (fileReader != null)
			{
				try
				{
					fileReader.close();
				} catch (Exception e)
				{
				}
			}
		}

		PrintWriter writer = null;
		try
		{
			// The file is rewritten from the start, and each line ends with the platform line
			// separator.
			writer = new PrintWriter(new BufferedWriter(new FileWriter(destinationFile)));
	
			Iterator iter = script.iterator();
			String line;
			while (iter.hasNext())
			{
				line = (String)iter.next();
				writer.println(line);
			}
		} finally
		{
			if (writer != null)
			{
				writer.close();
			}
		}
	}

	//-----------------------------------------------------------------------------------------------------------------
	/**
	 * Zip the contents of a folder  
	 * 
	 * @param folder
	 * @return
	 * @throws Exception
	 */
	public static byte[] zipFolder (String folder) throws Exception
	{
		ByteArrayOutputStream baos = null;
		ZipOutputStream zos = null;
		
		try
		{
			// The whole archive, and each file added to it, is held in memory.
			baos = new ByteArrayOutputStream();
			zos = new ZipOutputStream (baos);
			
			File folderFile = new File (folder);
			
			// Entry names are rooted at the folder's own name: "/data/out" holding "a.txt" and
			// "sub/b.txt" gives "out/a.txt" and "out/sub/b.txt". Empty directories get no entry.
			zipFolderRec (folderFile, folderFile.getName(), zos);

			// finish writes the zip's central directory. Without it the returned bytes would not
			// be a complete archive.
			zos.finish();
			
			return baos.toByteArray();
		}
		finally
		{
			if (zos != null)
			{
				// Closing zos also closes baos, which makes the second close a no-op.
				zos.close();
			}
			if (baos != null)
			{
				baos.close();
			}
		}
	}
	 
	//-----------------------------------------------------------------------------------------------------------------
	/**
	 * Recurse through a directory and add the files to a zip stream.  
	 * 
	 * @param file
	 * @param zipPath
	 * @param zos
	 * @throws Exception
	 */
	private static void zipFolderRec (File file, String zipPath, ZipOutputStream zos) throws Exception
	{
		File[] files = file.listFiles();
		
		if (files != null)
		{
    		for (int i = 0; i < files.length; i++)
    		{
    			if (files[i].isDirectory())
    			{
    				zipFolderRec (files[i], zipPath + "/" + files[i].getName(), zos);
    			}
    			else
    			{
    				String filePath = files[i].getPath();
    
    				// Entry names always use '/', whatever the platform separator.
    				ZipEntry entry = new ZipEntry (zipPath + "/" + files[i].getName());
    
    				zos.putNextEntry(entry);
    
    				// read the bytes from the file
    				byte[] data = readFile (filePath);
    
    				// Write the data.
    				zos.write (data);
    
    				// Complete the entry.
    				zos.closeEntry();
    			}
            }
    	}
	}

    //-----------------------------------------------------------------------------------------------------------------
	/**
	 * Convert a string to a suitable file name by replacing ':', '#' and ' ' with '_'  
	 * 
	 * @param fileName
	 * @return
	 */
	public static String convertToSuitableFileName (String fileName)
	{
		// Replace the "illegal" file name characters by an '_'
		String newStr = fileName.replace (':', '_');
		// Only ':', '#' and ' ' are replaced, so "C:my file#1" becomes "C_my_file_1". A null name
		// throws NullPointerException.
		newStr = newStr.replace ('#', '_');
		newStr = newStr.replace (' ', '_');
		
		return newStr;
	}
	
	
	//-----------------------------------------------------------------------------------------------------------------
	/**
	 * Delete a file.
	 * 
	 * @param file
	 */
	private static void deleteFile (File file)
	{
		// Children go first because File.delete removes only empty directories.
		if (file.isDirectory())
		{
			// Delete all files in the directory.
			File[] files = file.listFiles();
			if (files != null)
			{
				for (int i = 0; i < files.length; i++)
				{
					deleteFile (files[i]);
				}
			}
		}

		file.delete();
	}

	//-----------------------------------------------------------------------------------------------------------------
	/**
	 * Recursive method to copy a file or directory.
	 * 
	 * @param destDirPath
	 * @param file
	 * @throws IOException
	 */
	private static void copyFileOrDirectory(String destDirPath, File file) throws IOException
	{
		// When the destination lies inside the source, skipping the directory whose path equals
		// destDirPath keeps the copy from copying itself without end. The test compares path
		// strings, so both must be spelled the same way.
		if (file.isDirectory())
		{
			// Avoid never ending loops...
			if (file.getPath().equals(destDirPath))
				return;

			File destDir = new File(destDirPath + "/" + file.getName());
			if (!destDir.exists())
			{
				if (!destDir.mkdir())
					throw new IOException("Unable to create copy directory " + destDir);
			}

			// Copy all the files...
			File[] files = file.listFiles();
			if (files != null)
			{
				for (int i = 0; i < files.length; i++)
				{
					// Children are copied into the directory just created under destDirPath.
					copyFileOrDirectory(destDirPath + "/" + file.getName(), files[i]);
				}
			}
		}
		else
		{
			copyFile(destDirPath + "/" + file.getName(), file.getPath());
		}
	}
	
	//-----------------------------------------------------------------------------------------------------------------
	/**
	 * Copy a stream to a file; the source stream is closed afterwards.
	 * 
	 * @param srcStream
	 * @param destFilePath
	 * @throws IOException
	 */
	private static void copyFile(InputStream srcStream, String destFilePath) throws IOException
	{
		FileOutputStream fos = null;

		try
		{
            // Creates or truncates the destination file. Its parent directory must exist.
            fos = new FileOutputStream(destFilePath);
            
            byte buffer[] = new byte[10000];
            
            int nmbRead = -1;
            
            while ((nmbRead = srcStream.read(buffer)) > 0)
            {
                fos.write (buffer, 0, nmbRead);
            }
		}
		finally
		{
            // The source stream is always closed here, even after a failed read or write, so
            // callers must not reuse it.
            if (srcStream != null)
            {
				srcStream.close();
            }
            if (fos != null)
            {
            	fos.close();
            }
		}
	}
	

}
