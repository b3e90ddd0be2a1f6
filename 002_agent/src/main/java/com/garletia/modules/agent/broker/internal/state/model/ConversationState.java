/*
 * Serializable status of a task. The A2A state is fixed when the object is built, and each
 * constructor fills in at most one detail: the input awaited, the authentication needed or a
 * message.
 */
package com.garletia.modules.agent.broker.internal.state.model;

import java.io.Serializable;

import io.a2a.spec.TaskState;

/**
 * Where a task stands, as its A2A state, with what it waits for or why it failed.
 */
public class ConversationState implements Serializable {

  /**
   * Final, so to change the state a new ConversationState replaces this one in
   * TaskContext.setConversationState.
   */
  private final TaskState taskState;
  private AdditionalInputRequired additionalInputRequired;
  private AuthenticationRequired authenticationRequired;
  private String message;

  /**
   * The three fields not passed to a constructor stay null, so callers check the one that matches
   * the state.
   */
  public ConversationState(TaskState taskState) {
    this.taskState = taskState;
  }

  public ConversationState(TaskState taskState, AdditionalInputRequired additionalInputRequired) {
    this(taskState);
    this.additionalInputRequired = additionalInputRequired;
  }

  public ConversationState(TaskState taskState, AuthenticationRequired authenticationRequired) {
    this(taskState);
    this.authenticationRequired = authenticationRequired;
  }

  /**
   * A free-text message, for example the reason a task failed.
   */
  public ConversationState(TaskState taskState, String message) {
    this(taskState);
    this.message = message;
  }

  public TaskState getTaskState() {
    return taskState;
  }

  public AdditionalInputRequired getAdditionalInputRequired() {
    return additionalInputRequired;
  }

  public AuthenticationRequired getAuthenticationRequired() {
    return authenticationRequired;
  }

  public String getMessage() {
    return message;
  }
}
