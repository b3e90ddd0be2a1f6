/*
 * Discovers tools from MCP client configs by running the MCP "listTools" operation through the
 * ExtensionsClient, then wraps each listed tool as an McpTool that later runs "callTool" with
 * authorization retry. Every getTools call creates its own McpDiscovery, which takes cached tool
 * lists on the calling thread and fetches the rest on the IO scheduler. A shared counter completes
 * the returned future once every server has reported, and the first failure fails it instead. Tool
 * lists are cached across calls, while each server's filter is applied per call. initialise must
 * run before getTools or any tool execution, because the scheduler, converters and retry helper
 * are only created there.
 */
package com.garletia.modules.agent.broker.internal.tool.mcp;

import com.github.benmanes.caffeine.cache.Cache;
import com.garletia.modules.agent.broker.api.model.mcp.McpServer;
import com.garletia.modules.agent.broker.api.model.mcp.ToolFilter;
import com.garletia.modules.agent.broker.internal.error.BrokerErrorTypes;
import com.garletia.modules.agent.broker.internal.serializer.DwConverter;
import com.garletia.modules.agent.broker.internal.tool.Tool;
import com.garletia.modules.agent.broker.internal.tool.ToolRequest;
import com.garletia.modules.agent.broker.internal.tool.ToolResponse;
import com.garletia.modules.agent.broker.internal.tool.ToolType;
import com.garletia.modules.agent.broker.internal.tool.ToolVisitor;
import com.garletia.modules.agent.broker.internal.util.AuthorizationRetry;
import com.garletia.modules.agent.broker.internal.util.ExceptionUtils;
import com.garletia.modules.agent.broker.internal.util.ToolUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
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

public class McpService implements Initialisable, Disposable {

  private static final DataType MAP_DATA_TYPE = DataType.fromType(Map.class);
  private static final DataType MCP_TOOL_INFO_DATA_TYPE = DataType.fromType(McpToolInfo.class);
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
   * Keyed by MCP client config ref and the headers it propagates. Each entry holds all the server's
   * tools; every call applies its own filter. Entries expire one hour after being written, so a
   * server's tools are listed again at most an hour after caching.
   */
  private final Cache<Map.Entry<String, Set<String>>, List<Tool>> toolsByServer = ToolUtils.newToolCache();

  private DwConverter mapWriter;
  private DwConverter toolInfoReader;
  private DwConverter jsonWriter;
  private AuthorizationRetry authorizationRetry;

  @Override
  public void initialise() throws InitialisationException {
    ioScheduler = schedulerService.ioScheduler();
    // Used by callTool to turn the request's JSON input into the Map passed as the "arguments"
    // parameter.
    mapWriter = new DwConverter(expressionManager, "%dw 2.0 output application/java --- payload",
        (value, builder) -> builder.addBinding("payload", new TypedValue<>(value, DataType.fromObject(value))));
    // Maps one listTools entry to McpToolInfo: name becomes toolName and inputSchema, written as
    // JSON text, becomes input, while output is always the fixed description text.
    toolInfoReader = new DwConverter(expressionManager,
        """
            %dw 2.0
            output application/java
            ---
              {
                toolName: payload.name,
                description: payload.description,
                "input": write(payload.inputSchema, "json"),
                "output": "A standard MCP response, such as Text, Blob or image type. Blobs and image responses will be base64 encoded"
              }
            """,
        (value, builder) -> builder.addBinding("payload", new TypedValue<>(value, MAP_DATA_TYPE)));
    // Used by callTool to serialise whatever callTool returns into the JSON text carried by the
    // ToolResponse.
    jsonWriter = new DwConverter(expressionManager, """
        %dw 2.0
        output application/java
        ---
        write(payload, "json") as String
        """, (value, builder) -> builder.addBinding("payload", new TypedValue<>(value, DataType.fromObject(value))));
    // Shares the injected scheduler service, so McpTool.execute also depends on initialise having
    // run.
    authorizationRetry = new AuthorizationRetry(this.schedulerService);
  }

  @Override
  public void dispose() {
    ioScheduler.stop();
  }

  public CompletableFuture<Map<String, Tool>> getTools(List<McpServer> mcpServers, ExtensionsClient extensionsClient) {
    // A null or empty server list completes at once with an empty map, without creating a
    // discovery or touching the cache.
    if (null == mcpServers || mcpServers.isEmpty()) {
      return CompletableFuture.completedFuture(Map.of());
    }
    // A fresh discovery per call keeps the counter and result map separate between concurrent
    // callers.
    return new McpDiscovery(mcpServers, extensionsClient).getDiscoveredTools();
  }

  private class McpDiscovery {

    private final List<McpServer> mcpServers;
    /**
     * Concurrent because collect can run on the calling thread and on several listTools completion
     * threads at once. Keys are tool ids, so a repeated id keeps whichever tool was put last.
     */
    private final Map<String, Tool> discoveredTools = new ConcurrentHashMap<>();
    private final AtomicInteger countDown;
    private final CompletableFuture<Map<String, Tool>> future = new CompletableFuture<>();
    private final ExtensionsClient extensionsClient;

    private McpDiscovery(List<McpServer> mcpServers, ExtensionsClient extensionsClient) {
      this.mcpServers = mcpServers;
      // Starts at the number of servers and drops once per collect. For example, with 3 servers of
      // which 2 are cached, it goes 3 to 2 to 1 on the calling thread and reaches 0 when the one
      // fetch completes.
      this.countDown = new AtomicInteger(mcpServers.size());
      this.extensionsClient = extensionsClient;
    }

    public CompletableFuture<Map<String, Tool>> getDiscoveredTools() {
      try {
        for (McpServer mcpServer : mcpServers) {
          String mcpConfigRef = mcpServer.getMcpClientConfigRef();
          // The key pairs the config ref with the header set, so the same config with different
          // propagated headers is a separate entry and is fetched separately.
          List<Tool> mcpTools = toolsByServer.getIfPresent(Map.entry(mcpConfigRef, mcpServer.getHeadersToPropagate()));
          if (mcpTools != null) {
            // On a hit, collection happens synchronously, so if every server is cached the future
            // is already complete when returned.
            collect(mcpServer, mcpTools);
          } else {
            ioScheduler.submit(() -> fetchTools(mcpServer));
          }
        }
      } catch (Exception ex) {
        // Any servers already submitted still run, but completing an already failed future has no
        // effect on the result.
        future.completeExceptionally(ex);
      }
      return future;
    }

    private void fetchTools(McpServer mcpServer) {
      String mcpConfigRef = mcpServer.getMcpClientConfigRef();
      // Only the config ref is passed here; propagated headers are not sent when listing.
      extensionsClient.execute(MCP, "listTools", params -> params.withConfigRef(mcpConfigRef))
          .whenComplete((result, t) -> {
            if (t != null) {
              handleToolParsingException(countDown, ExceptionUtils.unwrap(t), mcpConfigRef);
            } else {
              try {
                // If this throws, for example on a blank tool name from generateToolId, the catch
                // below fails the whole discovery, not just this server.
                List<Tool> tools = createTools(mcpServer, result, mcpConfigRef);
                // Always count this server as done, even when it yields no tools
                collect(mcpServer, tools);
                // Empty lists are not cached, so a server with no tools is listed again on every
                // call.
                if (!tools.isEmpty()) {
                  toolsByServer.put(Map.entry(mcpConfigRef, mcpServer.getHeadersToPropagate()), tools);
                }
              } catch (Exception e) {
                handleToolParsingException(countDown, e, mcpConfigRef);
              }
            }
          });
    }

    private List<Tool> createTools(McpServer mcpServer, Result<Object, Object> result, final String mcpConfigRef) {
      // Assumes the listTools output is an Iterator over entries that toolInfoReader can read as
      // maps.
      Iterator<Object> iterator = (Iterator<Object>) result.getOutput();
      final List<Tool> tools = new ArrayList<>();
      iterator.forEachRemaining(value -> {
        McpToolInfo toolInfo = toolInfoReader.evaluate(value, MCP_TOOL_INFO_DATA_TYPE);
        String toolName = toolInfo.getToolName();
        McpTool tool = new McpTool(
            ToolUtils.generateToolId(mcpServer.getMcpClientConfigRef(), toolName),
            toolName,
            toolInfo.getDescription(),
            toolInfo.getInput(),
            toolInfo.getOutput(),
            mcpServer.getHeadersToPropagate(), mcpConfigRef);
        tools.add(tool);
      });
      return tools;
    }

    private void collect(McpServer mcpServer, Collection<Tool> tools) {
      // Filtering by tool name at collect time, not at fetch time, lets one cached list serve
      // servers with different filters.
      tools.stream().filter(tool -> isAllowed(tool.getName(), mcpServer.getToolsFilter()))
          .forEach(tool -> discoveredTools.put(tool.getId(), tool));
      // Uses <= 0 rather than == 0 because a failure sets the counter to -1, so later collects go
      // to -2 and below. They then call complete on an already failed future, which changes
      // nothing.
      if (countDown.decrementAndGet() <= 0) {
        future.complete(discoveredTools);
      }
    }

    /**
     * A non-empty allowed list decides alone and the disallowed list is then ignored. With allowed
     * [a] and disallowed [a], tool a is allowed. When both lists are null or empty, every tool
     * passes.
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

    private void handleToolParsingException(AtomicInteger countDown, Throwable t, final String mcpConfigRef) {
      // Only the first failure takes effect; it carries the config ref and the cause message, with
      // the cause attached.
      future.completeExceptionally(new ModuleException(
          "Exception obtaining toolList from MCP client config %s: %s".formatted(mcpConfigRef, t.getMessage()),
          BrokerErrorTypes.TOOL_ERROR, t));
      // Pushes the counter below zero so that no later collect can bring it to zero.
      countDown.set(-1);
    }
  }

  /**
   * An inner, non-static class, so each tool uses the enclosing service's converters and retry
   * helper.
   */
  public class McpTool extends Tool {

    /**
     * The MCP client config the tool was listed from; every callTool for this tool goes to that
     * config.
     */
    private final String configRef;

    private McpTool(String id, String name, String description, String input, String output,
                    Set<String> propagatedHeaderNames, final String configRef) {
      super(id, name, description, input, output, propagatedHeaderNames);
      this.configRef = configRef;
    }

    @Override
    public CompletableFuture<ToolResponse> execute(ToolRequest request, ExtensionsClient extensionsClient) {
      try {
        // A 401 carrying a retry-after delay reschedules callTool after that many seconds,
        // repeating until another outcome. An exception thrown synchronously here becomes a failed
        // future.
        return authorizationRetry.executeWithRetry(() -> callTool(request, extensionsClient));
      } catch (Exception e) {
        return CompletableFuture.failedFuture(new ModuleException(
            "Failed to invoke MCP tool " + request.selection().getToolId(), BrokerErrorTypes.TOOL_ERROR, e));
      }
    }

    private CompletableFuture<ToolResponse> callTool(ToolRequest request, ExtensionsClient extensionsClient) {
      try {
        // Sends the tool name, the JSON input converted to a map, and the collected headers as
        // additionalProperties of the Request group. The output is written back as a JSON string
        // tagged with the original selection.
        return
            extensionsClient
                .execute(MCP,
                         "callTool",
                         params -> params.withConfigRef(this.configRef)
                             .withParameter("toolName", getName())
                             .withParameter("arguments", mapWriter.evaluate(
                                                                            new TypedValue<>(request.selection().getInput(),
                                                                                             DataType.JSON_STRING),
                                                                            MAP_DATA_TYPE))
                             .withParameter("Request", "additionalProperties", collectHeaders(request)))
                .thenApply(result -> new ToolResponse(jsonWriter.evaluateAsString(result.getOutput(), DataType.STRING),
                                                      request.selection(), ToolType.MCP));
      } catch (Exception e) {
        // Exceptions thrown while starting the call are returned as a failed future, so callers
        // always receive a future.
        return CompletableFuture.failedFuture(new ModuleException(
            "Failed to invoke MCP tool " + request.selection().getToolId(), BrokerErrorTypes.TOOL_ERROR, e));
      }
    }

    @Override
    public void accept(ToolVisitor visitor) {
      // Double dispatch, so visitors get the MCP-specific overload.
      visitor.visit(this);
    }

    @Override
    public ToolType getToolType() {
      return ToolType.MCP;
    }
  }
}
