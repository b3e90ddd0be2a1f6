// Stand-in for the host's ObjectNotFoundException.
package org.mule.runtime.api.exception;

import org.mule.runtime.api.i18n.I18nMessage;

public class ObjectNotFoundException extends MuleRuntimeException
{
    public ObjectNotFoundException(I18nMessage message)
    {
        super(message);
    }
}
