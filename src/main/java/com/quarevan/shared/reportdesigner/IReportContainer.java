package com.quarevan.shared.reportdesigner;

import java.util.Collection;
import java.util.Hashtable;

//Interface which is used during parsing, instead of DataPresentationTemplate
public interface IReportContainer
{
	/**
	 * These are raw collections; callers cast keys and values to the types noted beside each.
	 */
	Hashtable getReportExpressions(); //Name (String) => IPredicateNode

	Collection getScriptletInfos(); //Collection of SystemCalculationInfo

	String getTemplateOwner();

	Hashtable getCharts(); //Name (String) => ChartInfo

	String getName();
}
