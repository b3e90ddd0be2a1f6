// Stand-in for the host's flow around an operation: its FlowListener (complete() runs the onComplete handlers)
// and its StreamingHelper (a value is its own cursor provider here).
package stubs;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.mule.runtime.extension.api.runtime.operation.FlowListener;
import org.mule.sdk.api.runtime.streaming.StreamingHelper;

public class Flow implements FlowListener, StreamingHelper
{
    private final List<Runnable> onComplete = new CopyOnWriteArrayList<>();

    @Override
    public void onComplete(Runnable handler)
    {
        onComplete.add(handler);
    }

    @Override
    public Object resolveCursorProvider(Object value)
    {
        return value;
    }

    public void complete()
    {
        onComplete.forEach(Runnable::run);
    }
}
