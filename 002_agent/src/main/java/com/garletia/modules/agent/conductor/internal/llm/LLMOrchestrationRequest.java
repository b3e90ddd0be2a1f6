/*
 * Carries the prompt text sent to an LLM client for one reasoning step.
 */
package com.garletia.modules.agent.conductor.internal.llm;

public class LLMOrchestrationRequest {

  private String prompt;

  public LLMOrchestrationRequest(String prompt) {
    this.prompt = prompt;
  }

  public String getPrompt() {
    return prompt;
  }
}
