// Stand-in for the host's DistributedTraceContextManager: takes the current span's name and attributes and keeps
// none of them, as no tracing backend is here; no remote trace context is propagated.
package stubs;

import java.util.Map;

import org.mule.sdk.api.runtime.source.DistributedTraceContextManager;

public class Tracing implements DistributedTraceContextManager
{
    @Override
    public void setCurrentSpanName(String name)
    {
    }

    @Override
    public void addCurrentSpanAttribute(String key, String value)
    {
    }

    @Override
    public Map<String, String> getRemoteTraceContextMap()
    {
        return Map.of();
    }
}
