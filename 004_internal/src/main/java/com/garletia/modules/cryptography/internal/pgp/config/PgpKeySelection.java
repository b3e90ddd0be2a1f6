/*
 * Holds a PGP key chosen either by identifier or by inline key details, and resolves it to key
 * details.
 */
package com.garletia.modules.cryptography.internal.pgp.config;

import com.garletia.modules.cryptography.api.pgp.config.PgpKeyInfo;

import org.mule.runtime.extension.api.annotation.param.ExclusiveOptionals;
import org.mule.runtime.extension.api.annotation.param.Optional;
import org.mule.runtime.extension.api.annotation.param.Parameter;

/**
 * Makes the two parameters mutually exclusive, with one of them required.
 */
@ExclusiveOptionals(isOneRequired = true)
public class PgpKeySelection {

  @Parameter
  @Optional
  private String keyId;

  @Parameter
  @Optional
  private PgpKeyInfo pgpKeyInfo;

  public String getKeyId() {
    return keyId;
  }

  public PgpKeyInfo getPgpKeyInfo() {
    return pgpKeyInfo;
  }

  public PgpKeyInfo getKeyInfo(PgpConfiguration config) {
    // A set identifier takes precedence and is resolved through the configuration; otherwise the
    // inline details are returned unchanged.
    if (getKeyId() != null) {
      return config.getKeyInfoFromId(getKeyId());
    } else {
      return getPgpKeyInfo();
    }
  }
}
