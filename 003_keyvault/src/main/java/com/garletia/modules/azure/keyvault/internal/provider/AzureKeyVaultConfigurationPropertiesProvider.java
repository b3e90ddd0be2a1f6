/*
 * Resolves prefixed configuration keys by reading secrets through the KeyVaultClient passed in at
 * construction. provide parses a claimed key into an AzureKeyVaultPropertyKey. It fetches either
 * the requested secret version or the version-less secret, then wraps the value with a description
 * built from the key's name and version. Keys without the prefix yield an empty result, and asset
 * types other than SECRET raise KeyVaultProviderException.
 */
package com.garletia.modules.azure.keyvault.internal.provider;

import com.garletia.connector.lib.keyvault.client.KeyVaultClient;
import com.garletia.modules.azure.keyvault.internal.error.KeyVaultProviderException;
import com.garletia.modules.azure.keyvault.internal.model.AzureKeyVaultConfigurationProperty;
import com.garletia.modules.azure.keyvault.internal.model.AzureKeyVaultPropertyKey;
import com.garletia.modules.azure.keyvault.internal.util.Util;

import java.util.Optional;

import org.mule.runtime.api.i18n.I18nMessageFactory;
import org.mule.runtime.properties.api.ConfigurationPropertiesProvider;
import org.mule.runtime.properties.api.ConfigurationProperty;

public class AzureKeyVaultConfigurationPropertiesProvider implements ConfigurationPropertiesProvider {
    private static final String KEY_VAULT_PROPERTIES_PREFIX = "azure-key-vault-properties-provider::";

    private final KeyVaultClient keyVaultClient;

    public AzureKeyVaultConfigurationPropertiesProvider(KeyVaultClient keyVaultClient) {
        this.keyVaultClient = keyVaultClient;
    }

    @Override
    public Optional<ConfigurationProperty> provide(String configurationAttributeKey) {
        String outputValue = "";
        AzureKeyVaultPropertyKey propertyKey = null;
        // Keys that do not start with the prefix return empty so other providers can resolve them.
        if (configurationAttributeKey.startsWith(KEY_VAULT_PROPERTIES_PREFIX)) {
            // The whole key, prefix included, is parsed here to obtain its asset type, value and
            // version.
            propertyKey = new AzureKeyVaultPropertyKey(configurationAttributeKey);
            switch (propertyKey.getAssetType()) {
                case SECRET:
                    // When the version passes Util.checkNotBlank, that version is fetched;
                    // otherwise the version-less call is made.
                    outputValue = Util.checkNotBlank(propertyKey.getVersion()) ? keyVaultClient
                            .getSecret(propertyKey.getValue(), propertyKey.getVersion()).getValue()
                            : keyVaultClient.getSecret(propertyKey.getValue()).getValue();
                    break;
                default:
                    // An unsupported type fails resolution outright instead of falling through to
                    // an empty result.
                    throw new KeyVaultProviderException(I18nMessageFactory.createStaticMessage(
                            "Unsupported Azure Key Vault asset type: " + propertyKey.getAssetType().getValue()));
            }

        }
        if (propertyKey == null)
            return Optional.empty();
        // The second argument joins value and version with no separator: value "db-pass" and
        // version "v2" give "db-passv2".
        return Optional.of(new AzureKeyVaultConfigurationProperty(outputValue,
                propertyKey.getValue() + propertyKey.getVersion()));
    }

    @Override
    public String getDescription() {
        return "Azure Key Vault Properties Provider";
    }
}
