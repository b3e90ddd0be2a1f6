/*
 * Stores clients under their id reversed and ignores the secret, so ("abc", "x") gives "cba".
 */
package com.garletia.modules.oauth2.provider.formatter;

import com.garletia.modules.oauth2.provider.api.client.KeyFormatter;

public class ReversedKeyFormatter implements KeyFormatter {

  public static final String FORMATTER_REGISTRY_KEY = "reversedKeyFormatter";

  @Override
  public String format(String clientId, String clientSecret) {
    return new StringBuilder(clientId).reverse().toString();
  }

}
