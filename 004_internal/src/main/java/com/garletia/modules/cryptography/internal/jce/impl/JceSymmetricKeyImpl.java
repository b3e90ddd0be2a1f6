/*
 * Signs, validates and encrypts with a symmetric key that keyInfo loads from the configured
 * keystore each time it is needed. Signing streams input through a Mac of the caller's algorithm
 * and returns Base64. Validation re-signs and compares. The encrypter gets a key supplier, so
 * keystore lookup waits until encryption runs.
 */
package com.garletia.modules.cryptography.internal.jce.impl;

import com.garletia.modules.cryptography.api.jce.config.JceSymmetricKeyInfo;
import com.garletia.modules.cryptography.internal.errors.CryptoErrors;
import com.garletia.modules.cryptography.internal.jce.config.JceConfiguration;

import java.io.IOException;
import java.io.InputStream;
import java.security.Key;
import java.security.Provider;
import java.util.Base64;
import java.util.Optional;

import javax.crypto.Mac;

import org.mule.encryption.Encrypter;
import org.mule.encryption.jce.JCEEncrypter;
import org.mule.runtime.api.i18n.I18nMessageFactory;
import org.mule.runtime.extension.api.exception.ModuleException;

public class JceSymmetricKeyImpl extends JceKeyImpl {

  private final JceConfiguration config;
  private final JceSymmetricKeyInfo keyInfo;
  private static final int BUFFER_SIZE = 8192;

  public JceSymmetricKeyImpl(JceConfiguration config, JceSymmetricKeyInfo keyInfo) {
    this.config = config;
    this.keyInfo = keyInfo;
  }

  @Override
  public String sign(InputStream content, String algorithm) {
    try {
      Key key = keyInfo.getSymmetricKey(config.getKeystore());
      // Uses the first installed provider for the algorithm name, with no provider preference.
      Mac mac = Mac.getInstance(algorithm);
      mac.init(key);
      updateMacFromStream(mac, content);
      byte[] hmacData = mac.doFinal();
      return new String(Base64.getEncoder().encode(hmacData));
    } catch (Error err) {
      // JVM-level errors and ThreadDeath are rethrown unchanged; any other Error becomes a
      // ModuleException with the SIGNATURE error type.
      if (err instanceof VirtualMachineError || err instanceof ThreadDeath) {
        throw err;
      }
      throw new ModuleException(I18nMessageFactory.createStaticMessage("Could not sign data"), CryptoErrors.SIGNATURE, err);
    } catch (Exception e) {
      throw new ModuleException(I18nMessageFactory.createStaticMessage("Could not sign data"), CryptoErrors.SIGNATURE, e);
    }
  }

  private void updateMacFromStream(Mac mac, InputStream input) throws IOException {
    byte[] buffer = new byte[BUFFER_SIZE];
    int bytesRead;
    while ((bytesRead = input.read(buffer)) != -1) {
      mac.update(buffer, 0, bytesRead);
    }
  }

  @Override
  public boolean validate(InputStream value, String expected, String algorithm) {
    try {
      // A failure in sign arrives as a SIGNATURE ModuleException, and the catch below wraps it
      // again under VALIDATION.
      String signature = sign(value, algorithm);
      return signatureMatches(signature, expected);
    } catch (Error err) {
      if (err instanceof VirtualMachineError || err instanceof ThreadDeath) {
        throw err;
      }
      throw new ModuleException(I18nMessageFactory.createStaticMessage("Could not validate data"), CryptoErrors.VALIDATION, err);
    } catch (Exception e) {
      throw new ModuleException(I18nMessageFactory.createStaticMessage("Could not validate data"), CryptoErrors.VALIDATION, e);
    }
  }

  @Override
  protected Encrypter encrypter(String algorithm, Optional<Provider> provider) {
    // The provider is passed to JCEEncrypter only when present; otherwise the constructor without
    // a provider is used. Both carry the configured random-IV setting.
    return provider
        .map(value -> new JCEEncrypter(algorithm, () -> keyInfo.getSymmetricKey(config.getKeystore()),
                                       config.getUseRandomIVs(), value))
        .orElseGet(() -> new JCEEncrypter(algorithm, () -> keyInfo.getSymmetricKey(config.getKeystore()),
                                          config.getUseRandomIVs()));
  }

}
