package com.quarevan.shared.data;

import org.openadaptor.dataobjects.DOType;
import org.openadaptor.dataobjects.DataObject;
import org.openadaptor.dataobjects.DataObjectException;

/**
 * asDataObject output must be readable by initialiseFromDataObject and match the type returned by
 * getSDOType.
 */
public interface IServiceParameter
{
    /**
     * The low-level data object representing this IServiceParameter.
     */
    public DataObject asDataObject();

    /**
     * The data object should provide a fully qualified class name, that
     * should be 'reflected upon'.
     *
     * @param dob
     */
    public void initialiseFromDataObject( DataObject dob )
        throws DataObjectException;

    /**
     * The DataObject type of this service parameter.
     */
    public DOType getSDOType();
}
