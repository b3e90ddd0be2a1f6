package com.garletia.modules.cryptography.internal.pgp;

import com.garletia.modules.cryptography.api.pgp.config.PgpEncryptionAlgorithm;

import java.util.EnumSet;
import java.util.Set;

/**
 * Utility class for FIPS compliance validation for PGP operations.
 */
public class PgpFipsValidator {

  /**
   * Membership test for isFipsApproved. Being an EnumSet, a null algorithm is reported as not
   * approved rather than throwing.
   */
  private static final Set<PgpEncryptionAlgorithm> FIPS_APPROVED_ALGORITHMS =
      EnumSet.of(
          PgpEncryptionAlgorithm.AES_128,
          PgpEncryptionAlgorithm.AES_192,
          PgpEncryptionAlgorithm.AES_256,
          PgpEncryptionAlgorithm.TRIPLE_DES
      );

  private PgpFipsValidator() {
    // Utility class
  }

  /**
   * Check if the given algorithm is FIPS approved.
   *
   * @param algorithm The encryption algorithm
   * @return true if the algorithm is FIPS approved, false otherwise
   */
  public static boolean isFipsApproved(PgpEncryptionAlgorithm algorithm) {
    return FIPS_APPROVED_ALGORITHMS.contains(algorithm);
  }

  /**
   * Get a formatted string of all FIPS approved algorithms.
   *
   * @return Comma-separated list of FIPS approved algorithm names
   */
  public static String getFipsApprovedAlgorithmsString() {
    // Fixed text, not built from the set above. It lists the same four names in the same order, so
    // it must be edited whenever the set changes.
    return "AES_128, AES_192, AES_256, TRIPLE_DES";
  }
}
