/*
 * Runs one agent task as a loop that asks the LLM session for the next step and acts on it. start
 * loads the conversation and task context under a per-context lock and decides whether to resume a
 * paused task (authentication, input for an A2A tool, or input for the LLM) or to begin a new
 * iteration. nextLoop calls the LLM asynchronously: a final output completes, pauses or fails the
 * task, while a tool selection runs the tool and feeds its response back into another nextLoop.
 * The instance fields currentLoop, consecutiveErrors, iteration, conversation and taskContext are
 * shared by these callbacks, which run on the IO scheduler. The run is bounded by maxLoops and
 * maxConsecutiveErrors, and it ends by reporting success or error through completionCallback.
 */
package com.garletia.modules.agent.broker.internal.operation.loop;

import static com.garletia.modules.agent.broker.internal.state.model.AdditionalInputRequired.RequesterType.A2A_TOOL;
import static com.garletia.modules.agent.broker.internal.state.model.AdditionalInputRequired.RequesterType.LLM;
import static com.garletia.modules.agent.broker.internal.tool.a2a.InTaskAuthenticator.extractAccessTokenFromMessage;
import static com.garletia.modules.agent.broker.internal.util.ConcurrencyUtils.completeAsyncInTCCL;
import static io.a2a.spec.Message.Role.AGENT;

import com.garletia.modules.agent.broker.internal.error.BrokerErrorTypes;
import com.garletia.modules.agent.broker.internal.extension.AgentsBroker;
import com.garletia.modules.agent.broker.internal.extension.connection.LLMClient.LLMSession;
import com.garletia.modules.agent.broker.internal.log.SecureLogger;
import com.garletia.modules.agent.broker.internal.state.ConversationService;
import com.garletia.modules.agent.broker.internal.state.model.AdditionalInputRequired;
import com.garletia.modules.agent.broker.internal.state.model.AdditionalInputRequired.RequesterType;
import com.garletia.modules.agent.broker.internal.state.model.AgentToolContext;
import com.garletia.modules.agent.broker.internal.state.model.AuthContext;
import com.garletia.modules.agent.broker.internal.state.model.AuthenticationRequired;
import com.garletia.modules.agent.broker.internal.state.model.Conversation;
import com.garletia.modules.agent.broker.internal.state.model.ConversationState;
import com.garletia.modules.agent.broker.internal.state.model.Iteration;
import com.garletia.modules.agent.broker.internal.state.model.LLMOutput;
import com.garletia.modules.agent.broker.internal.state.model.TaskContext;
import com.garletia.modules.agent.broker.internal.state.model.ToolSelection;
import com.garletia.modules.agent.broker.internal.tool.Tool;
import com.garletia.modules.agent.broker.internal.tool.ToolRequest;
import com.garletia.modules.agent.broker.internal.tool.ToolResponse;
import com.garletia.modules.agent.broker.internal.tool.ToolType;
import com.garletia.modules.agent.broker.internal.tool.a2a.A2AService;
import com.garletia.modules.agent.broker.internal.tool.a2a.A2AToolResponse;
import com.garletia.modules.agent.broker.internal.util.ExceptionUtils;

import io.a2a.spec.Message;
import io.a2a.spec.Task;
import io.a2a.spec.TaskState;
import io.a2a.spec.TaskStatus;
import io.a2a.spec.TextPart;

import java.time.OffsetDateTime;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import org.mule.runtime.api.scheduler.SchedulerService;
import org.mule.runtime.api.util.MultiMap;
import org.mule.runtime.core.api.util.StringUtils;
import org.mule.runtime.core.api.util.func.CheckedRunnable;
import org.mule.runtime.extension.api.client.ExtensionsClient;
import org.mule.runtime.extension.api.exception.ModuleException;
import org.mule.runtime.extension.api.runtime.operation.Result;
import org.mule.runtime.extension.api.runtime.process.CompletionCallback;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

/**
 * The fields after the constructor change as the run progresses, so each instance carries the
 * state of the single run that start begins.
 */
class Loop {

    private static final Logger LOGGER = LoggerFactory.getLogger(Loop.class);

    /**
     * MDC keys that tag every log line of the run. setMDC refreshes them because the callbacks may
     * run on other threads.
     */
    private static final String AGENT_MDC_KEY = "agent";
    private static final String ITERATION_MDC_KEY = "iteration";
    private static final String TASK_ID_MDC_KEY = "taskId";
    private static final String CONTEXT_ID_MDC_KEY = "contextId";
    private static final String API_INSTANCE_ID_MDC_KEY = "apiInstanceId";

    private final LLMSession llmSession;
    private final Map<String, Tool> toolExecutors;
    private final MultiMap<String, String> headers;
    private final String taskId;
    private final String contextId;
    private final Message message;
    private final String apiInstanceId;
    private final int maxLoops;
    private final int maxConsecutiveErrors;
    private final ConversationService conversationService;
    private final A2AService a2aService;
    private final AgentsBroker broker;
    private final ExtensionsClient extensionsClient;
    private final SchedulerService schedulerService;

    /**
     * Counts LLM calls for this task. It is restored from the paused state on resume, so the
     * maxLoops budget carries across client messages.
     */
    private int currentLoop = 0;
    /**
     * Incremented by maxConsecutiveErrorsReached, and reset to zero only when a tool call in
     * onToolSelection succeeds.
     */
    private int consecutiveErrors = 0;
    private final CompletionCallback<String, Void> completionCallback;
    /**
     * The iteration currently being filled. The LLM and tool callbacks write the output, the
     * selection and the response into it.
     */
    private Iteration iteration;
    /**
     * Both are loaded by fetchContext inside start, and every later step depends on them being
     * set.
     */
    private Conversation conversation;
    private TaskContext taskContext;

    Loop(LLMSession llmSession,
         Map<String, Tool> toolExecutors, MultiMap<String, String> headers, String taskId, String contextId,
         Message message, String apiInstanceId, int maxLoops, int maxConsecutiveErrors,
         ConversationService conversationService, A2AService a2aService,
         AgentsBroker broker, ExtensionsClient extensionsClient, SchedulerService schedulerService,
         CompletionCallback<String, Void> completionCallback) {
        this.llmSession = llmSession;
        this.toolExecutors = toolExecutors;
        this.headers = headers;
        this.taskId = taskId;
        this.contextId = contextId;
        this.message = message;
        this.apiInstanceId = apiInstanceId;
        this.maxLoops = maxLoops;
        this.maxConsecutiveErrors = maxConsecutiveErrors;
        this.schedulerService = schedulerService;
        // Wrapping captures the caller's MDC now, so that completing the task puts that MDC back
        // on the completing thread.
        this.completionCallback = new CompletionCallbackDecorator<>(completionCallback);
        this.broker = broker;
        this.extensionsClient = extensionsClient;
        this.conversationService = conversationService;
        this.a2aService = a2aService;
    }

    public void start() {
        setMDC();
        // The block does not run any LLM or tool work itself. It returns that work as a runnable,
        // which is run below only after synchronizedConversation has returned.
        CheckedRunnable nextAction = conversationService.synchronizedConversation(contextId, broker, () -> {
            ConversationState conversationState;
            try {
                fetchContext();
                // Replays the stored iterations into the LLM session, so the model sees the
                // earlier turns of this task before any new step.
                taskContext.getIterations().forEach(llmSession::addIteration);
                conversationState = taskContext.getConversationState();
            } catch (Exception e) {
                completionCallback
                        .error(new ModuleException("Error recovering context %s: %s".formatted(message.getContextId(),
                                                                                               e.getMessage()),
                                                   BrokerErrorTypes.A2A,
                                                   e));
                // A null result tells the code below that the task has already been completed with
                // an error.
                return null;
            }
            AdditionalInputRequired additionalInputRequired = conversationState.getAdditionalInputRequired();
            AuthenticationRequired authenticationRequired = conversationState.getAuthenticationRequired();
            try {
                // Authentication is checked before additional input, so if both were stored the
                // auth resume wins.
                if (authenticationRequired != null) { //Previous loop was paused while waiting for client to authenticate
                    // the task for A2A. The conversation will continue by re-executing the tool that required authentication
                    currentLoop = authenticationRequired.getLoopNumber();
                    // The WORKING state is only set in memory here. It is persisted by the later
                    // upserts of the resumed run.
                    taskContext.setConversationState(new ConversationState(TaskState.WORKING));
                    return resumeHITLForAuth(authenticationRequired);
                } else if (additionalInputRequired != null) {
                    currentLoop = additionalInputRequired.getLoopNumber();
                    taskContext.setConversationState(new ConversationState(TaskState.WORKING));
                    // If the requester type is neither A2A_TOOL nor LLM, control falls through and
                    // a new iteration is started below.
                    if (additionalInputRequired.getRequesterType() == RequesterType.A2A_TOOL) {
                        // Previous loop was paused while waiting for the client to provide additional info requested
                        // by a second agent. The conversation will continue by executing the tool that requested additional info
                        return resumeHITLFromA2ATool();
                    } else if (additionalInputRequired.getRequesterType() == RequesterType.LLM) {
                        // Previous loop was paused while waiting for the client to provide additional info requested
                        // by the LLM during tool selection. The conversation will continue by re-executing the tool selection
                        return resumeHITLByLLM(additionalInputRequired);
                    }
                }
            } catch (Exception e) {
                // Exceptions thrown while preparing a resume, such as a missing tool or a missing
                // access token, end the task as an error.
                completionCallback.error(e);
                return null;
            }

            // New message from client but no task in progress. Start a new iteration in the task context
            return () -> {
                // The new iteration's prompt is the prompt of the client's current request.
                Iteration iteration = taskContext.newIteration();
                iteration.setUserPrompt(llmSession.getInitialRequest().getPrompt());
                nextLoop(iteration);
            };
        });
        if (nextAction != null) {
            nextAction.run();
        }
    }

    /**
     * The conversation must be loaded first, because the task lookup takes it as an argument.
     */
    private void fetchContext() {
        conversation = conversationService.getOrCreateConversation(message, contextId, broker);
        taskContext = conversationService.getTaskFor(message, conversation, taskId, broker);
    }

    private void nextLoop() {
        nextLoop(taskContext.newIteration());
    }

    /**
     * Increments before it checks the limit. With maxLoops 3, the fourth call moves currentLoop
     * from 3 to 4, which is greater than 3, so the task fails without calling the LLM.
     */
    private void nextLoop(final Iteration iteration) {
        try {
            if (++currentLoop > maxLoops) {
                updateStateAndCompleteWithError("Maximum loops achieved without completing goal");
                return;
            }
            // Called after the increment so the iteration key in the logs shows the new loop
            // number.
            setMDC();
            this.iteration = iteration;
            llmSession.addIteration(iteration);
            // The handler runs on the IO scheduler. A failure of the LLM call fails the task at
            // once and does not count as a consecutive error.
            completeAsyncInTCCL(llmSession.getNext(), schedulerService.ioScheduler(), (either, llmException) -> {
                setMDC();
                if (llmException != null) {
                    llmException = ExceptionUtils.unwrap(llmException);
                    SecureLogger.secureLogger().debug("LLM call failed", llmException);
                    updateStateAndCompleteWithError("Cannot complete task due to issue accessing reasoning engine");
                    return;
                }
                // The first function handles a final LLMOutput and the second handles a
                // ToolSelection.
                either.apply(this::onLLMOutput, this::onToolSelection);
            });
        } catch (Exception e) {
            // errors at this point are internal errors
            completionCallback.error(e);
        }
    }

    /**
     * Runs the tool chosen by the LLM. Its response, or an error describing the failure, becomes
     * part of the next LLM turn.
     */
    private void onToolSelection(ToolSelection selection) {
        iteration.setToolSelection(selection);

        String toolToCall = selection.getToolId();
        String toolInput = selection.getInput();
        reasoningLog("LLM selected tool " + toolToCall, "Tool Input: " + toolInput);
        Tool toolExecutor = toolExecutors.get(toolToCall);
        // An unknown tool id is not executed. An error response is fed back to the LLM and counts
        // as a consecutive error, so the model can pick again until the limit is reached.
        if (toolExecutor == null) {
            ToolResponse errorResponse = new ToolResponse("Selected function '" + toolToCall + "' doesn't exist", selection, null);
            iteration.setToolResponse(errorResponse);
            llmSession.addToolResponse(errorResponse);
            reasoningLog(errorResponse.getResult());

            if (maxConsecutiveErrorsReached()) {
                updateStateAndCompleteWithError("I'm sorry, but I was unable to determine next step. Task cannot be completed");
            } else {
                nextLoop();
            }
            return;
        }
        // A token carried by the incoming message is stored as the auth context of this tool,
        // before the request is built from the task context.
        extractAccessTokenFromMessage(message).ifPresent(accessToken -> {
            AgentToolContext toolContext = taskContext.getAgentToolContext(toolToCall);
            toolContext.setAuthContext(new AuthContext(accessToken));
        });
        executeTool(toolExecutor, createToolRequest(selection, toolExecutor), toolToCall, toolResponse -> {
            try {
                // A successful execution clears the error streak. A false result from
                // handleToolResponse means the task was paused and completionCallback has already
                // been called.
                resetConsecutiveErrors();
                if (handleToolResponse(toolToCall, toolResponse)) {
                    iteration.setToolResponse(toolResponse);
                    llmSession.addToolResponse(toolResponse);
                    nextLoop();
                }
            } catch (Exception e) {
                LOGGER.error("Error processing response for tool {}", toolToCall, e);
                completeAsInternalError();
            }
        });
    }

    /**
     * Copies only the headers the tool asks to propagate. Each name is lowercased before the
     * lookup, so "X-Trace" matches only a stored key "x-trace". Names that are not present are
     * skipped.
     */
    private ToolRequest createToolRequest(ToolSelection selection, Tool executor) {
        MultiMap<String, String> additionalHeaders = new MultiMap<>();
        Map<String, ? extends List<String>> headers = this.headers.toListValuesMap();
        executor.getHeadersToPropagate().forEach(headerName -> {
            headerName = headerName.toLowerCase();
            if (headers.containsKey(headerName)) {
                additionalHeaders.put(headerName, headers.get(headerName));
            }
        });
        return new ToolRequest(selection, taskContext, apiInstanceId, additionalHeaders.toImmutableMultiMap());
    }

    /**
     * Checks the flags in a fixed order: complete, then input required, then failed. An output
     * that sets none of them is treated as a recoverable error.
     */
    private void onLLMOutput(LLMOutput output) {
        iteration.setLlmOutput(output);
        if (output.isGoalComplete()) {
            taskContext.setConversationState(new ConversationState(TaskState.COMPLETED));
            // The upsert swallows its own exceptions, so success is still reported even if
            // persisting the context fails.
            safeUpsertTaskContext();
            completionCallback.success(a2aService.completedJsonResult(conversation, taskContext, output.getResult()));
        } else if (output.isAdditionalInputRequired()) {
            try {
                // Stores the LLM as the requester, so the next client message resumes through
                // resumeHITLByLLM.
                updateTaskContextForHITLByLLM();
                completionCallback.success(a2aService.inputRequiredJsonResult(conversation, taskContext,
                                                                             List.of(new TextPart(output.getResult())),
                                                                             List.of()));
            } catch (Exception e) {
                LOGGER.error("Could not update context when requesting additional data from client", e);
                completeAsInternalError();
            }
        } else if (output.isGoalFailed()) {
            updateStateAndCompleteWithError(output.getResult());
        } else {
            // An invalid output counts as a consecutive error. While the limit is not reached, a
            // new iteration tells the model what was wrong and asks it to try again.
            String errorMessage =
                    "LLM output is logically invalid. Goal is neither completed, failed " + "or requesting additional input";
            reasoningLog(errorMessage);
            if (maxConsecutiveErrorsReached()) {
                completeAsInternalError();
            } else {
                Iteration next = taskContext.newIteration();
                next.setUserPrompt(errorMessage + ". Re-evaluate, provide a valid response or select a tool");
                nextLoop(next);
            }
        }
    }


    private void completeAsInternalError() {
        updateStateAndCompleteWithError("Could not complete task due to an internal error");
    }

    /**
     * A tool failure becomes a ToolResponse that is fed back to the LLM, counts as a consecutive
     * error and is persisted. A success is passed to onSuccess through a raw cast, because the
     * future's response type is not checked against T.
     */
    private <T extends ToolResponse> void executeTool(Tool executor, ToolRequest toolRequest, String toolName,
                                                      Consumer<T> onSuccess) {
        completeAsyncInTCCL(executor.execute(toolRequest, extensionsClient), schedulerService.ioScheduler(),
                            (toolResponse, toolException) -> {
                                setMDC();
                                if (toolException != null) {
                                    toolException = ExceptionUtils.unwrap(toolException);
                                    String message = "Execution of tool ";
                                    message += toolName + " failed.";
                                    // The exception message goes to the secure debug log, and it
                                    // is also part of the failure text passed to the LLM.
                                    String secureAppendix = "Error message was: " + toolException.getMessage();
                                    reasoningLog(message, secureAppendix);
                                    ToolResponse failResponse =
                                            new ToolResponse(message + " " + secureAppendix, toolRequest.selection(),
                                                             executor.getToolType());
                                    iteration.setToolResponse(failResponse);
                                    // Persists the failed iteration before the next loop or before
                                    // completing, so the stored history includes it.
                                    safeUpsertTaskContext();
                                    llmSession.addToolResponse(failResponse);

                                    if (maxConsecutiveErrorsReached()) {
                                        updateStateAndCompleteWithError("Could not complete next step due to an error. " +
                                                                        "Task failed.");
                                    } else {
                                        nextLoop();
                                    }
                                } else {
                                    ((Consumer) onSuccess).accept(toolResponse);
                                }
                            });
    }

    /**
     * Only A2A responses can pause the task. Any other tool type continues the loop.
     */
    private boolean handleToolResponse(String toolName, ToolResponse toolResponse) {
        reasoningLog("Executed tool " + toolName, "Output was: " + toolResponse.getResult());
        if (toolResponse.getToolType() == ToolType.A2A) {
            return handleA2AToolResponse(toolName, (A2AToolResponse) toolResponse);
        } else {
            return true;
        }
    }

    /**
     * The finally block makes sure a FAILED task result is sent even if updating the state throws.
     * If building or serializing that result throws, the task is reported as an error instead.
     */
    private void updateStateAndCompleteWithError(String message) {
        reasoningLog("Task failed: " + message);
        try {
            taskContext.setConversationState(new ConversationState(TaskState.FAILED, message));
            safeUpsertTaskContext();
        } finally {
            try {
                completionCallback.success(a2aService.asJsonResult(new Task.Builder()
                                                                           .id(taskContext.getTaskId())
                                                                           .contextId(conversation.getId())
                                                                           .status(new TaskStatus(TaskState.FAILED,
                                                                                                  new Message.Builder()
                                                                                                          .messageId(
                                                                                                                  UUID.randomUUID()
                                                                                                                          .toString())
                                                                                                          .taskId(
                                                                                                                  taskContext.getTaskId())
                                                                                                          .role(AGENT)
                                                                                                          .parts(List.of(
                                                                                                                  new TextPart(
                                                                                                                          message)))
                                                                                                          .build(),
                                                                                                  OffsetDateTime.now()))
                                                                           .build()));
            } catch (Exception e) {
                completionCallback.error(e);
            }
        }
    }

    /**
     * Copies the remote agent's task state and ids into the tool context, so later calls continue
     * the same remote task. Null ids keep the earlier values. Returns true to continue looping,
     * and false once the task has been paused and completed.
     */
    private boolean handleA2AToolResponse(String toolName, A2AToolResponse toolResponse) {
        AgentToolContext toolContext = taskContext.getAgentToolContext(toolName);
        toolContext.setTaskState(toolResponse.getState());
        if (toolResponse.getContextId() != null) {
            toolContext.setContextId(toolResponse.getContextId());
        }
        if (toolResponse.getTaskId() != null) {
            toolContext.setTaskId(toolResponse.getTaskId());
        }
        if (toolResponse.isAuthRequired()) {
            return handleAuthRequired(toolName, toolResponse);
        } else if (toolResponse.isInputRequired()) {
            // Records A2A_TOOL as the requester, together with the iteration number and the tool
            // name. start reads this on the next client message to resume the tool.
            taskContext.setConversationState(new ConversationState(TaskState.INPUT_REQUIRED,
                                                                   new AdditionalInputRequired(A2A_TOOL,
                                                                                               iteration.getNumber()
                                                                                               , toolName)));
            safeUpsertTaskContext();
            completionCallback.success(a2aService.inputRequiredJsonResult(conversation, taskContext,
                                                                         toolResponse.getMessageParts(),
                                                                         toolResponse.getArtifacts()));
            return false;
        } else {
            return true;
        }
    }

    /**
     * Pauses the task until the client sends an access token. The stored iteration number and tool
     * name let start resume the same tool through resumeHITLForAuth.
     */
    private boolean handleAuthRequired(String toolName, A2AToolResponse toolResponse) {
        reasoningLog("Authentication required for tool " + toolName,
                     "Auth message: " + toolResponse.getAuthRequiredResponse().getAuthMessage());
        AuthenticationRequired authRequired = new AuthenticationRequired(iteration.getNumber(), toolName);
        taskContext.setConversationState(new ConversationState(TaskState.AUTH_REQUIRED, authRequired));
        safeUpsertTaskContext();
        completionCallback.success(a2aService.authRequiredJsonResult(conversation, taskContext, toolResponse.getMessageParts(),
                                                                     toolResponse.getArtifacts()));
        return false;
    }

    /**
     * The main message is logged at info level. The appendix, which may contain tool input or
     * output, goes only to the secure logger at debug level.
     */
    private void reasoningLog(String message, String... secureAppendix) {
        LOGGER.info(message);
        if (secureAppendix != null) {
            for (String s : secureAppendix) {
                SecureLogger.secureLogger().debug(s);
            }
        }
    }


    /**
     * The resume happens later, when the runnable is run. The client's new prompt becomes a fresh
     * iteration, and the LLM picks the next step again.
     */
    private CheckedRunnable resumeHITLByLLM(AdditionalInputRequired additionalInputRequired) {
        return () -> {
            LOGGER.info("Resuming conversation {} from iteration {}", conversation.getId(),
                        additionalInputRequired.getLoopNumber());
            Iteration iteration = taskContext.newIteration();
            iteration.setUserPrompt(llmSession.getInitialRequest().getPrompt());
            nextLoop(iteration);
        };
    }

    /**
     * Passing no name override makes the resume use the tool id from the last iteration's
     * selection.
     */
    private CheckedRunnable resumeHITLFromA2ATool() {
        return resumeA2AToolExecution(null, false);
    }

    private CheckedRunnable resumeHITLForAuth(AuthenticationRequired authenticationRequired) {
        return resumeA2AToolExecution(authenticationRequired.getRequesterTool(), true);
    }

    /**
     * The checks run right away, inside the synchronized block, and any exception they throw is
     * reported by start. Only the tool execution is deferred into the returned runnable.
     */
    private CheckedRunnable resumeA2AToolExecution(String toolNameOverride, boolean isAuthResume) {
        // Reuses the paused iteration instead of creating a new one, so the resumed tool's
        // response is attached to the iteration that selected it.
        iteration = taskContext.getLastIteration();
        ToolSelection toolSelection = iteration.getToolSelection();
        String waitingToolName = toolNameOverride != null ? toolNameOverride : toolSelection.getToolId();
        Tool tool = toolExecutors.get(waitingToolName);
        if (tool == null) {
            throw new ModuleException("Could not find A2A agent config to resume tool - " + waitingToolName,
                                      BrokerErrorTypes.A2A);
        }
        if (isAuthResume) {
            String accessToken = extractAccessTokenFromMessage(message).orElse(null);
            if (StringUtils.isBlank(accessToken)) {
                throw new ModuleException("Access token is required to resume authentication flow", BrokerErrorTypes.A2A);
            } else {
                AgentToolContext toolContext = taskContext.getAgentToolContext(waitingToolName);
                toolContext.setAuthContext(new AuthContext(accessToken));
            }
        } else {
            // For an input resume, the client's new message replaces the tool input, so the remote
            // agent receives what the client just sent.
            toolSelection.setInput(llmSession.getInitialRequest().getPrompt()); // overwrite input with potential
            // context changes or other data
        }
        String finalToolName = waitingToolName;
        return () -> executeTool(tool, createToolRequest(toolSelection, tool), finalToolName, toolResponse -> {
            try {
                // The response is persisted before nextLoop, so the resumed step is stored even if
                // the next LLM call fails.
                if (handleA2AToolResponse(finalToolName, (A2AToolResponse) toolResponse)) {
                    iteration.setToolResponse(toolResponse);
                    safeUpsertTaskContext();
                    llmSession.addToolResponse(toolResponse);
                    nextLoop();
                }
            } catch (Exception e) {
                LOGGER.error("Error handling tool response after {} resume", isAuthResume ? "auth-required" : "HITL", e);
                completionCallback.error(e);
            }
        });
    }

    /**
     * Stores currentLoop as the loop to resume from. start restores it when the next client
     * message arrives.
     */
    private void updateTaskContextForHITLByLLM() {
        taskContext.setConversationState(new ConversationState(TaskState.INPUT_REQUIRED, new AdditionalInputRequired(LLM,
                                                                                                                    currentLoop)));
        safeUpsertTaskContext();
    }

    /**
     * Failures are logged and not thrown, so the caller still continues or completes even if
     * persisting fails.
     */
    private void safeUpsertTaskContext() {
        try {
            conversationService.upsert(taskContext, broker);
        } catch (Exception e) {
            LOGGER.error("Exception found updating TaskContext", e);
        }
    }

    private void resetConsecutiveErrors() {
        this.consecutiveErrors = 0;
    }

    /**
     * Increments first and then compares. With maxConsecutiveErrors 3, the first two errors return
     * false and the third returns true. With a limit of 1 or less, the first error ends the task.
     */
    private boolean maxConsecutiveErrorsReached() {
        this.consecutiveErrors++;
        if (this.consecutiveErrors >= this.maxConsecutiveErrors) {
            reasoningLog("Maximum consecutive errors reached. Task '%s' will fail".formatted(taskContext.getTaskId()));
            return true;
        }
        return false;
    }

    private void setMDC() {
        MDC.put(AGENT_MDC_KEY, this.broker.getConfigName());
        MDC.put(ITERATION_MDC_KEY, String.valueOf(this.currentLoop));
        MDC.put(TASK_ID_MDC_KEY, this.taskId);
        MDC.put(CONTEXT_ID_MDC_KEY, this.contextId);
        MDC.put(API_INSTANCE_ID_MDC_KEY, this.apiInstanceId);
    }

    /**
     * Forwards every completion to the wrapped callback, then resets the thread's MDC to the
     * snapshot taken when this decorator was created.
     */
    private class CompletionCallbackDecorator<T, A> implements CompletionCallback<T, A> {

        private final CompletionCallback<T, A> delegate;
        private final Map<String, String> originalMdcContext;

        public CompletionCallbackDecorator(CompletionCallback<T, A> delegate) {
            this.delegate = delegate;
            this.originalMdcContext = MDC.getCopyOfContextMap();
        }

        @Override
        public void success(Result<T, A> result) {
            try {
                delegate.success(result);
            } finally {
                restoreMdcContext();
            }
        }

        @Override
        public void error(Throwable throwable) {
            try {
                delegate.error(throwable);
            } finally {
                restoreMdcContext();
            }
        }

        private void restoreMdcContext() {
            MDC.setContextMap(originalMdcContext);
        }
    }
}
