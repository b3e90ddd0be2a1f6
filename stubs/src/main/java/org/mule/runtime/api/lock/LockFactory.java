// Stand-in for the host's LockFactory.
package org.mule.runtime.api.lock;

import java.util.concurrent.locks.Lock;

public interface LockFactory
{
    Lock createLock(String lockId);
}
