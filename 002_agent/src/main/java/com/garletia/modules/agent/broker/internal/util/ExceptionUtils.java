package com.garletia.modules.agent.broker.internal.util;

import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutionException;

/**
 * Exception helpers of the module.
 */
public final class ExceptionUtils {

  private ExceptionUtils() {}

  /**
   * The exception that a CompletableFuture's wrappers carry.
   */
  public static Throwable unwrap(Throwable throwable) {
    Throwable current = throwable;
    while ((current instanceof CompletionException || current instanceof ExecutionException) && current.getCause() != null) {
      current = current.getCause();
    }
    return current;
  }
}
