// Stand-in for the host's CheckedRunnable: a Runnable whose body may throw; run() rethrows unchecked.
package org.mule.runtime.core.api.util.func;

@FunctionalInterface
public interface CheckedRunnable extends Runnable
{
    void runChecked() throws Exception;

    @Override
    default void run()
    {
        try
        {
            runChecked();
        }
        catch (RuntimeException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            throw new RuntimeException(e);
        }
    }
}
