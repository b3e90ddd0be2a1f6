/*
 * Runs the shared formatter tests with ReversedKeyFormatter, so stored keys depend only on the
 * client id.
 */
package com.garletia.modules.oauth2.provider.formatter;

import com.garletia.modules.oauth2.provider.api.client.KeyFormatter;

public class CustomClientIdKeyFormatterTestCase extends AbstractCustomKeyFormatterTestCase {

  @Override
  protected String formatterRegistryKey() {
    return ReversedKeyFormatter.FORMATTER_REGISTRY_KEY;
  }

  protected KeyFormatter formatter() {
    return new ReversedKeyFormatter();
  }
}
