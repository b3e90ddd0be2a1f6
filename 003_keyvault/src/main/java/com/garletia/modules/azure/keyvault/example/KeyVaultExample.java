package com.garletia.modules.azure.keyvault.example;

import java.util.Map;

import org.mule.runtime.properties.api.ConfigurationPropertiesProvider;

import stubs.PropertiesHost;

/**
 * Example: the stand-in host finds the provider, configures it with the vault address and credentials given, and
 * prints the value of each placeholder key given.
 * Arguments: vault URI, clientId, tenantId, clientSecret, keyVaultName, keys...
 */
public class KeyVaultExample {
  public static void main(String[] args) {
    ConfigurationPropertiesProvider provider = PropertiesHost.provider("azure-key-vault-properties-provider", "config",
        Map.of("uriOverride", args[0], "clientId", args[1], "tenantId", args[2], "clientSecret", args[3], "keyVaultName", args[4]));
    for (int i = 5; i < args.length; i++) {
      String key = args[i];
      System.out.println(key + " = " + provider.provide(key).map(property -> property.getValue()).orElse("(not this provider's)"));
    }
  }
}
