// Stand-in for the host's completion callback: a future completed by success or error.
package stubs;

import java.util.concurrent.CompletableFuture;

import org.mule.runtime.extension.api.runtime.operation.Result;
import org.mule.runtime.extension.api.runtime.process.CompletionCallback;

public class FutureCallback<T, A> extends CompletableFuture<Result<T, A>> implements CompletionCallback<T, A>
{
    @Override
    public void success(Result<T, A> result)
    {
        complete(result);
    }

    @Override
    public void error(Throwable error)
    {
        completeExceptionally(error);
    }
}
