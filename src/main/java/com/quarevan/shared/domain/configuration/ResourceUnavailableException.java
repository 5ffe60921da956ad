/*
 * Checked exception declared by resource fetching and container lookups, optionally with a
 * message.
 */
package com.quarevan.shared.domain.configuration;

public class ResourceUnavailableException extends Exception
{
	public ResourceUnavailableException()
	{
		
	}
	
	public ResourceUnavailableException(String msg)
	{
		super(msg);
	}
}
