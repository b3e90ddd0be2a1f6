// Stand-in for the host's I18nMessageFactory.
package org.mule.runtime.api.i18n;

public class I18nMessageFactory
{
    public static I18nMessage createStaticMessage(String message)
    {
        return new I18nMessage(message);
    }

    public static I18nMessage createStaticMessage(String format, Object... args)
    {
        return new I18nMessage(String.format(format, args));
    }
}
