/*
 * JUnit tests for a PeriodRateLimiter allowing five failures per 600-second window, each iteration
 * checking and then recording an outcome for the same operation and key. One test expects an
 * exception once failures pass the limit; the other two expect none because a success or an
 * elapsed window clears the count.
 */
package com.garletia.modules.oauth2.provider.ratelimit;

import static com.garletia.modules.oauth2.provider.api.ratelimit.RateLimiter.Operation.RESOURCE_OWNER_LOGIN;
import static com.garletia.modules.oauth2.provider.api.ratelimit.RateLimiter.Outcome.FAILURE;
import static com.garletia.modules.oauth2.provider.api.ratelimit.RateLimiter.Outcome.SUCCESS;

import com.garletia.modules.oauth2.provider.api.ratelimit.PeriodRateLimiter;
import com.garletia.modules.oauth2.provider.internal.ratelimit.RateLimitExceededException;

import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;

public class PeriodRateLimiterTestCase {

    private PeriodRateLimiter rateLimiter;

    @Before
    public void setUp() throws Exception {
        rateLimiter = new PeriodRateLimiter();
        rateLimiter.setMaximumFailureCount(5);
        rateLimiter.setDuration(600, TimeUnit.SECONDS);
    }

    @Test(expected = RateLimitExceededException.class)
    public void rateExceeded() throws RateLimitExceededException {
        // Six rounds: five recorded failures, then the sixth check is expected to throw.
        for (int i = 0; i < getTooManyFailuresCount(); i++) {
            rateLimiter.checkOperationAuthorized(RESOURCE_OWNER_LOGIN, "test");
            rateLimiter.recordOperationOutcome(RESOURCE_OWNER_LOGIN, "test", FAILURE);
        }
    }

    @Test
    public void successResetsFailureCount() throws RateLimitExceededException {
        for (int i = 0; i < getTooManyFailuresCount(); i++) {
            rateLimiter.checkOperationAuthorized(RESOURCE_OWNER_LOGIN, "test");
            // With i running 0 to 5, successes land at i = 0 and 5, so only four failures (i = 1
            // to 4) ever accumulate.
            rateLimiter.recordOperationOutcome(RESOURCE_OWNER_LOGIN, "test", i % 5 == 0 ? SUCCESS : FAILURE);
        }
    }

    @Test
    public void timeOutResetsFailureCount() throws Exception {
        // A one-second window keeps the wait short.
        rateLimiter.setDuration(1, TimeUnit.SECONDS);
        for (int i = 0; i < getTooManyFailuresCount(); i++) {
            if (i == rateLimiter.getMaximumFailureCount()) {
                // Sleeping 1.1 s before the sixth check outlasts the window, so the first five
                // failures should no longer count.
                Thread.sleep(1100);
            }
            rateLimiter.checkOperationAuthorized(RESOURCE_OWNER_LOGIN, "test");
            rateLimiter.recordOperationOutcome(RESOURCE_OWNER_LOGIN, "test", FAILURE);
        }
    }

    /**
     * Six with the limit of five from setUp.
     */
    private int getTooManyFailuresCount() {
        return rateLimiter.getMaximumFailureCount() + 1;
    }

}
