/*
 * Contract for a model backend: the client opens one session per request, and each session yields
 * the next output or tool selection while iterations and tool responses are fed back into it.
 */
package com.garletia.modules.agent.broker.internal.extension.connection;

import com.garletia.modules.agent.broker.internal.llm.LLMRequest;
import com.garletia.modules.agent.broker.internal.state.model.Iteration;
import com.garletia.modules.agent.broker.internal.state.model.LLMOutput;
import com.garletia.modules.agent.broker.internal.state.model.ToolSelection;
import com.garletia.modules.agent.broker.internal.tool.ToolResponse;

import java.util.concurrent.CompletableFuture;

import org.mule.runtime.api.functional.Either;

public interface LLMClient {

    LLMSession createSession(LLMRequest request);

    void close();

    interface LLMSession {
        CompletableFuture<Either<LLMOutput, ToolSelection>> getNext();

        LLMRequest getInitialRequest();

        void addIteration(Iteration iteration);

        void addToolResponse(ToolResponse toolResponse);
    }

}
