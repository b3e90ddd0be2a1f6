/*
 * Records where a conductor task stands, as mutable flags: completed, and failed with a reason
 * that is fixed at construction. It also holds an optional additional-input request, which starts
 * null and can be set later.
 */
package com.garletia.modules.agent.conductor.internal.state.model;

import java.io.Serializable;

/**
 * Where a task stands: completed, failed (with the reason), or waiting for additional input.
 */
public class ConversationState implements Serializable {

  private boolean completed;
  private boolean failed;
  private String failureReason;
  private AdditionalInputRequired additionalInputRequired;

  /**
   * The failure reason can only be given here. setFailed changes the flag but keeps whatever
   * reason was passed in, which may be null.
   */
  public ConversationState(boolean completed, boolean failed, String failureReason) {
    this.completed = completed;
    this.failed = failed;
    this.failureReason = failureReason;
  }

  public boolean isCompleted() {
    return completed;
  }

  public void setCompleted(boolean completed) {
    this.completed = completed;
  }

  public boolean isFailed() {
    return failed;
  }

  public void setFailed(boolean failed) {
    this.failed = failed;
  }

  public String getFailureReason() {
    return failureReason;
  }

  public AdditionalInputRequired getAdditionalInputRequired() {
    return additionalInputRequired;
  }

  public void setAdditionalInputRequired(AdditionalInputRequired additionalInputRequired) {
    this.additionalInputRequired = additionalInputRequired;
  }
}
