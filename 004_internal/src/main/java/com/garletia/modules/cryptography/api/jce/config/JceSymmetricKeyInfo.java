package com.garletia.modules.cryptography.api.jce.config;

import static com.garletia.modules.cryptography.internal.errors.CryptoErrors.MISSING_KEY;

import com.garletia.modules.cryptography.internal.jce.JceKeystore;

import java.security.Key;

import org.mule.runtime.api.i18n.I18nMessageFactory;
import org.mule.runtime.extension.api.annotation.param.Optional;
import org.mule.runtime.extension.api.annotation.param.Parameter;
import org.mule.runtime.extension.api.annotation.param.display.Password;
import org.mule.runtime.extension.api.exception.ModuleException;

/**
 * A secret key held in the configuration's keystore under an alias.
 */
public class JceSymmetricKeyInfo extends JceKeyInfo {

  @Parameter
  private String alias;

  @Parameter
  @Optional
  @Password
  private String password;

  @Override
  public boolean isSymmetric() {
    return true;
  }

  public Key getSymmetricKey(JceKeystore keystore) {
    try {
      Key key = keystore.getUnderlyingKeyStore().getKey(alias, password == null ? null : password.toCharArray());
      if (key == null) {
        throw new IllegalArgumentException("no key under alias " + alias);
      }
      return key;
    } catch (Exception e) {
      throw new ModuleException(I18nMessageFactory.createStaticMessage("Could not load symmetric key '%s'", alias), MISSING_KEY, e);
    }
  }
}
