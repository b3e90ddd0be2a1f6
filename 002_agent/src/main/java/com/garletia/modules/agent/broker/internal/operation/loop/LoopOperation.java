/*
 * Turns one A2A message-send request into a tool-using agent run and reports the outcome through
 * the operation's completion callback. The request body is parsed into an A2A message, and its
 * text parts are joined into the prompt. Tools from three sources are gathered into one map keyed
 * by tool id: custom chains declared on the operation, then MCP servers, then A2A clients. The MCP
 * and A2A lookups run concurrently. When the tools are ready, an LLM session is opened with them
 * and a Loop that holds every service and the callback is started on the IO scheduler. Custom
 * tools run their chain and return the serialized result as a tool response.
 */
package com.garletia.modules.agent.broker.internal.operation.loop;

import com.garletia.modules.agent.broker.api.model.a2a.A2AClient;
import com.garletia.modules.agent.broker.api.model.mcp.McpServer;
import com.garletia.modules.agent.broker.api.model.tool.CustomToolRoute;
import com.garletia.modules.agent.broker.internal.datasense.ToolInputResolver;
import com.garletia.modules.agent.broker.internal.error.BrokerErrorTypes;
import com.garletia.modules.agent.broker.internal.extension.AgentsBroker;
import com.garletia.modules.agent.broker.internal.extension.connection.LLMClient;
import com.garletia.modules.agent.broker.internal.llm.LLMRequest;
import com.garletia.modules.agent.broker.internal.serializer.SerializationService;
import com.garletia.modules.agent.broker.internal.state.ConversationService;
import com.garletia.modules.agent.broker.internal.tool.Tool;
import com.garletia.modules.agent.broker.internal.tool.ToolRequest;
import com.garletia.modules.agent.broker.internal.tool.ToolResponse;
import com.garletia.modules.agent.broker.internal.tool.ToolType;
import com.garletia.modules.agent.broker.internal.tool.ToolVisitor;
import com.garletia.modules.agent.broker.internal.tool.a2a.A2AService;
import com.garletia.modules.agent.broker.internal.tool.a2a.A2AUtils;
import com.garletia.modules.agent.broker.internal.tool.mcp.McpService;
import com.garletia.modules.agent.broker.internal.tracing.TracingUtils;
import com.garletia.modules.agent.broker.internal.util.ExceptionUtils;
import com.garletia.modules.agent.broker.internal.util.ToolUtils;

import io.a2a.spec.Message;
import io.a2a.spec.MessageSendParams;

import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import javax.inject.Inject;

import org.mule.runtime.api.meta.ExpressionSupport;
import org.mule.runtime.api.meta.model.operation.ExecutionType;
import org.mule.runtime.api.scheduler.SchedulerService;
import org.mule.runtime.api.util.MultiMap;
import org.mule.runtime.core.api.util.StringUtils;
import org.mule.runtime.extension.api.annotation.Alias;
import org.mule.runtime.extension.api.annotation.Expression;
import org.mule.runtime.extension.api.annotation.dsl.xml.ParameterDsl;
import org.mule.runtime.extension.api.annotation.error.Throws;
import org.mule.runtime.extension.api.annotation.execution.Execution;
import org.mule.runtime.extension.api.annotation.param.Config;
import org.mule.runtime.extension.api.annotation.param.ConfigOverride;
import org.mule.runtime.extension.api.annotation.param.Connection;
import org.mule.runtime.extension.api.annotation.param.Content;
import org.mule.runtime.extension.api.annotation.param.MediaType;
import org.mule.runtime.extension.api.annotation.param.NullSafe;
import org.mule.runtime.extension.api.annotation.param.Optional;
import org.mule.runtime.extension.api.client.ExtensionsClient;
import org.mule.runtime.extension.api.exception.ModuleException;
import org.mule.runtime.extension.api.runtime.process.CompletionCallback;
import org.mule.sdk.api.annotation.metadata.ChainInputResolver;
import org.mule.sdk.api.annotation.route.ChainExecutionOccurrence;
import org.mule.sdk.api.annotation.route.ExecutionOccurrence;
import org.mule.sdk.api.runtime.source.DistributedTraceContextManager;

/**
 * Exposed as a non-blocking operation: agentLoop returns before any work is finished, and every
 * outcome arrives later through the completion callback.
 */
public class LoopOperation {

    /**
     * The injected services are shared by every call on this instance and are passed on to each
     * Loop it creates.
     */
    @Inject
    private SchedulerService schedulerService;

    @Inject
    private SerializationService serializer;

    @Inject
    private McpService mcpService;

    @Inject
    private A2AService a2aService;

    @Inject
    private ConversationService conversationService;


    /**
     * Procesa a una request estilo A2A, tal y como se define en https://a2a-protocol.org/dev/specification/#7-protocol-rpc-method-mappings
     *
     * @param config EL agente a usar.
     * @param a2aMessageSendParams DTO A2A que encapsula la request.
     * @param completionCallback Callback asíncrono para completar la ejecución de la operation.
     */
    @Execution(value = ExecutionType.CPU_LITE)
    @Throws(LoopErrorTypeProvider.class)
    @MediaType(value = "application/json", strict = false)
    public void agentLoop(@Config AgentsBroker config,
                          @Connection LLMClient llmClient,
                          @Optional @Expression(ExpressionSupport.REQUIRED) String taskId,
                          @Optional @Expression(ExpressionSupport.REQUIRED) String contextId,
                          @Content(primary = true) InputStream a2aMessageSendParams,
                          @Optional @Expression(ExpressionSupport.REQUIRED) @NullSafe MultiMap<String, String> headers,
                          @Optional String apiInstanceId,
                          @Optional @Content String instructions,
                          @ParameterDsl(allowReferences = false)@Optional @NullSafe List<McpServer> mcpServers,
                          @ParameterDsl(allowReferences = false) @Alias("a2aClients") @Optional @NullSafe List<A2AClient> a2aClients,
                          @Optional @NullSafe @ExecutionOccurrence(ChainExecutionOccurrence.MULTIPLE_OR_NONE) @ChainInputResolver(ToolInputResolver.class) List<CustomToolRoute> tools,
                          @ConfigOverride Integer maxNumberOfLoops,
                          @ConfigOverride Integer maxConsecutiveErrors,
                          DistributedTraceContextManager traceContextManager,
                          ExtensionsClient extensionsClient,
                          CompletionCallback<String, Void> completionCallback) {
        // Tracing is set up before the body is read, so it runs even for requests that then fail
        // to parse.
        TracingUtils.traceBroker(config, apiInstanceId, traceContextManager);
        Message message;
        // Any exception from parsing the stream or reading its message fails the operation as an
        // A2A error. The return stops the flow before a half-built request goes on.
        try {
            message = a2aService.unmarshall(a2aMessageSendParams, MessageSendParams.class).message();
        } catch (Exception e) {
            completionCallback.error(new ModuleException("Could not parse A2A request", BrokerErrorTypes.A2A, e));
            return;
        }

        final String prompt = A2AUtils.joinTextParts(message);
        // A blank prompt is accepted only when the operation's taskId parameter is set. For
        // example, prompt "" with taskId "t1" goes on, while prompt "  " with no taskId is
        // rejected. The check reads the parameter, not the message's own task id.
        if (StringUtils.isBlank(prompt) && StringUtils.isBlank(taskId)) {
            completionCallback.error(new ModuleException("A2A request did not contain a prompt", BrokerErrorTypes.A2A));
            return;
        }

        // The future can complete on whichever thread finishes the last tool lookup, so the lambda
        // below may run off the calling thread.
        collectTools(config, tools, mcpServers, a2aClients, extensionsClient)
                .whenComplete((collectedTools, e) -> {
                    // A failure in any tool source, including a synchronous throw turned into a
                    // failed future, ends the operation here before a session is opened.
                    if (e != null) {
                        completionCallback.error(ExceptionUtils.unwrap(e));
                        return;
                    }

                    // List.copyOf takes an unmodifiable snapshot in map order: custom tools, then
                    // MCP, then A2A. It rejects null entries.
                    // A throw in this callback would be lost, so a session that cannot be opened
                    // (a tool the client cannot adapt) or a loop that cannot be started goes to the
                    // completion callback.
                    LLMClient.LLMSession session;
                    try {
                        session = llmClient.createSession(
                                new LLMRequest(prompt, instructions, List.copyOf(collectedTools.values()), traceContextManager)
                        );

                        // nonBlank gives a blank taskId and a blank contextId separate fresh
                        // UUIDs. The Loop also receives the full parsed message and the collected
                        // tool map, not only the prompt.
                        Loop loop = new Loop(session,
                                collectedTools,
                                headers,
                                nonBlank(taskId),
                                nonBlank(contextId),
                                message,
                                apiInstanceId,
                                maxNumberOfLoops,
                                maxConsecutiveErrors,
                                conversationService,
                                a2aService,
                                config,
                                extensionsClient,
                                schedulerService,
                                completionCallback
                        );

                        // The loop is started on the IO scheduler, so this callback thread returns
                        // at once. On success, agentLoop never completes the callback itself and
                        // leaves that to the Loop, which holds it.
                        schedulerService.ioScheduler()
                                .submit(loop::start);
                    } catch (Exception ex) {
                        // This catches failures from opening the session, building the Loop, or
                        // the scheduler refusing the task.
                        completionCallback.error(ex);
                    }
                });
    }

    /**
     * Null, empty or whitespace-only input gives a new UUID, so a new task and conversation get ids.
     */
    private String nonBlank(String input) {
        // Each blank argument gets its own call, so a blank taskId and a blank contextId never
        // share an id.
        return StringUtils.isBlank(input) ? UUID.randomUUID().toString() : input;
    }

    /**
     * An inner, non-static class, because execute serializes chain results with the enclosing
     * instance's serializer. Each instance wraps one route declared in the operation's tools list.
     */
    public class CustomTool extends Tool {

        private final CustomToolRoute toolRoute;

        public CustomTool(String id,
                          String name,
                          String description,
                          String input,
                          String output,
                          CustomToolRoute toolRoute) {
            // Custom tools pass an empty set to the base Tool.
            super(id, name, description, input, output, Set.of());
            this.toolRoute = toolRoute;
        }

        @Override
        public CompletableFuture<ToolResponse> execute(ToolRequest request, ExtensionsClient extensionsClient) {
            // Turns the chain's callback-style processing into a future that the tool caller can
            // compose.
            CompletableFuture<ToolResponse> future = new CompletableFuture<>();
            toolRoute.getChain()
                    .process(request,
                            null,
                            result -> future.complete(new ToolResponse(serializer.asString(result),
                                    request.selection(),
                                    ToolType.CUSTOM)),
                            (t, r) -> future.completeExceptionally(t));
            // The future is returned unfinished and completes only when the chain calls one of the
            // two callbacks.
            return future;
        }

        @Override
        public void accept(ToolVisitor visitor) {
            // Double dispatch lets visitors treat custom tools apart from other tool types without
            // instanceof checks.
            visitor.visit(this);
        }

        @Override
        public ToolType getToolType() {
            return ToolType.CUSTOM;
        }
    }

    /**
     * Builds one map from tool id to Tool, and the returned future fails if either remote lookup
     * fails. Because a LinkedHashMap is used, a duplicate id replaces the earlier value but keeps
     * the first position. For example, an A2A tool with the same id as an MCP tool wins, yet stays
     * in the MCP tool's slot.
     */
    private CompletableFuture<Map<String, Tool>> collectTools(AgentsBroker broker,
                                                              List<CustomToolRoute> routeTools,
                                                              List<McpServer> mcpServers,
                                                              List<A2AClient> a2aClients,
                                                              ExtensionsClient extensionsClient) {
        try {
            Map<String, Tool> tools = new LinkedHashMap<>();
            // A null list of custom routes adds nothing, and the MCP and A2A lookups still run.
            if (routeTools != null) {
                for (CustomToolRoute tool : routeTools) {
                    // Ids combine the broker config name with the route name, so two routes with
                    // the same name collapse to one entry, and the later one wins.
                    String id = ToolUtils.generateToolId(broker.getConfigName(), tool.getName());
                    tools.put(id,
                            new CustomTool(id,
                                           tool.getName(),
                                           tool.getDescription(),
                                           tool.getInput(),
                                           tool.getOutput(),
                                           tool));
                }
            }

            // Both lookups are started before either is awaited, so they can run in parallel.
            CompletableFuture<Map<String, Tool>> mcpFuture = mcpService.getTools(mcpServers, extensionsClient);
            CompletableFuture<Map<String, Tool>> a2aFuture = a2aService.getTools(a2aClients, extensionsClient);
            // The shared map is changed only inside this function, which runs once after both
            // futures finish, so it is never written concurrently.
            return mcpFuture.thenCombine(a2aFuture, (mcpTools, a2aTools) -> {
                tools.putAll(mcpTools);
                tools.putAll(a2aTools);
                return tools;
            });
        } catch (Exception e) {
            // A synchronous failure is returned as a failed future instead of thrown. This lets
            // the caller's whenComplete handle every error the same way.
            return CompletableFuture.failedFuture(ExceptionUtils.unwrap(e));
        }
    }
}
