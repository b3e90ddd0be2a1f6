package com.garletia.modules.saml.internal.validation.validator;

import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.wss4j.common.saml.SamlAssertionWrapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Default Null object for verifying assertion replays. In the event there is no {@link org.mule.runtime.api.store.ObjectStore}
 * configured, it will just log a warning, but will not apply any validation
 */
public class NullSamlReplayValidator extends SamlReplayValidator {

    private static final String WARN_MESSAGE = "An assertion with ID {} which shows that it should only be used once was validated, but there is no Object Store configured to verify this condition. This warning will only be logged once.";

    private final Logger LOGGER = LoggerFactory.getLogger(NullSamlReplayValidator.class);

    /**
     * Static, so the warning is logged once per class loader across all instances, not once per
     * validator.
     */
    private static final AtomicBoolean alreadyLoggedWarning = new AtomicBoolean();

    @Override
    public void validate(SamlAssertionWrapper samlAssertionWrapper) {
        // Once the warning is logged, returns without inspecting the assertion. This validator
        // never rejects anything.
        if (alreadyLoggedWarning.get()) {
            return;
        }

        // compareAndSet lets only one of several concurrent callers log the warning.
        if (mustBeUsedOnce(samlAssertionWrapper) && alreadyLoggedWarning.compareAndSet(false, true)) {
            LOGGER.warn(WARN_MESSAGE, samlAssertionWrapper.getId());
        }
    }

}
