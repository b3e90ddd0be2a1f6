// Stand-in for the host's FlowListener.
package org.mule.runtime.extension.api.runtime.operation;

public interface FlowListener
{
    void onComplete(Runnable handler);
}
