/*
 * Holds a PGP key pair's settings: an identifier group and an optional passphrase. On every key
 * request, the identifier is resolved to a fingerprint against the given PgpKeystore. The public
 * key is then looked up by that fingerprint, and the private key is decrypted with the passphrase.
 */
package com.garletia.modules.cryptography.api.pgp.config;

import com.garletia.modules.cryptography.internal.pgp.PgpKeystore;
import com.garletia.modules.cryptography.internal.pgp.config.PgpAsymmetricKeyIdentifier;


import org.mule.runtime.extension.api.annotation.param.Optional;
import org.mule.runtime.extension.api.annotation.param.Parameter;
import org.mule.runtime.extension.api.annotation.param.ParameterGroup;
import org.mule.runtime.extension.api.annotation.param.display.Password;

/**
 * A key pair of the keyrings, found by fingerprint or principal; the passphrase unlocks its private key.
 */
public class PgpAsymmetricKeyInfo extends PgpKeyInfo {

  /**
   * The identifier's own fields appear to users as parameters of a "Key pair" group, not as one
   * nested object.
   */
  @ParameterGroup(name = "Key pair")
  private PgpAsymmetricKeyIdentifier keyPairIdentifier;

  @Parameter
  @Optional
  @Password
  private String passphrase;

  public PgpAsymmetricKeyIdentifier getKeyPairIdentifier() {
    return keyPairIdentifier;
  }

  public String getPassphrase() {
    return passphrase;
  }

  @Override
  public boolean isSymmetric() {
    return false;
  }

  @Override
  public Object getPublicKey(PgpKeystore keystore) {
    return keystore.getPublicKey(keyPairIdentifier.getFingerprint(keystore));
  }

  @Override
  public Object getPrivateKey(PgpKeystore keystore) {
    // The fingerprint is resolved again on each call. A missing passphrase is passed as an empty
    // Optional, not as null.
    return keystore.decryptPrivateKey(keyPairIdentifier.getFingerprint(keystore), java.util.Optional.ofNullable(passphrase));
  }
}
