/*
 * Supplies the entity or group names a report works on.
 */
package com.quarevan.shared.reportdesigner;

public interface IReportCallback
{
	public String getEntityOrGroupName();

	public String getIteratedEntityOrGroup();
}
