/*
 * Carries one query's outcome and converts it to and from a DataObject: the entities found, a
 * total count, an optional HTML presentation, a table of summary key/value strings and a flag.
 * asDataObject nests the HTML as a one-element array, each entity as its own DataObject, and each
 * summary as a small object of the static summary type; initialiseFromDataObject rebuilds the same
 * parts. getSDOType builds a fresh type on every call and takes the entity attribute's type from
 * the first entity, so the type depends on the current contents. toXML writes only the total and
 * the entities.
 */
package com.quarevan.shared.data;

import com.quarevan.shared.domain.operation.EntityImpl;
import com.quarevan.shared.domain.operation.IEntity;
import com.quarevan.shared.utils.Utils;
import com.quarevan.shared.xml.IXMLHelper;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

import org.openadaptor.dataobjects.DOType;
import org.openadaptor.dataobjects.DataObject;
import org.openadaptor.dataobjects.DataObjectException;
import org.openadaptor.dataobjects.DuplicateAttributeException;
import org.openadaptor.dataobjects.InvalidParameterException;
import org.openadaptor.dataobjects.SDOType;
import org.openadaptor.dataobjects.SimpleDataObject;

public class QueryResult implements IServiceParameter
{
	private IEntity[] m_entities;
	private long m_total;
	private BinaryResource m_htmlPresentation;
	private Hashtable m_summaries;
	private boolean m_protectionNeededButNotPerformed;
	
	public QueryResult()
	{
		//init to 0
		m_total = 0L;
		
		// Both constructors build the shared summary type if it has not been built yet.
		if (s_sumType == null) {
			initSummaryType();
		}
	}
	
	/**
	 * Stores the given array and table by reference, without copying them.
	 */
	public QueryResult(IEntity entities[], long total, boolean protectionNeededButNotPerformed, BinaryResource htmlPresentation, Hashtable summaries)
	{
		m_entities = entities;
		m_total = total;
		m_htmlPresentation = htmlPresentation;
		m_summaries = summaries;
		m_protectionNeededButNotPerformed = protectionNeededButNotPerformed;
		
		if (s_sumType == null) {
			initSummaryType();
		}
	}
	
	public long getTotal()
	{
		return m_total;
	}

	public IEntity[] getEntities()
	{
		return m_entities;
	}
	
	public BinaryResource getHtmlPresentation()
	{
		return m_htmlPresentation;
	}

	public void setHtmlPresentation(BinaryResource html)
	{
		m_htmlPresentation = html;
	}

	public Hashtable getSummaries()
	{
		return m_summaries;
	}
	
	public void setSummaries(Hashtable summaries)
	{
		m_summaries = summaries;
	}

	
	public boolean getProtectionNotPerformedFlag()
	{
		return m_protectionNeededButNotPerformed;
	}

	private static final String ATTR_TOTAL		= "Total";
	private static final String ATTR_ENTITIES	= "Ent";
	private static final String ATTR_HTML		= "Html";
	

	private static final String ATTR_SUMMARIES	= "SUMM";
	private static final String ATTR_SUMMARY_KEY	= "SUMK";
	private static final String ATTR_SUMMARY_VAL	= "SUMV";
	
	public DataObject asDataObject()
	{
		// Calls getSDOType so the type matches the current entities.
		DataObject dob = new SimpleDataObject((SDOType)getSDOType());

		// An InvalidParameterException skips the remaining attributes, and the partly filled
		// object is returned.
		try
		{
			dob.setAttributeValue("IServParam_FQN", this.getClass().getName());
			dob.setAttributeValue(ATTR_TOTAL, new Long(m_total));
			if (m_htmlPresentation == null) {
				dob.setAttributeValue(ATTR_HTML, (DataObject[])null);
			} else {
				DataObject d[] = new DataObject[1];
				d[0] = m_htmlPresentation.asDataObject();
				dob.setAttributeValue(ATTR_HTML, d);
			}
			
			// A null or empty entity array is stored as null, and initialiseFromDataObject turns
			// that back into a null array, so an empty array reads back as null.
			if ( (m_entities == null) ||
					(m_entities.length == 0) ) {
				dob.setAttributeValue(ATTR_ENTITIES, (DataObject[])null);
			} else {
				DataObject eDobs[] = new DataObject[m_entities.length];
				for (int i = 0; i < m_entities.length; ++i) {
					// Each entity must be an EntityImpl, because the cast is needed to reach
					// asDataObject.
					eDobs[i] = ((EntityImpl)m_entities[i]).asDataObject();
				}
				
				dob.setAttributeValue(ATTR_ENTITIES, eDobs);
			}

			// Each key and value must be a String. For example, {"sum"="12"} becomes one summary
			// object with SUMK "sum" and SUMV "12".
			if (m_summaries != null) {
				DataObject d[] = new DataObject[m_summaries.size()];
				int i = 0;
				Iterator iter = m_summaries.entrySet().iterator();
				while (iter.hasNext()) {
					Map.Entry entry = (Map.Entry)iter.next();
					String key = (String)entry.getKey();
					String val = (String)entry.getValue();
					
					SimpleDataObject sdo = new SimpleDataObject(s_sumType);
					sdo.setAttributeValue(ATTR_SUMMARY_KEY, key);
					sdo.setAttributeValue(ATTR_SUMMARY_VAL, val);
					
					d[i++] = sdo;
					
				}
				
				dob.setAttributeValue(ATTR_SUMMARIES, d);
			} else {
				 dob.setAttributeValue(ATTR_SUMMARIES, null);
			}
		}
		catch(InvalidParameterException ipe) {}

		return dob;
	}
	
	public void initialiseFromDataObject(DataObject dob)
			throws DataObjectException
	{
		try {
			Object o = dob.getAttributeValue(ATTR_TOTAL);
			// A missing total reads as 0.
			m_total = (o == null) ? 0 : ((Long)o).longValue();
			DataObject[] d = (DataObject[])dob.getAttributeValue(ATTR_HTML);
			
			if ( (d == null) ||
					(d.length == 0) ) {
				m_htmlPresentation = null;
			} else {
				m_htmlPresentation = new BinaryResource();
				m_htmlPresentation.initialiseFromDataObject(d[0]);
			}
			
			o = dob.getAttributeValue(ATTR_ENTITIES);
			
			if (o != null) {
				DataObject eDobs[] = (DataObject[])o;
				m_entities = new IEntity[eDobs.length];
				for (int i = 0; i < eDobs.length; ++i) {
					EntityImpl ent = new EntityImpl();
					ent.initialiseFromDataObject(eDobs[i]);
					m_entities[i] = ent;
				}
			} else {
				m_entities = null;
			}
		} catch(InvalidParameterException ipe) {
			// A failure in the total, HTML or entity parts is rethrown with the cause's message. A
			// failure in the summaries below is not rethrown.
			throw new DataObjectException("Invalid data object format for query " + ipe.getMessage());
		}
		
		//summaries:
		try {
			DataObject[] d = (DataObject[])dob.getAttributeValue(ATTR_SUMMARIES);
			
			// An empty summary array reads back as null, the same as a missing one, so an empty
			// table written by asDataObject comes back as null.
			if ( (d == null) ||
					(d.length == 0) ) {
				m_summaries = null;
			} else {
				m_summaries = new Hashtable();
				for (int i = 0; i < d.length; ++i) {
					String key = (String)d[i].getAttributeValue(ATTR_SUMMARY_KEY);
					String val = (String)d[i].getAttributeValue(ATTR_SUMMARY_VAL);
					
					m_summaries.put(key, val);
				}
			}
		} catch(InvalidParameterException ipe) {
			//ignore - means no summaries
			m_summaries = null;
		}
	}

	public DOType getSDOType()
	{
		// Built anew on each call instead of shared, because the entity attribute's type depends
		// on m_entities.
		SDOType t = new SDOType("QueryResult");

		try
		{
			t.addAttribute("IServParam_FQN", SDOType.STRING);
			t.addAttribute(ATTR_TOTAL, SDOType.INT64);
			t.addAttribute(ATTR_HTML, (new BinaryResource()).getSDOType());
			t.addAttribute(ATTR_SUMMARIES, s_sumType);
			if ( (m_entities == null) ||
					(m_entities.length == 0) ) {
				t.addAttribute(ATTR_ENTITIES, SDOType.STRING);	//no entities, so any SDO type will do here
			} else {
				t.addAttribute(ATTR_ENTITIES, ((EntityImpl)m_entities[0]).getSDOType());
			}
		}
		catch (DuplicateAttributeException dae) {}
		catch(InvalidParameterException ipe) {}

		return(t);
	}
	
	/**
	 * Volatile, and initSummaryType assigns it only after both attributes are added. A thread that
	 * sees a non-null value therefore sees the complete type.
	 */
	private static volatile SDOType s_sumType;
	
	private void initSummaryType()
	{
		SDOType sumType = new SDOType("QueryResult_Summary");

		try
		{
			sumType.addAttribute(ATTR_SUMMARY_KEY, SDOType.STRING);
			sumType.addAttribute(ATTR_SUMMARY_VAL, SDOType.STRING);
		} catch (Exception e) {}
		s_sumType = sumType;
	}
	
	public String toXML(int ident, IXMLHelper helper)
	{
		StringBuffer buffer = new StringBuffer();
        Utils.identLine( ident, buffer );
        buffer.append( "<query_result total_number=\"" );
        buffer.append(m_total);
        // Entities are indented two more than this element. The HTML and the summaries are not
        // written.
        buffer.append("\" > \r\n");
		if (m_entities != null) {
			for (int i = 0; i < m_entities.length; ++i) {
				buffer.append(m_entities[i].toXML(ident + 2, helper));
				buffer.append("\r\n");
			}
		}
        Utils.identLine( ident, buffer );
        buffer.append( "</query_result>" );
		return buffer.toString();
	}
}
