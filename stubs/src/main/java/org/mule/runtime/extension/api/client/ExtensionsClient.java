// Stand-in for the host's ExtensionsClient: runs an operation of another extension.
package org.mule.runtime.extension.api.client;

import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

import org.mule.runtime.extension.api.runtime.operation.Result;

public interface ExtensionsClient
{
    <T, A> CompletableFuture<Result<T, A>> execute(String extension, String operation, Consumer<OperationParameterizer> parameters);
}
