// Stand-in for the host's Chain: the inner processors of a scope.
package org.mule.runtime.extension.api.runtime.route;

import java.util.function.BiConsumer;
import java.util.function.Consumer;

import org.mule.runtime.extension.api.runtime.operation.Result;

public interface Chain
{
    void process(Object payload, Object attributes, Consumer<Result> onSuccess, BiConsumer<Throwable, Result> onError);
}
