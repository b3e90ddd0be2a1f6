// Stand-in for the host's ModuleException: an error raised by an extension with its error type.
package org.mule.runtime.extension.api.exception;

import org.mule.runtime.api.exception.MuleRuntimeException;
import org.mule.runtime.api.i18n.I18nMessage;
import org.mule.runtime.extension.api.error.ErrorTypeDefinition;

public class ModuleException extends MuleRuntimeException
{
    private final ErrorTypeDefinition<?> type;

    public ModuleException(String message, ErrorTypeDefinition<?> type)
    {
        this(message, type, null);
    }

    public ModuleException(String message, ErrorTypeDefinition<?> type, Throwable cause)
    {
        super(message, cause);
        this.type = type;
    }

    public ModuleException(I18nMessage message, ErrorTypeDefinition<?> type)
    {
        this(message.getMessage(), type, null);
    }

    public ModuleException(I18nMessage message, ErrorTypeDefinition<?> type, Throwable cause)
    {
        this(message.getMessage(), type, cause);
    }

    public ErrorTypeDefinition<?> getType()
    {
        return type;
    }
}
