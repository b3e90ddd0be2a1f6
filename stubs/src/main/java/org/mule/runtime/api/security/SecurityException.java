// Stand-in for the host's SecurityException.
package org.mule.runtime.api.security;

import org.mule.runtime.api.exception.MuleException;

public class SecurityException extends MuleException
{
    public SecurityException(String message)
    {
        super(message, (Throwable) null);
    }
}
