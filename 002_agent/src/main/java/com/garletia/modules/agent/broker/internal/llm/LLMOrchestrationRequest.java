package com.garletia.modules.agent.broker.internal.llm;

/**
 * The simplest LLM request, all it carries is the prompt.
 */
public class LLMOrchestrationRequest {

    private String prompt;

    /**
     * Stores the prompt exactly as passed, with no null or blank check.
     */
    public LLMOrchestrationRequest(String prompt) {
        this.prompt = prompt;
    }

    public String getPrompt() {
        return prompt;
    }
}
