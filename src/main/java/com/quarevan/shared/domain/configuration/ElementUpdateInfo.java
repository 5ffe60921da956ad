/*
 * Pairs an update kind, one of INSERT, MODIFY or DELETE, with a replacement element; the
 * no-argument constructor leaves the kind at 0, which matches none of the constants, and the
 * element null.
 */
package com.quarevan.shared.domain.configuration;

public class ElementUpdateInfo 
{
	private int m_updateType;
	private IConfigurationElement m_replaceElem;
	public static final int INSERT = 1;
	public static final int MODIFY = 2;
	public static final int DELETE = 3;

	
	public ElementUpdateInfo()
	{
		
	}
	
	public ElementUpdateInfo(int updateType, IConfigurationElement replaceElem)
	{
		m_updateType = updateType;
		m_replaceElem = replaceElem;
	}
	
	//Accessors/Mutators
	public int getUpdateType()
	{
		return m_updateType;
	}
	
	public IConfigurationElement getReplaceElement()
	{
		return m_replaceElem;
	}
	
	public void setUpdateType(int uType)
	{
		m_updateType = uType;
	}
	
	public void setReplaceElement(IConfigurationElement rObject)
	{
		m_replaceElem = rObject;
	}
}
