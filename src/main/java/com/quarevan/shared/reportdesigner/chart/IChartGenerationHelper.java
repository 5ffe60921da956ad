/*
 * Interface for helpers used in chart generation. It reports the type and format of an expression,
 * and the type and format of a chart's x and y axes as one AxisTypesInfo.
 */
package com.quarevan.shared.reportdesigner.chart;

import com.quarevan.shared.domain.operation.RuleUtils;

public interface IChartGenerationHelper
{
	public static class AxisTypesInfo
	{
		public String m_xType;
		public String m_xFormat;
		public String m_yType;
		public String m_yFormat;
		
		public AxisTypesInfo(String xType, String xFormat, String yType, String yFormat)
		{
			m_xType = xType;
			m_xFormat = xFormat;
			m_yType = yType;
			m_yFormat = yFormat;
		}
	}
	
	public RuleUtils.ExpressionFormat getExpressionTypeAndFormat(String expr);
	
	public AxisTypesInfo getAxisTypesInfo(ChartInfo chInfo);
	
}
