/*
 * Bundles query text with a set of selected column names, a list of calculated columns and a flag.
 * Every field is public and is set only by the constructor, which keeps the given set and list by
 * reference.
 */
package com.quarevan.shared.data;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Vector;

import org.openadaptor.dataobjects.SDOType;

public class QueryString
{
	public String m_queryString;
	public HashSet m_selectedColNames;
	public Vector<CalculatedColumn> m_calcColumns;
	public boolean m_rereadForGroups;
	
	public QueryString(String queryString, HashSet selectedColNames, Vector<CalculatedColumn> calcColumns, boolean rereadGroups)
	{
		m_queryString = queryString;
		m_selectedColNames = selectedColNames;
		m_calcColumns = calcColumns;
		m_rereadForGroups = rereadGroups;
	}
	
	public static class CalculatedColumn
		implements Serializable
	{
		public String m_attrName;
		public SDOType m_type;
	}
	
}
