// Stand-in for the host's Scheduler.
package org.mule.runtime.api.scheduler;

import java.util.concurrent.ScheduledExecutorService;

public interface Scheduler extends ScheduledExecutorService
{
    void stop();
}
