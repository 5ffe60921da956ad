/*
 * Fact whose value is an aggregate resolved lazily. The first getValue call runs the aggregate
 * pattern through the value provider and caches the result.
 */
package com.quarevan.shared.rete;

import com.quarevan.shared.ruleengine.IAggregateValueProvider;
import com.quarevan.shared.utils.UndefinedValue;

import org.openadaptor.dataobjects.SDOType;

public class AggregateFact extends Fact
{
	private boolean m_factProvided;	
	private FunctionAggregateFactPattern m_aggrPattern;
	/**
	 * Transient, so the provider is not written when the fact is serialized.
	 */
	private transient IAggregateValueProvider m_valueProvider;

	public AggregateFact(IFactPattern pattern, ObjectFactParamValue pValue, FunctionAggregateFactPattern aggrPattern, IAggregateValueProvider valueProvider)
	{
		super(pattern, pValue, null);
		m_valueProvider = valueProvider;
		m_aggrPattern = aggrPattern;
	}	
	
	/**
	 * Resolves the aggregate value once through the value provider
	 * @return aggregated value
	 */
	public Object getValue()
	{
		if (!m_factProvided)
		{
				try
				{
					m_value = m_valueProvider.runAggregateQuery(m_aggrPattern);
					// A null result is replaced by an undefined INT32 value and logged, so callers
					// get an UndefinedValue instead of null.
					if(m_value == null)
					{
						m_valueProvider.logMessage((new StringBuilder("Unable to resolve value for aggregate operation ")).append(m_aggrPattern.toDebugString()).toString());
						m_value = new UndefinedValue(SDOType.INT32);
					}
				}
				catch(Exception e)
				{
					e.printStackTrace();
					m_valueProvider.logMessage((new StringBuilder("Exception running aggregate operation ")).append(m_aggrPattern.toDebugString()).toString());
				}
			// The flag is set even after an exception, so the provider is asked at most once.
			// After a failure, m_value keeps the null set by the constructor.
			m_factProvided = true;
		}
		return m_value;
	}	
	
}
