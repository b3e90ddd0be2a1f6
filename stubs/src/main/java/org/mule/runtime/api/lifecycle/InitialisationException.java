// Stand-in for the host's InitialisationException.
package org.mule.runtime.api.lifecycle;

import org.mule.runtime.api.exception.MuleException;
import org.mule.runtime.api.i18n.I18nMessage;

public class InitialisationException extends MuleException
{
    /**
     * The component is ignored in this stub, while the host's exception keeps it for
     * getComponent().
     */
    public InitialisationException(Throwable cause, Initialisable component)
    {
        super(cause.getMessage(), cause);
    }

    public InitialisationException(I18nMessage message, Initialisable component)
    {
        super(message, null);
    }
}
