/*
 * Describes a function by its bare name and a free-text description, exchanged as an
 * IServiceParameter through openadaptor DataObjects. Besides the two values, each data object
 * carries an "IServParam_FQN" attribute holding the runtime class name. Reading back requires the
 * name but treats the description as optional. The shared SDOType is built lazily under a class
 * lock and published through a volatile field.
 */
package com.quarevan.shared.data;

import org.openadaptor.dataobjects.DOType;
import org.openadaptor.dataobjects.DataObject;
import org.openadaptor.dataobjects.DataObjectException;
import org.openadaptor.dataobjects.InvalidParameterException;
import org.openadaptor.dataobjects.SDOType;
import org.openadaptor.dataobjects.SimpleDataObject;

public class FunctionDescription
    implements IServiceParameter
{
    // public constructors

    public FunctionDescription()
    {
        // An unlocked check that skips the lock once the type exists; initType repeats the check
        // while holding the lock.
        if( m_type == null )
        {
            initType();
        }

        return;
    }

    /**
     * Standard constructor.
     *
     * @param functionName
     * @param functionDescription
     */
    public FunctionDescription(
        String      functionName,
        String      functionDescription )
    {
        if( m_type == null )
        {
            initType();
        }

        m_funcName    = functionName;
        m_description = functionDescription;

        return;
    }

    // public methods

    /**
     * The function name, without the parameters, e.g. 'Function2'.
     */
    public String getFunctionName()
    {
        return( m_funcName );
    }

    public String getFunctionDescription()
    {
        return( m_description );
    }

    // IServiceParameter implementation

    public DataObject asDataObject()
    {
        DataObject dob = new SimpleDataObject( m_type );

        try
        {
            // Records the runtime class name so a receiver can tell which IServiceParameter
            // implementation to rebuild; for a subclass this is the subclass name, not
            // FunctionDescription.
            dob.setAttributeValue( "IServParam_FQN", getClass().getName() );
            dob.setAttributeValue( ATTR_FUNC_NAME, m_funcName );
            dob.setAttributeValue( ATTR_DESCRIPTION, m_description );
        }
        catch( InvalidParameterException e )
        {
        }

        return( dob );
    }

    public void initialiseFromDataObject( DataObject dob )
        throws DataObjectException
    {
        try
        {
            // The name is mandatory: a null value and an unreadable attribute both raise the same
            // DataObjectException, while the description below falls back to null.
            m_funcName = (String)dob.getAttributeValue( ATTR_FUNC_NAME );

            if( m_funcName == null )
            {
                throw new DataObjectException(
                    "Function name is not provided in the data object " +
                    "for function description" );
            }
        }
        catch( InvalidParameterException ipe )
        {
            throw new DataObjectException(
                "Function name is not provided in the data object " +
                "for function description" );
        }

        try
        {
            m_description = (String)dob.getAttributeValue( ATTR_DESCRIPTION );
        }
        catch( InvalidParameterException ipe )
        {
            m_description = null;
        }

        return;
    }

    public DOType getSDOType()
    {
        return( m_type );
    }

    // private methods

    private void initType()
    {
        synchronized( FunctionDescription.class )
        {
            if( m_type != null )
            {
                return;
            }

            // The type is built in a local variable and stored in the volatile field only after
            // all three attributes are added, so another thread that passes the unlocked check in
            // a constructor never sees a half-built schema.
            SDOType type = new SDOType( "FunctionDescription" );

            try
            {
                type.addAttribute( "IServParam_FQN",  SDOType.STRING );
                type.addAttribute( ATTR_FUNC_NAME, SDOType.STRING );
                type.addAttribute( ATTR_DESCRIPTION, SDOType.STRING );
            }
            catch( Exception e )
            {
            }

            m_type = type;
        }

        return;
    }

    // private data members

    private String m_funcName;
    private String m_description;

    // private static data

    private static volatile SDOType m_type = null;

    /**
     * These keys, together with "IServParam_FQN", must match between initType, asDataObject and
     * initialiseFromDataObject.
     */
    private static final String ATTR_FUNC_NAME = "Name";
    private static final String ATTR_DESCRIPTION = "Descr";
}
