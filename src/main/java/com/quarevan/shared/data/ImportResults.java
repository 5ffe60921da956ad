/*
 * Carries the outcome of an import: a required log file, an optional relationships file, an errors
 * flag and an error message. It converts to and from an openadaptor DataObject through a static
 * SDOType, which the first constructor call builds. asDataObject and getSDOType read that shared
 * type, so an instance must exist before either is used. toXML writes the same data as an
 * import_results element, with each attached file nested inside it.
 */
package com.quarevan.shared.data;

import com.quarevan.shared.utils.Utils;
import com.quarevan.shared.xml.ParserUtils;

import java.io.Serializable;

import org.openadaptor.dataobjects.DOType;
import org.openadaptor.dataobjects.DataObject;
import org.openadaptor.dataobjects.DataObjectException;
import org.openadaptor.dataobjects.InvalidParameterException;
import org.openadaptor.dataobjects.SDOType;
import org.openadaptor.dataobjects.SimpleDataObject;

public class ImportResults implements IServiceParameter, Serializable
{
    private BinaryResource m_logFile;
    private BinaryResource m_relationshipsFile;
    private boolean m_errorsDetected;
    private String m_importErrorMsg;

    /**
     * Shared by all instances and assigned only by initType; volatile so that a type built in one
     * thread is seen by constructors running in others.
     */
    private static volatile SDOType m_type = null;

    /**
     * These keys are the attribute names used by initType, asDataObject and
     * initialiseFromDataObject alike, so renaming one means changing it in all three places at
     * once.
     */
    private static final String ATTR_LOG_FILE = "LogFile";
    private static final String ATTR_RELATIONSHIPS_FILE = "RelFile";
    private static final String ATTR_ERRORS_DETECTED = "Erros";
    private static final String ATTR_ERROR_MSG = "ErrMsg";

    public ImportResults()
    {
        super();
        // Builds the shared type only when no earlier construction has set it; a race may build it
        // twice, but both builds define the same attributes.
        if (m_type == null)
            initType();
    }

    public BinaryResource getLogFile()
    {
        return m_logFile;
    }

    public void setLogFile(BinaryResource logFile)
    {
        m_logFile = logFile;
    }

    public BinaryResource getRelationshipsFile()
    {
        return m_relationshipsFile;
    }

    public void setRelationshipsFile(BinaryResource file)
    {
        m_relationshipsFile = file;
    }

    public boolean errorsDetected()
    {
        return m_errorsDetected;
    }

    public void setErrorsDetected(boolean v)
    {
        m_errorsDetected = v;
    }

    public String getImportErrorMessage()
    {
        return m_importErrorMsg;
    }

    public void setImportErrorMessage(String msg)
    {
        m_importErrorMsg = msg;
    }

    /*
     * IServiceParameter interface implementation
     */
    public DataObject asDataObject()
    {
        DataObject dob = new SimpleDataObject(m_type);
        try
        {
            dob.setAttributeValue("IServParam_FQN", this.getClass().getName());
            // The file attributes hold one-element arrays, matching initialiseFromDataObject,
            // which reads back only element d[0].
            dob.setAttributeValue(ATTR_LOG_FILE, new DataObject[]{m_logFile.asDataObject()});

            if (m_relationshipsFile == null)
            {
                dob.setAttributeValue(ATTR_RELATIONSHIPS_FILE, null);
            }
            else
            {
                dob.setAttributeValue(ATTR_RELATIONSHIPS_FILE, new DataObject[]{m_relationshipsFile.asDataObject()});
            }

            dob.setAttributeValue(ATTR_ERRORS_DETECTED, new Boolean(m_errorsDetected));
            dob.setAttributeValue(ATTR_ERROR_MSG, m_importErrorMsg);
        }
        catch (InvalidParameterException ipe)
        {
        }

        // An InvalidParameterException is swallowed above, so the returned object then holds only
        // the attributes set before the failing call.
        return dob;
    }

    public void initialiseFromDataObject(DataObject dob) throws DataObjectException
    {
        DataObject[] d;
        try
        {
            d = (DataObject[]) dob.getAttributeValue(ATTR_LOG_FILE);
            // The log file is the only attribute whose absence, whether null, an empty array or an
            // invalid name, makes initialisation throw; all the others fall back to defaults.
            if (d == null || d.length == 0)
                throw new DataObjectException("Log file is not specified in data object for import results");
            m_logFile = new BinaryResource();
            m_logFile.initialiseFromDataObject(d[0]);
        }
        catch (InvalidParameterException ipe)
        {
            throw new DataObjectException("Log file is not specified in data object for import results");
        }
        
        try
        {
            d = (DataObject[]) dob.getAttributeValue(ATTR_RELATIONSHIPS_FILE);
            // A missing, empty or invalid relationships attribute all leave the field null, which
            // asDataObject and toXML treat as "no file".
            if (d == null || d.length == 0)
            {
                m_relationshipsFile = null;
            }
            else
            {
                m_relationshipsFile = new BinaryResource();
                m_relationshipsFile.initialiseFromDataObject(d[0]);
            }
        }
        catch (InvalidParameterException ipe)
        {
            m_relationshipsFile = null;
        }

        try
        {
            Boolean b = (Boolean) dob.getAttributeValue(ATTR_ERRORS_DETECTED);
            // A null Boolean reads as false, so an object built without this attribute reports no
            // errors.
            m_errorsDetected = (b == null ? false : b.booleanValue());
        }
        catch (InvalidParameterException ipe)
        {
            m_errorsDetected = false;
        }
        
        try
        {
            m_importErrorMsg = (String) dob.getAttributeValue(ATTR_ERROR_MSG);
        }
        catch (InvalidParameterException ipe)
        {
        	m_importErrorMsg = null;
        }
    }

    public DOType getSDOType()
    {
        return m_type;
    }

    public String toXML(int ident)
    {
        StringBuffer buffer = new StringBuffer();
        Utils.identLine(ident, buffer);
        // The boolean is appended as "true" or "false"; the message is escaped with
        // ParserUtils.toXMLString because it may contain XML special characters.
        buffer.append("<import_results errors_detected=\"");
        buffer.append(m_errorsDetected);
        buffer.append("\"");
        if (m_importErrorMsg != null)
        {
        	buffer.append(" error_msg=\"");
        	buffer.append(ParserUtils.toXMLString(m_importErrorMsg));
        	buffer.append("\"");
        }
        buffer.append(" > \r\n");
        if (m_logFile != null)
        {
            // Child elements are indented two more than the parent, e.g. ident 4 puts the nested
            // resources at 6.
            buffer.append(m_logFile.toXML(ident + 2));
            buffer.append("\r\n");
        }
        if (m_relationshipsFile != null)
        {
            buffer.append(m_relationshipsFile.toXML(ident + 2));
            buffer.append("\r\n");
        }
        Utils.identLine(ident, buffer);
        buffer.append("</import_results>");
        return buffer.toString();
    }

    private void initType()
    {
        // This instance exists only to supply the BinaryResource type used for both file
        // attributes.
        BinaryResource br = new BinaryResource();
        SDOType type = new SDOType("ImportResults");
        try
        {
            type.addAttribute("IServParam_FQN", SDOType.STRING);
            type.addAttribute(ATTR_LOG_FILE, br.getSDOType());
            type.addAttribute(ATTR_RELATIONSHIPS_FILE, br.getSDOType());
            type.addAttribute(ATTR_ERRORS_DETECTED, SDOType.BOOLEAN);
            type.addAttribute(ATTR_ERROR_MSG, SDOType.STRING);
        }
        catch (Exception e)
        {
            // errors while defining the type are ignored
        }
        // Assigned even when an addAttribute call failed, so the type can lack the attributes that
        // follow the failing one.
        m_type = type;
    }
}
