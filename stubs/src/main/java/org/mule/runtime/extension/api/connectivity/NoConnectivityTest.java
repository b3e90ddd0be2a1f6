// Stand-in for the host's NoConnectivityTest marker.
package org.mule.runtime.extension.api.connectivity;

public interface NoConnectivityTest
{
}
