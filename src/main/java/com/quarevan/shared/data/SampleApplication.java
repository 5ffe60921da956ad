/*
 * Finds the sample applications described by .txt property files in the ../samples directory and
 * turns each file that has a Name into a SampleApplication. Sorting and equality both go by the
 * name alone.
 */
package com.quarevan.shared.data;

import com.quarevan.shared.utils.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.util.Collection;
import java.util.Properties;
import java.util.Vector;

/**
 * This class defines a sample application.
 *
 */

public class SampleApplication implements Comparable {
	public String m_name;

	public String m_domainName;

	public String m_initialPage;

	public String m_startPage;

	public String m_objName;

	public String m_bsvFilePath;

	public String m_description;

	public SampleApplication(
			String p_name,
			String p_domainName,
			String p_initialPage,
			String p_startPage,
			String p_objName,
			String p_description,
			String p_bsvFilePath) {

		m_name = p_name;
		m_domainName = p_domainName;
		m_initialPage = p_initialPage;
		m_startPage = p_startPage;
		m_objName = p_objName;
		m_bsvFilePath = p_bsvFilePath;
		m_description = p_description;
	}

	// return true if this application is live
	public boolean isLive() {
		// An application counts as live only when an InitialPage property was given. A StartPage
		// on its own does not make it live.
		if (m_initialPage != null) {
			return true;
		}

		return false;
	}

	@Override
	public String toString() {
		return m_name;
	}

	public static Collection collectFromSampleDir() {

		Vector results = new Vector();
		
		// The path is resolved against the working directory. If the directory is missing,
		// listFiles returns null and the method returns an empty collection.
		File[] files = new File("../samples").listFiles();
		if (files != null) {
			for (int i = 0; i < files.length; i++) {
				String fileName = files[i].getName();
				// The extension check ignores case, so Demo.TXT is also read.
				if (fileName.toLowerCase().endsWith(".txt")) {
					Properties props = new Properties();
					FileInputStream fileStream = null;
					try {
						fileStream = new FileInputStream(files[i]);
						// A file that fails to load is still checked below and is added only if a
						// Name was read from it.
						props.load(fileStream);
					} catch (Exception e) {
						// log the fact we could not load the property file
						System.err.println("Unable to load sample application " + fileName + " " + e.getClass().getName() + " " + e.getMessage());
					} finally {
						if (fileStream != null) {
							try {
								fileStream.close();
							} catch (Exception e2) {
								// nothing
							}
						}
					}

					// we only want to use sample applications with a name
					String name = props.getProperty("Name");
					if (name != null) {
						String descr = props.getProperty("Description");
						if (descr == null)
							descr = "";

						String domainName = props.getProperty("Domain");
						if (domainName == null) {
							// Without a Domain property, the domain comes from the trimmed name
							// with spaces replaced by an empty string.
							domainName = Utils.replaceString(name.trim(), " ", "");
						}

						String objName = props.getProperty("Object");

						String startPage = props.getProperty("StartPage");
						String initPage = props.getProperty("InitialPage");

						// the .bsv file is expected next to the .txt file
						SampleApplication sampleApp =
								new SampleApplication(
										name,
										domainName,
										initPage,
										startPage,
										objName,
										descr,
										files[i].getPath().substring(0, files[i].getPath().length() - 4) + ".bsv");
						
						// The .bsv path drops the last four characters (the extension), so
						// ../samples/Demo.TXT gives ../samples/Demo.bsv.
						results.add(sampleApp);
					}
				}
			}

		}
		
		return results;
	}

	@Override
	public int compareTo(Object p_other) {
		if (! (p_other instanceof SampleApplication)) {
			// Any object that is not a SampleApplication makes this one sort first.
			return -1;
		}

		String name = ((SampleApplication)p_other).m_name;

		return m_name.compareTo(name);
	}

	@Override
	public boolean equals(Object p_other) {
		if (! (p_other instanceof SampleApplication)) {
			return false;
		}

		String name = ((SampleApplication)p_other).m_name;

		// Two applications are equal when their names match exactly, whatever their other fields
		// hold.
		return m_name.equals(name);
	}
}
