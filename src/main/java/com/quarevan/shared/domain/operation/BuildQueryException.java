package com.quarevan.shared.domain.operation;

/**
 *   This exception is thrown when a query cannot be built.
 */
public class BuildQueryException extends Exception
{
    
    public BuildQueryException()
    {
        super();
    }
    
    /**
     * Carries a description of why the query could not be built.
     */
    public BuildQueryException(String message)
    {
        super(message);
    }
    
}
