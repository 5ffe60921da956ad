/*
 * Keeps a user's login name, password, access level and accessible business spaces, and converts
 * them to and from an openadaptor DataObject. Business spaces are held as one string, a
 * comma-separated list of name@y or name@n entries, which the two static helpers convert to and
 * from AccessibleBusinessSpace vectors. The first constructor call builds a shared SDOType
 * describing the DataObject attributes, which asDataObject and getSDOType then use.
 * initialiseFromDataObject reads back the attributes asDataObject writes, and uses null or -1 for
 * any it cannot read.
 */
package com.quarevan.shared.domain.configuration;

import com.quarevan.shared.data.IServiceParameter;

import java.io.Serializable;
import java.util.Vector;

import org.openadaptor.dataobjects.DOType;
import org.openadaptor.dataobjects.DataObject;
import org.openadaptor.dataobjects.DataObjectException;
import org.openadaptor.dataobjects.InvalidParameterException;
import org.openadaptor.dataobjects.SDOType;
import org.openadaptor.dataobjects.SimpleDataObject;

public class ConfigToolUser implements IServiceParameter,  Serializable
{
    /**
     * Values for m_acl; initialiseFromDataObject sets -1 when the level cannot be read.
     */
    public final static int ACL_ADMIN = 0;
    public final static int ACL_DEVELOPER = 1;

    private int m_acl;
    private String m_loginName;
    private String m_password;
    /**
     * Encoded form, for example "sales@y,hr@n"; null when there are no business spaces.
     */
    private String m_businessSpaces;

    private static final String ATTR_ACL = "ACL";
    private static final String ATTR_LOGIN_NAME = "LN";
    private static final String ATTR_PASSWOD = "PWD";
    private static final String ATTR_BS = "BS";

    /**
     * Shared by all instances and built by the first constructor; getSDOType returns null until an
     * instance exists.
     */
    private transient static SDOType s_type = null;

    public ConfigToolUser()
    {
        if(s_type == null)
        {
            initType();
        }
    }


    public ConfigToolUser(String loginName, String password, int acl, Vector<AccessibleBusinessSpace> abs)
    {
        if(s_type == null)
        {
            initType();
        }

        m_loginName = loginName;
        m_password = password;
        m_acl = acl;
        m_businessSpaces = getBusinessSpacesString(abs);
    }


    public int getAcl()
    {
        return m_acl;
    }


    public void setAcl(int acl)
    {
        m_acl = acl;
    }


    public String getLoginName()
    {
        return m_loginName;
    }


    public void setLoginName(String name)
    {
        m_loginName = name;
    }


    public String getPassword()
    {
        return m_password;
    }


    public void setPassword(String pwd)
    {
        m_password = pwd;
    }


    public Vector<AccessibleBusinessSpace> getBusinessSpaces()
    {
        // A new Vector is parsed on each call, so changes to the returned objects do not reach
        // this user until they are passed back through setBusinessSpaces.
        return getBusinessSpacesFromString(m_businessSpaces);
    }


    public void setBusinessSpaces(Vector<AccessibleBusinessSpace> abs)
    {
        m_businessSpaces = getBusinessSpacesString(abs);
    }


    public static Vector<AccessibleBusinessSpace> getBusinessSpacesFromString(String s)
    {
        if(s == null)
        {
            return null;
        }

        String[] members = s.split(",");
        if(members == null || members.length == 0)
        {
            return null;
        }

        Vector<AccessibleBusinessSpace> results = new Vector<AccessibleBusinessSpace>();

        for(int i = 0; i < members.length; i++)
        {
            String member = members[i];
            // An entry without "@" gets model access. Otherwise access is true only when the text
            // after "@" is y in either case. For example, "sales@y,hr@n,ops" gives sales true, hr
            // false and ops true, and an empty string gives one entry with an empty name and
            // access true.
            int idx = member.indexOf("@");
            if(idx == -1)
            {
                results.add(new AccessibleBusinessSpace(member, true));
            }
            else
            {
                String atm = member.substring(idx + 1);

                results.add(new AccessibleBusinessSpace(member.substring(0, idx), atm.equalsIgnoreCase("y")));
            }
        }

        return results;
    }


    public static String getBusinessSpacesString(Vector<AccessibleBusinessSpace> abs)
    {
        // Null and empty input both encode to null, which getBusinessSpacesFromString decodes to
        // null rather than to an empty Vector.
        if(abs == null || abs.size() == 0)
        {
            return null;
        }
        StringBuffer b = new StringBuffer();
        // Every entry gets its @y or @n suffix, so a round trip keeps each flag. Names are written
        // as they are, so a name containing "," or "@" would be split differently when parsed.
        for(AccessibleBusinessSpace a : abs)
        {
            if(b.length() > 0)
            {
                b.append(",");
            }
            b.append(a.m_domainName);
            b.append("@");
            b.append(a.m_accessToModel ? "y" : "n");
        }
        return b.toString();
    }


    // ---------------------------------------------------------------------
    // IServiceParameter interface methods
    // ---------------------------------------------------------------------

    /**
     * Convert this object to DataObject form.
     *
     * @return - the <code>DataObject</code>
     */
    @Override
    public DataObject asDataObject()
    {
        DataObject dob = new SimpleDataObject(s_type);

        try
        {
            dob.setAttributeValue("IServParam_FQN", getClass().getName());
            // The ACL is boxed as an Integer to match the INT32 attribute declared in initType. An
            // InvalidParameterException ends the sequence and leaves the later attributes unset.
            dob.setAttributeValue(ATTR_ACL, new Integer(m_acl));
            dob.setAttributeValue(ATTR_BS, m_businessSpaces);
            dob.setAttributeValue(ATTR_LOGIN_NAME, m_loginName);
            dob.setAttributeValue(ATTR_PASSWOD, m_password);
        }
        catch(InvalidParameterException e)
        {
            //Do nothing..
        }
        return dob;
    }


    /**
     * Initialise the object from a DataObject.
     *
     * @param dob - the <code>DataObject</code>
     * @throws DataObjectException
     */
    @Override
    public void initialiseFromDataObject(DataObject dob) throws DataObjectException
    {
        // Each attribute is read in its own try, so a missing one resets only its own field, to
        // null or -1 for the ACL, and the rest are still read.
        try
        {
            m_businessSpaces = (String)dob.getAttributeValue(ATTR_BS);
        }
        catch(InvalidParameterException ipe)
        {
            m_businessSpaces = null;
        }

        try
        {
            m_loginName = (String)dob.getAttributeValue(ATTR_LOGIN_NAME);
        }
        catch(InvalidParameterException ipe)
        {
            m_loginName = null;
        }

        try
        {
            m_password = (String)dob.getAttributeValue(ATTR_PASSWOD);
        }
        catch(InvalidParameterException ipe)
        {
            m_password = null;
        }

        try
        {
            Integer i = (Integer)dob.getAttributeValue(ATTR_ACL);
            m_acl = i == null ? -1 : i.intValue();
        }
        catch(InvalidParameterException ipe)
        {
            m_acl = -1;
        }
    }


    /**
     * get sdo type for serialisation to DataObject
     *
     * @return DOType
     */
    @Override
    public DOType getSDOType()
    {
        return s_type;
    }


    /**
     * Initialise SDO Type - only called once - for first instance of class
     */
    private void initType()
    {
        // The attribute names here must match the constants used by asDataObject and
        // initialiseFromDataObject; an exception while adding them is ignored and leaves the type
        // partly built.
        s_type = new SDOType("ConfigToolUser");
        try
        {
            s_type.addAttribute("IServParam_FQN", SDOType.STRING);
            s_type.addAttribute(ATTR_BS, SDOType.STRING);
            s_type.addAttribute(ATTR_ACL, SDOType.INT32);
            s_type.addAttribute(ATTR_LOGIN_NAME, SDOType.STRING);
            s_type.addAttribute(ATTR_PASSWOD, SDOType.STRING);
        }
        catch(Exception e)
        {
            //Do nothing.
        }
    }


    // =================================================================
    // Nested classes
    // =================================================================
    public static class AccessibleBusinessSpace
    {
        /**
         * Read directly by getBusinessSpacesString, which writes the name as it is and the flag as
         * "y" or "n".
         */
        public String m_domainName;
        public boolean m_accessToModel;


        public AccessibleBusinessSpace(String domainName, boolean accessToModel)
        {
            m_domainName = domainName;
            m_accessToModel = accessToModel;
        }
    }
}
