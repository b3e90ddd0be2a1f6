/*
 * Shared base for LLM sessions: it holds the request and model name, adds per-call headers, and
 * then hands each fetch to a subclass. getNext is final, so every call carries the model header
 * and the current remote trace context, and subclasses implement only doGetNext. buildSystemPrompt
 * calls six protected section builders in a fixed order, each appending to one StringBuilder, so a
 * subclass can override any section without changing the sequence.
 */
package com.garletia.modules.agent.broker.internal.extension.connection;

import com.garletia.modules.agent.broker.internal.llm.LLMRequest;
import com.garletia.modules.agent.broker.internal.state.model.LLMOutput;
import com.garletia.modules.agent.broker.internal.state.model.ToolSelection;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import org.mule.runtime.api.functional.Either;

public abstract class BaseLLMSession implements LLMClient.LLMSession {
    protected final String modelName;

    protected final LLMRequest llmRequest;

    public BaseLLMSession(LLMRequest llmRequest, String modelName) {
        this.llmRequest = llmRequest;
        this.modelName = modelName;
    }

    @Override
    public final CompletableFuture<Either<LLMOutput, ToolSelection>> getNext() {
        // A fresh map is built for each call, so headers never carry over between calls; the model
        // header goes in first, so a trace entry with the same key would replace it.
        HashMap<String, String> additionalHeaders = new HashMap<>();
        additionalHeaders.put("X-ANYPOINT-MODEL", modelName);
        additionalHeaders.putAll(llmRequest.getTraceContextManager().getRemoteTraceContextMap());
        return doGetNext(additionalHeaders);
    }

    /**
     * The subclass makes the real model call and sends these headers; the result is either an
     * LLMOutput or a ToolSelection.
     */
    protected abstract CompletableFuture<Either<LLMOutput, ToolSelection>> doGetNext(Map<String, String> additionalHeaders);

    @Override
    public final LLMRequest getInitialRequest() {
        return llmRequest;
    }

    /**
     * Section order is intro, process steps, example, user instructions, tool guidance,
     * constraints; each section ends with a blank line except constraints, which ends with one
     * newline.
     */
    protected String buildSystemPrompt(LLMRequest request) {
        StringBuilder prompt = new StringBuilder();
        addPromptIntro(prompt);
        addPromptProcessSteps(prompt);
        addPromptExample(prompt);
        addUserInstructionsSection(prompt, request);
        addToolExecutionGuidance(prompt);
        addConstraints(prompt);
        return prompt.toString();
    }

    protected void addPromptIntro(StringBuilder prompt) {
        // The trailing backslashes join the three source lines into one sentence, and the blank
        // line separates it from the next section.
        prompt.append("""
                You are a task decomposition expert that analyzes user requests, \
                identifies required sub-tasks, selects appropriate tools, and \
                synthesizes final answers.

                """);
    }

    protected void addPromptProcessSteps(StringBuilder prompt) {
        prompt.append("""
                1. **Decompose** the query into atomic sub-tasks
                2. **Match** each sub-task to the appropriate tool below
                3. **Execute** tools in optimal sequence
                4. **Synthesize** results into final response

                """);
    }

    protected void addPromptExample(StringBuilder prompt) {
        prompt.append("""
                Here is an Example of how to break down a user prompt
                **User Query:** 'Analyze Q2 earnings for Tesla and compare to Ford in EUR'
                **Sub-tasks:**
                1. Get Tesla financials (USD) \u00e2\u0086\u0092 Financial Summary Tool
                2. Get Ford financials (USD) \u00e2\u0086\u0092 Financial Summary Tool
                3. Convert USD figures to EUR \u00e2\u0086\u0092 Currency Converter Tool
                4. Perform comparative analysis \u00e2\u0086\u0092 Built-in Analysis Module

                """);
    }

    /**
     * The request's instructions go in verbatim between the heading and two newlines; a null value
     * would be appended as the text null by StringBuilder.
     */
    protected void addUserInstructionsSection(StringBuilder prompt, LLMRequest request) {
        prompt.append("""
                The User's instructions section contains directives *YOU MUST* follow when deciding which action to take next.

                ### User's instructions

                """);
        prompt.append(request.getInstructions());
        prompt.append("\n\n");
    }

    protected void addToolExecutionGuidance(StringBuilder prompt) {
        prompt.append("""
                ### Instructions for executing steps, selecting tools and generating output

                - Execute the list of steps in order. For each step, determine if invoking a tool is necessary
                - When you reach a step that requires a tool, look at the available tools and conversation history to determine the *single best tool* to call next.

                """);
    }

    protected void addConstraints(StringBuilder prompt) {
        prompt.append("""
                ### Constraints

                - Use the conversation history to avoid redundant tool calls and to track progress toward the goal.
                """);
    }
}
