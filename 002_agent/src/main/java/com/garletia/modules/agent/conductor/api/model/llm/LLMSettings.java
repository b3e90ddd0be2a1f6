/*
 * Abstract base type that provider-specific LLM settings classes extend.
 */
package com.garletia.modules.agent.conductor.api.model.llm;

public abstract class LLMSettings {
}
