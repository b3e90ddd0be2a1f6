package com.garletia.modules.cryptography.api.jce.config;

import org.mule.runtime.extension.api.annotation.param.Parameter;
import org.mule.runtime.extension.api.annotation.param.display.Summary;

/**
 * A key of the configuration, referred to by its keyId.
 */
public abstract class JceKeyInfo {

  @Parameter
  @Summary("The id by which operations refer to this key.")
  private String keyId;

  public String getKeyId() {
    return keyId;
  }

  public abstract boolean isSymmetric();
}
