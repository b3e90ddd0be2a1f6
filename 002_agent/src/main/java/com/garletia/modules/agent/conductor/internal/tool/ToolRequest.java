package com.garletia.modules.agent.conductor.internal.tool;

import com.garletia.modules.agent.conductor.internal.state.model.TaskContext;

/**
 * A call of a tool: the input the LLM chose for it, its reasoning, the iteration and the task's context.
 */
public class ToolRequest {

  private final String toolName;
  private final String toolInput;
  private final String reasoning;
  private final int iteration;
  private final TaskContext taskContext;

  public ToolRequest(String toolName, String toolInput, String reasoning, int iteration, TaskContext taskContext) {
    this.toolName = toolName;
    this.toolInput = toolInput;
    this.reasoning = reasoning;
    this.iteration = iteration;
    this.taskContext = taskContext;
  }

  public String getToolName() {
    return toolName;
  }

  public String getToolInput() {
    return toolInput;
  }

  public String getReasoning() {
    return reasoning;
  }

  public int getIteration() {
    return iteration;
  }

  public TaskContext getTaskContext() {
    return taskContext;
  }
}
