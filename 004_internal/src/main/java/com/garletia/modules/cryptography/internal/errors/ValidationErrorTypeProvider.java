/*
 * Declares VALIDATION, MISSING_KEY and PARAMETERS for validating operations; validateChecksum
 * pairs it with the checksum provider so that mismatches surface as VALIDATION.
 */
package com.garletia.modules.cryptography.internal.errors;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.mule.runtime.extension.api.annotation.error.ErrorTypeProvider;
import org.mule.runtime.extension.api.error.ErrorTypeDefinition;

public class ValidationErrorTypeProvider implements ErrorTypeProvider {

	@Override
	public Set<ErrorTypeDefinition> getErrorTypes() {
		return new HashSet<>(Arrays.asList(CryptoErrors.VALIDATION, CryptoErrors.MISSING_KEY, CryptoErrors.PARAMETERS));
	}
}
