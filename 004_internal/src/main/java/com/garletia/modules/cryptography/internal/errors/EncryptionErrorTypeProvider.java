/*
 * Declares KEY, MISSING_KEY and ENCRYPTION as the errors an encrypting operation may raise; unlike
 * the decryption set, it does not include PASSPHRASE.
 */
package com.garletia.modules.cryptography.internal.errors;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.mule.runtime.extension.api.annotation.error.ErrorTypeProvider;
import org.mule.runtime.extension.api.error.ErrorTypeDefinition;

public class EncryptionErrorTypeProvider implements ErrorTypeProvider {
    @Override
    public Set<ErrorTypeDefinition> getErrorTypes() {
        return new HashSet<>(Arrays.asList(CryptoErrors.KEY, CryptoErrors.MISSING_KEY, CryptoErrors.ENCRYPTION));
    }
}
