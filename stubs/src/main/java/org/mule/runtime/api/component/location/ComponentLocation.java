// Stand-in for the host's ComponentLocation.
package org.mule.runtime.api.component.location;

public interface ComponentLocation
{
    String getLocation();
}
