// Stand-in for the host's Preconditions.
package org.mule.runtime.api.util;

import java.util.function.Supplier;

public class Preconditions
{
    public static void checkArgument(boolean condition, Supplier<String> message)
    {
        if (!condition)
        {
            throw new IllegalArgumentException(message.get());
        }
    }
}
