// Stand-in for the host's Authentication of the current event.
package org.mule.runtime.api.security;

import java.util.Map;

public interface Authentication
{
    Map<String, Object> getProperties();

    Authentication setProperties(Map<String, Object> properties);
}
