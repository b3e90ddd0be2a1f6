// Stand-in for the host's CorrelationInfo of the current event.
package org.mule.runtime.extension.api.runtime.parameter;

public interface CorrelationInfo
{
    String getCorrelationId();
}
