// Stand-in for the host's ValueProvider: the values a parameter offers.
package org.mule.sdk.api.values;

import java.util.Set;

public interface ValueProvider
{
    Set<Value> resolve();

    String getId();
}
