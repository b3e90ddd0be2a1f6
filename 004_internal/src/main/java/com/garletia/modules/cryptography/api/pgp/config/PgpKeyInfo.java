/*
 * Base type for the configuration's PGP keys; keyId is how operations refer to a key. Subclasses
 * decide whether the key is symmetric and how to draw its keys from a PgpKeystore. Keys are
 * returned as Object, in whatever form the keystore gives.
 */
package com.garletia.modules.cryptography.api.pgp.config;

import com.garletia.modules.cryptography.internal.pgp.PgpKeystore;

import org.mule.runtime.extension.api.annotation.param.Parameter;
import org.mule.runtime.extension.api.annotation.param.display.Summary;

/**
 * A PGP key of the configuration, referred to by its keyId.
 */
public abstract class PgpKeyInfo {

  @Parameter
  @Summary("The id by which operations refer to this key.")
  private String keyId;

  public String getKeyId() {
    return keyId;
  }

  public abstract boolean isSymmetric();

  public abstract Object getPublicKey(PgpKeystore keystore);

  public abstract Object getPrivateKey(PgpKeystore keystore);
}
