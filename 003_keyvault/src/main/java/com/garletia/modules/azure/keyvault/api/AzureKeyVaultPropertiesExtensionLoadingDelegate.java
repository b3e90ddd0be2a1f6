/*
 * Declares the extension model for the Azure Key Vault properties provider. The Mule runtime calls
 * accept with a declarer. If the runtime offers it, the declarer is first extended through
 * reflection to list the supported Java versions. It then gets the extension name, version, vendor
 * and a single configuration element. That configuration holds one parameter group, Connection,
 * with five optional string parameters that take no expressions. The attribute-name constants are
 * shared with the provider factory, which reads the same names back from the parsed configuration.
 */
package com.garletia.modules.azure.keyvault.api;

import static org.mule.metadata.api.model.MetadataFormat.JAVA;
import static org.mule.runtime.api.meta.Category.SELECT;
import static org.mule.runtime.api.meta.ExpressionSupport.NOT_SUPPORTED;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Optional;
import java.util.Set;

import org.mule.metadata.api.builder.BaseTypeBuilder;
import org.mule.runtime.api.meta.model.declaration.fluent.ConfigurationDeclarer;
import org.mule.runtime.api.meta.model.declaration.fluent.ExtensionDeclarer;
import org.mule.runtime.api.meta.model.declaration.fluent.ParameterGroupDeclarer;
import org.mule.runtime.extension.api.loader.ExtensionLoadingContext;
import org.mule.runtime.extension.api.loader.ExtensionLoadingDelegate;
import org.mule.runtime.extension.api.stereotype.MuleStereotypes;

public class AzureKeyVaultPropertiesExtensionLoadingDelegate implements ExtensionLoadingDelegate {

   /**
    * Used both as the declared extension name and inside the generated description text.
    */
   public static final String EXTENSION_NAME = "Azure Key Vault Properties Provider";
   public static final String CLIENT_ID_ATTRIBUTE = "clientId";
   public static final String TENANT_ID_ATTRIBUTE = "tenantId";
   public static final String CLIENT_SECRET_ATTRIBUTE = "clientSecret";
   public static final String KEYVAULT_NAME_ATTRIBUTE = "keyVaultName";
   public static final String URI_OVERRIDE_ATTRIBUTE = "uriOverride";
   /**
    * Name looked up with System.getProperty by the provider factory when keyVaultName is absent or
    * empty.
    */
   public static final String MULE_AZURE_KEY_VAULT_NAME_SYSTEM_PROPERTY = "MULE_AZURE_KEY_VAULT_NAME";
   /**
    * Evaluates to "clientId, tenantId and clientSecret"; reused in the three credential
    * descriptions and in the factory's log messages.
    */
   public static final String AUTHENTICATION_ATTRIBUTES = CLIENT_ID_ATTRIBUTE + ", " + TENANT_ID_ATTRIBUTE + " and " +
         CLIENT_SECRET_ATTRIBUTE;
   /**
    * Passed to onVersion as the declared extension version.
    */
   public static final String VERSION = "2.1.0";

   @Override
   public void accept(ExtensionDeclarer declarer, ExtensionLoadingContext context) {
      // Looks for a public method named supportingJavaVersions that takes exactly one Set, so the
      // delegate works whether or not the declarer class has it; overloads with other parameter
      // types are skipped.
      Optional<Method> supportingJavaVersionsMethod = Arrays.stream(declarer.getClass().getMethods())
            .filter(method -> method.getName().equals("supportingJavaVersions"))
            .filter(method -> Arrays.equals(method.getParameterTypes(), new Class<?>[] {Set.class}))
            .findFirst();
      if (supportingJavaVersionsMethod.isPresent()) {
         try {
            // The returned declarer replaces the local one so the later fluent calls continue on
            // it; the LinkedHashSet keeps the order 1.8, 11, 17.
            declarer =
                  (ExtensionDeclarer) supportingJavaVersionsMethod.get().invoke(declarer,
                                                                                new LinkedHashSet<>(Arrays.asList("1.8",
                                                                                                                  "11",
                                                                                                                  "17")));
         } catch (IllegalAccessException | InvocationTargetException e) {
            // Reflection failures, including an exception thrown inside the invoked method, abort
            // extension loading instead of continuing without the version declaration.
            throw new RuntimeException("Failed to initialize the extension when trying to declare `supportingJavaVersions` for the extension.",
                                       e);
         }
      }

      // The element name config, together with the namespace in the provider factory, forms the
      // component identifier the factory claims, so both sides must stay in step.
      ConfigurationDeclarer config =
            declarer.named(EXTENSION_NAME)
                .describedAs(String.format("Crafted %s Extension", EXTENSION_NAME))
                .withCategory(SELECT)
                .onVersion(VERSION)
                .fromVendor("Mulesoft")
                .withConfig("config")
                .withStereotype(MuleStereotypes.APP_CONFIG);

      // Every parameter below is optional at declaration time; missing credentials and a missing
      // vault name are dealt with later by the provider factory.
      ParameterGroupDeclarer connectionParameterGroup = config.onParameterGroup("Connection");

      // The three credential descriptions differ only in the first placeholder, e.g. for tenantId
      // the text begins "The tenantId of your app. If clientId, tenantId and clientSecret are not
      // specified...".
      connectionParameterGroup
          .withOptionalParameter(CLIENT_ID_ATTRIBUTE)
          .ofType(BaseTypeBuilder.
              create(JAVA)
              .stringType()
              .build())
          .withExpressionSupport(NOT_SUPPORTED)
          .describedAs(String.format("The %s of your app. If %s are not specified in the configuration, or if any of these values is an empty string, the connector will use the Azure SDK default authentication and look for all three values in the environment. These three values must "
              + "be defined together, either in the configuration or in the environment.",
                                     CLIENT_ID_ATTRIBUTE, AUTHENTICATION_ATTRIBUTES));

      connectionParameterGroup
          .withOptionalParameter(TENANT_ID_ATTRIBUTE)
          .ofType(BaseTypeBuilder.
              create(JAVA)
              .stringType()
              .build())
          .withExpressionSupport(NOT_SUPPORTED)
          .describedAs(String.format("The %s of your app. If %s are not specified in the configuration, or if any of these values is an empty string, the connector will use the Azure SDK default authentication and look for all three values in the environment. These three values must "
              + "be defined together, either in the configuration or in the environment.",
                                     TENANT_ID_ATTRIBUTE, AUTHENTICATION_ATTRIBUTES));

      connectionParameterGroup
          .withOptionalParameter(CLIENT_SECRET_ATTRIBUTE)
          .ofType(BaseTypeBuilder.
              create(JAVA)
              .stringType()
              .build())
          .withExpressionSupport(NOT_SUPPORTED)
          .describedAs(String.format("The %s of your app. If %s are not specified in the configuration, or if any of these values is an empty string, the connector will use the Azure SDK default authentication and look for all three values in the environment. These three values must "
              + "be defined together, either in the configuration or in the environment.",
                                     CLIENT_SECRET_ATTRIBUTE, AUTHENTICATION_ATTRIBUTES));

      // Optional here even though a vault name is needed: the factory falls back to the
      // MULE_AZURE_KEY_VAULT_NAME system property and throws only when both are missing.
      connectionParameterGroup
          .withOptionalParameter(KEYVAULT_NAME_ATTRIBUTE)
          .ofType(BaseTypeBuilder.
              create(JAVA)
              .stringType()
              .build())
          .withExpressionSupport(NOT_SUPPORTED)
          .describedAs(String.format("The name of the Azure Key Vault to connect to. This attribute overwrites the value of the %s environment variable. " +
                                         "If neither this attribute nor the environment variable is defined, the application will throw an exception.",
                                     MULE_AZURE_KEY_VAULT_NAME_SYSTEM_PROPERTY));

      // Read by the factory and passed unchanged into the credential properties; no default is
      // declared.
      connectionParameterGroup
          .withOptionalParameter(URI_OVERRIDE_ATTRIBUTE)
          .ofType(BaseTypeBuilder.
              create(JAVA)
              .stringType()
              .build())
          .withExpressionSupport(NOT_SUPPORTED)
          .describedAs("The URI override for your key vault");
   }
}
