/*
 * Mule parameter type that describes a key store for signing: the store file location, its
 * password, an optional private key alias and key password, and the store type, which defaults to
 * JKS. The runtime fills the fields, or the five-argument constructor sets them, and the getters
 * return them unchanged. Equality and hashing cover all five fields, passwords included.
 */
package com.garletia.modules.saml.api.signature.store;

import java.util.Objects;

import org.mule.runtime.api.meta.ExpressionSupport;
import org.mule.runtime.api.meta.model.display.PathModel;
import org.mule.runtime.extension.api.annotation.Expression;
import org.mule.runtime.extension.api.annotation.param.Optional;
import org.mule.runtime.extension.api.annotation.param.Parameter;
import org.mule.runtime.extension.api.annotation.param.display.Password;
import org.mule.runtime.extension.api.annotation.param.display.Path;
import org.mule.runtime.extension.api.annotation.param.display.Placement;
import org.mule.runtime.extension.api.annotation.param.display.Summary;

public class KeyStore {

  /**
   * The placement orders fix the display order of the five parameters, from path at 0 to type at
   * 4.
   */
  @Parameter
  @Path(type = PathModel.Type.FILE, location = PathModel.Location.EMBEDDED)
  @Placement(order = 0)
  @Summary("The location of the store file.")
  private String path;

  @Parameter
  @Password
  @Placement(order = 1)
  @Summary("The password to access the store.")
  private String password;

  /**
   * Optional with no default, so alias and keyPassword stay null when they are omitted.
   */
  @Parameter
  @Optional
  @Placement(order = 2)
  @Summary("The alias of the private key to use")
  private String alias;

  @Parameter
  @Optional
  @Password
  @Placement(order = 3)
  @Summary("The password used to access the private key.")
  private String keyPassword;

  /**
   * Expressions are not supported, so the type must be a fixed value. JKS applies only when the
   * runtime injects the default; the no-arg constructor leaves it null.
   */
  @Parameter
  @Optional(defaultValue = "JKS")
  @Placement(order = 4)
  @Expression(ExpressionSupport.NOT_SUPPORTED)
  private KeyStoreType type;

  public KeyStore() {}

  public KeyStore(String path, String password, String alias, String keyPassword, KeyStoreType type) {
    this.path = path;
    this.password = password;
    this.alias = alias;
    this.keyPassword = keyPassword;
    this.type = type;
  }

  public String getPath() {
    return path;
  }

  public String getPassword() {
    return password;
  }

  public KeyStoreType getType() {
    return type;
  }

  public String getKeyPassword() {
    return keyPassword;
  }

  public String getAlias() {
    return alias;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    KeyStore that = (KeyStore) o;
    return Objects.equals(path, that.path) && Objects.equals(password, that.password) &&
        Objects.equals(alias, that.alias) && Objects.equals(keyPassword, that.keyPassword) && Objects.equals(type, that.type);
  }

  @Override
  public int hashCode() {
    return Objects.hash(path, password, alias, keyPassword, type);
  }
}
