// Stand-in for the host's MetadataResolvingException.
package org.mule.runtime.api.metadata;

import org.mule.runtime.api.exception.MuleException;
import org.mule.runtime.api.metadata.resolving.FailureCode;

public class MetadataResolvingException extends MuleException
{
    /**
     * The failure code is dropped in this stub, while the host's exception keeps it for
     * getFailure().
     */
    public MetadataResolvingException(String message, FailureCode failureCode)
    {
        super(message, null);
    }
}
