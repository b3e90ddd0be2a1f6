// Stand-in for the host's inner chain of a scope: runs a function on the payload and reports its result or error.
package stubs;

import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;

import org.mule.runtime.api.metadata.TypedValue;
import org.mule.runtime.extension.api.runtime.operation.Result;
import org.mule.runtime.extension.api.runtime.route.Chain;

public class FunctionChain implements Chain
{
    private final Function<Object, Object> processors;

    public FunctionChain(Function<Object, Object> processors)
    {
        this.processors = processors;
    }

    @Override
    public void process(Object payload, Object attributes, Consumer<Result> onSuccess, BiConsumer<Throwable, Result> onError)
    {
        Object value = payload instanceof TypedValue ? ((TypedValue<?>) payload).getValue() : payload;
        Result result;
        // Runs synchronously: a callback has run before process returns, whereas Mule's chain may
        // complete later on another thread.
        try
        {
            result = Result.builder().output(processors.apply(value)).attributes(attributes).build();
        }
        catch (RuntimeException e)
        {
            onError.accept(e, Result.builder().output(value).attributes(attributes).build());
            return;
        }
        onSuccess.accept(result);
    }
}
