package com.garletia.modules.saml.api.assertion.saml20;

import java.util.List;

import org.mule.runtime.extension.api.annotation.Alias;
import org.mule.runtime.extension.api.annotation.param.Optional;
import org.mule.runtime.extension.api.annotation.param.Parameter;
import org.mule.runtime.extension.api.annotation.param.display.Summary;

/**
 * Represents an attribute used to provide more details about a concept.
 */
@Alias("saml20-attribute")
public class Attribute {

  /**
   * The name of the attribute
   */
  @Summary("The name of the attribute")
  @Parameter
  private String qualifiedName;

  /**
   * A URI reference representing the classification of the attribute name for purposes of interpreting the name.
   *
   */
  @Summary("A URI reference representing the classification of the attribute name for purposes of interpreting the name. ")
  @Parameter
  @Optional
  private String nameFormat;

  /**
   * Human-readable form of the attribute's name
   *
   */
  @Summary("Human-readable form of the attribute's name")
  @Parameter
  @Optional
  private String friendlyName;

  /**
   * The values of the attribute
   */
  @Parameter
  private List<String> attributeValues;

  /**
   * Empty so the extension framework can create the object before filling the annotated fields.
   */
  public Attribute() {

  }

  /**
   * Argument order is name, format, friendly name, values, which differs from the getter order.
   * nameFormat and friendlyName may be null, and the values list is kept by reference, not copied.
   */
  public Attribute(String qualifiedName, String nameFormat, String friendlyName, List<String> attributeValues) {
    this.qualifiedName = qualifiedName;
    this.nameFormat = nameFormat;
    this.friendlyName = friendlyName;
    this.attributeValues = attributeValues;
  }

  public String getQualifiedName() {
    return qualifiedName;
  }

  public String getFriendlyName() {
    return friendlyName;
  }

  /**
   * Returns the same list that was passed in or configured, so changes to it alter this attribute.
   */
  public List<String> getAttributeValues() {
    return attributeValues;
  }

  public String getNameFormat() {
    return nameFormat;
  }
}
