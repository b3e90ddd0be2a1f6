package com.garletia.modules.agent.conductor.internal.tool;

/**
 * What a tool gave back, as text.
 */
public abstract class ToolResponse {

  private String result;

  protected ToolResponse(String result) {
    this.result = result;
  }

  public String getResult() {
    return result;
  }

  public abstract ToolType getToolType();
}
