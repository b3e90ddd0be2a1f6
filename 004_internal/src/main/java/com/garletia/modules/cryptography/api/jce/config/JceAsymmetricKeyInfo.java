/*
 * Resolves a keystore alias into the two halves of a key pair. The public key comes from the
 * certificate stored under the alias, and the private key from the password-protected entry. Any
 * failure, including an absent alias, is rethrown as a ModuleException of type MISSING_KEY that
 * names which key and which alias.
 */
package com.garletia.modules.cryptography.api.jce.config;

import static com.garletia.modules.cryptography.internal.errors.CryptoErrors.MISSING_KEY;

import com.garletia.modules.cryptography.internal.jce.JceKeystore;

import java.security.Key;
import java.security.KeyStore;
import java.security.cert.Certificate;

import org.mule.runtime.api.i18n.I18nMessageFactory;
import org.mule.runtime.extension.api.exception.ModuleException;

/**
 * A key pair held in the configuration's keystore under an alias: the certificate's public key and the private key.
 */
public class JceAsymmetricKeyInfo extends JceKeyInfo {

  @Override
  public boolean isSymmetric() {
    return false;
  }

  /**
   * No password is needed here, because the certificate is read directly. A null certificate is
   * thrown inside the try so that it is reported like any other failure to load.
   */
  public Key getPublicKey(JceKeystore keystore) {
    try {
      Certificate certificate = keystore.getUnderlyingKeyStore().getCertificate(getAlias());
      if (certificate == null) {
        throw new IllegalArgumentException("no certificate under alias " + getAlias());
      }
      return certificate.getPublicKey();
    } catch (Exception e) {
      throw missing("public", e);
    }
  }

  public Key getPrivateKey(JceKeystore keystore) {
    return getEntry(keystore).getPrivateKey();
  }

  /**
   * The password may be null when none is configured. An entry that is null or not a private key
   * entry, such as a secret key, is rejected and reported as a missing private key.
   */
  public KeyStore.PrivateKeyEntry getEntry(JceKeystore keystore) {
    try {
      KeyStore.Entry entry = keystore.getUnderlyingKeyStore()
          .getEntry(getAlias(), new KeyStore.PasswordProtection(getPasswordChars()));
      if (!(entry instanceof KeyStore.PrivateKeyEntry)) {
        throw new IllegalArgumentException("no private key under alias " + getAlias());
      }
      return (KeyStore.PrivateKeyEntry) entry;
    } catch (Exception e) {
      throw missing("private", e);
    }
  }

  /**
   * The message names the key and alias; for the alias "signer" it reads "Could not load private
   * key 'signer'". The original exception is kept as the cause.
   */
  private ModuleException missing(String which, Exception cause) {
    return new ModuleException(I18nMessageFactory.createStaticMessage("Could not load %s key '%s'", which, getAlias()), MISSING_KEY,
                               cause);
  }
}
