// Stand-in for the host's checked MuleException.
package org.mule.runtime.api.exception;

import org.mule.runtime.api.i18n.I18nMessage;

public abstract class MuleException extends Exception
{
    protected MuleException(String message, Throwable cause)
    {
        super(message, cause);
    }

    protected MuleException(I18nMessage message, Throwable cause)
    {
        this(message == null ? null : message.getMessage(), cause);
    }
}
