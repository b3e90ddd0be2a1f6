// Stand-in for the host's ObjectStoreManager.
package org.mule.runtime.api.store;

public interface ObjectStoreManager
{
    <T extends ObjectStore<? extends java.io.Serializable>> T getDefaultPartition();

    <T extends ObjectStore<? extends java.io.Serializable>> T getOrCreateObjectStore(String name, ObjectStoreSettings settings);
}
