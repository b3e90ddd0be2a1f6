/*
 * Signs, checks signatures, encrypts and decrypts with an asymmetric key pair held in the
 * configuration's keystore. Each call fetches the private or public key through the key definition
 * and the shared keystore, so no key is cached here. Signing and checking stream the input into a
 * java.security Signature and carry the signature as Base64 text. Encryption and decryption go
 * through the inherited flow, which gets its keys from the factory built in keyFactory.
 */
package com.garletia.modules.cryptography.internal.jce.impl;

import com.garletia.modules.cryptography.api.jce.config.JceAsymmetricKeyInfo;
import com.garletia.modules.cryptography.internal.errors.CryptoErrors;
import com.garletia.modules.cryptography.internal.jce.config.JceConfiguration;

import java.io.IOException;
import java.io.InputStream;
import java.security.Key;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.SignatureException;
import java.util.Base64;
import java.util.Optional;

import org.mule.encryption.Encrypter;
import org.mule.encryption.jce.JCEEncrypter;
import org.mule.encryption.key.EncryptionKeyFactory;
import org.mule.runtime.api.i18n.I18nMessageFactory;
import org.mule.runtime.extension.api.exception.ModuleException;

public class JceAsymmetricKeyImpl extends JceKeyImpl {

  private final JceConfiguration config;
  private final JceAsymmetricKeyInfo keyInfo;
  private static final int BUFFER_SIZE = 8192;

  public JceAsymmetricKeyImpl(JceConfiguration config, JceAsymmetricKeyInfo keyInfo) {
    this.config = config;
    this.keyInfo = keyInfo;
  }

  @Override
  public String sign(InputStream content, String algorithm) {
    try {
      // The private key is read on every call and cast to PrivateKey below; a failed cast becomes
      // a SIGNATURE error.
      Key key = keyInfo.getPrivateKey(config.getKeystore());
      Signature signature = Signature.getInstance(algorithm);
      signature.initSign((PrivateKey) key, new SecureRandom());

      updateSignatureFromStream(signature, content);

      byte[] sigBytes = signature.sign();
      // Base64 output is ASCII, so turning it into a String with the platform charset leaves it
      // unchanged.
      return new String(Base64.getEncoder().encode(sigBytes));

    } catch (Error err) {
      // Errors from the JVM itself are rethrown unchanged, while any other Error is reported as a
      // signing failure.
      if (err instanceof VirtualMachineError || err instanceof ThreadDeath) {
        throw err;
      }
      throw new ModuleException(
                                I18nMessageFactory.createStaticMessage("Could not sign data"), CryptoErrors.SIGNATURE, err);
    } catch (Exception e) {
      throw new ModuleException(I18nMessageFactory.createStaticMessage("Could not sign data"), CryptoErrors.SIGNATURE, e);
    }
  }

  @Override
  public boolean validate(InputStream value, String expected, String algorithm) {
    try {
      Key key = keyInfo.getPublicKey(config.getKeystore());
      Signature signature = Signature.getInstance(algorithm);
      signature.initVerify((PublicKey) key);

      updateSignatureFromStream(signature, value);

      // The expected value must be Base64 text. Malformed input throws IllegalArgumentException,
      // which becomes a VALIDATION error rather than a false result.
      return signature.verify(Base64.getDecoder().decode(expected));
    } catch (Error err) {
      if (err instanceof VirtualMachineError || err instanceof ThreadDeath) {
        throw err;
      }
      throw new ModuleException(I18nMessageFactory.createStaticMessage("Could not validate data"), CryptoErrors.VALIDATION, err);
    } catch (Exception e) {
      throw new ModuleException(
                                I18nMessageFactory.createStaticMessage("Could not validate data"), CryptoErrors.VALIDATION, e);
    }
  }

  /**
   * Feeds the stream in 8192-byte chunks, so the input is never held in memory whole; the stream
   * is read to its end but not closed here.
   */
  private void updateSignatureFromStream(Signature signature, InputStream input) throws IOException, SignatureException {
    byte[] buffer = new byte[BUFFER_SIZE];
    int bytesRead;
    while ((bytesRead = input.read(buffer)) != -1) {
      signature.update(buffer, 0, bytesRead);
    }
  }

  @Override
  protected Encrypter encrypter(String algorithm, Optional<Provider> provider) {
    // A provider is used when one is present; otherwise the constructor without a provider is
    // called. Both branches pass false as the third argument.
    return provider.map(value -> new JCEEncrypter(algorithm, keyFactory(), false, value))
        .orElseGet(() -> new JCEEncrypter(algorithm, keyFactory(), false));
  }

  /**
   * Encryption takes the public key and decryption the private key, each fetched from the keystore
   * only when the encrypter asks for it.
   */
  private EncryptionKeyFactory keyFactory() {
    return new EncryptionKeyFactory() {

      @Override
      public Key encryptionKey() {
        return keyInfo.getPublicKey(config.getKeystore());
      }

      @Override
      public Key decryptionKey() {
        return keyInfo.getPrivateKey(config.getKeystore());
      }
    };
  }
}
