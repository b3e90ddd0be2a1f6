package com.garletia.modules.agent.conductor.internal.llm.client;

import com.garletia.modules.agent.conductor.internal.llm.LLMOrchestrationRequest;
import com.garletia.modules.agent.conductor.internal.state.model.LLMOutput;

import java.util.concurrent.CompletableFuture;

/**
 * Hides the LLM provider. The future lets callers chain on the result without blocking.
 */
public interface LLMClient {

  /**
   * Executes an LLM operation.
   *
   * @param request the data required for the LLM operation.
   * @return the LLM output.
   */
  CompletableFuture<LLMOutput> reasonNextStep(LLMOrchestrationRequest request);
}
