// Stand-in for the host's ObjectStoreManager: in-memory stores (settings such as persistence and TTL are not kept).
package stubs;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.mule.runtime.api.store.ObjectStore;
import org.mule.runtime.api.store.ObjectStoreManager;
import org.mule.runtime.api.store.ObjectStoreSettings;

public class ObjectStores implements ObjectStoreManager
{
    private final MemoryObjectStore<?> defaultPartition = new MemoryObjectStore<>();
    private final Map<String, MemoryObjectStore<?>> stores = new ConcurrentHashMap<>();

    @Override
    @SuppressWarnings("unchecked")
    public <T extends ObjectStore<? extends java.io.Serializable>> T getDefaultPartition()
    {
        return (T) defaultPartition;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends ObjectStore<? extends java.io.Serializable>> T getOrCreateObjectStore(String name, ObjectStoreSettings settings)
    {
        return (T) stores.computeIfAbsent(name, n -> new MemoryObjectStore<>());
    }
}
