// Stand-in for the host's Reference: a holder whose equality is the identity of the value it holds.
package org.mule.runtime.api.util;

public class Reference<T>
{
    private T value;

    public Reference()
    {
    }

    public Reference(T value)
    {
        this.value = value;
    }

    public T get()
    {
        return value;
    }

    public void set(T value)
    {
        this.value = value;
    }

    @Override
    public boolean equals(Object other)
    {
        return other instanceof Reference && ((Reference<?>) other).value == value;
    }

    @Override
    public int hashCode()
    {
        return System.identityHashCode(value);
    }
}
