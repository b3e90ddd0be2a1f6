/*
 * Mutable, Serializable record of one loop step: its number, the model's output and the tool run
 * it led to; serializing it succeeds only if both held objects serialize too.
 */
package com.garletia.modules.agent.conductor.internal.state.model;

import java.io.Serializable;

public class Iteration implements Serializable {
  private int number;

  private LLMOutput llmOutput;
  private ToolExecution toolExecution;

  public int getNumber() {
    return number;
  }

  public LLMOutput getLlmOutput() {
    return llmOutput;
  }

  public ToolExecution getToolExecution() {
    return toolExecution;
  }

  public void setNumber(int number) {
    this.number = number;
  }

  public void setLlmOutput(LLMOutput llmOutput) {
    this.llmOutput = llmOutput;
  }

  public void setToolExecution(ToolExecution toolExecution) {
    this.toolExecution = toolExecution;
  }
}
