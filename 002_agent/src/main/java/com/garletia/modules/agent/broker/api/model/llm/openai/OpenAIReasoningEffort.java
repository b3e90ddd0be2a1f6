/*
 * Declares six reasoning-effort levels for OpenAI models, in order from NONE up to XHIGH.
 */
package com.garletia.modules.agent.broker.api.model.llm.openai;

public enum OpenAIReasoningEffort {
    NONE, MINIMAL, LOW, MEDIUM, HIGH, XHIGH;
}
