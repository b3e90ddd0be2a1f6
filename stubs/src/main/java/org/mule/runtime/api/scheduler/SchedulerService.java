// Stand-in for the host's SchedulerService.
package org.mule.runtime.api.scheduler;

public interface SchedulerService
{
    Scheduler ioScheduler();
}
