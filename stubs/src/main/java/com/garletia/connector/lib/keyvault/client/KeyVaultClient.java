// Stand-in for the maker's Key Vault client library (not served): reads secrets from a vault.
package com.garletia.connector.lib.keyvault.client;

public interface KeyVaultClient
{
    KeyVaultSecret getSecret(String name);

    KeyVaultSecret getSecret(String name, String version);
}
