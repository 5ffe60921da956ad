package com.quarevan.shared.reportdesigner;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;

/**
 * A font available to a report document. Default fonts are the ones every document offers: they
 * have no external path and are printed to PDF with one of the PDF base fonts. Other fonts are
 * loaded from a TrueType file, whose path is kept in m_externalPath so that the file can be stored
 * with the document and embedded in PDF output.
 * Two fonts are equal when they have the same name.
 */
public class RDFont implements Serializable
{
	//logical font name, as used by the text cells
	public String m_fontName;
	
	//path of the font file, null for the default fonts
	public String m_externalPath;
	
	//whether this is one of the default fonts
	private boolean m_isDefault;
	
	//default font name -> PDF base font names (plain, bold, italic, bold italic)
	private static Hashtable s_pdfFonts = null;
	
	public RDFont(String fontName, String fontPath, boolean isDefault)
	{
		m_fontName = fontName;
		m_externalPath = fontPath;
		m_isDefault = isDefault;
	}
	
	/**
	 * Returns a new set holding the default fonts, one RDFont object per font.
	 * @return HashSet of RDFont objects
	 */
	public static HashSet loadDefaultFonts()
	{
		HashSet fonts = new HashSet();
		
		Iterator iter = getPDFFonts().keySet().iterator();
		while (iter.hasNext())
			fonts.add(new RDFont((String)iter.next(), null, true));
		
		return fonts;
	}
	
	/**
	 * Returns the name of the PDF base font that prints this font in the given style.
	 * @return the PDF font name, or null if the font is not a default one (its file
	 * then has to be embedded)
	 */
	public String getPDFFontName(boolean bold, boolean italic)
	{
		if (!m_isDefault || m_fontName == null)
			return null;
		
		String[] names = (String[])getPDFFonts().get(m_fontName);
		if (names == null)
			return null;
		
		return names[(bold ? 1 : 0) + (italic ? 2 : 0)];
	}
	
	public boolean equals(Object o)
	{
		if (!(o instanceof RDFont))
			return false;
		
		String name = ((RDFont)o).m_fontName;
		return m_fontName == null ? name == null : m_fontName.equals(name);
	}
	
	public int hashCode()
	{
		return m_fontName == null ? 0 : m_fontName.hashCode();
	}
	
	private static synchronized Hashtable getPDFFonts()
	{
		if (s_pdfFonts == null)
		{
			String[] helvetica = new String[] {"Helvetica", "Helvetica-Bold", "Helvetica-Oblique", "Helvetica-BoldOblique"};
			String[] times = new String[] {"Times-Roman", "Times-Bold", "Times-Italic", "Times-BoldItalic"};
			String[] courier = new String[] {"Courier", "Courier-Bold", "Courier-Oblique", "Courier-BoldOblique"};
			
			Hashtable pdfFonts = new Hashtable();
			pdfFonts.put("Arial", helvetica);
			pdfFonts.put("SansSerif", helvetica);
			pdfFonts.put("Times New Roman", times);
			pdfFonts.put("Serif", times);
			pdfFonts.put("Courier New", courier);
			pdfFonts.put("Monospaced", courier);
			s_pdfFonts = pdfFonts;
		}
		
		return s_pdfFonts;
	}
}
