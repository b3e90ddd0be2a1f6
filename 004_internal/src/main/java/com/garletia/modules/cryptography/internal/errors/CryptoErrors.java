/*
 * Defines the module's error types and their hierarchy: MISSING_KEY and PASSPHRASE sit under KEY,
 * VALIDATION sits under Mule's own VALIDATION, and the rest have no parent.
 */
package com.garletia.modules.cryptography.internal.errors;

import java.util.Optional;

import org.mule.runtime.extension.api.error.ErrorTypeDefinition;
import org.mule.runtime.extension.api.error.MuleErrors;

public enum CryptoErrors implements ErrorTypeDefinition<CryptoErrors> {
    PARAMETERS,
    KEY,
    MISSING_KEY(KEY),
    PASSPHRASE(KEY),
    CHECKSUM,
    ENCRYPTION,
    DECRYPTION,
    TRANSFORMATION,
    SIGNATURE,
    VALIDATION(MuleErrors.VALIDATION);

    /**
     * Stays null for constants built with the no-argument constructor, and getParent turns that
     * into an empty Optional.
     */
    private ErrorTypeDefinition<? extends Enum<?>> parentError;

    CryptoErrors(ErrorTypeDefinition<? extends Enum<?>> parentError) {
        this.parentError = parentError;
    }

    CryptoErrors() {
    }

    @Override
    public Optional<ErrorTypeDefinition<? extends Enum<?>>> getParent() {
        return Optional.ofNullable(parentError);
    }
}
