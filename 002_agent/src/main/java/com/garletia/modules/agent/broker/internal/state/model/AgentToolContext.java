/*
 * Serializable state of one A2A tool within a task: the remote task and context ids, the remote
 * task state and any credentials. TaskContext creates it empty on first use, so every field is
 * null until set.
 */
package com.garletia.modules.agent.broker.internal.state.model;

import java.io.Serializable;

import io.a2a.spec.TaskState;

/**
 * The remote task, its state and context, and the credentials that an A2A tool keeps for this task.
 */
public class AgentToolContext implements Serializable {

  private String taskId;
  private String contextId;
  private TaskState taskState;
  private AuthContext authContext;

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

  public TaskState getTaskState() {
    return taskState;
  }

  public void setTaskState(TaskState taskState) {
    this.taskState = taskState;
  }

  public AuthContext getAuthContext() {
    return authContext;
  }

  public void setAuthContext(AuthContext authContext) {
    this.authContext = authContext;
  }

  /**
   * Null-safe: true only when an auth context exists and holds an access token.
   */
  public boolean hasAuthContext() {
    return authContext != null && authContext.hasAccessToken();
  }
}
