package com.quarevan.shared.domain.operation;

/**
 *   This exception is thrown when a dynamic value that a query refers to (a This, That ...
 *   prefixed path) cannot be resolved.
 */
public class UnresolvedQueryException extends Exception
{
    
    /**
     * Carries a description of the value that could not be resolved.
     */
    public UnresolvedQueryException(String message)
    {
        super(message);
    }
    
}
