package com.garletia.modules.wss.internal.auth;

import java.util.HashMap;
import java.util.Map;

import org.apache.wss4j.dom.WSConstants;
import org.mule.runtime.api.security.Authentication;

/**
 * Tells the host that the wsse:Security header was understood, so a must-understand header does not fail the
 * message.
 */
public class MustUnderstandAuthentication implements Authentication {

  public static final String MUST_UNDERSTAND = "mustUnderstand";

  private Map<String, Object> properties = new HashMap<>();

  public MustUnderstandAuthentication() {
    properties.put(MUST_UNDERSTAND, WSConstants.WSSE_NS + ":" + WSConstants.WSSE_LN);
  }

  @Override
  public Map<String, Object> getProperties() {
    return properties;
  }

  @Override
  public Authentication setProperties(Map<String, Object> properties) {
    this.properties = properties;
    return this;
  }
}
