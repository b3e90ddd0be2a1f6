/*
 * Keeps the conversation for one agent request as a list of OpenAI Responses API input items and
 * sends it through a single request builder. Stored iterations are replayed into that list by
 * addIteration and addToolResponse. Live model output is appended by the onReasoningItem,
 * onFunctionCall and onCustomCall hooks, which subclasses call while reading a response. getNext
 * copies the whole list into the builder before each call to the subclass's doGetNext, so every
 * request carries the full history. The builder is created once in the constructor from the
 * settings, the tools and a system prompt that embeds the request's instructions.
 */
package com.garletia.modules.agent.broker.internal.extension.connection.session;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.garletia.modules.agent.broker.internal.error.BrokerErrorTypes;
import com.garletia.modules.agent.broker.internal.extension.connection.LLMClient;
import com.garletia.modules.agent.broker.internal.extension.connection.openai.OpenAISettings;
import com.garletia.modules.agent.broker.internal.llm.LLMRequest;
import com.garletia.modules.agent.broker.internal.state.model.HasInternalReasoning;
import com.garletia.modules.agent.broker.internal.state.model.InternalReasoning;
import com.garletia.modules.agent.broker.internal.state.model.Iteration;
import com.garletia.modules.agent.broker.internal.state.model.LLMOutput;
import com.garletia.modules.agent.broker.internal.state.model.ToolSelection;
import com.garletia.modules.agent.broker.internal.tool.ToolResponse;
import com.garletia.modules.agent.broker.internal.tool.ToolType;
import com.openai.client.OpenAIClient;
import com.openai.core.JsonString;
import com.openai.models.Reasoning;
import com.openai.models.ReasoningEffort;
import com.openai.models.responses.ResponseCreateParams;
import com.openai.models.responses.ResponseCustomToolCall;
import com.openai.models.responses.ResponseCustomToolCallOutput;
import com.openai.models.responses.ResponseFunctionToolCall;
import com.openai.models.responses.ResponseIncludable;
import com.openai.models.responses.ResponseInputItem;
import com.openai.models.responses.ResponseOutputMessage;
import com.openai.models.responses.ResponseOutputText;
import com.openai.models.responses.ResponseReasoningItem;
import com.openai.models.responses.Tool;

import io.a2a.util.Utils;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import org.mule.runtime.api.functional.Either;
import org.mule.runtime.extension.api.exception.ModuleException;

public abstract class BaseLLMSession implements LLMClient.LLMSession {

  private final LLMRequest llmRequest;
  private final OpenAISettings settings;
  private final List<Tool> tools;
  protected final ResponseCreateParams.Builder builder;
  /**
   * Ordered history sent as the request input. Items are only ever appended, and their order is
   * the order the model sees.
   */
  protected final List<ResponseInputItem> inputs = new LinkedList<>();
  protected final OpenAIClient client;
  /**
   * Reasoning from the latest item read by onReasoningItem. It is attached to every later
   * selection or answer from this session until another reasoning item replaces it, and it is
   * never cleared.
   */
  protected InternalReasoning internalReasoning;

  public BaseLLMSession(OpenAIClient client, LLMRequest llmRequest, OpenAISettings settings, List<Tool> tools) {
    this.client = client;
    this.llmRequest = llmRequest;
    this.settings = settings;
    this.tools = tools;
    // This call must stay after the three assignments above, because newRequestBuilder reads
    // llmRequest, settings and tools. Subclasses override it, so an override runs before the
    // subclass's own constructor body.
    this.builder = newRequestBuilder();
  }

  @Override
  public void addIteration(Iteration iteration) {
    if (iteration.getUserPrompt() != null) {
      inputs.add(ResponseInputItem.ofMessage(ResponseInputItem.Message.builder()
          .role(ResponseInputItem.Message.Role.USER)
          .addInputTextContent(iteration.getUserPrompt())
          .build()));
    }
    ToolSelection toolSelection = iteration.getToolSelection();
    if (toolSelection != null) {
      addInternalReasoning(toolSelection);
      // A2A agents are custom tools, so their selections are replayed as custom tool calls, like
      // their outputs.
      if (isCustomTool(toolSelection.getToolId())) {
        inputs.add(ResponseInputItem.ofCustomToolCall(ResponseCustomToolCall.builder()
            .callId(toolSelection.getSelectionId())
            .input(toolSelection.getInput())
            .name(toolSelection.getToolId())
            .build()));
      } else {
        // Any tool id that does not name a custom tool, including one missing from the tool list,
        // is replayed as a function call with the input as its arguments.
        inputs.add(ResponseInputItem.ofFunctionCall(ResponseFunctionToolCall.builder()
            .callId(toolSelection.getSelectionId())
            .arguments(toolSelection.getInput())
            .name(toolSelection.getToolId())
            .build()));
      }
    }
    ToolResponse toolResponse = iteration.getToolResponse();
    addToolResponse(toolResponse);

    LLMOutput llmOutput = iteration.getLlmOutput();
    if (llmOutput != null) {
      addInternalReasoning(llmOutput);
      try {
        // The whole LLMOutput is serialized as the JSON text of an assistant message, so the model
        // sees earlier answers in LLMOutput's JSON form.
        inputs.add(ResponseInputItem.ofResponseOutputMessage(
            ResponseOutputMessage.builder()
                .id(llmOutput.getId())
                .role(JsonString.of("assistant"))
                .status(ResponseOutputMessage.Status.COMPLETED)
                .addContent(ResponseOutputText.builder()
                    .text(Utils.OBJECT_MAPPER.writeValueAsString(llmOutput))
                    .annotations(List.of())
                    .build())
                .build()));
      } catch (JsonProcessingException e) {
        throw new ModuleException("Exception serializing response output", BrokerErrorTypes.LLM_ERROR, e);
      }
    }
  }

  @Override
  public void addToolResponse(ToolResponse toolResponse) {
    // A null response adds nothing, and tool types other than MCP and A2A are skipped. The call id
    // is taken from the response's selection, so the output pairs with the call item added for
    // that selection.
    if (toolResponse != null) {
      if (toolResponse.getToolType() == ToolType.MCP) {
        inputs.add(ResponseInputItem.ofFunctionCallOutput(ResponseInputItem.FunctionCallOutput.builder()
            .outputAsJson(toolResponse.getResult())
            .callId(toolResponse.getSelection().getSelectionId())
            .status(ResponseInputItem.FunctionCallOutput.Status.COMPLETED)
            .build()));
      } else if (toolResponse.getToolType() == ToolType.A2A) {
        inputs.add(ResponseInputItem.ofCustomToolCallOutput(ResponseCustomToolCallOutput.builder()
            .output(toolResponse.getResult())
            .callId(toolResponse.getSelection().getSelectionId())
            .build()));
      }
    }
  }

  /**
   * Scans the tool list on every call. A tool matches only if it is a custom tool whose name
   * equals the id exactly, so a function tool with the same name does not match.
   */
  private boolean isCustomTool(String toolId) {
    return tools.stream().anyMatch(tool -> tool.isCustom() && tool.asCustom().name().equals(toolId));
  }

  private void addInternalReasoning(HasInternalReasoning reasoned) {
    // A null holder, or a holder without reasoning, adds nothing.
    InternalReasoning internalReasoning = reasoned != null ? reasoned.getInternalReasoning() : null;
    if (internalReasoning != null) {
      // Only the id and the encrypted content are replayed; the summary is left empty.
      inputs.add(ResponseInputItem.ofReasoning(
          ResponseReasoningItem.builder()
              .id(internalReasoning.getId())
              .encryptedContent(internalReasoning.getReasoning())
              .summary(List.of())
              .build()));
    }
  }

  /**
   * Each subclass sends the builder's request and turns the response into either a final answer
   * (left) or a tool selection (right). It runs only after getNext has set the inputs.
   */
  protected abstract CompletableFuture<Either<LLMOutput, ToolSelection>> doGetNext();

  @Override
  public final CompletableFuture<Either<LLMOutput, ToolSelection>> getNext() {
    // The builder's input is rewritten with the current list on every call, so history appended
    // since the last call, such as tool results, is included.
    builder.inputOfResponse(inputs);
    return doGetNext();
  }

  protected Either<LLMOutput, ToolSelection> onCustomCall(ResponseCustomToolCall toolCall) {
    inputs.add(ResponseInputItem.ofCustomToolCall(toolCall));
    // The call is recorded in the history before it is returned, so the tool output that
    // addToolResponse adds later follows its call.
    return Either.right(new ToolSelection(toolCall.callId(), toolCall.name(), toolCall.input(), internalReasoning));
  }

  protected Either<LLMOutput, ToolSelection> onFunctionCall(ResponseFunctionToolCall toolCall) {
    inputs.add(ResponseInputItem.ofFunctionCall(toolCall));
    return Either.right(
        new ToolSelection(toolCall.callId(), toolCall.name(), toolCall.arguments(), internalReasoning));
  }

  protected void onReasoningItem(ResponseReasoningItem reasoningItem) {
    inputs.add(ResponseInputItem.ofReasoning(reasoningItem));
    // A reasoning item without encrypted content is kept with an empty reasoning string.
    internalReasoning = new InternalReasoning(reasoningItem.id(), reasoningItem.encryptedContent().orElse(""));
  }

  @Override
  public LLMRequest getInitialRequest() {
    return llmRequest;
  }

  protected ResponseCreateParams.Builder newRequestBuilder() {
    // parallelToolCalls(false) limits each response to a single tool call. store(false) means the
    // API does not keep the response, which is why the full input list and the encrypted reasoning
    // are resent each time. The effort is the enum constant's name in lower case, so a constant
    // named HIGH is sent as high. The model name is also sent in the X-ANYPOINT-MODEL header.
    return ResponseCreateParams.builder()
        .instructions(buildSystemPrompt(llmRequest))
        .model(settings.getModelName())
        .parallelToolCalls(false)
        .store(false)
        .reasoning(Reasoning.builder()
            .effort(ReasoningEffort.of(settings.getReasoningEffort().name().toLowerCase()))
            .build())
        .include(List.of(ResponseIncludable.REASONING_ENCRYPTED_CONTENT))
        .tools(tools)
        .additionalHeaders(Map.of("X-ANYPOINT-MODEL", List.of(settings.getModelName())));
  }

  /**
   * Places the request's instructions, as given, between a fixed preamble with a decomposition
   * example and a fixed set of execution rules.
   */
  private String buildSystemPrompt(LLMRequest llmRequest) {
    final StringBuilder systemPrompt = new StringBuilder();
    systemPrompt.append("""
        You are a task decomposition expert that analyzes user requests, identifies required sub-tasks, selects appropriate tools, and synthesizes final answers.

        1. **Decompose** the query into atomic sub-tasks
        2. **Match** each sub-task to the appropriate tool below
        3. **Execute** tools in optimal sequence
        4. **Synthesize** results into final response

        Here is an Example of how to break down a user prompt
        **User Query:** 'Analyze Q2 earnings for Tesla and compare to Ford in EUR'
        **Sub-tasks:**
        1. Get Tesla financials (USD) \u00e2\u0086\u0092 Financial Summary Tool
        2. Get Ford financials (USD) \u00e2\u0086\u0092 Financial Summary Tool
        3. Convert USD figures to EUR \u00e2\u0086\u0092 Currency Converter Tool
        4. Perform comparative analysis \u00e2\u0086\u0092 Built-in Analysis Module

        The User's instructions section contains directives *YOU MUST* follow when deciding which action to take next.

        ### User's instructions

        """).append(llmRequest.getInstructions()).append("""
        ### Instructions for executing steps, selecting tools and generating output

        - Execute the list of steps in order. For each step, determine if invoking a tool is necessary
        - When you reach a step that requires a tool, look at the available tools and conversation history to determine the *single best tool* to call next.

        ### Constraints

        - Use the conversation history to avoid redundant tool calls and to track progress toward the goal.
        """);
    return systemPrompt.toString();
  }

}
