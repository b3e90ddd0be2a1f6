// Stand-in for the host's DistributedTraceContextManager: the current tracing span.
package org.mule.sdk.api.runtime.source;

public interface DistributedTraceContextManager
{
    void setCurrentSpanName(String name);

    void addCurrentSpanAttribute(String key, String value);

    java.util.Map<String, String> getRemoteTraceContextMap();
}
