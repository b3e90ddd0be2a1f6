// Stand-in for the host's lifecycle phase Stoppable.
package org.mule.runtime.api.lifecycle;

import org.mule.runtime.api.exception.MuleException;

public interface Stoppable
{
    void stop() throws MuleException;
}
