/*
 * Three parameters describe the store: path, password and type. Placement orders them in that
 * sequence for display. The type falls back to JKS when omitted and must be a fixed value, not an
 * expression.
 */
package com.garletia.modules.saml.api.signature.store;

import org.mule.runtime.api.meta.ExpressionSupport;
import org.mule.runtime.api.meta.model.display.PathModel;
import org.mule.runtime.extension.api.annotation.Expression;
import org.mule.runtime.extension.api.annotation.param.Optional;
import org.mule.runtime.extension.api.annotation.param.Parameter;
import org.mule.runtime.extension.api.annotation.param.display.Password;
import org.mule.runtime.extension.api.annotation.param.display.Path;
import org.mule.runtime.extension.api.annotation.param.display.Placement;
import org.mule.runtime.extension.api.annotation.param.display.Summary;

/**
 * Where and how to load the certificates trusted to sign assertions.
 */
public class TrustStore {

  /**
   * Declared as a file path with an embedded location.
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
   * Only a literal value is accepted, because expressions are not supported. When it is left out,
   * the type is JKS.
   */
  @Parameter
  @Optional(defaultValue = "JKS")
  @Placement(order = 2)
  @Expression(ExpressionSupport.NOT_SUPPORTED)
  private KeyStoreType type;

  public String getPath() {
    return path;
  }

  public String getPassword() {
    return password;
  }

  public KeyStoreType getType() {
    return type;
  }
}
