// Stand-in for the host's CachedConnectionProvider (one connection per config).
package org.mule.runtime.api.connection;

public interface CachedConnectionProvider<C> extends ConnectionProvider<C>
{
}
