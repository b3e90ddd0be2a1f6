package com.garletia.modules.saml.api.assertion.saml20;

import java.util.concurrent.TimeUnit;

import org.mule.runtime.extension.api.annotation.param.Optional;
import org.mule.runtime.extension.api.annotation.param.Parameter;
import org.mule.runtime.extension.api.annotation.param.display.Summary;

/**
 * Additional data that constrains how and when the subject can be confirmed.
 */
public class SubjectConfirmationData {

  /**
   * A URI specifying the entity or location to which an attesting entity can present the assertion.
   */
  @Summary("A URI specifying the entity or location to which an attesting entity can present the assertion.")
  @Parameter
  @Optional
  private String recipient;

  /**
   * The network address/location from which an attesting entity can present the assertion.
   */
  @Summary("The network address/location from which an attesting entity can present the assertion.")
  @Parameter
  @Optional
  private String address;

  /**
   * The ID of a SAML protocol message in response to which an attesting entity can present the assertion.
   */
  @Summary("The ID of a SAML protocol message in response to which an attesting entity can present the assertion.")
  @Parameter
  @Optional
  private String inResponseTo;

  /**
   * The amount of time the subject confirmation is valid
   */
  @Summary("The amount of time the subject confirmation is valid")
  @Parameter
  @Optional
  private Integer subjectConfirmationValidity;

  /**
   * The time unit that qualifies the subjectConfirmationValidity parameter
   */
  @Summary("The time unit that qualifies the subjectConfirmationValidity parameter")
  @Parameter
  @Optional(defaultValue = "SECONDS")
  private TimeUnit subjectConfirmationValidityTimeUnit = TimeUnit.SECONDS;

  @Parameter
  @Optional
  private Integer skewTime;

  @Parameter
  @Optional
  private TimeUnit skewTimeUnit;

  /**
   * Arguments are stored as given. Passing null for the time unit replaces the SECONDS
   * initializer, and skewTime and skewTimeUnit may each be null.
   */
  public SubjectConfirmationData(String recipient,
                                 String address,
                                 String inResponseTo,
                                 Integer subjectConfirmationValidity,
                                 TimeUnit subjectConfirmationValidityTimeUnit,
                                 Integer skewTime,
                                 TimeUnit skewTimeUnit) {
    this.recipient = recipient;
    this.address = address;
    this.inResponseTo = inResponseTo;
    this.subjectConfirmationValidity = subjectConfirmationValidity;
    this.subjectConfirmationValidityTimeUnit = subjectConfirmationValidityTimeUnit;
    this.skewTime = skewTime;
    this.skewTimeUnit = skewTimeUnit;
  }

  /**
   * The framework fills the fields after this runs. Until then the validity is unset and its unit
   * is SECONDS.
   */
  public SubjectConfirmationData() {

  }

  public String getRecipient() {
    return recipient;
  }

  public String getAddress() {
    return address;
  }

  public String getInResponseTo() {
    return inResponseTo;
  }

  /**
   * Null when the optional parameter is unset, which leaves NotOnOrAfter out.
   */
  public Integer getSubjectConfirmationValidity() {
    return subjectConfirmationValidity;
  }

  public TimeUnit getSubjectConfirmationValidityTimeUnit() {
    return subjectConfirmationValidityTimeUnit;
  }

  /**
   * No default and nullable. It only has meaning with getSkewTimeUnit, so 30 with SECONDS is
   * thirty seconds, while a null unit leaves the amount unqualified.
   */
  public Integer getSkewTime() {
    return skewTime;
  }

  public TimeUnit getSkewTimeUnit() {
    return skewTimeUnit;
  }

}
