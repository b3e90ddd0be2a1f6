/*
 * Immutable holder for one access token; hasAccessToken returns false when the token is null,
 * empty or only whitespace, because StringUtils.isBlank covers all three cases.
 */
package com.garletia.modules.agent.broker.internal.state.model;

import java.io.Serializable;

import org.mule.runtime.core.api.util.StringUtils;

public final class AuthContext implements Serializable {

  private final String accessToken;

  public AuthContext(String accessToken) {
    this.accessToken = accessToken;
  }

  public String getAccessToken() {
    return accessToken;
  }

  public boolean hasAccessToken() {
    return !StringUtils.isBlank(accessToken);
  }
}
