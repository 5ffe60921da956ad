/*
 * Holds a multi-part key as an object array; truncation and merging build a fresh array each time,
 * text conversion joins the parts with "@", and equals and hashCode compare the parts in order, so
 * keys work as hash keys.
 */
package com.quarevan.shared.domain.configuration;

import java.io.Serializable;
import java.util.Arrays;
import java.util.StringTokenizer;

public class ElementKey implements Serializable
{
	public Object[] m_key;

	public ElementKey(Object[] key)
	{
		m_key = key;
	}
	
	public ElementKey(String firstKey)
	{
		m_key = new Object[1];
		m_key[0] = firstKey;
	}
	
	/**
	 * Drops the first truncateNmb parts, e.g. [a, b, c] with 1 gives [b, c]; removing every part
	 * or more gives null, never an empty key.
	 */
	public ElementKey truncate(int truncateNmb)
	{
		if (truncateNmb >= m_key.length)
			return null;
		Object[] newKey = new Object[m_key.length - truncateNmb];
		System.arraycopy(m_key, truncateNmb, newKey, 0, (m_key.length - truncateNmb));
		
		return new ElementKey(newKey);		
	}
	
	public ElementKey truncateFromEnd(int truncateNmb)
	{
		if (truncateNmb >= m_key.length)
			return null;
		
		Object[] newKey = new Object[m_key.length - truncateNmb];
		System.arraycopy(m_key, 0, newKey, 0, (m_key.length - truncateNmb));
		
		return new ElementKey(newKey);		
	}
	
	public ElementKey merge(ElementKey that)
	{
		Object[] newKey = new Object[m_key.length + that.m_key.length];
		System.arraycopy(m_key, 0, newKey, 0, m_key.length);
		System.arraycopy(that.m_key, 0, newKey, m_key.length, that.m_key.length);
		
		return new ElementKey(newKey);
	}
	
	/**
	 * Uses each part's toString, so [a, b] gives "a@b"; parsing that back yields String parts,
	 * which equal the originals only if they were Strings without "@".
	 */
	public String toDelimitedString()
	{
		StringBuffer buffer = new StringBuffer();
		for (int i=0; i<m_key.length; ++i)
		{
			if (i != 0)
				buffer.append("@");
			buffer.append(m_key[i].toString());
		}
		return buffer.toString();
	}
	
	public static ElementKey fromDelimitedString(String delimited)
	{
		// Tokens exclude the delimiter and empty runs are skipped, so "a@@b" gives [a, b], while
		// "" or "@" gives null.
		StringTokenizer tokenizer = new StringTokenizer(delimited,"@",false);
		Object[] keys = new Object[tokenizer.countTokens()];
		if (keys.length == 0)
			return null;
		
		int i=0;
		while (tokenizer.hasMoreTokens())
		{
			keys[i] = tokenizer.nextToken();
			++i;			
		}
		return new ElementKey(keys);		
	}
	
	public boolean equals(Object o)
	{
		if (!(o instanceof ElementKey))
			return false;
	
		ElementKey that = (ElementKey)o;
		if (this.m_key.length != that.m_key.length)
			return false;
		
		for (int i=0; i<this.m_key.length; ++i)
		{
			if (!this.m_key[i].equals(that.m_key[i]))
				return false;
		}
		
		return true;
	}

	public int hashCode()
	{
		return Arrays.hashCode(m_key);
	}

}
