package com.garletia.modules.cryptography.api.jce.config;

import org.mule.runtime.extension.api.annotation.param.Optional;
import org.mule.runtime.extension.api.annotation.param.Parameter;
import org.mule.runtime.extension.api.annotation.param.display.Password;
import org.mule.runtime.extension.api.annotation.param.display.Summary;

/**
 * A key of the configuration's keystore, held under an alias and referred to by its keyId.
 */
public abstract class JceKeyInfo {

  @Parameter
  @Summary("The id by which operations refer to this key.")
  private String keyId;

  @Parameter
  private String alias;

  @Parameter
  @Optional
  @Password
  private String password;

  public String getKeyId() {
    return keyId;
  }

  public String getAlias() {
    return alias;
  }

  /**
   * The key's password as the keystore takes it; null when none is set.
   */
  protected char[] getPasswordChars() {
    return password == null ? null : password.toCharArray();
  }

  public abstract boolean isSymmetric();
}
