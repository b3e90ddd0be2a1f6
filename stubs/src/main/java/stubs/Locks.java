// Stand-in for the host's LockFactory: the same name gives the same lock.
package stubs;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.mule.runtime.api.lock.LockFactory;

public class Locks implements LockFactory
{
    private final Map<String, Lock> locks = new ConcurrentHashMap<>();

    @Override
    public Lock createLock(String lockId)
    {
        return locks.computeIfAbsent(lockId, id -> new ReentrantLock());
    }
}
