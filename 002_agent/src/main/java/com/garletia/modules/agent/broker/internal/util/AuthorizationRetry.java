package com.garletia.modules.agent.broker.internal.util;

import com.garletia.modules.agent.broker.internal.log.SecureLogger;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import org.mule.runtime.api.scheduler.SchedulerService;

/**
 * Handles retrying an operation after receiving an "authorization pending" response.
 *
 */
public class AuthorizationRetry {

  private final SchedulerService schedulerService;

  public AuthorizationRetry(SchedulerService schedulerService) {
    this.schedulerService = schedulerService;
  }

  /**
   * Executes the given operation and retries it if it fails with an "authorization pending" response.
   *
   * @param operation the operation to execute
   * @param <T> the type of the result
   * @return a CompletableFuture that completes with the result of the operation or completes exceptionally if the operation
   * fails and cannot be retried
   */
  public <T> CompletableFuture<T> executeWithRetry(Supplier<CompletableFuture<T>> operation) {
    // Each attempt has its own outcome, and a retry's result is copied into this one. The first
    // caller's future therefore settles only when the last attempt does.
    CompletableFuture<T> outcome = new CompletableFuture<>();
    operation.get().whenComplete((result, throwable) -> {
      if (throwable == null) {
        outcome.complete(result);
        return;
      }

      Throwable root = ExceptionUtils.unwrap(throwable);
      UnauthorizedResponseMetadata responseMetadata = UnauthorizedResponseMetadata.extractMetadata(root);
      Integer statusCode = responseMetadata != null ? responseMetadata.getStatusCode() : null;
      Integer retryAfterSeconds = responseMetadata != null ? responseMetadata.getRetryAfter() : null;

      // Only a 401 carrying a retry-after value is retried, with no limit on attempts. Any other
      // failure completes with the unwrapped root cause.
      if (statusCode != null && statusCode == 401 && retryAfterSeconds != null) {
        // Multiplied as long so large values do not overflow int: a retry-after of 5 gives 5000
        // ms.
        long delayMillis = retryAfterSeconds * 1000L;
        SecureLogger.secureLogger().debug("Retrying operation after {} ms due to upstream authorization_pending", delayMillis);
        schedulerService.ioScheduler().schedule(() -> {
          executeWithRetry(operation).whenComplete((retryResult, retryError) -> {
            if (retryError != null) {
              outcome.completeExceptionally(retryError);
            } else {
              outcome.complete(retryResult);
            }
          });
        }, delayMillis, TimeUnit.MILLISECONDS);
        return;
      }

      outcome.completeExceptionally(root);
    });
    return outcome;
  }
}
