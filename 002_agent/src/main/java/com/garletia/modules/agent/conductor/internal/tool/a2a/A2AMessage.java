/*
 * Immutable input to the message script in A2AToolService, bound there as payload; null contextId
 * or taskId are left out of the JSON it produces.
 */
package com.garletia.modules.agent.conductor.internal.tool.a2a;

public class A2AMessage {

  private String userInput;
  private String contextId;
  private String taskId;

  public A2AMessage(String userInput, String contextId, String taskId) {
    this.userInput = userInput;
    this.contextId = contextId;
    this.taskId = taskId;
  }

  public String getUserInput() {
    return userInput;
  }

  public String getContextId() {
    return contextId;
  }

  public String getTaskId() {
    return taskId;
  }

}
