// Stand-in for the host's ConnectionException.
package org.mule.runtime.api.connection;

import org.mule.runtime.api.exception.MuleException;

public class ConnectionException extends MuleException
{
    public ConnectionException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
