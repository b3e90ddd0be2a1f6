// Stand-in for the maker's Key Vault client library (not served): a secret read from a vault.
package com.garletia.connector.lib.keyvault.client;

public class KeyVaultSecret
{
    private final String value;

    public KeyVaultSecret(String value)
    {
        this.value = value;
    }

    public String getValue()
    {
        return value;
    }
}
