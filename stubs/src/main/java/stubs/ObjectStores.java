// Stand-in for the host's ObjectStoreManager: in-memory stores.
package stubs;

import org.mule.runtime.api.store.ObjectStore;
import org.mule.runtime.api.store.ObjectStoreManager;

public class ObjectStores implements ObjectStoreManager
{
    private final MemoryObjectStore<?> defaultPartition = new MemoryObjectStore<>();

    @Override
    @SuppressWarnings("unchecked")
    public <T extends ObjectStore<? extends java.io.Serializable>> T getDefaultPartition()
    {
        return (T) defaultPartition;
    }
}
