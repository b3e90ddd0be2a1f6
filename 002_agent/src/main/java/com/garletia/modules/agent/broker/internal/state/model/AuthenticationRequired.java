/*
 * Immutable record of an authentication demand: the loop number where it arose and the requester
 * tool string. Both are fixed at construction with no validation.
 */
package com.garletia.modules.agent.broker.internal.state.model;

import java.io.Serializable;

public class AuthenticationRequired implements Serializable {

  private final int loopNumber;
  private final String requesterTool;

  public AuthenticationRequired(int loopNumber, String requesterTool) {
    this.loopNumber = loopNumber;
    this.requesterTool = requesterTool;
  }

  public int getLoopNumber() {
    return loopNumber;
  }

  public String getRequesterTool() {
    return requesterTool;
  }
}
