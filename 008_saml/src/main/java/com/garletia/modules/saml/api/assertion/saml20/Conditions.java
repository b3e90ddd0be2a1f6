package com.garletia.modules.saml.api.assertion.saml20;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.mule.runtime.extension.api.annotation.Alias;
import org.mule.runtime.extension.api.annotation.dsl.xml.ParameterDsl;
import org.mule.runtime.extension.api.annotation.dsl.xml.TypeDsl;
import org.mule.runtime.extension.api.annotation.param.NullSafe;
import org.mule.runtime.extension.api.annotation.param.Optional;
import org.mule.runtime.extension.api.annotation.param.Parameter;
import org.mule.runtime.extension.api.annotation.param.display.DisplayName;
import org.mule.runtime.extension.api.annotation.param.display.Summary;

/**
 * The set of conditions that can be used to determine if a completed SAML assertion is valid
 */
@Alias("saml20-conditions")
@TypeDsl(allowTopLevelDefinition = true)
public class Conditions {

  /**
   * During how much time the assertion will be valid
   */
  @Summary("During how much time the assertion will be valid")
  @Parameter
  @Optional(defaultValue = "300")
  private Integer assertionValidity;

  /**
   * The time unit to represent the assertionValidity amount.
   */
  @Summary("The time unit to represent the assertionValidity amount.")
  @Parameter
  @Optional(defaultValue = "SECONDS")
  private TimeUnit assertionValidityTimeUnit = TimeUnit.SECONDS;

  /**
   * How long before the assertion creation, the assertion is taken valid.
   */
  @Summary("How long before the assertion creation, the assertion is taken valid.")
  @Parameter
  @Optional
  private Integer skewTime;

  /**
   * The time unit to represent the skewTime amount.
   */
  @Summary("The time unit to represent the skewTime amount.")
  @Parameter
  @Optional
  private TimeUnit skewTimeUnit;

  /**
   * Whether to include a OneTimeUse Element or not. To indicate that assertions are meant to be used only once
   */
  @Summary("Whether to include a OneTimeUse Element or not. To indicate that assertions are meant to be used only once")
  @Parameter
  @Optional(defaultValue = "false")
  private boolean oneTimeUse;

  /**
   * NullSafe makes the framework supply an empty list when none is configured. The constructor can
   * still store null.
   */
  @Parameter
  @Optional
  @NullSafe
  @DisplayName("Audience restrictions")
  @ParameterDsl(allowReferences = false)
  @Alias("saml20-audience-restrictions")
  private List<AudienceRestriction> audienceRestrictions;

  /**
   * Optional with no default, so it is null whenever proxy restrictions are not configured.
   */
  @Parameter
  @Summary("Restrictions to be applied in the case of proxies")
  @Optional
  @ParameterDsl(allowReferences = false)
  @DisplayName("Proxy restrictions")
  @Alias("saml20-proxy-restrictions")
  private ProxyRestrictions proxyRestrictions;

  public Conditions() {

  }

  /**
   * Arguments are stored as given, so the 300 and SECONDS parameter defaults do not apply here.
   * skewTime and skewTimeUnit may each be null.
   */
  public Conditions(Integer assertionValidity,
                    TimeUnit assertionValidityTimeUnit,
                    Integer skewTime,
                    TimeUnit skewTimeUnit,
                    boolean oneTimeUse,
                    List<AudienceRestriction> audienceRestrictions,
                    ProxyRestrictions proxyRestrictions) {
    this.assertionValidity = assertionValidity;
    this.assertionValidityTimeUnit = assertionValidityTimeUnit;
    this.skewTime = skewTime;
    this.skewTimeUnit = skewTimeUnit;
    this.oneTimeUse = oneTimeUse;
    this.audienceRestrictions = audienceRestrictions;
    this.proxyRestrictions = proxyRestrictions;
  }

  /**
   * Read together with getAssertionValidityTimeUnit. The default of 300 SECONDS is five minutes.
   */
  public Integer getAssertionValidity() {
    return assertionValidity;
  }

  public TimeUnit getAssertionValidityTimeUnit() {
    return assertionValidityTimeUnit;
  }

  /**
   * Null when not configured. It only has meaning together with getSkewTimeUnit, which may also be
   * null.
   */
  public Integer getSkewTime() {
    return skewTime;
  }

  public TimeUnit getSkewTimeUnit() {
    return skewTimeUnit;
  }

  /**
   * Primitive, so an unset value reads as false, matching the parameter default.
   */
  public boolean isOneTimeUse() {
    return oneTimeUse;
  }

  public List<AudienceRestriction> getAudienceRestrictions() {
    return audienceRestrictions;
  }

  public ProxyRestrictions getProxyRestrictions() {
    return proxyRestrictions;
  }

}
