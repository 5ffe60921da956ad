/*
 * Class loader that resolves resources through its parent and, when the parent finds nothing,
 * through report directories searched in the order they were added.
 */
package com.quarevan.shared.utils;

import java.io.File;
import java.net.URL;
import java.util.Iterator;
import java.util.Vector;

public class ReportClassLoader extends ClassLoader
{
	private Vector m_reportPaths = new Vector();
	private ClassLoader m_parent;
	
	public ReportClassLoader (ClassLoader parent, String reportPath)
	{
		super (parent);
		m_reportPaths.add (reportPath);
		m_parent = parent;
	}

	/* (non-Javadoc)
	 * @see java.lang.ClassLoader#getResource(java.lang.String)
	 */
	@Override
	public URL getResource(String location)
	{
		// The parent is asked first, so a file in a report directory never hides a resource the
		// parent finds.
		URL parentResult = m_parent.getResource (location);
		
		if (parentResult == null)
		{
			// Try to find the resource in the report paths.
			Iterator iter = m_reportPaths.iterator();
			
			while (iter.hasNext())
			{
				String reportPath = (String)iter.next();
				
				File file = new File (reportPath + "/" + location);
				
				if (file.exists())
				{
					try
					{
						// Try loading a URL from this file.
						StringBuffer urlPath = new StringBuffer ("file://localhost:/");
						// The first existing file wins; if building its URL fails the error is
						// printed and the next directory is tried, and with no match null is
						// returned.
						urlPath.append (file.getCanonicalPath());
	
						return new URL (urlPath.toString());
					}
					catch (Exception e)
					{
						System.err.println ("Error creating URL " + e.getMessage());
					}
				}
			}
		}

		return parentResult;
	}
	
	public void addPath (String path)
	{
		m_reportPaths.add (path);
	}
}
