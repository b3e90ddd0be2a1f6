/*
 * Tests the Azure Key Vault properties provider against a VaultServer filled from
 * vault.properties. Each provider is built through PropertiesHost with fixed credentials and the
 * server's URI as uriOverride. The tests check secret lookup with and without a version, that keys
 * outside the provider's prefix give an empty result, failures for unknown secrets, other kinds
 * and a missing vault name, the fallback to a system property, and the declared configuration
 * model.
 */
package com.garletia.modules.azure.keyvault;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import com.garletia.modules.azure.keyvault.internal.error.KeyVaultProviderException;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.mule.runtime.api.meta.ExpressionSupport;
import org.mule.runtime.api.meta.model.declaration.fluent.ConfigurationDeclarer;
import org.mule.runtime.api.meta.model.declaration.fluent.ExtensionDeclarer;
import org.mule.runtime.api.meta.model.declaration.fluent.OptionalParameterDeclarer;
import org.mule.runtime.properties.api.ConfigurationPropertiesProvider;
import org.mule.runtime.properties.api.ConfigurationProperty;

import stubs.PropertiesHost;
import stubs.VaultServer;

class KeyVaultTest {
  /**
   * Keys that the provider resolves begin with this prefix. A trailing "::v1" picks that version
   * of the secret.
   */
  private static final String PREFIX = "azure-key-vault-properties-provider::secret::";
  /**
   * The server is shared by all tests; it starts once before them and stops after them.
   */
  private static VaultServer vault;

  @BeforeAll
  static void startVault() throws Exception {
    vault = new VaultServer(Path.of("src/test/resources/vault.properties"), 0);
  }

  @AfterAll
  static void stopVault() {
    vault.stop();
  }

  /**
   * A null vaultName leaves keyVaultName out of the parameters, while "" passes an empty name. The
   * system-property test relies on that difference.
   */
  private static ConfigurationPropertiesProvider provider(String vaultName) {
    Map<String, String> parameters = new HashMap<>(Map.of("uriOverride", vault.getUri(), "clientId", "orders-app",
        "tenantId", "tenant", "clientSecret", "s3cret"));
    if (vaultName != null) {
      parameters.put("keyVaultName", vaultName);
    }
    return PropertiesHost.provider("azure-key-vault-properties-provider", "config", parameters);
  }

  @Test
  void resolvesSecretsAndTheirVersions() {
    ConfigurationPropertiesProvider provider = provider("orders");
    assertEquals("current \"pass\"", provider.provide(PREFIX + "db-password").map(ConfigurationProperty::getValue).get());
    assertEquals("first-pass", provider.provide(PREFIX + "db-password::v1").map(ConfigurationProperty::getValue).get());
    // A key that does not start with the prefix gives an empty Optional instead of an error,
    // including one where the prefix appears later in the key.
    assertEquals(Optional.empty(), provider.provide("file::app.properties"));
    assertEquals(Optional.empty(), provider.provide("other::" + PREFIX + "db-password"));
  }

  @Test
  void failsForUnknownSecretsAndAMissingVaultName() {
    // An unknown secret fails only when it is looked up. A "certificate" key fails with the
    // provider's own exception, and a missing vault name already fails while the provider is being
    // built.
    assertThrows(IllegalStateException.class, () -> provider("orders").provide(PREFIX + "missing"));
    assertThrows(KeyVaultProviderException.class,
        () -> provider("orders").provide("azure-key-vault-properties-provider::certificate::tls"));
    assertThrows(KeyVaultProviderException.class, () -> provider(null));
    // With an empty keyVaultName, the vault name comes from this system property. Clearing it in
    // finally keeps it from leaking into other tests.
    System.setProperty("MULE_AZURE_KEY_VAULT_NAME", "orders");
    try {
      assertEquals("first-pass", provider("").provide(PREFIX + "db-password::v1").get().getValue());
    } finally {
      System.clearProperty("MULE_AZURE_KEY_VAULT_NAME");
    }
  }

  @Test
  void declaresTheConfigWithItsFiveOptionalParameters() throws Exception {
    ExtensionDeclarer declarer = PropertiesHost.declare();
    assertEquals("Azure Key Vault Properties Provider", declarer.getName());
    ConfigurationDeclarer config = declarer.getConfigs().get(0);
    assertEquals("config", config.getName());
    List<OptionalParameterDeclarer> parameters = config.getParameterGroups().get("Connection").getParameters();
    assertEquals(List.of("clientId", "tenantId", "clientSecret", "keyVaultName", "uriOverride"),
        parameters.stream().map(OptionalParameterDeclarer::getName).collect(Collectors.toList()));
    assertTrue(parameters.stream().allMatch(p -> p.getExpressionSupport() == ExpressionSupport.NOT_SUPPORTED && p.getType() != null));
  }
}
