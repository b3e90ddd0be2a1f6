// Stand-in for the host's ObjectStoreException.
package org.mule.runtime.api.store;

import org.mule.runtime.api.exception.MuleException;

public class ObjectStoreException extends MuleException
{
    public ObjectStoreException(String message)
    {
        super(message, null);
    }

    public ObjectStoreException(Throwable cause)
    {
        super(cause.getMessage(), cause);
    }
}
