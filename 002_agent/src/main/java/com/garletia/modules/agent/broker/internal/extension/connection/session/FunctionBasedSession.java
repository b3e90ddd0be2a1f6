/*
 * Runs the session in a mode where the model must always call a function. An extra
 * provide_structured_answer function is added to the tools, and the tool choice is set to
 * required. A final answer therefore arrives as that function's arguments, which onFunctionCall
 * parses into an LLMOutput, while any other function or custom call becomes a tool selection. A
 * plain text message from the model is treated as an error.
 */
package com.garletia.modules.agent.broker.internal.extension.connection.session;

import com.garletia.modules.agent.broker.internal.error.BrokerErrorTypes;
import com.garletia.modules.agent.broker.internal.extension.connection.openai.OpenAISettings;
import com.garletia.modules.agent.broker.internal.llm.LLMRequest;
import com.garletia.modules.agent.broker.internal.state.model.LLMOutput;
import com.garletia.modules.agent.broker.internal.state.model.ToolSelection;
import com.garletia.modules.agent.broker.internal.util.ToolUtils;
import com.openai.client.OpenAIClient;
import com.openai.models.responses.FunctionTool;
import com.openai.models.responses.ResponseCreateParams;
import com.openai.models.responses.ResponseFunctionToolCall;
import com.openai.models.responses.ResponseInputItem;
import com.openai.models.responses.ResponseOutputItem;
import com.openai.models.responses.ResponseOutputMessage;
import com.openai.models.responses.Tool;
import com.openai.models.responses.ToolChoiceOptions;

import io.a2a.util.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.mule.runtime.api.functional.Either;
import org.mule.runtime.extension.api.exception.ModuleException;

public class FunctionBasedSession extends BaseLLMSession {

  private static final String PROVIDE_STRUCTURED_ANSWER = "provide_structured_answer";
  /**
   * Its parameters are the LLMOutput schema from ToolUtils, so the arguments of a call to it can
   * be read straight into LLMOutput.
   */
  private static final Tool STRUCTURED_OUTPUT_FUNCTION =
      Tool.ofFunction(FunctionTool.builder()
          .name(PROVIDE_STRUCTURED_ANSWER)
          .description(
              "Provides an answer to the user's question, either when the goal is completed, has failed or additional input that cannot be obtained through any other function is required. This ensures the output is always a JSON structure")
          .strict(true)
          .parameters(FunctionTool.Parameters.builder()
              .putAllAdditionalProperties(ToolUtils.openAiLLMOutputSchema())
              .build())
          .build());

  /**
   * This method is static because it runs inside the super call, before the instance exists. The
   * caller's list is left unchanged; a copy with the answer function appended is passed on, so
   * both the base class's custom-tool check and the request see that function.
   */
  private static List<Tool> enhanceTools(List<Tool> tools) {
    ArrayList<Tool> enhanced = new ArrayList<>(tools.size() + 1);
    enhanced.addAll(tools);
    enhanced.add(STRUCTURED_OUTPUT_FUNCTION);
    return enhanced;
  }

  public FunctionBasedSession(OpenAIClient client,
                              LLMRequest llmRequest,
                              OpenAISettings settings,
                              List<Tool> tools) {
    super(client, llmRequest, settings, enhanceTools(tools));
  }

  @Override
  protected CompletableFuture<Either<LLMOutput, ToolSelection>> doGetNext() {
    // Output items are read in order. Reasoning items are recorded and reading continues, while
    // the first function or custom call returns its result, so any later items are ignored. A
    // message is added to the history before the error is thrown, and a response with none of
    // these items is also an error.
    return client.async().responses().create(builder.build())
        .thenApply(response -> {
          for (ResponseOutputItem item : response.output()) {
            if (item.isReasoning()) {
              onReasoningItem(item.asReasoning());
            } else if (item.isFunctionCall()) {
              return onFunctionCall(item.asFunctionCall());
            } else if (item.isCustomToolCall()) {
              return onCustomCall(item.asCustomToolCall());
            } else if (item.isMessage()) {
              final ResponseOutputMessage message = item.asMessage();
              inputs.add(ResponseInputItem.ofResponseOutputMessage(message));
              throw new ModuleException("LLM returned a message but a function call was expected",
                  BrokerErrorTypes.LLM_ERROR);
            }
          }
          throw new ModuleException("LLM didn't provide a valid response",
              BrokerErrorTypes.LLM_ERROR);
        });
  }

  @Override
  protected Either<LLMOutput, ToolSelection> onFunctionCall(ResponseFunctionToolCall toolCall) {
    // The base method has already recorded the call in the history and always returns a right.
    // That right is turned into a left only when the call targets the answer function. For
    // example, a call named provide_structured_answer with arguments that fit the schema becomes
    // an LLMOutput carrying the current reasoning and, if present, the call's id. Any failure
    // while parsing becomes an LLM_ERROR.
    return super.onFunctionCall(toolCall)
        .reduce(
            Either::left,
            r -> {
              // We need to split the payload to send either an LLMOutput result or a ToolSelection. This is achieved by
              // providing a Function that accepts an LLMOutput result
              if (PROVIDE_STRUCTURED_ANSWER.equals(r.getToolId())) {
                try {
                  final LLMOutput output = Utils.OBJECT_MAPPER.readValue(r.getInput(), LLMOutput.class);
                  output.setInternalReasoning(r.getInternalReasoning());
                  toolCall.id().ifPresent(output::setId);
                  return Either.left(output);
                } catch (Exception e) {
                  throw new ModuleException("Could not deserialize LLM output from JSON response",
                      BrokerErrorTypes.LLM_ERROR, e);
                }
              }
              return Either.right(r);
            });
  }

  @Override
  protected ResponseCreateParams.Builder newRequestBuilder() {
    // Required tool choice means every response is expected to hold a function call, which is what
    // doGetNext relies on.
    return super.newRequestBuilder().toolChoice(ToolChoiceOptions.REQUIRED);
  }


}
