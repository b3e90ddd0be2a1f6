// Stand-in for the host's SchedulerService: each scheduler is a pool of daemon threads that stop() shuts down.
package stubs;

import java.util.concurrent.ScheduledThreadPoolExecutor;

import org.mule.runtime.api.scheduler.Scheduler;
import org.mule.runtime.api.scheduler.SchedulerService;

public class Schedulers implements SchedulerService
{
    private static final int THREADS = 8;

    @Override
    public Scheduler ioScheduler()
    {
        return new PoolScheduler();
    }

    private static class PoolScheduler extends ScheduledThreadPoolExecutor implements Scheduler
    {
        PoolScheduler()
        {
            super(THREADS, runnable -> {
                Thread thread = new Thread(runnable);
                thread.setDaemon(true);
                return thread;
            });
        }

        @Override
        public void stop()
        {
            shutdownNow();
        }
    }
}
