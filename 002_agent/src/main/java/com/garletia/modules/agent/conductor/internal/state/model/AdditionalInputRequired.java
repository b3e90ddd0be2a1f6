/*
 * Immutable, Serializable pair telling whether the model itself or an A2A tool needs more input,
 * with the name of the requesting tool.
 */
package com.garletia.modules.agent.conductor.internal.state.model;

import java.io.Serializable;

public class AdditionalInputRequired implements Serializable {
  public enum RequesterType {
    LLM,
    A2A_TOOL
  }
  private RequesterType requesterType;
  private String requesterTool;

  public AdditionalInputRequired(RequesterType requesterType, String requesterTool) {
    this.requesterType = requesterType;
    this.requesterTool = requesterTool;
  }

  public RequesterType getRequesterType() {
    return requesterType;
  }

  public String getRequesterTool() {
    return requesterTool;
  }
}
