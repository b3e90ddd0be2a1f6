// Stand-in for the host's ConfigurationPropertiesProvider.
package org.mule.runtime.properties.api;

import java.util.Optional;

public interface ConfigurationPropertiesProvider
{
    Optional<ConfigurationProperty> provide(String configurationAttributeKey);

    String getDescription();
}
