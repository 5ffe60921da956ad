/*
 * Converts an object to and from an openadaptor DataObject, passing the file revision as
 * VersionInfo in both directions, and reports the object's DataObject type.
 */
package com.quarevan.shared.domain.configuration;

import org.openadaptor.dataobjects.DOType;
import org.openadaptor.dataobjects.DataObject;
import org.openadaptor.dataobjects.DataObjectException;

public interface IConfigurationSaveable 
{
	//Saving/serialisation
	public DataObject asDataObject(VersionInfo vInfo);
	public void initialiseFromDataObject(DataObject dataObj, VersionInfo vInfo) throws DataObjectException;
	public DOType getSDOType();		//Returns the SDO Type for this class
}
