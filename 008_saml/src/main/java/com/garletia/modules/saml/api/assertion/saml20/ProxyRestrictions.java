package com.garletia.modules.saml.api.assertion.saml20;

import java.util.List;

import org.mule.runtime.extension.api.annotation.dsl.xml.ParameterDsl;
import org.mule.runtime.extension.api.annotation.param.Optional;
import org.mule.runtime.extension.api.annotation.param.Parameter;
import org.mule.runtime.extension.api.annotation.param.display.DisplayName;

/**
 * Support for specifying restrictions that have to be evaluated in the case that SAML itself is acting
 * as a proxy between two or more parties
 */
public class ProxyRestrictions {

  /**
   * The proxy restriction URIs.
   */
  @Parameter
  @DisplayName("Proxy Restriction URIs")
  @Optional
  private List<String> audiences;

  /**
   * Indicates the maximum number of indirections that can exist between the relying party and the subject
   * in a chain of trust that is established through the issuing of assertions.
   */
  @Parameter
  @ParameterDsl(allowReferences = false)
  @DisplayName("Indirections count")
  private Integer proxyCount;

  public ProxyRestrictions() {

  }

  /**
   * Takes a primitive int that is boxed into the Integer field, so objects built here always have
   * a count. Only the no-argument path can leave it null.
   */
  public ProxyRestrictions(List<String> audiences, int proxyCount) {
    this.audiences = audiences;
    this.proxyCount = proxyCount;
  }

  /**
   * Optional with no default, so null when no URIs are configured.
   */
  public List<String> getAudiences() {
    return audiences;
  }

  public Integer getProxyCount() {
    return proxyCount;
  }

}
