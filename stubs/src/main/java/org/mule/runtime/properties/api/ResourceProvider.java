// Stand-in for the host's ResourceProvider (passed to properties providers).
package org.mule.runtime.properties.api;

public interface ResourceProvider
{
}
