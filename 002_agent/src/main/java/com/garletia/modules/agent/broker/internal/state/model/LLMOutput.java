/*
 * Carries one LLM answer as a mutable bean: the five described fields form the answer, while id
 * and internalReasoning are marked @JsonIgnore and are set only through their setters. The
 * no-argument constructor and the setters let it be filled field by field. The five-argument
 * constructor sets the answer fields and leaves id and internalReasoning null.
 */
package com.garletia.modules.agent.broker.internal.state.model;

import java.io.Serializable;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonPropertyDescription;

/**
 * The LLM's structured answer; its fields are the schema the LLM answers with. A goal is complete, has failed, or
 * needs additional input, and result is the answer, the failure or the question.
 */
public class LLMOutput implements Serializable, HasInternalReasoning {

  @JsonPropertyDescription("The answer when the goal is complete, the reason when it failed, or the question when additional input is required")
  private String result;

  @JsonPropertyDescription("Why this is the answer")
  private String reasoning;

  @JsonPropertyDescription("True when the goal is complete")
  private boolean goalComplete;

  @JsonPropertyDescription("True when the goal cannot be reached")
  private boolean goalFailed;

  @JsonPropertyDescription("True when the user must give more input")
  private boolean additionalInputRequired;

  /**
   * Kept out of the described schema; only setId assigns it.
   */
  @JsonIgnore
  private String id;

  @JsonIgnore
  private InternalReasoning internalReasoning;

  /**
   * Leaves all three flags false and every string null, so an empty instance reads as neither
   * complete, failed nor waiting for input.
   */
  public LLMOutput() {}

  public LLMOutput(String result, String reasoning, boolean goalComplete, boolean goalFailed, boolean additionalInputRequired) {
    this.result = result;
    this.reasoning = reasoning;
    this.goalComplete = goalComplete;
    this.goalFailed = goalFailed;
    this.additionalInputRequired = additionalInputRequired;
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

  public boolean isGoalFailed() {
    return goalFailed;
  }

  public void setGoalFailed(boolean goalFailed) {
    this.goalFailed = goalFailed;
  }

  public String getResult() {
    return result;
  }

  public void setResult(String result) {
    this.result = result;
  }

  public boolean isAdditionalInputRequired() {
    return additionalInputRequired;
  }

  public void setAdditionalInputRequired(boolean additionalInputRequired) {
    this.additionalInputRequired = additionalInputRequired;
  }

  @JsonIgnore
  public String getId() {
    return id;
  }

  public void setId(String id) {
    this.id = id;
  }

  /**
   * Satisfies HasInternalReasoning; with the getter also ignored, Jackson leaves this value out of
   * JSON output.
   */
  @Override
  @JsonIgnore
  public InternalReasoning getInternalReasoning() {
    return internalReasoning;
  }

  public void setInternalReasoning(InternalReasoning internalReasoning) {
    this.internalReasoning = internalReasoning;
  }
}
