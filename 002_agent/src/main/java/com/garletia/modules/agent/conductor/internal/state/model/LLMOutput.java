/*
 * Mutable, Serializable bean holding one parsed model reply: the tool to call and its input, a
 * result, the reasoning, and two flags saying whether more input is needed or the goal is
 * complete.
 */
package com.garletia.modules.agent.conductor.internal.state.model;

import java.io.Serializable;

public class LLMOutput implements Serializable {
  private String toolToCall;
  private String toolInput;

  private String result;

  private String reasoning;
  /**
   * Both flags start false, so an unset flag reads as neither waiting for input nor finished.
   */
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
