/*
 * Runs the session with the model's text output bound to LLMOutput as a structured format, while
 * tools stay available. A tool call becomes a tool selection through the base hooks, and an
 * assistant message is read as a typed LLMOutput answer.
 */
package com.garletia.modules.agent.broker.internal.extension.connection.session;

import com.garletia.modules.agent.broker.internal.error.BrokerErrorTypes;
import com.garletia.modules.agent.broker.internal.extension.connection.openai.OpenAISettings;
import com.garletia.modules.agent.broker.internal.llm.LLMRequest;
import com.garletia.modules.agent.broker.internal.state.model.LLMOutput;
import com.garletia.modules.agent.broker.internal.state.model.ToolSelection;
import com.openai.client.OpenAIClient;
import com.openai.models.responses.ResponseCreateParams;
import com.openai.models.responses.ResponseInputItem;
import com.openai.models.responses.StructuredResponseCreateParams;
import com.openai.models.responses.StructuredResponseOutputItem;
import com.openai.models.responses.StructuredResponseOutputMessage;
import com.openai.models.responses.Tool;

import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.mule.runtime.api.functional.Either;
import org.mule.runtime.extension.api.exception.ModuleException;

public class StructuredResponseSession extends BaseLLMSession {

  /**
   * This field is set from inside the base constructor through newRequestBuilder. It has no
   * initializer, so this class's own field initialization does not overwrite that value.
   */
  private StructuredResponseCreateParams.Builder<LLMOutput> structuredBuilder;

  public StructuredResponseSession(OpenAIClient client,
      LLMRequest llmRequest,
      OpenAISettings settings,
      List<Tool> tools) {
    super(client, llmRequest, settings, tools);
  }

  @Override
  protected ResponseCreateParams.Builder newRequestBuilder() {
    final ResponseCreateParams.Builder builder = super.newRequestBuilder();
    // structuredBuilder is obtained from the builder that the base class keeps, which is the one
    // getNext fills with the inputs before doGetNext builds from this field.
    structuredBuilder = builder.text(LLMOutput.class);
    return builder;
  }

  @Override
  protected CompletableFuture<Either<LLMOutput, ToolSelection>> doGetNext() {
    return client.async().responses().create(structuredBuilder.build()).thenApply(response -> {
      for (StructuredResponseOutputItem<LLMOutput> item : response.output()) {
        if (item.isReasoning()) {
          onReasoningItem(item.asReasoning());
        } else if (item.isFunctionCall()) {
          return onFunctionCall(item.asFunctionCall());
        } else if (item.isCustomToolCall()) {
          return onCustomCall(item.asCustomToolCall());
        } else if (item.isMessage()) {
          final StructuredResponseOutputMessage<LLMOutput> message = item.asMessage();
          // The raw message is kept in the history before parsing, so it stays there even if no
          // typed output is found.
          inputs.add(ResponseInputItem.ofResponseOutputMessage(message.rawMessage()));
          // Takes the first parsed output text across all content parts. A message with no parsed
          // text is a REASONING_ERROR.
          final LLMOutput output = message.content().stream()
              .flatMap(content -> content.outputText().stream())
              .findFirst()
              .orElseThrow(() -> new ModuleException("LLM provided wrong response format", BrokerErrorTypes.REASONING_ERROR));
          output.setInternalReasoning(internalReasoning);
          // The answer takes the message's id and the session's latest reasoning.
          output.setId(message.rawMessage().id());
          return Either.left(output);
        }
      }
      // A response with no reasoning, call or message item is an error, and reasoning items alone
      // do not count as an answer.
      throw new ModuleException("LLM didn't provide a valid response", BrokerErrorTypes.REASONING_ERROR);
    });
  }

}
