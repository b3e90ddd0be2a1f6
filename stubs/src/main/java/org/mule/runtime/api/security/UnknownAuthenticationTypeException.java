// Stand-in for the host's UnknownAuthenticationTypeException.
package org.mule.runtime.api.security;

import org.mule.runtime.api.exception.MuleException;

public class UnknownAuthenticationTypeException extends MuleException
{
    public UnknownAuthenticationTypeException(String message)
    {
        super(message, (Throwable) null);
    }
}
