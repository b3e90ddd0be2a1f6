/*
 * Immutable carrier of the text shown when a remote agent's task needs authentication.
 */
package com.garletia.modules.agent.broker.internal.tool.a2a;

public class AuthRequiredResponse {

  private final String authMessage;

  public AuthRequiredResponse(String authMessage) {
    this.authMessage = authMessage;
  }

  public String getAuthMessage() {
    return authMessage;
  }
}
