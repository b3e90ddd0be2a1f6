/*
 * Lists the error types that decryption may raise: KEY, MISSING_KEY, PASSPHRASE, DECRYPTION, and
 * also ENCRYPTION, built into a new HashSet on every call.
 */
package com.garletia.modules.cryptography.internal.errors;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.mule.runtime.extension.api.annotation.error.ErrorTypeProvider;
import org.mule.runtime.extension.api.error.ErrorTypeDefinition;

public class DecryptionErrorTypeProvider implements ErrorTypeProvider {

    @Override
    public Set<ErrorTypeDefinition> getErrorTypes() {
        return new HashSet<>(Arrays.asList(CryptoErrors.KEY, CryptoErrors.MISSING_KEY, CryptoErrors.PASSPHRASE, CryptoErrors.DECRYPTION, CryptoErrors.ENCRYPTION));
    }
}
