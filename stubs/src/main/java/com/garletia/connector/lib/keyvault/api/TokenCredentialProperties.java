// Stand-in for the maker's Key Vault client library (not served): the credentials and address of a vault (the
// stand-in vault checks the client id and secret only, so the tenant is not kept).
package com.garletia.connector.lib.keyvault.api;

public class TokenCredentialProperties
{
    private final String clientId;
    private final String clientSecret;
    private final String vaultName;
    private final String uriOverride;

    public TokenCredentialProperties(String clientId, String tenantId, String clientSecret, String vaultName, String uriOverride)
    {
        this.clientId = clientId;
        this.clientSecret = clientSecret;
        this.vaultName = vaultName;
        this.uriOverride = uriOverride;
    }

    public String getClientId()
    {
        return clientId;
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
