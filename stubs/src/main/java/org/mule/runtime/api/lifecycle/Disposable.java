// Stand-in for the host's lifecycle phase Disposable.
package org.mule.runtime.api.lifecycle;

public interface Disposable
{
    void dispose();
}
