package com.quarevan.shared.data;

import java.io.File;
import java.io.Serializable;

/**
 * This class represents an icon information. This information can
 * be either a filename (including empty string), a URL, 
 * or a reference to a (built-in) CSS class and additionally
 * can specify a font color and glyph point code.
 */
public class IconInfo implements Serializable
{
	/**
	 * Used both to write and to parse the color suffix, so strings written with a different prefix
	 * no longer yield a color in fromString.
	 */
	public static final String ICON_COLOR_PREFIX = "aw-dynamic-color-";
	
	public String m_iconName;
	public String m_iconClassName;	// could be null
	public String m_iconColor;		// could be null. Ignored if m_iconClassName is not specified
	public String m_glyphFont;		// could be null
	public String m_glyphCode;		// could be null
	
	/**
	 * This constructor is used to either specify an empty string
	 * or an icon file/URL
	 */
    public IconInfo(String iconName)
    {
        m_iconName = iconName;
    }
    
    /**
     * This constructor is used to specify a CSS class name
     * Any of the specified properties can be null
     * @param iconClassName A CSS class name (e.g. "Glyphicon")
     * @param iconColor The icon font color
     * @param glyphFont The glyph font name (e.g. "glyphicons-halfling")
     * @param glyphCode  A glyph point code
     */
    public IconInfo(String iconClassName, String iconColor, String glyphFont, String glyphCode)
    {
    	m_iconClassName = iconClassName;
    	m_iconColor = iconColor;
    	m_glyphCode = glyphCode;
    	m_glyphFont = glyphFont;
    }
    
    /**
     * This method returns a string representation of an icon info
     */
    public String toString()
    {
    	// A non-null icon name wins over any class or glyph fields, so the output is read back by
    	// fromString as a file or URL.
    	if (m_iconName != null)
    		return m_iconName;	// this is an empty string or an icon file/URL name
    		
    	String s = ".";	// if this one is present - iconInfo is a class name
    	if (m_iconClassName != null)
    	{
    		s += m_iconClassName;
    		if (m_iconColor != null)
    			s += (" " + ICON_COLOR_PREFIX + m_iconColor);	// e.g. " aw-dynamic-color-green"
    	}
    	if (m_glyphFont != null && m_glyphCode != null)	// font glyph point code
    	{
    		s += ("." + m_glyphFont + "." + m_glyphCode);  // .fontname.pointcode	(e.g. .Glyphicons.002)
    	}
    	return s;
    }
    
    /**
     * This method returns a string representation of an icon info for display
     */
    public String toDisplayString()
    {
    	String displayed = null;
    	// Glyph takes precedence over class name, and class name over file name; for a file only
    	// the last path part is shown.
    	if (m_glyphFont != null && m_glyphCode != null)
    	{
    		displayed = m_glyphFont + "@" + m_glyphCode;
    	}
    	else if (m_iconClassName != null)
    	{
    		displayed = m_iconClassName;
    	}
    	else if (m_iconName == null || m_iconName.trim().length() == 0) // empty imageFile
    	{
    		displayed = "None";
    	}
    	else
    	{
    		displayed = new File(m_iconName).getName();
    	}
    	return displayed;
    }
    
    /**
	 * Serializes the icon information to its xml form. More specifically 
	 * writes attributes "image_cls" and/or "glyph" of the top-level
	 * tag (command, field etc.).
	 * Example: <command id="AC_ABOUT" label="About" image_cls="Glyphicon aw-dynamic-color-green" glyph="asource@glyphicons-halftings">
	 * @param ns XMl prefix (ns:glyph="asource@glyphicons-halftings").
	 * @param buffer The result
	 */
	public void toXML(String ns, StringBuffer buffer)
	{
		if( m_iconClassName != null )
		{
			String iconClass = m_iconClassName;
			if( m_iconColor != null )
			{
				iconClass += (" " + ICON_COLOR_PREFIX + m_iconColor);
			}
			buffer.append(" ");
			buffer.append( ns );
			buffer.append( "image_cls=\"" );
			buffer.append( iconClass );
			buffer.append( "\"" );				
		}
		if( m_glyphFont != null && m_glyphCode != null )
		{	
			buffer.append(" ");
			buffer.append( ns );
			buffer.append( "glyph=\"" );
			// The glyph attribute is written as code@font, the reverse of the font@code order used
			// by toDisplayString.
			buffer.append( m_glyphCode );
			buffer.append( "@" );
			buffer.append( m_glyphFont );
			buffer.append( "\"" );
		}
	}

	/**
     * Static instantiator
     * The String format is:
     * - for IconInfo that specifies a class name = ".clsName[ aw-dynamic-color-clrName][.fontName.ptCode]"
     * - for IconInfo that specifies an icon file name/URL = "fileName_URL"
     * - for IconInfo for empty string = "fileName_URL" when it is an empty string
     */
    public static IconInfo fromString(String s)
    {
    	if( s == null )
    	{
    		return null;
    	}
    	
    	IconInfo info = null;
    	// Only text starting with a dot is parsed as the class form. Everything else, including
    	// the empty string (indexOf gives -1), is kept as a file or URL name, so a file name
    	// starting with a dot would be read as a class.
    	int idx = s.indexOf(".");
    	if (idx != 0)    	
    	{
    		info = new IconInfo(s);	// this is an empty string or an icon file/URL name
    	}
    	else
    	{
    		String clsName = null;
    		String iconColor = null;
    		String glyphFont = null;
    		String glyphCode = null;
    		
    		String strval = s.substring(1);
    		idx = strval.indexOf(".");
    		if (idx == -1)
    		{
    			clsName = strval;
    		}
    		else 
    		{
    			// An empty class part, as in "..font.code", leaves the class name null; this is
    			// the form toString produces for a glyph-only icon.
    			if( idx > 0 )
    			{
    				clsName = strval.substring(0, idx);
    			}
    			strval = strval.substring(idx + 1);
    			// The rest must have the form "fontName.ptCode". Everything after its first dot,
    			// further dots included, becomes the code.
    			idx = strval.indexOf(".");
    			if( idx != -1 )
    			{
    				glyphFont = strval.substring(0, idx);
    				glyphCode = strval.substring(idx + 1);
    			}
    		}
    		
			if( clsName != null )
			{
				idx = clsName.indexOf( " " + ICON_COLOR_PREFIX );
				// idx > 0 requires a class name before the color suffix. Example: "Glyphicon
				// aw-dynamic-color-green" gives idx 9, the color starts at 9 + 17 + 1 = 27
				// ("green"), and the class is "Glyphicon".
				if( idx > 0 )
				{
					iconColor = clsName.substring( idx + ICON_COLOR_PREFIX.length() + 1 );
					clsName = clsName.substring( 0, idx );
				}
			}

    		info = new IconInfo(clsName, iconColor, glyphFont, glyphCode);
    	}
    	return info;
    }
}
