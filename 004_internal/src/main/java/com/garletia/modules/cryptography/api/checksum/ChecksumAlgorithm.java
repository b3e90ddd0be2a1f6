package com.garletia.modules.cryptography.api.checksum;

/**
 * Checksum algorithms. Weak ones are refused in FIPS mode and logged as deprecated otherwise.
 */
public enum ChecksumAlgorithm {
  CRC32(true), MD2(true), MD5(true), SHA_1(true), SHA_256(false), SHA_512(false);

  private final boolean weak;

  ChecksumAlgorithm(boolean weak) {
    this.weak = weak;
  }

  public boolean isWeak() {
    return weak;
  }
}
