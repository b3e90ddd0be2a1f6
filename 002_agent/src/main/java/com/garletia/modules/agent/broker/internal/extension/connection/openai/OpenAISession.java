/*
 * Runs one agent conversation against the OpenAI Responses API. It keeps the whole transcript as a
 * growing list of input items and sends that list again on every call, because the request sets
 * store to false. addIteration and addToolResponse replay saved history into the list. doGetNext
 * sends the list and turns the first tool call or message in the reply into a final output or a
 * tool selection, and it appends what the model produced so the next call sees it. The one request
 * builder is built once and reused, and its input is set again on each call.
 */
package com.garletia.modules.agent.broker.internal.extension.connection.openai;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.garletia.modules.agent.broker.internal.error.BrokerErrorTypes;
import com.garletia.modules.agent.broker.internal.extension.connection.BaseLLMSession;
import com.garletia.modules.agent.broker.internal.llm.LLMRequest;
import com.garletia.modules.agent.broker.internal.state.model.HasInternalReasoning;
import com.garletia.modules.agent.broker.internal.state.model.InternalReasoning;
import com.garletia.modules.agent.broker.internal.state.model.Iteration;
import com.garletia.modules.agent.broker.internal.state.model.LLMOutput;
import com.garletia.modules.agent.broker.internal.state.model.ToolSelection;
import com.garletia.modules.agent.broker.internal.tool.ToolResponse;
import com.garletia.modules.agent.broker.internal.tool.ToolType;
import com.openai.core.JsonString;
import com.openai.core.http.Headers;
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
import com.openai.models.responses.StructuredResponseCreateParams;
import com.openai.models.responses.StructuredResponseOutputItem;
import com.openai.models.responses.StructuredResponseOutputMessage;
import com.openai.models.responses.Tool;

import io.a2a.util.Utils;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import org.mule.runtime.api.functional.Either;
import org.mule.runtime.extension.api.exception.ModuleException;

public class OpenAISession extends BaseLLMSession {

  private final OpenAISettings settings;
  private final List<Tool> tools;
  /**
   * Built once in the constructor with the fixed request options. Each call to doGetNext only
   * changes its input and headers.
   */
  private final StructuredResponseCreateParams.Builder<LLMOutput> builder;
  /**
   * The ordered conversation history. Each tool call must come before the output that carries the
   * same call id, or the API cannot pair them. It is also changed from inside the async callback.
   */
  private final List<ResponseInputItem> inputs = new LinkedList<>();
  private final com.openai.client.OpenAIClient client;
  /**
   * Reasoning from the current response only. It is attached to whatever doGetNext returns and is
   * copied into later iterations through that result.
   */
  private InternalReasoning internalReasoning;

  public OpenAISession(com.openai.client.OpenAIClient client, LLMRequest llmRequest, OpenAISettings settings,
                       List<Tool> tools) {
    super(llmRequest, settings.getModelName());
    this.client = client;
    this.settings = settings;
    this.tools = tools;
    this.builder = newRequestBuilder();
  }

  @Override
  protected CompletableFuture<Either<LLMOutput, ToolSelection>> doGetNext(Map<String, String> additionalHeaders) {
    // Cleared first so reasoning from a previous turn is never attached to this turn's result.
    internalReasoning = null;
    builder.inputOfResponse(inputs);
    Headers.Builder headers = Headers.builder();
    // Each extra header is copied into an SDK header set for this request.
    additionalHeaders.forEach(headers::put);
    builder.additionalHeaders(headers.build());
    return client.async().responses().create(builder.build())
        .thenApply(response -> {
          // Items are read in order. Reasoning items are recorded and skipped, and the first
          // function call, custom call or message ends the loop. Items after that are neither kept
          // in the history nor returned.
          for (StructuredResponseOutputItem<LLMOutput> item : response.output()) {
            if (item.isReasoning()) {
              onReasoningItem(item.asReasoning());
              continue;
            }

            if (item.isFunctionCall()) {
              return onFunctionCall(item.asFunctionCall());
            }

            if (item.isCustomToolCall()) {
              return onCustomCall(item.asCustomToolCall());
            }

            if (item.isMessage()) {
              StructuredResponseOutputMessage<LLMOutput> message = item.asMessage();

              // The raw assistant message is kept so the next request includes this turn.
              inputs.add(ResponseInputItem.ofResponseOutputMessage(message.rawMessage()));

              // The SDK has already parsed the message text into LLMOutput. If the message holds
              // only other content kinds, there is no output text and this throws.
              LLMOutput llmOutput = message.content().stream().flatMap(content -> content.outputText().stream())
                  .findFirst().orElseThrow(() -> new ModuleException("LLM provided wrong response format",
                                                                     BrokerErrorTypes.REASONING_ERROR));

              llmOutput.setInternalReasoning(internalReasoning);
              // The message id is kept on the output so addIteration can rebuild this message with
              // the same id later.
              llmOutput.setId(message.rawMessage().id());
              return Either.left(llmOutput);
            }
          }
          // Reached when the output is empty, holds only reasoning items, or holds only item kinds
          // not handled above.
          throw new ModuleException("LLM didn't provide a valid response", BrokerErrorTypes.REASONING_ERROR);
        });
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
      // Reasoning goes before the call it led to, as it did in the original response.
      addInternalReasoning(toolSelection);
      // The callId must equal the selection id so the later tool output pairs with this call. A2A agents
      // are custom tools, so their selections are replayed as custom tool calls, like their outputs.
      if (isCustomTool(toolSelection.getToolId())) {
        inputs.add(ResponseInputItem.ofCustomToolCall(ResponseCustomToolCall.builder()
                                                          .callId(toolSelection.getSelectionId())
                                                          .input(toolSelection.getInput())
                                                          .name(toolSelection.getToolId())
                                                          .build()));
      } else {
        inputs.add(ResponseInputItem.ofFunctionCall(ResponseFunctionToolCall.builder()
                                                        .callId(toolSelection.getSelectionId())
                                                        .arguments(toolSelection.getInput())
                                                        .name(toolSelection.getToolId())
                                                        .build()));
      }
    }

    // A null response adds nothing, so iterations without a tool run are handled here too.
    addToolResponse(iteration.getToolResponse());

    LLMOutput llmOutput = iteration.getLlmOutput();

    if (llmOutput != null) {
      addInternalReasoning(llmOutput);
      try {
        // The output is serialized back to JSON as the message text, matching the structured
        // format the model produced. The message is marked completed with no annotations.
        inputs.add(ResponseInputItem.ofResponseOutputMessage(ResponseOutputMessage.builder()
                                                                 .id(llmOutput.getId())
                                                                 .role(JsonString.of("assistant"))
                                                                 .status(ResponseOutputMessage.Status.COMPLETED)
                                                                 .addContent(ResponseOutputText.builder()
                                                                                 .text(
                                                                                     Utils.OBJECT_MAPPER.writeValueAsString(
                                                                                         llmOutput))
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
    if (toolResponse != null) {
      if (toolResponse.getToolType() == ToolType.MCP) {
        inputs.add(ResponseInputItem.ofFunctionCallOutput(ResponseInputItem.FunctionCallOutput.builder()
                                                              .output(toolResponse.getResult())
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

  private boolean isCustomTool(String toolId) {
    // Does a linear scan over the registered tools and matches only custom tools by name.
    return tools.stream().anyMatch(tool -> tool.isCustom() && tool.asCustom().name().equals(toolId));
  }

  private void addInternalReasoning(HasInternalReasoning reasoned) {
    // Accepts null. Nothing is added when there is no reasoning to replay.
    InternalReasoning internalReasoning = reasoned != null ? reasoned.getInternalReasoning() : null;
    if (internalReasoning != null) {
      // Sends the encrypted content back because, with storing off, the server holds no copy of
      // earlier reasoning. The summary is sent empty.
      inputs.add(ResponseInputItem.ofReasoning(ResponseReasoningItem.builder()
                                                   .id(internalReasoning.getId())
                                                   .encryptedContent(internalReasoning.getReasoning())
                                                   .summary(List.of())
                                                   .build()));
    }
  }

  private Either<LLMOutput, ToolSelection> onCustomCall(ResponseCustomToolCall toolCall) {
    // The call is added to the history before the selection is returned, so a later custom tool
    // output has a matching call.
    inputs.add(ResponseInputItem.ofCustomToolCall(toolCall));
    // The call id becomes the selection id. addToolResponse and addIteration later reuse it as the
    // call id.
    return Either.right(new ToolSelection(toolCall.callId(),
                                          toolCall.name(),
                                          toolCall.input(),
                                          internalReasoning));
  }

  private Either<LLMOutput, ToolSelection> onFunctionCall(ResponseFunctionToolCall toolCall) {
    // Same pairing rule as custom calls. The function call item stays in the history ahead of its
    // output.
    inputs.add(ResponseInputItem.ofFunctionCall(toolCall));
    return Either.right(new ToolSelection(toolCall.callId(),
                                          toolCall.name(),
                                          toolCall.arguments(),
                                          internalReasoning));
  }

  private void onReasoningItem(ResponseReasoningItem reasoningItem) {
    inputs.add(ResponseInputItem.ofReasoning(reasoningItem));
    // A missing encrypted content falls back to an empty string. The id is kept so the item can be
    // rebuilt by addInternalReasoning.
    internalReasoning = new InternalReasoning(reasoningItem.id(), reasoningItem.encryptedContent().orElse(""));
  }

  private StructuredResponseCreateParams.Builder<LLMOutput> newRequestBuilder() {
    // text(LLMOutput.class) makes the SDK request structured output for that type and parse
    // message text into it. Parallel tool calls are off, storing is off, and encrypted reasoning
    // is requested so it can be replayed.
    final StructuredResponseCreateParams.Builder<LLMOutput> builder = ResponseCreateParams.builder()
        .text(LLMOutput.class)
        .instructions(buildSystemPrompt(llmRequest))
        .model(settings.getModelName())
        .parallelToolCalls(false)
        .store(false)
        .include(List.of(ResponseIncludable.REASONING_ENCRYPTED_CONTENT))
        .tools(tools);

    // Each optional setting is applied only when it is present. Otherwise the API default applies.
    if (settings.getReasoningEffort() != null) {
      // The enum constant name is lowercased, so a constant named HIGH would be sent as "high".
      builder.reasoning(Reasoning.builder().effort(ReasoningEffort.of(settings.getReasoningEffort().name().toLowerCase()))
                            .build());
    }

    if (settings.getTemperature() != null) {
      builder.temperature(settings.getTemperature());
    }

    if (settings.getTopLogprobs() != null) {
      builder.topLogprobs(settings.getTopLogprobs());
    }

    if (settings.getTopP() != null) {
      builder.topP(settings.getTopP());
    }

    if (settings.getMaxOutputTokens() != null) {
      builder.maxOutputTokens(settings.getMaxOutputTokens());
    }

    return builder;
  }

}
