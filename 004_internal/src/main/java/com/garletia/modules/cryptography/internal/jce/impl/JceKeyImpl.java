/*
 * Runs the shared encrypt and decrypt flow for JCE keys and leaves signing, checking and the
 * choice of encrypter to subclasses. Each call runs a validation hook, reads the whole input into
 * memory, and tries an encrypter with no explicit provider. If the algorithm configuration is
 * rejected, it retries once with the provider from CryptoUtils. Library encryption exceptions are
 * mapped to module error types, and failures while reading the input become ENCRYPTION or
 * DECRYPTION errors.
 */
package com.garletia.modules.cryptography.internal.jce.impl;

import com.garletia.modules.cryptography.internal.errors.CryptoErrors;
import com.garletia.modules.cryptography.internal.util.CryptoUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.Provider;
import java.util.Optional;

import org.mule.encryption.Encrypter;
import org.mule.encryption.exception.MuleEncryptionException;
import org.mule.encryption.exception.MuleInvalidAlgorithmConfigurationException;
import org.mule.encryption.exception.MuleInvalidKeyException;
import org.mule.runtime.api.i18n.I18nMessageFactory;
import org.mule.runtime.extension.api.error.ErrorTypeDefinition;
import org.mule.runtime.extension.api.exception.ModuleException;

public abstract class JceKeyImpl {

  private static final int BUFFER_SIZE = 8192;

  public abstract String sign(InputStream content, String algorithm);

  public abstract boolean validate(InputStream value, String expected, String algorithm);

  /**
   * Subclasses build the encrypter for an algorithm; an empty provider means none is chosen
   * explicitly.
   */
  protected abstract Encrypter encrypter(String algorithm, Optional<Provider> provider);

  public InputStream encrypt(InputStream inputStream, String algorithm) {
    try {
      validateForEncryptionIfNeeded(algorithm);
      // The full payload is buffered because the encrypter works on byte arrays.
      byte[] payloadToEncrypt = toByteArray(inputStream);

      byte[] encrypted;
      try {
        encrypted = encrypter(algorithm, Optional.empty()).encrypt(payloadToEncrypt);
      } catch (MuleInvalidAlgorithmConfigurationException e) {
        // A second MuleInvalidAlgorithmConfigurationException from this retry is not caught
        // locally and ends up mapped to PARAMETERS.
        encrypted = encrypter(algorithm, CryptoUtils.getBcSecurityProviderIfApplicable())
            .encrypt(payloadToEncrypt);
      }

      return new ByteArrayInputStream(encrypted);
    } catch (MuleEncryptionException e) {
      // Mode 1 marks encryption, so generic failures here map to ENCRYPTION.
      throw buildOperationException(e, 1);
    } catch (IOException e) {
      throw new ModuleException(
                                I18nMessageFactory.createStaticMessage("Unexpected error trying to read the input Stream"),
                                CryptoErrors.ENCRYPTION, e);
    }
  }

  public InputStream decrypt(InputStream inputStream, String algorithm) {
    try {
      validateForDecryptionIfNeeded(algorithm);
      byte[] payloadToDecrypt = toByteArray(inputStream);

      byte[] decrypted;
      try {
        decrypted = encrypter(algorithm, Optional.empty()).decrypt(payloadToDecrypt);
      } catch (MuleInvalidAlgorithmConfigurationException e) {
        decrypted = encrypter(algorithm, CryptoUtils.getBcSecurityProviderIfApplicable()).decrypt(payloadToDecrypt);
      }

      return new ByteArrayInputStream(decrypted);
    } catch (MuleEncryptionException e) {
      // Mode 2 marks decryption, so generic failures here map to DECRYPTION.
      throw buildOperationException(e, 2);
    } catch (IOException e) {
      throw new ModuleException(
                                I18nMessageFactory.createStaticMessage("Unexpected error trying to read the input Stream"),
                                CryptoErrors.DECRYPTION, e);
    }
  }

  private ModuleException buildOperationException(MuleEncryptionException exception, int mode) {
    ErrorTypeDefinition<CryptoErrors> errorType;
    try {
      // Rethrowing the exception lets the catch clauses dispatch on its type, most specific first.
      // A bad algorithm configuration gives PARAMETERS and a bad key gives KEY. Anything else
      // gives ENCRYPTION for mode 1 and DECRYPTION for any other mode.
      throw exception;
    } catch (MuleInvalidAlgorithmConfigurationException e) {
      errorType = CryptoErrors.PARAMETERS;
    } catch (MuleInvalidKeyException e) {
      errorType = CryptoErrors.KEY;
    } catch (MuleEncryptionException e) {
      errorType = mode == 1 ? CryptoErrors.ENCRYPTION : CryptoErrors.DECRYPTION;
    }
    return new ModuleException(I18nMessageFactory.createStaticMessage(exception.getMessage()), errorType, exception);
  }

  // Hook methods
  protected void validateForDecryptionIfNeeded(String algorithm) {}

  /**
   * Like the decryption hook above, this does nothing by default and runs before the input is
   * read, so a subclass can throw here to reject an algorithm early.
   */
  protected void validateForEncryptionIfNeeded(String algorithm) {}

  // Utility methods

  /**
   * A null expected value never matches. The comparison takes the same time however much of the
   * signature matches.
   */
  protected static boolean signatureMatches(String actual, String expected) {
    // The actual value must not be null, because its bytes are taken unconditionally; both strings
    // are compared as UTF-8 bytes.
    return expected != null
        && MessageDigest.isEqual(actual.getBytes(StandardCharsets.UTF_8), expected.getBytes(StandardCharsets.UTF_8));
  }

  /**
   * Reads until the end of the stream, so an empty stream yields an empty array; the stream is
   * left open.
   */
  private static byte[] toByteArray(InputStream input) throws IOException {
    ByteArrayOutputStream output = new ByteArrayOutputStream();
    byte[] buffer = new byte[BUFFER_SIZE];
    int bytesRead;

    while ((bytesRead = input.read(buffer)) != -1) {
      output.write(buffer, 0, bytesRead);
    }

    return output.toByteArray();
  }
}
