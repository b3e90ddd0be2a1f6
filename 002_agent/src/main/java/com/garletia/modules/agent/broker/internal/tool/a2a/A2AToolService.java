/*
 * Turns A2A client configurations into tools that an agent broker can call, and runs those calls.
 * getTools resolves each client's config ref either from a per-service cache or by fetching the
 * remote agent card on the IO scheduler, converting it with DataWeave into an AgentSummary, and
 * wrapping it in an A2ATool. A per-call countdown completes the returned future once every client
 * has been collected, and the first discovery failure completes it exceptionally instead. Each
 * A2ATool serialises a ToolRequest into an A2A message, sends it through the extension's
 * sendMessage operation, and reads the reply back into a ToolResponse. initialise must run before
 * getTools, because the scheduler and all three converters are created there.
 */
package com.garletia.modules.agent.broker.internal.tool.a2a;

import static java.util.concurrent.CompletableFuture.failedFuture;
import static org.mule.runtime.api.metadata.DataType.JSON_STRING;
import static org.mule.runtime.api.metadata.DataType.STRING;
import static org.mule.runtime.api.metadata.DataType.fromObject;
import static org.mule.runtime.api.metadata.DataType.fromType;
import static org.slf4j.LoggerFactory.getLogger;

import com.garletia.modules.agent.broker.api.model.a2a.A2AClient;
import com.garletia.modules.agent.broker.internal.error.BrokerErrorTypes;
import com.garletia.modules.agent.broker.internal.serializer.DwConverter;
import com.garletia.modules.agent.broker.internal.state.model.AgentToolContext;
import com.garletia.modules.agent.broker.internal.tool.Tool;
import com.garletia.modules.agent.broker.internal.tool.ToolRequest;
import com.garletia.modules.agent.broker.internal.tool.ToolResponse;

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
import org.mule.runtime.extension.api.runtime.operation.Result;
import org.slf4j.Logger;

public class A2AToolService implements Initialisable, Disposable {

  private static final Logger LOGGER = getLogger(A2AToolService.class);

  /**
   * Extension namespace passed to ExtensionsClient for both the getCard and sendMessage
   * operations.
   */
  private static final String A2A = "A2A";
  private static final DataType AGENT_SUMMARY_DATA_TYPE = fromType(AgentSummary.class);
  private static final DataType A2A_TOOL_RESPONSE_DATA_TYPE = fromType(A2AToolResponse.class);

  /**
   * Cache of discovered tools keyed by config ref, shared by all getTools calls for the life of
   * the service.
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

  private DwConverter a2aMessageWriter;
  private DwConverter a2aToolResponseReader;
  private DwConverter agentSummaryWriter;

  @Override
  public void initialise() throws InitialisationException {
    ioScheduler = schedulerService.ioScheduler();
    // Builds the outgoing A2A request: the input becomes a single text part with role user,
    // messageId is a fresh uuid on every call, and referenceTaskIds and contextId are added only
    // when the matching field is non-null.
    a2aMessageWriter = new DwConverter(expressionManager,
                                       """
                                       %dw 2.0
                                       output application/json
                                       ---
                                       {
                                         message: {
                                             role: "user",
                                             parts: [{
                                                 "kind": "text",
                                                  text: payload.userInput
                                             }],
                                             messageId: uuid(),
                                             (referenceTaskIds: [payload.taskId]) if (payload.taskId != null),
                                             (contextId: payload.contextId) if (payload.contextId != null)
                                         }
                                       }
                                       """,
                                       (value, builder) -> builder.addBinding("payload",
                                                                              new TypedValue<Object>(value,
                                                                                                     fromObject(value))));
    // Reads the agent's JSON reply: the text of every part whose kind is "text", across all
    // artifacts, is joined with a blank line, so artifacts with texts "a" and "b" give "a\n\nb";
    // status comes from status.state, and taskId and contextId are set only when the reply has id
    // and contextId.
    a2aToolResponseReader = new DwConverter(expressionManager,
                                            """
                                            %dw 2.0
                                            output application/java
                                            ---
                                             {
                                                result: payload.artifacts
                                                   flatMap((artifact) ->
                                                     artifact.parts filter ($.'kind' == "text") map ((part) -> part.text)
                                                   )
                                                   joinBy "\n\n",
                                                status: payload.status.state,
                                                (taskId: payload.id) if (payload.id?),
                                                (contextId: payload.contextId) if (payload.contextId?)

                                             }
                                            """,
                                            (value, builder) -> builder.addBinding("payload",
                                                                                   new TypedValue<>(value, JSON_STRING)));
    // Converts an agent card JSON string into an AgentSummary. The description is the card
    // description (empty when absent) followed by an "Available skills" block with one line per
    // skill giving its name and description; input and output modes are joined with ", ", so
    // defaultInputModes ["text", "json"] give "Accepts input in formats: text, json".
    agentSummaryWriter = new DwConverter(expressionManager,
                                         """
                                         %dw 2.0
                                         output application/java
                                         var parsedPayload = read(payload, "application/json")
                                         var baseDescription = parsedPayload.description default ""
                                         var skills = parsedPayload.skills default []
                                         var skillsSummary = "\n\nAvailable skills:\n" ++ ((skills map ("\u00e2\u0080\u00a2 " ++ $.name ++ ": " ++ $.description)) joinBy "\n")
                                         var inputModes = parsedPayload.defaultInputModes default []
                                         var outputModes = parsedPayload.defaultOutputModes default []
                                         var inputDescription = "Accepts input in formats: " ++ (inputModes joinBy ", ")
                                         var outputDescription = "Returns output in formats: " ++ (outputModes joinBy ", ")
                                         ---
                                         {
                                             name: parsedPayload.name,
                                             description: baseDescription ++ skillsSummary,
                                             inputDescription: inputDescription,
                                             outputDescription: outputDescription
                                         }
                                         """,
                                         (value, builder) -> builder.addBinding("payload",
                                                                                new TypedValue<>(value, STRING)));
  }

  @Override
  public void dispose() {
    ioScheduler.stop();
  }

  /**
   * A null or empty client list completes at once with an empty map. Otherwise the future
   * completes with the tools keyed by tool name, so two configs whose cards give the same name
   * leave one entry, though each still counts down once.
   */
  public CompletableFuture<Map<String, Tool>> getTools(List<A2AClient> a2aClients, ExtensionsClient extensionsClient) {
    if (null == a2aClients || a2aClients.isEmpty()) {
      return CompletableFuture.completedFuture(Map.of());
    }
    Map<String, Tool> collectedTools = new ConcurrentHashMap<>();
    // Starts at the number of clients; each collected tool decrements it, and the future completes
    // when it reaches zero.
    AtomicInteger countDown = new AtomicInteger(a2aClients.size());
    CompletableFuture<Map<String, Tool>> future = new CompletableFuture<>();
    try {
      for (A2AClient a2aClient : a2aClients) {
        String a2aConfigRef = a2aClient.getA2AClientConfigRef();
        Tool tool = tools.get(a2aConfigRef);
        // Cached tools are collected on the calling thread, so with all of them cached the future
        // is already complete when returned.
        if (tool != null) {
          collect(tool, collectedTools, countDown, future);
        } else {
          ioScheduler.submit(() -> {
            try {
              // computeIfAbsent runs the fetch at most once at a time per config ref, and other
              // threads asking for the same key wait for it; if the mapping function throws,
              // nothing is cached, so a later call tries discovery again.
              Tool loadedTool = tools.computeIfAbsent(a2aConfigRef, key -> {
                AgentSummary agentSummary = fetchAgentSummary(key, countDown, future, extensionsClient);
                return new A2ATool(agentSummary.getName(), agentSummary.getDescription(), agentSummary.getInputDescription(),
                                   agentSummary.getOutputDescription(), a2aConfigRef);
              });
              collect(loadedTool, collectedTools, countDown, future);
            } catch (Exception e) {
              handleDiscoveryException(countDown, future, e, a2aConfigRef);
            }
          });
        }
      }
    } catch (Exception e) {
      // Reached when the loop itself fails, for example when the scheduler rejects a submission
      // after dispose has stopped it.
      future.completeExceptionally(e);
    }
    return future;
  }

  /**
   * Calls the extension's getCard operation for the config and blocks on its result, which is safe
   * only because it runs on the IO scheduler. On failure it completes the shared future
   * exceptionally and returns null instead of throwing.
   */
  private AgentSummary fetchAgentSummary(String a2aConfigRef, AtomicInteger countDown,
                                         CompletableFuture<Map<String, Tool>> toolHandlersFuture,
                                         ExtensionsClient extensionsClient) {
    LOGGER.debug("Cache miss for config: {}. Attempting to fetch agent card...", a2aConfigRef);
    try {
      Result<Object, Object> result = extensionsClient.execute(A2A, "getCard", params -> params.withConfigRef(a2aConfigRef))
          .get();

      // The getCard output is cast to String, so an output of any other type ends in a
      // ClassCastException, which the caller's catch turns into a discovery failure.
      String cardJson = (String) result.getOutput();
      AgentSummary parsedAgentData =
          (AgentSummary) agentSummaryWriter.evaluate(new TypedValue<>(cardJson, STRING), AGENT_SUMMARY_DATA_TYPE);
      LOGGER.debug("Successfully parsed AgentSummary for config {}: name={}, description={}",
                   a2aConfigRef, parsedAgentData.getName(), parsedAgentData.getDescription());

      return parsedAgentData;
    } catch (ExecutionException e) {
      // The ExecutionException is unwrapped so that the ModuleException carries the real failure
      // of getCard as its cause.
      handleDiscoveryException(countDown, toolHandlersFuture,
                               new ModuleException("Failed to fetch agent card for config '%s'".formatted(a2aConfigRef),
                                                   BrokerErrorTypes.TOOL_ERROR, e.getCause()),
                               a2aConfigRef);
    } catch (InterruptedException e) {
      // The interrupt flag is restored before the future is failed, so code further up the thread
      // can still see the interruption.
      Thread.currentThread().interrupt();
      handleDiscoveryException(countDown, toolHandlersFuture,
                               new ModuleException("Fetch agent card for config %s was interrupted."
                                   .formatted(a2aConfigRef), BrokerErrorTypes.TOOL_ERROR, e),
                               a2aConfigRef);
    }
    return null;
  }

  /**
   * Adds a tool and completes the future once the countdown is at or below zero; after a failure
   * has set it to -1, later calls still reach complete, which leaves an already failed future
   * unchanged.
   */
  private void collect(Tool tool, Map<String, Tool> tools, AtomicInteger countDown,
                       CompletableFuture<Map<String, Tool>> future) {
    tools.put(tool.getName(), tool);
    if (countDown.decrementAndGet() <= 0) {
      future.complete(tools);
    }
  }

  /**
   * Inner class, so each tool uses the enclosing service's message writer and response reader;
   * configRef selects which A2A client configuration sendMessage runs against.
   */
  private class A2ATool extends Tool {

    private final String configRef;

    private A2ATool(String name, String description, String input, String output, String configRef) {
      super(name, name, description, input, output);
      this.configRef = configRef;
    }

    /**
     * The message is sent as a UTF-8 byte stream in the "message" parameter, and the reply is
     * converted by the response reader. Only failures raised before the call returns are caught
     * here and turned into a failed future with TOOL_ERROR; errors inside thenApply fail the
     * returned future through CompletableFuture itself.
     */
    @Override
    public CompletableFuture<ToolResponse> execute(ToolRequest request, ExtensionsClient extensionsClient) {
      try {
        String a2aMessage = writeA2AMessage(request);
        return extensionsClient.execute(A2A, "sendMessage",
                                        params -> params.withConfigRef(configRef)
                                            .withParameter("message", new ByteArrayInputStream(a2aMessage.getBytes(StandardCharsets.UTF_8))))
            .thenApply(result -> (ToolResponse) a2aToolResponseReader.evaluate(result.getOutput(),
                                                                               A2A_TOOL_RESPONSE_DATA_TYPE));
      } catch (Exception e) {
        return failedFuture(new ModuleException(
                                                "Failed to invoke Agent " + request.getToolName(), BrokerErrorTypes.TOOL_ERROR,
                                                e));
      }
    }
  }

  /**
   * Fails the whole getTools future with a TOOL_ERROR that names the config, and sets the
   * countdown to -1 so no later collect can reach zero through a normal decrement.
   */
  private void handleDiscoveryException(AtomicInteger countDown, CompletableFuture<?> toolHandlersFuture, Throwable t,
                                        String a2aConfigRef) {
    toolHandlersFuture.completeExceptionally(new ModuleException("Exception discovering agent from A2A Client config %s: %s"
                                                                     .formatted(a2aConfigRef, t.getMessage()),
                                                                 BrokerErrorTypes.TOOL_ERROR, t));
    countDown.set(-1);
  }

  /**
   * Reads the contextId and taskId stored in the request's task context under this tool's name;
   * when either is null the writer leaves the field out of the message.
   */
  private String writeA2AMessage(ToolRequest request) {
    String toolName = request.getToolName();
    String toolInput = request.getToolInput();
    AgentToolContext toolContext = request.getTaskContext().getAgentToolContext(toolName);
    String contextId = toolContext.getContextId();
    String taskId = toolContext.getTaskId();
    LOGGER.debug("Building A2A message for agent {}: userInput={}, contextId={} taskId={}", toolName, toolInput, contextId,
                 taskId);
    A2AMessage message = new A2AMessage(toolInput, contextId, taskId);
    return a2aMessageWriter.evaluateAsString(message, JSON_STRING);
  }

}
