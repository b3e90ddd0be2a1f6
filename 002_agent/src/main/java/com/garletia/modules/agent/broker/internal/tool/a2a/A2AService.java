/*
 * Discovers remote A2A agents, turns each into a Tool, and builds and parses the JSON messages
 * exchanged with them. getTools resolves each client config either from a Caffeine cache or by
 * fetching its agent card on the IO scheduler. A DataWeave script reduces the card to an
 * AgentSummary. One shared future completes once every client is collected or any one fails. An
 * A2ATool sends requests through the extension named A2A via the ExtensionsClient and maps the
 * reply to an A2AToolResponse. initialise must run before getTools or any tool call, because it
 * creates the scheduler, converter and retry helper.
 */
package com.garletia.modules.agent.broker.internal.tool.a2a;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.github.benmanes.caffeine.cache.Cache;
import com.garletia.modules.agent.broker.api.model.a2a.A2AClient;
import com.garletia.modules.agent.broker.internal.error.BrokerErrorTypes;
import com.garletia.modules.agent.broker.internal.log.SecureLogger;
import com.garletia.modules.agent.broker.internal.serializer.DwConverter;
import com.garletia.modules.agent.broker.internal.state.model.AgentToolContext;
import com.garletia.modules.agent.broker.internal.state.model.AuthContext;
import com.garletia.modules.agent.broker.internal.state.model.Conversation;
import com.garletia.modules.agent.broker.internal.state.model.TaskContext;
import com.garletia.modules.agent.broker.internal.tool.Tool;
import com.garletia.modules.agent.broker.internal.tool.ToolRequest;
import com.garletia.modules.agent.broker.internal.tool.ToolResponse;
import com.garletia.modules.agent.broker.internal.tool.ToolType;
import com.garletia.modules.agent.broker.internal.tool.ToolVisitor;
import com.garletia.modules.agent.broker.internal.util.AuthorizationRetry;
import com.garletia.modules.agent.broker.internal.util.ToolUtils;

import io.a2a.spec.Artifact;
import io.a2a.spec.DataPart;
import io.a2a.spec.EventKind;
import io.a2a.spec.Message;
import io.a2a.spec.MessageSendParams;
import io.a2a.spec.Part;
import io.a2a.spec.Task;
import io.a2a.spec.TaskState;
import io.a2a.spec.TaskStatus;
import io.a2a.spec.TextPart;
import io.a2a.util.Utils;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicInteger;

import javax.inject.Inject;

import org.mule.runtime.api.lifecycle.Disposable;
import org.mule.runtime.api.lifecycle.Initialisable;
import org.mule.runtime.api.lifecycle.InitialisationException;
import org.mule.runtime.api.metadata.DataType;
import org.mule.runtime.api.metadata.MediaType;
import org.mule.runtime.api.metadata.TypedValue;
import org.mule.runtime.api.scheduler.Scheduler;
import org.mule.runtime.api.scheduler.SchedulerService;
import org.mule.runtime.core.api.el.ExpressionManager;
import org.mule.runtime.core.api.util.IOUtils;
import org.mule.runtime.extension.api.client.ExtensionsClient;
import org.mule.runtime.extension.api.exception.ModuleException;
import org.mule.runtime.extension.api.runtime.operation.Result;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class A2AService implements Initialisable, Disposable {

  private static final Logger LOGGER = LoggerFactory.getLogger(A2AService.class);
  private static final String A2A = "A2A";
  private static final org.mule.runtime.api.metadata.DataType AGENT_SUMMARY_DATA_TYPE =
      org.mule.runtime.api.metadata.DataType.fromType(AgentSummary.class);

  /**
   * Keyed by A2A client config ref and the headers it propagates, not by tool id, so a hit skips the
   * agent card fetch entirely.
   */
  private final Cache<Map.Entry<String, Set<String>>, Tool> tools = ToolUtils.newToolCache();
  /**
   * Injected by the runtime; initialise uses it to obtain the IO scheduler and to build the retry
   * helper.
   */
  @Inject
  private SchedulerService schedulerService;
  /**
   * Taken once at initialise and stopped at dispose; every discovery submits to it.
   */
  private Scheduler ioScheduler;
  /**
   * Injected; the DwConverter that evaluates the agent card script needs it.
   */
  @Inject
  private ExpressionManager expressionManager;
  /**
   * Created in initialise; evaluates a script that reads card JSON and returns a Java AgentSummary
   * with name, description, inputDescription and outputDescription.
   */
  private DwConverter agentSummaryWriter;
  /**
   * Created in initialise from the scheduler service; every outgoing sendMessage call goes through
   * it.
   */
  private AuthorizationRetry authorizationRetry;

  @Override
  public void initialise() throws InitialisationException {
    // dispose relies on this being set, so initialise must run before dispose.
    ioScheduler = schedulerService.ioScheduler();
    // The script defaults a missing description to empty and missing skills or modes to empty
    // lists. It appends an Available skills block with one line per skill holding name:
    // description, and joins modes with commas. For example, defaultInputModes [text, json] gives
    // Accepts input in formats: text, json.
    this.agentSummaryWriter = new DwConverter(expressionManager,
                                              "%dw 2.0\noutput application/java\nvar parsedPayload = read(payload, \"application/json\")\nvar baseDescription = parsedPayload.description default \"\"\nvar skills = parsedPayload.skills default []\nvar skillsSummary = \"\n\nAvailable skills:\n\" ++ ((skills map (\"\u00e2\u0080\u00a2 \" ++ $.name ++ \": \" ++ $.description)) joinBy \"\n\")\nvar inputModes = parsedPayload.defaultInputModes default []\nvar outputModes = parsedPayload.defaultOutputModes default []\nvar inputDescription = \"Accepts input in formats: \" ++ (inputModes joinBy \", \")\nvar outputDescription = \"Returns output in formats: \" ++ (outputModes joinBy \", \")\n---\n{\n    name: parsedPayload.name,\n    description: baseDescription ++ skillsSummary,\n    inputDescription: inputDescription,\n    outputDescription: outputDescription\n}\n",
                                              (value, builder) -> builder
                                                  .addBinding("payload",
                                                              new TypedValue<>(value, org.mule.runtime.api.metadata.DataType.STRING)));
    this.authorizationRetry = new AuthorizationRetry(schedulerService);
  }

  @Override
  public void dispose() {
    // Releases the scheduler obtained in initialise.
    ioScheduler.stop();
  }

  /**
   * Discovers and retrieves tools for the provided A2A client configurations. This method attempts to fetch agent cards
   * for each A2AClient.
   *
   * @param a2aClients list of A2A client configurations
   * @return CompletableFuture containing map with key toolId and value tool handler
   */
  public CompletableFuture<Map<String, Tool>> getTools(List<A2AClient> a2aClients, ExtensionsClient extensionsClient) {

    // Null or empty input completes at once with an empty immutable map. With zero clients no
    // collect would ever run to bring the countdown to zero.
    if (null == a2aClients || a2aClients.isEmpty()) {
      return CompletableFuture.completedFuture(Map.of());
    }
    // Concurrent map because collect runs from several scheduler threads and also from the caller
    // thread for cache hits.
    Map<String, Tool> collectedTools = new ConcurrentHashMap<>();
    // One count per client, duplicates included. Each collect decrements it, and the call that
    // reaches zero completes the future. For example, three clients count 3 to 2 to 1 to 0, and
    // the third collect hands over the map.
    AtomicInteger countDown = new AtomicInteger(a2aClients.size());
    // Single future shared by all clients: the first failure completes it exceptionally, and later
    // complete calls then have no effect.
    final CompletableFuture<Map<String, Tool>> future = new CompletableFuture<>();
    try {

      // Process each A2A client configuration
      for (A2AClient a2aClient : a2aClients) {
        String a2aConfigRef = a2aClient.getA2AClientConfigRef();
        // Map.entry rejects null parts, so a client with a null config ref or null header set
        // throws here and fails the future through the outer catch.
        Map.Entry<String, Set<String>> cacheKey = Map.entry(a2aConfigRef, a2aClient.getHeadersToPropagate());

        // Try to get existing tool from cache
        Tool tool = tools.getIfPresent(cacheKey);
        // A hit is collected synchronously on the calling thread, so when every client hits, the
        // returned future is already complete.
        if (tool != null) {

          // Tool found in cache, use it directly
          collect(tool, collectedTools, countDown, future);
        } else {
          // Cache miss - fetch agent card and create tool
          ioScheduler.submit(() -> {
            try {
              // Caffeine runs the loader at most once per key at a time, so two clients with the
              // same config ref and headers share a single card fetch. The loader runs on the
              // scheduler thread because fetchAgentSummary blocks.
              Tool t = tools.get(cacheKey, key -> {
                AgentSummary agentSummary = fetchAgentSummary(a2aConfigRef, countDown, future, extensionsClient);
                // The id comes from the config ref and the card name; the config ref is kept so
                // execute knows which connector config to call.
                return new A2ATool(ToolUtils.generateToolId(a2aConfigRef, agentSummary.getName()),
                                   agentSummary.getName(),
                                   agentSummary.getDescription(), agentSummary.getInputDescription(),
                                   agentSummary.getOutputDescription(),
                                   a2aClient.getHeadersToPropagate(), a2aConfigRef);
              });
              collect(t, collectedTools, countDown, future);
            } catch (Exception e) {
              // Any failure here, including one thrown inside the loader, fails the whole
              // discovery, not just this client.
              handleDiscoveryException(countDown, future, e, a2aConfigRef);
            }
          });
        }
      }
    } catch (Exception e) {
      // Only synchronous failures while iterating land here. Tasks already submitted keep running,
      // but their later collect calls cannot change the completed future.
      future.completeExceptionally(e);
    }


    return future;
  }

  /**
   * Builds a COMPLETED task for this conversation and task id with one randomly identified
   * artifact whose single text part is the output, then serializes it to JSON.
   */
  public Result<String, Void> completedJsonResult(Conversation conversation, TaskContext taskContext, String output) {
    Task.Builder taskBuilder = new Task.Builder()
        .id(taskContext.getTaskId())
        .contextId(conversation.getId())
        .status(new TaskStatus(TaskState.COMPLETED))
        .artifacts(List.of(new Artifact.Builder()
            .artifactId(UUID.randomUUID().toString())
            .parts(List.of(new TextPart(output)))
            .build()));

    return asJsonResult(taskBuilder.build());
  }

  /**
   * Same shape for INPUT_REQUIRED: the status carries an agent-role message with the given parts,
   * the task id, a random message id and the current time. The caller's artifacts are attached as
   * given.
   */
  public Result<String, Void> inputRequiredJsonResult(Conversation conversation, TaskContext taskContext,
                                                      List<Part<?>> messageParts, List<Artifact> artifacts) {
    Task.Builder taskBuilder = new Task.Builder()
        .id(taskContext.getTaskId())
        .contextId(conversation.getId())
        .status(new TaskStatus(
            TaskState.INPUT_REQUIRED,
            new Message.Builder()
                .role(Message.Role.AGENT)
                .parts(messageParts)
                .taskId(taskContext.getTaskId())
                .messageId(UUID.randomUUID().toString())
                .build(),
            OffsetDateTime.now()))
        .artifacts(artifacts);

    return asJsonResult(taskBuilder.build());
  }

  /**
   * Identical to inputRequiredJsonResult except that the state is AUTH_REQUIRED.
   */
  public Result<String, Void> authRequiredJsonResult(Conversation conversation, TaskContext taskContext,
                                                     List<Part<?>> messageParts, List<Artifact> artifacts) {
    Task.Builder taskBuilder = new Task.Builder()
        .id(taskContext.getTaskId())
        .contextId(conversation.getId())
        .status(new TaskStatus(
            TaskState.AUTH_REQUIRED,
            new Message.Builder()
                .role(Message.Role.AGENT)
                .parts(messageParts)
                .taskId(taskContext.getTaskId())
                .messageId(UUID.randomUUID().toString())
                .build(),
            OffsetDateTime.now()))
        .artifacts(artifacts);

    return asJsonResult(taskBuilder.build());
  }

  /**
   * Wraps the task's JSON as output with media type application/json; marshalling errors surface
   * as a ModuleException of type A2A.
   */
  public Result<String, Void> asJsonResult(Task task) {
    return Result.<String, Void>builder()
        .output(toJson(task))
        .mediaType(MediaType.APPLICATION_JSON)
        .build();
  }

  public <T> T unmarshall(InputStream json, Class<T> type) {
    String consumedPayload = null;
    try {
      // Reads the whole stream into a string first, so the raw payload is still available for the
      // debug log when schema binding fails.
      consumedPayload = IOUtils.toString(json);
      return Utils.OBJECT_MAPPER.readValue(consumedPayload, type);
    } catch (JsonProcessingException e) {
      SecureLogger.secureLogger()
          .debug("Received A2A payload does not comply with the schema. Payload was:\n{}", consumedPayload, e);
      // Schema mismatches and other failures, such as reading the stream, both raise A2A
      // ModuleExceptions, but only schema mismatches log the payload.
      throw new ModuleException("Received A2A payload does not comply with the schema", BrokerErrorTypes.A2A, e);
    } catch (Exception e) {
      throw new ModuleException("Error unmarshalling A2A payload", BrokerErrorTypes.A2A, e);
    }
  }

  /**
   * Represents an A2A agent tool with its associated client configuration. Encapsulates both the tool definition and the
   * client configuration needed to invoke it.
   */
  public class A2ATool extends Tool {

    /**
     * Name of the A2A client config that every sendMessage call for this tool is routed to.
     */
    private final String configRef;

    /**
     * Private, so only getTools creates tools; as an inner class each tool uses its service's
     * retry helper and JSON helpers.
     */
    private A2ATool(String id,
                    String name,
                    String description,
                    String input,
                    String output,
                    Set<String> propagatedHeaderNames,
                    String configRef) {
      super(id, name, description, input, output, propagatedHeaderNames);
      this.configRef = configRef;
    }

    @Override
    public CompletableFuture<ToolResponse> execute(ToolRequest request, ExtensionsClient extensionsClient) {
      try {
        // Built once, outside the retry supplier, so any repeated attempt resends the same JSON,
        // message id included.
        String a2aMessage = toA2ARequest(request);
        SecureLogger.secureLogger()
            .debug("Sending A2A message to agent {}:\n {}", request.selection().getToolId(), a2aMessage);
        // sendMessage is passed as a supplier so the retry helper can invoke it; the caller
        // receives the future that the helper returns.
        return authorizationRetry.executeWithRetry(() -> sendMessage(a2aMessage, request, extensionsClient));
      } catch (Exception e) {
        // Only failures while building the request land here; they are returned as a failed future
        // instead of being thrown.
        return CompletableFuture.failedFuture(new ModuleException("Failed to invoke Agent " + request.selection().getToolId(),
                                                                  BrokerErrorTypes.TOOL_ERROR,
                                                                  e));
      }
    }

    private CompletableFuture<ToolResponse> sendMessage(String a2aMessage, ToolRequest request,
                                                        ExtensionsClient extensionsClient) {
      try {
        // The message travels as a UTF-8 byte stream, and the request's collected headers go into
        // the Request group's additionalProperties. The reply is parsed inside thenApply, so parse
        // errors fail the returned future instead of being thrown.
        return extensionsClient
            .execute(A2A, "sendMessage",
                     params -> params
                         .withConfigRef(configRef)
                         .withParameter("message", new ByteArrayInputStream(a2aMessage.getBytes(StandardCharsets.UTF_8)))
                         .withParameter("Request", "additionalProperties", collectHeaders(request)))
            .thenApply(result -> parseResponse(request, result.getOutput()));
      } catch (Exception e) {
        // Catches only synchronous errors raised while setting up the call.
        return CompletableFuture.failedFuture(new ModuleException("Failed to invoke Agent " + request.selection().getToolId(),
                                                                  BrokerErrorTypes.TOOL_ERROR,
                                                                  e));
      }
    }

    private ToolResponse parseResponse(ToolRequest request, Object rawResponse) {
      // A missing or non-String output is rejected before any JSON parsing.
      if (rawResponse == null) {
        throw new ModuleException("Tool did not return any response", BrokerErrorTypes.TOOL_ERROR);
      }
      if (!(rawResponse instanceof String)) {
        throw new ModuleException("Tool response is of unexpected type: " + rawResponse.getClass().getName(),
                                  BrokerErrorTypes.TOOL_ERROR);
      }

      try {
        // Jackson picks the concrete EventKind from the payload; only Task and Message are
        // handled, and any other kind is rejected below.
        EventKind response = Utils.OBJECT_MAPPER.readValue((String) rawResponse, EventKind.class);

        if (response instanceof Task task) {
          // Keeps the status message parts and the artifacts together, so the response's JSON text
          // carries both.
          A2AToolOutput output = new A2AToolOutput(A2AUtils.collectParts(task.getStatus()), task.getArtifacts());

          // Only AUTH_REQUIRED attaches the parsed auth prompt; every other state, final or not,
          // is passed through unchanged.
          if (task.getStatus().state() == TaskState.AUTH_REQUIRED) {
            return new A2AToolResponse(
                toJson(output),
                request.selection(),
                task.getId(),
                task.getContextId(),
                TaskState.AUTH_REQUIRED,
                output.messageParts(),
                task.getArtifacts(),
                InTaskAuthenticator.parseAuthRequiredResponse(task));
          }

          return new A2AToolResponse(
              toJson(output),
              request.selection(),
              task.getId(),
              task.getContextId(),
              task.getStatus().state(),
              output.messageParts(),
              task.getArtifacts());
        }

        if (response instanceof Message message) {
          // A bare Message has no artifacts. Null is passed so NON_ABSENT drops the field from the
          // JSON, and the response is treated as COMPLETED with an empty artifact list.
          A2AToolOutput output = new A2AToolOutput(A2AUtils.collectParts(message), null);

          return new A2AToolResponse(
              toJson(output),
              request.selection(),
              message.getTaskId(),
              message.getContextId(),
              TaskState.COMPLETED,
              output.messageParts(),
              List.of());
        }

        throw new ModuleException("Tool response is of unexpected type: " + response.getKind(), BrokerErrorTypes.TOOL_ERROR);

      } catch (ModuleException e) {
        // Rethrown as is, so errors raised above keep their own message instead of being wrapped
        // again.
        throw e;
      } catch (Exception e) {
        // Only the message goes to the normal log; the full exception goes to the secure logger at
        // debug level.
        LOGGER.error("Failed to parse tool response: {}", e.getMessage());
        SecureLogger.secureLogger().debug("Parse error details", e);
        throw new ModuleException("Failed to parse tool response: " + e.getMessage(), BrokerErrorTypes.TOOL_ERROR, e);
      }
    }

    private String toJson(A2AToolOutput output) {
      try {
        // Uses the A2A SDK's shared ObjectMapper, the same one that reads responses.
        return Utils.OBJECT_MAPPER.writeValueAsString(output);
      } catch (Exception e) {
        throw new ModuleException("Failed to serialize tool response", BrokerErrorTypes.TOOL_ERROR, e);
      }
    }

    /**
     * NON_ABSENT omits null fields, such as artifacts for a Message reply; unknown properties are
     * ignored when reading.
     */
    @JsonInclude(JsonInclude.Include.NON_ABSENT)
    @JsonIgnoreProperties(ignoreUnknown = true)
    public record A2AToolOutput(List<Part<?>> messageParts, List<Artifact> artifacts) {
    }

    @Override
    public void accept(ToolVisitor visitor) {
      // Dispatches to the ToolVisitor overload that takes an A2ATool.
      visitor.visit(this);
    }

    @Override
    public ToolType getToolType() {
      return ToolType.A2A;
    }
  }

  private void handleDiscoveryException(AtomicInteger countDown, CompletableFuture<?> toolHandlersFuture, Throwable t,
                                        String a2aConfigRef) {
    // Any single error ends the whole getTools future; the message names the config ref so the
    // failing client can be identified.
    toolHandlersFuture
        .completeExceptionally(new ModuleException("Exception discovering agent from A2A Client config %s: %s"
            .formatted(a2aConfigRef, t.getMessage()),
                                                   BrokerErrorTypes.TOOL_ERROR,
                                                   t));
    // Setting -1 keeps later decrements at or below zero. Any remaining collect call then only
    // attempts a complete, which has no effect on the already failed future.
    countDown.set(-1);
  }

  /**
   * Transforms a tool request into A2A protocol message format.
   *
   * @param request containing the tool selection and task context
   * @return JSON-formatted string representing the A2A message
   */
  private String toA2ARequest(ToolRequest request) {
    // The per-tool context supplies the remote context id, the last task id and state, and any
    // auth context.
    AgentToolContext toolContext = request.taskContext().getAgentToolContext(request.selection().getToolId());
    ArrayList<Part<?>> parts = new ArrayList<>();
    // The selection's input always becomes the first part.
    parts.add(new TextPart(request.selection().getInput()));

    if (toolContext.hasAuthContext()) {
      AuthContext authContext = toolContext.getAuthContext();
      // Credentials go in a DataPart under auth_credentials.accessToken, the same shape
      // InTaskAuthenticator reads back.
      parts.add(new DataPart(
          Map.of("auth_credentials", Map.of("accessToken", authContext.getAccessToken()))));
    }

    var builder = new Message.Builder()
        .messageId(UUID.randomUUID().toString())
        .role(Message.Role.USER)
        .parts(parts);

    // The stored context id is always set, whatever its value.
    builder.contextId(toolContext.getContextId());
    if (toolContext.getTaskId() != null) {
      // A task in a final state is only referenced through referenceTaskIds. A task in a non-final
      // state, such as INPUT_REQUIRED or AUTH_REQUIRED, is continued by sending its id as taskId.
      // With no stored task id, neither field is set.
      if (toolContext.getTaskState() != null && toolContext.getTaskState().isFinal()) {
        builder.referenceTaskIds(List.of(toolContext.getTaskId()));
      } else {
        builder.taskId(toolContext.getTaskId());
      }
    }

    // Wrapped in MessageSendParams, the body that the sendMessage operation receives.
    return toJson(new MessageSendParams.Builder().message(builder.build()).build());
  }

  private AgentSummary fetchAgentSummary(String a2aConfigRef,
                                         AtomicInteger countDown,
                                         CompletableFuture<Map<String, Tool>> toolHandlersFuture,
                                         ExtensionsClient extensionsClient) {
    LOGGER.debug("Cache miss for config: {}. Attempting to fetch agent card...", a2aConfigRef);
    try {
      // Fetches the card through the getCard operation; get() blocks this scheduler thread until
      // the result arrives.
      Result<Object, Object> result = extensionsClient.execute(A2A,
                                                               "getCard",
                                                               params -> params
                                                                   .withConfigRef(a2aConfigRef))
          .get();
      // The card is expected as a JSON String output.
      String cardJson = (String) result.getOutput();
      // The script maps the card to an AgentSummary; see initialise for how each field is built.
      AgentSummary parsedAgentData =
          (AgentSummary) agentSummaryWriter.evaluate(new TypedValue<>(cardJson, org.mule.runtime.api.metadata.DataType.STRING),
                                                     AGENT_SUMMARY_DATA_TYPE);
      LOGGER.debug("Successfully parsed AgentSummary for config {}: name={}, description={}",
                   a2aConfigRef, parsedAgentData.getName(), parsedAgentData.getDescription());
      return parsedAgentData;
    } catch (ExecutionException e) {
      // The cause is unwrapped from the ExecutionException so the underlying error is kept.
      handleDiscoveryException(countDown, toolHandlersFuture,
                               new ModuleException("Failed to fetch agent card for config '%s'".formatted(a2aConfigRef),
                                                   BrokerErrorTypes.TOOL_ERROR, e.getCause()),
                               a2aConfigRef);
    } catch (InterruptedException e) {
      // Restores the interrupt flag before failing discovery.
      Thread.currentThread().interrupt();
      handleDiscoveryException(countDown, toolHandlersFuture,
                               new ModuleException("Fetch agent card for config %s was interrupted."
                                   .formatted(a2aConfigRef),
                                                   BrokerErrorTypes.TOOL_ERROR, e),
                               a2aConfigRef);
    }
    // Reached only after the shared future has already been failed.
    return null;
  }

  private void collect(Tool tool, Map<String, Tool> tools, AtomicInteger countDown,
                       CompletableFuture<Map<String, Tool>> future) {
    // Keyed by tool id: if two clients yield the same id, the later put replaces the earlier one,
    // yet both still count down.
    tools.put(tool.getId(), tool);
    if (countDown.decrementAndGet() <= 0) {
      future.complete(tools);
    }
  }

  /**
   * Marshalling failures become ModuleExceptions of type A2A, unlike the tool's own toJson, which
   * uses TOOL_ERROR.
   */
  private String toJson(Object value) {
    try {
      return Utils.OBJECT_MAPPER.writeValueAsString(value);
    } catch (Exception e) {
      throw new ModuleException("Error marshalling A2A payload", BrokerErrorTypes.A2A, e);
    }
  }
}
