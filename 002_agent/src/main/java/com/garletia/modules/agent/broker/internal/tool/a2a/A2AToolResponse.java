/*
 * Extends the broker's tool response with what an A2A agent returned: its task and context ids,
 * the task state, the message parts, the artifacts and an optional authentication request. The
 * constructor fixes the tool type to A2A. Two predicates read the state, so callers can tell when
 * the agent has stopped to wait for input or for authentication.
 */
package com.garletia.modules.agent.broker.internal.tool.a2a;

import java.util.List;

import com.garletia.modules.agent.broker.internal.state.model.ToolSelection;
import com.garletia.modules.agent.broker.internal.tool.ToolResponse;
import com.garletia.modules.agent.broker.internal.tool.ToolType;

import io.a2a.spec.Artifact;
import io.a2a.spec.Part;
import io.a2a.spec.TaskState;

/**
 * An A2A agent's answer: its task, state, message parts and artifacts, and what it asks to authenticate.
 */
public class A2AToolResponse extends ToolResponse {

  private final String taskId;
  private final String contextId;
  private final TaskState state;
  /**
   * These three fields are transient, so Java serialization skips the parts, artifacts and
   * authentication request, and they come back null after deserialization. The ids, the state and
   * the inherited values are written.
   */
  private final transient List<Part<?>> messageParts;
  private final transient List<Artifact> artifacts;
  private final transient AuthRequiredResponse authRequiredResponse;

  public A2AToolResponse(String result, ToolSelection selection, String taskId, String contextId, TaskState state,
                         List<Part<?>> messageParts, List<Artifact> artifacts) {
    // Use this constructor when the agent asks for no authentication; it passes null as the
    // authentication request.
    this(result, selection, taskId, contextId, state, messageParts, artifacts, null);
  }

  public A2AToolResponse(String result, ToolSelection selection, String taskId, String contextId, TaskState state,
                         List<Part<?>> messageParts, List<Artifact> artifacts, AuthRequiredResponse authRequiredResponse) {
    super(result, selection, ToolType.A2A);
    this.taskId = taskId;
    this.contextId = contextId;
    this.state = state;
    this.messageParts = messageParts;
    this.artifacts = artifacts;
    this.authRequiredResponse = authRequiredResponse;
  }

  public String getTaskId() {
    return taskId;
  }

  public String getContextId() {
    return contextId;
  }

  public TaskState getState() {
    return state;
  }

  public List<Part<?>> getMessageParts() {
    return messageParts;
  }

  public List<Artifact> getArtifacts() {
    return artifacts;
  }

  public AuthRequiredResponse getAuthRequiredResponse() {
    return authRequiredResponse;
  }

  public boolean isInputRequired() {
    return state == TaskState.INPUT_REQUIRED;
  }

  /**
   * This is true only for AUTH_REQUIRED, and it does not depend on the authentication request.
   * That request can still be null if the shorter constructor built this response.
   */
  public boolean isAuthRequired() {
    return state == TaskState.AUTH_REQUIRED;
  }
}
