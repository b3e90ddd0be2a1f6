package com.garletia.modules.agent.broker.internal.state.model;

import java.io.Serializable;

/**
 * Records whether the LLM or an A2A tool asked for more input, in which loop, along with the tool name. It has no
 * setters.
 */
public class AdditionalInputRequired implements Serializable {

  private RequesterType requesterType;
  private int loopNumber;
  private String requesterTool;

  public enum RequesterType {
    LLM, A2A_TOOL
  }

  public AdditionalInputRequired(RequesterType requesterType, int loopNumber) {
    this(requesterType, loopNumber, null);
  }

  public AdditionalInputRequired(RequesterType requesterType, int loopNumber, String requesterTool) {
    this.requesterType = requesterType;
    this.loopNumber = loopNumber;
    this.requesterTool = requesterTool;
  }

  public int getLoopNumber() {
    return loopNumber;
  }

  public RequesterType getRequesterType() {
    return requesterType;
  }

  public String getRequesterTool() {
    return requesterTool;
  }

}
