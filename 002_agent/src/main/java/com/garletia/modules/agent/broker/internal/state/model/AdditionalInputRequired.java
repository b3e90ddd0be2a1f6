package com.garletia.modules.agent.broker.internal.state.model;

import java.io.Serializable;

/**
 * Records whether the LLM or an A2A tool asked for more input, along with the tool name. It has no
 * setters.
 */
public class AdditionalInputRequired implements Serializable {

  private RequesterType requesterType;
  private String requesterTool;

  public enum RequesterType {
    LLM, A2A_TOOL
  }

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
