package com.garletia.modules.agent.broker.internal.state.model;

import java.io.Serializable;

/**
 * The fields match the keys built by the DataWeave script in SerializationService. toolInput and
 * result are text, with JSON for objects. The two flags default to false when the response omits
 * them, and reasoning defaults to an empty string.
 */
public class LLMOutput implements Serializable {

  private String toolToCall;
  private String toolInput;
  private String result;
  private String reasoning;
  private boolean additionalInputNeeded;
  private boolean goalComplete;

  public String getToolToCall() {
    return toolToCall;
  }

  public void setToolToCall(String toolToCall) {
    this.toolToCall = toolToCall;
  }

  public String getToolInput() {
    return toolInput;
  }

  public void setToolInput(String toolInput) {
    this.toolInput = toolInput;
  }

  public String getReasoning() {
    return reasoning;
  }

  public void setReasoning(String reasoning) {
    this.reasoning = reasoning;
  }

  public boolean isGoalComplete() {
    return goalComplete;
  }

  public void setGoalComplete(boolean goalComplete) {
    this.goalComplete = goalComplete;
  }

  public String getResult() {
    return result;
  }

  public void setResult(String result) {
    this.result = result;
  }

  public boolean isAdditionalInputNeeded() {
    return additionalInputNeeded;
  }

  public void setAdditionalInputNeeded(boolean additionalInputNeeded) {
    this.additionalInputNeeded = additionalInputNeeded;
  }
}
