package com.garletia.modules.saml.api.assertion.saml20;

import java.util.List;

import org.mule.runtime.extension.api.annotation.Alias;
import org.mule.runtime.extension.api.annotation.param.Parameter;
import org.mule.runtime.extension.api.annotation.param.display.Summary;

/**
 * This SAML element provides support for discouraging implying a party by a conditionless assertion. Optional element inside the element Conditions
 */
@Alias("saml20-audience-restriction")
public class AudienceRestriction {

  /**
   * A list of URIs that represent all the allowed audiences. If empty, there is no restrictions.
   */
  @Summary("A list of URIs that represent all the allowed audiences. If empty, there is no restrictions.")
  @Parameter
  private List<String> uris;

  /**
   * Empty for the extension framework. uris stays null until configured.
   */
  public AudienceRestriction() {

  }

  /**
   * A null list is stored as null, which is not the same as the empty list that means no
   * restriction.
   */
  public AudienceRestriction(List<String> uris) {
    this.uris = uris;
  }

  public List<String> getUris() {
    return uris;
  }
}
