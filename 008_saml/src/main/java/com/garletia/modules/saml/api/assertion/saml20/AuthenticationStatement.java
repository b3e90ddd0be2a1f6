package com.garletia.modules.saml.api.assertion.saml20;

import java.util.concurrent.TimeUnit;

import org.mule.runtime.api.meta.ExpressionSupport;
import org.mule.runtime.extension.api.annotation.Alias;
import org.mule.runtime.extension.api.annotation.Expression;
import org.mule.runtime.extension.api.annotation.param.Optional;
import org.mule.runtime.extension.api.annotation.param.Parameter;
import org.mule.runtime.extension.api.annotation.param.display.Summary;

/**
 * Contains information about the act of authentication performed on the subject.
 *
 */
@Alias("saml20-authentication-statement")
public class AuthenticationStatement {

  /**
   * The method that was used for the authentication process.
   */
  @Summary("The method that was used for the authentication process.")
  @Parameter
  @Optional
  private String authenticationMethod;

  /**
   * The amount of time before the session between the subject and the SAML authority issuing this statement is be considered ended.
   */
  @Summary("The amount of time before the session between the subject and the SAML authority issuing this statement is be considered ended.")
  @Parameter
  @Optional(defaultValue = "60")
  private Integer sessionValidity;

  /**
   * The time unit that qualifies the sessionValidity parameter.
   */
  @Summary("The time unit that qualifies the sessionValidity parameter.")
  @Parameter
  @Expression(ExpressionSupport.NOT_SUPPORTED)
  @Optional(defaultValue = "SECONDS")
  private TimeUnit sessionValidityTimeUnit = TimeUnit.SECONDS;

  /**
   * Specifies the index of a particular session between the principal identified by the subject
   */
  @Summary("Specifies the index of a particular session between the principal identified by the subject ")
  @Parameter
  @Optional
  private String sessionIndex;

  /**
   * IP Address  for the system from which the assertion subject was apparently authenticated.
   */
  @Summary("IP Address  for the system from which the assertion subject was apparently authenticated.")
  @Parameter
  @Optional
  private String subjectLocalityIpAddress;

  /**
   * DNS domain name  for the system from which the assertion subject was apparently authenticated.
   */
  @Summary("DNS domain name  for the system from which the assertion subject was apparently authenticated.")
  @Parameter
  @Optional
  private String subjectLocalityDnsAddress;

  /**
   * The framework fills the fields after this runs. sessionValidityTimeUnit starts at SECONDS from
   * its initializer, while sessionValidity stays null until set.
   */
  public AuthenticationStatement() {

  }

  /**
   * Every argument is stored as given, so the parameter defaults of 60 and SECONDS do not apply to
   * objects built here. Passing null for sessionValidityTimeUnit replaces the SECONDS field
   * initializer.
   */
  public AuthenticationStatement(String authenticationMethod,
                                 Integer sessionValidity,
                                 TimeUnit sessionValidityTimeUnit,
                                 String sessionIndex,
                                 String subjectLocalityIpAddress,
                                 String subjectLocalityDnsAddress) {
    this.authenticationMethod = authenticationMethod;
    this.sessionValidity = sessionValidity;
    this.sessionValidityTimeUnit = sessionValidityTimeUnit;
    this.sessionIndex = sessionIndex;
    this.subjectLocalityIpAddress = subjectLocalityIpAddress;
    this.subjectLocalityDnsAddress = subjectLocalityDnsAddress;
  }

  public String getAuthenticationMethod() {
    return authenticationMethod;
  }

  /**
   * The amount only has meaning together with getSessionValidityTimeUnit. With the defaults, 60
   * SECONDS is one minute, while 60 MINUTES would be one hour.
   */
  public Integer getSessionValidity() {
    return sessionValidity;
  }

  /**
   * May be null when the constructor was given null, despite the field initializer.
   */
  public TimeUnit getSessionValidityTimeUnit() {
    return sessionValidityTimeUnit;
  }

  public String getSessionIndex() {
    return sessionIndex;
  }

  public String getSubjectLocalityIpAddress() {
    return subjectLocalityIpAddress;
  }

  public String getSubjectLocalityDnsAddress() {
    return subjectLocalityDnsAddress;
  }

}
