/*
 * Checked exception carrying an optional message, with no fields or behaviour of its own.
 */
package com.quarevan.shared.domain.configuration;

public class DomainException extends Exception
{

    public DomainException()
    {
        super();
    }


    public DomainException(String arg0)
    {
        super(arg0);
    }

}
