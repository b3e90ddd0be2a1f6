// Stand-in for the host's ConfigurationProperty.
package org.mule.runtime.properties.api;

public interface ConfigurationProperty
{
    Object getSource();

    Object getValue();

    String getKey();
}
