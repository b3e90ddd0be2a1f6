/*
 * Declares the set of broker error types that the agent loop operation can raise: exceeding the
 * loop limit, LLM errors, tool errors, reasoning errors and A2A errors. The Mule extension
 * framework reads this set through the ErrorTypeProvider contract to declare the operation's
 * possible errors.
 */
package com.garletia.modules.agent.broker.internal.operation.loop;

import static com.garletia.modules.agent.broker.internal.error.BrokerErrorTypes.A2A;
import static com.garletia.modules.agent.broker.internal.error.BrokerErrorTypes.LLM_ERROR;
import static com.garletia.modules.agent.broker.internal.error.BrokerErrorTypes.MAX_LOOPS;
import static com.garletia.modules.agent.broker.internal.error.BrokerErrorTypes.REASONING_ERROR;
import static com.garletia.modules.agent.broker.internal.error.BrokerErrorTypes.TOOL_ERROR;

import java.util.Set;

import org.mule.runtime.extension.api.annotation.error.ErrorTypeProvider;
import org.mule.runtime.extension.api.error.ErrorTypeDefinition;

public class LoopErrorTypeProvider implements ErrorTypeProvider {

    @Override
    public Set<ErrorTypeDefinition> getErrorTypes() {
        return Set.of(MAX_LOOPS, LLM_ERROR, TOOL_ERROR, REASONING_ERROR, A2A);
    }
}
