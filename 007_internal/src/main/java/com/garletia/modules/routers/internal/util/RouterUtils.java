package com.garletia.modules.routers.internal.util;

import java.io.Closeable;

import org.mule.runtime.api.scheduler.Scheduler;
import org.mule.runtime.core.api.util.IOUtils;

/**
 * Class to house all static utils
 */
public final class RouterUtils
{
    /**
     * Static helpers only; the private constructor blocks instantiation.
     */
    private RouterUtils() {}

    /**
     * Closes the given object if it's a {@link Closeable} instance
     *
     * @param objectToClose the object to be closed
     */
    public static void closeIfNecessary(final Object objectToClose)
    {
        // A null or non-Closeable argument fails the instanceof check, so nothing happens for it.
        if (objectToClose instanceof Closeable) IOUtils.closeQuietly((Closeable) objectToClose);
    }

    /**
     * Stops the given {@code Scheduler}
     *
     * @param scheduler the {@code Scheduler} to be stopped. Can be {@code null}
     */
    public static void stop (Scheduler scheduler)
    {
        // The null check lets callers pass a scheduler that was never created.
        if (scheduler != null) scheduler.stop();
    }
}
