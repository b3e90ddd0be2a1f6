/*
 * Runs a multi-turn Gemini function-calling exchange. Every request resends the whole contents
 * list, along with the user tools and one extra structured-answer function, and each reply becomes
 * either a final LLMOutput (left) or a ToolSelection (right). doGetNext appends the model parts it
 * reads. addIteration and addToolResponse replay prompts, reasoning text, function calls and tool
 * results into the same list, so its order is the conversation order sent on the next call.
 */
package com.garletia.modules.agent.broker.internal.extension.connection.gemini;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.genai.Client;
import com.google.genai.types.Candidate;
import com.google.genai.types.Content;
import com.google.genai.types.FunctionCall;
import com.google.genai.types.FunctionDeclaration;
import com.google.genai.types.FunctionResponse;
import com.google.genai.types.GenerateContentConfig;
import com.google.genai.types.GenerateContentResponse;
import com.google.genai.types.HttpOptions;
import com.google.genai.types.Part;
import com.google.genai.types.Schema;
import com.google.genai.types.ThinkingConfig;
import com.google.genai.types.Tool;
import com.garletia.modules.agent.broker.internal.error.BrokerErrorTypes;
import com.garletia.modules.agent.broker.internal.extension.connection.BaseLLMSession;
import com.garletia.modules.agent.broker.internal.llm.LLMRequest;
import com.garletia.modules.agent.broker.internal.state.model.HasInternalReasoning;
import com.garletia.modules.agent.broker.internal.state.model.InternalReasoning;
import com.garletia.modules.agent.broker.internal.state.model.Iteration;
import com.garletia.modules.agent.broker.internal.state.model.LLMOutput;
import com.garletia.modules.agent.broker.internal.state.model.ToolSelection;
import com.garletia.modules.agent.broker.internal.tool.ToolResponse;
import com.garletia.modules.agent.broker.internal.util.ToolUtils;

import io.a2a.util.Utils;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import org.mule.runtime.api.functional.Either;
import org.mule.runtime.extension.api.exception.ModuleException;

/**
 * Gemini provider implementation
 * <p>
 * it maintains all intermediate messages exchange in addIteration and doGetNext
 * to pass as content in each getNext exchange
 **/
public class GeminiSession extends BaseLLMSession {

  private Client client;
  private final GeminiSettings settings;
  /**
   * Conversation history sent with each request. It starts empty in the constructor and is only
   * ever appended to here.
   */
  private List<Content> contents;
  private List<Tool> tools;
  /**
   * Tool names whose arguments travel as a single "prompt" string instead of a JSON object, both
   * when reading a function call and when replaying it.
   */
  private Set<String> a2aTools;

  /**
   * Serializes non-A2A tool arguments and turns an LLMOutput back into an argument map for replay.
   */
  private ObjectMapper objectMapper = new ObjectMapper();

  public static final String PROVIDE_STRUCTURED_ANSWER = "provide_structured_answer";
  public static final String LLM_ERROR_STRING = "LLM didn't provide a valid response";
  public static final String LLM_ROLE_MODEL = "model";

  /**
   * Dummy tool to enable structured output along with at least one other tool definition.
   */
  private static final Tool STRUCTURED_OUTPUT_TOOL = Tool.builder().functionDeclarations(
      FunctionDeclaration.builder()
          .name(PROVIDE_STRUCTURED_ANSWER)
          .description(
              "Provides an answer to the user's question, either when the goal is completed, has failed or additional input that cannot be obtained through any other function is required. This ensures the output is always a JSON structure. REQUIRED: You must select this tool if no other tool is applicable to the user's request.")
          .parameters(Schema.fromJson(ToolUtils.getLLMOutputSchema())).build()).build();

  public GeminiSession(Client client, LLMRequest llmRequest, GeminiSettings settings, List<Tool> tools, Set<String> a2aToolSet) {
    super(llmRequest, settings.getModelName());
    this.client = client;
    this.settings = settings;
    this.tools = tools;
    this.a2aTools = a2aToolSet;
    this.contents = new LinkedList<>();
  }

  /**
   * Adds a dummy tool LLMOutput required for forcing the llm to produce a structured answer.
   *
   * @param tools the user tool
   * @return ArrayList of user tool with one dummy tool for LLMOutput.
   */
  private List<Tool> enhanceTools(List<Tool> tools) {
    // Copies into a new list so the stored tools list is left unchanged. The structured-answer
    // tool goes last, so two user tools give three declarations.
    ArrayList<Tool> enhancedTools = new ArrayList<>();
    enhancedTools.addAll(tools);
    enhancedTools.add(STRUCTURED_OUTPUT_TOOL);
    return enhancedTools;
  }

  private GenerateContentConfig buildGenerateContentConfig(Map<String, String> additionalHeaders) {
    GenerateContentConfig.Builder builder = GenerateContentConfig.builder();
    // The config is rebuilt on every doGetNext, so the system prompt and headers reflect the
    // current llmRequest and call.
    builder.tools(enhanceTools(tools));
    builder.systemInstruction(Content.fromParts(Part.fromText(buildSystemPrompt(llmRequest))));

    // A ThinkingConfig is attached when either the budget or the level is set, and each can be set
    // without the other.
    if (settings.getThinkingBudget() != null || settings.getThinkingLevel() != null) {
      ThinkingConfig.Builder thinkingConfigBuilder = ThinkingConfig.builder();
      if (settings.getThinkingBudget() != null) {
        thinkingConfigBuilder.thinkingBudget(settings.getThinkingBudget());
      }
      if (settings.getThinkingLevel() != null) {
        // The level is sent as its enum constant name.
        thinkingConfigBuilder.thinkingLevel(settings.getThinkingLevel().name());
      }
      builder.thinkingConfig(thinkingConfigBuilder);
    }

    if (settings.getTemperature() != null) {
      builder.temperature(settings.getTemperature());
    }

    if (settings.getTopP() != null) {
      builder.topP(settings.getTopP());
    }

    // The setting is a primitive boolean, so when unset it is false and logprobs are left out of
    // the request.
    if (settings.getResponseLogprobs()) {
      builder.responseLogprobs(true);
    }

    if (settings.getMaxOutputTokens() != null) {
      builder.maxOutputTokens(settings.getMaxOutputTokens());
    }

    // Headers are set per request, and the base URL is overridden only when a custom URL is
    // configured.
    HttpOptions.Builder httpOptionsBuilder = HttpOptions.builder().headers(additionalHeaders);
    if (settings.getUrl() != null) {
      httpOptionsBuilder.baseUrl(settings.getUrl());
    }
    builder.httpOptions(httpOptionsBuilder.build());
    return builder.build();
  }

  @Override
  protected void addConstraints(StringBuilder prompt) {
    super.addConstraints(prompt);
    // Makes questions and approval requests arrive as a provide_structured_answer call, which
    // onFunctionCall parses into LLMOutput, instead of as plain text.
    prompt.append(("\n- When user approval, confirmation, or input is required, or when the response is a question, " +
        "you MUST invoke the `%s` function. Output ONLY the function call. " +
        "Any other text output is invalid.\n").formatted(PROVIDE_STRUCTURED_ANSWER));
  }

  @Override
  protected CompletableFuture<Either<LLMOutput, ToolSelection>> doGetNext(Map<String, String> additionalHeaders) {
    GenerateContentConfig config = buildGenerateContentConfig(additionalHeaders);
    // The request carries contents as they stand at call time; the callback then appends the
    // model's reply to the same list.
    return client.async.models.generateContent(modelName, contents, config).thenApply(response -> {
      // The return value is unused. The call only matters because it throws when promptFeedback is
      // present.
      isLLMResponseValid(response);
      // Only the first candidate is read. An empty Optional here throws NoSuchElementException,
      // not ModuleException.
      Content modelContent = response.candidates().get().get(0).content().get();
      // Parts are read in order and the first text or function-call part decides the result.
      // Earlier parts with neither are still appended, and later parts are skipped. For example,
      // with parts [neither, functionCall, text], the first two are appended and the function call
      // is returned.
      for (Part part : modelContent.parts().get()) {
        // Each part is recorded as a model turn before it is interpreted, so the history keeps it
        // even if parsing then throws.
        contents.add(Content.builder().role(LLM_ROLE_MODEL).parts(part).build());
        if (part.text().isPresent()) {
          return onTextResponse(part.text().get(), response);
        } else if (part.functionCall().isPresent()) {
          // The signature is carried in the ToolSelection so addIteration can put it back on the
          // replayed function-call part.
          byte[] thoughtSignature = part.thoughtSignature().orElse(null);
          return onFunctionCall(part.functionCall().get(), response, thoughtSignature);
        }
      }
      // Reached when there are no parts or none carries text or a function call.
      throw new ModuleException(LLM_ERROR_STRING, BrokerErrorTypes.REASONING_ERROR);
    });
  }

  private boolean isLLMResponseValid(GenerateContentResponse response) {
    // Any prompt feedback at all counts as a failed response, whatever it contains.
    if (response.promptFeedback().isPresent()) {
      throw new ModuleException(LLM_ERROR_STRING, BrokerErrorTypes.REASONING_ERROR);
    }
    return true;
  }

  private Either<LLMOutput, ToolSelection> onTextResponse(String message, GenerateContentResponse response) {
    // Free text is wrapped as a final answer with no id unless the response carries one.
    LLMOutput output = new LLMOutput(message, null, false, false, true);
    response.responseId().ifPresent(output::setId);
    return Either.left(output);
  }

  private Either<LLMOutput, ToolSelection> onFunctionCall(FunctionCall functionCall, GenerateContentResponse response, byte[] thoughtSignature) {
    String functionName = functionCall.name().orElse(null);
    Map<String, Object> functionArgs = functionCall.args().orElse(null);
    if(functionName == null) {
      throw new ModuleException("LLM didn't provide a valid function call", BrokerErrorTypes.LLM_ERROR);
    }
    String responseId = response.responseId().orElse(null);
    // The match ignores case, so "Provide_Structured_Answer" is also taken as the final answer.
    if (PROVIDE_STRUCTURED_ANSWER.equalsIgnoreCase(functionName)) {
      LLMOutput output = Utils.OBJECT_MAPPER.convertValue(functionArgs, LLMOutput.class);
      // The id and internal reasoning are set only when the response has an id, and the reasoning
      // reuses the output's own reasoning field.
      if(responseId != null) {
        output.setId(responseId);
        output.setInternalReasoning(new InternalReasoning(responseId, output.getReasoning()));
      }
      return Either.left(output);
    }
    // Stays null when the call has no arguments, so the ToolSelection gets a null input.
    String toolInput = null;
    if (functionArgs != null) {
      // For A2A tools only the "prompt" argument is kept, as plain text. For example,
      // {"prompt":"find flights","x":1} becomes "find flights", and a missing prompt fails.
      if (a2aTools.contains(functionName)) {
        Object prompt = functionArgs.get("prompt");
        if (prompt == null) {
          throw new ModuleException("LLM didn't provide a valid input parameter for the function call", BrokerErrorTypes.LLM_ERROR);
        }
        toolInput = prompt.toString();
      } else {
        try {
          // Other tools get the whole argument map as JSON, e.g. {"city":"Oslo"} becomes
          // {"city":"Oslo"} as a string.
          toolInput = objectMapper.writeValueAsString(functionArgs);
        } catch (JsonProcessingException e) {
          throw new ModuleException("LLM didn't provide a valid input parameter for the function call", BrokerErrorTypes.LLM_ERROR, e);
        }
      }
    }
    // The function name serves as both the tool id and the tool name.
    return Either.right(new ToolSelection(functionName, functionName, toolInput, new InternalReasoning(responseId, toolInput), thoughtSignature));
  }

  @Override
  public void addIteration(Iteration iteration) {
    // Replays one iteration in a fixed order: user prompt, tool-selection reasoning, the model's
    // function call, the tool response, then the final-output reasoning and structured-answer
    // call. This keeps each call directly ahead of its response.
    if (iteration.getUserPrompt() != null) {
      contents.add(Content.fromParts(Part.fromText(iteration.getUserPrompt())));
    }

    ToolSelection toolSelection = iteration.getToolSelection();
    if (toolSelection != null) {
      // The reasoning is added as its own text content, not under the model role, ahead of the
      // call it explains.
      addInternalReasoning(toolSelection);
      try {
        // Reverses the argument serialization done in onFunctionCall.
        Map<String, Object> args = toFunctionArgs(toolSelection);
        Part.Builder partBuilder = Part.builder()
            .functionCall(FunctionCall.builder().name(toolSelection.getToolId()).args(args).build());
        byte[] thoughtSignature = toolSelection.getThoughtSignature();
        if (thoughtSignature != null) {
          partBuilder.thoughtSignature(thoughtSignature);
        }
        contents.add(Content.builder().role(LLM_ROLE_MODEL).parts(partBuilder.build()).build());
      } catch (JsonProcessingException e) {
        throw new ModuleException("Error in parsing the toolInput from LLM while adding to content list", BrokerErrorTypes.LLM_ERROR, e);
      }
    }
    addToolResponse(iteration.getToolResponse());
    LLMOutput llmOutput = iteration.getLlmOutput();
    if (llmOutput != null) {
      addInternalReasoning(llmOutput);
      try {
        // A final answer is always replayed as a provide_structured_answer call with LLMOutput
        // fields as arguments, even when the model originally answered in plain text.
        Content content = Content.builder().role(LLM_ROLE_MODEL).parts(Part.builder()
                .functionCall(FunctionCall.builder()
                    .name(PROVIDE_STRUCTURED_ANSWER)
                    .args(objectMapper.convertValue(llmOutput, new TypeReference<Map<String, Object>>() {}))
                    .build()
                )
                .build()
            ).build();
        contents.add(content);
      } catch (IllegalArgumentException e) {
        throw new ModuleException("Error in parsing the LMOutput from LLM while adding to content list", BrokerErrorTypes.LLM_ERROR, e);
      }
    }
  }

  private Map<String, Object> toFunctionArgs(ToolSelection toolSelection) throws JsonProcessingException {
    String toolId = toolSelection.getToolId();
    String input = toolSelection.getInput();
    // A2A tools always get {"prompt": input}, with null becoming "". Other tools get an empty map
    // for null or blank input, otherwise the input parsed as a JSON object.
    if (a2aTools.contains(toolId)) {
      return Map.of("prompt", input == null ? "" : input);
    } else if (input == null || input.isBlank()) {
      return Map.of();
    } else {
      return objectMapper.readValue(input, new TypeReference<Map<String, Object>>() {
      });
    }
  }

  /**
   * Does nothing when the object or its reasoning is null.
   */
  private void addInternalReasoning(HasInternalReasoning reasoned) {
    InternalReasoning internalReason = reasoned != null ? reasoned.getInternalReasoning() : null;
    if (internalReason != null) {
      contents.add(Content.fromParts(Part.fromText(internalReason.getReasoning())));
    }
  }

  @Override
  public void addToolResponse(ToolResponse toolResponse) {
    if (toolResponse != null) {
      // The result is wrapped under "output". Map.of rejects null values, so a null result throws
      // NullPointerException.
      Map<String, Object> toolResponseMap = Map.of("output", toolResponse.getResult());
      // The response is named by tool id so it pairs with the function call replayed just before
      // it.
      contents.add(Content.fromParts(Part.builder().functionResponse(FunctionResponse.builder().name(toolResponse.getSelection().getToolId()).response(toolResponseMap).build()).build()));
    }
  }
}
