/*
 * Turns a parsed azure-key-vault-properties-provider config element into a configuration
 * properties provider. createProvider copies each parameter's raw value into a map keyed by
 * parameter name and builds token credential properties from it, resolving the vault name along
 * the way. It then picks between explicit and default Azure credentials and wraps the resulting
 * Key Vault client in the provider. The package-private helpers getVaultName and
 * useAzureDefaultConnection read that same map and log through a banner built from LINE.
 */
package com.garletia.modules.azure.keyvault.api;

import static com.garletia.modules.azure.keyvault.api.AzureKeyVaultPropertiesExtensionLoadingDelegate.AUTHENTICATION_ATTRIBUTES;
import static com.garletia.modules.azure.keyvault.api.AzureKeyVaultPropertiesExtensionLoadingDelegate.CLIENT_ID_ATTRIBUTE;
import static com.garletia.modules.azure.keyvault.api.AzureKeyVaultPropertiesExtensionLoadingDelegate.CLIENT_SECRET_ATTRIBUTE;
import static com.garletia.modules.azure.keyvault.api.AzureKeyVaultPropertiesExtensionLoadingDelegate.KEYVAULT_NAME_ATTRIBUTE;
import static com.garletia.modules.azure.keyvault.api.AzureKeyVaultPropertiesExtensionLoadingDelegate.MULE_AZURE_KEY_VAULT_NAME_SYSTEM_PROPERTY;
import static com.garletia.modules.azure.keyvault.api.AzureKeyVaultPropertiesExtensionLoadingDelegate.TENANT_ID_ATTRIBUTE;
import static com.garletia.modules.azure.keyvault.api.AzureKeyVaultPropertiesExtensionLoadingDelegate.URI_OVERRIDE_ATTRIBUTE;

import com.garletia.connector.lib.keyvault.api.TokenCredentialProperties;
import com.garletia.connector.lib.keyvault.client.KeyVaultClient;
import com.garletia.connector.lib.keyvault.client.KeyVaultClientFactoryImpl;
import com.garletia.modules.azure.keyvault.internal.error.KeyVaultProviderException;
import com.garletia.modules.azure.keyvault.internal.provider.AzureKeyVaultConfigurationPropertiesProvider;
import com.garletia.modules.azure.keyvault.internal.util.Util;

import java.util.HashMap;
import java.util.Map;
import java.util.function.UnaryOperator;

import org.mule.runtime.api.component.ComponentIdentifier;
import org.mule.runtime.api.i18n.I18nMessageFactory;
import org.mule.runtime.ast.api.ComponentAst;
import org.mule.runtime.properties.api.ConfigurationPropertiesProvider;
import org.mule.runtime.properties.api.ConfigurationPropertiesProviderFactory;
import org.mule.runtime.properties.api.ResourceProvider;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AzureKeyVaultPropertiesProviderFactory implements ConfigurationPropertiesProviderFactory {

   public static final String EXTENSION_NAMESPACE = "azure-key-vault-properties-provider";

   public static final String AZURE_KEY_VAULT_CONFIGURATION_PROPERTIES_ELEMENT = "config";

   private static final Logger LOGGER = LoggerFactory.getLogger(AzureKeyVaultPropertiesProviderFactory.class);

   public static final String AZURE_KEY_VAULT_ERROR_MSG = "The vault name must be set "
       + "in the Azure Key Vault properties provider configuration or in the system property 'MULE_AZURE_KEY_VAULT_NAME' ";

   /**
    * A newline, 120 asterisks and another newline, used to frame log messages so they stand out.
    */
   public static final String LINE = '\n' + Util.repeat('*', 120) + '\n';

   /**
    * Built once from the same namespace and config element name that the loading delegate
    * declares.
    */
   private static final ComponentIdentifier AZURE_KEY_VAULT_COMPONENT_IDENTIFIER =
       ComponentIdentifier.builder()
           .namespace(EXTENSION_NAMESPACE)
           .name(AZURE_KEY_VAULT_CONFIGURATION_PROPERTIES_ELEMENT).build();

   @Override
   public ComponentIdentifier getSupportedComponentIdentifier() {
      return AZURE_KEY_VAULT_COMPONENT_IDENTIFIER;
   }

   @Override
   public ConfigurationPropertiesProvider createProvider(ComponentAst providerElementDeclaration,
                                                         UnaryOperator<String> expressionResolver,
                                                         ResourceProvider resourceProvider) {
     // Values are stored raw as written; a parameter that is not set has no entry, so later get
     // calls return null for it.
     Map<String, String> parameters = new HashMap<>();
     providerElementDeclaration.getParameters().forEach(componentParameterAst ->
       parameters.put(componentParameterAst.getModel().getName(), componentParameterAst.getRawValue()));

     // Arguments are evaluated left to right, so getVaultName runs here and a missing vault name
     // throws before any client is created.
     final TokenCredentialProperties properties = new TokenCredentialProperties(parameters.get(CLIENT_ID_ATTRIBUTE),
         parameters.get(TENANT_ID_ATTRIBUTE),
         parameters.get(CLIENT_SECRET_ATTRIBUTE),
         getVaultName(parameters),
         parameters.get(URI_OVERRIDE_ATTRIBUTE));

     // The flag is true when any of the three credentials is missing or empty; how it is applied
     // is up to KeyVaultClientFactoryImpl.
     final KeyVaultClient keyVaultClient = new KeyVaultClientFactoryImpl().createConnection(
         properties,
         useAzureDefaultConnection(parameters));

      return new AzureKeyVaultConfigurationPropertiesProvider(keyVaultClient);
   }

  /**
   * A non-empty configured name wins, otherwise the system property is used. Only null is
   * rejected, so an empty property value is returned as is. Example: keyVaultName "" with the
   * property set to "vault-a" returns "vault-a".
   */
  String getVaultName(Map<String, String> parameters) {
     final String vaultNameFromConfig = parameters.get(KEYVAULT_NAME_ATTRIBUTE);
     final String vaultName = (vaultNameFromConfig != null && !vaultNameFromConfig.isEmpty()) ? vaultNameFromConfig :
       System.getProperty(MULE_AZURE_KEY_VAULT_NAME_SYSTEM_PROPERTY);
     if (vaultName == null) {
        // Logs the message framed by LINE before throwing, so the cause also appears in the log.
        LOGGER.error("{}{}{}", LINE, AZURE_KEY_VAULT_ERROR_MSG, LINE);
        throw new KeyVaultProviderException(I18nMessageFactory.createStaticMessage(AZURE_KEY_VAULT_ERROR_MSG));
     }
     return vaultName;
  }

  /**
   * Returns true if default credential should be used. Returns false if basic credentials should be used.
   *
   * @param parameters the configuration parameters
   * @return true if default credential should be used. Returns false if basic credentials should be used.
   */
  boolean useAzureDefaultConnection(Map<String, String> parameters) {
     // Becomes true only when at least one of clientId, tenantId or clientSecret is null or empty;
     // e.g. clientId and tenantId set with clientSecret "" yields true.
     boolean result = false;
     if (parameters.get(CLIENT_ID_ATTRIBUTE) != null && !parameters.get(CLIENT_ID_ATTRIBUTE).isEmpty() &&
       parameters.get(TENANT_ID_ATTRIBUTE) != null && !parameters.get(TENANT_ID_ATTRIBUTE).isEmpty() &&
       parameters.get(CLIENT_SECRET_ATTRIBUTE) != null && !parameters.get(CLIENT_SECRET_ATTRIBUTE).isEmpty()) {
        // Only the attribute names are logged, never their values.
        LOGGER.warn("{} Creating Basic Credentials with {} {}", LINE, AUTHENTICATION_ATTRIBUTES, LINE);
     } else {
        result = true;
        LOGGER.warn("{} Given that one or more of the following parameters: {}, were not defined, " +
                        "the default Azure Credential will be used. {}",
                    LINE, AUTHENTICATION_ATTRIBUTES, LINE);
     }
     return result;
  }
}
