// Stand-in for the host's DistributedTraceContextManager: keeps the current span's name and attributes; no remote
// trace context is propagated.
package stubs;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.mule.sdk.api.runtime.source.DistributedTraceContextManager;

public class Tracing implements DistributedTraceContextManager
{
    private volatile String spanName;
    private final Map<String, String> attributes = new ConcurrentHashMap<>();

    @Override
    public void setCurrentSpanName(String name)
    {
        spanName = name;
    }

    @Override
    public void addCurrentSpanAttribute(String key, String value)
    {
        attributes.put(key, value);
    }

    @Override
    public Map<String, String> getRemoteTraceContextMap()
    {
        return Map.of();
    }

    public String getSpanName()
    {
        return spanName;
    }
}
