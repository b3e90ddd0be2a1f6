/*
 * Stores clients under "id:secret", with a null secret becoming empty, so ("a", null) gives "a:".
 */
package com.garletia.modules.oauth2.provider.formatter;

import com.garletia.modules.oauth2.provider.api.client.KeyFormatter;

public class ConcatKeyFormatter implements KeyFormatter {

  public static final String FORMATTER_REGISTRY_KEY = "concatKeyFormatter";

  @Override
  public String format(String clientId, String clientSecret) {
    return String.format("%s:%s", clientId, clientSecret == null ? "" : clientSecret);
  }

}
