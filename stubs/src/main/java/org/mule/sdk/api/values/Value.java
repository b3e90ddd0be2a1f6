// Stand-in for the host's Value offered by a ValueProvider.
package org.mule.sdk.api.values;

public interface Value
{
    String getId();

    String getDisplayName();
}
