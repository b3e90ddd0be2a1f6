// Stand-in for the host's ErrorMessageAwareException: an error that carries the message of the failed operation.
package org.mule.runtime.api.exception;

import org.mule.runtime.api.message.Message;

public interface ErrorMessageAwareException
{
    Message getErrorMessage();
}
