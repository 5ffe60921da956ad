/*
 * Gives an object a long identifier that can be read and assigned.
 */
package com.quarevan.shared.domain.configuration;

public interface IIdSupport 
{
    public long getId();
    
    public void setId(long id);
}
