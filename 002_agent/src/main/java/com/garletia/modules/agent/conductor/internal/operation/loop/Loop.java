/*
 * Runs an agent's reason-and-act cycle. Each iteration asks the LLM for a next step, runs the
 * chosen tool asynchronously, and appends the outcome to a text history that feeds the next
 * prompt. The cycle repeats until the goal is complete, someone must supply input, or a loop or
 * error limit is hit. The TaskContext is fetched or created in start, changed in place, and
 * persisted through TaskContextService, so a paused run can later resume. It resumes either by
 * re-running the waiting A2A tool or by continuing LLM reasoning. Results leave through success or
 * error on the wrapped completion callback.
 */
package com.garletia.modules.agent.conductor.internal.operation.loop;

import static com.garletia.modules.agent.conductor.internal.error.ConductorErrorTypes.LLM_ERROR;
import static com.garletia.modules.agent.conductor.internal.error.ConductorErrorTypes.MAX_LOOPS;
import static com.garletia.modules.agent.conductor.internal.error.ConductorErrorTypes.REASONING_ERROR;
import static com.garletia.modules.agent.conductor.internal.error.ConductorErrorTypes.TOOL_ERROR;
import static org.mule.runtime.api.i18n.I18nMessageFactory.createStaticMessage;

import com.garletia.modules.agent.conductor.api.model.Orchestration;
import com.garletia.modules.agent.conductor.internal.llm.LLMOrchestrationRequest;
import com.garletia.modules.agent.conductor.internal.llm.client.LLMClient;
import com.garletia.modules.agent.conductor.internal.prompt.PromptBuilder;
import com.garletia.modules.agent.conductor.internal.state.TaskContextService;
import com.garletia.modules.agent.conductor.internal.state.model.AdditionalInputRequired;
import com.garletia.modules.agent.conductor.internal.state.model.AgentToolContext;
import com.garletia.modules.agent.conductor.internal.state.model.ConversationState;
import com.garletia.modules.agent.conductor.internal.state.model.Iteration;
import com.garletia.modules.agent.conductor.internal.state.model.LLMOutput;
import com.garletia.modules.agent.conductor.internal.state.model.TaskContext;
import com.garletia.modules.agent.conductor.internal.state.model.ToolExecution;
import com.garletia.modules.agent.conductor.internal.tool.Tool;
import com.garletia.modules.agent.conductor.internal.tool.ToolRequest;
import com.garletia.modules.agent.conductor.internal.tool.ToolResponse;
import com.garletia.modules.agent.conductor.internal.tool.ToolType;
import com.garletia.modules.agent.conductor.internal.tool.a2a.A2AToolResponse;
import com.garletia.modules.agent.conductor.internal.util.ExceptionUtils;

import java.util.Map;
import java.util.function.Consumer;

import org.mule.runtime.api.exception.MuleRuntimeException;
import org.mule.runtime.api.store.ObjectStore;
import org.mule.runtime.api.store.ObjectStoreException;
import org.mule.runtime.core.api.util.StringUtils;
import org.mule.runtime.extension.api.client.ExtensionsClient;
import org.mule.runtime.extension.api.exception.ModuleException;
import org.mule.runtime.extension.api.runtime.operation.Result;
import org.mule.runtime.extension.api.runtime.process.CompletionCallback;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

/**
 * Holds mutable per-run state with no synchronization. Each asynchronous step starts the next one
 * only from inside its own completion handler, so the counters, history and context are touched by
 * one step at a time.
 */
class Loop {

    private static final Logger LOGGER = LoggerFactory.getLogger(Loop.class);

    /**
     * These keys are written on every entry point and every async completion, so log lines from
     * callback threads carry the run's agent, iteration, task and context ids.
     */
    private static final String AGENT_MDC_KEY = "agent";
    private static final String ITERATION_MDC_KEY = "iteration";
    private static final String TASK_ID_MDC_KEY = "taskId";
    private static final String CONTEXT_ID_MDC_KEY = "contextId";

    private final PromptBuilder promptBuilder;
    private final LLMClient llmClient;
    /**
     * Keyed by the exact name the LLM returns as toolToCall. A name with no entry is handled as a
     * reasoning error, not as a tool failure.
     */
    private final Map<String, Tool> toolExecutors;
    private final String taskId;
    private final String contextId;
    /**
     * Iterations are counted by currentLoop. Example: with maxLoops 3, iterations 1 to 3 run and
     * the fourth call to nextLoop fails with MAX_LOOPS.
     */
    private final int maxLoops;
    /**
     * Counts failures in a row: no tool chosen, an unknown tool, a tool exception or a blank tool
     * result. All four share one counter.
     */
    private final int maxConsecutiveErrors;
    private final TaskContextService taskContextService;
    private final ObjectStore<TaskContext> taskContextStore;
    private final String configRef;
    private final ExtensionsClient extensionsClient;
    private final CompletionCallback<Orchestration, Void> completionCallback;

    /**
     * Pre-incremented in nextLoop, so the first iteration is 1. On resume it is set to the stored
     * iteration minus one, so the next increment lands on the stored number.
     */
    private int currentLoop = 0;
    /**
     * Reset only when a tool returns a non-blank result on the normal path; LLM-side corrections
     * never reset it.
     */
    private int consecutiveErrors = 0;
    /**
     * Passed to the prompt builder each iteration and copied into the task context on every tool
     * call. On resume it is replaced by the stored copy.
     */
    private StringBuilder conversationHistory = new StringBuilder("");
    private TaskContext taskContext;

    public Loop(PromptBuilder promptBuilder,
                LLMClient llmClient,
                Map<String, Tool> toolExecutors,
                String taskId,
                String contextId,
                int maxLoops,
                int maxConsecutiveErrors,
                TaskContextService taskContextService,
                ObjectStore<TaskContext> taskContextStore,
                String configRef,
                ExtensionsClient extensionsClient,
                CompletionCallback<Orchestration, Void> completionCallback) {
        this.promptBuilder = promptBuilder;
        this.llmClient = llmClient;
        this.toolExecutors = toolExecutors;
        this.taskId = taskId;
        this.contextId = contextId;
        this.maxLoops = maxLoops;
        this.maxConsecutiveErrors = maxConsecutiveErrors;
        // The wrapper captures the caller's MDC here, before start calls setMDC, and restores that
        // snapshot after the result has been delivered.
        this.completionCallback = new CompletionCallbackDecorator<>(completionCallback);
        this.taskContextStore = taskContextStore;
        this.configRef = configRef;
        this.extensionsClient = extensionsClient;
        this.taskContextService = taskContextService;
    }

    /**
     * Loads or creates the context, then picks one path. A finished or failed conversation is
     * reset and looped afresh. A pending input request resumes according to who asked. Otherwise
     * the first iteration begins. A failure to load the context is reported with the contextId in
     * its message.
     */
    public void start() {
        setMDC();

        try {
            this.taskContext = getOrCreateTaskContext();
        } catch (Exception e) {
            completionCallback.error(new MuleRuntimeException(createStaticMessage(
                    "Error while fetching the task context for contextId %s: %s".formatted(this.contextId, e.getMessage())), e));
            return;
        }

        try {
            ConversationState conversationState = taskContext.getConversationState();

            // A completed or failed state means the previous goal is over, so the context is reset
            // instead of being resumed.
            if (conversationState.isCompleted() || conversationState.isFailed()) {
                taskContext.reset();
                nextLoop();
                return;
            }

            AdditionalInputRequired additionalInputRequired = conversationState.getAdditionalInputRequired();

            if (additionalInputRequired != null) {
                if (additionalInputRequired.getRequesterType() == AdditionalInputRequired.RequesterType.A2A_TOOL) {
                    resumeHITLFromA2ATool();
                } else if (additionalInputRequired.getRequesterType() == AdditionalInputRequired.RequesterType.LLM) {
                    resumeHITLByLLM();
                }
            } else {
                nextLoop();
            }
        } catch (Exception e) {
            // Catches synchronous failures only, such as a resume that cannot find its tool;
            // failures in async callbacks are reported inside those callbacks.
            this.completionCallback.error(e);
        }
    }

    /**
     * Performs one iteration: check the limit, feed the iteration number and history to the
     * prompt, record a new Iteration, then call the LLM. The LLM outcome decides the next step:
     * finish, pause for input, retry with a corrective note in the history, or run a tool and then
     * recurse.
     */
    private void nextLoop() {
        try {
            if (++this.currentLoop > this.maxLoops) {
                completionCallback.error(
                        new ModuleException("Maximum loops achieved without completing goal", MAX_LOOPS));
                return;
            }
            // Refreshed because the iteration number has just changed and this call may be on a
            // callback thread.
            setMDC();
            promptBuilder
                    .setCurrentLoopIteration(this.currentLoop)
                    .setConversationHistory(this.conversationHistory.toString());
            // The Iteration is added before the LLM call, because tool handling later attaches its
            // execution to getLastIteration.
            this.taskContext.setCurrentIteration(currentLoop);

            Iteration iteration = new Iteration();
            iteration.setNumber(currentLoop);
            this.taskContext.addIteration(iteration);

            llmClient
                    .reasonNextStep(new LLMOrchestrationRequest(promptBuilder.build()))
                    .whenComplete((llmOutput, llmException) -> {
                        // The completion may run on the LLM client's thread, whose MDC is not this
                        // run's.
                        setMDC();
                        if (llmException != null) {
                            // The exception is unwrapped so the message in the LLM_ERROR describes
                            // the underlying failure rather than its async wrapper.
                            llmException = ExceptionUtils.unwrap(llmException);
                            completeWithErrorAndUpdateState(
                                    new ModuleException("LLM call failed: " + llmException.getMessage(), LLM_ERROR, llmException));
                            return;
                        }

                        iteration.setLlmOutput(llmOutput);

                        // Goal completion is checked first, so it wins over a simultaneous input
                        // request or tool choice. The completed state is persisted before success
                        // is reported.
                        if (llmOutput.isGoalComplete()) {
                            this.taskContext.setCurrentState(new ConversationState(true, false, null));
                            safeUpsertTaskContext();
                            completionCallback.success(Result.<Orchestration, Void>builder().output(new Orchestration(taskId,
                                            contextId,
                                            llmOutput.getResult(),
                                            llmOutput.isGoalComplete(),
                                            llmOutput.isAdditionalInputNeeded(),
                                            currentLoop,
                                            llmOutput.getReasoning()))
                                    .build());
                            return;
                        }

                        // Pauses the run. The stored LLM requester makes the next start call
                        // resumeHITLByLLM. If persisting fails, an error is reported instead of
                        // success.
                        if (llmOutput.isAdditionalInputNeeded()) {
                            try {
                                updateTaskContextForHITLByLLM(taskContext, iteration, llmOutput);
                                completionCallback.success(Result.<Orchestration, Void>builder().output(new Orchestration(taskId,
                                                contextId,
                                                llmOutput.getResult(),
                                                false,
                                                true,
                                                currentLoop,
                                                llmOutput.getReasoning()))
                                        .build());
                            } catch (Exception e) {
                                completeWithErrorAndUpdateState(new MuleRuntimeException(
                                        createStaticMessage("Could not update context when requesting additional data from client: " + e.getMessage()), e));
                            }
                            return;
                        }

                        String toolToCall = llmOutput.getToolToCall();

                        if (!llmOutput.isGoalComplete() && StringUtils.isBlank(toolToCall)) {
                            // The note goes into the history that the next prompt sees, so the LLM
                            // can correct itself. Example: with maxConsecutiveErrors 3, two blank
                            // choices retry and the third fails with REASONING_ERROR.
                            this.addToHistory("LLM didn't select any tool to call next, the goal is not yet complete and no addition data requested. Re-evaluate " +
                                    "and either select a tool, requested additional data or mark the goal as completed.");

                            if (maxConsecutiveErrorsReached())
                                completeWithErrorAndUpdateState(new ModuleException(
                                        createStaticMessage("LLM couldn't select any tool to proceed forward. Reasoning: " + llmOutput.getReasoning()), REASONING_ERROR));
                            else
                                nextLoop();

                            return;
                        }

                        String toolInput = llmOutput.getToolInput();
                        String reasoning = llmOutput.getReasoning();
                        Tool toolExecutor = toolExecutors.get(toolToCall);

                        if (toolExecutor == null) {
                            // Like a blank choice, this counts toward consecutive errors and
                            // retries with guidance until the limit is reached.
                            this.addToHistory("LLM selected tool '" + toolToCall
                                    + "' but it doesn't exist. Reevaluate and make sure to select a tool from the provided list");

                            if (maxConsecutiveErrorsReached())
                                completeWithErrorAndUpdateState(new ModuleException(
                                        createStaticMessage("LLM selected a tool that doesn't exist: " + toolToCall), REASONING_ERROR));
                            else
                                nextLoop();

                            return;
                        }

                        // Logged before execution so that in the history the selection and input
                        // precede the tool's output.
                        this.addToHistory(
                                "LLM selected tool " + toolToCall + ". Reasoning was: " + nullSafe(reasoning) + ".",
                                "Tool Input: " + toolInput);

                        ToolRequest toolRequest =
                                new ToolRequest(toolToCall, toolInput, reasoning, currentLoop, taskContext);

                        // Reached only for non-blank results. handleToolResponse returns false
                        // when an A2A agent has paused the run and success was already sent, so no
                        // further loop starts.
                        this.executeTool(toolExecutor, toolRequest, toolToCall, toolResponse -> {
                            try {
                                resetConsecutiveErrors();

                                if (handleToolResponse(taskContext, llmOutput, toolToCall, toolResponse)) {
                                    nextLoop();
                                }
                            } catch (Exception e) {
                                // An exception here marks the stored state failed before reporting
                                // it.
                                this.completeWithErrorAndUpdateState(e);
                            }
                        });
                    });
        } catch (Exception e) {
            // Catches synchronous failures while building the prompt or starting the LLM call.
            this.completionCallback.error(e);
        }
    }

    /**
     * Runs the tool asynchronously. An exception or a blank result adds guidance to the history
     * and retries via nextLoop until the consecutive-error limit, which ends in TOOL_ERROR. A
     * non-blank result goes to onSuccess.
     */
    private <T extends ToolResponse> void executeTool(Tool executor, ToolRequest toolRequest, String toolName,
                                                      Consumer<T> onSuccess) {
        executor
                .execute(toolRequest, this.extensionsClient)
                .whenComplete((toolResult, toolException) -> {
                    setMDC();
                    if (toolException != null) {
                        toolException = ExceptionUtils.unwrap(toolException);

                        this.addToHistory("Execution of tool " + toolName + " failed. Error message was: " + toolException.getMessage() +
                                " . Analyze the error and determine whether the tool input needs to be adjusted, or if a different tool can be used instead");

                        if (maxConsecutiveErrorsReached()) {
                            completionCallback.error(new ModuleException(
                                    "Error executing tool %s: %s".formatted(toolName, toolException.getMessage()), TOOL_ERROR, toolException));
                        } else
                            this.nextLoop();
                    } else {
                        // A blank result is handled like a failure and uses the same error
                        // counter.
                        if (StringUtils.isBlank(toolResult.getResult())) {
                            this.addToHistory("Execution of tool " + toolName +
                                    " came back with no result. Determine whether the tool input needs to be adjusted, or if a different tool can be used instead");

                            if (maxConsecutiveErrorsReached()) {
                                completionCallback.error(new ModuleException("Tool %s did not return any result".formatted(toolName),
                                        TOOL_ERROR));
                            } else
                                this.nextLoop();
                            return;
                        }
                        ((Consumer) onSuccess).accept(toolResult);
                    }
                });
    }

    /**
     * Returns whether the loop should continue. Only A2A responses can return false, when the
     * remote agent asks for input.
     */
    private boolean handleToolResponse(TaskContext taskContext,
                                       LLMOutput llmOutput,
                                       String toolName,
                                       ToolResponse toolResponse) {
        if (toolResponse.getToolType() == ToolType.A2A) {
            return handleA2AToolResponse(taskContext, toolName, llmOutput.getToolInput(), (A2AToolResponse) toolResponse);
        }
        handleStandardToolResponse(taskContext, llmOutput, toolName, toolResponse);
        return true;
    }

    /**
     * Marks the state failed with the exception message and persists it. Persistence errors are
     * only logged, and the finally block delivers the error even if updating the state throws.
     */
    private void completeWithErrorAndUpdateState(Exception exception) {
        try {
            this.taskContext.setCurrentState(new ConversationState(false, true, exception.getMessage()));
            safeUpsertTaskContext();
        } finally {
            completionCallback.error(exception);
        }
    }

    /**
     * Keeps the remote agent's task and context ids in the per-tool context so later calls
     * continue the same remote task. Returns false when the agent pauses the run.
     */
    private boolean handleA2AToolResponse(TaskContext taskContext,
                                          String toolName,
                                          String toolInput,
                                          A2AToolResponse toolResponse) {
        boolean inputRequired = toolResponse.isInputRequired();
        String toolOutput = toolResponse.getResult();

        AgentToolContext toolContext = taskContext.getAgentToolContext(toolName);

        // The agent's own task and context ids are kept, so the next message continues its task. Each is
        // only overwritten when the agent returns one, so an earlier id is kept otherwise.
        if (toolResponse.getTaskId() != null) {
            toolContext.setTaskId(toolResponse.getTaskId());
        }
        if (toolResponse.getContextId() != null) {
            toolContext.setContextId(toolResponse.getContextId());
        }

        this.addToolResponseToHistory(toolName, toolOutput);

        // The pause records the tool execution with an A2A_TOOL requester and persists it, so the
        // next start resumes through resumeHITLFromA2ATool. The agent's output is returned as the
        // result, with additionalInputNeeded set.
        if (inputRequired) {
            updateTaskContextForToolCall(taskContext, toolName, toolInput, toolOutput, true);
            safeUpsertTaskContext();

            completionCallback.success(Result.<Orchestration, Void>builder().output(new Orchestration(taskId,
                            contextId,
                            toolOutput,
                            false,
                            true,
                            currentLoop,
                            "Agent %s requires additional input to proceed".formatted(toolName)))
                    .build());
            return false;
        } else {
            // Recorded like any other tool call, so a later pause resumes with this call in its history.
            updateTaskContextForToolCall(taskContext, toolName, toolInput, toolOutput, false);
            return true;
        }
    }

    private void addToolResponseToHistory(String toolName, String toolOutput) {
        this.addToHistory("Executed tool " + toolName + ".", "Output was: " + toolOutput);
    }

    /**
     * The name and input are taken from the LLM output. On this path they equal toolName, because
     * the executor was looked up by that name.
     */
    private void handleStandardToolResponse(TaskContext taskContext, LLMOutput llmOutput, String toolName, ToolResponse toolResponse) {
        this.addToolResponseToHistory(toolName, toolResponse.getResult());
        updateTaskContextForToolCall(taskContext, llmOutput.getToolToCall(), llmOutput.getToolInput(), toolResponse.getResult(),
                false);
    }

    /**
     * Parts are joined with no separator, and the entry ends with a single newline unless its last
     * part already ends with one. The message is logged at info, extra parts at debug.
     */
    private void addToHistory(String message, String... additional) {
        LOGGER.info(message);
        conversationHistory.append(message);
        // Tracks only the last appended piece. Example: addToHistory("a", "b\n") appends "ab\n",
        // while addToHistory("a.") appends "a.\n".
        boolean endsWithNewLine = message.endsWith("\n");
        if (additional != null) {
            for (String s : additional) {
                LOGGER.debug(s);
                conversationHistory.append(s);
                endsWithNewLine = s.endsWith("\n");
            }
        }
        if (!endsWithNewLine) {
            conversationHistory.append('\n');
        }
    }

    /**
     * Resumes after the LLM asked for input: restores the stored history and reruns the stored
     * iteration number. Example: stored iteration 4 sets currentLoop to 3, and nextLoop then runs
     * iteration 4 again with a new Iteration entry.
     */
    private void resumeHITLByLLM() {
        this.conversationHistory = new StringBuilder(taskContext.getConversationHistory());
        this.currentLoop = taskContext.getCurrentIteration() - 1;

        LOGGER.info("Resuming the conversation from iteration {}", taskContext.getCurrentIteration());

        this.nextLoop();
    }

    /**
     * Resumes a paused remote agent. The current user prompt becomes the tool input, and the
     * agent's previous output becomes the reasoning. Once the agent stops asking for input, the
     * loop continues. If the tool is no longer configured, the exception propagates to start,
     * which reports it.
     */
    private void resumeHITLFromA2ATool() {
        this.conversationHistory = new StringBuilder(taskContext.getConversationHistory());
        Iteration lastIteration = this.taskContext.getLastIteration();
        ToolExecution waitingTool = lastIteration.getToolExecution();
        String waitingToolName = waitingTool.getName();
        String toolInput = this.promptBuilder.getUserPrompt();
        String reasoning = waitingTool.getOutput();

        Tool executor = this.toolExecutors.get(waitingToolName);

        if (executor == null) {
            throw new MuleRuntimeException(createStaticMessage(
                    "Could not find A2A agent config to resume the tool - " + waitingTool));
        }

        // The same minus-one adjustment as the LLM resume, so the next nextLoop call uses the
        // stored iteration number.
        this.currentLoop = this.taskContext.getCurrentIteration() - 1;

        ToolRequest toolRequest =
                new ToolRequest(waitingToolName, toolInput, reasoning, currentLoop, taskContext);

        this.executeTool(executor, toolRequest, waitingToolName, toolResult -> {
            try {
                // In this class only handleA2AToolResponse records an A2A_TOOL requester, so the
                // resumed tool is expected to return an A2AToolResponse.
                if (this.handleA2AToolResponse(this.taskContext, waitingToolName, toolInput,
                        (A2AToolResponse) toolResult)) {
                    this.nextLoop();
                }
            } catch (Exception e) {
                this.completionCallback.error(e);
            }
        });
    }

    /**
     * Loads the context once and caches it in the field, so later calls reuse the same instance.
     */
    private TaskContext getOrCreateTaskContext() throws ObjectStoreException {
        if (this.taskContext == null) {
            this.taskContext =
                    taskContextService.getOrCreate(this.taskId, this.contextId, this.configRef, this.taskContextStore);
        }

        return this.taskContext;
    }

    /**
     * Records the LLM as the requester along with its toolToCall value, clears the completed and
     * failed flags, and clears the iteration's tool execution. It persists right away; a store
     * failure is thrown so the caller reports an error instead of a pause.
     */
    private void updateTaskContextForHITLByLLM(TaskContext taskContext,
                                               Iteration iteration,
                                               LLMOutput response) throws ObjectStoreException {
        ConversationState conversationState = taskContext.getConversationState();

        conversationState.setAdditionalInputRequired(
                new AdditionalInputRequired(AdditionalInputRequired.RequesterType.LLM, response.getToolToCall()));

        conversationState.setCompleted(false);
        conversationState.setFailed(false);

        iteration.setLlmOutput(response);
        iteration.setToolExecution(null);

        taskContextService.upsertTaskContext(taskContext, this.configRef, this.taskContextStore);
    }

    /**
     * Failures are only logged, so the outcome already chosen is still reported to the caller.
     */
    private void safeUpsertTaskContext() {
        try {
            this.taskContextService.upsertTaskContext(this.taskContext, this.configRef, this.taskContextStore);
        } catch (Exception e) {
            LOGGER.error("Exception found updating TaskContext");
        }
    }

    /**
     * Attaches the execution to the last iteration and snapshots the current history into the
     * context. When a pause is requested, it also records the A2A requester. It does not persist;
     * the context is saved only when a caller upserts it.
     */
    private void updateTaskContextForToolCall(TaskContext taskContext,
                                              String toolName,
                                              String toolInput,
                                              String toolResponse,
                                              boolean requiresAdditionalInput) {
        ToolExecution toolExecution = new ToolExecution(toolName, toolInput, toolResponse);

        taskContext.getLastIteration().setToolExecution(toolExecution);

        if (requiresAdditionalInput) {
            ConversationState conversationState = taskContext.getConversationState();
            conversationState.setAdditionalInputRequired(
                    new AdditionalInputRequired(AdditionalInputRequired.RequesterType.A2A_TOOL, toolName));
            conversationState.setCompleted(false);
            conversationState.setFailed(false);
        }

        taskContext.setConversationHistory(this.conversationHistory.toString());
    }

    private void resetConsecutiveErrors() {
        this.consecutiveErrors = 0;
    }

    /**
     * Increments before comparing. Example: with a limit of 3, the first two errors return false
     * and the third returns true; with a limit of 0 or 1, the first error ends the run.
     */
    private boolean maxConsecutiveErrorsReached() {
        return ++this.consecutiveErrors >= maxConsecutiveErrors;
    }

    /**
     * MDC is thread-local, so it is set again on each thread that runs a step.
     */
    private void setMDC() {
        MDC.put(AGENT_MDC_KEY, this.configRef);
        MDC.put(ITERATION_MDC_KEY, String.valueOf(this.currentLoop));
        MDC.put(TASK_ID_MDC_KEY, this.taskId);
        MDC.put(CONTEXT_ID_MDC_KEY, this.contextId);
    }

    private String nullSafe(String value) {
        return value == null ? "" : value;
    }

    // Restores the MDC context captured at construction once the delegate has been completed.
    private class CompletionCallbackDecorator<T, A> implements CompletionCallback<T, A> {

        private final CompletionCallback<T, A> delegate;
        private final Map<String, String> originalMdcContext;

        public CompletionCallbackDecorator(CompletionCallback<T, A> delegate) {
            this.delegate = delegate;
            // The snapshot comes from the thread that built the Loop. It is applied to whichever
            // thread completes the callback, which may be a different one.
            this.originalMdcContext = MDC.getCopyOfContextMap();
        }

        @Override
        public void success(Result<T, A> result) {
            try {
                delegate.success(result);
            } finally {
                // Restoring in finally keeps the caller's MDC even when the delegate throws.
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
