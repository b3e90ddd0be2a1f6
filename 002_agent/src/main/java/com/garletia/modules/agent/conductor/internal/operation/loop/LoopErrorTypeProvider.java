/*
 * Declares the four error types the loop can raise: exceeded loops, LLM call failures, tool
 * failures and reasoning failures. These are for an operation that uses this provider to declare
 * as its possible errors.
 */
package com.garletia.modules.agent.conductor.internal.operation.loop;

import static com.garletia.modules.agent.conductor.internal.error.ConductorErrorTypes.LLM_ERROR;
import static com.garletia.modules.agent.conductor.internal.error.ConductorErrorTypes.MAX_LOOPS;
import static com.garletia.modules.agent.conductor.internal.error.ConductorErrorTypes.REASONING_ERROR;
import static com.garletia.modules.agent.conductor.internal.error.ConductorErrorTypes.TOOL_ERROR;

import java.util.Set;

import org.mule.runtime.extension.api.annotation.error.ErrorTypeProvider;
import org.mule.runtime.extension.api.error.ErrorTypeDefinition;

public class LoopErrorTypeProvider implements ErrorTypeProvider {

    @Override
    public Set<ErrorTypeDefinition> getErrorTypes() {
        return Set.of(
                MAX_LOOPS,
                LLM_ERROR,
                TOOL_ERROR,
                REASONING_ERROR
        );
    }
}
