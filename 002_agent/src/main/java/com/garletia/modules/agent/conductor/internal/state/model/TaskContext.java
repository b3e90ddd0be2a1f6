/*
 * Keeps the mutable state of one conductor task under its store key: the conversation state, the
 * iterations with a counter for the current one, the history text, and one A2A context per tool
 * name. Callers update it through setters. Iterations only grow until reset. reset clears
 * everything except the store key, task id and context id.
 */
package com.garletia.modules.agent.conductor.internal.state.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The stored state of a task: its conversation state, iterations, history and the contexts of its A2A tools.
 */
public class TaskContext implements Serializable {

  private final String storeKey;
  private final String taskId;
  private final String contextId;
  /**
   * A new task starts neither completed nor failed, with no failure reason.
   */
  private ConversationState conversationState = new ConversationState(false, false, null);
  private List<Iteration> iterations = new ArrayList<>();
  /**
   * Callers set this themselves; it is not tied to the size of the iteration list, and reset puts
   * it back to 0.
   */
  private int currentIteration;
  private String conversationHistory = "";
  private Map<String, AgentToolContext> agentToolContexts = new HashMap<>();

  public TaskContext(String storeKey, String taskId, String contextId) {
    this.storeKey = storeKey;
    this.taskId = taskId;
    this.contextId = contextId;
  }

  public String getStoreKey() {
    return storeKey;
  }

  public String getTaskId() {
    return taskId;
  }

  public String getContextId() {
    return contextId;
  }

  public ConversationState getConversationState() {
    return conversationState;
  }

  public void setCurrentState(ConversationState conversationState) {
    this.conversationState = conversationState;
  }

  public void addIteration(Iteration iteration) {
    iterations.add(iteration);
  }

  public Iteration getLastIteration() {
    // Returns null when no iteration has been added, for example right after construction or after
    // reset.
    return iterations.isEmpty() ? null : iterations.get(iterations.size() - 1);
  }

  public int getCurrentIteration() {
    return currentIteration;
  }

  public void setCurrentIteration(int currentIteration) {
    this.currentIteration = currentIteration;
  }

  public String getConversationHistory() {
    return conversationHistory;
  }

  public void setConversationHistory(String conversationHistory) {
    this.conversationHistory = conversationHistory;
  }

  /**
   * The context of the A2A tool, created empty on first use.
   */
  public AgentToolContext getAgentToolContext(String toolName) {
    // Calls with the same name return the same object, so ids set on it stay in this context until
    // reset.
    return agentToolContexts.computeIfAbsent(toolName, name -> new AgentToolContext());
  }

  /**
   * Starts the task over: a fresh state, no iterations, history or tool contexts.
   */
  public void reset() {
    conversationState = new ConversationState(false, false, null);
    iterations = new ArrayList<>();
    currentIteration = 0;
    conversationHistory = "";
    agentToolContexts = new HashMap<>();
  }
}
