// Stand-in for the host's Route: a named inner chain of an operation; the host sets the chain.
package org.mule.runtime.extension.api.runtime.route;

public abstract class Route
{
    private Chain chain;

    public Chain getChain()
    {
        return chain;
    }
}
