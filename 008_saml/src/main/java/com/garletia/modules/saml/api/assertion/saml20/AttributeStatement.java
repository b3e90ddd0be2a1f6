package com.garletia.modules.saml.api.assertion.saml20;

import java.util.List;

import org.mule.runtime.extension.api.annotation.Alias;
import org.mule.runtime.extension.api.annotation.param.Parameter;
import org.mule.runtime.extension.api.annotation.param.display.DisplayName;
import org.mule.runtime.extension.api.annotation.param.display.Placement;
import org.mule.runtime.extension.api.annotation.param.display.Summary;

/**
 * Complete the AttributeStatement element type that is included within a SAML assertion.
 */
@Alias("saml20-attribute-statement")
public class AttributeStatement {


  /**
   * The list of attributes that are related to the subject.
   */
  @Summary("The list of attributes that are related to the subject.")
  @Alias("saml20-attributes")
  @DisplayName("Attributes")
  @Parameter
  @Placement(tab = "Attribute Statement")
  private List<Attribute> attributes;

  /**
   * Empty so the extension framework can create the type. attributes stays null until set.
   */
  public AttributeStatement() {
  }

  /**
   * Stores the caller's list itself, so adding or removing attributes afterwards changes this
   * statement too.
   */
  public AttributeStatement(List<Attribute> attributes) {
    this.attributes = attributes;
  }

  public List<Attribute> getAttributes() {
    return attributes;
  }

}
