/*
 * Describes a store of trusted certificates by its path, an optional password and its type. There
 * is no alias or key password, since the store holds certificates and no private key has to be
 * unlocked.
 */
package com.garletia.modules.wss.api.store;

import org.mule.runtime.api.meta.ExpressionSupport;
import org.mule.runtime.extension.api.annotation.Expression;
import org.mule.runtime.extension.api.annotation.param.Optional;
import org.mule.runtime.extension.api.annotation.param.Parameter;
import org.mule.runtime.extension.api.annotation.param.display.Password;
import org.mule.runtime.extension.api.annotation.param.display.Summary;

/**
 * A trust store holding the certificates trusted to sign messages.
 */
public class TrustStoreConfiguration {

  @Parameter
  @Summary("The location of the trust store file.")
  private String path;

  /**
   * This is optional, unlike the key store's password, which must always be given.
   */
  @Parameter
  @Optional
  @Password
  @Summary("The password to access the trust store.")
  private String password;

  @Parameter
  @Optional(defaultValue = "jks")
  @Expression(ExpressionSupport.NOT_SUPPORTED)
  @Summary("The type of the trust store: jks, jceks or pkcs12.")
  private String type;

  public String getPath() {
    return path;
  }

  public String getPassword() {
    return password;
  }

  public String getType() {
    return type;
  }
}
