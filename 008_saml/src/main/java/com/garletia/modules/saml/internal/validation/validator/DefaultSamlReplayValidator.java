/*
 * Detects replay of single-use assertions using an ObjectStore keyed by assertion ID. Only
 * assertions that mustBeUsedOnce flags are checked, and all others pass without touching the
 * store. A first sighting stores the ID. A second sighting of the same ID fails with a VALIDATION
 * error. Store failures surface as MuleRuntimeException.
 */
package com.garletia.modules.saml.internal.validation.validator;

import com.garletia.modules.saml.internal.error.SamlError;

import org.apache.wss4j.common.saml.SamlAssertionWrapper;
import org.mule.runtime.api.exception.MuleRuntimeException;
import org.mule.runtime.api.i18n.I18nMessageFactory;
import org.mule.runtime.api.store.ObjectDoesNotExistException;
import org.mule.runtime.api.store.ObjectStore;
import org.mule.runtime.api.store.ObjectStoreException;
import org.mule.runtime.extension.api.exception.ModuleException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultSamlReplayValidator extends SamlReplayValidator {

    private static final Logger LOGGER = LoggerFactory.getLogger(DefaultSamlReplayValidator.class);

    /**
     * Keys and values are both the assertion ID; only whether the key exists matters.
     */
    private ObjectStore replayObjectStore;

    public DefaultSamlReplayValidator(ObjectStore replayObjectStore) {
        this.replayObjectStore = replayObjectStore;
    }

    @Override
    public void validate(SamlAssertionWrapper samlAssertionWrapper) {
        if (mustBeUsedOnce(samlAssertionWrapper)) {
            String identifier = samlAssertionWrapper.getId();
            try {
                // The lookup serves as an existence test. A value coming back means the ID was
                // seen before, and ObjectDoesNotExistException is the normal first-use path.
                replayObjectStore.retrieve(identifier);
                LOGGER.debug("Assertion with id {} was validated before, even though it is supposed to only be used once.", identifier);
                // This ModuleException is not an ObjectStoreException, so neither catch below
                // intercepts it and it reaches the caller.
                throw new ModuleException(String.format("The assertion of ID %s has already been validated, and it can only be used once", identifier), SamlError.VALIDATION);

            } catch (ObjectDoesNotExistException e) {
                LOGGER.debug("Assertion with id {} was not validated before", identifier);
                try {
                    // The ID is recorded only on first use, so the next validation of the same ID
                    // takes the retrieve-success path and fails.
                    replayObjectStore.store(identifier, identifier);
                } catch (ObjectStoreException anotherException) {
                    throw new MuleRuntimeException(I18nMessageFactory.createStaticMessage("There was a problem while checking if the assertion has already been validated before."),
                                                   anotherException);
                }
            } catch (ObjectStoreException e) {
                throw new MuleRuntimeException(I18nMessageFactory.createStaticMessage("There was a problem while checking if the assertion has already been validated before."),
                                               e);
            }
        }
    }

}
