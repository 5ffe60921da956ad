/*
 * Checked exception that optionally carries a message, with no further state.
 */
package com.quarevan.shared.domain.configuration;

public class ValidationException extends Exception
{
    public ValidationException()
    {
        
    }
    
    public ValidationException(String msg)
    {
        super(msg);
    }
}
