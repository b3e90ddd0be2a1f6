/*
 * Provides a blank test for strings.
 */
package com.garletia.modules.cryptography.internal.util;

/**
 * String checks of the module.
 */
public final class CryptoModuleStringUtils {

  private CryptoModuleStringUtils() {}

  public static boolean isBlank(String text) {
    // null, "" and whitespace-only strings such as "  " are blank; " a " is not.
    return text == null || text.trim().isEmpty();
  }
}
