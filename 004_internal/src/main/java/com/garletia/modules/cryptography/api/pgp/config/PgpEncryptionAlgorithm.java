package com.garletia.modules.cryptography.api.pgp.config;

/**
 * Symmetric algorithms of PGP encryption; getNumericId() gives the OpenPGP algorithm tag.
 */
public enum PgpEncryptionAlgorithm {
  IDEA(1), TRIPLE_DES(2), CAST5(3), BLOWFISH(4), AES_128(7), AES_192(8), AES_256(9), TWOFISH(10),
  CAMELLIA_128(11), CAMELLIA_192(12), CAMELLIA_256(13);

  private final int numericId;

  PgpEncryptionAlgorithm(int numericId) {
    this.numericId = numericId;
  }

  public int getNumericId() {
    return numericId;
  }
}
