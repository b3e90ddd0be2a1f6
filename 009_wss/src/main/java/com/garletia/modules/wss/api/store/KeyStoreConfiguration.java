/*
 * Says where and how to open a key store and which entry inside it to use. The store password
 * opens the file, while alias and keyPassword pick one entry and unlock its private key.
 */
package com.garletia.modules.wss.api.store;

import org.mule.runtime.api.meta.ExpressionSupport;
import org.mule.runtime.extension.api.annotation.Expression;
import org.mule.runtime.extension.api.annotation.param.Optional;
import org.mule.runtime.extension.api.annotation.param.Parameter;
import org.mule.runtime.extension.api.annotation.param.display.Password;
import org.mule.runtime.extension.api.annotation.param.display.Summary;

/**
 * A key store holding the key that signs or decrypts, or the certificate that encrypts.
 */
public class KeyStoreConfiguration {

  @Parameter
  @Summary("The location of the key store file.")
  private String path;

  @Parameter
  @Password
  @Summary("The password to access the key store.")
  private String password;

  /**
   * This is optional; when it is absent, the code that reads the store decides which entry is
   * used.
   */
  @Parameter
  @Optional
  @Summary("The alias of the key to use.")
  private String alias;

  /**
   * It is kept separate from the store password because a key entry in a Java key store can have
   * its own password.
   */
  @Parameter
  @Optional
  @Password
  @Summary("The password used to access the key.")
  private String keyPassword;

  @Parameter
  @Optional(defaultValue = "jks")
  @Expression(ExpressionSupport.NOT_SUPPORTED)
  @Summary("The type of the key store: jks, jceks or pkcs12.")
  private String type;

  public String getPath() {
    return path;
  }

  public String getPassword() {
    return password;
  }

  public String getAlias() {
    return alias;
  }

  public String getKeyPassword() {
    return keyPassword;
  }

  public String getType() {
    return type;
  }
}
