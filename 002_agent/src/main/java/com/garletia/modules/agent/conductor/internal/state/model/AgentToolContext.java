package com.garletia.modules.agent.conductor.internal.state.model;

import java.io.Serializable;

/**
 * The remote task and context that an A2A tool keeps for this task.
 */
public class AgentToolContext implements Serializable {

  private String taskId;
  private String contextId;

  public String getTaskId() {
    return taskId;
  }

  public void setTaskId(String taskId) {
    this.taskId = taskId;
  }

  public String getContextId() {
    return contextId;
  }

  public void setContextId(String contextId) {
    this.contextId = contextId;
  }
}
