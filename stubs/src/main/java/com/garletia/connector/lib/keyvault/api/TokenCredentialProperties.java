// Stand-in for the maker's Key Vault client library (not served): the credentials and address of a vault.
package com.garletia.connector.lib.keyvault.api;

public class TokenCredentialProperties
{
    private final String clientId;
    private final String tenantId;
    private final String clientSecret;
    private final String vaultName;
    private final String uriOverride;

    public TokenCredentialProperties(String clientId, String tenantId, String clientSecret, String vaultName, String uriOverride)
    {
        this.clientId = clientId;
        this.tenantId = tenantId;
        this.clientSecret = clientSecret;
        this.vaultName = vaultName;
        this.uriOverride = uriOverride;
    }

    public String getClientId()
    {
        return clientId;
    }

    public String getTenantId()
    {
        return tenantId;
    }

    public String getClientSecret()
    {
        return clientSecret;
    }

    public String getVaultName()
    {
        return vaultName;
    }

    public String getUriOverride()
    {
        return uriOverride;
    }
}
