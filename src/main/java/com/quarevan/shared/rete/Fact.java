/*
 * Value object tying a pattern and an optional parameter value to a fact value and, optionally, a
 * sequence number. Equality and hashing use the pattern, value and parameter value, but not the
 * sequence number.
 */
package com.quarevan.shared.rete;

import java.io.Serializable;

public class Fact implements Serializable
{
	protected IFactPattern m_pattern;
	protected ObjectFactParamValue m_paramValue;
	protected Object m_value;
	/**
	 * Stays -1 when the three-argument constructor is used.
	 */
	protected int m_seqNo = -1;
	
	public Fact(IFactPattern pattern, ObjectFactParamValue pValue, Object v)
	{
		m_pattern = pattern;
		m_paramValue = pValue;
		m_value = v;
	}

	public Fact(IFactPattern pattern, ObjectFactParamValue pValue, Object v, int seqNo)
	{
		m_pattern = pattern;
		m_paramValue = pValue;
		m_value = v;
		m_seqNo = seqNo;
	}
	
	public IFactPattern getPattern()
	{
		return m_pattern;
	}

	public ObjectFactParamValue getParamValue()
	{
		return m_paramValue;
	}

	public Object getValue()
	{
		return m_value;
	}
	
	public int getSequenceNo()
	{
		return m_seqNo;
	}

	/**
	 * m_pattern must be non-null. The value and parameter value are compared null-safely, and the
	 * sequence number is ignored.
	 */
	public boolean equals(Object o)
	{
		if(!(o instanceof Fact))
			return false;
		Fact that = (Fact)o;
		if(!(m_pattern.equals(that.m_pattern)))
			return false;
		if(((m_value == null) && (that.m_value != null)) ||
		   ((m_value != null) && (!m_value.equals(that.m_value))))
			return false;
		
		if(m_paramValue == null)
			if(that.m_paramValue == null)
				return true;
			else
				return false;
		else
			return m_paramValue.equals(that.m_paramValue);
	}
	
	public int hashCode()
	{
		// Built from the same three fields that equals compares, with null counted as 0, so equal
		// facts hash alike.
		return m_pattern.hashCode()+(m_value == null ? 0 : m_value.hashCode())+
								 	(m_paramValue == null ? 0 : m_paramValue.hashCode());
	}
}
