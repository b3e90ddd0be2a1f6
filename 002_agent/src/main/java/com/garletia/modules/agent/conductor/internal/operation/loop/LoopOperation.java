/*
 * Runs the agent-loop operation without blocking its caller: it first gathers the tools the loop
 * may call, then builds the prompt and starts a Loop on the IO scheduler, and the Loop reports the
 * outcome through the completion callback. Tools come from custom routes, MCP servers and A2A
 * clients and are merged into one insertion-ordered map, custom routes first, and that order is
 * the order handed to the prompt builder. A failure before the Loop starts, whether in tool
 * collection, prompt validation or client lookup, ends the operation through the completion
 * callback instead of being thrown.
 */
package com.garletia.modules.agent.conductor.internal.operation.loop;

import com.garletia.modules.agent.conductor.api.model.Orchestration;
import com.garletia.modules.agent.conductor.api.model.a2a.A2AClient;
import com.garletia.modules.agent.conductor.api.model.llm.LLMSettings;
import com.garletia.modules.agent.conductor.api.model.mcp.McpServer;
import com.garletia.modules.agent.conductor.api.model.tool.CustomToolRoute;
import com.garletia.modules.agent.conductor.internal.datasense.ToolInputResolver;
import com.garletia.modules.agent.conductor.internal.extension.AgentConductor;
import com.garletia.modules.agent.conductor.internal.llm.client.LLMClientFactory;
import com.garletia.modules.agent.conductor.internal.prompt.PromptBuilder;
import com.garletia.modules.agent.conductor.internal.serializer.LLMSerializer;
import com.garletia.modules.agent.conductor.internal.state.TaskContextService;
import com.garletia.modules.agent.conductor.internal.tool.Tool;
import com.garletia.modules.agent.conductor.internal.tool.ToolRequest;
import com.garletia.modules.agent.conductor.internal.tool.ToolResponse;
import com.garletia.modules.agent.conductor.internal.tool.a2a.A2AToolService;
import com.garletia.modules.agent.conductor.internal.tool.custom.CustomToolResponse;
import com.garletia.modules.agent.conductor.internal.tool.mcp.McpService;
import com.garletia.modules.agent.conductor.internal.tracing.TracingUtils;
import com.garletia.modules.agent.conductor.internal.util.ExceptionUtils;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import javax.inject.Inject;

import org.mule.runtime.api.meta.ExpressionSupport;
import org.mule.runtime.api.meta.model.operation.ExecutionType;
import org.mule.runtime.api.scheduler.SchedulerService;
import org.mule.runtime.core.api.el.ExpressionManager;
import org.mule.runtime.core.api.util.StringUtils;
import org.mule.runtime.extension.api.annotation.Alias;
import org.mule.runtime.extension.api.annotation.Expression;
import org.mule.runtime.extension.api.annotation.dsl.xml.ParameterDsl;
import org.mule.runtime.extension.api.annotation.error.Throws;
import org.mule.runtime.extension.api.annotation.execution.Execution;
import org.mule.runtime.extension.api.annotation.param.Config;
import org.mule.runtime.extension.api.annotation.param.ConfigOverride;
import org.mule.runtime.extension.api.annotation.param.Content;
import org.mule.runtime.extension.api.annotation.param.NullSafe;
import org.mule.runtime.extension.api.annotation.param.Optional;
import org.mule.runtime.extension.api.client.ExtensionsClient;
import org.mule.runtime.extension.api.runtime.process.CompletionCallback;
import org.mule.sdk.api.annotation.metadata.ChainInputResolver;
import org.mule.sdk.api.annotation.route.ChainExecutionOccurrence;
import org.mule.sdk.api.annotation.route.ExecutionOccurrence;
import org.mule.sdk.api.runtime.source.DistributedTraceContextManager;

public class LoopOperation {

  @Inject
  private SchedulerService schedulerService;
  @Inject
  private ExpressionManager expressionManager;
  @Inject
  private LLMSerializer serializer;
  @Inject
  private LLMClientFactory llmClientFactory;
  @Inject
  private McpService mcpService;
  @Inject
  private A2AToolService a2aToolService;
  @Inject
  private TaskContextService taskContextService;

  /**
   * The method returns as soon as tool collection has been requested; the Orchestration result or
   * the error arrives later through completionCallback, not as a return value or thrown exception.
   */
  @Execution(ExecutionType.CPU_LITE)
  @Throws(LoopErrorTypeProvider.class)
  public void agentLoop(@Config AgentConductor config,
                        @Optional @Expression(ExpressionSupport.REQUIRED) String taskId,
                        @Optional @Expression(ExpressionSupport.REQUIRED) String contextId,
                        @Content(primary = true) String prompt,
                        LLMSettings llm,
                        @Optional @Content String instructions,
                        @Optional @Content String groundings,
                        @ParameterDsl(allowReferences = false) @Optional @NullSafe List<McpServer> mcpServers,
                        @ParameterDsl(allowReferences = false) @Alias("a2aClients") @Optional @NullSafe List<A2AClient> a2aClients,
                        @Optional @NullSafe @ExecutionOccurrence(ChainExecutionOccurrence.MULTIPLE_OR_NONE) @ChainInputResolver(ToolInputResolver.class) List<CustomToolRoute> tools,
                        @ConfigOverride Integer maxNumberOfLoops,
                        @ConfigOverride Integer maxConsecutiveErrors,
                        DistributedTraceContextManager traceContextManager,
                        ExtensionsClient extensionsClient,
                        CompletionCallback<Orchestration, Void> completionCallback) {
    TracingUtils.traceConductor(config, traceContextManager);
    // Failures of the combined tool future reach this stage wrapped in a CompletionException by
    // CompletableFuture, which is why the error goes through unwrap before the callback sees it.
    collectTools(tools, mcpServers, a2aClients, extensionsClient).whenComplete((collectedTools, e) -> {
      if (e != null) {
        completionCallback.error(ExceptionUtils.unwrap(e));
      } else {
        // The builder rejects a blank prompt and a maxNumberOfLoops that is null or below 1. The
        // same maxNumberOfLoops is shown in the prompt and passed to the Loop as its limit.
        // A throw in this callback would be lost, so the rejection, a failing LLM client lookup or a
        // loop that cannot be started goes to the completion callback.
        PromptBuilder promptBuilder;
        try {
          promptBuilder = new PromptBuilder(expressionManager)
              .setUserPrompt(prompt)
              .setUserInstructions(instructions)
              .setGroundings(groundings)
              .setTools(collectedTools.values())
              .setMaxLoops(maxNumberOfLoops);

          // Blank task or context ids are replaced by fresh random UUIDs, so a call that passes
          // neither still gets ids of its own for this run.
          Loop loop = new Loop(promptBuilder,
                               llmClientFactory.getClient(llm),
                               collectedTools,
                               nonBlank(taskId),
                               nonBlank(contextId),
                               maxNumberOfLoops,
                               maxConsecutiveErrors,
                               taskContextService,
                               config.getConversationStateObjectStore(),
                               config.getConfigName(),
                               extensionsClient,
                               completionCallback);
          // the loop waits on LLM and tool calls, so it runs on the IO scheduler
          schedulerService.ioScheduler().submit(loop::start);
        } catch (Exception ex) {
          completionCallback.error(ex);
        }
      }
    });
  }

  /**
   * Wraps a custom tool route so the Loop can call it the same way as an MCP or A2A tool. It is an
   * inner class because execute needs the enclosing operation's injected serializer, and the route
   * name serves as both the tool's id and its name.
   */
  private class CustomTool extends Tool {

    private final CustomToolRoute toolRoute;

    public CustomTool(String name, String description, String input, String output, CustomToolRoute toolRoute) {
      super(name, name, description, input, output);
      this.toolRoute = toolRoute;
    }

    @Override
    public CompletableFuture<ToolResponse> execute(ToolRequest request, ExtensionsClient extensionsClient) {
      CompletableFuture<ToolResponse> future = new CompletableFuture<>();
      // The request is fed to the route's chain, and the future completes only when the chain
      // calls one of its callbacks: with the output turned into a string on success, or with the
      // chain's throwable on failure.
      this.toolRoute.getChain().process(request, null, result -> future.complete(new CustomToolResponse(serializer.asString(result))),
                                        (t, r) -> future.completeExceptionally(t));
      return future;
    }
  }

  /**
   * Custom routes are wrapped synchronously, while the MCP and A2A lookups are both started before
   * either is awaited, so they run side by side. A repeated route name keeps the last route, and a
   * later entry whose key is already present replaces the earlier value but keeps its place in the
   * LinkedHashMap order.
   */
  private CompletableFuture<Map<String, Tool>> collectTools(List<CustomToolRoute> routeTools,
                                                            List<McpServer> mcpServers,
                                                            List<A2AClient> a2aClients, ExtensionsClient extensionsClient) {
    try {
      Map<String, Tool> tools = new LinkedHashMap<>();
      if (routeTools != null) {
        for (CustomToolRoute tool : routeTools) {
          tools.put(tool.getName(), new CustomTool(tool.getName(), tool.getDescription(), tool.getInput(), tool.getOutput(), tool));
        }
      }
      CompletableFuture<Map<String, Tool>> mcpFuture = mcpService.getTools(mcpServers, extensionsClient);
      CompletableFuture<Map<String, Tool>> a2aFuture = a2aToolService.getTools(a2aClients, extensionsClient);
      // thenCombine waits for both lookups and fails if either fails; it then adds into the map
      // that already holds the custom tools, MCP entries before A2A entries, so an A2A key equal
      // to an MCP key wins.
      return mcpFuture.thenCombine(a2aFuture, (mcpTools, a2aTools) -> {
        tools.putAll(mcpTools);
        tools.putAll(a2aTools);
        return tools;
      });
    } catch (Exception e) {
      // A synchronous throw, for instance from one of the getTools calls, becomes a failed future
      // so the caller's whenComplete handles it like an asynchronous failure.
      return CompletableFuture.failedFuture(ExceptionUtils.unwrap(e));
    }
  }

  /**
   * Example: null, empty or whitespace-only input yields a new random UUID string; any other input
   * is returned unchanged.
   */
  private String nonBlank(String input) {
    return StringUtils.isBlank(input) ? UUID.randomUUID().toString() : input;
  }
}
