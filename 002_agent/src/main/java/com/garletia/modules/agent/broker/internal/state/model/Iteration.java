/*
 * Serializable record of one loop iteration. The number is fixed at construction. The user prompt,
 * model output, tool selection and tool response start as null and are filled in by setters, so
 * readers must allow any of them to still be null.
 */
package com.garletia.modules.agent.broker.internal.state.model;

import com.garletia.modules.agent.broker.internal.tool.ToolResponse;

import java.io.Serializable;

public class Iteration implements Serializable {

  /**
   * Set once with no setter, so an iteration keeps the number it was created with.
   */
  private final int number;
  private String userPrompt;
  private LLMOutput llmOutput;
  private ToolSelection toolSelection;
  private ToolResponse toolResponse;

  public Iteration(int number) {
    this.number = number;
  }

  public int getNumber() {
    return number;
  }

  public String getUserPrompt() {
    return userPrompt;
  }

  public void setUserPrompt(String userPrompt) {
    this.userPrompt = userPrompt;
  }

  public LLMOutput getLlmOutput() {
    return llmOutput;
  }

  public void setLlmOutput(LLMOutput llmOutput) {
    this.llmOutput = llmOutput;
  }

  public ToolSelection getToolSelection() {
    return toolSelection;
  }

  public void setToolSelection(ToolSelection toolSelection) {
    this.toolSelection = toolSelection;
  }

  public ToolResponse getToolResponse() {
    return toolResponse;
  }

  public void setToolResponse(ToolResponse toolResponse) {
    this.toolResponse = toolResponse;
  }
}
