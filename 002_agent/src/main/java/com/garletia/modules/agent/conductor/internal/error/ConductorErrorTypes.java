package com.garletia.modules.agent.conductor.internal.error;

import org.mule.runtime.extension.api.error.ErrorTypeDefinition;

/**
 * Error types thrown from the module.
 */
public enum ConductorErrorTypes implements ErrorTypeDefinition<ConductorErrorTypes> {
  /**
   * The constant names become the error identifiers that flows match in error handlers.
   */
  MAX_LOOPS, LLM_ERROR, TOOL_ERROR, REASONING_ERROR
}
