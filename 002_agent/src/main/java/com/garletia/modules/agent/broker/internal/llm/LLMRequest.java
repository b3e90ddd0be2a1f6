/*
 * Carries into LLMClient.createSession the user's prompt, the instructions, the tools offered and
 * the trace context manager.
 */
package com.garletia.modules.agent.broker.internal.llm;

import java.util.List;

import com.garletia.modules.agent.broker.internal.tool.Tool;

import org.mule.sdk.api.runtime.source.DistributedTraceContextManager;

/**
 * What an LLM session starts from: the user's prompt, the agent's instructions and the tools it may select.
 */
public class LLMRequest {

  private final String prompt;
  private final String instructions;
  /**
   * The list is stored as passed, not copied, so changes made by the caller show through.
   * OpenAIClient maps it in this order.
   */
  private final List<Tool> tools;
  private final DistributedTraceContextManager traceContextManager;

  public LLMRequest(String prompt, String instructions, List<Tool> tools, DistributedTraceContextManager traceContextManager) {
    this.prompt = prompt;
    this.instructions = instructions;
    this.tools = tools;
    this.traceContextManager = traceContextManager;
  }

  public String getPrompt() {
    return prompt;
  }

  public String getInstructions() {
    return instructions;
  }

  public List<Tool> getTools() {
    return tools;
  }

  public DistributedTraceContextManager getTraceContextManager() {
    return traceContextManager;
  }
}
