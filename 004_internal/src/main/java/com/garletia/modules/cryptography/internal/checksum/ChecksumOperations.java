/*
 * Exposes checksum calculation and checksum validation as Mule operations, each delegating to a
 * fresh ChecksumAlgorithmImpl per call. Both default to SHA_512 and read the payload unless a
 * stream is given. validateChecksum also compares the result with an expected string and raises
 * VALIDATION on a mismatch, while CHECKSUM errors from digest pass through unchanged.
 */
package com.garletia.modules.cryptography.internal.checksum;

import static com.garletia.modules.cryptography.internal.errors.CryptoErrors.VALIDATION;
import static java.lang.String.format;
import static org.mule.runtime.api.i18n.I18nMessageFactory.createStaticMessage;

import com.garletia.modules.cryptography.api.checksum.ChecksumAlgorithm;
import com.garletia.modules.cryptography.internal.errors.ChecksumErrorTypeProvider;
import com.garletia.modules.cryptography.internal.errors.ValidationErrorTypeProvider;

import java.io.InputStream;

import org.mule.runtime.api.i18n.I18nMessage;
import org.mule.runtime.api.meta.model.operation.ExecutionType;
import org.mule.runtime.extension.api.annotation.error.Throws;
import org.mule.runtime.extension.api.annotation.execution.Execution;
import org.mule.runtime.extension.api.annotation.param.Content;
import org.mule.runtime.extension.api.annotation.param.MediaType;
import org.mule.runtime.extension.api.annotation.param.Optional;
import org.mule.runtime.extension.api.annotation.param.display.Summary;
import org.mule.runtime.extension.api.annotation.param.stereotype.Validator;
import org.mule.runtime.extension.api.exception.ModuleException;

public class ChecksumOperations {

  @MediaType("text/plain")
  @Throws(ChecksumErrorTypeProvider.class)
  @Execution(ExecutionType.CPU_INTENSIVE)
  public String calculateChecksum(@Optional(defaultValue = "SHA_512") ChecksumAlgorithm algorithm,
                                  @Content @Optional(defaultValue = "#[payload]") InputStream content) {
    // The result is lowercase hex, returned as text/plain.
    return new ChecksumAlgorithmImpl().digest(algorithm, content);
  }

  @Validator
  @Throws({ValidationErrorTypeProvider.class, ChecksumErrorTypeProvider.class})
  @Execution(ExecutionType.CPU_INTENSIVE)
  public void validateChecksum(@Optional(defaultValue = "SHA_512") @Summary("SHA-256 or stronger is required in FIPS environments.") ChecksumAlgorithm algorithm,
                               @Optional(defaultValue = "#[payload]") InputStream value, String expected) {

    // A null stream or a FIPS rejection throws here, before any comparison.
    String actual = new ChecksumAlgorithmImpl().digest(algorithm, value);
    // The comparison is exact and case-sensitive, so an uppercase expected value fails against the
    // lowercase digest, and a null expected also fails because equals returns false.
    if (!actual.equals(expected)) {
      I18nMessage message = createStaticMessage(format("Checksum does not match (%s), expected '%s' but was '%s'", algorithm.name(), expected, actual));
      throw new ModuleException(message, VALIDATION);
    }

  }
}
