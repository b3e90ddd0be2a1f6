/*
 * Discovers tools from the MCP client configs listed on an operation and wraps each one as a Tool
 * that runs through the MCP callTool operation. getTools starts one McpDiscovery per call. Servers
 * whose tools are cached are collected at once, and the rest are fetched with listTools on the IO
 * scheduler; every result is then filtered per server into one map. A countdown shared within the
 * discovery completes the returned future once every server is collected, or the first failure
 * completes it exceptionally. initialise must run before getTools, because it creates the
 * scheduler and the three DataWeave converters that discovery and tool calls use.
 */
package com.garletia.modules.agent.conductor.internal.tool.mcp;

import com.garletia.modules.agent.conductor.api.model.mcp.McpServer;
import com.garletia.modules.agent.conductor.api.model.mcp.ToolFilter;
import com.garletia.modules.agent.conductor.internal.error.ConductorErrorTypes;
import com.garletia.modules.agent.conductor.internal.serializer.DwConverter;
import com.garletia.modules.agent.conductor.internal.tool.Tool;
import com.garletia.modules.agent.conductor.internal.tool.ToolRequest;
import com.garletia.modules.agent.conductor.internal.tool.ToolResponse;
import com.garletia.modules.agent.conductor.internal.util.ExceptionUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.inject.Inject;

import org.mule.runtime.api.lifecycle.Disposable;
import org.mule.runtime.api.lifecycle.Initialisable;
import org.mule.runtime.api.lifecycle.InitialisationException;
import org.mule.runtime.api.metadata.DataType;
import org.mule.runtime.api.metadata.TypedValue;
import org.mule.runtime.api.scheduler.Scheduler;
import org.mule.runtime.api.scheduler.SchedulerService;
import org.mule.runtime.core.api.el.ExpressionManager;
import org.mule.runtime.extension.api.client.ExtensionsClient;
import org.mule.runtime.extension.api.exception.ModuleException;
import org.mule.runtime.extension.api.runtime.operation.Result;

/**
 * Service responsible for "discovering" the tools from all the MCP clients which are part of an operation configuration.
 */
public class McpService implements Initialisable, Disposable {

  /**
   * Type bound to each listTools entry, and the type a tool's JSON input is converted into for
   * callTool.
   */
  private static final DataType MAP_DATA_TYPE = DataType.fromType(Map.class);
  private static final DataType MCP_TOOL_INFO_DATA_TYPE = DataType.fromType(McpToolInfo.class);
  /**
   * Extension name used for both the listTools and callTool operations.
   */
  private static final String MCP = "MCP";

  @Inject
  private ExpressionManager expressionManager;

  @Inject
  private SchedulerService schedulerService;
  /**
   * Taken once at initialise and stopped at dispose; every discovery submits to it.
   */
  private Scheduler ioScheduler;

  /**
   * Tool lists cached per MCP client config ref and shared by all discoveries. Each holds all the
   * server's tools; every call applies its own filter. Only non-empty lists are stored, so a server
   * that returned no tools is asked again on the next call.
   */
  private final Map<String, List<Tool>> toolsByServer = new ConcurrentHashMap<>();

  /**
   * Turns a tool's JSON input into the value passed as the callTool arguments.
   */
  private DwConverter mapWriter;
  /**
   * Turns one listTools entry into an McpToolInfo.
   */
  private DwConverter toolInfoReader;
  /**
   * Turns callTool output into JSON text for the tool response.
   */
  private DwConverter jsonWriter;

  @Override
  public void initialise() throws InitialisationException {
    ioScheduler = schedulerService.ioScheduler();
    mapWriter = new DwConverter(expressionManager, "%dw 2.0 output application/java --- payload",
                                (value, builder) -> builder.addBinding("payload",
                                                                       new TypedValue<>(value, DataType.fromObject(value))));

    // Maps one listTools entry onto McpToolInfo, taking name, description and inputSchema as JSON
    // text; the output text is the same for every tool.
    toolInfoReader = new DwConverter(expressionManager,
                                     "%dw 2.0\noutput application/java\n---\n  {\n    toolName: payload.name,\n    description: payload.description,\n    \"input\": write(payload.inputSchema, \"json\"),\n    \"output\": \"A standard MCP response, such as Text, Blob or image type. Blobs and image responses will be base64 encoded\"\n  }\n",
                                     (value, builder) -> builder.addBinding("payload", new TypedValue<>(value, MAP_DATA_TYPE)));

    jsonWriter = new DwConverter(this.expressionManager,
                                 "%dw 2.0\noutput application/java\n---\nwrite(payload, \"json\") as String\n",
                                 (value, builder) -> builder.addBinding("payload",
                                                                        new TypedValue<>(value, DataType.fromObject(value))));

  }

  @Override
  public void dispose() {
    ioScheduler.stop();
  }

  /**
   * Fetches the tools declared on each of the configured {@code mcpServers}.
   *
   * @param mcpServers      the configured {@link McpServer} elements in an operation
   * @param extensionsClient the {@link ExtensionsClient} used to execute the {@code MCP} operations
   * @return a {@link CompletableFuture} which completes with all the {@link Tool} instances keyed by their {@link Tool#getId()}.
   */
  public CompletableFuture<Map<String, Tool>> getTools(List<McpServer> mcpServers, ExtensionsClient extensionsClient) {
    // Null and empty lists both return an already completed empty map, because a discovery with a
    // zero countdown would never reach collect and so would never complete.
    if (null == mcpServers || mcpServers.isEmpty()) {
      return CompletableFuture.completedFuture(Map.of());
    }

    // A fresh discovery per call keeps its countdown, result map and future apart from concurrent
    // calls; only toolsByServer is shared between them.
    return new McpDiscovery(mcpServers, extensionsClient).getDiscoveredTools();
  }

  /**
   * Holds the state of one getTools call. The countdown starts at the number of servers and
   * reaches zero only after each server has passed through collect.
   */
  private class McpDiscovery {

    private final List<McpServer> mcpServers;
    /**
     * Written from the calling thread and from IO callbacks, then handed out as is when the future
     * completes. Two entries with the same config ref and tool name share an id, so the last put
     * wins.
     */
    private final Map<String, Tool> discoveredTools = new ConcurrentHashMap<>();
    private final AtomicInteger countDown;
    private final CompletableFuture<Map<String, Tool>> future = new CompletableFuture<>();
    private final ExtensionsClient extensionsClient;

    private McpDiscovery(List<McpServer> mcpServers,
                         ExtensionsClient extensionsClient) {
      this.mcpServers = mcpServers;
      this.countDown = new AtomicInteger(mcpServers.size());
      this.extensionsClient = extensionsClient;
    }

    public CompletableFuture<Map<String, Tool>> getDiscoveredTools() {
      try {
        for (McpServer mcpServer : mcpServers) {
          String mcpConfigRef = mcpServer.getMcpClientConfigRef();
          // A cache hit is collected on the calling thread, so when every server is cached the
          // future is already complete on return; a miss is fetched asynchronously.
          List<Tool> mcpTools = toolsByServer.get(mcpConfigRef);
          if (mcpTools != null) {
            collect(mcpServer, mcpTools);
          } else {
            ioScheduler.submit(() -> fetchTools(mcpServer));
          }
        }
      } catch (Exception ex) {
        // Any exception in the loop, such as one thrown by a submit, fails the whole discovery,
        // while servers already submitted keep fetching.
        future.completeExceptionally(ex);
      }

      return future;
    }

    private void fetchTools(McpServer mcpServer) {
      String mcpConfigRef = mcpServer.getMcpClientConfigRef();

      // The completion callback may run on another thread, and it is where this server is either
      // counted down or the discovery is failed.
      extensionsClient.execute(MCP, "listTools", params -> params.withConfigRef(mcpConfigRef))
          .whenComplete((result, t) -> {
            if (t != null) {
              handleToolParsingException(countDown, future, ExceptionUtils.unwrap(t), mcpConfigRef);
            } else {
              try {
                List<Tool> tools = createTools(result, mcpConfigRef);
                // every server must be counted down, even when it yields no tools
                collect(mcpServer, tools);
                // The full unfiltered list is cached after collect, so later calls with other
                // filters reuse it. Concurrent misses for the same ref each fetch, and the last
                // put replaces the earlier list.
                if (!tools.isEmpty()) {
                  toolsByServer.put(mcpConfigRef, tools);
                }
              } catch (Exception e) {
                // When parsing fails, the server is neither cached nor counted down; the handler
                // ends the discovery instead.
                handleToolParsingException(countDown, future, e, mcpConfigRef);
              }
            }
          });
    }

    private List<Tool> createTools(Result<Object, Object> result, String mcpConfigRef) {
      // The listTools output is read as an iterator, and each entry becomes one McpTool.
      Iterator<Object> iterator = (Iterator<Object>) result.getOutput();
      List<Tool> tools = new ArrayList<>();
      iterator.forEachRemaining(value -> {
        McpToolInfo toolInfo = (McpToolInfo) toolInfoReader.evaluate(value, MCP_TOOL_INFO_DATA_TYPE);
        String toolName = toolInfo.getToolName();

        // The id joins the config ref and tool name with a dot, so ref "weather" with tool
        // "forecast" gives "weather.forecast". The bare name is what callTool and the filters use.
        McpTool tool = new McpTool(
                                   mcpConfigRef + "." + toolName,
                                   toolName,
                                   toolInfo.getDescription(),
                                   toolInfo.getInput(),
                                   toolInfo.getOutput(),
                                   mcpConfigRef);
        tools.add(tool);
      });

      return tools;
    }

    private void collect(McpServer mcpServer, Collection<Tool> tools) {
      // Each server's own filter is applied here, so one cached list can yield different subsets
      // for different operations.
      tools.stream().filter(tool -> isAllowed(tool.getName(), mcpServer.getToolsFilter()))
          .forEach(tool -> discoveredTools.put(tool.getId(), tool));
      // Whichever server brings the count to zero completes the future. After a failure has set
      // the count to -1, later decrements go further below zero, and the complete call does
      // nothing because the future already holds the failure.
      if (countDown.decrementAndGet() <= 0) {
        future.complete(discoveredTools);
      }
    }

    /**
     * Keeps the config ref so each call goes back to the MCP client the tool was listed from.
     */
    private class McpTool extends Tool {

      private final String configRef;

      private McpTool(String id,
                      String name,
                      String description,
                      String input,
                      String output,
                      String configRef) {
        super(id, name, description, input, output);
        this.configRef = configRef;
      }

      /**
       * Sends the request's tool input, marked as a JSON string and converted by mapWriter, as
       * callTool arguments along with the tool name. The output is then written as JSON text
       * inside an McpToolResponse.
       */
      @Override
      public CompletableFuture<ToolResponse> execute(ToolRequest request, ExtensionsClient extensionsClient) {
        return extensionsClient
            .execute(MCP, "callTool",
                     params -> params.withConfigRef(configRef)
                         .withParameter("toolName", this.getName())
                         .withParameter("arguments",
                                        mapWriter.evaluate(new TypedValue<>(request.getToolInput(),
                                                                            DataType.JSON_STRING),
                                                           MAP_DATA_TYPE)))
            .thenApply(result -> new McpToolResponse(jsonWriter
                .evaluateAsString(result.getOutput(), DataType.JSON_STRING)));
      }
    }

    /**
     * A non-empty allow list decides on its own and the disallow list is ignored, so allowed [a]
     * with disallowed [a] lets "a" through. The disallow list applies only when the allow list is
     * null or empty, and with neither list set every tool passes.
     */
    private boolean isAllowed(String toolName, ToolFilter filter) {
      List<String> values = filter.getAllowedTools();
      if (values != null && !values.isEmpty()) {
        return values.contains(toolName);
      }

      values = filter.getDisallowedTools();
      if (values != null && !values.isEmpty()) {
        return !values.contains(toolName);
      }

      return true;
    }


    private void handleToolParsingException(AtomicInteger countDown,
                                            CompletableFuture<?> future,
                                            Throwable t,
                                            String mcpConfigRef) {
      // The first failure wins; later failures call completeExceptionally on a finished future,
      // which has no effect. The message names the config ref and carries the cause's message.
      future.completeExceptionally(new ModuleException(
                                                       String.format("Exception obtaining toolList from MCP client config %s: %s",
                                                                     mcpConfigRef, t.getMessage()),
                                                       ConductorErrorTypes.TOOL_ERROR, t));
      // Pushes the count below zero. Any later collect still calls complete, which does nothing
      // once the future holds the failure.
      countDown.set(-1);
    }

  }

}
