package com.garletia.modules.azure.keyvault.internal.util;

/**
 * Small checks and text helpers shared by the provider classes.
 */
public final class Util {

  private Util() {}

  /**
   * The character repeated count times, e.g. repeat('*', 3) gives "***".
   */
  public static String repeat(char character, int count) {
    return String.valueOf(character).repeat(count);
  }

  /**
   * Returns the value, or throws NullPointerException when it is null.
   */
  public static <T> T checkNotNull(T value) {
    if (value == null) {
      throw new NullPointerException();
    }
    return value;
  }

  /**
   * True when the text is neither null nor only white space.
   */
  public static boolean checkNotBlank(String text) {
    return text != null && !text.isBlank();
  }
}
