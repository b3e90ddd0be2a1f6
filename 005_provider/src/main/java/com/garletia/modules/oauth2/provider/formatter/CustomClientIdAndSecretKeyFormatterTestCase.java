/*
 * Runs the shared formatter tests with ConcatKeyFormatter, so stored keys combine both client id
 * and secret.
 */
package com.garletia.modules.oauth2.provider.formatter;

import com.garletia.modules.oauth2.provider.api.client.KeyFormatter;

public class CustomClientIdAndSecretKeyFormatterTestCase extends AbstractCustomKeyFormatterTestCase {


  protected String formatterRegistryKey() {
    return ConcatKeyFormatter.FORMATTER_REGISTRY_KEY;
  }

  protected KeyFormatter formatter() {
    return new ConcatKeyFormatter();
  }
}
