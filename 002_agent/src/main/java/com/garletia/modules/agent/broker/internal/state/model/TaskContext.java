package com.garletia.modules.agent.broker.internal.state.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import io.a2a.spec.TaskState;

/**
 * The stored state of an A2A task of a conversation: its state, iterations, referenced tasks and the contexts of
 * its A2A tools.
 */
public class TaskContext implements Serializable {

  private final String taskId;
  private final String conversationId;
  private ConversationState conversationState = new ConversationState(TaskState.WORKING);
  private final List<Iteration> iterations;
  private final List<String> referencedTaskIds = new ArrayList<>();
  private final Map<String, AgentToolContext> agentToolContexts;

  public TaskContext(String taskId, String conversationId) {
    this(taskId, conversationId, new ArrayList<>(), new HashMap<>());
  }

  private TaskContext(String taskId, String conversationId, List<Iteration> iterations,
                      Map<String, AgentToolContext> agentToolContexts) {
    this.taskId = taskId;
    this.conversationId = conversationId;
    this.iterations = iterations;
    this.agentToolContexts = agentToolContexts;
  }

  /**
   * A new task of the same conversation that carries on from this one's iterations and tool contexts.
   */
  public TaskContext createContinuation(String newTaskId) {
    return new TaskContext(newTaskId, conversationId, new ArrayList<>(iterations), new HashMap<>(agentToolContexts));
  }

  public String getTaskId() {
    return taskId;
  }

  public String getConversationId() {
    return conversationId;
  }

  public ConversationState getConversationState() {
    return conversationState;
  }

  public void setConversationState(ConversationState conversationState) {
    this.conversationState = conversationState;
  }

  /**
   * Adds and returns the next iteration.
   */
  public Iteration newIteration() {
    Iteration iteration = new Iteration(iterations.size() + 1);
    iterations.add(iteration);
    return iteration;
  }

  public List<Iteration> getIterations() {
    return new ArrayList<>(iterations);
  }

  public Iteration getLastIteration() {
    return iterations.isEmpty() ? null : iterations.get(iterations.size() - 1);
  }

  public List<String> getReferencedTaskIds() {
    return referencedTaskIds;
  }

  /**
   * The context of the A2A tool, created empty on first use.
   */
  public AgentToolContext getAgentToolContext(String toolId) {
    return agentToolContexts.computeIfAbsent(toolId, id -> new AgentToolContext());
  }
}
