/*
 * Declares two thinking-level choices, LOW and HIGH, for Gemini models.
 */
package com.garletia.modules.agent.broker.api.model.llm.gemini;

public enum GeminiThinkingLevel {
    LOW,
    HIGH;
}
