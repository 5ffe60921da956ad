/*
 * Services a report builder offers to report elements while it produces a JasperReports design. It
 * turns expression text, rules, predicate nodes, subreports, scriptlets, charts and tables into
 * design expressions, and looks up groups, fonts, locale strings and the design itself. It also
 * collects the names of the processes, queries, presentations, documents and attribute paths the
 * report refers to. HyperlinkInfo calls the register methods first, then getDesignExpression, and
 * keeps only the expression.
 */
package com.quarevan.shared.reportdesigner;

import com.quarevan.shared.domain.configuration.elements.DataPresentationTemplate;
import com.quarevan.shared.domain.configuration.elements.EntityAttribute;
import com.quarevan.shared.domain.configuration.elements.Rule;
import com.quarevan.shared.reportdesigner.chart.ChartInfo;
import com.quarevan.shared.ruleparser.IPredicateNode;

import net.sf.jasperreports.engine.JRStyle;
import net.sf.jasperreports.engine.design.JRDesignExpression;
import net.sf.jasperreports.engine.design.JRDesignGroup;
import net.sf.jasperreports.engine.design.JasperDesign;

public interface IJasperBuilderHelper
{
	/**
	 * Result of getDesignExpression. The constructor fills the expression, format and field name,
	 * while m_attr and m_isImage stay null and false unless set afterwards.
	 */
	class RDFormattedExpression
	{
		public JRDesignExpression m_jrExpression;
		public String m_presentationFormat;
		public EntityAttribute m_attr;
		public boolean m_isImage;
		public String m_name;	// field name

		public RDFormattedExpression(JRDesignExpression jrexpr,
						String presentationFormat, String name)
		{
			m_jrExpression = jrexpr;
			m_presentationFormat = presentationFormat;
			m_name = name;
		}
	}

	/**
	 * Groups the report, data source and parameter map expressions that getSubreportExpressions
	 * returns for one subreport.
	 */
	class SubreportExpressions
	{
		public JRDesignExpression m_reportExpression;
		public JRDesignExpression m_dataSourceExpression;
		public JRDesignExpression m_mapExpression;
	}

	class TableElementInfo
	{
		public JRDesignExpression m_dataSourceExpression;
		public String m_dataSetName;
	}

	/**
	 * HyperlinkInfo passes null time and name and false for checkIfPicture.
	 */
	public RDFormattedExpression getDesignExpression(final String sExp,
		final EvaluationTime  time,
		final String name,
		final boolean checkIfPicture) throws Exception;

	public RDFormattedExpression getDesignExpression(final Rule rule) throws Exception;		

	public RDFormattedExpression getDesignExpression(final IPredicateNode pNode) throws Exception;	

	public int getLocation(final String section);

	public JRDesignGroup getGroup(final String groupName);

	public JRDesignGroup getGroupByBandName(final String bandName);

	public RDFont getDocumentFont(final String fontName);

	public JasperDesign getJasperDesign();

	public SubreportExpressions getSubreportExpressions(final DataPresentationTemplate.SubreportInfo pInfo) throws Exception;

	public JRDesignExpression getScriptletExpression(final SystemCalculationInfo sci,
						final String refName, final Class refClass) throws Exception;

	public JRDesignExpression getChartExpression(final ChartInfo chartInfo) throws Exception;

	public String getLocaleString(final String key);

	public TableElementInfo registerTableElement(final RDTableCell tCell) throws Exception;

	public void registerStyle( final JRStyle style);
	
	/**
	 * The register methods only collect names for the builder; they return nothing and throw no
	 * checked exception.
	 */
	public void registerProcessName(final String name);

	public void registerQueryName(final String name);

	public void registerPresentationName(final String name);

	public void registerDocumentName(final String name);

	public void registerAttributePath(final String path);

}
