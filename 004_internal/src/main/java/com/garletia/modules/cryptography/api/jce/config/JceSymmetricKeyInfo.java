/*
 * Loads the secret key stored under the alias, using the key's password, which may be null. An
 * absent key, or any failure from the KeyStore, becomes a ModuleException of type MISSING_KEY that
 * names the alias.
 */
package com.garletia.modules.cryptography.api.jce.config;

import static com.garletia.modules.cryptography.internal.errors.CryptoErrors.MISSING_KEY;

import com.garletia.modules.cryptography.internal.jce.JceKeystore;

import java.security.Key;

import org.mule.runtime.api.i18n.I18nMessageFactory;
import org.mule.runtime.extension.api.exception.ModuleException;

/**
 * A secret key held in the configuration's keystore under an alias.
 */
public class JceSymmetricKeyInfo extends JceKeyInfo {

  @Override
  public boolean isSymmetric() {
    return true;
  }

  public Key getSymmetricKey(JceKeystore keystore) {
    try {
      Key key = keystore.getUnderlyingKeyStore().getKey(getAlias(), getPasswordChars());
      // getKey returns null for an unknown alias. Throwing here, inside the try, routes that case
      // into the same MISSING_KEY error.
      if (key == null) {
        throw new IllegalArgumentException("no key under alias " + getAlias());
      }
      return key;
    } catch (Exception e) {
      throw new ModuleException(I18nMessageFactory.createStaticMessage("Could not load symmetric key '%s'", getAlias()), MISSING_KEY, e);
    }
  }
}
