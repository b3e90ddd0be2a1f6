package com.garletia.modules.saml.api.assertion.saml20;

import org.mule.runtime.extension.api.annotation.param.Optional;
import org.mule.runtime.extension.api.annotation.param.Parameter;
import org.mule.runtime.extension.api.annotation.param.display.DisplayName;
import org.mule.runtime.extension.api.annotation.param.display.Summary;

/**
 * Identity information
 */
public class NameID {

  /**
   * The name of  the identity information
   */
  @Parameter
  @DisplayName("Name")
  private String value;

  /**
   * A URI reference representing the classification of string-based identifier information.
   */
  @Summary("A URI reference representing the classification of string-based identifier information.")
  @Parameter
  @Optional
  private String format;

  /**
   * The security or administrative domain that qualifies the name
   */
  @Summary("The security or administrative domain that qualifies the name")
  @Parameter
  @Optional
  private String nameQualifier;

  /**
   * Argument order is value, format, nameQualifier. value is the only required parameter, while
   * format and nameQualifier may be null.
   */
  public NameID(String value, String format, String nameQualifier) {
    this.value = value;
    this.format = format;
    this.nameQualifier = nameQualifier;
  }

  /**
   * Empty so the extension framework can create the object and fill the fields. All three stay
   * null until then.
   */
  public NameID() {

  }

  public String getValue() {
    return value;
  }

  public String getFormat() {
    return format;
  }

  public String getNameQualifier() {
    return nameQualifier;
  }

}
