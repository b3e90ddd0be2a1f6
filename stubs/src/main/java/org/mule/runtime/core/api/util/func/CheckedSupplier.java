// Stand-in for the host's CheckedSupplier: a Supplier whose body may throw; get() rethrows unchecked, the original
// as the cause.
package org.mule.runtime.core.api.util.func;

import java.util.function.Supplier;

@FunctionalInterface
public interface CheckedSupplier<T> extends Supplier<T>
{
    T getChecked() throws Throwable;

    @Override
    default T get()
    {
        try
        {
            return getChecked();
        }
        catch (RuntimeException e)
        {
            throw e;
        }
        catch (Throwable e)
        {
            throw new RuntimeException(e);
        }
    }
}
