/*
 * Holds the settings for the generation configuration that the Mule extension exposes for
 * SamlGenerationOperations. It covers the issuer, an optional skew time and unit, optional signing
 * settings, namespace mappings for XPath and two output formatting flags. The annotated fields are
 * filled either by the runtime or through the constructors, and the getters are the only way the
 * rest of the code reads them.
 */
package com.garletia.modules.saml.internal.generation;

import com.garletia.modules.saml.api.config.NamespaceDirectory;
import com.garletia.modules.saml.api.signature.Signature;

import java.util.concurrent.TimeUnit;

import org.mule.runtime.api.meta.ExpressionSupport;
import org.mule.runtime.extension.api.annotation.Configuration;
import org.mule.runtime.extension.api.annotation.Expression;
import org.mule.runtime.extension.api.annotation.Operations;
import org.mule.runtime.extension.api.annotation.param.NullSafe;
import org.mule.runtime.extension.api.annotation.param.Optional;
import org.mule.runtime.extension.api.annotation.param.Parameter;
import org.mule.runtime.extension.api.annotation.param.display.DisplayName;
import org.mule.runtime.extension.api.annotation.param.display.Placement;
import org.mule.runtime.extension.api.annotation.param.display.Summary;

@Configuration(name = "generationConfig")
@Operations(SamlGenerationOperations.class)
public class SamlGenerationConfig {

  @Summary("The issuer of the assertion")
  @Parameter
  private String issuer;

  @Summary("This configuration specifies the time in the future within which the assertion is valid.")
  @Parameter
  @Optional
  private Integer skewTime;

  @Summary("The time unit to represent the skewTime amount.")
  @Parameter
  @Optional(defaultValue = "SECONDS")
  private TimeUnit skewTimeUnit = TimeUnit.SECONDS;

  @Summary("The settings used for signing generated SAML Assertions.")
  @Parameter
  @DisplayName("Signature")
  @Expression(ExpressionSupport.NOT_SUPPORTED)
  @Optional
  private Signature signature;

  @Summary("Contains the base namespace mappings to be used when evaluating xpath expressions")
  @Parameter
  @Optional
  @NullSafe
  private NamespaceDirectory namespaceDirectory;

  @Summary("Should include the datatype for simple attribute content.")
  @Parameter
  @DisplayName("Not include datatype on attribute value")
  @Placement(tab = "Advanced")
  @Expression(ExpressionSupport.NOT_SUPPORTED)
  @Optional(defaultValue = "false")
  private boolean excludeAttributeType = false;

  @Summary("Should the certificated be included in one line or with line breaks.")
  @Parameter
  @DisplayName("Include public certificate without line breaks")
  @Placement(tab = "Advanced")
  @Expression(ExpressionSupport.NOT_SUPPORTED)
  @Optional(defaultValue = "false")
  private boolean encodeCertUnchunked = false;

  /**
   * Leaves every field at its initializer: issuer, skewTime, signature and namespaceDirectory are
   * null and both flags false.
   */
  public SamlGenerationConfig() {

  }

  public SamlGenerationConfig(String issuer, Integer skewTime, TimeUnit skewTimeUnit, Signature signature,
                              NamespaceDirectory namespaceDirectory) {
    // Delegates with both formatting flags false, the same values the annotations declare as
    // defaults.
    this(issuer,skewTime,skewTimeUnit,signature,namespaceDirectory, false, false);
  }

  public SamlGenerationConfig(String issuer, Integer skewTime, TimeUnit skewTimeUnit, Signature signature,
                              NamespaceDirectory namespaceDirectory, boolean excludeAttributeType, boolean encodeCertUnchunked) {
    this.issuer = issuer;
    this.skewTime = skewTime;
    // Assigned as given, so passing null here replaces the SECONDS default with null.
    this.skewTimeUnit = skewTimeUnit;
    this.signature = signature;
    this.namespaceDirectory = namespaceDirectory;
    this.excludeAttributeType = excludeAttributeType;
    this.encodeCertUnchunked = encodeCertUnchunked;
  }

  public String getIssuer() {
    return issuer;
  }

  public Integer getSkewTime() {
    return skewTime;
  }

  public TimeUnit getSkewTimeUnit() {
    return skewTimeUnit;
  }

  public Signature getSignature() {
    return signature;
  }

  public NamespaceDirectory getNamespaceDirectory() {
    return namespaceDirectory;
  }

  public boolean isExcludeAttributeType() {
    return excludeAttributeType;
  }

  public boolean isEncodeCertUnchunked() {
    return encodeCertUnchunked;
  }
}
