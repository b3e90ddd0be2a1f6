package com.garletia.modules.agent.conductor.api.model;

import java.io.Serializable;

/**
 * The outcome of one agentLoop call: the ids to continue the task with, the result, whether the goal is complete
 * or more input is needed, the iteration reached and the reasoning behind it.
 */
public class Orchestration implements Serializable {

  private final String taskId;
  private final String contextId;
  private final String result;
  private final boolean goalComplete;
  private final boolean additionalInputNeeded;
  private final int iteration;
  private final String reasoning;

  public Orchestration(String taskId, String contextId, String result, boolean goalComplete, boolean additionalInputNeeded,
                       int iteration, String reasoning) {
    this.taskId = taskId;
    this.contextId = contextId;
    this.result = result;
    this.goalComplete = goalComplete;
    this.additionalInputNeeded = additionalInputNeeded;
    this.iteration = iteration;
    this.reasoning = reasoning;
  }

  public String getTaskId() {
    return taskId;
  }

  public String getContextId() {
    return contextId;
  }

  public String getResult() {
    return result;
  }

  public boolean isGoalComplete() {
    return goalComplete;
  }

  public boolean isAdditionalInputNeeded() {
    return additionalInputNeeded;
  }

  public int getIteration() {
    return iteration;
  }

  public String getReasoning() {
    return reasoning;
  }

  @Override
  public String toString() {
    return String.format("Orchestration[taskId=%s, contextId=%s, goalComplete=%s, additionalInputNeeded=%s, iteration=%d, result=%s, reasoning=%s]",
                         taskId, contextId, goalComplete, additionalInputNeeded, iteration, result, reasoning);
  }
}
