/*
 * Error types the broker declares to the Mule runtime, such as MAX_LOOPS and TOOL_ERROR.
 */
package com.garletia.modules.agent.broker.internal.error;

import org.mule.runtime.extension.api.error.ErrorTypeDefinition;

public enum BrokerErrorTypes implements ErrorTypeDefinition<BrokerErrorTypes> {
    MAX_LOOPS,
    LLM_ERROR,
    TOOL_ERROR,
    REASONING_ERROR,
    A2A;
}
