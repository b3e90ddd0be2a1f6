// Stand-in for the host's StringUtils.
package org.mule.runtime.core.api.util;

public class StringUtils
{
    public static boolean isBlank(String text)
    {
        return text == null || text.isBlank();
    }
}
