package com.quarevan.shared.reportdesigner;

/**
 * Criteria for searching report cells.
 */
public class CellSearchCriteria {

	public static final int ELEMENT_NAME 		= 0;
	public static final int ELEMENT_CONTENTS	= 1;


	public static final int ATTRIBUTE_PATH_USED		= 2;
	public static final int QUERY_USED				= 3;
	public static final int PROCESS_USED			= 4;
	public static final int DOCUMENT_USED			= 5;

	private int m_type = ELEMENT_CONTENTS;
	private String m_text;
	private boolean m_wholeWord;
	private boolean m_caseSensitive;

	/**
	 * Constructor
	 */
	public CellSearchCriteria( String text)
	{
		super();
		m_text = text;
	}

	/**
	 * Returns the caseSensitive.
	 * @return boolean
	 */
	public boolean isCaseSensitive()
	{
		return m_caseSensitive;
	}

	/**
	 * Returns the text.
	 * @return String
	 */
	public String getText()
	{
		return m_text;
	}

	/**
	 * Returns the type.
	 * @return int
	 */
	public int getType()
	{
		return m_type;
	}

	/**
	 * Returns the wholeWord.
	 * @return boolean
	 */
	public boolean isWholeWord()
	{
		return m_wholeWord;
	}

	/**
	 * Sets the caseSensitive.
	 * @param b The caseSensitive to set
	 */
	public void setCaseSensitive(boolean b)
	{
		m_caseSensitive = b;
	}

	/**
	 * Sets the text.
	 * @param string The text to set
	 */
	public void setText(String string)
	{
		m_text = string;
	}

	/**
	 * Sets the type.
	 * @param i The type to set
	 */
	public void setType(int i)
	{
		m_type = i;
	}

	/**
	 * Sets the wholeWord.
	 * @param b The wholeWord to set
	 */
	public void setWholeWord(boolean b)
	{
		m_wholeWord = b;
	}
}
