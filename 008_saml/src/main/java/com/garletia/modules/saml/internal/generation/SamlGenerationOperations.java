/*
 * Exposes the operation that generates a SAML 2.0 assertion and inserts it into given XML. Each
 * call initializes the OpenSAML engine, optionally switches the global SAML date format to whole
 * seconds, builds an assertion model from the config and parameters, and wraps the target XML,
 * element path and action in an output handler. A new Saml20GenerationOperationProcessor then
 * creates, signs and writes the assertion, and its stream is returned.
 */
package com.garletia.modules.saml.internal.generation;

import com.garletia.modules.saml.api.assertion.saml20.AttributeStatement;
import com.garletia.modules.saml.api.assertion.saml20.AuthenticationStatement;
import com.garletia.modules.saml.api.assertion.saml20.AuthorizationDecisionStatement;
import com.garletia.modules.saml.api.assertion.saml20.Conditions;
import com.garletia.modules.saml.api.assertion.saml20.Subject;
import com.garletia.modules.saml.api.constants.Action;
import com.garletia.modules.saml.api.constants.SamlVersion;
import com.garletia.modules.saml.internal.error.GenerationErrorTypeProvider;
import com.garletia.modules.saml.internal.model.SamlAssertionModel;
import com.garletia.modules.saml.internal.output.OutputHandler;
import com.garletia.modules.saml.internal.xpath.XPathResolver;

import java.io.InputStream;
import java.util.List;

import org.apache.wss4j.common.saml.OpenSAMLUtil;
import org.mule.runtime.extension.api.annotation.Alias;
import org.mule.runtime.extension.api.annotation.dsl.xml.ParameterDsl;
import org.mule.runtime.extension.api.annotation.error.Throws;
import org.mule.runtime.extension.api.annotation.param.Config;
import org.mule.runtime.extension.api.annotation.param.Content;
import org.mule.runtime.extension.api.annotation.param.MediaType;
import org.mule.runtime.extension.api.annotation.param.NullSafe;
import org.mule.runtime.extension.api.annotation.param.Optional;
import org.mule.runtime.extension.api.annotation.param.display.DisplayName;
import org.mule.runtime.extension.api.annotation.param.display.Placement;
import org.mule.runtime.extension.api.annotation.param.display.Summary;
import org.opensaml.core.config.ConfigurationService;
import org.opensaml.saml.config.SAMLConfiguration;

public class SamlGenerationOperations {

  /**
   * Public so the same key can be referenced outside this class; its value is only read in
   * shouldExcludeMillisecondsFromTimeFormat.
   */
  public static final String MILLISECONDS_TIME_FORMAT_PROPERTY_KEY = "mule.saml.exclude.milliseconds.time.format";
  /**
   * T and Z are quoted literals, so a timestamp prints as date, a literal T, hour:minute:second
   * and a literal Z, with no fractional part.
   */
  private static final String TIME_FORMAT_WITHOUT_MILLISECONDS = "yyyy-MM-dd'T'HH:mm:ss'Z'";

  /**
   * Returns the XML produced by the output handler, typed as application/xml, with error types
   * declared by GenerationErrorTypeProvider.
   */
  @MediaType(MediaType.APPLICATION_XML)
  @Throws(GenerationErrorTypeProvider.class)
  public InputStream generateSaml20Assertion(@Config SamlGenerationConfig config,
                                             @Content @Summary("The xml to which the assertion will be added.") InputStream content,
                                             @Summary("XPath expression to xml node where SAML assertion will be placed") String elementPath,
                                             @Optional(defaultValue = "PREPEND") Action action,
                                             @Summary("The subject that is being authenticated") @Alias("saml20-subject") @DisplayName("Subject") Subject subject,
                                             @Optional @DisplayName("Conditions") @Alias("saml20-conditions") @Summary("The conditions under which the assertion is valid") Conditions conditions,
                                             @NullSafe @Alias("saml20-authentication-statements") @DisplayName("Authentication statements") @Optional @Placement(
                                                 tab = "Statements") @ParameterDsl(allowReferences = false) @Summary("Statements that hold the information that the subject was authenticated by a specific mean, at a specific time.") List<AuthenticationStatement> authenticationStatements,
                                             @NullSafe @Alias("saml20-attribute-statements") @DisplayName("Attribute statements") @Optional @Placement(
                                                 tab = "Statements") @Summary("Statements that bind the subject with attributes.") @ParameterDsl(allowReferences = false) List<AttributeStatement> attributeStatements,
                                             @NullSafe @Alias("saml20-authorization-decision-statements") @DisplayName("Authorization decision statements") @Optional @Placement(
                                                 tab = "Statements") @ParameterDsl(allowReferences = false) @Summary("Statement that holds the authorization decision for the subject to a specific resource. ") List<AuthorizationDecisionStatement> authorizationDecisionStatements) {
    // Runs before ConfigurationService is queried, so the SAML configuration object is available
    // when the date format is changed.
    OpenSAMLUtil.initSamlEngine();
    // When the system property is enabled, SAML timestamps are written without milliseconds
    if (shouldExcludeMillisecondsFromTimeFormat()) {
      // The SAMLConfiguration is process-wide, and nothing here sets the format back, so once
      // applied it stays for later calls even if the property is turned off.
      SAMLConfiguration conf = ConfigurationService.get(SAMLConfiguration.class);
      conf.setSAMLDateFormat(TIME_FORMAT_WITHOUT_MILLISECONDS);
    }
    // The statement lists are NullSafe, so when omitted they arrive as empty lists rather than
    // null; the attribute-type flag comes from the config.
    SamlAssertionModel samlAssertionModel =
        new SamlAssertionModel(config.getIssuer(), SamlVersion.SAML_20, subject, conditions, attributeStatements,
                               authorizationDecisionStatements,
                               authenticationStatements, config.isExcludeAttributeType());

    // The same namespace directory used for the config applies to the element path; action
    // defaults to PREPEND when not given.
    OutputHandler outputHandler = new OutputHandler(new XPathResolver(elementPath, config.getNamespaceDirectory()),
                                                    content, action);

    // A fresh processor is built per call, so no assertion state is kept between invocations.
    return new Saml20GenerationOperationProcessor(samlAssertionModel, config, outputHandler).process();
  }

  private boolean shouldExcludeMillisecondsFromTimeFormat() {
    // Only a value equal to true ignoring case enables it: "TRUE" does, while "yes", "1" or an
    // unset property all give false.
    return Boolean.parseBoolean(System.getProperty(MILLISECONDS_TIME_FORMAT_PROPERTY_KEY, "false"));
  }
}
