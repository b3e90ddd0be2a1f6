package com.garletia.modules.agent.broker.internal.util;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.function.BiConsumer;

/**
 * Concurrency helpers of the module.
 */
public final class ConcurrencyUtils {

  private ConcurrencyUtils() {}

  /**
   * Runs the action when the future completes, on the executor, with the caller's context class loader.
   */
  public static <T> void completeAsyncInTCCL(CompletableFuture<T> future, Executor executor, BiConsumer<T, Throwable> action) {
    ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
    future.whenCompleteAsync((value, error) -> {
      Thread thread = Thread.currentThread();
      ClassLoader previous = thread.getContextClassLoader();
      thread.setContextClassLoader(classLoader);
      try {
        action.accept(value, error);
      } finally {
        thread.setContextClassLoader(previous);
      }
    }, executor);
  }
}
