/*
 * The conductor's view of an A2A task result. There are no setters, and the constructor leaves the
 * text result null, so every value comes from whatever fills the private fields.
 */
package com.garletia.modules.agent.conductor.internal.tool.a2a;

import com.garletia.modules.agent.conductor.internal.tool.ToolResponse;
import com.garletia.modules.agent.conductor.internal.tool.ToolType;

/**
 * An A2A agent's task: its text, state and ids. Built by the response reader script.
 */
public class A2AToolResponse extends ToolResponse {

  private static final String INPUT_REQUIRED = "input-required";

  private String status;
  private String taskId;
  private String contextId;

  public A2AToolResponse() {
    super(null);
  }

  public boolean isInputRequired() {
    // Comparing against the constant first means a null status gives false instead of throwing.
    return INPUT_REQUIRED.equals(status);
  }

  public String getStatus() {
    return status;
  }

  public String getTaskId() {
    return taskId;
  }

  public String getContextId() {
    return contextId;
  }

  @Override
  public ToolType getToolType() {
    return ToolType.A2A;
  }
}
