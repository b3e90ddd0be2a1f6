// Stand-in for the host's ObjectDoesNotExistException: a key that the store does not hold.
package org.mule.runtime.api.store;

public class ObjectDoesNotExistException extends ObjectStoreException
{
    public ObjectDoesNotExistException(String key)
    {
        super("No value is stored under " + key);
    }
}
