// Stand-in for the host's SecurityManager: the registered security providers.
package org.mule.runtime.core.api.security;

public interface SecurityManager
{
    SecurityProvider getProvider(String name);

    void addProvider(SecurityProvider provider);
}
