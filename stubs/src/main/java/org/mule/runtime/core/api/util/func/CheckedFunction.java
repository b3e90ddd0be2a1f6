// Stand-in for the host's CheckedFunction: a Function whose body may throw; apply() rethrows unchecked, the
// original as the cause.
package org.mule.runtime.core.api.util.func;

import java.util.function.Function;

@FunctionalInterface
public interface CheckedFunction<T, R> extends Function<T, R>
{
    R applyChecked(T t) throws Throwable;

    @Override
    default R apply(T t)
    {
        try
        {
            return applyChecked(t);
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
