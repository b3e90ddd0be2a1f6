// Stand-in for the host's in-memory ObjectStore: retrieving or removing a missing key throws
// ObjectDoesNotExistException, storing under a key already held throws ObjectStoreException.
package stubs;

import java.io.Serializable;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.mule.runtime.api.store.ObjectDoesNotExistException;
import org.mule.runtime.api.store.ObjectStore;
import org.mule.runtime.api.store.ObjectStoreException;

public class MemoryObjectStore<T extends Serializable> implements ObjectStore<T>
{
    private final Map<String, T> values = new ConcurrentHashMap<>();

    @Override
    public boolean contains(String key)
    {
        return values.containsKey(key);
    }

    @Override
    public void store(String key, T value) throws ObjectStoreException
    {
        if (values.putIfAbsent(key, value) != null)
        {
            // A held key gives plain ObjectStoreException here, where Mule's own stores throw its
            // subclass ObjectAlreadyExistsException.
            throw new ObjectStoreException("A value is already stored under " + key);
        }
    }

    @Override
    public T retrieve(String key) throws ObjectStoreException
    {
        T value = values.get(key);
        if (value == null)
        {
            throw new ObjectDoesNotExistException(key);
        }
        return value;
    }

    @Override
    public T remove(String key) throws ObjectStoreException
    {
        T value = values.remove(key);
        if (value == null)
        {
            throw new ObjectDoesNotExistException(key);
        }
        return value;
    }

    @Override
    public void open()
    {
        // nothing to open in memory
    }
}
