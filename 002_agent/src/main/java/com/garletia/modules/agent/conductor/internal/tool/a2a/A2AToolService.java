/*
 * Turns A2A client configs into tools the agent can call and sends their messages. getTools builds
 * one tool per client: a cached tool is reused, otherwise the agent card is fetched through the
 * ExtensionsClient "getCard" operation on the io scheduler and reduced by a DataWeave script to a
 * name, description and input and output texts. The returned future completes once every client is
 * collected, or fails on the first discovery error. initialise must run before any other call,
 * since it takes the scheduler and builds the three converters.
 */
package com.garletia.modules.agent.conductor.internal.tool.a2a;

import com.garletia.modules.agent.conductor.api.model.a2a.A2AClient;
import com.garletia.modules.agent.conductor.internal.error.ConductorErrorTypes;
import com.garletia.modules.agent.conductor.internal.serializer.DwConverter;
import com.garletia.modules.agent.conductor.internal.state.model.AgentToolContext;
import com.garletia.modules.agent.conductor.internal.tool.Tool;
import com.garletia.modules.agent.conductor.internal.tool.ToolRequest;
import com.garletia.modules.agent.conductor.internal.tool.ToolResponse;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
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
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class A2AToolService implements Initialisable, Disposable {

  private static final Logger LOGGER = LoggerFactory.getLogger(A2AToolService.class);
  private static final String A2A = "A2A";
  /**
   * Target types for the card and reply scripts.
   */
  private static final DataType AGENT_SUMMARY_DATA_TYPE = DataType.fromType(AgentSummary.class);
  private static final DataType A2A_TOOL_RESPONSE_DATA_TYPE = DataType.fromType(A2AToolResponse.class);

  /**
   * Discovered tools keyed by config ref, shared across getTools calls; entries are never removed
   * here.
   */
  private final Map<String, Tool> tools = new ConcurrentHashMap<>();

  @Inject
  private SchedulerService schedulerService;
  /**
   * Taken once at initialise and stopped at dispose; every discovery submits to it.
   */
  private Scheduler ioScheduler;

  @Inject
  private ExpressionManager expressionManager;

  /**
   * Set in initialise; null until then.
   */
  private DwConverter a2aMessageWriter;
  private DwConverter a2aToolResponseReader;
  private DwConverter agentSummaryWriter;

  @Override
  public void initialise() throws InitialisationException {
    ioScheduler = schedulerService.ioScheduler();
    // taskId continues the agent's task, and each id is omitted when null. Every message gets a
    // fresh messageId.
    String a2aMessageWriteScript = "%dw 2.0\n" +
      "output application/json\n" +
      "---\n" +
      "{\n" +
      "  message: {\n" +
      "      role: \"user\",\n" +
      "      parts: [{\n" +
      "          \"kind\": \"text\",\n" +
      "           text: payload.userInput\n" +
      "      }],\n" +
      "      messageId: uuid(),\n" +
      "      (taskId: payload.taskId) if (payload.taskId != null),\n" +
      "      (contextId: payload.contextId) if (payload.contextId != null)\n" +
      "  }\n" +
      "}\n";
    // Joins the text parts of all artifacts with a blank line, takes status.state as status, and
    // adds taskId and contextId only when the reply has them.
    String a2aResponseReadScript = "%dw 2.0\n" +
      "output application/java\n" +
      "---\n" +
      " {\n" +
      "    result: payload.artifacts\n" +
      "       flatMap((artifact) ->\n" +
      "         artifact.parts filter ($.'kind' == \"text\") map ((part) -> part.text)\n" +
      "       )\n" +
      "       joinBy \"\n\n\",\n" +
      "    status: payload.status.state,\n" +
      "    (taskId: payload.id) if (payload.id?),\n" +
      "    (contextId: payload.contextId) if (payload.contextId?)\n" +
      "\n" +
      " }\n";
    // For defaultInputModes ["text", "json"] inputDescription becomes "Accepts input in formats:
    // text, json"; each skill adds a "name: description" line after the skills header, and with no
    // skills the header still ends the description.
    String agentSummaryWriteScript = "%dw 2.0\n" +
      "output application/java\n" +
      "var parsedPayload = read(payload, \"application/json\")\n" +
      "var baseDescription = parsedPayload.description default \"\"\n" +
      "var skills = parsedPayload.skills default []\n" +
      "var skillsSummary = \"\n\nAvailable skills:\n\" ++ ((skills map (\"\u00e2\u0080\u00a2 \" ++ $.name ++ \": \" ++ $.description)) joinBy \"\n\")\n" +
      "var inputModes = parsedPayload.defaultInputModes default []\n" +
      "var outputModes = parsedPayload.defaultOutputModes default []\n" +
      "var inputDescription = \"Accepts input in formats: \" ++ (inputModes joinBy \", \")\n" +
      "var outputDescription = \"Returns output in formats: \" ++ (outputModes joinBy \", \")\n" +
      "---\n" +
      "{\n" +
      "    name: parsedPayload.name,\n" +
      "    description: baseDescription ++ skillsSummary,\n" +
      "    inputDescription: inputDescription,\n" +
      "    outputDescription: outputDescription\n" +
      "}\n";

    // Binds the A2AMessage object itself, typed from its runtime class.
    this.a2aMessageWriter = new DwConverter(expressionManager, a2aMessageWriteScript,
      (value, builder) -> builder.addBinding(
        "payload",
        new TypedValue<>(value, DataType.fromObject(value))
      )
    );
    // Binds the raw sendMessage output as a JSON string.
    this.a2aToolResponseReader = new DwConverter(expressionManager, a2aResponseReadScript,
      (value, builder) -> builder.addBinding(
        "payload",
        new TypedValue<>(value, DataType.JSON_STRING)
      )
    );
    // Bound as a plain string because the script parses it with read itself.
    this.agentSummaryWriter = new DwConverter(expressionManager, agentSummaryWriteScript,
      (value, builder) -> builder.addBinding(
        "payload",
        new TypedValue<>(value, DataType.STRING)
      )
    );
  }

  @Override
  public void dispose() {
    ioScheduler.stop();
  }

  public CompletableFuture<Map<String, Tool>> getTools(List<A2AClient> a2aClients, ExtensionsClient extensionsClient) {
    // Null or empty input completes at once with an empty, unmodifiable map.
    if (null == a2aClients || a2aClients.isEmpty()) {
      return CompletableFuture.completedFuture(Map.of());
    }

    Map<String, Tool> collectedTools = new ConcurrentHashMap<>();
    // Starts at the client count; each collected tool takes one off, and a discovery failure
    // forces it to -1.
    AtomicInteger countDown = new AtomicInteger(a2aClients.size());
    CompletableFuture<Map<String, Tool>> future = new CompletableFuture<>();

    try {
      for (A2AClient a2aClient : a2aClients) {

        String a2aConfigRef = a2aClient.getA2AClientConfigRef();
        Tool tool = tools.get(a2aConfigRef);

        // A cached tool is collected at once on the calling thread.
        if (tool != null) {
          collect(tool, collectedTools, countDown, future);
        } else {
          ioScheduler.submit(() -> {
            try {
              // ConcurrentHashMap runs the mapping at most once per key, so simultaneous misses
              // for the same config fetch the card once; if the mapping throws, nothing is cached.
              collect(tools.computeIfAbsent(a2aConfigRef, key -> {
                var agentSummary = fetchAgentSummary(key, countDown, future, extensionsClient);

                return new A2ATool(
                  agentSummary.getName(),
                  agentSummary.getDescription(),
                  agentSummary.getInputDescription(),
                  agentSummary.getOutputDescription(), a2aConfigRef
                );
              }), collectedTools, countDown, future);
            } catch (Exception e) {
              // Any discovery failure fails the whole future.
              handleDiscoveryException(countDown, future, e, a2aConfigRef);
            }
          });
        }
      }
    } catch (Exception e) {
      // Catches failures on the calling thread, such as a rejected submission.
      future.completeExceptionally(e);
    }

    return future;
  }

  private AgentSummary fetchAgentSummary(String a2aConfigRef, AtomicInteger countDown, CompletableFuture<Map<String, Tool>> toolHandlersFuture, ExtensionsClient extensionsClient) {

    LOGGER.debug("Cache miss for config: {}. Attempting to fetch agent card...", a2aConfigRef);

    try {
      // get() blocks the scheduler thread until the card arrives.
      var result = extensionsClient
        .<Object, Object>execute(
          A2A,
          "getCard",
          params -> params
            .withConfigRef(a2aConfigRef)
        )
        .get();

      String cardJson = (String) result.getOutput();
      AgentSummary parsedAgentData = (AgentSummary) agentSummaryWriter.evaluate(
        new TypedValue<>(cardJson, DataType.STRING),
        AGENT_SUMMARY_DATA_TYPE
      );

      LOGGER.debug("Successfully parsed AgentSummary for config {}: name={}, description={}",
        a2aConfigRef, parsedAgentData.getName(), parsedAgentData.getDescription());

      return parsedAgentData;
    } catch (ExecutionException e) {
      // The cause of the ExecutionException is kept, not the wrapper.
      handleDiscoveryException(countDown, toolHandlersFuture,
        new ModuleException("Failed to fetch agent card for config '%s'".formatted(a2aConfigRef), ConductorErrorTypes.TOOL_ERROR, e.getCause()),
        a2aConfigRef
      );
    } catch (InterruptedException e) {
      // Restores the interrupt flag that catching the exception cleared.
      Thread.currentThread().interrupt();
      handleDiscoveryException(countDown, toolHandlersFuture,
        new ModuleException("Fetch agent card for config %s was interrupted.".formatted(a2aConfigRef), ConductorErrorTypes.TOOL_ERROR, e),
        a2aConfigRef
      );
    }

    // Reached only after the future has been completed exceptionally.
    return null;
  }

  private void collect(Tool tool, Map<String, Tool> tools, AtomicInteger countDown, CompletableFuture<Map<String, Tool>> future) {
    // Collected tools are keyed by tool name, so a later agent with the same name replaces an
    // earlier one.
    tools.put(tool.getName(), tool);
    // With two clients the count goes 2 to 1 to 0 and the second collect completes the future;
    // after a failure set it to -1, later calls reach complete, which has no effect on an already
    // completed future.
    if (countDown.decrementAndGet() <= 0) {
      future.complete(tools);
    }
  }

  /**
   * Uses the agent name as both of the first two Tool values and remembers the config ref that
   * addresses its client.
   */
  private class A2ATool extends Tool {
    private final String configRef;
    private A2ATool(String name, String description, String input, String output, String configRef) {
      super(
        name,
        name,
        description,
        input,
        output
      );
      this.configRef = configRef;
    }

    @Override
    public CompletableFuture<ToolResponse> execute(ToolRequest request, ExtensionsClient extensionsClient) {
      try {
        // Built inside the try, so a failure building the message also becomes a failed future.
        String a2aMessage = writeA2AMessage(request);

        // Sends the message as a UTF-8 stream and reads the reply with the response script into a
        // ToolResponse; failures of the call itself reach the caller through this future
        // unwrapped.
        return extensionsClient
          .<Object, Object>execute(
            A2A,
            "sendMessage",
            params -> params
              .withConfigRef(configRef)
              .withParameter("message", new ByteArrayInputStream(a2aMessage.getBytes(StandardCharsets.UTF_8))))
          .thenApply(result -> (ToolResponse) a2aToolResponseReader.evaluate(result.getOutput(), A2A_TOOL_RESPONSE_DATA_TYPE)
          );
      } catch (Exception e) {
        return CompletableFuture.failedFuture(
          new ModuleException(
            "Failed to invoke Agent " + request.getToolName(),
            ConductorErrorTypes.TOOL_ERROR,
            e
          )
        );
      }
    }
  }

  /**
   * Only the first failure takes effect, since later completeExceptionally calls leave a completed
   * future unchanged.
   */
  private void handleDiscoveryException(AtomicInteger countDown, CompletableFuture<?> toolHandlersFuture, Throwable t, String a2aConfigRef) {
    toolHandlersFuture.completeExceptionally(
      new ModuleException(
        "Exception discovering agent from A2A Client config %s: %s"
          .formatted(a2aConfigRef, t.getMessage()),
        ConductorErrorTypes.TOOL_ERROR,
        t
      )
    );
    countDown.set(-1);
  }

  private String writeA2AMessage(ToolRequest request) {
    String toolName = request.getToolName();
    String toolInput = request.getToolInput();

    // Ids are looked up by tool name, so each agent tool carries its own contextId and taskId into
    // its messages.
    AgentToolContext toolContext = request.getTaskContext().getAgentToolContext(toolName);
    String contextId = toolContext.getContextId();
    String taskId = toolContext.getTaskId();

    LOGGER.debug("Building A2A message for agent {}: userInput={}, contextId={} taskId={}", toolName, toolInput, contextId, taskId);

    A2AMessage message = new A2AMessage(toolInput, contextId, taskId);

    return a2aMessageWriter.evaluateAsString(
      message,
      DataType.JSON_STRING
    );
  }
}
