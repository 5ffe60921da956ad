/*
 * Carries the state of a process (a status code, a progress value, process and group ids, a user
 * name, a startup time and an error message) as a service parameter. asDataObject and
 * initialiseFromDataObject convert it to and from an openadaptor DataObject whose schema, built by
 * init, is shared by every instance; the class name travels alongside under IServParam_FQN. toXML
 * renders a process_status element, and equality and hashing depend only on the group id.
 */
package com.quarevan.shared.data;

import com.quarevan.shared.utils.Utils;
import com.quarevan.shared.xml.ParserUtils;

import java.io.Serializable;
import java.util.Date;

import org.openadaptor.dataobjects.DOType;
import org.openadaptor.dataobjects.DataObject;
import org.openadaptor.dataobjects.DataObjectException;
import org.openadaptor.dataobjects.DuplicateAttributeException;
import org.openadaptor.dataobjects.InvalidParameterException;
import org.openadaptor.dataobjects.SDOType;
import org.openadaptor.dataobjects.SimpleDataObject;
import org.openadaptor.util.DateTimeHolder;

public class ProcessStatus implements IServiceParameter, Serializable {
    /**
     * Status codes held in m_status; setStatus and the full constructor accept any int, not only
     * these four.
     */
    public static final int STATUS_FINISHED = 0;

    public static final int STATUS_WAITING = 1;

    public static final int STATUS_RUNNING = 2;

    public static final int STATUS_FAILED = 3;

    private int m_status;

    private int m_progress;

    private long m_procGroupId;
    
    private long m_processId;
    
    private String m_procUserName;

    private DateTimeHolder m_startupTime;

    private String m_errorMsg;

    private static final String ATTR_STATUS = "Status";

    private static final String ATTR_PROGRESS = "Progress";

    private static final String ATTR_PROC_ID = "Id";
    
    private static final String ATTR_PROC_GROUP_ID = "GId";
    
    private static final String ATTR_NAME = "Name";

    private static final String ATTR_TIME = "Time";

    private static final String ATTR_ERRORMSG = "Error";

    /**
     * Built lazily by the first constructor, or on first use by a deserialized instance, and
     * shared by all instances.
     */
    private static transient SDOType m_type = null;

    public ProcessStatus() {
        m_status = STATUS_FINISHED;
        m_progress = 0;
        // Ids start at -1 here, while initialiseFromDataObject turns a missing id into 0.
        m_procGroupId = -1;
        m_processId = -1;
        if (m_type == null)
            init();
    }

    /**
     * Builds the shared type first, then copies the arguments; the error message stays null. If
     * wrapping the Date in a DateTimeHolder throws, the exception is ignored and the startup time
     * stays null.
     */
    public ProcessStatus(long id, long groupId, String name, int status, int progress, Date startupTime) {
        if (m_type == null)
            init();
        m_procGroupId = groupId;
        m_processId = id;
        this.m_procUserName = name;
        this.m_status = status;
        this.m_progress = progress;
        try {
            this.m_startupTime = new DateTimeHolder(startupTime);
        }
        catch (Exception e) {
        }
    }

    /**
     * Writes the class name plus all seven fields, boxing the ids as Long and status and progress
     * as Integer to match the INT64 and INT32 types that init declares. An
     * InvalidParameterException stops the writes at that attribute, and the object is returned
     * with what was set up to that point.
     */
    public DataObject asDataObject() {
        if (m_type == null)
            init();
        DataObject dob = new SimpleDataObject(m_type);
        try {
            dob.setAttributeValue("IServParam_FQN", getClass().getName());
            dob.setAttributeValue(ProcessStatus.ATTR_PROC_ID, new Long(m_processId));
            dob.setAttributeValue(ProcessStatus.ATTR_PROC_GROUP_ID, new Long(m_procGroupId));
            dob.setAttributeValue(ProcessStatus.ATTR_NAME, m_procUserName);
            dob.setAttributeValue(ProcessStatus.ATTR_STATUS, new Integer(m_status));
            dob.setAttributeValue(ProcessStatus.ATTR_PROGRESS, new Integer(m_progress));
            dob.setAttributeValue(ProcessStatus.ATTR_TIME, m_startupTime);
            dob.setAttributeValue(ProcessStatus.ATTR_ERRORMSG, m_errorMsg);
        }
        catch (InvalidParameterException e) {
        }
        return dob;
    }

    /**
     * Absent or null values fall back to 0 for both ids and for progress, STATUS_FINISHED for
     * status, and null for the strings and the time. A present value must be of the class
     * asDataObject writes, or the cast throws ClassCastException.
     */
    public void initialiseFromDataObject(DataObject dob) throws DataObjectException {
        Object o = dob.getAttributeValue(ATTR_PROC_GROUP_ID);
        if (o == null)
            m_procGroupId = 0;
        else
            m_procGroupId = ((Long) o).longValue();

        o = dob.getAttributeValue(ATTR_PROC_ID);
        if (o == null)
            m_processId = 0;
        else
            m_processId = ((Long) o).longValue();

        o = dob.getAttributeValue(ATTR_NAME);
        this.m_procUserName = o == null ? null : (String) o;

        o = dob.getAttributeValue(ATTR_TIME);
        this.m_startupTime = o == null ? null : (DateTimeHolder) o;

        o = dob.getAttributeValue(ATTR_STATUS);
        this.m_status = o == null ? STATUS_FINISHED : ((Integer) o).intValue();

        o = dob.getAttributeValue(ATTR_PROGRESS);
        this.m_progress = o == null ? 0 : ((Integer) o).intValue();

        o = dob.getAttributeValue(ATTR_ERRORMSG);
        this.m_errorMsg = o == null ? null : (String) o;
    }

    public DOType getSDOType() {
        if (m_type == null)
            init();
        return m_type;
    }

    public int getStatus() {
        return m_status;
    }

    public void setStatus(int m_status) {
        this.m_status = m_status;
    }

    public int getProgress() {
        return m_progress;
    }

    public void setProgress(int m_progress) {
        this.m_progress = m_progress;
    }

    public long getProcessId() {
        return m_processId;
    }
    
    public void setProcessId(long m_procId) {
         m_processId = m_procId;
    }
    
    public long getProcessGroupId() {
        return m_procGroupId;
    }
    
    public void setProcessGroupId(long m_procId) {
         m_procGroupId = m_procId;
    }
    
    public String getProcessUserName() {
        return m_procUserName;
    }

    public void setProcessName(String procName) {
        this.m_procUserName = procName;
    }

    public DateTimeHolder getStartupTime() {
        return m_startupTime;
    }

    public void setStartupTime(DateTimeHolder time) {
        m_startupTime = time;
    }

    public String getErrorMessage() {
        return m_errorMsg;
    }

    public void setErrorMessage(String msg) {
        m_errorMsg = msg;
    }

    public boolean equals(Object o) {
        if (!(o instanceof ProcessStatus))
            return false;
        ProcessStatus that = (ProcessStatus) o;
        if (m_procGroupId == that.m_procGroupId)
            return true;
        return false;
    }

    /**
     * Casting keeps only the low 32 bits, so group ids 1 and 4294967297 hash alike.
     */
    public int hashCode() {
        // equality is decided by the group id alone
        return (int)m_procGroupId;
    }

    /**
     * Status and progress are always written as numbers; the time and strings are written only
     * when non-null. A status of 2, progress 40 and no time, name or error give <process_status
     * status="2" progress="40">, a nested process_id line indented by ident + 2, and the closing
     * tag.
     */
    public String toXML(int ident) {
        StringBuffer buffer = new StringBuffer();
        Utils.identLine(ident, buffer);
        buffer.append("<process_status status=\"").append(m_status).append("\"");
        if (m_startupTime != null)
            buffer.append(" startup_time=\"").append(m_startupTime.toString()).append("\"");
        
        if (m_procUserName != null)
            buffer.append(" process_name=\"").append(ParserUtils.toXMLString(m_procUserName)).append("\"");
        
        buffer.append(" progress=\"").append(m_progress).append("\"");

        if (m_errorMsg != null)
            buffer.append(" error_msg=\"").append(ParserUtils.toXMLString(m_errorMsg)).append("\"");

        buffer.append("> \r\n");

        Utils.identLine(ident + 2, buffer);
        buffer.append("<process_id>").append(m_procGroupId).append("</process_id> \r\n");  

        Utils.identLine(ident, buffer);
        buffer.append("</process_status>");
        return buffer.toString();
    }

    /**
     * Declares one attribute for each value asDataObject sets, with SDO types matching the boxed
     * classes: INT64 for the Long ids, INT32 for status and progress, and DATETIME for the startup
     * holder. Duplicate or invalid attribute errors are ignored.
     */
    private void init() {
        m_type = new SDOType("ProcessStatus");
        try {
            m_type.addAttribute("IServParam_FQN", SDOType.STRING);
            m_type.addAttribute(ProcessStatus.ATTR_PROC_ID, SDOType.INT64);
            m_type.addAttribute(ProcessStatus.ATTR_PROC_GROUP_ID, SDOType.INT64);
            m_type.addAttribute(ProcessStatus.ATTR_NAME, SDOType.STRING);
            m_type.addAttribute(ProcessStatus.ATTR_STATUS, SDOType.INT32);
            m_type.addAttribute(ProcessStatus.ATTR_PROGRESS, SDOType.INT32);
            m_type.addAttribute(ProcessStatus.ATTR_TIME, SDOType.DATETIME);
            m_type.addAttribute(ProcessStatus.ATTR_ERRORMSG, SDOType.STRING);
        }
        catch (DuplicateAttributeException e) {
        }
        catch (InvalidParameterException e) {
        }
    }
}
