/*
 * Names one PGP key pair by hex fingerprint or by principal; the class annotation makes exactly
 * one of the two required, and the keystore-aware getter resolves either form to a numeric
 * fingerprint.
 */
package com.garletia.modules.cryptography.internal.pgp.config;

import com.garletia.modules.cryptography.internal.pgp.PgpKeystore;

import java.math.BigInteger;

import org.mule.runtime.extension.api.annotation.param.ExclusiveOptionals;
import org.mule.runtime.extension.api.annotation.param.Optional;
import org.mule.runtime.extension.api.annotation.param.Parameter;

@ExclusiveOptionals(isOneRequired = true)
public class PgpAsymmetricKeyIdentifier {

  @Parameter
  @Optional
  private String fingerprint;

  @Parameter
  @Optional
  private String principal;

  public String getFingerprint() {
    return fingerprint;
  }

  public String getPrincipal() {
    return principal;
  }

  public Long getFingerprint(PgpKeystore keystore) {
    if (fingerprint != null) {
      // Parses the string as base 16 and keeps only the low 64 bits, so "1F" gives 31; otherwise
      // the keystore resolves the principal.
      return new BigInteger(this.fingerprint, 16).longValue();
    }
    return keystore.getFingerprintFromPrincipal(this.principal);
  }

  @Override
  public String toString() {
    if (fingerprint != null) {
      return String.format("key with fingerprint '%s'", fingerprint);
    }
    return String.format("key with principal '%s'", principal);
  }
}
