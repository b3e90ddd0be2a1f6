/*
 * Holds one resolved property as an immutable key and value pair. Both are checked for null
 * through Util.checkNotNull at construction, and the pair reports Azure Key Vault as its source.
 */
package com.garletia.modules.azure.keyvault.internal.model;

import com.garletia.modules.azure.keyvault.internal.util.Util;

import org.mule.runtime.properties.api.ConfigurationProperty;

public class AzureKeyVaultConfigurationProperty implements ConfigurationProperty {

  private final String value;
  private final String key;

  /**
   * Argument order is value first, then key.
   */
  public AzureKeyVaultConfigurationProperty(String value, String key) {
    this.value = Util.checkNotNull(value);
    this.key = Util.checkNotNull(key);
  }

  @Override
  public Object getSource() {
    return "Azure Key Vault";
  }

  @Override
  public String getValue() {
    return value;
  }

  @Override
  public String getKey() {
    return key;
  }
}
