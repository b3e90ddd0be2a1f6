/*
 * Parses a placeholder key shaped like azure-key-vault-properties-provider::asset::name, with an
 * optional ::version, into an asset type, a name and a version.
 */
package com.garletia.modules.azure.keyvault.internal.model;

import java.util.Arrays;
import java.util.List;

public class AzureKeyVaultPropertyKey {
  private static final String KEY_VAULT_PROPERTIES_PREFIX = "azure-key-vault-properties-provider::";
  private KeyVaultAsset assetType;
  private String value;
  /**
   * Stays empty when the key has no third segment.
   */
  private String version = "";

  public AzureKeyVaultPropertyKey(String configurationAttributeKey) {
    build(configurationAttributeKey);
  }

  public KeyVaultAsset getAssetType() {
    return assetType;
  }

  public String getValue() {
    return value;
  }

  public String getVersion() {
    return version;
  }

  private void build(String configurationAttributeKey) {
    // Checks only that a separator occurs somewhere; the prefix text is not compared, only its
    // length is cut off below.
    if (!configurationAttributeKey.contains("::")) {
      throw new IllegalArgumentException(
          "The config should contain :: as separators with the format:azure-key-vault-properties-provider::secret::"
              + "yourSecret");
    }
    // Example: azure-key-vault-properties-provider::secret::db-pass::v2 splits into [secret,
    // db-pass, v2], giving SECRET, db-pass and v2.
    final List<String> key =
        Arrays.asList(configurationAttributeKey.substring(KEY_VAULT_PROPERTIES_PREFIX.length()).split("::"));
    // Upper-casing makes the asset name case-insensitive. An unknown asset throws
    // IllegalArgumentException from valueOf, and a key with no name segment throws
    // IndexOutOfBoundsException at get(1).
    assetType = KeyVaultAsset.valueOf(key.get(0).toUpperCase());
    value = key.get(1);
    // Segments after the third are ignored.
    if (key.size() >= 3) {
      version = key.get(2);
    }
  }
}
